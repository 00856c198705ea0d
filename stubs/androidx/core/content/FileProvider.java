/*
 * Stand-in for androidx.core.content.FileProvider from the AndroidX Core library, which no
 * registry this build reaches serves. The manifest names it as the app's provider. It hands out
 * content:// URIs for files under the roots that the provider's
 * <meta-data android:name="android.support.FILE_PROVIDER_PATHS"> xml names (root-path,
 * files-path, cache-path, external-path, external-files-path, external-cache-path,
 * external-media-path), and lets other apps read those files through query, getType and
 * openFile. A URI has the form content://authority/<root name>/<path below the root>.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FileProvider extends ContentProvider {

    private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";

    private static final String[] COLUMNS = { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };

    /** Root name to root folder, per authority, read once. */
    private static final HashMap<String, HashMap<String, File>> sCache = new HashMap<String, HashMap<String, File>>();

    private String mAuthority;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        if (info.exported) {
            throw new SecurityException("Provider must not be exported");
        }
        if (!info.grantUriPermissions) {
            throw new SecurityException("Provider must grant uri permissions");
        }
        mAuthority = info.authority.split(";")[0];
    }

    public static Uri getUriForFile(Context context, String authority, File file) {
        HashMap<String, File> roots = getRoots(context, authority);
        String path;
        try {
            path = file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
        Map.Entry<String, File> best = null;
        for (Map.Entry<String, File> root : roots.entrySet()) {
            String rootPath = root.getValue().getPath();
            if (belongsToRoot(path, rootPath)
                    && (best == null || rootPath.length() > best.getValue().getPath().length())) {
                best = root;
            }
        }
        if (best == null) {
            throw new IllegalArgumentException("Failed to find configured root that contains " + path);
        }
        String rootPath = best.getValue().getPath();
        path = path.substring(rootPath.endsWith("/") ? rootPath.length() : rootPath.length() + 1);
        return new Uri.Builder().scheme("content").authority(authority)
                .encodedPath(Uri.encode(best.getKey()) + '/' + Uri.encode(path, "/")).build();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        File file = getFileForUri(uri);
        if (projection == null) {
            projection = COLUMNS;
        }
        String[] cols = new String[projection.length];
        Object[] values = new Object[projection.length];
        int i = 0;
        for (String col : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                cols[i] = OpenableColumns.DISPLAY_NAME;
                values[i++] = file.getName();
            } else if (OpenableColumns.SIZE.equals(col)) {
                cols[i] = OpenableColumns.SIZE;
                values[i++] = file.length();
            }
        }
        String[] outCols = new String[i];
        Object[] outValues = new Object[i];
        System.arraycopy(cols, 0, outCols, 0, i);
        System.arraycopy(values, 0, outValues, 0, i);
        MatrixCursor cursor = new MatrixCursor(outCols, 1);
        cursor.addRow(outValues);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        File file = getFileForUri(uri);
        int lastDot = file.getName().lastIndexOf('.');
        if (lastDot >= 0) {
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    file.getName().substring(lastDot + 1).toLowerCase());
            if (mime != null) {
                return mime;
            }
        }
        return "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(getFileForUri(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return getFileForUri(uri).delete() ? 1 : 0;
    }

    private File getFileForUri(Uri uri) {
        String path = uri.getEncodedPath();
        int splitIndex = path.indexOf('/', 1);
        if (splitIndex < 0) {
            throw new IllegalArgumentException("Unable to find configured root for " + uri);
        }
        String tag = Uri.decode(path.substring(1, splitIndex));
        path = Uri.decode(path.substring(splitIndex + 1));
        File root = getRoots(getContext(), mAuthority).get(tag);
        if (root == null) {
            throw new IllegalArgumentException("Unable to find configured root for " + uri);
        }
        File file = new File(root, path);
        try {
            file = file.getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
        if (!belongsToRoot(file.getPath(), root.getPath())) {
            throw new SecurityException("Resolved path jumped beyond configured root");
        }
        return file;
    }

    private static boolean belongsToRoot(String path, String rootPath) {
        return path.equals(rootPath)
                || path.startsWith(rootPath.endsWith("/") ? rootPath : rootPath + '/');
    }

    /** Reads the roots of the provider with this authority from its paths xml. */
    private static HashMap<String, File> getRoots(Context context, String authority) {
        synchronized (sCache) {
            HashMap<String, File> roots = sCache.get(authority);
            if (roots != null) {
                return roots;
            }
            ProviderInfo info = context.getPackageManager().resolveContentProvider(authority,
                    PackageManager.GET_META_DATA);
            if (info == null) {
                throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
            }
            roots = new HashMap<String, File>();
            XmlResourceParser in = context.getResources().getXml(
                    info.metaData.getInt(META_DATA_FILE_PROVIDER_PATHS));
            try {
                int type;
                while ((type = in.next()) != XmlPullParser.END_DOCUMENT) {
                    if (type != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String tag = in.getName();
                    String name = in.getAttributeValue(null, "name");
                    String path = in.getAttributeValue(null, "path");
                    File target = null;
                    if ("root-path".equals(tag)) {
                        target = new File("/");
                    } else if ("files-path".equals(tag)) {
                        target = context.getFilesDir();
                    } else if ("cache-path".equals(tag)) {
                        target = context.getCacheDir();
                    } else if ("external-path".equals(tag)) {
                        target = Environment.getExternalStorageDirectory();
                    } else if ("external-files-path".equals(tag)) {
                        target = firstOf(context.getExternalFilesDirs(null));
                    } else if ("external-cache-path".equals(tag)) {
                        target = firstOf(context.getExternalCacheDirs());
                    } else if ("external-media-path".equals(tag)) {
                        target = firstOf(context.getExternalMediaDirs());
                    }
                    // An entry with an empty or missing name is skipped silently here, while the
                    // AndroidX FileProvider throws IllegalArgumentException ("Name must not be
                    // empty") for it.
                    if (target != null && !TextUtils.isEmpty(name)) {
                        if (!TextUtils.isEmpty(path)) {
                            target = new File(target, path);
                        }
                        roots.put(name, target.getCanonicalFile());
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                throw new IllegalArgumentException("Failed to parse " + META_DATA_FILE_PROVIDER_PATHS + " meta-data", e);
            } finally {
                in.close();
            }
            sCache.put(authority, roots);
            return roots;
        }
    }

    private static File firstOf(File[] dirs) {
        return (dirs != null && dirs.length > 0) ? dirs[0] : null;
    }
}
