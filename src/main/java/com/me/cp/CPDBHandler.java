/*
 * Persists the integration's state in a JDBC database, opening a fresh connection on the stored
 * URL for each call. The constructor runs the bundled schema script first, so later methods can
 * assume the tables exist. Most methods go through update, query or queryOne, which bind
 * parameters by position via prepare and map rows with a RowReader. Settings, token and schedule
 * each live in a single row with ID 1. Accounts belong to resources by RESOURCE_ID and module
 * mappings point at accounts, so deletions remove mappings before accounts and accounts before
 * resources.
 */
package com.me.cp;

import com.me.cp.pojo.CPSchedule;
import com.me.cp.pojo.CPSettings;
import com.me.cp.pojo.PAMAccount;
import com.me.cp.pojo.PAMAccountMapping;
import com.me.cp.pojo.PAMResource;
import com.me.cp.pojo.PAMSyncAccount;
import com.me.cp.pojo.PAMSyncTaskInfo;
import com.me.cp.pojo.PAMTestConnectionResult;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps the settings, token, schedule, resources, accounts, module mappings and sync history in the database
 */
public class CPDBHandler {

    /**
     * Placeholder that getCPSettings(false) puts in place of secrets and that updateCPSettings
     * turns back into the stored value, so a settings form can send the settings back without
     * holding the secrets.
     */
    private static final String NOT_TO_DISPLAY = "not_to_display";

    /**
     * Select prefix whose column order matches readAccount (id, resource id, user name, password);
     * callers append only the WHERE condition.
     */
    private static final String ACCOUNT_COLUMNS = "SELECT ACCOUNT_ID, RESOURCE_ID, USER_NAME, PASSWORD FROM CP_ACCOUNT WHERE ";

    /**
     * Subquery condition taking one moid parameter. Where it follows other placeholders, the moid
     * must be passed in the matching position, as getPAMAccount and deleteAccountMapping do by
     * passing it after the user name or module.
     */
    private static final String RESOURCE_OF_MOID = "RESOURCE_ID IN (SELECT RESOURCE_ID FROM CP_RESOURCE WHERE MOID = ?)";

    /**
     * Maps the current row of a result set to one value; query calls it once per row while the
     * cursor is open, so a reader that advanced the cursor itself would make rows be skipped.
     */
    private interface RowReader<T> {
        T read(ResultSet rs) throws SQLException;
    }

    /**
     * JDBC URL set by the constructor; each call opens and closes its own connection on it, so no
     * connection is held between calls.
     */
    private String db_url = null;

    public CPDBHandler(String db_url) throws Exception {
        this.db_url = db_url;
        String schema;
        // Reads the whole schema script from the classpath root as UTF-8.
        try (InputStream in = CPDBHandler.class.getResourceAsStream("/cp-schema.sql")) {
            schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Connection connection = DriverManager.getConnection(db_url); Statement statement = connection.createStatement()) {
            // Splits the script on each semicolon and runs each nonblank piece as its own
            // statement, because Statement.execute takes one statement at a time. The script runs
            // every time a handler is constructed, so it must tolerate tables that already exist.
            for (String sql : schema.split(";")) {
                if (!sql.isBlank()) {
                    statement.execute(sql);
                }
            }
        }
    }

    /**
     * Asks for generated keys on every statement so that addSyncTask can read the new TASK_ID
     * through this same helper; parameters bind by position starting at 1, and setObject leaves
     * the SQL type to the driver.
     */
    private PreparedStatement prepare(Connection connection, String sql, Object... params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        for (int index = 0; index < params.length; index++) {
            statement.setObject(index + 1, params[index]);
        }
        return statement;
    }

    /**
     * Runs one write on its own connection, which commits on its own under the JDBC default of
     * auto-commit; in a multi-step method such as deleteAppResource, a failure midway therefore
     * leaves the earlier steps in place.
     */
    private void update(String sql, Object... params) throws SQLException {
        try (Connection connection = DriverManager.getConnection(db_url); PreparedStatement statement = prepare(connection, sql, params)) {
            statement.executeUpdate();
        }
    }

