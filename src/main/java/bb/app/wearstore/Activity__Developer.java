/*
 * Shows a paged grid of one developer's apps, identified by the "did" intent extra, fetched
 * through Utils__Common.getServerData with key "get_developer". The first page is requested in
 * onCreate; onScroll asks for the next one when the last grid item becomes visible, unless a
 * request is pending or the list is complete. onTaskComplete parses each JSON reply, sets the
 * header caption, appends the page's apps to the adapter's list and resets the paging flags. A
 * tapped app opens in Activity__Single for a result, and the like count it returns replaces the
 * one in the tapped cell.
 */
package bb.app.wearstore;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity__Developer extends AppCompatActivity implements Task__Completed, AbsListView.OnScrollListener {

    private Activity activity;
    private FragmentManager fm;
    private SharedPreferences prefs;
    private String pn;
    private Resources res;
    private AlphaAnimation fade_in;
    private Adapter__ListItem adapter__list_item;
    private GridViewWithHeaderAndFooter apps_list;
    private DisplayImageOptions options;

    private FrameLayout preview;
    private TextView text, caption, total_apps;
    private View gh;

    private ProgressBar panel_progress;
    private RelativeLayout more_progress;
    private Button follow, back;
    private TextView last_update, record_followers, caption_nav;
    private RelativeLayout rl;

    private View last_clicked;
    private int record_position = -1;

    private String token, did, price;
    private Set<String> current_user_followed;

    /**
     * Filled page by page and never cleared here; the adapter and the click listener both index
     * into it by grid position.
     */
    private ArrayList<ListItem__HashMap> apps = new ArrayList<ListItem__HashMap>();

    /**
     * loading blocks repeat requests while a scroll-triggered page is pending, apps_page counts
     * pages requested, and finish stops paging after an empty reply.
     */
    private Boolean loading = false;
    private Integer apps_page = 1;
    private Boolean finish = false;

    /**
     * Static and kept separately from Activity__Category's map; each reply with apps stores a
     * fresh array under "get_developer", replacing the previous one.
     */
    public static HashMap<String, RoundedBitmapDrawable[]> loaded_bitmaps = new HashMap<String, RoundedBitmapDrawable[]>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;
        res = activity.getResources();
        pn = activity.getPackageName();
        fm = getSupportFragmentManager();

        Intent i = getIntent();
        did = i.getStringExtra("did");
        if(i.hasExtra("record_position")) record_position = i.getIntExtra("record_position", -1);

        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        token = prefs.getString("token", "");
        current_user_followed = prefs.getStringSet("current_user_followed", new HashSet<String>());
        // A 500 ms fade from alpha 0 to 1 that holds its end state.
        fade_in = new AlphaAnimation(0.0f, 1.0f);
        fade_in.setDuration(500);
        fade_in.setFillAfter(true);

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(activity).build();
        ImageLoader.getInstance().init(config);

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.empty)
                .showImageForEmptyUri(R.drawable.empty)
                .showImageOnFail(R.drawable.empty)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // Reuses the category screen's layout, so the same ids and the "caption" tag are found
        // below.
        setContentView(R.layout.activity__category);

        rl = (RelativeLayout) findViewById(R.id.rl);

        apps_list = (GridViewWithHeaderAndFooter) findViewById(R.id.apps_list);

        panel_progress = (ProgressBar) findViewById(R.id.panel_progress);
        more_progress = (RelativeLayout) findViewById(R.id.more_progress);

        // Given the same "get_category" tag as Activity__Category, along with the apps list it
        // will display.
        adapter__list_item = new Adapter__ListItem(activity, apps, R.layout.listitem__cell_middle, "get_category");
        apps_list.setAdapter(adapter__list_item);
        // Converts 60 dp to pixels so the grid content starts below that gap on any screen
        // density.
        apps_list.setPadding(0, Utils__Common.dpToPx(60, activity), 0, 0);
        apps_list.setOnScrollListener(this);

        rl.setAlpha(1);
        caption_nav = (TextView) rl.findViewWithTag("caption");

        back = (Button) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { finish(); }});

        // loading starts false, so page 1 is always fetched; since loading is not set, a failed
        // first page is not rolled back or retried by the check in onTaskComplete.
        if(!loading) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("key", "get_developer");
            params.put("did", did);
            params.put("page", apps_page + "");
            Utils__Common.getServerData(activity, params);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) { }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Example: the first visible item is 12 and 8 are visible, so lastItem is 20; if
        // totalItemCount is 20, the page after apps_page is fetched.
        int lastItem = firstVisibleItem + visibleItemCount;
        if(lastItem == totalItemCount) {
            if(totalItemCount > 0) {
                if(!loading && !finish){
                    more_progress.setVisibility(View.VISIBLE);
                    // Incremented before the request; the rollback in onTaskComplete lowers it
                    // again if that page fails.
                    ++apps_page;
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("key", "get_developer");
                    params.put("did", did);
                    params.put("page", apps_page + "");
                    Utils__Common.getServerData(activity, params);
                    loading = true;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Matches the request code used when an app cell is opened.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // Both extras must be present. The updated cell is last_clicked, not the returned
                // position. A screen recreated since the tap has none.
                if (intent.hasExtra("record_likes") && intent.hasExtra("record_position")) {
                    if (last_clicked != null && last_clicked.findViewWithTag("record_likes") != null) ((TextView) last_clicked.findViewWithTag("record_likes")).setText(intent.getStringExtra("record_likes"));
                }
            }
        }
    }

    @Override
    public void onTaskComplete(String result){
        try {
            JSONObject jo = new JSONObject(result);
            // getBoolean and getString throw when a field is missing, sending control to the
            // catch.
            Boolean error = jo.getBoolean("error");

            String message = jo.getString("message");
            String key = jo.getString("key");

            // Toasted for success and error replies alike, whenever the server sends a non-empty
            // message.
            if(!message.equals("")) Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();

            if(!error) {
                if(key.equals("get_developer")) {
                    String v;

                    // The server sends "[]" for an empty section; skipping it keeps getJSONObject
                    // from throwing on an array.
                    if(jo.has("developer") && !jo.get("developer").toString().equals("[]")){
                        JSONObject j_developer = jo.getJSONObject("developer");
                        caption_nav.setText(Html.fromHtml(j_developer.getString("caption")));
                    }

                    if(jo.has("apps") && !jo.get("apps").toString().equals("[]")){
                        JSONObject j_apps = jo.getJSONObject("apps");

                        // One slot per app in this page only.
                        RoundedBitmapDrawable[] bitmaps_array = new RoundedBitmapDrawable[j_apps.length()];
                        loaded_bitmaps.put(key, bitmaps_array);

                        // apps are keyed by their 1-based position
                        for (int i = 1; i <= j_apps.length(); i++) {
                            // Apps are read in order by the keys "1" to "length"; a gap throws and
                            // stops the handler.
                            JSONObject jr = j_apps.getJSONObject(String.valueOf(i));
                            HashMap<String, String> fs = new HashMap<String, String>();

                            Iterator<String> iter = jr.keys();
                            while (iter.hasNext()) {
                                String k = iter.next();
                                // A single unreadable field is dropped without losing the rest of
                                // the app's fields.
                                try { v = String.valueOf(jr.get(k)); fs.put(k, v); } catch (JSONException e) { e.printStackTrace(); }
                            }
                            apps.add(new ListItem__HashMap(fs));
                        }

                        // Replaced on each page; because it reads apps at click time, a position
                        // stays valid as pages accumulate.
                        apps_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
                                // The app's "id" field, read from the JSON reply, identifies it to
                                // Activity__Single.
                                String app_id = apps.get(position).getItemParams("id");

                                Intent i = new Intent(activity, Activity__Single.class);
                                i.putExtra("app_id", app_id);
                                i.putExtra("record_position", position);
                                startActivityForResult(i, 1);

                                last_clicked = v;
                            }
                        });

                        // Shows the appended rows, then hides both spinners once the page is in.
                        adapter__list_item.notifyDataSetChanged();
                        apps_list.setVisibility(View.VISIBLE);
                        apps_list.setAnimation(fade_in);
                        panel_progress.setVisibility(View.GONE);
                        more_progress.setVisibility(View.GONE);

                        loading = false;

                    } else { finish = true; more_progress.setVisibility(View.GONE); loading = false; }

                }
            }

        } catch (JSONException e) {
            // Falls through to the rollback so the same page can be requested on the next scroll
            // to the end.
            e.printStackTrace();
        }
        // Still loading means the next page did not arrive (an error reply or a bad one), so the
        // next scroll to the end asks for it again.
        if (loading) { --apps_page; more_progress.setVisibility(View.GONE); loading = false; }
    }

}
