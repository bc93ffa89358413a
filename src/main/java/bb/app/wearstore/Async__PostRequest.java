/*
 * Runs a request off the main thread. execute takes a URL and a body, and doInBackground passes
 * both to Post__Request.main. The reply, or "none" after an IOException, is delivered to the
 * callback on the UI thread.
 */
package bb.app.wearstore;

import android.os.AsyncTask;

import java.io.IOException;

public class Async__PostRequest extends AsyncTask < String, String, String > {
    private Task__Completed callback;
    private String ret = "none";

    public Async__PostRequest(Task__Completed callback) {
        this.callback = callback;
    }

    protected String doInBackground(String... opt) {
        try {
            // Only the first two execute arguments are used; fewer than two throws
            // ArrayIndexOutOfBoundsException.
            String[] args = {
                    opt[0],
                    opt[1]
            };

            ret = Post__Request.main(args);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }

    @Override
    protected void onPostExecute(String result) {
        callback.onTaskComplete(result);
    }
}
