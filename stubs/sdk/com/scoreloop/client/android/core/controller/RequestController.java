// Stand-in for the Scoreloop client SDK and the game's Scoreloop server (neither can be had
// here): the server is kept in memory by model.Session, and each answer reaches the observer
// on the main thread, as the SDK delivers it.
package com.scoreloop.client.android.core.controller;

import android.os.Handler;
import android.os.Looper;

public abstract class RequestController
{
	private final RequestControllerObserver mObserver;

	RequestController(RequestControllerObserver observer)
	{
		mObserver = observer;
	}

	// hands the observer the server's answer: null for a response, else the failure
	void answer(final Exception failure)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (failure == null)
				{
					mObserver.requestControllerDidReceiveResponse(RequestController.this);
				}
				else
				{
					mObserver.requestControllerDidFail(RequestController.this, failure);
				}
			}
		});
	}
}
