/*
 * Robolectric tests of what happens when CodeGetterActivity starts. With no installed home module
 * it opens UserInfoActivity. With files/home/index.html present it opens MainActivity, which loads
 * that page and writes content/xml/configDB.js. Values left in the "prefs" SharedPreferences are
 * expected to move into the application's local database. The subscription id can also be read
 * from a config.js file. Every test reaches that state through the Application instance that
 * RuntimeEnvironment returns.
 */
package it.fenmero.fenmero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Used as a plain Application for files and preferences, and cast to MyApplication once the
     * first test has asserted that it is one.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void newInstallOpensRegistration() {
        CodeGetterActivity launcher = Robolectric.buildActivity(CodeGetterActivity.class).setup().get();

        // setup() runs the launcher's lifecycle, so the activity it started is recorded by the
        // shadow; a missing start would throw on getComponent.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(app instanceof MyApplication);
    }

    @Test
    public void installedHomeOpensMainActivityWithIt() throws Exception {
        File home = new File(app.getFilesDir(), "home");
        // Only the presence of home/index.html is checked to pick MainActivity; the page body is
        // minimal.
        home.mkdirs();
        Files.write(new File(home, "index.html").toPath(), "<html></html>".getBytes());

        CodeGetterActivity launcher = Robolectric.buildActivity(CodeGetterActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // The launcher's own intent is replayed into MainActivity, whose WebView must load a file
        // URL built from the absolute home directory.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("file://" + home + "/index.html",
                shadowOf(main.webView).getLastLoadedUrl());
        // Nothing in this test creates content/xml, so starting MainActivity is what produces
        // configDB.js there.
        assertTrue(new File(app.getFilesDir(), "content/xml/configDB.js").exists());
    }

    @Test
    public void olderInstallPrefsMoveIntoLocalAppDB() throws Exception {
        ArrayList<EventoDelGiorno> eventi = new ArrayList<>();
        // The list is serialized with ObjectOutputStream and Base64-encoded into preferences, so
        // EventoDelGiorno has to be Serializable for writeObject to succeed.
        eventi.add(new EventoDelGiorno("7", "2026-12-01", "FESTA", "T", "2", "false", "true"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(eventi);
        SharedPreferences prefs = app.getSharedPreferences("prefs", 0);
        // commit() writes synchronously, so the preferences are in place before the launcher
        // starts.
        prefs.edit().putString("idSottoscrizione", "42").putBoolean("isAdmin", true)
                .putString("listaEventiDelGiorno", Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT))
                .commit();

        Robolectric.buildActivity(CodeGetterActivity.class).setup();

        MyApplication myApplication = (MyApplication) app;
        assertEquals("42", myApplication.getSimpleValueFromLocalAppDB("idSottoscrizione"));
        assertEquals("true", myApplication.getSimpleValueFromLocalAppDB("isAdmin"));
        // The migration leaves no key behind in the "prefs" file.
        assertTrue(prefs.getAll().isEmpty());
        // Only ID and CODICE are read: "7" and "FESTA" are the first and third constructor
        // arguments.
        Cursor moved = myApplication.getLocalAppDB().rawQuery("SELECT ID, CODICE FROM eventiDelGiorno", null);
        assertTrue(moved.moveToFirst());
        assertEquals("7", moved.getString(0));
        assertEquals("FESTA", moved.getString(1));
        // The string "42" moved from preferences comes back as the int subscription id.
        assertEquals(42, myApplication.getIdSottoscrizioneFotografo());
    }

    @Test
    public void subscriptionIsReadFromConfigJsWithoutQuotes() throws Exception {
        File configJs = new File(app.getFilesDir(), "content/xml/config.js");
        configJs.getParentFile().mkdirs();
        // The object holds the id as a bare number and NOME_STUDIO as a quoted string, so the
        // reader has to accept an unquoted value.
        Files.write(configJs.toPath(), "var configFenmero = {\n\"ID_SOTTOSCRIZIONE_FENMERO\":11,\n\"NOME_STUDIO\":\"Studio\"\n};".getBytes());

        assertEquals(11, ((MyApplication) app).getIdSottoscrizioneFotografo());
    }
}
