/*
 * Stand-in for androidx.documentfile.provider.DocumentFile from the AndroidX DocumentFile
 * library, which no registry this build reaches serves. It works on the files the URIs name:
 * content:// URIs through DocumentsContract and the ContentResolver (a tree URI from
 * ACTION_OPEN_DOCUMENT_TREE or a single document), file:// URIs through java.io.File.
 * Only the members the app calls, and those the move into a picked folder needs, are here.
 * The external storage provider's URIs (com.android.externalstorage.documents, document ids
 * "primary:<path>", what the system folder picker answers) name files under shared storage and
 * are worked on as those files, as no such provider runs here.
 */
package androidx.documentfile.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public abstract class DocumentFile {

    DocumentFile() {
    }

    public static DocumentFile fromSingleUri(Context context, Uri singleUri) {
        if (ContentResolver.SCHEME_FILE.equals(singleUri.getScheme())) {
            return new RawDocumentFile(new File(singleUri.getPath()));
        }
        if (EXTERNAL_STORAGE_AUTHORITY.equals(singleUri.getAuthority())) {
            return new RawDocumentFile(externalStorageFile(DocumentsContract.getDocumentId(singleUri)));
        }
        return new ContentDocumentFile(context, singleUri, false);
    }

    public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
        if (ContentResolver.SCHEME_FILE.equals(treeUri.getScheme())) {
            return new RawDocumentFile(new File(treeUri.getPath()));
        }
        String documentId = DocumentsContract.isDocumentUri(context, treeUri)
                ? DocumentsContract.getDocumentId(treeUri)
                : DocumentsContract.getTreeDocumentId(treeUri);
        if (EXTERNAL_STORAGE_AUTHORITY.equals(treeUri.getAuthority())) {
            return new RawDocumentFile(externalStorageFile(documentId));
        }
        return new ContentDocumentFile(context,
                DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId), true);
    }

    private static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";

    /** "primary:Documents/X" names Documents/X on the shared storage. */
    private static File externalStorageFile(String documentId) {
        String path = documentId.substring(documentId.indexOf(':') + 1);
        return new File(android.os.Environment.getExternalStorageDirectory(), path);
    }

    public abstract Uri getUri();

    public abstract String getName();

    public abstract boolean isDirectory();

    public abstract long length();

    public abstract boolean exists();

    public abstract boolean delete();

    public abstract DocumentFile[] listFiles();

    /** Returns the new file, or null when it could not be made. */
    public abstract DocumentFile createFile(String mimeType, String displayName);

    /** Returns the new directory, or null when it could not be made. */
    public abstract DocumentFile createDirectory(String displayName);

    /** The first child with exactly this name, or null. */
    public DocumentFile findFile(String displayName) {
        for (DocumentFile doc : listFiles()) {
            if (displayName.equals(doc.getName())) {
                return doc;
            }
        }
        return null;
    }

    /** A document behind a content:// URI; a tree document can list and create children. */
    private static class ContentDocumentFile extends DocumentFile {
        private final Context mContext;
        private final Uri mUri;
        private final boolean mTree;

        ContentDocumentFile(Context context, Uri uri, boolean tree) {
            mContext = context;
            mUri = uri;
            mTree = tree;
        }

        @Override
        public Uri getUri() {
            return mUri;
        }

        @Override
        public String getName() {
            return queryString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
        }

        @Override
        public boolean isDirectory() {
            return DocumentsContract.Document.MIME_TYPE_DIR.equals(
                    queryString(DocumentsContract.Document.COLUMN_MIME_TYPE));
        }

        @Override
        public long length() {
            Cursor c = null;
            try {
                c = mContext.getContentResolver().query(mUri,
                        new String[] { DocumentsContract.Document.COLUMN_SIZE }, null, null, null);
                if (c != null && c.moveToFirst() && !c.isNull(0)) {
                    return c.getLong(0);
                }
                return 0;
            } catch (Exception e) {
                return 0;
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        @Override
        public boolean exists() {
            Cursor c = null;
            try {
                c = mContext.getContentResolver().query(mUri,
                        new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID }, null, null, null);
                return c != null && c.getCount() > 0;
            } catch (Exception e) {
                return false;
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        @Override
        public boolean delete() {
            try {
                return DocumentsContract.deleteDocument(mContext.getContentResolver(), mUri);
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public DocumentFile[] listFiles() {
            if (!mTree) {
                throw new UnsupportedOperationException();
            }
            Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(mUri,
                    DocumentsContract.getDocumentId(mUri));
            ArrayList<DocumentFile> results = new ArrayList<DocumentFile>();
            Cursor c = null;
            try {
                c = mContext.getContentResolver().query(childrenUri,
                        new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID }, null, null, null);
                while (c != null && c.moveToNext()) {
                    results.add(new ContentDocumentFile(mContext,
                            DocumentsContract.buildDocumentUriUsingTree(mUri, c.getString(0)), true));
                }
            } catch (Exception e) {
                // An unreadable folder lists as empty.
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return results.toArray(new DocumentFile[results.size()]);
        }

        @Override
        public DocumentFile createFile(String mimeType, String displayName) {
            if (!mTree) {
                throw new UnsupportedOperationException();
            }
            Uri result = null;
            try {
                result = DocumentsContract.createDocument(mContext.getContentResolver(), mUri,
                        mimeType, displayName);
            } catch (Exception e) {
                // Reported as null below.
            }
            return (result != null) ? new ContentDocumentFile(mContext, result, true) : null;
        }

        @Override
        public DocumentFile createDirectory(String displayName) {
            return createFile(DocumentsContract.Document.MIME_TYPE_DIR, displayName);
        }

        private String queryString(String column) {
            Cursor c = null;
            try {
                c = mContext.getContentResolver().query(mUri, new String[] { column }, null, null, null);
                if (c != null && c.moveToFirst() && !c.isNull(0)) {
                    return c.getString(0);
                }
                return null;
            } catch (Exception e) {
                return null;
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    /** A file or folder behind a file:// URI. */
    private static class RawDocumentFile extends DocumentFile {
        private final File mFile;

        RawDocumentFile(File file) {
            mFile = file;
        }

        @Override
        public Uri getUri() {
            return Uri.fromFile(mFile);
        }

        @Override
        public String getName() {
            return mFile.getName();
        }

        @Override
        public boolean isDirectory() {
            return mFile.isDirectory();
        }

        @Override
        public long length() {
            return mFile.length();
        }

        @Override
        public boolean exists() {
            return mFile.exists();
        }

        @Override
        public boolean delete() {
            deleteContents(mFile);
            return mFile.delete();
        }

        @Override
        public DocumentFile[] listFiles() {
            ArrayList<DocumentFile> results = new ArrayList<DocumentFile>();
            File[] files = mFile.listFiles();
            if (files != null) {
                for (File file : files) {
                    results.add(new RawDocumentFile(file));
                }
            }
            return results.toArray(new DocumentFile[results.size()]);
        }

        @Override
        public DocumentFile createFile(String mimeType, String displayName) {
            // As the platform's document providers do, the type's extension is added only where
            // the name does not already end with it.
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            // The AndroidX RawDocumentFile appends the extension whenever the type has one, so
            // "scan.pdf" with application/pdf becomes "scan.pdf.pdf" there, but stays "scan.pdf"
            // in this version.
            if (extension != null && !displayName.toLowerCase().endsWith("." + extension)) {
                displayName += "." + extension;
            }
            File target = new File(mFile, displayName);
            try {
                target.createNewFile();
                return new RawDocumentFile(target);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public DocumentFile createDirectory(String displayName) {
            File target = new File(mFile, displayName);
            if (target.isDirectory() || target.mkdir()) {
                return new RawDocumentFile(target);
            }
            return null;
        }

        private static boolean deleteContents(File dir) {
            File[] files = dir.listFiles();
            boolean success = true;
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        success &= deleteContents(file);
                    }
                    if (!file.delete()) {
                        success = false;
                    }
                }
            }
            return success;
        }
    }
}
