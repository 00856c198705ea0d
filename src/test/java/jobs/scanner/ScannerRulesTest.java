/*
 * Tests the rules beneath the scanner jobs: parsing a caller's URI into start status, out mode,
 * callback and settings; turning settings into the bytes sent to the scanner; choosing by model,
 * revision and interface version whether firmware is offered; and keeping the daily firmware check
 * and a scanner's password in the database. Several singletons are shared between calls, so the
 * helpers clear or overwrite them before use: the settings object, the URI control and DBManager.
 */
package jobs.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import com.belnonex.pfu.ScanSnapConnectApplication.ScanSnapSettings;
import com.belnonex.pfu.ScanSnapConnectApplication.SplashActivity;
import com.belnonex.pfu.db.DBManager;
import com.belnonex.pfu.net.ConnectionManager;
import com.belnonex.pfu.net.HostInfo;
import com.belnonex.pfu.net.HostManager;
import com.belnonex.pfu.net.SSDevCtl;
import com.belnonex.pfu.net.SSResult;
import com.belnonex.pfu.preference.CarrySettingControl;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The rules the scanner jobs rest on: another app's URI, scan settings to the scanner's window
 * parameters, and when firmware is offered an update.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private boolean load(String uri) {
        // The control keeps its parse in shared state, so it is cleared before every load.
        CarrySettingControl.clearCarrySetting();
        return CarrySettingControl.getInstance(app).loadScanSnapCarrySettings(app, Uri.parse(uri));
    }

    @Test
    public void carryUrlGivesTheScannerTheModeAndTheScanSettings() {
        // Format=2 and ColorMode=5 are expected to become file type 0 and colour mode 2, so the
        // numbers in the URI are not the values stored.
        assertTrue(load("scanconnect://192.0.2.7/Scan&OutMode=5&CallBack=caller://back&Format=2&ColorMode=5"
                + "&ScanMode=3&ScanningSide=1&PaperSize=1&Compression=5&BlankPageSkip=0"));
        CarrySettingControl c = CarrySettingControl.getInstance(app);
        assertEquals("192.0.2.7", c.getScannerName());
        assertEquals(CarrySettingControl.SSCA_START_STATUS_SCAN, c.getSSCAStartStatus());
        assertEquals(5, c.getOutMode());
        assertEquals("caller://back", c.getCallBack());
        ScanSnapSettings s = c.getScanSnapSettings();
        assertEquals("JPEG", 0, s.getScanFileType());
        assertEquals("gray", 2, s.getColorMode());
        assertEquals(3, s.getQuality());
        assertEquals("front side", 1, s.getFaceToRead());
        assertEquals("A4", 0xA4, s.getPaperSize());
        assertEquals(5, s.getFileCompression());
        assertFalse(s.isDelWhitePage());

        // without the Scan part the app only starts (no scan, default out mode)
        assertTrue(load("scanconnect://ScannerA/"));
        assertEquals("ScannerA", CarrySettingControl.getInstance(app).getScannerName());
        assertEquals(CarrySettingControl.SSCA_START_STATUS_RESTART,
                CarrySettingControl.getInstance(app).getSSCAStartStatus());
    }

    @Test
    public void carryUrlIsRefusedWhenMalformedOrContradictory() {
        assertFalse("no path after the scanner", load("scanconnect://192.0.2.7"));
        assertFalse("not Scan", load("scanconnect://192.0.2.7/Read&OutMode=2"));
        assertFalse("unknown key", load("scanconnect://192.0.2.7/Scan&Colour=2"));
        assertFalse("unknown out mode", load("scanconnect://192.0.2.7/Scan&OutMode=4"));
        assertFalse("black and white cannot be JPEG", load("scanconnect://192.0.2.7/Scan&Format=2&ColorMode=3"));
        assertFalse("unknown colour mode", load("scanconnect://192.0.2.7/Scan&ColorMode=4"));
    }

    /** The app's scanner control for a connected scanner of this kind. */
    private SSDevCtl devCtl(String product, String revision, int ifVersion) throws Exception {
        SplashActivity.m_isInitial = true;
        // create() runs the service's onCreate through Robolectric; the HostInfo set on the
        // service then supplies the product, revision and interface version the controller works
        // from.
        ConnectionManager cm = Robolectric.buildService(ConnectionManager.class).create().get();
        HostInfo h = new HostInfo();
        h.setProductName(product);
        h.setRevision(revision);
        h.setIFVersion((short) ifVersion);
        cm.setHostInfoToConnect(h);
        Constructor<SSDevCtl> k = SSDevCtl.class.getDeclaredConstructor(ConnectionManager.class);
        k.setAccessible(true);
        return k.newInstance(cm);
    }

    /** SSDevCtl.compareVersion for the connected scanner: 1 = offer the bundled firmware. */
    private int compare(String product, String revision, int ifVersion) throws Exception {
        // Only the return value matters; the first argument is null and the SSResult is discarded.
        return devCtl(product, revision, ifVersion).compareVersion(null, new SSResult());
    }

    /**
     * The SET PARAMS data the app sends an iX500 for these settings (converSettingsToParams,
     * SetWindowInfo, prepareScanParameters), or null when the settings are refused.
     */
    private byte[] setParams(ScanSnapSettings s) throws Exception {
        // Every call uses one fixed model, revision and interface version, so only the settings
        // vary between cases.
        SSDevCtl ctl = devCtl("ix500", "0E00", 5);
        Class<?> pc = Class.forName("com.belnonex.pfu.net.SSScanParams");
        Constructor<?> pk = pc.getDeclaredConstructor();
        pk.setAccessible(true);
        Object p = pk.newInstance();
        Method conv = SSDevCtl.class.getDeclaredMethod("converSettingsToParams", ScanSnapSettings.class, pc, SSResult.class);
        conv.setAccessible(true);
        // A refused conversion returns null here, which the checks for compression 6 and paper
        // size 7 expect.
        if (!(Boolean) conv.invoke(ctl, s, p, new SSResult())) return null;
        Method prep = SSDevCtl.class.getDeclaredMethod("prepareScanParameters", pc, ScanSnapSettings.class);
        prep.setAccessible(true);
        return (byte[]) prep.invoke(null, p, s);
    }

    private static ScanSnapSettings settings(int colorMode, int quality, int compression, int paperSize) {
        // getInstance returns a shared object, so each call overwrites the settings of the one
        // before; face 3 and density 6 are the same in every case.
        ScanSnapSettings s = ScanSnapSettings.getInstance();
        s.setColorMode(colorMode);
        s.setQuality(quality);
        s.setFileCompression(compression);
        s.setPaperSize(paperSize);
        s.setFaceToRead(3);
        s.setBinaryDensity(6);
        return s;
    }

    @Test
    public void scanSettingsBecomeTheScannersWindows() throws Exception {
        // automatic colour: one colour and one gray window, both JPEG; auto resolution and size
        byte[] p = setParams(settings(0, 0, 3, 0));
        // The header takes 32 bytes and each window 48, so one window makes 32 + 48 = 80 bytes and
        // two make 128; the windows start at 32 and 80, which puts window offset 6 at bytes 38 and
        // 86.
        assertEquals(128, p.length);
        assertEquals("both sides", 3, p[1]);
        assertEquals("auto colour", (byte) 0xC1, p[7]);
        assertEquals("paper length detection", (byte) 0xA0, p[10]);
        assertEquals(0, p[32]);
        assertEquals("colour", 5, p[38]);
        assertEquals(1, p[80]);
        assertEquals("gray", 2, p[86]);
        assertEquals("JPEG argument for compression 3", 11, p[40]);
        // Window offset 2 holds the resolution, 0 when automatic; offsets 10 and 14 hold the width
        // and length as big-endian ints at bytes 42 and 46.
        assertEquals(0, ByteBuffer.wrap(p).getShort(34));
        assertEquals("iX500 automatic width", 10448, ByteBuffer.wrap(p).getInt(42));

        // black and white: one MMR window, no JPEG argument, the density, 200 dpi, Letter
        p = setParams(settings(3, 2, 3, 3));
        assertEquals(80, p.length);
        assertEquals((byte) 0x80, p[7]);
        assertEquals("MMR data", 0x40, p[33]);
        assertEquals(200, ByteBuffer.wrap(p).getShort(34));
        assertEquals("binary", 0, p[38]);
        assertEquals("MMR", 3, p[39]);
        assertEquals(0, p[40]);
        assertEquals("Letter", 10208, ByteBuffer.wrap(p).getInt(42));
        assertEquals("Letter", 13200, ByteBuffer.wrap(p).getInt(46));

        // settings outside the known values are refused
        assertNull("compression 6", setParams(settings(1, 2, 6, 0)));
        assertNull("paper size 7", setParams(settings(1, 2, 3, 7)));
    }

    @Test
    public void firmwareIsOfferedOnlyToOlderRevisionsOfTheUpdatableFamilies() throws Exception {
        // In these cases an update is offered only for an older revision in the range its family
        // knows, at the interface version that family expects: 5 for the first family and 16 for
        // the second.
        assertEquals(1, compare("ix100", "0K00", 5));
        assertEquals(1, compare("ix100", "0l99", 5));
        assertEquals("bundled revision", 0, compare("ix100", "0M00", 5));
        assertEquals("unknown older line", 0, compare("ix100", "0H00", 5));
        assertEquals("other interface version", 0, compare("ix100", "0K00", 6));
        assertEquals(1, compare("ix1300", "0E10", 16));
        assertEquals("bundled revision", 0, compare("ix1300", "0F00", 16));
        assertEquals("other interface version", 0, compare("ix1300", "0B00", 5));
        assertEquals("not updatable here", 0, compare("ix500", "0A00", 5));
    }

    /** SSDevCtl.isTodayChecked: true = firmware was already checked today for a scanner. */
    private static boolean checkedToday(SSDevCtl ctl) {
        return ReflectionHelpers.callInstanceMethod(ctl, "isTodayChecked");
    }

    @Test
    public void firmwareIsCheckedOnceADayAndThePasswordIsKeptInTheScannersRow() throws Exception {
        // Clears DBManager's static instance and database, so getInstance opens a database for
        // this test's application instead of reusing one left by an earlier test.
        ReflectionHelpers.setStaticField(DBManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(DBManager.class, "db", null);
        SSDevCtl ctl = devCtl("ix100", "0K00", 5);
        String mac = "00:80:17:00:00:01";
        ((HostInfo) ReflectionHelpers.getStaticField(SSDevCtl.class, "m_targetDevice")).setMacAddress(mac);
        // The first call finds no check for today and returns false, but leaves one recorded, so
        // the second call returns true.
        assertFalse(checkedToday(ctl));
        assertTrue(checkedToday(ctl));
        // the next day
        DBManager.getInstance(app).openDatabase().execSQL("UPDATE machine_info SET update_time = '000101'");
        // With the stored update_time set to an old value, the check counts as a new day again.
        assertFalse(checkedToday(ctl));
        assertTrue(checkedToday(ctl));

        // the password entered for that scanner is there after a restart
        byte[] pw = {1, 2, 3};
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(ctl, "m_hostManager"), "setPassword",
                ClassParameter.from(String.class, mac), ClassParameter.from(byte[].class, pw));
        // A new HostManager built from the context stands in for a restart, so the password is
        // found only if setPassword stored it in the database.
        HostManager restarted = ReflectionHelpers.callConstructor(HostManager.class, ClassParameter.from(android.content.Context.class, app));
        assertArrayEquals(pw, (byte[]) ReflectionHelpers.callInstanceMethod(restarted, "getPassword", ClassParameter.from(String.class, mac)));
    }
}
