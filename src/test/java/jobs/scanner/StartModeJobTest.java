/*
 * Drives the scanner settings screen against a scanner started from standIn("ix1300"). It opens
 * the scanner options, checks the name and start mode shown, and sets start-mode choice 1. It then
 * checks that both the screen and the scanner's own startMode() change to 1.
 */
package jobs.scanner;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job: scanner information of an iX1300: its start mode is shown and set on the scanner. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartModeJobTest extends ScannerJob {

    @Test
    public void startModeIsShownAndSetOnTheScanner() throws Exception {
        startConnected(standIn("ix1300"));
        run("click setting_button", "item scannerOptList 1");
        waitFor("txt_scanner_name: iX1300-standin");
        waitFor("startmode_value: Normal start");
        run("click startmode_set", "choose 1");
        waitFor("startmode_value: Quick start");
        // Polls the scanner itself before asserting, so the test covers the value reaching the
        // scanner and not only the text on screen.
        jobs.Wait.until(host, () -> scanner.startMode() == 1);
        assertEquals(1, scanner.startMode());
    }
}
