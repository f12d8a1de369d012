/*
 * Imports game data from a folder the user picks through the storage access framework and reports
 * progress through two volatile statics that any thread can poll. requestImport posts a dialog to
 * the UI thread, and the dialog's positive button launches the tree picker. The host activity must
 * pass its onActivityResult calls here. A worker thread then copies the tree recursively into a
 * staging directory, checks that it holds the executable, and renames the staging directory onto
 * the final one, so a path is published only after a complete copy has succeeded.
 */
package org.libsdl.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Imports the original game data files (TheTreasuresofMontezuma.exe with Data,
 * Music and bass.dll beside it) from a user-chosen folder into the app's
 * private storage.
 *
 * Flow:
 *   1. requestImport() shows a dialog explaining the step, then opens the system
 *      folder picker.
 *   2. onActivityResult() copies the whole tree into <app files>/game.import
 *   3. If it contains the exe, it is moved to <app files>/game and its path is
 *      exposed through getPath(); progress is exposed through getState().
 */
public final class GameImporter {
    private static final String TAG = "montezuma";
    private static final int REQUEST_CODE = 19802;

    public static final int STATE_IDLE = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_DONE = 2;
    public static final int STATE_FAILED = 3;
    public static final int STATE_CANCELLED = 4;

    /**
     * Written from the UI thread, the worker thread and the caller, so it is volatile; it moves
     * from IDLE through RUNNING to DONE or FAILED, or to CANCELLED from the dialog's negative
     * button or from the picker.
     */
    private static volatile int sState = STATE_IDLE;
    /**
     * Stays empty until a successful import and is reset by each requestImport, so callers should
     * read it only after seeing STATE_DONE.
     */
    private static volatile String sPath = "";

    private GameImporter() {}

    public static int getState() {
        return sState;
    }

    public static String getPath() {
        return sPath;
    }

