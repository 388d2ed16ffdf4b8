package it.fenmero.fenmero;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Patterns;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Metodi statici di utilita' usati dall'app (file, zip, immagini, stringhe)
 */
public class MyStaticUtilities {

    private static final int BUFFER_SIZE = 8192;

    //********************* FILE E DIRECTORY *********************

    /**
     * Copia un file. Gli errori vengono solo stampati.
     */
    public static void copyFile(String srcPath, String dstPath) {
        InputStream in = null;
        OutputStream out = null;
        try {
            File dst = new File(dstPath);
            if (dst.getParentFile() != null && !dst.getParentFile().exists())
                dst.getParentFile().mkdirs();
            in = new FileInputStream(srcPath);
            out = new FileOutputStream(dst);
            copyStream(in, out);
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Copia (ricorsivamente) il contenuto della directory src dentro la directory dst
     */
    public static void copyDirectory(File src, File dst) {
        if (src.isDirectory()) {
            if (!dst.exists())
                dst.mkdirs();
            String[] children = src.list();
            for (int i = 0; children != null && i < children.length; i++) {
                copyDirectory(new File(src, children[i]), new File(dst, children[i]));
            }
        } else {
            copyFile(src.getAbsolutePath(), dst.getAbsolutePath());
        }
    }

    /**
     * Cancella un file o una directory con tutto il suo contenuto
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            for (int i = 0; children != null && i < children.length; i++)
                deleteRecursive(children[i]);
        }
        fileOrDirectory.delete();
    }

    /**
     * Svuota la directory (la directory stessa resta)
     */
    public static void emptyDirectory(String directoryPath) {
        File[] children = new File(directoryPath).listFiles();
        for (int i = 0; children != null && i < children.length; i++)
            deleteRecursive(children[i]);
    }

    /**
     * Salva il buffer nel file (creando le directory che mancano). Gli errori vengono solo stampati.
     */
    public static void saveFileFromBuffer(byte[] buffer, String filePath) {
        FileOutputStream out = null;
        try {
            File file = new File(filePath);
            if (file.getParentFile() != null && !file.getParentFile().exists())
                file.getParentFile().mkdirs();
            out = new FileOutputStream(file);
            out.write(buffer);
            out.flush();
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Contenuto del file (UTF-8) come stringa
     */
    public static String getStringFromFile(String filePath) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"));
        try {
            StringBuilder sb = new StringBuilder();
            String line;
            boolean primaRiga = true;
            while ((line = reader.readLine()) != null) {
                if (!primaRiga)
                    sb.append("\n");
                sb.append(line);
                primaRiga = false;
            }
            return sb.toString();
        } finally {
            reader.close();
        }
    }

    /**
     * Prima riga del file (null se il file e' vuoto)
     */
    public static String getFirstLineFromFile(String filePath) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"));
        try {
            return reader.readLine();
        } finally {
            reader.close();
        }
    }

    //********************* ZIP *********************

    /**
     * Zippa un file o una directory. I nomi nello zip sono relativi alla directory padre di
     * sourcePath: zippando .../files/home si ottengono le voci home/..., come negli zip che
     * unpackZip decompatta nella cartella files.
     */
    public static boolean zipFileAtPath(String sourcePath, String toLocation) {
        File sourceFile = new File(sourcePath);
        if (!sourceFile.exists())
            return false;
        ZipOutputStream out = null;
        try {
            File zipFile = new File(toLocation);
            if (zipFile.getParentFile() != null && !zipFile.getParentFile().exists())
                zipFile.getParentFile().mkdirs();
            out = new ZipOutputStream(new FileOutputStream(zipFile));
            addToZip(out, sourceFile, sourceFile.getName());
            out.close();
            out = null;
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    private static void addToZip(ZipOutputStream out, File file, String entryName) throws IOException {
        if (file.isDirectory()) {
            //la voce della directory mantiene anche le directory vuote
            out.putNextEntry(new ZipEntry(entryName + "/"));
            out.closeEntry();
            File[] children = file.listFiles();
            for (int i = 0; children != null && i < children.length; i++)
                addToZip(out, children[i], entryName + "/" + children[i].getName());
        } else {
            ZipEntry entry = new ZipEntry(entryName);
            entry.setTime(file.lastModified());
            out.putNextEntry(entry);
            InputStream in = new FileInputStream(file);
            try {
                copyStream(in, out);
            } finally {
                in.close();
            }
            out.closeEntry();
        }
    }

    /**
     * Decompatta lo zip nella directory (con o senza separatore finale).
     * Restituisce false se c'e' un errore o se una voce uscirebbe dalla directory.
     */
    public static boolean unpackZip(String zipPath, String outputDirPath) {
        ZipInputStream zis = null;
        try {
            File outputDir = new File(outputDirPath);
            if (!outputDir.exists())
                outputDir.mkdirs();
            String canonicalOutputDir = outputDir.getCanonicalPath();
            zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipPath)));
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File outFile = new File(outputDir, entry.getName());
                String canonicalOutFile = outFile.getCanonicalPath();
                if (!canonicalOutFile.equals(canonicalOutputDir)
                        && !canonicalOutFile.startsWith(canonicalOutputDir + File.separator)) {
                    System.out.println("Voce dello zip non valida: " + entry.getName());
                    return false;
                }
                if (entry.isDirectory()) {
                    outFile.mkdirs();
                } else {
                    if (outFile.getParentFile() != null && !outFile.getParentFile().exists())
                        outFile.getParentFile().mkdirs();
                    FileOutputStream out = new FileOutputStream(outFile);
                    try {
                        copyStream(zis, out);
                    } finally {
                        out.close();
                    }
                }
                zis.closeEntry();
            }
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        } finally {
            closeQuietly(zis);
        }
    }

