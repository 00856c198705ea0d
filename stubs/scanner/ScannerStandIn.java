/*
 * Stand-in for the Wi-Fi document scanner that the app's net/ code drives (DeviceFinder,
 * SSDevCtl, ConnectionManager). It answers, on 127.0.0.1 only:
 *  - discovery and keep-alive datagrams (UDP, port 52217 by default),
 *  - the application interface (TCP): reserve, release, Wi-Fi/battery status, Wi-Fi mode, start mode,
 *    firmware data transfer and update,
 *  - the scanner-command interface (TCP): INQUIRY, SET PARAMS, SEND TABLE, START JOB, START
 *    PAPER, READ, REQUEST SENSE, GET HARDWARE STATUS, GET SCANNER INFO, END JOB, CANCEL ...,
 * and sends the scanner's triggers (UDP) to 127.0.0.1 at the port given in the reserve request.
 * Plain Java 17, no Android classes: run it with `java scanner.ScannerStandIn --model ix500 ...`
 * or start it from a test with ScannerStandIn.start(config).
 */
package scanner;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ScannerStandIn {

    /** The scanner-side fault to show. */
    public enum Fault {
        NONE,
        /** The hopper is empty at the first START PAPER: the app reports "no paper". */
        PAPER_OUT,
        /** The sheet numbered errorSheet ends with a multifeed check condition. */
        MULTIFEED
    }

    /** Settings. Fields may be changed while the stand-in runs; the next request uses them. */
    public static final class Config {
        /** "ix500", "ix100" or "ix1300". */
        public volatile String model = "ix500";
        /** Scanner password, or null for none. */
        public volatile String password = null;
        /** Sheets in the hopper at each START JOB. */
        public volatile int pages = 1;
        public volatile Fault error = Fault.NONE;
        /** Sheet (1-based) that shows the multifeed. */
        public volatile int errorSheet = 1;
        /** Firmware revision (4 characters) given by INQUIRY; null: the model's default. */
        public volatile String firmware = null;
        /** Revision after a firmware update; null: the model's default. */
        public volatile String firmwareAfterUpdate = null;
        /** Battery level in percent (iX100: Wi-Fi status answer; all: hardware status). */
        public volatile int battery = 100;
        /** Wi-Fi mode in the Wi-Fi status answer (iX100): 0 access point, 1 direct connect. */
        public volatile int wifiMode = 0;
        /** Host name in the discovery answer; null: "<model>-standin". */
        public volatile String hostName = null;
        /** Ports on 127.0.0.1; 0 picks a free one. */
        public volatile int udpPort = 52217;
        public volatile int appPort = 0;
        public volatile int scannerPort = 0;

        /** Sets one setting by the name used on the command line, e.g. ("pages", "3"). */
        public void set(String key, String value) {
            switch (key) {
            case "model": model = value.toLowerCase(); break;
            case "password": password = value.isEmpty() || value.equals("none") ? null : value; break;
            case "pages": pages = Integer.parseInt(value); break;
            case "error": error = Fault.valueOf(value.toUpperCase().replace('-', '_')); break;
            case "error-sheet": errorSheet = Integer.parseInt(value); break;
            case "firmware": firmware = value; break;
            case "firmware-after": firmwareAfterUpdate = value; break;
            case "battery": battery = Integer.parseInt(value); break;
            case "wifi-mode": wifiMode = Integer.parseInt(value); break;
            case "name": hostName = value; break;
            case "udp-port": udpPort = Integer.parseInt(value); break;
            case "app-port": appPort = Integer.parseInt(value); break;
            case "scanner-port": scannerPort = Integer.parseInt(value); break;
            default: throw new IllegalArgumentException("unknown setting: " + key);
            }
        }
    }

    /** Key code of the iX100 / iX500 / iX1300 family (SSDef KEY_CODE_IX100_IX500_IX1300). */
    private static final int KEY = 0x56454E53;
    private static final byte[] MAC = { 0x02, 0x00, 0x5E, 0x10, 0x00, 0x01 };
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private final Config config;
    private final DatagramSocket udp;
    private final ServerSocket appServer;
    private final ServerSocket scannerServer;
    private final List<Socket> clients = new ArrayList<>();
    private volatile boolean running = true;

    // Reservation and scan job state, guarded by "this".
    private int triggerPort = 0;
    private int triggerSeq = 0;
    private String revision;
    private int startMode = 0;
    private byte[] sense = noSense();
    private boolean duplex;
    private int dataFormat = 0x10;
    private int composition = 5;
    private int xRes;
    private int yRes;
    private int width;
    private int length;
    private boolean autoLength;
    private boolean inJob;
    private int sheetsLeft;
    private int sheetNo;
    private int pageNo;
    private Page front;
    private Page back;
    /** The data of the last SET PARAMS (job block + window blocks), as received. */
    private byte[] lastParams;
    /** Firmware bytes received in data blocks, and whether the update command came. */
    private final java.io.ByteArrayOutputStream firmwareData = new java.io.ByteArrayOutputStream();
    private boolean firmwareUpdated;
    /** Set-Wi-Fi-mode requests (0x31) received. */
    private int wifiModeRequests;
    /** The data of the last BATTERY SAVE MODE command (auto power-off code), or null. */
    private byte[] batterySave;

    /** One page file being sent in READ blocks. */
    private static final class Page {
        final byte[] data;
        final boolean multifeed;
        int pos;

        Page(byte[] data, boolean multifeed) {
            this.data = data;
            this.multifeed = multifeed;
        }
    }

    private ScannerStandIn(Config config) throws IOException {
        this.config = config;
        this.revision = config.firmware != null ? config.firmware : defaultFirmware(config.model);
        udp = new DatagramSocket(new InetSocketAddress(LOOPBACK, config.udpPort));
        appServer = new ServerSocket();
        appServer.bind(new InetSocketAddress(LOOPBACK, config.appPort));
        scannerServer = new ServerSocket();
        scannerServer.bind(new InetSocketAddress(LOOPBACK, config.scannerPort));
    }

    /** Binds the three sockets on 127.0.0.1 and starts answering. */
    public static ScannerStandIn start(Config config) throws IOException {
        ScannerStandIn s = new ScannerStandIn(config);
        s.thread("standin-udp", s::udpLoop);
        s.thread("standin-app-accept", () -> s.acceptLoop(s.appServer, true));
        s.thread("standin-scanner-accept", () -> s.acceptLoop(s.scannerServer, false));
        return s;
    }

    public Config config() {
        return config;
    }

    public int udpPort() {
        return udp.getLocalPort();
    }

    public int appPort() {
        return appServer.getLocalPort();
    }

    public int scannerPort() {
        return scannerServer.getLocalPort();
    }

    /** Whether a phone holds the scanner (reserved and not yet released). */
    public synchronized boolean isReserved() {
        return triggerPort != 0;
    }

    /** The data of the last SET PARAMS command, as received (null before the first). */
    public synchronized byte[] lastParams() {
        return lastParams == null ? null : lastParams.clone();
    }

    /** The firmware bytes received so far in data blocks (0x50). */
    public synchronized byte[] firmwareReceived() {
        return firmwareData.toByteArray();
    }

    /** Whether the firmware update command (0x51) came. */
    public synchronized boolean firmwareUpdated() {
        return firmwareUpdated;
    }

    /** How many set-Wi-Fi-mode (switch to access point) requests came. */
    public synchronized int wifiModeRequests() {
        return wifiModeRequests;
    }

    /** The data of the last BATTERY SAVE MODE command (iX100 auto power-off), or null. */
    public synchronized byte[] batterySave() {
        return batterySave == null ? null : batterySave.clone();
    }

    /** The start mode the scanner holds (iX1300: set with the start-mode command). */
    public synchronized int startMode() {
        return startMode;
    }

    /** Presses the scan button: sends trigger 1. False if no phone has reserved the scanner. */
    public boolean sendButtonTrigger() {
        int port;
        synchronized (this) {
            port = triggerPort;
        }
        return port != 0 && sendTrigger(port, 1);
    }

    /** Closes all sockets; the threads end with them. */
    public void stop() {
        running = false;
        udp.close();
        closeQuietly(appServer);
        closeQuietly(scannerServer);
        synchronized (clients) {
            for (Socket c : clients) {
                closeQuietly(c);
            }
            clients.clear();
        }
    }

    // ------------------------------------------------------------------------------------------
    // model facts

    private String model() {
        String m = config.model;
        return m.contains("ix1300") ? "ix1300" : m.contains("ix100") ? "ix100" : "ix500";
    }

    private static String defaultFirmware(String model) {
        return model.contains("ix1300") ? "0F00" : model.contains("ix100") ? "0M00" : "0E00";
    }

    private String productName() {
        return "iX" + model().substring(2);
    }

    /** Information version: 16 for the iX1300 (its firmware check wants it), else 5. */
    private short ifVersion() {
        return (short) (model().equals("ix1300") ? 16 : 5);
    }

    // ------------------------------------------------------------------------------------------
    // discovery and keep-alive (DeviceFinder PrepareSendData / ParseRecvSearchData)

    private void udpLoop() {
        byte[] buf = new byte[2048];
        while (running) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(p);
            } catch (IOException e) {
                continue;
            }
            // 28-byte PC searches and searches for the other key family are not for us
            if (p.getLength() != 32) {
                continue;
            }
            ByteBuffer in = ByteBuffer.wrap(buf, 0, 32);
            if (in.getInt() != KEY) {
                continue;
            }
            int cmd = in.getInt();
            if (cmd != 0 && cmd != 1) {
                continue;
            }
            byte[] answer = searchAnswer(cmd == 1 ? (short) 0x8001 : 0);
            try {
                udp.send(new DatagramPacket(answer, answer.length, LOOPBACK, p.getPort()));
            } catch (IOException e) {
                // the phone side is gone
            }
        }
    }

    private byte[] searchAnswer(short notify) {
        ByteBuffer b = ByteBuffer.allocate(124);
        b.putInt(KEY);
        b.putShort(notify);
        b.putShort((short) 0);
        b.putShort(ifVersion());
        b.putShort((short) 48);
        b.putInt(config.password != null ? 1 : 0);
        b.put(LOOPBACK.getAddress());
        b.putInt(scannerPort());
        b.putInt(appPort());
        b.put(MAC);
        b.putShort((short) 0);
        b.putInt(0);
        String name = config.hostName != null ? config.hostName : productName() + "-standin";
        b.put(fixed(name, 64, (byte) 0));
        b.put(fixed(productName(), 16, (byte) 0));
        return b.array();
    }

    // ------------------------------------------------------------------------------------------
    // TCP interfaces

    private void acceptLoop(ServerSocket server, boolean appIF) {
        while (running) {
            Socket s;
            try {
                s = server.accept();
            } catch (IOException e) {
                continue;
            }
            synchronized (clients) {
                clients.add(s);
            }
            thread(appIF ? "standin-app" : "standin-scanner", () -> serve(s, appIF));
        }
    }

    private void serve(Socket s, boolean appIF) {
        try (Socket sock = s) {
            DataInputStream in = new DataInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            // connection ACK (SSDevCtl parseAppIFAnswer / parseScannerIFAnswer)
            out.write(header(16, 0).putInt(0).array());
            out.flush();
            while (running) {
                if (appIF) {
                    if (!appRequest(in, out)) {
                        break;
                    }
                } else {
                    scannerRequest(in, out);
                }
            }
        } catch (EOFException | SocketException e) {
            // the app closed the connection
        } catch (IOException e) {
            System.err.println("scanner stand-in: " + e);
        } finally {
            synchronized (clients) {
                clients.remove(s);
            }
        }
    }

    /** [int length][KEY][int status] followed by room for the rest. */
    private static ByteBuffer header(int length, int status) {
        ByteBuffer b = ByteBuffer.allocate(length);
        b.putInt(length);
        b.putInt(KEY);
        b.putInt(status);
        return b;
    }

    // ------------------------------------------------------------------------------------------
    // application interface: [int len][KEY][int cmd][int 0][MAC 6][0 0] ...

    private boolean appRequest(DataInputStream in, OutputStream out) throws IOException {
        int len = in.readInt();
        if (len < 16 || len > 16 * 1024 * 1024) {
            return false;
        }
        byte[] req = new byte[len];
        ByteBuffer.wrap(req).putInt(len);
        in.readFully(req, 4, len - 4);
        ByteBuffer r = ByteBuffer.wrap(req);
        int cmd = r.getInt(8);
        switch (cmd) {
        case 0x11: // reserve (SSDevCtl prepareReserveRequest / parseIFReserveAnswer)
            out.write(reserve(r));
            return true;
        case 0x12: // release
            synchronized (this) {
                triggerPort = 0;
            }
            out.write(header(16, 0).array());
            return true;
        case 0x30: { // Wi-Fi status (parseGetWifiStatusPacket)
            ByteBuffer a = header(32, 0);
            a.putInt(0);
            a.putInt(3); // signal strength 0..3
            a.put((byte) 0);
            a.put((byte) config.wifiMode);
            a.put((byte) (model().equals("ix100") ? 0x80 : 0)); // battery present, not charging
            a.put((byte) config.battery);
            out.write(a.array());
            return true;
        }
        case 0x31: // set Wi-Fi mode (SSDevCtl prepareSetWifiModeRequest / parseSetWifiModePacket)
            synchronized (this) {
                wifiModeRequests++;
            }
            out.write(header(16, 0).array());
            return true;
        case 0x62: { // get (1) / set (2) start mode (parseGetStartModePacket)
            int mode;
            synchronized (this) {
                if (r.getInt(32) == 2) {
                    startMode = r.getInt(36);
                }
                mode = startMode;
            }
            ByteBuffer a = header(28, 0);
            a.putInt(0);
            a.putInt(mode);
            out.write(a.array());
            return true;
        }
        case 0x50: { // firmware data block: echo this_raw_size (parseXferDataPacket)
            synchronized (this) {
                firmwareData.write(req, 48, Math.max(0, Math.min(r.getInt(44), len - 48)));
            }
            ByteBuffer a = header(32, 0);
            a.putInt(0);
            a.putInt(r.getInt(44));
            out.write(a.array());
            return true;
        }
        case 0x51: { // firmware update: answer, then release the updater (trigger 16) and restart
            out.write(header(32, 0).array());
            out.flush();
            int port;
            synchronized (this) {
                firmwareUpdated = true;
                port = triggerPort;
                revision = config.firmwareAfterUpdate != null ? config.firmwareAfterUpdate
                        : defaultFirmware(config.model);
            }
            if (port != 0) {
                sendTrigger(port, 16);
            }
            return true;
        }
        default:
            return false;
        }
    }

    private byte[] reserve(ByteBuffer r) {
        int hostType = r.getInt(36);
        int newPort = r.getInt(48);
        byte[] pw = Arrays.copyOfRange(r.array(), 52, 100);
        int status = 0;
        String password = config.password;
        if (password != null && !Arrays.equals(pw, encodePassword(password))) {
            status = -2; // password NG
        }
        int oldPort = 0;
        if (status == 0) {
            synchronized (this) {
                oldPort = triggerPort;
                triggerPort = newPort;
            }
        }
        // the firmware update tool (host type 3) takes the scanner over: the phone that held it
        // is told with trigger 17 (release, enforced) on its old trigger port
        if (status == 0 && hostType == 3 && oldPort != 0 && oldPort != newPort) {
            sendTrigger(oldPort, 17);
        }
        ByteBuffer a = header(20, status);
        a.putShort(ifVersion());
        return a.array();
    }

    /** The 48-byte password field as the app makes it (PasswordManager getEncryptionBytesFromString). */
    static byte[] encodePassword(String password) {
        String p = password;
        if (p.indexOf(165) >= 0) {
            p = p.replace(p.charAt(p.indexOf(165)), '\\');
        }
        if (p.indexOf(8361) >= 0) {
            p = p.replace(p.charAt(p.indexOf(8361)), '\\');
        }
        String key = "pFusCANsNapFiPfu";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < p.length() && i < key.length(); i++) {
            sb.append((int) p.charAt(i) + (int) key.charAt(i) + 11);
        }
        return Arrays.copyOf(sb.toString().getBytes(StandardCharsets.US_ASCII), 48);
    }

    // ------------------------------------------------------------------------------------------
    // scanner-command interface: 64-byte header (CDB at 48) + data out; answer 40-byte header
    // [int 40+N][KEY][int status][int scanStatus][24 reserved] + N bytes

    private void scannerRequest(DataInputStream in, OutputStream out) throws IOException {
        byte[] hdr = new byte[64];
        in.readFully(hdr);
        ByteBuffer h = ByteBuffer.wrap(hdr);
        int total = h.getInt(0);
        int cdbLen = Math.min(16, Math.max(0, h.getInt(32)));
        byte[] data = new byte[Math.max(0, total - 64)];
        in.readFully(data);
        byte[] cdb = Arrays.copyOfRange(hdr, 48, 48 + cdbLen);
        int op = cdbLen > 0 ? cdb[0] & 0xFF : -1;
        byte[] answer;
        synchronized (this) {
            answer = command(op, cdb, data);
        }
        out.write(answer);
        out.flush();
    }

    private byte[] command(int op, byte[] cdb, byte[] data) throws IOException {
        switch (op) {
        case 0x12: // INQUIRY
            if (cdb.length > 2 && (cdb[1] & 1) != 0 && (cdb[2] & 0xFF) == 0xF0) {
                return answer(0, vpdInquiry());
            }
            return answer(0, standardInquiry());
        case 0x03: { // REQUEST SENSE: the sense of the last check condition
            byte[] s = sense;
            sense = noSense();
            return answer(0, s);
        }
        case 0xC2: // GET HARDWARE STATUS
            return answer(0, hardwareStatus());
        case 0xD4: // SET PARAMS
            setParams(data);
            return answer(0, null);
        case 0xD5: // START JOB: job id 0
            inJob = true;
            sheetsLeft = config.pages;
            sheetNo = 0;
            pageNo = 0;
            front = null;
            back = null;
            return answer(0, new byte[8]);
        case 0xE0: // START PAPER: feed the next sheet
            return startPaper();
        case 0x28: // READ
            return read(cdb);
        case 0xD6: // END JOB
            inJob = false;
            front = null;
            back = null;
            return answer(0, null);
        case 0xD7: // CANCEL SCAN
        case 0xD8: // CANCEL READ
            front = null;
            back = null;
            return answer(0, null);
        case 0xEB: // BATTERY SAVE MODE
            batterySave = data.clone();
            return answer(0, null);
        case 0xDB: // SEND TABLE
        case 0xF1: // SCANNER CONTROL
        case 0xEE: // DISPLAY ERROR
            return answer(0, null);
        case 0xE7: // GET SCANNER INFO: 0 firmware versions (64 bytes), 1 serial number (12 bytes)
            if (cdb.length > 2 && cdb[2] == 0) {
                return answer(0, Arrays.copyOf(revision.getBytes(StandardCharsets.US_ASCII), 64));
            }
            return answer(0, new byte[12]);
        default: // ILLEGAL REQUEST, invalid command operation code
            return checkCondition(0x05, 0x20, 0x00);
        }
    }

    private static byte[] answer(int scanStatus, byte[] payload) {
        int n = payload == null ? 0 : payload.length;
        ByteBuffer b = header(40 + n, 0);
        b.putInt(scanStatus);
        b.position(40);
        if (payload != null) {
            b.put(payload);
        }
        return b.array();
    }

    private byte[] checkCondition(int key, int asc, int ascq) {
        sense = sense(0, key, asc, ascq);
        return answer(2, null);
    }

    private static byte[] noSense() {
        return sense(0, 0, 0, 0);
    }

    /** Fixed-format sense data: byte 2 flags (0x40 EOM) and key, 12 ASC, 13 ASCQ. */
    private static byte[] sense(int flags, int key, int asc, int ascq) {
        byte[] s = new byte[18];
        s[0] = 0x70;
        s[2] = (byte) (flags | key);
        s[7] = 10;
        s[12] = (byte) asc;
        s[13] = (byte) ascq;
        return s;
    }

    private byte[] standardInquiry() {
        byte[] d = new byte[96];
        d[0] = 0x06; // scanner device
        d[2] = 0x02;
        d[3] = 0x02;
        d[4] = 91;
        System.arraycopy(fixed("STANDIN", 8, (byte) ' '), 0, d, 8, 8);
        System.arraycopy(fixed("Stand-in " + productName(), 16, (byte) ' '), 0, d, 16, 16);
        System.arraycopy(fixed(revision, 4, (byte) ' '), 0, d, 32, 4);
        return d;
    }

    /** Vital product data page 0xF0; the iX100 reports two-sheet (duplex) feeding at byte 108. */
    private byte[] vpdInquiry() {
        byte[] d = new byte[144];
        d[1] = (byte) 0xF0;
        if (model().equals("ix100")) {
            d[108] = 0x18;
        }
        return d;
    }

    private byte[] hardwareStatus() {
        byte[] d = new byte[32];
        // paper on the feeder (TOP): the sheets left in a job, else the whole stack
        if ((inJob ? sheetsLeft : config.pages) > 0 && config.error != Fault.PAPER_OUT) {
            d[2] = (byte) 0x80;
        }
        d[18] = (byte) config.battery;
        return d;
    }

    /** The job block (32 bytes) and the first window descriptor (48 bytes) of SET PARAMS. */
    private void setParams(byte[] p) {
        lastParams = p.clone();
        if (p.length < 80) {
            return;
        }
        ByteBuffer b = ByteBuffer.wrap(p);
        duplex = p[1] == 3;
        autoLength = p[3] == 1;
        dataFormat = p[33] & 0xFF;
        xRes = b.getShort(34) & 0xFFFF;
        yRes = b.getShort(36) & 0xFFFF;
        composition = p[38] & 0xFF;
        width = b.getInt(42);
        length = b.getInt(46);
    }

    private byte[] startPaper() throws IOException {
        if (config.error == Fault.PAPER_OUT || sheetsLeft <= 0) {
            front = null;
            back = null;
            return checkCondition(0x03, 0x80, 0x03); // hopper empty
        }
        sheetsLeft--;
        sheetNo++;
        boolean multifeed = config.error == Fault.MULTIFEED && sheetNo == config.errorSheet;
        front = new Page(PageImages.make(dataFormat, composition, xRes, yRes, width, length, autoLength,
                ++pageNo, false), multifeed && !duplex);
        back = !duplex ? null : new Page(PageImages.make(dataFormat, composition, xRes, yRes, width, length,
                autoLength, ++pageNo, true), multifeed);
        return answer(0, null);
    }

    /**
     * READ: cdb 2 data type, 5 bit 0x80 back side, 6..8 transfer length. Each block is 2 bytes
     * that the app drops plus up to (length - 2) bytes of the page file; the block holding the
     * end of the file comes with CHECK CONDITION and sense EOM (or the multifeed sense).
     */
    private byte[] read(byte[] cdb) {
        if (cdb.length < 9 || cdb[2] != 0) {
            return checkCondition(0x05, 0x24, 0x00);
        }
        Page page = (cdb[5] & 0x80) != 0 ? back : front;
        if (page == null || page.pos >= page.data.length) {
            return checkCondition(0x03, 0x80, 0x03);
        }
        int transfer = ((cdb[6] & 0xFF) << 16) | ((cdb[7] & 0xFF) << 8) | (cdb[8] & 0xFF);
        int n = Math.max(1, Math.min(transfer - 2, page.data.length - page.pos));
        byte[] block = new byte[2 + n];
        System.arraycopy(page.data, page.pos, block, 2, n);
        page.pos += n;
        if (page.pos < page.data.length) {
            return answer(0, block);
        }
        sense = page.multifeed ? sense(0, 0x03, 0x80, 0x07) : sense(0x40, 0, 0, 0);
        return answer(2, block);
    }

    // ------------------------------------------------------------------------------------------
    // triggers (SSDevCtl parseTriggerPacket): [48][KEY][cmd][4 sensor bytes][seq id != 0][31 0]

    private boolean sendTrigger(int port, int cmd) {
        byte seq;
        synchronized (this) {
            triggerSeq = triggerSeq % 255 + 1;
            seq = (byte) triggerSeq;
        }
        ByteBuffer b = header(48, cmd);
        b.putInt(0);
        b.put(seq);
        try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(LOOPBACK, 0))) {
            s.send(new DatagramPacket(b.array(), 48, LOOPBACK, port));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // ------------------------------------------------------------------------------------------

    private static byte[] fixed(String s, int len, byte pad) {
        byte[] out = new byte[len];
        Arrays.fill(out, pad);
        byte[] src = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(src, 0, out, 0, Math.min(len, src.length));
        return out;
    }

    private static void closeQuietly(AutoCloseable c) {
        try {
            c.close();
        } catch (Exception e) {
            // closing anyway
        }
    }

    private void thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Command line: --model ix500|ix100|ix1300 --password PW --pages N
     * --error none|paper-out|multifeed --error-sheet N --firmware REV --firmware-after REV
     * --battery PCT --wifi-mode 0|1 --name NAME --udp-port P --app-port P --scanner-port P.
     * Lines on standard input: "scan" presses the button, "set KEY VALUE" changes a setting,
     * "quit" stops.
     */
    public static void main(String[] args) throws Exception {
        Config c = new Config();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (!args[i].startsWith("--")) {
                throw new IllegalArgumentException("expected --setting value, got " + args[i]);
            }
            c.set(args[i].substring(2), args[i + 1]);
        }
        ScannerStandIn s = start(c);
        System.out.println("scanner stand-in " + s.productName() + " on 127.0.0.1: udp " + s.udpPort()
                + ", app " + s.appPort() + ", scanner " + s.scannerPort());
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = stdin.readLine()) != null) {
            String[] w = line.trim().split("\\s+", 3);
            try {
                if (w[0].equals("scan")) {
                    System.out.println(s.sendButtonTrigger() ? "trigger sent" : "no phone holds the scanner");
                } else if (w[0].equals("set") && w.length == 3) {
                    c.set(w[1], w[2]);
                    System.out.println("ok");
                } else if (w[0].equals("quit")) {
                    s.stop();
                    return;
                } else if (!w[0].isEmpty()) {
                    System.out.println("commands: scan | set KEY VALUE | quit");
                }
            } catch (IllegalArgumentException e) {
                System.out.println(e.getMessage());
            }
        }
        // standard input closed (e.g. started in the background): keep answering until killed
        Thread.currentThread().join();
    }
}
