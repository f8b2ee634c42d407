/*
 * Records diagnostic events in a private SQLite database and posts a JSON summary of the previous
 * session to a saved URL. Each service creation reads a session number from SharedPreferences and
 * stores the next one; rows written now carry that number, while reports read sessionNum - 1.
 * Static entry points put small records on unbounded blocking queues and post message 1 to a
 * shared Handler, whose handler starts a thread that drains every queue into the tables while
 * holding the database lock. The Handler and database only exist after onCreate, so records added
 * earlier wait in their queues until a later post starts a drain. Each start command builds and
 * sends the report on its own thread.
 */
package com.solnotro.flirtogram;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * All queues, the Handler, the database and the session number are static, so every instance of
 * the service and every caller in the process share them.
 */
public class LogService extends Service {
    static final String LOG_TAG = "#### LogService";

    /**
     * Keys in the SharedPreferences file named after this class's simple name; the session key
     * holds the next session number to hand out.
     */
    static final String SP_LOG_SERVICE_SESSION = "LOG_SERVICE_SESSION";
    static final String SP_LOG_SERVICE_SEND_URL = "LOG_SERVICE_SEND_URL";
    static final String SP_LOG_SERVICE_LOCKER_LOGGING = "LOG_SERVICE_LOCKER_LOGGING";
    static final String SP_LOG_SERVICE_COUNTERS_LOGGING = "LOG_SERVICE_COUNTERS_LOGGING";
    static final String SP_LOG_SERVICE_LEVELS_LOGGING = "LOG_SERVICE_LEVELS_LOGGING";

    /**
     * Set only by the first onCreate that finds it null; later instances leave it unchanged.
     */
    private static LogService instance;

    /**
     * Loaded in onCreate and replaced by saveLogsUrl; while it is null, sendReport still builds
     * the JSON but posts nothing.
     */
    private static String sendUrl;

    /**
     * Opened by initDb and used as the lock that serializes every drain thread's writes.
     */
    private static SQLiteDatabase db;
    /**
     * Example: if the stored key holds 5, this run writes rows with session 5, stores 6, and
     * sendReport reads rows of session 4.
     */
    private static long sessionNum;

    /**
     * True when at least one of the three switches is on; each getter may read SharedPreferences
     * on its first call.
     */
    public static boolean getNeedLogging(Context context) {
        return getLockerLogging(context) || getCountersLogging(context) || getLevelsLogging(context);
    }

    /**
     * Null means the value has not been read yet; after the first read the cached value is
     * returned without touching SharedPreferences again.
     */
    private static Boolean lockerLogging;
    private static Boolean countersLogging;
    private static Boolean levelsLogging;


    /**
     * Reads the stored value once, defaulting to false; later changes made only through
     * setLockerLogging reach the cache, because that setter writes both.
     */
    public static boolean getLockerLogging(Context context) {
        if (lockerLogging == null) {
            SharedPreferences sp = context.getSharedPreferences(LogService.class.getSimpleName(), MODE_PRIVATE);
            lockerLogging = sp.getBoolean(SP_LOG_SERVICE_LOCKER_LOGGING, false);
        }
        return lockerLogging;
    }

