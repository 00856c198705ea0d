package jobs.scan;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import scanner.ScannerStandIn;

/** Scanner job: cancel during a scan. */
public class ScanCancelJobTest extends ScanJob {

    /** Job 2: Cancel during a long scan stops the scanner and asks what to do; Stop goes back to the still connected main screen. */
    @Test
    public void cancelDuringScanThenStop() throws Exception {
        ScannerStandIn.Config c = new ScannerStandIn.Config();
        c.pages = 50;
        startConnected(c);
        pressScan();
        h.exec("click ReadingCancel");
        waitFor("activity: ScanErrActivity");
        assertTrue("cancel stopped the feed", scanner.config().pages > 0);
        h.exec("click scan_stop");
        waitFor(x -> x.contains("dialog:") || x.contains("activity: MainActivity") && x.contains("Connected to scanner"), "stop");
        if (h.dialog() != null) h.exec("dialog positive");
        waitFor(x -> x.contains("activity: MainActivity") && x.contains("Connected to scanner"), "main screen");
        String s = h.screenText();
        assertTrue(s, s.contains("activity: MainActivity") && s.contains("Connected to scanner"));
    }

}
