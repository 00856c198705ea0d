package jobs.dropbox;

import static jobs.dropbox.Jobs.prefs;
import static jobs.dropbox.Jobs.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import com.belnonex.pfu.cloudapi.SugarSyncApi;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import host.AppHost;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import sugarsyncstandin.SugarSyncStandIn;

/** SugarSync from an older version's settings: login at start, sync, re-login when it expired. */
@RunWith(RobolectricTestRunner.class)
public class SugarSyncJobsTest {
    private static final String USER = SugarSyncStandIn.DEFAULT_USER;
    private SugarSyncStandIn server;
    private SugarSyncStandIn.Node folder;
    private String oldToken;
    private AppHost h;

    @Before
    public void setUp() throws Exception {
        server = new SugarSyncStandIn();
        server.start(0);
        System.setProperty("cloud.sugarsync.base", server.baseUrl());
        Jobs.secondStart();
        storedLogin();
        folder = server.child(server.magicBriefcase(), "ScanSnap Sync");
        server.addFile(folder, "Sugar doc.pdf", Jobs.pdf(), "application/pdf");
    }

    @After
    public void tearDown() {
        if (h != null) jobs.Wait.stop(h);
        server.stop();
        System.clearProperty("cloud.sugarsync.base");
    }

    @Test
    public void storedLoginLogsInAtStartAndSyncs() throws Exception {
        h = Jobs.startToList();
        until(h, () -> h.screenText().contains("Sugar doc.pdf"));
        assertTrue(h.screenText(), h.screenText().contains("(synced)"));
        h.exec("longitem ListView01 0");
        h.exec("choose 1"); // Delete
        h.exec("choose 1"); // Delete in the cloud
        until(h, () -> server.child(folder, "Sugar doc.pdf") == null);
        assertNull(server.child(folder, "Sugar doc.pdf"));
        until(h, () -> h.screenText().contains("ListView01: 0 rows"));
        assertTrue(h.screenText(), h.screenText().contains("ListView01: 0 rows"));
    }

    @Test
    public void expiredLoginRefusesAWrongPassword() throws Exception {
        server.setUser(USER, "new-password"); // the stored login no longer holds
        reLogIn("old-password");
        until(h, () -> "Do not sync".equals(prefs("cloud_setting_info").getString("Cloudtype", null)));
        assertEquals("", prefs("cloud_setting_info").getString("SugarSyncToken", null));
        until(h, () -> !h.screenText().contains("Sugar doc.pdf"));
        assertFalse(h.screenText(), h.screenText().contains("Sugar doc.pdf"));
    }

    @Test
    public void expiredLoginGoesOnWithTheRightPassword() throws Exception {
        server.setUser(USER, "new-password");
        reLogIn("new-password");
        until(h, () -> prefs("cloud_setting_info").getString("SugarSyncToken", "").startsWith(server.baseUrl()));
        assertNotEquals(oldToken, prefs("cloud_setting_info").getString("SugarSyncToken", null));
        assertEquals("Sugarsync", prefs("cloud_setting_info").getString("Cloudtype", null));
        jobs.Wait.menu(h, "refresh");
        until(h, () -> h.screenText().contains("Sugar doc.pdf"));
        assertTrue(h.screenText(), h.screenText().contains("ListView01: 1 rows"));
    }

    /** Starts with the expired login, answers the app's prompt and logs in with the password. */
    private void reLogIn(String password) throws Exception {
        h = Jobs.startToList();
        until(h, () -> h.screenText().contains("The cloud login has expired. Log in again."));
        h.exec("dialog positive");
        assertTrue(h.screenText(), h.screenText().contains("activity: CloudLoginActivity"));
        // the screen readies its keyboard after half a second
        until(h, () -> org.robolectric.util.ReflectionHelpers.getField(h.top(), "m_inputManager") != null);
        h.exec("type sugarsync_authen_username_edit " + USER);
        h.exec("type sugarsync_authen_userpwd_edit " + password);
        h.exec("click sugarsync_authen_commit_button");
        assertTrue(h.screenText(), h.screenText().contains("activity: MainActivity"));
    }

    /**
     * What an older version left: the cloud type "Sugarsync" and the login the app stores (the
     * refresh token and the sync folder's ref), made by the app's own SugarSync login; the session
     * in memory then ends, as with the process.
     */
    private void storedLogin() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        SugarSyncApi api = new SugarSyncApi(ctx);
        api.Logout(); // nothing of an earlier test's session
        api.onAuthenticationActivityResult(-1, new Intent().putExtra("UserName", USER)
                .putExtra("UserPassword", SugarSyncStandIn.DEFAULT_PASSWORD));
        api.Login();
        CloudPreferenceInfo info = CloudPreferenceInfo.getInstance();
        info.setCloudType("Sugarsync");
        info.setUserEmail(USER);
        info.saveCloudSetting(ctx);
        oldToken = info.getCloudToken();
        api.Logout();
        Jobs.secondStart(); // the stored settings are read again at start
    }
}
