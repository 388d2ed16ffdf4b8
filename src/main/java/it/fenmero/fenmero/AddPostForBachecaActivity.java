/*
 * Lets the user compose a post from text plus images and videos taken with the camera or picked
 * from the gallery, and exports it as a zip whose path goes back to the calling activity as the
 * result. Each chosen media file is copied into a per-post directory and added to
 * listaMediaForPublication, which the grid adapter, the fullscreen preview's swipe navigation and
 * the export task all read. cameraIntent carries the capture's destination path and type from
 * launch to onActivityResult, and it survives recreation through the saved state. Publishing
 * passes through a terms dialog, a name dialog and storage permission requests in turn, and each
 * of them re-enters btnPubblicaPostPressed when it completes. Export then runs on an AsyncTask
 * that writes a properties file, exports every media item, zips the directory and finishes the
 * activity.
 */
package it.fenmero.fenmero;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.marchinram.rxgallery.RxGallery;

import io.reactivex.functions.Consumer;

import it.fenmero.fenmero.helpers.CameraMediaType;
import it.fenmero.fenmero.helpers.InfoUtenteBasic;
import it.fenmero.fenmero.helpers.MediaForPublication;
import it.fenmero.fenmero.helpers.MyOnSwipeTouchListener;
import it.fenmero.fenmero.helpers.OnSwipeTouchListener;
import it.fenmero.fenmero.helpers.TouchImageView;
import it.fenmero.fenmero.helpers.TranscodeSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The MyOnSwipeTouchListener interface makes this activity the receiver of showMediaPreview. The
 * activity owns the media list that the grid shows, and it ends with RESULT_OK only after a
 * successful export.
 */
public class AddPostForBachecaActivity extends AppCompatActivity implements MyOnSwipeTouchListener {

    /**
     * Filled in onCreate by matching idEvento against the locally stored events, and left null
     * when nothing matches. Only getAlbumNameForMedia reads it, to name the camera output folder.
     */
    EventoDelGiorno eventoDelGiorno = null;
    TranscodeSurfaceView transcodeSurfaceView;
    /**
     * -1 when the launching intent lacks the "idEventoForPostPublication" extra.
     */
    int idEvento;
    /**
     * The grid is bound to the same list instance that the other methods change, so adding or
     * removing entries only needs invalidateViews to show up.
     */
    GridView containerForMedias = null;
    GridViewForMediasAdapter gridViewForMediasAdapter = null;
    /**
     * Key of the result extra that holds the absolute path of the exported zip, set by
     * ExportPostTask.onPostExecute.
     */
    public static final String ZIP_FILE_PATH_TO_SEND_AFTER_EXPORT = "ExportOperationDir";

    /**
     * The permission request codes tell onRequestPermissionsResult which action to resume once the
     * user grants a permission. Each value must stay distinct within this group.
     */
    private final static int PERMISSION_REQUEST_READ_EXTERNAL_STORAGE_FOR_FILE_CHOOSER = 101;
    private final static int PERMISSION_REQUEST_TAKE_PICTURE = 102;
    private final static int PERMISSION_REQUEST_RECORD_MOVIE = 103;
    private final static int PERMISSION_REQUEST_READ_OR_WRITE_EXTERNAL_STORAGE_FOR_TAKE_PICTURE = 104;
    private final static int PERMISSION_REQUEST_READ_OR_WRITE_EXTERNAL_STORAGE_FOR_RECORD_MOVIE = 105;
    private final static int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_EXPORT_RESIZE_MOVIE = 106;
    private final static int PERMISSION_REQUEST_READ_EXTERNAL_STORAGE_FOR_EXPORT_RESIZE_MOVIE = 107;


    /**
     * Extra keys put on cameraIntent itself rather than read from the returned data.
     * onActivityResult recovers the file path and media type from the saved cameraIntent.
     */
    private final static String MEDIA_TYPE_FOR_CAMERA_INTENT = "MyMediaType";
    private final static String MEDIA_PATH = "MyMediaPath";
    /**
     * This holds the last capture Intent sent, kept across a recreation of the activity.
     * onActivityResult reads its extras.
     */
    Intent cameraIntent;
    /**
     * Activity request codes passed to startActivityForResult and dispatched in onActivityResult.
     */
    private final static int REQUEST_CODE_FOR_ACTIVITY_TAKE_PICTURE = 2;
    private final static int REQUEST_CODE_FOR_ACTIVITY_RECORD_MOVIE = 3;
    private final static int REQUEST_CODE_FOR_PREVIEW_VIDEO_ACTIVITY = 4;

    /**
     * Insertion-ordered list of the media attached to the post. Export writes the items in this
     * order, and preview navigation walks it cyclically by position.
     */
    ArrayList<MediaForPublication> listaMediaForPublication =new ArrayList<>();

