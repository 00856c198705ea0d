package jobs.scanner;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job: driven by another app that names its activity (package,class) and takes the files as shared URIs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExternalAppSharedUriJobTest extends ScannerJob {

    @Test
    public void sharedUrisComeBackWithTheirFormat() throws Exception {
        Intent back = startFromOtherApp(
                "scanconnect://127.0.0.1/Scan&OutMode=7&CallBack=org.other,org.other.Done&Format=2&ColorMode=5").get(0);
        assertEquals("org.other.Done", back.getComponent().getClassName());
        assertEquals(2, back.getIntExtra("Format", -1)); // JPEG
    }
}
