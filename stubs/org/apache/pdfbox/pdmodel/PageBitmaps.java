/*
 * Stand-in helper of PDPage (the page of the modified Android PDFBox the app was built on, see there): it draws a
 * page as an android Bitmap by drawing the page's images where its content stream places them (the q/Q, cm and Do
 * operators, form XObjects followed) on white. Nothing else on a page is drawn, so a page with no image stays
 * white. Images are read through stock PDFBox 1.8.17's COS objects and filters: DCT (JPEG) data goes to android's
 * BitmapFactory / BitmapRegionDecoder, everything else (CCITT G4 through stock's fax decoder, Flate, ...) is
 * decoded by the stock filters and turned into pixels here.
 * All work is done under one lock, because the document's scratch file is read with seeks.
 */
package org.apache.pdfbox.pdmodel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.filter.FilterManager;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.util.PDFOperator;

public final class PageBitmaps
{
    private static final Object LOCK = new Object();

    /** The images of the page read last (by identity of its dictionary). */
    private static COSDictionary cachedPage = null;
    private static List<Placed> cachedImages = null;

    /** For part images: the region decoder of the DCT image used last. */
    private static COSStream cachedRegionStream = null;
    private static BitmapRegionDecoder cachedRegionDecoder = null;

    /** For part images: the decoded non-DCT image used last, and its sample step. */
    private static COSStream cachedFullStream = null;
    private static int cachedFullStep = 0;
    private static Bitmap cachedFull = null;

    private PageBitmaps()
    {
    }

    /** An image XObject and the matrix that maps its unit square into user space. */
    private static final class Placed
    {
        final COSStream image;
        final Matrix ctm;

        Placed(COSStream image, Matrix ctm)
        {
            this.image = image;
            this.ctm = ctm;
        }
    }

    // ------------------------------------------------------------------ page geometry

    /** Maps user space to the pixels of the (rotated) page drawn at scale pixels per point. */
    private static Matrix userToDevice(PDPage page, float scale)
    {
        float[] box = page.box();
        float w = (box[2] - box[0]) * scale;
        float h = (box[3] - box[1]) * scale;
        Matrix m = new Matrix();
        m.setTranslate(-box[0], -box[1]);
        m.postScale(scale, -scale);
        m.postTranslate(0, h);
        int r = page.rotation();
        if (r != 0)
        {
            m.postRotate(r);
            if (r == 90)
            {
                m.postTranslate(h, 0);
            }
            else if (r == 180)
            {
                m.postTranslate(w, h);
            }
            else
            {
                m.postTranslate(0, w);
            }
        }
        return m;
    }

    // ------------------------------------------------------------------ the page's images

    private static List<Placed> images(PDPage page) throws IOException
    {
        COSDictionary dict = page.dictionary();
        if (dict == cachedPage && cachedImages != null)
        {
            return cachedImages;
        }
        List<Placed> list = new ArrayList<Placed>();
        List<Object> tokens = new ArrayList<Object>();
        for (COSStream contents : page.contents())
        {
            tokens.addAll(tokens(contents));
        }
        walk(tokens, page.resources(), new Matrix(), list, 0);
        cachedPage = dict;
        cachedImages = list;
        return list;
    }

    private static List<Object> tokens(COSStream s) throws IOException
    {
        PDFStreamParser parser = new PDFStreamParser(s);
        parser.parse();
        List<Object> tokens = parser.getTokens();
        parser.close();
        return tokens;
    }

    private static Matrix pdfMatrix(float a, float b, float c, float d, float e, float f)
    {
        Matrix m = new Matrix();
        m.setValues(new float[] { a, c, e, b, d, f, 0, 0, 1 });
        return m;
    }