    /**
     * Static HTML terms text shown in a WebView before the first publish. It declares utf-8 both
     * in its meta tag and in loadData, so accented characters render correctly.
     */
    private static String htmlForPrivacy ="<!DOCTYPE html>\n" +
            "<html>\n" +
            "<head>\n" +
            "<meta charset=\"utf-8\">\n" +
            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n" +
            "<title>il Tuo Fotografo</title>\n" +
            "<style type='text/css'>\n" +
            " div.testoprivacy {\n" +
            "     /*max-height:380px;*/\n" +
            "     overflow:auto;\n" +
            " } \n" +
            " div.testoprivacy h4 {\n" +
            "     margin-top:1em;\n" +
            " }\n" +
            " /*div.testoprivacy ol {\n" +
            "     margin-left:2em; \n" +
            " }*/" +
            "</style>" +
            "</head>\n" +
            "<div style=\"padding:3px;font-size:.8em\">\n" +
            "  <div class=\"testoprivacy\"><h4>Dichiarazione dei diritti e delle responsabilità</h4>\n" +
            "<p>La presente Dichiarazione dei diritti e delle responsabilità (\"Dichiarazione\", \"Condizioni\" o \"DDR\") è stata estratta dai Principi di DalFenmeRo e regola il nostro rapporto con gli utenti e con chiunque interagisca con DalFenmeRo, nonché con tutti i marchi, i prodotti e i servizi DalFenmeRo, di seguito definiti \"Servizi di DalFenmeRo\" o \"Servizi\". L'utilizzo o l'accesso ai Servizi di DalFenmeRo comporta l'accettazione della presente Dichiarazione e dei relativi aggiornamenti, che potrebbero essere apportati periodicamente. Alla fine del presente documento, vengono altresì elencate delle risorse che possono aiutare gli utenti a capire il funzionamento di DalFenmeRo. \n" +
            "  Dal momento che DalFenmeRo fornisce un'ampia gamma di Servizi, potremmo richiedere all'utente di verificare e accettare condizioni aggiuntive che saranno applicate all'interazione con un'applicazione, un prodotto o un servizio specifico. In caso di conflitto di tali condizioni aggiuntive con la presente DDR, prevarranno le condizioni aggiuntive associate all'applicazione, al prodotto o al servizio, in relazione all'utilizzo da parte dell'utente di tale applicazione, prodotto o servizio per quanto riguarda l'ambito del conflitto.</p>\n" +
            "<h4>1.Privacy</h4>\n" +
            "<p>Per DalFenmeRo, la privacy degli utenti è molto importante. Abbiamo redatto la nostra Normativa sui dati in modo che fornisca indicazioni fondamentali su come usare DalFenmeRo per condividere contenuti con altre persone e su come raccogliamo e possiamo usare i contenuti e le informazioni delle persone. Invitiamo gli utenti a leggere la Normativa sui dati e a utilizzarla per prendere decisioni in modo consapevole.</p>\n" +
            "<h4>2. Condivisione dei contenuti e delle informazioni</h4>\n" +
            "<p>L'utente è il proprietario di tutti i contenuti e le informazioni pubblicate su DalFenmeRo e può controllare il modo in cui vengono condivisi mediante le impostazioni sulla privacy e le impostazioni delle applicazioni. Inoltre:</p>\n" +
            "<ol>\n" +
            "  <li>Per quanto riguarda i contenuti protetti dal diritto di proprietà intellettuale, ad esempio foto e video (\"Contenuti PI\"), l'utente ci concede le seguenti autorizzazioni, soggette alle impostazioni sulla privacy e alle impostazioni delle applicazioni: l'utente ci fornisce una licenza non esclusiva, trasferibile, che può essere concessa come sottolicenza, libera da royalty e valida in tutto il mondo, che consente l'utilizzo dei Contenuti PI pubblicati su DalFenmeRo o in connessione con DalFenmeRo (\"Licenza PI\"). La Licenza PI termina nel momento in cui l'utente elimina il suo account o i Contenuti PI presenti nel suo account, a meno che tali contenuti non siano stati condivisi con terzi e che questi non li abbiano eliminati.</li>\n" +
            "  <li>L'accordo accettato al momento dell'aggiunta dell'applicazione regola il modo in cui l'applicazione può usare, archiviare e trasferire i contenuti e le informazioni . </li>\n" +
            "  <li>I commenti o i suggerimenti degli utenti relativi a DalFenmeRo sono sempre benvenuti. Tuttavia, l'utente deve essere al corrente del fatto che potremmo usarli senza alcun obbligo di compenso nei suoi confronti (allo stesso modo in cui l'utente non è obbligato a fornirli).</li>\n" +
            "</ol>\n" +
            "<h4>3.Sicurezza</h4>\n" +
            "<p>Ci impegniamo al massimo per fare in modo che DalFenmeRo sia una App sicura, ma non possiamo garantirlo. Abbiamo bisogno che gli utenti contribuiscano a tutelare la sicurezza di DalFenmeRo, ovvero che si impegnino a:</p>\n" +
            "<ol>\n" +
            "  <li>non pubblicare comunicazioni commerciali non autorizzate (ad esempio spam) su DalFenmeRo; </li>\n" +
            "  <li>non raccogliere contenuti o informazioni degli utenti, né accedere in altro modo a DalFenmeRo usando strumenti automatizzati (come bot di raccolta, robot, spider o scraper) senza previa autorizzazione da parte nostra; </li>\n" +
            "  <li>non intraprendere azioni di marketing multi-livello illegali, ad esempio schemi piramidali, su DalFenmeRo;</li>\n" +
            "  <li>non caricare virus o altri codici dannosi;</li>\n" +
            "  <li>non cercare di ottenere informazioni di accesso o di accedere agli account di altri utenti; </li>\n" +
            "  <li>non denigrare, intimidire o infastidire altri utenti;</li>\n" +
            "  <li>non pubblicare contenuti minatori, pornografici, con incitazioni all'odio o alla violenza o con immagini di nudo o di violenza esplicita o gratuita;</li>\n" +
            "  <li>non sviluppare né gestire applicazioni di terzi con contenuti relativi all'alcol, a servizi di incontri o comunque rivolti a un pubblico adulto (comprese le pubblicità) senza indicare le dovute restrizioni di età; </li>\n" +
            "  <li>non usare DalFenmeRo per scopi illegali, ingannevoli, malevoli o discriminatori; </li>\n" +
            "  <li>non intraprendere azioni che possano impedire, sovraccaricare o compromettere il corretto funzionamento o l'aspetto di DalFenmeRo, ad esempio un attacco di negazione del servizio o altre azioni di disturbo che interferiscano con il rendering delle pagine o con altre funzioni di DalFenmeRo;</li>\n" +
            "  <li>non favorire o incoraggiare l'inottemperanza della presente Dichiarazione o delle nostre normative.</li>\n" +
            "</ol>\n" +
            "<h4>4.Protezione dei diritti di terzi</h4>\n" +
            "<p>Rispettiamo i diritti di terzi e ci aspettiamo che l'utente faccia lo stesso.</p>\n" +
            "<ol>\n" +
            "  <li>È vietato pubblicare o eseguire azioni su DalFenmeRo che non rispettano i diritti di terzi o le leggi vigenti.</li>\n" +
            "  <li>Ci riserviamo il diritto di rimuovere tutti i contenuti o le informazioni che gli utenti pubblicano su DalFenmeRo, nei casi in cui si ritenga che non rispettino la presente Dichiarazione o le nostre normative.</li>\n" +
            "  <li>Forniremo gli strumenti necessari alla protezione dei diritti di proprietà intellettuale dell'utente.</li>\n" +
            "  <li>Se abbiamo eliminato dei contenuti perché non rispettavano il copyright di terzi, e l'utente che li ha pubblicati ritiene che si tratti di un errore, quest'ultimo ha la possibilità di presentare ricorso.</li>\n" +
            "  <li>Qualora l'utente non rispetti ripetutamente i diritti di proprietà intellettuale di terzi, disabiliteremo il suo account nei casi in cui lo riterremo opportuno.</li>\n" +
            "  <li>L'utente non utilizzerà copyright o marchi commerciali di DalFenmeRo o simboli simili che possono creare confusione, salvo qualora espressamente consentito dalle nostre Linee guida sull'uso dei marchi o dopo aver ottenuto la nostra autorizzazione scritta.</li>\n" +
            "  <li>Se un utente raccoglie informazioni dagli altri utenti, deve: ottenere la loro autorizzazione, specificare di essere lui/lei (e non DalFenmeRo) a raccogliere le informazioni e pubblicare una sua normativa sulla privacy che spieghi quali informazioni raccoglie e come le utilizza.</li>\n" +
            "  <li>È vietato pubblicare documenti di identità o informazioni finanziarie riservate su DalFenmeRo.</li>\n" +
            "</ol>\n" +
            "<h4>5.Controversie</h4>\n" +
            "<ol>\n" +
            "  <li>Nel caso in cui dovessero sorgere dei reclami nei nostri confronti relativi alle azioni, ai contenuti o alle informazioni dell'utente su DalFenmeRo, l'utente si impegna a manlevare e tenere indenne DalFenmeRo da e contro qualsiasi danno, perdita o spesa di qualsiasi tipo (compresi le spese e i costi legali ragionevoli) derivante da tale reclamo. Anche se forniamo delle regole per la condotta degli utenti, non controlliamo né guidiamo le azioni degli utenti su DalFenmeRo e non siamo responsabili dei contenuti o delle informazioni che gli utenti trasmettono o condividono su DalFenmeRo. Non siamo responsabili delle informazioni o dei contenuti offensivi, inappropriati, osceni, illegali o in altro modo deplorevoli presenti su DalFenmeRo. Non siamo responsabili della condotta, sia online che offline, degli utenti di DalFenmeRo.</li>\n" +
            "  <li>CI IMPEGNIAMO A MANTENERE DALMIOFOTOGRAFO ATTIVO, ESENTE DA ERRORI E SICURO, MA L'UTENTE ACCETTA DI UTILIZZARLO A SUO RISCHIO E PERICOLO. DALMIOFOTOGRAFO VIENE FORNITO COSÌ COM'È, SENZA ALCUNA GARANZIA ESPRESSA O IMPLICITA, COMPRESE, A TITOLO ESEMPLIFICATIVO E NON ESAUSTIVO, LE GARANZIE IMPLICITE DI COMMERCIABILITÀ, IDONEITÀ A UNO SCOPO SPECIFICO E NON VIOLAZIONE. NON POSSIAMO GARANTIRE CHE DALMIOFOTOGRAFO SARÀ SEMPRE SICURO O PRIVO DI ERRORI O CHE FUNZIONERÀ SEMPRE SENZA INTERRUZIONI, RITARDI O IMPERFEZIONI. DALMIOFOTOGRAFO NON È RESPONSABILE DELLE AZIONI, DEI CONTENUTI, DELLE INFORMAZIONI O DEI DATI DI TERZI, PERTANTO NOI, I NOSTRI DIRETTORI, FUNZIONARI, DIPENDENTI E AGENTI SIAMO SOLLEVATI DA QUALSIASI RECLAMO O DANNO. NON POSSIAMO ESSERE RITENUTI RESPONSABILI DI MANCATI GUADAGNI O DI ALTRI DANNI CONSEQUENZIALI, SPECIALI, INDIRETTI O ACCIDENTALI DERIVANTI DA O RELATIVI ALLA PRESENTE DICHIARAZIONE O A DALMIOFOTOGRAFO, ANCHE NEL CASO IN CUI FOSSIMO STATI AVVISATI DELL'EVENTUALITÀ DEL VERIFICARSI DI TALI DANNI. LA LEGGE APPLICABILE POTREBBE NON CONSENTIRE LA LIMITAZIONE O L'ESCLUSIONE DI RESPONSABILITÀ O DANNI CONSEQUENZIALI O ACCIDENTALI, PERTANTO LE LIMITAZIONI O ESCLUSIONI SOPRACITATE POTREBBERO NON ESSERE APPLICABILI. IN TAL CASO, LA RESPONSABILITÀ DI DALMIOFOTOGRAFO SARÀ LIMITATA AL LIMITE MASSIMO CONSENTITO DALLE LEGGI APPLICABILI.    </li>\n" +
            "</ol>\n" +
            "<p><strong>Usando o accedendo ai Servizi di DalFenmeRo, l'utente accetta che possiamo raccogliere e utilizzare tali contenuti e informazioni in conformità con la Normativa sui dati e alle relative modifiche. </strong></p>\n" +
            "</div> </div></html>";

