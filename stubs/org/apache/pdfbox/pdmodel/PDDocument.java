/*
 * Stand-in for the PDDocument of the modified Android PDFBox the app was built on (that build can't be had). It
 * shadows stock PDFBox 1.8.17's class of the same name and holds only what the app calls (file/PdfFileInfo,
 * PreviewActivity) and what stock's catalog and standard security handler call on it. Stock does the work: its
 * PDFParser reads the file into a COSDocument (stream data in a scratch file), its PDDocumentCatalog and
 * PDDocumentInformation read that, and its security handler decrypts it. Added here: load from an open file with
 * the scratch file in a cache folder, InvalidPasswordException for a password that matches neither password, and
 * the process-wide stop flags that a load and the page drawing (PageBitmaps) look at.
 */
package org.apache.pdfbox.pdmodel;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.exceptions.CryptographyException;
import org.apache.pdfbox.exceptions.InvalidPasswordException;
import org.apache.pdfbox.io.RandomAccess;
import org.apache.pdfbox.io.RandomAccessFile;
import org.apache.pdfbox.io.RandomAccessFileInputStream;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.encryption.BadSecurityHandlerException;
import org.apache.pdfbox.pdmodel.encryption.PDEncryptionDictionary;
import org.apache.pdfbox.pdmodel.encryption.SecurityHandler;
import org.apache.pdfbox.pdmodel.encryption.SecurityHandlersManager;
import org.apache.pdfbox.pdmodel.encryption.StandardDecryptionMaterial;
import org.apache.pdfbox.pdmodel.encryption.StandardSecurityHandler;

public class PDDocument
{
    /** Set by stopParsing: page drawing in progress gives up. Cleared by its clear call and by the next load. */
    private static volatile boolean parsingStopped = false;
    /** Set by stopLoading: a load, and reading a page's image data, give up. Held until cleared. */
    private static volatile boolean loadingStopped = false;

    private COSDocument cos;

    private PDDocument(COSDocument cos)
    {
        this.cos = cos;
    }

    public static void stopParsing()
    {
        parsingStopped = true;
    }

    public static void clearStopParsingFlag()
    {
        parsingStopped = false;
    }

    public static void stopLoading()
    {
        loadingStopped = true;
    }

    public static void clearStopLoadingFlag()
    {
        loadingStopped = false;
    }

    /** Throws when either stop flag is set. */
    static void checkStopped() throws IOException
    {
        if (parsingStopped || loadingStopped)
        {
            throw new IOException(parsingStopped ? "page drawing stopped" : "loading stopped");
        }
    }

    /**
     * Parses the whole file, then closes it. Stream data goes to a scratch file made in cacheDir and unlinked at
     * once (kept in memory when cacheDir is no folder). Starting a load lifts an earlier stopParsing.
     */
    public static PDDocument load(RandomAccessFile file, File cacheDir) throws IOException
    {
        parsingStopped = false;
        RandomAccess scratch = null;
        COSDocument parsed = null;
        try
        {
            if (loadingStopped)
            {
                throw new IOException("loading stopped");
            }
            if (cacheDir != null && cacheDir.isDirectory())
            {
                File tmp = File.createTempFile("pdf", ".scratch", cacheDir);
                scratch = new RandomAccessFile(tmp, "rw");
                tmp.delete();
            }
            PDFParser parser = new PDFParser(new RandomAccessFileInputStream(file, 0, file.length()), scratch);
            parser.parse();
            parsed = parser.getDocument();
        }
        catch (IOException e)
        {
            if (scratch != null)
            {
                scratch.close();
            }
            throw e;
        }
        finally
        {
            file.close();
        }
        if (loadingStopped)
        {
            parsed.close();
            throw new IOException("loading stopped");
        }
        return new PDDocument(parsed);
    }

    /** The parsed file (stock's catalog and security handler work on it). */
    public COSDocument getDocument()
    {
        return cos;
    }

    public boolean isEncrypted()
    {
        return cos.isEncrypted();
    }

    public PDEncryptionDictionary getEncryptionDictionary()
    {
        COSDictionary dict = cos.getEncryptionDictionary();
        return dict == null ? null : new PDEncryptionDictionary(dict);
    }

    /** The security handler sets null once the document is decrypted. */
    public void setEncryptionDictionary(PDEncryptionDictionary dict)
    {
        cos.setEncryptionDictionary(dict == null ? null : dict.getCOSDictionary());
    }

    /**
     * Decrypts the document with its user or owner password.
     *
     * @throws InvalidPasswordException if the password is neither
     */
    public void decrypt(String password) throws CryptographyException, IOException, InvalidPasswordException
    {
        PDEncryptionDictionary dict = getEncryptionDictionary();
        if (dict == null)
        {
            return;
        }
        SecurityHandler handler;
        try
        {
            handler = SecurityHandlersManager.getInstance().getSecurityHandler(dict.getFilter());
        }
        catch (BadSecurityHandlerException e)
        {
            throw new CryptographyException(e);
        }
        try
        {
            handler.decryptDocument(this, new StandardDecryptionMaterial(password));
        }
        catch (CryptographyException e)
        {
            // the standard handler wraps its own failures (no digest, ...); one of its own is a password mismatch
            if (handler instanceof StandardSecurityHandler && e.getEmbedded() == null)
            {
                throw new InvalidPasswordException(e.getMessage());
            }
            throw e;
        }
        // object streams can be read only once decrypted
        cos.dereferenceObjectStreams();
    }

    public PDDocumentCatalog getDocumentCatalog()
    {
        return new PDDocumentCatalog(this, (COSDictionary) cos.getTrailer().getDictionaryObject(COSName.ROOT));
    }

    public PDDocumentInformation getDocumentInformation()
    {
        COSBase info = cos.getTrailer().getDictionaryObject(COSName.INFO);
        return info instanceof COSDictionary ? new PDDocumentInformation((COSDictionary) info)
                : new PDDocumentInformation();
    }

    public int getNumberOfPages()
    {
        return (int) getDocumentCatalog().getPages().getCount();
    }

    public void close() throws IOException
    {
        if (cos != null)
        {
            cos.close();
            cos = null;
        }
    }
}
