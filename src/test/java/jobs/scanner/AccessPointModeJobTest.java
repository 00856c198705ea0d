/*
 * Connects the app to a scanner, opens settings, picks the access point entry and confirms it,
 * then expects the app to show it is not connected and the scanner to have received exactly one
 * mode request.
 */
package jobs.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job: switch the scanner to access point mode (SettingActivity). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccessPointModeJobTest extends ScannerJob {

    @Test
    public void switchToAccessPointModeSendsTheModeAndDisconnects() throws Exception {
        startConnected(standIn("ix100"));
        run("click setting_button");
        String s = host.screenText();
        assertTrue(s, s.contains("Switch scanner to access point mode"));
        // Index 2 of the option list is expected to be the access point entry, as the confirmation
        // prompt checked next shows.
        run("item scannerOptList 2");
        assertTrue(host.screenText().contains("Switch the scanner to access point mode?"));
        run("dialog positive");
        waitFor("Not connected");
        assertEquals(1, scanner.wifiModeRequests());
    }
}
