// Stand-in for the Facebook Android SDK (see Facebook): the asynchronous request runner.
package com.facebook.android;

public class AsyncFacebookRunner
{
	public AsyncFacebookRunner(Facebook facebook)
	{
	}
}
