package it.fenmero.fenmero.helpers;

import android.support.v4.content.FileProvider;

/**
 * FileProvider dell'applicazione
 */
public class MyFileProvider extends FileProvider {
}
