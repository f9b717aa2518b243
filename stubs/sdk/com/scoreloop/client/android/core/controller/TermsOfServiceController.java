// Stand-in for the Scoreloop client SDK and the game's Scoreloop server (neither can be had
// here): the server is kept in memory by model.Session, and each answer reaches the observer
// on the main thread, as the SDK delivers it.
package com.scoreloop.client.android.core.controller;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.TermsOfService;

public class TermsOfServiceController
{
	private final TermsOfServiceControllerObserver mObserver;

	public TermsOfServiceController(TermsOfServiceControllerObserver observer)
	{
		mObserver = observer;
	}

	// asks the player (Session.sCurrent.mPlayerAcceptsTerms answers for the player)
	public void query(Activity activity)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Session session = Session.getCurrentSession();
				Boolean accepted = session.mPlayerAcceptsTerms;
				if (accepted != null)
				{
					session.getUsersTermsOfService().mStatus = accepted ? TermsOfService.Status.ACCEPTED : TermsOfService.Status.REJECTED;
				}
				mObserver.termsOfServiceControllerDidFinish(TermsOfServiceController.this, accepted);
			}
		});
	}
}
