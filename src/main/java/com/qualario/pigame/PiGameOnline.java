/*
 * Bridges a native game layer to Java online services: the constructor hands this object to native
 * code through nativeOnlineInit, and native code then calls the FromNative methods, which mostly
 * return 1 or 0 as a success flag. OnCreate must run before most calls, since it sets m_Context
 * and builds the purchase helper and the featured-app record that later methods use without null
 * checks. Tapjoy callbacks pass earned points back through nativeOnlineEarnedPoints and fill the
 * featured-app record, which FromNativeGetFeaturedApplication hands out once and then clears while
 * requesting the next. Failed Tapjoy requests either retry after a sleep or set a flag so that
 * OnInternetConnectionChange retries them when connectivity returns.
 */
package com.qualario.pigame;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.gamevil.nexus2.xml.NewsViewTask;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyEarnedPointsNotifier;
import com.tapjoy.TapjoyFeaturedAppNotifier;
import com.tapjoy.TapjoyFeaturedAppObject;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoyVideoNotifier;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ReadOnlyBufferException;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.text.SimpleDateFormat;
import java.util.UUID;

public class PiGameOnline implements TapjoyEarnedPointsNotifier, TapjoyVideoNotifier, TapjoyFeaturedAppNotifier, TapjoyNotifier
{
	/**
	 * Created during class initialisation, so it binds to that thread's looper; runnables posted
	 * by FromNativeSetUiState run there, not on the caller's thread.
	 */
	static Handler smHandler = new Handler();
	
	/**
	 * States sent by native code to FromNativeSetUiState; UI_STATUS_APPLY_LAST replays the last
	 * remembered state, and UI_STATUS_BACKGROUND is never remembered.
	 */
	public static final int UI_STATUS_LOGO = 0;
	public static final int UI_STATUS_TITLE = 1;
	public static final int UI_STATUS_MAINMENU = 2;
	public static final int UI_STATUS_INGAME = 3;
	public static final int UI_STATUS_APPLY_LAST = 4;
	public static final int UI_STATUS_BACKGROUND = 5;
	
	public static native void nativeOnlineEarnedPoints(int iPoints);
	public static native void nativeOnlineInit(PiGameOnline oOnlineSystem);
	
	private boolean m_ConnectedToInternet = false;
	
	/**
	 * Set when a Tapjoy request fails while offline, so OnInternetConnectionChange reissues it;
	 * cleared only by the matching success callback.
	 */
	private boolean m_GetTapPointsOnValidInternetConnection = false;
	private boolean m_GetFeaturedAppOnValidInternetConnection = false;
	
	private PiGame m_Context;
	
	/**
	 * True from FromNativeShowOfferWall until the window regains focus.
	 */
	private boolean m_OfferWallLaunched = false;
	
	PiGameOnlineIap2 Iap;
	PiGameOnlineFacebook Facebook;
	PiGameOnlineTwitter Twitter;
	PiGameOnlineScoreloop Scoreloop;
	
	/**
	 * Registers with native code at construction, before OnCreate has set m_Context.
	 */
	PiGameOnline()
	{
		nativeOnlineInit(this);
	}
	
	public boolean HasOfferWallBeenLaunched()
	{
		return m_OfferWallLaunched;
	}
	
