// Stand-in for the device's OpenGL ES (Robolectric has no GL surface): a GL10 whose calls do
// nothing, for the renderer calls that the start and the tests make in the GL thread's place.
package com.qualario.pigame;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

public final class Gl10StandIn
{
	public static GL10 create()
	{
		return (GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				return method.getName().equals("toString") ? "GL10 stand-in" : null;
			}
		});
	}
}
