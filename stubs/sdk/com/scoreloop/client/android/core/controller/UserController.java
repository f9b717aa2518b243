// Stand-in for the Scoreloop client SDK and the game's Scoreloop server (neither can be had
// here): the server is kept in memory by model.Session, and each answer reaches the observer
// on the main thread, as the SDK delivers it.
package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.User;

public class UserController extends RequestController
{
	private User mUser = Session.getCurrentSession().getUser();

	public UserController(RequestControllerObserver observer)
	{
		super(observer);
	}

	public User getUser()
	{
		return mUser;
	}

	public void setUser(User user)
	{
		mUser = user;
	}

	public void loadUser()
	{
		answer(null);
	}

	public void loadBuddies()
	{
		answer(null);
	}

	// the server takes the user's new login unless it is too short or another user's
	public void submitUser()
	{
		answer(Session.getCurrentSession().rename(mUser));
	}

	public void addAsBuddy()
	{
		Session.getCurrentSession().getUser().mBuddies.add(mUser);
		answer(null);
	}

	public void removeAsBuddy()
	{
		boolean removed = Session.getCurrentSession().getUser().mBuddies.remove(mUser);
		answer(removed ? null : new RequestControllerException(0, "Not a buddy: " + mUser.getLogin()));
	}
}
