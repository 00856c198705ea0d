/*
 * Drives the app through AppHost from its start command to the file list, then works each page job
 * with text commands (swipe, seek, click, type, dialog) and checks both the screen text and the
 * drawn pixels. Test files are made in Pages' save folder or in Download, mostly before the app
 * starts. Each test keeps its host in h, and the @After method stops it. Edit steps go through
 * edit, tap and done, which hold the next step until no dialog is shown and the top activity's
 * m_bButtonPressed is false. Saved PDFs are checked with Pages.layout strings such as "3:0,0,0,",
 * which hold a page count and one angle per page.
 */
package jobs.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belnonex.pfu.ScanSnapConnectApplication.HDPageView;
import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import host.AppHost;
import host.ManagedDialogs;
import jobs.Wait;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The page jobs, each from the start through the main list: preview, password, edit, import, created PDFs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ManagedDialogs.class)
public class PagesJobsTest {
    /**
     * Null until a test starts the app, so stop skips the host of a test that failed before
     * starting it.
     */
    private AppHost h;

    @After
    public void stop() {
        if (h != null) Wait.stop(h);
    }

    /**
     * Read anew on each call, so each assertion message shows the screen as it is at that check.
     */
    private String screen() {
        return h.screenText();
    }

    @Test
    public void previewTurnsPagesAndZoomStartsHd() throws Exception {
        // A three-page PDF with no password, plus a folder of three 600x800 JPEGs numbered from 1
        // that the list shows as "Scan".
        Pages.jpegPdf(new File(Pages.saveFolder(), "multi.pdf"), 3, null);
        File folder = new File(Pages.saveFolder(), "Scan.ssjpgs");
        // The last argument differs per page; the check that page 2 is drawn lower than page 1
        // relies on pages differing.
        for (int n = 0; n < 3; n++) Pages.jpeg(new File(folder, "Scan_" + (n + 1) + ".jpg"), 600, 800, n);
        h = Pages.startToList();
        Pages.open(h, "multi.pdf");
        assertTrue(screen(), screen().contains("currentPageNo: 1/3"));
        // Pages are drawn asynchronously, so the test polls until darkRow finds a dark row; a
        // negative value means nothing is drawn yet.
        assertTrue("page 1 is drawn", Wait.until(h, () -> Pages.darkRow(h) >= 0));
        // Taken once page 1 is drawn, as the fixed reference for page 2's band.
        int band1 = Pages.darkRow(h);

        // A left swipe goes forward a page and a right swipe goes back, as the counter after each
        // one shows.
        h.exec("swipe HDPageView left");
        Pages.await(h, "currentPageNo: 2/3");
        assertTrue(screen(), screen().contains("currentPageNo: 2/3"));
        assertTrue("page 2 is drawn lower", Wait.until(h, () -> Pages.darkRow(h) > band1));
        h.exec("swipe HDPageView right");
        Pages.await(h, "currentPageNo: 1/3");
        assertTrue(screen(), screen().contains("currentPageNo: 1/3"));

        // Seeking to 1000 lands on the last page, 3/3, as the next assertion expects.
        h.exec("seek page_seekbar 1000");
        Pages.await(h, "currentPageNo: 3/3");
        assertTrue(screen(), screen().contains("currentPageNo: 3/3"));

        // Tapping the page counter opens a dialog; typing 2 into edt_repuire_page and confirming
        // jumps to page 2.
        h.exec("click currentPageNo");
        h.exec("type edt_repuire_page 2");
        h.exec("dialog positive");
        Pages.await(h, "currentPageNo: 2/3");
        assertTrue(screen(), screen().contains("currentPageNo: 2/3"));

        // The view is fetched before the double tap so the lambda polls the same instance's
        // m_bWholeLoadFinshed.
        HDPageView pv = (HDPageView) h.view("HDPageView");
        h.exec("doubletap HDPageView");
        assertTrue("zoom loads the page in high resolution", Wait.until(h, () -> pv.m_bWholeLoadFinshed));

        // a folder of JPEGs: its pages turn and zooming cuts the page into stripes for the detail
        Pages.backToList(h);
        Pages.open(h, "Scan");
        // For a JPEG folder the title names the current image file, so it changes from Scan_1.jpg
        // to Scan_2.jpg on the swipe.
        assertTrue(screen(), screen().contains("preview_title: Scan_1.jpg"));
        h.exec("swipe HDPageView left");
        Pages.await(h, "currentPageNo: 2/3");
        assertTrue(screen(), screen().contains("preview_title: Scan_2.jpg"));
        h.exec("doubletap HDPageView");
        assertTrue("zoom cuts the JPEG into stripes", Wait.until(h, com.belnonex.pfu.util.imgUtils::isBackStripped));
    }