	/**
	 * Activity results reach Facebook only when OnCreate enabled it.
	 */
	public void OnActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if(Facebook != null)
		{
			Facebook.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * m_FeaturedApplication is created before Tapjoy's getFeaturedApp is requested, because the
	 * response callback writes into it. Optional services are built only when the context enables
	 * them, so Facebook, Twitter and Scoreloop stay null otherwise.
	 */
	void OnCreate(PiGame Context, Bundle savedInstanceState)
	{	
		m_Context = Context;
		
		m_FeaturedApplication = new FeaturedApplication();
		m_FeaturedApplication.Valid = false;
		
		Iap = new PiGameOnlineIap2(m_Context);
		Iap.Initialise();
		
		if(Context.ShouldUseFacebook())
		{
			Facebook = new PiGameOnlineFacebook();
			Facebook.OnCreate(m_Context, savedInstanceState);
		}
		
		if(Context.ShouldUseTwitter())
		{
			Twitter = new PiGameOnlineTwitter();
			Twitter.OnCreate(m_Context, savedInstanceState);
		}
		
		AppRater.OnCreate(m_Context, Context.GetAppTitle());
		
		if(Context.ShouldUseTapJoy())
		{
			TapjoyConnect.requestTapjoyConnect(Context, Context.GetTapJoyAppId(), Context.GetTapJoySecretKey());
			TapjoyConnect.getTapjoyConnectInstance().setEarnedPointsNotifier(this);
			TapjoyConnect.getTapjoyConnectInstance().initVideoAd(this);
			TapjoyConnect.getTapjoyConnectInstance().setFeaturedAppDisplayCount(999); 
			TapjoyConnect.getTapjoyConnectInstance().getFeaturedApp(this);
		}
		
		if(m_Context.ShouldUseScoreloop())
		{
			Scoreloop = new PiGameOnlineScoreloop(m_Context);
		}
	}
	
	/**
	 * Unlike OnStart and OnStop this calls Iap without a null check, so OnCreate must have run
	 * first.
	 */
	public void OnDestroy()
	{
		Iap.Destroy();
	}
	
	public void OnInitialise()
	{
		if(m_Context.ShouldUseScoreloop())
		{
		}
	}
	
	/**
	 * Reissues each request still pending from an offline failure; because the flags stay set
	 * until a success callback clears them, repeated valid reports can repeat a request.
	 */
	public void OnInternetConnectionChange(boolean bValid)
	{
		m_ConnectedToInternet = bValid;
		
		if(m_GetTapPointsOnValidInternetConnection && m_ConnectedToInternet)
		{
			TapjoyConnect.getTapjoyConnectInstance().getTapPoints(this);
		}
		
		if(m_GetFeaturedAppOnValidInternetConnection && m_ConnectedToInternet)
		{
			TapjoyConnect.getTapjoyConnectInstance().getFeaturedApp(this);
		}
	}
	
	public void OnNewIntent(Intent intent)
	{
		if(Twitter != null)
		{
			Twitter.onNewIntent(intent);
		}
	}
	
	
	/**
	 * Refreshes the Tapjoy point balance on every resume; the result arrives through
	 * getUpdatePoints or getUpdatePointsFailed.
	 */
	public void OnResume()
	{
		if(m_Context.ShouldUseTapJoy())
		{
			TapjoyConnect.getTapjoyConnectInstance().getTapPoints(this);
	
		}
		
		if(m_Context.ShouldUseTwitter() && Twitter != null)
		{
			Twitter.OnResume();
		}
		
		if(m_Context.ShouldUseScoreloop() && Scoreloop != null)
		{
			Scoreloop.OnResume();
		}
	}
	
	public void OnStart()
	{
		if(Iap != null)
		{
			Iap.OnStart();
		}
	}
	
	public void OnStop()
	{
		if(Iap != null)
		{
			Iap.OnStop();
		}
	}

	/**
	 * Regaining focus ends the launched state set by FromNativeShowOfferWall.
	 */
	public void OnWindowFocusChanged(boolean hasFocus)
	{
		if(hasFocus && m_OfferWallLaunched)
		{
			m_OfferWallLaunched = false;
		}
	}
	
	/**
	 * Returns 1 only when Facebook was enabled in OnCreate.
	 */
	public int FromNativeFacebookWallPost(String message)
	{
		if(Facebook != null)
		{
			Facebook.PostMessageOnWall(message);
			return 1;
		}
			
		
		return 0;
	}
	
	/**
	 * Converts the purchase helper's boolean into the 1 or 0 flag that native code expects.
	 */
	public int FromNativeFinishTransaction(String product, int status, String extra)
	{
		if(!Iap.FinishTransaction(product, status, extra))
		{
			return 0;
		}
		return 1;
	}
	
	/**
	 * One record reused across responses; Valid marks whether it holds an offer not yet handed to
	 * native code.
	 */
	FeaturedApplication m_FeaturedApplication;
	
	class FeaturedApplication
	{
		public boolean Valid;
		public String Name;
		public String Cost;
		public String Description;
		public int Amount;
		public String IconFilename;
		public String Url;
	}
	
	/**
	 * Writes the cached offer into the native buffer in native byte order: name, cost,
	 * description, an int amount, icon path and URL, with each string written through
	 * PiMisc.WriteString. Returns 0 without requesting anything if no valid record exists. A valid
	 * record is consumed even if the buffer overflows partway, and a new one is requested at once
	 * or deferred until the connection returns.
	 */
	public int FromNativeGetFeaturedApplication(ByteBuffer buffer)
	{
		int ok = 0;
		if(m_FeaturedApplication.Valid)
		{	
			buffer.order(ByteOrder.nativeOrder());
			try 
			{
				PiMisc.WriteString(buffer, m_FeaturedApplication.Name);
				PiMisc.WriteString(buffer, m_FeaturedApplication.Cost);
				PiMisc.WriteString(buffer, m_FeaturedApplication.Description);
				buffer.putInt(m_FeaturedApplication.Amount);
				PiMisc.WriteString(buffer, m_FeaturedApplication.IconFilename);
				PiMisc.WriteString(buffer, m_FeaturedApplication.Url);
				ok = 1;
			}
			catch(BufferOverflowException e)
			{
				ok = 0;
			}
			catch(ReadOnlyBufferException e)
			{
				ok = 0;
			}
			
			m_FeaturedApplication.Valid = false;
			
			if(m_ConnectedToInternet)
			{				
				TapjoyConnect.getTapjoyConnectInstance().getFeaturedApp(this);
			}
			else
			{
				m_GetFeaturedAppOnValidInternetConnection = true;
			}
		}
		
		return ok;
	}
	
	public int FromNativeIsInAppBillingAvailable()
	{
		if(!Iap.IsInAppBillingSupported())
			return 0;
		
		return 1;
	}
	
	/**
	 * Checks only whether some activity can handle a market details link for this package; nothing
	 * is launched.
	 */
	public int FromNativeIsMarketInstalled()
	{
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+m_Context.getPackageName()));
		if(m_Context.getPackageManager().resolveActivity(i, 0) != null)
			return 1;
		
