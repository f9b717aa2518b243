// Stand-in for the Scoreloop client SDK and the game's Scoreloop server (neither can be had
// here): the server is kept in memory by model.Session, and each answer reaches the observer
// on the main thread, as the SDK delivers it.
package com.scoreloop.client.android.core.controller;

public class RequestControllerException extends Exception
{
	public static final int CODE_INVALID_LOGIN = 1;
	public static final int CODE_LOGIN_TOO_SHORT = 2;
	public static final int CODE_LOGIN_TAKEN = 4;

	private final int mErrorCode;

	public RequestControllerException(int errorCode, String message)
	{
		super(message);
		mErrorCode = errorCode;
	}

	public int getErrorCode()
	{
		return mErrorCode;
	}

	public boolean hasDetail(int detail)
	{
		return detail == mErrorCode;
	}
}
