/*
 * Connects native game code to the Scoreloop online service. Native code calls the FromNative
 * methods, which record request state and post the actual controller calls to the UI thread with
 * runOnUiThread. Each controller's observer reports the outcome back through the static native
 * methods. Initialise sets up the client and then gates user and score setup on terms-of-service
 * acceptance. User setup loads the user, then the buddy list, and only then reports login success.
 * Adding or removing a buddy takes two asynchronous steps: an exact-match login search, then the
 * add or remove. m_LoginNameVerificationReason and m_BuddyToVerify carry the chosen action and
 * name between those steps.
 */
package com.qualario.pigame;

import android.util.Log;

import com.scoreloop.client.android.core.controller.RequestController;
import com.scoreloop.client.android.core.controller.RequestControllerException;
import com.scoreloop.client.android.core.controller.RequestControllerObserver;
import com.scoreloop.client.android.core.controller.ScoreController;
import com.scoreloop.client.android.core.controller.ScoresController;
import com.scoreloop.client.android.core.controller.TermsOfServiceController;
import com.scoreloop.client.android.core.controller.UserController;
import com.scoreloop.client.android.core.controller.UsersController;
import com.scoreloop.client.android.core.model.Client;
import com.scoreloop.client.android.core.model.Score;
import com.scoreloop.client.android.core.model.SearchList;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.TermsOfService;
import com.scoreloop.client.android.core.model.User;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.List;

class PiGameOnlineScoreloop
{
	/**
	 * Replaced by the request-user and update-user responses; FromNativeChangeUsername writes the
	 * new login into it before submitting.
	 */
	private User				m_User;
	/**
	 * Written only during terms-of-service handling; true once the user and score controllers have
	 * been created.
	 */
	private boolean				m_TermOfServiceAccepted;
	private PiGame				m_Context;
	/**
	 * Cached login of the signed-in player, compared against each leaderboard entry to flag the
	 * player's own rows.
	 */
	private String				m_UserLogin;
    /**
     * kScoreStateQuerying while a leaderboard fetch is outstanding; FromNativeLeaderboardFetch
     * refuses any request unless this is kScoreStateNone.
     */
    private int 				m_ScoreState;
	
	/**
	 * Each of these controllers gets its own observer class in InitialiseUser, so every callback
	 * reads the result of its own controller.
	 */
	UserController				m_UserControllerRequestUser;
	UserController				m_UserControllerRequestBuddyList;
	UserController				m_UserControllerUpdateUser;
	UserController				m_UserControllerAddRemoveBuddy;
	UsersController				m_UsersControllerFindBuddy;
    ScoresController 			m_ScoresController;
    ScoreController 			m_ScoreController;

	private static final int	kScoreStateNone = 0;
	private static final int	kScoreStateQuerying = 1;
	
	/**
	 * Scope values accepted by FromNativeLeaderboardFetch; any other value is rejected before a
	 * request is posted.
	 */
	private static final int	kHighScoreFilterAll = 0;
	private static final int	kHighScoreFilterLocal = 1;
	private static final int 	kHighScoreFilterBuddies = 2;
	
	/**
	 * Chooses what happens after a successful buddy login search; stored in
	 * m_LoginNameVerificationReason.
	 */
	private static final int	kVerifyingLoginNameToAddBuddy = 0;
	private static final int	kVerifyingLoginNameToRemoveBuddy = 1;
	private int					m_LoginNameVerificationReason;
	private String				m_BuddyToVerify;

	/**
	 * Mode for nativePiOnlineBuddyListFetched: Clear when the full list arrives at login, Append
	 * when a single newly added buddy is sent.
	 */
	private static final int	kOldBuddyListAppend = 0;
	private static final int	kOldBuddyListClear = 1;
	
