/*
 * Stand-in for the PDCcitt of the modified Android PDFBox the app was built on (that build can't be had), shadowing
 * stock PDFBox 1.8.17's class of the same name. It holds only the static member the app calls (ScanErrActivity):
 * convertTiff2Bmp decodes the first image of a bilevel TIFF (CCITT G4, G3 or uncompressed) with
 * stock's CCITTFaxDecodeFilter and writes it as an 8-bit greyscale BMP, shrunk by a whole factor so that it
 * still covers the given box (in either orientation), each pixel the mean of the block it stands for.
 */
package org.apache.pdfbox.pdmodel.graphics.xobject;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.filter.CCITTFaxDecodeFilter;
import org.apache.pdfbox.io.IOUtils;

/**
 * Loads the whole TIFF into the static tiff buffer and sets the static byte-order flag big from
 * its header, so that u16, u32 and values read the first image directory through that shared
 * state; convertTiff2Bmp is synchronized because a parallel call would overwrite it. Strips are
 * copied into one packed 1-bit buffer: each strip is bit-reversed first when FillOrder is 2, and
 * run through the CCITT filter when compressed. The bits are then averaged in k-by-k blocks into
 * grey bytes, which writeBmp stores bottom-up in rows padded to 4 bytes. On an IOException,
 * RuntimeException or OutOfMemoryError, the buffer is dropped and the output file deleted; runtime
 * errors are rethrown as an IOException.
 */
public final class PDCcitt
{
    /**
     * Unlike stock PDFBox 1.8's PDCcitt, which extends PDXObjectImage and has public constructors
     * taking a PDF stream, this stub cannot be instantiated; only its static conversion can be
     * used.
     */
    private PDCcitt()
    {
    }

    private static boolean big;
    private static byte[] tiff;

    private static int u16(int off)
    {
        int a = tiff[off] & 0xff, b = tiff[off + 1] & 0xff;
        return big ? (a << 8) | b : (b << 8) | a;
    }

    private static long u32(int off)
    {
        long a = u16(off), b = u16(off + 2);
        return big ? (a << 16) | b : (b << 16) | a;
    }

    /** The values of a SHORT or LONG field entry. */
    private static long[] values(int entry)
    {
        int type = u16(entry + 2);
        int count = (int) u32(entry + 4);
        int size = type == 3 ? 2 : 4;
        int off = count * size <= 4 ? entry + 8 : (int) u32(entry + 8);
        long[] v = new long[count];
        for (int i = 0; i < count; i++)
        {
            v[i] = size == 2 ? u16(off + i * 2) : u32(off + i * 4);
        }
        return v;
    }