    /**
     * The cache is updated before the synchronous commit, so getters in this process see the new
     * value even if the commit fails.
     */
    public static void setLockerLogging(Context context, boolean logging) {
        lockerLogging = logging;
        SharedPreferences sp = context.getSharedPreferences(LogService.class.getSimpleName(), MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putBoolean(SP_LOG_SERVICE_LOCKER_LOGGING, lockerLogging);
        e.commit();
    }
    
    /**
     * Same lazy read as getLockerLogging, for the counters switch.
     */
    public static boolean getCountersLogging(Context context) {
        if (countersLogging == null) {
            SharedPreferences sp = context.getSharedPreferences(LogService.class.getSimpleName(), MODE_PRIVATE);
            countersLogging = sp.getBoolean(SP_LOG_SERVICE_COUNTERS_LOGGING, false);
        }
        return countersLogging;
    }

    /**
     * Same cache-then-commit order as setLockerLogging.
     */
    public static void setCountersLogging(Context context, boolean logging) {
        countersLogging = logging;
        SharedPreferences sp = context.getSharedPreferences(LogService.class.getSimpleName(), MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putBoolean(SP_LOG_SERVICE_COUNTERS_LOGGING, countersLogging);
        e.commit();
    }
    
    /**
     * Same lazy read as getLockerLogging, for the levels switch.
     */
    public static boolean getLevelsLogging(Context context) {
        if (levelsLogging == null) {
            SharedPreferences sp = context.getSharedPreferences(LogService.class.getSimpleName(), MODE_PRIVATE);
            levelsLogging = sp.getBoolean(SP_LOG_SERVICE_LEVELS_LOGGING, false);
        }
        return levelsLogging;
    }

    /**
     * Same cache-then-commit order as setLockerLogging.
     */
    public static void setLevelsLogging(Context context, boolean logging) {
        levelsLogging = logging;
        SharedPreferences sp = context.getSharedPreferences(LogService.class.getSimpleName(), MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putBoolean(SP_LOG_SERVICE_LEVELS_LOGGING, levelsLogging);
        e.commit();
    }

    /**
     * Per-instance guard for initDb; a new instance starts false and opens the database again.
     */
    private Boolean inited = false;

    public LogService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(LOG_TAG, "onCreate");
        if (instance == null) {
            instance = this;
        }

        SharedPreferences sp = getSharedPreferences(LogService.class.getSimpleName(), MODE_PRIVATE);
        // A missing key yields 1, so the very first run writes session 1 and stores 2.
        sessionNum = sp.getLong(SP_LOG_SERVICE_SESSION, 1);
        SharedPreferences.Editor e = sp.edit();
        e.putLong(SP_LOG_SERVICE_SESSION, sessionNum + 1);
        // commit writes synchronously, so the next creation reads the incremented number even if
        // the process dies soon after.
        e.commit();

        sendUrl = sp.getString(SP_LOG_SERVICE_SEND_URL, null);

        // The database must be open before the Handler exists, because the first posted message
        // starts a drain that writes to it.
        initDb("onCreate call");

        // Created once per process; the no-argument Handler binds to the looper of the thread
        // running onCreate, which for a service is the main thread.
        if (handler == null) {
            handler = new Handler() {
                // Runs on the main thread, so the database work is handed to a new thread and the
                // looper is not blocked.
                public void handleMessage(Message msg) {
                    Runnable rn = new Runnable() {
                        @Override
                        public void run() {
                            // Drain threads may overlap when several messages arrive, and this
                            // lock keeps their read-then-update steps on the same rows from
                            // interleaving.
                            synchronized (db) {
                                // Each queue is read until empty, including records that other
                                // threads add while the loop is running.
                                while (lockerData.size() > 0) {
                                    LockerData ld = lockerData.poll();
                                    addLockerDataToDb(ld);
                                }

                                // Increments are summed per placeId so each place costs one read
                                // and one write. Example: place 3 queued +1, +1, -1 becomes the
                                // single entry 3 → 1.
                                HashMap<Integer, Integer> counterBuffer = new HashMap<Integer, Integer>();
                                while (counterData.size() > 0) {
                                    CounterData cd = counterData.poll();
                                    Integer counter = counterBuffer.get(cd.placeId);
                                    if (counter == null) {
                                        counter = 0;
                                    }
                                    counterBuffer.put(cd.placeId, counter + cd.counterIncrement);
                                }

                                // One object is reused for every entry; addCounterDataToDb only
                                // reads its fields, so nothing keeps a reference to it.
                                CounterData counterFromBuffer = new CounterData();
                                for (HashMap.Entry<Integer, Integer> entry : counterBuffer.entrySet()) {
                                    counterFromBuffer.placeId = entry.getKey();
                                    counterFromBuffer.counterIncrement = entry.getValue();
                                    // A net change of zero writes nothing; a place queued with +1
                                    // then -1 gets no row.
                                    if (counterFromBuffer.counterIncrement != 0) {
                                        addCounterDataToDb(counterFromBuffer);
                                    }
                                }

                                while (levelData.size() > 0) {
                                    LevelData ld = levelData.poll();
                                    addLevelDataToDb(ld);
                                }

                                while (messageData.size() > 0) {
                                    MessageData md = messageData.poll();
                                    addMessageDataToDb(md);
                                }
                            }
                        }
                    };

                    // Every handled message starts its own thread; the database lock orders them.
                    new Thread(rn).start();

                }
            };

        }

    }

    private static class LockersIds {
    }

    /**
     * One lock or unlock event for a locker at a place; lock true adds one and false subtracts
     * one.
     */
    private static class LockerData {
        int placeId;
        int lockerId;
        boolean lock;
    }

    /**
     * Unbounded queue, filled from any thread by addLockerCall and emptied only by the drain
     * thread.
     */
    private static LinkedBlockingQueue<LockerData> lockerData = new LinkedBlockingQueue<LockerData>();

    /**
     * Changes the target for the next sendReport at once and also persists it for later creations.
     */
    public static void saveLogsUrl(String sendUrl, Context context) {
        LogService.sendUrl = sendUrl;
        SharedPreferences sp = context.getSharedPreferences(LogService.class.getSimpleName(), MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putString(SP_LOG_SERVICE_SEND_URL, sendUrl);
        e.commit();
    }

    /**
     * This method synchronizes on the service instance. The inited flag makes it run once per
     * instance, so the repeated calls from onCreate, sendReport and its thread only reopen the
     * database the first time.
     */
    private synchronized void initDb(String caller) {
        Log.i(LOG_TAG, "initDb call from " + caller);
        Log.i(LOG_TAG, "     in sync inited = " + inited + " place = " + caller);
        if (inited) {
            return;
        }

        // The database lies in this package's private databases folder, which getDatabasePath makes.
        db = SQLiteDatabase.openOrCreateDatabase(getDatabasePath("logs.db"), null);
        Log.i(LOG_TAG, "     opened DB " + db + " place = " + caller);

        // No table declares a primary key, so rows are addressed through SQLite's implicit _rowid_
        // by the update and ordering code below.
        db.execSQL("CREATE TABLE IF NOT EXISTS messages (orderId INTEGER, sessionId INTEGER, mess)");
        db.execSQL("CREATE TABLE IF NOT EXISTS lockers (sessionId INTEGER, placeId INTEGER, lockerId INTEGER, counter INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS counters (sessionId INTEGER, placeId INTEGER, counter INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS levels (sessionId INTEGER, level1 INTEGER, level2 INTEGER, level3 INTEGER, level4 INTEGER)");

        // Set only after every table exists; if a statement throws, the flag stays false and the
        // next call tries again.
        inited = true;
        Log.i(LOG_TAG, "     inited set to true place = " + caller);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the app's task logs the previous session's open lockers and counters, then
        // deletes stored rows.
        Log.i(LOG_TAG, "Service: onTaskRemoved");
        clearDb();
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Deletes lockers, counters and levels rows of this session and all earlier ones; the messages
     * table is left untouched.
     */
    private void clearDb() {
        Log.i(LOG_TAG, "Clear DB data");
        // Ensures the database is open before the log queries and deletes run on this thread.
        initDb("from claerDb");
        showLockersWrongData();
        showCountersWrongData();
        // sessionId values are longs concatenated straight into the SQL, so no arguments array is
        // needed.
        db.delete("lockers", "sessionId <= " + sessionNum, null);
        db.delete("counters", "sessionId <= " + sessionNum, null);
        db.delete("levels", "sessionId <= " + sessionNum, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intent is null when the system restarts the service after its process was killed.
        if (intent == null) {
            Log.i(LOG_TAG, "onStartCommand intent NULL" + " flags " + flags + " startId " + startId);
        }
        else {
            Log.i(LOG_TAG, "onStartCommand intent " + intent.toString() + " flags " + flags + " startId " + startId);
        }
        int ret = super.onStartCommand(intent, flags, startId);

        // Every start command sends a fresh report of session sessionNum - 1, so repeated starts
        // within one session read the same rows again.
        sendReport();
        return ret;
    }

    /**
     * Creates a channel with the fixed id "channelid" named after the app; its importance is set
     * to HIGH, then lowered to NONE before registration.
     */
    private String createNotificationChannel(NotificationManager notificationManager) {
        String NOTIFICATION_CHANNEL_ID = "channelid";
        String channelName = getResources().getString(R.string.app_name);
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
        chan.setImportance(NotificationManager.IMPORTANCE_NONE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        notificationManager.createNotificationChannel(chan);
        return NOTIFICATION_CHANNEL_ID;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(LOG_TAG, "onDestroy");
    }


    @Override
    public IBinder onBind(Intent intent) {
        Log.i(LOG_TAG, "onBind");
        // A plain Binder with no interface, so bound clients get no methods to call.
        return new Binder();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Log.i(LOG_TAG, "onRebind");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(LOG_TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    void sendReport() {
        // initDb is synchronized and guarded by inited, so the call inside the thread is a no-op
        // once this one has opened the database.
        initDb("sendReport TOP call");
        new Thread(new Runnable() {
            public void run() {
                initDb("sendReport FIRST Runnable");
                // Every section that has rows is appended followed by a comma, and the closing
                // "e":1 member always follows, so no trailing comma is left. Example: lockers and
                // levels present, counters empty, messages present gives
                // {"lockers":[…],"levels":[…],"messages":[…],"e":1}.
                StringBuilder json = new StringBuilder();
                json.append("{");
                boolean hasData = false;
                boolean hasCommaOfData = false;
                boolean hasWrongData = false;

                // hasData turns true if any of the three sections was added; the two other flags
                // are cleared after each section so they describe only that section.
                if (getLockersWrongData(json)) {
                    hasWrongData = true;
                    hasCommaOfData = true;
                    json.append(",");
                }
                hasData = hasData || hasWrongData;
                if (hasCommaOfData) {
                    hasCommaOfData = false;
                    hasWrongData = false;
                }

                if (getCountersWrongData(json)) {
                    hasWrongData = true;
                    hasCommaOfData = true;
                    json.append(",");
                }
                hasData = hasData || hasWrongData;
                if (hasCommaOfData) {
                    hasCommaOfData = false;
                    hasWrongData = false;
                }

                // getLevelsWrongData also deletes closed level rows before it reports, so this
                // step changes the database as well as the JSON.
                if (getLevelsWrongData(json)) {
                    hasWrongData = true;
                    hasCommaOfData = true;
                    json.append(",");
                }
                hasData = hasData || hasWrongData;
                if (hasCommaOfData) {
                    hasCommaOfData = false;
                    hasWrongData = false;
                }

                // Messages are included only when a lockers, counters or levels section exists;
                // otherwise the builder holds just "{" and nothing is posted.
                if (hasData) {
                    if (getMessagesData(json)) {
                        json.append(",");
                    }
                    json.append("\"e\":1}");
                }

                // Both a saved URL and at least one data section are needed before a connection is
                // opened.
                if (sendUrl != null && hasData) {
                    try {
                        URL url = new URL(sendUrl);
                        HttpURLConnection con = (HttpURLConnection)url.openConnection();
                        con.setRequestMethod("POST");
                        con.setRequestProperty("Content-Type", "application/json; utf-8");
                        con.setDoOutput(true);

                        String jsonSt = json.toString();
                        // Newlines and tabs anywhere in the body become spaces, which also covers
                        // tabs left inside message text.
                        jsonSt = jsonSt.replaceAll("[\n\t]", " ");
                        OutputStream os = con.getOutputStream();
                        byte[] _input = jsonSt.getBytes("utf-8");
                        os.write(_input, 0, _input.length);
                        os.close();

                        // The response is read in full and then dropped; for an error status
                        // HttpURLConnection throws IOException here, which the catches below log.
                        BufferedReader br = new BufferedReader(
                                new InputStreamReader(con.getInputStream(), "utf-8"));
                        StringBuilder response = new StringBuilder();
                        String responseLine = null;
                        while ((responseLine = br.readLine()) != null) {
                            response.append(responseLine.trim());
                        }
                        br.close();
                        con.disconnect();
                    }
                    catch (ProtocolException pe) {
                        Log.e(LOG_TAG, "SEND LOGS CATCH ProtocolException!!!");
                    }
                    catch (MalformedURLException me) {
                        Log.e(LOG_TAG, "SEND LOGS CATCH MalformedURLException!!!");
                    }
                    catch (IOException ie) {
                        Log.e(LOG_TAG, "SEND LOGS CATCH IOException!!!");
                    }
                    catch (Exception e) {
                        Log.e(LOG_TAG, "SEND LOGS CATCH UNKNOWN Exception!!!");
                    }

                }

            }
        }).start();
    }


    private static class CountersIds {
    }
    /**
     * One counter increment for a place, either positive or negative.
     */
    private static class CounterData {
        int placeId;
        int counterIncrement;
    }

    /**
     * Unbounded queue filled by counterChange; the drain thread sums its records per place before
     * writing.
     */
    private static LinkedBlockingQueue<CounterData> counterData = new LinkedBlockingQueue<CounterData>();


    /**
     * Null until the first onCreate; producers then skip the post, and their records wait in the
     * queues.
     */
    static Handler handler;

    /**
     * Restarts at 0 in each process and orders messages by arrival; getMessagesData sorts on it.
     */
    private static Integer orderId = 0;

    private static class MessageData {
        int index;
        String message;
    }

    private static LinkedBlockingQueue<MessageData> messageData = new LinkedBlockingQueue<MessageData>();


    public static void addMessage(String message, Context context) {
        int index;
        synchronized (LogService.class) {
            // The class lock makes the read and increment of the boxed Integer one step, so
            // concurrent callers get distinct indexes.
            index = orderId++;
        }

        MessageData md = new MessageData();
        md.index = index;
        md.message = message;
        try {
            // put on an unbounded LinkedBlockingQueue does not wait for space; if the thread is
            // interrupted, the record is dropped silently.
            messageData.put(md);
        } catch (InterruptedException e) {

        }

        // Checking hasMessages keeps posts from piling up, because one drain empties everything
        // queued by the time its thread runs. The check and the send are separate steps, so two
        // posts can still happen; the database lock keeps their drains apart.
        if (handler != null && !handler.hasMessages(1)) {
            handler.sendEmptyMessage(1);
        }
    }

    static Integer callCount = 0;

    /**
     * Queues one event; the drain turns it into +1 or -1 on the row for this place and locker in
     * the current session.
     */
    public static void addLockerCall(int placeId, int lockerId, boolean lock, Context context) {
        LockerData ld = new LockerData();
        ld.placeId = placeId;
        ld.lockerId = lockerId;
        ld.lock = lock;
        try {
            lockerData.put(ld);
        } catch (InterruptedException e) {

        }

        if (handler != null && !handler.hasMessages(1)) {
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * Queues an increment for a place; the drain sums it with other increments for the same place
     * before writing.
     */
    private static void counterChange(int placeId, int counterIncrement) {
        CounterData cd = new CounterData();
        cd.placeId = placeId;
        cd.counterIncrement = counterIncrement;
        try {
            counterData.put(cd);
        } catch (InterruptedException e) {

        }

        if (handler != null && !handler.hasMessages(1)) {
            handler.sendEmptyMessage(1);
        }

    }

    /**
     * Read-then-write on the counters row for this session and place, run under the database lock
     * by the drain thread. Example: a stored counter of 2 with an increment of -1 becomes 1; with
     * no row, the increment itself, even a negative one, becomes the first value.
     */
    private static void addCounterDataToDb(CounterData counterData) {
        int count;

        int _rowid_ = -1;
        int counter = -1;
        // callCount is boxed and replaced on each increment.
        synchronized (callCount) {
            callCount++;
        }

        Cursor c = db.rawQuery(
                "SELECT _rowid_, counter FROM counters WHERE sessionId = " + sessionNum +
                        " AND placeId = " + counterData.placeId, null);
        count = c.getCount();

        // Only the first row is read; when more than one exists, the else branch below only logs.
        if (count > 0) {
            c.moveToNext();
            _rowid_ = c.getInt(0);
            counter = c.getInt(1);
        }

        if (count == 0) {
            ContentValues values = new ContentValues();
            values.put("sessionId", sessionNum);
            values.put("placeId", counterData.placeId);
            values.put("counter", counterData.counterIncrement);
            db.insert("counters", null, values);
        }
        else if (count == 1) {
            ContentValues values = new ContentValues();
            values.put("counter", counter + counterData.counterIncrement);
            // The update targets the row read above through its _rowid_, so exactly one row should
            // change.
            int affectedRows = db.update("counters", values, "_rowid_ = " + _rowid_, null);
            if (affectedRows != 1) {
                Log.e(LOG_TAG, "Counter update error. Affected row count must be 1, not " + affectedRows);
            }
        }
        else {
            Log.e(LOG_TAG, "Counter record count must be 0 or 1!!! Has " + count + " placeId " + counterData.placeId);
        }

        c.close();
    }

    /**
     * Stores one message under the current session with its arrival index.
     */
    private static void addMessageDataToDb(MessageData messageData) {
        ContentValues values = new ContentValues();
        values.put("mess", messageData.message);
        values.put("sessionId", sessionNum);
        values.put("orderId", messageData.index);
        db.insert("messages", null, values);
    }

    /**
     * Logs, one line each, the previous session's level rows whose four levels are all
     * non-negative, which excludes every close record.
     */
    private void showLevelsWrongData() {
        int line = 1;
        int level1;
        int level2;
        int level3;
        int level4;
        int _sessionId;
        Cursor c;

        c = db.rawQuery(
                "SELECT level1, level2, level3, level4, sessionId " +
                        " FROM levels WHERE sessionId = " + (sessionNum - 1) +
                        " AND " +
                        "(" +
                        "        level1 >= 0" +
                        "     AND level2 >= 0" +
                        "     AND level3 >= 0" +
                        "     AND level4 >= 0 " +
                        ") ORDER BY _rowid_"
                , null);

        Log.i(LOG_TAG, "LEVELS DATA BEGIN ==========================================");
        while (c.moveToNext()) {
            level1 = c.getInt(0);
            level2 = c.getInt(1);
            level3 = c.getInt(2);
            level4 = c.getInt(3);
            _sessionId = c.getInt(4);
            Log.i(LOG_TAG, "        levels line " + (line++)
                    + " sessionId " + _sessionId
                    + " l1 " + level1
                    + " l2 " + level2
                    + " l3 " + level3
                    + " l4 " + level4
            );
        }
        Log.i(LOG_TAG, "LEVELS DATA END   ==========================================");
    }


    /**
     * Prunes closed level records of the previous session, then appends the rows still open as a
     * "levels" array. Only the first tier that has close records runs its deletes, and deletes
     * match on a single column. Example: rows (5,7,1,2) and (5,7,-1,-1) have no level1 or level2
     * close, so the level3 tier takes level2 7 and deletes both rows.
     */
    private boolean getLevelsWrongData(StringBuilder json) {
        int level1;
        int level2;
        int level3;
        int level4;
        Cursor c;

        c = db.rawQuery(
                "SELECT level1 FROM levels WHERE sessionId = " + (sessionNum - 1) +
                        " AND " +
                        "level1 = -1 ORDER BY _rowid_"
                , null);

        // unless a top level close was recorded, delete the level records
        // that were closed on a lower level
        if (c.getCount() > 0) {
            // A top-level close leaves every row in place, so all open rows of that session are
            // reported.
            c.close();
        }
        else {
            c.close();

            c = db.rawQuery(
                    "SELECT level1 FROM levels WHERE sessionId = " + (sessionNum - 1) +
                            " AND " +
                            "level2 = -1 ORDER BY _rowid_"
                    , null);

            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    int _l1 = c.getInt(0);
                    // Deletes every row with this level1 in the previous and older sessions,
                    // including the close record itself.
                    db.delete("levels", "sessionId <= " + (sessionNum - 1) + " AND level1 = " + _l1, null);
                }
                c.close();
            }
            else {
                c.close();

                c = db.rawQuery(
                        "SELECT level2 FROM levels WHERE sessionId = " + (sessionNum - 1) +
                                " AND " +
                                "level3 = -1 ORDER BY _rowid_"
                        , null);

                if (c.getCount() > 0) {
                    while (c.moveToNext()) {
                        int _l2 = c.getInt(0);
                        // Matches on level2 alone, so rows under other level1 values that share
                        // this level2 are deleted too.
                        db.delete("levels", "sessionId <= " + (sessionNum - 1) + " AND level2 = " + _l2, null);
                    }
                    c.close();
                }
                else {
                    c.close();

                    c = db.rawQuery(
                            "SELECT level3 FROM levels WHERE sessionId = " + (sessionNum - 1) +
                                    " AND " +
                                    "level4 = -1 ORDER BY _rowid_"
                            , null);

                    if (c.getCount() > 0) {
                        while (c.moveToNext()) {
                            int _l3 = c.getInt(0);
                            // Matches on level3 alone, as in the tier above.
                            db.delete("levels", "sessionId <= " + (sessionNum - 1) + " AND level3 = " + _l3, null);
                        }
                    }

                    c.close();
                }

            }

        }


        // Same filter as showLevelsWrongData: close records always hold -1 in level4, so only open
        // records are reported.
        c = db.rawQuery(
                "SELECT level1, level2, level3, level4 " +
                " FROM levels WHERE sessionId = " + (sessionNum - 1) +
                " AND " +
                "(" +
                "        level1 >= 0" +
                "     AND level2 >= 0" +
                "     AND level3 >= 0" +
                "     AND level4 >= 0 " +
                ") ORDER BY _rowid_"
                , null);

        if (c.getCount() > 0) {
            // Each row becomes {"l1":…,"l2":…,"l3":…,"l4":…}; the comma goes before every row
            // except the first.
            json.append("\"levels\": [");
            int line = 1;
            while (c.moveToNext()) {
                if (line > 1) {
                    json.append(",");
                }
                level1 = c.getInt(0);
                level2 = c.getInt(1);
                level3 = c.getInt(2);
                level4 = c.getInt(3);
                json.append("{\"l1\":" + level1 + "," +
                        "\"l2\":" + level2 + "," +
                        "\"l3\":" + level3 + "," +
                        "\"l4\":" + level4 + "}"
                );
                line++;
            }
            json.append("]");
            c.close();
            return true;
        }
        else {
            c.close();
            return false;
        }

    }

    /**
     * Four nested level ids; in close records, -1 marks levels from the closed one downward.
     */
    private static class LevelData {
        int level1;
        int level2;
        int level3;
        int level4;
    }

    private static LinkedBlockingQueue<LevelData> levelData = new LinkedBlockingQueue<LevelData>();



    /**
     * Records an open path of four levels; only rows with all four values at 0 or above are
     * reported later.
     */
    public static void level(int l1, int l2, int l3, int l4) {
        LevelData ld = new LevelData();
        ld.level1 = l1;
        ld.level2 = l2;
        ld.level3 = l3;
        ld.level4 = l4;
        try {
            levelData.put(ld);
        } catch (InterruptedException e) {

        }

        if (handler != null && !handler.hasMessages(1)) {
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * A 0 argument becomes -1, and level4 is always -1. Example: (5,0,0) stores (5,-1,-1,-1),
     * closing level 5 at the second tier; (0,0,0) stores all -1, a top-level close.
     */
    public static void levelClose(int l1, int l2, int l3) {
        LevelData ld = new LevelData();
        ld.level1 = l1 == 0 ? -1: l1;
        ld.level2 = l2 == 0 ? -1: l2;
        ld.level3 = l3 == 0 ? -1: l3;
        ld.level4 = -1;
        try {
            levelData.put(ld);
        } catch (InterruptedException e) {

        }

        if (handler != null && !handler.hasMessages(1)) {
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * Appends a row to the levels table; the pruning in getLevelsWrongData matches close records
     * against earlier rows with the same values.
     */
    private static void addLevelDataToDb(LevelData levelData) {
        ContentValues values = new ContentValues();
        values.put("sessionId", sessionNum);
        values.put("level1", levelData.level1);
        values.put("level2", levelData.level2);
        values.put("level3", levelData.level3);
        values.put("level4", levelData.level4);
        db.insert("levels", null, values);
    }

    /**
     * Appends up to 400 messages of the previous session, newest first because they are sorted by
     * orderId descending, as {"m": "…"} objects.
     */
    private boolean getMessagesData(StringBuilder json) {
        int count;
        String message;

        Cursor c = db.rawQuery("SELECT orderId, mess FROM messages WHERE sessionId = " + (sessionNum - 1) +
                " ORDER BY orderId DESC LIMIT 400", null);
        count = c.getCount();
        if (count > 0) {
            json.append("\"messages\": [");
            int line = 1;
            while (c.moveToNext()) {

                if (line > 1) {
                    json.append(",");
                }
                message = c.getString(1);
                // Backslashes are escaped, double quotes become single quotes and line breaks
                // become spaces, so the text can sit inside a JSON string literal.
                message = message.replace("\\", "\\\\");
                message = message.replaceAll("\"", "'");
                // Tabs stay here; sendReport turns them into spaces across the whole body just
                // before posting.
                message = message.replaceAll("[\r\n]", " ");

                json.append("{\"m\": \"" + message + "\"}");
                line++;
            }
            json.append("]");
            c.close();
            return true;
        }
        else {
            c.close();
            return false;
        }
    }

    /**
     * Logs every message of the previous session, newest first and with no limit.
     */
    private void showMessagesData() {
        String message;
        int order;

        Cursor c = db.rawQuery("SELECT orderId, mess FROM messages WHERE sessionId = " + (sessionNum - 1) +
                " ORDER BY orderId DESC", null);
        int line = 1;
        while (c.moveToNext()) {
            order = c.getInt(0);
            message = c.getString(1);
            Log.i(LOG_TAG, "        messages line " + (line++) + " order " +
                    "  " + order + " message " + message);
        }
        c.close();
    }

    /**
     * Appends the previous session's places with a positive total, ordered by placeId, as
     * {"p":…,"c":…}. SELECT * returns sessionId, placeId and counter in that order, so placeId and
     * counter sit at indexes 1 and 2.
     */
    private boolean getCountersWrongData(StringBuilder json) {
        int placeId;
        int counter;
        int count;

        Cursor c = db.rawQuery("SELECT * FROM counters WHERE sessionId = " + (sessionNum - 1) +
                " AND counter > 0 ORDER BY placeId ASC", null);
        count = c.getCount();
        if (count > 0) {
            json.append("\"counters\": [");
            int line = 1;
            while (c.moveToNext()) {
                if (line > 1) {
                    json.append(",");
                }
                placeId = c.getInt(1);
                counter = c.getInt(2);

                json.append("{\"p\":" + placeId + "," +
                        "\"c\":" + counter + "}"
                );
                line++;
            }
            json.append("]");
            c.close();
            return true;
        }
        else {
            c.close();
            return false;
        }
    }

    /**
     * Logs the same rows that getCountersWrongData reports, including the sessionId at index 0.
     */
    private void showCountersWrongData() {
        int placeId;
        int counter;
        int sessionId;

        Cursor c = db.rawQuery("SELECT * FROM counters WHERE sessionId = " + (sessionNum - 1) +
                " AND counter > 0 ORDER BY placeId ASC", null);
        int line = 1;
        while (c.moveToNext()) {
            sessionId = c.getInt(0);
            placeId = c.getInt(1);
            counter = c.getInt(2);

            Log.i(LOG_TAG, "        counters line " + (line++)
                    + " sessionId " + sessionId
                    + " placeId " + placeId
                    + " COUNT " + counter
            );

        }
        c.close();
    }

    /**
     * Read-then-write for one locker in the current session, run under the database lock. Example:
     * lock, lock, unlock leaves counter 1, which the next report lists as more locks than unlocks.
     */
    private static void addLockerDataToDb(LockerData ld) {
        int count;
        int _rowid_ = -1;
        int counter = -1;
        Cursor c = db.rawQuery(
                "SELECT _rowid_, counter FROM lockers WHERE sessionId = " + sessionNum +
                        " AND placeId = " + ld.placeId + " AND lockerId = " + ld.lockerId, null);
        count = c.getCount();
        if (count > 0) {
            c.moveToNext();
            _rowid_ = c.getInt(0);
            counter = c.getInt(1);
        }
        c.close();

        // A first event that is an unlock has no row to change, so it is logged and dropped.
        if (count == 0) {
            if (ld.lock) {
                ContentValues values = new ContentValues();
                values.put("sessionId", sessionNum);
                values.put("placeId", ld.placeId);
                values.put("lockerId", ld.lockerId);
                values.put("counter", 1);
                db.insert("lockers", null, values);
            }
            else {
                Log.e(LOG_TAG, "First Locker record must be LOCK not UNLOCK!!");
            }
        }
        else if (count == 1) {
            ContentValues values = new ContentValues();
            values.put("counter", ld.lock ? counter + 1: counter - 1);
            int affectedRows = db.update("lockers", values, "_rowid_ = " + _rowid_, null);
            if (affectedRows != 1) {
                Log.e(LOG_TAG, "Locker update error. Affected row count must be 1, not " + affectedRows);
            }
        }
        else {
            Log.e(LOG_TAG, "Locker record count must be 0 or 1!!!");
        }
    }


    /**
     * Appends the previous session's lockers whose counter is positive, meaning more locks than
     * unlocks, as {"p":…,"l":…,"c":…}; columns 1 to 3 are placeId, lockerId and counter.
     */
    private boolean getLockersWrongData(StringBuilder json) {
        int placeId;
        int lockerId;
        int counter;
        int count;

        Cursor c = db.rawQuery("SELECT * FROM lockers WHERE sessionId = " + (sessionNum - 1) +
                " AND counter > 0", null);
        count = c.getCount();
        if (count > 0) {
            json.append("\"lockers\": [");
            int line = 1;
            while (c.moveToNext()) {
                if (line > 1) {
                    json.append(",");
                }
                placeId = c.getInt(1);
                lockerId = c.getInt(2);
                counter = c.getInt(3);

                json.append("{\"p\":" + placeId + "," +
                        "\"l\":" + lockerId + "," +
                        "\"c\":" + counter + "}"
                );
                line++;

            }
            json.append("]");
            c.close();
            return true;
        }
        else {
            c.close();
            return false;
        }
    }

    /**
     * Logs the same rows that getLockersWrongData reports, including the sessionId at index 0.
     */
    private void showLockersWrongData() {
        int placeId;
        int lockerId;
        int counter;
        int sessionId;

        Cursor c = db.rawQuery("SELECT * FROM lockers WHERE sessionId = " + (sessionNum - 1) +
                " AND counter > 0", null);
        int line = 1;
        while (c.moveToNext()) {
            sessionId = c.getInt(0);
            placeId = c.getInt(1);
            lockerId = c.getInt(2);
            counter = c.getInt(3);

            Log.i(LOG_TAG, "        lockers line " + (line++)
                    + " sessionId " + sessionId
                    + " placeId " + placeId
                    + " lockerId " + lockerId
                    + " COUNT " + counter
            );

        }
        c.close();
    }

}
