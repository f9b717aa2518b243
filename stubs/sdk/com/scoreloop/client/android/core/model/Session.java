// Stand-in for the Scoreloop client SDK and the game's Scoreloop server (neither can be had
// here). The session holds the server in memory: the session user, the user directory by login,
// the session user's buddies and the scores of each mode, ranked best first. All users play in
// one country, so the local list is the global one. Terms are accepted unless a test sets the
// status and mPlayerAcceptsTerms, the player's answer to the terms dialog.
package com.scoreloop.client.android.core.model;

import com.scoreloop.client.android.core.controller.RequestControllerException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Session
{
	public static Session sCurrent = new Session("player");

	private final User mUser;
	private final TermsOfService mTermsOfService = new TermsOfService();
	public final Map<String, User> mUsers = new HashMap<String, User>();
	private final List<Score> mScores = new ArrayList<Score>();
	public Boolean mPlayerAcceptsTerms = true;
	String mGameSecret;

	public Session(String login)
	{
		mUser = new User(login);
		mUsers.put(login, mUser);
	}

	public static Session getCurrentSession()
	{
		return sCurrent;
	}

	public User getUser()
	{
		return mUser;
	}

	public TermsOfService getUsersTermsOfService()
	{
		return mTermsOfService;
	}

	// takes the user's new login, or restores the old one and answers why not
	public synchronized RequestControllerException rename(User user)
	{
		String oldLogin = null;
		for (Map.Entry<String, User> entry : mUsers.entrySet())
		{
			if (entry.getValue() == user)
			{
				oldLogin = entry.getKey();
			}
		}
		String login = user.getLogin();
		RequestControllerException refusal = null;
		if (login == null || login.length() < 3)
		{
			refusal = new RequestControllerException(RequestControllerException.CODE_LOGIN_TOO_SHORT, "Login too short");
		}
		else if (mUsers.containsKey(login) && mUsers.get(login) != user)
		{
			refusal = new RequestControllerException(RequestControllerException.CODE_LOGIN_TAKEN, "Login taken");
		}
		if (refusal != null)
		{
			user.setLogin(oldLogin);
			return refusal;
		}
		mUsers.remove(oldLogin);
		mUsers.put(login, user);
		return null;
	}

	public synchronized void submit(Score score)
	{
		score.mUser = mUser;
		mScores.add(score);
	}

	public synchronized List<Score> rankedScores(int mode, SearchList searchList)
	{
		List<Score> ranked = new ArrayList<Score>();
		for (Score score : mScores)
		{
			if (score.getMode() == mode && (!searchList.IsBuddies() || score.mUser == mUser || mUser.mBuddies.contains(score.mUser)))
			{
				ranked.add(score);
			}
		}
		Collections.sort(ranked, new Comparator<Score>() {
			public int compare(Score a, Score b) {
				return b.getResult().compareTo(a.getResult());
			}
		});
		for (int index = 0; index < ranked.size(); index++)
		{
			ranked.get(index).mRank = index + 1;
		}
		return ranked;
	}
}