    private static void walk(List<Object> tokens, COSDictionary resources, Matrix start, List<Placed> out, int depth)
        throws IOException
    {
        Matrix ctm = new Matrix(start);
        ArrayList<Matrix> stack = new ArrayList<Matrix>();
        ArrayList<COSBase> operands = new ArrayList<COSBase>();
        for (Object token : tokens)
        {
            if (!(token instanceof PDFOperator))
            {
                if (token instanceof COSBase)
                {
                    operands.add((COSBase) token);
                }
                continue;
            }
            String op = ((PDFOperator) token).getOperation();
            if ("q".equals(op))
            {
                stack.add(new Matrix(ctm));
            }
            else if ("Q".equals(op))
            {
                if (!stack.isEmpty())
                {
                    ctm = stack.remove(stack.size() - 1);
                }
            }
            else if ("cm".equals(op) && operands.size() >= 6)
            {
                float[] v = new float[6];
                boolean ok = true;
                for (int i = 0; i < 6; i++)
                {
                    COSBase o = operands.get(operands.size() - 6 + i);
                    if (o instanceof COSNumber)
                    {
                        v[i] = ((COSNumber) o).floatValue();
                    }
                    else
                    {
                        ok = false;
                    }
                }
                if (ok)
                {
                    Matrix m = pdfMatrix(v[0], v[1], v[2], v[3], v[4], v[5]);
                    m.postConcat(ctm);
                    ctm = m;
                }
            }
            else if ("Do".equals(op) && !operands.isEmpty() && resources != null)
            {
                COSBase name = operands.get(operands.size() - 1);
                COSBase xobjects = resources.getDictionaryObject(COSName.XOBJECT);
                if (name instanceof COSName && xobjects instanceof COSDictionary)
                {
                    COSBase x = ((COSDictionary) xobjects).getDictionaryObject((COSName) name);
                    if (x instanceof COSStream)
                    {
                        COSStream xs = (COSStream) x;
                        COSBase subtype = xs.getDictionaryObject(COSName.SUBTYPE);
                        if (COSName.IMAGE.equals(subtype))
                        {
                            out.add(new Placed(xs, new Matrix(ctm)));
                        }
                        else if (COSName.FORM.equals(subtype) && depth < 10)
                        {
                            Matrix fm = new Matrix();
                            COSBase mat = xs.getDictionaryObject(COSName.MATRIX);
                            if (mat instanceof COSArray && ((COSArray) mat).size() >= 6)
                            {
                                COSArray a = (COSArray) mat;
                                float[] v = new float[6];
                                for (int i = 0; i < 6; i++)
                                {
                                    COSBase o = a.getObject(i);
                                    v[i] = o instanceof COSNumber ? ((COSNumber) o).floatValue() : 0;
                                }
                                fm = pdfMatrix(v[0], v[1], v[2], v[3], v[4], v[5]);
                            }
                            // The form's /BBox is not used as a clip, unlike the PDF standard,
                            // which clips a form's content to it. Only /Matrix (identity when
                            // absent, 0 for a non-number entry) is joined to the current matrix.
                            fm.postConcat(ctm);
                            COSBase fr = xs.getDictionaryObject(COSName.RESOURCES);
                            walk(tokens(xs), fr instanceof COSDictionary ? (COSDictionary) fr : resources, fm, out,
                                    depth + 1);
                        }
                    }
                }
            }
            operands.clear();
        }
    }

    /** Maps the image's pixels (row 0 at the top) to its unit square. */
    private static Matrix pixelsToUnit(int width, int height)
    {
        Matrix m = new Matrix();
        m.setValues(new float[] { 1f / width, 0, 0, 0, -1f / height, 1, 0, 0, 1 });
        return m;
    }

    private static int imgWidth(COSStream s)
    {
        return s.getInt(COSName.WIDTH, COSName.W, 0);
    }

    private static int imgHeight(COSStream s)
    {
        return s.getInt(COSName.HEIGHT, COSName.H, 0);
    }

    // ------------------------------------------------------------------ sample rate

