/*
 * Posts a status update through twitter4j, logging the user in first when needed, and reports each
 * stage to native game code through static native callbacks. Tweet runs the post on a new thread.
 * When not logged in, the message is held in m_MessageToSend and login starts: a stored access
 * token from shared preferences is verified, or else a request token is fetched and the browser
 * opened to authenticate. The browser comes back through an intent whose URI starts with the
 * callback URL; onNewIntent exchanges its verifier for an access token, which is saved and
 * verified, and the held message is then re-posted through Tweet. OnCreate must run before
 * anything else, and OnResume reports a failure if the browser flow was left without the callback
 * arriving.
 */
package com.qualario.pigame;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

class PiGameOnlineTwitter {
	/**
	 * SharedPreferences file and the keys under which the access token and its secret are kept
	 * between runs.
	 */
	private static final String kPreferencesName = "twitterPrefs";
	private static final String kAccessTokenName = "twitter_access_token";
	private static final String kAccessTokenSecretName = "twitter_access_token_secret";
	
							// eg. xxxx://authorise/
	private static final String kCallbackUrl = "com-qualario-pigame-pigameonlinetwitter-callback:///";
	
	private PiGame m_Context;
	private Twitter m_Twitter;
	/**
	 * Request token from LoginNewUser, needed again by AuthoriseNewUser to trade the verifier for
	 * an access token.
	 */
	private RequestToken m_RequestToken = null;
	private boolean m_LoggedIn = false;
	/**
	 * Set just before the browser is launched and cleared when the callback arrives, so OnResume
	 * can tell an abandoned login from a completed one.
	 */
	private boolean m_WaitingForAuthentication = false;
	/**
	 * Message held across the login path; it is posted once credentials are verified.
	 */
	private String m_MessageToSend = null;
	
	private SharedPreferences m_Preferences;
	
	/**
	 * Must run first: every other method relies on the preferences and the client set up here.
	 */
	public void OnCreate(PiGame context, Bundle savedInstanceState) {
		m_Context = context;
    	m_Preferences = m_Context.getSharedPreferences(kPreferencesName, Context.MODE_PRIVATE);
    	m_Twitter = new TwitterFactory().getInstance();
		m_Twitter.setOAuthConsumer(m_Context.GetTwitterConsumerKey(), m_Context.GetTwitterConsumerSecret());
	}
	
	/**
	 * Android delivers onNewIntent before onResume, so a successful callback has already cleared
	 * the flag by the time this runs.
	 */
	public void OnResume() {
		if (m_WaitingForAuthentication) {
			// Failed, then...
			nativeTwitterOnAuthorisationFailed();
			m_WaitingForAuthentication = false;
		}
	}
	
	public void Tweet(String msg) {
        // The post runs on its own thread because the twitter4j calls block on the network.
        new Thread(new Runnable() {
           public void run() {
        	   TweetThreadFn(msg);
           }
        }).start();
	}
	
	public void TweetThreadFn(String msg) {
		// The message is kept so that LoginAuthorisedUser can post it through Tweet once the
		// stored token checks out.
		if (!m_LoggedIn) {
			m_MessageToSend = msg;
			LogIn();
		} else {
            Log.e("PiGame", "nativeTwitterOnAuthorisationSuccessful");
			// Authorisation success is reported before every post, even when already logged in.
			nativeTwitterOnAuthorisationSuccessful();

            Log.e("PiGame", "nativeTwitterOnPostBegin");
            nativeTwitterOnPostBegin();
			// A held message takes precedence over msg; when re-posted after login both are the
			// same string.
			if (m_MessageToSend != null) {
				msg = m_MessageToSend;
				m_MessageToSend = null;
			}
			try {
				m_Twitter.updateStatus(msg);
                Log.e("PiGame", "nativeTwitterOnPostSuccessful");
				nativeTwitterOnPostSuccessful();
			} catch (TwitterException e) {
                Log.e("PiGame", e.toString());
                Log.e("PiGame", "nativeTwitterOnPostFailed");
                m_Context.m_analyticsSystem.FromNativeSendEvent("TwitterPostFailure", "Reason", e.toString());
                nativeTwitterOnPostFailed();
			}
			catch (IllegalStateException e) {
                Log.e("PiGame", e.toString());
                Log.e("PiGame", "nativeTwitterOnPostFailed");
                m_Context.m_analyticsSystem.FromNativeSendEvent("TwitterPostFailure", "Reason", e.toString());
                nativeTwitterOnPostFailed();
			}
		}
	}
	
	private void LogIn() {
        Log.e("PiGame", "nativeTwitterOnAuthorisationBegin");
		nativeTwitterOnAuthorisationBegin();
    	
    	// Only the token key is checked; its secret is assumed to have been saved alongside it by
    	// SaveAccessToken.
    	if (m_Preferences.contains(kAccessTokenName)) {
    		LoginAuthorisedUser();
    	} else {
    		LoginNewUser();
    	}
	}
	
