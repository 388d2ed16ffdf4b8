/*
 * Scans QR codes from the back camera preview with the ZBar scanner and hands the first decoded
 * text to the next screen. onCreate checks camera permission. Once it is granted, initCamera opens
 * the camera, sets up a QR-only scanner and installs a CameraPreview wired to previewCb and
 * autoFocusCB. Each preview frame goes to previewCb. On a hit it releases the camera, vibrates,
 * plays a click and sends the code as an intent extra to DownloadFotolibroActivity or
 * UserInfoActivity, chosen by a launch flag. mCamera and previewing are shared by the lifecycle
 * methods, the autofocus loop and releaseCamera, whose null mCamera lets onResume reopen the
 * camera.
 */
package it.fenmero.fenmero;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class QrReaderActivity extends AppCompatActivity {

    private Camera mCamera;
    private CameraPreview mPreview;
    private Handler autoFocusHandler;
    /**
     * Gates the autofocus loop; releaseCamera clears it first, so a doAutoFocus already queued on
     * the handler does nothing.
     */
    private boolean previewing = true;
    /**
     * Read once from the launch intent in onCreate; previewCb uses it to decide which screen
     * receives the decoded code.
     */
    private boolean forFotolibro = false;

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 1;

    private Activity thisActivityInstance;

    /**
     * Created in initCamera and read on every preview frame, so it is rebuilt each time the camera
     * is reopened.
     */
    ImageScanner scanner;

    static {
        // Load the iconv library for the barcode decoder; a failure here is not fatal.
        try {
            System.loadLibrary("iconv");
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_reader);

        ImageButton btnIndietro = (ImageButton)this.findViewById(R.id.qrReader_btnBack);
        btnIndietro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        thisActivityInstance = this;
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Intent intent = getIntent();
        forFotolibro = false;
        if(intent != null) {
            // The flag is kept in forFotolibro and removed from the intent, so a later read of
            // getIntent no longer sees it.
            forFotolibro = intent.getBooleanExtra("scanForQrCodeFotolibro", false);
            intent.removeExtra("scanForQrCodeFotolibro");
        }

        // When the permission is missing, the camera is opened only after the user answers, in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this.getBaseContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            initCamera();
        } else {
            // request permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST:
                // An empty grantResults array means the request was interrupted; it is treated
                // like a denial and the screen closes.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initCamera();
                } else {
                    onBackPressed();
                }
                break;
        }
    }

    private void initCamera() {
        autoFocusHandler = new Handler();
        // getCameraInstance returns null when no camera can be opened, and that null is still
        // handed to CameraPreview below.
        mCamera = getCameraInstance();
        previewing = true;

        /* Instance barcode scanner */
        scanner = new ImageScanner();
        // A symbology of 0 applies the option to every type. Density 3 is set on both axes, then
        // all decoders are disabled before QR alone is enabled again, so only QR codes are
        // reported. Swapping the last two calls would turn QR off as well.
        scanner.setConfig(0, Config.X_DENSITY, 3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);
        scanner.setConfig(0, Config.ENABLE, 0);
        scanner.setConfig(Symbol.QRCODE, Config.ENABLE, 1);

        mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
        FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
        // initCamera also runs from onResume after a release, so a preview left by an earlier call
        // is swapped out rather than stacked in the frame.
        View oldView=preview.getChildAt(0);

        if(oldView!=null) {
            preview.removeView(oldView);
            preview.addView(this.mPreview);
        }
        else {
            preview.addView(mPreview);
        }
    }

    @Override
    protected void onPostCreate(Bundle onSavedState) {
        super.onPostCreate(onSavedState);

        Toast.makeText(this.getApplicationContext(), "Punta al codice QR che ti e' stato fornito!", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MyApplication)this.getApplication()).stopInPauseTimer();
        // The camera released in onPause (or after a decode) is opened again.
        if (mCamera == null && ContextCompat.checkSelfPermission(this.getBaseContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // The null check keeps the first onResume, which follows initCamera in onCreate, from
            // opening a second camera.
            initCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing on every pause frees the camera and sets mCamera to null, which onResume takes
        // as the signal to reopen it.
        releaseCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseCamera();
    }

    public static Camera getCameraInstance(){
        Camera c = null;
        try {
            // With no argument this opens the first back-facing camera, and it returns null if the
            // device has none.
            c = Camera.open(); // attempt to get a Camera instance
        }
        catch (Exception e){
            e.printStackTrace();
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }

    /**
     * Requests one autofocus pass. Its callback, autoFocusCB, posts this runnable again, forming a
     * loop that stops once previewing is false or mCamera is null.
     */
    private Runnable doAutoFocus = new Runnable() {
        public void run() {
            if (previewing && mCamera!=null) {
                mCamera.autoFocus(autoFocusCB);
            }
        }
    };


    Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();

            // Y800 is 8-bit greyscale. The default preview format puts width times height
            // luminance bytes first, and that is the part the scanner reads.
            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);

            // scanImage returns the number of symbols found, so 0 means no code in this frame and
            // the callback waits for the next one.
            int result = scanner.scanImage(barcode);

            if (result != 0) {
                SymbolSet syms = scanner.getResults();
                for (Symbol sym : syms) {
                    // Releasing first clears the preview callback, so no further frames are
                    // decoded and no second screen is started for the same code.
                    QrReaderActivity.this.releaseCamera();
                    String code = sym.getData();
                    // Feedback is best effort: any failure while vibrating or playing the click is
                    // printed, and the code is still delivered.
                    try {
                        // Get instance of Vibrator from current Context
                        Context context = QrReaderActivity.this.getBaseContext();
                        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

                        // Vibrate for 1000 milliseconds
                        v.vibrate(1000);
                        Uri myUri = Uri.parse("file:///system/media/audio/ui/camera_click.ogg");

                        MediaPlayer mp = MediaPlayer.create(context, myUri);
                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            public void onCompletion(MediaPlayer player) {
                                // Each click gets its own MediaPlayer, which is freed here once
                                // playback ends.
                                player.release();
                            }
                        });
                        mp.start();
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }

                    // Only this branch finishes the scanner; the other branch leaves it on the
                    // back stack, and onResume opens the camera again when the user comes back.
                    if(QrReaderActivity.this.forFotolibro) {
                        Intent intent = new Intent(
                            MainActivity.staticInstance,
                            DownloadFotolibroActivity.class);

                        intent.putExtra("codiceFotolibroToDownload", code);

                        QrReaderActivity.this.startActivity(intent);
                        QrReaderActivity.this.finish();

                    } else {
                        Intent intent = new Intent(
                                QrReaderActivity.this.getApplicationContext(),
                                UserInfoActivity.class);

                        intent.putExtra("codeFromQrReader", code);

                        QrReaderActivity.this.startActivity(intent);
                    }
                    // Only the first code read is used.
                    break;
                }
            }
        }
    };

    // Mimic continuous auto-focusing
    Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            // Waits one second after each focus pass, whether or not it succeeded, before
            // doAutoFocus asks for the next one.
            autoFocusHandler.postDelayed(doAutoFocus, 1000);
        }
    };

    /**
     * The null check lets this run after a decode, in onPause and again in onDestroy without
     * touching a released camera.
     */
    private void releaseCamera(){
        if (mCamera != null){
            // previewing is cleared and the preview callback detached before release, so neither a
            // queued autofocus nor a late frame reaches the released camera. mCamera is nulled
            // last so onResume knows to reopen it.
            previewing = false;
            mCamera.setPreviewCallback(null);
            mCamera.release();        // release the camera for other applications
            mCamera = null;
        }
    }

}
