/*
 * Hands each incoming push broadcast to GcmIntentService under a wake lock, so the device stays
 * awake until the service calls completeWakefulIntent, and reports a result code of OK to the
 * broadcaster.
 */
package com.solnotro.flirtogram;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import androidx.legacy.content.WakefulBroadcastReceiver;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	
    public void onReceive(Context context, Intent intent) 
    {
    	System.out.println("### recieve push, run service...");
        ComponentName comp = new ComponentName(context.getApplicationContext().getPackageName(),GcmIntentService.class.getName());
        
        startWakefulService(context, (intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);
    }	
}
