/*
 * Runs the store's main screen: six swipeable tabs, each a PlaceholderFragment that asks the
 * server for its data, keyed by a "key" parameter, as soon as its view is built. Each reply
 * arrives in onTaskComplete. It matches the same key, finds the tab's fragment by the pager's tag
 * and fills that fragment's banner and lists from the JSON. Tapping a row opens a detail screen
 * with request code 1 and remembers the tapped view, so onActivityResult can write a returned like
 * count into it. A push token is read from preferences or awaited by local broadcast, then sent
 * with a get_user request.
 */
package bb.app.wearstore;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.yandex.metrica.YandexMetrica;

import io.karim.MaterialTabs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity__General extends AppCompatActivity implements Task__Completed {

	/**
	 * Set in onCreate from getSupportFragmentManager. onTaskComplete uses it to find each tab's
	 * fragment by tag. Being static, it holds the value from the most recently created instance.
	 */
	public static FragmentManager fm;
	/**
	 * Maps a list's name to an array with one slot per row of that list. onTaskComplete replaces
	 * the entry each time that list's data arrives and passes the same name to the list's
	 * Adapter__ListItem. Static, so entries outlive this activity instance.
	 */
	public static HashMap<String, RoundedBitmapDrawable[]> loaded_bitmaps = new HashMap<String, RoundedBitmapDrawable[]>();

	private ViewPager tabs_pager;
	private SectionsPagerAdapter tabs_pager_adapter;

	private ListView designers_list;
	private ArrayList<ListItem__HashMap> designers;

	private static Integer apps_page = 1;

	/**
	 * One animation instance shared by every list panel: fades from 0 to full opacity over 500 ms
	 * and, through setFillAfter, holds the final state.
	 */
	private AlphaAnimation fade_in;

	/**
	 * Index here is the pager position. It decides which layout and request PlaceholderFragment's
	 * switch picks, and which "android:switcher:<id>:<index>" tag each onTaskComplete branch looks
	 * up, so reordering means changing all three together. Each name also selects the title string
	 * "tab_<name>".
	 */
	private String[] tabs = {
		"home",
		"categories",
		"watchfaces",
		"free",
		"paid",
		"developers"
	};

	private Activity activity;
	private Resources res;
	private String pn;
	private AssetManager assets;
	private Button menu;
	private String display_shape;

	private DisplayImageOptions options;

	private SharedPreferences prefs;
	private String token;

	/**
	 * The row view last tapped to open Activity__Single or Activity__Developer. onActivityResult
	 * writes the returned like count into its "record_likes" child.
	 */
	private View last_clicked;

	protected void onResume () {

		super.onResume();
		// Resume and pause are reported in pairs to the metrics library.
		YandexMetrica.onResumeActivity(this);
	}

	protected void onPause () {

		super.onPause();
		YandexMetrica.onPauseActivity(this);
	}

	protected void onDestroy () {

		// Registered in onCreate while no token is stored. Unregistering one that never was does
		// nothing.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenReceiver);
		super.onDestroy();
	}

	@Override
	protected void onCreate (Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		activity = this;
		res = activity.getResources();
		pn = activity.getPackageName();
		fm = getSupportFragmentManager();
		assets = activity.getAssets();
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Writes "round" on every start, replacing whatever value was stored before.
		prefs.edit().putString("display_shape", "round").commit();

		// Must come before the findViewById calls below, which search this layout.
		setContentView(R.layout.activity__general);

		fade_in = new AlphaAnimation(0.0f, 1.0f);
		fade_in.setDuration(500);
		fade_in.setFillAfter(true);

		// Initialises the shared ImageLoader singleton with default settings. This happens before
		// any displayImage call, since banners are only loaded later from onTaskComplete.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(activity).build();
		ImageLoader.getInstance().init(config);
		// Loading, empty-URI and failed cases all show R.drawable.empty. RGB_565 stores 2 bytes
		// per pixel instead of ARGB_8888's 4, so a 400×400 banner takes 320,000 bytes rather than
		// 640,000, at the cost of transparency.
		options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.empty)
			.showImageForEmptyUri(R.drawable.empty)
			.showImageOnFail(R.drawable.empty)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();

		// fm is assigned above, before this adapter receives it.
		tabs_pager_adapter = new SectionsPagerAdapter(fm);
		tabs_pager = (ViewPager) findViewById(R.id.tabs_pager);
		tabs_pager.setAdapter(tabs_pager_adapter);
		tabs_pager.setPageMargin(Utils__Common.dpToPx(2, activity));
		// The limit equals the tab count, 6, so every page's fragment is created and kept alive.
		// All six server requests therefore go out near start, and fragments are not torn down as
		// the user pages.
		tabs_pager.setOffscreenPageLimit(tabs.length);
		tabs_pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			public void onPageScrolled (int position, float positionOffset, int positionOffsetPixels) {}

			public void onPageSelected (int position) {}

			public void onPageScrollStateChanged (int state) {}
		});
		MaterialTabs tabLayout = (MaterialTabs) findViewById(R.id.tabs);
		// MaterialTabs takes its labels from SectionsPagerAdapter.getPageTitle.
		tabLayout.setViewPager(tabs_pager);

		menu = (Button) findViewById(R.id.menu);
		menu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick (View v) {

				// The menu is rebuilt on each tap from the general_menu string array. Each entry
				// is the name of a string resource, resolved through getIdentifier and added with
				// order i, so an item's order equals its array index.
				PopupMenu m = new PopupMenu(activity, v);

				String[] menu_array = res.getStringArray(R.array.general_menu);
				for (int i = 0; i < menu_array.length; i++) {

					m.getMenu().add(0, 0, i, res.getString(res.getIdentifier(menu_array[i], "string", pn)));
				}
				m.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					public boolean onMenuItemClick (MenuItem item) {

						// Every item shares id 0, so the order is what tells them apart. Order 0,
						// the first array entry, opens a chooser for a plain-text email. Other
						// orders do nothing but still return true, which marks the click as
						// handled.
						switch (item.getOrder()) {

							case 0: {
								final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"feedback@wearstore.example"});
								intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "From FWF app");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, "HI!");
								startActivity(Intent.createChooser(intent, "Send Email"));
								break;
							}
							default: {

								break;
							}
						}

						return true;
					}
				});

				m.show();
			}
		});

		// Firebase
		FirebaseMessaging.getInstance().subscribeToTopic("global");

		// Token
		if (prefs.contains("token") && !prefs.getString("token", "").equals("")) {

			// A non-empty stored token is used at once to request the user's data.
			token = prefs.getString("token", "");
			getUserData(activity);
		}
		else {

			// Otherwise the activity waits for a local broadcast with action "tokenReceiver". Its
			// receiver stores the token and then makes the same get_user request.
			LocalBroadcastManager.getInstance(this).registerReceiver(tokenReceiver, new IntentFilter("tokenReceiver"));
		}

		// Open a record passed in the launch intent
		Intent intent = getIntent();
		// A launch intent carrying "fid" opens that record straight away with request code 1, like
		// a list tap. last_clicked is still null here, so a result from this screen writes
		// nothing.
		if (intent.hasExtra("fid")) {

			Intent i = new Intent(this, Activity__Single.class);
			i.putExtra("app_id", intent.getStringExtra("fid"));
			startActivityForResult(i, 1);
		}
	}

	/**
	 * Receives the token broadcast registered in onCreate. Saving the token first means the next
	 * start takes the stored-token branch and never registers this receiver.
	 */
	BroadcastReceiver tokenReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive (Context context, Intent i) {

			token = i.getStringExtra("token");
			prefs.edit().putString("token", token).commit();
			getUserData(activity);
		}
	};

	/**
	 * Handles each server reply. The JSON must carry "error", "message" and "key". If any is
	 * missing, getBoolean or getString throws and the catch at the end drops the whole reply. A
	 * non-empty message is toasted even when error is true, but only error false leads on to the
	 * key dispatch, where each key fills one tab. A key with no branch below gets only its message
	 * shown.
	 */
	public void onTaskComplete (String result) {

		try {

			JSONObject jo = new JSONObject(result);

			Boolean error = jo.getBoolean("error");
			String message = jo.getString("message");
			String key = jo.getString("key");
			if (!message.equals("")) {

				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}

			if (!error) {

				if (key.equals("get_tab_home")) {

					// FragmentPagerAdapter tags its fragments "android:switcher:<pager
					// id>:<position>", so position 0 finds the home tab. A null result means that
					// fragment does not exist, and the reply is not applied.
					PlaceholderFragment pf = (PlaceholderFragment) fm.findFragmentByTag("android:switcher:" + R.id.tabs_pager + ":0");
					if (pf != null) {

						View fv = pf.getView();

						// An empty section arrives as the JSON array "[]" rather than an object.
						// This test skips it, because getJSONObject on an array would throw.
						if (jo.has("banner") && !jo.get("banner").toString().equals("[]")) {

							JSONObject j_banner = jo.getJSONObject("banner");

							// getString throws if any of the three fields is absent, which ends
							// processing of the whole reply, not just the banner.
							final String banner_image = j_banner.getString("image");
							final String banner_action = j_banner.getString("action");
							final String banner_target = j_banner.getString("target");

							final ImageView banner = (ImageView) fv.findViewById(R.id.banner);
							banner.setOnClickListener(new View.OnClickListener() {
								public void onClick (View v) { doBannerAction(banner_action, banner_target); }
							});
							// The banner is made visible only when its image finishes loading. On
							// failure it keeps its layout visibility and shows R.drawable.empty.
							ImageLoader.getInstance().displayImage(banner_image, banner, options, new SimpleImageLoadingListener() {
								public void onLoadingStarted (String imageUri, View view) {}
								public void onLoadingFailed (String imageUri, View view, FailReason failReason) {}
								public void onLoadingComplete (String imageUri, View view, Bitmap loadedImage) {
									banner.setVisibility(View.VISIBLE);
								}
							}, new ImageLoadingProgressListener() {
								public void onProgressUpdate (String imageUri, View view, int current, int total) {}
							});
						}

						if (jo.has("tab__home__recently_added") && !jo.get("tab__home__recently_added").toString().equals("[]")) {

							JSONObject j_recently_added = jo.getJSONObject("tab__home__recently_added");

							final ArrayList<ListItem__HashMap> apps = new ArrayList<ListItem__HashMap>();

							LinearLayout panel = (LinearLayout) fv.findViewById(R.id.recently_added);
							final GridView apps_list = (GridView) panel.findViewWithTag("apps_list");
							ProgressBar panel_progress = (ProgressBar) panel.findViewWithTag("panel_progress");

							Button show_more = (Button) panel.findViewWithTag("show_more");
							show_more.setOnClickListener(new View.OnClickListener() {

								public void onClick (View v) {

									Intent i = new Intent(activity, Activity__Category.class);
									i.putExtra("cid", "recently_added");
									i.putExtra("price", "all");
									startActivity(i);
								}
							});

							// One empty slot per row, stored under the same name later given to
							// the adapter. Any earlier array for this list is replaced.
							RoundedBitmapDrawable[] bitmaps_array = new RoundedBitmapDrawable[j_recently_added.length()];
							loaded_bitmaps.put("tab__home__recently_added", bitmaps_array);

							// Rows arrive as a JSON object keyed "1", "2", … rather than an array,
							// so i counts from 1 to length() and each row is looked up by its
							// decimal string. A gap, such as keys "1" and "3" with length 2, makes
							// getJSONObject("2") throw, and the rest of the reply is dropped.
							for (int i = 1; i <= j_recently_added.length(); i++) {

								JSONObject jr = j_recently_added.getJSONObject(String.valueOf(i));

								// Every field value is flattened with String.valueOf, so the
								// number 12 becomes "12" and a nested object becomes its JSON
								// text. The row's "id" is read back from this map on tap.
								HashMap<String, String> fs = new HashMap<String, String>();
								Iterator<String> iter = jr.keys();
								while (iter.hasNext()) {

									String k = iter.next();
									try {

										String v = String.valueOf(jr.get(k));
										fs.put(k, v);
									} catch (JSONException e) {

										e.printStackTrace();
									}
								}
								apps.add(new ListItem__HashMap(fs));
							}

							// Recently added is shown as a grid of listitem__cell_middle cells.
							// The last argument matches the loaded_bitmaps key set above.
							final Adapter__ListItem adapter__list_item = new Adapter__ListItem(activity, apps, R.layout.listitem__cell_middle, "tab__home__recently_added");
							apps_list.setAdapter(adapter__list_item);
							apps_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								public void onItemClick (AdapterView<?> arg0, View v, int position, long arg3) {

									// position indexes apps directly, because the adapter was
									// built over this same list in the same order.
									String app_id = apps.get(position).getItemParams("id");

									Intent i = new Intent(activity, Activity__Single.class);
									i.putExtra("app_id", app_id);
									// record_position is sent along, and onActivityResult needs it
									// back before it writes a like count.
									i.putExtra("record_position", position);
									startActivityForResult(i, 1);

									last_clicked = v;
								}
							});
							adapter__list_item.notifyDataSetChanged();

							panel_progress.setVisibility(View.GONE);
							apps_list.setVisibility(View.VISIBLE);
							// Each panel gets a random start delay of 0–499 ms from nextInt(500),
							// set on the shared fade_in just before that panel attaches it.
							fade_in.setStartOffset(new Random().nextInt(500));
							apps_list.setAnimation(fade_in);
						}

						// Same steps as the recently-added panel, but into a ListView of
						// listitem__line_small rows. Its show_more opens the most_liked category
						// with price "all".
						if (jo.has("tab__home__most_liked") && !jo.get("tab__home__most_liked").toString().equals("[]")) {

							JSONObject j_most_liked = jo.getJSONObject("tab__home__most_liked");

							final ArrayList<ListItem__HashMap> apps = new ArrayList<ListItem__HashMap>();

							LinearLayout panel = (LinearLayout) fv.findViewById(R.id.most_liked);
							final ListView apps_list = (ListView) panel.findViewWithTag("apps_list");
							ProgressBar panel_progress = (ProgressBar) panel.findViewWithTag("panel_progress");

							Button show_more = (Button) panel.findViewWithTag("show_more");
							show_more.setOnClickListener(new View.OnClickListener() {

								public void onClick (View v) {

									Intent i = new Intent(activity, Activity__Category.class);
									i.putExtra("cid", "most_liked");
									i.putExtra("price", "all");
									startActivity(i);
								}
							});

							RoundedBitmapDrawable[] bitmaps_array = new RoundedBitmapDrawable[j_most_liked.length()];
							loaded_bitmaps.put("tab__home__most_liked", bitmaps_array);

							for (int i = 1; i <= j_most_liked.length(); i++) {

								JSONObject jr = j_most_liked.getJSONObject(String.valueOf(i));

								HashMap<String, String> fs = new HashMap<String, String>();
								Iterator<String> iter = jr.keys();
								while (iter.hasNext()) {

									String k = iter.next();
									try {

										String v = String.valueOf(jr.get(k));
										fs.put(k, v);
									} catch (JSONException e) {

										e.printStackTrace();
									}
								}
								apps.add(new ListItem__HashMap(fs));
							}

							final Adapter__ListItem adapter__list_item = new Adapter__ListItem(activity, apps, R.layout.listitem__line_small, "tab__home__most_liked");
							apps_list.setAdapter(adapter__list_item);
							apps_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								public void onItemClick (AdapterView<?> arg0, View v, int position, long arg3) {

									String app_id = apps.get(position).getItemParams("id");

									Intent i = new Intent(activity, Activity__Single.class);
									i.putExtra("app_id", app_id);
									i.putExtra("record_position", position);
									startActivityForResult(i, 1);

									last_clicked = v;
								}
							});
							adapter__list_item.notifyDataSetChanged();

							panel_progress.setVisibility(View.GONE);
							apps_list.setVisibility(View.VISIBLE);
							fade_in.setStartOffset(new Random().nextInt(500));
							apps_list.setAnimation(fade_in);
						}

						// Most viewed again uses a grid of cells, and its show_more opens
						// most_viewed with price "all".
						if (jo.has("tab__home__most_viewed") && !jo.get("tab__home__most_viewed").toString().equals("[]")) {

							JSONObject j_most_viewed = jo.getJSONObject("tab__home__most_viewed");

							final ArrayList<ListItem__HashMap> apps = new ArrayList<ListItem__HashMap>();

							LinearLayout panel = (LinearLayout) fv.findViewById(R.id.most_viewed);
							final GridView apps_list = (GridView) panel.findViewWithTag("apps_list");
							ProgressBar panel_progress = (ProgressBar) panel.findViewWithTag("panel_progress");

							Button show_more = (Button) panel.findViewWithTag("show_more");
							show_more.setOnClickListener(new View.OnClickListener() {

								public void onClick (View v) {

									Intent i = new Intent(activity, Activity__Category.class);
									i.putExtra("cid", "most_viewed");
									i.putExtra("price", "all");
									startActivity(i);
								}
							});

							RoundedBitmapDrawable[] bitmaps_array = new RoundedBitmapDrawable[j_most_viewed.length()];
							loaded_bitmaps.put("tab__home__most_viewed", bitmaps_array);

							for (int i = 1; i <= j_most_viewed.length(); i++) {

								JSONObject jr = j_most_viewed.getJSONObject(String.valueOf(i));

								HashMap<String, String> fs = new HashMap<String, String>();
								Iterator<String> iter = jr.keys();
								while (iter.hasNext()) {

									String k = iter.next();
									try {

										String v = String.valueOf(jr.get(k));
										fs.put(k, v);
									} catch (JSONException e) {

										e.printStackTrace();
									}
								}
								apps.add(new ListItem__HashMap(fs));
							}

							final Adapter__ListItem adapter__list_item = new Adapter__ListItem(activity, apps, R.layout.listitem__cell_middle, "tab__home__most_viewed");
							apps_list.setAdapter(adapter__list_item);
							apps_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								public void onItemClick (AdapterView<?> arg0, View v, int position, long arg3) {

									String app_id = apps.get(position).getItemParams("id");

									Intent i = new Intent(activity, Activity__Single.class);
									i.putExtra("app_id", app_id);
									i.putExtra("record_position", position);
									startActivityForResult(i, 1);

									last_clicked = v;
								}
							});
							adapter__list_item.notifyDataSetChanged();

							panel_progress.setVisibility(View.GONE);
							apps_list.setVisibility(View.VISIBLE);
							fade_in.setStartOffset(new Random().nextInt(500));
							apps_list.setAnimation(fade_in);
						}
					}
				}
				// Categories tab, position 1. Its rows are categories rather than apps, and
				// tapping one opens Activity__Category with only a cid: no price, and no result is
				// expected.
				if (key.equals("get_categories")) {

					PlaceholderFragment pf = (PlaceholderFragment) fm.findFragmentByTag("android:switcher:" + R.id.tabs_pager + ":1");
					if (pf != null) {

						View fv = pf.getView();

						if (jo.has("categories") && !jo.get("categories").toString().equals("[]")) {

							JSONObject j_categories = jo.getJSONObject("categories");

							final ArrayList<ListItem__HashMap> categories = new ArrayList<ListItem__HashMap>();

							final ListView categories_list = (ListView) fv.findViewWithTag("categories_list");
							ProgressBar panel_progress = (ProgressBar) fv.findViewWithTag("panel_progress");

							RoundedBitmapDrawable[] bitmaps_array = new RoundedBitmapDrawable[j_categories.length()];
							// Here the loaded_bitmaps name is the reply key itself,
							// "get_categories".
							loaded_bitmaps.put(key, bitmaps_array);

							for (int i = 1; i <= j_categories.length(); i++) {

								JSONObject jr = j_categories.getJSONObject(String.valueOf(i));

								HashMap<String, String> fs = new HashMap<String, String>();
								Iterator<String> iter = jr.keys();
								while (iter.hasNext()) {

									String k = iter.next();
									try {

										String v = String.valueOf(jr.get(k));
										fs.put(k, v);
									} catch (JSONException e) {

										e.printStackTrace();
									}
								}
								categories.add(new ListItem__HashMap(fs));
							}

							final Adapter__ListItem adapter__list_item = new Adapter__ListItem(activity, categories, R.layout.listitem__line_small_ext, key);
							categories_list.setAdapter(adapter__list_item);
							categories_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								public void onItemClick (AdapterView<?> arg0, View v, int position, long arg3) {

									String cid = categories.get(position).getItemParams("id");

									Intent i = new Intent(activity, Activity__Category.class);
									i.putExtra("cid", cid);
									startActivity(i);
								}
							});
							adapter__list_item.notifyDataSetChanged();

							panel_progress.setVisibility(View.GONE);
						}
					}
				}
				// Watchfaces tab, position 2. It reuses the categories layout and the same steps,
				// and its rows are stored under "get_watchfaces".
				if (key.equals("get_watchfaces")) {

					PlaceholderFragment pf = (PlaceholderFragment) fm.findFragmentByTag("android:switcher:" + R.id.tabs_pager + ":2");
					if (pf != null) {

						View fv = pf.getView();

						if (jo.has("categories") && !jo.get("categories").toString().equals("[]")) {

							JSONObject j_categories = jo.getJSONObject("categories");

							final ArrayList<ListItem__HashMap> categories = new ArrayList<ListItem__HashMap>();

							final ListView categories_list = (ListView) fv.findViewWithTag("categories_list");
							ProgressBar panel_progress = (ProgressBar) fv.findViewWithTag("panel_progress");

							RoundedBitmapDrawable[] bitmaps_array = new RoundedBitmapDrawable[j_categories.length()];
							loaded_bitmaps.put(key, bitmaps_array);

							for (int i = 1; i <= j_categories.length(); i++) {

								JSONObject jr = j_categories.getJSONObject(String.valueOf(i));

								HashMap<String, String> fs = new HashMap<String, String>();
								Iterator<String> iter = jr.keys();
								while (iter.hasNext()) {

									String k = iter.next();
									try {

										String v = String.valueOf(jr.get(k));
										fs.put(k, v);
									} catch (JSONException e) {

										e.printStackTrace();
									}
								}
								categories.add(new ListItem__HashMap(fs));
							}

							final Adapter__ListItem adapter__list_item = new Adapter__ListItem(activity, categories, R.layout.listitem__line_small_ext, key);
							categories_list.setAdapter(adapter__list_item);
							categories_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								public void onItemClick (AdapterView<?> arg0, View v, int position, long arg3) {

									String cid = categories.get(position).getItemParams("id");

									Intent i = new Intent(activity, Activity__Category.class);
									i.putExtra("cid", cid);
									startActivity(i);
								}
							});
							adapter__list_item.notifyDataSetChanged();

							panel_progress.setVisibility(View.GONE);
						}
					}
				}
				// Free tab, position 3. button_all is wired even when both lists are empty, and
				// opens the "free" category.
				if (key.equals("get_tab_free")) {

					PlaceholderFragment pf = (PlaceholderFragment) fm.findFragmentByTag("android:switcher:" + R.id.tabs_pager + ":3");
					if (pf != null) {

						View fv = pf.getView();

						Button button_all = (Button) fv.findViewById(R.id.button_all);
						button_all.setOnClickListener(new View.OnClickListener() {

							public void onClick (View v) {

								Intent i = new Intent(activity, Activity__Category.class);
								i.putExtra("cid", "free");
								startActivity(i);
							}
						});

						// Same banner handling as on the home tab.
						if (jo.has("banner") && !jo.get("banner").toString().equals("[]")) {

							JSONObject j_banner = jo.getJSONObject("banner");

							final String banner_image = j_banner.getString("image");
							final String banner_action = j_banner.getString("action");
							final String banner_target = j_banner.getString("target");

							final ImageView banner = (ImageView) fv.findViewById(R.id.banner);
							banner.setOnClickListener(new View.OnClickListener() {
								public void onClick (View v) { doBannerAction(banner_action, banner_target); }
							});
							ImageLoader.getInstance().displayImage(banner_image, banner, options, new SimpleImageLoadingListener() {
								public void onLoadingStarted (String imageUri, View view) {}
								public void onLoadingFailed (String imageUri, View view, FailReason failReason) {}
								public void onLoadingComplete (String imageUri, View view, Bitmap loadedImage) {
									banner.setVisibility(View.VISIBLE);
								}
							}, new ImageLoadingProgressListener() {
								public void onProgressUpdate (String imageUri, View view, int current, int total) {}
							});
						}

						// Both free lists pass price "free" to their show_more screens. Most liked
						// is handled before recently added here, but each fills its own panel, so
						// the order does not change the result.
						if (jo.has("tab__free__most_liked") && !jo.get("tab__free__most_liked").toString().equals("[]")) {

							JSONObject j_most_liked = jo.getJSONObject("tab__free__most_liked");

							final ArrayList<ListItem__HashMap> apps = new ArrayList<ListItem__HashMap>();

							LinearLayout panel = (LinearLayout) fv.findViewById(R.id.most_liked);
							final ListView apps_list = (ListView) panel.findViewWithTag("apps_list");
							ProgressBar panel_progress = (ProgressBar) panel.findViewWithTag("panel_progress");

							Button show_more = (Button) panel.findViewWithTag("show_more");
							show_more.setOnClickListener(new View.OnClickListener() {

								public void onClick (View v) {

									Intent i = new Intent(activity, Activity__Category.class);
									i.putExtra("cid", "most_liked");
									i.putExtra("price", "free");
									startActivity(i);
								}
							});

							RoundedBitmapDrawable[] bitmaps_array = new RoundedBitmapDrawable[j_most_liked.length()];
							loaded_bitmaps.put("tab__free__most_liked", bitmaps_array);

							for (int i = 1; i <= j_most_liked.length(); i++) {

								JSONObject jr = j_most_liked.getJSONObject(String.valueOf(i));

								HashMap<String, String> fs = new HashMap<String, String>();
								Iterator<String> iter = jr.keys();
								while (iter.hasNext()) {

									String k = iter.next();
									try {

										String v = String.valueOf(jr.get(k));
										fs.put(k, v);
									} catch (JSONException e) {

										e.printStackTrace();
									}
								}
								apps.add(new ListItem__HashMap(fs));
							}

							final Adapter__ListItem adapter__list_item = new Adapter__ListItem(activity, apps, R.layout.listitem__line_small, "tab__free__most_liked");
							apps_list.setAdapter(adapter__list_item);
							apps_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								public void onItemClick (AdapterView<?> arg0, View v, int position, long arg3) {

									String app_id = apps.get(position).getItemParams("id");

									Intent i = new Intent(activity, Activity__Single.class);
									i.putExtra("app_id", app_id);
									i.putExtra("record_position", position);
									startActivityForResult(i, 1);

									last_clicked = v;
								}
							});
							adapter__list_item.notifyDataSetChanged();

							panel_progress.setVisibility(View.GONE);
							apps_list.setVisibility(View.VISIBLE);
							fade_in.setStartOffset(new Random().nextInt(500));
							apps_list.setAnimation(fade_in);
						}

						if (jo.has("tab__free__recently_added") && !jo.get("tab__free__recently_added").toString().equals("[]")) {

							JSONObject j_recently_added = jo.getJSONObject("tab__free__recently_added");

							final ArrayList<ListItem__HashMap> apps = new ArrayList<ListItem__HashMap>();

							LinearLayout panel = (LinearLayout) fv.findViewById(R.id.recently_added);
							final GridView apps_list = (GridView) panel.findViewWithTag("apps_list");
							ProgressBar panel_progress = (ProgressBar) panel.findViewWithTag("panel_progress");

							Button show_more = (Button) panel.findViewWithTag("show_more");
							show_more.setOnClickListener(new View.OnClickListener() {

								public void onClick (View v) {

									Intent i = new Intent(activity, Activity__Category.class);
									i.putExtra("cid", "recently_added");
									i.putExtra("price", "free");
									startActivity(i);
								}
							});

							RoundedBitmapDrawable[] bitmaps_array = new RoundedBitmapDrawable[j_recently_added.length()];
							loaded_bitmaps.put("tab__free__recently_added", bitmaps_array);

							for (int i = 1; i <= j_recently_added.length(); i++) {

								JSONObject jr = j_recently_added.getJSONObject(String.valueOf(i));

								HashMap<String, String> fs = new HashMap<String, String>();
								Iterator<String> iter = jr.keys();
								while (iter.hasNext()) {

									String k = iter.next();
									try {

										String v = String.valueOf(jr.get(k));
										fs.put(k, v);
									} catch (JSONException e) {

										e.printStackTrace();
									}
								}
								apps.add(new ListItem__HashMap(fs));
							}

							final Adapter__ListItem adapter__list_item = new Adapter__ListItem(activity, apps, R.layout.listitem__cell_middle, "tab__free__recently_added");
							apps_list.setAdapter(adapter__list_item);
							apps_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								public void onItemClick (AdapterView<?> arg0, View v, int position, long arg3) {

									String app_id = apps.get(position).getItemParams("id");

									Intent i = new Intent(activity, Activity__Single.class);
									i.putExtra("app_id", app_id);
									i.putExtra("record_position", position);
									startActivityForResult(i, 1);

									last_clicked = v;
								}
							});
							adapter__list_item.notifyDataSetChanged();

							panel_progress.setVisibility(View.GONE);
							apps_list.setVisibility(View.VISIBLE);
							fade_in.setStartOffset(new Random().nextInt(500));
							apps_list.setAnimation(fade_in);
						}
					}
				}
				// Paid tab, position 4. It mirrors the free tab, with "paid" as the category and
				// the price.
				if (key.equals("get_tab_paid")) {

					PlaceholderFragment pf = (PlaceholderFragment) fm.findFragmentByTag("android:switcher:" + R.id.tabs_pager + ":4");
					if (pf != null) {

						View fv = pf.getView();

						Button button_all = (Button) fv.findViewById(R.id.button_all);
						button_all.setOnClickListener(new View.OnClickListener() {

							public void onClick (View v) {

								Intent i = new Intent(activity, Activity__Category.class);
								i.putExtra("cid", "paid");
								startActivity(i);
							}
						});

						if (jo.has("banner") && !jo.get("banner").toString().equals("[]")) {

							JSONObject j_banner = jo.getJSONObject("banner");

							final String banner_image = j_banner.getString("image");
							final String banner_action = j_banner.getString("action");
							final String banner_target = j_banner.getString("target");

							final ImageView banner = (ImageView) fv.findViewById(R.id.banner);
							banner.setOnClickListener(new View.OnClickListener() {
								public void onClick (View v) { doBannerAction(banner_action, banner_target); }
							});
							ImageLoader.getInstance().displayImage(banner_image, banner, options, new SimpleImageLoadingListener() {
								public void onLoadingStarted (String imageUri, View view) {}
								public void onLoadingFailed (String imageUri, View view, FailReason failReason) {}
								public void onLoadingComplete (String imageUri, View view, Bitmap loadedImage) {
									banner.setVisibility(View.VISIBLE);
								}
							}, new ImageLoadingProgressListener() {
								public void onProgressUpdate (String imageUri, View view, int current, int total) {}
							});
						}

						if (jo.has("tab__paid__most_liked") && !jo.get("tab__paid__most_liked").toString().equals("[]")) {

							JSONObject j_most_liked = jo.getJSONObject("tab__paid__most_liked");

							final ArrayList<ListItem__HashMap> apps = new ArrayList<ListItem__HashMap>();

							LinearLayout panel = (LinearLayout) fv.findViewById(R.id.most_liked);
							final ListView apps_list = (ListView) panel.findViewWithTag("apps_list");
							ProgressBar panel_progress = (ProgressBar) panel.findViewWithTag("panel_progress");

							Button show_more = (Button) panel.findViewWithTag("show_more");
							show_more.setOnClickListener(new View.OnClickListener() {

								public void onClick (View v) {

									Intent i = new Intent(activity, Activity__Category.class);
									i.putExtra("cid", "most_liked");
									i.putExtra("price", "paid");
									startActivity(i);
								}
							});

							RoundedBitmapDrawable[] bitmaps_array = new RoundedBitmapDrawable[j_most_liked.length()];
							loaded_bitmaps.put("tab__paid__most_liked", bitmaps_array);

							for (int i = 1; i <= j_most_liked.length(); i++) {

								JSONObject jr = j_most_liked.getJSONObject(String.valueOf(i));

								HashMap<String, String> fs = new HashMap<String, String>();
								Iterator<String> iter = jr.keys();
								while (iter.hasNext()) {

									String k = iter.next();
									try {

										String v = String.valueOf(jr.get(k));
										fs.put(k, v);
									} catch (JSONException e) {

										e.printStackTrace();
									}
								}
								apps.add(new ListItem__HashMap(fs));
							}

							final Adapter__ListItem adapter__list_item = new Adapter__ListItem(activity, apps, R.layout.listitem__line_small, "tab__paid__most_liked");
							apps_list.setAdapter(adapter__list_item);
							apps_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								public void onItemClick (AdapterView<?> arg0, View v, int position, long arg3) {

									String app_id = apps.get(position).getItemParams("id");

									Intent i = new Intent(activity, Activity__Single.class);
									i.putExtra("app_id", app_id);
									i.putExtra("record_position", position);
									startActivityForResult(i, 1);

									last_clicked = v;
								}
							});
							adapter__list_item.notifyDataSetChanged();

							panel_progress.setVisibility(View.GONE);
							apps_list.setVisibility(View.VISIBLE);
							fade_in.setStartOffset(new Random().nextInt(500));
							apps_list.setAnimation(fade_in);
						}

						if (jo.has("tab__paid__recently_added") && !jo.get("tab__paid__recently_added").toString().equals("[]")) {

							JSONObject j_recently_added = jo.getJSONObject("tab__paid__recently_added");

							final ArrayList<ListItem__HashMap> apps = new ArrayList<ListItem__HashMap>();

							LinearLayout panel = (LinearLayout) fv.findViewById(R.id.recently_added);
							final GridView apps_list = (GridView) panel.findViewWithTag("apps_list");
							ProgressBar panel_progress = (ProgressBar) panel.findViewWithTag("panel_progress");

							Button show_more = (Button) panel.findViewWithTag("show_more");
							show_more.setOnClickListener(new View.OnClickListener() {

								public void onClick (View v) {

									Intent i = new Intent(activity, Activity__Category.class);
									i.putExtra("cid", "recently_added");
									i.putExtra("price", "paid");
									startActivity(i);
								}
							});

							RoundedBitmapDrawable[] bitmaps_array = new RoundedBitmapDrawable[j_recently_added.length()];
							loaded_bitmaps.put("tab__paid__recently_added", bitmaps_array);

							for (int i = 1; i <= j_recently_added.length(); i++) {

								JSONObject jr = j_recently_added.getJSONObject(String.valueOf(i));

								HashMap<String, String> fs = new HashMap<String, String>();
								Iterator<String> iter = jr.keys();
								while (iter.hasNext()) {

									String k = iter.next();
									try {

										String v = String.valueOf(jr.get(k));
										fs.put(k, v);
									} catch (JSONException e) {

										e.printStackTrace();
									}
								}
								apps.add(new ListItem__HashMap(fs));
							}

							final Adapter__ListItem adapter__list_item = new Adapter__ListItem(activity, apps, R.layout.listitem__cell_middle, "tab__paid__recently_added");
							apps_list.setAdapter(adapter__list_item);
							apps_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								public void onItemClick (AdapterView<?> arg0, View v, int position, long arg3) {

									String app_id = apps.get(position).getItemParams("id");

									Intent i = new Intent(activity, Activity__Single.class);
									i.putExtra("app_id", app_id);
									i.putExtra("record_position", position);
									startActivityForResult(i, 1);

									last_clicked = v;
								}
							});
							adapter__list_item.notifyDataSetChanged();

							panel_progress.setVisibility(View.GONE);
							apps_list.setVisibility(View.VISIBLE);
							fade_in.setStartOffset(new Random().nextInt(500));
							apps_list.setAnimation(fade_in);
						}
					}
				}
				// Developers tab, position 5. button_all opens the full developer list with no
				// ordering extra, while the panel's show_more adds order_by "rating".
				if (key.equals("get_tab_developers")) {

					PlaceholderFragment pf = (PlaceholderFragment) fm.findFragmentByTag("android:switcher:" + R.id.tabs_pager + ":5");
					if (pf != null) {

						View fv = pf.getView();

						Button button_all = (Button) fv.findViewById(R.id.button_all);
						button_all.setOnClickListener(new View.OnClickListener() {

							public void onClick (View v) {

								Intent i = new Intent(activity, Activity__Developers.class);
								startActivity(i);
							}
						});

						if (jo.has("tab__developers__top_rated") && !jo.get("tab__developers__top_rated").toString().equals("[]")) {

							JSONObject j_top_rated = jo.getJSONObject("tab__developers__top_rated");

							final ArrayList<ListItem__HashMap> developers = new ArrayList<ListItem__HashMap>();

							LinearLayout panel = (LinearLayout) fv.findViewById(R.id.top_rated);
							final ListView developers_list = (ListView) panel.findViewWithTag("developers_list");
							ProgressBar panel_progress = (ProgressBar) panel.findViewWithTag("panel_progress");

							Button show_more = (Button) panel.findViewWithTag("show_more");
							show_more.setOnClickListener(new View.OnClickListener() {

								public void onClick (View v) {

									Intent i = new Intent(activity, Activity__Developers.class);
									i.putExtra("order_by", "rating");
									startActivity(i);
								}
							});

							RoundedBitmapDrawable[] bitmaps_array = new RoundedBitmapDrawable[j_top_rated.length()];
							loaded_bitmaps.put("tab__developers__top_rated", bitmaps_array);

							for (int i = 1; i <= j_top_rated.length(); i++) {

								JSONObject jr = j_top_rated.getJSONObject(String.valueOf(i));

								HashMap<String, String> fs = new HashMap<String, String>();
								Iterator<String> iter = jr.keys();
								while (iter.hasNext()) {

									String k = iter.next();
									try {

										String v = String.valueOf(jr.get(k));
										fs.put(k, v);
									} catch (JSONException e) {

										e.printStackTrace();
									}
								}
								developers.add(new ListItem__HashMap(fs));
							}

							final Adapter__ListItem adapter__list_item = new Adapter__ListItem(activity, developers, R.layout.listitem__line_small_ext, "tab__developers__top_rated");
							developers_list.setAdapter(adapter__list_item);
							developers_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								public void onItemClick (AdapterView<?> arg0, View v, int position, long arg3) {

									// Opens the developer page with request code 1.
									// onActivityResult therefore treats its result like an app's
									// and writes any returned record_likes into the tapped row.
									String did = developers.get(position).getItemParams("id");

									Intent i = new Intent(activity, Activity__Developer.class);
									i.putExtra("did", did);
									i.putExtra("record_position", position);
									startActivityForResult(i, 1);

									last_clicked = v;
								}
							});
							adapter__list_item.notifyDataSetChanged();

							panel_progress.setVisibility(View.GONE);
							developers_list.setVisibility(View.VISIBLE);
							fade_in.setStartOffset(new Random().nextInt(500));
							developers_list.setAnimation(fade_in);
						}
					}
				}
			}
		} catch (JSONException e) {

			// Any JSON error above lands here. Panels filled before the error stay as they were
			// filled.
			e.printStackTrace();
		}
	}

	/**
	 * Inner, not static, because getCount and getPageTitle read the activity's tabs, res and pn.
	 * Pages are PlaceholderFragments made by index. FragmentPagerAdapter calls getItem only when
	 * no fragment with the page's tag already exists in fm.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter (FragmentManager fm) {

			super(fm);
		}

		@Override
		public Fragment getItem (int position) {

			return PlaceholderFragment.newInstance(position);
		}

		public int getCount () {

			return tabs.length;
		}

		public CharSequence getPageTitle (int position) {

			// Builds the resource name at run time, so position 3 looks up "tab_free". If no such
			// string exists, getIdentifier returns 0 and getString throws
			// Resources.NotFoundException.
			return res.getString(res.getIdentifier("tab_" + tabs[position], "string", pn));
		}
	}

	/**
	 * Static nested and built through newInstance with arguments, so the framework can re-create
	 * it after a restart with its tab index intact.
	 */
	public static class PlaceholderFragment extends Fragment {

		private Activity activity;
		private Resources res;
		private View rootView;

		/**
		 * Stores the page index under "tab", which onCreateView reads back to choose its layout
		 * and request.
		 */
		public static PlaceholderFragment newInstance (int sectionNumber) {

			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt("tab", sectionNumber);
			fragment.setArguments(args);

			return fragment;
		}

		/**
		 * Each time its view is made, the fragment inflates its tab's layout and sends that tab's
		 * request. The reply later reaches the activity's onTaskComplete, which fills this same
		 * view. Positions 1 and 2 share fragment__categories. An index outside 0–5 leaves rootView
		 * unchanged.
		 */
		public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			// The fragment is attached while its view is being created, so getActivity returns the
			// hosting activity here.
			activity = getActivity();
			res = activity.getResources();

			switch (getArguments().getInt("tab")) {

				case 0: {

					rootView = inflater.inflate(R.layout.fragment__home, container, false);
					getHomeData(activity);

					break;
				}
				case 1: {

					rootView = inflater.inflate(R.layout.fragment__categories, container, false);
					getCategoriesData(activity);

					break;
				}
				case 2: {

					rootView = inflater.inflate(R.layout.fragment__categories, container, false);
					getWatchfacesData(activity);

					break;
				}
				case 3: {

					rootView = inflater.inflate(R.layout.fragment__free, container, false);
					getFreeData(activity);

					break;
				}
				case 4: {

					rootView = inflater.inflate(R.layout.fragment__paid, container, false);
					getPaidData(activity);

					break;
				}
				case 5: {

					rootView = inflater.inflate(R.layout.fragment__developers, container, false);
					getDevelopersData(activity);

					break;
				}
			}

			return rootView;
		}
	}

	protected void onActivityResult (int requestCode, int resultCode, Intent intent) {

		// Every detail screen started here uses request code 1. The screen is updated only for
		// RESULT_OK with both extras present.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {

			if (intent.hasExtra("record_likes") && intent.hasExtra("record_position")) {

				// The tapped cell, kept in last_clicked, gets the new like count. A screen recreated
				// since the tap has none.
				TextView record_likes = last_clicked == null ? null : (TextView) last_clicked.findViewWithTag("record_likes");
				if (record_likes != null) record_likes.setText(intent.getStringExtra("record_likes"));
			}
		}
	}

	/**
	 * A banner's action names the Utils__Common method that a tap runs (doUrl or doCall), with
	 * the banner's target as its one argument.
	 */
	private void doBannerAction (String action, String target) {

		try {

			// getMethod finds only a public method whose parameters are exactly (Activity,
			// String[]), and invoke with a null receiver works only for a static one. The target
			// goes in a one-element array. An unknown action name throws NoSuchMethodException, a
			// ReflectiveOperationException, which is printed, and the tap then does nothing.
			Utils__Common.class.getMethod(action, Activity.class, String[].class).invoke(null, activity, new String[] {target});
		} catch (ReflectiveOperationException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Sends the push token with the stored referrer, or "" when none is saved. token must be set
	 * first, and both callers set it before calling.
	 */
	private void getUserData (Activity activity) {

		String referrer = prefs.getString("referrer", "");

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("key", "get_user");
		params.put("token", token);
		params.put("referrer", referrer);
		Utils__Common.getServerData(activity, params);
	}

	/**
	 * Each of these static builders sends only a "key", and that string must match the
	 * onTaskComplete branch that renders the reply. Being static lets the static
	 * PlaceholderFragment call them. get_tab_home fills the fragment at position 0.
	 */
	private static void getHomeData (Activity activity) {

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("key", "get_tab_home");
		Utils__Common.getServerData(activity, params);
	}

	/**
	 * The reply fills position 1 through the get_categories branch.
	 */
	private static void getCategoriesData (Activity activity) {

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("key", "get_categories");
		Utils__Common.getServerData(activity, params);
	}

	/**
	 * The reply fills position 2 through the get_watchfaces branch.
	 */
	private static void getWatchfacesData (Activity activity) {

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("key", "get_watchfaces");
		Utils__Common.getServerData(activity, params);
	}

	/**
	 * The reply fills position 3 through the get_tab_free branch.
	 */
	private static void getFreeData (Activity activity) {

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("key", "get_tab_free");
		Utils__Common.getServerData(activity, params);
	}

	/**
	 * The reply fills position 4 through the get_tab_paid branch.
	 */
	private static void getPaidData (Activity activity) {

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("key", "get_tab_paid");
		Utils__Common.getServerData(activity, params);
	}

	/**
	 * The reply fills position 5 through the get_tab_developers branch.
	 */
	private static void getDevelopersData (Activity activity) {

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("key", "get_tab_developers");
		Utils__Common.getServerData(activity, params);
	}
}
