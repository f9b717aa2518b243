// Stand-in for the Scoreloop client SDK and the game's Scoreloop server (neither can be had
// here): the server is kept in memory by model.Session, and each answer reaches the observer
// on the main thread, as the SDK delivers it.
package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.User;

import java.util.ArrayList;
import java.util.List;

public class UsersController extends RequestController
{
	public enum LoginSearchOperator
	{
		EXACT_MATCH
	}

	private int mSearchLimit = 25;
	private List<User> mUsers = new ArrayList<User>();

	public UsersController(RequestControllerObserver observer)
	{
		super(observer);
	}

	public void setSearchLimit(int limit)
	{
		mSearchLimit = limit;
	}

	public void setSearchesGlobal(boolean global)
	{
	}

	public void setSearchOperator(LoginSearchOperator operator)
	{
	}

	public void searchByLogin(String login)
	{
		mUsers = new ArrayList<User>();
		User user = Session.getCurrentSession().mUsers.get(login);
		if (user != null && mSearchLimit > 0)
		{
			mUsers.add(user);
		}
		answer(null);
	}

	public List<User> getUsers()
	{
		return mUsers;
	}
}
