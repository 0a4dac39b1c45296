package ch.soil2.followappforandroid;

import android.preference.PreferenceManager;
import android.text.TextUtils;

import org.apache.http.NameValuePair;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Posts form-encoded UTF-8 parameters, or gets a URL, and returns the reply body.
 */
public class CustomHttpClient {

    /**
     * With the "ServerUrl" preference set, its base takes the place of the named scheme and host;
     * the path and query stay.
     */
    public static String resolveUrl(String url) {
        String base = PreferenceManager.getDefaultSharedPreferences(GlobalClass.getAppContext()).getString("ServerUrl", "");
        if (TextUtils.isEmpty(base)) {
            return url;
        }
        int pathStart = url.indexOf('/', url.indexOf("://") + 3);
        return base.replaceAll("/+$", "") + (pathStart < 0 ? "" : url.substring(pathStart));
    }

    public static String executeHttpPost(String url, ArrayList<NameValuePair> postParameters) throws Exception {
        StringBuilder body = new StringBuilder();
        for (NameValuePair pair : postParameters) {
            if (body.length() > 0) {
                body.append('&');
            }
            // A null value is sent as the text "null".
            body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=').append(URLEncoder.encode("" + pair.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(resolveUrl(url)).openConnection();
        try {
            connection.setConnectTimeout(Constants.HTTP_TIMEOUT);
            connection.setReadTimeout(Constants.HTTP_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            // The body must be written and closed before the reply is read.
            out.close();
            return readReply(connection);
        } finally {
            // The connection is released on success and on failure alike.
            connection.disconnect();
        }
    }

    public static String executeHttpGet(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(resolveUrl(url)).openConnection();
        try {
            connection.setConnectTimeout(Constants.HTTP_TIMEOUT);
            connection.setReadTimeout(Constants.HTTP_TIMEOUT);
            return readReply(connection);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The reply is read as UTF-8 whatever charset the server names.
     */
    private static String readReply(HttpURLConnection connection) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        StringBuilder reply = new StringBuilder();
        String line;
        while ((line = in.readLine()) != null) {
            reply.append(line).append('\n');
        }
        in.close();
        // readLine drops the line ends; they come back as '\n' and the last one is trimmed off. An
        // empty body gives "".
        return reply.toString().trim();
    }
}
