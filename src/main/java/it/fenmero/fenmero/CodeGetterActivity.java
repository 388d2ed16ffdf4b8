/*
 * Runs at startup to move a fixed set of keys, plus the saved event list, from the old "prefs"
 * SharedPreferences into the local app database. It then reads the subscription id and admin flag
 * back from that database into the application object, and stores a device UID if none exists yet.
 * Finally it opens UserInfoActivity or MainActivity, depending on whether index.html exists in the
 * home HTML directory. The reads at the end come after the migration, so they see values that were
 * just moved.
 */
package it.fenmero.fenmero;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class CodeGetterActivity extends AppCompatActivity
{
	/** Called when the activity is first created. */
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.code_getter);

		MyApplication myApplication = ((MyApplication)this.getApplication());

		// Created first because every later step in this method reads from or writes to the local
		// database.
		myApplication.createLocalAppDB();

		//old values that must be moved in new Local AppDB
		SharedPreferences prefs = this.getSharedPreferences("prefs", MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = prefs.edit();

		//iterate all old K-V and switch to know values for future update
		for (Map.Entry<String,?> entry : prefs.getAll().entrySet())
		{
			String key = entry.getKey();
			Object kValue = entry.getValue();

			if(key!=null && !key.isEmpty())
			{
				// Most names are matched case-insensitively, but any key starting with
				// idLastEventoSegnalato is also taken; keys not matched here stay in prefs
				// untouched.
				if(key.equalsIgnoreCase("idSottoscrizione")
				|| key.equalsIgnoreCase("isAdmin")
				|| key.equalsIgnoreCase("UID")
				|| key.equalsIgnoreCase("lastTokenId")
				|| key.equalsIgnoreCase("lastRegisteredTokenId")
				|| key.equalsIgnoreCase("ordineInOmaggioSent")
				|| key.equalsIgnoreCase("emailUtente")
				|| key.equalsIgnoreCase("telefonoUtente")
				|| key.equalsIgnoreCase("nomeUtente")
				|| key.equalsIgnoreCase("cognomeUtente")
				|| key.equalsIgnoreCase("codiceEvento")
				|| key.equalsIgnoreCase("idEvento")
				|| key.equalsIgnoreCase("dataEvento")
				|| key.equalsIgnoreCase("privacyConfirmed")
				|| key.startsWith("idLastEventoSegnalato")
				)
				{
					String value = null;

					// Integers and booleans are turned into text (5 becomes "5", true becomes
					// "true"); any other value is treated as a String.
					if(kValue instanceof Integer)
						value = String.valueOf((Integer) kValue);
					else if(kValue instanceof Boolean)
					{
						if((Boolean) kValue)
							value = "true";
						else
							value = "false";
					}
					else //String
						value = (String) kValue;

					// A null or empty value is neither copied nor removed, so its key stays in
					// prefs.
					if(value != null && !value.isEmpty())
					{
						myApplication.addSimpleValueToLocalAppDB(key, value);

						//also remove old value
						prefEditor.remove(key);
						// Each key is committed on its own, so keys already moved stay out of
						// prefs even if a later step fails.
						prefEditor.commit();
					}
				}
			}
		}

		//copy old listaEventi to new Local AppDB
		Object obj = MyStaticUtilities.getCustomObjectFromPreferences(prefs, "listaEventiDelGiorno");

		try
		{
			// The old key is removed whenever something was stored under it, even an empty list;
			// if the cast or the copy throws, the catch only logs it and the key remains.
			if(obj != null)
			{
				ArrayList<EventoDelGiorno> listaEventiLastDownloaded = (ArrayList<EventoDelGiorno>) obj;

				if(listaEventiLastDownloaded != null && listaEventiLastDownloaded.size() > 0)
				{
					//the events list is moved from the old prefs to the new Local AppDB
					myApplication.addListaEventiToLocalAppDB(listaEventiLastDownloaded, new File(MainActivity.getDirFotolibri(this)));
				}

				//also remove old obj
				prefEditor.remove("listaEventiDelGiorno");
				prefEditor.commit();
			}
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}

		String idSottoscrizioneFotografoStr = myApplication.getSimpleValueFromLocalAppDB("idSottoscrizione");
		if(idSottoscrizioneFotografoStr!=null)
		{
			// A negative id is ignored and leaves the application's current value unchanged.
			int idSottoscrizioneFotografo = Integer.parseInt(idSottoscrizioneFotografoStr);
			if (idSottoscrizioneFotografo >= 0)
				myApplication.setIdSottoscrizioneFotografo(idSottoscrizioneFotografo);
		}

		String isAdminFotografoStr = myApplication.getSimpleValueFromLocalAppDB("isAdmin");
		// The flag is true only for a stored "true" in any letter case; a missing value or any
		// other text gives false.
		Boolean isAdminFotografo = (isAdminFotografoStr!=null) && (isAdminFotografoStr.equalsIgnoreCase("true"));
		myApplication.setIsAdmin(isAdminFotografo);

		// A UID is generated only when none is stored, so an existing one is kept across launches;
		// an empty result is not saved.
		if (myApplication.getSimpleValueFromLocalAppDB("UID") == null)
		{
			String uniqueID = MyStaticUtilities.getUniqueDeviceIdentifier(this);
			if (uniqueID != null && uniqueID.length() > 0)
				myApplication.addSimpleValueToLocalAppDB("UID", uniqueID);
		}

		String webHomeFilePath = MainActivity.getDirHomeHtml(this) + File.separator + "index.html";
		File homePage = new File(webHomeFilePath);
		if(!homePage.exists())
		{
			//Non ci sono i file installati, avvio UserInfoActivity
			Intent intent = new Intent(getApplicationContext(), UserInfoActivity.class);
			startActivity(intent);
		}
		else
		{
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(intent);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public void onBackPressed()
	{
		//disabilitato, il nostro programma non consente il back...
	}
}
