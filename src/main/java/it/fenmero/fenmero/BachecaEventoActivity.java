/*
 * Shows an event's live board in a WebView and lets the user publish posts to it. The event comes
 * from the launching Intent, either as plain extras or as a notification string array that can
 * also open a single post or media item in a full-screen dialog; each path builds the page URL
 * from the event id, a subscription id and the URL-encoded UID. onResume and each new Intent
 * re-check whether the event is still open and show or hide the add-post button. Publishing goes
 * through AddPostForBachecaActivity, whose zip path feeds SendPostTask; that task uploads in the
 * background and shows a progress overlay that also blocks the back button. Load errors swap in a
 * local page whose retry button reloads the failed URL through the JavaScript bridge.
 */
package it.fenmero.fenmero;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import it.fenmero.fenmero.helpers.UploadFileListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class BachecaEventoActivity extends AppCompatActivity {

    /**
     * Page that MyWebViewClient loads in place of any page that fails to load; its retry button
     * calls refresh() on the bridge registered under the name "Android", which reloads the URL
     * saved in the WebView's tag.
     */
    private static String htmlToLoadOnWebViewError = "<!DOCTYPE html>\n" +
            "<html>" +
            "<head>" +
            "<meta charset=\"utf-8\">" +
            "<title>Errore</title>" +
            "<script type=\"text/javascript\">" +
            "function refresh(){" +
            "  Android.refresh();   " +
            " return false;   } " +
            "</script> " +
            "<style type=\"text/css\"> " +
            ".center {" +
            "  background-color: %23eee;" +
            "  border: 2px solid %23bbb;" +
            "  margin: auto;" +
            "  position: absolute;" +
            "  text-align: center;" +
            "  top: 0;" +
            "  right: 0;" +
            "  bottom: 0;" +
            "  left: 0;" +
            "  height: 150px;" +
            "  width: 75%;}  " +
            ".btn {   \n" +
            "    background-color:%23fff;" +
            "    cursor:pointer;   }" +
            "</style>" +
            "</head>" +
            "" +
            "<body>" +
            "<div class=\"center\">" +
            "<h4> StudioEsempio non puo' aprire la BachecaLive perchè il dispositivo non è connesso ad Internet</h4>" +
            "<form><input type=\"button\" class=\"btn\" onClick=\"refresh()\" value=\"Riprova\"></form>" +
            "</div>" +
            "</body>" +
            "</html>";

    WebView webViewLiveEvento;
    /**
     * Event whose board is shown; it is read when URLs are built and when SendPostTask runs, so it
     * must be set before either happens.
     */
    int idEvento = 0;
    /**
     * Subscription id passed in for a demo event; any value above 0 replaces the app's
     * subscription id in the board URL, and -1 means none.
     */
    int idSottoscrizionePerEventoDemo = -1;
    /**
     * A demo event always hides the add-post button, whatever its dates.
     */
    boolean isEventoDemo = false;
    public static final int REQUEST_CODE_FOR_ADD_POST_ACTIVITY = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bacheca_evento);

        // The same bar is passed to the bridge, which shows it on retry, and to the chrome client,
        // which hides it at 100 %.
        ProgressBar progressOfBachecaInLiveWebView = (ProgressBar) this.findViewById(R.id.progressBarLoadingBachecaInWebView);

        webViewLiveEvento = (WebView) this.findViewById(R.id.webViewLiveEvento);
        webViewLiveEvento.getSettings().setJavaScriptEnabled(true);
        webViewLiveEvento.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webViewLiveEvento.addJavascriptInterface(new MyWebViewJavaScriptInterface(this, webViewLiveEvento, progressOfBachecaInLiveWebView), "Android");

        WebViewClient client = new MyWebViewClient();

        webViewLiveEvento.setWebViewClient(client);

        webViewLiveEvento.setWebChromeClient(new MyWebChromeClient(progressOfBachecaInLiveWebView, progressOfBachecaInLiveWebView));

        Intent intent = this.getIntent();
        if(intent != null) {
            // Runs once at creation; later deliveries arrive through onNewIntent and take the same
            // path.
            intentReceived(intent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        intentReceived(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the button also updates after returning from
        // AddPostForBachecaActivity or after the event ends while the app is in the background.
        checkValiditaEvento();
    }

    /**
     * Sets the add-post button's visibility from the locally stored event list; if no stored event
     * matches idEvento, the button is left as it was.
     */
    private void checkValiditaEvento(){
        final View btnAddingPost = findViewById(R.id.btnAddPost);

        if(this.isEventoDemo){
            runOnUiThread(new Runnable() {
                public void run() {
                    btnAddingPost.setVisibility(View.INVISIBLE);
                }
            });

            return;
        }

        MyApplication appState = (MyApplication) this.getApplication();
        ArrayList<EventoDelGiorno> listaEventiFromLocalAppDB = appState.getListaEventiFromLocalAppDB();
        EventoDelGiorno eventoCorrispondente = null;
        // Ids are compared as strings, and a later duplicate overrides an earlier one, so the last
        // match wins.
        for(int i = 0; listaEventiFromLocalAppDB != null &&  i < listaEventiFromLocalAppDB.size(); i++){
            EventoDelGiorno eventoInCheck = listaEventiFromLocalAppDB.get(i);
            if(eventoInCheck.getIdEventoFromDB().equalsIgnoreCase("" + this.idEvento)){
                eventoCorrispondente = eventoInCheck;
            }
        }

        if(eventoCorrispondente != null){
            //verifico validità controllando la data di oggi < (data ev.+ durata in gg)
            try {
                // The end is midnight at the start of the event day plus the duration. For
                // example, a date D with duration 2 ends at 00:00 of D+2, and any later moment
                // hides the button.
                final int durataInGiorni = Integer.valueOf(eventoCorrispondente.getDurataInGiorni());
                final String dataFormatted = eventoCorrispondente.getDate();
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                Date dataEvento = format.parse(dataFormatted);
                Calendar cal = Calendar.getInstance();
                cal.setTime(dataEvento);
                cal.add(Calendar.DATE, durataInGiorni);
                Date dateDataFineEvento = cal.getTime();
                if(new Date(System.currentTimeMillis()).after(dateDataFineEvento)){
                    runOnUiThread(new Runnable() {
                        public void run() {
                            btnAddingPost.setVisibility(View.INVISIBLE);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            btnAddingPost.setVisibility(View.VISIBLE);
                        }
                    });

                }
            } catch (Throwable e){
                btnAddingPost.setVisibility(View.VISIBLE);
            }

        }

    }

    /**
     * Handles both notification launches and plain launches, updates the event shown, and finishes
     * by re-checking the add-post button.
     */
    private void intentReceived(Intent intent) {
        if(intent == null) return;

        ArrayList<String> myNotificationArrayStrings = intent.getStringArrayListExtra("myNotificationArrayStrings");
        if(myNotificationArrayStrings != null){//Sono stato chiamato da una notifica!
            // Clears the array in this Intent object, so a later read of the same Intent takes the
            // plain-extras branch instead of replaying the notification.
            intent.putStringArrayListExtra("myNotificationArrayStrings", null);//setto l'array a null


            // The notification array must carry at least seven entries: the event id, which must
            // parse as an integer, at index 4, the post id at 5 and the media id at 6.
            int myNotificationEventoIdFromDB_AsIntegerValue = Integer.parseInt(myNotificationArrayStrings.get(4));
            String idPostToShow = myNotificationArrayStrings.get(5);//per il momento gli array hanno lo stesso indice dei valori inviati!
            String idMediaToShow = myNotificationArrayStrings.get(6);//per il momento gli array hanno lo stesso indice dei valori inviati!

            // For the event already shown, the board is not reloaded.
            if(myNotificationEventoIdFromDB_AsIntegerValue == this.idEvento){
                //siamo nel posto giusto!!
                this.idEvento = myNotificationEventoIdFromDB_AsIntegerValue;
            } else {
                // Switching events also drops demo state, so the reload uses the app's own
                // subscription id.
                this.idEvento = myNotificationEventoIdFromDB_AsIntegerValue;
                this.isEventoDemo = false;
                this.idSottoscrizionePerEventoDemo = -1;
                loadWebViewUrlForBacheca();//ricarico webview con nuova bacheca
            }

            // With neither a post nor a media item to open, the dialog is skipped; the button
            // check is called here because this return bypasses the one at the end.
            if((idMediaToShow == null || idMediaToShow.isEmpty()) && (idPostToShow == null || idPostToShow.isEmpty()) ){
                //l'utente ha cliccato su NOTIFICA e ha sprecato due secondi del suo tempo!!!!!!!!
                checkValiditaEvento();
                return;
            }


            // Full-screen dialog with its own WebView, bridge and progress bar, so a load error or
            // retry inside it affects only that WebView.
            final Dialog dialogSinglePostOrMedia = new Dialog(this, android.R.style.Theme_Black_NoTitleBar);
            dialogSinglePostOrMedia.setContentView(R.layout.show_single_post_or_media);
            ImageButton btnClose = (ImageButton) dialogSinglePostOrMedia.findViewById(R.id.btnCloseWebViewFromNotifica);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogSinglePostOrMedia.cancel();
                }
            });

            WebView webViewForSinglePostOrMedia = (WebView) dialogSinglePostOrMedia.findViewById(R.id.webViewForSinglePostOrMedia);
            webViewForSinglePostOrMedia.getSettings().setJavaScriptEnabled(true);
            webViewForSinglePostOrMedia.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            ProgressBar progressOfSinglePostOrMediaInWebView = (ProgressBar) dialogSinglePostOrMedia.findViewById(R.id.progressBarLoadingSinglePostOrMediaInWebView);
            webViewForSinglePostOrMedia.addJavascriptInterface(new MyWebViewJavaScriptInterface(this, webViewForSinglePostOrMedia, progressOfSinglePostOrMediaInWebView), "Android");

            webViewForSinglePostOrMedia.setWebViewClient(new MyWebViewClient());
            webViewForSinglePostOrMedia.setWebChromeClient(new MyWebChromeClient(progressOfSinglePostOrMediaInWebView, progressOfSinglePostOrMediaInWebView));


            MyApplication app = (MyApplication) this.getApplication();
            // Unlike the board URL, this URL always uses the app's subscription id, even for a
            // demo event.
            int idSottoscrizioneToUseForURLConstruction = app.getIdSottoscrizioneFotografo();


            String uid = app.getSimpleValueFromLocalAppDB("UID");
            try {
                uid = URLEncoder.encode(uid, "utf-8");
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Both parameters are always present even when empty. For example, post "12" and no
            // media give "&idPost=12&idMedia=".
            String contentUriparamsForMediaOrPost = "";
            if(idPostToShow != null && (!idPostToShow.isEmpty())){
                contentUriparamsForMediaOrPost += "&idPost="+encodeQueryValue(idPostToShow);
            } else {
                contentUriparamsForMediaOrPost += "&idPost=";
            }
            contentUriparamsForMediaOrPost += "&idMedia=";
            if(idMediaToShow != null && (!idMediaToShow.isEmpty())){
                contentUriparamsForMediaOrPost += encodeQueryValue(idMediaToShow);
            }

            String urlStringToLoad = "https://www.studio-esempio.example/mobile/showMediaOrPost.php";
            urlStringToLoad += "?idSot="+idSottoscrizioneToUseForURLConstruction+"&idEvento="+this.idEvento+"&UID="+uid + contentUriparamsForMediaOrPost;

            webViewForSinglePostOrMedia.loadUrl(urlStringToLoad);
            dialogSinglePostOrMedia.show();

        } else {//non sono stato chiamato da una notifica, ma potrei aver ricevuto comunque nell'intent ad esempio l'idEvento!!


            // Any missing extra falls back to its default: event -1, no demo subscription, not a
            // demo.
            this.idEvento = intent.getIntExtra("idEventoForLive", -1);
            this.idSottoscrizionePerEventoDemo = intent.getIntExtra("idSottoscrizioneForLive", -1);
            this.isEventoDemo = intent.getBooleanExtra("eventoDemoForLive", false);

            loadWebViewUrlForBacheca();
        }

        checkValiditaEvento();
    }

    /**
     * UTF-8 is a charset every Java platform must support, so the checked exception is turned into
     * an unchecked one.
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Loads the board page for idEvento into the main WebView; the demo subscription, when above
     * 0, takes the place of the app's.
     */
    private void loadWebViewUrlForBacheca(){
        MyApplication app = (MyApplication) this.getApplication();
        int idSottoscrizioneToUseForURLConstruction = app.getIdSottoscrizioneFotografo();
        if(this.idSottoscrizionePerEventoDemo > 0){
            idSottoscrizioneToUseForURLConstruction = this.idSottoscrizionePerEventoDemo;
        }

        String uid = app.getSimpleValueFromLocalAppDB("UID");
        try {
            uid = URLEncoder.encode(uid, "utf-8");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        String myUrlToLoad = "https://www.studio-esempio.example/mobile/liveEvento.php?idSot="+idSottoscrizioneToUseForURLConstruction+"&idEvento="+this.idEvento+"&UID="+uid;
        webViewLiveEvento.loadUrl(myUrlToLoad);
    }

    @Override
    public void onBackPressed() {

        // While an upload overlay is visible, back does nothing, so the user cannot leave while
        // SendPostTask holds views in this activity.
        if(findViewById(R.id.overlayForUploadProgress).getVisibility() != View.VISIBLE){

            MyApplication appState = (MyApplication) this.getApplication();

            // When no MainActivity instance exists, MainActivity is started explicitly before
            // finishing, so back does not just close the app; both branches clear
            // operationInProgress.
            if(MainActivity.staticInstance != null){
                super.onBackPressed();
                appState.operationInProgress = false;
                System.out.println("******* onBackPressed-> MainActivity.staticInstance NON e' NULL ***********");
            } else {
                System.out.println("******* onBackPressed-> MainActivity.staticInstance e' NULL ***********");
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                finish();
                appState.operationInProgress = false;
            }

        }
    }

    /**
     * Layout click handler that behaves the same as the system back button.
     */
    public void btnIndietroFromLivePressed(View V){
        onBackPressed();
    }

    /**
     * Most recent upload; it is kept so a second publication can be refused and a running one can
     * be cancelled.
     */
    SendPostTask sendPostTask;
    public void btnAddPostPressed(View V){
        // A task that is pending or running blocks a new post; only a FINISHED task lets the user
        // add another.
        if(sendPostTask != null && sendPostTask.getStatus() != AsyncTask.Status.FINISHED){
            Toast.makeText(BachecaEventoActivity.this, "Attendere il completamento della pubblicazione", Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this.getApplicationContext(), AddPostForBachecaActivity.class);
        intent.putExtra("idEventoForPostPublication", this.idEvento);
        this.startActivityForResult(intent, REQUEST_CODE_FOR_ADD_POST_ACTIVITY);
    }

    public void btnCancelUploadPressed(View V){
        if(sendPostTask != null){
            // Cancelling with interrupt makes AsyncTask call onCancelled, which reports "CANCEL"
            // through onPostExecute.
            sendPostTask.cancel(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for this request code starts an upload; the extra carries the
        // path of the zip built by AddPostForBachecaActivity.
        if(requestCode == REQUEST_CODE_FOR_ADD_POST_ACTIVITY && resultCode == RESULT_OK){
            String zipToSendFilePath = data.getStringExtra(AddPostForBachecaActivity.ZIP_FILE_PATH_TO_SEND_AFTER_EXPORT);
            //invio il post
            ProgressBar progressBarUploadZip  = (ProgressBar) this.findViewById(R.id.progressBarUploadPost);
            // The constructor shows the overlay, so creating the task already blocks the back
            // button.
            sendPostTask = new SendPostTask(BachecaEventoActivity.this, zipToSendFilePath, progressBarUploadZip);
            sendPostTask.execute(new String[]{""});
        }
    }

    /**
     * Bridge exposed to page JavaScript as "Android"; each WebView gets its own instance tied to
     * that WebView and its progress view.
     */
    private class MyWebViewJavaScriptInterface {

        private Context context;
        View viewToShowForLoadingProgress;
        WebView webView;

        public MyWebViewJavaScriptInterface(Context context, WebView theWebViewRef, View progressLoadingBar) {
            this.context = context;
            this.viewToShowForLoadingProgress = progressLoadingBar;
            this.webView = theWebViewRef;

        }


        /**
         * WebView runs JavaScript bridge methods on a thread other than the UI thread, so the work
         * is posted to the UI thread. The URL comes from the tag set by MyWebViewClient; without a
         * tag, the progress view is shown but nothing is reloaded.
         */
        @JavascriptInterface
        public void refresh(){
            BachecaEventoActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    if(viewToShowForLoadingProgress != null){
                        viewToShowForLoadingProgress.setVisibility(View.VISIBLE);
                    }

                    String  urlInError = (String) webView.getTag(R.id.tag_for_url_loading_error);
                    if(urlInError != null){
                        webView.loadUrl(urlInError);
                        System.out.println("urlInError is "+ urlInError);
                    } else {
                        System.out.println("urlInError is null");
                    }
                }
            });
        }

    }

    private class MyWebViewClient extends WebViewClient {
        public MyWebViewClient () {

        }

        /**
         * Replaces the failed page with the local error page and saves the failing URL in a tag,
         * which refresh() reads to retry.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            view.getSettings().setDefaultTextEncodingName("utf-8");
            view.loadData(htmlToLoadOnWebViewError, "text/html; charset=utf-8", "utf-8");
            view.setTag(R.id.tag_for_url_loading_error, failingUrl);

        }

    }

    /**
     * Feeds load progress (0 to 100) to the bar and hides the view at 100; it never shows the view
     * again, so the bridge's refresh() does that.
     */
    private class MyWebChromeClient extends WebChromeClient {
        ProgressBar progressBar;
        View viewToShowProgress;

        public MyWebChromeClient(ProgressBar progressBar, View viewToShowProgress){
            this.progressBar = progressBar;
            this.viewToShowProgress = viewToShowProgress;
        }

        public void onProgressChanged(WebView view, int progress) {
            progressBar.setProgress(progress);
            if (progress == 100) {
                viewToShowProgress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Uploads the post zip off the UI thread and acts as the upload listener, updating the
     * overlay's bar, text and cancel button as progress arrives.
     */
    private class SendPostTask extends AsyncTask<String, Integer, String> implements UploadFileListener {
        private String zipToSendFilePath = null;
        View overlayForUploadProgress/* il layout che contiene la progress bar */;
        ProgressBar progressBar /*progress bar*/;
        TextView textViewToUpdate;
        View btnAnnullaPublicazione;
        private Activity activity;

        /**
         * Built on the UI thread from onActivityResult; it looks up the overlay views in the given
         * activity and resets them to 0 % with the cancel button visible.
         */
        public SendPostTask(Activity activity, String zipPath, ProgressBar progressBar){
            this.activity = activity;
            this.zipToSendFilePath = zipPath;
            overlayForUploadProgress = activity.findViewById(R.id.overlayForUploadProgress);
            this.progressBar = progressBar;
            if(this.progressBar != null){
                // Stretches the bar vertically by three times and switches it to determinate, so
                // setProgress values show.
                this.progressBar.setScaleY(3f);
                this.progressBar.setIndeterminate(false);
            }
            textViewToUpdate = (TextView) activity.findViewById(R.id.txtProgressUploadPost);
            btnAnnullaPublicazione = activity.findViewById(R.id.btnCancelUploadPost);

            runOnUiThread(new Runnable() {
                            public void run() {
                                if (overlayForUploadProgress != null) {
                                    overlayForUploadProgress.setVisibility(View.VISIBLE);
                                }
                                if (SendPostTask.this.progressBar != null) {
                                    SendPostTask.this.progressBar.setMax(100);
                                    SendPostTask.this.progressBar.setProgress(0);
                                }
                                if (textViewToUpdate != null) {
                                    textViewToUpdate.setText("0 %");
                                }
                                if(btnAnnullaPublicazione != null){
                                    btnAnnullaPublicazione.setVisibility(View.VISIBLE);
                                }
                            }
            });

        }
        @Override
        protected String doInBackground(String... params) {
            // Reads the outer idEvento when the task runs, not when it was created.
            final String urlMachineToUploadData = "https://www.studio-esempio.example/riservata/postByAPP.php?idEvento="+idEvento;

            // Passes this task as the listener, so progress and messages arrive through
            // updatePercentage and customMessage.
            boolean result = WebAppInterface.uploadFile(this.zipToSendFilePath, urlMachineToUploadData, this.activity, this);
            if(result==true){
                return "OK";
            }

            return "ERROR";
        }

        /**
         * AsyncTask does not call onPostExecute after cancellation, so it is called here with
         * "CANCEL" to run the same cleanup.
         */
        @Override
        protected void onCancelled() {
            //in caso si cancellazione imposto usito su CANCEL
            String esitoInvio = "CANCEL";
            onPostExecute(esitoInvio);
        }

        @Override
        protected void onPostExecute(String esitoInvio) {

            int timeToWaitBeforeHideProgressOverlay = 1000;
            String msg = "Invio Annullato";
            if(esitoInvio.equalsIgnoreCase("CANCEL")){
                msg = "Invio Annullato";
                timeToWaitBeforeHideProgressOverlay = 1000;
            } else if (esitoInvio.equalsIgnoreCase("OK")) {
                msg = "Post pubblicato";
            } else {
                timeToWaitBeforeHideProgressOverlay = 3000;
                msg = "Si e' verificato un errore...";
            }

            final String messageToShow = msg;
            runOnUiThread(new Runnable() {
                public void run() {
                    if(textViewToUpdate != null){
                        textViewToUpdate.setText(messageToShow);
                    }
                }
            });
            final int delayMillis = timeToWaitBeforeHideProgressOverlay;
            runOnUiThread(new Runnable() {
                public void run() {
                    // The Handler is created inside the UI-thread runnable, so the delayed hide
                    // also runs on the UI thread.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (overlayForUploadProgress != null) {
                                overlayForUploadProgress.setVisibility(View.GONE);
                            }
                        }
                    }, delayMillis);
                }
            });
        }

        /**
         * Each update is posted to its own view, so the UI changes run on the UI thread whichever
         * thread calls; at 100 % the cancel button is hidden.
         */
        @Override
        public void updatePercentage(final int newProgress) {
            final String message = "" + newProgress + " %";
            if(textViewToUpdate != null){
                textViewToUpdate.post(new Runnable() {
                    public void run() {
                        textViewToUpdate.setText(message);
                    }
                });

            }

            if(newProgress == 100 && btnAnnullaPublicazione != null){
                btnAnnullaPublicazione.post(new Runnable() {
                    public void run() {
                        btnAnnullaPublicazione.setVisibility(View.GONE);
                    }
                });
            }

            if(progressBar != null){
                progressBar.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setProgress(newProgress);
                    }
                });
            }


        }

        @Override
        public void customMessage(String localMsg) {
            final String localMsgFinal = localMsg;
            if(textViewToUpdate != null){
                textViewToUpdate.post(new Runnable() {
                    @Override
                    public void run() {
                        textViewToUpdate.setText(localMsgFinal);
                    }
                });
            }
        }
    }
}
