/*
 * Drives AddPostForBachecaActivity under Robolectric through picking gallery media, camera
 * capture, browsing and deleting in the preview, the checks before publishing and the export zip,
 * and also runs the transcoder on a video with no audio track. Before each test, userAndEvent
 * stores a user name and one event in the app's local DB and makes AsyncTasks run inline. The
 * helpers write real image files, and fake videos whose metadata, frame and tracks are registered
 * with the Robolectric shadows. Results are read from the media grid, from files on disk, and from
 * toasts, dialogs and the activity's result.
 */
package it.fenmero.fenmero;

import static org.junit.Assert.*;
import static android.view.MotionEvent.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import it.fenmero.fenmero.helpers.MediaForMobileTranscoder;
import it.fenmero.fenmero.helpers.TouchImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.zip.ZipFile;

/**
 * Native graphics makes Bitmap compress and decode real pixels, so the tests can check exported
 * image types and sizes by decoding their bounds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddPostTest {

    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE, WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    /**
     * The fake gallery's folder and file names shape the names of the copies, as the asserts show:
     * Camera/IMG_1.jpg becomes img_Camera_IMG_1.jpg, and Movies/clip.mp4 becomes Movies_clip.mp4.
     */
    private final File gallery = new File(app.getExternalFilesDir(null), "DCIM");
    /**
     * Holds the activity's copies of the post's media; the first test shows that opening the
     * activity empties it.
     */
    private final File mediaForPost = new File(app.getFilesDir(), "mediaForPost");

    @Before
    public void userAndEvent() {
        app.addSimpleValueToLocalAppDB("nomeUtente", "Anna");
        app.addSimpleValueToLocalAppDB("cognomeUtente", "Neri");
        ArrayList<EventoDelGiorno> eventi = new ArrayList<>();
        // The id "502" matches the int extra that compose passes, and "FESTA2024" reappears as the
        // folder in the camera output Uris.
        eventi.add(new EventoDelGiorno("502", "2024-09-14", "FESTA2024", "F", "3650", "false", "true"));
        app.addListaEventiToLocalAppDB(eventi, app.getFilesDir());
        // AsyncTasks now run synchronously on the calling thread, so their background work is done
        // when the triggering call returns, and idle() only has to run what they posted.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** As the board's add-post button opens it. */
    private ActivityController<AddPostForBachecaActivity> compose() {
        Intent intent = new Intent(app, AddPostForBachecaActivity.class).putExtra("idEventoForPostPublication", 502);
        // setup() takes the activity through create, start and resume, so its views are ready to
        // use.
        return Robolectric.buildActivity(AddPostForBachecaActivity.class, intent).setup();
    }

    private AddPostForBachecaActivity open() {
        return compose().get();
    }

    private static void idle() {
        // Runs everything queued on the main looper so far, such as callbacks posted by finished
        // tasks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The pixels stay blank, since only the size and the format (PNG or JPEG, chosen by extension)
     * matter to the activity.
     */
    private static File image(File file, int width, int height) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    .compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** A video, and what the host reads from its copy: a 320x240 thumbnail frame, tracks of this size for the transcoder. */
    private File video(File file, String copyName, int width, int height) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), (file.getName() + " video").getBytes());
        String copy = new File(mediaForPost, copyName).getPath();
        ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame(copy, 1_000_000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        // The extractor track's size can differ from the 320x240 metadata: the export test passes
        // 1920x1080 here, and the metadata still gives the thumbnail size.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(copy), MediaFormat.createVideoFormat("video/avc", width, height), new byte[0]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(copy), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), new byte[0]);
        return file;
    }

    /** The gallery button, then the picker's answer with these files; waits for the copies. */
    private void pick(AddPostForBachecaActivity addPost, File... files) throws InterruptedException {
        // Granting READ up front lets the gallery button open the picker straight away, with no
        // permission request.
        shadowOf(app).grantPermissions(READ);
        addPost.btnGalleryForPostPublication(null);
        idle();
        Intent picker = shadowOf(addPost).getNextStartedActivityForResult().intent;
        // Built the way a multi-select picker answers: the first Uri forms the ClipData, and each
        // later file is added as an item.
        ClipData chosen = ClipData.newRawUri("", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) chosen.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        Intent result = new Intent();
        result.setClipData(chosen);
        shadowOf(addPost).receiveResult(picker, Activity.RESULT_OK, result);
        Dialog copying = ShadowDialog.getLatestDialog();
        // Waits for the copying dialog to close, for at most 1000 rounds of 10 ms (about 10 s),
        // idling the looper between sleeps so that posted work can dismiss it.
        for (int i = 0; copying.isShowing() && i < 1000; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private static GridView grid(AddPostForBachecaActivity addPost) {
        GridView grid = addPost.findViewById(R.id.gridViewForMediasForPost);
        // A GridView creates its children only after measure and layout. At 480x800 every cell of
        // these small posts is laid out, so getChildAt(position) matches the adapter position.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        return grid;
    }

    private static boolean videoMark(GridView grid, int position) {
        // A visible video icon overlay is how a cell marks a video.
        return grid.getChildAt(position).findViewById(R.id.imgForIconVideoPreview).getVisibility() == View.VISIBLE;
    }

    @Test
    public void galleryPickCopiesEachMediaOnceIntoTheGrid() throws Exception {
        // A file left over from an earlier post; the assert below shows that opening the activity
        // deletes it.
        image(new File(mediaForPost, "left_over.jpg"), 10, 10);
        AddPostForBachecaActivity addPost = open();
        assertFalse(new File(mediaForPost, "left_over.jpg").exists());
        assertEquals("Anna Neri", text(addPost, R.id.txtNomeCognomePostPublisher));

        File photo = image(new File(gallery, "Camera/IMG_1.jpg"), 640, 480);
        // The photo is picked twice but the grid shows three cells, so a repeated pick is added
        // only once.
        pick(addPost, photo, video(new File(gallery, "Movies/clip.mp4"), "Movies_clip.mp4", 320, 240),
                video(new File(gallery, "Festa/ballo.3gp"), "Festa_ballo.3gp", 320, 240), photo);

        GridView grid = grid(addPost);
        assertEquals(3, grid.getChildCount());
        assertFalse(videoMark(grid, 0));
        assertTrue(videoMark(grid, 1) && videoMark(grid, 2));
        for (String copy : new String[]{"img_Camera_IMG_1.jpg", "Movies_clip.mp4", "Festa_ballo.3gp"})
            assertTrue(copy, new File(mediaForPost, copy).exists());
        // Thumbnails go to the cache dir: an image under its copy's name, and a video under its
        // copy's name with .png appended.
        assertTrue(new File(app.getCacheDir(), "img_Camera_IMG_1.jpg").exists());
        assertTrue(new File(app.getCacheDir(), "Movies_clip.mp4.png").exists());
    }

    private void grantRequested(Activity activity, String permission) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Each request must ask for exactly one permission; the camera test expects them one at a
        // time in the order READ, WRITE, CAMERA.
        assertArrayEquals(new String[]{permission}, request.requestedPermissions);
        // Robolectric records the permission dialog as a started activity; taking it off here
        // means the next poll returns the camera intent.
        shadowOf(activity).getNextStartedActivityForResult(); // the system's permission dialog
        shadowOf(app).grantPermissions(permission);
        // The permission is granted before the callback, so checks the activity makes inside
        // onRequestPermissionsResult see it as granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    private void cameraApp() {
        // Registering a resolver for both capture actions lets the activity find a camera app for
        // photos and videos.
        for (String action : new String[]{MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            ResolveInfo camera = new ResolveInfo();
            camera.activityInfo = new ActivityInfo();
            camera.activityInfo.packageName = "com.example.camera";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), camera);
        }
        // as on a device, Pictures/ and Movies/ lie in the external storage (FileProvider's external-path)
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("").toPath());
        // FileProvider keeps a static cache of path strategies; clearing it stops a strategy built
        // by an earlier test with the old storage root from being reused.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @Test
    public void cameraPhotoAndVideoJoinThePostOnceAllowed() throws Exception {
        cameraApp();
        AddPostForBachecaActivity addPost = open();

        addPost.btnTakePictureForPostPublication(null);
        grantRequested(addPost, READ);
        grantRequested(addPost, WRITE);
        grantRequested(addPost, Manifest.permission.CAMERA);
        Intent photo = shadowOf(addPost).getNextStartedActivityForResult().intent;
        // The MyMediaPath extra carries the file the capture should write to; with no real camera
        // app, the test writes that file itself.
        File shot = new File(photo.getStringExtra("MyMediaPath"));
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.getAction());
        assertEquals("content://it.fenmero.fenmero.fileprovider/pictures/FESTA2024/" + shot.getName(), photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
        image(shot, 640, 480);
        // The data is null, as when a camera app writes to EXTRA_OUTPUT, so the activity can find
        // the photo only through the path it kept.
        shadowOf(addPost).receiveResult(photo, Activity.RESULT_OK, null);

        addPost.btnRecordVideoForPostPublication(null);
        // The permissions are already granted, so recording starts with no further requests.
        Intent movie = shadowOf(addPost).getNextStartedActivityForResult().intent;
        File clip = new File(movie.getStringExtra("MyMediaPath"));
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, movie.getAction());
        assertEquals("content://it.fenmero.fenmero.fileprovider/movies/FESTA2024/" + clip.getName(), movie.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
        // The copy keeps the captured file's own name (the assert below checks it), so the fake
        // metadata is registered under that name.
        video(clip, clip.getName(), 320, 240);
        shadowOf(addPost).receiveResult(movie, Activity.RESULT_OK, null);

        GridView grid = grid(addPost);
        assertEquals(2, grid.getChildCount());
        assertFalse(videoMark(grid, 0));
        assertTrue(videoMark(grid, 1));
        assertTrue(new File(mediaForPost, shot.getName()).exists() && new File(mediaForPost, clip.getName()).exists());
    }

    @Test
    public void aPhotoReturningToTheRecreatedScreenJoinsThePost() throws Exception {
        cameraApp();
        // With every permission granted in advance, the capture intent starts at once.
        shadowOf(app).grantPermissions(READ, WRITE, Manifest.permission.CAMERA);
        ActivityController<AddPostForBachecaActivity> controller = compose();
        controller.get().btnTakePictureForPostPublication(null);
        ShadowActivity.IntentForResult photo = shadowOf(controller.get()).getNextStartedActivityForResult();
        image(new File(photo.intent.getStringExtra("MyMediaPath")), 640, 480);

        // Recreating destroys the instance that started the capture. Since the result carries no
        // data, the new instance can reach the photo only through state saved before it was
        // recreated.
        AddPostForBachecaActivity recreated = controller.recreate().get();
        recreated.onActivityResult(photo.requestCode, Activity.RESULT_OK, null);
        assertEquals(1, grid(recreated).getChildCount());
    }

    /** Pointer i at (xs[i], 400), t ms into the gesture. */
    private static void touch(View view, long t, int action, float... xs) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xs[i];
            at[i].y = 400;
        }
        view.dispatchTouchEvent(MotionEvent.obtain(1000, 1000 + t, action, xs.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** One finger drawn 300 px left (dx < 0) or right in 20 ms. */
    private static void swipe(View view, float dx) {
        // With dx = -300 the finger goes 300, 150, 0.
        touch(view, 0, ACTION_DOWN, 300);
        touch(view, 10, ACTION_MOVE, 300 + dx / 2);
        touch(view, 20, ACTION_UP, 300 + dx);
    }

    /** Two fingers spread from 200 to 400 px apart. */
    private static void pinchOut(View view) {
        // Sets pointer index 1 in the action bits, so POINTER_DOWN and POINTER_UP refer to the
        // second finger.
        int second = 1 << ACTION_POINTER_INDEX_SHIFT;
        touch(view, 0, ACTION_DOWN, 300);
        touch(view, 10, ACTION_POINTER_DOWN | second, 300, 500);
        // The fingers start 200 px apart and end 400 px apart after four 50 px steps, a total
        // scale factor of 2 that stays under TouchImageView's 4x cap, so saveScale ends above 1.
        for (int i = 1; i <= 4; i++) touch(view, 10 + 50 * i, ACTION_MOVE, 300 - 25 * i, 500 + 25 * i);
        touch(view, 300, ACTION_POINTER_UP | second, 200, 600);
        touch(view, 310, ACTION_UP, 200);
    }

    private static int shownWidth(TouchImageView view) {
        // The test images have different widths (300 and 200), so the width of the shown bitmap
        // tells which one is displayed.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void cellsOpenTheirPreviewToBrowseAndDelete() throws Exception {
        AddPostForBachecaActivity addPost = open();
        pick(addPost, image(new File(gallery, "Camera/largo.jpg"), 300, 200), video(new File(gallery, "Movies/clip.mp4"), "Movies_clip.mp4", 320, 240),
                image(new File(gallery, "Camera/alto.png"), 200, 300));

        grid(addPost).getChildAt(0).findViewById(R.id.btnMediaForPostPreviewImage).performClick();
        Dialog preview = ShadowDialog.getLatestDialog();
        TouchImageView image = preview.findViewById(R.id.touchImageViewForMediaPreview);
        assertEquals(300, shownWidth(image));
        // Swiping left moves to the next image and skips the video cell; past the last image it
        // wraps round to the first.
        swipe(image, -300); // next image, past the video
        assertEquals(200, shownWidth(image));
        swipe(image, -300); // round to the first
        assertEquals(300, shownWidth(image));
        swipe(image, 300); // back round to the last
        assertEquals(200, shownWidth(image));
        pinchOut(image);
        assertTrue(image.isZoomed());
        // While zoomed, the one-finger drag pans the image, and the displayed image stays the
        // same.
        swipe(image, -300);
        assertEquals(200, shownWidth(image));
        // Deleting removes the shown image and closes the preview; idle() lets the grid drop the
        // cell.
        preview.findViewById(R.id.btnDeleteMedia).performClick();
        assertFalse(preview.isShowing());
        idle();
        assertEquals(2, grid(addPost).getChildCount());

        // The first pass leaves the player with the back button and the video stays; the second
        // deletes it. Each time, the player's result code and intent are handed back to the
        // activity.
        for (boolean delete : new boolean[]{false, true}) {
            grid(addPost).getChildAt(1).findViewById(R.id.btnMediaForPostPreviewImage).performClick();
            Intent play = shadowOf(addPost).getNextStartedActivityForResult().intent;
            assertEquals(new File(mediaForPost, "Movies_clip.mp4").getPath(), play.getStringExtra("videoPathForVideoIntent"));
            VideoPreviewActivity player = Robolectric.buildActivity(VideoPreviewActivity.class, play).setup().get();
            if (delete) player.btnDeleteVideoPressed(null); else player.btnIndietroPressed(null);
            assertTrue(player.isFinishing());
            shadowOf(addPost).receiveResult(play, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
            idle();
            assertEquals(delete ? 1 : 2, grid(addPost).getChildCount());
        }
    }

    @Test
    public void publishAsksForWhatIsMissingFirst() throws Exception {
        // The text "null" counts as no surname (see InfoUtenteBasic.isValid), so the header shows
        // only the first name.
        app.addSimpleValueToLocalAppDB("cognomeUtente", "null");
        AddPostForBachecaActivity addPost = open();
        assertEquals("Anna", text(addPost, R.id.txtNomeCognomePostPublisher));
        addPost.btnPubblicaPostPressed(null);
        // With no media, publishing stops at this toast before any other check.
        assertEquals("Non c'e' niente da pubblicare!", ShadowToast.getTextOfLatestToast());

        pick(addPost, video(new File(gallery, "Movies/clip.mp4"), "Movies_clip.mp4", 320, 240));
        // READ is denied so that publishing has to ask for it later.
        shadowOf(app).denyPermissions(READ);
        addPost.btnPubblicaPostPressed(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCloseWebViewContent).performClick();
        // Closing the privacy dialog leaves the consent unstored, so the next press shows the
        // dialog again.
        assertNull(app.getSimpleValueFromLocalAppDB("privacyConfirmed"));
        addPost.btnPubblicaPostPressed(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAcceptWebViewContent).performClick();
        assertEquals("T", app.getSimpleValueFromLocalAppDB("privacyConfirmed"));

        AlertDialog names = (AlertDialog) ShadowDialog.getLatestDialog();
        // The AlertDialog's custom frame holds the form: the first EditText (name) comes
        // pre-filled and the second is the surname.
        ViewGroup form = (ViewGroup) ((ViewGroup) names.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        assertEquals("Anna", ((EditText) form.getChildAt(0)).getText().toString());
        ((EditText) form.getChildAt(1)).setText(" Neri ");
        names.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The surrounding spaces were trimmed before saving.
        assertEquals("Neri", app.getSimpleValueFromLocalAppDB("cognomeUtente"));
        assertEquals("Anna Neri", text(addPost, R.id.txtNomeCognomePostPublisher));

        // After the names are set, publishing asks for READ and then WRITE before finishing with
        // RESULT_OK.
        grantRequested(addPost, READ);
        grantRequested(addPost, WRITE);
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(addPost).getResultCode());
    }

    /** Type and size of an exported image. */
    private static String imageIn(ZipFile zip, String name) throws IOException {
        // Every exported file sits under the mediaPostToExport/ folder inside the zip.
        byte[] bytes = zip.getInputStream(zip.getEntry("mediaPostToExport/" + name)).readAllBytes();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        return bounds.outMimeType + " " + bounds.outWidth + "x" + bounds.outHeight;
    }

    /** How many files in dir this process holds open write-only, as a FileOutputStream opens them (Linux's /proc). */
    private static int openWriteOnly(File dir) throws IOException {
        int open = 0;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                String flags = Files.readAllLines(new File("/proc/self/fdinfo", fd.getName()).toPath()).get(1).split("\\s+")[1];
                if (Files.readSymbolicLink(fd.toPath()).startsWith(dir.getCanonicalFile().toPath()) && (Integer.parseInt(flags, 8) & 3) == 1) open++;
            } catch (IOException closedMeanwhile) {
            }
        }
        return open;
    }

    @Test
    public void exportZipsPropertiesImagesAndVideosForTheBoard() throws Exception {
        app.addSimpleValueToLocalAppDB("privacyConfirmed", "T");
        app.addSimpleValueToLocalAppDB("emailUtente", "anna@example.it");
        app.addSimpleValueToLocalAppDB("telefonoUtente", "333 1234");
        shadowOf(app).grantPermissions(READ, WRITE);
        AddPostForBachecaActivity addPost = open();
        File clip = video(new File(gallery, "Movies/clip.mp4"), "Movies_clip.mp4", 1920, 1080);
        pick(addPost, image(new File(gallery, "Camera/grande.png"), 1600, 1200), image(new File(gallery, "Camera/alta.jpg"), 600, 1200), clip);
        ((EditText) addPost.findViewById(R.id.txtMessageForPost)).setText(" Auguri: a tutti & due\nsposi ");

        File tmp = new File(app.getFilesDir(), "tmp");
        // An empty file stands where the export needs a directory, so publishing fails with a
        // toast and the activity stays open.
        Files.write(tmp.toPath(), new byte[0]); // a file where the zip's folder goes: the export fails
        addPost.btnPubblicaPostPressed(null);
        idle();
        assertEquals("Errore imprevisto", ShadowToast.getTextOfLatestToast());
        assertFalse(addPost.isFinishing());

        tmp.delete();
        addPost.btnPubblicaPostPressed(null);
        idle();
        // Checks that no file in the export folder is still held open for writing after
        // publishing.
        assertEquals(0, openWriteOnly(new File(app.getFilesDir(), "mediaPostToExport")));
        // The zip is written to tmp/mediaPostToExport.zip, and its path comes back in the
        // ExportOperationDir extra.
        File zipFile = new File(tmp, "mediaPostToExport.zip");
        assertEquals(zipFile.getPath(), shadowOf(addPost).getResultIntent().getStringExtra("ExportOperationDir"));
        try (ZipFile zip = new ZipFile(zipFile)) {
            assertEquals("[Properties_Utente]\nnome:Anna\ncognome:Neri\nemail:anna@example.it\ntel:333 1234\ntestoPost:Auguri%3A+a+tutti+%26+due%0Asposi",
                    new String(zip.getInputStream(zip.getEntry("mediaPostToExport/proprieta.txt")).readAllBytes(), "UTF-8"));
            // Each image's longer side becomes 800 and its preview's 400, keeping proportions:
            // 1600x1200 gives 800x600 and 400x300, and 600x1200 gives 400x800 and 200x400.
            assertEquals("image/png 800x600", imageIn(zip, "img_Camera_grande.png"));
            assertEquals("image/png 400x300", imageIn(zip, "imagePreviews/img_Camera_grande.png"));
            assertEquals("image/jpeg 400x800", imageIn(zip, "img_Camera_alta.jpg"));
            assertEquals("image/jpeg 200x400", imageIn(zip, "imagePreviews/img_Camera_alta.jpg"));
            // The video preview is a PNG of the registered 320x240 frame, named after the clip
            // with a .PNG extension.
            assertEquals("image/png 320x240", imageIn(zip, "videoPreviews/Movies_clip.PNG"));
            assertArrayEquals(Files.readAllBytes(clip.toPath()), zip.getInputStream(zip.getEntry("mediaPostToExport/Movies_clip.mp4")).readAllBytes());
        }
    }

    @Test
    public void aVideoWithNoSoundIsTranscodedToo() throws Exception {
        // Opening first matters here: it empties mediaForPost, which would otherwise remove the
        // clip written below.
        AddPostForBachecaActivity addPost = open(); // empties the post's media folder
        File clip = new File(mediaForPost, "muto.mp4");
        clip.getParentFile().mkdirs();
        Files.write(clip.toPath(), "muto video".getBytes());
        // Only a video track is registered, so the transcoder runs with no audio track.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip.getPath()), MediaFormat.createVideoFormat("video/avc", 1920, 1080), new byte[0]);
        File mp4 = new File(app.getCacheDir(), "muto.mp4");

        assertEquals(MediaForMobileTranscoder.TranscodingProgressState.COMPLETED,
                new MediaForMobileTranscoder(clip.getPath(), mp4.getPath(), addPost).transcode(1280, 720));
        // The output file's bytes equal the source's.
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(mp4.toPath()));
    }
}
