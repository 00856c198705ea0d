package jobs.scanner;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import scanner.ScannerStandIn;

/** Job: driven by another app that names its activity (package,class) and takes the files as shared URIs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExternalAppSharedUriJobTest extends ScannerJob {

    @Test
    public void sharedUrisComeBackWithTheirFormat() throws Exception {
        scanner = ScannerStandIn.start(standIn("ix500"));
        secondStart("ix500");
        run("start scanconnect://127.0.0.1/Scan&OutMode=7&CallBack=org.other,org.other.Done&Format=2&ColorMode=5");
        waitFor("Confirm on the scanner");
        run("dialog positive");
        jobs.Wait.until(host, () -> !host.outsideIntents.isEmpty());
        Intent back = host.outsideIntents.get(0);
        assertEquals("org.other.Done", back.getComponent().getClassName());
        assertEquals(2, back.getIntExtra("Format", -1)); // JPEG
    }
}
