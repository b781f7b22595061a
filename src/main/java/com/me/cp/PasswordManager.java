/*
 * Talks to the password manager over HTTPS through HTTPConnector, posting each operation to an
 * integrations endpoint with the token from the settings' auth_token detail. invoke wraps an
 * operation's Details in an INPUT_DATA envelope and turns any answer whose result status is not
 * Success into a PAMAPIException, so the public methods only read the fields they need. The
 * settings are held from construction on, so a client made before a settings change keeps the old
 * server and token.
 */
package com.me.cp;

import com.me.cp.connector.HTTPConnector;
import com.me.cp.exception.PAMAPIException;
import com.me.cp.pojo.AppServerSettings;
import com.me.cp.pojo.CPSettings;
import com.me.cp.pojo.PAMAccount;
import com.me.cp.pojo.PAMResource;
import com.me.cp.pojo.PAMTestConnectionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the password manager's integration REST API
 */
public class PasswordManager {

    /**
     * Must carry the secrets, as from getCPSettings(true), because invoke sends the auth_token
     * detail as it is; settings read without secrets would send the placeholder instead.
     */
    private CPSettings cp_settings = null;

    public PasswordManager(CPSettings cp_settings) {
        this.cp_settings = cp_settings;
    }

    /**
     * The password manager's URL, without a port when the port is not above 0
     */
    public String getURL() {
        Integer server_port = cp_settings.getServerPort();
        // A port of 0 or null leaves the colon and port out; a port of 7272 appends ":7272".
        if (server_port == null || server_port <= 0) {
            return "https://" + cp_settings.getServerName();
        }
        return "https://" + cp_settings.getServerName() + ":" + server_port;
    }

    /**
     * Calls the operation with the details; answers the "operation" object of a "Success" answer
     */
    private JSONObject invoke(String operation, JSONObject details) throws PAMAPIException {
        // Request body shape: {INPUT_DATA: {operation: {Details: details}}}.
        JSONObject body_params = new JSONObject().put("INPUT_DATA", new JSONObject().put("operation", new JSONObject().put("Details", details)));
        HashMap<String, String> auth_header = new HashMap<>();
        // String.valueOf turns a missing token into the text "null" rather than leaving the header
        // out.
        auth_header.put("APP_AUTHTOKEN", String.valueOf(cp_settings.getAdditionalDetails().get("auth_token")));
        JSONObject response = HTTPConnector.getInstance().post(getURL() + "/restapi/json/v1/integrations/" + operation, auth_header, body_params);
        // A null answer from the connector becomes an exception naming the operation.
        if (response == null) {
            throw new PAMAPIException("No response from the Password Manager for " + operation + ".");
        }
        // getJSONObject throws the unchecked JSONException when operation or result is missing, so
        // a malformed answer escapes as that rather than as PAMAPIException.
        JSONObject operation_object = response.getJSONObject("operation");
        JSONObject result_object = operation_object.getJSONObject("result");
        // The status is compared ignoring case; a failed result's message becomes the exception
        // text, empty when absent.
        if (!"Success".equalsIgnoreCase(result_object.getString("status"))) {
            throw new PAMAPIException(result_object.optString("message"));
        }
        return operation_object;
    }

    public PAMTestConnectionResult testConnection() {
        try {
            // Probes with getAccountList and TESTCONNECTION true. Every exception, unchecked ones
            // included, becomes a false result carrying its message, so this method does not
            // throw.
            JSONObject operation_object = invoke("getAccountList", new JSONObject().put("TESTCONNECTION", true));
            return new PAMTestConnectionResult(true, operation_object.getJSONObject("result").optString("message"));
        } catch (Exception e) {
            return new PAMTestConnectionResult(false, e.getMessage());
        }
    }

    /**
     * The resources and accounts shared to the application; their moids are left null
     */
    public List<PAMResource> getSharedResources() throws PAMAPIException {
        // Here Details holds an array of resources, while getPassword reads Details as an object.
        JSONArray resources = invoke("getAccountList", new JSONObject()).getJSONArray("Details");
        List<PAMResource> pam_resources = new ArrayList<>();
        for (int index = 0; index < resources.length(); index++) {
            JSONObject resource = resources.getJSONObject(index);
            Long resource_id = resource.getLong("RESOURCEID");
            JSONArray accounts = resource.getJSONArray("ACCOUNTS");
            List<PAMAccount> pam_accounts = new ArrayList<>();
            for (int acc_index = 0; acc_index < accounts.length(); acc_index++) {
                JSONObject account = accounts.getJSONObject(acc_index);
                // Each account carries its resource's RESOURCEID and a null password; passwords
                // are fetched separately by getPassword.
                pam_accounts.add(new PAMAccount(account.getString("ACCOUNTID"), resource_id, account.getString("ACCOUNTNAME"), null));
            }
            // getString throws when RESOURCENAME or DNSNAME is missing, so one incomplete resource
            // fails the whole list.
            pam_resources.add(new PAMResource(resource_id, null, resource.getString("RESOURCENAME"), resource.getString("DNSNAME"), pam_accounts));
        }
        return pam_resources;
    }

    /**
     * The shared resource with the DNS name, ignoring case, or null
     */
    public PAMResource getResource(String dnsName) throws PAMAPIException {
        // Fetches the whole list on every call; a null dnsName matches nothing, since
        // equalsIgnoreCase answers false for null.
        for (PAMResource pam_resource : getSharedResources()) {
            if (pam_resource.getDnsName().equalsIgnoreCase(dnsName)) {
                return pam_resource;
            }
        }
        return null;
    }

    public String getPassword(PAMAccount pam_account) throws PAMAPIException {
        return invoke("getPassword", new JSONObject().put("ACCOUNTID", pam_account.getAccountId())).getJSONObject("Details").getString("PASSWORD");
    }

    public void updatePassword(PAMResource pam_resource, PAMAccount pam_account, String new_password) throws PAMAPIException {
        invoke("updatePassword", new JSONObject().put("RESOURCEID", pam_resource.getId()).put("ACCOUNTID", pam_account.getAccountId()).put("NEWPASSWORD", new_password));
    }

    /**
     * Registers the application, and the token the password manager calls it with
     */
    public void configureAppSettings(AppServerSettings app_settings, String app_token) throws PAMAPIException {
        invoke("configureApp", new JSONObject().put("PROTOCOL", app_settings.getProtocol()).put("HOSTNAME", app_settings.getHostName())
                .put("PORT", app_settings.getPort()).put("APP_TOKEN", app_token));
    }

    /**
     * Gives the password manager the application's new token; true when it took it
     */
    public boolean updateAppToken(String app_token) throws PAMAPIException {
        // invoke throws on any answer that is not Success, so true is the only value this method
        // can answer.
        invoke("updateAppToken", new JSONObject().put("APP_TOKEN", app_token));
        return true;
    }

    public void deleteAppSettings() throws PAMAPIException {
        invoke("deleteApp", new JSONObject());
    }

    /**
     * The account of the notification details ("account_id") with its current password
     */
    public HashMap getPasswordChanges(HashMap details) throws PAMAPIException {
        // String.valueOf makes a missing account_id the text "null", which is then sent as the
        // account id.
        String account_id = String.valueOf(details.get("account_id"));
        HashMap<String, String> changes = new HashMap<>();
        changes.put("account_id", account_id);
        // getPassword needs only the account id, so the other account fields stay null.
        changes.put("password", getPassword(new PAMAccount(account_id, null, null, null)));
        return changes;
    }
}
