// Stand-in for org.sdf.danielsz.OAuth2Client of the danielsz OAuth2 client library: the password
// grant, POSTed to site + "/connect/token". Like the app's own requests it goes to the origin in
// the system property wallet.server when that is set.
package org.sdf.danielsz;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class OAuth2Client {

    private final String username;
    private final String password;
    private final String clientId;
    private final String clientSecret;
    private final String site;

    public OAuth2Client(String username, String password, String clientId, String clientSecret, String site) {
        this.username = username;
        this.password = password;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.site = site;
    }

    /** The token the server grants, or null when it refuses or cannot be reached. */
    public Token getAccessToken() {
        HttpURLConnection conn = null;
        try {
            String url = site + "/connect/token";
            // The library itself has no such redirect. With wallet.server set, only the path and
            // query of site's URL survive: a site whose path is /x posts to the wallet.server
            // origin followed by /x/connect/token.
            String server = System.getProperty("wallet.server");
            if (server != null && !server.isEmpty()) {
                url = server + new URL(url).getFile();
            }
            byte[] body = ("grant_type=password"
                    + "&username=" + URLEncoder.encode(username, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8")
                    + "&client_id=" + URLEncoder.encode(clientId, "UTF-8")
                    + "&client_secret=" + URLEncoder.encode(clientSecret, "UTF-8"))
                    .getBytes(StandardCharsets.UTF_8);
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            JSONObject json;
            try (InputStream in = conn.getInputStream()) {
                json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            return new Token(json.getLongValue("expires_in"), json.getString("token_type"),
                    json.getString("refresh_token"), json.getString("access_token"));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
