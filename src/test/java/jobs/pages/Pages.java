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
import java.io.IOException;
import java.util.List;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.stream.ImageOutputStream;
import org.apache.pdfbox.io.RandomAccessFile;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDCcitt;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDJpeg;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObjectImage;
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

    /** A PDF of JPEG pages (page size = image size at 150 dpi), optionally with a user password. */
    static File jpegPdf(File f, int pages, String password) throws Exception {
        PDDocument doc = new PDDocument();
        for (int n = 0; n < pages; n++) {
            File j = jpeg(new File(f.getParentFile(), ".tmp" + n + ".jpg"), 600, 800, n);
            PDJpeg img;
            try (FileInputStream in = new FileInputStream(j)) { img = new PDJpeg(doc, in); }
            j.delete();
            addImagePage(doc, img);
        }
        if (password != null) doc.encrypt(password + "-owner", password);
        doc.save(f.getPath());
        doc.close();
        return f;
    }

    /** A PDF of CCITT G4 pages. */
    static File g4Pdf(File f, int pages) throws Exception {
        PDDocument doc = new PDDocument();
        for (int n = 0; n < pages; n++) {
            File t = tiffG4(new File(f.getParentFile(), ".tmp" + n + ".tif"), 800, 1000, n);
            RandomAccessFile raf = new RandomAccessFile(t, "r");
            addImagePage(doc, new PDCcitt(doc, raf));
            raf.close();
            t.delete();
        }
        doc.save(f.getPath());
        doc.close();
        return f;
    }

    /** A PDF whose page k shows a JPEG of px[k][0] x px[k][1] pixels over a page of pt[k][0] x pt[k][1] points. */
    static File sizedPdf(File f, int[][] px, float[][] pt) throws Exception {
        PDDocument doc = new PDDocument();
        for (int n = 0; n < px.length; n++) {
            File j = jpeg(new File(f.getParentFile(), ".tmp" + n + ".jpg"), px[n][0], px[n][1], n);
            PDJpeg img;
            try (FileInputStream in = new FileInputStream(j)) { img = new PDJpeg(doc, in); }
            j.delete();
            addImagePage(doc, img, pt[n][0], pt[n][1]);
        }
        doc.save(f.getPath());
        doc.close();
        return f;
    }

    private static void addImagePage(PDDocument doc, PDXObjectImage img) throws IOException {
        addImagePage(doc, img, img.getWidth() * 72f / 150, img.getHeight() * 72f / 150);
    }

    private static void addImagePage(PDDocument doc, PDXObjectImage img, float w, float h) throws IOException {
        PDPage p = new PDPage(new PDRectangle(w, h));
        doc.addPage(p);
        PDPageContentStream cs = new PDPageContentStream(doc, p);
        cs.drawXObject(img, 0, 0, w, h);
        cs.close();
    }

    /** Rotations and page count of a PDF, read with stock PDFBox: "n:r0,r1,...". */
    static String layout(File f) throws IOException {
        PDDocument doc = PDDocument.load(f);
        StringBuilder sb = new StringBuilder();
        List<?> pages = doc.getDocumentCatalog().getAllPages();
        sb.append(pages.size()).append(':');
        for (Object o : pages) sb.append(((PDPage) o).findRotation()).append(',');
        doc.close();
        return sb.toString();
    }
}
