/*
 * Builds one thumbnail cell for a media item in a post being prepared, using the item's bitmap or
 * preview file, marking videos with an icon and handing taps to the swipe listener's
 * showMediaPreview.
 */
package it.fenmero.fenmero;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import it.fenmero.fenmero.helpers.CameraMediaType;
import it.fenmero.fenmero.helpers.MediaForPublication;
import it.fenmero.fenmero.helpers.MyOnSwipeTouchListener;

import java.io.File;

public class CellForSingleMediaForPublication extends RelativeLayout {

    MediaForPublication mediaForPublication;
    Activity activity;
    ViewGroup rootView;
    MyOnSwipeTouchListener myOnSwipeTouchListener;

    public CellForSingleMediaForPublication(Activity activity, MediaForPublication mediaForPublication, MyOnSwipeTouchListener myOnSwipeTouchListener) {
        super(activity);
        init(activity, mediaForPublication, myOnSwipeTouchListener);
    }

    /**
     * Inflates the layout into this cell, then fills the image and the video icon from the given
     * item; it must run before taps are handled, since btnPressed reads the stored item and
     * listener.
     */
    public void init(Activity activity, MediaForPublication mediaForPublication, MyOnSwipeTouchListener myOnSwipeTouchListener) {
        this.activity = activity;
        this.mediaForPublication = mediaForPublication;
        this.myOnSwipeTouchListener = myOnSwipeTouchListener;

        rootView = (ViewGroup)this.inflate(activity, R.layout.cell_for_single_media_for_publication,  this);

        ImageButton imageButton = (ImageButton) rootView.findViewById(R.id.btnMediaForPostPreviewImage);

        Bitmap tmpBitmap = mediaForPublication.getPreviewBitmap();

        // A preview path is used only when no bitmap is held and the file exists; with neither,
        // the layout's own image stays.
        if(tmpBitmap == null){
            String previewImagePath = mediaForPublication.getPreviewPath();
            if( previewImagePath != null){
                File tmpFile = new File(previewImagePath);
                if(tmpFile.exists()){
                    tmpBitmap = BitmapFactory.decodeFile(previewImagePath);
                }
            }
        }

        if(tmpBitmap != null){
            imageButton.setImageBitmap(tmpBitmap);
        }

        View imgForPreviewIcon = rootView.findViewById(R.id.imgForIconVideoPreview);
        // The media type is compared without regard to case against CameraMediaType.VIDEO; any
        // other type hides the icon.
        if(mediaForPublication.getMediaType().equalsIgnoreCase(CameraMediaType.VIDEO)){
            imgForPreviewIcon.setVisibility(View.VISIBLE);
        } else {
            imgForPreviewIcon.setVisibility(View.INVISIBLE);
        }

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CellForSingleMediaForPublication.this.btnPressed(v);
            }
        });

    }

    /**
     * Opens the preview for this cell's item; with a null listener, taps do nothing.
     */
    public void btnPressed(View V){
        if(myOnSwipeTouchListener != null){
            myOnSwipeTouchListener.showMediaPreview(this.mediaForPublication);
        }
    }


}
