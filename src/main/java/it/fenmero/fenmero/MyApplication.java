/*
 * Holds app-wide state: a lazily opened private SQLite database used as a key/value store, where
 * each key gets its own one-row table, plus a table of the day's events that is also cached in
 * memory. The photographer subscription id is read from that store, or else from a config.js file
 * and then saved back. That id drives the Firebase topic subscriptions and a background POST that
 * registers the push token with the server. A successful POST stores the token, so the same token
 * is not sent again. A timer marks the app as backgrounded after 30 seconds of pause, and the
 * current activity is kept for other code to read.
 */
package it.fenmero.fenmero;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

import it.fenmero.fenmero.helpers.InfoUtenteBasic;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Extends MultiDexApplication, so the single instance lives for the whole process and all state
 * below is shared by every activity that reaches it.
 */
public class MyApplication extends MultiDexApplication{

    /**
     * Column added to the events table with ALTER TABLE when it is missing; readers check for it
     * before selecting it.
     */
    public final static String FIELD_NAME_EVENTO_FOR_LIVE = "EV_FORLIVE";

    /**
     * Opened lazily and reopened when found closed, so callers should go through getLocalAppDB
     * instead of reading this field.
     */
    SQLiteDatabase localAppDB;
    /**
     * Once non-null this cache is returned as is, and the events table is not read again until
     * addListaEventiToLocalAppDB replaces it.
     */
    private ArrayList<EventoDelGiorno> listaEventiDelGiorno;

    private Activity mCurrentActivity = null;

    private Timer inPauseTimer;
    private TimerTask inPauseTimerTask;
    /**
     * Set to true only by the timer task and reset to false only by stopInPauseTimer.
     */
    public boolean wasInBackground;
    /**
     * 30000 ms, so a pause of 30 seconds or longer counts as going to the background.
     */
    private static long MAX_ACTIVITY_TRANSITION_TIME_MS = 30000;

