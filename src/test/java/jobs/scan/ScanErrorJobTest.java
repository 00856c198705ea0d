package jobs.scan;

import static org.junit.Assert.assertTrue;

import java.util.regex.Pattern;
import org.junit.Test;
import scanner.ScannerStandIn;

/** Scanner job: scan errors, continue, empty hopper. */
public class ScanErrorJobTest extends ScanJob {

    /** Job 3: a multifeed stops the scan on the error screen; Continue scans on into one file; an empty hopper is told. */
    @Test
    public void multifeedContinueAndEmptyHopper() throws Exception {
        ScannerStandIn.Config c = new ScannerStandIn.Config();
        c.pages = 3;
        c.error = ScannerStandIn.Fault.MULTIFEED;
        c.errorSheet = 2;
        startConnected(c);
        pressScan();
        waitFor("activity: ScanErrActivity");
        assertTrue(h.screenText(), h.screenText().contains("multifileName: Save each batch as a separate file"));
        c.error = ScannerStandIn.Fault.NONE;
        c.pages = 1;
        h.exec("click scan_continue");
        // the sheets before, the double-fed sheet kept and the sheet after: one PDF of 3 sheets, both sides
        waitFor(Pattern.compile("0: \\| (\\S+\\.pdf) \\|[^\\n]*\\n6 pages"));
        assertTrue(h.screenText(), h.screenText().contains("  1 files"));

        // the hopper empty at the start: the app says so and stays ready
        c.error = ScannerStandIn.Fault.PAPER_OUT;
        pressScan();
        waitFor("activity: ScanErrActivity");
        waitFor("Scanning finished.");
    }

}
