/*
 * Shows a paged grid of apps for one category and price, both taken from the launching intent,
 * loaded from the server through Utils__Common.getServerData with key "get_category"; the JSON
 * replies arrive as strings in onTaskComplete. onCreate requests page 1, and onScroll requests the
 * next page whenever the grid's last item comes into view, guarded by the shared loading and
 * finish flags. onTaskComplete appends each page's apps to the list behind the adapter, refreshes
 * the grid and resets the flags. Tapping a cell opens Activity__Single for a result, and
 * onActivityResult writes the returned like count into the tapped cell.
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

public class Activity__Category extends AppCompatActivity implements Task__Completed, AbsListView.OnScrollListener {

    private Activity activity;
    private FragmentManager fm;
    private SharedPreferences prefs;
    private String pn;
    private Resources res;
    private AlphaAnimation fade_in;
    private Adapter__ListItem adapter__list_item;
    private DisplayImageOptions options;

    private FrameLayout preview;
    private TextView text, caption, total_designs;
    private View gh;
    private GridViewWithHeaderAndFooter apps_list;

    private ProgressBar panel_progress;
    private RelativeLayout more_progress;
    private Button follow, back;
    private TextView last_update, record_followers, caption_nav;
    private RelativeLayout rl;

    private View last_clicked;
    private int record_position = -1;

    private String token, cid, price;
    private Set<String> current_user_followed;

    /**
     * Backing list shared with adapter__list_item. Each page's apps are appended here and nothing
     * in this class removes them, so grid positions index straight into it.
     */
    private ArrayList<ListItem__HashMap> apps = new ArrayList<ListItem__HashMap>();

    /**
     * loading is true only while a page requested from onScroll is outstanding. apps_page is the
     * last page asked for. finish becomes true once a reply carries no apps, and from then on
     * onScroll stops asking.
     */
    private Boolean loading = false;
    private Integer apps_page = 1;
    private Boolean finish = false;

    /**
     * Static, so it is shared by every instance of this screen; each page replaces the array
     * stored under the reply key with a new one sized to that page.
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
        cid = i.getStringExtra("cid");
        price = i.getStringExtra("price");
        if(i.hasExtra("record_position")) record_position = i.getIntExtra("record_position", -1);

        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        token = prefs.getString("token", "");
        current_user_followed = prefs.getStringSet("current_user_followed", new HashSet<String>());
        // Fades the grid in from transparent to opaque over 500 ms; fill-after keeps it opaque
        // once the animation ends.
        fade_in = new AlphaAnimation(0.0f, 1.0f);
        fade_in.setDuration(500);
        fade_in.setFillAfter(true);

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(activity).build();
        ImageLoader.getInstance().init(config);

        // Loading, empty-URI and failed images all show R.drawable.empty; RGB_565 uses two bytes
        // per pixel instead of four.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.empty)
                .showImageForEmptyUri(R.drawable.empty)
                .showImageOnFail(R.drawable.empty)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        setContentView(R.layout.activity__category);

        rl = (RelativeLayout) findViewById(R.id.rl);

        apps_list = (GridViewWithHeaderAndFooter) findViewById(R.id.apps_list);
        panel_progress = (ProgressBar) findViewById(R.id.panel_progress);
        more_progress = (RelativeLayout) findViewById(R.id.more_progress);

        // The adapter holds the same apps list, so appending to apps and then calling
        // notifyDataSetChanged is enough to show a new page.
        adapter__list_item = new Adapter__ListItem(activity, apps, R.layout.listitem__cell_middle, "get_category");
        apps_list.setAdapter(adapter__list_item);
        // Pushes the grid's content down by 60 dp, converted to pixels for this screen's density.
        apps_list.setPadding(0, Utils__Common.dpToPx(60, activity), 0, 0);
        apps_list.setOnScrollListener(this);

        rl.setAlpha(1);
        caption_nav = (TextView) rl.findViewWithTag("caption");

        back = (Button) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { finish(); }});

        // loading is still false here, so page 1 is always requested. It is never marked as
        // loading, so the rollback at the end of onTaskComplete never undoes it.
        if(!loading) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("key", "get_category");
            params.put("cid", cid);
            params.put("price", price);
            params.put("page", apps_page + "");
            Utils__Common.getServerData(activity, params);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) { }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Example: the first visible item is 4 and 6 are visible, so lastItem is 10; with 10 items
        // in total, the end is showing and the next page is requested.
        int lastItem = firstVisibleItem + visibleItemCount;
        if(lastItem == totalItemCount) {
            if(totalItemCount > 0) {
                if(!loading && !finish){
                    more_progress.setVisibility(View.VISIBLE);
                    // The page number goes up before the request is built. If the reply fails,
                    // onTaskComplete lowers it again.
                    ++apps_page;
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("key", "get_category");
                    params.put("cid", cid);
                    params.put("price", price);
                    params.put("page", apps_page + "");
                    Utils__Common.getServerData(activity, params);
                    loading = true;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 1 is the request code passed to startActivityForResult in the item click listener.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                if (intent.hasExtra("record_likes") && intent.hasExtra("record_position")) {
                   // The cell the user tapped gets the new like count, read from last_clicked
                   // rather than from the returned position. A screen recreated since the tap has none.
                   if(last_clicked != null && last_clicked.findViewWithTag("record_likes") != null) ((TextView) last_clicked.findViewWithTag("record_likes")).setText(intent.getStringExtra("record_likes"));
                }
           }
        }
    }

    @Override
    public void onTaskComplete(String result){
        try {
            JSONObject jo = new JSONObject(result);
            // A reply missing error, message or key throws here and goes to the catch, skipping
            // all UI updates.
            Boolean error = jo.getBoolean("error");

            String message = jo.getString("message");
            String key = jo.getString("key");

            // Any non-empty server message is toasted, whether or not error is set.
            if(!message.equals("")) Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();

            if(!error) {
                if(key.equals("get_category")) {
                    String v;

                    // An empty section arrives as the JSON array "[]" rather than an object;
                    // checking for it first avoids getJSONObject throwing on an array.
                    if(jo.has("category") && !jo.get("category").toString().equals("[]")){
                        JSONObject j_category = jo.getJSONObject("category");
                        caption_nav.setText(Html.fromHtml(j_category.getString("caption")));
                    }

                    if(jo.has("apps") && !jo.get("apps").toString().equals("[]")){
                        JSONObject j_apps = jo.getJSONObject("apps");

                        // Sized to the apps in this page alone, not the running total in apps.
                        RoundedBitmapDrawable[] bitmaps_array = new RoundedBitmapDrawable[j_apps.length()];
                        loaded_bitmaps.put(key, bitmaps_array);

                        // apps are keyed by their 1-based position
                        for (int i = 1; i <= j_apps.length(); i++) {
                            // Keys run "1" to "n", where n is the object's length; a missing key
                            // throws, ending the loop and the handler.
                            JSONObject jr = j_apps.getJSONObject(String.valueOf(i));
                            HashMap<String, String> fs = new HashMap<String, String>();

                            Iterator<String> iter = jr.keys();
                            while (iter.hasNext()) {
                                String k = iter.next();
                                // A value that fails to read is skipped, and the app keeps the
                                // rest of its fields.
                                try { v = String.valueOf(jr.get(k)); fs.put(k, v); } catch (JSONException e) { e.printStackTrace(); }
                            }
                            apps.add(new ListItem__HashMap(fs));
                        }

                        // Set again on every page. It reads apps at click time, so a position
                        // picks the right entry even after more pages have been appended.
                        apps_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {

                                String app_id = apps.get(position).getItemParams("id");

                                Intent i = new Intent(activity, Activity__Single.class);
                                i.putExtra("app_id", app_id);
                                i.putExtra("record_position", position);

                                startActivityForResult(i, 1);

                                last_clicked = v;
                            }
                        });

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
            // After a parse failure control falls through to the rollback below, leaving the page
            // to be requested again.
            e.printStackTrace();
        }
        // Still loading means the next page did not arrive (an error reply or a bad one), so the
        // next scroll to the end asks for it again.
        if (loading) { --apps_page; more_progress.setVisibility(View.GONE); loading = false; }
    }

}
