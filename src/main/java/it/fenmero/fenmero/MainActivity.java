package it.fenmero.fenmero;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {

    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell a gallery
     * pick from a camera capture.
     */
    static final int REQUEST_CODE_FOR_ACTIVITY_PICK_IMAGE = 1;
    static final int REQUEST_CODE_FOR_ACTIVITY_TAKE_PICTURE = 2;

    /**
     * Permission request codes that onRequestPermissionsResult uses to resume the step that was
     * waiting. Code 103 is sent for both the READ and the WRITE external storage requests in
     * dispatchTakePictureIntent.
     */
    private static final int READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_FOR_FILE_CHOOSER = 101;
    private static final int CAMERA_PERMISSION_REQUEST = 102;
    private static final int READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_FOR_TAKE_PICTURE = 103;


    /**
     * Application context assigned in onCreate. It is used for preferences, path helpers, toasts
     * and the background tasks, so none of them hold the activity through it.
     */
    Context context;
    WebView webView;
    WebAppInterface webAppInterface;
    /**
     * Reassigned in every onCreate, so it refers to the most recently created instance of this
     * activity.
     */
    public static MainActivity staticInstance;
    //i timer periodici di questa activity, fermati in onDestroy
    private final ArrayList<Timer> timers = new ArrayList<Timer>();


    /**
     * Selection settings written by chooseFiles or takePicture and read later in onActivityResult,
     * after the picker or camera returns. They persist between requests, so each result is
     * processed with whatever the most recent request stored.
     */
    String relativePathDestinazionePerFilesSelezionati=null;
    String paginaDaChiamareDopoSelezioneFiles=null;
    String tipoOperazionePerFilesSelezionati =null;
    String fileNameDestinazionePerFileSelezionato=null;
    /**
     * Upper limit on accepted images. onActivityResult enforces it only when the value is greater
     * than 1.
     */
    int numMaxFotoPerFilesSelezionati =1;
    String estensionePerFilesSelezionati=null;
    boolean allowMultipleSelection=false;
    /**
     * Resize bounds. A selected image is resized only when both values are greater than 0;
     * otherwise it is copied unchanged.
     */
    int maxWidthForImageSelezionata=0;
    int maxHeightForImageSelezionata=0;

    /**
     * Kept in a field so the CAMERA permission callback can launch the same intent, which already
     * carries its EXTRA_OUTPUT URI.
     */
    Intent takePictureIntent;
    /**
     * Absolute path where the camera is told to write. It is set in dispatchTakePictureIntent just
     * before launch and read in onActivityResult.
     */
    String pathForCurrentImageFromCamera;
    /**
     * Set to true only by the one-argument takePicture. In that case the captured photo is only
     * added to the gallery and is not copied into the app's files or handed to a page.
     */
    boolean takePictureForEventoDelGiorno=false;


    /**
     * questo callback viene chiamato una sola volta
     * quando l'app viene startata
     * e NON in seguito ai ritorni
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The static instance is set before any other setup, so JavaScript callbacks that reach
        // MainActivity.staticInstance find this object once onCreate has started.
        super.onCreate(savedInstanceState);
        MainActivity.staticInstance = this;
        final MyApplication myApplication = (MyApplication) getApplication();
        setContentView(R.layout.activity_main);
        context = getApplicationContext();

        webView = (WebView) findViewById(R.id.webWiev1);
        WebSettings webSettings = webView.getSettings();
        // JavaScript must be enabled, or the local pages cannot call the "Android" bridge added
        // below.
        webSettings.setJavaScriptEnabled(true);

        // Cache is bypassed so local HTML and JS files that were rewritten, such as configDB.js,
        // are read again on every load.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // The bridge gets this activity and the application object. dumpDatabaseOnJsFile on it is
        // the single place where configDB.js is written, and every caller in this class goes
        // through it.
        webAppInterface = new WebAppInterface(MainActivity.this, myApplication);
        /**
         * bind della classe nella webview per chiamare i suoi metodi da javascript
         */
        webView.addJavascriptInterface(webAppInterface, "Android");

        // Routes navigation by URL scheme: file URLs stay inside the WebView, and anything else is
        // handed to another app.
        webView.setWebViewClient(new WebViewClient() {


            // Overload used by older platform versions that pass the URL as a string. Both
            // overloads share handleUri.
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUri(view, Uri.parse(url));
            }


            // Overload called on Android N and later with a WebResourceRequest.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                final Uri uri = request.getUrl();
                return handleUri(view, uri);
            }


            // For a scheme starting with "file", the URL is loaded in this WebView and false is
            // returned. Any other scheme, for example https, is opened with ACTION_VIEW in an
            // external app, and true tells the WebView not to load it itself.
            private boolean handleUri(WebView view, Uri uri) {
                final String scheme = uri.getScheme().toLowerCase();
                if (scheme.startsWith("file")) {
                    String url = uri.toString();
                    view.loadUrl(url);
                    return false;
                } else {
                    System.out.println("Not Handled Url is " + uri.toString());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
                return true;

            }
        });

        // The intent that started the activity may carry a notification payload, which is shown
        // the same way as one arriving later through onNewIntent.
        Intent intent = getIntent();
        intentReceived(intent);



    }



    /**
     * Called when the activity is already running and a new intent is delivered to it. The payload
     * is handled by the same routine as at creation.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        intentReceived(intent);
    }

    /**
     * Reads a positional string list: index 0 is the message, 1 the title, 2 a link, 3 an event id
     * to download, and 4 to 6 live-board ids. The list must hold at least seven entries, or get
     * throws before any dialog is built.
     */
    private void intentReceived(Intent intent) {
        if (intent!=null) {

            ArrayList<String> stringArrayList = intent.getStringArrayListExtra("myNotificationArrayStrings");
            if (stringArrayList !=null) {
                /**
                 * azzero l'array nell'intent
                 */
                intent.putStringArrayListExtra("myNotificationArrayStrings", null);


                String message = stringArrayList.get(0);
                String title = stringArrayList.get(1);
                final String link_url = stringArrayList.get(2);
                final String idEventoDelGiornoToDownload = stringArrayList.get(3);
                final String idEventoPerBachecaLive =stringArrayList.get(4);
                final String idPostPerBachecaLive =stringArrayList.get(5);
                final String idMediaPerBachecaLive =stringArrayList.get(6);


                boolean showCancelButton=false;

                // A missing value may arrive as the literal text "null", which is treated like an
                // empty one. A download id takes priority over a link: with id "42" and any link,
                // the user is asked about the download only.
                if (idEventoDelGiornoToDownload!=null && idEventoDelGiornoToDownload.length() > 0 && ! idEventoDelGiornoToDownload.equalsIgnoreCase("null")) {
                    showCancelButton=true;
                    message = message + "\nVuoi procedere con il download?";
                }
                else if (link_url!=null && link_url.length() > 0 && ! link_url.equalsIgnoreCase("null")) {
                    showCancelButton=true;
                    message = message + "\nVuoi visitare il sito?";
                }


                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle(title);
                alertDialog.setMessage(message);
                final Activity currActivity = this;
                // The OK handler repeats the same checks, so the action it performs matches the
                // question appended to the message.
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (idEventoDelGiornoToDownload != null && idEventoDelGiornoToDownload.length() > 0 && !idEventoDelGiornoToDownload.equalsIgnoreCase("null")) {
                                    /**
                                     * apro l'activity per il download del contenuto del libro
                                     */
                                    Intent intent = new Intent(currActivity, DownloadFotolibroActivity.class);
                                    // DownloadFotolibroActivity receives the event id under the
                                    // key idEventoToDownload.
                                    intent.putExtra("idEventoToDownload", idEventoDelGiornoToDownload);
                                    currActivity.startActivity(intent);
                                }
                                else if (link_url!=null && link_url.length() > 0 && ! link_url.equalsIgnoreCase("null")) {
                                    String urlToLoad = link_url;
                                    if (!link_url.startsWith("http://") && !link_url.startsWith("https://")) {
                                        urlToLoad = "http://" + link_url;
                                    }

                                    Intent intent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(urlToLoad));
                                    startActivity(intent);
                                }

                            }
                        });
                // The NO button is added only when OK would do something; a plain notice gets just
                // OK.
                if (showCancelButton) {
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NO",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    //cosa fare in caso di cancel
                                }
                            });
                }
                alertDialog.show();
            }
        }

    }

    /**
     * viene chiamato quando l'app è in pausa
     * se non c'è un'operazione in corso avvia il timer di pausa
     */
    @Override
    public void onPause() {
        // operationInProgress is cleared in onActivityResult and in CheckVersionsTask. While it is
        // true, leaving the activity does not start the application's pause timer.
        super.onPause();
        final MyApplication myApplication = (MyApplication) getApplication();
        if (!myApplication.operationInProgress) {
            myApplication.startInPauseTimer();
        }
    }


    @Override
    public void onStop() {
        // Nothing is done here beyond the default.
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Every periodic timer is cancelled before the activity is destroyed, so no more token
        // sends or event refreshes run against this instance.
        for (Timer timer : timers)
            timer.cancel();
        super.onDestroy();
    }

    /**
     * viene chiamato ad ogni apertura della MainActivity,
     * anche quando l'app si riapre dal background
     */
    @Override
    public void onResume() {
        // wasInBackground is owned by MyApplication. When it is true, the version check runs again
        // on return from the background.
        super.onResume();
        MyApplication myApplication = (MyApplication) getApplication();
        if (myApplication.wasInBackground) {
            /**
             * se l'app è stata in background controllo le versioni
             * per scaricare eventuali aggiornamenti
             */
            System.out.println("************************************ was in background");
            callCheckVersionTask();
        }
        else {
            System.out.println("************************************ was NOT in background");

        }

        // The pause timer is stopped on every resume, in both branches.
        myApplication.stopInPauseTimer();

    }

    /**
     * Si deve controllare se si deve caricare la pagina iniziale
     * o la pagina del libro che si è scelto di visualizzare
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Chooses and loads the first page. This runs after onCreate, so webView and
        // webAppInterface already exist.
        super.onPostCreate(savedInstanceState);
        boolean codiceFotolibroPrimoAvvioIsEmpty=false;
        boolean primoAvvio=false;



        // Home pages live in <filesDir>/home. The other app folders (fotolibri, content, cms, tmp)
        // are siblings of it.
        String path_home_html = MainActivity.getDirHomeHtml(this);
        String urlPaginaDaCaricare = path_home_html + File.separator + "index.html";
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // A non-empty codiceFotolibroPrimoAvvio means a book must be opened on this start. An
        // empty or missing value marks a normal start, which later triggers the version check.
        String codiceFotolibroPrimoAvvio = prefs.getString("codiceFotolibroPrimoAvvio", null);

        if (codiceFotolibroPrimoAvvio == null || codiceFotolibroPrimoAvvio.length() == 0) {
            codiceFotolibroPrimoAvvioIsEmpty = true;
            primoAvvio = true;
        }
        else {
            //lo azzero nelle prefs cosi al prossimo riavvio non lo avvio piu
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("codiceFotolibroPrimoAvvio");
            // commit writes synchronously, so the value is already gone before the download
            // activity below is started.
            editor.commit();
        }

        /**
         * se l'intent indica un libro viene mostrato il contenuto del libro
         */
        Intent mIntent = getIntent();
        // Builds the page query. idEventoToShow wins over codiceFotolibroToShow and gets an "EV_"
        // prefix: for example idEventoToShow "7" gives "?fotolibro=EV_7" on
        // visualizzaFotolibro.html. Showing a book also suppresses the version check.
        String fotolibroToShow = "";
        if ( mIntent != null ) {
            String codiceFotolibroToShow = mIntent.getStringExtra("codiceFotolibroToShow");
            String idEventoToShow = mIntent.getStringExtra("idEventoToShow");
            if (codiceFotolibroToShow != null || idEventoToShow != null) {
                if (idEventoToShow != null) {
                    fotolibroToShow = "EV_" + idEventoToShow;
                } else if (codiceFotolibroToShow != null) {
                    fotolibroToShow = codiceFotolibroToShow;
                }
                fotolibroToShow = "?fotolibro=" + fotolibroToShow;
                primoAvvio = false;
                urlPaginaDaCaricare = path_home_html + File.separator + "visualizzaFotolibro.html";
            }
        }

        // If the chosen page file does not exist, nothing is loaded and neither the timers nor the
        // version check start.
        File file = new File(urlPaginaDaCaricare);
        if (file.exists()) {
            final MyApplication myApplication = (MyApplication) getApplication();
            File dirContent = new File(path_home_html);
            File dirRoot = dirContent.getParentFile();
            // dirRoot is the files directory, so configDB.js goes to
            // <filesDir>/content/xml/configDB.js; getPathPerJsConfigDB creates the xml folder if
            // needed.
            String fileDiConfigurazioneDB = MainActivity.getPathPerJsConfigDB(dirRoot.getAbsolutePath()+ File.separator+"content");

            webAppInterface.dumpDatabaseOnJsFile(fileDiConfigurazioneDB);
            String urlToLoad = "file://" + urlPaginaDaCaricare + fotolibroToShow;
            webView.loadUrl(urlToLoad);

            // The token is sent every 2 minutes and events are refreshed every 3 minutes, each
            // starting immediately. Every pass through here adds two more timers to the list.
            sendTokenToServerWithTimeInterval(myApplication,context ,2 );
            retrieveInfoForEventiWithTimeInterval(myApplication,context, 3 );

            if (primoAvvio) {
                /**
                 * se non devo avviare subito un libro controllo le versioni
                 */
                callCheckVersionTask();
            }
        }

        // True only when the preference held a code, which was removed above. The download
        // activity then fetches that book if needed.
        if (!codiceFotolibroPrimoAvvioIsEmpty) {
            /**
             * se devo avviare un libro apri il download activity
             * per scaricare se necessario il libro con codice codiceFotolibroPrimoAvvio
             */
            Intent intent = new Intent(this, DownloadFotolibroActivity.class);
            intent.putExtra("codiceFotolibroToDownload", codiceFotolibroPrimoAvvio);
            startActivity(intent);
        }
    }


    /**
     * apre la bacheca live dell'evento
     */
    public void showBachecaLive(String idEvento, String idSottoscrizione, boolean eventoDemo) {

        // Integer.valueOf throws on a non-numeric idEvento. A non-numeric idSottoscrizione is only
        // logged, and that extra is left out.
        final Context context = getApplicationContext();
        Intent intent = new Intent(context, BachecaEventoActivity.class);
        intent.putExtra("idEventoForLive", Integer.valueOf(idEvento));

        if (idSottoscrizione!=null) {
            try {
                intent.putExtra("idSottoscrizioneForLive", Integer.parseInt(idSottoscrizione));
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }

        intent.putExtra("eventoDemoForLive", eventoDemo);
        startActivity(intent);
    }



    /**
     * Runs only when the subscription id is 0 or greater; a negative value skips the check. The ""
     * argument is ignored by doInBackground.
     */
    public void callCheckVersionTask() {
        MyApplication myApplication = (MyApplication) getApplication();
        int idSottoscrizione = myApplication.getIdSottoscrizioneFotografo();
        if (idSottoscrizione >= 0) {
            boolean isAdmin=myApplication.isAdmin();
            new CheckVersionsTask(this, getApplicationContext(),  idSottoscrizione,isAdmin).execute("");
        }
    }


    /**
     * Returns <filesDir>/home without creating it.
     */
    public static String getDirHomeHtml(Context context) {
        String path_home_html = context.getFilesDir().getAbsolutePath() + File.separator + "home";
        return path_home_html;

    }

    /**
     * The parent of home is the files directory, so this returns <filesDir>/fotolibri. The path is
     * not created.
     */
    public static String getDirFotolibri(Context context) {
        String path_home_html = MainActivity.getDirHomeHtml(context);
        File fileHome = new File(path_home_html);
        File dirRoot = fileHome.getParentFile(); //la dir files dell'app
        String absolutePathRoot = dirRoot.getAbsolutePath();
        String pathFotolibri = absolutePathRoot + File.separator + "fotolibri";
        return pathFotolibri;
    }

    /**
     * Returns <filesDir>/mediaForPost, built the same way through the parent of home.
     */
    public static String getDirMediaForPost(Context context) {
        String path_home_html = MainActivity.getDirHomeHtml(context);
        File fileHome = new File(path_home_html);
        File dirRoot = fileHome.getParentFile(); //la dir files dell'app
        String absolutePathRoot = dirRoot.getAbsolutePath();
        String mediaForPost = absolutePathRoot + File.separator + "mediaForPost";
        return mediaForPost;
    }

    /**
     * Returns <filesDir>/mediaPostToExport, built the same way.
     */
    public static String getDirExportForPost(Context context) {
        String path_home_html = MainActivity.getDirHomeHtml(context);
        File fileHome = new File(path_home_html);
        File dirRoot = fileHome.getParentFile(); //la dir files dell'app
        String absolutePathRoot = dirRoot.getAbsolutePath();
        String pathPostToExport = absolutePathRoot + File.separator + "mediaPostToExport";
        return pathPostToExport;
    }


    /**
     * Has a side effect: the xml subfolder of the given directory is created if missing, so the
     * returned configDB.js path can be written at once.
     */
    public static String getPathPerJsConfigDB(String dirContent) {
        String pathXMLFolder = dirContent + File.separator + "xml";
        File dirXML = new File(pathXMLFolder);
        if (!dirXML.exists()) {
            new File(pathXMLFolder).mkdirs();
        }
        String fileDiConfigurazioneDB = pathXMLFolder + File.separator + "configDB.js";
        return fileDiConfigurazioneDB;
    }

    /**
     * Returns <filesDir>/tmp/publication. Neither folder is created here.
     */
    public static String getTmpDirForPublication(Context context) {
        return getTmpDir(context) + File.separator + "publication";
    }

    public static String getTmpDir(Context context) {
        String tmpDir = context.getFilesDir().getAbsolutePath() + File.separator + "tmp";
        return tmpDir;
    }



    /**
     * Parses the first line of a version file, accepting a comma as the decimal separator: "1,5"
     * gives 1.5. Any failure, whether null, unreadable or non-numeric, gives 1.0, so a damaged
     * file still counts as present in the version checks.
     */
    double readVersionFromFile(String path_files) {
        double versione;
        try {
            String firstLine = MyStaticUtilities.getFirstLineFromFile(path_files);
            versione = Double.valueOf(firstLine.replaceAll(",", ".").trim());
        } catch (Throwable th) {
            th.printStackTrace();
            versione = 1.0;
        }
        return versione;

    }


    /**
     * Blocking GET with the subscription id and the stored UID, called from
     * CheckVersionsTask.doInBackground. It returns the body with each line ending in '\n', or a
     * text starting with "ERROR:" on a non-200 status or any exception. onPostExecute detects that
     * text.
     */
    private String checkModulesVersion(int idSottoscrizione) {
        String result;

        InputStream is = null;
        HttpURLConnection conn = null;
        try {
            String UID = ((MyApplication) getApplication()).getSimpleValueFromLocalAppDB("UID");
            String strUrl = "https://www.app-backend.example/mobile/verifyModuleVersions.php?idSottoscrizione=" + idSottoscrizione + "&UID=" + UID;
            URL url = new URL(strUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setUseCaches(false);
            conn.setRequestMethod("GET");
            conn.connect();
            int response = conn.getResponseCode();
            if (response != HttpURLConnection.HTTP_OK) {
                result = "ERROR: Server returned HTTP " + conn.getResponseCode()
                        + " " + conn.getResponseMessage();
            } else {

                // Retrieve the response body as an InputStream.
                is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder builder = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                    builder.append('\n');
                }
                result = builder.toString();
            }

        } catch (Throwable th) {
            th.printStackTrace();
            result = "ERROR: Check Network";
        } finally {
            // The stream and the connection are released in finally, so an exception during
            // reading does not leave them open.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        return result;

    }



    /**
     * gestisco l'esito delle richieste di permessi per il filechooser media e per la fotocamera
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // A grant resumes the step that asked for it. A denial, or an empty result array from a
        // cancelled request, just ends the flow with no message.
        switch (requestCode) {
            case READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_FOR_FILE_CHOOSER: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    chooseImageFiles();
                }
                return;
            }
            case READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_FOR_TAKE_PICTURE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // dispatchTakePictureIntent checks the permissions again, so after READ is
                    // granted it may request WRITE with the same code, and then CAMERA, before the
                    // camera opens.
                    dispatchTakePictureIntent();
                }
                return;
            }

            case CAMERA_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Launches the intent prepared in dispatchTakePictureIntent, which already
                    // carries the output URI.
                    startActivityForResult(takePictureIntent, REQUEST_CODE_FOR_ACTIVITY_TAKE_PICTURE);
                }
                return;
            }

        }
    }


    /**
     * Stores the request settings for onActivityResult. With a maximum above 1, for example 5,
     * multiple selection is turned on and the fixed destination name is dropped, since several
     * files cannot share it. numMinFotoPerFilesSelezionati is not stored.
     */
    public void chooseFiles(int numMinFotoPerFilesSelezionati, int numMaxFotoPerFilesSelezionati, String relativePathDestinazionePerFilesSelezionati,
                            String estensionePerFilesSelezionati,
                            String paginaDaChiamareDopoSelezioneFiles, String tipoOperazionePerFilesSelezionati,
                            String fileNameDestinazionePerFileSelezionato, int maxWidthForImageSelezionata, int maxHeightForImageSelezionata) {

        this.relativePathDestinazionePerFilesSelezionati= relativePathDestinazionePerFilesSelezionati;
        this.paginaDaChiamareDopoSelezioneFiles =paginaDaChiamareDopoSelezioneFiles;
        this.tipoOperazionePerFilesSelezionati = tipoOperazionePerFilesSelezionati;
        this.fileNameDestinazionePerFileSelezionato =fileNameDestinazionePerFileSelezionato;
        this.allowMultipleSelection =false;
        this.numMaxFotoPerFilesSelezionati =numMaxFotoPerFilesSelezionati;
        this.estensionePerFilesSelezionati =estensionePerFilesSelezionati;
        this.maxWidthForImageSelezionata = maxWidthForImageSelezionata;
        this.maxHeightForImageSelezionata = maxHeightForImageSelezionata;
        if (numMaxFotoPerFilesSelezionati>1) {
            this.allowMultipleSelection = true;
            this.fileNameDestinazionePerFileSelezionato =null;
        }
        // Without READ_EXTERNAL_STORAGE the chooser is not opened here; onRequestPermissionsResult
        // opens it after a grant.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_FOR_FILE_CHOOSER);
        } else {
            chooseImageFiles();
        }
    }

    /**
     * Opens a chooser for local images only. From API 18, EXTRA_ALLOW_MULTIPLE is set on both the
     * inner intent and the chooser when several files are allowed.
     */
    private void chooseImageFiles() {

        String title = "Select Files";
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);
        if (allowMultipleSelection && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        Intent chooserIntent = Intent.createChooser(i, title);
        if (allowMultipleSelection && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            chooserIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        chooserIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        startActivityForResult(chooserIntent, REQUEST_CODE_FOR_ACTIVITY_PICK_IMAGE);
    }


    /**
     * The whole handler is wrapped in try, so any failure while copying or resizing still clears
     * operationInProgress.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            if (requestCode == REQUEST_CODE_FOR_ACTIVITY_PICK_IMAGE && resultCode == RESULT_OK) {

                ArrayList<String> filePathsSelezionati = new ArrayList<String>();
                /**
                 * sono possibili casi per intent.getData()
                 * - l'immagine è stata selezionata da un normale file chooser
                 * intent.getData() è != null
                 * - l'immagine è stata selezionata da un file chooser di terze parti
                 * intent.getData() è null , ma esiste    intent.getClipData
                 */


                Uri uri = intent.getData();
                // With a single URI, an unresolved path is dropped here. ClipData items are added
                // even when their path is null, and those entries are skipped by the existence
                // check below.
                if (uri != null) {
                    String path_immagine_file = MyStaticUtilities.getRealPathFromUri(this, uri);
                    if (path_immagine_file != null) {
                        filePathsSelezionati.add(path_immagine_file);
                    }
                } else if (uri == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    ClipData clipData = intent.getClipData();
                    for (int i = 0; clipData != null && i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        Uri uriItem = item.getUri();
                        if (uriItem != null) {
                            String path_immagine_generico = MyStaticUtilities.getRealPathFromUri(MainActivity.this, uriItem);
                            filePathsSelezionati.add(path_immagine_generico);
                        }
                    }
                }

                if (filePathsSelezionati.size() > 0) {
                    String urlPathFotolibri = "";
                    String path_home_html = MainActivity.getDirHomeHtml(context);
                    File fileHome = new File(path_home_html);
                    File dirRoot = fileHome.getParentFile(); //la dir files dell'app
                    String absolutePathRoot = dirRoot.getAbsolutePath();
                    // The destination is relative to the files directory: for example
                    // "fotolibri/x" resolves to <filesDir>/fotolibri/x, created if missing.
                    String pathDestinazionePerFilesSelezionati = absolutePathRoot +File.separator+relativePathDestinazionePerFilesSelezionati;
                    File dirDestinazione = new File(pathDestinazionePerFilesSelezionati);
                    if (!dirDestinazione.exists()) {
                        dirDestinazione.mkdirs();
                    }
                    // Counts only files that pass the existence and extension checks; these are
                    // the files the maximum applies to.
                    int numEffettivoFileSelezionati=0;
                    for (int i = 0; i < filePathsSelezionati.size(); i++) {
                        String filePathSelezionato = filePathsSelezionati.get(i);

                        if (filePathSelezionato != null && new File(filePathSelezionato).exists()) {
                            String filenameImmagineSelezionata = new File(filePathSelezionato).getName();
                            String estensione_file="";
                            int lastIndexOfPoint = filenameImmagineSelezionata.lastIndexOf(".");
                            // The test requires a dot after the first character. "IMG_1.png" gives
                            // ".png", while "photo" or ".hidden" fall back to ".jpg".
                            if (lastIndexOfPoint >0) {
                                estensione_file = filenameImmagineSelezionata.substring(lastIndexOfPoint);
                            }
                            else {
                                /**
                                 * se non trovo il punto assumo che sia un .jpg
                                 */
                                estensione_file = ".jpg";
                            }
                            // A null filter accepts every file. The filter "jpg" accepts .jpg,
                            // .jpeg and .png. Any other filter must match the name's ending as
                            // "."+filter, ignoring case. Files that fail are skipped silently.
                            boolean pathFileHasValidExtension=false;
                            if (estensionePerFilesSelezionati ==null) {
                                pathFileHasValidExtension=true;
                            }
                            else {
                                if (estensionePerFilesSelezionati.toLowerCase().equals("jpg")) {
                                    if (filenameImmagineSelezionata.toLowerCase().endsWith(".jpg") || filenameImmagineSelezionata.toLowerCase().endsWith(".jpeg") || filenameImmagineSelezionata.toLowerCase().endsWith(".png")) {
                                        pathFileHasValidExtension = true;
                                    }
                                }
                                else if (filenameImmagineSelezionata.toLowerCase().endsWith(("."+ estensionePerFilesSelezionati.toLowerCase()))) {
                                    pathFileHasValidExtension = true;
                                }
                            }
                            if (pathFileHasValidExtension) {
                                String filenameFilePathDestinazioneSelezionato;
                                // Name priority: the fixed name if given; otherwise, for jpg or
                                // png requests, "<W>x<H>_<folder>_<base><ext>", for example a
                                // 1200x800 "IMG_1.jpg" in folder "Camera" gives
                                // "1200x800_Camera_IMG_1.jpg"; otherwise current millis plus
                                // extension.
                                if (fileNameDestinazionePerFileSelezionato !=null && fileNameDestinazionePerFileSelezionato.length()>0) {
                                    filenameFilePathDestinazioneSelezionato = fileNameDestinazionePerFileSelezionato;
                                }
                                else if (estensionePerFilesSelezionati != null && (estensionePerFilesSelezionati.toLowerCase().equals("jpg") || estensionePerFilesSelezionati.toLowerCase().equals("png"))) {
                                    Point imageSize = MyStaticUtilities.getImageSize(filePathSelezionato);
                                    // The millisecond timestamp remains when the parent folder
                                    // name is empty or the file name has no usable dot.
                                    String timeStamp = "" + System.currentTimeMillis();
                                    try {
                                        File fileSelezionato = new File(filePathSelezionato);
                                        File parentDir = fileSelezionato.getParentFile();
                                        String nomeDir = parentDir.getName();
                                        if (nomeDir !=null && nomeDir.length()>0 && lastIndexOfPoint >0) {
                                            timeStamp = nomeDir + "_" + filenameImmagineSelezionata.substring(0, lastIndexOfPoint);
                                        }
                                    }
                                    catch (Throwable th) {
                                    }

                                    filenameFilePathDestinazioneSelezionato = imageSize.x + "x" + imageSize.y + "_" + timeStamp + estensione_file;
                                    // Names longer than 127 characters are cut to their first 120
                                    // characters with the extension appended again.
                                    if (filenameFilePathDestinazioneSelezionato.length()>127) {
                                        //path troppo lungo- lo taglio
                                        filenameFilePathDestinazioneSelezionato = filenameFilePathDestinazioneSelezionato.substring(0,120) + estensione_file;
                                    }
                                    // The names are joined into the "?files=" query string, where
                                    // '&' would start a new parameter.
                                    if (filenameFilePathDestinazioneSelezionato.contains("&")) {
                                        //il carattere & creerebbe problemi nella composizione dell'url
                                        filenameFilePathDestinazioneSelezionato = filenameFilePathDestinazioneSelezionato.replace("&","_");
                                    }
                                }
                                else {
                                    filenameFilePathDestinazioneSelezionato = "" + (System.currentTimeMillis())+estensione_file;
                                }
                                String filePathToSave = dirDestinazione.getAbsolutePath() + File.separator + filenameFilePathDestinazioneSelezionato;
                                // When resizing succeeds, an automatic name is recomputed from the
                                // resized bitmap's size, so the saved file carries its new
                                // dimensions rather than the original ones.
                                if (maxWidthForImageSelezionata>0 && maxHeightForImageSelezionata>0) {
                                    Bitmap liveBitmap = MyStaticUtilities.resizeImage(filePathSelezionato,maxWidthForImageSelezionata, maxHeightForImageSelezionata);
                                    if (liveBitmap != null) {

                                        if (fileNameDestinazionePerFileSelezionato !=null && fileNameDestinazionePerFileSelezionato.length()>0) {
                                            filenameFilePathDestinazioneSelezionato = fileNameDestinazionePerFileSelezionato;
                                        }
                                        else {
                                            String timeStamp = "" + System.currentTimeMillis();
                                            try {
                                                File fileSelezionato = new File(filePathSelezionato);
                                                File parentDir = fileSelezionato.getParentFile();
                                                String nomeDir = parentDir.getName();
                                                if (nomeDir !=null && nomeDir.length()>0 && lastIndexOfPoint >0) {
                                                    timeStamp = nomeDir + "_" + filenameImmagineSelezionata.substring(0, lastIndexOfPoint);
                                                }
                                            }
                                            catch (Throwable th) {
                                            }

                                            filenameFilePathDestinazioneSelezionato = liveBitmap.getWidth() + "x" + liveBitmap.getHeight() + "_" + timeStamp + estensione_file;
                                            if (filenameFilePathDestinazioneSelezionato.length()>127) {
                                                //path troppo lungo- lo taglio
                                                filenameFilePathDestinazioneSelezionato = filenameFilePathDestinazioneSelezionato.substring(0,120) + estensione_file;
                                            }
                                            if (filenameFilePathDestinazioneSelezionato.contains("&")) {
                                                //il carattere & creerebbe problemi nella composizione dell'url
                                                filenameFilePathDestinazioneSelezionato = filenameFilePathDestinazioneSelezionato.replace("&","_");
                                            }
                                        }
                                        filePathToSave = dirDestinazione.getAbsolutePath() + File.separator + filenameFilePathDestinazioneSelezionato;
                                        try (FileOutputStream out = new FileOutputStream(filePathToSave)) {
                                            Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
                                            // PNG is used only for a ".png" extension; every other
                                            // extension is written as JPEG at quality 100.
                                            if (estensione_file.equalsIgnoreCase(".png")) {
                                                compressFormat = Bitmap.CompressFormat.PNG;
                                            }
                                            liveBitmap.compress(compressFormat, 100, out);
                                        } catch (Throwable th) {
                                            //se la compressione fallisce copio il file originale
                                            th.printStackTrace();
                                            MyStaticUtilities.copyFile(filePathSelezionato, filePathToSave);
                                        }
                                    }
                                    else {
                                        //se liveBitmap == null il resize non è riuscito: copio il file originale
                                        MyStaticUtilities.copyFile(filePathSelezionato, filePathToSave);
                                    }
                                }
                                else {
                                    MyStaticUtilities.copyFile(filePathSelezionato, filePathToSave);
                                }
                                // Accepted names are joined with commas in selection order, for
                                // example "a.jpg,b.jpg".
                                if (numEffettivoFileSelezionati==0) {
                                    urlPathFotolibri += filenameFilePathDestinazioneSelezionato;
                                } else {
                                    urlPathFotolibri += "," + filenameFilePathDestinazioneSelezionato;
                                }
                                numEffettivoFileSelezionati++;
                                // With a maximum of 3 and five selected images, the first three
                                // accepted ones are saved, a toast is shown and the loop stops.
                                if (numEffettivoFileSelezionati>=numMaxFotoPerFilesSelezionati && numMaxFotoPerFilesSelezionati>1) {
                                    String messaggio = "Raggiunto il numero massimo di foto. Sono stati aggiunte solo le prime "+numEffettivoFileSelezionati;
                                    Toast.makeText(context, messaggio, Toast.LENGTH_LONG).show();
                                    break;
                                }
                            }
                        }
                    }

                    if (numEffettivoFileSelezionati>0) {
                        urlPathFotolibri =  "?files=" +urlPathFotolibri;
                        urlPathFotolibri += "&panel="+tipoOperazionePerFilesSelezionati;
                        String urlToLoad = absolutePathRoot + File.separator + this.paginaDaChiamareDopoSelezioneFiles+ urlPathFotolibri;
                        webView.loadUrl("file://"+urlToLoad);
                    }

                }

            } else if (requestCode == REQUEST_CODE_FOR_ACTIVITY_TAKE_PICTURE && resultCode == RESULT_OK) {


                // The camera wrote to the path chosen before launch. If that file is missing, for
                // example after a cancelled shot that still returned OK, nothing is done.
                if (pathForCurrentImageFromCamera!=null) {
                    File fileCurrentImageFromCamera = new File(pathForCurrentImageFromCamera);
                    if (fileCurrentImageFromCamera.exists()) {
                        /**
                         * l'immagine è stata creata dalla fotocamera
                         * la rendo visibile alle altre app
                         */
                        MainActivity.addImageToGallery(pathForCurrentImageFromCamera, this);


                        // For the event-of-the-day capture, the photo stays only in the Pictures
                        // subfolder named after the event code.
                        if (!takePictureForEventoDelGiorno) {
                            String path_home_html = MainActivity.getDirHomeHtml(context);
                            File fileHome = new File(path_home_html);
                            File dirRoot = fileHome.getParentFile(); //la dir files dell'app
                            String absolutePathRoot = dirRoot.getAbsolutePath();
                            String pathDestinazionePerFilesSelezionati = absolutePathRoot + File.separator + relativePathDestinazionePerFilesSelezionati;
                            File dirDestinazione = new File(pathDestinazionePerFilesSelezionati);
                            if (!dirDestinazione.exists()) {
                                dirDestinazione.mkdirs();
                            }

                            String filenameFilePathDestinazioneSelezionato;
                            if (fileNameDestinazionePerFileSelezionato != null && fileNameDestinazionePerFileSelezionato.length() > 0) {
                                filenameFilePathDestinazioneSelezionato = fileNameDestinazionePerFileSelezionato;
                            } else {
                                Point imageSize = MyStaticUtilities.getImageSize(pathForCurrentImageFromCamera);
                                String timeStamp = "" + System.currentTimeMillis();
                                // Camera copies always get a ".jpg" name: "<W>x<H>_<millis>.jpg"
                                // unless a fixed name was requested.
                                filenameFilePathDestinazioneSelezionato = imageSize.x + "x" + imageSize.y + "_" + timeStamp + ".jpg";
                            }

                            String filePathToSave = dirDestinazione.getAbsolutePath() + File.separator + filenameFilePathDestinazioneSelezionato;
                            // Same rules as for picked files: resize only when both bounds are
                            // positive, and fall back to a plain copy when the bitmap is null or
                            // compression throws.
                            if (maxWidthForImageSelezionata > 0 && maxHeightForImageSelezionata > 0) {
                                Bitmap liveBitmap = MyStaticUtilities.resizeImage(pathForCurrentImageFromCamera, maxWidthForImageSelezionata, maxHeightForImageSelezionata);
                                if (liveBitmap != null) {

                                    if (fileNameDestinazionePerFileSelezionato != null && fileNameDestinazionePerFileSelezionato.length() > 0) {
                                        filenameFilePathDestinazioneSelezionato = fileNameDestinazionePerFileSelezionato;
                                    } else {
                                        String timeStamp = "" + System.currentTimeMillis();
                                        filenameFilePathDestinazioneSelezionato = liveBitmap.getWidth() + "x" + liveBitmap.getHeight() + "_" + timeStamp + ".jpg";
                                    }
                                    filePathToSave = dirDestinazione.getAbsolutePath() + File.separator + filenameFilePathDestinazioneSelezionato;
                                    try (FileOutputStream out = new FileOutputStream(filePathToSave)) {
                                        liveBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                    } catch (Throwable th) {
                                        //se la compressione fallisce copio il file originale
                                        th.printStackTrace();
                                        MyStaticUtilities.copyFile(pathForCurrentImageFromCamera, filePathToSave);
                                    }
                                } else {
                                    //se liveBitmap == null il resize non è riuscito: copio il file originale
                                    MyStaticUtilities.copyFile(pathForCurrentImageFromCamera, filePathToSave);
                                }
                            } else {
                                MyStaticUtilities.copyFile(pathForCurrentImageFromCamera, filePathToSave);
                            }


                            // The page is reloaded only when one was given, with the single saved
                            // name in "?files=".
                            if (this.paginaDaChiamareDopoSelezioneFiles != null && this.paginaDaChiamareDopoSelezioneFiles.length() > 0) {
                                String urlPathFotolibri = "";
                                urlPathFotolibri = "?files=" + filenameFilePathDestinazioneSelezionato;
                                urlPathFotolibri += "&panel=" + tipoOperazionePerFilesSelezionati;
                                String urlToLoad = absolutePathRoot + File.separator + this.paginaDaChiamareDopoSelezioneFiles + urlPathFotolibri;
                                webView.loadUrl("file://" + urlToLoad);
                            }
                        }
                    }
                }

            }
            // Cleared after every result, including cancelled ones and unrelated request codes.
            MyApplication myApplication = (MyApplication)getApplication();
            myApplication.operationInProgress=false;

            super.onActivityResult(requestCode, resultCode, intent);
        }catch (Throwable th) {
            th.printStackTrace();
            ((MyApplication)getApplication()).operationInProgress=false;
        }
    }







    /**
     * Same stored settings as chooseFiles, plus a reset of the event-of-the-day flag so the result
     * is copied into the app's files. numMinFotoPerFilesSelezionati is not stored.
     */
    public void takePicture(int numMinFotoPerFilesSelezionati, int numMaxFotoPerFilesSelezionati, String relativePathDestinazionePerFilesSelezionati, String estensionePerFilesSelezionati, String paginaDaChiamareDopoSelezioneFiles, String tipoOperazionePerFilesSelezionati, String fileNameDestinazionePerFileSelezionato, int maxWidthForImageSelezionata, int maxHeightForImageSelezionata) {
        this.relativePathDestinazionePerFilesSelezionati= relativePathDestinazionePerFilesSelezionati;
        this.paginaDaChiamareDopoSelezioneFiles =paginaDaChiamareDopoSelezioneFiles;
        this.tipoOperazionePerFilesSelezionati = tipoOperazionePerFilesSelezionati;
        this.fileNameDestinazionePerFileSelezionato =fileNameDestinazionePerFileSelezionato;
        this.allowMultipleSelection =false;
        this.numMaxFotoPerFilesSelezionati =numMaxFotoPerFilesSelezionati;
        this.estensionePerFilesSelezionati =estensionePerFilesSelezionati;
        this.maxWidthForImageSelezionata = maxWidthForImageSelezionata;
        this.maxHeightForImageSelezionata = maxHeightForImageSelezionata;
        this.takePictureForEventoDelGiorno = false;
        if (numMaxFotoPerFilesSelezionati>1) {
            this.allowMultipleSelection = true;
            this.fileNameDestinazionePerFileSelezionato =null;
        }
        dispatchTakePictureIntent();

    }


    /**
     * Only the page and the flag are set. The other selection fields keep earlier values, which
     * the camera branch of onActivityResult does not read when the flag is true.
     */
    public void takePicture(String paginaDaChiamareDopoSelezioneFiles) {
        this.paginaDaChiamareDopoSelezioneFiles =paginaDaChiamareDopoSelezioneFiles;
        this.takePictureForEventoDelGiorno = true;
        dispatchTakePictureIntent();
    }

    /**
     * Permissions are checked in order READ, then WRITE on API 23 and later, then CAMERA. Each
     * missing one is requested and the flow re-enters through onRequestPermissionsResult, so at
     * most one request is pending at a time.
     */
    private void dispatchTakePictureIntent() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_FOR_TAKE_PICTURE);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_FOR_TAKE_PICTURE);
        }
        else {
            takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                File photoFile = null;
                // The Pictures subfolder is the app name, or the stored event code for an event
                // capture when that code is non-empty and not the text "null".
                String fotolibroToLoad = getString(R.string.app_name);
                if (takePictureForEventoDelGiorno) {
                    MyApplication myApplication = (MyApplication)getApplication();
                    String codiceEvento = myApplication.getSimpleValueFromLocalAppDB("codiceEvento");
                    if (codiceEvento!=null && codiceEvento.length() >0 && !codiceEvento.equalsIgnoreCase("null")) {
                        fotolibroToLoad=codiceEvento;
                    }
                }
                // The file name uses the pattern yyyyMMdd_HHmmss, so two captures within the same
                // second map to the same path.
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                File pathStandardPhoto = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), fotolibroToLoad);
                photoFile = new File(pathStandardPhoto, timeStamp + ".jpg");
                // A probe file is created and deleted to prove the folder is writable. If that
                // fails, the camera is not started and pathForCurrentImageFromCamera keeps its
                // previous value.
                boolean fileDiTestCreabile = false;
                try {
                    photoFile.getParentFile().mkdirs();
                    fileDiTestCreabile = photoFile.createNewFile();
                    photoFile.delete();
                } catch (IOException e) {
                    fileDiTestCreabile = false;
                }
                if (fileDiTestCreabile)  {
                    // Stored before launching, because onActivityResult receives no path from the
                    // camera.
                    pathForCurrentImageFromCamera = photoFile.getAbsolutePath();

                    try {
                        // A FileProvider content URI is passed as EXTRA_OUTPUT, so the camera app
                        // writes the full image straight to photoFile.
                        Uri photoURI = MyStaticUtilities.getUriFromFileInExternalStorageWithFileProvider(photoFile, this);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        // Without the CAMERA permission, the prepared intent is launched later
                        // from onRequestPermissionsResult.
                        if (ContextCompat.checkSelfPermission(getBaseContext(),
                                Manifest.permission.CAMERA)
                                == PackageManager.PERMISSION_GRANTED) {
                            startActivityForResult(takePictureIntent, REQUEST_CODE_FOR_ACTIVITY_TAKE_PICTURE);
                        } else {
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.CAMERA},
                                    CAMERA_PERMISSION_REQUEST);
                        }
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }
            }
        }

    }






    public static void addImageToGallery(String filePath, Activity currActivity) {
        try {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File f = new File(filePath);
            Uri contentUri = Uri.fromFile(f);
            mediaScanIntent.setData(contentUri);
            currActivity.sendBroadcast(mediaScanIntent);
        } catch (Throwable th) {
            System.err.println("Errore nell'aggiunta di un'immagine alla galleria");
            th.printStackTrace();
        }
    }





    /**
     * invia periodicamente al server il token firebase salvato in locale
     */
    public void sendTokenToServerWithTimeInterval(final MyApplication myApplication, final Context context, int minutiIntervallo) {

        // The Timer runs the task on its own thread, first at once and then every
        // minutiIntervallo*60*1000 ms, for example 2 gives 120000 ms. The token is read again on
        // each run and sent only if it is non-empty.
        Timer timer = new Timer();
        timers.add(timer);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                String lastTokenId = myApplication.getSimpleValueFromLocalAppDB("lastTokenId");
                if (lastTokenId != null && !lastTokenId.isEmpty()) {
                    myApplication.sendTokenToServerAndSubscribeToTopicsIfNeeded(context, lastTokenId);
                }
            }
        }, 0, minutiIntervallo * 60 * 1000);

    }


    /**
     * One-shot event refresh, independent of the periodic timer.
     */
    public void callInfoEventiTask() {
        new RetrieveInfoEventiTask(context, (MyApplication)getApplication()).execute("");
    }

    /**
     * Same scheduling as the token timer, for example 3 gives 180000 ms. Runs are skipped until a
     * UID is stored, and each run that goes ahead starts a new RetrieveInfoEventiTask.
     */
    public void retrieveInfoForEventiWithTimeInterval(final MyApplication myApplication, final Context context, int minutiIntervallo) {

        Timer timer = new Timer();
        timers.add(timer);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                String UID = myApplication.getSimpleValueFromLocalAppDB("UID");
                if (UID == null) {
                    return;
                }
                new RetrieveInfoEventiTask(context, myApplication).execute("");
            }
        }, 0, minutiIntervallo * 60 * 1000);

    }


    /**
     * Writes configDB.js to <filesDir>/content/xml, the same file that onPostCreate writes;
     * dirContent here is actually the files directory.
     */
    public void dumpDatabaseOnJsFile() {
        String path_home_html = MainActivity.getDirHomeHtml(context);
        File fileHome = new File(path_home_html);
        File dirContent = fileHome.getParentFile();
        String pathPerJsConfigDB = MainActivity.getPathPerJsConfigDB(dirContent.getAbsolutePath()+File.separator+"content");
        webAppInterface.dumpDatabaseOnJsFile(pathPerJsConfigDB);
    }



    /**
     * super is not called, so Back neither finishes the activity nor navigates the WebView.
     */
    @Override
    public void onBackPressed() {
        //disabilito completamente il tasto back
    }














    /**
     * Blocking GET that returns the body with '\n' after each line. It returns null when there is
     * no stored UID, on a non-200 status or on any exception. The multi-argument URI constructor
     * escapes the query, so a UID "a b" is sent as "UID=a%20b".
     */
    private String retrieveInfoEventi() {
        final String BASE_URL = "www.app-backend.example";
        final String INFO_FOR_EVENTI_PATH = "/mobile/infoForEventi.php";
        final String uidParam = "UID";


        String UID = ((MyApplication) getApplication()).getSimpleValueFromLocalAppDB("UID");
        if (UID == null) {
            return null;
        }

        HttpURLConnection conn = null;
        try {

            String strUrl = new URI("https", BASE_URL, INFO_FOR_EVENTI_PATH, uidParam + "=" + UID, null).toASCIIString();
            URL url = new URL(strUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);
            conn.connect();
            int response = conn.getResponseCode();
            if (response != HttpURLConnection.HTTP_OK) {
                return null;
            } else {
                // Retrieve the response body as an InputStream.
                InputStream is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder builder = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                    builder.append('\n');
                }
                reader.close();
                String result = builder.toString();
                return result;
            }

        }
        catch (Throwable th) {
            th.printStackTrace();
            return null;
        }
        finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }







    /**
     * Fetches events in the background and, on the main thread, parses them, compares them with
     * the local database and rewrites configDB.js when they differ. It uses the outer activity's
     * retrieveInfoEventi and webAppInterface.
     */
    private class RetrieveInfoEventiTask extends AsyncTask<String, Integer, String> {

        MyApplication myApplication;
        Context context;

        public RetrieveInfoEventiTask(Context context, MyApplication myApplication) {
            this.context = context;
            this.myApplication = myApplication;
        }

        @Override
        protected String doInBackground(String... strings) {

            return retrieveInfoEventi();
        }

        /**
         * A null result, meaning no UID or a network failure, leaves the stored events untouched.
         */
        @Override
        protected void onPostExecute(String result) {

            if (result == null) {
                return;
            }
            File dirFotolibri = new File(MainActivity.getDirFotolibri(context));

            ArrayList<EventoDelGiorno> lista_eventi= new ArrayList<EventoDelGiorno>();
            // Records are separated by "*****" and fields by "###". Each field is "key=value" read
            // by position; the key is ignored. For example
            // "id=12###data=x###codice=AB###pronto=T###durata=2" gives id "12", ready "true", live
            // "false". An empty or ERROR-prefixed response leaves the list empty rather than null.
            if (result.length() > 0 && !result.toUpperCase().startsWith("ERROR")) {
                try {
                    String[] eventi_raw = result.split("\\*\\*\\*\\*\\*");
                    for (int i=0 ; eventi_raw!=null && i<eventi_raw.length ; i++) {
                        String eventi_raw_item = eventi_raw[i];
                        String[] row_values = eventi_raw_item.split("###");
                        // Records with fewer than five fields are skipped. A field with nothing
                        // after '=' throws, and the catch below then discards the whole list.
                        if (row_values!=null && row_values.length>=5 ) {
                            String rawVal = row_values[0];
                            String id_evento = rawVal.split("=")[1];
                            rawVal = row_values[1];
                            String data_evento = rawVal.split("=")[1];
                            rawVal = row_values[2];
                            String codice_evento = rawVal.split("=")[1];
                            codice_evento = MyStaticUtilities.normalizzaStringaPerInserimentoInDB(codice_evento);
                            rawVal = row_values[3];
                            String evento_pronto = rawVal.split("=")[1];
                            // Flags become the strings "true" or "false": only "T", in any case,
                            // counts as true.
                            if (evento_pronto!=null && evento_pronto.equalsIgnoreCase("T")) {
                                evento_pronto="true";
                            }
                            else {
                                evento_pronto="false";
                            }
                            rawVal = row_values[4];
                            String durata_evento = rawVal.split("=")[1];
                            String eventoScaricato="false";
                            String folderEvento = "EV_"+id_evento;
                            File fileFolderEvento = new File(dirFotolibri,folderEvento);
                            // An event counts as downloaded when the folder fotolibri/EV_<id>
                            // exists.
                            if (fileFolderEvento.exists() && fileFolderEvento.isDirectory()) {
                                eventoScaricato="true";
                            }

                            String eventoForLive="false";
                            // The sixth field, the live flag, is optional and defaults to "false".
                            if (row_values.length>=6 && !row_values[5].isEmpty()) {
                                rawVal = row_values[5];
                                eventoForLive= rawVal.split("=")[1];
                                if (eventoForLive == null || !eventoForLive.equalsIgnoreCase("T")) {
                                    eventoForLive="false";
                                }
                                else {
                                    eventoForLive="true";
                                }
                            }
                            lista_eventi.add(new EventoDelGiorno( id_evento,  data_evento,  codice_evento,  evento_pronto,  durata_evento, eventoScaricato, eventoForLive));
                        }
                    }

                }
                catch (Throwable th) {
                    th.printStackTrace();
                    lista_eventi= null;
                }

            }

            ArrayList<EventoDelGiorno> listaEventiFromLocalAppDB = myApplication.getListaEventiFromLocalAppDB();
            // A null list, meaning a parse failure, changes nothing. An empty list is still
            // compared, so it can replace stored events. When the lists differ, the database is
            // updated and configDB.js is rewritten so the pages see the new events.
            if (lista_eventi!=null && !MyStaticUtilities.areListsEquals(lista_eventi, listaEventiFromLocalAppDB)) {
                myApplication.addListaEventiToLocalAppDB(lista_eventi, dirFotolibri);
                //devo riscrivere il file di configurazione
                String path_home_html = MainActivity.getDirHomeHtml(context);
                File fileHome = new File(path_home_html);
                File dirContent = fileHome.getParentFile();
                String pathPerJsConfigDB = MainActivity.getPathPerJsConfigDB(dirContent.getAbsolutePath()+File.separator+"content");
                webAppInterface.dumpDatabaseOnJsFile(pathPerJsConfigDB);
            }

        }
    }





    /**
     * Compares local module versions with the backend's and offers an update through
     * DownloadActivity. A value of -1 in the local version fields means that module's version.xml
     * was not found.
     */
    private class CheckVersionsTask extends AsyncTask<String, Integer, String> {

        int idSottoscrizione;
        boolean isAdmin;
        double versionForHomeLocal = -1;
        double versionForCmsLocal = -1;
        double versionForContentLocal = -1;
        private Context context;
        private Activity activity;
        InfoForUpdating infoForUpdating;

        public CheckVersionsTask(Activity activity, Context context, int idSottoscrizione, boolean isAdmin) {
            this.context = context;
            this.activity = activity;
            this.idSottoscrizione = idSottoscrizione;
            this.isAdmin =isAdmin;
        }

        @Override
        protected String doInBackground(String... strings) {

            // Reads home/version.xml, content/version.xml and cms/version.xml under the files
            // directory, then makes the network call on the same background thread.
            String path_home_html = MainActivity.getDirHomeHtml(context);
            String path_files = path_home_html + File.separator + "version.xml";
            if (new File(path_files).exists()) {
                versionForHomeLocal = readVersionFromFile(path_files);
            }
            File fileHome = new File(path_home_html);
            File dirRoot = fileHome.getParentFile(); //la dir files dell'app
            String absolutePathRoot = dirRoot.getAbsolutePath();


            String path_files_content = absolutePathRoot +File.separator+"content"+File.separator+"version.xml";
            if (new File(path_files_content).exists()) {
                versionForContentLocal = readVersionFromFile(path_files_content);
            }
            String path_files_cms = absolutePathRoot +File.separator+"cms"+File.separator+"version.xml";
            if (new File(path_files_cms).exists()) {
                versionForCmsLocal = readVersionFromFile(path_files_cms);
            }

            String lastVersion = checkModulesVersion(idSottoscrizione);
            return lastVersion;
        }

        /**
         * checkModulesVersion always returns a non-null string, so the error test is on text:
         * "error" anywhere, in any case, aborts and clears operationInProgress.
         */
        @Override
        protected void onPostExecute(String result) {
            infoForUpdating=null;
            String strLastVersions = result;
            if (strLastVersions.toLowerCase().contains("error") ) {
                ((MyApplication)getApplication()).operationInProgress=false;
                return;
            }
            MyApplication myApplication=(MyApplication)getApplication();


            // Expects at least four "key=value" fields: home, content, CMS and an admin flag. For
            // example "h=1,2###c=3###m=1###a=true" gives 1.2, 3.0 and 1.0. With fewer fields
            // nothing happens, and operationInProgress is cleared only inside this branch.
            String[] raw_versions = strLastVersions.split("###");

            double lastVersionsForHome = -1;
            double lastVersionsForContent = -1;
            double lastVersionsForCMS = -1;
            boolean infoHomeUpdate=false;
            if (raw_versions!=null && raw_versions.length>=4) {
                String rawVal = raw_versions[0];
                String[] rawVal_separed = rawVal.split("=");
                lastVersionsForHome = Double.valueOf(rawVal_separed[1].replaceAll(",", ".").trim());
                rawVal = raw_versions[1];
                rawVal_separed = rawVal.split("=");
                lastVersionsForContent = Double.valueOf(rawVal_separed[1].replaceAll(",", ".").trim());
                rawVal = raw_versions[2];
                rawVal_separed = rawVal.split("=");
                lastVersionsForCMS = Double.valueOf(rawVal_separed[1].replaceAll(",", ".").trim());
                rawVal = raw_versions[3];
                rawVal_separed = rawVal.split("=");
                String valueInfoAmministratore = rawVal_separed[1];
                if (valueInfoAmministratore!=null) {

                    // ordineInOmaggioSent is set the first time the admin value contains "true".
                    // Only that first time forces a configDB.js rewrite.
                    String signalAlreadySent = myApplication.getSimpleValueFromLocalAppDB("ordineInOmaggioSent");
                    boolean ordineInOmaggioAlreadySent  = signalAlreadySent!= null && signalAlreadySent.equalsIgnoreCase("true");
                    if (valueInfoAmministratore.contains("true")) {
                        if (!ordineInOmaggioAlreadySent) {
                            myApplication.addSimpleValueToLocalAppDB("ordineInOmaggioSent", "true");
                            infoHomeUpdate=true;
                        }
                    }
                }
                String path_home_html = MainActivity.getDirHomeHtml(context);
                File fileHome = new File(path_home_html);
                File dirRoot = fileHome.getParentFile(); //la dir files dell'app
                String absolutePathRoot = dirRoot.getAbsolutePath();
                String pathDirContent = absolutePathRoot +File.separator+"content";

                // The comparison runs only when home and content versions exist locally. CMS is
                // compared only for admins who already have a local CMS version. For example local
                // home 1.0 against server 1.1 sets updateHome.
                if (versionForHomeLocal > 0 && versionForContentLocal > 0 ) {
                    boolean updateHome=false;
                    boolean updateContent=false;
                    boolean updateCMS=false;

                    if (versionForHomeLocal < lastVersionsForHome) {
                        updateHome = true;
                    }
                    if (versionForContentLocal < lastVersionsForContent) {
                        updateContent = true;
                    }
                    if (isAdmin && versionForCmsLocal > 0 && versionForCmsLocal < lastVersionsForCMS) {
                        updateCMS = true;
                    }

                    if (updateHome|| updateCMS || updateContent) {

                        // Holds which modules to update and is passed to DownloadActivity as a
                        // serializable or parcelable extra when the user confirms.
                        infoForUpdating = new InfoForUpdating(updateHome, updateCMS, updateContent) ;

                        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                        alertDialog.setTitle("Aggiornamento");
                        String message = "Sono disponibili nuovi contenuti. Vuoi procedere con l'aggiornamento?";
                        alertDialog.setMessage(message);
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (infoForUpdating != null) {
                                            Intent intent = new Intent(getApplicationContext(), DownloadActivity.class);
                                            intent.putExtra("InfoForUpdating", infoForUpdating);
                                            startActivity(intent);
                                        }
                                    }
                                });
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NO",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        //cosa fare in caso di cancel
                                    }
                                });
                        alertDialog.show();
                    }
                    else {
                        // With nothing to update, an existing content/updateNeeded.txt flag is
                        // consumed: it is deleted and triggers a configDB.js rewrite.
                        String filenameFlag = pathDirContent +File.separator+"updateNeeded.txt";
                        File file = new File(filenameFlag);
                        if (file.exists()) {
                            file.delete();
                            infoHomeUpdate=true;
                        }
                    }
                    // Rewrites configDB.js when the admin flag or the update marker asked for it.
                    if (infoHomeUpdate) {
                        //devo riscrivere il file di configurazione
                        String fileDiConfigurazioneDB = MainActivity.getPathPerJsConfigDB(pathDirContent);
                        webAppInterface.dumpDatabaseOnJsFile(fileDiConfigurazioneDB);

                    }
                }
                myApplication.operationInProgress=false;
            }
        }
    }


}