    /**
     * Order matters here: the saved cameraIntent is restored first, then the layout, the user
     * label and the grid are set up, and the event is looked up last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Restoring the intent lets onActivityResult still find the capture path if the activity
        // was recreated while the camera app was in front.
        if (savedInstanceState != null)
            cameraIntent = savedInstanceState.getParcelable("cameraIntent");
        setContentView(R.layout.activity_add_post_for_bacheca);
        // Keeps the soft keyboard closed when the screen opens, even though the post text field is
        // present.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        {//rendo vuota la directory per i media prima di ogni apertura di nuovo post
            String dirMediaForPostPath = MainActivity.getDirMediaForPost(this);
            File dirMediaForPost = new File(dirMediaForPostPath);
            // deleteRecursive removes the directory itself, which is why mediaFilesChoosen and
            // onActivityResult recreate it with mkdirs before copying into it.
            if(dirMediaForPost.exists())MyStaticUtilities.deleteRecursive(dirMediaForPost);
        }

        // Fills the publisher name label from the stored user info. The same method runs again
        // after the name dialog saves new values.
        refreshInfoUtente();

        containerForMedias = (GridView)findViewById(R.id.gridViewForMediasForPost);

        // The adapter gets the same list reference, not a copy, so later additions made through
        // addMediaForPublication appear in the grid.
        gridViewForMediasAdapter =new GridViewForMediasAdapter(this, listaMediaForPublication);
        containerForMedias.setAdapter(gridViewForMediasAdapter);

        Intent intent = getIntent();
        if(intent!=null){
            // With the -1 default, no event matches unless an event id is literally "-1", and
            // eventoDelGiorno stays null.
            idEvento = intent.getIntExtra("idEventoForPostPublication", -1);

            MyApplication myApplication = (MyApplication) getApplication();
            List<EventoDelGiorno> listaEventi =  myApplication.getListaEventiFromLocalAppDB();

            for(EventoDelGiorno eventoDelGiornoFromList:listaEventi){
                // The DB id is a String, so the int is turned into its decimal text and compared
                // ignoring case. The first match wins because of the break.
                if(eventoDelGiornoFromList.getIdEventoFromDB().equalsIgnoreCase(String.valueOf(idEvento))){
                    eventoDelGiorno = eventoDelGiornoFromList;
                    break;
                }
            }
        }

    }

    /**
     * Builds the display name from the stored first and last name, and treats null, empty or the
     * literal text "null" as missing. For example, first "A" with last "B" gives "A B", first
     * missing with last "B" gives " B", and last missing gives just "A".
     */
    private void refreshInfoUtente() {
        MyApplication myApplication = (MyApplication) getApplication();

        InfoUtenteBasic infoUtenteBasic=myApplication.getInfoUtenteBasicFromDB();

        String nomeeCognome;

        String nome=infoUtenteBasic.getNomeUtente();
        if(nome==null || nome.isEmpty() || nome.equalsIgnoreCase("null"))nome="";

        String cognome=infoUtenteBasic.getCognomeUtente();
        if(cognome!=null && !cognome.isEmpty() && !cognome.equalsIgnoreCase("null")){
            nomeeCognome=nome+" "+cognome;
        }else{
            nomeeCognome=nome;
        }

        TextView txtNomeCognomePostPublisher=(TextView) findViewById(R.id.txtNomeCognomePostPublisher);
        txtNomeCognomePostPublisher.setText(nomeeCognome);
    }

    /**
     * Leaves without calling setResult, so the caller gets the default canceled result and no zip
     * path.
     */
    public void btnAnnullaCreaPostPressed(View view) {
        super.onBackPressed();
    }

    /**
     * Entry point of the publish flow, called by the button and again (with a null view) after
     * each gate is satisfied. The order is: content check, terms acceptance, valid name, storage
     * permissions when there are videos, then the export. Each gate that needs user input returns
     * early and relies on a callback to call this method again.
     */
    public void btnPubblicaPostPressed(View view) {
        // Publishing is refused only when there is no media and the trimmed text is empty. Text
        // alone or media alone is enough.
        if ((listaMediaForPublication==null || listaMediaForPublication.isEmpty()) ){
            String testoPost=getTestoPost();
            if(testoPost==null || testoPost.isEmpty()) {
                Toast.makeText(AddPostForBachecaActivity.this, "Non c'e' niente da pubblicare!", Toast.LENGTH_LONG).show();
                return;
            }
        }

        final MyApplication myApplication = (MyApplication) getApplication();

        try{
            //devo chiedere la conferma sull'uso dei contenuti?
            String privacyConfirmed = myApplication.getSimpleValueFromLocalAppDB("privacyConfirmed");
            // Any stored value counts as accepted; null means the terms were never confirmed on
            // this device.
            if(privacyConfirmed==null){
                final Dialog dialog =new Dialog(this);
                // Both flags make the two buttons the only way to close the dialog, so the choice
                // is always explicit.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setContentView(R.layout.web_view_accept_content);

                WebView myWebView = (WebView) dialog.findViewById(R.id.webViewAcceptContent);
                myWebView.getSettings().setDefaultTextEncodingName("utf-8");
                // loadData with an explicit charset, together with the WebView default encoding,
                // keeps the Italian accented text from being garbled.
                myWebView.loadData(htmlForPrivacy, "text/html; charset=utf-8", "utf-8");


                Button btnAcceptContent=(Button)dialog.findViewById(R.id.btnAcceptWebViewContent);
                btnAcceptContent.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stores "T" so the check at the top passes, closes the dialog and
                        // restarts the flow from the content check.
                        myApplication.addSimpleValueToLocalAppDB("privacyConfirmed","T");
                        dialog.cancel();
                        btnPubblicaPostPressed(null);
                    }
                });


