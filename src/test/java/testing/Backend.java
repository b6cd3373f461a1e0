/*
 * Starts the node server at stubs/backend/server.js once per JVM and learns its base URL from the
 * first line it prints. It then reads back the requests the server has logged, filtered by path.
 */
package testing;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/** The backend stand-in (stubs/backend/server.js) on a free localhost port, one per test JVM. */
public final class Backend {
    /**
     * Null until url() has started the server; it is read and written only inside the synchronized
     * url().
     */
    private static String base;

    private Backend() {
    }

    /** Starts the server once and answers its base URL, e.g. http://127.0.0.1:41789. */
    public static synchronized String url() throws Exception {
        if (base == null) {
            // Port 0 lets the system pick a free port, and the server prints the one it got.
            Process p = new ProcessBuilder("node", new File("stubs/backend/server.js").getAbsolutePath(), "0")
                    .redirectErrorStream(true).start();
            // The hook kills the node process when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
            String line = out.readLine();
            // Only the first output line is read. If node exits before printing, readLine returns
            // null and startup fails here.
            if (line == null || !line.startsWith("backend listening on ")) {
                throw new IllegalStateException("backend did not start: " + line);
            }
            base = line.substring("backend listening on ".length());
        }
        return base;
    }

    /** The requests the server has received on a path, oldest first. */
    public static List<JSONObject> received(String path) throws Exception {
        // /_received answers every logged request as a JSON array, which is filtered here by exact
        // path, e.g. "/config".
        HttpURLConnection c = (HttpURLConnection) new URL(url() + "/_received").openConnection();
        String text;
        try (java.io.InputStream in = c.getInputStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JSONArray all = new JSONArray(text);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("path").equals(path)) {
                list.add(all.getJSONObject(i));
            }
        }
        return list;
    }
}