    /**
     * Copies every row into a list before the try-with-resources block closes the result set,
     * statement and connection, so readers never see a closed cursor; no matching rows give an
     * empty list, not null.
     */
    private <T> List<T> query(String sql, RowReader<T> reader, Object... params) throws SQLException {
        try (Connection connection = DriverManager.getConnection(db_url); PreparedStatement statement = prepare(connection, sql, params);
             ResultSet rs = statement.executeQuery()) {
            List<T> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(reader.read(rs));
            }
            return rows;
        }
    }

    /**
     * Reads all matching rows and keeps the first; null means no row matched, which callers use as
     * "not found".
     */
    private <T> T queryOne(String sql, RowReader<T> reader, Object... params) throws SQLException {
        return first(query(sql, reader, params));
    }

    private <T> T first(List<T> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }

    public boolean isCPConfigured() throws Exception {
        // The reader turns the ID into a non-null Integer, so the result is non-null exactly when
        // row ID 1 exists.
        return queryOne("SELECT ID FROM CP_SETTINGS WHERE ID = 1", rs -> rs.getInt(1)) != null;
    }

    public void configureCPSettings(CPSettings cp_settings) throws Exception {
        // Always writes row ID 1, enabled from the start, and stores the details map as one JSON
        // text column; updateCPSettings is the call that changes an existing row.
        update("INSERT INTO CP_SETTINGS (ID, SERVER_NAME, SERVER_PORT, DETAILS, ENABLED) VALUES (1, ?, ?, ?, TRUE)",
                cp_settings.getServerName(), cp_settings.getServerPort(), new JSONObject(cp_settings.getAdditionalDetails()).toString());
    }

    /**
     * Replaces the settings; a detail sent as "not_to_display" keeps its stored value
     */
    public void updateCPSettings(CPSettings cp_settings) throws Exception {
        // Reads the stored settings with secrets so that placeholders can be replaced by the real
        // values; with no settings row getCPSettings answers null and this line throws, so the
        // settings must exist already.
        HashMap<String, Object> stored_details = getCPSettings(true).getAdditionalDetails();
        // Works on a copy so that replacing placeholders does not change the caller's map.
        HashMap<String, Object> details = new HashMap<>(cp_settings.getAdditionalDetails());
        for (Map.Entry<String, Object> detail : details.entrySet()) {
            // Example: with stored password "s3" and incoming {password: "not_to_display", user:
            // "u"}, the saved details become {password: "s3", user: "u"}; a placeholder for a key
            // with no stored value becomes null, and the JSONObject built from the map leaves that
            // key out.
            if (NOT_TO_DISPLAY.equals(detail.getValue())) {
                // Changing a value through the entry set is allowed while iterating, because it
                // adds or removes no keys.
                detail.setValue(stored_details.get(detail.getKey()));
            }
        }
        update("UPDATE CP_SETTINGS SET SERVER_NAME = ?, SERVER_PORT = ?, DETAILS = ? WHERE ID = 1",
                cp_settings.getServerName(), cp_settings.getServerPort(), new JSONObject(details).toString());
    }

    /**
     * The stored settings, or null; without secrets, "password" and "auth_token" read "not_to_display"
     */
    public CPSettings getCPSettings(boolean secrets) throws Exception {
        return queryOne("SELECT SERVER_NAME, SERVER_PORT, DETAILS, APP_CONNECTED, APP_MESSAGE FROM CP_SETTINGS WHERE ID = 1", rs -> {
            CPSettings cp_settings = new CPSettings();
            cp_settings.setServerName(rs.getString(1));
            // getObject with Integer keeps a NULL port as null, which PasswordManager.getURL
            // treats as no port.
            cp_settings.setServerPort(rs.getObject(2, Integer.class));
            // Parses the DETAILS JSON into a fresh mutable map, so placeholders can be put in
            // without touching the parsed object.
            HashMap<String, Object> details = new HashMap<>(new JSONObject(rs.getString(3)).toMap());
            if (!secrets) {
                // computeIfPresent only touches keys already there, so settings without a password
                // gain no placeholder key.
                details.computeIfPresent("password", (key, value) -> NOT_TO_DISPLAY);
                details.computeIfPresent("auth_token", (key, value) -> NOT_TO_DISPLAY);
            }
            cp_settings.setAdditionalDetails(details);
            // NULL until updateAppConnectionDetails first runs; getObject keeps that as null
            // rather than false.
            cp_settings.setAppConnected(rs.getObject(4, Boolean.class));
            cp_settings.setAppMessage(rs.getString(5));
            return cp_settings;
        });
    }

    public void deleteCPSettings() throws Exception {
        // Deletes every settings row; the token, schedule and synced data are in other tables and
        // stay.
        update("DELETE FROM CP_SETTINGS");
    }

    public void enableCP() throws Exception {
        // Updates every row rather than ID 1, which is the same thing while row 1, the only row
        // configureCPSettings writes, is the only one.
        update("UPDATE CP_SETTINGS SET ENABLED = ?", true);
    }

    public void disableCP() throws Exception {
        update("UPDATE CP_SETTINGS SET ENABLED = ?", false);
    }

    public boolean isCPEnabled() throws Exception {
        // A missing row gives null and a NULL column gives false from getBoolean, so both read as
        // disabled.
        return Boolean.TRUE.equals(queryOne("SELECT ENABLED FROM CP_SETTINGS WHERE ID = 1", rs -> rs.getBoolean(1)));
    }

    /**
     * Stores whether the app could be registered in the password manager, and its answer
     */
    public void updateAppConnectionDetails(boolean connected, String message) throws Exception {
        update("UPDATE CP_SETTINGS SET APP_CONNECTED = ?, APP_MESSAGE = ?", connected, message);
    }

    public void updateLastConnectionStatus(PAMTestConnectionResult result) throws Exception {
        // With no settings row nothing is updated, and getLastConnectionStatus keeps answering
        // null.
        update("UPDATE CP_SETTINGS SET LAST_CONNECTED = ?, LAST_MESSAGE = ?", result.isConnected(), result.getMessage());
    }

    /**
     * The result of the last connection test, or null before any
     */
    public PAMTestConnectionResult getLastConnectionStatus() throws Exception {
        // The IS NOT NULL test tells a settings row that was never tested from one whose test
        // failed, since a stored false still matches.
        return queryOne("SELECT LAST_CONNECTED, LAST_MESSAGE FROM CP_SETTINGS WHERE ID = 1 AND LAST_CONNECTED IS NOT NULL",
                rs -> new PAMTestConnectionResult(rs.getBoolean(1), rs.getString(2)));
    }

    /**
     * The token the password manager calls the application with, or null
     */
    public String getPAMAuthToken() throws Exception {
        return queryOne("SELECT TOKEN FROM CP_AUTH_TOKEN WHERE ID = 1", rs -> rs.getString(1));
    }

    public void updatePAMAuthToken(String token) throws Exception {
        // H2's MERGE ... KEY updates row ID 1 when present and inserts it otherwise, so repeated
        // calls replace the one token row instead of adding rows.
        update("MERGE INTO CP_AUTH_TOKEN (ID, TOKEN) KEY (ID) VALUES (1, ?)", token);
    }

    public CPSchedule getSchedule() throws Exception {
        CPSchedule schedule = queryOne("SELECT ENABLED, SCHEDULE_INTERVAL FROM CP_SCHEDULE WHERE ID = 1", rs -> {
            CPSchedule stored = new CPSchedule();
            stored.setEnabled(rs.getBoolean(1));
            stored.setInterval(rs.getInt(2));
            return stored;
        });
        // With no stored row a default CPSchedule is answered instead of null, so callers never
        // get null.
        return schedule == null ? new CPSchedule() : schedule;
    }

    public void updateSchedule(CPSchedule schedule) throws Exception {
        // Upserts row ID 1; the interval is in minutes, which is how PAMScheduleTask reads it.
        update("MERGE INTO CP_SCHEDULE (ID, ENABLED, SCHEDULE_INTERVAL) KEY (ID) VALUES (1, ?, ?)", schedule.isEnabled(), schedule.getInterval());
    }

    /**
     * Column order must match ACCOUNT_COLUMNS and the first four columns of the select in
     * getSharedAccounts.
     */
    private PAMAccount readAccount(ResultSet rs) throws SQLException {
        return new PAMAccount(rs.getString(1), rs.getLong(2), rs.getString(3), rs.getString(4));
    }

    /**
     * Runs one query for the matching resources and then one account query for each of them. The
     * condition is appended as text, so it must take values only through placeholders passed in
     * params.
     */
    private List<PAMResource> getPAMResources(String condition, Object... params) throws Exception {
        List<PAMResource> pam_resources = new ArrayList<>();
        for (PAMResource row : query("SELECT RESOURCE_ID, MOID, NAME, DNS_NAME FROM CP_RESOURCE " + condition,
                rs -> new PAMResource(rs.getLong(1), rs.getObject(2, Long.class), rs.getString(3), rs.getString(4), null), params)) {
            // Resources are first read with null accounts and then rebuilt with their account
            // lists, sorted by user name.
            List<PAMAccount> pam_accounts = query(ACCOUNT_COLUMNS + "RESOURCE_ID = ? ORDER BY USER_NAME", this::readAccount, row.getId());
            pam_resources.add(new PAMResource(row.getId(), row.getMoid(), row.getName(), row.getDnsName(), pam_accounts));
        }
        return pam_resources;
    }

    /**
     * Stores the synced resource in place of the stored one; its accounts start with no password
     */
    public void addPAMResource(PAMResource pam_resource) throws Exception {
        // Upserts by the password manager's RESOURCE_ID, so a changed moid, name or DNS name from
        // a later sync overwrites the stored row.
        update("MERGE INTO CP_RESOURCE (RESOURCE_ID, MOID, NAME, DNS_NAME) KEY (RESOURCE_ID) VALUES (?, ?, ?, ?)",
                pam_resource.getId(), pam_resource.getMoid(), pam_resource.getName(), pam_resource.getDnsName());
        // Clearing the resource's accounts first makes accounts no longer shared disappear, and
        // every kept account is written again with a NULL password for updatePAMAccount to fill
        // later.
        update("DELETE FROM CP_ACCOUNT WHERE RESOURCE_ID = ?", pam_resource.getId());
        for (PAMAccount pam_account : pam_resource.getPamAccounts()) {
            // MERGE by ACCOUNT_ID, so an account id repeated in the list, or stored under another
            // resource, ends as one row under this resource.
            update("MERGE INTO CP_ACCOUNT (ACCOUNT_ID, RESOURCE_ID, USER_NAME, PASSWORD) KEY (ACCOUNT_ID) VALUES (?, ?, ?, NULL)",
                    pam_account.getAccountId(), pam_resource.getId(), pam_account.getUserName());
        }
    }

    /**
     * The resource with the moid and its accounts, or null
     */
    public PAMResource getPAMResource(Long moid) throws Exception {
        // When several resources have the moid, the first row in database order is answered.
        return first(getPAMResources("WHERE MOID = ?", moid));
    }

    /**
     * The resource with the DNS name, ignoring case, and its accounts, or null
     */
    public PAMResource getPAMResource(String dnsName) throws Exception {
        // UPPER on both sides makes the match ignore case, as PasswordManager.getResource does
        // with equalsIgnoreCase.
        return first(getPAMResources("WHERE UPPER(DNS_NAME) = UPPER(?)", dnsName));
    }

    public List<PAMResource> getSharedResources() throws Exception {
        // With only an ORDER BY as condition, every stored resource is answered, sorted by name.
        return getPAMResources("ORDER BY NAME");
    }

    public PAMAccount getPAMAccount(Long moid, String userName) throws Exception {
        // Looks for the user name only among accounts of resources with this moid; null when none
        // matches.
        return queryOne(ACCOUNT_COLUMNS + "USER_NAME = ? AND " + RESOURCE_OF_MOID, this::readAccount, userName, moid);
    }

    public PAMAccount getPAMAccount(String accountId) throws Exception {
        return queryOne(ACCOUNT_COLUMNS + "ACCOUNT_ID = ?", this::readAccount, accountId);
    }

    public void updatePAMAccount(PAMAccount pam_account) throws Exception {
        // Sets only the password; an unknown account id changes no rows and raises nothing.
        update("UPDATE CP_ACCOUNT SET PASSWORD = ? WHERE ACCOUNT_ID = ?", pam_account.getPassword(), pam_account.getAccountId());
    }

    /**
     * Deletes the account and its module mappings
     */
    public void deletePAMAccount(String accountId) throws Exception {
        // Mappings go first so that no CP_ACCOUNT_MODULE row keeps pointing at the removed
        // account.
        update("DELETE FROM CP_ACCOUNT_MODULE WHERE ACCOUNT_ID = ?", accountId);
        update("DELETE FROM CP_ACCOUNT WHERE ACCOUNT_ID = ?", accountId);
    }

    public List<String> getUserNames(Long moid) throws Exception {
        return query("SELECT USER_NAME FROM CP_ACCOUNT WHERE " + RESOURCE_OF_MOID + " ORDER BY USER_NAME", rs -> rs.getString(1), moid);
    }

    public Long getMOID(Long resourceId) throws Exception {
        // A NULL MOID and a missing resource both answer null, so callers cannot tell them apart.
        return queryOne("SELECT MOID FROM CP_RESOURCE WHERE RESOURCE_ID = ?", rs -> rs.getObject(1, Long.class), resourceId);
    }

    /**
     * Records that the module uses the account, once
     */
    public void addAccountModuleMapping(PAMAccountMapping mapping) throws Exception {
        String account_id = mapping.getAccount().getAccountId();
        // Inserts only when no row matches. IS NOT DISTINCT FROM treats two NULL modules as equal,
        // so a mapping with a null module is also recorded once.
        if (query("SELECT 1 FROM CP_ACCOUNT_MODULE WHERE ACCOUNT_ID = ? AND MODULE IS NOT DISTINCT FROM ?", rs -> 1, account_id, mapping.getModule()).isEmpty()) {
            update("INSERT INTO CP_ACCOUNT_MODULE (ACCOUNT_ID, RESOURCE_ID, MODULE) VALUES (?, ?, ?)", account_id, mapping.getResource_id(), mapping.getModule());
        }
    }

    public List<String> getAccountModules(String accountId) throws Exception {
        // One entry per mapping row in database order; a mapping stored with a null module gives a
        // null entry.
        return query("SELECT MODULE FROM CP_ACCOUNT_MODULE WHERE ACCOUNT_ID = ?", rs -> rs.getString(1), accountId);
    }

    /**
     * Each account of the resource with each module that uses it; the module is null when none does
     */
    public List<PAMAccountMapping> getSharedAccounts(Long resourceId) throws Exception {
        // The LEFT JOIN gives one row per account and module pair, and one row with a null module
        // for an account with no mappings; for example, an account used by modules A and B yields
        // two entries, an unused one yields one.
        return query("SELECT a.ACCOUNT_ID, a.RESOURCE_ID, a.USER_NAME, a.PASSWORD, m.MODULE FROM CP_ACCOUNT a"
                + " LEFT JOIN CP_ACCOUNT_MODULE m ON m.ACCOUNT_ID = a.ACCOUNT_ID WHERE a.RESOURCE_ID = ? ORDER BY a.USER_NAME, m.MODULE", rs -> {
            PAMAccountMapping mapping = new PAMAccountMapping();
            mapping.setAccount(readAccount(rs));
            // Column 2 is the account's own resource id, the same value readAccount already put in
            // the account.
            mapping.setResource_id(rs.getLong(2));
            mapping.setModule(rs.getString(5));
            return mapping;
        }, resourceId);
    }

    public boolean isCredentialUsed(Long resourceId, String module, String userName) throws Exception {
        // Plain MODULE = ? never matches a NULL module, unlike the check in
        // addAccountModuleMapping.
        return !query("SELECT 1 FROM CP_ACCOUNT_MODULE m JOIN CP_ACCOUNT a ON a.ACCOUNT_ID = m.ACCOUNT_ID"
                + " WHERE m.RESOURCE_ID = ? AND m.MODULE = ? AND a.USER_NAME = ?", rs -> 1, resourceId, module, userName).isEmpty();
    }

    /**
     * Deletes the module's mappings of the resource's accounts
     */
    public void deleteAppAccountMapping(Long moid, String module) throws Exception {
        update("DELETE FROM CP_ACCOUNT_MODULE WHERE MODULE = ? AND " + RESOURCE_OF_MOID, module, moid);
    }

    public void deleteAppAccountsMapping(List<Long> moids, String module) throws Exception {
        // Each moid is a separate delete that commits on its own; an exception stops the loop, and
        // the mappings of earlier moids stay deleted.
        for (Long moid : moids) {
            deleteAppAccountMapping(moid, module);
        }
    }

    /**
     * Deletes the module's mapping of the resource's account with the user name
     */
    public void deleteAccountMapping(Long moid, String module, String userName) throws Exception {
        update("DELETE FROM CP_ACCOUNT_MODULE WHERE MODULE = ? AND " + RESOURCE_OF_MOID
                + " AND ACCOUNT_ID IN (SELECT ACCOUNT_ID FROM CP_ACCOUNT WHERE USER_NAME = ?)", module, moid, userName);
    }

    /**
     * Deletes the resource, its accounts and their mappings
     */
    public void deleteAppResource(Long moid) throws Exception {
        // Deletes children before parents because all three statements find their rows through
        // CP_RESOURCE's moid; deleting the resource first would leave its accounts and mappings
        // unreachable by moid.
        update("DELETE FROM CP_ACCOUNT_MODULE WHERE " + RESOURCE_OF_MOID, moid);
        update("DELETE FROM CP_ACCOUNT WHERE " + RESOURCE_OF_MOID, moid);
        update("DELETE FROM CP_RESOURCE WHERE MOID = ?", moid);
    }

    public void deleteAppResources(List<Long> moids) throws Exception {
        // An exception stops the loop; resources already deleted stay deleted.
        for (Long moid : moids) {
            deleteAppResource(moid);
        }
    }

    /**
     * Records a new sync task, "In Progress"; answers its id
     */
    public Long addSyncTask(String userName, String syncType, String description) throws Exception {
        // Uses prepare directly rather than update because the generated TASK_ID has to be read
        // from the same statement before it closes.
        try (Connection connection = DriverManager.getConnection(db_url); PreparedStatement statement = prepare(connection,
                "INSERT INTO CP_SYNC_TASK (USER_NAME, SYNC_TYPE, DESCRIPTION, STATUS, START_TIME) VALUES (?, ?, ?, ?, ?)",
                userName, syncType, description, "In Progress", System.currentTimeMillis())) {
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                keys.next();
                // The one inserted row gives one generated key, read from column 1.
                return keys.getLong(1);
            }
        }
    }

    public void updateSyncTask(Long taskId, String status) throws Exception {
        // END_TIME is set on every status change, including the failures PAMSyncTask records.
        update("UPDATE CP_SYNC_TASK SET STATUS = ?, END_TIME = ? WHERE TASK_ID = ?", status, System.currentTimeMillis(), taskId);
    }

    public void addSyncAccount(Long taskId, String resourceName, String userName, String status) throws Exception {
        update("INSERT INTO CP_SYNC_ACCOUNT (TASK_ID, RESOURCE_NAME, USER_NAME, STATUS) VALUES (?, ?, ?, ?)", taskId, resourceName, userName, status);
    }

    public List<PAMSyncTaskInfo> getAllSyncTasks() throws Exception {
        // Newest first by TASK_ID, so the first entry is the most recently added task; END_TIME
        // reads null while a task is still running.
        return query("SELECT TASK_ID, USER_NAME, SYNC_TYPE, DESCRIPTION, STATUS, START_TIME, END_TIME FROM CP_SYNC_TASK ORDER BY TASK_ID DESC",
                rs -> new PAMSyncTaskInfo(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5),
                        rs.getObject(6, Long.class), rs.getObject(7, Long.class)));
    }

    public List<PAMSyncAccount> getSyncAccounts(Long taskId) throws Exception {
        return query("SELECT TASK_ID, RESOURCE_NAME, USER_NAME, STATUS FROM CP_SYNC_ACCOUNT WHERE TASK_ID = ?",
                rs -> new PAMSyncAccount(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4)), taskId);
    }

    /**
     * Marks the tasks left "In Progress" by a stop as "Interrupted"
     */
    public void updateInterruptedTasks() throws Exception {
        // Only the status is tested and changed, and END_TIME stays null; running this while a
        // sync is in progress would also relabel that task.
        update("UPDATE CP_SYNC_TASK SET STATUS = ? WHERE STATUS = ?", "Interrupted", "In Progress");
    }
}
