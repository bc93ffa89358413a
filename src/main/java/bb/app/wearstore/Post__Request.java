package bb.app.wearstore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a JSON body to the server and returns the reply's body as text.
 */
public class Post__Request {

    // args[0] is the address, args[1] the JSON text to send. A failed connection or a non-2xx
    // reply throws IOException.
    public static String main(String[] args) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(args[0]).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            OutputStream out = connection.getOutputStream();
            out.write(args[1].getBytes("UTF-8"));
            out.close();

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();

            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