	/**
	 * Calls into native game code: begin, successful and failed notifications for each operation,
	 * list transfers in direct ByteBuffers, and nativeScoreloopInit, which receives this object.
	 */
	private static native void nativePiOnlineBuddyListRemove(int user_login_len, ByteBuffer text_buffer);
	private static native void nativePiOnlineBuddyListFetched(int mode, int list_len, ByteBuffer text_buffer);
	private static native void nativePiOnlineOnBuddyAddBegin();
	private static native void nativePiOnlineOnBuddyAddSuccessful();
	private static native void nativePiOnlineOnBuddyAddFailed(String err);
	private static native void nativePiOnlineOnBuddyVerifyBegin();
	private static native void nativePiOnlineOnBuddyVerifySuccessful();
	private static native void nativePiOnlineOnBuddyVerifyFailed(String err);
	private static native void nativePiOnlineOnBuddyRemoveBegin();
	private static native void nativePiOnlineOnBuddyRemoveSuccessful();
	private static native void nativePiOnlineOnBuddyRemoveFailed(String err);
	private static native void nativePiOnlineLoginReport(boolean bSuccess);
	private static native void nativePiOnlineOnUsernameChangeBegin();
	private static native void nativePiOnlineOnUsernameChangeSuccessful();
	private static native void nativePiOnlineOnUsernameChangeFailed(String err);
	private static native void nativePiOnlineLeaderboardDataFetched(int list_len, ByteBuffer	text_buffer);
	private static native void nativePiOnlineLeaderboardDataFetchedReport(boolean bSuccess);
	private static native void nativePiOnlineLeaderboardReport(boolean bSuccess);
	private static native void nativeScoreloopInit(PiGameOnlineScoreloop self);
	private static native void nativePiOnlineSetUsername(String text);
	
    public PiGameOnlineScoreloop(PiGame context)
    {
    	m_Context = context;
    	m_TermOfServiceAccepted = false;
    	m_ScoreState = kScoreStateNone;
    	// Only registers this object with native code; no online setup happens until OnResume
    	// calls Initialise.
    	nativeScoreloopInit(this);
    }
	
	/**
	 * Runs on every resume, so the client is initialised again and all controllers are rebuilt
	 * each time.
	 */
	void OnResume()
	{
		Initialise();
	}
	
	private void InitialiseClient()
	{
		// Must run before InitialiseTermsOfService, which reads the current Session.
		Client.init(m_Context, m_Context.GetScoreloopSecret(), null);
	}
	
