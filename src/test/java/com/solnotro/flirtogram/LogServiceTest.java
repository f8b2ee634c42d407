/*
 * Tests LogService's SQLite session log and the upload of a finished session as a JSON POST, using
 * a local HttpServer that queues each request. start() mimics Android starting the service: each
 * start opens a new session and reports the previous one on a new thread, which start() waits for.
 * Log calls are written through work posted to the main looper and land asynchronously, so drain()
 * writes a marker message and polls until it is stored. Rows are read through the service's
 * private db field. The tests cover which rows are written, when a report is sent, how zero sums,
 * unlocks and level closes are pruned, and how task removal clears the tables.
 */
package com.solnotro.flirtogram;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LogServiceTest {
    private Context app;
    private HttpServer server;
    /**
     * A blocking queue because the server handler runs on a server thread; poll() returns null
     * when no report arrived.
     */
    private final BlockingQueue<String> reports = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        Statics.reset();
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which is then read back for the saved URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/logs", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            reports.add(exchange.getRequestMethod() + " " + body.toString(StandardCharsets.UTF_8));
            // A length of -1 tells HttpServer to send no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // Points the service's reports at this server for the whole test.
        LogService.saveLogsUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/logs", app);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Android starts the service: a new session begins, and the previous one is reported on a
     * thread of the service's own, which is waited for.
     */
    private LogService start() throws InterruptedException {
        // Threads are snapshotted before the start so that only threads created by the start are
        // joined. Unnamed Java threads get default names beginning with "Thread-".
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        LogService service = Robolectric.buildService(LogService.class).create().startCommand(0, 1).get();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                // Each new thread gets up to 5 seconds; a report thread still running after that
                // leaves the queue empty for the test's poll.
                thread.join(5000);
            }
        }
        return service;
    }

    /** The native side's counter call, which JNI reaches though it is private. */
    private static void counterChange(int placeId, int increment) throws Exception {
        // Reflection reaches the private method, as the native side would.
        Method m = LogService.class.getDeclaredMethod("counterChange", int.class, int.class);
        m.setAccessible(true);
        m.invoke(null, placeId, increment);
    }

    private static SQLiteDatabase db() throws Exception {
        return (SQLiteDatabase) Statics.field(LogService.class, "db").get(null);
    }

    private static String rows(String query) throws Exception {
        StringBuilder out = new StringBuilder();
        try (Cursor c = db().rawQuery(query, null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Each row becomes one parenthesised group, for example the row 1,3,2 becomes
                    // "(1,3,2)". Rows are joined without a separator, and an empty result gives
                    // "".
                    out.append(i == 0 ? "(" : ",").append(c.getString(i));
                }
                out.append(")");
            }
        }
        return out.toString();
    }

    /** Lets the handler drain the queues; messages go last, so a marker message shows the end. */
    private void drain(String marker) throws Exception {
        LogService.addMessage(marker, app);
        // Idling runs the work posted to the main looper. The loop then polls every 10 ms for up
        // to 5 seconds until the marker row exists.
        shadowOf(Looper.getMainLooper()).idle();
        long deadline = System.currentTimeMillis() + 5000;
        // The marker is spliced into the SQL text, so it must not contain a single quote.
        while (rows("SELECT mess FROM messages WHERE mess = '" + marker + "'").isEmpty()) {
            assertTrue("drain timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    @Test
    public void logCallsLandInTheSessionsRows() throws Exception {
        start();
        LogService.addMessage("hello", app);
        LogService.addLockerCall(1, 2, true, app);
        counterChange(3, 2);
        LogService.level(1, 2, 3, 4);
        LogService.levelClose(1, 2, 0);
        drain("end");
        // Every row starts with session id 1, the first session after the reset.
        assertEquals("(1,1,2,1)", rows("SELECT * FROM lockers"));
        assertEquals("(1,3,2)", rows("SELECT * FROM counters"));
        // levelClose(1, 2, 0) adds a row with the two unclosed levels stored as -1.
        assertEquals("(1,1,2,3,4)(1,1,2,-1,-1)", rows("SELECT * FROM levels ORDER BY _rowid_"));
        // Messages are ordered by orderId, so the marker written by drain comes last.
        assertEquals("(1,hello)(1,end)", rows("SELECT sessionId, mess FROM messages ORDER BY orderId"));
    }

    @Test
    public void previousSessionIsReportedOnTheNextStart() throws Exception {
        start();
        LogService.addLockerCall(7, 8, true, app);
        counterChange(3, 2);
        LogService.level(1, 2, 3, 4);
        // The report turns double quotes into single quotes and the newline into a space, and
        // lists the messages newest first.
        LogService.addMessage("say \"hi\"\nbye", app);
        drain("end");
        start();
        assertEquals("POST {\"lockers\": [{\"p\":7,\"l\":8,\"c\":1}],\"counters\": [{\"p\":3,\"c\":2}],"
                        + "\"levels\": [{\"l1\":1,\"l2\":2,\"l3\":3,\"l4\":4}],"
                        + "\"messages\": [{\"m\": \"end\"},{\"m\": \"say 'hi' bye\"}],\"e\":1}",
                reports.poll());

        // The second session logged only a message: nothing to report.
        drain("only a message");
        start();
        // A session that logged only messages sends no POST, so the queue stays empty.
        assertNull(reports.poll());

        // Counters but no messages: the closing field follows the counters.
        counterChange(4, 1);
        drain("removed");
        // Deleting the messages leaves only counters, so the report closes with "e" straight after
        // them.
        db().delete("messages", null, null);
        start();
        assertEquals("POST {\"counters\": [{\"p\":4,\"c\":1}],\"e\":1}", reports.poll());
    }

    @Test
    public void writeRulesDropZeroSumsAndUnlocksBeforeLocks() throws Exception {
        start();
        counterChange(5, 1);
        // The two calls for place 5 sum to 0, so no row is kept, while place 6 keeps its -1.
        counterChange(5, -1);
        counterChange(6, -1);
        LogService.addLockerCall(1, 1, false, app);
        LogService.addLockerCall(2, 1, true, app);
        LogService.addLockerCall(2, 1, true, app);
        // Place 1's lone unlock leaves nothing, and place 2's two locks and one unlock leave a
        // single row with a count of 1.
        LogService.addLockerCall(2, 1, false, app);
        drain("end");
        assertEquals("(1,6,-1)", rows("SELECT * FROM counters"));
        assertEquals("(1,2,1,1)", rows("SELECT * FROM lockers"));
    }

    @Test
    public void aLowerLevelClosePrunesItsBranchFromTheReport() throws Exception {
        start();
        LogService.level(1, 2, 3, 4);
        LogService.level(1, 5, 6, 7);
        LogService.level(2, 3, 4, 5);
        // Closing level 1 with zeros drops both l1=1 rows from the report, leaving only the l1=2
        // branch.
        LogService.levelClose(1, 0, 0);
        drain("end");
        start();
        String report = reports.poll();
        assertTrue(report, report.startsWith("POST {\"levels\": [{\"l1\":2,\"l2\":3,\"l3\":4,\"l4\":5}],"));
    }

    @Test
    public void taskRemovalClearsTheRows() throws Exception {
        LogService service = start();
        LogService.addLockerCall(1, 1, true, app);
        counterChange(2, 1);
        LogService.level(1, 2, 3, 4);
        drain("end");
        service.onTaskRemoved(null);
        // Concatenating the three results checks that all of them are empty at once.
        assertEquals("", rows("SELECT * FROM lockers") + rows("SELECT * FROM counters") + rows("SELECT * FROM levels"));
    }
}
