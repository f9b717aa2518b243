// Stand-in for the Scoreloop client SDK and the game's Scoreloop server (neither can be had
// here): see Session, which keeps the server in memory.
package com.scoreloop.client.android.core.model;

import java.util.ArrayList;
import java.util.List;

public class User
{
	private String mLogin;
	public final List<User> mBuddies = new ArrayList<User>();

	public User(String login)
	{
		mLogin = login;
	}

	public String getLogin()
	{
		return mLogin;
	}

	public void setLogin(String login)
	{
		mLogin = login;
	}

	public List<User> getBuddyUsers()
	{
		return new ArrayList<User>(mBuddies);
	}
}
