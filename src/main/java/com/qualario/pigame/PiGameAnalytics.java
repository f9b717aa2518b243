package com.qualario.pigame;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.localytics.android.LocalyticsSession;

import java.util.HashMap;
import java.util.Map;

/**
 * Forwards events and session start and stop to whichever of Localytics, Flurry and Google
 * Analytics the owning PiGame enables. Every call checks the ShouldUse flags afresh.
 */
public class PiGameAnalytics
{
  /**
   * This is implemented in native code and receives this instance at the end of ClassInit.
   */
  public static native void nativeAnalyticsInit( PiGameAnalytics theAnalytics );
  
  private PiGame m_Context; //FIXME: Implementation specific
  private LocalyticsSession m_LocalyticsSession;
  GoogleAnalyticsTracker     m_GoogleAnalyticsTracker;
  
  /**
   * This must run before any other method here, because all of them dereference m_Context.
   * ShouldUseLocalytics and ShouldUseGoogleAnalytics must give the same answers afterwards, since
   * the session and the tracker only exist if those flags were true at this point.
   */
  public void ClassInit( PiGame thePiGame )
  {
    m_Context = thePiGame;
    
    if ( m_Context.ShouldUseLocalytics( ) )
    {
      //FIXME: Implementation specific
      m_LocalyticsSession = new LocalyticsSession( m_Context.getApplicationContext( ), m_Context.GetLocalyticsKey( ) );

      //FIXME: Implementation specific
      // Localytics Session Start
      m_LocalyticsSession.open( ); // open the session

      //FIXME: Implementation specific
      m_LocalyticsSession.upload( ); // upload any data
    }

    // Flurry needs no object here. Only location reporting is switched off, and sessions start in
    // OnResume.
    if ( m_Context.ShouldUseFlurry( ) )
    {
      //FIXME: Implementation specific
      //Location information will have to come from somewhere else.
      //If the user must be location aware then give them the means.
      FlurryAgent.setReportLocation( false );
    }

    // No Google Analytics session starts here; OnResume starts one.
    if ( m_Context.ShouldUseGoogleAnalytics( ) )
    {
      //FIXME: Implementation specific
      m_GoogleAnalyticsTracker = GoogleAnalyticsTracker.getInstance( );
    }
    
    // This is called last, so every field above is already assigned when the object is handed
    // over.
    nativeAnalyticsInit( this );
  }
  
  // The event value for Google Analytics: a value that is not a decimal int counts as 0.
  private static int EventValue( String theValue )
  {
    try
    {
      return Integer.parseInt( theValue );
    }
    catch ( NumberFormatException e )
    {
      return 0;
    }
  }

  /**
   * With no attributes, Google Analytics gets the fixed category "Generic", the event as the
   * action, the label "Label" and the value 0.
   */
  public void FromNativeSendEvent( String theEventString )
  {
    if ( m_Context.ShouldUseLocalytics( ) )
    {
      //FIXME: Implementation specific
      m_LocalyticsSession.tagEvent( theEventString );
    }
    
    if ( m_Context.ShouldUseFlurry( ) )
    {
      //FIXME: Implementation specific
      FlurryAgent.logEvent( theEventString );
    }

    if ( m_Context.ShouldUseGoogleAnalytics( ) )
    {
      //FIXME: Implementation specific
      m_GoogleAnalyticsTracker.trackEvent( "Generic", theEventString, "Label", 0 );
    }
  }
  
  /**
   * For Google Analytics, the attribute name becomes the label and its value the event value
   * when it parses as a decimal int; for example, "12" gives 12. A non-numeric or null value,
   * such as the "No" of the MarketInstalled event that PiGame sends on start, gives 0. Localytics
   * and Flurry receive the value as it is.
   */
  public void FromNativeSendEvent( String theEventString, String theAttributeName1, String theAttributeValue1 )
  {
    {
      // A fresh map is built on every call, so attributes never carry over from one event to the
      // next.
      Map<String,String> attributeMap = new HashMap<String,String>( );
      {
        // HashMap accepts null names and values and stores them unchanged.
        attributeMap.put( theAttributeName1, theAttributeValue1 );
      }
      
      if ( m_Context.ShouldUseLocalytics( ) )
      {
        //FIXME: Implementation specific
        m_LocalyticsSession.tagEvent( theEventString, attributeMap );
      }
      
      if ( m_Context.ShouldUseFlurry( ) )
      {
        //FIXME: Implementation specific
        FlurryAgent.logEvent( theEventString, attributeMap );
      }

      if ( m_Context.ShouldUseGoogleAnalytics( ) )
      {
        //FIXME: Implementation specific
        //Only the first attribute is sent, its value used as the event value.
        m_GoogleAnalyticsTracker.trackEvent( "Generic", theEventString, theAttributeName1, EventValue( theAttributeValue1 ) );
      }
    }
  }
  
