/*
 * Turns a Uri into a filesystem path string, or null when no path is found. getPath() is the entry
 * point: file Uris give their own path, and other Uris go to getDocumentPath() from API 19 or to
 * getDataColumn() below it. getDocumentPath() picks a route by provider authority. For downloads,
 * media and plain content Uris it hands a Uri to queryDataColumn(), which reads the "_data" column
 * of the first row.
 */
package app.file.path;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.Toast;

public class FilePathResolver {
    private Context context;
    private static FilePathResolver instance = null;

    private FilePathResolver(Context context) {
        this.context = context;
    }

    /**
     * Creates the shared instance on the first call. Later calls return it and ignore ctx, so the
     * Context from the first call is the one kept.
     */
    public static FilePathResolver getInstance(Context ctx) {
        if (instance == null) {
            instance = new FilePathResolver(ctx);
        }
        return instance;
    }

    @SuppressLint({"NewApi"})
    private String getDocumentPath(Context ctx, Uri uri) {
        String datafilePath = null;
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(ctx, uri)) {
            if (isExternalStorageDocument(uri)) {
                // An id such as "primary:DCIM/a.jpg" splits into volume "primary" and
                // "DCIM/a.jpg", giving the external storage directory plus "/DCIM/a.jpg". Any
                // other volume leaves the result null.
                String[] split = DocumentsContract.getDocumentId(uri).split(":");
                if ("primary".equalsIgnoreCase(split[0])) {
                    datafilePath = Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (isDownloadsDocument(uri)) {
                // The document id is parsed as a long and appended to the public downloads Uri, so
                // id "15" queries ".../public_downloads/15". An id that is not a plain number
                // makes Long.valueOf throw NumberFormatException.
                datafilePath = queryDataColumn(ctx, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(DocumentsContract.getDocumentId(uri))), null, null);
            } else {
                if (isMediaDocument(uri)) {
                    // An id such as "image:42" splits so that "image" picks the MediaStore table
                    // and "42" is bound to the _id=? selection.
                    String[] split2 = DocumentsContract.getDocumentId(uri).split(":");
                    String type = split2[0];
                    Uri contentUri = null;
                    if ("image".equals(type)) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(type)) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(type)) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }
                    datafilePath = queryDataColumn(ctx, contentUri, "_id=?", new String[]{split2[1]});
                }
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            datafilePath = queryDataColumn(ctx, uri, null, null);
        }
        return datafilePath;
    }

    /**
     * Returns the "_data" value of the first row, or null when the cursor is null or empty.
     * getColumnIndexOrThrow throws IllegalArgumentException if the provider lacks that column, and
     * the finally block still closes the cursor.
     */
    private String queryDataColumn(Context ctx, Uri uri, String selection, String[] selectionArgs) {
        String ret = null;
        Cursor cursor = null;
        String[] projection = new String[]{"_data"};
        try {
            cursor = ctx.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                ret = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            }
            return ret;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reached from getPath() below API 19. Returns null when there is no cursor or no row.
     */
    private String getDataColumn(Uri uri) {
        String ret = null;
        String[] projection = new String[]{"_data"};
        Cursor cursor = this.context.getContentResolver().query(uri, projection, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                ret = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    private boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public String getPath(Uri uri) {
        // File Uris skip any query: the path comes straight from the Uri and is also shown as a
        // short toast.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            String path = uri.getPath();
            Toast.makeText(this.context, path, Toast.LENGTH_SHORT).show();
            return path;
        }
        // From API 19, where document Uris begin, getDocumentPath() resolves the Uri. Below API 19
        // the Uri is queried directly.
        return Build.VERSION.SDK_INT >= 19 ? getDocumentPath(this.context, uri) : getDataColumn(uri);
    }
}
