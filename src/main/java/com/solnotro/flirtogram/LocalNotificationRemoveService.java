/*
 * Keeps a started service running so that when the user removes the app's task, onTaskRemoved
 * hides the notification stored in the static field that LocalNotification sets.
 */
package com.solnotro.flirtogram;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class LocalNotificationRemoveService extends Service {

    public static LocalNotification localNotification;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        System.out.println("#### onStartCommand(Intent intent, int flags, int startId) {" );
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is only ever started.
        return null;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent){
        System.out.println("#### public void onTaskRemoved(Intent rootIntent){" );
        if (localNotification!=null){
            localNotification.hide();
        }
        super.onTaskRemoved(rootIntent);
    }
}
