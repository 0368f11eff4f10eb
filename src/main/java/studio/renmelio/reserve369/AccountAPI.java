/*
 * Sends one request to the account service and returns its JSON reply, after checking every input
 * against fixed rules. The action must be one of five names and also becomes the last path segment
 * of the HTTPS endpoint. An empty body means a GET and a non-empty body means a POST. Any broken
 * rule, redirect, non-JSON reply or oversized reply ends in an IOException with no message.
 */
package studio.renmelio.reserve369;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AccountAPI {
    static JSONObject request(String action, String body, String token) throws Exception {
        // The token is either empty, which sends no Authorization header, or exactly 43 letters,
        // digits, underscores and hyphens; the body is capped at 4096 characters.
        if (!Arrays.asList("auth", "license", "logout", "state", "catalog").contains(action) || body == null
                || body.length() > 4096 || token == null
                || (!token.isEmpty() && !token.matches("[A-Za-z0-9_-]{43}"))) throw new IOException();
        boolean empty = body.isEmpty();
        if (!empty) {
            // Only the keys each endpoint expects may be sent in the body
            JSONObject json = new JSONObject(body);
            Set<String> allowed = new HashSet<>();
            if ("auth".equals(action)) allowed.addAll(Arrays.asList("action", "email", "lang", "challenge", "code"));
            else if ("license".equals(action)) allowed.add("device");
            else if (!"logout".equals(action)) throw new IOException();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) if (!allowed.contains(keys.next())) throw new IOException();
        } else if (!Arrays.asList("catalog", "state").contains(action)) throw new IOException();
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://account.example/api/products/reserve369/" + action).openConnection();
        try {
            // Redirects are not followed, so a 3xx reply is caught by the status check below and
            // the request never moves to another host.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(12000);
            connection.setRequestMethod(empty ? "GET" : "POST");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json");
            if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (!empty) {
                connection.setDoOutput(true);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            String contentType = connection.getContentType();
            if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("application/json")
                    || status >= 300 && status < 400) throw new IOException();
            // Replies with status 400 and above are still read, from the error stream, and
            // returned as JSON, so callers get the server's error object without the status code.
            try (InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                 ByteArrayOutputStream data = new ByteArrayOutputStream()) {
                if (input == null) throw new IOException();
                byte[] bytes = new byte[4096];
                for (int read; (read = input.read(bytes)) != -1; ) {
                    // Reading stops with an exception once the total would pass 250000 bytes,
                    // checked before each chunk of up to 4096 bytes is stored.
                    if (data.size() + read > 250000) throw new IOException();
                    data.write(bytes, 0, read);
                }
                return new JSONObject(new String(data.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }
}
