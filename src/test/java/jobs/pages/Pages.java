package jobs.pages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.robolectric.RuntimeEnvironment;
import host.AppHost;

/** Files and start-up shared by the page tests: the save folder, test PDFs/JPEGs/TIFFs made by code. */
final class Pages {
    private Pages() {}

    /** The save folder PreferenceManager names on Android 11+: Documents/ScanSnap on external storage. */
    static File saveFolder() {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File f = new File(Environment.getExternalStorageDirectory(), "Documents/ScanSnap");
        f.mkdirs();
        return f;
    }

    /**
     * Presets what a second start finds: terms accepted, first start done, news seen, and "Connect automatically"
     * off (so a scanner stand-in another test runs on this machine is not joined).
     */
    static void secondStart() {
        Context c = RuntimeEnvironment.getApplication();
        c.getSharedPreferences("environment_setting", Context.MODE_PRIVATE).edit()
                .putBoolean("use_promise_accept", true).putInt("app_start_first_time", 0)
                .putInt("wizard_start_first_time", 0).putInt("new_version_info_2_8_21", 1)
                .putBoolean("auto_connect", false).commit();
        // the storage permission the first start asked for
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_MEDIA_IMAGES);
    }

    /**
     * Starts the app to the main list. The files the test made in the save folder are first put in
     * the app's file list by the app's own rebuild (what "Rebuild the file list" in the environment
     * settings runs), as a second start finds the list an earlier run kept.
     */
    static AppHost startToList() throws Exception {
        secondStart();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // the rebuild checks the main screen's edit list, which MainActivity makes on its first start in this JVM
        if (com.belnonex.pfu.ScanSnapConnectApplication.MainActivity.m_edit_list == null) {
            com.belnonex.pfu.ScanSnapConnectApplication.MainActivity.m_edit_list = new java.util.HashMap<>();
        }
        com.belnonex.pfu.file.FileManager.getInstance(app).checkFolder(app, true);
        AppHost h = new AppHost();
        h.out = new java.io.PrintStream(new ByteArrayOutputStream());
        h.exec("start");
        await(h, "activity: MainActivity");
        return h;
    }

    /** Back to the main list once the app's dialogs (its "Please wait..." too) are gone. */
    static void backToList(AppHost h) throws Exception {
        jobs.Wait.back(h);
        await(h, "activity: MainActivity");
    }

    /** Opens the file's preview from the main list and waits for its page number. */
    static void open(AppHost h, String name) throws Exception {
        item(h, name);
        await(h, "currentPageNo: 1/");
    }

    /** Taps the file's row in the main list once the list shows it and no dialog covers it. */
    static void item(AppHost h, String name) throws Exception {
        jobs.Wait.until(h, () -> h.dialog() == null && h.screenText().contains("| " + name + " |"));
        h.exec("item ListView01 " + row(h, name));
    }

    /** Lets the app run until the screen shows the text (at most jobs.Wait's bound). */
    static void await(AppHost h, String text) {
        jobs.Wait.shows(h, text);
    }

    /** First dark row of the screen (drawn at 1080 x 1920, column x = 100, below the title bars), or -1. */
    static int darkRow(AppHost h) {
        android.view.View v = h.top().getWindow().getDecorView();
        v.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
        Bitmap b = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        for (int y = 120; y < b.getHeight(); y++) {
            int c = b.getPixel(100, y);
            if (Color.red(c) < 64 && Color.green(c) < 64 && Color.blue(c) < 64) return y;
        }
        return -1;
    }

    /** Row of the main list that shows the file name, from what the screen prints. */
    static int row(AppHost h, String name) {
        java.util.regex.Pattern p = java.util.regex.Pattern.compile(
                "^\\s+(\\d+): \\| " + java.util.regex.Pattern.quote(name) + " \\|");
        for (String l : h.screenText().split("\n")) {
            java.util.regex.Matcher m = p.matcher(l);
            if (m.find()) return Integer.parseInt(m.group(1));
        }
        throw new AssertionError(name + " not in the list:\n" + h.screenText());
    }

    /** A w x h JPEG with a black band whose position marks the page (page n: band at row n*h/8). */
    static BufferedImage page(int w, int h, int n) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setColor(java.awt.Color.BLACK);
        g.fillRect(0, (n % 8) * h / 8, w / 2, h / 8);
        g.dispose();
        return img;
    }

    static File jpeg(File f, int w, int h, int n) throws IOException {
        f.getParentFile().mkdirs();
        ImageIO.write(page(w, h, n), "jpg", f);
        return f;
    }

    static File tiffG4(File f, int w, int h, int n) throws IOException {
        BufferedImage rgb = page(w, h, n);
        BufferedImage bw = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
        bw.getGraphics().drawImage(rgb, 0, 0, null);
        ImageWriter wr = ImageIO.getImageWritersByFormatName("tiff").next();
        try (ImageOutputStream os = ImageIO.createImageOutputStream(f)) {
            wr.setOutput(os);
            ImageWriteParam p = wr.getDefaultWriteParam();
            p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            p.setCompressionType("CCITT T.6");
            // one strip, as a scanner writes it
            javax.imageio.metadata.IIOMetadata md =
                    wr.getDefaultImageMetadata(new javax.imageio.ImageTypeSpecifier(bw), p);
            TIFFDirectory dir = TIFFDirectory.createFromMetadata(md);
            dir.addTIFFField(new TIFFField(BaselineTIFFTagSet.getInstance().getTag(
                    BaselineTIFFTagSet.TAG_ROWS_PER_STRIP), h));
            wr.write(null, new javax.imageio.IIOImage(bw, null, dir.getAsMetadata()), p);
        }
        wr.dispose();
        return f;
    }

    /** A PDF of JPEG pages (page size = image size at 150 dpi), optionally with a user password (qpdf adds it). */
    static File jpegPdf(File f, int pages, String password) throws Exception {
        List<String> dicts = new ArrayList<>();
        List<byte[]> data = new ArrayList<>();
        List<float[]> sizes = new ArrayList<>();
        for (int n = 0; n < pages; n++) addJpeg(dicts, data, sizes, 600, 800, n, 600 * 72f / 150, 800 * 72f / 150);
        if (password == null) return writePdf(f, dicts, data, sizes);
        File plain = writePdf(new File(f.getParentFile(), ".plain.pdf"), dicts, data, sizes);
        Process q = new ProcessBuilder("qpdf", "--encrypt", password, password + "-owner", "128", "--use-aes=y", "--",
                plain.getPath(), f.getPath()).redirectErrorStream(true).start();
        String out = new String(q.getInputStream().readAllBytes());
        if (q.waitFor() != 0) throw new IOException(out);
        plain.delete();
        return f;
    }

    /** A PDF of CCITT G4 pages: the one strip of a G4 TIFF as the image data. */
    static File g4Pdf(File f, int pages) throws Exception {
        List<String> dicts = new ArrayList<>();
        List<byte[]> data = new ArrayList<>();
        List<float[]> sizes = new ArrayList<>();
        for (int n = 0; n < pages; n++) {
            File t = tiffG4(new File(f.getParentFile(), ".tmp" + n + ".tif"), 800, 1000, n);
            TIFFDirectory dir;
            try (ImageInputStream in = ImageIO.createImageInputStream(t)) {
                ImageReader r = ImageIO.getImageReaders(in).next();
                r.setInput(in);
                dir = TIFFDirectory.createFromMetadata(r.getImageMetadata(0));
                r.dispose();
            }
            byte[] tiff = java.nio.file.Files.readAllBytes(t.toPath());
            int off = (int) dir.getTIFFField(BaselineTIFFTagSet.TAG_STRIP_OFFSETS).getAsLong(0);
            int len = (int) dir.getTIFFField(BaselineTIFFTagSet.TAG_STRIP_BYTE_COUNTS).getAsLong(0);
            boolean blackIs1 = dir.getTIFFField(BaselineTIFFTagSet.TAG_PHOTOMETRIC_INTERPRETATION).getAsInt(0) == 1;
            t.delete();
            dicts.add("/Width 800 /Height 1000 /ColorSpace /DeviceGray /BitsPerComponent 1 /Filter /CCITTFaxDecode"
                    + " /DecodeParms << /K -1 /Columns 800 /Rows 1000 /BlackIs1 " + blackIs1 + " >>");
            data.add(java.util.Arrays.copyOfRange(tiff, off, off + len));
            sizes.add(new float[] {800 * 72f / 150, 1000 * 72f / 150});
        }
        return writePdf(f, dicts, data, sizes);
    }

    /** A PDF whose page k shows a JPEG of px[k][0] x px[k][1] pixels over a page of pt[k][0] x pt[k][1] points. */
    static File sizedPdf(File f, int[][] px, float[][] pt) throws Exception {
        List<String> dicts = new ArrayList<>();
        List<byte[]> data = new ArrayList<>();
        List<float[]> sizes = new ArrayList<>();
        for (int n = 0; n < px.length; n++) addJpeg(dicts, data, sizes, px[n][0], px[n][1], n, pt[n][0], pt[n][1]);
        return writePdf(f, dicts, data, sizes);
    }

    private static void addJpeg(List<String> dicts, List<byte[]> data, List<float[]> sizes, int w, int h, int n,
            float ptW, float ptH) throws IOException {
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        ImageIO.write(page(w, h, n), "jpg", jpg);
        dicts.add("/Width " + w + " /Height " + h + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode");
        data.add(jpg.toByteArray());
        sizes.add(new float[] {ptW, ptH});
    }

    /** Writes a PDF whose page k is image k (its dictionary entries and data) filling a page of sizes[k] points. */
    private static File writePdf(File f, List<String> dicts, List<byte[]> data, List<float[]> sizes)
            throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offs = new ArrayList<>();
        int pages = dicts.size();
        w(out, "%PDF-1.4\n");
        offs.add(out.size());
        w(out, "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n");
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < pages; p++) kids.append(3 + p * 3).append(" 0 R ");
        offs.add(out.size());
        w(out, "2 0 obj << /Type /Pages /Kids [" + kids + "] /Count " + pages + " >> endobj\n");
        for (int p = 0; p < pages; p++) {
            int o = 3 + p * 3;
            float pw = sizes.get(p)[0], ph = sizes.get(p)[1];
            String content = "q " + pw + " 0 0 " + ph + " 0 0 cm /Im0 Do Q";
            offs.add(out.size());
            w(out, o + " 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 " + pw + " " + ph + "] /Resources"
                    + " << /XObject << /Im0 " + (o + 2) + " 0 R >> >> /Contents " + (o + 1) + " 0 R >> endobj\n");
            offs.add(out.size());
            w(out, (o + 1) + " 0 obj << /Length " + content.length() + " >> stream\n" + content
                    + "\nendstream endobj\n");
            offs.add(out.size());
            w(out, (o + 2) + " 0 obj << /Type /XObject /Subtype /Image " + dicts.get(p) + " /Length "
                    + data.get(p).length + " >> stream\n");
            out.write(data.get(p));
            w(out, "\nendstream endobj\n");
        }
        int xref = out.size();
        w(out, "xref\n0 " + (offs.size() + 1) + "\n0000000000 65535 f \n");
        for (int o : offs) w(out, String.format("%010d 00000 n \n", o));
        w(out, "trailer << /Size " + (offs.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(out.toByteArray()); }
        return f;
    }

    private static void w(ByteArrayOutputStream o, String s) {
        o.write(s.getBytes(StandardCharsets.ISO_8859_1), 0, s.length());
    }

    /** Rotations and page count of a PDF, read with stock PDFBox's parser: "n:r0,r1,...". */
    static String layout(File f) throws IOException {
        PDFParser parser = new PDFParser(new FileInputStream(f));
        parser.parse();
        COSDocument doc = parser.getDocument();
        List<Integer> turns = new ArrayList<>();
        COSDictionary root = (COSDictionary) doc.getTrailer().getDictionaryObject(COSName.ROOT);
        turns(root.getDictionaryObject(COSName.PAGES), 0, turns);
        doc.close();
        StringBuilder sb = new StringBuilder().append(turns.size()).append(':');
        for (int r : turns) sb.append(r).append(',');
        return sb.toString();
    }

    private static void turns(COSBase node, int inherited, List<Integer> out) {
        COSDictionary d = (COSDictionary) node;
        int r = d.getInt(COSName.ROTATE, inherited);
        COSBase kids = d.getDictionaryObject(COSName.KIDS);
        if (!(kids instanceof COSArray)) out.add(r);
        else for (int i = 0; i < ((COSArray) kids).size(); i++) turns(((COSArray) kids).getObject(i), r, out);
    }
}
