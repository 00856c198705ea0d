/*
 * Checks, by calling non-public methods through reflection, the protocol parsing the scanner jobs
 * depend on. A built discovery reply is parsed into host details and classed as a search or
 * keep-alive answer. A password string is turned into its fixed-size field. 18-byte sense data is
 * parsed and analysed for end of page, hopper empty and multifeed. The helper call reaches private
 * and static methods alike, while searchReply and sense build the raw bytes each test feeds in.
 */
package jobs.scan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belnonex.pfu.net.HostInfo;
import com.belnonex.pfu.net.PasswordManager;
import com.belnonex.pfu.net.SSDevCtl;
import com.belnonex.pfu.net.SSResult;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The protocol rules the scanner jobs rest on: discovery replies, the password field, sense data at page end and paper out. */
@RunWith(RobolectricTestRunner.class)
public class ScanRulesTest {

    /**
     * Takes the first declared method whose name and parameter count match, whatever its parameter
     * types, so overloads with equal counts are chosen in getDeclaredMethods order and superclass
     * methods are never searched; pass null as on for a static method.
     */
    private static Object call(Class<?> c, Object on, String name, Object... args) throws Exception {
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(on, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A 124-byte discovery answer: key, notify, status, IF version 5, scanner, password key, 127.0.0.1, ports, MAC, name, product. */
    private static byte[] searchReply(short notify, short status, int passwordKey) {
        // ByteBuffer writes big-endian, in this order: key at 0, notify 4, status 6, IF version 8,
        // host type 10, password key 12, address 16, ports 20 and 24, an 8-byte MAC at 28 and a
        // zero int at 36; the name follows at 40 and the product at 104, leaving bytes 120 to 123
        // zero.
        ByteBuffer b = ByteBuffer.allocate(124);
        b.putInt(0x56454E53).putShort(notify).putShort(status).putShort((short) 5).putShort((short) 48)
                .putInt(passwordKey).put(new byte[] {127, 0, 0, 1}).putInt(40001).putInt(40002)
                .put(new byte[] {2, 0, 0x5E, 0x10, 0, 1, 0, 0}).putInt(0);
        // Arrays.copyOf pads the name with zero bytes to fill its fixed 64-byte slot; the product
        // is padded to 16 bytes the same way.
        b.put(Arrays.copyOf("desk-scanner".getBytes(StandardCharsets.US_ASCII), 64));
        b.put(Arrays.copyOf("iX500".getBytes(StandardCharsets.US_ASCII), 16));
        return b.array();
    }

    @Test
    public void discoveryReplyParsing() throws Exception {
        Class<?> finder = Class.forName("com.belnonex.pfu.net.DeviceFinder");
        HostInfo h = (HostInfo) call(finder, null, "ParseRecvSearchData", (Object) searchReply((short) 0, (short) 0, 1));
        assertEquals("127.0.0.1", h.getIPAddress());
        assertEquals(48, h.getHostType());
        assertEquals(5, h.getIFVersion());
        assertEquals(40001, h.getPort1());
        assertEquals(40002, h.getPort2());
        // A nonzero password key, here 1, counts as needing a password; the same reply with key 0,
        // checked next, does not.
        assertTrue(h.getNeedPassword());
        assertEquals("desk-scanner", h.getHostName());
        assertTrue(h.getProductName(), h.getProductName().contains("ix500"));
        assertFalse(((HostInfo) call(finder, null, "ParseRecvSearchData",
                (Object) searchReply((short) 0, (short) 0, 0))).getNeedPassword());
        // notify 0 is a search answer, 0x8001 a keep-alive answer
        assertEquals(1, call(finder, null, "ParseRecvDataType", (Object) searchReply((short) 0, (short) 0, 0)));
        assertEquals(2, call(finder, null, "ParseRecvDataType", (Object) searchReply((short) 0x8001, (short) 0, 0)));
        assertEquals(true, call(finder, null, "ParseRecvKeepAliveData", (Object) searchReply((short) 0x8001, (short) 0, 0)));
    }

    @Test
    public void passwordField() throws Exception {
        byte[] abc = (byte[]) call(PasswordManager.class, null, "getEncryptionBytesFromString", "abc");
        // The field is always 48 bytes long; the expected value is ASCII digits followed by the
        // zero padding from Arrays.copyOf.
        assertEquals(48, abc.length);
        assertArrayEquals(Arrays.copyOf("220179227".getBytes(StandardCharsets.US_ASCII), 48), abc);
        // the yen sign is sent as a backslash; empty and over 16 characters give no field
        assertArrayEquals((byte[]) call(PasswordManager.class, null, "getEncryptionBytesFromString", "a\\"),
                (byte[]) call(PasswordManager.class, null, "getEncryptionBytesFromString", "a\u00a5"));
        assertNull(call(PasswordManager.class, null, "getEncryptionBytesFromString", ""));
        assertNull(call(PasswordManager.class, null, "getEncryptionBytesFromString", "12345678901234567"));
    }

    @Test
    public void senseAtPageEndAndPaperOut() throws Exception {
        Field u = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        u.setAccessible(true);
        // allocateInstance builds an SSDevCtl without running any constructor, so every field
        // starts at its default and the controller has no connection; the sense objects come from
        // a non-public no-argument constructor opened with setAccessible.
        SSDevCtl ctl = (SSDevCtl) ((sun.misc.Unsafe) u.get(null)).allocateInstance(SSDevCtl.class);
        Class<?> senseClass = Class.forName("com.belnonex.pfu.net.SSSense");
        java.lang.reflect.Constructor<?> k = senseClass.getDeclaredConstructor();
        k.setAccessible(true);

        // end of page: sense key 0 with EOM is no error
        Object eom = k.newInstance();
        SSResult r = new SSResult();
        // Parsing returns true and sets bEOM from the 0x40 flag in byte 2; r is shared by every
        // case below, and its error is overwritten each time.
        assertEquals(true, call(SSDevCtl.class, ctl, "parseRequestSenseDataRead", sense(0x40, 0, 0), eom, r));
        Field bEOM = senseClass.getDeclaredField("bEOM");
        bEOM.setAccessible(true);
        assertTrue(bEOM.getBoolean(eom));
        Field current = SSDevCtl.class.getDeclaredField("m_sense");
        current.setAccessible(true);
        // m_sense is still null on the bare instance, so it is pointed at the parsed sense before
        // the analysis runs.
        current.set(ctl, eom);
        assertEquals(true, call(SSDevCtl.class, ctl, "analysisCheckCondition", eom, r));

        // hopper empty (3/80/03) and multifeed (3/80/07)
        Object out = k.newInstance();
        call(SSDevCtl.class, ctl, "parseRequestSenseDataRead", sense(0, 0x03, 0x03), out, r);
        assertEquals(false, call(SSDevCtl.class, ctl, "analysisCheckCondition", out, r));
        assertEquals(SSResult.enmCallErr.errHopperEmpty, r.m_errMethodCall);
        Object multi = k.newInstance();
        call(SSDevCtl.class, ctl, "parseRequestSenseDataRead", sense(0, 0x03, 0x07), multi, r);
        assertEquals(false, call(SSDevCtl.class, ctl, "analysisCheckCondition", multi, r));
        assertEquals(SSResult.enmCallErr.errMultiFeedDectected, r.m_errMethodCall);
        // sense data other than 18 bytes is refused
        assertEquals(false, call(SSDevCtl.class, ctl, "parseRequestSenseDataRead", new byte[17], k.newInstance(), r));
    }

    /** Fixed-format sense: byte 2 flags and key, 12 ASC (0x80 for the scanner's own codes), 13 ASCQ. */
    private static byte[] sense(int flags, int key, int ascq) {
        // Byte 0 is 0x70, the fixed-format current-error code, and byte 2 ORs the flags with the
        // key; for example, sense(0, 0x03, 0x07) gives byte 2 = 0x03, byte 12 = 0x80 and byte 13 =
        // 0x07, while sense(0x40, 0, 0) gives byte 2 = 0x40 with byte 12 at 0.
        byte[] s = new byte[18];
        s[0] = 0x70;
        s[2] = (byte) (flags | key);
        s[12] = (byte) (key == 0 ? 0 : 0x80);
        s[13] = (byte) ascq;
        return s;
    }
}
