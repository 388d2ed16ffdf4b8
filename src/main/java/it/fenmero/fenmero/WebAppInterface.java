/*
 * Bridges JavaScript in the app's WebView to native actions. postMessage takes a "###"-separated
 * command whose first token picks an operation: running SQL on the admin or user SQLite database,
 * writing the JavaScript config file, choosing or taking pictures, deleting or saving files under
 * the parent of the HTML home directory, starting other activities, or launching background tasks.
 * The config file is built by dumpDatabaseOnJsFile from the app database, the photobook directory
 * names and every table of both local databases. Publication and order sending zip a directory,
 * POST it through uploadFile on an AsyncTask, regenerate the config file on success, then load a
 * result page with ?agg=ok or ?agg=no. myApplication.operationInProgress is raised on entry and
 * lowered by the synchronous branches or by each task's onPostExecute.
 */
package it.fenmero.fenmero;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.Toast;

import it.fenmero.fenmero.helpers.UploadFileListener;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Every UI step and most path lookups go through MainActivity.staticInstance, so that instance
 * must be set before JavaScript calls into this object.
 */
public class WebAppInterface {

    /**
     * Used to open and delete the two local databases and, in sendOrderToServer, to locate the
     * temporary directory.
     */
    Context context;
    MyApplication myApplication;
    /**
     * Handle for the admin database; deleteDatabaseAdmin replaces it, so always read the field
     * rather than keeping a copy.
     */
    SQLiteDatabase localAdminDB;
    /**
     * Handle for the user database, chosen by command 1 when its third token is "false".
     */
    SQLiteDatabase localUserDB;
    public static String LOCAL_ADMIN_DATABASE_NAME = "localDB.db"; //db per gli amministratori
    public static String LOCAL_USER_DATABASE_NAME = "localUserDB.db";
    public static String LOCAL_APP_DATABASE_NAME = "localAppDB.db";

    /**
     * Both databases are opened here and stay open for the life of the object;
     * openOrCreateDatabase creates the file when it is missing, so a fresh install starts with two
     * empty databases.
     */
    public WebAppInterface(Context context, MyApplication myApplication)
    {
        this.context=context;
        this.myApplication =myApplication;
        localAdminDB = context.openOrCreateDatabase(LOCAL_ADMIN_DATABASE_NAME, SQLiteDatabase.OPEN_READWRITE, null);
        localUserDB = context.openOrCreateDatabase(LOCAL_USER_DATABASE_NAME, SQLiteDatabase.OPEN_READWRITE, null);
    }

    /**
     * Entry point for JavaScript. WebView calls JavascriptInterface methods on its own bridge
     * thread, which is why the long operations are handed to AsyncTasks and UI work goes to
     * MainActivity.
     */
    @JavascriptInterface
    public void postMessage(String sDati) {
        // Admin database is the default; only an explicit "false" third token switches command 1
        // to the user database.
        boolean forAdminDB=true;
        // Raised for every command; each branch that finishes synchronously lowers it again, while
        // commands 4 and 9 leave it raised until their task reaches onPostExecute.
        myApplication.operationInProgress=true;
        System.out.println("*************** postMessage -> "+sDati);
        // "#" has no special meaning in a regex, so the split is on the literal three characters.
        // Trailing empty tokens are dropped, so "1###sql###" yields only two elements.
        String[] parametri = sDati.split("###");
        if(parametri!=null && parametri.length>=1)
        {
            //il primo parametro stabilisce cosa fare...
            String primoParametro = parametri[0];
            // Command 1 executes the second token as SQL. Example: "1###DELETE FROM t###false"
            // runs on the user database, "1###DELETE FROM t" on the admin one. A message of just
            // "1" has no second token and parametri[1] throws.
            if(primoParametro.equalsIgnoreCase("1"))
            {
                //2o param = sql
                String secondoParametro = parametri[1];
                // Third token is optional; "true", any other value or its absence all keep the
                // admin database.
                if(parametri!=null && parametri.length>2)
                {
                    String terzoParametro = parametri[2];
                    if(terzoParametro!=null && terzoParametro.equalsIgnoreCase("false"))
                    {
                        System.out.println("*************** forAdminDB = false *********************");
                        forAdminDB=false;
                    }
                    else if(terzoParametro!=null && terzoParametro.equalsIgnoreCase("true"))
                    {

                    }

                }

                // execSQL throws on invalid SQL, and the exception leaves postMessage before the
                // flag below is lowered.
                if(forAdminDB)
                {
                    localAdminDB.execSQL(secondoParametro);
                }
                else
                {
                    localUserDB.execSQL(secondoParametro);
                }
                // Reached only when the statement succeeded.
                myApplication.operationInProgress=false;
            }
            else if(primoParametro.equalsIgnoreCase("2"))
            {
               // Command 2 regenerates the config script inside the "content" directory that sits
               // beside the HTML home directory.
               String pathDirHTML = MainActivity.getDirHomeHtml(context);
               String pathFile = MainActivity.getPathPerJsConfigDB(new File(pathDirHTML).getParentFile().getAbsolutePath()+File.separator+"content");
               dumpDatabaseOnJsFile(pathFile);
               myApplication.operationInProgress=false;
            }
            else if(primoParametro.equalsIgnoreCase("3") || primoParametro.equalsIgnoreCase("14"))
            {
                // Commands 3 and 14 take the same tokens; 14 skips the camera-or-gallery question
                // and goes straight to the file chooser.
                boolean aggiungiNuoveImmaginiALista = false;
                if(primoParametro.equalsIgnoreCase("14"))
                    aggiungiNuoveImmaginiALista = true;

                //2o param = numMinFoto
                final int numMinFoto = Integer.parseInt(parametri[1]);
                //3o numMaxFoto
                final int numMaxFoto = Integer.parseInt(parametri[2]);
                //4o relativePathDestinazione
                final String relativePathDestinazione = parametri[3];
                //5o estensione
                final String estensione = parametri[4];
                //6o relativePathPageToCall
                final String paginaDaChiamare = parametri[5];
                //7o tipoOperazione
                final String tipoOperazione = parametri[6];
                //8o max_width
                int max_width = Integer.parseInt(parametri[7]);
                // A width of zero or below becomes 9999, so "0" effectively removes the limit; the
                // same rule applies to the height.
                if(max_width<=0)
                    max_width=9999;
                //9o max_height
                int max_height = Integer.parseInt(parametri[8]);
                if(max_height<=0)
                    max_height=9999;
                //10o fileNameDestinazione
                String tmpFileNameDestinazione = null;
                // Tenth token is optional and stays null when absent.
                if(parametri.length>=10)
                    tmpFileNameDestinazione = parametri[9];
                // Final copies are needed because the dialog listeners below capture these values.
                final String fileNameDestinazione = tmpFileNameDestinazione;
                final int maxWidthImage = max_width;
                final int maxHeightImage = max_height;
                // Only a jpg request from command 3 asks whether to take a photo now; any other
                // extension, or command 14, opens the chooser directly.
                if(estensione.equalsIgnoreCase("jpg") && !aggiungiNuoveImmaginiALista)
                {
                    // The dialog is built on the activity, since an AlertDialog needs an activity
                    // context to show.
                    AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.staticInstance).create();
                    alertDialog.setTitle("Selezione immagini");
                    alertDialog.setMessage("Desideri scattare una foto adesso?");

                    // "OK" opens the camera with the same limits and destination the chooser would
                    // get.
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    MainActivity.staticInstance.takePicture(numMinFoto, numMaxFoto, relativePathDestinazione, estensione, paginaDaChiamare, tipoOperazione, fileNameDestinazione, maxWidthImage, maxHeightImage);
                                }
                            });

