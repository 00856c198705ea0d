package jobs.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import com.belnonex.pfu.util.WaitProgressManager;
import java.nio.ByteBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job: scan settings (ScanerActivityExtendsServiceBindAct) are saved and reach the scanner in SET PARAMS. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanSettingsJobTest extends ScannerJob {

    /** One setting, once the list takes a tap again (its guard frees it 300 ms after a tap). */
    private void set(String... steps) throws Exception {
        jobs.Wait.tapsAgain(host);
        run(steps);
    }

    @Test
    public void scanSettingsAreSavedAndSentToTheScanner() throws Exception {
        startConnected(standIn("ix500"));
        run("click setting_button", "item scannerOptList 0");
        // format JPEG, gray, 300 dpi, one side, A4, compression 5, blank pages kept (on by default)
        set("item scannersettingList 1", "choose 1", "dialog positive");
        set("item scannersettingList 4", "choose 2", "dialog positive");
        set("item scannersettingList 5", "choose 3");
        set("item scannersettingList 6", "choose 1");
        set("item scannersettingList 13", "choose 1");
        set("item scannersettingList 17", "choose 4");
        set("item scannersettingList 10");
        String s = host.screenText();
        assertTrue(s, s.contains("Gray") && s.contains("One side") && s.contains("A4"));
        run("back", "back");
        waitFor("activity: MainActivity");

        SharedPreferences p = host.app().getSharedPreferences("scanner_setting", 0);
        assertEquals(2, p.getInt("scanner_color_mode", -1));
        assertEquals(0, p.getInt("scan_file_type", -1));
        assertEquals(3, p.getInt("scanner_image_quality", -1));
        assertEquals(0xA4, p.getInt("scanner_paper_size", -1));
        assertEquals(5, p.getInt("scanner_file_compression", -1));
        assertEquals(false, p.getBoolean("scanner_blank_page_removal", true));

        // the return from the settings starts connection work; ServiceBindActivity ignores a scan
        // (MSG_SCAN_PAPERS) until it ends and WaitProgressManager's flags clear
        WaitProgressManager wait = WaitProgressManager.getInstance();
        jobs.Wait.until(host, () -> !wait.getShouldShowFlag() && !wait.getWaitProgressFlag());
        assertTrue(scanner.sendButtonTrigger());
        jobs.Wait.until(host, () -> scanner.lastParams() != null);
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
