/*
 * Connects to a scanner that reports 70% battery, checks the name, firmware and battery shown on
 * its information screen, then sets the auto power-off time and checks that it is stored and sent
 * to the scanner.
 */
package jobs.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import scanner.ScannerStandIn;

/** Job: scanner information (ScannerInfoActivity) of an iX100, and its auto power-off. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScannerInfoJobTest extends ScannerJob {

    @Test
    public void scannerInfoShowsTheScannerAndSetsAutoPowerOff() throws Exception {
        ScannerStandIn.Config c = standIn("ix100");
        c.battery = 70;
        startConnected(c);
        run("click setting_button", "item scannerOptList 1");
        waitFor("activity: ScannerInfoActivity");
        waitFor("txt_scanner_name: iX100-standin");
        waitFor("txt_firmware: 0M00");
        waitFor("tv_batteryStatus: 70%");
        // auto power-off: 15 minutes is kept and sent to the scanner
        run("click batteryoff_set", "choose 4");
        waitFor("batteryoff_value: 15 minutes");
        run("back");
        // The stored value is the choice index 4, while the screen shows 15 minutes.
        assertEquals(4, host.app().getSharedPreferences("environment_setting", 0).getInt("ix100_power_off_time", -1));
        // The command reaches the scanner asynchronously, so the scanner is polled until it has
        // one.
        jobs.Wait.until(host, () -> scanner.batterySave() != null);
        assertNotNull("no battery save command", scanner.batterySave());
    }
}