	/**
	 * Builds all user and buddy controllers with local observer classes and configures the buddy
	 * search. It then starts the chain by loading the user; login success is reported only after
	 * the buddy list arrives.
	 */
	private void InitialiseUser()
	{
	    /**
	     * Request and store the user.
	     */
	    
	    class UserControllerObserverRequestUser implements RequestControllerObserver
	    {
	    	@Override
	        public void requestControllerDidFail(RequestController aRequestController, Exception exception)
	        {
	    	    // A failure at either step of the login chain reports login failure.
	    	    nativePiOnlineLoginReport(false);
	        }

	        @Override
	        public void requestControllerDidReceiveResponse(final RequestController aRequestController)
	        {
	            // Caches the login, passes it to native code, then chains the buddy-list load;
	            // login is not reported here.
	            m_User = m_UserControllerRequestUser.getUser();
	            m_UserLogin = m_User.getLogin();
	            nativePiOnlineSetUsername(m_UserLogin);
	            m_UserControllerRequestBuddyList.loadBuddies();
	        }
	    }
	    
	    m_UserControllerRequestUser = new UserController(new UserControllerObserverRequestUser());
	    
	    /**
	     * Request and store the buddy list
	     */
	    
	    class UserControllerObserverBuddyList implements RequestControllerObserver
	    {
	    	@Override
	        public void requestControllerDidFail(RequestController aRequestController, Exception exception)
	        {
	    	    nativePiOnlineLoginReport(false);
	        }

	        @Override
	        public void requestControllerDidReceiveResponse(final RequestController aRequestController)
	        {
	        	List<User> userList;
	        	userList = m_UserControllerRequestBuddyList.getUser().getBuddyUsers();
	        	// Reserves 520 bytes per buddy login; an empty list gives a zero-capacity buffer
	        	// and a count of 0.
	        	ByteBuffer buddyNameList = ByteBuffer.allocateDirect(userList.size()*520);
	        	buddyNameList.order(ByteOrder.nativeOrder());
	    		Iterator<User> it = userList.iterator();
	    		while(it.hasNext()) {
	    			User user = it.next();
	    			PiMisc.WriteString(buddyNameList,user.getLogin());
	    		}
	    		// Clear mode replaces whatever buddy list native code held with the one just
	    		// loaded.
	    		nativePiOnlineBuddyListFetched(kOldBuddyListClear, userList.size(), buddyNameList);
	    		// Sent only after the buddy list has been delivered, so native code has both the
	    		// username and the buddies when login succeeds.
	    		nativePiOnlineLoginReport(true);
	        }
	    }
	    
	    m_UserControllerRequestBuddyList = new UserController(new UserControllerObserverBuddyList());
	    
	    /**
	     * Controller object for changing the user.
	     */
	    
	    class UserControllerObserverUpdateUser implements RequestControllerObserver
	    {
	    	@Override
	        public void requestControllerDidFail(RequestController aRequestController, Exception exception)
	        {
	    		// Failures that are not RequestControllerException, and error codes outside 0, 1,
	    		// 2 and 4, all report "Unknown error".
	    		if(exception instanceof RequestControllerException)
	    		{
	    			RequestControllerException RequestException;
	    			RequestException = (RequestControllerException)exception;
	    			switch(RequestException.getErrorCode())
	    			{
	    			case 2:
	    				nativePiOnlineOnUsernameChangeFailed("Username too short");
	    				break;
	    			case 1:
	    				nativePiOnlineOnUsernameChangeFailed("Invalid username");
	    				break;
	    			case 4:
	    				nativePiOnlineOnUsernameChangeFailed("Username already taken");
	    				break;
	    			case 0:
	    				// The actual reason is carried in the exception's details
	    				if(RequestException.hasDetail(2))
	    				{
	    					nativePiOnlineOnUsernameChangeFailed("Username too short");
	    				}
	    				else if(RequestException.hasDetail(1))
	    				{
	    					nativePiOnlineOnUsernameChangeFailed("Invalid username");
	    				}
	    				else if(RequestException.hasDetail(4))
	    				{
	    					nativePiOnlineOnUsernameChangeFailed("Username already taken");
	    				}
	    				else
	    				{
	    					nativePiOnlineOnUsernameChangeFailed("Unknown error");
	    				}
	    				break;
	    			default:
	    				nativePiOnlineOnUsernameChangeFailed("Unknown error");
	    				break;
	    			}
	    		}
	    		else
	    		{
					nativePiOnlineOnUsernameChangeFailed("Unknown error");
	    		}
	        }

	        @Override
	        public void requestControllerDidReceiveResponse(final RequestController aRequestController)
	        {
	            // Replaces the cached user with the controller's result and updates the native
	            // username before the success notice.
	            m_User = m_UserControllerUpdateUser.getUser();
	            m_UserLogin = m_User.getLogin();
	            nativePiOnlineSetUsername(m_UserLogin);
	    		nativePiOnlineOnUsernameChangeSuccessful();

	        }
	    }
	    
	    m_UserControllerUpdateUser = new UserController(new UserControllerObserverUpdateUser());
	    
	    /**
	     * Add or remove an account from the buddy list.
	     */
	    
	    class UsersControllerObserverFindBuddy implements RequestControllerObserver {
	    	@Override
	    	public void requestControllerDidFail(RequestController aRequestController, Exception exception)
	    	{
	    		nativePiOnlineOnBuddyVerifyFailed(exception.toString());
	    	}

	    	@Override
	    	public void requestControllerDidReceiveResponse(RequestController aRequestController) {
	    		List<User> userList = m_UsersControllerFindBuddy.getUsers();
	    		// The search limit is 1, so any count other than 0 or 1 is treated as an error;
	    		// for example, 2 results report "Unexpected number of matching users".
	    		if((userList.size()!=0)&&(userList.size()!=1))
	    		{
	                Log.e("PiGame", "Expected either 0 or 1 users not "+userList.size());
		    		nativePiOnlineOnBuddyVerifyFailed("Unexpected number of matching users");
	    		}
	    		else if(userList.size() == 0)
	    		{
	                Log.e("PiGame", "Buddy not found");
		    		nativePiOnlineOnBuddyVerifyFailed("Buddy not found");
	    		}
	    		else if(userList.size() == 1)
	    		{
	        		// Verification success is reported first. The found user then becomes the
	        		// target of m_UserControllerAddRemoveBuddy, and the stored reason picks
	        		// whether it is added or removed.
	        		nativePiOnlineOnBuddyVerifySuccessful();
	        		User user = userList.get(0);
	        		m_UserControllerAddRemoveBuddy.setUser(user);
	        		if(m_LoginNameVerificationReason == kVerifyingLoginNameToAddBuddy)
	        		{
	            		nativePiOnlineOnBuddyAddBegin();
	        			m_UserControllerAddRemoveBuddy.addAsBuddy();
	        		}
	        		else if(m_LoginNameVerificationReason == kVerifyingLoginNameToRemoveBuddy)
	        		{
	            		nativePiOnlineOnBuddyRemoveBegin();
	        			m_UserControllerAddRemoveBuddy.removeAsBuddy();
	        		}
	    		}
	    	}
	    }
	    
	    m_UsersControllerFindBuddy = new UsersController(new UsersControllerObserverFindBuddy());

	    class UserControllerObserverAddRemoveBuddy implements RequestControllerObserver {
	    	@Override
	    	public void requestControllerDidFail(RequestController aRequestController, Exception exception)
	    	{
	    		// One controller serves both add and remove, so the stored reason picks which
	    		// failure callback native code receives.
	    		if(m_LoginNameVerificationReason == kVerifyingLoginNameToAddBuddy)
	    		{
	    			nativePiOnlineOnBuddyAddFailed(exception.toString());
	    		}
	    		else if(m_LoginNameVerificationReason == kVerifyingLoginNameToRemoveBuddy)
	    		{
	    			nativePiOnlineOnBuddyRemoveFailed(exception.toString());
	    		}
	    	}

	    	@Override
	    	public void requestControllerDidReceiveResponse(RequestController aRequestController)
	    	{
        		// Sends native code the requested name from m_BuddyToVerify, not the login
        		// returned by the server, as a single 520-byte entry.
        		ByteBuffer buddyNameBuffer = ByteBuffer.allocateDirect(520);
	        	buddyNameBuffer.order(ByteOrder.nativeOrder());
	    		PiMisc.WriteString(buddyNameBuffer, m_BuddyToVerify);

	    		// Any reason other than add falls through to the removal path.
	    		if(m_LoginNameVerificationReason == kVerifyingLoginNameToAddBuddy)
	    		{
	    			nativePiOnlineBuddyListFetched(kOldBuddyListAppend, 1, buddyNameBuffer);
	    			nativePiOnlineOnBuddyAddSuccessful();
	    		}
	    		else
	    		{
	    			nativePiOnlineBuddyListRemove(1, buddyNameBuffer);
	    			nativePiOnlineOnBuddyRemoveSuccessful();
	    		}
	    	}
	    }
	    
	    m_UserControllerAddRemoveBuddy = new UserController(new UserControllerObserverAddRemoveBuddy());
	    // Configured once here: a global exact-match login search returning at most one user.
	    m_UsersControllerFindBuddy.setSearchLimit(1);
	    m_UsersControllerFindBuddy.setSearchesGlobal(true);
	    m_UsersControllerFindBuddy.setSearchOperator(UsersController.LoginSearchOperator.EXACT_MATCH);
	    
	    // Starts the login chain; the rest of user setup happens in the observers above.
	    m_UserControllerRequestUser.loadUser();
	}