    @Test
    public void passwordPdfOpensOnlyWithItsPassword() throws Exception {
        Pages.jpegPdf(new File(Pages.saveFolder(), "secret.pdf"), 2, "abc");
        h = Pages.startToList();
        // Tapping the entry brings up the password prompt instead of the preview.
        Pages.item(h, "secret.pdf");
        Pages.await(h, "This PDF is protected. Enter its password.");
        // A wrong password must bring the prompt back and show no page counter.
        h.exec("type EditText01 wrong");
        h.exec("dialog positive");
        Pages.await(h, "This PDF is protected. Enter its password.");
        assertTrue(screen(), screen().contains("This PDF is protected. Enter its password."));
        assertFalse(screen(), screen().contains("currentPageNo: 1/2"));
        h.exec("type EditText01 abc");
        h.exec("dialog positive");
        Pages.await(h, "currentPageNo: 1/2");
        assertTrue(screen(), screen().contains("currentPageNo: 1/2"));
        assertTrue("page 1 is drawn", Wait.until(h, () -> Pages.darkRow(h) >= 0));
    }

    /** Edit mode from the pen button's first entry, once the button takes a tap again (one a second). */
    private void edit() throws Exception {
        Wait.tapsAgain(h);
        h.exec("click renameImageButton");
        h.exec("choose 0");
    }

    /** Taps an edit button and waits until its work is done: its "Please wait..." gone, the buttons free. */
    private void tap(String button) throws Exception {
        h.exec("click " + button);
        done();
    }

    /**
     * Wait.until's result is ignored, so a timeout here fails nothing by itself; the later asserts
     * catch it. The cast unboxes the field read by reflection.
     */
    private void done() {
        Wait.until(h, () -> h.dialog() == null && !(boolean) ReflectionHelpers.getField(h.top(), "m_bButtonPressed"));
    }

    @Test
    public void editRotatesAndDeletesPagesOnSaveOnly() throws Exception {
        // f is kept so its pages can be read back after each edit pass.
        File f = Pages.jpegPdf(new File(Pages.saveFolder(), "edit.pdf"), 3, null);
        h = Pages.startToList();
        Pages.open(h, "edit.pdf");
        edit();
        tap("rotate_right_button");
        // Cancel with a rotation pending asks to discard; confirming must leave the file
        // untouched.
        h.exec("click edit_cancel_button");
        Pages.await(h, "Discard the changes to this file?");
        h.exec("dialog positive");
        done();
        assertEquals("cancel leaves the file as it was", "3:0,0,0,", Pages.layout(f));

        // Second pass: page 1 right (90), page 2 left (270), page 3 deleted, then save, giving
        // "2:90,270,".
        edit();
        tap("rotate_right_button");
        h.exec("swipe HDPageView left");
        Pages.await(h, "currentPageNo: 2/3");
        tap("rotate_left_button");
        h.exec("swipe HDPageView left");
        Pages.await(h, "currentPageNo: 3/3");
        tap("edit_delete_button");
        tap("edit_save_button");
        // "/2" matches the counter on any page once the saved file has two pages.
        Pages.await(h, "/2");
        assertEquals("2:90,270,", Pages.layout(f));
    }

    @Test
    public void editListDropsFullTurnsAndDeletesOverRotation() throws Exception {
        // Trace: page 1 has four right turns, 360, and keeps 0; page 2 is turned and deleted, so
        // it is dropped; page 3 has two right turns, 180. Result: "2:0,180,".
        File f = Pages.jpegPdf(new File(Pages.saveFolder(), "turns.pdf"), 3, null);
        // An 800x600 landscape JPEG, made before the app starts so it is listed.
        Pages.jpeg(new File(Pages.saveFolder(), "wide.jpg"), 800, 600, 1);
        h = Pages.startToList();
        Pages.open(h, "turns.pdf");
        edit();
        for (int k = 0; k < 4; k++) tap("rotate_right_button"); // a full turn is no edit
        h.exec("swipe HDPageView left");
        Pages.await(h, "currentPageNo: 2/3");
        tap("rotate_left_button");
        tap("edit_delete_button"); // deleted wins over turned
        h.exec("swipe HDPageView left");
        Pages.await(h, "currentPageNo: 3/3");
        tap("rotate_right_button");
        tap("rotate_right_button");
        tap("edit_save_button");
        Pages.await(h, "/2");
        assertEquals("2:0,180,", Pages.layout(f));

        // a single JPEG is turned in its pixels
        Pages.backToList(h);
        Pages.open(h, "wide.jpg");
        edit();
        tap("rotate_left_button");
        tap("edit_save_button");
        // inJustDecodeBounds reads only the size; a left turn swaps 800x600 into 600x800.
        android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(new File(Pages.saveFolder(), "wide.jpg").getPath(), o);
        assertEquals("600x800", o.outWidth + "x" + o.outHeight);
    }