    //********************* IMMAGINI *********************

    /**
     * Immagine ridimensionata (mantenendo le proporzioni) per stare dentro maxWidth x maxHeight.
     * Le immagini piu' piccole non vengono ingrandite. Null se il file non e' leggibile.
     */
    public static Bitmap resizeImage(String imagePath, int maxWidth, int maxHeight) {
        try {
            Point size = getImageSize(imagePath);
            if (size.x <= 0 || size.y <= 0 || maxWidth <= 0 || maxHeight <= 0)
                return null;
            float scale = Math.min(1f, Math.min((float) maxWidth / size.x, (float) maxHeight / size.y));
            int targetWidth = Math.max(1, Math.round(size.x * scale));
            int targetHeight = Math.max(1, Math.round(size.y * scale));

            //decodifico gia' ridotta (potenze di 2) per non occupare troppa memoria
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (size.x / (options.inSampleSize * 2) >= targetWidth
                    && size.y / (options.inSampleSize * 2) >= targetHeight) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
            if (bitmap == null)
                return null;
            if (bitmap.getWidth() == targetWidth && bitmap.getHeight() == targetHeight)
                return bitmap;
            Bitmap resized = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
            if (resized != bitmap)
                bitmap.recycle();
            return resized;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Dimensioni dell'immagine lette senza decodificarla (-1,-1 se non leggibile)
     */
    public static Point getImageSize(String imagePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        return new Point(options.outWidth, options.outHeight);
    }

    //********************* URI E MIME TYPE *********************

    /**
     * Path del file per una Uri file: o content: (colonna DATA del MediaStore); null se non c'e'
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        if (uri == null)
            return null;
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme))
            return uri.getPath();
        if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme))
            return null;
        Cursor cursor = null;
        try {
            String[] projection = {MediaStore.MediaColumns.DATA};
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (columnIndex >= 0)
                    return cursor.getString(columnIndex);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Uri content: del file tramite il FileProvider dell'app (authority "packageName.fileprovider",
     * dichiarata nel manifest per helpers.MyFileProvider)
     */
    public static Uri getUriFromFileInExternalStorageWithFileProvider(File file, Context context) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * Mime type dall'estensione del file (null se sconosciuto)
     */
    public static String getMimeType(String filePath) {
        if (filePath == null)
            return null;
        String fileName = new File(filePath).getName();
        int dotPos = fileName.lastIndexOf(".");
        if (dotPos < 0 || dotPos == fileName.length() - 1)
            return null;
        String extension = fileName.substring(dotPos + 1).toLowerCase();
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    //********************* STRINGHE *********************

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Le query SQL racchiudono i valori tra doppi apici: li scrivo come &quot;
     * (il dump JSON li riporta a \"). Null resta null.
     */
    public static String normalizzaStringaPerInserimentoInDB(String valore) {
        if (valore == null)
            return null;
        return valore.replace("\"", "&quot;");
    }

    /**
     * True se le liste hanno la stessa dimensione e gli stessi eventi nello stesso ordine
     * (due liste null sono uguali, una sola null no)
     */
    public static boolean areListsEquals(ArrayList<EventoDelGiorno> lista1, ArrayList<EventoDelGiorno> lista2) {
        if (lista1 == null || lista2 == null)
            return lista1 == lista2;
        if (lista1.size() != lista2.size())
            return false;
        for (int i = 0; i < lista1.size(); i++) {
            EventoDelGiorno evento1 = lista1.get(i);
            EventoDelGiorno evento2 = lista2.get(i);
            if (evento1 == null ? evento2 != null : !evento1.equals(evento2))
                return false;
        }
        return true;
    }

    //********************* PREFERENZE E IDENTIFICATIVI *********************

    /**
     * Oggetto salvato (dalle versioni precedenti) nelle preferenze come stringa Base64 di un
     * oggetto Java serializzato. Null se non c'e' o non e' leggibile.
     */
    public static Object getCustomObjectFromPreferences(SharedPreferences prefs, String key) {
        ObjectInputStream ois = null;
        try {
            String serialized = prefs.getString(key, null);
            if (serialized == null || serialized.isEmpty())
                return null;
            byte[] data = Base64.decode(serialized, Base64.DEFAULT);
            ois = new ObjectInputStream(new ByteArrayInputStream(data));
            return ois.readObject();
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        } finally {
            closeQuietly(ois);
        }
    }

    /**
     * Identificativo che resta lo stesso per questa installazione: un UUID generato la prima
     * volta e tenuto nelle preferenze dell'app
     */
    public static String getUniqueDeviceIdentifier(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("uniqueDeviceIdentifier", Context.MODE_PRIVATE);
        String uniqueID = prefs.getString("UID", null);
        if (uniqueID == null || uniqueID.isEmpty()) {
            uniqueID = UUID.randomUUID().toString();
            prefs.edit().putString("UID", uniqueID).commit();
        }
        return uniqueID;
    }

    //********************* PRIVATI *********************

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        while ((count = in.read(buffer)) != -1)
            out.write(buffer, 0, count);
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
