/*
 * Exercises QrReaderActivity's camera life cycle and what a decoded code leads to. The two helpers
 * start the preview by hand and build NV21 frames, with or without a QR code drawn with ZXing,
 * which the tests pass to the camera's preview callback. The camera permission must be granted
 * before a preview appears. A code scanned for the registration form returns to that form with the
 * typed fields kept. A code scanned from MainActivity's message starts the photobook download.
 */
package it.fenmero.fenmero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class QrReaderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The reader once its camera preview surface exists; returns its camera. */
    private static Camera previewing(QrReaderActivity reader) {
        // The preview view is the first child of the cameraPreview frame, added only once the
        // camera may be used.
        CameraPreview preview = (CameraPreview) ((FrameLayout) reader.findViewById(R.id.cameraPreview)).getChildAt(0);
        // Called directly so the preview starts without waiting for a real surface.
        preview.surfaceCreated(preview.getHolder());
        // Reads the activity's private camera field, which pause and resume replace.
        return ReflectionHelpers.getField(reader, "mCamera");
    }

    /** An NV21 preview frame of the camera's size: white, with the QR code of text (if any) on the left. */
    private static byte[] frame(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 is a full-size luma plane followed by interleaved chroma at quarter resolution;
        // e.g. 640×480 gives 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // Luma 255 everywhere gives a white picture.
        Arrays.fill(nv21, (byte) 255);
        // Chroma 128 is neutral, so the frame has no colour.
        Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 128);
        if (text != null) {
            // The code is a square of side equal to the preview height, drawn from column 0.
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
            for (int y = 0; y < size.height; y++)
                for (int x = 0; x < size.height; x++)
                    if (code.get(x, y)) nv21[y * size.width + x] = 0;
        }
        return nv21;
    }

    @Test
    public void cameraPermissionIsAskedAndADenialCloses() {
        QrReaderActivity reader = Robolectric.buildActivity(QrReaderActivity.class).setup().get();

        ShadowActivity.PermissionsRequest request = shadowOf(reader).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // Without the permission, no preview view is added.
        assertEquals(0, ((FrameLayout) reader.findViewById(R.id.cameraPreview)).getChildCount());
        // Answering the request with a denial makes the reader finish.
        reader.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(reader.isFinishing());
    }

    @Test
    public void scannedCodeFillsTheRegistrationKeepingWhatWasTyped() throws Exception {
        UserInfoActivity form = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        int[] fields = {R.id.txtNome, R.id.txtCognome, R.id.txtEmail, R.id.txtPhone};
        String[] typed = {"Anna", "Neri", "anna@example.it", "333 1234"};
        for (int i = 0; i < fields.length; i++) ((TextView) form.findViewById(fields[i])).setText(typed[i]);
        // The view argument is null, so the handler must not use it.
        form.btnReadQrCodeClicked(null);
        Intent scan = shadowOf(form).getNextStartedActivity();

        QrReaderActivity reader = Robolectric.buildActivity(QrReaderActivity.class, scan).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(reader).getLastRequestedPermission();
        // Granted before the result arrives so the reader can open the camera when it handles it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        reader.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Clears earlier starts so that the only intent left later is the one caused by the scan.
        shadowOf(reader).clearNextStartedActivities();
        Camera camera = previewing(reader);
        ShadowCamera shadowCamera = shadowOf(camera);
        assertTrue(shadowCamera.isPreviewing());
        // The preview is turned 90 degrees for a portrait screen.
        assertEquals(90, shadowCamera.getDisplayOrientation());
        assertTrue(shadowCamera.hasRequestedAutoFocus());

        // A blank frame decodes to nothing: no activity starts and the camera stays open.
        shadowCamera.invokePreviewCallback(frame(camera, null));
        assertNull(shadowOf(reader).getNextStartedActivity());
        assertFalse(shadowCamera.isReleased());

        // A readable code releases the camera and sends the result back to the registration form.
        shadowCamera.invokePreviewCallback(frame(camera, "SPOSI2024"));
        assertTrue(shadowCamera.isReleased());
        Intent back = shadowOf(reader).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), back.getComponent().getClassName());
        // A new form built from the returned intent shows the scanned code and the four typed
        // values.
        UserInfoActivity filled = Robolectric.buildActivity(UserInfoActivity.class, back).setup().get();
        assertEquals("SPOSI2024", ((TextView) filled.findViewById(R.id.txtCodiceAccesso)).getText().toString());
        for (int i = 0; i < fields.length; i++) assertEquals(typed[i], ((TextView) filled.findViewById(fields[i])).getText().toString());
    }

    @Test
    public void theCameraIsReleasedWhilePausedAndOpenedAgainOnResume() {
        // Granting before setup lets the camera open without a permission round.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<QrReaderActivity> controller = Robolectric.buildActivity(QrReaderActivity.class).setup();
        Camera camera = previewing(controller.get());

        // Pausing releases the camera; resuming opens a different Camera object, reached again
        // through previewing().
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        controller.resume();
        Camera reopened = previewing(controller.get());
        assertNotSame(camera, reopened);
        assertTrue(shadowOf(reopened).isPreviewing());
    }

    @Test
    public void scannedPhotobookCodeOpensItsDownload() throws Exception {
        File home = new File(app.getFilesDir(), "home/index.html");
        home.getParentFile().mkdirs();
        Files.write(home.toPath(), "<html></html>".getBytes());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops whatever MainActivity started on launch, so the next intent is the scanner's.
        shadowOf(main).clearNextStartedActivities();
        // Message "10" from the page opens a dialog whose positive button starts the scanner.
        main.webAppInterface.postMessage("10");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals(QrReaderActivity.class.getName(), scan.getComponent().getClassName());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        QrReaderActivity reader = Robolectric.buildActivity(QrReaderActivity.class, scan).setup().get();
        Camera camera = previewing(reader);
        // Opened from MainActivity rather than the form, the reader turns a scanned photobook code
        // into a download and finishes.
        shadowOf(camera).invokePreviewCallback(frame(camera, "FB1001"));

        Intent download = shadowOf(reader).getNextStartedActivity();
        assertEquals(DownloadFotolibroActivity.class.getName(), download.getComponent().getClassName());
        assertEquals("FB1001", download.getStringExtra("codiceFotolibroToDownload"));
        assertTrue(reader.isFinishing());
    }
}
