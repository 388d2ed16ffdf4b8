/*
 * Robolectric tests of BachecaEventoActivity, the live board of an event. They check which URL its
 * WebView loads for an event and subscription, and when the add-post button shows. They also check
 * how an error page reloads, and how notification intents open the board plus a dialog with one
 * post or media item. The last two tests cover uploading posts under a progress overlay. Each test
 * starts from the local-database state set in @Before, with AsyncTask work running inline. Tests
 * that need the local Backend start it themselves, and @After stops it.
 */
package it.fenmero.fenmero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BachecaEventoTest {

    /**
     * Base that every asserted board URL starts with, followed by a php page and a query string.
     */
    private static final String SITE = "https://www.studio-esempio.example/mobile/";
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    @Before
    public void registeredUserWithEvents() {
        // Subscription 11 and UID "u 1" appear in every board URL; the space is expected as '+',
        // so the query is form-encoded.
        app.addSimpleValueToLocalAppDB("idSottoscrizione", "11");
        app.addSimpleValueToLocalAppDB("UID", "u 1");
        ArrayList<EventoDelGiorno> eventi = new ArrayList<>();
        // The three events cover the add-post rule: 502 has a duration of 3650 days so it is still
        // running, 504 ended long ago after 5 days, and 505's date is not in year-month-day form.
        eventi.add(new EventoDelGiorno("502", "2024-09-14", "FESTA2024", "F", "3650", "false", "true"));
        eventi.add(new EventoDelGiorno("504", "2020-01-10", "VECCHIO", "T", "5", "false", "true"));
        eventi.add(new EventoDelGiorno("505", "10/01/2090", "ILLEGGIBILE", "T", "5", "false", "true"));
        app.addListaEventiToLocalAppDB(eventi, app.getFilesDir());
        // Running every AsyncTask on the calling thread makes network work finish inside the call
        // that started it; the cancel test swaps this for a queue.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopBackend() {
        // Runs after every test, including those that never started the backend.
        Backend.stop();
    }

    /** The intent MainActivity.showBachecaLive builds. */
    private Intent board(int idEvento, int idSottoscrizione, boolean demo) {
        // With -1 the activity takes subscription 11 from the local database; a positive id with
        // the demo flag replaces it in the URL, as the demo case with 12 shows.
        return new Intent(app, BachecaEventoActivity.class).putExtra("idEventoForLive", idEvento)
                .putExtra("idSottoscrizioneForLive", idSottoscrizione).putExtra("eventoDemoForLive", demo);
    }

    private BachecaEventoActivity openBoard(int idEvento, int idSottoscrizione, boolean demo) {
        return Robolectric.buildActivity(BachecaEventoActivity.class, board(idEvento, idSottoscrizione, demo)).setup().get();
    }

    /** The intent of a notification's tap (MyFcmListenerService). */
    private Intent notification(String idEvento, String idPost, String idMedia) {
        // The list is positional: its fifth, sixth and seventh entries carry the event id, post id
        // and media id that the tests check.
        return new Intent(app, BachecaEventoActivity.class).putStringArrayListExtra("myNotificationArrayStrings",
                new ArrayList<>(Arrays.asList("Nuovo post", "Festa", "", "", idEvento, idPost, idMedia)));
    }

    private static String loaded(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static void idle(int seconds) {
        // Moves the main looper's clock forward, running delayed posts such as hiding the overlay;
        // idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void opensTheEventsLiveBoardWithAddPostWhileItRuns() {
        BachecaEventoActivity board = openBoard(502, -1, false);
        assertEquals(SITE + "liveEvento.php?idSot=11&idEvento=502&UID=u+1", loaded(board.webViewLiveEvento));
        assertEquals(View.VISIBLE, visibility(board, R.id.btnAddPost));

        // 504 has ended, so posting is hidden; 505's date cannot be read and the button stays
        // visible, so an unreadable date counts as running.
        assertEquals(View.INVISIBLE, visibility(openBoard(504, -1, false), R.id.btnAddPost));
        assertEquals(View.VISIBLE, visibility(openBoard(505, -1, false), R.id.btnAddPost)); // date unreadable
        // In demo mode subscription 12 replaces 11 in the URL and posting is hidden even though
        // 502 is running.
        BachecaEventoActivity demo = openBoard(502, 12, true);
        assertEquals(SITE + "liveEvento.php?idSot=12&idEvento=502&UID=u+1", loaded(demo.webViewLiveEvento));
        assertEquals(View.INVISIBLE, visibility(demo, R.id.btnAddPost));
    }

    @Test
    public void failedPageShowsErrorPageWhoseRefreshReloadsIt() throws Exception {
        WebView web = openBoard(502, -1, false).webViewLiveEvento;
        String url = loaded(web);

        // Simulates a name-resolution failure (code -2) for the board URL; the client answers with
        // inline HTML containing "Riprova".
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", url);
        assertTrue(shadowOf(web).getLastLoadData().data.contains("Riprova"));
        // Loading about:blank changes the last loaded URL, so the final check passes only if
        // refresh loads the board URL again.
        web.loadUrl("about:blank");
        Object page = shadowOf(web).getJavascriptInterface("Android"); // the page calls Android.refresh()
        // The object registered as "Android" is looked up by reflection; setAccessible lets invoke
        // reach refresh even if its class is not public.
        Method refresh = page.getClass().getMethod("refresh");
        refresh.setAccessible(true);
        refresh.invoke(page);
        // Runs anything refresh posted to the main looper before the URL is read.
        idle(0);
        assertEquals(url, loaded(web));
    }

    @Test
    public void notificationOpensTheEventsBoardAndThePostOrMedia() {
        ActivityController<BachecaEventoActivity> controller =
                Robolectric.buildActivity(BachecaEventoActivity.class, notification("502", "p 7", "")).setup();
        BachecaEventoActivity board = controller.get();

        assertEquals(SITE + "liveEvento.php?idSot=11&idEvento=502&UID=u+1", loaded(board.webViewLiveEvento));
        // The post opens in a dialog over the board; its query adds idPost ("p 7" becomes p+7) and
        // an empty idMedia.
        Dialog post = ShadowDialog.getLatestDialog();
        assertEquals(SITE + "showMediaOrPost.php?idSot=11&idEvento=502&UID=u+1&idPost=p+7&idMedia=",
                loaded(post.findViewById(R.id.webViewForSinglePostOrMedia)));
        // The close button must dismiss the dialog.
        post.findViewById(R.id.btnCloseWebViewFromNotifica).performClick();
        assertFalse(post.isShowing());

        // newIntent delivers a second notification to the same instance: the board switches to
        // event 504 and the new dialog carries only idMedia.
        controller.newIntent(notification("504", "", "img_1.jpg"));
        assertEquals(SITE + "liveEvento.php?idSot=11&idEvento=504&UID=u+1", loaded(board.webViewLiveEvento));
        assertEquals(SITE + "showMediaOrPost.php?idSot=11&idEvento=504&UID=u+1&idPost=&idMedia=img_1.jpg",
                loaded(ShadowDialog.getLatestDialog().findViewById(R.id.webViewForSinglePostOrMedia)));
        // 504 has ended, so the button is hidden after the switch too.
        assertEquals(View.INVISIBLE, visibility(board, R.id.btnAddPost));
    }

    @Test
    public void notificationForAnotherEventLeavesTheDemoSubscription() {
        ActivityController<BachecaEventoActivity> controller =
                Robolectric.buildActivity(BachecaEventoActivity.class, board(502, 12, true)).setup();

        // A notification for another event drops demo subscription 12, and the URL returns to 11
        // from the local database.
        controller.newIntent(notification("504", "", ""));
        assertEquals(SITE + "liveEvento.php?idSot=11&idEvento=504&UID=u+1", loaded(controller.get().webViewLiveEvento));
    }

    @Test
    public void addedPostsAreUploadedToTheBoard() throws Exception {
        Backend.start();
        // Deletes posts left in the backend's EV_502 upload folder by earlier runs; listFiles
        // returns null when the folder does not exist.
        File[] earlier = new File(Backend.uploadsDir(), "postByAPP/EV_502").listFiles();
        if (earlier != null) for (File post : earlier) post.delete();
        // Publishing is exercised with privacy already confirmed and a first and last name stored.
        app.addSimpleValueToLocalAppDB("privacyConfirmed", "T");
        app.addSimpleValueToLocalAppDB("nomeUtente", "Anna");
        app.addSimpleValueToLocalAppDB("cognomeUtente", "Neri");
        BachecaEventoActivity board = openBoard(502, -1, false);

        for (String text : new String[]{"Viva gli sposi", "Auguri", "Che festa"}) {
            board.findViewById(R.id.btnAddPost).performClick();
            // The board starts the compose screen for a result; its intent is replayed into a real
            // AddPostForBachecaActivity so publishing runs end to end.
            Intent compose = shadowOf(board).getNextStartedActivityForResult().intent;
            AddPostForBachecaActivity addPost = Robolectric.buildActivity(AddPostForBachecaActivity.class, compose).setup().get();
            ((EditText) addPost.findViewById(R.id.txtMessageForPost)).setText(text);
            // Publishes text only; the null view is accepted, and idle(0) lets the result be set.
            addPost.btnPubblicaPostPressed(null);
            idle(0);
            // The compose result goes back to the board, which uploads inline; afterwards the text
            // reads "Post pubblicato", cancel is gone and the overlay is still up.
            shadowOf(board).receiveResult(compose, Activity.RESULT_OK, shadowOf(addPost).getResultIntent());
            idle(0);
            assertEquals("Post pubblicato", ((TextView) board.findViewById(R.id.txtProgressUploadPost)).getText().toString());
            assertEquals(View.GONE, visibility(board, R.id.btnCancelUploadPost)); // at 100 %
            assertEquals(View.VISIBLE, visibility(board, R.id.overlayForUploadProgress));
            // One more second lets the delayed hide of the overlay run.
            idle(1);
            assertEquals(View.GONE, visibility(board, R.id.overlayForUploadProgress));
        }

        // Fetches the board page straight from the running backend to prove all three posts
        // arrived.
        try (InputStream page = new URL(loaded(board.webViewLiveEvento)).openStream()) {
            String html = new String(page.readAllBytes(), "UTF-8");
            assertTrue(html.contains("Viva gli sposi") && html.contains("Auguri") && html.contains("Che festa"));
        }
    }

    @Test
    public void uploadCanBeCancelledAndShowsItsError() throws Exception {
        List<Runnable> queued = new ArrayList<>();
        // Uploads now wait in this list until the test runs them, which makes the 0 % state and
        // cancelling observable.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        BachecaEventoActivity board = openBoard(502, -1, false);
        File zip = new File(app.getFilesDir(), "tmp/mediaPostToExport.zip");
        zip.getParentFile().mkdirs();
        // The bytes are arbitrary; the board only receives the zip path through the result extra.
        Files.write(zip.toPath(), new byte[]{1, 2, 3});
        Intent exported = new Intent().putExtra(AddPostForBachecaActivity.ZIP_FILE_PATH_TO_SEND_AFTER_EXPORT, zip.getPath());
        TextView progress = board.findViewById(R.id.txtProgressUploadPost);

        board.findViewById(R.id.btnAddPost).performClick();
        shadowOf(board).receiveResult(shadowOf(board).getNextStartedActivityForResult().intent, Activity.RESULT_OK, exported);
        assertEquals(View.VISIBLE, visibility(board, R.id.overlayForUploadProgress));
        assertEquals("0 %", progress.getText().toString());
        // Clears recorded starts, so the checks below see whether the second click or the back
        // press launches anything.
        shadowOf(board).clearNextStartedActivities();
        board.findViewById(R.id.btnAddPost).performClick();
        // While an upload is pending, add-post shows this toast instead of composing, and back
        // neither finishes the activity nor starts one.
        assertEquals("Attendere il completamento della pubblicazione", ShadowToast.getTextOfLatestToast());
        board.onBackPressed();
        assertFalse(board.isFinishing());
        assertNull(shadowOf(board).getNextStartedActivity());

        // Cancelling before the queued task runs shows "Invio Annullato", and the overlay hides
        // one second later.
        board.findViewById(R.id.btnCancelUploadPost).performClick();
        idle(0);
        assertEquals("Invio Annullato", progress.getText().toString());
        idle(1);
        assertEquals(View.GONE, visibility(board, R.id.overlayForUploadProgress));

        board.findViewById(R.id.btnAddPost).performClick(); // no backend to answer this time
        shadowOf(board).receiveResult(shadowOf(board).getNextStartedActivityForResult().intent, Activity.RESULT_OK, exported);
        // Runs the newest queued upload; with nothing answering it fails, and the overlay is still
        // up after two seconds and gone after three.
        queued.get(queued.size() - 1).run();
        idle(0);
        assertEquals("Si e' verificato un errore...", progress.getText().toString());
        idle(2);
        assertEquals(View.VISIBLE, visibility(board, R.id.overlayForUploadProgress));
        idle(1);
        assertEquals(View.GONE, visibility(board, R.id.overlayForUploadProgress));
    }
}