	/**
	 * Creates the single controller used for score uploads; every upload result reaches native
	 * code through nativePiOnlineLeaderboardReport.
	 */
	private void InitialiseScore()
	{
        /**
         * Store the score.
         */
        class ScoreControllerObserver implements RequestControllerObserver
        {
        	@Override
            public void requestControllerDidFail(RequestController aRequestController, Exception exception) {
        		nativePiOnlineLeaderboardReport(false);
            }
        	
        	@Override
            public void requestControllerDidReceiveResponse(RequestController aRequestController) {
        		nativePiOnlineLeaderboardReport(true);
            }
        }
        m_ScoreController = new ScoreController(new ScoreControllerObserver());
	}
	
	private void InitialiseTermsOfService()
	{
	    
	    class TermsOfServiceControllerObserver implements com.scoreloop.client.android.core.controller.TermsOfServiceControllerObserver
	    {
	    	/**
	    	 * called by the controller when terms of service dialog finished.
	    	 * 
	    	 * @param userAccepted result of the dialog. true if accepted, false if declined, null otherwise
	    	 */
	        @Override
	        public void termsOfServiceControllerDidFinish(TermsOfServiceController aController, Boolean userAccepted)
	        {
	            // A null result, meaning neither accepted nor declined, leaves the flag unchanged
	            // and sets nothing up.
	            if (null != userAccepted) {
	                if (userAccepted) {
	                	// Accepted
	                	InitialiseUser();
	                	InitialiseScore();
	                	m_TermOfServiceAccepted = true;
	                }
	                else {
	                	// Not accepted
	                	m_TermOfServiceAccepted = false;
	                }
	            }
	        }
	    }
	    
	    /**
	     * Show the terms of service dialog while the user has not accepted them
	     */
	    if (Session.getCurrentSession().getUsersTermsOfService().getStatus() != TermsOfService.Status.ACCEPTED) {
	    	// The dialog appears only when the session's terms are not yet accepted; otherwise
	    	// setup proceeds directly below.
	    	TermsOfServiceController termsOfServiceController =
	            new TermsOfServiceController(new TermsOfServiceControllerObserver());
	        termsOfServiceController.query(m_Context);
	    }
	    else {
	    	InitialiseUser();
	    	InitialiseScore();
	    	m_TermOfServiceAccepted = true;
	    }
	}
	
