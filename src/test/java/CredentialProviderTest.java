/*
 * Runs each public job of the CredentialProvider singleton end to end against a local HTTPS
 * PamServer that is started fresh from pam-data.json for every test. The tests read and edit the
 * server's data object to check what the provider sent or to change what it will receive. A
 * PAMHelper registered once maps two DNS names to moids 101 and 102. Before each test the provider
 * is reconfigured with the valid token, its schedule is disabled and the stored resources of both
 * moids are deleted. Background syncs are awaited by polling the task history.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.me.cp.*;
import com.me.cp.exception.PAMAPIException;
import com.me.cp.pojo.*;

import java.util.*;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.*;

/** Each job through CredentialProvider, as an application calls it, against the stand-in server and an in-memory H2 */
class CredentialProviderTest {

    /**
     * Must equal auth_token in the data file, because the server fails every integration call
     * whose APP_AUTHTOKEN header differs.
     */
    static final String TOKEN = "7D3F9A2C-51E8-4B6A-9C0D-2E4F6A8B1C3E";
    /**
     * Must match the vaultadmin entry in the data file's user table, or the vault logon answers
     * 401.
     */
    static final String VAULT_PASSWORD = "Vault#Admin2026";
    /**
     * Static because the provider is one shared instance, obtained once in registerHelper; pam is
     * per test because JUnit creates a new test object for each test.
     */
    static CredentialProvider cp;
    PamServer pam;

    @BeforeAll
    static void registerHelper() throws Exception {
        Map<String, Long> moids = Map.of("web01.example.com", 101L, "db01.example.com", 102L);
        CPLookupUtil.getInstance().setPAMHelper(new PAMHelper() {
            public void trustCertificate(String url) {
                // the JVM trusts stubs/pam.p12 (Surefire's system properties)
            }
            public AppServerSettings getServerSettings() {
                return new AppServerSettings("https", "localhost", 8443);
            }
            public ProxyProperties getProxySettings() {
                return null;
            }
            public Long getMOID(String dnsName) {
                return moids.get(dnsName);
            }
        });
        cp = CredentialProvider.getInstance();
    }

    @BeforeEach
    void configure() throws Exception {
        // Port 0 takes a free port, and the data file is read again, so server-side changes from
        // one test never reach the next.
        pam = PamServer.start(0, "stubs/pam-data.json");
        cp.configurePAMSettings(settings(TOKEN, null));
        cp.disableSchedule();
        cp.deleteAppResources(List.of(101L, 102L));
    }

    @AfterEach
    void stop() {
        pam.stop();
    }

    /**
     * The password key is put even when its value is null, which HashMap allows.
     */
    CPSettings settings(String auth_token, String password) {
        CPSettings cp_settings = new CPSettings();
        cp_settings.setServerName("localhost");
        cp_settings.setServerPort(pam.getPort());
        cp_settings.getAdditionalDetails().put("auth_token", auth_token);
        cp_settings.getAdditionalDetails().put("password", password);
        return cp_settings;
    }

    HashMap<String, Object> params(String server_name, String secret, String value) {
        // Copied into a HashMap because Map.of returns an immutable map, which would throw on the
        // put below.
        HashMap<String, Object> params = new HashMap<>(Map.of("serverName", server_name, "serverPort", pam.getPort(), "username", "vaultadmin"));
        params.put(secret, value);
        return params;
    }

    /**
     * A live view of the server's password table: putting or removing an entry changes what the
     * server answers next.
     */
    JSONObject passwords() {
        return pam.data.getJSONObject("passwords");
    }

    void sync(Long... moids) throws Exception {
        for (Long moid : moids) {
            cp.syncResourceSynchronously(moid, "tester", "Manual", null);
        }
    }

    /**
     * Polls up to 450 times, 100 ms apart (about 45 s), until the count exceeds tasks_before and
     * the newest task, at index 0, has left In Progress; fail throws, so its return is there only
     * to satisfy the compiler.
     */
    PAMSyncTaskInfo awaitSync(int tasks_before) throws Exception {
        for (int tries = 0; tries < 450; tries++) {
            List<PAMSyncTaskInfo> tasks = cp.getSyncTasks();
            if (tasks.size() > tasks_before && !tasks.get(0).getStatus().equals("In Progress")) {
                return tasks.get(0);
            }
            Thread.sleep(100);
        }
        return fail("no sync task ended");
    }

    List<Long> sharedMoids() throws Exception {
        return cp.getSharedResources().stream().map(PAMResource::getMoid).toList();
    }

