/*
 * Declares a broadcast receiver whose constructors and onReceive are empty, so any broadcast it
 * receives is ignored.
 */
package com.qualario.pigame;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PiGameOnlineIapFortumo extends BroadcastReceiver
{
	public PiGameOnlineIapFortumo()
	{
	}

	PiGameOnlineIapFortumo(PiGame main)
	{
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
	}
	
}
