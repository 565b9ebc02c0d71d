/*
 * Tests CrashReportUploadService against a local HTTP server. Crash files are written into the
 * app's Documents/crashes directory, and the destination URL is stored in the package-named
 * preferences. The service is started with triggerSelf or a connectivity broadcast. settle then
 * runs the main looper and waits for the upload thread, after which each test checks which request
 * bodies the server got and which files remain. Each file's body is its own name, so received
 * bodies map back to files.
 */
package com.vallalix.android.pgcommon;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CrashReportUploadServiceTest {

    /**
     * Synchronized because the server's handler thread appends while the test thread reads.
     */
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Volatile so a status set on the test thread is seen by the handler thread; 200 unless a test
     * changes it.
     */
    private volatile int status = 200;
    private HttpServer server;
    private Context context;
    private File crashes;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which saveDestinationUrl reads back through
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/crashes", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        context = RuntimeEnvironment.getApplication();
        // Static library code finds its context through ContextHolder, so it gets the Robolectric
        // application here.
        ContextHolder.setContext(context);
        crashes = new File(context.getFilesDir(), "Documents/crashes");
        crashes.mkdirs();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private File crashFile(String name) throws IOException {
        File file = new File(crashes, name);
        Files.write(file.toPath(), name.getBytes(UTF_8));
        return file;
    }

    private void saveDestinationUrl() {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/crashes";
        // Saves the URL under CrashReporterDestinationURL; the third test shows that without it
        // nothing is sent.
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("CrashReporterDestinationURL", url).commit();
    }

    /**
     * Detects a running upload by thread name, since the test has no handle on the service's
     * thread.
     */
    private static boolean uploading() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("uploadCrashFileThread")) {
                return true;
            }
        }
        return false;
    }

    /** Delivers broadcasts and waits for uploads until neither is left. */
    private void settle() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // An upload thread posts its next trigger before it ends, so it is checked first.
        for (int i = 0; i < 1000 && (uploading() || !looper.isIdle()); i++) {
            looper.idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void triggerUploadsEachCrashFileInTurnAndDeletesIt() throws Exception {
        File first = crashFile("Crash_1.txt");
        File second = crashFile("Crash_2.txt");
        File other = crashFile("notes.txt");
        saveDestinationUrl();

        CrashReportUploadService.triggerSelf();
        settle();

        // Compared as a set because upload order is not fixed; the size check then rules out
        // duplicates, and notes.txt is neither sent nor deleted.
        assertEquals(new HashSet<>(List.of("Crash_1.txt", "Crash_2.txt")), new HashSet<>(received));
        assertEquals(2, received.size());
        assertFalse(first.exists());
        assertFalse(second.exists());
        assertTrue(other.exists());
    }

    @Test
    public void failingFileIsTriedThreeTimesThenLeft() throws Exception {
        File file = crashFile("Crash_500.txt");
        saveDestinationUrl();
        status = 500;

        // Four triggers but three requests: the file is tried three times, the fourth trigger
        // sends nothing, and the file stays.
        for (int i = 0; i < 4; i++) {
            CrashReportUploadService.triggerSelf();
            settle();
        }

        assertEquals(3, received.size());
        assertTrue(file.exists());
    }

    @Test
    public void nothingSentWithoutUrlOrConnectivity() throws Exception {
        File file = crashFile("Crash_1.txt");
        // No URL is saved yet, so this trigger sends nothing.
        CrashReportUploadService.triggerSelf();
        settle();

        saveDestinationUrl();
        Intent connectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // A broadcast flagged with no connectivity also sends nothing, even though the URL is now
        // saved.
        context.sendBroadcast(new Intent(connectivity).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        settle();
        assertTrue(received.isEmpty());

        context.sendBroadcast(connectivity);
        settle();
        assertEquals(1, received.size());
        assertFalse(file.exists());
    }
}
