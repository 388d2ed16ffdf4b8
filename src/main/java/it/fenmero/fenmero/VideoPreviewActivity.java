/*
 * Plays the video whose path arrives in the videoPathForVideoIntent extra, with standard playback
 * controls anchored to the view. The back button just closes the screen. The delete button closes
 * it with RESULT_OK and the same path under VIDEO_FILE_PATH_TO_DELETE, which reaches the starting
 * activity only if it was started for a result.
 */
package it.fenmero.fenmero;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoPreviewActivity extends AppCompatActivity {

    /**
     * Key under which the path is returned, read by the caller from the result intent.
     */
    public static final String VIDEO_FILE_PATH_TO_DELETE = "videoFilePathToDelete";

    String videoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_preview);

        VideoView videoview = (VideoView) findViewById(R.id.videoView1);

        MediaController mediacontroller = new MediaController(this);
        mediacontroller.setAnchorView(videoview);

        Intent intent = this.getIntent();
        if(intent != null) {
            videoPath = intent.getStringExtra("videoPathForVideoIntent");
        } else {
            // Without an intent, setup stops here and nothing plays.
            return;
        }

        Uri video = Uri.parse(videoPath);
        videoview.setMediaController(mediacontroller);
        videoview.setVideoURI(video);

        videoview.requestFocus();
        videoview.start();
    }

    public void btnIndietroPressed(View view) {
        this.finish();
    }

    public void btnDeleteVideoPressed(View view) {
        Intent intentToReturn = new Intent();
        intentToReturn.putExtra(VIDEO_FILE_PATH_TO_DELETE, videoPath);

        setResult(RESULT_OK, intentToReturn);
        this.finish();
    }
}