    public static synchronized void convertTiff2Bmp(String src, String dst, int boxA, int boxB) throws IOException
    {
        File out = new File(dst);
        try
        {
            InputStream in = new FileInputStream(src);
            try
            {
                tiff = IOUtils.toByteArray(in);
            }
            finally
            {
                in.close();
            }
            byte[] gray;
            int w, h;
            {
                if (tiff.length < 8 || !((tiff[0] == 'I' && tiff[1] == 'I') || (tiff[0] == 'M' && tiff[1] == 'M')))
                {
                    throw new IOException("not a TIFF file");
                }
                big = tiff[0] == 'M';
                if (u16(2) != 42)
                {
                    throw new IOException("not a TIFF file");
                }
                int ifd = (int) u32(4);
                int n = u16(ifd);
                w = 0;
                h = 0;
                int compression = 1, photometric = 0, fillOrder = 1, rowsPerStrip = Integer.MAX_VALUE;
                long t4 = 0;
                long[] offsets = null, counts = null;
                for (int i = 0; i < n; i++)
                {
                    int e = ifd + 2 + i * 12;
                    int tag = u16(e);
                    long[] v = values(e);
                    if (v.length == 0)
                    {
                        continue;
                    }
                    switch (tag)
                    {
                        case 256: w = (int) v[0]; break;
                        case 257: h = (int) v[0]; break;
                        case 259: compression = (int) v[0]; break;
                        case 262: photometric = (int) v[0]; break;
                        case 266: fillOrder = (int) v[0]; break;
                        case 273: offsets = v; break;
                        case 278: rowsPerStrip = (int) Math.min(Integer.MAX_VALUE, v[0]); break;
                        case 279: counts = v; break;
                        case 292: t4 = v[0]; break;
                        default: break;
                    }
                }
                if (w <= 0 || h <= 0 || offsets == null || counts == null || offsets.length != counts.length)
                {
                    throw new IOException("TIFF without a readable image");
                }
                int stride = (w + 7) / 8;
                byte[] bits = new byte[stride * h];
                int row = 0;
                for (int s = 0; s < offsets.length && row < h; s++)
                {
                    int rows = Math.min(rowsPerStrip, h - row);
                    byte[] data = new byte[(int) counts[s]];
                    System.arraycopy(tiff, (int) offsets[s], data, 0, data.length);
                    if (fillOrder == 2)
                    {
                        for (int i = 0; i < data.length; i++)
                        {
                            data[i] = (byte) (Integer.reverse(data[i] & 0xff) >>> 24);
                        }
                    }
                    byte[] plain;
                    if (compression == 1)
                    {
                        plain = data;
                    }
                    else if (compression == 3 || compression == 4)
                    {
                        COSDictionary parms = new COSDictionary();
                        parms.setInt(COSName.COLUMNS, w);
                        parms.setInt(COSName.ROWS, rows);
                        parms.setInt(COSName.K, compression == 4 ? -1 : ((t4 & 1) != 0 ? 50 : 0));
                        // keep the decoder's own sense: 1 is a black run
                        parms.setBoolean(COSName.BLACK_IS_1, true);
                        COSDictionary opts = new COSDictionary();
                        opts.setItem(COSName.DECODE_PARMS, parms);
                        opts.setInt(COSName.HEIGHT, rows);
                        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
                        new CCITTFaxDecodeFilter().decode(new ByteArrayInputStream(data), decoded, opts, 0);
                        plain = decoded.toByteArray();
                    }
                    else
                    {
                        throw new IOException("TIFF compression " + compression + " is not bilevel");
                    }
                    System.arraycopy(plain, 0, bits, row * stride, Math.min(plain.length, rows * stride));
                    row += rows;
                }
                tiff = null;
                // whole shrink factor, as small as lets the image still cover the box one way or the other
                int k1 = (int) Math.ceil(Math.max((double) w / Math.max(1, boxA), (double) h / Math.max(1, boxB)));
                int k2 = (int) Math.ceil(Math.max((double) w / Math.max(1, boxB), (double) h / Math.max(1, boxA)));
                int k = Math.max(1, Math.min(k1, k2));
                int ow = (w + k - 1) / k;
                int oh = (h + k - 1) / k;
                // black is a set bit, unless the TIFF says 0 is black (photometric 1)
                boolean setIsBlack = photometric != 1;
                gray = new byte[ow * oh];
                int[] sum = new int[ow];
                int[] cnt = new int[ow];
                for (int oy = 0; oy < oh; oy++)
                {
                    java.util.Arrays.fill(sum, 0);
                    java.util.Arrays.fill(cnt, 0);
                    for (int y = oy * k; y < Math.min(h, oy * k + k); y++)
                    {
                        int base = y * stride;
                        for (int x = 0; x < w; x++)
                        {
                            boolean set = ((bits[base + (x >> 3)] >> (7 - (x & 7))) & 1) != 0;
                            if (set != setIsBlack)
                            {
                                sum[x / k] += 255;
                            }
                            cnt[x / k]++;
                        }
                    }
                    for (int ox = 0; ox < ow; ox++)
                    {
                        gray[oy * ow + ox] = (byte) (cnt[ox] == 0 ? 255 : sum[ox] / cnt[ox]);
                    }
                }
                w = ow;
                h = oh;
            }
            writeBmp(out, gray, w, h);
        }
        catch (IOException e)
        {
            tiff = null;
            out.delete();
            throw e;
        }
        catch (RuntimeException e)
        {
            tiff = null;
            out.delete();
            throw new IOException("cannot read the TIFF file: " + e);
        }
        catch (OutOfMemoryError e)
        {
            tiff = null;
            out.delete();
            throw e;
        }
    }

    private static void le32(OutputStream o, int v) throws IOException
    {
        o.write(v);
        o.write(v >> 8);
        o.write(v >> 16);
        o.write(v >> 24);
    }

    private static void le16(OutputStream o, int v) throws IOException
    {
        o.write(v);
        o.write(v >> 8);
    }

    /** An 8-bit BMP with a grey palette, rows bottom-up. */
    private static void writeBmp(File file, byte[] gray, int w, int h) throws IOException
    {
        int rowSize = (w + 3) & ~3;
        int dataOff = 14 + 40 + 256 * 4;
        OutputStream o = new BufferedOutputStream(new FileOutputStream(file), 65536);
        try
        {
            o.write('B');
            o.write('M');
            le32(o, dataOff + rowSize * h);
            le32(o, 0);
            le32(o, dataOff);
            le32(o, 40);
            le32(o, w);
            le32(o, h);
            le16(o, 1);
            le16(o, 8);
            le32(o, 0);
            le32(o, rowSize * h);
            le32(o, 2835);
            le32(o, 2835);
            le32(o, 256);
            le32(o, 0);
            for (int i = 0; i < 256; i++)
            {
                o.write(i);
                o.write(i);
                o.write(i);
                o.write(0);
            }
            byte[] pad = new byte[rowSize - w];
            for (int y = h - 1; y >= 0; y--)
            {
                o.write(gray, y * w, w);
                o.write(pad);
            }
        }
        finally
        {
            o.close();
        }
    }
}
