// Stand-in for the Scoreloop client SDK and the game's Scoreloop server (neither can be had
// here): see Session, which keeps the server in memory.
package com.scoreloop.client.android.core.model;

public class TermsOfService
{
	public enum Status
	{
		PENDING, ACCEPTED, REJECTED
	}

	public Status mStatus = Status.ACCEPTED;

	public Status getStatus()
	{
		return mStatus;
	}
}
