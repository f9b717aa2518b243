// Stand-in for the Facebook Android SDK and Facebook's servers (the served SDK only reaches
// Facebook's servers). Sign-in completes with a new token unless a test sets sSignIn to "cancel"
// or to an error type; the server side keeps the valid tokens and the wall in memory and
// answers an OAuthException for an unknown token and for a repeated message.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Facebook
{
	public interface DialogListener
	{
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	// server side
	public static final Set<String> sTokens = new HashSet<String>();
	public static final List<String> sWall = new ArrayList<String>();
	public static String sSignIn = null;
	private static int sNextToken = 1;

	private final String mAppId;
	private String mAccessToken = null;

	public Facebook(String appId)
	{
		mAppId = appId;
	}

	public void setAccessToken(String token)
	{
		mAccessToken = token;
	}

	public String getAccessToken()
	{
		return mAccessToken;
	}

	public boolean isSessionValid()
	{
		return mAccessToken != null;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener)
	{
		if (sSignIn == null)
		{
			synchronized (sTokens)
			{
				mAccessToken = mAppId + "-token-" + sNextToken++;
				sTokens.add(mAccessToken);
			}
			Bundle values = new Bundle();
			values.putString("access_token", mAccessToken);
			listener.onComplete(values);
		}
		else if (sSignIn.equals("cancel"))
		{
			listener.onCancel();
		}
		else
		{
			listener.onFacebookError(new FacebookError("Sign-in failed", sSignIn, 0));
		}
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data)
	{
	}

	public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException
	{
		synchronized (sTokens)
		{
			if (!sTokens.contains(mAccessToken))
			{
				return error("Error validating access token: the session is invalid.");
			}
			if (!graphPath.equals("me/feed") || !httpMethod.equals("POST"))
			{
				throw new IOException("Unsupported request: " + httpMethod + " " + graphPath);
			}
			String message = parameters.getString("message");
			if (sWall.contains(message))
			{
				return error("(#506) Duplicate status message");
			}
			sWall.add(message);
			return "{\"id\":\"" + sWall.size() + "\"}";
		}
	}

	private static String error(String message)
	{
		return "{\"error\":{\"type\":\"OAuthException\",\"message\":\"" + message + "\"}}";
	}
}
