/*
 * Downloads app modules as zip archives and installs them. onPostCreate takes an InfoForUpdating
 * from the intent, or builds a default one, shows a non-cancelable progress dialog and starts
 * DownloadTask. For each step, the task asks InfoForUpdating for the next module name and POSTs an
 * XML request to the update server. It saves the returned zip next to the home HTML directory,
 * deletes the module's old folder, unpacks the zip and marks that module done. onPostExecute then
 * opens MainActivity on full success, or shows an error toast and returns to CodeGetterActivity.
 */
package it.fenmero.fenmero;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadActivity extends AppCompatActivity {

    /**
     * Used by both the activity and DownloadTask; it is set to null after all steps finish, which
     * is why the later progress and result callbacks check for null.
     */
    ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        int idSottoscrizioneFotografo = ((MyApplication) DownloadActivity.this.getApplication()).getIdSottoscrizioneFotografo();

        // Both extras are removed after reading, so if onPostCreate runs again with the same
        // intent it falls back to the defaults; the default InfoForUpdating takes the admin flag
        // from the application.
        InfoForUpdating infoForUpdating = getIntent().getParcelableExtra("InfoForUpdating");
        if(infoForUpdating == null)
            infoForUpdating = new InfoForUpdating(true, ((MyApplication) DownloadActivity.this.getApplication()).isAdmin(),true);
        getIntent().removeExtra("InfoForUpdating");

        boolean updateForDevelop = getIntent().getBooleanExtra("updateForDevelop",false);
        getIntent().removeExtra("updateForDevelop");

        mProgressDialog = new ProgressDialog(DownloadActivity.this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMessage("Downloading....");

        // execute this when the downloader must be fired
        DownloadTask downloadTask = new DownloadTask(DownloadActivity.this,0,0,idSottoscrizioneFotografo,infoForUpdating,updateForDevelop);
        // The task was built with 0 for width and height, so the request always sends
        // <screenW>0</screenW> and <screenH>0</screenH>; the empty string argument is never read
        // by doInBackground.
        downloadTask.execute("");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        //reset InPause Timer
        MyApplication myApplication = (MyApplication) this.getApplication();
        myApplication.stopInPauseTimer();
    }

    @Override
    public void onBackPressed()
    {
        //Disabilitato, con il nostro programma non si usa il back...
    }

    // usually, subclasses of AsyncTask are declared inside the activity class.
    // that way, you can easily modify the UI thread from here
    private class DownloadTask extends AsyncTask<String, Integer, String> {

        private Context context;

        /**
         * Path of the zip for the current step; it is reset at the start of each step and cleared
         * again when the name fails the directory check.
         */
        String fullZipPath = "";

        private PowerManager.WakeLock mWakeLock;

        int entryViewWidth,entryViewHeight,idSottoscrizione;
        boolean updateForDevelop = false;
        InfoForUpdating infoForUpdating;

        public DownloadTask(Context context, int entryViewWidth,int entryViewHeight,int idSottoscrizione, InfoForUpdating infoForUpdating, boolean updateForDevelop) {
            this.context = context;
            this.entryViewWidth = entryViewWidth;
            this.entryViewHeight = entryViewHeight;
            this.idSottoscrizione = idSottoscrizione;
            this.infoForUpdating = infoForUpdating;
            this.updateForDevelop = updateForDevelop;
        }

        /**
         * Runs on a worker thread, with one loop pass per module. It returns null on success, or a
         * message on the first failure, which skips the remaining steps; onPostExecute treats any
         * non-null result as an error. With zero steps the loop is skipped and null is returned.
         */
        @Override
        protected String doInBackground(String... sUrl)
        {
            //the number of steps is read once, before the first download
            final int totSteps = infoForUpdating.getNumOfFilesToDownload();

            for(int i=1; i <= totSteps;i++)
            {
                // The dialog label uses the step reported by InfoForUpdating, not the loop counter
                // i.
                final int currStep = infoForUpdating.getCurrStepOfDownload();

                // The dialog is a view, so its text is changed on the UI thread; currStep and
                // totSteps are final so the Runnable can capture them.
                DownloadActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(mProgressDialog != null)
                        {
                            mProgressDialog.setMessage("...Downloading...\nPasso "+currStep+" di "+totSteps);
                        }
                    }
                });

                String moduleToDownload = infoForUpdating.getNextModuleNameToDownload();
                // A null name ends the task with "ERROR" and starts CodeGetterActivity from here;
                // onPostExecute then starts CodeGetterActivity again with an error toast.
                if(moduleToDownload == null)
                {
                    System.out.println("Non dovrebbe mai succedere....getNextModuleNameToDownload=NULL");
                    Intent intent = new Intent(DownloadActivity.this.getApplicationContext(), CodeGetterActivity.class);
                    DownloadActivity.this.startActivity(intent);
                    return "ERROR";
                }

                String forcedDevelopUpdate = "";

                fullZipPath = "";

                HttpURLConnection connection = null;
                InputStream input = null;
                OutputStream zipOutput = null;
                try {

                    String zipUrl = "https://www.photo-updates.example/mobile/zipPerModule.php";
                    URL url = new URL(zipUrl);


                    String versioneAppAndroid = DownloadActivity.this.getPackageManager()
                            .getPackageInfo(DownloadActivity.this.getPackageName(), 0).versionName;

                    String appVersionXml = "<screenW>" + entryViewWidth + "</screenW>";
                    String appVersionXml2 = "<screenH>" + entryViewHeight + "</screenH>";
                    String appVersionXml3 = "<versionAndroid>" + versioneAppAndroid + "</versionAndroid>";
                    String moduleToAskXml = "<moduleName>" + moduleToDownload + "</moduleName>";
                    String photographerIdXml = "<idSottoscrizione>" + idSottoscrizione + "</idSottoscrizione>";

                    if(updateForDevelop)
                        forcedDevelopUpdate = "<updateForDevelop>true</updateForDevelop>";

                    // Example body for version 1.2, module home and subscription 7, without the
                    // develop flag:
                    // <data><versionAndroid>1.2</versionAndroid><screenW>0</screenW><screenH>0</screenH><moduleName>home</moduleName><idSottoscrizione>7</idSottoscrizione></data>;
                    // the values are inserted as they are.
                    String param = "<data>" + appVersionXml3 + appVersionXml + appVersionXml2 + moduleToAskXml + photographerIdXml + forcedDevelopUpdate + "</data>";

                    connection = (HttpURLConnection) url.openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setUseCaches(false);

                    // Send post request
                    byte[] data = param.getBytes("UTF-8");
                    // getOutputStream already opens the connection, so the body is sent here and
                    // the later connect() has no further effect.
                    OutputStream outputStream = connection.getOutputStream();
                    outputStream.write(data);
                    outputStream.close();

                    connection.connect();

                    // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        // Any status other than 200 ends the loop, and this text appears in the
                        // toast, e.g. "Server returned HTTP 404 Not Found".
                        return "Server returned HTTP " + connection.getResponseCode()
                                + " " + connection.getResponseMessage();
                    }

                    // this will be useful to display download percentage
                    // might be -1: server did not report the length
                    int fileLength = connection.getContentLength();

                    //Recupero il nome del file da Server
                    String zipFileName = "NO_FILENAME";

                    // For "attachment; filename=home_v3.zip", splitting on "=" gives
                    // "home_v3.zip". Without the header, or without an "=", the name stays
                    // NO_FILENAME and the .zip check below rejects it.
                    String raw = connection.getHeaderField("Content-Disposition");
                    // raw = "attachment; filename=abc.jpg"
                    if(raw != null && raw.indexOf("=") != -1) {
                        String[] splittedHeader = raw.split("=");
                        zipFileName = splittedHeader[1]; //TODO: se dovessi avere problemi con caratteri speciali, utilizzare URLDecoder.decode
                    }
                    //controllo se dare il messaggio all'utente che l'update è obbligatorio
                    if(zipFileName != null && zipFileName.contains("AGGIORNAMENTO_OBBLIGATORIO"))
                    {
                        // This is checked before the .zip test, so a name carrying this marker
                        // produces the mandatory-update message even if it ends in .zip.
                        return "E' obbligatorio l'aggiornamento dell'app!";
                    }
                    if(zipFileName == null || !zipFileName.endsWith(".zip"))
                    {
                        return "App non ancora disponibile...Provare in seguito.";
                    }

                    // download the file
                    input = connection.getInputStream();

                    //where to save the file
                    String outputDir = MainActivity.getDirHomeHtml(context);
                    // The zip and the unpacked module go into the parent of the home HTML
                    // directory; for example, a/b/home gives a/b.
                    outputDir = new File(outputDir).getParentFile().getAbsolutePath();
                    fullZipPath = outputDir + File.separator + zipFileName;
                    // Canonical paths resolve ".." and links, so a header name such as ../x.zip
                    // falls outside outputDir and is refused before any file is created.
                    String canonicalOutputDir = new File(outputDir).getCanonicalPath();
                    String canonicalZipPath = new File(fullZipPath).getCanonicalPath();
                    if(!canonicalZipPath.startsWith(canonicalOutputDir + File.separator))
                    {
                        fullZipPath = "";
                        return "Nome file non valido: " + zipFileName;
                    }
                    zipOutput = new FileOutputStream(fullZipPath);

                    // The data is copied in 4096-byte blocks. Progress is a percentage of
                    // Content-Length, so 2048 of 8192 bytes gives 25. When the length is -1 or 0,
                    // no progress is published and the dialog stays indeterminate.
                    byte data1[] = new byte[4096];
                    long total = 0;
                    int count;
                    while ((count = input.read(data1)) != -1) {
                        // allow canceling
                        if (isCancelled()) {
                            input.close();
                            // Returning null here is treated as success by onPostExecute only if
                            // InfoForUpdating reports completion.
                            return null;
                        }
                        total += count;
                        // publishing the progress....
                        if (fileLength > 0) // only if total length is known
                            publishProgress((int) (total * 100 / fileLength));

                        zipOutput.write(data1, 0, count);
                    }

                    //controlli sul file scaricato
                    File zipFile = new File(fullZipPath);
                    //la eliminazione della cartella del modulo la faccio sempre
                    //anche xchè i files possono essere stati rimossi a mano
                    String moduleDirPath = outputDir + File.separator + moduleToDownload;
                    File moduleDir = new File(moduleDirPath);
                    if(moduleDir.exists())
                        MyStaticUtilities.deleteRecursive(moduleDir);

                    String absZipPath = zipFile.getAbsolutePath();
                    // The archive is extracted into outputDir. The zip is deleted, and a done flag
                    // set, only when unpackZip reports success.
                    if( MyStaticUtilities.unpackZip(absZipPath, outputDir) )
                    {
                        //rimuovo il file scaricato
                        zipFile.delete();

                        // Only the names content, cms and home set a flag; any other module is
                        // unpacked but nothing is marked here.
                        if (moduleToDownload.equalsIgnoreCase("content")) {
                            infoForUpdating.isContentUpdateDone = true;
                        }
                        else if(moduleToDownload.equalsIgnoreCase("cms"))
                        {
                            infoForUpdating.isCmsUpdateDone = true;
                        }
                        else if(moduleToDownload.equalsIgnoreCase("home")) {
                            infoForUpdating.isHomeUpdateDone = true;
                        }
                    }
                    else
                    {
                        //TODO: riscaricare da zero...provare una volta
                        //TODO: console.log e provare a passare il log da qualche parte al server, per poterlo leggere in seguito
                        reportError(context, 2);
                        // A failed unpack leaves the downloaded zip on disk and ends all remaining
                        // steps.
                        return "ERRORE INATTESO";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception, such as an I/O failure or a missing package name, becomes the
                    // result text shown in the toast.
                    return e.toString();
                } finally {
                    // This runs on every exit from a step, including the early returns, so the
                    // streams and the connection are released before the next pass or the end of
                    // the task.
                    try{
                        if (zipOutput != null)
                            zipOutput.close();
                        if (input != null)
                            input.close();
                    }catch (IOException ignored) {
                    }
                    if (connection != null)
                        connection.disconnect();
                }
            }

            //alla fine del ciclo tutto ok!
            mProgressDialog.dismiss();
            // Once it is null, onProgressUpdate and onPostExecute skip the dialog.
            mProgressDialog = null;

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //evito al dispositivo di spegnersi mentre è in download, dovrà essere disinserito il wakelock nel onPostExecute
            mWakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            // Acquired without a timeout and held until onPostExecute releases it.
            mWakeLock.acquire();

            mProgressDialog.show();//Message->"Downloading....."

            // Centring is done after show(); any failure to find or cast the message view is only
            // logged.
            DownloadActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        TextView messageTV = (TextView) mProgressDialog.findViewById(android.R.id.message);
                        messageTV.setGravity(Gravity.CENTER);
                    }catch (Throwable e){
                        e.printStackTrace();
                    }
                }
            });

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            if (mProgressDialog != null) {
                // if we get here, length is known, now set indeterminate to false
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setMax(100);
                mProgressDialog.setProgress(progress[0]);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Released first, so the lock is freed whatever the result.
            mWakeLock.release();

            Intent intent = null;

            // Success needs both a null result and InfoForUpdating reporting completion. Otherwise
            // the error branch runs, and it shows "Download error: null" when the result is null
            // but completion is not reported.
            if(result == null && infoForUpdating.isUpdatingCompleted())
            {
                Toast.makeText(context, "Download OK", Toast.LENGTH_SHORT).show();
                // The admin database is deleted only on this success path, and only when a
                // MainActivity instance with its interface exists.
                intent = new Intent(DownloadActivity.this.getApplicationContext(), MainActivity.class);

                //solo se il download va a buon fine
                if(MainActivity.staticInstance != null && MainActivity.staticInstance.webAppInterface != null)
                    MainActivity.staticInstance.webAppInterface.deleteDatabaseAdmin();
            }
            else
            {
                if(mProgressDialog != null)
                    mProgressDialog.dismiss();
                Toast.makeText(context, "Download error: " + result, Toast.LENGTH_LONG).show();
                intent = new Intent(DownloadActivity.this.getApplicationContext(), CodeGetterActivity.class);
            }

            DownloadActivity.this.startActivity(intent);
        }

        /**
         * For code 2 this shows "Unexpcted Error : 2" in a long toast and prints the stack trace
         * of a RuntimeException that is never thrown; the caller still returns its own error text.
         */
        private void reportError(Context context, int errorcode) {
            final String message = "Unexpcted Error : " + errorcode;
            //chiamato da doInBackground: il Toast va mostrato nel thread della UI
            DownloadActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            });
            RuntimeException e = new RuntimeException(message);
            e.printStackTrace();
        }
    }
}