  /**
   * If both names are equal, the second put overwrites the first, and only one attribute reaches
   * Localytics and Flurry.
   */
  public void FromNativeSendEvent( String theEventString, String theAttributeName1, String theAttributeValue1, String theAttributeName2, String theAttributeValue2 )
  {
    {
      Map<String,String> attributeMap = new HashMap<String,String>( );
      {
        attributeMap.put( theAttributeName1, theAttributeValue1 );
        attributeMap.put( theAttributeName2, theAttributeValue2 );
      }
      
      if ( m_Context.ShouldUseLocalytics( ) )
      {
        //FIXME: Implementation specific
        m_LocalyticsSession.tagEvent( theEventString, attributeMap );
      }
      
      if ( m_Context.ShouldUseFlurry( ) )
      {
        //FIXME: Implementation specific
        FlurryAgent.logEvent( theEventString, attributeMap );
      }

      if ( m_Context.ShouldUseGoogleAnalytics( ) )
      {
        //FIXME: Implementation specific
        //Only the first attribute is sent, its value used as the event value.
        m_GoogleAnalyticsTracker.trackEvent( "Generic", theEventString, theAttributeName1, EventValue( theAttributeValue1 ) );
      }
    }
  }
  
  /**
   * The same rules apply as for two pairs: a later duplicate name wins, and the first value
   * counts as 0 for Google Analytics unless it is numeric.
   */
  public void FromNativeSendEvent( String theEventString, String theAttributeName1, String theAttributeValue1, String theAttributeName2, String theAttributeValue2, String theAttributeName3, String theAttributeValue3 )
  {
    {
      Map<String,String> attributeMap = new HashMap<String,String>( );
      {
        attributeMap.put( theAttributeName1, theAttributeValue1 );
        attributeMap.put( theAttributeName2, theAttributeValue2 );
        attributeMap.put( theAttributeName3, theAttributeValue3 );
      }
      
      if ( m_Context.ShouldUseLocalytics( ) )
      {
        //FIXME: Implementation specific
        m_LocalyticsSession.tagEvent( theEventString, attributeMap );
      }
      
      if ( m_Context.ShouldUseFlurry( ) )
      {
        //FIXME: Implementation specific
        FlurryAgent.logEvent( theEventString, attributeMap );
      }

      if ( m_Context.ShouldUseGoogleAnalytics( ) )
      {
        //FIXME: Implementation specific
        //Only the first attribute is sent, its value used as the event value.
        m_GoogleAnalyticsTracker.trackEvent( "Generic", theEventString, theAttributeName1, EventValue( theAttributeValue1 ) );
      }
    }
  }
  
  /**
   * Each overload takes a fixed number of pairs, and the caller picks the one that matches its
   * count. Only a numeric first value reaches Google Analytics as a number.
   */
  public void FromNativeSendEvent( String theEventString, String theAttributeName1, String theAttributeValue1, String theAttributeName2, String theAttributeValue2, String theAttributeName3, String theAttributeValue3, String theAttributeName4, String theAttributeValue4 )
  {
    {
      Map<String,String> attributeMap = new HashMap<String,String>( );
      {
        attributeMap.put( theAttributeName1, theAttributeValue1 );
        attributeMap.put( theAttributeName2, theAttributeValue2 );
        attributeMap.put( theAttributeName3, theAttributeValue3 );
        attributeMap.put( theAttributeName4, theAttributeValue4 );
      }
      
      if ( m_Context.ShouldUseLocalytics( ) )
      {
        //FIXME: Implementation specific
        m_LocalyticsSession.tagEvent( theEventString, attributeMap );
      }
      
      if ( m_Context.ShouldUseFlurry( ) )
      {
        //FIXME: Implementation specific
        FlurryAgent.logEvent( theEventString, attributeMap );
      }

      if ( m_Context.ShouldUseGoogleAnalytics( ) )
      {
        //FIXME: Implementation specific
        //Only the first attribute is sent, its value used as the event value.
        m_GoogleAnalyticsTracker.trackEvent( "Generic", theEventString, theAttributeName1, EventValue( theAttributeValue1 ) );
      }
    }
  }

