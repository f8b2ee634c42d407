/*
 * Receives Firebase Cloud Messaging data pushes and turns them into Android notifications, and
 * also stores each refreshed registration token. onMessageReceived drops pushes while FDCActivity
 * reports itself in the foreground, treats types 1000–1499 as logging switches, normalises the
 * payload fields and hands them to sendNotification. sendNotification then runs, in order, the
 * per-type filter, the message/gift counters, a per-type throttle, and the event-id and blacklist
 * checks. It then builds the title, text and large icon and posts the notification. Settings,
 * counters and sender sets live in named SharedPreferences files. Each push type is posted under
 * its own notification ID, so a newer push of a type replaces the older one.
 */
package com.solnotro.flirtogram;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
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
import android.text.Html;
import android.text.Spanned;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    final String LOG_TAG = "#### MyFirebaseMessagingService";

    /**
     * Fetched lazily, in onCreate on Android O and later or in sendNotification just before
     * posting.
     */
    private NotificationManager mNotificationManager;
    private Notification.Builder m_builder;


    /**
     * Push type codes. Each number is also the notification ID and the PendingIntent request code
     * in sendNotification, so only one notification per type is visible at a time.
     */
    private final int NOTIFICATION_ID_MSGS = 1;         // сообщения
    private final int NOTIFICATION_ID_GIFTS = 7;        // подарки
    private final int NOTIFICATION_ID_PHOTO = 40;       // оценка фотографии
    private final int NOTIFICATION_ID_GUEST = 4;        // посетитель анкеты
    private final int NOTIFICATION_ID_OPINION = 26;     // отзыв
    private final int NOTIFICATION_ID_VALUATION = 18;   // оценка анкеты
    private final int NOTIFICATION_ID_MASSMSG = 39;     // сообщение в рассылке
    private final int NOTIFICATION_ID_MASSGIFT = 37;    // подарок в рассылке
    private final int NOTIFICATION_ID_OTHER = 99;       // другие события
    /**
     * Missing or non-numeric types are mapped to 99, and checkNeedNotificationShow lets every type
     * of 99 or more through without consulting the user's type list.
     */
    private final int NOTIFICATION_ID_UNDEFINED = NOTIFICATION_ID_OTHER;   // неизвестный тип

    /**
     * Seconds. checkTimeInterval lets at most one push of each type through per this many seconds.
     */
    private long blockNotificationTimeInterval = 3; // интервал, за который ограничивается количество нотификаций одного типа (секунды)
    /**
     * Static, so the throttle state is shared by every instance of the service in the process and
     * is lost when the process ends. Keys are push types and values are the Unix seconds of the
     * last push that was let through.
     */
    private static Map<Integer,Long> lastNotificationTimes = new HashMap<>(); // времена последних нотификаций по типу

    @Override
    public void onCreate() {
        // On O and later there is a single channel whose id is the package name. sendNotification
        // posts to the same id.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (mNotificationManager == null) {
                mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            }

            CharSequence name = "All notifications";
            String id = getPackageName();
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = mNotificationManager.getNotificationChannel(id);

            // Only created when absent. Because this usually runs before any push arrives, these
            // settings (default importance, default sound, 500/500 ms vibration) are normally the
            // ones the channel keeps, since sendNotification creates its own version only when
            // this lookup finds nothing.
            if (mChannel == null) {
                mChannel = new NotificationChannel(id, name, importance);
                mChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null);
                mChannel.enableVibration(true);
                mChannel.setVibrationPattern(new long[]{500, 500});

                mNotificationManager.createNotificationChannel(mChannel);
            }
        }
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        System.out.println("### MESSAGE RECIEVED");

        if(remoteMessage.getNotification() != null) {
            System.out.println("NOTIFICATION != NULL " + remoteMessage.getNotification().getBody());
        }

        // Nothing is posted while the activity reports itself visible, and the push is dropped
        // entirely, including any logging switch it carries.
        if(FDCActivity.isForeground()) {
            System.out.println("### PUSH IGNORING, BECOUSE APP IS VISIBLE NOW!");
            return;
        }

        // Only the data payload is used. A push that carries only a notification block produces
        // nothing here.
        if (remoteMessage.getData().size() > 0) {

            System.out.println("### DATA > 0 " + remoteMessage.getData());

            String s_ID = "";
            SharedPreferences saved_values = this.getSharedPreferences("com.companyk12.FDCActivity.user_session", 0);
            if (saved_values != null) {
                s_ID = saved_values.getString("UserID", "");
                if(s_ID.length() > 3) {
                    s_ID = s_ID.substring(0, s_ID.length() - 2);
                }
            } else {
                System.out.println("### SHARED PREFERENCES ERROR!!!");
            }

            // Data in PUSH:
            String pushType = "";
            String s_section = "";
            String senderID = "";
            String eventId = "";
            String chatId = "";

            String message = "";
            String imgUrl = "";
            String imageSource = "";
            String title = "";

            Map<String,String> data = remoteMessage.getData();
            // Presence of the key is enough. Any value, even "0" or "false", marks the push as
            // mass.
            boolean isMass = data.get("is_mass") != null;

            System.out.println("#### " + data);

            // Each field is null when its key is absent. senderID, message and eventId are made
            // non-null below, but imgUrl and chatId may stay null.
            message = data.get("msg");
            imgUrl = data.get("img");
            senderID = data.get("sender_id");
            // Values may arrive wrapped in double quotes, which trimBrackets strips, e.g.
            // "\"123\"" becomes "123".
            senderID = trimBrackets(senderID);
            title = data.get("title");

            pushType = data.get("type");
            imageSource = data.get("insertedimg");

            chatId = data.get("chat_id");
            eventId = data.get("event_id");
            s_section = data.get("section");
            s_section = trimBrackets(s_section);

            if (pushType != null) {
                int pushTypeInt;
                // An out-of-range number such as "99999999999" also throws NumberFormatException
                // and is treated like any non-numeric type.
                try {
                    pushTypeInt = Integer.parseInt(pushType);
                } catch (NumberFormatException e) {
                    // A "type" that is not a number is handled like a missing one below.
                    pushTypeInt = NOTIFICATION_ID_UNDEFINED;
                    pushType = null;
                }
                // служебные пуши: включение / выключение логирования
                if(pushTypeInt >= 1000 && pushTypeInt < 1500) {
                    // Types 1000–1499 post nothing. Odd codes enable and even codes disable, and
                    // the even base selects the logger: 1001 turns locker logging on and 1003
                    // turns counters logging on. Other codes in the range are consumed silently.
                    boolean isEnabled = (pushTypeInt % 2 == 1);
                    switch(pushTypeInt - pushTypeInt % 2) {
                        case 1000:
                            System.out.println("##### Set Logger LockerLogging " + isEnabled);
                            LogService.setLockerLogging(MyFirebaseMessagingService.this, isEnabled);
                            break;
                        case 1002:
                            System.out.println("##### Set Logger CountersLogging " + isEnabled);
                            LogService.setCountersLogging(MyFirebaseMessagingService.this, isEnabled);
                            break;
                    }

                    return;
                }
            }
            // A missing, empty or non-numeric type becomes 99, which checkNeedNotificationShow
            // always lets through.
            if (pushType == null || pushType.equals(""))
                pushType = "" + NOTIFICATION_ID_UNDEFINED;

            // Non-empty sender ids get "00" appended, e.g. "123" becomes "12300". This extended
            // form is what the counters, the blacklist lookup and the intent extra receive.
            if (senderID == null)
                senderID = "";
            else if(!senderID.isEmpty())
                senderID += "00";

            if (message == null)
                message = "";

            // eventId must not be null, since sendNotification calls equals on it.
            if (eventId == null)
                eventId = "";

            System.out.println("### Data in PUSH:");
            System.out.println("###     pushType: \"" + pushType + "\"");
            System.out.println("###      section: \"" + remoteMessage.getData().get("section") + "\"");
            System.out.println("###     senderID: \"" + senderID + "\"");
            System.out.println("###      message: \"" + message + "\"");
            System.out.println("###        title: \"" + title + "\"");
            System.out.println("###       imgUrl: \"" + imgUrl + "\"");
            System.out.println("###     bigImage: \"" + imageSource + "\"");
            System.out.println("###      section: \"" + s_section + "\"");
            System.out.println("###      chatId: \"" + chatId + "\"");

            // The default section is also passed to the activity as the "section" extra.
            if (s_section == null || s_section.equals("")) {
                 s_section = "Events"; // по умолчанию
            }

            // A missing or empty title falls back to the app_name string resource, looked up by
            // name at run time.
            if (title == null || title.equals("")) {
                int app_name_id = getResources().getIdentifier("app_name", "string", getApplicationContext().getPackageName());
                title = getResources().getString(app_name_id);
            }

            // pushType is always a decimal string at this point, because null, empty and
            // unparsable values were replaced with "99", so the parse in sendNotification cannot
            // throw.
            sendNotification(message, imgUrl, imageSource, senderID, "", s_section, title, pushType, isMass, eventId, chatId);

        }
    }

    @Override
    public void onNewToken(String token) {
        System.out.println("### Refreshed token " + token);

        // The token and app version go to the preferences file named after FDCActivity's simple
        // class name. commit writes them synchronously.
        SharedPreferences prefs = getSharedPreferences(FDCActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        int appVersion = FDCActivity.getAppVersion(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", token);
        editor.putInt("6.0", appVersion);
        editor.commit();
    }
    // service //

    private long getUnixTime() {
        // Whole seconds, so the throttle works with one-second granularity.
        return System.currentTimeMillis()/1000L;
    }

    /**
     * Returns true and records the current time when the type has never been seen or its last
     * accepted push is at least blockNotificationTimeInterval seconds old. A rejected push does
     * not move the timestamp. Example with 3 s: accepted at 100, rejected at 102 because 102 <
     * 103, accepted again at 103.
     */
    private boolean checkTimeInterval(Integer pushType) {
        boolean result = false;
        long unixTime = getUnixTime();

        if(!lastNotificationTimes.containsKey(pushType)) {
            result = true;
        } else {
            if(unixTime >= lastNotificationTimes.get(pushType) + blockNotificationTimeInterval) {
                result = true;
            }
        }
        if(result) {
            lastNotificationTimes.put(pushType, unixTime);
        }

        return result;
    }
    // service //

    public static void cancelPush(Activity activityK12){
        // Gets an instance of the NotificationManager service
        NotificationManager mNotificationManager = (NotificationManager) activityK12.getSystemService(Context.NOTIFICATION_SERVICE);

        // Cancels every notification this app has posted, of every type.
        mNotificationManager.cancelAll();
    }

    /**
     * Removes at most one leading and one trailing double quote. null stays null, and a lone "\""
     * becomes an empty string.
     */
    private String trimBrackets(String s) {
        if(s == null)
            return null;

        if(s.startsWith("\"")) {
            s = s.substring(1);
        }
        if(s.endsWith("\"")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * Downloads and decodes the image at src. If decoding yields null, null is returned and
     * getMessageLargeIcon substitutes a placeholder. On an I/O error, which includes a malformed
     * URL, type 599 falls back to the drawable named "icon" and every other type to a random
     * placeholder.
     */
    private Bitmap getBitmapFromUrl(String src, int pushType) {
        Bitmap bitmap = null;
        try {
            String trimmedSrc = trimBrackets(src);
            URL url = new URL(trimmedSrc);
            InputStream is = (InputStream)url.getContent();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
            System.out.println("### getting image src = " + trimmedSrc );
            System.out.println("### getting image url = " + url );
            System.out.println("### getting image url = " + bitmap );
            return bitmap;
        } catch (IOException e) {
            System.out.println("### ERROR in getting image URL = " + src);
            e.printStackTrace();
            if(pushType == 599) {
                int push_notif_icon_id = getResources().getIdentifier("icon", "drawable", getApplicationContext().getPackageName());
                bitmap = BitmapFactory.decodeResource(getResources(), push_notif_icon_id);
                return bitmap;
            }
        }

        // Reached only after an I/O error for a type other than 599.
        return getBitmapIconFromResource();
    }

    /**
     * Picks a placeholder drawable by the stored "gender" setting, which defaults to "male".
     * "male" or "female" gives gender_N with N random in 0..3, e.g. "male_2", while any other
     * value gives "female_0". Returns null when the gender-based resource is not found.
     */
    private Bitmap getBitmapIconFromResource() {
        Bitmap bitmap = null;
        int resId = 0;

        Random randomGenerator = new Random();
        int rnd = randomGenerator.nextInt(4);
        String res = getParameterValueString("gender", null);
        if(res == null) {
            res = "male";
        }

        if(!res.equals("male") && !res.equals("female")) {
            resId = getResources().getIdentifier("female" + "_" + "0", "drawable", getApplicationContext().getPackageName());
            bitmap = BitmapFactory.decodeResource(getResources(), resId);
        } else {
            String rStr = res.concat("_" + Integer.toString(rnd));
            resId = getResources().getIdentifier(rStr, "drawable",
                    getApplicationContext().getPackageName());
            if (resId != 0) {
                bitmap = BitmapFactory.decodeResource(getResources(), resId);
            } else {
                System.out.println("### MyFirebaseMessagingService Error: resource " + rStr +" not found!");
            }
        }

        return bitmap;
    }

    /**
     * The pattern is greedy: it removes everything from the first '{' to the last '}', so
     * "a{x}b{y}c" becomes "ac", not "abc".
     */
    private String removeSmileBlocks(String str) {
        return str.replaceAll("\\{.*\\}", "");
    }

    /**
     * Fits the longer side to the system large-icon size while keeping the aspect ratio. With a 64
     * px icon width, a 200x100 image becomes 64x32, and on Lollipop and later that size is doubled
     * to 128x64. Any exception returns the input bitmap unscaled.
     */
    private Bitmap scaleBitmapForLargeIcon(Bitmap bitmap) {
        try {
            Resources resources = getApplicationContext().getResources();
            int largeIconHeight = (int) resources.getDimension(android.R.dimen.notification_large_icon_height);
            int largeIconWidth = (int) resources.getDimension(android.R.dimen.notification_large_icon_width);

            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            if (w > h) {
                // Dividing as double first keeps the ratio from being truncated to zero by integer
                // division, e.g. 64/200 would be 0 as int.
                h = (int) Math.floor((double) largeIconWidth / w * h);
                w = largeIconWidth;
            } else if (h > w) {
                w = (int) Math.floor((double) largeIconHeight / h * w);
                h = largeIconHeight;
            } else {
                w = largeIconWidth;
                h = largeIconHeight;
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                return Bitmap.createScaledBitmap(bitmap, w * 2, h * 2, false);
            } else {
                return Bitmap.createScaledBitmap(bitmap, w, h, false);
            }
        }
        catch (Exception err) {
            // при ошибке возвращаем исходную картинку
        }

        return bitmap;
    }

    /**
     * Returns true when the package manager knows packageName. NameNotFoundException is mapped to
     * false.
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
     * The allowed types come from the comma-separated "typesList" string, and a match returns
     * true, e.g. list "1,7" lets type 7 through and blocks type 4. An unset or empty list splits
     * into one empty element that fails to parse, so every type passes. Likewise, any non-numeric
     * element reached before a match, such as " 7" with a leading space, lets the push through.
     */
    private boolean checkNeedNotificationShow(Integer pushType) {
        // Types 99 and above are never filtered.
        if(pushType >= NOTIFICATION_ID_UNDEFINED) {
            return true;
        }
        String typesList = "";
        String[] types = null;
        SharedPreferences saved_params = this.getSharedPreferences("com.companyk12.FDCActivity.push_params", 0);

        if (saved_params != null) {
            typesList = saved_params.getString("typesList", "");
        }
        System.out.println("### savedTypes = " + typesList + " pushType = " + pushType);

        // check typesList
        types = typesList.split(",");
        System.out.println("### types.length = " + types.length);
        for(int i = 0; i < types.length; i++) {
            System.out.println("###   types[" + i + "] = " + types[i]);
            try {
                int typeInt = Integer.parseInt(types[i]);
                if (typeInt == pushType) {
                    return true;
                }
            } catch (NumberFormatException ex) {
                return true;
            }
        }

        return false;
    }

    /**
     * Looks the id up in the "sender_ids" set of the blacklist preferences. The id compared is the
     * one with "00" already appended, and an unset set blocks nobody.
     */
    private boolean getPushUserInBL(String pushSenderId) {
        SharedPreferences saved_params = this.getSharedPreferences("com.companyk12.FDCActivity.push_params_blacklist", 0);
        Set<String> userIDsInBL = saved_params.getStringSet("sender_ids", new HashSet<String>());
        Set<String> savedIDsInBL = new HashSet<>(userIDsInBL);
        return savedIDsInBL.contains(pushSenderId);
    }

    /**
     * Boolean switches default to true, so playSound and vibrate stay on until a false value is
     * stored.
     */
    private boolean getParameterValue(String param) {
        boolean result = true;
        SharedPreferences saved_params = this.getSharedPreferences("com.companyk12.FDCActivity.push_params", 0);
        if (saved_params != null) {
            result = saved_params.getBoolean(param, true);
        }

        return result;
    }

    /**
     * A missing int reads as 0.
     */
    private int getParameterValueInt(String param) {
        int result = 0;
        SharedPreferences saved_params = this.getSharedPreferences("com.companyk12.FDCActivity.push_params", 0);
        if (saved_params != null) {
            result = saved_params.getInt(param, 0);
        }

        return result;
    }

    private String getParameterValueString(String param, String defValue) {
        String result = defValue;
        SharedPreferences saved_params = this.getSharedPreferences("com.companyk12.FDCActivity.push_params", 0);
        if (saved_params != null) {
            result = saved_params.getString(param, defValue);
        }

        return result;
    }

    /**
     * commit writes synchronously before returning.
     */
    private void setParameterValueInt(String param, int value) {
        SharedPreferences prefs = this.getSharedPreferences("com.companyk12.FDCActivity.push_params", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(param, value);
        editor.commit();
    }

    private void setParameterValueString(String param, String value) {
        SharedPreferences prefs = this.getSharedPreferences("com.companyk12.FDCActivity.push_params", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(param, value);
        editor.commit();
    }

    /**
     * Only messages (1) and gifts (7) get their own counter postfix. Every other type, including
     * 103 and 104, shares "other", and sectionName does not affect the result.
     */
    private String getPostfix(Integer pushType, String sectionName) {
        if(pushType == NOTIFICATION_ID_GIFTS) {
            return "gift";
        }
        if(pushType == NOTIFICATION_ID_MSGS) {
            return "talk";
        }

        return "other";
    }

    /**
     * Adds one to countOfNewMessages<postfix> and records the sender in both sender_ids_<postfix>
     * and push_sender_ids_. Returns the number of distinct senders in the postfix set, which
     * sendNotification compares with 1 to set manySenders. Example: pushes from 12300, 45600 and
     * 12300 return 1, 2, 2 and leave the count at 3. An empty id is stored like any other.
     */
    private int checkCounters(String senderId, String postfix) {
        int result = getParameterValueInt("countOfNewMessages" + postfix);
        result += 1;
        setParameterValueInt("countOfNewMessages" + postfix, result);

        SharedPreferences saved_sender_ids = this.getSharedPreferences("com.companyk12.FDCActivity.push_params", 0);

        // The set returned by getStringSet must not be modified in place, so copies are changed
        // and put back.
        Set<String> senderIDs = saved_sender_ids.getStringSet("sender_ids_" + postfix, null);
        Set<String> sendersAll = saved_sender_ids.getStringSet("push_sender_ids_", null);

        if (senderIDs == null)
            senderIDs = new HashSet<>();
        if (sendersAll == null)
            sendersAll = new HashSet<>();
        senderIDs = new HashSet<>(senderIDs);
        sendersAll = new HashSet<>(sendersAll);

        if (senderIDs.contains(senderId) == false) {
            senderIDs.add(senderId);
        }

        if (sendersAll.contains(senderId) == false) {
            sendersAll.add(senderId);
        }

        SharedPreferences.Editor editor = saved_sender_ids.edit();

        editor.putStringSet("sender_ids_" + postfix, senderIDs);

        editor.putStringSet("push_sender_ids_", sendersAll);
        editor.commit();

        return senderIDs.size();
    }

    /**
     * Types 1, 7 and 101–104 show the pushed title, unless it is empty or a non-mass message/gift
     * comes from several senders, in which case the app name is shown. Every other type always
     * shows the app name and ignores title. title is never null here because onMessageReceived
     * fills it in.
     */
    private String getMessageTitle(int pushType, boolean manySenders, String title, boolean isMessageOrGift) {
        String titleText = "";
        // заголовок
        if (pushType == NOTIFICATION_ID_GIFTS
                || pushType == NOTIFICATION_ID_MSGS
                || pushType == 101
                || pushType == 102
                || pushType == 103
                || pushType == 104) {

            if ((isMessageOrGift && manySenders) || title.isEmpty()) {
                // сообщения / подарки от многих или нет заголовка - выведем имя приложения
                int app_name_id = getResources().getIdentifier("app_name", "string", getApplicationContext().getPackageName());
                titleText = getResources().getString(app_name_id);
            }
            else {
                titleText = title;
            }
        }
        else {
            int app_name_id = getResources().getIdentifier("app_name", "string", getApplicationContext().getPackageName());
            titleText = getResources().getString(app_name_id);
        }

        return titleText;
    }

    /**
     * For messages (type 1), the sender photo is loaded only when the push is not a grouped
     * non-mass one. Other types load any non-empty URL. A null result is replaced by a random
     * placeholder, and the resulting image is scaled for the large-icon slot.
     */
    private Bitmap getMessageLargeIcon(boolean manySenders, String imgUrl, boolean isMessageOrGift, int pushType) {
        Bitmap notificationBitmap = null;

        // icon
        if (pushType == NOTIFICATION_ID_MSGS) {
            // Equivalent to "!isMessageOrGift || !manySenders": a grouped message from several
            // senders shows no sender photo and falls back to a placeholder.
            if ((isMessageOrGift && !manySenders) || !isMessageOrGift) {
                if (imgUrl != null && !imgUrl.equals("")) {

                    notificationBitmap = getBitmapFromUrl(imgUrl, pushType);
                }
            }
        }
        else if (imgUrl != null && !imgUrl.equals("")) {
            System.out.println("### load image from URL = " + imgUrl);
            notificationBitmap = getBitmapFromUrl(imgUrl, pushType);
            System.out.println("### load image from notificationBitmap = " + imgUrl);
            if (notificationBitmap == null) {
                System.out.println("### getBitmapFromUrl return NULL!!! " + imgUrl);
            }
        }
        if (notificationBitmap == null)
            notificationBitmap = getBitmapIconFromResource();

        if (notificationBitmap != null)
            notificationBitmap = scaleBitmapForLargeIcon(notificationBitmap);

        return notificationBitmap;
    }

    /**
     * For non-mass messages and gifts, replaces the text with a count, using the stored counter
     * that checkCounters has already raised for this push. The form is chosen by number: 1 keeps
     * the pushed text unless there are several senders or the text is empty, 2–4 use the "two"
     * form and 5–20 the plural form. From 21 on, the last digit decides: 21 gives the singular
     * form, 23 the "two" form, and 25 or 30 the plural form. Mass pushes return the text
     * unchanged.
     */
    private String getMessageText(boolean isMessageOrGift, String message, Integer pushType, String section, boolean manySenders) {
        System.out.format("### isMessageOrGift = %s", isMessageOrGift);

        if(isMessageOrGift) {
            int text1Id = 0;
            int text2Id = 0;
            int text0Id = 0;
            String text1 = "";
            String text2 = "";
            String text0 = "";

            String postfix = getPostfix(pushType, section);

            if(postfix.equals("talk")) {
                text0Id = getResources().getIdentifier("push_new_message", "string", getApplicationContext().getPackageName());
                text0 = getResources().getString(text0Id);
                text1Id = getResources().getIdentifier("push_two_new_messages", "string", getApplicationContext().getPackageName());
                text1 = getResources().getString(text1Id);
                text2Id = getResources().getIdentifier("push_new_messages", "string", getApplicationContext().getPackageName());
                text2 = getResources().getString(text2Id);
            }
            else if(postfix.equals("gift")) {
                text0Id = getResources().getIdentifier("push_new_gift", "string", getApplicationContext().getPackageName());
                text0 = getResources().getString(text0Id);
                text1Id = getResources().getIdentifier("push_two_new_gifts", "string", getApplicationContext().getPackageName());
                text1 = getResources().getString(text1Id);
                text2Id = getResources().getIdentifier("push_new_gifts", "string", getApplicationContext().getPackageName());
                text2 = getResources().getString(text2Id);
            }
            else if(postfix.equals("other")) {
                return message;
            }

            int count = getParameterValueInt("countOfNewMessages" + postfix);
            System.out.println("### in getMessageText count = " + count);
            String countStr = Integer.toString(count);

            // выбор формы слова по числу
            if (count == 1) {
                if (manySenders || message.equals("")) {
                    message = countStr + " " + text0;
                }
                // else - message without changes!
            }
            else if (count >= 2 && count < 5) {
                message = countStr + " " + text1;
            }
            else if (count >= 5 && count < 21) {
                message = countStr + " " + text2;
            }
            else {
                // Takes the last decimal digit, so 111 gives 1 and the singular form, while 112
                // gives 2 and the "two" form.
                int lastDigit = Integer.parseInt("" + countStr.charAt(countStr.length() - 1));

                if (lastDigit == 1) {
                    message = countStr + " " + text0;
                }
                else if (lastDigit >= 2 && lastDigit < 5) {
                    message = countStr + " " + text1;
                }
                else if (lastDigit >= 5 && lastDigit <= 9 || lastDigit == 0) {
                    message = countStr + " " + text2;
                }
            }
        }

        return message;
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param message FCM message body received.
     */
    private void sendNotification(
            String message,
            String imgUrl,
            String imageSource,
            String senderID,
            String s_ID,
            String s_section,
            String title,
            String s_pushType,
            boolean isMass,
            String eventId,
            String chatId) {

        Boolean manySenders = false;
        int pushType = Integer.parseInt(s_pushType);

        System.out.println("### --- generate push ---");
        System.out.println("### isMass = " + (isMass ? "TRUE" : "FALSE"));

        // The user's type filter runs first, so a filtered push changes no counters and no
        // throttle time.
        boolean checkResult = checkNeedNotificationShow(pushType);
        if(!checkResult) {
            System.out.println("### Push ignored by type = " + pushType);
            return;
        }

        // **********
        // счетчики, общие для сообщений / подарков
        // **********
        String postfix = getPostfix(pushType, s_section);
        // Counters move before the throttle, event-id and blacklist checks, so a push dropped by
        // any of those still counts and still records its sender.
        int countWithout00 = 1;
        // Types 103 and 104 are counted too, but under the shared "other" postfix.
        if(pushType == NOTIFICATION_ID_MSGS || pushType == NOTIFICATION_ID_GIFTS || pushType == 103  || pushType == 104) {
            countWithout00 = checkCounters(senderID, postfix);
        }
        System.out.println("### senders count = " + countWithout00);

        checkResult = checkTimeInterval(pushType);
        if(!checkResult) {
            System.out.println("### Push type " + pushType + " ignored by timer");
            return;
        }

        boolean isMessageOrGift = postfix.equals("gift") || postfix.equals("talk");
        // A mass push loses the message/gift treatment: there is no counted summary, and the title
        // and icon are chosen as for a single-sender push.
        if (isMessageOrGift && isMass) {
            isMessageOrGift = false;
        }
        // для этих типов без eventId пуш не показываем
        boolean checkSender = false;
        // Photo rating, opinion, valuation, guest and the two mailing types need an event id,
        // unless the push is mass.
        if(pushType == NOTIFICATION_ID_PHOTO
                || pushType == NOTIFICATION_ID_OPINION
                || pushType == NOTIFICATION_ID_VALUATION
                || pushType == NOTIFICATION_ID_GUEST
                || pushType == NOTIFICATION_ID_MASSGIFT
                || pushType == NOTIFICATION_ID_MASSMSG) {

            checkSender = true;
            if(isMass) {
                checkSender = false;
            }
        }
        // For types that are not counted, countWithout00 stays 1, so manySenders is false.
        manySenders = countWithout00 > 1;
        // A missing event id was set to "" upstream, so this drops a missing and an empty one.
        if(eventId.equals("") && checkSender) {
            System.out.println("### Push ignored by null pusheventId");
            return;
        }

        // **********
        // проверка на блок-лист
        // **********
        boolean isUserBL = getPushUserInBL(senderID);
        if(isUserBL) {
            return;
        }

        // **********
        // заголовок
        // **********
        System.out.println("### pushType = " + pushType + " manySenders = " + manySenders + " title = " + title + " giftOrMessage = " + isMessageOrGift);
        String titleText = getMessageTitle(pushType, manySenders, title, isMessageOrGift);
        System.out.println("### returned titleText = " + titleText);

        // **********
        // сообщение
        // **********
        String messageText = "";
        // Only types 1 and 7 get the counted text. Every other type shows the pushed text as is.
        if (pushType == NOTIFICATION_ID_MSGS || pushType == NOTIFICATION_ID_GIFTS) {
            messageText = getMessageText(isMessageOrGift, message, pushType, s_section, manySenders);
        }
        else {
            messageText = message;
        }

        System.out.println("### message = " + messageText);

        // **********
        // иконка
        // **********
        Bitmap notificationBitmap = getMessageLargeIcon(manySenders, imgUrl, isMessageOrGift, pushType);
        System.out.println("### ImageSource = " + imgUrl + " " + pushType);


        boolean playSound = getParameterValue("playSound");
        boolean vibrate = getParameterValue("vibrate");

        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // Used only for type 102. Without the word searched for below, the expanded body stays
        // empty.
        Spanned chatText = Html.fromHtml("");


        // Everything from the first occurrence of "чата" to the end is wrapped in bold, e.g. "abc
        // чата X" becomes "abc <b>чата X</b>".
        int ind = messageText.indexOf("чата");
        if(ind != -1) {
            String chatSubString = messageText.substring(ind, messageText.length());
            chatText = Html.fromHtml(messageText.substring(0, ind) + " <b>" + chatSubString + "</b> ");
        }

        NotificationCompat.Builder notificationBuilder = null;

        // On O and later the channel is created here only if it is absent. Once it exists, sound
        // and vibration follow the channel's own settings rather than playSound and vibrate.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = "All notifications";
            String id = getPackageName();
            int importance = playSound ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_LOW;

            NotificationChannel mChannel = mNotificationManager.getNotificationChannel(id);

            if (mChannel == null) {
                mChannel = new NotificationChannel(id, name, importance);

                if(playSound) {
                    mChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null);
                }
                if(vibrate) {
                    mChannel.enableVibration(true);
                    mChannel.setVibrationPattern(new long[]{500, 500});
                } else {
                    mChannel.enableVibration(false);
                }

                mNotificationManager.createNotificationChannel(mChannel);
            }
            notificationBuilder = new NotificationCompat.Builder(this, id);

            // The ticker uses the raw pushed message, not the counted text.
            notificationBuilder.setContentTitle(titleText)
                    .setSmallIcon(getResources().getIdentifier("notificon", "drawable", this.getPackageName()))
                    .setContentText(messageText)
                    .setAutoCancel(true)
                    .setTicker(message);
        }
        else {
            // The pre-O builder has no channel id, so sound and vibration are set on the builder
            // below.
            notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(getResources().getIdentifier("notificon", "drawable", this.getPackageName()))
                    .setContentTitle(titleText)
                    .setContentText(messageText)
                    .setAutoCancel(true);
        }



        if(pushType == 102) {
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(chatText));
        }
        else {
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(messageText));
        }


        if(notificationBitmap != null) {
            System.out.println("### set LARGE icon");
            notificationBuilder.setLargeIcon(notificationBitmap);
        }

        // Only before O. From O on, the channel decides.
        if (playSound && (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)) {
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        if(vibrate && (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)) {
            notificationBuilder.setVibrate(new long[]{500, 500});
        }

        System.out.println("\n\n### ON PUSH activityK12 ref = " + FDCActivity.mActivityRef);
        Intent intent;
        // When a live activity is remembered, its current Intent object is reused and altered, so
        // the extras and flags set below also land on that activity's intent. Otherwise a fresh
        // intent targets FDCActivity.
        if (FDCActivity.mActivityRef == null || FDCActivity.mActivityRef.get() == null) {
            intent = new Intent(this, FDCActivity.class);
        } else {
            intent = FDCActivity.mActivityRef.get().getIntent();
        }
        // reuse the activity if it is already on top
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("section", s_section);
        intent.putExtra("pushType", s_pushType);
        intent.putExtra("chatId", chatId);
        // p_sender_id is set only for a non-empty sender, so a value already on a reused intent is
        // kept when the push has none.
        if (senderID != null && !senderID.isEmpty())
            intent.putExtra("p_sender_id", senderID);
        intent.putExtra("isMass", isMass);



        // The request code is the push type, so each type keeps one PendingIntent whose extras
        // FLAG_UPDATE_CURRENT overwrites with this push's values.
        PendingIntent contentIntent = PendingIntent.getActivity(this, pushType, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(contentIntent);

        // Posting with the type as the ID replaces any shown notification of the same type, which
        // is why messages and gifts carry a running count rather than one notification per push.
        mNotificationManager.notify(pushType, notificationBuilder.build()); // Notification with ID
    }
}
