/*
 * Stand-in for the scanner's image pipeline: makes the page files that the Wi-Fi document
 * scanner sends in answer to READ (SSDevCtl getPagesInSingleMode writes them to disk as they
 * come). Colour and grey windows (data format 0x10) get a JPEG file, the mono window (data format
 * 0x40, compression 3 = MMR) gets a single-strip TIFF with CCITT T.6 (G4) compression, written by
 * the JDK's own TIFF writer. Pages are a white sheet with a black band, lines of "text" bars and
 * the page number in seven-segment bars; no fonts are needed.
 */
package scanner;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Element;

final class PageImages {

    /** Data format of a window descriptor (SSDef FILE_FMT_TIFF). */
    static final int FORMAT_TIFF = 0x40;
    /** Image composition of a grey window (SSDef IMG_CMP_GRAY). */
    static final int COMPOSITION_GRAY = 2;

    /** A4 in the 1/1200 inch units of the window descriptor, used when the length is detected. */
    private static final int A4_WIDTH = 9921;
    private static final int A4_LENGTH = 14031;

    /**
     * Makes one page file. Resolution 0 (automatic) is taken as 150 dpi. Width and length are in
     * 1/1200 inch; with automatic length detection the sheet is an A4 one inside the window.
     */
    static byte[] make(int dataFormat, int composition, int xRes, int yRes, int width, int length,
            boolean autoLength, int pageNo, boolean back) throws IOException {
        int rx = xRes > 0 ? xRes : 150;
        int ry = yRes > 0 ? yRes : 150;
        int w = width > 0 ? width : A4_WIDTH;
        int l = length > 0 ? length : A4_LENGTH;
        if (autoLength) {
            w = Math.min(w, A4_WIDTH);
            l = Math.min(l, A4_LENGTH);
        }
        int pw = Math.max(16, (int) ((long) w * rx / 1200));
        int ph = Math.max(16, (int) ((long) l * ry / 1200));
        List<int[]> rects = layout(pw, ph, pageNo, back);
        if (dataFormat == FORMAT_TIFF) {
            return tiffG4(pw, ph, rx, ry, rects);
        }
        return jpeg(pw, ph, rx, ry, rects, composition == COMPOSITION_GRAY, pageNo);
    }

    /** Black rectangles {x0, y0, x1, y1} of one page, in pixels. */
    private static List<int[]> layout(int w, int h, int pageNo, boolean back) {
        List<int[]> r = new ArrayList<>();
        // heading band
        r.add(box(w, h, 80, 40, 920, 90));
        // lines of text-like bars, their ends varying with the page number
        for (int i = 0; i < 14; i++) {
            int end = 500 + ((pageNo * 37 + i * 53) % 420);
            r.add(box(w, h, 80, 140 + i * 40, end, 152 + i * 40));
        }
        // the page number in seven-segment digits
        String digits = Integer.toString(pageNo);
        for (int i = 0; i < digits.length(); i++) {
            digits(r, w, h, 80 + i * 90, 740, digits.charAt(i) - '0');
        }
        // a back side gets a bar along its foot
        if (back) {
            r.add(box(w, h, 80, 940, 920, 960));
        }
        return r;
    }

    /** A rectangle given in thousandths of the page. */
    private static int[] box(int w, int h, int x0, int y0, int x1, int y1) {
        return new int[] { w * x0 / 1000, h * y0 / 1000, w * x1 / 1000, h * y1 / 1000 };
    }

    private static final int[] SEGMENTS = { 0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F };

    /** Adds the lit segments of one digit whose box is 60 x 120 thousandths at (x, y). */
    private static void digits(List<int[]> r, int w, int h, int x, int y, int digit) {
        int s = SEGMENTS[digit];
        int t = 10;
        if ((s & 0x01) != 0) r.add(box(w, h, x, y, x + 60, y + t));                 // a
        if ((s & 0x02) != 0) r.add(box(w, h, x + 60 - t, y, x + 60, y + 60));       // b
        if ((s & 0x04) != 0) r.add(box(w, h, x + 60 - t, y + 60, x + 60, y + 120)); // c
        if ((s & 0x08) != 0) r.add(box(w, h, x, y + 120 - t, x + 60, y + 120));     // d
        if ((s & 0x10) != 0) r.add(box(w, h, x, y + 60, x + t, y + 120));           // e
        if ((s & 0x20) != 0) r.add(box(w, h, x, y, x + t, y + 60));                 // f
        if ((s & 0x40) != 0) r.add(box(w, h, x, y + 55, x + 60, y + 65));           // g
    }

