/*
 * Stand-in for the PDJpeg of the modified Android PDFBox the app was built on (that build can't be had), shadowing
 * stock PDFBox 1.8.17's class of the same name. It holds only the static members the app calls (util/imgUtils):
 * startGetSubImg / getSubImg / finishGetSubImg read a JPEG file band by band, top to bottom, into full-width
 * bitmaps. Each read is a slot in a small fixed table (id 1..SLOTS) holding android's BitmapRegionDecoder over the
 * file and the next row to read.
 */
package org.apache.pdfbox.pdmodel.graphics.xobject;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.io.FileInputStream;
import java.io.IOException;

public final class PDJpeg
{
    private static final int SLOTS = 8;
    private static final FileInputStream[] owner = new FileInputStream[SLOTS + 1];
    private static final BitmapRegionDecoder[] decoder = new BitmapRegionDecoder[SLOTS + 1];
    private static final int[] nextRow = new int[SLOTS + 1];
    private static final int[] scale = new int[SLOTS + 1];

    private PDJpeg()
    {
    }

    /** Returns the id of a new read, or 0 when the table is full or the file is no JPEG. */
    public static synchronized int startGetSubImg(FileInputStream in, int sampleScale)
    {
        int id = 0;
        for (int i = 1; i <= SLOTS; i++)
        {
            if (owner[i] == null)
            {
                id = i;
                break;
            }
        }
        if (id == 0 || in == null)
        {
            return 0;
        }
        BitmapRegionDecoder d;
        try
        {
            d = BitmapRegionDecoder.newInstance(in, false);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return 0;
        }
        if (d == null)
        {
            return 0;
        }
        owner[id] = in;
        decoder[id] = d;
        nextRow[id] = 0;
        scale[id] = sampleScale < 1 ? 1 : sampleScale;
        return id;
    }

    /** Draws the next rows (rows of the scaled image) into the top of stripe; returns the rows drawn. */
    public static synchronized int getSubImg(FileInputStream in, Bitmap stripe, int rows, int id) throws IOException
    {
        if (id < 1 || id > SLOTS || owner[id] == null || owner[id] != in)
        {
            throw new IOException("no sub-image read " + id);
        }
        BitmapRegionDecoder d = decoder[id];
        int s = scale[id];
        int top = nextRow[id];
        int bottom = Math.min(d.getHeight(), top + rows * s);
        if (bottom <= top)
        {
            return 0;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = s;
        opts.inPreferredConfig = stripe.getConfig();
        Bitmap band = d.decodeRegion(new Rect(0, top, d.getWidth(), bottom), opts);
        if (band == null)
        {
            throw new IOException("cannot decode rows " + top + " to " + bottom);
        }
        new Canvas(stripe).drawBitmap(band, 0, 0, null);
        int drawn = band.getHeight();
        band.recycle();
        nextRow[id] = bottom;
        return drawn;
    }

    public static synchronized void finishGetSubImg(FileInputStream in, int id)
    {
        if (id < 1 || id > SLOTS || owner[id] != in)
        {
            return;
        }
        if (decoder[id] != null)
        {
            decoder[id].recycle();
        }
        owner[id] = null;
        decoder[id] = null;
    }
}
