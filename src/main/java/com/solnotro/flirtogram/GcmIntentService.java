/*
 * Turns incoming push messages into system notifications, but only while the main activity is not
 * in the foreground. onHandleIntent reads and normalizes the message extras and passes them to
 * sendNotification. That method runs a chain of filters before it builds anything: enabled types
 * from preferences, a short per-type timer, a missing event id for event pushes, and a sender
 * blacklist. Message and gift pushes update counters and sender sets kept in SharedPreferences,
 * and these decide the title, a pluralized count text and whether the sender avatar is used.
 * Notifications and their PendingIntents are keyed by push type, so each type has at most one
 * notification at a time.
 */
package com.solnotro.flirtogram;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * IntentService handles queued intents one at a time on a worker thread, so the blocking image
 * downloads and synchronous preference commits below stay off the main thread.
 */
public class GcmIntentService extends IntentService {
    private NotificationManager mNotificationManager;
    private Notification.Builder m_builder;
    
    /**
     * These values serve three roles: push type codes parsed from the "type" extra, notification
     * ids, and PendingIntent request codes.
     */
    private final int NOTIFICATION_ID_MSGS = 1;
    private final int NOTIFICATION_ID_GIFTS = 7;
    private final int NOTIFICATION_ID_PHOTO = 40;
    private final int NOTIFICATION_ID_GUEST = 4;
    private final int NOTIFICATION_ID_OPINION = 26;
    private final int NOTIFICATION_ID_VALUATION = 18;
    private final int NOTIFICATION_ID_MASSMSG = 39;
    private final int NOTIFICATION_ID_MASSGIFT = 37;
    private final int NOTIFICATION_ID_OTHER = 99;
    private final int NOTIFICATION_ID_UNDEFINED = NOTIFICATION_ID_OTHER;

    /**
     * Static, so it is shared by every instance of the service within one process and is lost when
     * the process ends; it maps push type to the epoch second of the last push that passed the
     * timer.
     */
    private static Map<Integer, Long> lastNotificationTimes = new HashMap<Integer, Long>();
    /**
     * Measured in seconds, matching getUnixTime.
     */
    private long blockNotificationTimeInterval = 3;
    
    /**
     * Whole seconds since the epoch, truncated by integer division.
     */
    private long getUnixTime()
    {
    	return System.currentTimeMillis() / 1000L;
    }
    
    /**
     * Accepts a push when no earlier time is stored for its type or when at least
     * blockNotificationTimeInterval seconds have passed, and records the current time only on
     * acceptance. Example with a last time of 100: a push at 102 is refused because 102 < 103, and
     * a push at 103 is accepted and stores 103. Refused pushes do not move the window forward.
     */
    private boolean checkTimeInterval(Integer pushType)
    {
    	long currentTime = getUnixTime();
    	if (lastNotificationTimes.containsKey(pushType))
    	{
    		long lastNotificationTime = lastNotificationTimes.get(pushType);
	    	if (currentTime < (lastNotificationTime + blockNotificationTimeInterval))
	    	{
	    		return false;
	    	}
    	}
	
    	lastNotificationTimes.put(pushType, currentTime);
    	
    	return true;
    }
    
    /**
     * Removes every notification this app has posted, whatever its type.
     */
    public static void cancelPush(Activity context) {
    	NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
	}

	/**
	 * The name given to super is used for the service's worker thread.
	 */
	public GcmIntentService() {
        super("GcmIntentService");
    }
	
