/*
 * Drives MainActivity under Robolectric through its startup paths: a notification list in the
 * intent, a photobook or event to show, a photobook left pending in shared preferences, link
 * routing in the WebView, and a version check after a long pause. Each test builds the activity
 * with start(), which also idles the main looper, so dialogs and page loads are in place before
 * assertions. Dialog helpers read the latest shown AlertDialog and press its buttons. AsyncTasks
 * run on the calling thread, and the backend is stopped after every test.
 */
package it.fenmero.fenmero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.TextView;

import it.fenmero.backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private final File files = app.getFilesDir();

    @Before
    public void runTasksInline() {
        // Makes every AsyncTask run synchronously on the caller, so background work has finished
        // by the time the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopBackend() {
        // Runs after each test; only the version test starts the backend.
        Backend.stop();
    }

    private Intent main() {
        return new Intent(app, MainActivity.class);
    }

    private MainActivity start(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Lets posted work such as dialog display and WebView loads run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private MainActivity startWithNotification(String link, String idEvento) {
        // Seven strings in the order message, title, link, event id, then three more; the literal
        // text "null" marks an absent value, as the tests below show.
        ArrayList<String> notification = new ArrayList<>(Arrays.asList("Le foto sono pronte", "Studio Esempio",
                link, idEvento, "null", "null", "null"));
        return start(main().putStringArrayListExtra("myNotificationArrayStrings", notification));
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message() {
        // android.R.id.message is the TextView an AlertDialog uses for its message.
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        // Idles after the click so the dialog's posted effects, such as starting an activity, have
        // happened.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void write(String relPath, String text) throws Exception {
        File file = new File(files, relPath);
        // Creates the missing folders first, e.g. files/home for "home/version.xml".
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    @Test
    public void notificationOfAnEventOffersItsPhotobook() {
        MainActivity main = startWithNotification("null", "501");
        // The dialog text is the notification message, a newline, then the question chosen by the
        // event id being set.
        assertEquals("Le foto sono pronte\nVuoi procedere con il download?", message());

        press(DialogInterface.BUTTON_POSITIVE);

        // getNextStartedActivity removes the intent it returns, so each start is seen once.
        Intent download = shadowOf(main).getNextStartedActivity();
        assertEquals(DownloadFotolibroActivity.class.getName(), download.getComponent().getClassName());
        assertEquals("501", download.getStringExtra("idEventoToDownload"));
    }

    @Test
    public void notificationLinkOpensWithHttpAddedOrNoCloses() {
        MainActivity main = startWithNotification("www.studio-esempio.example/promo", "null");
        assertEquals("Le foto sono pronte\nVuoi visitare il sito?", message());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.studio-esempio.example/promo", view.getDataString());

        // The negative button only closes the dialog; no activity is started.
        main = startWithNotification("https://www.studio-esempio.example/", "null");
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog().isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());

        // With neither link nor event, the dialog shows only the message and hides its negative
        // button.
        startWithNotification("null", "null");
        assertEquals("Le foto sono pronte", message());
        assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void photobookToShowOpensItsViewerPage() throws Exception {
        write("home/visualizzaFotolibro.html", "<html></html>");
        // Example: code FB1001 gives ".../home/visualizzaFotolibro.html?fotolibro=FB1001", while
        // event 501 gives "...?fotolibro=EV_501".
        String viewer = "file://" + files + "/home/visualizzaFotolibro.html?fotolibro=";

        MainActivity main = start(main().putExtra("codiceFotolibroToShow", "FB1001"));
        assertEquals(viewer + "FB1001", shadowOf(main.webView).getLastLoadedUrl());

        main = start(main().putExtra("idEventoToShow", "501"));
        assertEquals(viewer + "EV_501", shadowOf(main.webView).getLastLoadedUrl());
    }

    @Test
    public void pendingFirstPhotobookIsDownloadedOnce() {
        SharedPreferences prefs = app.getSharedPreferences("prefs", 0);
        // commit() writes at once, so the key is stored before the activity reads it.
        prefs.edit().putString("codiceFotolibroPrimoAvvio", "FB1001").commit();

        MainActivity main = start(main());
        Intent download = shadowOf(main).getNextStartedActivity();
        assertEquals(DownloadFotolibroActivity.class.getName(), download.getComponent().getClassName());
        assertEquals("FB1001", download.getStringExtra("codiceFotolibroToDownload"));
        // The key is removed on the first start, which is why the second start below launches
        // nothing.
        assertFalse(prefs.contains("codiceFotolibroPrimoAvvio"));

        main = start(main());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void fileLinksStayInTheWebViewOthersGoOut() {
        MainActivity main = start(main());
        WebViewClient client = shadowOf(main.webView).getWebViewClient();

        // false means the WebView keeps the load; the file URL is then loaded into it and no
        // outside activity starts.
        assertFalse(client.shouldOverrideUrlLoading(main.webView, "file:///sdcard/pagina.html"));
        assertEquals("file:///sdcard/pagina.html", shadowOf(main.webView).getLastLoadedUrl());
        assertNull(shadowOf(main).getNextStartedActivity());

        // true means the app took over the https URL and sent it out as ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(main.webView, "https://www.studio-esempio.example/"));
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.studio-esempio.example/", view.getDataString());
    }

    @Test
    public void backFromALongPauseChecksTheVersions() throws Exception {
        Backend.start();
        // A subscription id and local versions of 0.5 for both home and content give the check
        // something to compare.
        app.addSimpleValueToLocalAppDB("idSottoscrizione", "11");
        write("home/version.xml", "0.5");
        write("content/version.xml", "0.5");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        // A pause shorter than the limit must not trigger the check, so no dialog appears.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());

        // MyApplication's 30 s made short, so the test need not wait for them
        Field pauseLimit = MyApplication.class.getDeclaredField("MAX_ACTIVITY_TRANSITION_TIME_MS");
        pauseLimit.setAccessible(true);
        // The field is static, hence the null target; 50 ms against the 500 ms sleep makes the
        // pause surely exceed the limit.
        pauseLimit.set(null, 50L);
        try {
            controller.pause();
            Thread.sleep(500);
        } finally {
            // Restored in finally so the shortened limit does not outlive this block even if the
            // sleep is interrupted.
            pauseLimit.set(null, 30000L);
        }
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // After the long pause, resuming shows the update prompt.
        assertEquals("Sono disponibili nuovi contenuti. Vuoi procedere con l'aggiornamento?", message());
    }
}