                Button btnCloseContent=(Button)dialog.findViewById(R.id.btnCloseWebViewContent);
                btnCloseContent.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closing without accepting stores nothing, so the dialog appears again on
                        // the next publish attempt.
                        dialog.cancel();
                    }
                });

                dialog.show();

                // Stops here so the rest of the flow waits for the user's answer in the dialog.
                return;
            }
        }catch (Throwable throwable){
            throwable.printStackTrace();
        }

        final InfoUtenteBasic infoUtenteBasic=myApplication.getInfoUtenteBasicFromDB();
        // When isValid() reports false, a dialog with first and last name fields must be completed
        // before anything is exported.
        if(!infoUtenteBasic.isValid()){
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Attenzione");
            alert.setMessage("Inserire Nome e Cognome");

            LinearLayout linearLayout =new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            // Both fields are pre-filled with whatever name parts are already stored, so the user
            // only completes what is missing.
            final EditText txtNome = new EditText(this);
            txtNome.setHint("Nome");
            String nomeUtente=infoUtenteBasic.getNomeUtente();
            if(nomeUtente!=null && !nomeUtente.isEmpty()){
                txtNome.setText(nomeUtente);
            }
            txtNome.setSingleLine(true);

            linearLayout.addView(txtNome);

            final EditText txtCognome = new EditText(this);
            txtCognome.setHint("Cognome");
            String cognomeUtente=infoUtenteBasic.getCognomeUtente();
            if(cognomeUtente!=null && !cognomeUtente.isEmpty()){
                txtCognome.setText(cognomeUtente);
            }
            txtCognome.setSingleLine(true);

            linearLayout.addView(txtCognome);

            alert.setView(linearLayout);

            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Only non-blank values are trimmed and saved. A blank field leaves the
                    // previously stored value untouched, and dumpDatabaseOnJsFile records whether
                    // anything changed.
                    String txtNomeUtente=txtNome.getText().toString();
                    boolean dumpDatabaseOnJsFile=false;
                    if(txtNomeUtente!=null && !txtNomeUtente.trim().isEmpty()) {
                        txtNomeUtente=txtNomeUtente.trim();
                        myApplication.addSimpleValueToLocalAppDB("nomeUtente",txtNomeUtente);
                        dumpDatabaseOnJsFile=true;
                    }

                    String txtCognomeUtente=txtCognome.getText().toString();
                    if(txtCognomeUtente!=null && !txtCognomeUtente.trim().isEmpty()) {
                        txtCognomeUtente=txtCognomeUtente.trim();
                        myApplication.addSimpleValueToLocalAppDB("cognomeUtente",txtCognomeUtente);
                        dumpDatabaseOnJsFile=true;
                    }

                    // The JS dump is requested only when a value was saved and a MainActivity
                    // instance is available, and any failure in it is logged without blocking the
                    // publish retry.
                    try{
                        if(MainActivity.staticInstance!=null) {
                            if(dumpDatabaseOnJsFile) {
                                MainActivity.staticInstance.dumpDatabaseOnJsFile();
                            }
                        }
                    }catch (Throwable throwable){
                        throwable.printStackTrace();
                    }

                    // The label is refreshed and the flow re-entered. If the name is still not
                    // valid, this same dialog is shown again.
                    refreshInfoUtente();
                    dialog.cancel();
                    btnPubblicaPostPressed(null);
                }
            });

            alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });

            alert.create().show();
            return;
        }

        // Storage permissions are requested only when at least one video is attached. Image-only
        // posts skip straight to the export.
        boolean thereAreVideosInListOfMedia=false;
        for(int i=0;listaMediaForPublication!=null && i<listaMediaForPublication.size();i++){
            // The media type is compared with CameraMediaType.VIDEO ignoring case, and the loop
            // stops at the first video found.
            if(listaMediaForPublication.get(i).getMediaType().equalsIgnoreCase(CameraMediaType.VIDEO)) {
                thereAreVideosInListOfMedia=true;
                break;
            }
        }
        if(thereAreVideosInListOfMedia){
            // Read permission is requested first, then write permission on API 23 and above, one
            // request per call. Each grant re-enters this method through
            // onRequestPermissionsResult, so the checks advance one step at a time, and a denial
            // ends the flow silently.
            if(ActivityCompat.checkSelfPermission(AddPostForBachecaActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(AddPostForBachecaActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_READ_EXTERNAL_STORAGE_FOR_EXPORT_RESIZE_MOVIE);
                return;
            }


            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(AddPostForBachecaActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(AddPostForBachecaActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_EXPORT_RESIZE_MOVIE);
                    return;
                }


            }
        }

        // Destination directory for the export, wiped and recreated by the task before anything is
        // written into it.
        String dirExportPostPath=MainActivity.getDirExportForPost(this);
        final File dirExportPost=new File(dirExportPostPath);

        // A non-cancelable progress dialog blocks input during the export and is dismissed in
        // onPostExecute whatever the outcome.
        final Dialog dialog = new Dialog(AddPostForBachecaActivity.this);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setContentView(R.layout.progress_custom);
        // This handler already runs on the UI thread, so runOnUiThread shows the dialog
        // immediately, before the task starts.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });

        // The string passed to execute is ignored by doInBackground.
        ExportPostTask exportPostTask = new ExportPostTask(this,dirExportPost,dialog);
        exportPostTask.execute("");
    }

    /**
     * Runs the export off the UI thread. doInBackground builds the export directory and the zip,
     * then onPostExecute closes the wait dialog and either finishes the activity with the zip path
     * or shows an error toast.
     */
    private class ExportPostTask extends AsyncTask<String, Integer, String> {

        private Activity activity;
        private File destinationDir;
        private Dialog waitingDialog;
        /**
         * Set in doInBackground and read in onPostExecute. AsyncTask runs these in that order, so
         * the path is set whenever "OK" is returned.
         */
        private String zipToSendFilePath=null;

        public ExportPostTask(Activity activity, File destinationDir, Dialog waitingDialog){
            this.activity=activity;
            this.destinationDir=destinationDir;
            this.waitingDialog=waitingDialog;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            // Removing the old contents first means the zip holds only this post's properties file
            // and media.
            if(destinationDir.exists())
                MyStaticUtilities.deleteRecursive(destinationDir);

            if(!destinationDir.exists())
                destinationDir.mkdirs();

            try {
                // The properties file is written before any media. A failure throws into the catch
                // below, so the result becomes "ERROR".
                boolean propertiesCreated=createPropertiesFile(destinationDir);
                if(!propertiesCreated)
                    throw new RuntimeException("Errore nella creazione del file properties per la pubblicazione di un post");
                // Each item exports itself into destinationDir in list order. Any exception aborts
                // the whole export, leaving no zip path returned.
                for(int i=0;i<listaMediaForPublication.size(); i++) {
                    MediaForPublication mediaForPublication = listaMediaForPublication.get(i);
                    mediaForPublication.export(destinationDir,activity);
                }

                // The zip is named after the directory plus ".zip" and placed in the app temp
                // directory. For example, a directory named "X" gives tmp/X.zip.
                String zipToSendFileName=destinationDir.getName()+".zip";
                zipToSendFilePath = MainActivity.getTmpDir(activity) + File.separator + zipToSendFileName;
                File zipToSendTmpFile =new File(zipToSendFilePath);
                // A leftover zip from an earlier attempt is deleted so zipFileAtPath writes a
                // fresh file.
                if(zipToSendTmpFile.exists())zipToSendTmpFile.delete();

                boolean zipOK = MyStaticUtilities.zipFileAtPath(destinationDir.getAbsolutePath(), zipToSendFilePath);
                if(!zipOK)
                    throw new RuntimeException("Errore nell'operazione di ZIP");
                // Only the strings "OK" and "ERROR" come back, and onPostExecute compares against
                // "OK".
                return "OK";
            } catch (Throwable e) {
                e.printStackTrace();
                return "ERROR";
            }
        }
        @Override
        protected void onPostExecute(String params) {
            // The wait dialog is dismissed on both outcomes, so the screen is usable again after
            // an error.
            waitingDialog.dismiss();

            if(params.equalsIgnoreCase("OK")){
                Intent returnIntent =new Intent();
                returnIntent.putExtra(ZIP_FILE_PATH_TO_SEND_AFTER_EXPORT,zipToSendFilePath);
                // The caller receives the zip path under ZIP_FILE_PATH_TO_SEND_AFTER_EXPORT. On
                // failure the activity stays open with its media list intact, so the user can try
                // again.
                activity.setResult(Activity.RESULT_OK,returnIntent);
                activity.finish();
            }else {
                Toast.makeText(activity, "Errore imprevisto", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Writes proprieta.txt, a section header followed by key:value lines for name, surname, email,
     * phone and the post text, with missing DB values written as empty strings. Only the post text
     * is URL-encoded, so line breaks in it cannot split the line format. For example, "a b" on one
     * line and "c" on the next becomes "a+b%0Ac". Returns false on any failure.
     */
    private boolean createPropertiesFile(File destinationDir) {
        if(!destinationDir.exists())destinationDir.mkdirs();
        try{
            MyApplication myApplication = (MyApplication) getApplication();
            String destinationPath=destinationDir.getAbsolutePath();
            String destinationProprietaPath=destinationPath+File.separator+"proprieta.txt";
            String nome = myApplication.getSimpleValueFromLocalAppDB("nomeUtente");
            if(nome==null)nome="";
            String cognome = myApplication.getSimpleValueFromLocalAppDB("cognomeUtente");
            if(cognome==null)cognome="";
            String email = myApplication.getSimpleValueFromLocalAppDB("emailUtente");
            if(email==null)email="";
            String telefono = myApplication.getSimpleValueFromLocalAppDB("telefonoUtente");
            if(telefono==null)telefono="";

            String contenuto=
                    "[Properties_Utente]\n" +
                            "nome:"+nome+"\n" +
                            "cognome:"+cognome+"\n" +
                            "email:"+email+"\n" +
                            "tel:"+telefono+"\n" +
                            "testoPost:"+ URLEncoder.encode(getTestoPost(),"UTF-8");
            // The content is stored as UTF-8 bytes, matching the encoding used for the post text.
            MyStaticUtilities.saveFileFromBuffer(contenuto.getBytes("UTF-8"),destinationProprietaPath);
            return true;
        }catch (Throwable throwable){
            throwable.printStackTrace();
        }
        // Reached only when the try block threw, and it tells ExportPostTask to abort.
        return false;
    }

    /**
     * Returns the post text with surrounding whitespace removed, so a message of only spaces
     * counts as empty in btnPubblicaPostPressed.
     */
    private String getTestoPost() {
        EditText txtMessageForPost = (EditText)findViewById(R.id.txtMessageForPost);
        String message=txtMessageForPost.getText().toString();

        if(message!=null) return message.trim();

        return message;
    }

    /**
     * Button handler; the permission chain and the capture launch live in
     * dispatchRecordMovieIntent.
     */
    public void btnRecordVideoForPostPublication(View view){
        dispatchRecordMovieIntent();
    }

    /**
     * Button handler; the permission chain and the capture launch live in
     * dispatchTakePictureIntent.
     */
    public void btnTakePictureForPostPublication(View view){
        dispatchTakePictureIntent();
    }

    /**
     * The gallery needs read permission only. When the user grants it, onRequestPermissionsResult
     * calls chooseMediaFiles directly.
     */
    public void btnGalleryForPostPublication(View view){
        if(ActivityCompat.checkSelfPermission(AddPostForBachecaActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(AddPostForBachecaActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_READ_EXTERNAL_STORAGE_FOR_FILE_CHOOSER);
            return;
        }
        chooseMediaFiles();

    }

    /**
     * Checks read storage, then write storage on API 23 and above, then camera, asking for one
     * missing permission per call. Each grant calls this method again, so the chain advances step
     * by step until the capture intent is launched. A denial ends the chain without any message.
     */
    private void dispatchTakePictureIntent() {
        try{
            if(ActivityCompat.checkSelfPermission(AddPostForBachecaActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(AddPostForBachecaActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_READ_OR_WRITE_EXTERNAL_STORAGE_FOR_TAKE_PICTURE);
                return;
            }


            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(AddPostForBachecaActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(AddPostForBachecaActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_READ_OR_WRITE_EXTERNAL_STORAGE_FOR_TAKE_PICTURE);
                    return;
                }


            }

            // Check if we have camera permission
            if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        PERMISSION_REQUEST_TAKE_PICTURE);
                return;
            }


            // cameraIntent is assigned before launch so that onActivityResult and
            // onSaveInstanceState see this capture's extras.
            cameraIntent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // When no app can handle image capture, nothing happens and no message is shown.
            if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go

                File destinationFile=getDestinationMediaFileForCamera(CameraMediaType.IMAGE);

                // Continue only if the File was successfully created
                if (destinationFile != null) {
                    // A FileProvider Uri is handed to the camera app in place of the raw file
                    // path, so it can write the photo to destinationFile.
                    Uri destinationFileUri=MyStaticUtilities.getUriFromFileInExternalStorageWithFileProvider(destinationFile,this);
                    cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, destinationFileUri);
                    // The absolute path and the media type ride on the same intent for
                    // onActivityResult; the camera app does not use them.
                    cameraIntent.putExtra(MEDIA_PATH, destinationFile.getAbsolutePath());
                    cameraIntent.putExtra(MEDIA_TYPE_FOR_CAMERA_INTENT,CameraMediaType.IMAGE);

                    startActivityForResult(cameraIntent, REQUEST_CODE_FOR_ACTIVITY_TAKE_PICTURE);
                }
            }
        }catch (Throwable throwable){
            throwable.printStackTrace();
        }

    }

    /**
     * Same permission chain as dispatchTakePictureIntent, with its own request codes so each grant
     * resumes video recording rather than photo capture.
     */
    private void dispatchRecordMovieIntent() {
        try{
            if(ActivityCompat.checkSelfPermission(AddPostForBachecaActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(AddPostForBachecaActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_READ_OR_WRITE_EXTERNAL_STORAGE_FOR_RECORD_MOVIE);
                return;
            }


            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(AddPostForBachecaActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(AddPostForBachecaActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_READ_OR_WRITE_EXTERNAL_STORAGE_FOR_RECORD_MOVIE);
                    return;
                }


            }

            // Check if we have camera permission
            if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        PERMISSION_REQUEST_RECORD_MOVIE);
                return;
            }


            // Kept in the shared cameraIntent field, replacing any earlier capture intent, because
            // onActivityResult reads the path from this field.
            cameraIntent=new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the movie should go

                File destinationFile=getDestinationMediaFileForCamera(CameraMediaType.VIDEO);

                // Continue only if the File was successfully created
                if (destinationFile != null) {


                    // As for photos, the recorder writes to the FileProvider Uri of the
                    // placeholder file.
                    Uri destinationFileUri=MyStaticUtilities.getUriFromFileInExternalStorageWithFileProvider(destinationFile,this);
                    cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, destinationFileUri);
                    cameraIntent.putExtra(MEDIA_PATH, destinationFile.getAbsolutePath());
                    // EXTRA_VIDEO_QUALITY 1 requests high quality from the recording app.
                    cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY,1);
                    cameraIntent.putExtra(MEDIA_TYPE_FOR_CAMERA_INTENT,CameraMediaType.VIDEO);

                    startActivityForResult(cameraIntent, REQUEST_CODE_FOR_ACTIVITY_RECORD_MOVIE);
                }
            }
        }catch (Throwable throwable){
            throwable.printStackTrace();
        }
    }

    /**
     * Images open in a fullscreen dialog with zoom, swipe navigation and delete. Videos open
     * VideoPreviewActivity, whose RESULT_OK can ask onActivityResult to remove the video from the
     * list.
     */
    @Override
    public void showMediaPreview(MediaForPublication mediaForPublication){
        try{
            if(mediaForPublication.getMediaType().equalsIgnoreCase(CameraMediaType.IMAGE)) {
                // The fullscreen theme gives the zoomable image the whole screen, and the back
                // button closes only this dialog.
                final Dialog dialog =new Dialog(this,android.R.style.Theme_Black_NoTitleBar_Fullscreen );
                dialog.setContentView(R.layout.image_preview);

                ImageButton btnBackFromMediaPreview = (ImageButton)dialog.findViewById(R.id.btnBackFromMediaPreview);
                btnBackFromMediaPreview.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });

                TouchImageView touchImageView = (TouchImageView) dialog.findViewById(R.id.touchImageViewForMediaPreview);

                // Binds the image, the swipe listener and the delete button for the first media
                // shown; later swipes reuse the same dialog and view.
                updateMediaForPublicationPreview(dialog,mediaForPublication, touchImageView);

                dialog.show();

            }else if(mediaForPublication.getMediaType().equalsIgnoreCase(CameraMediaType.VIDEO)){
                String videoPathForVideoIntent=mediaForPublication.getMediaPath();
                Intent intent = new Intent(getApplicationContext(), VideoPreviewActivity.class);
                intent.putExtra("videoPathForVideoIntent", videoPathForVideoIntent);

                // The video path goes as an extra, and the request code routes the result to the
                // deletion branch of onActivityResult.
                startActivityForResult(intent,REQUEST_CODE_FOR_PREVIEW_VIDEO_ACTIVITY);
            }
        }catch(Throwable throwable){
            throwable.printStackTrace();
        }
    }

    /**
     * Shows one media item in the preview dialog. The swipe listener is replaced on every call and
     * captures the item now shown, so the next swipe steps relative to it, and the delete button
     * is rebound to the same item. Recursion happens only on swipe events, one call per swipe.
     */
    private void updateMediaForPublicationPreview(final Dialog parent, final MediaForPublication mediaForPublication, final TouchImageView imageView){
        try {

            imageView.setOnTouchListener(new OnSwipeTouchListener(this) {
                public void onSwipeLeft() {
                    MediaForPublication nextMediaForPublication = getNextMediaForPublicationToShow(mediaForPublication, SwipeType.LEFT);
                    // While zoomed, a left swipe is ignored so panning does not change the
                    // picture.
                    if(imageView.isZoomed()){
                        return;
                    }
                    if (nextMediaForPublication != null) {
                        updateMediaForPublicationPreview(parent, nextMediaForPublication, imageView);
                    }
                }

                public void onSwipeRight() {
                    MediaForPublication nextMediaForPublication = getNextMediaForPublicationToShow(mediaForPublication,SwipeType.RIGHT);
                    if(nextMediaForPublication!=null){
                        // Same zoom rule for right swipes. The neighbor is found first but used
                        // only when the view is not zoomed.
                        if(imageView.isZoomed()){
                            return;
                        }else{
                            updateMediaForPublicationPreview(parent,nextMediaForPublication,imageView);
                        }
                    }
                }
                public void onSwipeTop() {

                }
                public void onSwipeBottom() {

                }
            });

            // Each newly shown image starts unzoomed, so the zoom rule does not carry over from
            // the previous one.
            imageView.resetZoom();

            ImageButton btnDeleteMedia = (ImageButton)parent.findViewById(R.id.btnDeleteMedia);
            btnDeleteMedia.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter removes the displayed item and the dialog closes, so no stale
                    // item stays on screen.
                    gridViewForMediasAdapter.mediaRemoved(mediaForPublication);
                    parent.cancel();
                }
            });

            Bitmap bmp ;
            // Videos use their cached thumbnail bitmap, falling back to decoding the preview file.
            // Images are decoded at full size from the copied media file.
            if(mediaForPublication.getMediaType().equalsIgnoreCase(CameraMediaType.VIDEO)){
                bmp = mediaForPublication.getPreviewBitmap();
                if(bmp==null)bmp= BitmapFactory.decodeFile(mediaForPublication.getPreviewPath());
            }else{
                bmp=BitmapFactory.decodeFile(mediaForPublication.getMediaPath());
            }

            imageView.setImageBitmap(bmp);
        }catch (Throwable throwable){
            throwable.printStackTrace();
        }

    }

    /**
     * Finds the next image to show from the current item, wrapping around the list and skipping
     * videos. For example, with [image0, video1, image2] and image0 current, LEFT checks index 1
     * (video) and then index 2, returning image2, while RIGHT goes to index -1, wraps to 2 and
     * also returns image2. With a single image the search wraps back to the same item, and with an
     * empty list it returns null.
     */
    private MediaForPublication getNextMediaForPublicationToShow(MediaForPublication currentMediaForPublication, SwipeType swipeType){
        MediaForPublication nextMediaForPublication=null;
        if(listaMediaForPublication!=null) {
            try {

                int listSize = listaMediaForPublication.size();

                int index;
                for(index=0;index<listaMediaForPublication.size();index++) {
                    // Identity comparison, so two entries with equal content are still told apart
                    // by reference.
                    if(listaMediaForPublication.get(index)==currentMediaForPublication){
                        break;
                    }
                }

                // When the current item is no longer in the list, index -1 makes LEFT start at
                // index 0 and RIGHT wrap to the last index.
                if(index>=listaMediaForPublication.size())index=-1;

                int currentIndex = index;
                int nextIndex = -1;


                // cerca ciclicamente la prossima immagine (i video sono esclusi)
                if(swipeType==SwipeType.RIGHT) {
                    // x counts the steps so each slot is visited at most once per search; i wraps
                    // from below 0 to the last index.
                    for (int i = currentIndex-1, x = 0; x < listSize; i--, x++) {
                        if (i < 0) i = listSize - 1;

                        MediaForPublication mediaForPublication = listaMediaForPublication.get(i);
                        if (mediaForPublication.getMediaType().equalsIgnoreCase(CameraMediaType.IMAGE)) {
                            nextIndex = i;
                            break;
                        }
                    }
                }else if(swipeType==SwipeType.LEFT){
                    // Mirror of the RIGHT loop: i wraps from past the end back to 0.
                    for (int i = currentIndex+1, x = 0; x < listSize; i++, x++) {
                        if (i > listSize - 1) i = 0;

                        MediaForPublication mediaForPublication = listaMediaForPublication.get(i);
                        if (mediaForPublication.getMediaType().equalsIgnoreCase(CameraMediaType.IMAGE)) {
                            nextIndex = i;
                            break;
                        }
                    }
                }

                // nextIndex stays -1 when the list holds no images, and the method then returns
                // null.
                if(nextIndex>=0 && nextIndex<listaMediaForPublication.size())
                    nextMediaForPublication=listaMediaForPublication.get(nextIndex);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

        }
        return nextMediaForPublication;
    }

    /**
     * LEFT moves forward through the list and RIGHT moves backward, following
     * getNextMediaForPublicationToShow.
     */
    public enum SwipeType {LEFT, RIGHT}

    /**
     * Builds a path in the public Pictures or Movies directory, inside a subfolder from
     * getAlbumNameForMedia, named with the "yyyyMMdd_HHmmss" timestamp and a ".jpg" or ".mp4"
     * extension. The file is created and then deleted at once, which proves the location is
     * writable without leaving a file behind. Returns null when creation fails.
     */
    private File getDestinationMediaFileForCamera(String mediaType) {

        String typeStorage=Environment.DIRECTORY_PICTURES;
        String ext=".jpg";//pjpeg
        if(mediaType.equalsIgnoreCase(CameraMediaType.VIDEO)) {
            typeStorage=Environment.DIRECTORY_MOVIES;
            ext=".mp4";
        }

        String nomeCartella = getAlbumNameForMedia();
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(typeStorage),nomeCartella);

        File mediaFile=new File(storageDir,timeStamp+ext);
        boolean creazioneFileOK =false;
        try {
            // The parent folders must exist before createNewFile, or it throws IOException.
            mediaFile.getParentFile().mkdirs();
            creazioneFileOK=mediaFile.createNewFile();
            mediaFile.delete();
        }catch (IOException e){
            System.out.println("Error creating "+mediaFile.getAbsolutePath());
            e.printStackTrace();
        }

        // A false return from createNewFile also counts as failure, for example when a file with
        // the same name already existed.
        if(!creazioneFileOK) mediaFile=null;

        return mediaFile;
    }

    /**
     * Uses the event code as folder name when an event is known and its code is non-empty and not
     * the literal "null"; otherwise it uses the app name.
     */
    @NonNull
    private String getAlbumNameForMedia() {
        String nomeCartella;
        nomeCartella = getString(R.string.app_name);

        EventoDelGiorno eventoDelGiorno = this.eventoDelGiorno;

        if(eventoDelGiorno!=null){
            String codiceEvento=eventoDelGiorno.getCodice();
            if(codiceEvento!=null && codiceEvento.length()>0 && !codiceEvento.equalsIgnoreCase("null")) nomeCartella=codiceEvento;
        }
        return nomeCartella;
    }

    /**
     * Copies gallery picks into the per-post directory and registers each one; it runs on the
     * worker thread started by chooseMediaFiles. Uris that do not resolve to an existing file are
     * skipped, and a failure on one file does not stop the others. The copy is named from the
     * parent folder and the base name, for example ".../Camera/IMG_1.jpg" becomes
     * "img_Camera_IMG_1.jpg" and "Movies/clip.mp4" becomes "Movies_clip.mp4".
     */
    private void mediaFilesChoosen(List<Uri> listaMediaScelti){
        String dirMediaForPostPath = MainActivity.getDirMediaForPost(this);
        File dirMediaForPost = new File(dirMediaForPostPath);
        if(!dirMediaForPost.exists())dirMediaForPost.mkdirs();

        for(int i=0;listaMediaScelti!=null && i<listaMediaScelti.size();i++){
            Uri uri = listaMediaScelti.get(i);
            String selectedImagePath = MyStaticUtilities.getRealPathFromUri(this,uri);
            if(selectedImagePath==null || selectedImagePath.isEmpty())
                continue;

            File pathFile = new File(selectedImagePath);
            if(!pathFile.exists())
                continue;

            try{
                String mimeType = MyStaticUtilities.getMimeType(selectedImagePath);
                String nomeFile1 = pathFile.getName();

                // extPosition greater than 0 means a real extension. Without one the default
                // ".jpg" is used, and the name falls back to the current time in milliseconds.
                int extPosition=nomeFile1.lastIndexOf(".");
                String ext=".jpg";//pjpeg
                if(extPosition>0){
                    ext=nomeFile1.substring(extPosition);
                }

                String mediaType = CameraMediaType.IMAGE;
                String prefix="img_";

                // A file counts as a video when it ends in ".mp4" or its MIME type contains
                // "video", both checked ignoring case. Videos get no "img_" prefix.
                if(ext.equalsIgnoreCase(".mp4") || (mimeType!=null && mimeType.toLowerCase().contains("video"))) {
                    mediaType = CameraMediaType.VIDEO;
                    prefix="";
                }

                String nomeFile2 = ""+System.currentTimeMillis();
                try{
                    String nomeFile0=new File(selectedImagePath).getParentFile().getName();
                    if(nomeFile0!=null && nomeFile0.length()>0 && extPosition>0){
                        nomeFile2 = nomeFile0+"_"+nomeFile1.substring(0,extPosition);
                    }
                }catch (Throwable throwable){

                }
                String nomeFile = prefix+nomeFile2+ext;
                // Names longer than 127 characters are cut to their first 120 characters with the
                // extension appended again.
                if(nomeFile.length()>127) nomeFile = nomeFile.substring(0,120)+ext;
                // '&' becomes '_' in the copy's file name.
                if(nomeFile.contains("&"))nomeFile=nomeFile.replace("&","_");

                String destinationPath=dirMediaForPost.getAbsolutePath()+ File.separator +nomeFile;
                MyStaticUtilities.copyFile(selectedImagePath,destinationPath);
                // Adding goes through addMediaForPublication, which skips paths already in the
                // list and posts the grid refresh to the UI thread.
                addMediaForPublication(destinationPath,mediaType);
            }catch (Throwable e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the picker for images and videos through RxGallery. The success consumer shows a
     * blocking progress dialog, copies the picks on a plain background Thread and dismisses the
     * dialog through a Handler message once copying ends. Picker errors show their message in a
     * toast.
     */
    private void chooseMediaFiles() {
        Consumer<List<Uri>> consumerParallelForEach = new Consumer<List<Uri>>() {

            @Override
            public void accept(final List<Uri> listaMediaScelti) throws Exception {
                final Dialog dialog = new Dialog(AddPostForBachecaActivity.this);
                dialog.setContentView(R.layout.progress_custom);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

                // The Handler carries the completion signal back from the worker thread, and its
                // message only dismisses the progress dialog.
                final Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        dialog.dismiss();
                    }
                };

                new Thread() {
                    public void run(){
                        // The copy and thumbnail work runs off the UI thread, so large videos do
                        // not block the screen.
                        mediaFilesChoosen(listaMediaScelti);
                        handler.sendEmptyMessage(0);
                    }

                }.start();

            }
        };

        // Picker errors are shown as a toast and printed. No media is added in that case.
        Consumer<Throwable> consumerParallelForEachError = new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) throws Exception {
                Toast.makeText(AddPostForBachecaActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        };
        RxGallery.gallery(this, true, RxGallery.MimeType.IMAGE, RxGallery.MimeType.VIDEO).subscribe(consumerParallelForEach, consumerParallelForEachError);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Paired with the restore in onCreate, so the capture path and type survive if the
        // activity is destroyed while the camera is open.
        outState.putParcelable("cameraIntent", cameraIntent);
    }

    /**
     * Camera results copy the captured file into the per-post directory and add it to the list. A
     * result from the video preview may remove a video from the list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_FOR_ACTIVITY_TAKE_PICTURE || requestCode == REQUEST_CODE_FOR_ACTIVITY_RECORD_MOVIE) {
            if(resultCode == RESULT_OK) {

                // The path comes from the extras of the saved cameraIntent rather than from data.
                // A missing or nonexistent file ends the handling silently.
                String selectedImagePath = cameraIntent.getStringExtra(MEDIA_PATH);
                if(selectedImagePath ==null || !new File(selectedImagePath).exists())
                    return;


                // The original file in the public folder is passed to
                // MainActivity.addImageToGallery. Only the copy is attached to the post.
                MainActivity.addImageToGallery(selectedImagePath,this);

                String dirMediaForPostPath = MainActivity.getDirMediaForPost(this);
                File dirMediaForPost = new File(dirMediaForPostPath);
                if(!dirMediaForPost.exists())dirMediaForPost.mkdirs();
                String nomeFile = new File(selectedImagePath).getName();
                String destinationPath=dirMediaForPost.getAbsolutePath()+File.separator+nomeFile;
                // The copy keeps the original timestamped name, so the duplicate-path check in
                // addMediaForPublication ignores a second result for the same file.
                MyStaticUtilities.copyFile(selectedImagePath,destinationPath);
                // The media type comes back from the intent extra as it was put in
                // dispatchTakePictureIntent or dispatchRecordMovieIntent.
                addMediaForPublication(destinationPath,(String)cameraIntent.getSerializableExtra(MEDIA_TYPE_FOR_CAMERA_INTENT));
            }else{
                // Cancel and failure results are only logged; the placeholder file was already
                // deleted when the path was chosen.
                System.out.println("resultCode = "+resultCode);
            }
        }else if(requestCode == REQUEST_CODE_FOR_PREVIEW_VIDEO_ACTIVITY){
            System.out.println("resultCode = "+resultCode);
            if(resultCode == RESULT_OK) {
                // VideoPreviewActivity returns the path to drop, and every list entry with a
                // matching path, compared ignoring case, is removed through the adapter.
                String videoFilePathToDelete = data.getStringExtra(VideoPreviewActivity.VIDEO_FILE_PATH_TO_DELETE);
                for(int i=0;i<listaMediaForPublication.size();i++){
                    MediaForPublication mediaForPublication=listaMediaForPublication.get(i);
                    if(mediaForPublication.getMediaPath().equalsIgnoreCase(videoFilePathToDelete)) {
                        gridViewForMediasAdapter.mediaRemoved(mediaForPublication);
                    }
                }
            }
        }
    }

    /**
     * Adds a media copy to the list unless its path is already there (compared ignoring case). A
     * PNG thumbnail is built and cached under the cache directory. Video thumbnails get ".png"
     * appended, so "clip.mp4" becomes "clip.mp4.png", while image thumbnails keep the copy's file
     * name. If writing the thumbnail fails, the entry is still added with a null preview path.
     */
    private void addMediaForPublication(String selectedImagePath, String mediaType) {

        for(int i=0;listaMediaForPublication!=null && i<listaMediaForPublication.size();i++) {
            if(listaMediaForPublication.get(i).getMediaPath().equalsIgnoreCase(selectedImagePath))
                return;
        }

        File dirMediaCache=getCacheDir();
        // The app cache directory normally exists already; mkdirs here only covers the case where
        // it does not.
        if(!dirMediaCache.exists())dirMediaCache.mkdirs();
        String nomeFileCache = new File(selectedImagePath).getName();
        String cacheMediaPath = dirMediaCache.getAbsolutePath()+File.separator+nomeFileCache;
        Bitmap bitmap = getPreviewForSingleCellMedia(selectedImagePath,mediaType);
        if(mediaType.equals(CameraMediaType.VIDEO)){cacheMediaPath=cacheMediaPath+".png";}
        if(bitmap!=null && cacheMediaPath!=null){
            // try-with-resources closes the stream even when compress throws. The quality value 90
            // has no effect for PNG, which is lossless.
            try (FileOutputStream out = new FileOutputStream(cacheMediaPath)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            }catch (Throwable throwable){
                throwable.printStackTrace();
                cacheMediaPath=null;
            }
        }

        // The entry keeps the copy path, the cached preview path, the in-memory thumbnail and the
        // type. Preview and export read them later.
        MediaForPublication mediaForPublication = new MediaForPublication(selectedImagePath,cacheMediaPath,bitmap,mediaType);
        listaMediaForPublication.add(mediaForPublication);
        refreshListaMedia();


    }

    /**
     * Public and safe to call from the worker thread in mediaFilesChoosen, because invalidateViews
     * is posted to the UI thread.
     */
    public void refreshListaMedia(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                containerForMedias.invalidateViews();
            }
        });
    }

    /**
     * Video thumbnails come from ThumbnailUtils at MINI_KIND size. Images are scaled to fit the
     * grid cell's maximum width and height from the dimension resources. Any other type logs a
     * stack trace and returns null, and the entry is then added without a thumbnail.
     */
    private Bitmap getPreviewForSingleCellMedia(String mediaPath, String mediaType){
        Bitmap bmp=null;
        if(mediaType.equalsIgnoreCase(CameraMediaType.VIDEO)) {
            int kind = MediaStore.Images.Thumbnails.MINI_KIND;
            bmp = ThumbnailUtils.createVideoThumbnail(mediaPath, kind);
        }else if(mediaType.equalsIgnoreCase(CameraMediaType.IMAGE)){
            int maxWidth=(int)getResources().getDimension(R.dimen.cell_for_media_for_publication_max_width);
            int maxHeight=(int)getResources().getDimension(R.dimen.cell_for_media_for_publication_max_height);

            bmp=MyStaticUtilities.resizeImage(mediaPath, maxWidth,maxHeight );
        }else{
            new RuntimeException("MediaType inatteso:"+mediaType).printStackTrace();
        }

        return bmp;
    }

    /**
     * Resumes the action that asked for the permission, checking only the first result because
     * each request asks for one permission. A denial returns without retrying or showing any
     * message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_READ_EXTERNAL_STORAGE_FOR_FILE_CHOOSER: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    chooseMediaFiles();
                return;
            }
            case PERMISSION_REQUEST_TAKE_PICTURE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    dispatchTakePictureIntent();
                return;
            }
            case PERMISSION_REQUEST_RECORD_MOVIE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    dispatchRecordMovieIntent();
                return;
            }
            // The storage request codes resume the same capture methods, which then move on to the
            // next missing permission in their chain.
            case PERMISSION_REQUEST_READ_OR_WRITE_EXTERNAL_STORAGE_FOR_TAKE_PICTURE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    dispatchTakePictureIntent();
                return;
            }
            case PERMISSION_REQUEST_READ_OR_WRITE_EXTERNAL_STORAGE_FOR_RECORD_MOVIE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    dispatchRecordMovieIntent();
                return;
            }
            // Both export storage codes re-enter the publish flow from the start, which re-checks
            // every gate before exporting.
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_EXPORT_RESIZE_MOVIE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    btnPubblicaPostPressed(null);
                return;
            }
            case PERMISSION_REQUEST_READ_EXTERNAL_STORAGE_FOR_EXPORT_RESIZE_MOVIE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    btnPubblicaPostPressed(null);
                return;
            }
        }
    }
}