    public static float getSampleRate(PDPage page)
    {
        synchronized (LOCK)
        {
            float rate = 1;
            try
            {
                for (Placed p : images(page))
                {
                    float[] v = new float[9];
                    p.ctm.getValues(v);
                    double len = Math.hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y]);
                    if (len > 0)
                    {
                        rate = Math.max(rate, (float) (imgWidth(p.image) / len));
                    }
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            return rate;
        }
    }

    // ------------------------------------------------------------------ drawing

    public static Bitmap convertToImage(PDPage page, int width, int height, float expectRate) throws IOException
    {
        synchronized (LOCK)
        {
            PDDocument.checkStopped();
            PointF size = page.getOriginalPageSize();
            float scale = Math.min(width / size.x, height / size.y);
            if (expectRate > 0)
            {
                scale *= expectRate;
            }
            int w = Math.max(1, Math.round(size.x * scale));
            int h = Math.max(1, Math.round(size.y * scale));
            Bitmap bmp;
            try
            {
                bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
            catch (OutOfMemoryError e)
            {
                return null;
            }
            Canvas canvas = new Canvas(bmp);
            canvas.drawColor(Color.WHITE);
            try
            {
                draw(page, canvas, userToDevice(page, scale), w, h, false);
            }
            catch (OutOfMemoryError e)
            {
                bmp.recycle();
                return null;
            }
            catch (IOException e)
            {
                bmp.recycle();
                throw e;
            }
            return bmp;
        }
    }

    public static Bitmap convertPortionToImage(PDPage page, RectF rect, float scale) throws IOException
    {
        synchronized (LOCK)
        {
            PDDocument.checkStopped();
            int w = Math.max(1, Math.round(rect.width()));
            int h = Math.max(1, Math.round(rect.height()));
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            canvas.drawColor(Color.WHITE);
            Matrix base = userToDevice(page, scale);
            base.postTranslate(-rect.left, -rect.top);
            try
            {
                draw(page, canvas, base, w, h, true);
            }
            catch (IOException e)
            {
                bmp.recycle();
                throw e;
            }
            catch (OutOfMemoryError e)
            {
                bmp.recycle();
                throw e;
            }
            return bmp;
        }
    }

    private static void draw(PDPage page, Canvas canvas, Matrix base, int w, int h, boolean part) throws IOException
    {
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        RectF target = new RectF(0, 0, w, h);
        for (Placed p : images(page))
        {
            PDDocument.checkStopped();
            int iw = imgWidth(p.image);
            int ih = imgHeight(p.image);
            if (iw <= 0 || ih <= 0)
            {
                continue;
            }
            Matrix m = pixelsToUnit(iw, ih);
            m.postConcat(p.ctm);
            m.postConcat(base);
            RectF bounds = new RectF(0, 0, iw, ih);
            m.mapRect(bounds);
            if (!RectF.intersects(bounds, target))
            {
                continue;
            }
            // largest power of two of image pixels per device pixel
            float[] v = new float[9];
            m.getValues(v);
            double sx = Math.hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y]);
            double sy = Math.hypot(v[Matrix.MSKEW_X], v[Matrix.MSCALE_Y]);
            double per = Math.max(sx, sy);
            int step = 1;
            while (per > 0 && step * 2 * per <= 1.0 && step < 64)
            {
                step *= 2;
            }
            boolean dct = isDct(p.image);
            Rect region = null;
            if (part && dct)
            {
                Matrix inv = new Matrix();
                if (m.invert(inv))
                {
                    RectF r = new RectF(target);
                    inv.mapRect(r);
                    region = new Rect((int) Math.floor(r.left), (int) Math.floor(r.top), (int) Math.ceil(r.right),
                            (int) Math.ceil(r.bottom));
                    if (!region.intersect(0, 0, iw, ih))
                    {
                        continue;
                    }
                }
            }
            Bitmap img;
            if (region != null)
            {
                BitmapRegionDecoder decoder = regionDecoder(p.image);
                if (decoder == null)
                {
                    continue;
                }
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = step;
                img = decoder.decodeRegion(region, opts);
            }
            else if (part)
            {
                img = cachedFull(p.image, step);
            }
            else
            {
                img = decode(p.image, step);
            }
            if (img == null)
            {
                continue;
            }
            Matrix d = new Matrix();
            if (region != null)
            {
                d.setScale((float) region.width() / img.getWidth(), (float) region.height() / img.getHeight());
                d.postTranslate(region.left, region.top);
            }
            else
            {
                d.setScale((float) iw / img.getWidth(), (float) ih / img.getHeight());
            }
            d.postConcat(m);
            canvas.drawBitmap(img, d, paint);
            if (img != cachedFull)
            {
                img.recycle();
            }
        }
    }

    // ------------------------------------------------------------------ image decoding

    private static List<COSName> filters(COSStream s)
    {
        List<COSName> list = new ArrayList<COSName>();
        COSBase f = s.getFilters();
        if (f instanceof COSName)
        {
            list.add((COSName) f);
        }
        else if (f instanceof COSArray)
        {
            COSArray a = (COSArray) f;
            for (int i = 0; i < a.size(); i++)
            {
                COSBase o = a.getObject(i);
                if (o instanceof COSName)
                {
                    list.add((COSName) o);
                }
            }
        }
        return list;
    }

    private static boolean isDct(COSStream s)
    {
        List<COSName> f = filters(s);
        if (f.isEmpty())
        {
            return false;
        }
        COSName last = f.get(f.size() - 1);
        return COSName.DCT_DECODE.equals(last) || COSName.DCT_DECODE_ABBREVIATION.equals(last);
    }

    /** The JPEG data of a DCT image: the stream data with the filters before DCTDecode undone. */
    private static byte[] jpegBytes(COSStream s) throws IOException
    {
        PDDocument.checkStopped();
        List<COSName> f = filters(s);
        InputStream in = s.getFilteredStream();
        byte[] data = IOUtils.toByteArray(in);
        in.close();
        FilterManager manager = new FilterManager();
        for (int i = 0; i < f.size() - 1; i++)
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            manager.getFilter(f.get(i)).decode(new ByteArrayInputStream(data), out, s, i);
            data = out.toByteArray();
        }
        return data;
    }

    private static BitmapRegionDecoder regionDecoder(COSStream s) throws IOException
    {
        if (s != cachedRegionStream)
        {
            if (cachedRegionDecoder != null)
            {
                cachedRegionDecoder.recycle();
            }
            cachedRegionDecoder = null;
            cachedRegionStream = s;
            byte[] jpeg = jpegBytes(s);
            cachedRegionDecoder = BitmapRegionDecoder.newInstance(jpeg, 0, jpeg.length, false);
        }
        return cachedRegionDecoder;
    }

    private static Bitmap cachedFull(COSStream s, int step) throws IOException
    {
        if (s != cachedFullStream || step != cachedFullStep || cachedFull == null)
        {
            if (cachedFull != null)
            {
                cachedFull.recycle();
            }
            cachedFull = null;
            cachedFullStream = s;
            cachedFullStep = step;
            cachedFull = decode(s, step);
        }
        return cachedFull;
    }

    /** Decodes an image XObject, taking every step-th pixel; null when its kind is not read. */
    private static Bitmap decode(COSStream s, int step) throws IOException
    {
        List<COSName> f = filters(s);
        // JPEG 2000 images (JPXDecode) come back null and so are left undrawn, though the PDF
        // standard defines them as images like any other.
        if (!f.isEmpty() && COSName.JPX_DECODE.equals(f.get(f.size() - 1)))
        {
            return null;
        }
        if (isDct(s))
        {
            byte[] jpeg = jpegBytes(s);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = step;
            return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, opts);
        }
        PDDocument.checkStopped();
        int iw = imgWidth(s);
        int ih = imgHeight(s);
        boolean mask = s.getBoolean(COSName.IMAGE_MASK, COSName.IM, false);
        int bpc = mask ? 1 : s.getInt(COSName.BITS_PER_COMPONENT, COSName.BPC, 8);
        InputStream in = s.getUnfilteredStream();
        byte[] data = IOUtils.toByteArray(in);
        in.close();
        PDDocument.checkStopped();
        ColorSpace cs = mask ? null : ColorSpace.of(s.getDictionaryObject(COSName.COLORSPACE, COSName.CS));
        int n = cs == null ? 1 : cs.components;
        boolean invert = false;
        // The PDF standard gives one Decode pair per component. Here only whether the first pair
        // runs downwards is read. That inversion is applied to every component of a direct-colour
        // image, and indexed samples ignore it.
        COSBase dec = s.getDictionaryObject(COSName.DECODE, COSName.D);
        if (dec instanceof COSArray && ((COSArray) dec).size() >= 2)
        {
            COSBase d0 = ((COSArray) dec).getObject(0);
            COSBase d1 = ((COSArray) dec).getObject(1);
            invert = d0 instanceof COSNumber && d1 instanceof COSNumber
                    && ((COSNumber) d0).floatValue() > ((COSNumber) d1).floatValue();
        }
        int ow = (iw + step - 1) / step;
        int oh = (ih + step - 1) / step;
        int[] px = new int[ow * oh];
        int stride = (iw * n * bpc + 7) / 8;
        int max = (1 << Math.min(bpc, 16)) - 1;
        int[] comp = new int[n];
        for (int oy = 0; oy < oh; oy++)
        {
            int row = oy * step * stride;
            for (int ox = 0; ox < ow; ox++)
            {
                int x = ox * step;
                for (int c = 0; c < n; c++)
                {
                    comp[c] = sample(data, row, (x * n + c) * bpc, bpc);
                }
                int color;
                if (mask)
                {
                    boolean paint = (comp[0] == 0) != invert;
                    // Sample 0 paints, as the PDF standard's default Decode for an image mask
                    // says. It always paints black, though, where the standard uses the current
                    // fill colour, which the walk of the content stream does not track.
                    color = paint ? Color.BLACK : Color.TRANSPARENT;
                }
                else if (cs != null && cs.lookup != null)
                {
                    color = cs.indexed(comp[0]);
                }
                else
                {
                    for (int c = 0; c < n; c++)
                    {
                        comp[c] = comp[c] * 255 / max;
                        if (invert)
                        {
                            comp[c] = 255 - comp[c];
                        }
                    }
                    color = ColorSpace.toColor(cs == null ? 1 : cs.components, cs != null && cs.subtractive, comp, 0);
                }
                px[oy * ow + ox] = color;
            }
        }
        // The /SMask and /Mask entries are never read, so every image that is not itself a mask is
        // drawn fully opaque, unlike the PDF standard, where they give transparency.
        return Bitmap.createBitmap(px, ow, oh, Bitmap.Config.ARGB_8888);
    }

    /** Reads a sample of bpc bits at the given bit offset of a row; 0 past the data's end. */
    private static int sample(byte[] data, int rowStart, int bitOffset, int bpc)
    {
        if (bpc == 8)
        {
            int i = rowStart + bitOffset / 8;
            return i < data.length ? data[i] & 0xff : 0;
        }
        if (bpc == 16)
        {
            int i = rowStart + bitOffset / 8;
            return i + 1 < data.length ? ((data[i] & 0xff) << 8) | (data[i + 1] & 0xff) : 0;
        }
        int i = rowStart + bitOffset / 8;
        if (i >= data.length)
        {
            return 0;
        }
        int shift = 8 - bpc - (bitOffset % 8);
        return ((data[i] & 0xff) >> shift) & ((1 << bpc) - 1);
    }

    /** Enough of a colour space to turn samples into colours. */
    private static final class ColorSpace
    {
        int components = 1;
        boolean subtractive = false;
        byte[] lookup = null;
        int baseComponents = 3;
        boolean baseSubtractive = false;

        static ColorSpace of(COSBase cs) throws IOException
        {
            ColorSpace c = new ColorSpace();
            if (cs instanceof COSName)
            {
                String name = ((COSName) cs).getName();
                if ("DeviceRGB".equals(name) || "RGB".equals(name) || "CalRGB".equals(name))
                {
                    c.components = 3;
                }
                else if ("DeviceCMYK".equals(name) || "CMYK".equals(name))
                {
                    c.components = 4;
                    c.subtractive = true;
                }
                return c;
            }
            if (cs instanceof COSArray && ((COSArray) cs).size() > 0)
            {
                COSArray a = (COSArray) cs;
                COSBase first = a.getObject(0);
                String name = first instanceof COSName ? ((COSName) first).getName() : "";
                if ("ICCBased".equals(name) && a.size() > 1 && a.getObject(1) instanceof COSStream)
                {
                    // Only the ICC stream's /N (default 3) is used. The profile itself is not
                    // applied, unlike the PDF standard, and exactly four components are taken as
                    // CMYK.
                    c.components = ((COSStream) a.getObject(1)).getInt(COSName.N, 3);
                    c.subtractive = c.components == 4;
                }
                else if ("CalRGB".equals(name) || "Lab".equals(name))
                {
                    // Lab samples (L*, a*, b* in the PDF standard) and calibrated RGB are both
                    // drawn as plain RGB values. Calibration entries such as gamma and matrix are
                    // not read.
                    c.components = 3;
                }
                else if ("Separation".equals(name))
                {
                    // The alternate space and tint transform are not applied, unlike the PDF
                    // standard. The single tint is drawn as grey, with 0 as white and the top
                    // value as black.
                    c.subtractive = true;
                }
                else if ("DeviceN".equals(name) && a.size() > 1 && a.getObject(1) instanceof COSArray)
                {
                    // The tint transform is not applied here either. Four or more components are
                    // read as CMYK from the first four, three as RGB, and fewer as the first
                    // component's grey, inverted.
                    c.components = ((COSArray) a.getObject(1)).size();
                    c.subtractive = true;
                }
                else if (("Indexed".equals(name) || "I".equals(name)) && a.size() > 3)
                {
                    ColorSpace base = of(a.getObject(1));
                    c.baseComponents = base.components;
                    c.baseSubtractive = base.subtractive;
                    COSBase table = a.getObject(3);
                    if (table instanceof COSString)
                    {
                        c.lookup = ((COSString) table).getBytes();
                    }
                    else if (table instanceof COSStream)
                    {
                        InputStream in = ((COSStream) table).getUnfilteredStream();
                        c.lookup = IOUtils.toByteArray(in);
                        in.close();
                    }
                    else
                    {
                        c.lookup = new byte[0];
                    }
                }
            }
            return c;
        }

        int indexed(int index)
        {
            int off = index * baseComponents;
            int[] comp = new int[baseComponents];
            for (int c = 0; c < baseComponents; c++)
            {
                comp[c] = off + c < lookup.length ? lookup[off + c] & 0xff : 0;
            }
            return toColor(baseComponents, baseSubtractive, comp, 0);
        }

        static int toColor(int n, boolean subtractive, int[] comp, int off)
        {
            if (n >= 4 && subtractive)
            {
                int k = comp[off + 3];
                int r = 255 - Math.min(255, comp[off] + k);
                int g = 255 - Math.min(255, comp[off + 1] + k);
                int b = 255 - Math.min(255, comp[off + 2] + k);
                return Color.rgb(r, g, b);
            }
            if (n >= 3)
            {
                return Color.rgb(comp[off], comp[off + 1], comp[off + 2]);
            }
            int g = subtractive ? 255 - comp[off] : comp[off];
            return Color.rgb(g, g, g);
        }
    }
}
