/*
 * Stand-in for the password manager servers that the library talks to, which can't be had here: the integration
 * REST API of the "PMP"/"PAM360" server and the logon, safes and logoff calls of the "CYBERARK" server.
 * HTTPS on localhost with the certificate in stubs/pam.p12; the token, users, safes, resources, accounts and
 * passwords come from a JSON data file (stubs/pam-data.json), and changes are kept in memory only. With
 * "safes_in_value" set in the data, the safes come wrapped as {"value": "<array>"}.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves every path through one synchronized handler, so requests run one at a time over the
 * shared data and session set. A Logon whose user and password match the data adds a random
 * session id, the safes call answers only for a known id in the Authorization header, and Logoff
 * removes it. Integration calls check the app token first, then whether the account exists, then
 * whether the app is configured, before the operation runs. Their failures still come back as HTTP
 * 200, with the result status set to Failed. The request's HTTP method is never checked.
 */
public class PamServer {

    private static final String INTEGRATIONS = "/restapi/json/v1/integrations/";

    private final HttpsServer server;

    /** The data file's content, with the changes made since the start */
    public final JSONObject data;

    private final Set<String> sessions = new HashSet<>();

    private PamServer(HttpsServer server, JSONObject data) {
        this.server = server;
        this.data = data;
    }

    /**
     * Starts the stand-in on localhost at the port (0 for a free one) with the data file
     */
    public static PamServer start(int port, String dataFile) throws Exception {
        KeyStore key_store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/pam.p12")) {
            key_store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory key_managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        key_managers.init(key_store, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(key_managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        PamServer pam_server = new PamServer(server, new JSONObject(Files.readString(Path.of(dataFile))));
        server.createContext("/", pam_server::handle);
        server.start();
        return pam_server;
    }

    public static void main(String[] args) throws Exception {
        PamServer pam_server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Stand-in password manager serving on https://localhost:" + pam_server.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String session_token = exchange.getRequestHeaders().getFirst("Authorization");
        int status = 200;
        String answer = "";
        if (path.startsWith(INTEGRATIONS)) {
            JSONObject details = new JSONObject(body).getJSONObject("INPUT_DATA").getJSONObject("operation").getJSONObject("Details");
            answer = integration(path.substring(INTEGRATIONS.length()), exchange.getRequestHeaders().getFirst("APP_AUTHTOKEN"), details).toString();
        } else if (path.equals("/PasswordVault/API/auth/Cyberark/Logon/")) {
            JSONObject credentials = new JSONObject(body);
            String password = data.getJSONObject("cyberark_users").optString(credentials.optString("username"), null);
            if (password != null && password.equals(credentials.optString("password"))) {
                answer = UUID.randomUUID().toString();
                sessions.add(answer);
            } else {
                status = 401;
            }
        } else if (path.equals("/PasswordVault/api/safes")) {
            if (sessions.contains(session_token)) {
                JSONArray safes = new JSONArray();
                for (Object safe_name : data.getJSONArray("safes")) {
                    safes.put(new JSONObject().put("safeName", safe_name));
                }
                answer = data.optBoolean("safes_in_value") ? new JSONObject().put("value", safes.toString()).toString() : safes.toString();
            } else {
                status = 401;
            }
        } else if (path.equals("/PasswordVault/API/Auth/Logoff")) {
            sessions.remove(session_token);
        } else {
            status = 404;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JSONObject integration(String operation, String auth_token, JSONObject details) {
        JSONObject passwords = data.getJSONObject("passwords");
        String account_id = details.optString("ACCOUNTID");
        Object answer_details = null;
        String failure = null;
        if (!data.getString("auth_token").equals(auth_token)) {
            failure = "Invalid APP_AUTHTOKEN.";
        } else if ((operation.equals("getPassword") || operation.equals("updatePassword")) && !passwords.has(account_id)) {
            failure = "Account " + account_id + " is not shared to the app.";
        } else if ((operation.equals("updateAppToken") || operation.equals("deleteApp")) && !data.has("app")) {
            failure = "The app is not configured.";
        } else if (operation.equals("getAccountList")) {
            answer_details = details.optBoolean("TESTCONNECTION") ? null : data.getJSONArray("resources");
        } else if (operation.equals("getPassword")) {
            answer_details = new JSONObject().put("PASSWORD", passwords.getString(account_id));
        } else if (operation.equals("updatePassword")) {
            passwords.put(account_id, details.getString("NEWPASSWORD"));
        } else if (operation.equals("configureApp")) {
            data.put("app", details);
        } else if (operation.equals("updateAppToken")) {
            data.getJSONObject("app").put("APP_TOKEN", details.getString("APP_TOKEN"));
        } else if (operation.equals("deleteApp")) {
            data.remove("app");
        } else {
            failure = "Unknown operation " + operation + ".";
        }
        JSONObject result = new JSONObject().put("status", failure == null ? "Success" : "Failed").put("message", failure == null ? operation + " succeeded." : failure);
        return new JSONObject().put("operation", new JSONObject().put("result", result).put("Details", answer_details));
    }
}
