/*
 * Robolectric tests of the jobs that talk to the local Backend server. They cover registration in
 * UserInfoActivity, module downloads in DownloadActivity and photobook downloads in
 * DownloadFotolibroActivity. They also cover the version check and event-info tasks of
 * MainActivity and token registration in MyApplication. Each test starts Backend and makes
 * AsyncTasks run inline, so a job finishes inside the call that launched it and one idle()
 * delivers its posted results. Assertions read the local database, files under the files
 * directory, the next started activity, the latest dialog message and the latest toast.
 */
package it.fenmero.fenmero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import it.fenmero.backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The jobs that cross the network, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {

    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private final File files = app.getFilesDir();

    @Before
    public void setUp() {
        Backend.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Removes the backend.data override set by the outdated-app test, then starts Backend
        // again after tests that stopped it.
        System.clearProperty("backend.data");
        Backend.start();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String nextActivity(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Short names such as ".MainActivity" are relative to the package; null means nothing was
        // started.
        return next == null ? null : next.getComponent().getShortClassName();
    }

    private UserInfoActivity register(String email, String date, String code) {
        UserInfoActivity activity = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.txtNome)).setText("Anna");
        ((TextView) activity.findViewById(R.id.txtCognome)).setText("Rossi");
        ((TextView) activity.findViewById(R.id.txtEmail)).setText(email);
        ((TextView) activity.findViewById(R.id.txtDataEvento)).setText(date);
        ((TextView) activity.findViewById(R.id.txtCodiceAccesso)).setText(code);
        // Calls the OK handler directly with a null view; idle() then delivers the dialog or next
        // activity it posted.
        activity.btnOkClicked(null);
        idle();
        return activity;
    }

    private static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // android.R.id.message is the message view of the platform alert dialog layout.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void registrationStoresTheSubscriptionAndStartsTheDownload() {
        UserInfoActivity activity = register("anna@example.it", "05-07-24", "sposi2024");

        assertEquals("11", app.getSimpleValueFromLocalAppDB("idSottoscrizione"));
        assertEquals("false", app.getSimpleValueFromLocalAppDB("isAdmin"));
        assertEquals("501", app.getSimpleValueFromLocalAppDB("idEvento"));
        // The day-month-short-year entry is stored in year-month-day form with a four-digit year.
        assertEquals("2024-07-05", app.getSimpleValueFromLocalAppDB("dataEvento"));
        assertEquals("sposi2024", app.getSimpleValueFromLocalAppDB("codiceEvento"));
        // DURATA_IN_GIORNI arrives from the registration response along with the event id and the
        // admin flag.
        assertEquals("30", app.getSimpleValueFromLocalAppDB("DURATA_IN_GIORNI"));
        assertEquals("Anna", app.getSimpleValueFromLocalAppDB("nomeUtente"));
        // The photobook code goes to the "prefs" SharedPreferences, not to the local database.
        assertEquals("FB1001", app.getSharedPreferences("prefs", 0).getString("codiceFotolibroPrimoAvvio", null));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), next.getComponent().getClassName());
        InfoForUpdating info = next.getParcelableExtra("InfoForUpdating");
        // The download starts with the content module and two files in total.
        assertEquals("content", info.getNextModuleNameToDownload());
        assertEquals(2, info.getNumOfFilesToDownload());
    }

    @Test
    public void refusedRegistrationsShowTheirDialogAndStoreNoSubscription() {
        // Each refusal is checked only through the newest dialog: first a malformed email.
        register("not-an-email", "", "SPOSI2024");
        assertEquals("L'email inserita non è valida.", latestDialogMessage());

        // A code made only of spaces counts as missing.
        register("anna@example.it", "", "  ");
        assertEquals("Inserire il nome dell'evento o il codice di accesso.", latestDialogMessage());

        // An unknown code, and a date that does not match the event's, are both refused with a
        // message starting "ERROR".
        register("anna@example.it", "", "SCONOSCIUTO");
        assertTrue(latestDialogMessage().startsWith("ERROR"));

        register("anna@example.it", "06-07-24", "SPOSI2024");
        assertTrue(latestDialogMessage().startsWith("ERROR"));

        // With Backend stopped the request cannot connect, and a fixed connection message is
        // shown.
        Backend.stop();
        UserInfoActivity offline = register("anna@example.it", "", "SPOSI2024");
        assertEquals("ERRORE: Verificare la connessione ad Internet.", latestDialogMessage());

        // None of the five attempts stored a subscription, and the offline one started no
        // activity.
        assertNull(app.getSimpleValueFromLocalAppDB("idSottoscrizione"));
        assertNull(nextActivity(offline));
    }

    @Test
    public void modulesAreUnpackedThenMainActivityStartsAndConfigJsGivesTheSubscription() {
        // With subscription 11 the three true flags lead to home, cms and content all being
        // unpacked, as checked below.
        app.setIdSottoscrizioneFotografo(11);
        Intent intent = new Intent(app, DownloadActivity.class)
                .putExtra("InfoForUpdating", new InfoForUpdating(true, true, true));
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
        idle();

        assertTrue(new File(files, "home/index.html").exists());
        assertTrue(new File(files, "cms/pubblica.html").exists());
        assertTrue(new File(files, "content/xml/config.js").exists());
        assertEquals(".MainActivity", nextActivity(activity));

        // no id in localAppDB: it is read back from the downloaded content/xml/config.js, and stored
        assertNull(app.getSimpleValueFromLocalAppDB("idSottoscrizione"));
        // -1 resets the id, so the getter looks it up again; with none in the database it parses
        // config.js and writes "11" back.
        app.setIdSottoscrizioneFotografo(-1);
        assertEquals(11, app.getIdSottoscrizioneFotografo());
        assertEquals("11", app.getSimpleValueFromLocalAppDB("idSottoscrizione"));
    }

    @Test
    public void refusedModuleDownloadsEndOnTheLauncherWithTheirMessage() throws Exception {
        // The backend has no modules for subscription 99, so the download returns to
        // CodeGetterActivity with a toast.
        app.setIdSottoscrizioneFotografo(99);
        DownloadActivity unknown = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        idle();
        assertEquals(".CodeGetterActivity", nextActivity(unknown));
        assertEquals("Download error: App non ancora disponibile...Provare in seguito.", ShadowToast.getTextOfLatestToast());

        // A copy of the stub backend.properties with minAppVersion 9.9 appended is placed in a
        // temp folder and selected through the backend.data property.
        File data = Files.createTempDirectory("backend").toFile();
        Files.write(new File(data, "backend.properties").toPath(),
                (MyStaticUtilities.getStringFromFile("stubs/backend/data/backend.properties")
                        + "\nminAppVersion=9.9\n").getBytes());
        System.setProperty("backend.data", data.getPath());
        app.setIdSottoscrizioneFotografo(11);
        DownloadActivity outdated = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        idle();
        // Against minAppVersion 9.9 the app is outdated: the mandatory-update toast shows and home
        // is never unpacked.
        assertEquals(".CodeGetterActivity", nextActivity(outdated));
        assertEquals("Download error: E' obbligatorio l'aggiornamento dell'app!", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(files, "home").exists());
    }

    private DownloadFotolibroActivity downloadPhotobook(String extra, String value) {
        app.setIdSottoscrizioneFotografo(11);
        // The extra picks the lookup: codiceFotolibroToDownload by photobook code,
        // idEventoToDownload by event id.
        Intent intent = new Intent(app, DownloadFotolibroActivity.class).putExtra(extra, value);
        DownloadFotolibroActivity activity = Robolectric.buildActivity(DownloadFotolibroActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void photobooksAreUnpackedAndShown() throws Exception {
        new File(files, "home").mkdirs();
        // MainActivity shows a photobook through home/visualizzaFotolibro.html, passing the code
        // as the fotolibro query parameter.
        Files.write(new File(files, "home/visualizzaFotolibro.html").toPath(), "<html></html>".getBytes());

        DownloadFotolibroActivity byCode = downloadPhotobook("codiceFotolibroToDownload", "FB1001");
        assertTrue(new File(files, "fotolibri/FB1001/index.html").exists());
        Intent show = shadowOf(byCode).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, show).setup().get();
        assertEquals("file://" + files + "/home/visualizzaFotolibro.html?fotolibro=FB1001",
                shadowOf(main.webView).getLastLoadedUrl());

        DownloadFotolibroActivity byEvent = downloadPhotobook("idEventoToDownload", "501");
        // Looked up by event, the photobook is unpacked into fotolibri/EV_<id> and the id is
        // passed on as idEventoToShow.
        assertTrue(new File(files, "fotolibri/EV_501/index.html").exists());
        assertEquals("501", shadowOf(byEvent).getNextStartedActivity().getStringExtra("idEventoToShow"));
    }

    @Test
    public void aMissingPhotobookShowsItsMessageAndFinishes() {
        // An unknown code ends with the toast, the activity finishing and no activity started.
        DownloadFotolibroActivity activity = downloadPhotobook("codiceFotolibroToDownload", "NESSUNO");
        assertEquals("Unexpcted Error : Fotolibro non ancora disponibile...Provare in seguito.",
                ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(nextActivity(activity));
    }

    private MainActivity mainWithModules(String subscription, String homeVersion) throws Exception {
        // Installs home and content with version.xml files; the home version is what varies
        // against what the backend offers, and idle() delivers the result of the check that
        // setup() starts.
        app.addSimpleValueToLocalAppDB("idSottoscrizione", subscription);
        for (String module : new String[]{"home", "content"}) {
            new File(files, module).mkdirs();
            Files.write(new File(files, module + "/version.xml").toPath(),
                    (module.equals("home") ? homeVersion : "1.0").getBytes());
        }
        Files.write(new File(files, "home/index.html").toPath(), "<html></html>".getBytes());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    @Test
    public void aNewerModuleAsksToUpdateJustThatModule() throws Exception {
        // Home 0.9 is behind the backend and content 1.0 is not, so accepting the dialog downloads
        // home only, one file.
        MainActivity main = mainWithModules("11", "0.9");

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sono disponibili nuovi contenuti. Vuoi procedere con l'aggiornamento?", latestDialogMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        // MainActivity may start other activities first, so the loop skips ahead to the
        // DownloadActivity intent.
        while (next != null && !next.getComponent().getClassName().equals(DownloadActivity.class.getName())) {
            next = shadowOf(main).getNextStartedActivity();
        }
        InfoForUpdating info = next.getParcelableExtra("InfoForUpdating");
        assertEquals(1, info.getNumOfFilesToDownload());
        assertEquals("home", info.getNextModuleNameToDownload());
    }

    @Test
    public void equalVersionsClearThePendingUpdateAndTheGiftOrderIsSignalledOnce() throws Exception {
        // A pending-update flag file; with equal versions the check deletes it and writes
        // updateNeeded=false into configDB.js.
        File flag = new File(files, "content/updateNeeded.txt");
        flag.getParentFile().mkdirs();
        Files.write(flag.toPath(), "1".getBytes());

        MainActivity main = mainWithModules("12", "1.0");
        File configDB = new File(files, "content/xml/configDB.js");
        assertFalse(flag.exists());
        assertTrue(MyStaticUtilities.getStringFromFile(configDB.getPath()).contains("updateNeeded=false"));
        // With subscription 12 the check also stores ordineInOmaggioSent as true.
        assertEquals("true", app.getSimpleValueFromLocalAppDB("ordineInOmaggioSent"));

        // A second check after configDB.js is deleted does not write it again.
        configDB.delete();
        main.callCheckVersionTask();
        idle();
        assertFalse(configDB.exists());
    }

    @Test
    public void theTokenIsRegisteredOnceAndTheEventsOfItsSubscriptionAreStored() throws Exception {
        new File(files, "home").mkdirs();
        Files.write(new File(files, "home/index.html").toPath(), "<html></html>".getBytes());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        File configDB = new File(files, "content/xml/configDB.js");
        // Before any subscription is stored, configDB.js does not mention event 501.
        assertFalse(MyStaticUtilities.getStringFromFile(configDB.getPath()).contains("501"));

        app.addSimpleValueToLocalAppDB("idSottoscrizione", "11");
        app.addSimpleValueToLocalAppDB("UID", "device-1");
        // With this folder present, event 501 is expected to come back with SCARICATO true while
        // the other event stays false.
        new File(files, "fotolibri/EV_501").mkdirs();

        // Counting beforehand keeps the check independent of earlier tests; two calls with the
        // same token add one registration and store it as lastRegisteredTokenId.
        int registered = Backend.registrations().size();
        app.sendTokenToServerAndSubscribeToTopicsIfNeeded(app, "token-1");
        app.sendTokenToServerAndSubscribeToTopicsIfNeeded(app, "token-1");
        assertEquals(registered + 1, Backend.registrations().size());
        assertEquals("device-1", Backend.registrations().get(registered).get("UID"));
        assertEquals("token-1", app.getSimpleValueFromLocalAppDB("lastRegisteredTokenId"));

        // Fetches the events of subscription 11 and stores them; two rows are expected, read in ID
        // order.
        main.callInfoEventiTask();
        idle();

        Cursor eventi = app.getLocalAppDB().rawQuery("SELECT ID, DATA, SCARICATO, DURATA_IN_GIORNI FROM eventiDelGiorno ORDER BY ID", null);
        assertEquals(2, eventi.getCount());
        eventi.moveToFirst();
        assertEquals("501", eventi.getString(0));
        // DATA is stored in year-month-day form, and DURATA_IN_GIORNI as text.
        assertEquals("2024-07-05", eventi.getString(1));
        assertEquals("true", eventi.getString(2));
        assertEquals("30", eventi.getString(3));
        eventi.moveToNext();
        assertEquals("false", eventi.getString(2));
        // The stored events are also written into configDB.js, which now mentions 501.
        assertTrue(MyStaticUtilities.getStringFromFile(configDB.getPath()).contains("501"));
    }
}