    @Test
    void appAuthTokenIsRegeneratedAndGivenToPAM() throws Exception {
        GenTokenResponse response = cp.regenerateToken();
        assertTrue(response.isUpdated());
        assertEquals(response.getToken(), pam.data.getJSONObject("app").getString("APP_TOKEN"));
        assertTrue(cp.isTokenGenerated());
        assertTrue(cp.validatePAMAuthToken(response.getToken()));
        assertFalse(cp.validatePAMAuthToken("wrong"));

        // Without an app record the server fails updateAppToken, and the provider reports the
        // token as not updated, with the server's message.
        pam.data.remove("app");
        response = cp.regenerateToken();
        assertFalse(response.isUpdated());
        assertEquals("The app is not configured.", response.getMessage());
    }

    @Test
    void configureStoresSettingsRegistersTheAppAndEnablesTheSchedule() throws Exception {
        cp.deletePAMSettings(false);
        cp.configurePAMSettings(settings(TOKEN, null));
        assertTrue(cp.isPAMConfigured());
        assertTrue(cp.getSchedule().isEnabled());
        assertTrue(cp.getPAMSettings().getAppConnected());
        assertTrue(cp.validatePAMAuthToken(pam.data.getJSONObject("app").getString("APP_TOKEN")));

        pam.data.remove("app");
        // The false flag skips registering the app, so the app record removed above stays absent.
        cp.configurePAMSettings(settings(TOKEN, null), false);
        assertFalse(pam.data.has("app"));
        cp.configurePAMSettings(settings("wrong", null));
        assertFalse(cp.getPAMSettings().getAppConnected());
        assertEquals("Invalid APP_AUTHTOKEN.", cp.getPAMSettings().getAppMessage());
    }

    @Test
    void settingsHideSecretsKeepThemOnUpdateAndAreDeleted() throws Exception {
        // The stored token reads back masked; passing the masked value back in an update keeps the
        // real token, so the connection test still succeeds.
        assertEquals("not_to_display", cp.getPAMSettings().getAdditionalDetails().get("auth_token"));
        cp.updatePAMSettings(settings("not_to_display", null));
        assertTrue(cp.testPAMConnection().isConnected());
        assertTrue(cp.getLastConnectionStatus().isConnected());
        // A wrong token replaces the real one, and the failed connection test also becomes the
        // last connection status.
        cp.updatePAMSettings(settings("wrong", null));
        assertEquals("Invalid APP_AUTHTOKEN.", cp.testPAMConnection().getMessage());
        assertFalse(cp.getLastConnectionStatus().isConnected());

        cp.updatePAMSettings(settings(TOKEN, null));
        // Deleting with true removes both the server's app record and the local configuration.
        cp.deletePAMSettings(true);
        assertFalse(pam.data.has("app"));
        assertFalse(cp.isPAMConfigured());
        PAMAPIException e = assertThrows(PAMAPIException.class, () -> cp.getPassword(101L, "root", "m"));
        assertEquals("Password Manager is not configured.", e.getMessage());
    }

    @Test
    void testConnectionUsesStoredSecretsOnlyForTheConfiguredServer() throws Exception {
        assertTrue(cp.testConnection("PMP", params("localhost", "auth_token", TOKEN)).isConnected());
        assertTrue(cp.testConnection("PAM360", params("localhost", "auth_token", "not_to_display")).isConnected());
        // The masked token is replaced by the stored one only when serverName matches the
        // configured server; sent to the numeric loopback address, the masked value goes out
        // unchanged and fails.
        assertFalse(cp.testConnection("PMP", params("127.0.0.1", "auth_token", "not_to_display")).isConnected());
        assertFalse(cp.testConnection("CYBERARK", params("localhost", "password", "wrong")).isConnected());
        // Stores the vault password, so a masked password with the configured server name then
        // logs on.
        cp.updatePAMSettings(settings("not_to_display", VAULT_PASSWORD));
        assertTrue(cp.testConnection("CYBERARK", params("localhost", "password", "not_to_display")).isConnected());
        assertFalse(cp.testConnection("CYBERARK", params("127.0.0.1", "password", "not_to_display")).isConnected());
    }

