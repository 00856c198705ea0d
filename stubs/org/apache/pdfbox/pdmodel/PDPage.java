/*
 * Stand-in for the PDPage of the modified Android PDFBox the app was built on (that build can't be had). It
 * shadows stock PDFBox 1.8.17's class of the same name: stock's page tree (PDPageNode.getAllKids, reached through
 * PDDocumentCatalog.getAllPages) makes one for each page dictionary. It holds what the app calls
 * (file/PdfFileInfo): the page's size in points (crop box, else media box, else US Letter; its /Rotate applied),
 * that size fitted into a box, and android Bitmaps of the page or a part of it, which PageBitmaps draws; plus the
 * page's inherited entries that PageBitmaps reads (box, rotation, resources, content streams).
 */
package org.apache.pdfbox.pdmodel;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSStream;

public class PDPage
{
    private final COSDictionary dict;

    public PDPage(COSDictionary dict)
    {
        this.dict = dict;
    }

    COSDictionary dictionary()
    {
        return dict;
    }

    /** The page's own entry, else the nearest one up its page tree (boxes, rotation and resources are inherited). */
    private COSBase inherited(COSName key)
    {
        COSDictionary node = dict;
        for (int depth = 0; node != null && depth < 64; depth++)
        {
            COSBase value = node.getDictionaryObject(key);
            if (value != null)
            {
                return value;
            }
            COSBase parent = node.getDictionaryObject(COSName.PARENT, COSName.P);
            node = parent instanceof COSDictionary ? (COSDictionary) parent : null;
        }
        return null;
    }

    /** A rectangle entry as {left, bottom, right, top}, or null if it is no array of four numbers. */
    private static float[] rect(COSBase value)
    {
        if (!(value instanceof COSArray) || ((COSArray) value).size() < 4)
        {
            return null;
        }
        float[] v = new float[4];
        for (int i = 0; i < 4; i++)
        {
            COSBase n = ((COSArray) value).getObject(i);
            if (!(n instanceof COSNumber))
            {
                return null;
            }
            v[i] = ((COSNumber) n).floatValue();
        }
        return new float[] { Math.min(v[0], v[2]), Math.min(v[1], v[3]), Math.max(v[0], v[2]), Math.max(v[1], v[3]) };
    }

    /** The visible area in user space, {left, bottom, right, top}. */
    float[] box()
    {
        float[] box = rect(inherited(COSName.CROP_BOX));
        if (box == null)
        {
            box = rect(inherited(COSName.MEDIA_BOX));
        }
        return box != null ? box : new float[] { 0, 0, 612, 792 };
    }

    /** The page's turn clockwise: 0, 90, 180 or 270. */
    int rotation()
    {
        COSBase r = inherited(COSName.ROTATE);
        int turn = r instanceof COSNumber ? ((COSNumber) r).intValue() % 360 : 0;
        return (turn < 0 ? turn + 360 : turn) / 90 * 90;
    }

    COSDictionary resources()
    {
        COSBase res = inherited(COSName.RESOURCES);
        return res instanceof COSDictionary ? (COSDictionary) res : null;
    }

    /** The content streams, in order (one, or those of an array). */
    List<COSStream> contents()
    {
        List<COSStream> list = new ArrayList<COSStream>();
        COSBase c = dict.getDictionaryObject(COSName.CONTENTS);
        if (c instanceof COSStream)
        {
            list.add((COSStream) c);
        }
        else if (c instanceof COSArray)
        {
            for (int i = 0; i < ((COSArray) c).size(); i++)
            {
                COSBase s = ((COSArray) c).getObject(i);
                if (s instanceof COSStream)
                {
                    list.add((COSStream) s);
                }
            }
        }
        return list;
    }

    /** The page's width and height in points, as shown (turned by its rotation). */
    public PointF getOriginalPageSize()
    {
        float[] b = box();
        float w = b[2] - b[0];
        float h = b[3] - b[1];
        return rotation() % 180 == 0 ? new PointF(w, h) : new PointF(h, w);
    }

    /** The shown page scaled to fit a width x height box. */
    public PointF getPageSize(int width, int height)
    {
        PointF size = getOriginalPageSize();
        float fit = Math.min(width / size.x, height / size.y);
        return new PointF(size.x * fit, size.y * fit);
    }

    /** Image pixels per point of the page's sharpest image, at least 1. */
    public float getSampleRate()
    {
        return PageBitmaps.getSampleRate(this);
    }

    /**
     * The page fitted into width x height pixels, times expectRate when that is above 0; null when memory runs out.
     * The image type, cache folder and least rate are not used.
     */
    public Bitmap convertToImage(int imageType, int width, int height, File cacheDir, float minRate, float expectRate)
        throws IOException
    {
        return PageBitmaps.convertToImage(this, width, height, expectRate);
    }

    /** The part rect (in pixels of the page drawn at scale pixels per point) of the page. */
    public Bitmap convertPortionToImage(RectF rect, File tempDir, float scale) throws IOException, OutOfMemoryError
    {
        return PageBitmaps.convertPortionToImage(this, rect, scale);
    }
}
