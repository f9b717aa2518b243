// Stand-in for the Facebook Android SDK (see Facebook): an error answered by Facebook.
package com.facebook.android;

public class FacebookError extends RuntimeException
{
	private final String mErrorType;

	public FacebookError(String message, String errorType, int errorCode)
	{
		super(message);
		mErrorType = errorType;
	}

	public String getErrorType()
	{
		return mErrorType;
	}
}