                    // "NO" falls back to the chooser with identical arguments.
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NO",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    MainActivity.staticInstance.chooseFiles(numMinFoto, numMaxFoto, relativePathDestinazione, estensione, paginaDaChiamare, tipoOperazione, fileNameDestinazione, maxWidthImage, maxHeightImage);
                                }
                            });
                    alertDialog.show();
                }
                else
                {
                    // max_width and max_height already hold the 9999 substitution, so they equal
                    // the values passed in the dialog path.
                    MainActivity.staticInstance.chooseFiles(numMinFoto, numMaxFoto, relativePathDestinazione, estensione, paginaDaChiamare, tipoOperazione, fileNameDestinazione, max_width, max_height);
                }
            }
            else if(primoParametro.equalsIgnoreCase("4"))
            {
                //pubblica....
                new PublicationTask(MainActivity.staticInstance, MainActivity.staticInstance).execute("");
            }
            else if(primoParametro.equalsIgnoreCase("5"))
            {
                //rimuovi...
                String relativePathToRemove = parametri[1];
                // Command 5 deletes a path given relative to the parent of the HTML home
                // directory, recursing into directories.
                String pathDirHTML = MainActivity.getDirHomeHtml(MainActivity.staticInstance); //qui faccio relative al padre modello/home...
                String pathFileToDelete = new File(pathDirHTML).getParentFile().getAbsolutePath()+File.separator+relativePathToRemove;
                MyStaticUtilities.deleteRecursive(new File(pathFileToDelete));
                myApplication.operationInProgress=false;
            }
            else if(primoParametro.equalsIgnoreCase("6"))
            {
                //svuota...
                String pathDirHTML = MainActivity.getDirHomeHtml(MainActivity.staticInstance);
                //qui faccio relative al padre modello/home...
                String pathFileToDelete = new File(pathDirHTML).getParentFile().getAbsolutePath()+File.separator+"cms"+File.separator+"imagesAdded";
                // Command 6 empties cms/imagesAdded, the folder that publication copies into its
                // zip.
                MyStaticUtilities.emptyDirectory(pathFileToDelete);
                myApplication.operationInProgress=false;
            }
            else if(primoParametro.equalsIgnoreCase("7"))
            {
                //salva file
                String fileAsString = parametri[1];
                // Command 7 writes the second token as the file content at the path in the third
                // token; getBytes without a charset uses the platform default encoding.
                String relativePathPerSalvataggio = parametri[2];
                String pathDirHTML = MainActivity.getDirHomeHtml(MainActivity.staticInstance);
                String pathFileToSave = new File(pathDirHTML).getParentFile().getAbsolutePath()+File.separator+relativePathPerSalvataggio;
                MyStaticUtilities.saveFileFromBuffer(fileAsString.getBytes(),pathFileToSave);
                myApplication.operationInProgress=false;
            }
            else if(primoParametro.equalsIgnoreCase("8"))
            {
                //eseguo il download...
                Intent intentCheckVersion = new Intent(MainActivity.staticInstance.getApplicationContext(), DownloadActivity.class);
                // The cast makes the compiler pick the Parcelable overload of putExtra for a null
                // value, which would otherwise be ambiguous among the overloads.
                intentCheckVersion.putExtra("InfoForUpdating",(Parcelable)null);
                intentCheckVersion.putExtra("updateForDevelop", true);
                MainActivity.staticInstance.startActivity(intentCheckVersion);
            }
            else if(primoParametro.equalsIgnoreCase("9"))
            {
                //invio ordine
                String pathDirToSend = parametri[1];
                // Command 9 sends an order. Only the exact token "T" marks it as a free order;
                // tokens four and five, when non-empty, replace the server page and the local
                // result page. Example: "9###orders/ord42###T" uses both defaults.
                String isOmaggioStr = parametri[2];
                boolean isOmaggioOrder = isOmaggioStr!=null && isOmaggioStr.equals("T");
                String relativePathPageOnServerToCall="riservata/orderByAPP.php";
                if(parametri.length>=4 && parametri[3]!=null && parametri[3].length()>0)
                    relativePathPageOnServerToCall = parametri[3];
                String relativePathPageLocalToCall="home/orderSent.html";
                if(parametri.length>=5 && parametri[4]!=null && parametri[4].length()>0)
                    relativePathPageLocalToCall = parametri[4];

                //eseguo async task per l'invio, poi mostro la pagina locale...
                new SendOrderTask(MainActivity.staticInstance, MainActivity.staticInstance,isOmaggioOrder,pathDirToSend, relativePathPageOnServerToCall, relativePathPageLocalToCall).execute("");
            }
            else if(primoParametro.equalsIgnoreCase("10"))
            {
                //chiedo se l'utente ha il QRCode del fotolibro
                askIfUserHaveQrCodeForFotolibro();
            }
            else if(primoParametro.equalsIgnoreCase("11"))
            {
                //check version
                MainActivity.staticInstance.callCheckVersionTask();
            }
            else if(primoParametro.equalsIgnoreCase("12"))
            {
                //generica update simple table locale...
                String tableName = parametri[1];
                // Command 12 stores a single value in a named table of the app database;
                // dumpSimpleTablesAppDBForJS later exposes it as a JavaScript variable of the same
                // name.
                String value = parametri[2];
                myApplication.addSimpleValueToLocalAppDB(tableName,value);
                myApplication.operationInProgress=false;
            }
            else if(primoParametro.equalsIgnoreCase("13"))
            {
                // Orientation is optional and passed as null when missing.
                String orientation = null;
                if(parametri.length>1)
                    orientation = parametri[1];
                MainActivity.staticInstance.takePicture(orientation);
                myApplication.operationInProgress=false;
            }
            else if(primoParametro.equalsIgnoreCase("15"))
            {
                // Command 15 starts the download of one event; an empty id does nothing.
                String idEvento = parametri[1];
                scaricaEventoDelGiorno(idEvento);
                myApplication.operationInProgress=false;
            }
            else if(primoParametro.equalsIgnoreCase("16"))
            {
                //richiamo il task per scaricare info eventi del giorno....
                MainActivity.staticInstance.callInfoEventiTask();
                // Command 16 only triggers the task in MainActivity; the flag is lowered without
                // waiting for it.
                myApplication.operationInProgress=false;
            }
            else if(primoParametro.equalsIgnoreCase("17"))
            {
                // Command 17 is accepted but only logged.
                System.out.println("Operazione non piu' utilizzabile");
                myApplication.operationInProgress=false;
            }
            else if(primoParametro.equalsIgnoreCase("18"))
            {
                //mostro la bacheca live dell'evento
                String idEvento = parametri[1];
                // Command 18: the third and fourth tokens are optional, and only "T" in the fourth
                // sets the skip flag.
                String fotolibriAcquistabili = null;
                if(parametri.length>2)
                    fotolibriAcquistabili = parametri[2];
                String evitaControlloLive = null;
                boolean evitaControlloLiveBoolean = false;
                if(parametri.length>3)
                    evitaControlloLive = parametri[3];
                if(evitaControlloLive!=null && evitaControlloLive.equalsIgnoreCase("T"))
                    evitaControlloLiveBoolean = true;

                // The flag is not lowered in this branch.
                MainActivity.staticInstance.showBachecaLive(idEvento, fotolibriAcquistabili, evitaControlloLiveBoolean);
            }
            else
            {
                //altre eventuali cose fatte da notificatore js
                myApplication.operationInProgress=false;
            }
        }

    }

    /**
     * Two-step prompt for the photobook code. "SI" opens the QR scanner with
     * scanForQrCodeFotolibro set; "NO" opens a second dialog with a numeric field, and a non-empty
     * trimmed code starts DownloadFotolibroActivity with codiceFotolibroToDownload.
     */
    void askIfUserHaveQrCodeForFotolibro()
    {
        AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.staticInstance).create();
        alertDialog.setTitle("Attenzione");
        alertDialog.setMessage("Hai a disposizione il codice QR del tuo fotolibro?");

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "SI",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent( MainActivity.staticInstance, QrReaderActivity.class);
                        intent.putExtra("scanForQrCodeFotolibro",true);
                        MainActivity.staticInstance.startActivity(intent);
                    }
                });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NO",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.staticInstance);

                        alert.setTitle("Inserisci il codice identificativo del fotolibro...");

                        // Set an EditText view to get user input
                        final EditText input = new EditText(MainActivity.staticInstance);
                        // Number input class brings up a numeric keyboard, limiting the code to
                        // digits.
                        input.setInputType(InputType.TYPE_CLASS_NUMBER);
                        alert.setView(input);

                        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String codiceInserito = input.getText().toString();
                                if(codiceInserito!=null)
                                    codiceInserito=codiceInserito.trim();
                                final String codiceInseritoFinal = codiceInserito;

                                dialog.dismiss();
                                // A code that is empty after trimming just closes the dialog
                                // without starting anything.
                                if(codiceInseritoFinal!=null && codiceInseritoFinal.length()>0)
                                {
                                    System.out.println("*********************** codiceInserito->"+codiceInseritoFinal);
                                    Intent intent = new Intent( MainActivity.staticInstance, DownloadFotolibroActivity.class);
                                    intent.putExtra("codiceFotolibroToDownload",codiceInseritoFinal);
                                    MainActivity.staticInstance.startActivity(intent);
                                }
                            }
                        });

                        AlertDialog alertDialog = alert.create();
                        // Forces the soft keyboard open as soon as the dialog appears so the user
                        // can type right away.
                        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                        alertDialog.show();

                    }
                });
        alertDialog.show();
    }

    //inizio metodi x publication
    boolean pubblicaModificheAmministratore()
    {
        // Runs on PublicationTask's background thread. Steps: rebuild the temporary publication
        // directory, copy cms/imagesAdded into it, write xml/configDB.js from dumpDatabaseInJSON,
        // zip it to publication.zip in the temp directory and upload. Only after a successful
        // upload are the added images cleared, the updateNeeded marker created, the admin database
        // reset and the config script rewritten.
        boolean resultOK = false;

        String pathDirHTML = MainActivity.getDirHomeHtml(MainActivity.staticInstance);
        String objPathImagesAdded = new File(pathDirHTML).getParentFile().getAbsolutePath()+File.separator+"cms"+File.separator+"imagesAdded";

        File tmpDirForPublication = new File(MainActivity.getTmpDirForPublication(MainActivity.staticInstance));
        // Wiping the old directory keeps files from a previous publication out of the zip and
        // guarantees the xml subdirectory does not exist yet.
        if(tmpDirForPublication.exists())
            MyStaticUtilities.deleteRecursive(tmpDirForPublication);
        tmpDirForPublication.mkdirs();

        //ora copio le immagini aggiunte (se ci sono) nella dir tmpForPublication/imagesAdded
        if((new File(objPathImagesAdded)).exists())
        {
            String objPathImagesAddedTmp = tmpDirForPublication.getAbsolutePath()+File.separator+"imagesAdded";
            (new File(objPathImagesAddedTmp)).mkdirs();
            MyStaticUtilities.copyDirectory(new File(objPathImagesAdded), new File(objPathImagesAddedTmp));
        }
        //ho messo dentro la directory tmp le directory/files da copiare/zippare...


        //inizio a zippare, ma prima devo creare il file da zippare!
        String objPathConfigJs = tmpDirForPublication.getAbsolutePath()+File.separator+"xml";
        // mkdirs returns false both when creation fails and when the directory already exists;
        // since the parent was just recreated, false here means creation failed.
        boolean creataXMLdir = (new File(objPathConfigJs)).mkdirs();
        if(!creataXMLdir)
        {
            //errore esco
            return false;
        }
        // Despite the .js name, the file holds the JSON object built from the admin and user
        // databases.
        dumpDatabaseInJSON(objPathConfigJs+File.separator+"configDB.js");
        //ora creo la directory di destinazione dello zip file....
        String tmpDirPathZip = MainActivity.getTmpDir(MainActivity.staticInstance);
        File objTmpDirPathZip = new File(tmpDirPathZip);
        // Return value ignored because mkdirs also returns false for a directory that already
        // exists.
        objTmpDirPathZip.mkdirs(); //comunque la creo...
        String objPathZipPublication = objTmpDirPathZip.getAbsolutePath()+File.separator+"publication.zip";

        //ora che ho la dir da zippare tmpDirForPublication e la destinazione objPathZipPublication eseguo lo zip
        boolean zipped = MyStaticUtilities.zipFileAtPath(tmpDirForPublication.getAbsolutePath(), objPathZipPublication);

        if(!zipped)
        {
            return resultOK;
        }

        // Fixed server endpoint that receives the publication zip.
        String URL_ANDROID_PUBLICATION = "https://www.upload-host.example/riservata/listenApplication.php";

        //ora devo scrivere l'upload vero e proprio
        boolean uploadOK = uploadFile(objPathZipPublication, URL_ANDROID_PUBLICATION,MainActivity.staticInstance, null);

        if(uploadOK)
        {
            //::::::::AGGIORNA I FILE LOCALI...:::::

            // 1) --> svuoto la dir imagesAdded (la lascio vuota)
            String pathDirHTMLTmp = MainActivity.getDirHomeHtml(MainActivity.staticInstance);
            // Same "content" and "cms" siblings of the HTML home directory used by commands 2 and
            // 6.
            String pathDirContent = new File(pathDirHTMLTmp).getParentFile().getAbsolutePath()+File.separator+"content";
            String pathDirCms = new File(pathDirHTMLTmp).getParentFile().getAbsolutePath()+File.separator+"cms";
            String objPathImagesAddedAgg = pathDirCms+File.separator+"imagesAdded";
            // Emptied rather than deleted so later image additions still have their target folder.
            MyStaticUtilities.emptyDirectory(objPathImagesAddedAgg);

            // The mere existence of this file makes dumpDatabaseOnJsFile emit updateNeeded=true.
            String updateNeededPath = pathDirContent+File.separator+"updateNeeded.txt";
            File updateNeededFile = new File(updateNeededPath);
            try {
                // createNewFile returns false without error if the marker is already there; any
                // failure is only logged.
                updateNeededFile.createNewFile();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            // 2) --> cancello il db locale admin
            deleteDatabaseAdmin();

            //chiamo il check version
            MainActivity.staticInstance.callCheckVersionTask();
            // Rewritten last so the page sees the emptied admin tables and updateNeeded=true.
            String pathFile = MainActivity.getPathPerJsConfigDB(pathDirContent);
            dumpDatabaseOnJsFile(pathFile);
        }

        resultOK=uploadOK;
        return resultOK;
    }



    /**
     * POSTs the raw file bytes as application/octet-stream, with the file name, the subscription
     * id and, when stored, the push token sent as request headers. Returns true only when the
     * status is 200 and the body starts with "OK" in any case; any Throwable is logged and yields
     * false. A listener switches to 128 KB chunks, fixed-length streaming and progress reports.
     */
    static boolean uploadFile(String objFilePath, String destinationURL, Activity activity, UploadFileListener uploadFileListener)
    {
        boolean returnResult =false;
        String serverResponseMessage = "";
        HttpURLConnection conn = null;

        MyApplication myApplication = (MyApplication) activity.getApplication();
        // Read from the app database table that dumpSimpleTablesAppDBForJS deliberately leaves out
        // of the JavaScript dump.
        String tokenAndroid  = myApplication.getSimpleValueFromLocalAppDB("lastRegisteredTokenId");
        int idSottoscrizione = myApplication.getIdSottoscrizioneFotografo();

        String uploadedFileName  = new File(objFilePath).getName();
        int maxBufferSize;
        // Smaller chunks when a listener is present give more frequent progress updates.
        if(uploadFileListener!=null)
            maxBufferSize = 128 * 1024;
        else
            maxBufferSize = 1024 * 1024;

        File objFile = new File(objFilePath);
        FileInputStream fileInputStream = null;
        try{

            fileInputStream = new FileInputStream(objFile);
            int bytesRead, bytesAvailable, bufferSize;
            int bytesReadTotal;
            byte[] buffer;

            URL url = new URL(destinationURL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setRequestProperty("uploaded_file", uploadedFileName);
            conn.setRequestProperty("ID_SOTTOSCRIZIONE", ""+idSottoscrizione);
            if(tokenAndroid!=null)
                conn.setRequestProperty("TOKEN_ANDROID", tokenAndroid);

            if (uploadFileListener != null) {
                // Fixed-length mode makes HttpURLConnection stream the body instead of buffering
                // it whole, so the percentages track real sending; available() on a freshly opened
                // FileInputStream gives the file size.
                conn.setFixedLengthStreamingMode(fileInputStream.available());
            }

            DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());

            // create a buffer of maximum size
            bytesAvailable = fileInputStream.available();
            // Example: a 300 KB file with a listener gets a 128 KB buffer and reads 128, 128 and
            // 44 KB, reporting 42, 85 and 100 percent.
            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            buffer = new byte[bufferSize];
            bytesReadTotal = 0;

            // read file and write it into form...
            bytesRead = fileInputStream.read(buffer);

            while (bytesRead != -1) {
                outputStream.write(buffer, 0, bytesRead);
                if(uploadFileListener!=null)
                {
                    bytesReadTotal += bytesRead;
                    float percentageRead = bytesReadTotal*100.0f/bytesAvailable;
                    uploadFileListener.updatePercentage((int)percentageRead);
                }
                bytesRead = fileInputStream.read(buffer);
            }

            if(uploadFileListener!=null)
                uploadFileListener.customMessage("...In attesa di risposta....");
            // Sending finishes when the response code is requested; getInputStream throws for
            // error statuses, which lands in the catch and returns false.
            int responseCode = conn.getResponseCode();
            InputStream responseStream = conn.getInputStream();
            //inizio a leggere...
            BufferedReader responseReader = new BufferedReader(new InputStreamReader(responseStream, "utf-8"));
            String line = null;
            // Lines are joined without separators, so only the start of the first line matters for
            // the "OK" check.
            while ((line = responseReader.readLine()) != null) {
                serverResponseMessage += line;
            }

            // close the streams //
            fileInputStream.close();
            outputStream.flush();
            outputStream.close();

            //Responses from the server (code and message)
            if(responseCode == HttpURLConnection.HTTP_OK )
            {
                //even if http response ok, I check the response form application...
                if(serverResponseMessage.toUpperCase().startsWith("OK")) {
                    // Both a 200 status and an "OK" body are required; a 200 with any other text
                    // still returns false.
                    returnResult = true;
                    // The toast is posted to the UI thread because this method runs on a
                    // background thread.
                    if(uploadFileListener==null)
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(activity, "File Upload Complete.", Toast.LENGTH_SHORT).show();
                            }
                        });
                }
            }

        } catch (Throwable ex) {
            //error
            ex.printStackTrace();
        } finally {
            // Closes the input again in case an exception skipped the earlier close; a second
            // close is harmless.
            try {
                if (fileInputStream != null)
                    fileInputStream.close();
            } catch (IOException ignored) {
            }
            if (conn != null)
                conn.disconnect();
        }

        return returnResult;
    }
    //fine metodi x publication


    //metodi f. publicazione
    public void deleteDatabaseAdmin()
    {
        // Closing first releases the file so deleteDatabase can remove it; reopening leaves an
        // empty admin database in the field for later calls.
        localAdminDB.close();
        context.deleteDatabase(LOCAL_ADMIN_DATABASE_NAME); //db per amministratore...
        localAdminDB = context.openOrCreateDatabase(LOCAL_ADMIN_DATABASE_NAME, SQLiteDatabase.OPEN_READWRITE, null);
    }

    protected int dumpDatabaseOnJsFile(String pathFile)
    {
        // Builds the script the HTML pages load: platform flags, versioneApp, updateNeeded, the
        // app database variables, the fotolibri array, every admin table then every user table,
        // and finally loadConfigDb=1. The script overwrites pathFile; the return value is always
        // 1.
        int result = 1;
        String pathDirHTML = MainActivity.getDirHomeHtml(MainActivity.staticInstance);
        String pathDirContent = new File(pathDirHTML).getParentFile().getAbsolutePath() + File.separator + "content";
        String pathFileUpdateNeeded = pathDirContent + File.separator + "updateNeeded.txt";
        File updateNeededFile = new File(pathFileUpdateNeeded);

        String newVersion  = myApplication.getVersioneApp();

        String scriptText = "var isANDROID=true;";
        scriptText+="\nvar isIOS=false;";
        // The version is inserted without quotes, so it must already be a valid JavaScript
        // literal, for example 12 becomes a number.
        scriptText+="\nvar versioneApp="+newVersion+";";

        // Marker created after a successful publication.
        if(updateNeededFile.exists())
        {
            scriptText+="\nvar updateNeeded=true;";
        }
        else
        {
            scriptText+="\nvar updateNeeded=false;";
        }

        scriptText+="\n"+ dumpSimpleTablesAppDBForJS(myApplication.getLocalAppDB());

        //in dumpDirFotolibri
        String pathDirFotolibri = MainActivity.getDirFotolibri(MainActivity.staticInstance);
        File fotolibriDir = new File(pathDirFotolibri);
        File[] objElementi = fotolibriDir.listFiles();
        boolean isFirstRow = true;
        // When the photobook directory is missing or empty, fotolibri is not declared at all; when
        // it holds only files, it is declared as an empty array.
        if(objElementi!=null && objElementi.length>0)
        {
            scriptText+="\nvar fotolibri =[\n";
            for(int i=0;i<objElementi.length;i++)
            {
                //considero solo le directory, i file vengono saltati
                if(objElementi[i].isDirectory())
                {
                    String virgola = "";
                    if(!isFirstRow)
                        virgola=",";
                    else
                        isFirstRow=false;

                    // Each subdirectory becomes one object, e.g. {DIR_NAME:"book1"}, with commas
                    // only between objects.
                    scriptText+=virgola+"{DIR_NAME:\""+objElementi[i].getName()+"\"}";
                }
            }
            scriptText+="];";
        }
        // Admin tables come before user tables, so a table name present in both ends up with the
        // user database's rows, as the later var assignment wins.
        scriptText = this.appendDumpSingleDBForJS(scriptText,localAdminDB);
        scriptText = this.appendDumpSingleDBForJS(scriptText,localUserDB);
        // Written last, so a page can treat loadConfigDb=1 as proof that the whole script ran.
        scriptText+="\nvar loadConfigDb=1;";
        System.out.println();
        MyStaticUtilities.saveFileFromBuffer(scriptText.getBytes(),pathFile);
        System.out.println("*************\n"+scriptText+"\n*************");
        return result;
    }

    /**
     * Turns each app database table into one JavaScript variable, skipping system tables and the
     * token, subscription and admin tables. eventiDelGiorno becomes an array of objects; other
     * tables become their quoted column values joined by commas, and an empty table yields var
     * t="";. Exceptions are logged and the text built so far is returned.
     */
    private static String dumpSimpleTablesAppDBForJS(SQLiteDatabase db)
    {
        String resultText = "";
        try {
            String sqlTableNames = "SELECT name FROM sqlite_master WHERE type='table'";
            Cursor cursorTableNames = db.rawQuery(sqlTableNames, null);
            if (cursorTableNames != null && cursorTableNames.getCount() > 0) {
                cursorTableNames.moveToFirst();
                String nomeTabella = "";
                do {
                    nomeTabella = cursorTableNames.getString(0);
                    // Excluded names keep the push token and subscription id out of the script the
                    // pages can read.
                    if (!nomeTabella.equalsIgnoreCase("android_metadata") && !nomeTabella.equalsIgnoreCase("sqlite_sequence") && !nomeTabella.equalsIgnoreCase("lastRegisteredTokenId") && !nomeTabella.equalsIgnoreCase("lastTokenId") && !nomeTabella.equalsIgnoreCase("idSottoscrizione") && !nomeTabella.equalsIgnoreCase("isAdmin")) {

                        boolean isArrayJS = false;
                        if(nomeTabella.equalsIgnoreCase("eventiDelGiorno"))
                            isArrayJS=true;

                        // Example: table "nome" holding one row "Anna" produces var nome="Anna";
                        // on its own line.
                        String javascriptTableSql = "\nvar " + nomeTabella + "=";

                        if(isArrayJS)
                            javascriptTableSql+="[";

                        resultText += javascriptTableSql;

                        String SQL_SELECT = "SELECT * FROM " + nomeTabella;
                        Cursor cursorRows = db.rawQuery(SQL_SELECT, null);
                        if (cursorRows != null && cursorRows.getCount() > 0) {
                            cursorRows.moveToFirst();
                            String virgola = "";

                            do {
                                int numeroColonne = cursorRows.getColumnCount();

                                // Rows after the first get a leading comma and newline; the first
                                // gets none.
                                if(!cursorRows.isFirst())
                                    virgola = ",\n";
                                else
                                    virgola = "";

                                if(isArrayJS)
                                {
                                    resultText+=virgola+"{";
                                }
                                else
                                {
                                    resultText+=virgola;
                                }

                                for (int i = 0; i < numeroColonne; i++) {
                                    String nomeCampo = cursorRows.getColumnName(i);
                                    String valoreCampo = cursorRows.getString(i);

                                    if (valoreCampo == null) {
                                        valoreCampo = "";
                                    }
                                    // The same variable now serves as the column separator, empty
                                    // after the last column.
                                    virgola = i<numeroColonne-1?",":"";

                                    // Array rows use key:"value" pairs; ordineInOmaggioSent is
                                    // written unquoted so a stored "true" becomes the boolean
                                    // true; all other tables get JSON-quoted values.
                                    resultText += (isArrayJS)?nomeCampo+":"+JSONObject.quote(valoreCampo)+virgola:
                                            (nomeTabella.equalsIgnoreCase("ordineInOmaggioSent"))?valoreCampo+virgola:
                                                    JSONObject.quote(valoreCampo)+virgola;
                                }

                                if(isArrayJS)
                                    resultText+="}";

                            } while (cursorRows.moveToNext());
                            cursorRows.close();
                        }
                        else { //nessuna riga... lo metto a vuoto...
                            if (cursorRows != null)
                                cursorRows.close();
                            // An empty eventiDelGiorno still yields a valid empty array because
                            // its bracket was written before the query.
                            if(!isArrayJS)
                                resultText+="\"\"";
                        }
                        if(isArrayJS)
                            resultText+="\n];";
                        else
                            resultText+=";\n";
                    }
                } while (cursorTableNames.moveToNext());

                cursorTableNames.close();
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        return resultText;
    }

    /**
     * Appends every non-system table of db as an array of objects with unquoted keys and
     * JSON-quoted values, NULL becoming "". Example: a row id=1, name=Bo becomes
     * {id:"1",name:"Bo"}; an empty table becomes var t=[ ];. Exceptions are logged and the text
     * built so far is returned.
     */
    private static String appendDumpSingleDBForJS(String scriptText, SQLiteDatabase db)
    {
        String resultText = scriptText;
        try {
            String sqlTableNames = "SELECT name FROM sqlite_master WHERE type='table'";
            Cursor cursorTableNames = db.rawQuery(sqlTableNames, null);
            if (cursorTableNames != null && cursorTableNames.getCount() > 0) {
                cursorTableNames.moveToFirst();
                String nomeTabella = "";
                do {
                    nomeTabella = cursorTableNames.getString(0);
                    if (!nomeTabella.equalsIgnoreCase("android_metadata") && !nomeTabella.equalsIgnoreCase("sqlite_sequence")) {
                        String javascriptTableSql = "\nvar " + nomeTabella + "=[\n";
                        resultText += javascriptTableSql;

                        String SQL_SELECT = "SELECT * FROM " + nomeTabella;
                        Cursor cursorRows = db.rawQuery(SQL_SELECT, null);
                        if (cursorRows != null && cursorRows.getCount() > 0) {
                            cursorRows.moveToFirst();
                            String virgolaSeNecessario = "";
                            String virgolaFraCampi = "";
                            do {
                                int numeroColonne = cursorRows.getColumnCount();

                                virgolaSeNecessario = !cursorRows.isFirst()?",\n":"";
                                resultText += virgolaSeNecessario+"{";

                                for (int i = 0; i < numeroColonne; i++) {

                                    String nomeCampo = cursorRows.getColumnName(i);
                                    // getString returns SQLite's text form, so numeric columns
                                    // also end up as quoted strings.
                                    String valoreCampo = cursorRows.getString(i);
                                    if (valoreCampo == null) {
                                        valoreCampo = "";
                                    }

                                    virgolaFraCampi = (i >= numeroColonne - 1) ? "" : ",";

                                    resultText += nomeCampo + ":" + JSONObject.quote(valoreCampo) + virgolaFraCampi;
                                }
                                resultText+="}";

                            } while (cursorRows.moveToNext());
                            cursorRows.close();
                        }
                        else if (cursorRows != null)
                            cursorRows.close();
                        resultText+="\n];";
                    }
                } while (cursorTableNames.moveToNext());

                cursorTableNames.close();
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        return resultText;
    }

    /**
     * Ignores a null or empty id; otherwise opens DownloadFotolibroActivity for that event.
     */
    void scaricaEventoDelGiorno(String idEvento)
    {
        if(idEvento!=null && idEvento.length()>0)
        {
            Intent intent = new Intent( MainActivity.staticInstance, DownloadFotolibroActivity.class);
            intent.putExtra("idEventoToDownload",idEvento);
            MainActivity.staticInstance.startActivity(intent);
        }
    }

    //per invio dati server
    protected int dumpDatabaseInJSON(String pathFile)
    {
        // Writes one JSON object with a key per table of the admin and user databases. The joining
        // comma is added only when both dumps are non-empty, so an empty database leaves no stray
        // comma. Always returns 1.
        int result = 1;
        String resultText = "";
        resultText += getDumpSingleDBForJSONforDb(localAdminDB);
        String resultText2 = getDumpSingleDBForJSONforDb(localUserDB);
        String resultText3 = "";

        //controllo se le query sono state fatte....
        resultText3=resultText;
        if(resultText.length()>0 && resultText2.length()>0)
        {
            resultText3+=",";
        }

        //faccio l'append
        resultText3+=resultText2;

        // Example: an admin table t with one row and an empty user database give
        // {"t":[{"id":"1"}]} plus newlines.
        String dumpText ="{"+resultText3+"\n}";

        System.out.println();
        MyStaticUtilities.saveFileFromBuffer(dumpText.getBytes(),pathFile);

        System.out.println("*************\n"+dumpText+"\n*************");

        return result;
    }

    /**
     * Emits "table":[ {...} ], entries with quoted keys and JSON-quoted values, then removes the
     * final comma so the caller can join two dumps. Returns an empty string when the database has
     * no user tables.
     */
    private static String getDumpSingleDBForJSONforDb(SQLiteDatabase db)
    {
        String resultText = "";
        try {
            String sqlTableNames = "SELECT name FROM sqlite_master WHERE type='table'";
            Cursor cursorTableNames = db.rawQuery(sqlTableNames, null);
            if (cursorTableNames != null && cursorTableNames.getCount() > 0) {
                cursorTableNames.moveToFirst();
                String nomeTabella = "";
                do {
                    nomeTabella = cursorTableNames.getString(0);
                    if (!nomeTabella.equalsIgnoreCase("android_metadata") && !nomeTabella.equalsIgnoreCase("sqlite_sequence")) {
                        String javascriptTableSql = "\n\"" + nomeTabella + "\":[\n";
                        resultText += javascriptTableSql;

                        String SQL_SELECT = "SELECT * FROM " + nomeTabella;
                        Cursor cursorRows = db.rawQuery(SQL_SELECT, null);
                        if (cursorRows != null && cursorRows.getCount() > 0) {
                            cursorRows.moveToFirst();
                            String virgolaSeNecessario = "";
                            String virgolaFraCampi = "";
                            do {
                                int numeroColonne = cursorRows.getColumnCount();

                                virgolaSeNecessario = !cursorRows.isFirst()?",":"";
                                resultText += virgolaSeNecessario+"{";

                                for (int i = 0; i < numeroColonne; i++) {

                                    String nomeCampo = cursorRows.getColumnName(i);
                                    String valoreCampo = cursorRows.getString(i);
                                    if (valoreCampo == null) {
                                        valoreCampo = "";
                                    }

                                    virgolaFraCampi = (i >= numeroColonne - 1) ? "" : ",";

                                    // Stored &quot; sequences are turned back into real quotes
                                    // before JSON quoting, so the server receives the actual
                                    // character.
                                    valoreCampo = JSONObject.quote(valoreCampo.replace("&quot;","\""));

                                    resultText += "\"" + nomeCampo + "\":" + valoreCampo + virgolaFraCampi;
                                }
                                resultText+="}\n";

                            } while (cursorRows.moveToNext());
                            cursorRows.close();
                        }
                        else if (cursorRows != null)
                            cursorRows.close();
                        resultText+="\n],";
                    }
                } while (cursorTableNames.moveToNext());

                cursorTableNames.close();
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        //se resultText è >0 vuol dire che c'è qualcosa. Tolgo l'ultima virgola (perche ho aggiunto  sy ogni tabella):
        if(resultText.length()>0)
        {
            // Only the trailing comma of the last table is removed; all inner ones separate
            // tables.
            int index = resultText.length()-1;
            String singleChar = String.valueOf(resultText.charAt(index));
            if(singleChar.equalsIgnoreCase(","))
            {
                resultText=resultText.substring(0,index);
            }
        }
        return resultText;
    }

    boolean sendOrderToServer(String relativePathFilePathDirToSend, String relativePathPageToCallOnServer, boolean isOmaggioOrder, Activity activity)
    {
        // Zips a directory given relative to the parent of the HTML home directory into the temp
        // directory, naming the zip after the last path segment: "orders/ord42" becomes tmp/ord42
        // with no extension. A stale zip of that name is deleted first. On a successful upload a
        // free order records ordineInOmaggioSent=true and the config script is rewritten.
        boolean resultOK = false;
        String nomeFileDaSalvare = new File(relativePathFilePathDirToSend).getName();
        String pathZipOrder = MainActivity.getTmpDir(context)+File.separator+nomeFileDaSalvare;
        File objPathZipOrder = new File(pathZipOrder);
        if(objPathZipOrder.exists())
            objPathZipOrder.delete();

        String pathDirHTML = MainActivity.getDirHomeHtml(activity);
        String pathFileToZip = new File(pathDirHTML).getParentFile().getAbsolutePath()+File.separator+relativePathFilePathDirToSend;
        boolean zipped = MyStaticUtilities.zipFileAtPath(pathFileToZip, pathZipOrder);

        if(!zipped)
        {
            return resultOK;
        }

        //lo zip esiste, lo devo mandare al server...
        String completeURL = "https://www.upload-host.example/"+relativePathPageToCallOnServer;
        boolean uploadOK = uploadFile(pathZipOrder, completeURL, activity,null);

        if(uploadOK)
        {
            if(isOmaggioOrder)
            {
                // Stored as text "true", which the JavaScript dump writes unquoted as a boolean.
                myApplication.addSimpleValueToLocalAppDB("ordineInOmaggioSent","true");
            }
            String pathFile = MainActivity.getPathPerJsConfigDB(new File(pathDirHTML).getParentFile().getAbsolutePath()+File.separator+"content");
            dumpDatabaseOnJsFile(pathFile);
        }

        resultOK=uploadOK;
        return resultOK;
    }

    /**
     * Runs sendOrderToServer off the main thread, then loads the chosen local page with ?agg=ok or
     * ?agg=no.
     */
    private class SendOrderTask extends AsyncTask<String, Integer, String> {

        private Context context;
        private Activity activity;
        private String relativeFilePathDirToSend,relativePathPageToCallOnServer,relativePathPageLocalToCall;
        private boolean sendingOrderAsOmaggioLocal;

        public SendOrderTask(Activity activity, Context context, boolean isOmaggioOrder, String relativeFilePathDirToSend, String relativePathPageToCallOnServer, String relativePathPageToCallLocal)
        {
            this.context = context;
            this.activity = activity;
            this.sendingOrderAsOmaggioLocal = isOmaggioOrder;
            this.relativeFilePathDirToSend=relativeFilePathDirToSend;
            this.relativePathPageToCallOnServer=relativePathPageToCallOnServer;
            this.relativePathPageLocalToCall=relativePathPageToCallLocal;
        }

        @Override
        protected String doInBackground(String... params) {
            boolean resultOK = sendOrderToServer(relativeFilePathDirToSend, relativePathPageToCallOnServer, sendingOrderAsOmaggioLocal,activity);
            // Maps the boolean to the strings onPostExecute checks.
            return resultOK?"OK":"ERROR";
        }

        @Override
        protected void onPostExecute(String result) {
            String parameters = null;
            // Any result not starting with "ERROR" counts as success.
            if(result.startsWith("ERROR"))
                parameters = "?agg="+"no";
            else
                parameters = "?agg="+"ok";

            final String finalParams = parameters;
            // The page load is posted to the main looper, so it runs after onPostExecute returns
            // and after the flag below is lowered.
            Handler refresh = new Handler(context.getMainLooper());
            refresh.post(new Runnable() {
                public void run()
                {
                    String pathDirHTML = MainActivity.getDirHomeHtml(MainActivity.staticInstance); //qui faccio relative al padre modello/home...
                    String pagina = new File(pathDirHTML).getParentFile().getAbsolutePath()+File.separator+relativePathPageLocalToCall;
                    MainActivity.staticInstance.webView.loadUrl("file://"+pagina+finalParams);
                }
            });
            myApplication.operationInProgress=false;
        }
    }


    /**
     * Runs pubblicaModificheAmministratore off the main thread, then reloads cms/pubblica.html
     * with ?agg=ok or ?agg=no.
     */
    private class PublicationTask extends AsyncTask<String, Integer, String> {

        private Context context;
        private Activity activity;
        public PublicationTask(Activity activity, Context context)
        {
            this.context = context;
            this.activity = activity;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            // Upload, local cleanup and config rewrite all happen inside this call, before
            // onPostExecute.
            boolean resultOK = pubblicaModificheAmministratore();
            return resultOK?"OK":"ERROR";
        }

        @Override
        protected void onPostExecute(String result) {
            String parameters = null;
            if(result.startsWith("ERROR"))
                parameters = "?agg="+"no";
            else
                parameters = "?agg="+"ok";

            final String finalParams = parameters;
            Handler refresh = new Handler(context.getMainLooper());
            refresh.post(new Runnable() {
                public void run()
                {
                    String pathDirHTML = MainActivity.getDirHomeHtml(MainActivity.staticInstance);
                    // Always returns to the publication page, whatever the outcome; the query
                    // string tells the page which result to show.
                    String paginaPubblicazione = new File(pathDirHTML).getParentFile().getAbsolutePath()+File.separator+"cms/pubblica.html";
                    MainActivity.staticInstance.webView.loadUrl("file://"+paginaPubblicazione+finalParams);
                }
            });
            myApplication.operationInProgress=false;
        }
    }


}
