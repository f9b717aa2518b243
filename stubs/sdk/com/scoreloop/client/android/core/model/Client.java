// Stand-in for the Scoreloop client SDK and the game's Scoreloop server (neither can be had
// here): see Session, which keeps the server in memory.
package com.scoreloop.client.android.core.model;

import android.content.Context;

public class Client
{
	public static void init(Context context, String secret, Object observer)
	{
		Session.getCurrentSession().mGameSecret = secret;
	}
}
