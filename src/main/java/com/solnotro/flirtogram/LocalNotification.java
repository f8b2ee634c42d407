/*
 * Builds and posts one ongoing notification whose title, text, large icon and target screen come
 * from setters, and shows, refreshes or cancels it under a single integer id. Constructing an
 * instance starts LocalNotificationRemoveService and stores the instance in that service's static
 * field, so the most recently constructed instance is the one hidden when the task is removed.
 * show rebuilds the notification from the current fields on each call, and nothing is posted until
 * both title and text are non-empty. Tapping it relaunches the app's launcher activity with extras
 * that carry the chosen screen.
 */
package com.solnotro.flirtogram;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.List;

public class LocalNotification {
    /**
     * Used by the one-argument constructor, so instances built that way share this id and replace
     * each other's notification.
     */
    private static int _DEFAULT_NOTIFICATON_ID = 100;
    private int _notificationID;
    private Context _context;
    private String _notificationText  ="";
    private String _notificationTitle ="";
    private String _notificationIconFileName ="";
    private String _screen = "";
    public LocalNotification(Context ctx){
        init(ctx,_DEFAULT_NOTIFICATON_ID);
    }
    public LocalNotification(Context ctx, int notificationID){
        init(ctx,notificationID);
    }

    /**
     * Both constructors route here, and the context must be non-null because startService is
     * called on it right away.
     */
    private void init(Context ctx, int notificationID){
        _notificationID = notificationID;
        _context = ctx;
        _context.startService(new Intent(_context, LocalNotificationRemoveService.class));
        // Overwrites any earlier instance, so only the latest one is hidden by the service.
        LocalNotificationRemoveService.localNotification = this;
    }
    public static boolean appInstalled(Context ctx , String uri){
        try {
            // Any package known to the package manager counts as installed, and
            // NameNotFoundException is the only path to false.
            ctx.getPackageManager().getApplicationInfo(uri, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns true when this app itself has the checked package name; otherwise it returns false
     * if a running process has that name and true if none does.
     */
    public boolean vipAppIsRunning(){
        if (_context.getApplicationContext().getPackageName().equals("com.solnotro.vip"))
            return true;
        ActivityManager m = (ActivityManager) _context.getSystemService( Context.ACTIVITY_SERVICE );
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = m.getRunningAppProcesses();
        for (int i = 0; i < runningProcesses.size(); i++) {
            if (runningProcesses.get(i).processName.equals("com.solnotro.vip"))
                return false;
        }
        return true;
    }

    public void show(){
        Notification notification = getNotification();
        // A null result means title or text is empty, so nothing is posted and any earlier
        // notification stays as it was.
        if (notification == null)
            return;
        NotificationManager notificationManager= (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with the same id replaces a notification already shown under it rather than
        // adding a second one.
        notificationManager.notify(_notificationID, notification);
    }

    public void update(){
        // Since show rebuilds everything from the current fields, calling the setters and then
        // update refreshes the posted notification in place.
        show();
    }

    public void hide(){
        NotificationManager notificationManager= (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling an id with nothing posted has no effect.
        notificationManager.cancel( _notificationID);
    }



    public void setScreen(String screen){
        _screen = screen;
    }

    public void setTitle(String title){
        _notificationTitle = title;
    }

    public void setText(String text){
        _notificationText = text;
    }

    public void setLargeIcon(String fileName){
        _notificationIconFileName = fileName;
    }

    private Bitmap generateBitmapFromResource(String filename){
        if (filename==null||filename.isEmpty()){
            return null;
        }
        // Looks the name up among this package's drawables, so "avatar" resolves to the drawable
        // of that name, and 0 means no such resource exists.
        int identifier = _context.getResources().getIdentifier(filename,"drawable", _context.getApplicationContext().getPackageName());
        if (identifier == 0){
            System.out.println("#### GcmIntentService Error: resource " + filename + " not found!");
            return null;
        }
        return BitmapFactory.decodeResource(_context.getResources(),identifier);
    }

    private Notification getNotification(){
        if ( (_notificationText.isEmpty())||(_notificationTitle.isEmpty()) ){
            return null;
        }
        if (_context == null) {
            return null;
        }
        String packageName = _context.getApplicationContext().getPackageName();
        Intent resultIntent = _context.getPackageManager().getLaunchIntentForPackage(packageName);
        // With SINGLE_TOP, a launcher activity already at the top of the stack receives the intent
        // through onNewIntent instead of being created again.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The receiving activity reads these extras, and "section" carries the setScreen value,
        // which is an empty string by default.
        resultIntent.putExtra("section",_screen);
        resultIntent.putExtra("pushType","LocalNotification");
        resultIntent.putExtra("recieverID","");
        resultIntent.putExtra("p_sender_id","LetsTalk");
        resultIntent.putExtra("isMass",false);
        resultIntent.putExtra("chatId","ChatID");

        // The small icon is the drawable named "notificon", and the lookup yields 0 if it is
        // absent.
        int resourceSmallIcon = _context.getResources().getIdentifier("notificon","drawable",_context.getApplicationContext().getPackageName());
        // Ongoing with auto-cancel off means neither a swipe nor a tap removes it, so only hide,
        // which the service also calls, takes it down.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(_context)
                        .setSmallIcon(resourceSmallIcon)
                        .setContentTitle(_notificationTitle)
                        .setContentText(_notificationText)
                        .setAutoCancel(false)
                        .setOngoing(true);

        //Set Custom LargeIcon
        Bitmap largeIcon = generateBitmapFromResource(_notificationIconFileName);
        if (largeIcon!=null)
            mBuilder.setLargeIcon(scaleBitmapForLargeIcon(largeIcon));

            // The notification id doubles as the request code, giving each id its own
            // PendingIntent, and FLAG_UPDATE_CURRENT replaces the extras of an existing one with
            // fresh values.
            PendingIntent pIntent = PendingIntent.getActivity(_context, _notificationID, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(pIntent);
        return mBuilder.build();
    }
    private Bitmap scaleBitmapForLargeIcon(Bitmap source){
        try{
            android.content.res.Resources res = _context.getApplicationContext().getResources();
            // getDimension returns pixels as a float, and the int cast drops any fraction.
            int resizeHeight = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
            int resizeWidth = (int) res.getDimension(android.R.dimen.notification_large_icon_width);

            int newWidth = resizeWidth;
            int newHeight = resizeHeight;
            double w = source.getWidth();
            double h = source.getHeight();

            // keep the aspect ratio inside the large icon bounds
            if (w>h){
                // For a 64x64 target and a 200x100 source, w exceeds h, so the height becomes
                // floor(64/200*100) = 32, giving 64x32, while a square source keeps 64x64.
                newHeight = (int) Math.floor( (newWidth/w) * h);
            }else if(h>w){
                newWidth = (int) Math.floor( (newHeight/h) * w);
            }
            if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP){
                // On API 21 and above both sides are doubled, so the 64x32 example becomes 128x64.
                newHeight = newHeight * 2;
                newWidth = newWidth * 2;
            }

            // Passing false for filter picks nearest-neighbour sampling instead of bilinear.
            return Bitmap.createScaledBitmap(source , newWidth  , newHeight ,false);
        }catch (Exception e){
            // Any failure during sizing falls back to posting the unscaled source bitmap.
            return source;
        }
    }
}
