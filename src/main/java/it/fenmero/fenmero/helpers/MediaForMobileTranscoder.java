package it.fenmero.fenmero.helpers;

import android.app.Activity;
import android.media.MediaCodecInfo;

import it.fenmero.fenmero.MyStaticUtilities;

import java.io.File;
import java.io.IOException;

import org.m4m.AudioFormat;
import org.m4m.IProgressListener;
import org.m4m.MediaComposer;
import org.m4m.MediaFileInfo;
import org.m4m.Uri;
import org.m4m.VideoFormat;
import org.m4m.android.AndroidMediaObjectFactory;
import org.m4m.android.AudioFormatAndroid;
import org.m4m.android.VideoFormatAndroid;

/**
 * Per la trasformazione dei video in formato mp4
 */
public class MediaForMobileTranscoder {
    private String srcVideoPath;
    protected String dstMediaPath;
    protected final String videoMimeType = "video/avc";
    /**
     * Expressed in kilobytes, as setVideoBitRateInKBytes expects.
     */
    protected int videoBitRateInKBytes = 5000;
    protected final int videoFrameRate = 30;
    protected final int videoIFrameInterval = 1;
    protected final String audioMimeType = "audio/mp4a-latm";
    //qualita' audio
    protected final int audioSampleRate = 44100;
    protected final int audioChannelCount = 2;
    /**
     * 96 * 1024 = 98304, passed to setAudioBitrateInBytes.
     */
    protected final int audioBitRate = 96 * 1024;
    protected MediaFileInfo mediaFileInfo = null;
    private Activity callingActivity;
    private volatile float lastProgress = 0;
    protected AudioFormat audioFormat = null;
    protected VideoFormat videoFormat = null;

    /**
     * Null until transcode has been called once.
     */
    public TranscodingProgressState getTranscodingProgressState() {
        return transcodingProgressState;
    }

    private volatile TranscodingProgressState transcodingProgressState;

    /**
     * Crea l'instanza del trasformatore di video
     *
     * @param srcVideoPath    path video sorgente
     * @param dstMediaPath    path video di destinazione
     * @param callingActivity activity in corso
     */
    public MediaForMobileTranscoder(String srcVideoPath,
                                    String dstMediaPath, Activity callingActivity) {
        this.srcVideoPath = srcVideoPath;
        this.dstMediaPath = dstMediaPath;
        this.callingActivity = callingActivity;
    }

    public enum TranscodingProgressState {IN_PROGRESS, COMPLETED, IN_ERROR}


    /**
     * Fa partire il processo di transcodifica
     *
     * @param targetWidth  larghezza massima
     * @param targetHeight altezza massima
     * @return Restituisce lo stato del processo
     * @throws Exception Qualunque eccezione che puo' verificarsi
     */
    public TranscodingProgressState transcode(int
                                                      targetWidth, int targetHeight)
            throws Exception {

        //inizializa il transcoding
        transcodingProgressState = TranscodingProgressState.IN_PROGRESS;
        // Must run before the size check. It fills videoFormat, audioFormat and mediaFileInfo,
        // which are read later. Failures are only printed, so these fields stay null: with no
        // video format there is nothing to transcode.
        this.initializeFileInfo();
        if (videoFormat == null) {
            transcodingProgressState = TranscodingProgressState.IN_ERROR;
            return transcodingProgressState;
        }

        // Transcoding is skipped only when the source's longer side is strictly smaller than the
        // target's longer side. With a 1280x720 target, a 640x480 source is copied unchanged, but
        // a 1280x720 source is still transcoded.
        if (Math.max(videoFormat.getVideoFrameSize().width(),
                videoFormat.getVideoFrameSize().height())
                < Math.max(targetWidth, targetHeight)) {
            System.out.println("***********************************************");
            System.out.println("NON C'E' BISOGNO DI RIDIMENSIONARE IL VIDEO " +
                    srcVideoPath);
            System.out.println("***********************************************");
            //Copio direttamente il video dalla sorgente alla destinazione
            MyStaticUtilities.copyFile(srcVideoPath, dstMediaPath);
            return TranscodingProgressState.COMPLETED;
        }

        // creo il composer usando una fabbrica per creare oggetti multimediali
        AndroidMediaObjectFactory factory = new AndroidMediaObjectFactory(
                callingActivity.getApplicationContext());
        MediaComposer mediaComposer = new MediaComposer(
                factory, progressListener);
        //Impostare i parametri di transcodifica
        setTranscodeParameters(mediaComposer, targetWidth, targetHeight);
        mediaComposer.start();
        // Polls every 200 ms until a listener callback moves the state away from IN_PROGRESS. This
        // is the only way out of the loop. Any Throwable, including interruption of the sleep, is
        // swallowed and polling continues.
        do {
            try {
                // Snapshot of the progress, used to detect that it has stopped advancing during
                // the sleep.
                float refLastProgress = lastProgress;
                Thread.sleep(200);
                if (refLastProgress == lastProgress) {
                    // A stall counts only above 90%. Below that, the loop simply keeps waiting.
                    if (refLastProgress > 0.9) {
                        //Se la transcodifica finisce con qualche secondo di
                        // ritardo
                        Thread.sleep(1300);
                        if (lastProgress == refLastProgress) {
                            //Il callback di completamento non sembra essere
                            // stato chiamato
                            System.out.println(
                                    "*******onMediaDone not called: " +
                                            "Calling STOP: " +
                                            lastProgress);
                            // Forced stop when progress has not moved for about 1.5 s near the
                            // end. The loop still waits for onMediaDone or onError to change the
                            // state.
                            mediaComposer.stop();
                            File tmpFile = new File(dstMediaPath);
                            System.out.println("onMedia FILE_NAME IS " + tmpFile.getName());
                            Thread.sleep(500);
                        }
                    }
                }
            } catch (Throwable e) {
            }
        }while (this.transcodingProgressState ==
                TranscodingProgressState.IN_PROGRESS);
        return this.transcodingProgressState;
    }



