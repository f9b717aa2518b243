// Stand-in for the Scoreloop client SDK and the game's Scoreloop server (neither can be had
// here): see Session, which keeps the server in memory.
package com.scoreloop.client.android.core.model;

public class SearchList
{
	private static final SearchList sGlobal = new SearchList();
	private static final SearchList sUserCountry = new SearchList();
	private static final SearchList sBuddies = new SearchList();

	public static SearchList getGlobalScoreSearchList()
	{
		return sGlobal;
	}

	public static SearchList getUserCountryLocationScoreSearchList()
	{
		return sUserCountry;
	}

	public static SearchList getBuddiesScoreSearchList()
	{
		return sBuddies;
	}

	boolean IsBuddies()
	{
		return this == sBuddies;
	}
}
