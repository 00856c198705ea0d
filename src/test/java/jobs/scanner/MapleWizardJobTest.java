/*
 * Runs a first start with no saved settings, through the terms and the wizard's model choice, into
 * the setup branch for this model, and ends on a connected main screen that names the scanner.
 */
package jobs.scanner;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import scanner.ScannerStandIn;

/** Job: the first-start setup wizard, iX1300 path (MapleSettingWizardActivity). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapleWizardJobTest extends ScannerJob {

    @Test
    public void firstStartWizardConnectsAnIX1300() throws Exception {
        // The scanner is started directly instead of through startConnected, so none of the
        // second-start preferences are written.
        scanner = ScannerStandIn.start(standIn("ix1300"));
        firstStartToModelChoice();
        run("click wizard_start_maple_button");
        String s = waitFor("activity: MapleSettingWizardActivity");
        assertTrue(s, s.contains("Scanner: iX1300-standin"));
        run("click id_btn_wizard_sub_norn_connect_confirm");
        s = waitFor("activity: MainActivity");
        s = waitFor("Connected to scanner");
        assertTrue(s, s.contains("iX1300-standin"));
    }
}