	void Initialise()
	{
		// The client must be initialised before the terms-of-service check reads the current
		// session.
		InitialiseClient();
		InitialiseTermsOfService();
	}
	
    /**
     * Returns true at once; the submission runs on the UI thread and its result arrives through
     * nativePiOnlineLeaderboardReport. level becomes the score mode and quality the score result.
     */
    public boolean FromNativeLeaderboardUpload(int level, int quality)
    {
		m_Context.runOnUiThread(new Runnable() {
			public void run() {
		        Score score = new Score(Double.valueOf(quality), null);
		        score.setMode(level);
		        m_ScoreController.submitScore(score);
			}
		});
		return true;
    }
    
    /**
     * Returns false without posting anything when a fetch is already outstanding or the scope is
     * invalid. Otherwise it posts the query and returns true; both the success and failure
     * callbacks reset m_ScoreState to kScoreStateNone.
     */
    public boolean FromNativeLeaderboardFetch(int level, final int scope, final int from, final int list_length)
    {
    	boolean bStarted = false;
		if(m_ScoreState!=kScoreStateNone)
		{
            Log.e("PiGame", "Bad state");
		}
		else if((scope!=kHighScoreFilterAll)&&(scope!=kHighScoreFilterLocal)&&(scope!=kHighScoreFilterBuddies))
		{
            Log.e("PiGame", "Invalid filter");
		}
		else
		{
			// Marked busy before posting, so a second request made before the post runs is refused.
			m_ScoreState = kScoreStateQuerying;
			m_Context.runOnUiThread(new Runnable() {
				public void run() {
		            class ScoresControllerObserverGetScores implements RequestControllerObserver
		            {
		            	@Override
		                public void requestControllerDidFail(RequestController aRequestController, Exception exception) {
		            		m_ScoreState = kScoreStateNone;
		            		nativePiOnlineLeaderboardDataFetchedReport(false);
		                }
		            	
		            	@Override
		                public void requestControllerDidReceiveResponse(RequestController aRequestController) {
		            		
		            		if(m_ScoreState!=kScoreStateQuerying)
		            		{
		                        Log.e("PiGame", "Bad state");
		                		nativePiOnlineLeaderboardDataFetchedReport(false);
		            		}
		            		else
		            		{
			            		List<Score> scores = m_ScoresController.getScores();
			            		// Reserves 1200 bytes per score. Each record is the rank as an
			            		// int, the login string, an own-row flag as an int, and the result
			            		// string.
			            		ByteBuffer	text_buffer = ByteBuffer.allocateDirect(scores.size()*1200);
			            		text_buffer.order(ByteOrder.nativeOrder());
			        			
			        			Iterator<Score> it = scores.iterator();
			        			while(it.hasNext())
			        			{
			        				Score score = it.next();
			        				text_buffer.putInt(score.getRank());
			        				PiMisc.WriteString(text_buffer, score.getUser().getLogin());
			        				// The flag is 1 when the row's login equals the cached
			        				// m_UserLogin, and 0 otherwise.
			        				text_buffer.putInt((score.getUser().getLogin().equals(m_UserLogin))?1:0);
			       					PiMisc.WriteString(text_buffer, score.getResult().toString());
			        			}
			            		nativePiOnlineLeaderboardDataFetched(scores.size(), text_buffer);
			            		// The state is cleared before the success report, so a fetch
			            		// requested while handling that report is accepted.
			            		m_ScoreState = kScoreStateNone;
			            		nativePiOnlineLeaderboardDataFetchedReport(true);
		            		}
		                }
		            }
		            // A new controller and observer are created for every fetch, and
		            // m_ScoresController points at the latest one.
		            m_ScoresController = new ScoresController(new ScoresControllerObserverGetScores());

					switch(scope){
					case kHighScoreFilterAll:
						m_ScoresController.setSearchList(SearchList.getGlobalScoreSearchList());
					    break;
					case kHighScoreFilterLocal:
						m_ScoresController.setSearchList(SearchList.getUserCountryLocationScoreSearchList());
					    break;
					case kHighScoreFilterBuddies:
						m_ScoresController.setSearchList(SearchList.getBuddiesScoreSearchList());
					    break;
					}

					m_ScoresController.setMode(level);
					m_ScoresController.setRangeLength(list_length);
					// from is shifted by one: from 0 with list_length 10 requests 10 entries
					// starting at rank 1.
					m_ScoresController.loadRangeAtRank(from+1);
				}
			});
			bStarted = true;
		}
		return bStarted;
    }
    
