/*
 * Collects the user's name, surname, email, phone, an optional event date and an access code,
 * stores the non-empty values locally through MyApplication, and checks the code with a server.
 * The code can be typed or scanned. btnReadQrCodeClicked stages the typed fields in the "prefs"
 * SharedPreferences under TMP_ keys and opens QrReaderActivity, which starts UserInfoActivity with
 * the code as an extra. onPostCreate then restores the staged fields, falling back to the stored
 * values, and fills the code field. btnOkClicked validates and saves the fields. CheckCodiceTask
 * then calls checkCodiceIdentificativoSottoscrizioneOnServer off the main thread and, on a valid
 * reply, saves subscription and event data and opens DownloadActivity.
 */
package it.fenmero.fenmero;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class UserInfoActivity extends AppCompatActivity {

    /**
     * Two-digit year: when parsing, SimpleDateFormat places yy in a century window around the
     * current time to recover the full year.
     */
    private final String myFormat = "dd-MM-yy";
    /**
     * Used both to show the picked date and to parse it back in btnOkClicked, so what the picker
     * writes is read with the same pattern.
     */
    private SimpleDateFormat dateFormatForUser = new SimpleDateFormat(myFormat);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
    }

    @Override
    protected void onPostCreate(Bundle onSavedState) {
        super.onPostCreate(onSavedState);

        // One Calendar is shared by the picker listener and the dialog, so reopening the picker
        // starts at the last chosen date, or at today the first time.
        final Calendar myCalendar = Calendar.getInstance();

        EditText edittext = (EditText)findViewById(R.id.txtDataEvento);

        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // monthOfYear is zero-based, like Calendar.MONTH, so it is stored unchanged.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateTxtDataEvento(myCalendar);
            }

        };

        edittext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new DatePickerDialog(UserInfoActivity.this, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        TextView txtCognome = (TextView)findViewById(R.id.txtCognome);
        TextView txtNome = (TextView)findViewById(R.id.txtNome);
        TextView txtEmail = (TextView)findViewById(R.id.txtEmail);
        TextView txtTelefono = (TextView)findViewById(R.id.txtPhone);
        TextView txtCodiceAccesso = (TextView)findViewById(R.id.txtCodiceAccesso);

        // first, get saved field values from preferences:
        SharedPreferences prefs = this.getSharedPreferences("prefs",MODE_PRIVATE);
        // Each staged TMP_ key is removed as it is read, and the removals are committed together.
        // The staged values are therefore used once, and a later visit reads the locally stored
        // values instead.
        SharedPreferences.Editor editor = prefs.edit();

        MyApplication mainApp = (MyApplication)this.getApplication();
        String nomeUtente = prefs.getString("TMP_nomeUtente", null);
        editor.remove("TMP_nomeUtente");
        // A missing or empty staged value falls back to the value saved in the local app DB by
        // btnOkClicked.
        if(nomeUtente == null || nomeUtente.isEmpty()) nomeUtente = mainApp.getSimpleValueFromLocalAppDB("nomeUtente");

        String cognomeUtente = prefs.getString("TMP_cognomeUtente", null);
        editor.remove("TMP_cognomeUtente");
        if(cognomeUtente == null || cognomeUtente.isEmpty()) cognomeUtente = mainApp.getSimpleValueFromLocalAppDB("cognomeUtente");

        String emailUtente = prefs.getString("TMP_emailUtente", null);
        editor.remove("TMP_emailUtente");
        if(emailUtente == null || emailUtente.isEmpty()) emailUtente = mainApp.getSimpleValueFromLocalAppDB("emailUtente");

        String telefonoUtente = prefs.getString("TMP_telefonoUtente", null);
        editor.remove("TMP_telefonoUtente");
        if(telefonoUtente == null || telefonoUtente.isEmpty()) telefonoUtente = mainApp.getSimpleValueFromLocalAppDB("telefonoUtente");

        // commit writes synchronously, so the removals are stored before the fields are filled.
        editor.commit();

        // Only non-empty values are written, so an empty source leaves the field as the layout
        // defines it.
        if(nomeUtente != null && !nomeUtente.isEmpty()) txtNome.setText(nomeUtente);
        if(cognomeUtente != null && !cognomeUtente.isEmpty()) txtCognome.setText(cognomeUtente);
        if(emailUtente != null && !emailUtente.isEmpty()) txtEmail.setText(emailUtente);
        if(telefonoUtente != null && !telefonoUtente.isEmpty()) txtTelefono.setText(telefonoUtente);

        Intent intent = this.getIntent();
        String codiceAccesso = null;
        if(intent != null) {
            // The extra is present when QrReaderActivity started this screen after a scan; it is
            // removed once read.
            codiceAccesso = intent.getStringExtra("codeFromQrReader");
            if(codiceAccesso != null) intent.removeExtra("codeFromQrReader");
        }

        if(codiceAccesso!=null && !codiceAccesso.isEmpty()) txtCodiceAccesso.setText(codiceAccesso);
    }

    private void updateTxtDataEvento(Calendar myCalendar) {
        TextView txtDataEvento = (TextView) findViewById(R.id.txtDataEvento);
        // Each part takes two digits, the same pattern btnOkClicked parses.
        txtDataEvento.setText(dateFormatForUser.format(myCalendar.getTime()));
    }


    /**
     * The scanner reports the code by starting UserInfoActivity with an extra, so the typed fields
     * are staged here for onPostCreate of that started screen. Only non-empty fields are written,
     * and commit completes before QrReaderActivity starts.
     */
    public void btnReadQrCodeClicked(View view) {

        SharedPreferences prefs = this.getSharedPreferences("prefs",MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();


        TextView txtCognome = (TextView)findViewById(R.id.txtCognome);
        TextView txtNome = (TextView)findViewById(R.id.txtNome);
        TextView txtEmail = (TextView)findViewById(R.id.txtEmail);
        TextView txtTelefono = (TextView)findViewById(R.id.txtPhone);

        CharSequence email = txtEmail.getText();
        if(email != null) {
            String emails = email.toString();
            if(emails.length() > 0) editor.putString("TMP_emailUtente", emails);
        }

        CharSequence cognomeU = txtCognome.getText();
        if(cognomeU != null) {
            String cu = cognomeU.toString();
            if(cu.length() > 0) editor.putString("TMP_cognomeUtente", cu);
        }

        CharSequence nomeU = txtNome.getText();
        if(nomeU != null) {
            String nu = nomeU.toString();
            if(nu.length() > 0) editor.putString("TMP_nomeUtente", nu);
        }

        CharSequence telefonoU = txtTelefono.getText();
        if(telefonoU != null) {
            String tu = telefonoU.toString();
            if(tu.length() > 0) editor.putString("TMP_telefonoUtente", tu);
        }
        editor.commit();

        Intent intent = new Intent(
                UserInfoActivity.this,
                QrReaderActivity.class);
        startActivity(intent);

    }

    /**
     * Steps run in order: hide the keyboard, validate and save the email, save the other fields,
     * convert the event date, then require an access code before contacting the server. An invalid
     * email stops the submit before any field is saved. The name, surname and phone are saved even
     * when the code check below ends the submit.
     */
    public void btnOkClicked(View view) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus can return null when no view has focus; the resulting exception is
            // swallowed by the catch, as is any other failure to hide the keyboard.
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Throwable throwable) {
            // ignore the exceptions
        }
        MyApplication mainApp = (MyApplication)this.getApplication();

        TextView txtCognome = (TextView)findViewById(R.id.txtCognome);
        TextView txtNome = (TextView)findViewById(R.id.txtNome);
        TextView txtEmail = (TextView)findViewById(R.id.txtEmail);
        TextView txtTelefono = (TextView)findViewById(R.id.txtPhone);
        TextView txtCodiceAccesso = (TextView)findViewById(R.id.txtCodiceAccesso);

        CharSequence email = txtEmail.getText();
        if(email != null) {
            String emails = email.toString();
            if(emails.length() > 0) {
                if(!MyStaticUtilities.isEmailValid(emails)) {
                    AlertDialog alertDialog = new AlertDialog.Builder(
                            UserInfoActivity.this).create();

                    alertDialog.setTitle("Errore");
                    alertDialog.setMessage("L'email inserita non è valida.");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                            "OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                    alertDialog.show();
                    return;
                } else {
                    mainApp.addSimpleValueToLocalAppDB("emailUtente", emails);
                }
            }
        }

        CharSequence cognomeU = txtCognome.getText();
        if(cognomeU != null) {
            String cu = cognomeU.toString();
            if(cu.length() > 0) mainApp.addSimpleValueToLocalAppDB("cognomeUtente", cu);
        }

        CharSequence nomeU = txtNome.getText();
        if(nomeU != null) {
            String nu = nomeU.toString();
            if(nu.length() > 0) mainApp.addSimpleValueToLocalAppDB("nomeUtente", nu);
        }

        CharSequence telefonoU = txtTelefono.getText();
        if(telefonoU != null) {
            String tu = telefonoU.toString();
            if(tu.length() > 0) mainApp.addSimpleValueToLocalAppDB("telefonoUtente", tu);
        }

        EditText edittext = (EditText)findViewById(R.id.txtDataEvento);
        Editable de = edittext.getText();
        // Stays empty when the field is empty or its text does not parse, and the server call then
        // leaves the date out.
        String dataInFormatoDB = "";
        try {
            if(de != null) {
                String ds = de.toString();
                if(ds != null && !ds.isEmpty()) {
                    SimpleDateFormat sdfDB = new SimpleDateFormat("yyyy-MM-dd");
                    // Reparses the dd-MM-yy text and rewrites it as yyyy-MM-dd, with the century
                    // taken from the two-digit year window.
                    dataInFormatoDB = sdfDB.format(dateFormatForUser.parse(ds));
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

        CharSequence codiceAccesso = txtCodiceAccesso.getText();
        String key = null;
        if(codiceAccesso != null) {
            key = codiceAccesso.toString();
        }

        // Input made only of whitespace counts as missing.
        if(key == null || key.trim().length() == 0) {
            AlertDialog alertDialog = new AlertDialog.Builder(
                    UserInfoActivity.this).create();

            alertDialog.setTitle("Errore");
            alertDialog.setMessage("Inserire il nome dell'evento o il codice di accesso.");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                    "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            alertDialog.show();
            return;
        }

        key = key.trim();
        // now, we send the code to the server to check it

        CheckCodiceTask t = new CheckCodiceTask(
                UserInfoActivity.this,
                UserInfoActivity.this,
                key, dataInFormatoDB);
        // doInBackground does not read this argument; the code and the date travel in the task's
        // fields.
        t.execute("");
    }

    @Override
    public void onBackPressed() {
        // do not go back
    }

    /**
     * Runs on the task's background thread, since Android rejects network calls on the main
     * thread. Returns the response body with a newline after each line. On a non-200 status it
     * returns "ERROR: ..." and on any exception "ERRORE: ...". Both begin with ERROR, the prefix
     * onPostExecute tests. The finally block closes the stream and disconnects on every path,
     * including the early status return.
     */
    private String checkCodiceIdentificativoSottoscrizioneOnServer(String codeInserted, String dataInserita) {
        String stringUrl = "";

        InputStream is = null;

        if(codeInserted != null) codeInserted = codeInserted.trim();

        HttpURLConnection urlConnection = null;

        try {
            // The code is URL-encoded. The date from btnOkClicked needs no encoding, because
            // yyyy-MM-dd holds only digits and hyphens.
            stringUrl += "https://www.photo-service.example/mobile/verifyUserCode.php?userCode=" + (codeInserted != null ? URLEncoder.encode(codeInserted, "UTF-8") : codeInserted);

            // An empty date adds no parameter at all.
            if(dataInserita != null && !dataInserita.isEmpty()) {
                stringUrl += "&dataInserita=" + dataInserita;
            }

            URL url = new URL(stringUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setUseCaches(false);

            urlConnection.connect();

            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "ERROR: Server returned HTTP " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage();
            }

            is = urlConnection.getInputStream();

            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line).append('\n');
            }
            String jsonData = total.toString();

            return jsonData;
        } catch (Throwable e) {
            e.printStackTrace();
            String resp = "ERRORE: Verificare la connessione ad Internet.";
            return resp;
        } finally {
            if (is != null) {
                try {
                    is.close();
                }
                catch (IOException ioe) {
                    // just going to ignore this one
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Carries the trimmed code and the converted date into the background call, then interprets
     * the reply on the main thread. Here both activity and context receive the same
     * UserInfoActivity instance.
     */
    private class CheckCodiceTask extends AsyncTask<String, Integer, String> {

        private Activity activity;
        private String codiceIdentificativo, dataInseritaInFormatoDB;
        private Context context;

        public CheckCodiceTask(Activity a, Context context, String codiceIdentificativoInserito, String dataInseritaInFormatoDB) {
            codiceIdentificativo = codiceIdentificativoInserito.trim();
            this.dataInseritaInFormatoDB = dataInseritaInFormatoDB;
            this.context = context;
            activity = a;
        }

        @Override
        protected String doInBackground(String... args) {
            String data = "";

            data = checkCodiceIdentificativoSottoscrizioneOnServer(codiceIdentificativo, dataInseritaInFormatoDB);
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            // Both error texts from the server call start with ERROR, so they are shown in a
            // dialog and nothing is saved.
            if(result.startsWith("ERROR")) {
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                alertDialog.setTitle("Attenzione");
                alertDialog.setMessage(result);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                alertDialog.show();
            } else {
                // A success reply is read as seven "###"-separated parts, each name=value, in a
                // fixed order; only the position matters, not the name. Example:
                // "a=12###b=true###c=7###d=x###e=NO###f=y###g=3" gives subscription 12, admin
                // true, event 7, no photobook code and duration 3.
                String[] tokens = result.split("###");
                String id_sottoscrizione = tokens[0];
                String isAdmin = tokens[1];
                String idEvento = tokens[2];
                String dataEvento = tokens[3];
                String codiceFotolibroDaScaricare = tokens[4];
                String evForLive = tokens[5];
                String durataInGiorni = tokens[6];

                // split("=")[1] keeps the text between the first and second '='. trim also drops
                // the newline the reader appended after the last line.
                id_sottoscrizione = id_sottoscrizione.split("=")[1].trim();
                isAdmin = isAdmin.split("=")[1].trim();
                idEvento = idEvento.split("=")[1].trim();
                dataEvento = dataEvento.split("=")[1].trim();
                codiceFotolibroDaScaricare = codiceFotolibroDaScaricare.split("=")[1].trim();
                evForLive = evForLive.split("=")[1].trim();
                durataInGiorni = durataInGiorni.split("=")[1].trim();

                // Stays -1 when the event id is not a number, which skips the event fields below.
                int idev = -1;
                try {
                    idev = Integer.valueOf(idEvento);
                } catch (Throwable throwable) {
                 // idEvento is not a number
                }

                // NO, in any letter case, means there is no photobook code to keep. Any other
                // non-empty value is stored, even if the subscription id below turns out negative.
                if(codiceFotolibroDaScaricare != null &&
                        codiceFotolibroDaScaricare.length() > 0 &&
                        !codiceFotolibroDaScaricare.equalsIgnoreCase("NO")) {
                    // salviamo il codice fotolibro per poterlo poi scaricare
                    SharedPreferences prefs = activity.getSharedPreferences("prefs",MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("codiceFotolibroPrimoAvvio", codiceFotolibroDaScaricare);
                    editor.commit();
                }

                Boolean isAdminB = false;
                // Only the text true, in any letter case, makes the user an admin; any other value
                // gives false.
                if(isAdmin.equalsIgnoreCase("true")) isAdminB = true;

                int isub = Integer.valueOf(id_sottoscrizione);
                // A negative subscription id ends the handling silently: no values are stored and
                // no screen is opened.
                if(isub >= 0) {
                    MyApplication mainApp = (MyApplication)activity.getApplication();
                    mainApp.addSimpleValueToLocalAppDB("idSottoscrizione", "" + isub);
                    mainApp.addSimpleValueToLocalAppDB("isAdmin", "" + (!isAdminB ? "false" : "true"));

                    // Event data is stored only for a positive numeric event id. The code the user
                    // typed or scanned is kept as the event code.
                    if(idev != -1 && idev > 0) {
                        mainApp.addSimpleValueToLocalAppDB("idEvento", idEvento);
                        mainApp.addSimpleValueToLocalAppDB("dataEvento", dataEvento);
                        mainApp.addSimpleValueToLocalAppDB("codiceEvento", codiceIdentificativo);
                        mainApp.addSimpleValueToLocalAppDB(MyApplication.FIELD_NAME_EVENTO_FOR_LIVE, evForLive);
                        mainApp.addSimpleValueToLocalAppDB("DURATA_IN_GIORNI", durataInGiorni);
                    }
                    mainApp.setIdSottoscrizioneFotografo(isub);
                    mainApp.setIsAdmin(isAdminB);

                    // NOW WE START THE DOWNLOAD ACTIVITY
                    InfoForUpdating toSend = new InfoForUpdating(
                            true,
                            isAdminB,
                            true);

                    Intent intent = new Intent(
                            UserInfoActivity.this.getApplicationContext(),
                            DownloadActivity.class);
                    intent.putExtra("InfoForUpdating", toSend);
                    UserInfoActivity.this.startActivity(intent);
                }

            }

        }
    }
}
