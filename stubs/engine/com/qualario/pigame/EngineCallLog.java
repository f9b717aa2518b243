// Stand-in for libpigame, the native game engine (not in this repo, not rebuilt). Robolectric
// runs each native method of the Java side through one of the Shadow* classes beside this file;
// each records the call's name and arguments here, in one shared log that prints every call.
package com.qualario.pigame;

import java.io.FileDescriptor;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class EngineCallLog
{
	public static final class Call
	{
		public final String name;
		public final Object[] args;

		Call(String name, Object[] args)
		{
			this.name = name;
			this.args = args;
		}

		@Override
		public String toString()
		{
			StringBuilder text = new StringBuilder(name).append("(");
			for (int index = 0; index < args.length; index++)
			{
				Object arg = args[index];
				text.append(index == 0 ? "" : ", ");
				if (arg instanceof FileDescriptor[])
				{
					text.append("FileDescriptor[").append(((FileDescriptor[])arg).length).append("]");
				}
				else if (arg instanceof ByteBuffer || (arg != null && arg.getClass().getName().startsWith("com.qualario.")))
				{
					text.append(arg.getClass().getSimpleName());
				}
				else if (arg instanceof String)
				{
					text.append('"').append(arg).append('"');
				}
				else
				{
					text.append(arg);
				}
			}
			return text.append(")").toString();
		}
	}

	private static final List<Call> sCalls = new ArrayList<Call>();

	static void record(String name, Object... args)
	{
		Call call = new Call(name, args);
		synchronized (sCalls)
		{
			sCalls.add(call);
		}
		System.out.println("engine <- " + call);
	}

	public static List<Call> calls()
	{
		synchronized (sCalls)
		{
			return new ArrayList<Call>(sCalls);
		}
	}

	public static List<Call> calls(String name)
	{
		List<Call> named = new ArrayList<Call>();
		for (Call call : calls())
		{
			if (call.name.equals(name))
			{
				named.add(call);
			}
		}
		return named;
	}

	public static void clear()
	{
		synchronized (sCalls)
		{
			sCalls.clear();
		}
	}
}