    /**
     * Writes the new login into the cached m_User and sends the begin notice on the calling
     * thread. It then posts submitUser to the UI thread; the result arrives through the
     * update-user observer.
     */
    public boolean FromNativeChangeUsername(String username)
    {
    	m_User.setLogin(username);
		nativePiOnlineOnUsernameChangeBegin();
		m_Context.runOnUiThread(new Runnable() {
			public void run() {
				m_UserControllerUpdateUser.submitUser();
			}
		});
		return true;
    }
    
    /**
     * The name and reason are stored before the search is posted, because the search and
     * add/remove callbacks read them later.
     */
    public boolean FromNativeAddBuddy(final String buddyName)
    {
		nativePiOnlineOnBuddyVerifyBegin();
		m_BuddyToVerify = buddyName;
		m_LoginNameVerificationReason = kVerifyingLoginNameToAddBuddy;
		m_Context.runOnUiThread(new Runnable() {
			public void run() {
				m_UsersControllerFindBuddy.searchByLogin(buddyName);
			}
		});
    	return true;
    }
    
    /**
     * Shares the search controller with FromNativeAddBuddy and differs only in the stored reason,
     * which routes the found user to removal.
     */
    public boolean FromNativeRemoveBuddy(final String buddyName)
    {
		nativePiOnlineOnBuddyVerifyBegin();
		m_BuddyToVerify = buddyName;
		m_LoginNameVerificationReason = kVerifyingLoginNameToRemoveBuddy;
		m_Context.runOnUiThread(new Runnable() {
			public void run() {
				m_UsersControllerFindBuddy.searchByLogin(buddyName);
			}
		});    	
		return true;
    }
}
