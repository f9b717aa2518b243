// Stand-in for the Scoreloop client SDK and the game's Scoreloop server (neither can be had
// here): the server is kept in memory by model.Session, and each answer reaches the observer
// on the main thread, as the SDK delivers it.
package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.model.Score;
import com.scoreloop.client.android.core.model.Session;

public class ScoreController extends RequestController
{
	public ScoreController(RequestControllerObserver observer)
	{
		super(observer);
	}

	public void submitScore(Score score)
	{
		Session.getCurrentSession().submit(score);
		answer(null);
	}
}
