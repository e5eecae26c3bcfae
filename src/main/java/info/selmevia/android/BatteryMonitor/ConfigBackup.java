/*
 * Backs up and restores the app's default shared preferences, either to a fixed "config" file
 * under the app data path or to a document Uri the user picks through the system document picker.
 * Export reads the raw preferences XML from the app's shared_prefs directory, encrypts it with a
 * key built from CIPHER_KEY when useEncryption is set, and writes the bytes out. Import runs the
 * other way: it decrypts or reads the bytes, accepts them only if the text contains "indicator",
 * then copies the int, boolean, string and long elements into one preference editor and commits
 * once. Uri work runs in AsyncTasks behind a non-cancelable progress dialog. A successful import
 * ends in a dialog whose button calls exitApp, which stops monitoring and kills the process.
 */
package info.selmevia.android.BatteryMonitor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.safedk.android.utils.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ConfigBackup
{
    /**
     * Suggested title for the document the create-document picker makes; the stored file itself
     * gets whatever name the user confirms.
     */
    private static final String EXPORT_FILE_NAME = "batmon-config";
    /**
     * Chooses the export format, encrypted or raw, and which read the first import attempt uses;
     * not final, so it can be changed at runtime.
     */
    private static boolean useEncryption = true;
    /**
     * Fed to CryptoUtil.generateKey on both export and import, so a file can be decrypted only
     * with the same value it was written with.
     */
    private static final String CIPHER_KEY = "batmon-mini";
    public static final String PASSWORD = "batmon-mini";
    /**
     * The confirm action of the import dialog. It runs the full file import, with its storage
     * checks and toasts.
     */
    static void importConfirmed(final Context context)
    {
        tryAutoImport( context );
    }

    /**
     * Opens the system create-document picker; the chosen Uri comes back to the activity's
     * onActivityResult under requestCode, and exportToUri writes to such a Uri.
     */
    public static void openExportPicker( Activity activity, int requestCode )
    {
        // ACTION_CREATE_DOCUMENT and ACTION_OPEN_DOCUMENT exist from KitKat on, so older devices,
        // or a null activity, get a silent return with no feedback.
        if( activity == null
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT )
        {
            return;
        }

        Intent intent = new Intent( Intent.ACTION_CREATE_DOCUMENT );
        // The document actions require a MIME type; the wildcard keeps the picker from filtering
        // by type.
        intent.setType( "*/*" );
        intent.putExtra( Intent.EXTRA_TITLE, EXPORT_FILE_NAME );
        safeStartActivityForResult( activity, intent, requestCode );
    }

    public static void openImportPicker( Activity activity, int requestCode )
    {
        if( activity == null
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT )
        {
            return;
        }

        Intent intent = new Intent( Intent.ACTION_OPEN_DOCUMENT );
        intent.setType( "*/*" );
        // One document only, so the result carries a single Uri.
        intent.putExtra( Intent.EXTRA_ALLOW_MULTIPLE, false );
        safeStartActivityForResult( activity, intent, requestCode );
    }

    public static void requestExport( final Context context )
    {
        confirmExport(context);
    }

    /**
     * Checks that the config file exists before asking, so a missing file gives a toast with the
     * full path instead of a confirmation dialog.
     */
    public static void importConfig(final Context context)
    {
        String dataPath = AppUtils.getAppDataPath( context );
        String filePath = dataPath + "/config";
        File file = new File(filePath);
        if( file.exists() )
        {
            confirmImport( context );
        }
        else
        {
            Toast.makeText(context, context.getString(R.string.import_file_not_found) + " " + filePath, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the target path in the prompt; OK runs exportToSdcard from the dialog's click
     * callback, and the empty cancel listener just lets the dialog close.
     */
    private static void confirmExport(final Context context)
    {
        String path = AppUtils.getAppDataPath(context) + "/config";
        AppUtils.showTwoButtonDialog(context,
                context.getString(R.string.export_setting),
                context.getString(R.string.confirm_export_warning) + "\n\n" + path,
                context.getString(R.string.ok),
                context.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exportToSdcard(context);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
    }

    /**
     * Same prompt pattern as confirmExport; OK goes through importConfirmed to tryAutoImport,
     * which repeats the existence check.
     */
    private static void confirmImport(final Context context)
    {
        String path = AppUtils.getAppDataPath(context) + "/config";
        AppUtils.showTwoButtonDialog(context,
                context.getString(R.string.import_setting),
                context.getString(R.string.confirm_import_warning) + "\n\n" + path,
                context.getString(R.string.ok),
                context.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        importConfirmed(context);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
    }

    /**
     * Exports only when ensureAppDir(true) reports true; a false result from exportToFile shows no
     * toast, so only success is reported here.
     */
    private static void exportToSdcard(final Context context)
    {
        boolean bDirReady = AppUtils.ensureAppDir(true);
        if( bDirReady )
        {
            // The mkdirs result is ignored; if the directory still doesn't exist, the
            // FileOutputStream in exportToFile throws and the export returns false.
            new File( AppUtils.getAppDataPath(context) ).mkdirs();
            boolean bExportOK = exportToFile(context);
            if( bExportOK )
            {
                Toast.makeText(context, context.getString(R.string.file_exported_sdcard) + " " + AppUtils.getAppDataPath(context) + "/config", Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(context, context.getString(R.string.sdcard_not_ready), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks in order: storage mounted, data path exists and is a directory, config file exists;
     * each failed check ends with its own toast and nothing is imported.
     */
    private static void tryAutoImport(final Context context)
    {
        boolean bMounted = AppUtils.isExternalStorageMounted();
        if( bMounted )
        {
            String extDirPath = AppUtils.getAppDataPath(context);
            File extDir = new File(extDirPath);
            boolean bDirExist = extDir.exists();
            if( bDirExist
                && extDir.isDirectory() )
            {
                String importFilePath = AppUtils.getAppDataPath(context) + "/config";
                File importFile = new File(importFilePath);
                boolean bFileExist = importFile.exists();
                if( bFileExist )
                {
                    boolean bOK = importFromFile(context);
                    if( bOK )
                    {
                        // Set true on success and false on failure, so BatteryMonitorActivity's
                        // flag records the last file import result.
                        BatteryMonitorActivity.skipPrefSave = true;

                        // Neustart-Dialog nach dem Import
                        showRestartDialog( context );
                    }
                    else
                    {
                        BatteryMonitorActivity.skipPrefSave = false;
                        Toast.makeText(context, context.getString(R.string.error_import), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(context, context.getString(R.string.import_file_not_found) + " " + importFilePath, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(context, context.getString(R.string.export_directory_not_exist), Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(context, context.getString(R.string.sdcard_not_ready), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Single-button dialog; its button calls exitApp, which ends the process.
     */
    private static void showRestartDialog( final Context context )
    {
        String title = context.getString(R.string.dialog_restart_title);
        String msg = context.getString(R.string.dialog_restart_desc);
        AppUtils.showMessageDialog(context, title, msg, context.getString(R.string.exit),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        exitApp( context );
                    }
                }
        );
    }

    /**
     * Order matters: flags and the "exit" preference are written first, monitoring is switched off
     * and its notification, thread and service stopped, and only then is the process killed.
     */
    private static void exitApp( final Context context )
    {
        BatteryMonitorActivity.isExiting = true;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean("exit", true );
        // 我们对 editor 对象做的改变必须 commit 才能生效
        editor.commit();

        BatteryMonitorService.setMonitoringEnabled( false, context );
        BatteryMonitorService.clearMonitorNotification( context );
        BatteryMonitorService.stopMonitorThread();
        BatteryMonitorService.stopMonitorService( context );

        // Kills the current process right away; no code after this line in the caller runs.
        android.os.Process.killProcess( android.os.Process.myPid() );
    }

    /**
     * Null context or uri returns with no dialog; otherwise the write runs on a background thread
     * and the result dialog is shown from onPostExecute.
     */
    public static void exportToUri(final Context context, final Uri uri)
    {
        if( context == null
                || (uri == null) )
        {
            return;
        }

        AsyncTask<Integer, Integer, Void> task = new AsyncTask<Integer, Integer, Void>()
        {
            // Built when the task object is created, on the calling thread, so the task must be
            // created where a dialog can be made.
            ProgressDialog progressDialog = new ProgressDialog(context);
            boolean success = false;
            @Override
            protected Void doInBackground(Integer... params)
            {
                try
                {
                    // Any failure creating this directory is only printed; the write to the Uri
                    // goes on regardless.
                    String exportDirPath = AppUtils.getStorageDir(context).getAbsolutePath() + "/batmon";
                    File exportDirPathFile = new File(exportDirPath);
                    if (!exportDirPathFile.exists())
                    {
                        exportDirPathFile.mkdirs();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }

                // AsyncTask makes fields set in doInBackground visible in onPostExecute, which is
                // how success reaches the result dialog.
                success = writePrefsToUri( context, uri );
                progressDialog.dismiss();
                return null;
            }

            // Both onCancelled variants dismiss the dialog, since setCancelable(false) means the
            // user cannot close it.
            @Override
            protected void onCancelled(Void result)
            {
                super.onCancelled( result );
                progressDialog.dismiss();
            }

            @Override
            protected void onPostExecute(Void result)
            {
                super.onPostExecute( result );

                if( success )
                {
                    showExportSuccess( context );
                }
                else
                {
                    showExportError( context );
                }
            }

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                progressDialog.setTitle( context.getString(R.string.export_config) );
                // Back key and outside taps cannot close the dialog; only the dismiss calls in
                // this task remove it.
                progressDialog.setCancelable( false );
                progressDialog.show();
            }

            @Override
            protected void onCancelled()
            {
                super.onCancelled();

                progressDialog.dismiss();
            }
        };
        // The Integer argument is not read by doInBackground.
        task.execute(0);
    }

    /**
     * Copies the default preferences file, dataDir/shared_prefs/<package>_preferences.xml, to the
     * config file. For the package info.selmevia.android.BatteryMonitor that is
     * ".../shared_prefs/info.selmevia.android.BatteryMonitor_preferences.xml". Returns false when
     * that file doesn't exist or anything throws.
     */
    private static boolean exportToFile( final Context context )
    {
        String packageName = context.getPackageName();
        String dirPath = context.getApplicationInfo().dataDir;
        String prefSrcFileName = packageName + "_preferences.xml";

        String prefSrcPathName = dirPath + "/shared_prefs/" + prefSrcFileName;
        File file = new File(prefSrcPathName);
        // Missing source, for example when no preference has been saved yet, is a plain false with
        // no log entry.
        if( !file.exists() )
        {
            return false;
        }

        try
        {
            String outFilePathName = AppUtils.getAppDataPath(context) + "/config";
            File fileExport = new File(outFilePathName);
            if( fileExport.exists() )
            {
                // An earlier export is removed before the new bytes are written.
                fileExport.delete();
            }

            if( useEncryption )
            {
                // The key is rebuilt from the constant each time; importFromFile and
                // readPrefsFromUri rebuild it the same way.
                byte[] keyData = CryptoUtil.generateKey( CIPHER_KEY );
                byte[] rawData = CryptoUtil.readFileBytes(prefSrcPathName);
                byte[] encryptedData = CryptoUtil.encrypt( keyData, rawData );

                // try-with-resources closes the file even when the write throws; the exception
                // then reaches the catch below and gives false.
                try( BufferedOutputStream bufWriter = new BufferedOutputStream( new FileOutputStream( outFilePathName ) ) )
                {
                    bufWriter.write( encryptedData );
                    bufWriter.flush();
                }
            }
            else
            {
                byte[] rawData = CryptoUtil.readFileBytes( prefSrcPathName );
                try( BufferedOutputStream bufWriter = new BufferedOutputStream( new FileOutputStream( outFilePathName ) ) )
                {
                    bufWriter.write( rawData );
                    bufWriter.flush();
                }
            }

            return true;
        }
        catch( Exception e )
        {
            e.printStackTrace();
            Log.d( "battery", "Cannot export pref. Please try again later." );
            return false;
        }
    }

    /**
     * Opens the Uri for writing before checking the source file; if the source is missing, the
     * stream is closed and false is returned.
     */
    private static boolean writePrefsToUri( final Context context, final Uri uri )
    {
        if( context == null
                || (uri == null) )
        {
            return false;
        }

        OutputStream outputStream;
        String prefSrcPathName;
        try
        {
            // A provider that cannot open the Uri throws FileNotFoundException, caught below as a
            // false result.
            outputStream = context.getContentResolver().openOutputStream( uri );
            String packageName = context.getPackageName();
            String dirPath = context.getApplicationInfo().dataDir;
            String prefSrcFileName = packageName + "_preferences.xml";

            prefSrcPathName = dirPath + "/shared_prefs/" + prefSrcFileName;
            File file = new File(prefSrcPathName);
            if( !file.exists() )
            {
                AppUtils.closeQuietly( outputStream );
                return false;
            }
        }
        catch( FileNotFoundException e )
        {
            e.printStackTrace();
            return false;
        }

        try
        {
            if( useEncryption )
            {
                byte[] keyData = CryptoUtil.generateKey( CIPHER_KEY );
                byte[] rawData = CryptoUtil.readFileBytes(prefSrcPathName);
                byte[] encryptedData = CryptoUtil.encrypt( keyData, rawData );

                // Closing the buffered wrapper also closes outputStream on success; on an
                // exception control falls through to closeQuietly below instead.
                BufferedOutputStream bufWriter = new BufferedOutputStream( outputStream );
                bufWriter.write( encryptedData );
                bufWriter.flush();
                bufWriter.close();
            }
            else
            {
                byte[] rawData = CryptoUtil.readFileBytes( prefSrcPathName );
                BufferedOutputStream bufWriter = new BufferedOutputStream( outputStream );
                bufWriter.write( rawData );
                bufWriter.flush();
                bufWriter.close();
            }

            return true;
        }
        catch( Exception e )
        {
            e.printStackTrace();
            Log.d( "battery", "Cannot export pref. Please try again later." );
        }
        AppUtils.closeQuietly( outputStream );
        return false;
    }

    /**
     * Returns the size the content provider reports for the Uri, or 0 for a null argument, a null
     * descriptor or any exception; a provider that doesn't know the size reports
     * AssetFileDescriptor.UNKNOWN_LENGTH, which is -1.
     */
    public static long getUriLength( final Context context, final Uri uri )
    {
        try
        {
            if( context != null
                    && (uri != null) )
            {
                AssetFileDescriptor descriptor = context.getContentResolver().openAssetFileDescriptor( uri, "r" );
                if( descriptor != null )
                {
                    long fileSize = descriptor.getLength();
                    // The descriptor is opened only to read its length and is closed before
                    // returning.
                    descriptor.close();
                    return fileSize;
                }
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Only context is checked here; a null uri reaches readPrefsFromUri, which returns false, so
     * the user sees the import error dialog.
     */
    public static void importFromUri( final Context context, final Uri uri )
    {
        if( context == null )
        {
            return;
        }

        AsyncTask<Integer, Integer, Void> task = new AsyncTask<Integer, Integer, Void>()
        {
            ProgressDialog progressDialog = new ProgressDialog(context);
            boolean success = false;

            @Override
            protected Void doInBackground(Integer... params) {
                success = readPrefsFromUri( context, uri );
                progressDialog.dismiss();
                return null;
            }

            @Override
            protected void onCancelled(Void result)
            {
                super.onCancelled( result );

                progressDialog.dismiss();
            }

            @Override
            protected void onPostExecute(Void result)
            {
                super.onPostExecute( result );

                if( success )
                {
                    showImportSuccessDialog( context );
                }
                else
                {
                    showImportError( context );
                }
            }

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                progressDialog.setTitle( context.getString(R.string.import_config) );
                progressDialog.setCancelable( false );
                progressDialog.show();
            }

            @Override
            protected void onCancelled()
            {
                super.onCancelled();

                progressDialog.dismiss();
            }
        };
        task.execute(0);
    }

    /**
     * Its OK button runs exitApp, so a successful Uri import ends the process just as a file
     * import does.
     */
    public static void showImportSuccessDialog( final Context context )
    {
        if( context == null )
        {
            return;
        }
        AppUtils.showMessageDialog(context,
                context.getString(R.string.import_config),
                context.getString(R.string.file_imported),
                context.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exitApp( context );
                    }
                });
    }

    /**
     * Reads the config file, decrypted or raw by useEncryption, and applies it to the default
     * preferences; returns true only after a commit.
     */
    private static boolean importFromFile( final Context context )
    {
        String packageName = context.getPackageName();
        String dirPath = context.getApplicationInfo().dataDir;
        String prefSrcFileName = packageName + "_preferences.xml";
        String prefSrcPathName = dirPath + "/shared_prefs/" + prefSrcFileName;

        String prefFilePathName = AppUtils.getAppDataPath(context) + "/config";
        File file = new File(prefFilePathName);
        if( !file.exists() )
        {
            return false;
        }

        try
        {
            byte[] keyData = CryptoUtil.generateKey( CIPHER_KEY );
            byte[] rawData;
            String str = "";
            try
            {
                // Exceptions from this first read are printed and leave str empty, which sends
                // control into the retry below.
                rawData = (useEncryption) ? decryptWithKey( prefFilePathName, keyData )
                        : CryptoUtil.readFileBytes(prefFilePathName);
                str = new String( rawData );
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }

            // The substring "indicator" anywhere in the text is the only test that the bytes came
            // out as preferences XML.
            if( !str.contains("indicator") )
            {
                // retry, always decrypting.
                keyData = CryptoUtil.generateKey( CIPHER_KEY );
                // Exceptions from this decryption are not caught locally; they reach the outer
                // catch and the method returns false with nothing committed.
                rawData = decryptWithKey( prefFilePathName, keyData );
                str = new String( rawData );
                Log.d("battery", str);
            }

            if( !str.contains("indicator") )
            {
                // cannot read file.
                return false;
            }

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( context );
            SharedPreferences.Editor sharedPreferenceEditor = sharedPreferences.edit();
            // One editor collects all four passes and is committed once, so an exception in any
            // pass, such as a bad long value, leaves the preferences unchanged.
            applyPrefsFromXml( str, 0, sharedPreferenceEditor ); // int
            applyPrefsFromXml( str, 1, sharedPreferenceEditor ); // boolean
            applyPrefsFromXml( str, 2, sharedPreferenceEditor ); // string
            applyPrefsFromXml( str, 3, sharedPreferenceEditor ); // long
            sharedPreferenceEditor.commit();
            Log.d("battery", str);
            return true;
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Stream-based twin of importFromFile: same read, retry, marker check and four-pass apply,
     * with the bytes taken from the Uri instead of the config file.
     */
    private static boolean readPrefsFromUri( final Context context, final Uri uri )
    {
        String packageName = context.getPackageName();
        String dirPath = context.getApplicationInfo().dataDir;
        String prefSrcFileName = packageName + "_preferences.xml";
        String prefSrcPathName = dirPath + "/shared_prefs/" + prefSrcFileName;

        try
        {
            if( context == null
                    || (uri == null) )
            {
                return false;
            }

            InputStream stream = context.getContentResolver().openInputStream( uri );
            // Size comes from a separate descriptor and tells the byte reads below how much to
            // take from the stream.
            long fileSize = getUriLength( context, uri );
            try {
                byte[] keyData = CryptoUtil.generateKey(CIPHER_KEY);
                Log.d("battery", "*** import1");
                byte[] rawData;
                String str = "";
                try {
                    rawData = (useEncryption) ? decryptStream(stream, fileSize, keyData)
                            : CryptoUtil.readStreamBytes(stream, fileSize);
                    str = new String(rawData);
                } catch (Exception e) {
                    Log.d("battery", "*** import1 e");
                    e.printStackTrace();
                }

                Log.d("battery", "*** import2");
                if (!str.contains("indicator")) {
                    // retry, always decrypting.
                    keyData = CryptoUtil.generateKey(CIPHER_KEY);
                    rawData = decryptStream(stream, fileSize, keyData);
                    str = new String(rawData);
                    Log.d("battery", str);
                }

                if (!str.contains("indicator")) {
                    // cannot read file.
                    return false;
                }

                Log.d("battery", "*** import3");
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor sharedPreferenceEditor = sharedPreferences.edit();
                // Same single-commit pattern as importFromFile: an exception in any pass skips the
                // commit.
                applyPrefsFromXml(str, 0, sharedPreferenceEditor); // int
                applyPrefsFromXml(str, 1, sharedPreferenceEditor); // boolean
                applyPrefsFromXml(str, 2, sharedPreferenceEditor); // string
                applyPrefsFromXml(str, 3, sharedPreferenceEditor); // long
                sharedPreferenceEditor.commit();
                Log.d("battery", str);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The input stream is closed on every path through the inner try, including the
                // early false return.
                AppUtils.closeQuietly(stream);
            }
            return false;
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Maps type 0..3 to the XPath "//int", "//boolean", "//string" or "//long", parses xmlStr
     * again for each call, and puts every matching element into the editor under its name
     * attribute.
     */
    private static void applyPrefsFromXml( String xmlStr, int type, SharedPreferences.Editor sharedPreferenceEditor )
    {
        String XPATH = null;
        if( type == 0 )
        {
            XPATH = "//int";
        }
        else if( type == 1 )
        {
            XPATH = "//boolean";
        }
        else if( type == 2 )
        {
            XPATH = "//string";
        }
        else if( type == 3 )
        {
            XPATH = "//long";
        }

        XPathFactory pathFactory = XPathFactory.newInstance();
        XPath xpath = pathFactory.newXPath();
        // In the XML a preference looks like <int name="x" value="5" /> or <string
        // name="y">text</string>, so scalar types read the value attribute and strings read the
        // element text.
        InputSource inputSource = new InputSource( new StringReader( xmlStr ) );
        try
        {
            // Malformed XML surfaces here as XPathExpressionException; it is printed and nothing
            // is put for this type, yet the caller still commits the other passes and reports
            // success.
            NodeList nodes = (NodeList) xpath.evaluate(XPATH, inputSource,
                    XPathConstants.NODESET);
            for( int i = 0; i < nodes.getLength(); i++ )
            {
                Element element = (Element)nodes.item(i);
                String name = element.getAttribute("name");
                String value = element.getAttribute("value");
                String value2 = element.getTextContent();

                if( type == 0 )
                {
                    // int

                    if( AppUtils.isNumeric( value) )
                    {
                        // Only values that pass AppUtils.isNumeric are stored; any other int entry
                        // is dropped and keeps its current value.
                        int intValue = Integer.parseInt( value );

                        // Example: <int name="corner" value="99" /> is stored as corner = 1.
                        if( name.equals("corner") && (intValue == 99) )
                        {
                            intValue = 1;
                        }

                        sharedPreferenceEditor.putInt(name, intValue);
                    }
                }
                else if( type == 1 )
                {
                    // boolean

                    if( name.equals("usestatusbar")
                            || name.equals("autohide")
                            || name.equals("hidenotify")
                            || name.equals("bhidedaydream") )
                    {
                        value = "false";
                    }

                    // Only the exact text "true" gives true; an absent value attribute reads as ""
                    // and is stored as false.
                    if( value.equals("true") )
                    {
                        sharedPreferenceEditor.putBoolean(name, true);
                    }
                    else
                    {
                        sharedPreferenceEditor.putBoolean(name, false);
                    }
                }
                else if( type == 2 )
                {
                    // string

                    if( name.equals("hidelist") )
                    {
                        value2 = "";
                    }

                    sharedPreferenceEditor.putString(name, value2);
                }
                else if( type == 3 )
                {
                    // long
                    sharedPreferenceEditor.putLong( name, Long.parseLong( value ) );
                }
            }
        }
        catch( XPathExpressionException e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole file into memory and decrypts it in one call.
     */
    private static byte[] decryptWithKey( String prefFile, byte[] keyData ) throws Exception
    {
        return CryptoUtil.decrypt(keyData, CryptoUtil.readFileBytes(prefFile));
    }

    /**
     * Reads fileSize bytes from the stream, then decrypts them in one call.
     */
    private static byte[] decryptStream( InputStream stream, long fileSize, byte[] keyData ) throws Exception
    {
        byte[] encryptedBytes = CryptoUtil.readStreamBytes(stream, fileSize);
        return CryptoUtil.decrypt(keyData, encryptedBytes);
    }

    /**
     * Informational dialogs; the empty OK listeners leave nothing to do but close.
     */
    private static void showExportSuccess( final Context context )
    {
        if( context == null )
        {
            return;
        }

        AppUtils.showMessageDialog(context,
                context.getString(R.string.export_config),
                context.getString(R.string.file_exported),
                context.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
    }

    public static void showExportError( final Context context )
    {
        if( context == null )
        {
            return;
        }

        AppUtils.showMessageDialog(context,
                context.getString(R.string.export_config),
                context.getString(R.string.cannot_export_file),
                context.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
    }

    public static void showImportError( final Context context )
    {
        if( context == null )
        {
            return;
        }

        AppUtils.showMessageDialog(context,
                context.getString(R.string.import_config),
                context.getString(R.string.cannot_import_file),
                context.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
    }

    /**
     * Writes a fixed marker line through the library Logger, returns on a null intent, otherwise
     * starts the activity; activity itself must be non-null.
     */
    public static void safeStartActivityForResult(Activity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
