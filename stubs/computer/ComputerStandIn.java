/*
 * Stand-in for the computer's sending program that the app's net/ code talks to (DeviceFinder,
 * ConnectionManager, FileTransfer): a computer (host type 1 Windows or 2 Mac) that pushes files
 * to the phone. On 127.0.0.1 only it
 *  - answers the app's computer search (UDP, 28 bytes, on the app's connection port, 52217 by
 *    default) with the 104-byte reply the app parses, sent over TCP to the app's receive port,
 *  - accepts the app's connect request on its own TCP port, checks the MD5 of the password
 *    against its own password and answers OK or "password wrong" (the app then asks again),
 *  - then pushes files over the same socket: a file-name packet, waiting for its ACK, the data
 *    packets, waiting for the one data ACK, then the next file.
 * Plain Java 17, no Android classes: run it with `java computer.ComputerStandIn --password abc
 * FILE...` or start it from a test with ComputerStandIn.start(config).
 */
package computer;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ComputerStandIn {

    /** Settings. Fields may be changed while the stand-in runs; the next request uses them. */
    public static final class Config {
        /** The computer's password, or null for none. */
        public volatile String password = null;
        public volatile String name = "computer-standin";
        /** Host type: 1 Windows, 2 Mac. */
        public volatile int type = 1;
        /** Ports on 127.0.0.1: the app's connection port (UDP) and our own TCP port (0: a free one). */
        public volatile int udpPort = 52217;
        public volatile int tcpPort = 0;
        /** Files pushed once the first phone has connected. */
        public final List<File> files = new ArrayList<>();
        /** Bytes of file data in one data packet. */
        public volatile int chunk = 32 * 1024;
        /** Zero bytes sent past a file's end in its last data packet (the phone must not save them). */
        public volatile int lastExtra = 0;
        /** Bytes at a file's end left unsent: its last data packet comes early (the phone says "not saved"). */
        public volatile int shortBy = 0;

        /** Sets one setting by the name used on the command line, e.g. ("password", "abc"). */
        public void set(String key, String value) {
            switch (key) {
            case "password": password = value.isEmpty() || value.equals("none") ? null : value; break;
            case "name": name = value; break;
            case "type": type = Integer.parseInt(value); break;
            case "udp-port": udpPort = Integer.parseInt(value); break;
            case "tcp-port": tcpPort = Integer.parseInt(value); break;
            case "chunk": chunk = Integer.parseInt(value); break;
            default: throw new IllegalArgumentException("unknown setting: " + key);
            }
        }
    }

    /** Key code of a computer search and its reply (DeviceFinder KEY_CODE_PC, "SWFB"). */
    private static final int KEY = 0x53574642;
    private static final byte[] MAC = { 0x02, 0x00, 0x5E, 0x20, 0x00, 0x01 };
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    /** The app's key for the password hash (PasswordManager getMD5bytesFromString). */
    private static final String PW_KEY = "pFuScAnToIpAdCoMmOnPaSsWoRdpFuScAnToIpAdCoMmOnPaSsWoRd";
    /** Answer statuses of the connect request (FileTransfer RECV_STATUS_*). */
    static final int OK = 0;
    static final int PASSWORD_WRONG = 0x00020001;
    /** File-name ACK statuses (FileTransfer FILE_NM_CHK_*): the app takes the file anyway on "exists". */
    static final int NAME_EXISTS = 0x00030001;

    private final Config config;
    private final DatagramSocket udp;
    private final ServerSocket server;
    private volatile boolean running = true;
    /** The phone's connection, once accepted; pushes go over it. Guarded by "this". */
    private Socket phone;
    private DataInputStream phoneIn;
    private boolean pushedOnce;
    private int refused;
    private int accepted;
    private final List<String> received = new ArrayList<>();

    private ComputerStandIn(Config config) throws IOException {
        this.config = config;
        udp = new DatagramSocket(new InetSocketAddress(LOOPBACK, config.udpPort));
        server = new ServerSocket();
        server.bind(new InetSocketAddress(LOOPBACK, config.tcpPort));
    }

    /** Binds its UDP and TCP sockets on 127.0.0.1 and starts answering. */
    public static ComputerStandIn start(Config config) throws IOException {
        ComputerStandIn c = new ComputerStandIn(config);
        c.thread("computer-udp", c::udpLoop);
        c.thread("computer-accept", c::acceptLoop);
        return c;
    }

    public int tcpPort() {
        return server.getLocalPort();
    }

    /** How many connect requests were refused for a wrong password. */
    public synchronized int refused() {
        return refused;
    }

    /** How many connect requests were accepted. */
    public synchronized int accepted() {
        return accepted;
    }

    /** Whether a phone is connected (its request was accepted). */
    public synchronized boolean connected() {
        return phone != null && !phone.isClosed();
    }

    /**
     * The files the phone answered so far: "name: status" of each data ACK (0 saved) or of a
     * file-name ACK that refused the file.
     */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    /** Breaks the phone's connection off with a reset, as a computer that drops it does. */
    public synchronized void drop() throws IOException {
        phone.setSoLinger(true, 0);
        phone.close();
    }

    public void stop() {
        running = false;
        udp.close();
        closeQuietly(server);
        synchronized (this) {
            if (phone != null) {
                closeQuietly(phone);
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // search (DeviceFinder PrepareSendData / ReceiveData / ParseRecvSearchData)

    private void udpLoop() {
        byte[] buf = new byte[2048];
        while (running) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(p);
            } catch (IOException e) {
                continue;
            }
            // [0]key [4]command 0 [8]phone IPv4 [12]MAC 6 [18]0 0 [20]phone's receive port [24]0
            if (p.getLength() != 28) {
                continue;
            }
            ByteBuffer in = ByteBuffer.wrap(buf, 0, 28);
            if (in.getInt(0) != KEY || in.getInt(4) != 0) {
                continue;
            }
            int receivePort = in.getInt(20);
            // the reply goes over TCP to the phone's receive port, then the socket is closed
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(LOOPBACK, receivePort), 3000);
                s.getOutputStream().write(searchReply());
            } catch (IOException e) {
                // the phone does not listen (yet)
            }
        }
    }

    private byte[] searchReply() {
        ByteBuffer b = ByteBuffer.allocate(104);
        b.putInt(KEY);
        b.putShort((short) 0); // notify
        b.putShort((short) 0); // status OK
        b.putShort((short) 1); // interface version (below 6: a status int at 36)
        b.putShort((short) config.type);
        b.putInt(config.password != null ? 1 : 0);
        b.put(LOOPBACK.getAddress());
        b.putInt(tcpPort());
        b.putInt(0);
        b.put(Arrays.copyOf(MAC, 8));
        b.putInt(0);
        b.put(Arrays.copyOf(config.name.getBytes(StandardCharsets.UTF_8), 64));
        return b.array();
    }

    // ------------------------------------------------------------------------------------------
    // connect request (FileTransfer PrepareConnectRequest / ParseConnectAnswer)

    private void acceptLoop() {
        while (running) {
            Socket s;
            try {
                s = server.accept();
            } catch (IOException e) {
                continue;
            }
            thread("computer-phone", () -> connect(s));
        }
    }

    /**
     * [0]version 1 [4]reserved 0 [8]name length N [12]screen type [14]version [16]MAC 8 [24]0
     * [28]password MD5 16 [44]name N. Answer: [0]1 [4]"ACD" [8]status [12]0.
     */
    private void connect(Socket s) {
        try {
            s.setSoTimeout(30000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            int version = in.readInt();
            int reserved = in.readInt();
            int n = in.readInt();
            if (version != 1 || reserved != 0 || n < 0 || n > 4096) {
                s.close();
                return;
            }
            byte[] rest = new byte[32 + n];
            in.readFully(rest);
            byte[] hash = Arrays.copyOfRange(rest, 16, 32);
            String phoneName = new String(rest, 32, n, StandardCharsets.UTF_8);
            String pw = config.password;
            int status = pw == null || Arrays.equals(hash, passwordHash(pw)) ? OK : PASSWORD_WRONG;
            ByteBuffer a = ByteBuffer.allocate(16);
            a.putInt(1);
            a.put(new byte[] { 'A', 'C', 'D', 0 });
            a.putInt(status);
            s.getOutputStream().write(a.array());
            s.getOutputStream().flush();
            if (status != OK) {
                synchronized (this) {
                    refused++;
                }
                System.out.println("computer stand-in: " + phoneName + " gave a wrong password");
                s.close();
                return;
            }
            System.out.println("computer stand-in: " + phoneName + " connected");
            List<File> first;
            synchronized (this) {
                if (phone != null) {
                    closeQuietly(phone);
                }
                phone = s;
                phoneIn = in;
                accepted++;
                first = pushedOnce ? List.of() : new ArrayList<>(config.files);
                pushedOnce = true;
            }
            if (!first.isEmpty()) {
                push(first);
            }
        } catch (IOException e) {
            closeQuietly(s);
        }
    }

    /** MD5 of the password as the app makes it: per character "%03d" of char + key char + 11. */
    static byte[] passwordHash(String password) {
        String p = password.replace('\u00A5', '\\').replace('\u20A9', '\\');
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < p.length() && i < 16; i++) {
            sb.append(String.format("%03d", p.charAt(i) + PW_KEY.charAt(i) + 11));
        }
        try {
            return MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.US_ASCII));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------------------------------
    // pushing files (FileTransfer receiveFileNameAndACK / receiveAndSaveFile)

    /**
     * Pushes the files, one after the other, over the phone's connection. Returns false when no
     * phone is connected or the connection broke.
     */
    public boolean push(List<File> files) {
        Socket s;
        DataInputStream in;
        synchronized (this) {
            s = phone;
            in = phoneIn;
        }
        if (s == null || s.isClosed()) {
            return false;
        }
        synchronized (in) {
            return push(files, s, in);
        }
    }

    private boolean push(List<File> files, Socket s, DataInputStream in) {
        try {
            OutputStream out = s.getOutputStream();
            for (File f : files) {
                byte[] data = Files.readAllBytes(f.toPath());
                byte[] name = f.getName().getBytes(StandardCharsets.UTF_8);
                // [0]1 [4]"SFN" [8]size [12]name length [16]0, then the name
                ByteBuffer h = ByteBuffer.allocate(20 + name.length);
                h.putInt(1).put(new byte[] { 'S', 'F', 'N', 0 }).putInt(data.length).putInt(name.length).putInt(0);
                h.put(name);
                out.write(h.array());
                out.flush();
                int nameStatus = ack(in);
                if (nameStatus != OK && nameStatus != NAME_EXISTS) {
                    synchronized (this) {
                        received.add(f.getName() + ": " + nameStatus);
                    }
                    System.out.println("computer stand-in: " + f.getName() + " refused: 0x"
                            + Integer.toHexString(nameStatus));
                    return true;
                }
                // [0]1 [4]"SFD" [8]cancel 0 [12]last [16]24 + length [20]0, then the bytes
                int sent = data.length - config.shortBy;
                for (int pos = 0; pos < sent; pos += config.chunk) {
                    int len = Math.min(config.chunk, sent - pos);
                    boolean last = pos + len == sent;
                    int extra = last ? config.lastExtra : 0;
                    ByteBuffer d = ByteBuffer.allocate(24 + len + extra);
                    d.putInt(1).put(new byte[] { 'S', 'F', 'D', 0 }).putInt(0)
                            .putInt(last ? 1 : 0).putInt(24 + len + extra).putInt(0);
                    d.put(data, pos, len);
                    out.write(d.array());
                }
                out.flush();
                int dataStatus = ack(in);
                synchronized (this) {
                    received.add(f.getName() + ": " + dataStatus);
                }
                System.out.println("computer stand-in: pushed " + f.getName() + " (" + data.length
                        + " bytes), phone answered 0x" + Integer.toHexString(dataStatus));
            }
            return true;
        } catch (IOException e) {
            System.out.println("computer stand-in: connection broke: " + e);
            closeQuietly(s);
            return false;
        }
    }

    /** An ACK: [0]1 [4]reserved 0 [8]status [12]0. */
    private static int ack(DataInputStream in) throws IOException {
        byte[] a = new byte[16];
        in.readFully(a);
        ByteBuffer b = ByteBuffer.wrap(a);
        if (b.getInt(0) != 1 || b.getInt(4) != 0) {
            throw new IOException("not an ACK: " + Arrays.toString(a));
        }
        return b.getInt(8);
    }

    // ------------------------------------------------------------------------------------------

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
     * Command line: [--password PW] [--name NAME] [--type 1|2] [--udp-port P] [--tcp-port P]
     * [--chunk BYTES] FILE... (pushed once the first phone connects). Lines on standard input:
     * "push FILE..." pushes those files to the connected phone, "quit" stops.
     */
    public static void main(String[] args) throws Exception {
        Config c = new Config();
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("--") && i + 1 < args.length) {
                c.set(args[i].substring(2), args[++i]);
            } else {
                c.files.add(new File(args[i]));
            }
        }
        ComputerStandIn s = start(c);
        System.out.println("computer stand-in " + c.name + " on 127.0.0.1: udp " + c.udpPort + ", tcp "
                + s.tcpPort() + ", " + c.files.size() + " file(s) to push");
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = stdin.readLine()) != null) {
            String[] w = line.trim().split("\\s+");
            if (w[0].equals("push") && w.length > 1) {
                List<File> files = new ArrayList<>();
                for (int i = 1; i < w.length; i++) {
                    files.add(new File(w[i]));
                }
                if (!s.push(files)) {
                    System.out.println("no phone is connected");
                }
            } else if (w[0].equals("quit")) {
                s.stop();
                return;
            } else if (!w[0].isEmpty()) {
                System.out.println("commands: push FILE... | quit");
            }
        }
        // standard input closed (e.g. started in the background): keep answering until killed
        Thread.currentThread().join();
    }
}
