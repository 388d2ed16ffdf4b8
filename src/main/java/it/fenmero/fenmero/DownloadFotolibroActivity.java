/*
 * Shows a progress dialog that cannot be cancelled, then a background task posts an XML request
 * with the subscription id and the optional photobook code or event id. The task saves the
 * returned zip in the temporary folder and unpacks it into the photobook folder. The activity
 * builds the dialog and reads the intent extras in onPostCreate. The task shows the dialog in
 * onPreExecute and moves its bar through onProgressUpdate. On success it opens MainActivity with
 * the same code or event id; on failure it shows the returned text as a toast and finishes the
 * activity. The back key does nothing meanwhile.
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

// this is for background downloading in progress-dialog box
public class DownloadFotolibroActivity extends AppCompatActivity {

    /**
     * Shared with the inner task and created in onPostCreate before the task starts; after a
     * successful unpack the task sets it to null, which the later null checks rely on.
     */
    ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Read once here and copied into the task, so the request uses the value current when the
        // activity was created.
        int idSottoscrizioneFotografo = ((MyApplication)getApplication()).getIdSottoscrizioneFotografo();

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        // Starts indeterminate; onProgressUpdate switches it to a 0 to 100 bar only once the
        // server has sent a content length.
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMessage("Downloading....");

        Intent intent = getIntent();
        // Either extra may be absent; a null value leaves its tag out of the request and its extra
        // out of the intent to MainActivity.
        String codiceFotolibroToDownload = intent.getStringExtra("codiceFotolibroToDownload");
        String idEventoToDownload = intent.getStringExtra("idEventoToDownload");

        DownloadFotolibroTask downloadFotolibroTask =
                new DownloadFotolibroTask(this, idSottoscrizioneFotografo, codiceFotolibroToDownload, idEventoToDownload);

        // The argument is ignored by doInBackground; onPreExecute shows the dialog built above, so
        // this call must come after it.
        downloadFotolibroTask.execute("");
    }

    // no pause-timer while downloading
    @Override
    public void onResume()  {
        super.onResume();
        ((MyApplication)getApplication()).stopInPauseTimer();
    }

    // back is disabled while downloading
    @Override
    public void onBackPressed() {

    }

    /**
     * Runs the download off the UI thread. It returns null for success or a message string for
     * failure, and onPostExecute turns that string into a toast. The wake lock taken in
     * onPreExecute is released in onPostExecute.
     */
    private class DownloadFotolibroTask extends AsyncTask<String, Integer, String> {
        private Context context;
        private PowerManager.WakeLock mWakeLock;
        /**
         * Target path inside the temporary folder; it is reset on each run and set only once the
         * server's file name has passed the checks.
         */
        String fullZipPath = "";
        int idSottoscrizione;
        String codiceFotolibroToDownload;
        String idEventoToDownload;

        public DownloadFotolibroTask(Context context, int idSottoscrizione, String codiceFotolibroToDownload, String idEventoToDownload) {
            this.context = context;
            this.idSottoscrizione = idSottoscrizione;
            this.codiceFotolibroToDownload = codiceFotolibroToDownload;
            this.idEventoToDownload = idEventoToDownload;
        }

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection httpConnection = null;
            final String serverURL = "https://www.photobook-host.example/mobile/zipPerFotolibro.php";
            fullZipPath = "";
            String dataXML = "";
            OutputStream fOut = null;
            InputStream in = null;

            // called from UI thread
            runOnUiThread(new Runnable() {
                public void run() {
                    if (mProgressDialog != null) {
                        mProgressDialog.setMessage("...Downloading...\n");
                    }
                }
            });

            try {
                URL url = new URL(serverURL);
                // The installed versionName is sent along, and the reply's file name is checked
                // below for the mandatory-update marker.
                String versioneDellApp = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

                String xmlApp = "<versionAndroid>" + versioneDellApp + "</versionAndroid>";
                String xmlSottoscrizione = "<idSottoscrizione>" + idSottoscrizione + "</idSottoscrizione>";
                String xmlCodice = "";
                if (codiceFotolibroToDownload != null) {
                    xmlCodice = "<codiceFotolibro>" + codiceFotolibroToDownload + "</codiceFotolibro>";
                }
                String xmlIdEventoDelGiorno = "";
                if (idEventoToDownload != null) {
                    xmlIdEventoDelGiorno = "<idEventoDelGiorno>" + idEventoToDownload + "</idEventoDelGiorno>";
                }
                // Example: version 1.0, subscription 7 and only event id 42 give
                // <data><versionAndroid>1.0</versionAndroid><idSottoscrizione>7</idSottoscrizione><idEventoDelGiorno>42</idEventoDelGiorno></data>.
                dataXML = "<data>" + xmlApp + xmlSottoscrizione + xmlCodice + xmlIdEventoDelGiorno + "</data>";

                httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.setDoOutput(true);
                httpConnection.setRequestMethod("POST");
                httpConnection.setUseCaches(false);

                // Send request
                byte[] postData = dataXML.getBytes("UTF-8");
                // The body is written and its stream closed before the response code is read,
                // which is what sends the POST.
                OutputStream wr = httpConnection.getOutputStream();
                wr.write(postData);
                wr.close();

                httpConnection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
                if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + httpConnection.getResponseCode()
                            + " " + httpConnection.getResponseMessage();
                }

                // Is -1 when the server sends no length; the bar then stays indeterminate because
                // publishProgress is skipped.
                int contentLength = httpConnection.getContentLength();
                String fileName = "NO_FILENAME";
                String disposition = httpConnection.getHeaderField("Content-Disposition");
                if (disposition != null && disposition.indexOf("=") != -1) {
                    // Takes the text after the first '=' and keeps its last path segment only, so
                    // attachment; filename=book.zip gives book.zip.
                    fileName = new File(disposition.split("=")[1]).getName();
                }

                // se ho il nome del file che è l'avviso per l'aggiornamento obbigatorio...
                if (fileName != null && fileName.contains("AGGIORNAMENTO_OBBLIGATORIO")) {
                    // This check comes before the zip check, so the marker wins even when the name
                    // also ends in .zip.
                    return "E' obbligatorio l'aggiornamento dell'app!";
                }

                // se il nome del file non è uno zip il fotolibro non è ancora pronto...
                if (fileName == null || !fileName.endsWith(".zip")) {
                    // A missing or '='-less header leaves NO_FILENAME, which also ends up here.
                    return "Fotolibro non ancora disponibile...Provare in seguito.";
                }

                in = httpConnection.getInputStream();

                // il file scaricato lo metto nella cartella
                // temporanea dei fotolibri per poi
                // decompattarlo nella cartella fotolibri
                String dirFotolibri = MainActivity.getDirFotolibri(context);
                File dirFoto = new File(dirFotolibri);
                if (!dirFoto.exists())
                    dirFoto.mkdirs();
                String dirTmp = MainActivity.getTmpDir(context);
                if (!new File(dirTmp).exists())
                    new File(dirTmp).mkdirs();
                // The zip lands in the temporary folder first; only its unpacked contents reach
                // the photobook folder.
                fullZipPath = dirTmp + File.separator + fileName;
                fOut = new FileOutputStream(fullZipPath);

                long totalCont = 0;
                byte data[] = new byte[4096];
                int count;
                while ((count = in.read(data)) != -1) {
                    // Checked after each read; returning null here still runs the finally block,
                    // which closes the streams and disconnects.
                    if (isCancelled()) {
                        in.close();
                        return null;
                    }
                    totalCont = totalCont + count;
                    // publishing the progress....
                    if (contentLength > 0) // only if total length is known
                        publishProgress((int) (totalCont * 100 / contentLength));
                    fOut.write(data, 0, count);
                }

                // il file è stato scaricato nella cartella temporanea,
                // ora lo decompatto nella cartella dei fotolibri
                File zipFile = new File(fullZipPath);
                // On failure the zip stays in the temporary folder, reportError shows error code
                // 2, and the returned text reaches onPostExecute as well.
                boolean unzipped = MyStaticUtilities.unpackZip(zipFile.getAbsolutePath(), dirFotolibri);
                if (!unzipped) {
                    reportError(context, 2);
                    return "ERRORE INATTESO";
                }
                else{
                    // lo zip è decompattato, cancello lo zip
                    zipFile.delete();
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, such as a failed connection or disk write, becomes its toString
                // text, which onPostExecute shows.
                return e.toString();
            } finally {
                try {
                    // Close failures are ignored so that the connection below is still
                    // disconnected.
                    if (fOut != null) fOut.close();
                    if (in != null) in.close();
                } catch (IOException ioe) {
                }
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
            }
            // Reached only when the zip was unpacked; setting the field to null makes every later
            // null check skip the dialog.
            mProgressDialog.dismiss();
            mProgressDialog = null;  // PER RIASSICURARMI CHE SIA NULL E NON SIA PIU UTILIZZATO
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // PARTIAL_WAKE_LOCK keeps the CPU running while the screen may turn off; the tag is
            // this task's class name.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire();
            // The dialog must already exist, so the task can start only after onPostCreate has
            // built it.
            mProgressDialog.show();
            runOnUiThread(new Runnable() {
                public void run() {

                    try {
                        // the message
                        TextView message_box =  (TextView)mProgressDialog.findViewById(android.R.id.message);
                        message_box.setGravity(Gravity.CENTER);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // if we get here, length is known, now set indeterminate to false
            if (mProgressDialog != null) {
                // Called only when the length is known; each update makes the bar determinate with
                // a maximum of 100.
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setMax(100);
                mProgressDialog.setProgress(progress[0]);
            }
        }

        @Override
        protected void onPostExecute(String result) {

            // Released on both outcomes, matching the acquire in onPreExecute.
            mWakeLock.release();
            ((MyApplication) getApplication()).operationInProgress = false;// proteggo le varie operazioni contemporanee
            if (result != null) {
                if (mProgressDialog != null)
                    mProgressDialog.dismiss();
                Toast.makeText(context, "Unexpcted Error : " + result, Toast.LENGTH_LONG).show();

                // On failure the activity finishes without opening anything else.
                DownloadFotolibroActivity.this.finish();

            } else {
                Toast.makeText(context, "Download OK", Toast.LENGTH_SHORT).show();

                // Only the extras that were set are passed on, so MainActivity receives the same
                // photobook code or event id that was downloaded.
                Intent i = new Intent(getApplicationContext(), MainActivity.class);

                // passo a MainActivity cosa mostrare
                if(codiceFotolibroToDownload!=null){
                    i.putExtra("codiceFotolibroToShow", codiceFotolibroToDownload);
                }
                if(idEventoToDownload!=null){
                    i.putExtra("idEventoToShow", idEventoToDownload);
                }

                DownloadFotolibroActivity.this.startActivity(i);

            }
        }

        /**
         * Shows the numbered error as a toast on the UI thread and logs a stack trace without
         * throwing; the caller still returns its own failure text.
         */
        private void reportError(Context context, int error) {
            final String msg = "Unexpcted Error : " + error;
            // chiamato da doInBackground: il Toast va mostrato nel thread della UI
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                }
            });
            RuntimeException e = new RuntimeException(msg);
            e.printStackTrace();
        }
    }
}