  /**
   * This takes five pairs, and the attributes after the first go only to Localytics and Flurry.
   */
  public void FromNativeSendEvent( String theEventString, String theAttributeName1, String theAttributeValue1, String theAttributeName2, String theAttributeValue2, String theAttributeName3, String theAttributeValue3, String theAttributeName4, String theAttributeValue4, String theAttributeName5, String theAttributeValue5 )
  {
    {
      Map<String,String> attributeMap = new HashMap<String,String>( );
      {
        attributeMap.put( theAttributeName1, theAttributeValue1 );
        attributeMap.put( theAttributeName2, theAttributeValue2 );
        attributeMap.put( theAttributeName3, theAttributeValue3 );
        attributeMap.put( theAttributeName4, theAttributeValue4 );
        attributeMap.put( theAttributeName5, theAttributeValue5 );
      }
      
      if ( m_Context.ShouldUseLocalytics( ) )
      {
        //FIXME: Implementation specific
        m_LocalyticsSession.tagEvent( theEventString, attributeMap );
      }
      
      if ( m_Context.ShouldUseFlurry( ) )
      {
        //FIXME: Implementation specific
        FlurryAgent.logEvent( theEventString, attributeMap );
      }

      if ( m_Context.ShouldUseGoogleAnalytics( ) )
      {
        //FIXME: Implementation specific
        //Only the first attribute is sent, its value used as the event value.
        m_GoogleAnalyticsTracker.trackEvent( "Generic", theEventString, theAttributeName1, EventValue( theAttributeValue1 ) );
      }
    }
  }

  /**
   * This takes six pairs. The map holds at most six entries, and fewer if any names repeat.
   */
  public void FromNativeSendEvent( String theEventString, String theAttributeName1, String theAttributeValue1, String theAttributeName2, String theAttributeValue2, String theAttributeName3, String theAttributeValue3, String theAttributeName4, String theAttributeValue4, String theAttributeName5, String theAttributeValue5, String theAttributeName6, String theAttributeValue6 )
  {
    {
      Map<String,String> attributeMap = new HashMap<String,String>( );
      {
        attributeMap.put( theAttributeName1, theAttributeValue1 );
        attributeMap.put( theAttributeName2, theAttributeValue2 );
        attributeMap.put( theAttributeName3, theAttributeValue3 );
        attributeMap.put( theAttributeName4, theAttributeValue4 );
        attributeMap.put( theAttributeName5, theAttributeValue5 );
        attributeMap.put( theAttributeName6, theAttributeValue6 );
      }
      
      if ( m_Context.ShouldUseLocalytics( ) )
      {
        //FIXME: Implementation specific
        m_LocalyticsSession.tagEvent( theEventString, attributeMap );
      }
      
      if ( m_Context.ShouldUseFlurry( ) )
      {
        //FIXME: Implementation specific
        FlurryAgent.logEvent( theEventString, attributeMap );
      }

      if ( m_Context.ShouldUseGoogleAnalytics( ) )
      {
        //FIXME: Implementation specific
        //Only the first attribute is sent, its value used as the event value.
        m_GoogleAnalyticsTracker.trackEvent( "Generic", theEventString, theAttributeName1, EventValue( theAttributeValue1 ) );
      }
    }
  }

  /**
   * This takes seven pairs, with the same duplicate-name and first-value rules as the
   * smaller overloads.
   */
  public void FromNativeSendEvent( String theEventString, String theAttributeName1, String theAttributeValue1, String theAttributeName2, String theAttributeValue2, String theAttributeName3, String theAttributeValue3, String theAttributeName4, String theAttributeValue4, String theAttributeName5, String theAttributeValue5, String theAttributeName6, String theAttributeValue6, String theAttributeName7, String theAttributeValue7 )
  {
    {
      Map<String,String> attributeMap = new HashMap<String,String>( );
      {
        attributeMap.put( theAttributeName1, theAttributeValue1 );
        attributeMap.put( theAttributeName2, theAttributeValue2 );
        attributeMap.put( theAttributeName3, theAttributeValue3 );
        attributeMap.put( theAttributeName4, theAttributeValue4 );
        attributeMap.put( theAttributeName5, theAttributeValue5 );
        attributeMap.put( theAttributeName6, theAttributeValue6 );
        attributeMap.put( theAttributeName7, theAttributeValue7 );
      }
      
      if ( m_Context.ShouldUseLocalytics( ) )
      {
        //FIXME: Implementation specific
        m_LocalyticsSession.tagEvent( theEventString, attributeMap );
      }
      
      if ( m_Context.ShouldUseFlurry( ) )
      {
        //FIXME: Implementation specific
        FlurryAgent.logEvent( theEventString, attributeMap );
      }

      if ( m_Context.ShouldUseGoogleAnalytics( ) )
      {
        //FIXME: Implementation specific
        //Only the first attribute is sent, its value used as the event value.
        m_GoogleAnalyticsTracker.trackEvent( "Generic", theEventString, theAttributeName1, EventValue( theAttributeValue1 ) );
      }
    }
  }