    /**
     * Posts to the main looper because the worker thread calls this and has no looper of its own;
     * using the application context means the pending toast does not hold the activity.
     */
    private static void toast(Context ctx, final String msg) {
        if (ctx == null) {
            return;
        }
        final Context appCtx = ctx.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appCtx, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void requestImport(final Activity activity) {
        if (activity == null) {
            sState = STATE_FAILED;
            return;
        }

        // Resetting before the dialog appears keeps a poller from acting on the DONE or FAILED
        // result of an earlier run.
        sState = STATE_IDLE;
        sPath = "";

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AlertDialog.Builder b = new AlertDialog.Builder(activity);
                    b.setTitle("导入游戏文件");
                    b.setMessage("首次运行需要导入原版游戏文件。\n\n"
                            + "请选择包含 TheTreasuresofMontezuma.exe 的文件夹"
                            + "（Data、Music、bass.dll 应与它同目录）。\n\n"
                            + "文件只会复制到本应用的私有目录。");
                    b.setPositiveButton("选择文件夹", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                                activity.startActivityForResult(i, REQUEST_CODE);
                            } catch (Exception e) {
                                Log.e(TAG, "cannot open folder picker", e);
                                sState = STATE_FAILED;
                                toast(activity, "无法打开文件夹选择器：" + e.getMessage());
                            }
                        }
                    });
                    b.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            sState = STATE_CANCELLED;
                        }
                    });
                    // With cancel disabled, the dialog closes only through its two buttons, each
                    // of which sets a state or launches the picker, so a back press cannot leave
                    // the state stuck at IDLE.
                    b.setCancelable(false);
                    b.show();
                } catch (Exception e) {
                    Log.e(TAG, "cannot show import dialog", e);
                    sState = STATE_FAILED;
                }
            }
        });
    }

    /**
     * Returns false only for foreign request codes so the caller can route them elsewhere; true
     * means the result was consumed, whether or not the import then succeeds.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }

        final Context ctx = SDLActivity.getContext();
        // Backing out of the picker yields a non-OK result or no URI, and this is recorded as a
        // cancellation rather than a failure.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            toast(ctx, "未导入游戏文件，应用将退出");
            sState = STATE_CANCELLED;
            return true;
        }

        final Uri tree = data.getData();
        if (ctx == null) {
            sState = STATE_FAILED;
            return true;
        }

        // Set before the thread starts so a poller sees progress at once; the method returns while
        // copying continues in the background.
        sState = STATE_RUNNING;
        final Context app = ctx.getApplicationContext();
        toast(app, "正在导入游戏文件…");

        new Thread(new Runnable() {
            public void run() {
                File tmp = null;
                try {
                    // Prefers app-specific external storage and falls back to internal storage
                    // when getExternalFilesDir returns null.
                    File base = app.getExternalFilesDir(null);
                    if (base == null) {
                        base = app.getFilesDir();
                    }
                    File dst = new File(base, "game");
                    tmp = new File(base, "game.import");
                    // Removes leftovers from an interrupted import; mkdirs returns false when the
                    // directory already exists, so isDirectory decides whether that is an error.
                    deleteTree(tmp);
                    if (!tmp.mkdirs() && !tmp.isDirectory()) {
                        throw new Exception("无法创建目录 " + tmp);
                    }

                    ContentResolver cr = app.getContentResolver();
                    String rootDoc = DocumentsContract.getTreeDocumentId(tree);
                    copyTree(cr, tree, rootDoc, tmp);

                    if (!containsExe(tmp)) {
                        throw new Exception("所选文件夹里没有 TheTreasuresofMontezuma.exe");
                    }

                    // Clears the previous import so renameTo has a free target; if the rename then
                    // fails, the old data is already gone and the catch removes the staging copy
                    // too.
                    deleteTree(dst);
                    if (!tmp.renameTo(dst)) {
                        throw new Exception("无法移动到 " + dst);
                    }

                    // Writing sPath before the volatile sState write means any thread that reads
                    // STATE_DONE also sees the new path.
                    sPath = dst.getAbsolutePath();
                    sState = STATE_DONE;
                    toast(app, "游戏文件导入完成");
                    Log.i(TAG, "game data imported to " + sPath);
                } catch (Exception e) {
                    Log.e(TAG, "game import failed", e);
                    if (tmp != null) {
                        deleteTree(tmp);
                    }
                    sState = STATE_FAILED;
                    toast(app, "导入失败：" + e.getMessage());
                }
            }
        }, "GameImporter").start();

        return true;
    }

    /**
     * Checks the root and each direct subdirectory; for example tmp/TheTreasuresofMontezuma.exe
     * and tmp/Game/TheTreasuresofMontezuma.exe both pass, but tmp/a/b/TheTreasuresofMontezuma.exe
     * does not.
     */
    private static boolean containsExe(File dir) {
        if (new File(dir, "TheTreasuresofMontezuma.exe").isFile()) {
            return true;
        }
        // Also look one level deep.
        File[] kids = dir.listFiles();
        if (kids == null) {
            return false;
        }
        for (File k : kids) {
            if (k.isDirectory() && new File(k, "TheTreasuresofMontezuma.exe").isFile()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads every child row into a list and closes the cursor before recursing, so no cursor stays
     * open during the descent; a null cursor copies nothing for that level without failing.
     */
    private static void copyTree(ContentResolver cr, Uri tree, String docId, File dst) throws Exception {
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId);
        List<String[]> entries = new ArrayList<String[]>();
        Cursor c = null;
        try {
            c = cr.query(childrenUri,
                    new String[] {
                            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            DocumentsContract.Document.COLUMN_MIME_TYPE },
                    null, null, null);
            if (c == null) {
                return;
            }
            while (c.moveToNext()) {
                entries.add(new String[] { c.getString(0), c.getString(1), c.getString(2) });
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        for (String[] e : entries) {
            String id = e[0];
            String name = e[1];
            String mime = e[2];
            // Skips rows without an id and names that could resolve outside dst or create nested
            // paths, so every written file stays directly inside its mapped directory.
            if (id == null || name == null || name.equals(".") || name.equals("..") ||
                name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) {
                continue;
            }
            // Only the directory MIME type triggers recursion; any other type, including a null
            // one, is copied as a plain file.
            if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                File sub = new File(dst, name);
                if (!sub.mkdirs() && !sub.isDirectory()) {
                    throw new Exception("无法创建目录 " + sub);
                }
                copyTree(cr, tree, id, sub);
            } else {
                Uri docUri = DocumentsContract.buildDocumentUriUsingTree(tree, id);
                InputStream in = cr.openInputStream(docUri);
                if (in == null) {
                    throw new Exception("无法读取 " + name);
                }
                // The outer finally closes the input even when the output cannot be created or
                // closing it throws.
                try {
                    // FileOutputStream truncates an existing file, so when two entries share a
                    // display name the later one wins.
                    OutputStream out = new FileOutputStream(new File(dst, name));
                    try {
                        byte[] buf = new byte[65536];
                        int n;
                        // read returns -1 at end of stream, and the loop also stops on a
                        // zero-length read.
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
            }
        }
    }

    /**
     * Removes children depth first, since File.delete fails on a non-empty directory; listFiles
     * returns null for files and missing paths, so only the final delete runs for them, and delete
     * failures are ignored here and only surface through the later mkdirs or renameTo checks.
     */
    private static void deleteTree(File f) {
        if (f == null) {
            return;
        }
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) {
                deleteTree(k);
            }
        }
        f.delete();
    }
}