    @Test
    public void importedPdfsAreListedAndPreviewed() throws Exception {
        // Imported files come from Download on external storage; environmentList item 2 opens the
        // picker and pick passes both paths.
        File dl = new File(android.os.Environment.getExternalStorageDirectory(), "Download");
        dl.mkdirs();
        File a = Pages.jpegPdf(new File(dl, "inA.pdf"), 2, null);
        // The G4 PDF is the one opened later to check that an imported file is drawn.
        File b = Pages.g4Pdf(new File(dl, "inB.pdf"), 2);
        h = Pages.startToList();
        Wait.menu(h, "environment");
        h.exec("item environmentList 2");
        h.exec("pick " + a + " " + b);
        Pages.await(h, "The PDF files were imported.");
        h.exec("dialog negative");
        Pages.backToList(h);
        // The bars around the name match a row of the file list rather than any other text.
        Pages.await(h, "| inA.pdf |");
        assertTrue(screen(), screen().contains("inA.pdf"));
        Pages.open(h, "inB.pdf");
        assertTrue(screen(), screen().contains("currentPageNo: 1/2"));
        assertTrue("page 1 is drawn", Wait.until(h, () -> Pages.darkRow(h) >= 0));
    }

    @Test
    public void importedPdfWhoseDottedNameIsTakenKeepsItsExtension() throws Exception {
        // The name has two dots, and a file with the same name is put into the save path, so the
        // import must rename; "_001" goes before ".pdf", not at the first dot.
        File a = Pages.jpegPdf(new File(android.os.Environment.getExternalStorageDirectory(), "Download/scan.2024.pdf"), 1, null);
        h = Pages.startToList();
        File saved = new File(com.belnonex.pfu.ScanSnapConnectApplication.ScanSnapSettings.getInstance().getFileSavePath());
        Pages.jpegPdf(new File(saved, "scan.2024.pdf"), 1, null);
        Wait.menu(h, "environment");
        h.exec("item environmentList 2");
        h.exec("pick " + a);
        Pages.await(h, "The PDF files were imported.");
        assertTrue(new File(saved, "scan.2024_001.pdf").exists());
    }

    @Test
    public void createdPdfOfJpegAndG4PagesOpensInPreviewAndQpdf() throws Exception {
        File tmp = new File(Pages.saveFolder(), ".temp/made");
        tmp.mkdirs();
        File pdf = new File(Pages.saveFolder(), "made.pdf");
        com.belnonex.pfu.edit.PDFCreater pc = com.belnonex.pfu.edit.PDFCreater.getInstance();
        // The PDF is built in order: createPdf, one addImage per page, close, then checkError.
        assertTrue(pc.createPdf(pdf.getPath(), 2, "maker ", "model"));
        pc.addImage(Pages.jpeg(new File(tmp, "p1.jpg"), 600, 800, 0).getPath(), 1, 1);
        pc.addImage(Pages.tiffG4(new File(tmp, "p2.tif"), 800, 1000, 1).getPath(), 1, 3);
        pc.addImage(Pages.tiffG4(new File(tmp, "p3.tif"), 800, 1000, 2).getPath(), 1, 3);
        pc.close();
        assertEquals(com.belnonex.pfu.edit.PDFCreater.PDFCreaterErrCode.PFU_PDF_CREATOR_RTN_SUCCESS, pc.checkError());
        // qpdf must be on PATH; stderr is merged into the output, which is read before waitFor so
        // a full pipe cannot block the process and becomes the failure message.
        Process q = new ProcessBuilder("qpdf", "--check", pdf.getPath()).redirectErrorStream(true).start();
        String out = new String(q.getInputStream().readAllBytes());
        assertEquals(out, 0, q.waitFor());
        // Three pages, none rotated.
        assertEquals("3:0,0,0,", Pages.layout(pdf));

        h = Pages.startToList();
        Pages.open(h, "made.pdf");
        assertTrue(screen(), screen().contains("currentPageNo: 1/3"));
        assertTrue("page 1 is drawn", Wait.until(h, () -> Pages.darkRow(h) >= 0));
        int band1 = Pages.darkRow(h);
        h.exec("swipe HDPageView left");
        Pages.await(h, "currentPageNo: 2/3");
        assertTrue(screen(), screen().contains("currentPageNo: 2/3"));
        // The second page is a G4 TIFF, so this checks that a G4 page is drawn too.
        assertTrue("the G4 page is drawn lower", Wait.until(h, () -> Pages.darkRow(h) > band1));
    }
}
