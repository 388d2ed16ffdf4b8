package it.fenmero.fenmero;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Mostra la preview della fotocamera (in verticale) per QrReaderActivity.
 * La fotocamera viene aperta e rilasciata dall'activity.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder mHolder;
    private Camera mCamera;
    private Camera.PreviewCallback previewCallback;
    private Camera.AutoFocusCallback autoFocusCallback;

    public CameraPreview(Context context, Camera camera,
                         Camera.PreviewCallback previewCb,
                         Camera.AutoFocusCallback autoFocusCb) {
        super(context);
        mCamera = camera;
        previewCallback = previewCb;
        autoFocusCallback = autoFocusCb;

        mHolder = getHolder();
        mHolder.addCallback(this);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (holder.getSurface() == null) {
            return;
        }
        //fermo la preview prima di riavviarla
        try {
            if (mCamera != null)
                mCamera.stopPreview();
        } catch (Throwable t) {
            //la preview non era avviata
        }
        startPreview(holder);
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        //la fotocamera viene rilasciata dall'activity
    }

    private void startPreview(SurfaceHolder holder) {
        // La fotocamera puo' essere null (non disponibile) o gia' rilasciata dopo una lettura:
        // in quel caso l'errore viene solo stampato.
        if (mCamera == null)
            return;
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewCallback(previewCallback);
            mCamera.startPreview();
            mCamera.autoFocus(autoFocusCallback);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
