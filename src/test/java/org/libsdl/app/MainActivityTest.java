/*
 * Tests drive MainActivity under Robolectric through the import flow: starting the app shows a
 * dialog, its positive button records a tree-picker launch, and replaying a picked tree URI makes
 * GameImporter copy that tree on a worker thread named "GameImporter". FolderProvider, registered
 * under AUTHORITY, serves a JUnit temporary folder as documents, so each test writes its game tree
 * to disk and picks it by its relative path. Outcomes are read from GameImporter.getState and
 * getPath and from the files under the app's files directory.
 */
package org.libsdl.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Executable name placed in test trees; the tests expect "Game/EXE" to import and a missing
     * EXE or "a/b/EXE" to fail.
     */
    private static final String EXE = "TheTreasuresofMontezuma.exe";
    /**
     * importFolder builds tree URIs with this authority, so the importer's queries and opens reach
     * FolderProvider.
     */
    private static final String AUTHORITY = "org.libsdl.app.test.documents";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;

    /** Serves a folder's files as documents whose ids are their paths below that folder. */
    public static class FolderProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; setUp points it at each
         * test's temporary root. Document ids are paths relative to it, such as "pick/Game".
         */
        static File base;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Each row always holds three values in order (id, display name, MIME type), so the
            // caller's projection must name exactly three matching columns.
            MatrixCursor c = new MatrixCursor(projection);
            // The id is the folder whose direct children are listed, e.g. "pick".
            String id = DocumentsContract.getDocumentId(uri);
            for (File k : new File(base, id).listFiles()) {
                // A child id joins the parent id and the name, so "pick" plus "Game" gives
                // "pick/Game", which new File(base, id) resolves again in a later query or
                // openFile.
                c.addRow(new Object[] { id + "/" + k.getName(), k.getName(),
                        k.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream" });
            }
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Ids resolve against base exactly as in query.
            File f = new File(base, DocumentsContract.getDocumentId(uri));
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // Set per test so the registered provider serves only this test's files.
        FolderProvider.base = folder.getRoot();
        Robolectric.setupContentProvider(FolderProvider.class, AUTHORITY);
    }

    private AlertDialog startApp() {
        // setup() runs onCreate, where requestImport is called; the dialog it shows is then the
        // latest alert dialog.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Runs work posted to the main looper by the click before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private IntentForResult openPicker() {
        click(startApp(), DialogInterface.BUTTON_POSITIVE);
        // Robolectric records the picker launch instead of starting it; its intent and request
        // code are replayed later.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private File write(String path, String text) throws Exception {
        File f = new File(folder.getRoot(), path);
        // Creates intermediate folders, e.g. "pick/Game/Data/levels" for one.dat.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Starts the app, picks the folder rootId and waits for the worker to finish. */
    private int importFolder(String rootId) throws Exception {
        Intent picker = openPicker().intent;
        // A rootId of "pick" becomes the tree's root document, so the provider lists folder/pick.
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, rootId);
        // Delivered with the picker's own request code, so MainActivity.onActivityResult passes it
        // to GameImporter.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        // The worker thread is started before receiveResult returns, so joining it is enough.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("GameImporter")) {
                // The 5 s cap keeps a stuck worker from hanging the test; the following asserts
                // then report the failure.
                t.join(5000);
            }
        }
        // Runs main-looper work queued during the import before the state is read.
        shadowOf(Looper.getMainLooper()).idle();
        return GameImporter.getState();
    }

    private File filesDir() {
        // The external files directory can be null; getPath is compared against "game" under
        // whichever directory this picks.
        File base = activity.getExternalFilesDir(null);
        return base != null ? base : activity.getFilesDir();
    }

    @Test
    public void dialogIsNotCancelableAndItsButtonsOpenThePickerOrCancel() {
        AlertDialog dialog = startApp();
        assertEquals("导入游戏文件", shadowOf(dialog).getTitle().toString());
        // With the dialog not cancelable, only its buttons can close it.
        assertFalse(shadowOf(dialog).isCancelable());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // Opening the picker alone leaves the state IDLE; only a result changes it.
        assertEquals(GameImporter.STATE_IDLE, GameImporter.getState());

        // A new activity and dialog; the negative button cancels without opening a picker.
        click(startApp(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(GameImporter.STATE_CANCELLED, GameImporter.getState());
    }

    @Test
    public void importCopiesTheTreeAndReplacesAnEarlierImport() throws Exception {
        write("pick/Game/" + EXE, "exe");
        write("pick/Game/Data/levels/one.dat", "level one");
        File music = write("pick/Music.ogg", "music");

        assertEquals(GameImporter.STATE_DONE, importFolder("pick"));
        File game = new File(filesDir(), "game");
        assertEquals(game.getAbsolutePath(), GameImporter.getPath());
        for (String path : new String[] { "Game/" + EXE, "Game/Data/levels/one.dat", "Music.ogg" }) {
            File src = new File(folder.getRoot(), "pick/" + path);
            assertArrayEquals(path, Files.readAllBytes(src.toPath()),
                    Files.readAllBytes(new File(game, path).toPath()));
        }
        // No "game.import" entry may remain beside "game" after a successful import.
        assertFalse(new File(filesDir(), "game.import").exists());

        music.delete();
        write("pick/Game/Data/levels/one.dat", "level one, second edition");
        // The second import replaces the first: Music.ogg, deleted from the source, must be gone,
        // and the edited level must hold its new text.
        assertEquals(GameImporter.STATE_DONE, importFolder("pick"));
        assertFalse(new File(game, "Music.ogg").exists());
        assertEquals("level one, second edition",
                new String(Files.readAllBytes(new File(game, "Game/Data/levels/one.dat").toPath()),
                        StandardCharsets.UTF_8));
    }

    @Test
    public void importFailsWhenTheExecutableIsMissingOrTooDeep() throws Exception {
        write("none/Data/one.dat", "level one");
        write("deep/a/b/" + EXE, "exe");
        for (String rootId : new String[] { "none", "deep" }) {
            assertEquals(rootId, GameImporter.STATE_FAILED, importFolder(rootId));
            // A failed import leaves an empty path, no "game" or "game.import", and a toast.
            assertEquals("", GameImporter.getPath());
            assertFalse(new File(filesDir(), "game.import").exists());
            assertFalse(new File(filesDir(), "game").exists());
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("导入失败"));
        }
    }

    @Test
    public void backingOutOfThePickerCancelsAndForeignResultsAreNotConsumed() {
        IntentForResult picker = openPicker();
        // An unrelated request code is not consumed: onActivityResult falls through to super and
        // the state stays IDLE.
        activity.onActivityResult(picker.requestCode + 1, Activity.RESULT_CANCELED, null);
        assertEquals(GameImporter.STATE_IDLE, GameImporter.getState());

        // RESULT_CANCELED with the picker's code means the user backed out, which cancels the
        // import.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(GameImporter.STATE_CANCELLED, GameImporter.getState());
    }
}
