// Stand-in for the Scoreloop client SDK and the game's Scoreloop server (neither can be had
// here): see Session, which keeps the server in memory.
package com.scoreloop.client.android.core.model;

import java.util.Map;

public class Score
{
	private final Double mResult;
	private int mMode = 0;
	User mUser;
	int mRank;

	public Score(Double result, Map<String, Object> context)
	{
		mResult = result;
	}

	public void setMode(int mode)
	{
		mMode = mode;
	}

	public int getMode()
	{
		return mMode;
	}

	public Double getResult()
	{
		return mResult;
	}

	public User getUser()
	{
		return mUser;
	}

	public Integer getRank()
	{
		return mRank;
	}
}
