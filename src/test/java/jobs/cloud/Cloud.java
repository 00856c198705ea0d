package jobs.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.preference.PreferenceInfo;
import drivestandin.DriveServer;
import drivestandin.DriveStore;
import host.AppHost;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import org.robolectric.RuntimeEnvironment;

/** Test data and steps for the cloud jobs: the Drive stand-in, sample files, the sign-in through the app's screens. */
final class Cloud {
    private Cloud() {}

    /** What a first start leaves (terms accepted, wizard done, news seen), free ports, no auto-connect, storage allowed. */
    static void afterFirstStart() throws Exception {
        int port, port2;
        try (DatagramSocket s = new DatagramSocket(0); DatagramSocket s2 = new DatagramSocket(0)) {
            port = s.getLocalPort();
            port2 = s2.getLocalPort();
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("environment_setting", Context.MODE_PRIVATE).edit()
                .putBoolean("use_promise_accept", true).putInt("app_start_first_time", 0)
                .putInt("receive_port", port).putInt("connect_port", port2)
                .putBoolean("auto_connect", false).putInt("new_version_info_2_8_21", 1).commit();
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
    }

    private static DriveServer server;

    /** Starts the Drive stand-in and points the app at it (cloud.google.root, before the app starts). */
    static DriveStore store() throws Exception {
        server = new DriveServer();
        server.start(0);
        System.setProperty(DriveServer.ROOT_PROPERTY, server.rootUrl());
        return server.store();
    }

    static void stop() {
        if (server != null) server.stop();
        System.clearProperty(DriveServer.ROOT_PROPERTY);
    }

    static byte[] jpeg(int color) {
        Bitmap b = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 80, bo);
        return bo.toByteArray();
    }

    /** A one-page PDF with an empty page. */
    static byte[] pdf() {
        String[] objs = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 144 192] >>"};
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        int[] offs = new int[objs.length];
        for (int i = 0; i < objs.length; i++) {
            offs[i] = sb.length();
            sb.append(i + 1).append(" 0 obj ").append(objs[i]).append(" endobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offs) sb.append(String.format("%010d 00000 n \n", o));
        sb.append("trailer << /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref)
                .append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The sync folder in the cloud, made as a user would have it (or null). */
    static DriveStore.Item syncFolder(DriveStore st) {
        for (DriveStore.Item i : st.children("root")) {
            if (i.getTitle().equals("ScanSnap") && i.isFolder() && !i.isTrashed()) return i;
        }
        return null;
    }

    static DriveStore.Item cloudFile(DriveStore st, String title) {
        DriveStore.Item f = syncFolder(st);
        return f == null ? null : st.findChild(f.getId(), title);
    }

    /** From the main list: Settings, Cloud sync, Connect, Google Drive; the sign-in completes. */
    static void signIn(AppHost h) throws Exception {
        h.exec("click setting_button");
        h.exec("item ScanSnapCloudList 0");
        h.exec("item ScanSnapCloudList 0");
        if (!h.screenText().contains("activity: CloudSettingActivity")) throw new AssertionError(h.screenText());
        h.exec("click guide_two_goole_login");
        waitFor(h, "Logged in");
    }

    /** A new page as the scan saves it: the file in the save folder, added with FileManager.addFile as a new scan. */
    static File scanned(String name) throws Exception {
        return scanned(name, 0);
    }

    /** As scanned(name), the file made length bytes long (sparse, so it takes no room) when length is not 0. */
    static File scanned(String name, long length) throws Exception {
        File f = new File(PreferenceInfo.getInstance().getDataPath(), name);
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(jpeg(Color.GREEN)); }
        if (length != 0) {
            try (java.io.RandomAccessFile r = new java.io.RandomAccessFile(f, "rw")) { r.setLength(length); }
        }
        Context c = RuntimeEnvironment.getApplication();
        if (!FileManager.getInstance(c).addFile(c, f.getPath(), true, false)) throw new AssertionError("addFile " + f);
        synchronized (FileManager.m_list) { FileManager.m_list.notifyAll(); }
        return f;
    }

    /** The row of the main list that shows name. */
    static int row(AppHost h, String name) {
        String s = h.screenText();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?m)^    (\\d+): \\| " + java.util.regex.Pattern.quote(name) + " \\|").matcher(s);
        if (!m.find()) throw new AssertionError(name + " not in the list:\n" + s);
        return Integer.parseInt(m.group(1));
    }

    /** Runs the app until the screen shows text (or jobs.Wait's bound has passed); returns the screen. */
    static String waitFor(AppHost h, String text) {
        return jobs.Wait.shows(h, text);
    }
}
