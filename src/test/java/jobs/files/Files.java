package jobs.files;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import com.belnonex.pfu.ScanSnapConnectApplication.MainActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.SplashActivity;
import com.belnonex.pfu.db.DBManager;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.net.CloudAPIManager;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Test data for the file jobs: the save folder, small JPEG and PDF files, and the state a first start leaves. */
public final class Files {
    private Files() {}

    /** The save folder PreferenceManager names on Android 11+: Documents/ScanSnap on external storage. */
    static File saveFolder() {
        File f = new File(Environment.getExternalStorageDirectory(), "Documents/ScanSnap");
        f.mkdirs();
        return f;
    }

    public static byte[] jpegBytes(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 80, bo);
        return bo.toByteArray();
    }

    static File jpeg(File dir, String name) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(jpegBytes(60, 80, Color.BLUE)); }
        return f;
    }

    /** A PDF of the given number of pages, each one JPEG image (DCTDecode), written by hand. */
    public static File pdf(File dir, String name, int pages) throws Exception {
        byte[] img = jpegBytes(60, 80, Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offs = new ArrayList<>();
        int n = 2 + pages * 3;
        w(out, "%PDF-1.4\n");
        offs.add(out.size());
        w(out, "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n");
        offs.add(out.size());
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < pages; p++) kids.append(3 + p * 3).append(" 0 R ");
        w(out, "2 0 obj << /Type /Pages /Kids [" + kids + "] /Count " + pages + " >> endobj\n");
        String content = "q 144 0 0 192 0 0 cm /Im0 Do Q";
        for (int p = 0; p < pages; p++) {
            int o = 3 + p * 3;
            offs.add(out.size());
            w(out, o + " 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 144 192] /Resources << /XObject << /Im0 "
                    + (o + 2) + " 0 R >> >> /Contents " + (o + 1) + " 0 R >> endobj\n");
            offs.add(out.size());
            w(out, (o + 1) + " 0 obj << /Length " + content.length() + " >> stream\n" + content + "\nendstream endobj\n");
            offs.add(out.size());
            w(out, (o + 2) + " 0 obj << /Type /XObject /Subtype /Image /Width 60 /Height 80 /ColorSpace /DeviceRGB"
                    + " /BitsPerComponent 8 /Filter /DCTDecode /Length " + img.length + " >> stream\n");
            out.write(img);
            w(out, "\nendstream endobj\n");
        }
        int xref = out.size();
        w(out, "xref\n0 " + (n + 1) + "\n0000000000 65535 f \n");
        for (int o : offs) w(out, String.format("%010d 00000 n \n", o));
        w(out, "trailer << /Size " + (n + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(out.toByteArray()); }
        return f;
    }

    private static void w(ByteArrayOutputStream o, String s) {
        o.write(s.getBytes(StandardCharsets.ISO_8859_1), 0, s.length());
    }

    /**
     * What the first start leaves: terms accepted, storage allowed, wizard done, what's-new notice closed for good, no automatic
     * connection, and (as the environment settings allow) free
     * receive and send ports, since other runs on this machine may hold the default ones or answer on them.
     */
    static void afterFirstStart() throws Exception {
        newProcess();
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

    private static final List<Object> KEPT = new ArrayList<>();

    /**
     * A new process, as a start on a device begins with: the app's singletons and flags an earlier test in this
     * JVM set start over (Robolectric keeps the app's static fields from test to test).
     */
    public static void newProcess() {
        Object oldDb = ReflectionHelpers.getStaticField(DBManager.class, "mInstance");
        if (oldDb != null) KEPT.add(oldDb); // its finalize would close the database the static field then holds
        ReflectionHelpers.setStaticField(DBManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(DBManager.class, "db", null);
        ReflectionHelpers.setStaticField(FileManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(FileManager.class, "db", null);
        ReflectionHelpers.setStaticField(FileManager.class, "mTempFileList", null);
        FileManager.mTraceList.clear();
        ReflectionHelpers.setStaticField(PreferenceManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(PreferenceInfo.class, "mInstance", null);
        ReflectionHelpers.setStaticField(CloudPreferenceInfo.class, "mInstance", null);
        ReflectionHelpers.setStaticField(CloudAPIManager.class, "m_Instance", null);
        ReflectionHelpers.setStaticField(CloudAPIManager.class, "m_currentCloudAPI", null);
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear(); // roots in this test's storage
        SplashActivity.m_isInitial = false;
        MainActivity.m_bItemClicking = false;
        MainActivity.m_bFolderClick = false;
        MainActivity.m_bSearchMode = false;
        MainActivity.m_bBackPressed = false;
        if (MainActivity.m_edit_list != null) MainActivity.m_edit_list.clear();
    }

    /** Free receive and send ports, as the environment settings allow, so that no other run on this machine answers. */
    static void freePorts() throws Exception {
        newProcess();
        int port, port2;
        try (DatagramSocket s = new DatagramSocket(0); DatagramSocket s2 = new DatagramSocket(0)) {
            port = s.getLocalPort();
            port2 = s2.getLocalPort();
        }
        prefs().edit().putInt("receive_port", port).putInt("connect_port", port2).commit();
    }

    static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("environment_setting", Context.MODE_PRIVATE);
    }

    /** Runs the host until the condition holds (or jobs.Wait's bound has passed) and says whether it held. */
    static boolean waitFor(host.AppHost h, java.util.function.BooleanSupplier cond) {
        return jobs.Wait.until(h, cond);
    }

    static String top(host.AppHost h) {
        return h.top() == null ? "" : h.top().getClass().getSimpleName();
    }

    /** The rows of a list on screen, each the texts of its views joined by " | " (name first). */
    static List<String> rows(host.AppHost h, String list) {
        List<String> r = new ArrayList<>();
        android.widget.AdapterView<?> av = (android.widget.AdapterView<?>) h.view(list);
        for (int n = 0; av.getAdapter() != null && n < av.getAdapter().getCount(); n++) {
            StringBuilder sb = new StringBuilder();
            texts(av.getAdapter().getView(n, null, av), sb);
            r.add(sb.toString());
        }
        return r;
    }

    private static void texts(android.view.View v, StringBuilder sb) {
        if (v.getVisibility() != android.view.View.VISIBLE) return;
        if (v instanceof android.widget.TextView) {
            CharSequence t = ((android.widget.TextView) v).getText();
            if (t != null && t.length() > 0) sb.append(sb.length() > 0 ? " | " : "").append(t.toString().trim());
        }
        if (v instanceof android.view.ViewGroup) {
            for (int k = 0; k < ((android.view.ViewGroup) v).getChildCount(); k++) {
                texts(((android.view.ViewGroup) v).getChildAt(k), sb);
            }
        }
    }

    /** The names in the main list, in order. */
    static List<String> names(host.AppHost h) {
        List<String> n = new ArrayList<>();
        String list = top(h).equals("EditActivity") ? "listview1" : "ListView01";
        try {
            for (String r : rows(h, list)) n.add(r.split(" \\| ")[0]);
        } catch (IllegalArgumentException notOnScreen) {
            // no list shown
        }
        return n;
    }

    /**
     * After a first start, with the sample files in the save folder: the app starts on the main list, and the
     * list is rebuilt from the saved files (environment settings, "Rebuild the file list").
     */
    static host.AppHost startOnList() throws Exception {
        afterFirstStart();
        sampleFiles();
        host.AppHost h = new host.AppHost();
        h.out = new java.io.PrintStream(new ByteArrayOutputStream());
        h.exec("start");
        waitFor(h, () -> top(h).equals("MainActivity"));
        jobs.Wait.menu(h, "environment");
        h.exec("item environmentList 1");
        h.exec("dialog positive");
        waitFor(h, () -> h.dialog() == null);
        h.exec("back");
        waitFor(h, () -> names(h).size() == 4);
        return h;
    }

    /** A save folder with two PDFs, a JPEG and a folder of JPEGs (the app's \".ssjpgs\" kind). */
    static void sampleFiles() throws Exception {
        File d = saveFolder();
        long t = 1_700_000_000_000L;
        pdf(d, "alpha.pdf", 2).setLastModified(t);
        pdf(d, "beta.pdf", 1).setLastModified(t + 3_600_000);
        jpeg(d, "gamma.jpg").setLastModified(t + 7_200_000);
        jpeg(new File(d, "delta.ssjpgs"), "p1.jpg").setLastModified(t + 10_800_000);
        jpeg(new File(d, "delta.ssjpgs"), "p2.jpg").setLastModified(t + 10_800_000);
        new File(d, "delta.ssjpgs").setLastModified(t + 10_800_000);
    }
}