	/**
	 * Verifies the stored token with verifyCredentials; on success either posts the held message,
	 * whose thread reports authorisation success itself, or reports success directly.
	 */
	private void LoginAuthorisedUser() {
    	// Login
    	String token = m_Preferences.getString(kAccessTokenName, null);
    	String secret = m_Preferences.getString(kAccessTokenSecretName, null);
    	
    	AccessToken accessToken = new AccessToken(token, secret);
    	m_Twitter.setOAuthAccessToken(accessToken);
    	try {
    		m_Twitter.verifyCredentials();
    		m_LoggedIn = true;

			if (m_MessageToSend != null) {
				Tweet(m_MessageToSend);
			} else {
	            Log.e("PiGame", "nativeTwitterOnAuthorisationSuccessful");
				nativeTwitterOnAuthorisationSuccessful();
			}
    	} catch (TwitterException e) {
    		Log.e("PiGame", e.toString());

			// A 401 credentials error means the stored token was rejected, so the browser flow is
			// started instead; any other error drops the held message and reports failure.
			if (e.toString().contains("401:Authentication credentials")) {
	    		LoginNewUser();
			} else {
				m_MessageToSend = null;
	            Log.e("PiGame", "nativeTwitterOnAuthorisationFailed");
				m_Context.m_analyticsSystem.FromNativeSendEvent("TwitterAuthoriseFailure", "Reason", e.toString());
	            nativeTwitterOnAuthorisationFailed();
			}
    	}
	}
	
	private void LoginNewUser() {
    	try {
    		// twitter4j refuses to fetch a request token while an access token is set, so it is
    		// cleared first.
    		m_Twitter.setOAuthAccessToken(null);
			m_RequestToken = null;
    		if (m_RequestToken == null) {
    			try {
        			m_RequestToken = m_Twitter.getOAuthRequestToken(kCallbackUrl);
    			} catch (java.lang.IllegalStateException e) {
    	    		Log.e("PiGame", e.toString());
    			}
    		}

    		// Failed (if we are still waiting for authentication when resume is called, something stopped the user authorising)
    		m_WaitingForAuthentication = true;
			// Opens the authentication page in an external viewer; the flow continues in
			// onNewIntent.
			m_Context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(m_RequestToken.getAuthenticationURL())));
    	} catch (TwitterException e) {
    		Log.e("PiGame", e.toString());
            Log.e("PiGame", "nativeTwitterOnAuthorisationFailed");
			m_Context.m_analyticsSystem.FromNativeSendEvent("TwitterAuthoriseFailure", "Reason", e.toString());
            nativeTwitterOnAuthorisationFailed();
    	}
	}
	
	public void onNewIntent(Intent intent) {
    	Uri uri = intent.getData();
    	// Only intents carrying the callback URL are handled; a missing oauth_verifier reaches
    	// AuthoriseNewUser as null and is reported as failure.
    	if (uri != null && uri.toString().startsWith(kCallbackUrl)) {
    		m_WaitingForAuthentication = false;
    		AuthoriseNewUser(uri.getQueryParameter("oauth_verifier"));
    	}
	}
	
	private void AuthoriseNewUser(String verifier) {
    	if (verifier == null) {
            // Failed
            Log.e("PiGame", "nativeTwitterOnAuthorisationFailed");
            nativeTwitterOnAuthorisationFailed();
    	} else {
        	AccessToken accessToken;
        	try {
        		// Trades the request token and verifier for an access token, stores it, then runs
        		// the normal stored-token login, which posts any held message.
        		accessToken = m_Twitter.getOAuthAccessToken(m_RequestToken, verifier);
        		SaveAccessToken(accessToken);
        		LoginAuthorisedUser();
        	} catch (TwitterException e) {
        		Log.e("PiGame", e.toString());
                Log.e("PiGame", "nativeTwitterOnAuthorisationFailed");
    			m_Context.m_analyticsSystem.FromNativeSendEvent("TwitterAuthoriseFailure", "Reason", e.toString());
                nativeTwitterOnAuthorisationFailed();
        	}
    	}
	}
	
	private void SaveAccessToken(AccessToken accessToken) {
    	String token = accessToken.getToken();
    	String secret = accessToken.getTokenSecret();
    	
    	SharedPreferences.Editor editor = m_Preferences.edit();
    	editor.putString(kAccessTokenName, token);
    	editor.putString(kAccessTokenSecretName, secret);
    	// commit writes synchronously, so the token is persisted before it is verified.
    	editor.commit();
	}
	
	/**
	 * Callbacks into native code marking each stage of authorisation and posting.
	 */
	private static native void nativeTwitterOnAuthorisationBegin();
	private static native void nativeTwitterOnAuthorisationFailed();
	private static native void nativeTwitterOnAuthorisationSuccessful();
	private static native void nativeTwitterOnPostBegin();
	private static native void nativeTwitterOnPostSuccessful();
	private static native void nativeTwitterOnPostFailed();
}