    @Test
    void fetchSafeNamesListsTheSafes() throws Exception {
        assertEquals(List.of("AppServers", "Databases"), cp.fetchSafeNames(params("localhost", "password", VAULT_PASSWORD)));
        assertThrows(PAMAPIException.class, () -> cp.fetchSafeNames(params("localhost", "password", "wrong")));
        // The server now wraps the safe list as {"value": "<array text>"}, and fetchSafeNames
        // still returns the same names.
        pam.data.put("safes_in_value", true);
        assertEquals(List.of("AppServers", "Databases"), cp.fetchSafeNames(params("localhost", "password", VAULT_PASSWORD)));
    }

    @Test
    void statusAndScheduleDecideTheScheduledSync() throws Exception {
        sync(101L);
        int tasks = cp.getSyncTasks().size();
        CPSchedule schedule = new CPSchedule();
        schedule.setEnabled(true);
        cp.updateSchedule(schedule);
        new PAMScheduleTask().run();
        schedule.setInterval(0);
        schedule.setEnabled(false);
        cp.updateSchedule(schedule);
        new PAMScheduleTask().run();
        schedule.setEnabled(true);
        cp.updateSchedule(schedule);
        assertEquals(0, cp.getSchedule().getInterval());
        cp.updatePAMStatus(false);
        assertFalse(cp.isPAMEnabled());
        new PAMScheduleTask().run();
        // None of the three runs added a task: enabled at the default 1440 minutes right after a
        // sync, disabled, and enabled at interval 0 with the status off.
        assertEquals(tasks, cp.getSyncTasks().size());

        cp.updatePAMStatus(true);
        // With the status back on and an enabled schedule at interval 0, the run starts a
        // Scheduled sync that shares both moids.
        new PAMScheduleTask().run();
        assertEquals("Scheduled", awaitSync(tasks).getSyncType());
        assertEquals(List.of(102L, 101L), sharedMoids());
        cp.disableSchedule();
        assertFalse(cp.getSchedule().isEnabled());
    }

    @Test
    void syncStoresTheResourcesAndTheHistory() throws Exception {
        sync(101L);
        assertEquals(List.of(101L), sharedMoids());
        PAMSyncTaskInfo task = cp.getSyncTasks().get(0);
        assertEquals("Completed", task.getStatus());
        assertEquals(List.of("web01 root Synced", "web01 admin Synced"), cp.getSyncAccounts(task.getId()).stream()
                .map(account -> account.getResourceName() + " " + account.getUserName() + " " + account.getStatus()).toList());

        int tasks = cp.getSyncTasks().size();
        cp.syncResources(List.of(102L), "tester", "Manual", "two");
        awaitSync(tasks);
        assertEquals(List.of(102L, 101L), sharedMoids());
        cp.deleteAppResources(List.of(101L, 102L));
        // A blank user name is recorded as System; tasks + 1 accounts for the task awaited just
        // above.
        cp.syncAllResources(" ", "Manual", "all");
        assertEquals("System", awaitSync(tasks + 1).getUserName());
        assertEquals(List.of(102L, 101L), sharedMoids());

        cp.updatePAMSettings(settings("wrong", null));
        sync(101L);
        // A failed sync keeps its task, with "Failed: " followed by the server message as its
        // status.
        assertEquals("Failed: Invalid APP_AUTHTOKEN.", cp.getSyncTasks().get(0).getStatus());
        // A task added straight to the database stays In Progress until updateInterrupedTasks
        // marks it Interrupted.
        CPLookupUtil.getInstance().getDBHandler().addSyncTask("tester", "Manual", null);
        cp.updateInterrupedTasks();
        assertEquals("Interrupted", cp.getSyncTasks().get(0).getStatus());
    }

    @Test
    void queuedResourcesAreSyncedInOneTask() throws Exception {
        int tasks = cp.getSyncTasks().size();
        cp.addToSyncResourceQueue(List.of(101L));
        // Two queue calls in a row end in one System task that covers both moids.
        cp.addToSyncResourceQueue(List.of(102L));
        assertEquals("System", awaitSync(tasks).getUserName());
        assertEquals(tasks + 1, cp.getSyncTasks().size());
        assertEquals(List.of(102L, 101L), sharedMoids());
    }

