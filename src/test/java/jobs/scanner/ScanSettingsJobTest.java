package jobs.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import java.nio.ByteBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job: scan settings (ScanerActivityExtendsServiceBindAct) are saved and reach the scanner in SET PARAMS. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanSettingsJobTest extends ScannerJob {

    @Test
    public void scanSettingsAreSavedAndSentToTheScanner() throws Exception {
        startConnected(standIn("ix500"));
        run("click setting_button", "item scannerOptList 0", "wait 400");
        // format JPEG, gray, 300 dpi, one side, A4, compression 5, blank pages kept (on by default)
        run("item scannersettingList 1", "choose 1", "dialog positive", "wait 400");
        run("item scannersettingList 4", "choose 2", "dialog positive", "wait 400");
        run("item scannersettingList 5", "choose 3", "wait 400");
        run("item scannersettingList 6", "choose 1", "wait 400");
        run("item scannersettingList 13", "choose 1", "wait 400");
        run("item scannersettingList 17", "choose 4", "wait 400");
        run("item scannersettingList 10", "wait 400");
        String s = host.screenText();
        assertTrue(s, s.contains("Gray") && s.contains("One side") && s.contains("A4"));
        run("back", "back", "wait 1500");

        SharedPreferences p = host.app().getSharedPreferences("scanner_setting", 0);
        assertEquals(2, p.getInt("scanner_color_mode", -1));
        assertEquals(0, p.getInt("scan_file_type", -1));
        assertEquals(3, p.getInt("scanner_image_quality", -1));
        assertEquals(0xA4, p.getInt("scanner_paper_size", -1));
        assertEquals(5, p.getInt("scanner_file_compression", -1));
        assertEquals(false, p.getBoolean("scanner_blank_page_removal", true));

        assertTrue(scanner.sendButtonTrigger());
        long end = System.currentTimeMillis() + 15000;
        while (scanner.lastParams() == null && System.currentTimeMillis() < end) host.waitMs(250);
        byte[] params = scanner.lastParams();
        assertNotNull("no SET PARAMS reached the scanner", params);
        ByteBuffer b = ByteBuffer.wrap(params);
        assertEquals("simplex", 1, params[1]);
        assertEquals("blank pages kept", (byte) 0x80, params[8]);
        assertEquals("gray composition", 2, params[38]);
        assertEquals(300, b.getShort(34));
        assertEquals(300, b.getShort(36));
        assertEquals("JPEG argument for compression 5", 9, params[40]);
        assertEquals("A4 width", 9936, b.getInt(42));
        assertEquals("A4 length", 14032, b.getInt(46));
    }
}