    private static byte[] jpeg(int w, int h, int rx, int ry, List<int[]> rects, boolean gray, int pageNo)
            throws IOException {
        BufferedImage img;
        if (gray) {
            img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
            byte[] px = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
            Arrays.fill(px, (byte) 0xF4);
            for (int[] b : rects) {
                for (int y = b[1]; y < b[3]; y++) {
                    Arrays.fill(px, y * w + b[0], y * w + b[2], (byte) 0x20);
                }
            }
        } else {
            img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            int[] px = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
            // a pale paper tint that changes from page to page
            int[] tints = { 0xFFF8E8, 0xE8F4FF, 0xEFFFE8, 0xFFECF4 };
            Arrays.fill(px, tints[pageNo % tints.length]);
            for (int[] b : rects) {
                for (int y = b[1]; y < b[3]; y++) {
                    Arrays.fill(px, y * w + b[0], y * w + b[2], 0x1A2A6C);
                }
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(0.85f);
            IIOMetadata md = writer.getDefaultImageMetadata(new ImageTypeSpecifier(img), param);
            String fmt = "javax_imageio_jpeg_image_1.0";
            Element tree = (Element) md.getAsTree(fmt);
            Element jfif = (Element) tree.getElementsByTagName("app0JFIF").item(0);
            if (jfif != null) {
                jfif.setAttribute("resUnits", "1");
                jfif.setAttribute("Xdensity", Integer.toString(rx));
                jfif.setAttribute("Ydensity", Integer.toString(ry));
                md.setFromTree(fmt, tree);
            }
            return write(writer, new IIOImage(img, null, md), param);
        } finally {
            writer.dispose();
        }
    }

    private static byte[] tiffG4(int w, int h, int rx, int ry, List<int[]> rects) throws IOException {
        // index 0 white, 1 black: written as PhotometricInterpretation WhiteIsZero
        byte[] lut = { (byte) 0xFF, 0 };
        IndexColorModel cm = new IndexColorModel(1, 2, lut, lut, lut);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, cm);
        WritableRaster raster = img.getRaster();
        for (int[] b : rects) {
            for (int y = b[1]; y < b[3]; y++) {
                for (int x = b[0]; x < b[2]; x++) {
                    raster.setSample(x, y, 0, 1);
                }
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        try {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionType("CCITT T.6");
            IIOMetadata md = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img), param);
            TIFFDirectory dir = TIFFDirectory.createFromMetadata(md);
            BaselineTIFFTagSet base = BaselineTIFFTagSet.getInstance();
            dir.addTIFFField(new TIFFField(base.getTag(BaselineTIFFTagSet.TAG_X_RESOLUTION),
                    TIFFTag.TIFF_RATIONAL, 1, new long[][] { { rx, 1 } }));
            dir.addTIFFField(new TIFFField(base.getTag(BaselineTIFFTagSet.TAG_Y_RESOLUTION),
                    TIFFTag.TIFF_RATIONAL, 1, new long[][] { { ry, 1 } }));
            dir.addTIFFField(new TIFFField(base.getTag(BaselineTIFFTagSet.TAG_RESOLUTION_UNIT),
                    BaselineTIFFTagSet.RESOLUTION_UNIT_INCH));
            // one strip holding the whole page
            dir.addTIFFField(new TIFFField(base.getTag(BaselineTIFFTagSet.TAG_ROWS_PER_STRIP), h));
            return write(writer, new IIOImage(img, null, dir.getAsMetadata()), param);
        } finally {
            writer.dispose();
        }
    }

    private static byte[] write(ImageWriter writer, IIOImage image, ImageWriteParam param) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.write(null, image, param);
        }
        return out.toByteArray();
    }
}
