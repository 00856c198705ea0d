package jobs.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import java.io.File;
import java.util.regex.Pattern;
import org.junit.Test;
import scanner.ScannerStandIn;

/** Scanner jobs: connection list and IP, scan to PDF, scanner password, network status. */
public class ScanJobsTest extends ScanJob {

    /** Job 1: the list's search shows the stand-in; specifying 127.0.0.1 connects; main shows it and its battery. */
    @Test
    public void connectionListFindsScannerAndSpecifiedIpConnects() throws Exception {
        ScannerStandIn.Config c = new ScannerStandIn.Config();
        c.model = "ix100";
        c.battery = 55;
        start(c, false);
        h.exec("click network_button");
        h.exec("click Txt_Connection_Name");
        waitFor("iX100-standin | 127.0.0.1");
        h.exec("item ListView01 " + row("Specify IP address"));
        waitFor("dialog: [Specify IP address]");
        h.exec("type EditText01 127");
        h.exec("type EditText02 0");
        h.exec("type EditText03 0");
        h.exec("type EditText04 1");
        h.exec("dialog positive");
        waitFor("Confirm on the scanner");
        h.exec("dialog positive");
        waitFor("txt_connection_status: [Connected to scanner]");
        h.exec("back");
        waitFor("txt_connection_status: Connected to scanner");
        assertTrue(h.screenText(), h.screenText().contains("Txt_Connection_Name: iX100-standin"));
        assertTrue(scanner.isReserved());
        waitFor(s -> h.view("battery_button").getVisibility() == View.VISIBLE
                || h.screenText().contains("batterylevelText: 55%"), "battery shown");
    }

    /** Job 2: the main scan button scans two black-and-white sheets (both sides) into one PDF in the list. */
    @Test
    public void scanButtonSavesMonoPdfInList() throws Exception {
        ScannerStandIn.Config c = new ScannerStandIn.Config();
        c.pages = 2;
        scanSettings().putInt("scan_file_type", 2).putInt("scanner_color_mode", 3).commit();
        startConnected(c);
        pressScan();
        String row = waitFor(Pattern.compile("0: \\| (\\S+\\.pdf) \\|[^\\n]*\\n4 pages"));
        File pdf = savedFile(row);
        assertTrue(pdf + " saved", pdf.length() > 1000);
        assertEquals("%PDF", new String(java.nio.file.Files.readAllBytes(pdf.toPath()), 0, 4, "ISO-8859-1"));
    }

    /** Job 4: a scanner with a password makes the app ask; a wrong one is refused, the right one connects. */
    @Test
    public void scannerPasswordAskedAndRefused() throws Exception {
        ScannerStandIn.Config c = new ScannerStandIn.Config();
        c.password = "Pw1";
        start(c, true);
        waitFor("dialog: [Password]");
        h.exec("type EditText01 pw1");
        h.exec("dialog positive");
        waitFor("dialog: [Password]");
        assertTrue("wrong password refused", !scanner.isReserved());
        h.exec("type EditText01 Pw1");
        h.exec("dialog positive");
        waitFor("txt_connection_status: Connected to scanner");
        assertTrue(scanner.isReserved());
    }

    /** Job 7: the network screen shows the connection and this device; keep-alive holds it, a scanner gone ends it. */
    @Test
    public void networkStatusAndKeepAlive() throws Exception {
        startConnected(new ScannerStandIn.Config());
        h.exec("click network_button");
        waitFor("txt_connection_status: [Connected to scanner]");
        String s = h.screenText();
        assertTrue(s, s.contains("Txt_Connection_Name: [iX500-standin]") && s.contains("txt_ip_address: [127.0.0.1]"));
        // the scanner goes away: the keep-alive tick after the first one without an answer ends the connection
        scanner.stop();
        h.waitMs(20000);
        waitFor("txt_connection_status: [Connected to scanner]");
        waitFor(x -> !x.contains("Connected to scanner"), "connection ended");
    }

}
