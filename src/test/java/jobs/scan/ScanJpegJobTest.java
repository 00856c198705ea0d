package jobs.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.regex.Pattern;
import org.junit.Test;
import scanner.ScannerStandIn;

/** Scanner job: scan to JPEG from the scanner's button. */
public class ScanJpegJobTest extends ScanJob {

    /** Job 2: the scanner's own button scans a colour sheet (both sides) to JPEG, kept together in the list. */
    @Test
    public void scannerButtonSavesJpeg() throws Exception {
        scanSettings().putInt("scan_file_type", 0).putInt("scanner_color_mode", 1).commit();
        startConnected(new ScannerStandIn.Config());
        pressScan(() -> assertTrue(scanner.sendButtonTrigger()));
        String folder = waitFor(Pattern.compile("0: \\| (\\S+) \\|[^\\n]*\\n2 files"));
        File[] jpgs = savedFile(folder + ".ssjpgs").listFiles();
        assertEquals(2, jpgs.length);
        for (File j : jpgs) {
            byte[] b = java.nio.file.Files.readAllBytes(j.toPath());
            assertTrue(j + " is a JPEG", j.getName().endsWith(".jpg") && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8);
        }
    }

}
