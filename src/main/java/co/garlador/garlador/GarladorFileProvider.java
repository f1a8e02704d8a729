/*
 * A read-only content provider for share files. getUriForFile puts a file's absolute path into a
 * content URI with the given authority. openFile opens that path again from the URI, and getType
 * guesses the MIME type from its last segment. The query, insert, delete and update methods all
 * throw.
 */
package co.garlador.garlador;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

/**
 * Serves the SDK's share media to the apps a share is sent to, read-only, through content URIs
 * that carry the file's path.
 */
public class GarladorFileProvider extends ContentProvider {

    /**
     * Throws NullPointerException when the app declares no provider with this authority.
     */
    @NonNull
    static Uri getUriForFile(@NonNull Context context, @NonNull String authority, @NonNull File file) {
        // The authority must resolve to a provider the app declares, so a URI is only handed out
        // when something can serve it.
        if (context.getPackageManager().resolveContentProvider(authority, 0) == null) {
            throw new NullPointerException("No provider declared with the authority " + authority);
        }
        return new Uri.Builder()
                .scheme("content")
                .authority(authority)
                .path(file.getAbsolutePath())
                .build();
    }

    @Override
    public boolean onCreate() {
        // Returns true because there is nothing to load at startup.
        return true;
    }

    @Nullable
    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        // The requested mode is ignored: the file opened from the URI's path is always read-only.
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * The MIME type from the file extension, e.g. "image/gif" for ".gif".
     */
    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // This returns null when the extension is unknown.
        return URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The provider only serves files through openFile, so query, like the other table
        // operations, throws.
        throw new UnsupportedOperationException("Read-only file provider");
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only file provider");
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only file provider");
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only file provider");
    }
}
