// Stand-in for the Scoreloop client SDK and the game's Scoreloop server (neither can be had
// here): the server is kept in memory by model.Session, and each answer reaches the observer
// on the main thread, as the SDK delivers it.
package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.model.Score;
import com.scoreloop.client.android.core.model.SearchList;
import com.scoreloop.client.android.core.model.Session;

import java.util.ArrayList;
import java.util.List;

public class ScoresController extends RequestController
{
	private SearchList mSearchList = SearchList.getGlobalScoreSearchList();
	private int mMode = 0;
	private int mRangeLength = 25;
	private List<Score> mScores = new ArrayList<Score>();

	public ScoresController(RequestControllerObserver observer)
	{
		super(observer);
	}

	public void setSearchList(SearchList searchList)
	{
		mSearchList = searchList;
	}

	public void setMode(int mode)
	{
		mMode = mode;
	}

	public void setRangeLength(int rangeLength)
	{
		mRangeLength = rangeLength;
	}

	// loads mRangeLength scores from the given rank (1 is the best)
	public void loadRangeAtRank(int rank)
	{
		List<Score> ranked = Session.getCurrentSession().rankedScores(mMode, mSearchList);
		int from = Math.min(Math.max(rank - 1, 0), ranked.size());
		mScores = new ArrayList<Score>(ranked.subList(from, Math.min(from + mRangeLength, ranked.size())));
		answer(null);
	}

	public List<Score> getScores()
	{
		return mScores;
	}
}
