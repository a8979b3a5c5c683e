/*
 * Answers the download id, status and progress of a show by scanning every system DownloadManager
 * entry for one whose URI equals the show's stream URL. The helper findDownload leaves the cursor
 * on the matching row, and each public method reads its columns from that row and then closes the
 * cursor. Nothing is cached, so every call runs a new query.
 */
package com.sollavo.core.clients;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

import com.sollavo.core.models.ShowModel;

/**
 * Downloads of past shows through the system DownloadManager, found by the show's stream URL.
 * Status: 0 not downloaded, 1 downloading, 2 downloaded, 3 failed.
 */
public class ShowsDownloadManager {
    public static final String DOWNLOAD_STATUS_CHANGED = "com.sollavo.core.clients.DOWNLOAD_STATUS_CHANGED";
    public static final String ID_KEY = "ID_KEY";
    public static final String STATUS_KEY = "STATUS_KEY";
    public static final String PROGRESS_KEY = "PROGRESS_KEY";

    private static ShowsDownloadManager sInstance;

    private final DownloadManager mDownloadManager;

    private ShowsDownloadManager(Context context) {
        mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public static synchronized ShowsDownloadManager getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept, so the singleton holds no reference to the activity
            // that first asked for it.
            sInstance = new ShowsDownloadManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * The DownloadManager id of the show's download, -1 when there is none.
     */
    public long identifier(ShowModel show) {
        // The returned cursor already sits on the matching row, so no move is needed before
        // reading it.
        Cursor cursor = findDownload(show);
        if (cursor == null) {
            return -1;
        }
        long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        cursor.close();
        return id;
    }

    public int getStatus(ShowModel show) {
        Cursor cursor = findDownload(show);
        if (cursor == null) {
            return 0;
        }
        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
        cursor.close();
        // Pending, running and paused downloads, and any other status, map to 1 (downloading).
        switch (status) {
            case DownloadManager.STATUS_SUCCESSFUL:
                return 2;
            case DownloadManager.STATUS_FAILED:
                return 3;
            default:
                return 1;
        }
    }

    /**
     * The downloaded part, from 0 to 1.
     */
    public float getProgress(ShowModel show) {
        Cursor cursor = findDownload(show);
        if (cursor == null) {
            return 0f;
        }
        long total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        long done = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
        cursor.close();
        // The fraction comes from the two byte counts. For example, 25 of 100 bytes gives 0.25. An
        // unknown or zero total gives 0, which also avoids dividing by zero.
        return total > 0 ? (float) done / total : 0f;
    }

    private Cursor findDownload(ShowModel show) {
        // An empty query returns every download the system knows, so this is a linear scan.
        Cursor cursor = mDownloadManager.query(new DownloadManager.Query());
        if (cursor == null) {
            return null;
        }
        int uriColumn = cursor.getColumnIndex(DownloadManager.COLUMN_URI);
        while (cursor.moveToNext()) {
            // The first matching row wins. The caller then owns the cursor and must close it.
            if (show.getStreamUrl().equals(cursor.getString(uriColumn))) {
                return cursor;
            }
        }
        cursor.close();
        return null;
    }
}
