/*
 * Connects the native game layer to a Facebook session. OnCreate builds the Facebook client from
 * the activity's application id, restores a saved access token, and marks the session available if
 * it is still valid. PostMessageOnWall posts on a new thread. Without a session, the message is
 * parked in m_PostToBeSent and Authorise opens the login dialog on the UI thread; its success
 * handler saves the token and posts the parked message again. Each stage reports back through the
 * native callbacks, failures also go to the game's analytics system, and onActivityResult hands
 * activity results to the client so a login can complete.
 */
package com.qualario.pigame;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PiGameOnlineFacebook
{
	/* Native interfaces */
	private static native void nativeFacebookOnAuthorisationBegin();
	/**
	 * Callbacks implemented in native code; every authorisation or posting outcome is reported
	 * through one of these.
	 */
	private static native void nativeFacebookOnAuthorisationSuccessful();
	private static native void nativeFacebookOnAuthorisationFailed(String error);
	private static native void nativeFacebookOnAuthorisationCancelled();
	private static native void nativeFacebookOnPostBegin();
	private static native void nativeFacebookOnPostSuccessful();
	private static native void nativeFacebookOnPostFailed(String error);

	/* Constants */
	private static final String kPreferencesName					= "preferences";
	/**
	 * Preference file and key under which a successful login saves the access token and from which
	 * OnCreate reads it back.
	 */
	private static final String kAccessTokenName					= "access_token";

	/* Members */
	private Facebook		m_Facebook				= null;
	/**
	 * Activity that supplies the application id, preferences, UI thread and analytics system; it
	 * is set in OnCreate, which must run before any other method.
	 */
	private PiGame 			m_Context				= null;
	private Bundle 			m_Bundle				= null;
	private AsyncFacebookRunner		m_FacebookAsync = null;

	/**
	 * True once a session is usable, either restored in OnCreate or set after a completed login;
	 * it is cleared when a post fails with an authorisation error that allows a retry.
	 */
	private boolean					m_IsAvailable	= false;
	/**
	 * Message held while a login is in progress, posted by the login success handler.
	 */
	private String					m_PostToBeSent	= null;

	/**
	 * Millisecond timestamps limiting re-authorisation, with -1 meaning none recorded yet;
	 * m_LastAuthoriseRetry is the latest retry and m_TimeBeforeLastAuthoriseRetry the one before,
	 * against which the 30 second gap is measured.
	 */
	private long					m_TimeBeforeLastAuthoriseRetry	= -1;
	private long					m_LastAuthoriseRetry			= -1;

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Lets the Facebook client finish a login started by authorize in Authorise.
		m_Facebook.authorizeCallback(requestCode, resultCode, data);
	}

	public void OnCreate(PiGame context, Bundle bundle)
	{
		m_Context = context;
		m_Bundle = bundle;

		m_Facebook = new Facebook(m_Context.GetFacebookApplicationId());
		m_FacebookAsync = new AsyncFacebookRunner(m_Facebook);

		// A token saved by an earlier login is reused so the player need not log in again; null
		// means none was saved.
		String access_token = getSharedPreferences (kPreferencesName, kAccessTokenName);

		if (access_token != null) 
		{
			m_Facebook.setAccessToken(access_token);
		}

		// Only a token the client still accepts marks the session usable; otherwise the first post
		// triggers a login.
		if (m_Facebook.isSessionValid() == true)
		{
			m_IsAvailable = true;
			Log.e("PiGame", "session is valid");
		}
	}

	public void PostMessageOnWall(String string)
	{
        new Thread(new Runnable() 
        {
            public void run() {
            	// Runs the post off the calling thread, since Facebook.request blocks until the
            	// server answers.
            	PostMessageOnWallThreadFn(string);
            }
        }).start();
	}

	public boolean IsAvailable()
	{
		return m_IsAvailable;
	}

	private void PostMessageOnWallThreadFn(String string)
	{
		boolean success = false;

		// If session is not valid, authorise and post to facebook later
		if (m_IsAvailable == false)
		{
			// Parks the message so the login success handler can post it once authorisation
			// completes.
			m_PostToBeSent = string;
			Authorise();
		}
		else
		{
			Log.e("PiGame", "nativeFacebookOnAuthorisationSuccessful");
			// With a session already valid, authorisation success is reported immediately, before
			// the post begins.
			nativeFacebookOnAuthorisationSuccessful();

			Log.e("PiGame", "nativeFacebookOnPostBegin");
			nativeFacebookOnPostBegin();

			m_PostToBeSent = null;

			Bundle bundle = new Bundle();
			bundle.putString("message", string);
			
			try 
			{
				// A null or empty response counts as success; otherwise the JSON is checked for an
				// error object.
				String response = m_Facebook.request( "me/feed", bundle, "POST" );
				boolean favorable = true;
			    if (response ==null  || response == "") 
				{
			    	success = true;
				}
				else
				{
					JSONObject error = null;

					try 
					{
						JSONObject jsonobject = new JSONObject(response);
						// getJSONObject throws if there is no error object or the response is not
						// JSON, and both cases are treated as a successful post.
						error = jsonobject.getJSONObject("error");
					}
					catch (JSONException e) 
					{
						// No error object in the response, so the post went through
						success = true;
					}

					if (error != null)
					{
						try 
						{
							// Only OAuthException errors are examined further; any other error
							// type leaves success false, so no success callback follows.
							if (error.getString("type").equals( "OAuthException"))
							{
								boolean duplicate	= false;
								boolean permissions	= false;
								boolean rate		= false;

								try
								{
									// Each check reads the message on its own, so a missing
									// message only skips that check; either the code or its text
									// marks a duplicate, missing-permission or rate-limit error.
									String message = error.getString("message");
									if (message.contains("(#506)") || message.contains("Duplicate status message"))
									{
										duplicate = true;
									}
								}
								catch(JSONException jsone)
								{
								}

								try
								{
									String message = error.getString("message");
									if (message.contains("(#200)") || message.contains("The user hasn't authorized the application to perform this action"))
									{
										permissions = true;
									}
								}
								catch(JSONException jsone)
								{
								}

								try
								{
									String message = error.getString("message");
									if (message.contains("(#341)") || message.contains("Feed action request limit reached"))
									{
										rate = true;
									}
								}
								catch(JSONException jsone)
								{
								}

								// Example: with the retry before last at 10000 ms and now at 45000
								// ms, the 35000 ms gap exceeds 30000 and the retry is favourable,
								// while at 30000 ms the 20000 ms gap is not; with the initial -1
								// the gap is about the whole clock value, so the first retry is
								// favourable.
								long now = System.currentTimeMillis();

								// get the time between now and the retry before the last one
								long difference = now - m_TimeBeforeLastAuthoriseRetry;

								// if we're already in a authorise retry loop, then for us to authorise again we need to have waited more than 30s
								if (difference > 30000)
								{
									// if enough time has elapsed since the last retry, OR we are retrying and it's the first time then ok to retry...
									favorable = true;
								}
								else
								{
									// ...otherwise, don't retry
									favorable = false;
								}

								// on the first attempt or a favourable retry, shift the previous retry time back
								if (m_TimeBeforeLastAuthoriseRetry == -1 || favorable == true)
								{
									// On a favourable retry the timestamps shift: the previous
									// last retry becomes the one before last and now becomes the
									// last, so the 30 second window spans two retries.
									m_TimeBeforeLastAuthoriseRetry = m_LastAuthoriseRetry;
								}

								// if this is our first authorise attempt OR we're retrying now (after require delay), then time this retry
								if (m_LastAuthoriseRetry == -1 || favorable == true)
								{
									m_LastAuthoriseRetry = now;
								}

								// if the error is not a duplicate message, insufficent permissions or rate limit exceeded, and it is a favourable retry...
								if (duplicate == false && permissions == false && rate == false && favorable == true)
								{
									// ...authorise the session and post to facebook later
									m_IsAvailable = false;
									// Clearing availability lets Authorise open the login dialog;
									// the parked message is posted again by its success handler.
									m_PostToBeSent = string;
									Authorise();
								}
								else
								{
									Log.e("PiGame", "nativeFacebookOnPostFailed");
									// Duplicate, permission and rate-limit errors, or a retry
									// within 30 seconds of the one before last, report a failure
									// instead of logging in again, and the raw response goes to
									// analytics.
									m_Context.m_analyticsSystem.FromNativeSendEvent("FacebookPostFailure", "Reason", response);

									// ...otherwise just send an appropriate notification (without authorising again)
									if (duplicate == true)
									{
										nativeFacebookOnPostFailed("Duplicate message");
									}
									else if (permissions == true)
									{
										nativeFacebookOnPostFailed("Insufficient permissions");
									}
									else if (rate == true)
									{
										nativeFacebookOnPostFailed("Exceeded action request limit");
									}
									else
									{
										// No specific category matched, which means the retry was
										// refused, so the raw response is passed as the error.
										nativeFacebookOnPostFailed(response);
									}
								}
							}
						}
						catch (JSONException e) 
						{
						}
					}
				}
			    
			    // Only a null or empty response, or one without an error object, sets success.
			    if (success == true)
				{
					Log.e("PiGame", "nativeFacebookOnPostSuccessful");
					nativeFacebookOnPostSuccessful();
				}
			} 
			catch (IOException e) 
			{
				// Network failures and invalid arguments from the request are reported with the
				// exception text as the reason.
				Log.e("PiGame", e.toString());
				Log.e("PiGame", "nativeFacebookOnPostFailed");
				m_Context.m_analyticsSystem.FromNativeSendEvent("FacebookPostFailure", "Reason", e.toString());
				nativeFacebookOnPostFailed(e.toString());
			} 
			catch (IllegalArgumentException e) 
			{
				Log.e("PiGame", e.toString());
				Log.e("PiGame", "nativeFacebookOnPostFailed");
				m_Context.m_analyticsSystem.FromNativeSendEvent("FacebookPostFailure", "Reason", e.toString());
				nativeFacebookOnPostFailed(e.toString());
			}
		}
	}

    private void Authorise()
    {
		// A login starts only while no session is available.
		if (m_IsAvailable == false )
		{
			Log.e("PiGame", "nativeFacebookOnAuthorisationBegin");
			nativeFacebookOnAuthorisationBegin();

			// The login dialog is shown on the UI thread, while this method is reached from the
			// posting thread.
			m_Context.runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					// Requests the publish_stream permission, which posting to the feed needs.
					m_Facebook.authorize(m_Context, new String[] {"publish_stream"},
							new Facebook.DialogListener() 
							{
								public void onComplete(Bundle values) 
								{
									// The token is saved so OnCreate can restore the session on
									// the next launch.
									setPreferences (kPreferencesName, kAccessTokenName, m_Facebook.getAccessToken());
									m_IsAvailable = true;

									// If there is something waiting to be posted, post it now
									if (m_PostToBeSent != null)
									{
										// Posting the parked message starts a fresh thread, which
										// now finds the session available and posts directly.
										PostMessageOnWall(m_PostToBeSent);
										m_PostToBeSent = null;
									}
								}

								public void onFacebookError(FacebookError e) 
								{
									Log.e("PiGame", "nativeFacebookOnAuthorisationFailed");
									// The failure reports the error type to analytics and native
									// code; the parked message stays in m_PostToBeSent.
									m_Context.m_analyticsSystem.FromNativeSendEvent("FacebookAuthoriseFailure", "Reason", e.getErrorType());
									nativeFacebookOnAuthorisationFailed(e.getErrorType());
									Log.e("PiGame", e.toString());
								}

								public void onError(DialogError e) 
								{
									Log.e("PiGame", "nativeFacebookOnAuthorisationFailed");
									m_Context.m_analyticsSystem.FromNativeSendEvent("FacebookAuthoriseFailure", "Reason", e.toString());
									nativeFacebookOnAuthorisationFailed(e.toString());
									Log.e("PiGame", e.toString());
								}

								public void onCancel() 
								{
									Log.e("PiGame", "nativeFacebookOnAuthorisationCancelled");
									// Cancellation sends only the native callback and no analytics
									// event.
									nativeFacebookOnAuthorisationCancelled();
									Log.e("PiGame", "onCancel");
								}
							});
				}
			});
		}
    }

/*******************************************************************************************************************************************************************/
/* Shared preferences functions */
	private String getSharedPreferences(String name, String key)
	{
		// MODE_PRIVATE keeps the preference file private to this app; a missing key returns null.
		SharedPreferences prefs = m_Context.getSharedPreferences(name, Context.MODE_PRIVATE);
        return prefs.getString(key, null);
	}

	private void setPreferences(String name, String key, String value)
	{
		SharedPreferences prefs = m_Context.getSharedPreferences(name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		// commit writes synchronously, so the token is stored before the login handler continues.
		editor.commit();
	}
}
