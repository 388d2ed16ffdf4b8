/*
 * Surface view that keeps the video's aspect ratio once setImageSize supplies its dimensions.
 * Until then it takes the default measured size.
 */
package it.fenmero.fenmero.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Per la preview del video transcodificato
 */
public class TranscodeSurfaceView extends SurfaceView {
    //dimensioni del video
    int mVideoWidth;
    int mVideoHeight;
    int widthMeasureSpec;
    int heightMeasureSpec;

    public TranscodeSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //dimensioni passate per la view
        this.widthMeasureSpec = widthMeasureSpec;
        this.heightMeasureSpec = heightMeasureSpec;
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);

        //mantiene le proporzioni del video
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            // Cross-multiplying compares the ratios without division. For a 1280x720 video in
            // 1080x1920, 1280*1920 > 1080*720, so the height becomes 1080*720/1280 = 607.
            if (mVideoWidth * height > width * mVideoHeight) {
                height = width * mVideoHeight / mVideoWidth;
            } else if (mVideoWidth * height < width * mVideoHeight) {
                width = height * mVideoWidth / mVideoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }
}
