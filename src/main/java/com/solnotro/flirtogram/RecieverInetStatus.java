/*
 * Tracks the device's network connectivity and reports changes to native Qt code through
 * onStatusChanged. onReceive handles connectivity broadcasts. It reads the current state with
 * getInetStatus and drops the broadcast when neither that state nor the shared activityForefround
 * flag has changed since the last handled one. It calls the native method only while FDCActivity
 * reports being in the foreground and activityForefround is set. The static helpers use the Qt
 * activity as the Context when none is given, and the Wi-Fi helpers switch the radio through
 * WifiManager.
 */
package com.solnotro.flirtogram;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import org.qtproject.qt5.android.QtNative;

public class RecieverInetStatus extends BroadcastReceiver
{
	/**
	 * Last context passed to onReceive; it is used only to query connectivity.
	 */
	private Context                  mContext	  				= null;

	/**
	 * Set from outside this class. A change in this value alone lets the next broadcast pass the
	 * duplicate check even when connectivity is unchanged.
	 */
	public static boolean 			 activityForefround			= false;
	private static boolean 			 lastActivityForefround		= false;
	private static boolean 			 lastInetStatus				= false;

	/**
	 * Stays false until the first broadcast is handled, so the first one is never skipped even
	 * though both last-values start at false. Because it is public, clearing it from outside
	 * forces the next broadcast through.
	 */
	public static boolean			 inetStatusWasChecked		= false;
	public void onReceive(Context context, Intent intent) {

		mContext = context;
		boolean status = getInetStatus(mContext);

		// Skips the work when neither the foreground flag nor the online state has changed since
		// the last check, so repeated broadcasts in the same state send nothing new.
		if((lastActivityForefround == activityForefround) && (lastInetStatus == status) && inetStatusWasChecked)
			return;

		// Recorded before the foreground test. A change that arrives while in the background is
		// therefore consumed and not sent later unless the state changes again.
		lastActivityForefround 	= activityForefround;
		lastInetStatus			= status;
		inetStatusWasChecked	= true;

		System.out.println("#### INET STATUS ANDROID = " + (status ? "TRUE" : "FALSE"));

		boolean foreground = FDCActivity.isForeground();
		System.out.println("#### FOREGROUND = " + (foreground ? "TRUE" : "FALSE"));
		System.out.println("####        activityForefround = " + (activityForefround ? "TRUE" : "FALSE"));
		if(foreground && activityForefround)
		{
			System.out.println("#### CALL NATIVE METHOD");
			try
			{
				onStatusChanged(status);
			}
			catch( java.lang.UnsatisfiedLinkError e )
			{
				// The UnsatisfiedLinkError is caught and recorded in FDCActivity.errorInNative, so
				// it does not propagate out of onReceive.
				System.out.println("### ERROR Ntive method onStatusChanged not found!!!");
				FDCActivity.errorInNative = true;
			}
		}
	}

	/**
	 * Returns true when the active network is connected or connecting, and false otherwise. A null
	 * at any step (no context, no ConnectivityManager, no active network) also yields false.
	 */
	public static boolean getInetStatus(Context context)
	{
		if( context == null ) context = QtNative.activity();

		if( context == null )
			return false;

		ConnectivityManager connectivityManager	=	(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(connectivityManager == null)
			return false;

		NetworkInfo	networkInfo	= connectivityManager.getActiveNetworkInfo();
		if(networkInfo == null)
			return false;

		if(networkInfo.isConnectedOrConnecting())
		{
			return true;
		} else
		{
			return false;
		}
	}
	/**
	 * Overload that always uses the Qt activity as the context.
	 */
	public static boolean getInetStatus()
	{
		return getInetStatus(null);
	}

	/**
	 * Returns false only when no Qt activity is available. Otherwise it requests the change and
	 * returns true without checking whether the request took effect.
	 */
	public static boolean setWifiEnabled(boolean enable)
	{
		System.out.println("### in boolean setWifiEnabled()");
		Context context = QtNative.activity();
		if(context == null) { return false; }
		System.out.println("### in boolean setWifiEnabled() context GOOd");
		WifiManager manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		manager.setWifiEnabled(enable);
		return true;
	}

	public static boolean setWifiEnable()
	{
		return setWifiEnabled(true);
	}

	public static boolean setWifiDisable()
	{
		System.out.println("### in boolean setWifiDisable()");
		return setWifiEnabled(false);
	}

	public static native void onStatusChanged(boolean status);
}
