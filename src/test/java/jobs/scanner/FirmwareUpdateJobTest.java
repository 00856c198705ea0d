package jobs.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import scanner.ScannerStandIn;

/** Job: firmware update (FirmUpdateActivity) of a scanner with older firmware. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirmwareUpdateJobTest extends ScannerJob {

    @Test
    public void olderFirmwareIsUpdatedWithTheBundledFile() throws Exception {
        ScannerStandIn.Config c = standIn("ix100");
        c.firmware = "0K00";
        startConnected(c);
        waitFor("A firmware update is available");
        run("click update_start_btn");
        waitFor("Updating the firmware");
        assertTrue("update command not received", jobs.Wait.until(host, scanner::firmwareUpdated));
        byte[] asset;
        try (InputStream in = host.app().getAssets().open("Firm/84830M00.xmf")) {
            asset = in.readAllBytes();
        }
        assertArrayEquals(asset, scanner.firmwareReceived());
        // the app then waits the scanner's restart time (120 s) before it reconnects and
        // shows "The firmware was updated."; not waited for here
    }
}