    /**
     * The source must be added before the target. The source's rotation metadata is handed to the
     * target file so the output keeps the same orientation.
     */
    protected void setTranscodeParameters(MediaComposer mediaComposer,
                                          int targetWidth, int targetHeight)
            throws IOException {
        //Impostare il file sorgente
        mediaComposer.addSourceFile(getM4M_UriFromPath(srcVideoPath));
        //recupero l'orientamento dei metadata del video
        int rotation = mediaFileInfo.getRotation();
        //Imposto il file di destinazione
        mediaComposer.setTargetFile(dstMediaPath, rotation);
        configureVideoEncoder(mediaComposer, targetWidth, targetHeight);
        configureAudioEncoder(mediaComposer);
    }

    //Converte un path locale in un Uri di m4m
    private Uri getM4M_UriFromPath(String path) {
        // Only the path part of the file Uri is passed on to m4m.
        android.net.Uri tempUri = android.net.Uri.fromFile(new File(path));
        return new Uri(tempUri.getPath());
    }

    /**
     * Si occupa del transcoder video
     */
    //TODO controllare se la rotazione dei video funziona anche quando si e' in modalita'
    // landscape
    protected void configureVideoEncoder(MediaComposer mediaComposer, int
            targetWidth, int targetHeight) {
        // Width and height are used exactly as passed. The source aspect ratio is not applied
        // here.
        VideoFormatAndroid videoFormatAndroid = new
                VideoFormatAndroid(videoMimeType, targetWidth, targetHeight);
        videoFormatAndroid.setVideoBitRateInKBytes(videoBitRateInKBytes);
        videoFormatAndroid.setVideoFrameRate(videoFrameRate);
        videoFormatAndroid.setVideoIFrameInterval(videoIFrameInterval);
        mediaComposer.setTargetVideoFormat(videoFormatAndroid);
    }

    /**
     * Si occupa del transcoder audio
     */
    protected void configureAudioEncoder(MediaComposer mediaComposer) {
        // The output keeps the source's sample rate and channel count. Only the codec, bitrate
        // and AAC LC profile are changed. A source with no audio track gets no audio format.
        if (audioFormat == null)
            return;
        AudioFormatAndroid audioFormatAndroid = new AudioFormatAndroid(
                audioMimeType, audioFormat.getAudioSampleRateInHz(),
                audioFormat.getAudioChannelCount());
        audioFormatAndroid.setAudioBitrateInBytes(audioBitRate);
        audioFormatAndroid.setAudioProfile(MediaCodecInfo.CodecProfileLevel
                .AACObjectLC);
        mediaComposer.setTargetAudioFormat(audioFormatAndroid);
    }

    private void initializeFileInfo() {
        try {
            mediaFileInfo = new MediaFileInfo(
                    new AndroidMediaObjectFactory(callingActivity.getApplicationContext()));
            mediaFileInfo.setUri(getM4M_UriFromPath(srcVideoPath));
            audioFormat = (AudioFormat) mediaFileInfo.getAudioFormat();
            if (audioFormat == null) {
                System.out.println("Audio format info not available");
            }
            videoFormat = (VideoFormat) mediaFileInfo.getVideoFormat();
            if (videoFormat == null) {
                System.out.println("Video format info unavailable");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The state and progress written here are what the polling loop in transcode reads to decide
     * when to return.
     */
    IProgressListener progressListener = new IProgressListener() {
        @Override
        public void onMediaStart() {
            transcodingProgressState = TranscodingProgressState.IN_PROGRESS;
            System.out.println("onMediaStart");
        }

        @Override
        public void onMediaProgress(float progress) {
            lastProgress = progress;
        }

        @Override
        public void onMediaDone() {
            System.out.println("onMediaDone");
            transcodingProgressState = TranscodingProgressState.COMPLETED;
        }

        @Override
        public void onMediaPause() {
            System.out.println("onMediaPause");
        }

        @Override
        public void onMediaStop() {
            System.out.println("onMediaStop");
        }

        @Override
        public void onError(Exception e) {
            System.out.println("onMediaError");
            e.printStackTrace();
            transcodingProgressState = TranscodingProgressState.IN_ERROR;
        }
    };
}
