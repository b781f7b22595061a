/*
 * Connects the application to an external password manager: it saves and reads integration
 * settings, schedules, sync records and cached credentials through a database handler, and sends
 * remote calls through a password-manager client obtained from a lookup utility. One lazily
 * created instance owns a static five-thread scheduler, which runs a recurring task every minute
 * plus one-off sync and password-change notification jobs. Most public operations first require
 * stored settings and throw PAMAPIException without them; configurePAMSettings creates those
 * settings, and each settings change is followed by reloading the client. Credential lookups read
 * the database first and fall back to the remote manager. Connection tests and vault-name listing
 * take their server details from request parameters rather than from stored settings.
 */
package com.me.cp;

import com.me.cp.connector.HTTPConnector;
import com.me.cp.exception.PAMAPIException;
import com.me.cp.pojo.AppServerSettings;
import com.me.cp.pojo.CPNotification;
import com.me.cp.pojo.CPSchedule;
import com.me.cp.pojo.CPSettings;
import com.me.cp.pojo.Credential;
import com.me.cp.pojo.GenTokenResponse;
import com.me.cp.pojo.PAMAccount;
import com.me.cp.pojo.PAMAccountMapping;
import com.me.cp.pojo.PAMResource;
import com.me.cp.pojo.PAMSyncAccount;
import com.me.cp.pojo.PAMSyncTaskInfo;
import com.me.cp.pojo.PAMTestConnectionResult;
import com.me.cp.pojo.ProxyProperties;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CredentialProvider {

    private static Logger logger = Logger.getLogger(CredentialProvider.class.getName());

    /**
     * Set once by getInstance and never reset, so the database handler captured by the constructor
     * stays for the life of the process.
     */
    private static CredentialProvider instance = null;

    /**
     * Resolved once in the constructor; unlike password_manager it is never refreshed after
     * settings change.
     */
    private CPDBHandler cp_db_handler = null;

    /**
     * Every remote password-manager call goes through this client. reinitializePAM replaces it
     * after settings are written, so calls made after that use the new settings.
     */
    private PasswordManager password_manager = null;

    /**
     * Cached app auth token, always held in encrypted form. Null means the token has not yet been
     * loaded from the database or generated. Each comparison or outbound use decrypts it first, as
     * validatePAMAuthToken and configurePAMSettings do.
     */
    private String pamAuthToken = null;

    /**
     * Static pool with five core threads, shared by the per-minute PAMScheduleTask, the
     * asynchronous sync tasks and password-change notifications. Jobs wait in the queue while all
     * five threads are busy.
     */
    private static ScheduledThreadPoolExecutor cp_gen_scheduler = new ScheduledThreadPoolExecutor(5);

    /**
     * Synchronized so that concurrent first calls create exactly one instance. If the constructor
     * throws, instance stays null and the next call tries again.
     */
    public static synchronized CredentialProvider getInstance() throws Exception {
        if (instance == null) {
            instance = new CredentialProvider();
        }
        return instance;
    }

    private CredentialProvider() throws Exception {
        cp_db_handler = CPLookupUtil.getInstance().getDBHandler();
        password_manager = CPLookupUtil.getInstance().getPasswordManager();
        // Comes last, so nothing is scheduled if either lookup throws. The first run starts after
        // one minute, and each later run starts one minute after the previous run finishes (fixed
        // delay, not fixed rate).
        cp_gen_scheduler.scheduleWithFixedDelay(new PAMScheduleTask(), 1, 1, TimeUnit.MINUTES);
    }

    /**
     * Fetches a new client from the lookup utility so that it reflects settings just written;
     * configurePAMSettings and updatePAMSettings call it right after their database writes.
     */
    private void reinitializePAM() throws Exception {
        password_manager = CPLookupUtil.getInstance().getPasswordManager();
    }

    /**
     * Package-private access to the shared executor for other classes in this package.
     */
    ScheduledThreadPoolExecutor getScheduler() {
        return cp_gen_scheduler;
    }


    /*###############################################################
     *
     *                           PAM AUTH TOKEN / APP AUTH TOKEN MANAGEMENT
     *
     * ###############################################################
     */
    /**
     * Returns true if the pam auth token is generated
     *
     * @return
     * @throws Exception
     */
    public boolean isTokenGenerated() throws Exception {
        // Only the in-memory cache is checked first. When the cache is empty and the database
        // holds a non-empty token, that token is encrypted into the cache as a side effect, so
        // later calls skip the database.
        if (pamAuthToken == null) {
            String authTokenDB = cp_db_handler.getPAMAuthToken();
            if (authTokenDB != null && authTokenDB.length() > 0) {
                pamAuthToken = CPEncryptDecryptUtil.getInstance().encrypt(authTokenDB);
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Checks if the passed token is matching with the PAM auth token in cache or in the database
     *
     * @param authToken Received auth token
     * @return Authentication status
     * @throws Exception If unable to decrypt
     */
    public boolean validatePAMAuthToken(String authToken) throws Exception {
        // Loads the cache the same way as isTokenGenerated, so validation still works after a
        // restart when only the database holds the token.
        if (pamAuthToken == null) {
            String authTokenDB = cp_db_handler.getPAMAuthToken();
            if (authTokenDB != null && authTokenDB.length() > 0) {
                pamAuthToken = CPEncryptDecryptUtil.getInstance().encrypt(authTokenDB);
            }
        }

        // With no token in the cache or the database nothing can match, so every presented token
        // is rejected.
        if(pamAuthToken == null){
            return false;
        }

        // Compares the caller's plain token with the decrypted cache using exact, case-sensitive
        // equality. authToken must be non-null, since equals is called on it.
        if(authToken.equals(CPEncryptDecryptUtil.getInstance().decrypt(pamAuthToken))){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Regenerates the PAM Auth token in CP and saves them in database
     *
     * @return PAM Auth token
     */
    private String regeneratePAMAuthToken() throws Exception {
        // The database is written before the cache, so if the update throws, the cache keeps the
        // previous token. The caller receives the plain value, while the field keeps the encrypted
        // one.
        String pamAuthToken_New = CPEncryptDecryptUtil.getInstance().generateApiKey();
        cp_db_handler.updatePAMAuthToken(pamAuthToken_New);
        pamAuthToken = CPEncryptDecryptUtil.getInstance().encrypt(pamAuthToken_New);

        return pamAuthToken_New;
    }

    /**
     * Regenerates the app auth token and updates it in PAM when PAM is configured
     *
     * @return
     * @throws Exception
     */
    public GenTokenResponse regenerateToken() throws Exception {
        logger.severe("App auth token is generated / regenerated.");
        String appToken = null;
        boolean updateToken = false;
        String statusMsg = "";
        // Any failure, whether in regeneration or in pushing the token to the manager, is returned
        // in statusMsg instead of thrown. If regeneration fails, appToken stays null and
        // updateToken stays false.
        try {
            appToken = regeneratePAMAuthToken();
            // When no manager is configured, the new token is only stored locally and updateToken
            // remains false.
            if (isPAMConfigured()) {
                updateToken = password_manager.updateAppToken(appToken);
            }
        } catch (Exception e) {
            statusMsg = e.getMessage();
        }
        return new GenTokenResponse(appToken, updateToken, statusMsg);
    }
    /*###############################################################
     *
     *                       SYNC RESOURCE MANAGEMENT
     *
     * ###############################################################
     */

    /**
     * Syncs all resources asynchronously
     *
     * @param user_name
     * @param sync_type
     * @param description
     * @throws Exception
     */
    public void syncAllResources(String user_name, String sync_type, String description) throws Exception {
        logger.severe("Sync all resources api is invoked from application.");
        if (!isPAMConfigured()) {
            throw new PAMAPIException("Password Manager is not configured.");
        }

        // A null or blank user name is recorded as System; syncResourceSynchronously passes its
        // user name through without this default.
        if (user_name == null || user_name.trim().isEmpty()) {
            user_name = "System";
        }

        // Passing a null id list is the only difference from syncResources. The task is queued on
        // the shared pool, and this method returns before the task starts, so the caller never
        // sees errors raised inside it.
        PAMSyncTask executor = new PAMSyncTask(null, user_name, sync_type, description);
        cp_gen_scheduler.execute(executor);
    }

    /**
     * Syncs the given resources asynchronously
     *
     * @param moids
     * @param user_name
     * @param sync_type
     * @param description
     * @throws Exception
     */
    public void syncResources(List<Long> moids, String user_name, String sync_type, String description) throws Exception {
        logger.severe("Sync for particular resources api is invoked from application for the below moids");
        logger.severe(String.valueOf(moids));
        if (!isPAMConfigured()) {
            throw new PAMAPIException("Password Manager is not configured.");
        }
        if (user_name == null || user_name.trim().isEmpty()) {
            user_name = "System";
        }

        // Queued on the shared pool like syncAllResources, with the given ids; the method returns
        // without waiting for the sync.
        PAMSyncTask executor = new PAMSyncTask(moids, user_name, sync_type, description);
        cp_gen_scheduler.execute(executor);
    }

    /**
     * Adds the given resources to the sync resource queue
     *
     * @param moids
     * @throws Exception
     */
    public void addToSyncResourceQueue(List<Long> moids) throws Exception {
        logger.severe("Sync for particular resources api is invoked from application for the below moids");
        logger.severe(String.valueOf(moids));
        if (!isPAMConfigured()) {
            throw new PAMAPIException("Password Manager is not configured.");
        }
        // Only hands the ids to the queue singleton; this method starts no sync itself.
        PAMSyncResourceQueue.getInstance().addResourceToQueue(moids);
    }

    /**
     * Syncs the given resource on the calling thread
     *
     * @param moid
     * @param user_name
     * @param sync_type
     * @param description
     * @throws Exception
     */
    public void syncResourceSynchronously(Long moid, String user_name, String sync_type, String description) throws Exception {
        logger.severe("Sync for particular resource api is invoked from application for the below moid");
        logger.severe(String.valueOf(moid));
        if (!isPAMConfigured()) {
            throw new PAMAPIException("Password Manager is not configured.");
        }
        List<Long> moids = new ArrayList<Long>(1);
        moids.add(moid);

        // Calling run directly executes the task on the caller's thread, so this method returns
        // only after the sync has finished.
        PAMSyncTask executor = new PAMSyncTask(moids, user_name, sync_type, description);
        executor.run();
    }
    /*###############################################################
     *
     *                       PASSWORD MANAGEMENT
     *
     * ###############################################################
     */

    /**
     * Updates the password of the account in PAM and in the database.
     *
     * @param moid
     * @param user_name
     * @param new_password
     * @throws Exception
     */
    @Deprecated
    public void updatePassword(Long moid, String user_name, String new_password) throws Exception {
        logger.severe("Update Password api is invoked from application.");
        if (!isPAMConfigured()) {
            throw new PAMAPIException("Password Manager is not configured.");
        }

        //Updates the password in PAM and updates in db
        PAMResource pam_resource = cp_db_handler.getPAMResource(moid);
        // Walks the resource's accounts and updates only the first one whose user name matches
        // exactly (case-sensitive); with no match nothing changes.
        List<PAMAccount> pam_accounts = pam_resource.getPamAccounts();
        for (PAMAccount pam_account : pam_accounts) {
            if (pam_account.getUserName().equals(user_name)) {
                // The manager is updated before the local copy, so if the remote call throws, the
                // database keeps the old password.
                password_manager.updatePassword(pam_resource, pam_account, new_password);
                pam_account.setPassword(new_password);
                cp_db_handler.updatePAMAccount(pam_account);
                break;
            }
        }
    }
    /*###############################################################
     *
     *                       SETTINGS MANAGEMENT
     *
     * ###############################################################
     */

    /**
     * Configures the PAM settings and, if requested, the app details in PAM
     *
     * @param cp_settings
     * @param updatePAM   (If false app will not be configured in PAM)
     * @throws Exception
     */
    public void configurePAMSettings(CPSettings cp_settings, boolean updatePAM) throws Exception {
        logger.severe("Configure PAM integration settings API from application");
        // First-time configuration inserts the settings and turns the stored schedule on.
        // Reconfiguration only updates the settings and leaves the schedule's enabled state as it
        // was.
        if (cp_db_handler.isCPConfigured()) {
            cp_db_handler.updateCPSettings(cp_settings);
        } else {
            cp_db_handler.configureCPSettings(cp_settings);
            //enable the schedule
            CPSchedule schedule = cp_db_handler.getSchedule();
            schedule.setEnabled(true);
            cp_db_handler.updateSchedule(schedule);
        }
        // Must follow the settings write, so that the client and the URL whose certificate is
        // trusted both come from the new settings.
        reinitializePAM();
        PAMHelper pam_helper = CPLookupUtil.getInstance().getPAMHelper();
        pam_helper.trustCertificate(password_manager.getURL());

        if (updatePAM) {
            // Configure the app details in PAM
            AppServerSettings appServerSettings = pam_helper.getServerSettings();
            // When there are no app server settings, nothing is pushed to the manager and no
            // connection details are recorded.
            if (appServerSettings != null) {
                try {
                    // Only the in-memory cache is consulted here. When it is empty, a new token is
                    // generated and saved to the database before it is sent.
                    if (pamAuthToken == null) {
                        regeneratePAMAuthToken();
                    }
                    // Sends the decrypted token together with the app server settings. On success
                    // the connection details are saved as true with a fixed message.
                    password_manager.configureAppSettings(appServerSettings, CPEncryptDecryptUtil.getInstance().decrypt(pamAuthToken));
                    cp_db_handler.updateAppConnectionDetails(true, "App details updated successfully");
                } catch (PAMAPIException e) {
                    // Both handlers log the failure and save it as false with the exception
                    // message instead of rethrowing, so configurePAMSettings completes even when
                    // the manager rejects the app settings.
                    logger.log(Level.SEVERE, "############### Exception while configuring app setting in PMP due to ::: ", e);
                    cp_db_handler.updateAppConnectionDetails(false, e.getMessage());
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "############### Exception while configuring app setting in PMP due to ::: ", e);
                    cp_db_handler.updateAppConnectionDetails(false, e.getMessage());
                }
            }
        }
    }

    /**
     * Used to get the last connection status
     *
     * @throws Exception
     */
    public PAMTestConnectionResult getLastConnectionStatus() throws Exception {
        return cp_db_handler.getLastConnectionStatus();
    }

    /**
     * Configures the PAM settings and the app details in PAM
     *
     * @param cp_settings
     * @throws Exception
     */
    public void configurePAMSettings(CPSettings cp_settings) throws Exception {
        // Shorthand that always pushes the app settings to the manager.
        configurePAMSettings(cp_settings, true);
    }

    /**
     * Tests the connection to PAM and stores the result
     *
     * @throws Exception
     */
    public PAMTestConnectionResult testPAMConnection() throws Exception {
        if (!isPAMConfigured()) {
            throw new PAMAPIException("Password Manager is not configured.");
        }
        // The test result is saved through the handler every time before it is returned, whether
        // the connection succeeded or not.
        PAMTestConnectionResult result = password_manager.testConnection();
        logger.severe("PAM connection status : " + result.isConnected());
        cp_db_handler.updateLastConnectionStatus(result);
        return result;
    }

    /**
     * Used to update the existing PAM Settings in CP
     *
     * @param cp_settings
     * @throws Exception
     */
    public void updatePAMSettings(CPSettings cp_settings) throws Exception {
        logger.severe("Update PAM Settings API from application");
        if (!isPAMConfigured()) {
            throw new PAMAPIException("Password Manager is not configured.");
        }
        // Leaves the schedule as it is; reinitializePAM then reloads the client so later remote
        // calls use the updated settings.
        cp_db_handler.updateCPSettings(cp_settings);

        reinitializePAM();
    }

    /**
     * Retrieves existing PAM Settings in CP
     *
     * @throws Exception
     */
    public CPSettings getPAMSettings() throws Exception {
        if (!isPAMConfigured()) {
            throw new PAMAPIException("Password Manager is not configured.");
        }
        return cp_db_handler.getCPSettings(false);
    }

    /**
     * Used to get the existing schedule in CP
     *
     * @throws Exception
     */
    public CPSchedule getSchedule() throws Exception {
        if (!isPAMConfigured()) {
            throw new PAMAPIException("Password Manager is not configured.");
        }
        return cp_db_handler.getSchedule();
    }

    /**
     * Used to add / update the schedule in CP
     *
     * @throws Exception
     */
    public void updateSchedule(CPSchedule schedule) throws Exception {
        logger.severe("Update schedule API from application");
        if (!isPAMConfigured()) {
            throw new PAMAPIException("Password Manager is not configured.");
        }

        cp_db_handler.updateSchedule(schedule);
    }

    /**
     * Disables the schedule
     *
     * @throws Exception
     */
    public void disableSchedule() throws Exception {
        logger.severe("Disable schedule API from application");
        if (!isPAMConfigured()) {
            throw new PAMAPIException("Password Manager is not configured.");
        }
        // Writes a new CPSchedule that carries only enabled set to false, rather than the stored
        // schedule with its flag changed, so every other field takes the object's defaults.
        CPSchedule schedule = new CPSchedule();
        schedule.setEnabled(false);
        cp_db_handler.updateSchedule(schedule);
    }

    /**
     * Used to check whether the PAM is configured or not
     *
     * @return
     * @throws Exception
     */
    public boolean isPAMConfigured() throws Exception {
        // The gate used by most public methods. It depends only on the database, not on whether
        // the manager can be reached.
        return cp_db_handler.isCPConfigured();
    }

    /**
     * Returns whether the PAM is enabled or not
     *
     * @return
     * @throws Exception
     */
    public boolean isPAMEnabled() throws Exception {
        if (!isPAMConfigured()) {
            throw new PAMAPIException("Password Manager is not configured.");
        }

        return (cp_db_handler.isCPEnabled());
    }

    /**
     * Enables or disables PAM
     *
     * @param enable_provider
     * @throws Exception
     */
    public void updatePAMStatus(boolean enable_provider) throws Exception {

        logger.severe("Update PAM status API");
        if (!isPAMConfigured()) {
            throw new PAMAPIException("Password Manager is not configured.");
        }

        // Only toggles the enabled flag in the database; settings and schedule are kept.
        if (enable_provider) {
            cp_db_handler.enableCP();
        } else {
            cp_db_handler.disableCP();
        }
    }

    /**
     * Delete all PAM settings from CP
     *
     * @param deleteAppSettings: Boolean attribute to clear the App server info in PAM server as well
     * @throws Exception
     */
    public void deletePAMSettings(boolean deleteAppSettings) throws Exception {
        logger.severe("Delete PAM Settings API is called from Application");

        if (!isPAMConfigured()) {
            throw new PAMAPIException("Password Manager is not configured.");
        } else {
            // Local settings are removed and the schedule disabled before any remote call. A later
            // failure while deleting app settings in the manager therefore still leaves the local
            // settings deleted.
            cp_db_handler.deleteCPSettings();

            CPSchedule schedule = cp_db_handler.getSchedule();
            schedule.setEnabled(false);
            cp_db_handler.updateSchedule(schedule);
        }

        if (deleteAppSettings) {
            try {
                password_manager.deleteAppSettings();
            } catch (PAMAPIException e) {
                logger.severe(" Exception while deleting app settings in PAM : " + e.getMessage());
                // Only PAMAPIException is caught, and it is rethrown as a new PAMAPIException
                // carrying just the message; other exception types propagate unchanged.
                throw new PAMAPIException(e.getMessage());
            }
        }
    }
    /*###############################################################
     *
     *                 PASSWORD RETRIEVAL FROM LOCAL DATABASE
     *
     * ###############################################################
     */

    /**
     * Used to delete particular credential from the database
     *
     * @param moid
     * @param module
     * @throws Exception
     */
    public void deleteAppAccount(Long moid, String module) throws Exception {
        // This delete helper and the others that follow it skip the configured check and simply
        // delegate to the database handler.
        logger.severe("Deleting app account for moid : " + moid);
        cp_db_handler.deleteAppAccountMapping(moid, module);
    }

    public void deleteAppAccounts(List<Long> moids, String module) throws Exception {
        logger.severe("Deleting app accounts for moids : " + moids);
        cp_db_handler.deleteAppAccountsMapping(moids, module);
    }

    public void deleteAppResource(Long moid) throws Exception {
        logger.severe("Deleting app resource for moid : " + moid);
        cp_db_handler.deleteAppResource(moid);
    }

    public void deleteAccountMapping(Long moid, String module, String user_name) throws Exception {
        logger.severe("Deleting account mapping for moid : " + moid + " module : " + module);
        cp_db_handler.deleteAccountMapping(moid, module, user_name);
    }

    public void deleteAppResources(List<Long> moids) throws Exception {
        logger.severe("Deleting app resources for moids : " + moids);
        cp_db_handler.deleteAppResources(moids);
    }

    /**
     * Overload keyed by account id instead of moid; getPassword calls the same handler method when
     * a remote fetch fails.
     */
    public void deleteAppAccount(String accountID) throws Exception {
        logger.severe("Deleting app account for account : " + accountID);
        cp_db_handler.deletePAMAccount(accountID);
    }

    /**
     * *
     * <pre>
     * Algorithm:
     * 	Get password from database.
     * 	If not present in db, get password from PAM
     * 		If not present in PAM also, return null
     * </pre>
     *
     * @param moid
     * @param user_name
     * @throws Exception
     */
    public String getPassword(Long moid, String user_name, String module) throws Exception {
        logger.severe("Get Password API is called from Application for the resource :: " + moid);
        if (!isPAMConfigured()) {
            throw new PAMAPIException("Password Manager is not configured.");
        }
        logger.severe("############### pamAccount.getPassword ::: ");

        //Get from db
        PAMAccount pamAccount = cp_db_handler.getPAMAccount(moid, user_name);

        // A null account from the local lookup by moid and user name means the manager is not
        // contacted at all, and null is returned.
        if (pamAccount != null) {
            // get the password if not in DB
            if (pamAccount.getPassword() == null) {
                // Get password of the corresponding account
                String password = null;
                try {
                    // A remote fetch happens only when the stored password is null; a stored
                    // password is returned without asking the manager.
                    password = password_manager.getPassword(pamAccount);
                } catch (PAMAPIException e) {
                    logger.severe("############### pamAccount.getPassword ::: Exception while retrieving password : " + e.getMessage());
                    // A remote failure deletes the local account record and returns null, so later
                    // calls find no account and also return null without a remote call.
                    cp_db_handler.deletePAMAccount(pamAccount.getAccountId());
                    return null;
                }
                // A null remote password is not stored, and the method goes on to return null.
                if (password != null) {
                    pamAccount.setPassword(password);
                    cp_db_handler.updatePAMAccount(pamAccount);
                }
            }
            //Add to account module mapping
            PAMAccountMapping pam_acc_mapping_new = new PAMAccountMapping();
            // Runs on every lookup that finds the account, even when the password is null, to
            // record a mapping between the module and the account and resource.
            pam_acc_mapping_new.setAccount(pamAccount);
            pam_acc_mapping_new.setResource_id(pamAccount.getResourceId());
            pam_acc_mapping_new.setModule(module);
            cp_db_handler.addAccountModuleMapping(pam_acc_mapping_new);

            return pamAccount.getPassword();
        } else {
            logger.severe("############### return null ::: ");
            return null;
        }
    }

    /**
     * *
     * <pre>
     * Algorithm:
     *  Get password from database.
     *  If not present in db, get password from PAM
     *      If not present in PAM also, return null
     * </pre>
     *
     * @param dnsName
     * @param user_name
     * @throws Exception
     * @returns password
     */
    public String getPassword(String dnsName, String user_name) throws Exception {
        logger.severe("Get Password API is called from Application for the resource :: " + dnsName);
        if (!isPAMConfigured()) {
            throw new PAMAPIException("Password Manager is not configured.");
        }

        //Get account from db
        PAMResource pamResource = cp_db_handler.getPAMResource(dnsName);
        //if not found, try to fetch resource from remote.
        if (pamResource == null) {
            // When the database lacks the resource, it is fetched from the manager. A resource
            // fetched this way, and any password fetched for it, is returned without being saved.
            pamResource = password_manager.getResource(dnsName);
        }

        if (pamResource != null) {
            // get the password if not in DB
            List<PAMAccount> pamAccounts = pamResource.getPamAccounts();
            if (pamAccounts != null && pamAccounts.size() > 0) {
                for (PAMAccount pamAccount : pamAccounts) {
                    // User names match case-insensitively here, unlike updatePassword, and the
                    // first match wins. Any exception from the remote password fetch propagates to
                    // the caller.
                    if (pamAccount.getUserName().equalsIgnoreCase(user_name)) {
                        //retrieve password from PAM if not present.
                        String password = pamAccount.getPassword();
                        if (password == null) {
                            password = password_manager.getPassword(pamAccount);
                        }
                        return password;
                    }
                }
            }
        }
        return null;
    }

    /**
     * *
     * <pre>
     * Algorithm:
     *  Get username from database.
     * </pre>
     *
     * @param moid
     * @throws Exception
     */
    public List<String> getUserNames(Long moid) throws Exception {
        logger.severe("Get Usernames API is called from Application for the resource :: " + moid);
        if (!isPAMConfigured()) {
            throw new PAMAPIException("Password Manager is not configured.");
        }

        //Get from db
        return cp_db_handler.getUserNames(moid);
    }

    /**
     * *
     * <pre>
     * Algorithm:
     * 	Get username from database.
     * </pre>
     *
     * @param dnsName
     * @throws Exception
     */
    public List<String> getUserNames(String dnsName) throws Exception {
        logger.severe("Get Usernames API is called from Application for the resource :: " + dnsName);
        if (!isPAMConfigured()) {
            throw new PAMAPIException("Password Manager is not configured.");
        }
        // Always returns a list, which is empty when neither the database nor the manager knows
        // the DNS name.
        List<String> userNames = new ArrayList<>();

        //Get from db
        PAMResource pamResource = cp_db_handler.getPAMResource(dnsName);
        //If not found in db, try to fetch from PAM.
        if (pamResource == null) {
            pamResource = password_manager.getResource(dnsName);
        }

        //Extract the usernames

        if (pamResource != null) {
            List<PAMAccount> pamAccounts = pamResource.getPamAccounts();
            if (pamAccounts != null && pamAccounts.size() > 0) {
                for (PAMAccount pamAccount : pamAccounts) {
                    userNames.add(pamAccount.getUserName());
                }
            }
        }

        return userNames;
    }

    /*###############################################################
     *
     *                    PAM SYNC TASKS DATA
     *
     * ###############################################################
     */

    /**
     * Returns all sync tasks
     *
     * @throws Exception
     */
    public List<PAMSyncTaskInfo> getSyncTasks() throws Exception {
        if (!isPAMConfigured()) {
            throw new PAMAPIException("Password Manager is not configured.");
        }

        return cp_db_handler.getAllSyncTasks();
    }

    public List<PAMSyncAccount> getSyncAccounts(Long taskId) throws Exception {
        if (!isPAMConfigured()) {
            throw new PAMAPIException("Password Manager is not configured.");
        }

        return cp_db_handler.getSyncAccounts(taskId);
    }

    /*###############################################################
     *
     *                    MISCELLANEOUS
     *
     * ###############################################################
     */

    /**
     * Get the Resources and Accounts that are shared to this app.
     *
     * @throws Exception
     */
    public List<PAMResource> getSharedResources() throws Exception {
        if (!isPAMConfigured()) {
            throw new PAMAPIException("Password Manager is not configured.");
        }
        return cp_db_handler.getSharedResources();
    }

    public List<PAMAccountMapping> getSharedAccounts(Long resourceId) throws Exception {
        if (!isPAMConfigured()) {
            throw new PAMAPIException("Password Manager is not configured.");
        }

        return cp_db_handler.getSharedAccounts(resourceId);
    }

    public List<PAMAccountMapping> getSharedAccountsForMO(Long moid) throws Exception {
        if (!isPAMConfigured()) {
            throw new PAMAPIException("Password Manager is not configured.");
        }

        // The moid is translated to the stored resource id first; an unknown moid yields an empty
        // list rather than null.
        PAMResource pamResource = cp_db_handler.getPAMResource(moid);
        if (pamResource != null) {
            return cp_db_handler.getSharedAccounts(pamResource.getId());
        }

        return new ArrayList<>();

    }

    /**
     * Checks whether the credential of the resource is used by the module
     *
     * @param moid
     * @param module
     * @param userName
     * @return
     * @throws Exception
     */
    public boolean isCredentialUsed(Long moid, String module, String userName) throws Exception {
        if (!isPAMConfigured()) {
            throw new PAMAPIException("Password Manager is not configured.");
        }
        // The moid is mapped to the stored resource id; an unknown moid returns false without
        // querying usage.
        PAMResource pamResource = cp_db_handler.getPAMResource(moid);
        if (pamResource != null) {
            return cp_db_handler.isCredentialUsed(pamResource.getId(), module, userName);
        }
        return false;
    }

    /**
     * Used to notify the application when the particular password is changed
     *
     * @param notification_details
     */
    public void notifyPasswordChange(HashMap notification_details) {
        // Runs on the shared pool. Failures inside the notifier are printed there and never reach
        // this caller.
        PasswordChangeNotifier executor = new PasswordChangeNotifier(notification_details);
        cp_gen_scheduler.execute(executor);
    }

    /**
     * Updates the sync tasks that were interrupted
     *
     * @throws Exception
     */
    public void updateInterrupedTasks() throws Exception {
        cp_db_handler.updateInterruptedTasks();
    }


    /*
     *  Fetches the proxy settings
     */
    public ProxyProperties getProxyProps() throws Exception {
        return CPLookupUtil.getInstance().getPAMHelper().getProxySettings();
    }


    /*
     *  Fetches the safe names from CyberArk.
     */
    public List<String> fetchSafeNames(HashMap connectionParams) throws Exception {
        List<String> safeNames = new ArrayList<String>();

        // The logon call sits before the try block, so a logon failure propagates unchanged and no
        // logoff is attempted.
        String session_token = logon(connectionParams);

        try {
            String server_name = (String) connectionParams.get("serverName");
            Integer server_port = (Integer) connectionParams.get("serverPort");
            // A port of zero or below leaves the port out, giving just scheme and host; port 8443
            // makes the URL end in :8443. Logon and logoff build the same base URL.
            String url = "https://" + server_name + ":" + server_port;
            if (server_port != null && server_port <= 0) {
                url = "https://" + server_name;
            }

            PAMHelper pam_helper = CPLookupUtil.getInstance().getPAMHelper();
            // The server certificate is trusted before the HTTPS request is made.
            pam_helper.trustCertificate(url);

            // Asks for at most 1000 entries without extended details; no further pages are
            // requested.
            url = url + "/PasswordVault/api/safes?limit=1000&extendedDetails=False";
            HashMap<String, String> auth_header = new HashMap<>();
            auth_header.put("Authorization", session_token);
            JSONObject response_json = HTTPConnector.getInstance().get(url, auth_header);

            if (response_json != null) {
                JSONObject account_json;
                JSONArray response_array = null;
                // The connector may return the body under response_string or under value. Both are
                // parsed as a JSON array of objects and handled the same way.
                if (response_json.has("response_string") == true) {
                    String response_string = response_json.getString("response_string");
                    response_array = new JSONArray(response_string);
                    for (int index = 0; index < response_array.length(); index++) {
                        account_json = response_array.getJSONObject(index);
                        // Entries without safeName are skipped and repeated names are dropped,
                        // keeping first-seen order; names A, B, A give [A, B].
                        if (account_json.has("safeName") && safeNames.contains(account_json.getString("safeName")) == false) {
                            safeNames.add(account_json.getString("safeName"));
                        }
                    }

                } else if (response_json.has("value") == true) {
                    String response_string = response_json.getString("value");
                    response_array = new JSONArray(response_string);
                    for (int index = 0; index < response_array.length(); index++) {
                        account_json = response_array.getJSONObject(index);
                        if (account_json.has("safeName") && safeNames.contains(account_json.getString("safeName")) == false) {
                            safeNames.add(account_json.getString("safeName"));
                        }

                    }

                }
            }

        } catch (Exception e) {
            // Any failure during the request or parsing is logged and rethrown as PAMAPIException
            // carrying only the message.
            logger.log(Level.SEVERE, "Exception while fetching safeNames", e);
            throw new PAMAPIException(e.getMessage());
        } finally {
            // Logoff runs whether or not parsing succeeded. If logoff itself throws, its exception
            // replaces any exception from the try block.
            logoff(session_token, connectionParams);
        }

        return safeNames;

    }


    /*
     *  Tests the PMP/PAM360/CYBERARK connection
     */
    public PAMTestConnectionResult testConnection(String serviceName, HashMap connectionParams) throws Exception {
        // Matching is case-sensitive. The first two labels share the token-based test, and any
        // other name returns null rather than throwing; a null serviceName makes the switch throw
        // NullPointerException.
        switch (serviceName) {
            case "PMP":
            case "PAM360":
                return testPMPPAM360Connection(connectionParams);
            case "CYBERARK":
                return testCyberArkConnection(connectionParams);
            default:
                return null;
        }
    }

    /**
     * A logon that returns without an exception counts as connected. The finally block still calls
     * logoff when logon failed and session_token is null, and any logoff exception is ignored, so
     * this method never throws.
     */
    private PAMTestConnectionResult testCyberArkConnection(HashMap connectionParams) {
        String session_token = null;
        try {
            session_token = logon(connectionParams);
            return new PAMTestConnectionResult(true);

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while testing CyberArk connection due to, ", e);
        } finally {
            try {
                logoff(session_token, connectionParams);
            } catch (Exception e) {
                //Ignore exception
            }
        }
        return new PAMTestConnectionResult(false);
    }


    private String logon(HashMap connectionParams) throws Exception {
        // Stored settings are read so that a saved password can replace the placeholder below.
        CPSettings cp_settings = cp_db_handler.getCPSettings(true);
        String server_name = (String) connectionParams.get("serverName");
        Integer server_port = (Integer) connectionParams.get("serverPort");
        String url = "https://" + server_name + ":" + server_port;
        if (server_port != null && server_port <= 0) {
            url = "https://" + server_name;
        }

        // Checked before the endpoint path is appended, so only the host and port are compared
        // with the configured client URL.
        boolean configuredServer = isConfiguredServer(url);

        PAMHelper pam_helper = CPLookupUtil.getInstance().getPAMHelper();
        pam_helper.trustCertificate(url);

        url = url + "/PasswordVault/API/auth/Cyberark/Logon/";

        JSONObject body_params = new JSONObject();
        body_params.put("username", connectionParams.get("username"));
        String password = (String) connectionParams.get("password");


        // When the caller sends the placeholder not_to_display and the target is the configured
        // server, the saved password from the settings' additional details is sent instead.
        // Otherwise the caller's value is sent as given, including null.
        if (password != null && password.equalsIgnoreCase("not_to_display") && cp_settings != null && configuredServer) {
            password = (String)(cp_settings.getAdditionalDetails().get("password"));
            body_params.put("password", password);
        } else {
            body_params.put("password", password);
        }


        // A null response is treated as a failed login. Otherwise the session token is read from
        // response_string, and getString throws if that key is absent.
        JSONObject json_object = HTTPConnector.getInstance().post(url, null, body_params);
        if (json_object == null) {
            throw new PAMAPIException("Unable to login to cyberark server.");
        }
        return json_object.getString("response_string");
    }

    /*
     *  Returns true if the given url points to the host and port of the configured password manager
     */
    private boolean isConfiguredServer(String url) {
        // Any failure while reading or parsing either URL is treated as a different server, so the
        // placeholder is never replaced in that case.
        try {
            Object configuredUrl = password_manager != null ? password_manager.getURL() : null;
            if (configuredUrl == null) {
                return false;
            }
            URI target = new URI(url);
            URI configured = new URI(String.valueOf(configuredUrl).trim());
            if (target.getHost() == null || configured.getHost() == null) {
                return false;
            }
            // Hosts are compared case-insensitively and ports through portOf. An https URL with
            // host "host" and no port therefore matches the same host with port 443 but not with
            // port 8443.
            return target.getHost().equalsIgnoreCase(configured.getHost()) && portOf(target) == portOf(configured);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Supplies the scheme's default when the URI has no explicit port (reported as -1): 80 for
     * http, and 443 for anything else, including a missing scheme.
     */
    private int portOf(URI uri) {
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        return "http".equalsIgnoreCase(uri.getScheme()) ? 80 : 443;
    }


    /**
     * Builds the same base URL as logon but does not trust the certificate again; the result of
     * the post is discarded.
     */
    private void logoff(String session_token, HashMap connectionParams) throws PAMAPIException {
        String server_name = (String) connectionParams.get("serverName");
        Integer server_port = (Integer) connectionParams.get("serverPort");
        String url = "https://" + server_name + ":" + server_port;
        if (server_port != null && server_port <= 0) {
            url = "https://" + server_name;
        }
        url = url + "/PasswordVault/API/Auth/Logoff";
        HashMap<String, String> auth_header = new HashMap<>();
        auth_header.put("Authorization", session_token);
        HTTPConnector.getInstance().post(url, auth_header);
    }


    private PAMTestConnectionResult testPMPPAM360Connection(HashMap connectionParams) throws Exception {
        CPSettings cp_settings = cp_db_handler.getCPSettings(true);
        String server_name = (String) connectionParams.get("serverName");
        Integer server_port = (Integer) connectionParams.get("serverPort");
        String url = "https://" + server_name + ":" + server_port;
        if (server_port != null && server_port <= 0) {
            url = "https://" + server_name;
        }

        boolean configuredServer = isConfiguredServer(url);

        PAMHelper pam_helper = CPLookupUtil.getInstance().getPAMHelper();
        pam_helper.trustCertificate(url);

        // Calls the account-list endpoint with a test flag in the body, shaped as INPUT_DATA
        // containing operation, which contains Details, which holds TESTCONNECTION set to true.
        url = url + "/restapi/json/v1/integrations/getAccountList";

        JSONObject inputJobj = new JSONObject();
        JSONObject detailsJobj = new JSONObject();
        JSONObject reasonObject = new JSONObject();
        reasonObject.put("TESTCONNECTION", true);

        detailsJobj.put("Details", reasonObject);
        inputJobj.put("operation", detailsJobj);

        JSONObject bodyParams = new JSONObject();
        bodyParams.put("INPUT_DATA", inputJobj);

        JSONObject returnObj;
        JSONObject	json_object;
        JSONObject result_object;

        HashMap<String, String> auth_header = new HashMap<>();
        String authToken = (String) connectionParams.get("auth_token");
        // Same placeholder rule as logon, applied to the APP_AUTHTOKEN header; here the substitute
        // is the saved auth_token.
        if (authToken != null && authToken.equalsIgnoreCase("not_to_display") && cp_settings != null && configuredServer) {
            auth_header.put("APP_AUTHTOKEN", (String) (cp_settings.getAdditionalDetails().get("auth_token")));
        } else {
            auth_header.put("APP_AUTHTOKEN", authToken);
        }

        try{
            // Success requires operation.result.status to equal Success, ignoring case, and the
            // message is returned in both outcomes. getJSONObject and getString throw on missing
            // keys, and the catch turns that into a plain failure result.
            returnObj = HTTPConnector.getInstance().post(url, auth_header, bodyParams);
            if(returnObj != null){
                json_object = returnObj.getJSONObject("operation");
                if(json_object != null){
                    result_object = (JSONObject) json_object.get("result");
                    if(result_object != null){
                        String status     = result_object.getString("status");
                        String message    = result_object.getString("message");

                        if("Success".equalsIgnoreCase(status)) {
                            return new PAMTestConnectionResult(true, message);
                        } else {
                            return new PAMTestConnectionResult(false, message);
                        }
                    }
                }
            }
        } catch(Exception ex){
            logger.log(Level.SEVERE, "Exception while testing PMP connection due to, ", ex);
        }
        // Reached after a null response or any exception; the failure result carries no message.
        return new PAMTestConnectionResult(false);
    }





    /**
     * Inner class, so it reads the enclosing instance's client and database handler at the moment
     * run executes, which picks up a client replaced by reinitializePAM.
     */
    class PasswordChangeNotifier implements Runnable {
        private HashMap notification_details = null;

        PasswordChangeNotifier(HashMap notification_details) {
            this.notification_details = notification_details;
        }

        @Override
        public void run() {
            HashMap pamAccount;
            try {
                // The manager turns the raw notification into a map that is read for account_id
                // and password.
                pamAccount = password_manager.getPasswordChanges(notification_details);
                //get account by account id
                PAMAccount pam_account_db = cp_db_handler.getPAMAccount((String) pamAccount.get("account_id"));
                // Notifications for accounts not stored locally are ignored after the remote call.
                if (pam_account_db != null) {
                    pam_account_db.setPassword((String) pamAccount.get("password"));
                    cp_db_handler.updatePAMAccount(pam_account_db);
                    //get module details
                    List<String> account_modules = cp_db_handler.getAccountModules(pam_account_db.getAccountId());
                    //notify each module
                    Long moid = cp_db_handler.getMOID(pam_account_db.getResourceId());
                    Credential credential = new Credential(moid, pam_account_db.getUserName(), (String) pamAccount.get("password"));
                    // Each module mapped to the account receives its own UPDATE notification
                    // carrying the same credential: moid, user name and new password. With no
                    // mappings, only the database is updated.
                    for (String module : account_modules) {
                        CPNotifier.getInstance().pushNotification(new CPNotification(CPNotification.CPNotificationType.UPDATE, module, credential));
                    }
                }
            } catch (Exception ex) {
                // Any failure, including a null map from the manager, ends the run with a printed
                // stack trace; database updates already made are kept.
                ex.printStackTrace();
            }

        }

    }

}