  /**
   * This takes eight pairs, the largest count offered. An event with more attributes has no
   * matching overload here.
   */
  public void FromNativeSendEvent( String theEventString, String theAttributeName1, String theAttributeValue1, String theAttributeName2, String theAttributeValue2, String theAttributeName3, String theAttributeValue3, String theAttributeName4, String theAttributeValue4, String theAttributeName5, String theAttributeValue5, String theAttributeName6, String theAttributeValue6, String theAttributeName7, String theAttributeValue7, String theAttributeName8, String theAttributeValue8 )
  {
    {
      Map<String,String> attributeMap = new HashMap<String,String>( );
      {
        attributeMap.put( theAttributeName1, theAttributeValue1 );
        attributeMap.put( theAttributeName2, theAttributeValue2 );
        attributeMap.put( theAttributeName3, theAttributeValue3 );
        attributeMap.put( theAttributeName4, theAttributeValue4 );
        attributeMap.put( theAttributeName5, theAttributeValue5 );
        attributeMap.put( theAttributeName6, theAttributeValue6 );
        attributeMap.put( theAttributeName7, theAttributeValue7 );
        attributeMap.put( theAttributeName8, theAttributeValue8 );
      }
      
      if ( m_Context.ShouldUseLocalytics( ) )
      {
        //FIXME: Implementation specific
        m_LocalyticsSession.tagEvent( theEventString, attributeMap );
      }
      
      if ( m_Context.ShouldUseFlurry( ) )
      {
        //FIXME: Implementation specific
        FlurryAgent.logEvent( theEventString, attributeMap );
      }

      if ( m_Context.ShouldUseGoogleAnalytics( ) )
      {
        //FIXME: Implementation specific
        //Only the first attribute is sent, its value used as the event value.
        m_GoogleAnalyticsTracker.trackEvent( "Generic", theEventString, theAttributeName1, EventValue( theAttributeValue1 ) );
      }
    }
  }

  /**
   * This ends every enabled session, and OnResume reopens them. For Localytics, the session is
   * closed before the upload runs.
   */
  public void OnPause( )
  {
    if ( m_Context.ShouldUseLocalytics( ) )
    {
      //FIXME: Implementation specific
      m_LocalyticsSession.close( );
      m_LocalyticsSession.upload( );
    }

    if ( m_Context.ShouldUseFlurry( ) )
    {
      //FIXME: Implementation specific
      FlurryAgent.onEndSession( m_Context );
    }

    if ( m_Context.ShouldUseGoogleAnalytics( ) )
    {
      //FIXME: Implementation specific
      m_GoogleAnalyticsTracker.stopSession( );
    }
  }
  
  /**
   * PiGame calls this on every resume, including the first one after onCreate, so on that first
   * start Localytics open runs twice: once in ClassInit and once here.
   */
  public void OnResume( )
  {

    if ( m_Context.ShouldUseLocalytics( ) )
    {
      //FIXME: Implementation specific
      m_LocalyticsSession.open( );
    }

    // The default GetFlurryKey returns null, so a subclass that enables Flurry must override it as
    // well.
    if ( m_Context.ShouldUseFlurry( ) )
    {
      //FIXME: Implementation specific
      FlurryAgent.onStartSession( m_Context, m_Context.GetFlurryKey( ) );
    }

    if ( m_Context.ShouldUseGoogleAnalytics( ) )
    {
      //FIXME: Implementation specific
      m_GoogleAnalyticsTracker.startNewSession( m_Context.GetGoogleAnalyticsKey( ), 10, m_Context );
    }
  }
}
