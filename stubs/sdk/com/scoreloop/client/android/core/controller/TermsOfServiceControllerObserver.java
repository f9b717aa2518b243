// Stand-in for the Scoreloop client SDK and the game's Scoreloop server (neither can be had
// here): the server is kept in memory by model.Session, and each answer reaches the observer
// on the main thread, as the SDK delivers it.
package com.scoreloop.client.android.core.controller;

public interface TermsOfServiceControllerObserver
{
	void termsOfServiceControllerDidFinish(TermsOfServiceController controller, Boolean userAccepted);
}