    @Test
    void passwordsAreFetchedCachedAndMapped() throws Exception {
        sync(101L);
        assertEquals("Web01#Root7", cp.getPassword(101L, "root", "m"));
        // Account 11 is root on 101; the server's new value is not seen because the first fetch
        // cached the password.
        passwords().put("11", "Changed#1");
        assertEquals("Web01#Root7", cp.getPassword(101L, "root", "m"));
        assertEquals("Web01#Root7", cp.getPassword("WEB01.example.com", "root"));
        assertEquals("Db01#Sa9", cp.getPassword("db01.example.com", "sa"));
        assertEquals(List.of("admin", "root"), cp.getUserNames(101L));
        assertEquals(List.of("sa", "backup"), cp.getUserNames("db01.example.com"));

        // Account 12 is admin on 101; once the server refuses it, getPassword returns null and
        // admin drops out of getUserNames.
        passwords().remove("12");
        assertNull(cp.getPassword(101L, "admin", "m"));
        assertEquals(List.of("root"), cp.getUserNames(101L));
    }

    @Test
    void updatePasswordChangesItInPAMAndLocally() throws Exception {
        sync(101L);
        // Changes the password on the server and stores it locally, so the later server-side
        // change is not seen.
        cp.updatePassword(101L, "root", "New#Root1");
        assertEquals("New#Root1", passwords().getString("11"));
        passwords().put("11", "Other#2");
        assertEquals("New#Root1", cp.getPassword(101L, "root", "m"));
    }

    @Test
    void sharedResourcesAndAccountsWithTheirModules() throws Exception {
        sync(101L);
        // Fetching with module m1 records the mapping; admin, never fetched, has a null module.
        cp.getPassword(101L, "root", "m1");
        PAMResource web01 = cp.getSharedResources().get(0);
        assertEquals("web01.example.com", web01.getDnsName());
        List<String> expected = List.of("admin null", "root m1");
        assertEquals(expected, cp.getSharedAccounts(web01.getId()).stream().map(m -> m.getAccount().getUserName() + " " + m.getModule()).toList());
        assertEquals(expected, cp.getSharedAccountsForMO(101L).stream().map(m -> m.getAccount().getUserName() + " " + m.getModule()).toList());
        assertTrue(cp.getSharedAccountsForMO(999L).isEmpty());
        assertTrue(cp.isCredentialUsed(101L, "m1", "root"));
        assertFalse(cp.isCredentialUsed(101L, "m1", "admin"));
    }

    @Test
    void deletesRemoveOnlyWhatTheyName() throws Exception {
        sync(101L, 102L);
        cp.getPassword(101L, "root", "m1");
        cp.getPassword(101L, "admin", "m1");
        cp.getPassword(101L, "root", "m2");
        cp.getPassword(102L, "sa", "m1");
        cp.deleteAccountMapping(101L, "m1", "root");
        assertFalse(cp.isCredentialUsed(101L, "m1", "root"));
        assertTrue(cp.isCredentialUsed(101L, "m1", "admin"));
        assertTrue(cp.isCredentialUsed(101L, "m2", "root"));
        // Removes moid 101's mappings for module m2 only; deleteAppAccounts below does the same
        // for m1 across a list of moids.
        cp.deleteAppAccount(101L, "m2");
        assertFalse(cp.isCredentialUsed(101L, "m2", "root"));
        assertTrue(cp.isCredentialUsed(101L, "m1", "admin"));
        cp.deleteAppAccounts(List.of(101L), "m1");
        assertFalse(cp.isCredentialUsed(101L, "m1", "admin"));
        assertTrue(cp.isCredentialUsed(102L, "m1", "sa"));

        // Deletes by account id (admin on 101), while root stays.
        cp.deleteAppAccount("12");
        assertEquals(List.of("root"), cp.getUserNames(101L));
        cp.deleteAppResource(101L);
        assertEquals(List.of(102L), sharedMoids());
        cp.deleteAppResources(List.of(102L));
        assertEquals(List.of(), sharedMoids());
    }

    @Test
    void passwordChangeIsPushedToTheModule() throws Exception {
        sync(101L);
        cp.getPassword(101L, "root", "notified");
        LinkedBlockingQueue<CPNotification> received = new LinkedBlockingQueue<>();
        CPNotifier.getInstance().addListener("notified", received::add);
        passwords().put("11", "Rotated#1");
        // Only the account id is passed; the provider fetches the new password itself and updates
        // its cache, as the last check shows.
        cp.notifyPasswordChange(new HashMap<>(Map.of("account_id", "11")));
        // poll waits up to 10 s for the asynchronous notification and returns null on timeout,
        // which fails the test.
        Credential credential = received.poll(10, TimeUnit.SECONDS).getCredential();
        assertEquals(101L, credential.getMoid());
        assertEquals("Rotated#1", credential.getPassword());
        assertEquals("Rotated#1", cp.getPassword(101L, "root", "notified"));
    }
}
