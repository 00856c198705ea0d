/*
 * Calls PdfFileInfo and imgUtils directly, without starting the app, to pin down rules the page
 * jobs depend on: the pixel-per-point sample rate is clamped, stop flags hold until cleared, and a
 * tall JPEG is cut into stripe files from which any rectangle can be rebuilt. Both are used
 * through static calls, so their open file, flags and stripe files are shared state. Tests
 * therefore clear them again in finally blocks or at their end.
 */
package jobs.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import com.belnonex.pfu.file.PdfFileInfo;
import com.belnonex.pfu.util.imgUtils;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The rules the page jobs rest on: PdfFileInfo's sample rate and stop flags, imgUtils' back-side stripes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PagesRulesTest {

    /**
     * The cache folder is created on every call so each use finds it present.
     */
    private static File cache() {
        File c = new File(Pages.saveFolder(), ".temp");
        c.mkdirs();
        return c;
    }

    @Test
    public void sampleRateIsKeptBetweenTwoAndEight() throws Throwable {
        // Each page's size is given in pixels and in points; getOrigSize is the points times the
        // rate clamped to 2..8. Trace: 612x792 at 2 gives 1224x1584, 72 at 8 gives 576, and 100 at
        // 4 gives 400.
        File f = Pages.sizedPdf(new File(Pages.saveFolder(), "rates.pdf"),
                new int[][] {{100, 130}, {720, 720}, {400, 400}},
                new float[][] {{612, 792}, {72, 72}, {100, 100}});
        PdfFileInfo.openFile(f.getPath(), null, cache());
        try {
            PdfFileInfo.setPageNo(1, false); // 0.16 px/pt is raised to 2
            assertEquals(new Point(1224, 1584), PdfFileInfo.getOrigSize());
            PdfFileInfo.setPageNo(2, false); // 10 px/pt is cut to 8
            assertEquals(new Point(576, 576), PdfFileInfo.getOrigSize());
            PdfFileInfo.setPageNo(3, false); // 4 px/pt stays
            assertEquals(new Point(400, 400), PdfFileInfo.getOrigSize());
        } finally {
            PdfFileInfo.closeFile();
        }
    }

    @Test
    public void stopFlagsHoldUntilCleared() throws Throwable {
        File f = Pages.jpegPdf(new File(Pages.saveFolder(), "flags.pdf"), 1, null);
        // The flag is set before any file is open; openFile must throw while it is set, because
        // the catch is the only way opened becomes false.
        PdfFileInfo.stopLoading();
        boolean opened;
        try {
            PdfFileInfo.openFile(f.getPath(), null, cache());
            opened = true;
        } catch (Throwable t) {
            opened = false;
        }
        assertFalse("a stopped load opens nothing", opened);
        // Once the flag is cleared, the same file opens.
        PdfFileInfo.clearStopLoadingFlag();
        PdfFileInfo.openFile(f.getPath(), null, cache());
        try {
            // Parsing is stopped after the file is open, so only drawing is blocked; a null result
            // and an exception both count as no page.
            PdfFileInfo.stopParsing();
            Bitmap b = null;
            try {
                b = PdfFileInfo.getImage(0, 300, 400, cache(), 1, 1);
            } catch (Exception expected) {
                // a stopped parse may throw instead of returning nothing
            }
            assertTrue("a stopped parse draws no page", b == null);
            PdfFileInfo.clearStopParsingFlag();
            assertNotNull(PdfFileInfo.getImage(0, 300, 400, cache(), 1, 1));
        } finally {
            // Cleared again here so a failed assertion does not leave parsing stopped for later
            // tests in the same JVM.
            PdfFileInfo.clearStopParsingFlag();
            PdfFileInfo.closeFile();
        }
    }

    @Test
    public void stripesGiveBackAnyPartAndStopLeavesNone() throws Exception {
        // 1000 x 3000 px: stripes of 1040 rows (4 MB / (4 * 1000), a multiple of 16), the last one 920 rows;
        // a dark band across the first stripe boundary, rows 1020..1060, x 0..499
        BufferedImage img = new BufferedImage(1000, 3000, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, 1000, 3000);
        g.setColor(java.awt.Color.BLACK);
        g.fillRect(0, 1020, 500, 40);
        g.dispose();
        File jpg = new File(Pages.saveFolder(), "tall.jpg");
        ImageIO.write(img, "jpg", jpg);
        File dir = new File(Pages.saveFolder(), ".temp/stripes");
        dir.mkdirs();

        // The source is set first; a stopped prepare must return false and leave no stripes, and
        // the flag and any files are cleared before the real run.
        imgUtils.setJpgSrcFile(jpg.getPath());
        imgUtils.stopPreparing();
        assertFalse(imgUtils.prepareBackStrippedImgs(dir));
        assertFalse(imgUtils.isBackStripped());
        imgUtils.clearStopPreparing();
        imgUtils.clearBackStripeFiles();

        assertTrue(imgUtils.prepareBackStrippedImgs(dir));
        assertTrue(imgUtils.isBackStripped());
        // 1040 + 1040 + 920 = 3000 rows, so three stripe files.
        assertEquals(3, dir.listFiles((d, n) -> n.startsWith("PageStripe")).length);
        // rows 1000..1100 at zoom 1: dark from 20 to 60 on the left, light on the right
        Bitmap part = imgUtils.getPartImage(new RectF(0, 1000, 1000, 1100), 1.0f);
        assertNotNull(part);
        // The scales map the requested 1000x100 rectangle onto whatever bitmap size is returned.
        // Rows 25 and 55 (1025 and 1055) lie in the band, rows 10 and 80 do not, and x 800 is
        // right of the band's end at 499.
        float sy = part.getHeight() / 100f, sx = part.getWidth() / 1000f;
        assertTrue(dark(part.getPixel((int) (100 * sx), (int) (25 * sy))));
        assertTrue(dark(part.getPixel((int) (100 * sx), (int) (55 * sy))));
        assertFalse(dark(part.getPixel((int) (100 * sx), (int) (10 * sy))));
        assertFalse(dark(part.getPixel((int) (100 * sx), (int) (80 * sy))));
        assertFalse(dark(part.getPixel((int) (800 * sx), (int) (40 * sy))));
        imgUtils.clearBackStripeFiles();
        assertEquals(0, dir.listFiles((d, n) -> n.startsWith("PageStripe")).length);
    }

    @Test
    public void aPartReachingTheBottomOfAnImageOfWholeStripesIsGiven() throws Exception {
        // 1000 x 2080 px: two whole stripes of 1040 rows
        BufferedImage img = new BufferedImage(1000, 2080, BufferedImage.TYPE_INT_RGB);
        File jpg = new File(Pages.saveFolder(), "whole.jpg");
        ImageIO.write(img, "jpg", jpg);
        File dir = new File(Pages.saveFolder(), ".temp/stripes");
        dir.mkdirs();
        imgUtils.setJpgSrcFile(jpg.getPath());
        // The stop flag is static, so it is cleared before preparing in case another test left it
        // set.
        imgUtils.clearStopPreparing();
        assertTrue(imgUtils.prepareBackStrippedImgs(dir));
        try {
            // The rectangle ends on the image's last row, which is also the end of the second
            // whole stripe.
            assertNotNull(imgUtils.getPartImage(new RectF(0, 1980, 1000, 2080), 1.0f));
        } finally {
            imgUtils.clearBackStripeFiles();
        }
    }

    private static boolean dark(int c) {
        // Each channel must be under 80, which allows for JPEG noise around black.
        return Color.red(c) < 80 && Color.green(c) < 80 && Color.blue(c) < 80;
    }
}
