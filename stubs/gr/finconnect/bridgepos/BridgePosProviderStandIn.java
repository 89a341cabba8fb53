/*
 * Stand-in for the BridgePOS app's content provider (another app, authority
 * gr.finconnect.bridgepos.deeplink): answers content://<authority>/<path> with the one row the
 * run stored for that path, or with no cursor when it holds none. A run or test installs it
 * through Robolectric.setupContentProvider.
 */
package gr.finconnect.bridgepos;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class BridgePosProviderStandIn extends ContentProvider {

    public static final String AUTHORITY = "gr.finconnect.bridgepos.deeplink";

    /** Path (e.g. "config", "terminal") to its row: column name to value, null for SQL NULL. */
    public final Map<String, LinkedHashMap<String, String>> rows = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Map<String, String> row = rows.get(uri.getLastPathSegment());
        if (row == null) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(row.keySet().toArray(new String[0]));
        cursor.addRow(row.values().toArray());
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Read-only: the app never writes to BridgePOS. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