    /**
     * If stopInPauseTimer is not called within MAX_ACTIVITY_TRANSITION_TIME_MS, the task runs on
     * the Timer's own thread and sets wasInBackground.
     */
    public void startInPauseTimer(){
        inPauseTimer = new Timer();
        inPauseTimerTask = new TimerTask() {
            @Override
            public void run() {
                wasInBackground = true;
            }
        };

        inPauseTimer.schedule(inPauseTimerTask,
                MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    /**
     * The flag is cleared before cancelling. The null checks cover a stop with no earlier start,
     * and a cancelled Timer cannot be reused, which is why startInPauseTimer builds a new one.
     */
    public void stopInPauseTimer(){
        wasInBackground = false;
        if (inPauseTimerTask != null){
            inPauseTimerTask.cancel();
        }
        if (inPauseTimer != null){
            inPauseTimer.cancel();
        }
    }

    public boolean operationInProgress = false;

    /**
     * Any negative value means not yet resolved, and the getter then looks the id up again.
     */
    private int idSottoscrizioneFotografo = -1;

    /**
     * Looks first in the local DB, then in content/config.js, and caches the first positive value
     * found. A stored non-numeric value makes parseInt throw, which is caught, so the lookup falls
     * through to config.js.
     */
    public int getIdSottoscrizioneFotografo() {
        if (idSottoscrizioneFotografo < 0) {
            try {
                //Cerco l'idSottoscrizione del fotografo nel DB
                String idSottoscrizioneFotografoString = getSimpleValueFromLocalAppDB("idSottoscrizione");

                if (idSottoscrizioneFotografoString != null){
                    System.out.println("########################################################################");
                    System.out.println("*************Recupero idSottoscrizione " + idSottoscrizioneFotografoString + " rileggendo dal DB **************");
                    System.out.println("########################################################################");
                    int idSottoscrizioneFotografo_nuovo = Integer.parseInt(idSottoscrizioneFotografoString);
                    // Zero or negative stored values are ignored, so the config.js path is tried
                    // next.
                    if (idSottoscrizioneFotografo_nuovo > 0) {
                        idSottoscrizioneFotografo = idSottoscrizioneFotografo_nuovo;
                        return idSottoscrizioneFotografo;
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }

            try{
                //Se non lo trovo nel DB, cerco di recuperarlo da content/config.js

                String dirHomeHtml = MainActivity.getDirHomeHtml(this);

                // The content folder is a sibling of the home HTML folder, e.g. dirHomeHtml
                // /a/b/home gives /a/b/content.
                String dirContenuti = new File(dirHomeHtml).getParentFile().getAbsolutePath() + File.separator + "content";

                String pathDbContent = MainActivity.getPathPerJsConfigDB(dirContenuti);

                // config.js is expected in the same folder as the path returned by
                // getPathPerJsConfigDB.
                String pathConfigJs = new File(pathDbContent).getParentFile().getAbsolutePath() + File.separator + "config.js";

                if (new File(pathConfigJs).exists()){
                    String configJsFileStringa = MyStaticUtilities.getStringFromFile(pathConfigJs);
                    //"ID_SOTTOSCRIZIONE_FENMERO":11 oppure "ID_SOTTOSCRIZIONE_FENMERO":"11"

                    int iS = configJsFileStringa.indexOf("\"ID_SOTTOSCRIZIONE_FENMERO\":");
                    if (iS >= 0){
                        // 28 is the length of the quoted key plus its colon, so iS now points at
                        // the first character of the value.
                        iS+=28;
                        // The value must be followed by a comma, e.g.
                        // "ID_SOTTOSCRIZIONE_FENMERO":"11", yields "11", then 11 once the quotes
                        // are stripped. With no comma after it, iE is -1 and nothing is parsed.
                        int iE = configJsFileStringa.indexOf(",", iS);
                        if (iE > 0){
                            int idSottoscrizioneFotografo_nuovo = Integer.parseInt(configJsFileStringa.substring(iS, iE).replace("\"", "").trim());
                            if (idSottoscrizioneFotografo_nuovo > 0) {
                                System.out.println("########################################################################");
                                System.out.println("*************Recupero idSottoscrizione " + idSottoscrizioneFotografo_nuovo + " da content/config.js**************");
                                System.out.println("########################################################################");
                                idSottoscrizioneFotografo = idSottoscrizioneFotografo_nuovo;

                                // Saving the id lets the next lookup succeed in the DB branch
                                // without reading config.js.
                                addSimpleValueToLocalAppDB("idSottoscrizione", ""+idSottoscrizioneFotografo);
                            }
                        }
                    }

                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        // Stays -1 when neither source gives a positive id, so the next call searches again.
        return idSottoscrizioneFotografo;
    }

    public void setIdSottoscrizioneFotografo(int idSottoscrizioneFotografo) {
        this.idSottoscrizioneFotografo = idSottoscrizioneFotografo;
    }

    /**
     * Null means not yet read from the DB. After the first read, the cached value is used until
     * setIsAdmin changes it.
     */
    private Boolean isAdmin = null;
    /**
     * Only a stored "true", in any letter case, gives true. A missing table or any other value
     * caches false.
     */
    public boolean isAdmin(){
        if (isAdmin == null){
            String isAdminT = getSimpleValueFromLocalAppDB("isAdmin");
            isAdmin = false;
            if (isAdminT != null && isAdminT.equalsIgnoreCase("true")){
                isAdmin = true;
            }
        }
        return isAdmin;
    }

    /**
     * Passing null makes the next isAdmin call read the DB again.
     */
    public void setIsAdmin(Boolean admin) {
        isAdmin = admin;
    }

    /**
     * The database is private to the app (MODE_PRIVATE), and its name is shared with
     * WebAppInterface.
     */
    public SQLiteDatabase createLocalAppDB(){
        if (localAppDB == null || !localAppDB.isOpen()) {
            localAppDB = openOrCreateDatabase(WebAppInterface.LOCAL_APP_DATABASE_NAME, Context.MODE_PRIVATE, null);
        }

        return localAppDB;
    }

    public SQLiteDatabase getLocalAppDB(){
        if (localAppDB == null || !localAppDB.isOpen()){
            localAppDB = createLocalAppDB();
        }
        return localAppDB;
    }

    /**
     * Each key becomes a table with one TEXT column of the same name. Deleting before inserting
     * keeps at most one row, so a second write replaces the first. The value is normalized by
     * MyStaticUtilities before it is quoted into the SQL, and errors are only printed.
     */
    public void addSimpleValueToLocalAppDB(String nomeCampo, String valore){
        try {
            SQLiteDatabase appDatabase = getLocalAppDB();

            String campoVar_norm = MyStaticUtilities.normalizzaStringaPerInserimentoInDB(valore);

            String createTable = "CREATE TABLE IF NOT EXISTS " + nomeCampo + "(" + nomeCampo + " TEXT)";
            appDatabase.execSQL(createTable);
            appDatabase.execSQL("DELETE FROM " + nomeCampo);//La cancello quindi se c'è
            appDatabase.execSQL("INSERT INTO " + nomeCampo + " (" + nomeCampo + ") VALUES (\"" + campoVar_norm + "\")");//La ricreo quindi
        }catch (Throwable t){
            t.printStackTrace();
        }
    }

    /**
     * Returns null when the table is missing, has no rows, or the query fails. Querying
     * sqlite_master first avoids selecting from a table that does not exist. Only the first row is
     * read.
     */
    public String getSimpleValueFromLocalAppDB(String nomeCampo){
        String valore = null;

        try {
            SQLiteDatabase appDatabase = getLocalAppDB();

            String queryString = "SELECT name FROM sqlite_master WHERE type='table' AND name='" + nomeCampo + "'";
            Cursor cTabella = appDatabase.rawQuery(queryString, null);
            if (cTabella != null && cTabella.getCount() > 0) {
                //c'è già la tabella

                String queryString2 = "SELECT " + nomeCampo + " FROM " + nomeCampo;
                Cursor cValore = appDatabase.rawQuery(queryString2, null);

                if (cValore != null && cValore.getCount() > 0) {
                    cValore.moveToFirst();

                    valore =  cValore.getString(0);
                }
                if (cValore!=null) {
                    cValore.close();
                }
            }
            if (cTabella!=null){
                cTabella.close();
            }
        } catch (Throwable t){
            t.printStackTrace();
        }
        return valore;
    }

    private static final String EVENTI_DEL_GIORNO_TABLE_NAME = "eventiDelGiorno";
    /**
     * Replaces both the cache and the whole events table. SCARICATO is "true" only when a
     * directory named EV_ followed by the event id exists under currentSDCard.
     */
    public void addListaEventiToLocalAppDB(ArrayList<EventoDelGiorno> listaEventi, File currentSDCard){

        try {
            // With a null list the cache becomes null and the table is emptied, so the next
            // getListaEventiFromLocalAppDB rebuilds an empty list from the DB.
            listaEventiDelGiorno = listaEventi;
            SQLiteDatabase appDatabase = getLocalAppDB();

            String createTable = "CREATE TABLE IF NOT EXISTS " + EVENTI_DEL_GIORNO_TABLE_NAME + "(ID TEXT,CODICE TEXT,DATA TEXT,DURATA_IN_GIORNI TEXT,PRONTO_PER_DOWNLOAD TEXT,SCARICATO TEXT)";
            appDatabase.execSQL(createTable);

            // CREATE TABLE IF NOT EXISTS leaves an older table without the live column, so the
            // column is added here. A failed ALTER is caught on its own, so the rewrite still goes
            // ahead.
            if (!isColumnInTable(FIELD_NAME_EVENTO_FOR_LIVE, EVENTI_DEL_GIORNO_TABLE_NAME, appDatabase)){
                try {
                    appDatabase.execSQL("ALTER TABLE " + EVENTI_DEL_GIORNO_TABLE_NAME + " ADD COLUMN " + FIELD_NAME_EVENTO_FOR_LIVE + " TEXT");
                } catch (Throwable t){
                    t.printStackTrace();
                }
            }

            // Removes all rows so that the table holds only the list passed in.
            appDatabase.execSQL("DELETE FROM " + EVENTI_DEL_GIORNO_TABLE_NAME);//La cancello quindi se c'è

            for (int i=0; listaEventi != null && i<listaEventi.size(); i++) {
                EventoDelGiorno evento = listaEventi.get(i);

                String id = evento.getIdEventoFromDB();
                String codice = evento.getCodice();
                // Only the code is normalized. All values are still passed as bound arguments in
                // the INSERT.
                codice = MyStaticUtilities.normalizzaStringaPerInserimentoInDB(codice);

                String data = evento.getDate();
                String durataInGiorni = evento.getDurataInGiorni();
                String prontoPerIlDownload = evento.getProntoPerIlDownload();

                //Recupero se già è stato scaricato o meno
                String idE = "EV_" + id;
                File evDir = new File(currentSDCard, idE);

                String scaricato = "false";

                if (evDir.exists() && evDir.isDirectory()){
                    scaricato = "true";
                }

                //recupero se sarà usato per lo streaming dal vivo o no
                String forLive = evento.getForLive();
                // A missing or empty live flag is stored as "false", never as null.
                if (forLive == null || forLive.isEmpty()){
                    forLive = "false";
                }

                // String.valueOf turns a null field into the text "null", which is what later
                // reads will get back.
                appDatabase.execSQL("INSERT INTO " + EVENTI_DEL_GIORNO_TABLE_NAME
                        + " (ID,CODICE,DATA,DURATA_IN_GIORNI,PRONTO_PER_DOWNLOAD,SCARICATO,"+FIELD_NAME_EVENTO_FOR_LIVE+")"
                        + " VALUES (?,?,?,?,?,?,?)",
                        new Object[]{String.valueOf(id), String.valueOf(codice), String.valueOf(data), String.valueOf(durataInGiorni), String.valueOf(prontoPerIlDownload), scaricato, forLive});//La ricreo quindi
            }
        }catch (Throwable t){
            t.printStackTrace();
        }
    }

    private boolean isColumnInTable(String campo, String nomeTabella, SQLiteDatabase appDatabase) {
        boolean toReturn = false;
        try {
            String queryString = "PRAGMA table_info("+nomeTabella+")";
            Cursor cursor = appDatabase.rawQuery(queryString, null);

            if (cursor != null && cursor.getCount() > 0) {
                String colName;
                cursor.moveToFirst();

                do {
                    colName = cursor.getString(1);
                    if (colName != null && colName.equalsIgnoreCase(campo)){
                        toReturn = true;
                        break;
                    }
                } while (cursor.moveToNext());

                cursor.close();
            }
        } catch (Throwable t){
            t.printStackTrace();
        }
        return toReturn;
    }

    /**
     * Builds the cache on first use and returns an empty list, not null, when the table is missing
     * or reading fails.
     */
    public ArrayList<EventoDelGiorno> getListaEventiFromLocalAppDB(){
        if (listaEventiDelGiorno != null){
            return listaEventiDelGiorno;
        }

        listaEventiDelGiorno = new ArrayList<EventoDelGiorno>();

        try {
            SQLiteDatabase appDatabase = getLocalAppDB();

            String queryString = "SELECT name FROM sqlite_master WHERE type='table' AND name='" + EVENTI_DEL_GIORNO_TABLE_NAME + "'";
            Cursor cEventiDelGiorno = appDatabase.rawQuery(queryString, null);
            if (cEventiDelGiorno != null && cEventiDelGiorno.getCount() > 0) {
                //c'è già la tabella

                boolean aggiungiEForLive = false;
                // Older databases may lack the live column, so it is selected only when present.
                if (isColumnInTable(FIELD_NAME_EVENTO_FOR_LIVE, EVENTI_DEL_GIORNO_TABLE_NAME, appDatabase)){
                    aggiungiEForLive = true;
                }

                String selectStatement = "ID,CODICE,DATA,DURATA_IN_GIORNI,PRONTO_PER_DOWNLOAD,SCARICATO";
                if (aggiungiEForLive){
                    selectStatement += "," + FIELD_NAME_EVENTO_FOR_LIVE;
                }

                String queryString2 = "SELECT " + selectStatement + " FROM " + EVENTI_DEL_GIORNO_TABLE_NAME;
                Cursor cEventiDelGiorno2 = appDatabase.rawQuery(queryString2, null);

                if (cEventiDelGiorno2 != null && cEventiDelGiorno2.getCount() > 0) {
                    String id, descrizione, data, durataInGiorni, prontoPerIlDownload, scaricato;
                    cEventiDelGiorno2.moveToFirst();

                    do{
                        id =  cEventiDelGiorno2.getString(0);
                        descrizione = cEventiDelGiorno2.getString(1);
                        data =  cEventiDelGiorno2.getString(2);
                        durataInGiorni = cEventiDelGiorno2.getString(3);
                        prontoPerIlDownload = cEventiDelGiorno2.getString(4);
                        scaricato =  cEventiDelGiorno2.getString(5);

                        // Rows from a table without the live column default to "false".
                        String forLive = "false";
                        if (aggiungiEForLive){
                            forLive =  cEventiDelGiorno2.getString(6);
                        }

                        // The constructor takes id, date, code, ready flag, duration, downloaded
                        // flag and live flag, which is not the SELECT column order. Keep the two
                        // in step.
                        EventoDelGiorno evento = new EventoDelGiorno(id,data,descrizione,prontoPerIlDownload,durataInGiorni,scaricato, forLive);

                        listaEventiDelGiorno.add(evento);
                    } while (cEventiDelGiorno2.moveToNext());

                }
                if (cEventiDelGiorno2 != null) {
                    cEventiDelGiorno2.close();
                }

            }
            if (cEventiDelGiorno!=null){
                cEventiDelGiorno.close();
            }
        } catch (Throwable t){
            t.printStackTrace();
        }

        return listaEventiDelGiorno;
    }

    /**
     * Held only in memory, so subscriptions are attempted again on every process start.
     */
    boolean subscribedToTopics = false;
    /**
     * Does nothing until the subscription id is resolved (not -1) and a token is given. It
     * subscribes to topics first, then sends the token only if it differs from
     * lastRegisteredTokenId or none is stored.
     */
    public void sendTokenToServerAndSubscribeToTopicsIfNeeded(Context context, String tokenID){
        int idSottoscrizioneFotografo = getIdSottoscrizioneFotografo();
        if (idSottoscrizioneFotografo >= 0 && tokenID != null) {
            subscribeToTopicsIfNeeded(context);

            //Mando il token al server una volta e una solo volta...
            //Controllo il valore salvato sul DB e mando il token solo se è cambiato
            boolean mustSendTokenIdToServer = true;
            String oldTokenId = getSimpleValueFromLocalAppDB("lastRegisteredTokenId");
            if (oldTokenId != null) {
                if (oldTokenId.equals(tokenID)){
                    mustSendTokenIdToServer = false;
                }
            }

            if (mustSendTokenIdToServer) {
                // Runs in the background. The token is saved only after a successful reply, so a
                // failed send is retried on a later call.
                new SendTokenToServerTask(context,tokenID,idSottoscrizioneFotografo,this).execute("");
            }
        }
    }

    /**
     * Needs a stored lastTokenId, a key separate from lastRegisteredTokenId, and an id greater
     * than zero. The flag is set only when every subscribe call returns without throwing.
     */
    public void subscribeToTopicsIfNeeded(Context context){
        if (subscribedToTopics == false) {
            String lastTokenId = getSimpleValueFromLocalAppDB("lastTokenId");

            int idSottoscrizioneFotografo = getIdSottoscrizioneFotografo();

            if (lastTokenId != null && idSottoscrizioneFotografo > 0) {

                try {
                    FirebaseMessaging.getInstance().subscribeToTopic("/topics/fenmero_" + idSottoscrizioneFotografo);
                    FirebaseMessaging.getInstance().subscribeToTopic("/topics/fenmero_" + "ALL_USERS" + idSottoscrizioneFotografo);

                    // The admin topic is added only when isAdmin reports true at the time of
                    // subscribing.
                    if (isAdmin()) {
                        FirebaseMessaging.getInstance().subscribeToTopic("/topics/fenmero_" + "ALL_ADMIN" + idSottoscrizioneFotografo);
                    }
                    System.out.println("######## subscribed to Topics for idSottoscrizione " + this.idSottoscrizioneFotografo);

                    subscribedToTopics = true;
                } catch (Throwable t) {
                    Log.d("Subscription error", t.getMessage());
                    System.out.println("ERROR for registrationToken : " + lastTokenId);
                    t.printStackTrace();
                }
            }
        }
    }

    /**
     * The execute parameters are ignored. All inputs come from the constructor.
     */
    private class SendTokenToServerTask extends AsyncTask<String, Integer, String> {

        String tokenID;
        int idSottoscrizioneFotografo;
        Context context;
        MyApplication myApplication;

        public SendTokenToServerTask(Context context, String tokenID, int idSottoscrizioneFotografo, MyApplication myApplication){
            this.tokenID = tokenID;
            this.idSottoscrizioneFotografo = idSottoscrizioneFotografo;
            this.context = context;
            this.myApplication = myApplication;
        }

        @Override
        protected String doInBackground(String... params) {
            // A return of 0 is the only success code from sendTokenToServer.
            int retVal = sendTokenToServer(context,tokenID,idSottoscrizioneFotografo,myApplication);
            if (retVal == 0){
                myApplication.addSimpleValueToLocalAppDB("lastRegisteredTokenId", tokenID);
            }
            return "";
        }
    }

    /**
     * Builds an XML-like body from the stored user values and POSTs it. Returns 0 only for HTTP
     * 200 with a body starting with "OK", and -1 for every other outcome, including exceptions.
     * Only name, surname, email and phone are escaped with TextUtils.htmlEncode.
     */
    private static int sendTokenToServer(Context context, String tokenID, int idSottoscrizioneFotografo, MyApplication myApplication){
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;

        try {
            //==================================
            //RECUPERO I VALORI DA INVIARE
            //==================================
            String nomeUtente = myApplication.getSimpleValueFromLocalAppDB("nomeUtente");
            String cognomeUtente = myApplication.getSimpleValueFromLocalAppDB("cognomeUtente");
            String email = myApplication.getSimpleValueFromLocalAppDB("emailUtente");
            String telefono = myApplication.getSimpleValueFromLocalAppDB("telefonoUtente");
            String UID = myApplication.getSimpleValueFromLocalAppDB("UID");
            String idEvento = myApplication.getSimpleValueFromLocalAppDB("idEvento");

            String isAdmin = myApplication.getSimpleValueFromLocalAppDB("isAdmin");
            // The stored flag is read directly rather than through the cached isAdmin.
            int isAdminUtente = 0;
            if (isAdmin != null && isAdmin.equalsIgnoreCase("true")){
                isAdminUtente = 1;
            }

            String strToPost = "";

            //DATI RELATIVI AL TOKEN
            strToPost += "<AndroidTokenID>" + tokenID + "</AndroidTokenID>";
            strToPost += "<idSubscription>" + idSottoscrizioneFotografo + "</idSubscription>";

            //dati relativi all'utente
            if (UID != null && UID.length() > 0){
                strToPost += "<UID>" + UID + "</UID>";
            }

            //dati relativi all'utente
            if (nomeUtente != null && nomeUtente.length() > 0){
                strToPost += "<nomeUtente>" + TextUtils.htmlEncode(nomeUtente) + "</nomeUtente>";
            }
            if (cognomeUtente != null && cognomeUtente.length() > 0){
                strToPost += "<cognomeUtente>" + TextUtils.htmlEncode(cognomeUtente) + "</cognomeUtente>";
            }
            if (email != null && email.length() > 0){
                strToPost += "<email>" + TextUtils.htmlEncode(email) + "</email>";
            }
            if (telefono != null && telefono.length() > 0){
                strToPost += "<telefono>" + TextUtils.htmlEncode(telefono) + "</telefono>";
            }
            if (isAdminUtente == 1){
                strToPost += "<isAdmin>T</isAdmin>";
            }

            //dati relativi all'evento
            if (idEvento != null){
                try {
                    // The event id is sent only when it parses to a positive integer. Any parse
                    // error is swallowed, so the field is simply left out.
                    if (idEvento.length() > 0 && Integer.parseInt(idEvento) > 0) {
                        strToPost += "<idEvento>" + idEvento + "</idEvento>";
                    }
                }catch (Throwable t){
                }
            }

            // E.g. token abc and id 11 with no user data give
            // <data><AndroidTokenID>abc</AndroidTokenID><idSubscription>11</idSubscription></data>.
            strToPost = "<data>" + strToPost + "</data>";

            URL registraTokenUrl = new URL("https://www.app-backend.example/mobile/registerToken.php");
            urlConnection = (HttpURLConnection) registraTokenUrl.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);

            // The body is sent as UTF-8 bytes and written before the response code is requested.
            byte[] bytes = strToPost.getBytes("UTF-8");
            OutputStream postStream = urlConnection.getOutputStream();
            postStream.write(bytes);
            postStream.close();

            // getOutputStream has already opened the connection, so this call adds nothing
            // further.
            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();

            // Any status other than 200 fails without reading the body.
            if (responseCode != HttpURLConnection.HTTP_OK){
                return -1;
            }

            //==============================
            //consumo la risposta ricevuta
            //==============================
            StringBuilder buffer = new StringBuilder();

            reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            String line;
            // readLine drops line endings, so "\n" is added back before the prefix check.
            while ((line = reader.readLine()) != null) {
                buffer.append(line + "\n");
            }
            String retStr = buffer.toString();
            System.out.println("********** sendTokenToServer -> response is " + retStr);

            boolean okGot = false;
            // Only the start of the reply is checked, so anything after "OK" is ignored.
            if (retStr != null && retStr.startsWith("OK")){
                //tutto O.k
                okGot = true;
            }

            if (okGot == true){
                return 0;
            } else {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {}
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

    }

    /**
     * The names are null when not stored, and they are passed on unchanged.
     */
    public InfoUtenteBasic getInfoUtenteBasicFromDB() {
        String nomeUtente = getSimpleValueFromLocalAppDB("nomeUtente");
        String cognomeUtente = getSimpleValueFromLocalAppDB("cognomeUtente");

        InfoUtenteBasic infoUserBasic = new InfoUtenteBasic(nomeUtente,cognomeUtente);

        return infoUserBasic;
    }

    /**
     * Returns "0.0" when the package info lookup fails.
     */
    public String getVersioneApp() {
        String versionName = "0.0";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }catch (Throwable t){
            t.printStackTrace();
        }

        return versionName;
    }

    /**
     * May be null until setCurrentActivity is called.
     */
    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity mCurrentActivity) {
        this.mCurrentActivity = mCurrentActivity;
    }
}
