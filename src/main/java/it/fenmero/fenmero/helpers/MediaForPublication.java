package it.fenmero.fenmero.helpers;

import android.app.Activity;
import android.graphics.Bitmap;

import it.fenmero.fenmero.MyStaticUtilities;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Per la gestione dei media pronti per la pubblicazione
 */
public class MediaForPublication {
    //Dimesione delle immagini in output
    static int IMAGE_MAX_SIZE_FOR_EXPORT = 800;
    /**
     * Maximum width and height passed to resizeImage: 800 for the exported image, 400 for its
     * preview.
     */
    static int IMAGE_PREVIEW_SIZE_FOR_EXPORT = 400;
    private String mediaPath;
    //La preview e' un'immagine sia che il file sia un immagine che un video
    private String previewPath;
    private Bitmap previewBitmap;
    //Tipo di media: puo' essere Image o Video
    private String mediaType;

    public MediaForPublication(String mediaPath, String previewPath, Bitmap previewBitmap, String mediaType) {
        this.mediaPath = mediaPath;
        this.previewPath = previewPath;
        this.previewBitmap = previewBitmap;
        this.mediaType = mediaType;
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    public String getPreviewPath() {
        return previewPath;
    }

    public void setPreviewPath(String previewPath) {
        this.previewPath = previewPath;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public Bitmap getPreviewBitmap() {
        return previewBitmap;
    }

    public void setPreviewBitmap(Bitmap previewBitmap) {
        this.previewBitmap = previewBitmap;
    }

    /**
     * Per l'export dei media nella cartella passata
     * @param exportFolder cartella di export
     * @param callingActivity activity usata per la transcodifica dei video
     */
    public void export(File exportFolder, Activity callingActivity){
        if (!exportFolder.exists())
            exportFolder.mkdirs();
        // Types are matched case-insensitively. Any other type only prints a stack trace and
        // exports nothing.
        if (mediaType.equalsIgnoreCase(CameraMediaType.IMAGE)) {
            //crea le cartelle di export
            File exportFolderPreview = new File(exportFolder, "imagePreviews");
            //Dimensiona il file immagine e lo esporta
            Bitmap bitmap = MyStaticUtilities.resizeImage(mediaPath, IMAGE_MAX_SIZE_FOR_EXPORT, IMAGE_MAX_SIZE_FOR_EXPORT);
            if (bitmap != null) {
                String mediaFileName = new File(mediaPath).getName();
                // dotPos > 0 so a name made only of an extension, such as ".png", keeps the
                // default ".jpg". For example, "a.PNG" gives PNG encoding.
                int dotPos = mediaFileName.lastIndexOf(".");
                String extension = ".jpg";
                if (dotPos > 0) {
                    extension = mediaFileName.substring(dotPos);
                }
                // The file keeps its original name. An existing file with that name is truncated
                // and overwritten.
                String exportedPath = exportFolder.getAbsolutePath() + File.separator + mediaFileName;
                try (FileOutputStream out = new FileOutputStream(exportedPath)) {
                    // Quality 100. Only a ".png" extension gives PNG; every other extension is
                    // encoded as JPEG under its original name.
                    bitmap.compress(extension.equalsIgnoreCase(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
                } catch (Throwable e) {
                    e.printStackTrace();
                    //Se c'e' un'eccezione, tenta di copiare direttamente il file
                    MyStaticUtilities.copyFile(mediaPath, exportedPath);
                }
                //Per l'export della preview
                Bitmap previewBitmap = MyStaticUtilities.resizeImage(exportedPath, IMAGE_PREVIEW_SIZE_FOR_EXPORT, IMAGE_PREVIEW_SIZE_FOR_EXPORT);
                if (previewBitmap != null) {
                    //se la cartella di anteprima non esiste la crea
                    if (!exportFolderPreview.exists())
                        exportFolderPreview.mkdirs();
                    // The preview has the same file name as the image, inside imagePreviews.
                    String exportedPreviewPath = exportFolderPreview.getAbsolutePath() + File.separator + mediaFileName;
                    try (FileOutputStream out = new FileOutputStream(exportedPreviewPath)) {
                        previewBitmap.compress(extension.equalsIgnoreCase(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        else if (mediaType.equalsIgnoreCase(CameraMediaType.VIDEO)) {
            //Identifica il nome del video senza estensione
            String mediaFileName = new File(mediaPath).getName();
            // Strips the last extension, so "clip.mov" is exported as "clip.mp4" with preview
            // "clip.PNG".
            int dotpos = mediaFileName.lastIndexOf(".");
            if (dotpos > 0) {
                mediaFileName = mediaFileName.substring(0, dotpos);
            }
            File exportFolderPreview = new File(exportFolder, "videoPreviews");
            String exportPath = exportFolder.getAbsolutePath() + File.separator + mediaFileName + ".mp4";
            try {
                if (!exportFolderPreview.exists())
                    exportFolderPreview.mkdirs();
                // Preview copy errors are caught separately so they do not prevent the video
                // transcode.
                try {
                    String exportPreviewPath = exportFolderPreview.getAbsolutePath() + File.separator + mediaFileName + ".PNG";
                    if (new File(this.previewPath).exists()) {
                        //Esporta la preview del video
                        MyStaticUtilities.copyFile(previewPath, exportPreviewPath);
                    }
                } catch (Throwable exportError) {
                    System.out.println("Errore nella copia del PNG per la preview del video :" + this.mediaPath);
                    exportError.printStackTrace();
                }
                //Transcodifica il video in mp4
                if (new MediaForMobileTranscoder(mediaPath, exportPath, callingActivity).transcode(1280, 720)
                        != MediaForMobileTranscoder.TranscodingProgressState.COMPLETED) {
                    // Sends any non-completed outcome to the catch below, which copies the
                    // original file to the .mp4 path instead.
                    throw new RuntimeException("Si e' verificato un errore");
                }
            } catch (Throwable e) {
                e.printStackTrace();
                //Se c'e' un'eccezione, tenta di copiare direttamente il file
                MyStaticUtilities.copyFile(mediaPath, exportPath);
            }
        } else {
            new RuntimeException("MediaType inatteso nell'operazione di export").printStackTrace();
        }
    }
}
