/*
 * Shows a paged list of developers fetched from the server and opens a developer screen when a row
 * is tapped. onCreate configures the image loader and list, then requests page 1 through
 * Utils__Common.getServerData. onTaskComplete parses each JSON reply, appends rows to the
 * developers list that the adapter wraps, and refreshes the list. onScroll asks for the next page
 * once the last row is visible, guarded by the loading and finish flags. A result from the
 * developer screen (request code 1) updates the likes text on the row tapped last.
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
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity__Developers extends AppCompatActivity implements Task__Completed, AbsListView.OnScrollListener {
    private Activity activity;
    private String pn;
    private String token;
    private String did;
    private String order_by;
    private String price;

    private FragmentManager fm;
    private Resources res;
    private DisplayImageOptions options;
    private SharedPreferences prefs;
    private Set<String> current_user_followed;
    private RelativeLayout rl;
    private TextView caption, text, caption_nav;
    private TextView last_update;
    private View gh;
    private Button back;
    private View last_clicked;
    /**
     * Stays -1 unless the launching intent carries a record_position extra.
     */
    private int record_position = -1;
    private TextView record_followers, total_apps;

    private RelativeLayout more_progress;
    private ListView developers_list;
    private Adapter__ListItem adapter__list_item;
    private ProgressBar panel_progress;
    private ArrayList<ListItem__HashMap> developers = new ArrayList<>();
    /**
     * True only while a next-page request started by onScroll is outstanding; it blocks further
     * scroll requests until onTaskComplete clears it.
     */
    private Boolean loading = false;
    /**
     * Page number last requested, starting at 1; onScroll raises it before asking, and
     * onTaskComplete lowers it again if that page does not arrive.
     */
    private Integer apps_page = 1;
    /**
     * Set once the server returns no developers, which stops all further paging.
     */
    private Boolean finish = false;

    private AlphaAnimation fade_in;

    private FrameLayout preview;
    private Button follow;
    /**
     * Static, so shared by every instance of this screen; each page replaces the "developers"
     * entry with a new array sized to that page's row count.
     */
    public static HashMap<String, RoundedBitmapDrawable[]> loaded_bitmaps = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        res = activity.getResources();
        pn = activity.getPackageName();

        fm = getSupportFragmentManager();

        Intent i = getIntent();
        did = i.getStringExtra("did");
        // "rating" from the top-rated list; sent with every page so all pages keep that order.
        order_by = i.getStringExtra("order_by");
        if(i.hasExtra("record_position"))record_position = i.getIntExtra("record_position", -1);

        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        token = prefs.getString("token", "");
        current_user_followed = prefs.getStringSet("current_user_followed", new HashSet<String>());


        fade_in = new AlphaAnimation(0.0f, 1.0f);
        fade_in.setDuration(500);
        // Fill-after keeps the list at full opacity once the fade ends instead of snapping back to
        // 0.
        fade_in.setFillAfter(true);

        // loader initialisation
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(activity).build();
        ImageLoader.getInstance().init(config);
        // init options
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.empty).showImageForEmptyUri(R.drawable.empty).showImageOnFail(R.drawable.empty).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        setContentView(R.layout.activity__developers);

        rl = (RelativeLayout) findViewById(R.id.rl);
        developers_list = (ListView) findViewById(R.id.developers_list);
        panel_progress = (ProgressBar) findViewById(R.id.panel_progress);
        more_progress = (RelativeLayout) findViewById(R.id.more_progress);
        // The adapter holds the same developers list object, so rows appended in onTaskComplete
        // appear after notifyDataSetChanged.
        adapter__list_item = new Adapter__ListItem(activity, developers, R.layout.listitem__line_small_ext, "get_developers");
        developers_list.setAdapter(adapter__list_item);
        // Leaves 60dp of padding at the top of the list.
        developers_list.setPadding(0, Utils__Common.dpToPx(60, activity), 0, 0);

        developers_list.setOnScrollListener(this);

        rl.setAlpha(1.0f);

        caption_nav = (TextView) rl.findViewWithTag("caption");
        back = (Button) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        //end interface elements init

        if (!loading) {
            HashMap<String, String> params = new HashMap<>();
            params.put("key", "get_developers");
            params.put("page", apps_page + "");
            params.put("order_by", order_by);
            Utils__Common.getServerData(activity, params);
        }
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: first visible 10, 5 visible, 15 total gives lastItem 15, which equals the
        // total, so the end of the list is on screen.
        final int lastItem = firstVisibleItem + visibleItemCount;

        if (lastItem == totalItemCount) {
            // Before page 1 arrives the list is empty and 0 + 0 == 0, so this check stops an empty
            // list from requesting page 2.
            if (totalItemCount > 0) {
                if (loading == false && finish == false) {
                    more_progress.setVisibility(View.VISIBLE);
                    apps_page++;

                    HashMap<String, String> params = new HashMap<>();
                    params.put("key", "get_developers");
                    params.put("page", apps_page + "");
                    params.put("order_by", order_by);
                    Utils__Common.getServerData(activity, params);

                    // Set only after the request is sent; until the reply comes, later scroll
                    // events skip the block above.
                    loading = true;
                }
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 1 is the request code used when a row is tapped; other results are ignored.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                if (intent.hasExtra("record_likes") && intent.hasExtra("record_position")) {
                    // Uses the row view saved at tap time and finds its child tagged record_likes.
                    TextView record_likes = (TextView) last_clicked.findViewWithTag("record_likes");
                    record_likes.setText(intent.getStringExtra("record_likes"));
                }
            }
        }
    }


    @Override
    public void onTaskComplete(String result) {
        try {
            JSONObject jo = new JSONObject(result);
            // getBoolean and getString throw JSONException when a field is missing, which skips to
            // the catch and then to the rollback below.
            Boolean error = jo.getBoolean("error");
            String message = jo.getString("message");
            String key = jo.getString("key");

            if (!message.equals("")) {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }


            if (error == false) {
                if (key.equals("get_developers")) {

                    // A missing field or an empty array "[]" counts as the end of the data;
                    // otherwise developers must be an object keyed "1", "2", ….
                    if (jo.has("developers") && !jo.get("developers").toString().equals("[]")) {
                        JSONObject j_developers = jo.getJSONObject("developers");
                        RoundedBitmapDrawable[] bitmaps_array = new RoundedBitmapDrawable[j_developers.length()];
                        loaded_bitmaps.put("developers", bitmaps_array);

                        // Keys are read as 1..length, e.g. length 3 reads "1", "2" and "3"; a
                        // missing key throws and leaves the rows added before it in the list.
                        for (int i = 1; i <= j_developers.length(); i++) {
                            JSONObject jr = j_developers.getJSONObject(String.valueOf(i));
                            HashMap<String, String> fs = new HashMap<String, String>();
                            Iterator<String> iter = jr.keys();
                            while (iter.hasNext()) {
                                String k = iter.next();
                                try {
                                    // String.valueOf turns every value into text, so numbers and
                                    // nested objects are stored as strings.
                                    String v = String.valueOf(jr.get(k));
                                    fs.put(k, v);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            developers.add(new ListItem__HashMap(fs));
                        }

                        // Re-set on every page; position indexes straight into developers, which
                        // matches the adapter's rows.
                        developers_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
                                String did = developers.get(position).getItemParams("id");
                                Intent i = new Intent(activity, Activity__Developer.class);
                                i.putExtra("did", did);
                                i.putExtra("record_position", position);
                                startActivityForResult(i, 1);
                                // Kept so onActivityResult can update this row's likes text.
                                last_clicked = v;
                            }
                        });

                        adapter__list_item.notifyDataSetChanged();
                        developers_list.setVisibility(View.VISIBLE);
                        developers_list.setAnimation(fade_in);
                        panel_progress.setVisibility(View.GONE);
                        // panel_progress covers the first load and more_progress covers later
                        // pages; both are hidden after any page arrives.
                        more_progress.setVisibility(View.GONE);
                        loading = false;


                    } else {
                        finish = true;
                        more_progress.setVisibility(View.GONE);
                        loading = false;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Still loading means the next page did not arrive (an error reply or a bad one), so the
        // next scroll to the end asks for it again.
        if (loading) {
            // Only a scroll request sets loading, so a failed first page leaves apps_page at 1 and
            // is not retried here.
            apps_page--;
            more_progress.setVisibility(View.GONE);
            loading = false;
        }
    }
}
