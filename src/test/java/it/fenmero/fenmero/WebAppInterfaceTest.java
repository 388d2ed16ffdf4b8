/*
 * Robolectric tests that drive the app's JavaScript bridge: each test sends a "###"-separated
 * command string through the object the web view exposes as "Android", then checks what the
 * command left behind. The checks cover files under the app's files folder, the two local SQLite
 * databases, started intents, dialogs and the last URL loaded in the web view. The fields app and
 * files are shared by all helpers. Some tests start the Backend class, and it is stopped after
 * every test. AsyncTask work runs inline, so each posted command finishes before post returns.
 */
package it.fenmero.fenmero;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import it.fenmero.backend.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class WebAppInterfaceTest {

    /**
     * Cast to MyApplication because the tests use its local database helpers and its
     * operationInProgress flag, which every finished command is expected to clear.
     */
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private final File files = app.getFilesDir();
    private MainActivity main;

    @Before
    public void startMainActivity() {
        // Runs AsyncTask background work on the calling thread, so work a command starts is done
        // by the time post idles the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // setup() takes the activity through create, start and resume; post and loadedUrl then
        // read its webView field.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopBackend() {
        // Backend.stop only acts on a server that start left running, so this runs after every
        // test whether or not that test called start.
        Backend.stop();
    }

    private void post(String message) {
        ((WebAppInterface) shadowOf(main.webView).getJavascriptInterface("Android")).postMessage(message);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String loadedUrl() {
        // The tests expect null here when no command has navigated the web view.
        return shadowOf(main.webView).getLastLoadedUrl();
    }

    private Intent started(Class<?> activity) {
        // Each call consumes one started intent, so successive calls check activities in the order
        // they were started; if none was started, the null intent fails the test with a
        // NullPointerException.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private String page(String relPath) {
        return "file://" + files + "/" + relPath;
    }

    private static String dialogText(int id) {
        // Used with R.id.alertTitle for an AlertDialog's title and android.R.id.message for its
        // body text.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void grant(int requestCode, String permission) {
        // Checks that the activity asked for exactly this one permission under this request code,
        // then grants it and returns the answer as the system would; tests call it once per
        // request, in the order the activity asks.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(requestCode, asked.requestCode);
        assertArrayEquals(new String[]{permission}, asked.requestedPermissions);
        shadowOf(app).grantPermissions(permission);
        main.onRequestPermissionsResult(requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    private static Uri image(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // The bitmap is blank. It is saved as PNG only when the name ends in ".png" and as
            // JPEG otherwise, so "nota.gif" below holds JPEG bytes.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    .compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    private String size(String relPath) {
        // Decodes the stored copy to check its pixel size as "WxH", for example "100x50".
        Bitmap image = BitmapFactory.decodeFile(new File(files, relPath).getPath());
        return image.getWidth() + "x" + image.getHeight();
    }

    private static String entry(File zip, String name) throws Exception {
        try (ZipFile file = new ZipFile(zip)) {
            // getEntry gives null for a missing name, and getInputStream then throws, failing the
            // test; the bytes are read with the platform default charset.
            return new String(file.getInputStream(file.getEntry(name)).readAllBytes());
        }
    }

    private String read(String relPath) throws Exception {
        return new String(Files.readAllBytes(new File(files, relPath).toPath()));
    }

    private void write(String relPath, String text) throws Exception {
        File file = new File(files, relPath);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    private void storeEvent(EventoDelGiorno evento) {
        // Stores a one-event list through the app's own method, with the fotolibri folder under
        // files.
        app.addListaEventiToLocalAppDB(new ArrayList<>(Collections.singletonList(evento)), new File(files, "fotolibri"));
    }

    @Test
    public void sqlRunsOnTheAdminDbOrWithFalseOnTheUserDb() {
        // Without a third field the SQL runs on localDB.db; the next line's "false" sends it to
        // localUserDB.db instead.
        post("1###CREATE TABLE ordini(ID TEXT)");
        post("1###CREATE TABLE preferiti(FOTO TEXT)###false");

        // Lists table names except android_metadata, which Android adds to each database it opens,
        // so each equality holds only when that database has exactly one table.
        String tables = "SELECT group_concat(name) FROM sqlite_master WHERE name<>'android_metadata'";
        assertEquals("ordini", DatabaseUtils.stringForQuery(app.openOrCreateDatabase("localDB.db", 0, null), tables, null));
        assertEquals("preferiti", DatabaseUtils.stringForQuery(app.openOrCreateDatabase("localUserDB.db", 0, null), tables, null));
        assertFalse(app.operationInProgress);
    }

    @Test
    public void storedValuesAndBothDbsReachConfigDbJs() throws Exception {
        post("12###nomeUtente###Anna");
        // The Java literal sends Neri, a backslash, a newline, then Bianchi; the JS check below
        // expects the backslash as \\ and the newline as \n inside the string.
        post("12###cognomeUtente###Neri\\\nBianchi");
        // Both values are stored but are expected to be absent from configDB.js.
        app.addSimpleValueToLocalAppDB("idSottoscrizione", "11");
        app.addSimpleValueToLocalAppDB("lastTokenId", "tok-1");
        storeEvent(new EventoDelGiorno("501", "2024-07-05", "SPOSI2024", "T", "30", "false", "false"));
        new File(files, "fotolibri/FB1001").mkdirs();
        // An empty file is enough: its presence is expected to produce updateNeeded=true.
        write("content/updateNeeded.txt", "");
        post("1###CREATE TABLE ordini(ID TEXT)");
        post("1###INSERT INTO ordini VALUES('A1')");
        // The double quote in A"2 is expected to come out escaped as \" in the ordini array.
        post("1###INSERT INTO ordini VALUES('A\"2')");
        post("1###CREATE TABLE preferiti(FOTO TEXT)###false");
        post("1###INSERT INTO preferiti VALUES('p1.jpg')###false");

        // Command 2 writes content/xml/configDB.js from the stored values, the events, the
        // fotolibri folders and the tables of both databases.
        post("2");

        String js = read("content/xml/configDB.js");
        assertTrue(js, js.startsWith("var isANDROID=true;\nvar isIOS=false;\nvar versioneApp=1.0;\nvar updateNeeded=true;"));
        assertTrue(js, js.contains("var nomeUtente=\"Anna\";"));
        assertTrue(js, js.contains("var cognomeUtente=\"Neri\\\\\\nBianchi\";"));
        assertFalse(js, js.contains("idSottoscrizione") || js.contains("tok-1"));
        assertTrue(js, js.contains("var eventiDelGiorno=[{ID:\"501\",CODICE:\"SPOSI2024\","));
        assertTrue(js, js.contains("var fotolibri =[\n{DIR_NAME:\"FB1001\"}];"));
        assertTrue(js, js.contains("var ordini=[\n{ID:\"A1\"},\n{ID:\"A\\\"2\"}\n];"));
        assertTrue(js, js.contains("var preferiti=[\n{FOTO:\"p1.jpg\"}\n];"));
        // The file is expected to end with this flag, after every other variable.
        assertTrue(js, js.endsWith("\nvar loadConfigDb=1;"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedImagesAreResizedCopiedUpToTheMaxAndHandedToThePage() throws Exception {
        // Granted beforehand, so command 14 is expected to open the chooser without a permission
        // request.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        File mare = new File(app.getCacheDir(), "Mare");
        // Five picks: the expectations below show the .gif skipped and faro.jpg left out because
        // the limit of three was already reached.
        ClipData picked = ClipData.newRawUri("", image(new File(mare, "onda.jpg"), 400, 200));
        picked.addItem(new ClipData.Item(image(new File(mare, "nota.gif"), 10, 10)));
        picked.addItem(new ClipData.Item(image(new File(mare, "sole.png"), 50, 80)));
        picked.addItem(new ClipData.Item(image(new File(mare, "vela.jpeg"), 300, 300)));
        picked.addItem(new ClipData.Item(image(new File(mare, "faro.jpg"), 20, 20)));

        post("14###1###3###cms/imagesAdded###jpg###cms/galleria.html###gallery###100###100");
        // The chooser intent carries the actual GET_CONTENT intent in EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();

        // Worked sizes for the 100x100 box: 400x200 becomes 100x50 with its ratio kept, 50x80
        // already fits and is not enlarged, and 300x300 becomes 100x100; each copy is named
        // size_parentFolder_fileName, and the names are joined by commas in pick order.
        assertEquals(page("cms/galleria.html?files=100x50_Mare_onda.jpg,50x80_Mare_sole.png,100x100_Mare_vela.jpeg&panel=gallery"),
                loadedUrl());
        // Exactly three copies, so neither the skipped .gif nor the fifth pick was written.
        assertEquals(3, new File(files, "cms/imagesAdded").list().length);
        assertEquals("100x50", size("cms/imagesAdded/100x50_Mare_onda.jpg"));
        assertEquals("50x80", size("cms/imagesAdded/50x80_Mare_sole.png"));
        assertEquals("100x100", size("cms/imagesAdded/100x100_Mare_vela.jpeg"));
        assertFalse(app.operationInProgress);
    }

    @Test
    public void aPickWithNoExtensionOrFileNameIsCopiedAndHandedToThePage() throws Exception {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        // Called directly with null type and null file name and a 0x0 size, so the copy's name is
        // not known in advance and is read from the folder below.
        main.chooseFiles(1, 1, "content/img", null, "home/profilo.html", "avatar", null, 0, 0);
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        // A single pick comes back through setData rather than ClipData.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image(new File(app.getCacheDir(), "Foto/ritratto.jpg"), 60, 40)));

        String[] copied = new File(files, "content/img").list();
        assertEquals(1, copied.length);
        assertEquals(page("home/profilo.html?files=" + copied[0] + "&panel=avatar"), loadedUrl());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void jpgAsksFirstAndNoOpensThePickerAfterThePermission() throws Exception {
        // With type jpg, command 3 first asks whether to use the camera. The negative button picks
        // from files, as here, and the positive one takes a photo. The trailing field names the
        // copy, and 0###0 keeps the original 60x40 size.
        post("3###1###1###content/img###jpg###home/profilo.html###avatar###0###0###avatar.jpg");
        assertEquals("Selezione immagini", dialogText(R.id.alertTitle));
        press(DialogInterface.BUTTON_NEGATIVE);

        // Request code 101 asks for read access before the picker opens.
        grant(101, READ_EXTERNAL_STORAGE);
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        // A limit of 1 is expected to leave out EXTRA_ALLOW_MULTIPLE.
        assertFalse(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
        Intent result = new Intent().setData(image(new File(app.getCacheDir(), "Foto/ritratto.jpg"), 60, 40));
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, result);

        assertEquals(page("home/profilo.html?files=avatar.jpg&panel=avatar"), loadedUrl());
        assertEquals("60x40", size("content/img/avatar.jpg"));
    }

    private File takePhoto(int width, int height) throws Exception {
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The photo target is a FileProvider content Uri under the app's authority, not a plain
        // file path.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("it.fenmero.fenmero.fileprovider", output.getAuthority());
        // Maps the provider path to a real file, for example /pictures/Fenmero/x.jpg to
        // <sdcard>/Pictures/Fenmero/x.jpg, where the test writes the image the camera would have
        // saved.
        File photo = new File(Environment.getExternalStorageDirectory(), output.getPath().replaceFirst("^/pictures/", "Pictures/"));
        image(photo, width, height);
        // Null data is passed because the photo is expected to be read from EXTRA_OUTPUT, not from
        // the result intent.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        return photo;
    }

    private void cameraReady() {
        // one fixed external storage: FileProvider keeps the roots it first saw for the whole run
        Path sdcard = Paths.get("target/sdcard").toAbsolutePath();
        // emptied: a photo is named by the second it is taken in, and a name already there is not taken again
        MyStaticUtilities.deleteRecursive(sdcard.toFile());
        ShadowEnvironment.setExternalStorageDirectory(sdcard);
        ShadowEnvironment.setExternalStoragePublicDirectory(sdcard);
        // Registers an activity that answers ACTION_IMAGE_CAPTURE, so the app finds a camera to
        // launch.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void okTakesAPhotoAfterThePermissionsAndHandsItResizedToThePage() throws Exception {
        cameraReady();
        post("3###1###1###cms/imagesAdded###jpg###cms/copertina.html###cover###50###50");
        // The positive button takes a photo. The activity is then expected to ask for read, then
        // write (both under request code 103), then CAMERA under 102, one permission per request.
        press(DialogInterface.BUTTON_POSITIVE);
        grant(103, READ_EXTERNAL_STORAGE);
        grant(103, WRITE_EXTERNAL_STORAGE);
        grant(102, CAMERA);

        // 200x100 fitted to the 50x50 box gives 50x25; the rest of the copy's name comes from when
        // the photo is taken, so only the "50x25_" prefix is checked.
        File photo = takePhoto(200, 100);

        assertTrue(photo.getParent().endsWith("sdcard/Pictures/Fenmero"));
        String[] copied = new File(files, "cms/imagesAdded").list();
        assertEquals(1, copied.length);
        assertTrue(copied[0], copied[0].startsWith("50x25_"));
        assertEquals(page("cms/copertina.html?files=" + copied[0] + "&panel=cover"), loadedUrl());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eventPhotoGoesToTheEventFolderAndTheGalleryAndLeavesLaterPagePhotosAlone() throws Exception {
        cameraReady();
        // All three permissions are granted up front, so no request is expected.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA);
        // The stored event code is expected to name the photo folder.
        app.addSimpleValueToLocalAppDB("codiceEvento", "FESTA2024");

        // Command 13 takes an event photo; it is expected to load no page, only save the photo and
        // announce it to the media scanner.
        post("13");
        File photo = takePhoto(40, 30);

        assertTrue(photo.getParent().endsWith("sdcard/Pictures/FESTA2024"));
        // The first broadcast is expected to be the media scan for the new photo file.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(photo), scan.getData());
        assertNull(loadedUrl());

        post("3###1###1###cms/imagesAdded###jpg###cms/copertina.html###cover###0###0###copertina.jpg");
        press(DialogInterface.BUTTON_POSITIVE);
        // A later command 3 photo is expected back in the Fenmero folder even though codiceEvento
        // is still stored.
        assertEquals("Fenmero", takePhoto(40, 30).getParentFile().getName());
        assertEquals(page("cms/copertina.html?files=copertina.jpg&panel=cover"), loadedUrl());
    }

    @Test
    public void publicationUploadsTheAdminChangesThenShowsTheOutcome() throws Exception {
        Backend.start();
        File zip = new File(Backend.uploadsDir(), "listenApplication/11/publication.zip");
        zip.delete();
        app.addSimpleValueToLocalAppDB("idSottoscrizione", "11");
        post("1###CREATE TABLE pagine(TITOLO TEXT)");
        post("1###INSERT INTO pagine VALUES('Chi siamo')");
        // The stored &quot; entities are expected to be decoded into real quotes in the published
        // JSON.
        post("1###INSERT INTO pagine VALUES('Orari &quot;estivi&quot;')");
        write("cms/imagesAdded/logo.jpg", "logo");
        new File(files, "content").mkdirs();

        // Command 4 publishes the admin database and the added images, then empties
        // cms/imagesAdded.
        post("4");

        assertEquals("logo", entry(zip, "publication/imagesAdded/logo.jpg"));
        // The published configDB.js is JSON with quoted keys, unlike the var form command 2 writes
        // locally, and the local file is expected not to receive the admin rows.
        assertTrue(entry(zip, "publication/xml/configDB.js").contains("\"pagine\":[\n{\"TITOLO\":\"Chi siamo\"}"));
        JSONArray pagine = new JSONObject(entry(zip, "publication/xml/configDB.js")).getJSONArray("pagine");
        assertEquals("Orari \"estivi\"", pagine.getJSONObject(1).getString("TITOLO"));
        assertEquals(0, new File(files, "cms/imagesAdded").list().length);
        assertTrue(new File(files, "content/updateNeeded.txt").exists());
        assertFalse(read("content/xml/configDB.js").contains("Chi siamo"));
        assertEquals(page("cms/pubblica.html?agg=ok"), loadedUrl());

        post("1###CREATE TABLE news(TITOLO TEXT)");
        post("1###INSERT INTO news VALUES('Orari')");
        post("4");
        // The second upload overwrites the same zip; it is expected to hold the new news rows but
        // not the rows already published.
        String second = entry(zip, "publication/xml/configDB.js");
        assertTrue(second.contains("{\"TITOLO\":\"Orari\"}"));
        assertFalse(second.contains("Chi siamo"));

        Backend.stop();
        // With the server stopped the upload fails, and the page is expected to get agg=no.
        post("4");
        assertEquals(page("cms/pubblica.html?agg=no"), loadedUrl());
        assertFalse(app.operationInProgress);
    }

    @Test
    public void orderIsZippedAndUploadedThenTheLocalPageShowsTheOutcome() throws Exception {
        Backend.start();
        // Both possible targets are deleted first, so each check below sees only this run's
        // upload.
        File regalo = new File(Backend.uploadsDir(), "ordineRegalo/12/ORD7");
        File omaggio = new File(Backend.uploadsDir(), "orderByAPP/12/ORD7");
        regalo.delete();
        omaggio.delete();
        app.addSimpleValueToLocalAppDB("idSottoscrizione", "12");
        write("ordini/ORD7/foto1.jpg", "foto");

        // Fields: the order folder, the F flag and the upload page; the zip's entries are expected
        // under the folder's own name, ORD7/.
        post("9###ordini/ORD7###F###riservata/ordineRegalo.php");
        assertEquals("foto", entry(regalo, "ORD7/foto1.jpg"));
        assertNull(app.getSimpleValueFromLocalAppDB("ordineInOmaggioSent"));
        assertEquals(page("home/orderSent.html?agg=ok"), loadedUrl());

        // With T and no page given, the upload is expected at orderByAPP, and ordineInOmaggioSent
        // is then stored and written into configDB.js.
        post("9###ordini/ORD7###T");
        assertTrue(omaggio.exists());
        assertEquals("true", app.getSimpleValueFromLocalAppDB("ordineInOmaggioSent"));
        assertTrue(read("content/xml/configDB.js").contains("var ordineInOmaggioSent=true;"));

        Backend.stop();
        // Splitting on ### leaves an empty upload-page field and then the page to show on failure,
        // which gets ?agg=no.
        post("9###ordini/ORD7###T######home/ordineNonInviato.html");
        assertEquals(page("home/ordineNonInviato.html?agg=no"), loadedUrl());
        assertFalse(app.operationInProgress);
    }

    @Test
    public void pageSavesDeletesAndEmptiesFiles() throws Exception {
        // Command 7 takes the text and then the path; content/testi does not exist yet and is
        // expected to be created.
        post("7###<p>Ciao</p>###content/testi/chi.html");
        assertEquals("<p>Ciao</p>", read("content/testi/chi.html"));

        // Command 5 is expected to remove the folder together with the file inside it.
        post("5###content/testi");
        assertFalse(new File(files, "content/testi").exists());

        write("cms/imagesAdded/sub/b.jpg", "b");
        write("cms/imagesAdded/a.jpg", "a");
        // Command 6 is expected to empty cms/imagesAdded, subfolders included, while keeping the
        // folder itself, since list() must not be null.
        post("6");
        assertEquals(0, new File(files, "cms/imagesAdded").list().length);
        assertFalse(app.operationInProgress);
    }

    @Test
    public void commandsOpenTheirScreens() {
        post("8");
        assertTrue(started(DownloadActivity.class).getBooleanExtra("updateForDevelop", false));

        post("15###501");
        assertEquals("501", started(DownloadFotolibroActivity.class).getStringExtra("idEventoToDownload"));

        // The event and subscription ids are expected as int extras and T as the boolean true.
        post("18###502###12###T");
        Intent board = started(BachecaEventoActivity.class);
        assertEquals(502, board.getIntExtra("idEventoForLive", -1));
        assertEquals(12, board.getIntExtra("idSottoscrizioneForLive", -1));
        assertTrue(board.getBooleanExtra("eventoDemoForLive", false));
    }

    @Test
    public void retiredAndUnknownCommandsOnlyEndTheOperation() {
        // Command 17 and the unknown 99 are expected only to clear the flag and start nothing.
        post("17");
        assertFalse(app.operationInProgress);
        post("99###x");
        assertFalse(app.operationInProgress);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private void answerCode(String code) {
        post("10");
        press(DialogInterface.BUTTON_NEGATIVE);
        ((EditText) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.custom)).getChildAt(0)).setText(code);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void qrQuestionLeadsToTheReaderOrToTheCodePrompt() {
        post("10");
        assertEquals("Hai a disposizione il codice QR del tuo fotolibro?", dialogText(android.R.id.message));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(started(QrReaderActivity.class).getBooleanExtra("scanForQrCodeFotolibro", false));

        // A blank code is expected to start nothing.
        answerCode(" ");
        assertNull(shadowOf(main).getNextStartedActivity());

        answerCode("1001");
        assertEquals("1001", started(DownloadFotolibroActivity.class).getStringExtra("codiceFotolibroToDownload"));
    }

    @Test
    public void versionCheckCommandAsksToUpdateOlderModules() throws Exception {
        app.addSimpleValueToLocalAppDB("idSottoscrizione", "11");
        // With no server the version check fails; only the cleared flag is checked.
        post("11"); // no backend: the check fails
        assertFalse(app.operationInProgress);

        Backend.start();
        // Local module versions of 0.5 are expected to be older than the ones served, which leads
        // to the "Aggiornamento" dialog.
        write("home/version.xml", "0.5");
        write("content/version.xml", "0.5");

        post("11");

        assertEquals("Aggiornamento", dialogText(R.id.alertTitle));
        assertFalse(app.operationInProgress);
    }

    @Test
    public void eventsCommandRefreshesTheStoredEvents() {
        Backend.start();
        // This UID was never registered, so the Backend's events answer is empty, and command 16
        // is expected to replace the stored event with nothing.
        app.addSimpleValueToLocalAppDB("UID", "uid-senza-eventi");
        storeEvent(new EventoDelGiorno("9", "2020-01-01", "VECCHIO", "T", "1", "false", "false"));

        post("16");

        assertEquals(0, DatabaseUtils.queryNumEntries(app.getLocalAppDB(), "eventiDelGiorno"));
    }
}