    /**
     * GcmBroadcastReceiver.completeWakefulIntent runs at the end on every path, so the wake lock
     * taken by the receiver is released even when the push is dropped.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
		System.out.println("### Recieve push");
		
        // When the app is visible nothing is shown; the wake lock is released below either way.
        if (FDCActivity.isForeground()) {
        	//foreground
        	
        	System.out.println("### PUSH IGNORING, BECOUSE APP IS VISIBLE NOW!");
		}else {
	        // reciever_id is never filled in here and reaches sendNotification as an empty string.
	        String sender_id = ""; String reciever_id = ""; String message = ""; String pusheventId = "";
	        Bundle extras = intent.getExtras();
	        String title = "";
	        String imgUrl = "";
	        String bigImage = "";
	        String section = "";
	        String pushType = "";
	        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
	        // The getMessageType() intent parameter must be the intent you received
	        // in your BroadcastReceiver.
	        String messageType = gcm.getMessageType(intent);
	        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
	            /*
	             * Filter messages based on message type; any message types
	             * not handled here are ignored.
	             * */
	            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) 
	            {
	            	System.out.println("### GcmIntentService Error: MESSAGE_TYPE_SEND_ERROR");
	            }else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) 
	            {
	            	System.out.println("### GcmIntentService system message: MESSAGE_TYPE_DELETED");
	            }else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) 
	            {
	            	String UserID = "";
	            	
	            	SharedPreferences sess = this.getSharedPreferences("com.companyk12.FDCActivity.user_session", Activity.MODE_PRIVATE);
	            	if (sess == null)
	            	{
	            		System.out.println("### SHARED PREFERENCES ERROR!!!");
	            	}else {
	            		UserID = sess.getString("UserID", "");
	            		
	            		if(UserID.length()>3) UserID.substring(0,UserID.length()-2);
	            	}
	            	
	            	// Only the presence of the key matters, so any value, even "0" or "false",
	            	// marks the push as a mass push.
	            	boolean isMass = false;
	            	
	            	if (extras.getString("is_mass") != null)
	            	{
	            		isMass = true;
	            	}
	            	
		            System.out.println("#### " + extras);
		            // Bundle.getString returns null for absent keys, so each of these may be null
		            // until the defaults below are applied.
		            message = extras.getString("msg");
		            imgUrl = extras.getString("img");
		            sender_id = extras.getString("sender_id");
		            title = extras.getString("title");
		            pushType = extras.getString("type");
		            bigImage = extras.getString("insertedimg");
		            pusheventId = extras.getString("event_id");
		            
		            // Strips the surrounding double quotes the server may wrap around ids, for
		            // example "\"123\"" becomes "123".
		            sender_id = this.trimBrackets(sender_id);
		            
		            section = extras.getString("section");
		            section = this.trimBrackets(section);
		            
		            // A missing or non-numeric type becomes 99 so Integer.parseInt in
		            // sendNotification gets a number.
		            try
		            {
		            	// The parsed value is thrown away; the call only checks that the text is
		            	// numeric, and a null type also throws NumberFormatException.
		            	Integer.parseInt(pushType);
		            }catch (NumberFormatException e)
		            {
		            	pushType = "" + NOTIFICATION_ID_UNDEFINED;
		            }
		            
		            // A non-empty sender id gets "00" appended, for example "123" becomes "12300".
		            // Counters, the blacklist lookup and the tap extras all see this suffixed
		            // form, while an empty id stays empty.
		            if (sender_id == null)
		            {
		            	sender_id = "";
		            }else if (!sender_id.isEmpty())
		            {
		            	sender_id += "00";
		            }
		            
		            if (message == null)
		            {
		            	message = "";
		            }
		            
		            if (pusheventId == null)
		            {
		            	pusheventId = "";
		            }
		            System.out.println("### Data in PUSH:");
		            System.out.println("###     pushType: \"" + pushType + "\"");
		            System.out.println("###      section: \"" + extras.getString("section") + "\"");
		            System.out.println("###     senderID: \"" + sender_id + "\"");
		            System.out.println("###      message: \"" + message + "\"");
		            System.out.println("###        title: \"" + title + "\"");
		            System.out.println("###       imgUrl: \"" + imgUrl + "\"");
		            System.out.println("###     bigImage: \"" + bigImage + "\"");
		            System.out.println("###      section: \"" + section + "\"");
		            
		            // The section is logged before this default is applied, so the log shows the
		            // raw value, possibly null.
		            if (section == null || section.equals(""))
		            {
		            	section = "Events";//str_events
		            }
		            
		            // The title falls back to the app_name string resource, looked up by name at
		            // run time.
		            if (title == null || title.equals(""))
		            {
		            	int title_id = getResources().getIdentifier("app_name", "string", getApplicationContext().getPackageName());
		            	title = getResources().getString(title_id);
		            }
		            
		            // By this point message, sender_id, pusheventId, section, title and pushType
		            // are non-null, and pushType is numeric; imgUrl and bigImage may still be
		            // null.
		            sendNotification(message, imgUrl, bigImage, sender_id, reciever_id, section, title, pushType, isMass, pusheventId);
	            }
	        }
		}//foreground
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
	
    /**
     * Removes at most one leading and one trailing double quote and returns null for null. A lone
     * "\"" becomes the empty string, because the first step leaves nothing for the second to trim.
     */
    private String trimBrackets(String value)
    {
    	String ret = null;
    	
    	if (value == null)
    	{
    		ret = null;
    	}else {
    		ret = value;
    		
        	if (ret.startsWith("\""))
        	{
        		ret = ret.substring(1);
        	}
        	if (ret.endsWith("\""))
        	{
        		ret = ret.substring(0,ret.length()-1);
        	}
    	}
    	
    	return ret;
    }
        
    /**
     * Blocks while the image downloads. Any IOException, including a malformed URL, falls back to
     * a random built-in avatar. If the response cannot be decoded as an image, decodeStream yields
     * null instead, and the caller then falls back again.
     */
    private Bitmap getBitmapFromUrl(String bitmapSource)
    {
    	Bitmap bitmap = null;

        try {
        	String src = trimBrackets(bitmapSource);
        	URL aURL = new URL(src);
        	  // URL.getContent is cast straight to InputStream, which holds for image responses
        	  // over HTTP and HTTPS.
        	  InputStream is = (InputStream)aURL.getContent();
        	  bitmap = BitmapFactory.decodeStream(is);
        	  is.close();
                
        } catch (IOException e) {
            System.out.println("### ERROR in getting image URL = " + bitmapSource);
            e.printStackTrace();
            bitmap = this.getBitmapIconFromResource();
        }
        
        return bitmap;
    }    
    
    /**
     * Picks one of five drawables named "<gender>_0" to "<gender>_4" at random for the stored
     * gender, which defaults to male. Example: gender "female" with a roll of 3 looks up
     * "female_3". A missing resource logs an error and returns null.
     */
    private Bitmap getBitmapIconFromResource()
    {
    	Bitmap bitmap = null;
    	
        Random r = new Random();
        int rand = r.nextInt(5);	        
        int resId = 0; String resourceName = "";
        
        // Reads the "gender" key from the same push_params preference file as the other settings.
        String  gender = this.getParameterValueString("gender",null);
        
        if (gender == null)
        {
        	gender = "male";
        }

        if (gender.equals("male") || gender.equals("female"))
        {
            resourceName = gender + "_" + Integer.toString(rand);
            resId = getResources().getIdentifier(resourceName, "drawable", getApplicationContext().getPackageName());
        	
	        if (resId == 0) {
	        	System.out.println("### GcmIntentService Error: resource " + resourceName + " not found!");
	        }else {
				bitmap = BitmapFactory.decodeResource(getResources(), resId);
	        }
        }else {
            // Any gender other than male or female always gets the fixed "female_0" drawable, and
            // the random roll is ignored.
            resourceName = "female_0";
            resId = getResources().getIdentifier(resourceName, "drawable", getApplicationContext().getPackageName());
			bitmap = BitmapFactory.decodeResource(getResources(), resId);
        }
    	
    	return bitmap;
    }
    
    /**
     * The pattern is greedy, so it removes everything from the first '{' to the last '}' on one
     * line. For example, "a{x}b{y}c" becomes "ac".
     */
    private String removeSmileBlocks(String pushText)
    {
    	return pushText.replaceAll("\\{.*\\}","");
    }
    
    /**
     * Fits the longer side of the bitmap to the platform's large-icon size and keeps the aspect
     * ratio; a square image gets exactly width by height. Example with 64x64 icon dimensions: a
     * 200x100 image gives percentage 0.32 and new_h 32, so 64x32, which becomes 128x64 on Lollipop
     * and later. If anything throws, the exception is swallowed and the unscaled bitmap is
     * returned.
     */
    private Bitmap scaleBitmapForLargeIcon(Bitmap largeIcon)
    {
    	try {
        	Context context = this.getApplicationContext();
        	Resources res = context.getResources();
        	int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
        	int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
    		
 		   	int imageWidth = largeIcon.getWidth();
 		   	int imageHeight = largeIcon.getHeight();
 		   	
 		   	int new_w = width;
 		   	int new_h = height;
 		   	
 		   	// Only the shorter side is recomputed; Math.floor rounds it down, so a very thin image
 		   	// can scale to 0 in that dimension.
 		   	if (imageWidth > imageHeight)
 		   	{
 		   		double percentage = (double)width/imageWidth;
 		   		double h = percentage * imageHeight;
 		   		new_h = (int)Math.floor(h);
 		   	}else if (imageHeight > imageWidth)
 		   	{
 		   		double percentage = (double)height/imageHeight;
 		   		double h = percentage * imageWidth;
 		   		new_w = (int)Math.floor(h);
 		   		
 		   	}
    		
            // This condition is to take care of apps running versions prior to Lolipop
        		
	        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
	
	        // On Lollipop and later both sides are doubled before scaling.
	        if (currentapiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
	        	
	        	largeIcon = Bitmap.createScaledBitmap(largeIcon, new_w*2, new_h*2, false);
	        }else {
	        	
	        	largeIcon = Bitmap.createScaledBitmap(largeIcon, new_w, new_h, false);
	        }
    	} catch (Exception e) {
		}   
    	
    	return largeIcon;
    }
    
    /**
     * Returns true when the package manager can resolve the named package, and false on
     * NameNotFoundException.
     */
    public static boolean appInstalled(Context context, String packageName) {
	    try {
	        context.getPackageManager().getApplicationInfo(packageName, 0);
	        return true;
	    } catch (PackageManager.NameNotFoundException e) {
	        return false;
	    }
	}
    
    /**
     * Only types below 99 are filtered. They are shown only if listed in the comma-separated
     * "typesList" preference, and types of 99 and above are always shown. An empty list splits to
     * a single empty string that fails parseInt, so it shows everything; likewise the first
     * non-numeric entry reached allows the push. Example: "1,7" with type 40 gives false, and
     * "1,7" with type 7 gives true.
     */
    private boolean checkNeedNotificationShow(Integer pushType)
    {
    	boolean ret = true;
    	
    	if (pushType < NOTIFICATION_ID_UNDEFINED)
    	{
	    	String[] types;
	    	String savedTypes = "";
	    	
	    	SharedPreferences pp = this.getSharedPreferences("com.companyk12.FDCActivity.push_params", Activity.MODE_PRIVATE);
	    	if (pp != null)
	    	{
	    		savedTypes = pp.getString("typesList", "");
	    	}
	    	
	    	System.out.println("### savedTypes = " + savedTypes + " pushType = " + pushType);
	    	
    		// split drops trailing empty strings but keeps leading and inner ones, so a list such
    		// as ",1" reaches the catch on its first entry.
    		types = savedTypes.split(",");
    		
    		System.out.println("### types.length = " + types.length);
    		
    		ret = false;
    		
    		for(int i=0; i<types.length;i++)
    		{
    			System.out.println("###   types[" + i + "] = " + types[i]);
    			
        		try {
        			int type = Integer.parseInt(types[i]);
        			
        			if (type == pushType)
        			{
        				ret = true;
        				break;
        			}
            	} catch (NumberFormatException e) {
            		ret = true;
            		break;
        		}
    		}
    	}
    	
    	return ret;
    }
    
    /**
     * Returns true when the sender id is in the "sender_ids" set of the blacklist preferences. The
     * id arrives with its "00" suffix, so it only matches entries stored in that form.
     */
    private boolean getPushUserInBL(String senderID)
    {
    	SharedPreferences pp = this.getSharedPreferences("com.companyk12.FDCActivity.push_params_blacklist", Activity.MODE_PRIVATE);
        Set<String> idsSet = pp.getStringSet("sender_ids",null);
        
		if (idsSet == null)
        {
        	idsSet = new HashSet<String>();
        }
        
        if (idsSet.contains(senderID))
        {
	        return true;
        }else {
        	return false;
        }
    }
    
    /**
     * Switches that were never saved default to true, so sound and vibration are on until turned
     * off.
     */
    private boolean getParameterValue(String paramName)
    {
    	SharedPreferences pp = this.getSharedPreferences("com.companyk12.FDCActivity.push_params", Activity.MODE_PRIVATE);
		return pp.getBoolean(paramName, true);
    }
    
    /**
     * Counters that were never saved start at 0.
     */
    private int getParameterValueInt(String paramName)
    {
    	SharedPreferences pp = this.getSharedPreferences("com.companyk12.FDCActivity.push_params", Activity.MODE_PRIVATE);
		return pp.getInt(paramName, 0);
    }
    
    private String getParameterValueString(String paramName, String defaultValue)
    {
    	SharedPreferences pp = this.getSharedPreferences("com.companyk12.FDCActivity.push_params", Activity.MODE_PRIVATE);
		return pp.getString(paramName, defaultValue);
    }
    
    /**
     * commit writes synchronously, so the next read in this same push already sees the new value.
     */
    private void setParameterValueInt(String paramName, int value)
    {
    	SharedPreferences pp = this.getSharedPreferences("com.companyk12.FDCActivity.push_params", Activity.MODE_PRIVATE);
    	
    	SharedPreferences.Editor editor = pp.edit();
    	editor.putInt(paramName, value);
    	editor.commit();       	
    }
    
    private void setParameterValueString(String paramName, String value)
    {
    	SharedPreferences pp = this.getSharedPreferences("com.companyk12.FDCActivity.push_params", Activity.MODE_PRIVATE);
    	
    	SharedPreferences.Editor editor = pp.edit();
    	editor.putString(paramName, value);
    	editor.commit();       	
    }
       
    /**
     * Maps gifts to "gift", messages to "talk" and every other type to "other"; the section
     * argument does not affect the result. The suffix selects the per-category counter and
     * sender-set keys.
     */
    private String getPostfix(Integer pushType, String section)
    {
    	String postfix = "";
    	
    	if (pushType == NOTIFICATION_ID_GIFTS)
        {
        	postfix = "gift";
        }else if (pushType == NOTIFICATION_ID_MSGS)
        {
        	postfix = "talk";
        }else {
        	postfix = "other";
        }
    	
    	return postfix;
    }
    
    /**
     * Each call increases the category counter by one and adds the sender to that category's set
     * and to the shared "push_sender_ids_" set. It returns the number of distinct senders in the
     * category, and an empty sender id counts as one. Example: a first push from "500" gives count
     * 1 and returns 1; a second from "600" gives count 2 and returns 2, which makes the caller
     * treat it as many senders. Nothing here resets the counters or sets.
     */
    private int checkCounters(String currentSenderID, String postfix)
    {
    	int count = this.getParameterValueInt("countOfNewMessages" + postfix);
    	
    	count++;
    	
    	this.setParameterValueInt("countOfNewMessages" + postfix, count);
    	
    	//store unique senders list
    	SharedPreferences pp = this.getSharedPreferences("com.companyk12.FDCActivity.push_params", Activity.MODE_PRIVATE);
        Set<String> idsSet = pp.getStringSet("sender_ids_" + postfix,null);
        Set<String> pushIdsSet = pp.getStringSet("push_sender_ids_",null);
        
		// Sets from getStringSet must not be modified in place, so copies are changed and put
		// back; fresh sets cover a first run.
		if (idsSet == null)
        {
        	idsSet = new HashSet<String>();
        }
        if (pushIdsSet == null) {
			pushIdsSet = new HashSet<String>();
		}
        // The copies are always made, including for the fresh sets, so the stored set is never
        // changed in place.
        idsSet = new HashSet<String>(idsSet);
        pushIdsSet = new HashSet<String>(pushIdsSet);

        if (!idsSet.contains(currentSenderID))
        {
        	idsSet.add(currentSenderID);
        }
		if (!pushIdsSet.contains(currentSenderID)) {
			pushIdsSet.add(currentSenderID);
		}
        
		// The size is read after the add, so it includes the current sender.
		int ret = idsSet.size();

		SharedPreferences.Editor e = pp.edit();
		e.putStringSet("sender_ids_" + postfix, idsSet);
		e.putStringSet("push_sender_ids_", pushIdsSet);
    	e.commit();       	

		return ret;
    }
    
    /**
     * For message and gift pushes, the supplied title is kept unless there are many senders in a
     * non-mass message or gift push, or the title is empty. Every other case, and every other push
     * type, uses the app_name string.
     */
    private String getMessageTitle(int pushType, boolean asManySenders, String currentTitle, boolean isMessageOrGift)
    {
    	String titleText = "";
    	
    	if (pushType == NOTIFICATION_ID_GIFTS || pushType == NOTIFICATION_ID_MSGS)
    	{
    		if (!(asManySenders && isMessageOrGift) && !currentTitle.isEmpty())
    		{
    			titleText = currentTitle;
    		}else {
    			titleText = getResources().getString(getResources().getIdentifier("app_name", "string", getApplicationContext().getPackageName()));
    		}
    	}else {
        	titleText = getResources().getString(getResources().getIdentifier("app_name", "string", getApplicationContext().getPackageName()));
    	}
    	
    	return titleText;
    }
    
    /**
     * Types other than messages use the avatar URL whenever one is given. Messages use it only
     * when this is not a non-mass push with many senders, since the condition reduces to
     * !(isMessageOrGift && asManySenders). Any missing result falls back to a random built-in
     * avatar, and whatever bitmap is found is scaled for the large-icon slot.
     */
    private Bitmap getMessageLargeIcon(boolean asManySenders, String sourceAvatar, boolean isMessageOrGift, int pushType)
    {
    	Bitmap notificationBitmap = null;
    	
        if (pushType != NOTIFICATION_ID_MSGS) {
            if ((sourceAvatar != null) && (!sourceAvatar.equals("")))
            {
     			System.out.println("### load image from URL = " + sourceAvatar);
     			
     			notificationBitmap = getBitmapFromUrl(sourceAvatar);
     			
     			if (notificationBitmap == null)
     			{
     				System.out.println("### getBitmapFromUrl return NULL!!!");
     			}
            }
		}else {
            // The && binds tighter than ||, so this reads as !isMessageOrGift || (isMessageOrGift
            // && !asManySenders).
            if (!isMessageOrGift || isMessageOrGift && !asManySenders)
            {
            	if (sourceAvatar != null && !sourceAvatar.equals(""))
            	{
            		notificationBitmap = getBitmapFromUrl(sourceAvatar);
            	}
            }
		}
        
        // This catches a URL that was skipped, failed to load, or decoded to nothing.
        if (notificationBitmap == null)
        {
            notificationBitmap = getBitmapIconFromResource();
        }
        
        if (notificationBitmap != null)
        {
        	notificationBitmap = scaleBitmapForLargeIcon(notificationBitmap);
        }
        
        return notificationBitmap;
    }
    
    /**
     * For non-mass message and gift pushes, replaces the text with "<count> <form>", using one of
     * three plural string resources chosen by the category counter. Mass pushes and the "other"
     * category keep the text they were given.
     */
    private String getMessageText(boolean isMessageOrGift, String currentText, Integer pushType, String section, boolean manySenders)
    {
    	System.out.format("### isMessageOrGift = %s", isMessageOrGift);
    	if (isMessageOrGift) 
    	{    	
    		String postfix, string_form_1 = "", string_form_2 = "", string_form_3 = "";
    		
    		postfix = getPostfix(pushType, section);
    		
    		if (postfix.equals("talk"))
    		{
                int form_id1 = getResources().getIdentifier("push_new_message","string",getApplicationContext().getPackageName());
                string_form_1 = getResources().getString(form_id1);
                int form_id2 =  getResources().getIdentifier("push_two_new_messages","string",getApplicationContext().getPackageName());
                string_form_2 = getResources().getString(form_id2);
                int form_id3 = getResources().getIdentifier("push_new_messages","string",getApplicationContext().getPackageName());
                string_form_3 = getResources().getString(form_id3);
    		}else if (postfix.equals("gift"))
    		{
                int form_id1 = getResources().getIdentifier("push_new_gift","string",getApplicationContext().getPackageName());
                string_form_1 = getResources().getString(form_id1);
                int form_id2 =  getResources().getIdentifier("push_two_new_gifts","string",getApplicationContext().getPackageName());
                string_form_2 = getResources().getString(form_id2);
                int form_id3 = getResources().getIdentifier("push_new_gifts","string",getApplicationContext().getPackageName());
                string_form_3 = getResources().getString(form_id3);
    		}else if (postfix.equals("other")){
    			return currentText;
    		}
    		
    		// The counter is read back from preferences; checkCounters has already incremented it
    		// for this push, so it is at least 1 here.
    		int count = this.getParameterValueInt("countOfNewMessages" + postfix);
    		System.out.println("### in getMessageText count = " + count);
    		String count_string = Integer.toString(count);
    		// With a count of 1 the sender's own text is kept, unless many senders are counted or
    		// the text is empty.
    		if (count == 1){
    			if (manySenders || currentText.equals("")){
                    currentText = count_string + " " + string_form_1;
    			}
            }else if ((count >=2) && (count < 5)){
                currentText = count_string + " " + string_form_2;
            }else if ((count >=5) && (count < 21)){
                currentText = count_string + " " + string_form_3;
            }else {
                // Takes the last decimal digit of the count. Example: 23 ends in 3 and uses the
                // second form, 25 uses the third, and 31 uses the first.
                int last_digit = Integer.parseInt("" + count_string.charAt(count_string.length()-1));
                if (last_digit ==1) {
                    currentText = count_string + " " + string_form_1;
                }else if ((last_digit >=2) && (last_digit <5)){
                    currentText = count_string + " " + string_form_2;
                }else if (((last_digit>=5) && (last_digit <=9)) || (last_digit == 0)){
                    currentText = count_string + " " + string_form_3;
                }
            }
    	}
    	
    	return currentText;
    }
    
    /**
     * Runs filters in a fixed order, and any of them can end the push: enabled types, then
     * counters, then the timer, then the event id, then the blacklist. After that it picks the
     * title, text and large icon, applies the sound and vibration settings, and posts the
     * notification under the push type as its id.
     */
    private void sendNotification(String message, String bitmapSource, String bigImage, String senderID, String recieverID, String section, String title, String pushTypeStr, boolean isMass, String pusheventId) 
    {
    	// pushTypeStr is numeric here because onHandleIntent replaces non-numeric types with 99.
    	int pushType = Integer.parseInt(pushTypeStr);
    	
    	System.out.println("### --- generate push ---");
    	
    	System.out.println("### isMass = " + ((isMass)?"TRUE":"FALSE"));
    	
    	// Type filtering comes before the counters, so disabled types are never counted.
    	if (checkNeedNotificationShow(pushType) == false)
    	{
    		System.out.println("### Push ignored by type = " + pushType);
    		
    		return;
    	}
    	
        int sendersCount = 1;
        boolean giftOrMessage = false, eventPush = false, manySenders = false;
        
        String type = getPostfix(pushType, section);
        
        // Counters are updated before the timer and blacklist checks. A message or gift that is
        // then dropped still raises the count and sender total that a later push will show.
        if (pushType == NOTIFICATION_ID_MSGS || pushType == NOTIFICATION_ID_GIFTS)
        {
        	sendersCount = checkCounters(senderID, type);
        }
        
        System.out.println("### senders count = " + sendersCount);
        
        //check time interval between PUSH show
        if (!checkTimeInterval(pushType))
        {
        	System.out.println("### Push type " + pushType + " ignored by timer");
        	
        	return;
        }
        
        // Mass pushes are never treated as personal messages or gifts, so they skip count texts
        // and many-sender titles.
        giftOrMessage = (type.equals("gift") || type.equals("talk")) && !isMass;
        
        // Event-style types, including the mass gift and mass message type codes, are marked as
        // events only when the is_mass key is absent.
        if ((pushType == NOTIFICATION_ID_PHOTO || 
        		pushType == NOTIFICATION_ID_OPINION ||
        			pushType == NOTIFICATION_ID_VALUATION || 
        				pushType == NOTIFICATION_ID_GUEST ||
        					pushType == NOTIFICATION_ID_MASSGIFT ||
        						pushType == NOTIFICATION_ID_MASSMSG) && !isMass)
        {
        	eventPush = true;
        }
        
        manySenders = sendersCount > 1;

        // Event pushes without an event id are dropped here, after the timer has already recorded
        // them.
        if (pusheventId.equals("") && eventPush == true) {
			System.out.println("### Push ignored by null pusheventId");
			return;
		}
        
        // Blacklisted senders are dropped silently after their counters and timer entry have been
        // updated.
        if (getPushUserInBL(senderID) == true)
        {
        	return;
        }
        
        System.out.println("### pushType = " + pushType + " manySenders = " + manySenders + " title = " + title + " giftOrMessage = " + giftOrMessage);
        
        String titleText = getMessageTitle(pushType, manySenders, title, giftOrMessage);
        
        System.out.println("### returned titleText = " + titleText);
        
        String messageText;
        
        // Only message and gift types can get a count text; all others show the pushed message as
        // it came.
        if (pushType == NOTIFICATION_ID_MSGS || pushType == NOTIFICATION_ID_GIFTS)
        {
            messageText = getMessageText(giftOrMessage, message, pushType, section, manySenders);
        }else {
        	messageText = message;
        }
        
        System.out.println("### message = " + messageText);
        
        Bitmap largeIcon = getMessageLargeIcon(manySenders, bitmapSource, giftOrMessage, pushType);
                        
        // Both switches are read for every push, so a change to the settings takes effect on the
        // next notification.
        boolean playSound = this.getParameterValue("playSound");
        boolean vibrate = this.getParameterValue("vibrate");
                
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The small icon is looked up by name at run time; setAutoCancel removes the notification
        // when it is tapped.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
        .setSmallIcon(getResources().getIdentifier("notificon","drawable", getPackageName()))
        		.setContentTitle(titleText)
        		.setContentText(messageText)
        		.setAutoCancel(true)
        		.setStyle(new NotificationCompat.BigTextStyle().bigText(messageText));

        if (largeIcon != null) {
            System.out.println("### set LARGE icon");
            mBuilder.setLargeIcon(largeIcon);
		}

        if (playSound)  {
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }                   
        if (vibrate)
        {
        	mBuilder.setVibrate(new long[] { 500, 500});
		}

        System.out.println("\n\n### ON PUSH activityK12 ref = " + FDCActivity.mActivityRef);
        Intent resultIntent;
        // When the activity is still alive its current Intent object is reused, so the extras
        // below are put on that object.
        if (FDCActivity.mActivityRef == null || FDCActivity.mActivityRef.get() == null) {
        	resultIntent = new Intent(this, FDCActivity.class);
        }else {
        	resultIntent = FDCActivity.mActivityRef.get().getIntent();
        }

        // SINGLE_TOP delivers the intent to an existing top instance of the activity instead of
        // starting a new one.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        resultIntent.putExtra("section", section);
        resultIntent.putExtra("pushType", pushTypeStr);
        if (senderID != null && !senderID.isEmpty()) {
			resultIntent.putExtra("p_sender_id", senderID);
		}
        resultIntent.putExtra("isMass", isMass);

        // The request code is the push type and the flag is FLAG_UPDATE_CURRENT, so a newer push
        // of the same type replaces the extras of the earlier PendingIntent.
        PendingIntent resultPendingIntent =
        		PendingIntent.getActivity(
                this,
                pushType,
                resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        
        mBuilder.setContentIntent(resultPendingIntent);        
        // A notification id equal to the push type replaces any notification of that type still on
        // screen.
        mNotificationManager.notify(pushType, mBuilder.build());
    }
}
