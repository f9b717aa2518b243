// Stand-in for Gamevil's news view (not served): keeps whether the news view shows.
package com.gamevil.nexus2.xml;

public class NewsViewTask
{
	public static boolean sShowing = false;

	public static void showNewsView()
	{
		sShowing = true;
	}

	public static void hideNewsView()
	{
		sShowing = false;
	}
}
