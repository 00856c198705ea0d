/*
 * Runs the first-start setup wizard against a scanner from the ix100 configuration that needs the
 * password "abc". It starts from the model choice, enters and edits the key, and continues. It
 * then expects MainActivity, a connection naming that scanner, and app_start_first_time stored as
 * 0.
 */
package jobs.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belnonex.pfu.ScanSnapConnectApplication.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import scanner.ScannerStandIn;

/** Job: the first-start setup wizard (SettingWizardActivity), iX100 path. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WizardJobTest extends ScannerJob {

    @Test
    public void firstStartWizardConnectsAnIX100WithItsPassword() throws Exception {
        ScannerStandIn.Config c = standIn("ix100");
        c.password = "abc";
        // The scanner is started from the edited config instead of startConnected, so it asks for
        // "abc" before the wizard runs.
        scanner = ScannerStandIn.start(c);
        firstStartToModelChoice();
        run("click wizard_start_button");
        waitFor("Enter the password set on the scanner");
        // deleting a mistyped character leaves a key, so Continue stays on
        run("type wizard_sskey_text abcd");
        ((android.widget.EditText) host.top().findViewById(R.id.wizard_sskey_text)).getText().delete(3, 4);
        assertTrue(host.top().findViewById(R.id.wizard_ssid_continue_button).isEnabled());
        run("type wizard_sskey_text abc", "click wizard_ssid_continue_button");
        String s = waitFor("activity: MainActivity");
        s = waitFor("Connected to scanner");
        assertTrue(s, s.contains("iX100-standin"));
        // The default is 1, so the test passes only if the wizard wrote 0 under
        // app_start_first_time.
        assertEquals(0, host.app().getSharedPreferences("environment_setting", 0).getInt("app_start_first_time", 1));
    }
}
