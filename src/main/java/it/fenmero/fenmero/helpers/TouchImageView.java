package it.fenmero.fenmero.helpers;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView con zoom (pinch) e trascinamento dell'immagine zoomata.
 * Senza zoom l'immagine e' mostrata in FIT_CENTER; durante lo zoom si usa la matrice.
 *
 * AddPostForBachecaActivity imposta con setOnTouchListener il suo listener per lo swipe, che
 * consuma l'ACTION_DOWN: in quel caso onTouchEvent non riceverebbe tutti gli eventi. Per questo
 * setOnTouchListener e' sovrascritto: il listener passato viene avvolto da uno interno che
 * manda ogni evento prima allo zoom e poi al listener dell'activity, cosi' funzionano entrambi.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_SCALE = 4f;

    private final Matrix matrix = new Matrix();
    private float saveScale = 1f;
    private float lastX, lastY;
    private ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        setScaleType(ScaleType.FIT_CENTER);
        //installa il listener interno anche se l'activity non ne imposta uno
        setOnTouchListener(null);
    }

    @Override
    public void setOnTouchListener(final OnTouchListener listener) {
        super.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                handleZoomTouch(event);
                if (listener != null)
                    listener.onTouch(v, event);
                //tutti gli eventi servono allo zoom: li consumo sempre
                return true;
            }
        });
    }

    public boolean isZoomed() {
        return saveScale > 1f;
    }

    public void resetZoom() {
        saveScale = 1f;
        matrix.reset();
        setImageMatrix(matrix);
        setScaleType(ScaleType.FIT_CENTER);
    }

    private void handleZoomTouch(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
                //l'indice 0 puo' cambiare dito: evito salti nel trascinamento
                lastX = Float.NaN;
                break;
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (isZoomed() && !scaleDetector.isInProgress() && event.getPointerCount() == 1
                        && !Float.isNaN(lastX)) {
                    matrix.postTranslate(x - lastX, y - lastY);
                    fixTranslation();
                    setImageMatrix(matrix);
                }
                lastX = x;
                lastY = y;
                break;
        }
    }

    //tiene l'immagine dentro la view (centrata sul lato piu' piccolo della view)
    private void fixTranslation() {
        Drawable d = getDrawable();
        if (d == null)
            return;
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(r);
        matrix.postTranslate(delta(r.left, r.right, getWidth()), delta(r.top, r.bottom, getHeight()));
    }

    private static float delta(float start, float end, float viewSize) {
        if (end - start <= viewSize)
            return (viewSize - (end - start)) / 2 - start;
        if (start > 0)
            return -start;
        if (end < viewSize)
            return viewSize - end;
        return 0;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (getDrawable() == null)
                return false;
            if (getScaleType() != ScaleType.MATRIX) {
                //parto dalla matrice del FIT_CENTER attuale
                matrix.set(getImageMatrix());
                setScaleType(ScaleType.MATRIX);
                setImageMatrix(matrix);
            }
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float newScale = Math.max(1f, Math.min(MAX_SCALE, saveScale * detector.getScaleFactor()));
            float factor = newScale / saveScale;
            saveScale = newScale;
            matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
            fixTranslation();
            setImageMatrix(matrix);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            //tornato alla dimensione iniziale: ricentro l'immagine
            if (!isZoomed())
                resetZoom();
        }
    }
}