		return 0;
	}
	
	/**
	 * Returns 1 only if an activity resolves for the URL and starting it does not throw
	 * ActivityNotFoundException.
	 */
	public int FromNativeLaunchWebUrl(String url)
	{
		int ok = 0;
		
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if(m_Context.getPackageManager().resolveActivity(i, 0) != null)
		{
			try
			{
				m_Context.startActivity(i);
				ok = 1;
			} 
			catch (ActivityNotFoundException e)
			{
				ok = 0;
			}
		}
		else
		{
			ok = 0;
		}
		
		return ok;
	}
	
	/**
	 * Reports 1 whatever actionComplete does.
	 */
	public int FromNativePayPerActionComplete(String actionId)
	{
		TapjoyConnect.getTapjoyConnectInstance().actionComplete(actionId);
		return 1;
	}
	
	public int FromNativePurchase(String product)
	{
		if(!Iap.Purchase(product))
		{
			return 0;
		}
		
		return 1;
	}
	
	/**
	 * Last non-background state applied; it stays -1 until one is set, so an APPLY_LAST request
	 * sent earlier is ignored.
	 */
	static int sLastUiStatus = -1;
	/**
	 * Does nothing unless the context enables Gamevil. Example: MAINMENU, then BACKGROUND, then
	 * APPLY_LAST; BACKGROUND hides the views but is not stored, so APPLY_LAST resolves to MAINMENU
	 * and shows the news and default ad views again.
	 */
	public void FromNativeSetUiState(final int iUiState)
	{	
		if(!m_Context.ShouldUseGamevil())
		{
			return;
		}
		
		int iTempUiState = iUiState;
		if(iTempUiState == UI_STATUS_APPLY_LAST)
		{
			iTempUiState = sLastUiStatus;

			if(iTempUiState == -1)
			{
				return;
			}
		}

		if(iTempUiState != UI_STATUS_BACKGROUND)
		{
			sLastUiStatus = iTempUiState;
		}

		switch(iTempUiState)
		{
		// LOGO, INGAME, BACKGROUND and any unknown value come here and hide both the news view and
		// the ad view.
		default:
			smHandler.post(new Runnable()
			{
				public void run()
				{
					NewsViewTask.hideNewsView();
					PiGame.GetContext().GamevilHideAdView();
				}
			});
			break;

		case UI_STATUS_TITLE:
			smHandler.post(new Runnable()
			{
				public void run()
				{
					PiGame.GetContext().GamevilShowAdViewInGame();
				}
			});		
			break;

		case UI_STATUS_MAINMENU:
			smHandler.post(new Runnable()
			{
				public void run()
				{	
					NewsViewTask.showNewsView();
					PiGame.GetContext().GamevilShowAdViewDefault();
				}
			});
			break;
		}
	}
	
	/**
	 * Returns 1 even when Tapjoy is disabled and nothing is shown.
	 */
	public int FromNativeShowOfferWall()
	{
		if(m_Context.ShouldUseTapJoy())
		{
			TapjoyConnect.getTapjoyConnectInstance().showOffers();
			m_OfferWallLaunched = true;
		}
		return 1;
	}
	
	public int FromNativeTwitterTweet(String message)
	{
		if(Twitter != null)
		{
			Twitter.Tweet(message);
			return 1;
		}
		
		return 0;
	}
	
	public int FromNativeUserDidSignificantEvent(int id)
	{
		AppRater.UserDidSignificantEvent(id);
		return 1;
	}
	
	/**
	 * Passes points awarded by Tapjoy to native code.
	 */
	@Override
	public void earnedTapPoints(int amount)
	{
		Log.e("PiGame", "Earned " + amount + " coins");
		nativeOnlineEarnedPoints(amount);
	}

	/**
	 * Copies the offer's text fields, then downloads its icon, re-encodes it as PNG and saves it
	 * as icon.png in a new UUID folder under the data path, so each response writes its own file.
	 * The record becomes Valid whether or not an icon was saved: a missing stream sets
	 * IconFilename to empty, while a failed decode or compression keeps the earlier value. An
	 * exception before that point leaves it invalid, and the finally block then retries after 5
	 * seconds if online, or defers.
	 */
	@Override
	public void getFeaturedAppResponse(TapjoyFeaturedAppObject featuredAppObject) 
	{
		//Initialise the structure with some data that we need to keep
		m_FeaturedApplication.Name = featuredAppObject.name;
		m_FeaturedApplication.Cost = featuredAppObject.cost;
		m_FeaturedApplication.Description = featuredAppObject.description;
		m_FeaturedApplication.Amount = featuredAppObject.amount;
		m_FeaturedApplication.Url = featuredAppObject.redirectURL;

		//Download the Icon to the local cache
		String uuid = UUID.randomUUID().toString();
		File uuidFolder = new File(m_Context.GetDataPath() + "/tapjoy/" + uuid, "");
		File myIcon = new File(uuidFolder, "icon.png");

		try 
		{
			//Create the url for the icon file
			URL iconURL = new URL(featuredAppObject.iconURL);

			//Open the input stream
			InputStream iconStream = null;

			try 
			{
				// A FileNotFoundException here, such as for a missing resource, is treated as
				// having no icon rather than as a failure; other IOExceptions still abort.
				iconStream = iconURL.openStream();
			} 
			catch (FileNotFoundException e) 
			{
				//Do nothing
			}

			//Open up the bitmap and write it to the image file location.
			if (iconStream != null)
			{
				BufferedInputStream bis = new BufferedInputStream(iconStream); 
				Bitmap myBitmap = BitmapFactory.decodeStream(bis);
				bis.close();

				
				if (myBitmap != null) 
				{						
					// The folder is created only after a bitmap has decoded.
					uuidFolder.mkdirs();	

					FileOutputStream fos = new FileOutputStream(myIcon);

					// PNG is lossless, so a quality of 0 does not lower image quality.
					boolean compressImage = myBitmap.compress(Bitmap.CompressFormat.PNG, 0, fos);
					fos.close();

					//If we saved the image, remember where it is.
					if (compressImage) 
					{
						m_FeaturedApplication.IconFilename = myIcon.toString();
					}
				}
			}
			else
			{
				m_FeaturedApplication.IconFilename = "";
			}
			
			m_FeaturedApplication.Valid = true;
			m_GetFeaturedAppOnValidInternetConnection = false;
		}
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		} 
		catch (SecurityException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();	
		}
		finally
		{
			if(!m_FeaturedApplication.Valid)
			{
				if(m_ConnectedToInternet)
				{
					try 
					{
						// Blocks the callback thread for 5 seconds before asking again.
						Thread.sleep(5000);
					} 
					catch (InterruptedException e) 
					{
					}
					TapjoyConnect.getTapjoyConnectInstance().getFeaturedApp(this);
				}
				else
				{
					m_GetFeaturedAppOnValidInternetConnection = true;
				}
			}
		}
	}

	/**
	 * Retries after a fixed 5-second sleep when online; otherwise OnInternetConnectionChange
	 * issues the request later.
	 */
	@Override
	public void getFeaturedAppResponseFailed(String error) 
	{
		m_FeaturedApplication.Valid = false;
		
		if(!m_FeaturedApplication.Valid)
		{
			if(m_ConnectedToInternet)
			{
				try 
				{
					Thread.sleep(5000);
				} 
				catch (InterruptedException e) 
				{
				}
				TapjoyConnect.getTapjoyConnectInstance().getFeaturedApp(this);
			}
			else
			{
				m_GetFeaturedAppOnValidInternetConnection = true;
			}
		}
	}

	/**
	 * Backoff delay in milliseconds for tap-point retries; getUpdatePoints resets it to 2000.
	 */
	int m_LastSleepTime = 2000;
	
	/**
	 * A success ends any pending offline retry and resets the backoff.
	 */
	@Override
	public void getUpdatePoints(String currencyName, int pointTotal) 
	{
		Log.e("PiGame", "getUpdatePoints : " + pointTotal + " " + currencyName);
		m_GetTapPointsOnValidInternetConnection = false;
		m_LastSleepTime = 2000;
	}

	@Override
	public void getUpdatePointsFailed(String error) 
	{
		Log.e("PiGame", "getUpdatePointsFailed : " + error);
		
		if(m_ConnectedToInternet)
		{
			try 
			{							
				// Doubles before sleeping, so successive retries wait 4000, 8000, 16000 and 32000
				// ms, then 60000 once the doubled 64000 is capped.
				m_LastSleepTime *= 2;
				if(m_LastSleepTime > 60000)
				{
					m_LastSleepTime = 60000;
				}
				Thread.sleep(m_LastSleepTime);
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
			TapjoyConnect.getTapjoyConnectInstance().getTapPoints(this);
		}
		else
		{
			m_GetTapPointsOnValidInternetConnection = true;
		}	
	}

	/**
	 * The video callbacks registered through initVideoAd only log their events.
	 */
	@Override
	public void videoComplete() 
	{
		Log.e("PiGame", "videoComplete");		
	}

	@Override
	public void videoError(int errorId)
	{
		Log.e("PiGame", "videoError");		
	}

	@Override
	public void videoReady() 
	{
		Log.e("PiGame", "videoReady");		
	}
	
	/**
	 * Requests the URL with caching disabled, then writes the HTTP status as a native-order int,
	 * the Last-Modified time as default-charset bytes, and a zero char. Any exception inside the
	 * try returns 0 before anything is written to the buffer.
	 */
	public int FromNativeConnectToUrl(String url, ByteBuffer buffer)
	{
		buffer.order(ByteOrder.nativeOrder());
		HttpURLConnection httpConnection = null;
		int responseCode;
		String mod;
		
		try
		{
			URL urlURL = new URL(url);
			URLConnection urlConnection = urlURL.openConnection();
			
			urlConnection.setUseCaches(false);
			urlConnection.setDefaultUseCaches(false);
			urlConnection.addRequestProperty("Cache-Control", "no-cache");
			urlConnection.addRequestProperty("Pragma", "no-cache");
			urlConnection.addRequestProperty("Expires", "0");
			// For a non-HTTP scheme the cast throws ClassCastException, which the general handler
			// turns into 0.
			httpConnection = (HttpURLConnection)urlConnection;
			
			responseCode = httpConnection.getResponseCode();
			
			
			long lastModified = httpConnection.getLastModified();
			// The pattern uses the default locale and time zone; getLastModified returns 0 when
			// the header is absent, so the epoch start is formatted in that case.
			SimpleDateFormat sdf = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss");
			
			mod = sdf.format(lastModified);
		} 
		catch (MalformedURLException e)
		{
			return 0;
		} 
		catch (IOException e)
		{
			return 0;
		}
		catch(Exception e)
		{
			return 0;
		}
		finally
		{
			if(httpConnection != null)
			{
				httpConnection.disconnect();
			}
		}

		buffer.putInt(responseCode);
		buffer.put(mod.getBytes());
		// putChar writes two zero bytes, ending the string for native readers.
		buffer.putChar('\0');
		return 1;
	}
	
	/**
	 * Streams the response body straight into toFile through channels, with caching disabled,
	 * creating or truncating the file. Returns 1 after the transfer and the close both succeed,
	 * and 0 on any IOException, a malformed URL included.
	 */
	public int FromNativeDownloadUrlToFile(String url, String toFile)
	{
		int ok = 0;
		FileOutputStream fileOutputStream = null;
		ReadableByteChannel readableByteChannel = null;
		
		try
		{
			URL urlURL = new URL(url);
			
			URLConnection urlConnection = urlURL.openConnection();
			urlConnection.setUseCaches(false);
			urlConnection.setDefaultUseCaches(false);
			urlConnection.addRequestProperty("Cache-Control", "no-cache");
			urlConnection.addRequestProperty("Pragma", "no-cache");
			urlConnection.addRequestProperty("Expires", "0");
			
			
			readableByteChannel = Channels.newChannel(urlConnection.getInputStream());
			fileOutputStream = new FileOutputStream(toFile);
			// The byte count comes from the Content-Length header. Without one, as in a chunked
			// response, the body is read to its end.
			fileOutputStream.getChannel().transferFrom(readableByteChannel, 0, (urlConnection.getContentLength() < 0) ? Long.MAX_VALUE : urlConnection.getContentLength());
			// Closing here lets a failed close count as failure; closing again in finally has no
			// effect.
			fileOutputStream.close();
			ok = 1;
		} 
		catch(IOException e)
		{
			ok = 0;
		}
		finally
		{
			try
			{
				if(fileOutputStream != null) fileOutputStream.close();
				if(readableByteChannel != null) readableByteChannel.close();
			}
			catch(IOException e)
			{
			}
		}
	
		return ok;
	}
}
