/*
 * Starts the app from a URI as another app would, waits for the scan to end in a callback intent,
 * and checks two things: the callback URI naming the saved file, and the parameters the scanner
 * received.
 */
package jobs.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import java.nio.ByteBuffer;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job: driven by another app: a scanconnect:// URI to SplashActivity scans and calls back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExternalAppScanJobTest extends ScannerJob {

    @Test
    public void anotherAppsUriScansWithItsSettingsAndIsCalledBack() throws Exception {
        // scan, then call otherapp:// back; JPEG, gray, 150 dpi, front side only
        List<Intent> calls = startFromOtherApp("scanconnect://127.0.0.1/Scan&OutMode=2&CallBack=otherapp://done"
                + "&Format=2&ColorMode=5&ScanMode=1&ScanningSide=1");
        assertEquals(1, calls.size());
        Intent back = calls.get(0);
        String uri = back.getData().toString();
        assertTrue(uri, uri.startsWith("otherapp://PFUFILELISTFORMAT&OutMode=2&Format=2&FileCount=1&File1="));
        // The path is everything after the six characters of File1=, so this relies on that field
        // being last in the URI.
        String file = uri.substring(uri.indexOf("File1=") + 6);
        assertTrue(file, new java.io.File(file).length() > 0);
        byte[] params = scanner.lastParams();
        assertEquals("simplex", 1, params[1]);
        assertEquals("gray composition", 2, params[38]);
        // The resolution is read as a big-endian short at offset 34, the default byte order of
        // ByteBuffer.
        assertEquals(150, ByteBuffer.wrap(params).getShort(34));
    }
}
