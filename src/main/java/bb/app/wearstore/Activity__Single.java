/*
 * Shows one store app's detail page. onCreate reads app_id from the launching intent, finds the
 * views by id and by tag, and sends a get_app request through Utils__Common.getServerData.
 * onTaskComplete parses a JSON reply and, for get_app, fills the text, rating, store and share
 * buttons, the developer block and a ViewPager of preview images built by the inner
 * MyPagerAdapter, then reveals the scroll view. The like button sends toggle_like and keeps the
 * liked app ids in shared preferences. A toggle_like reply updates the like count and sets a
 * result carrying it, plus record_position, for the caller. The views found in onCreate must exist
 * before a reply is handled, since onTaskComplete writes to them directly.
 */
package bb.app.wearstore;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.balysv.materialripple.MaterialRippleLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import me.gujun.android.taggroup.TagGroup;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity__Single extends AppCompatActivity implements Task__Completed {

	private Activity activity;

	private RelativeLayout rl;

	private Resources res;

	private Drawable slide_drawable, pointer_drawable;

	/**
	 * record_position stays -1 unless the intent carries it, and only a value of 0 or more is put
	 * into the result.
	 */
	private int slide_identifier, slide_height, record_position = -1, slider_start = 0;
	private Bitmap slide_bitmap;

	private float nonactive_alpha = 0.3f;

	private ScrollView sv;
	private LinearLayout app_data, designer, slider_pult, developer;
	private FrameLayout preview, designer_preview, developer_preview_view;

	private TextView text, app_caption_view, whats_new, description, caption_nav, requires_android, content_rating, designer_caption, version, developer_caption_view, app_installs_view, app_likes_view, app_views_view, developer_description_view, developer_total_apps_view;
	private RatingBar app_rating_view;
	private Button back, like, button_gp, button_share, button_developer, button_like, menu;
	private ImageView preview_holder, preview_image, developer_preview_image_view;
	private ProgressBar panel_progress, preview_progress, developer_preview_progress_view;
	private TagGroup tags;

	/**
	 * Values from the get_app reply, all kept as strings; app_pn is read later by the store and
	 * share click handlers, and developer_id by the developer button.
	 */
	private String last_action, display_shape, app_id, app_pn, app_caption, app_description, app_whats_new, app_icon, developer_id, developer_caption, developer_description, developer_icon, developer_preview_image, app_price, app_rating_stars, app_rating_votes, app_installs, app_requires_android, app_content_rating, app_version, app_likes, app_views;

	private Adapter__ImagePager slider_pager_adapter;
	private DisplayImageOptions options;

	private SharedPreferences prefs;
	/**
	 * App ids the user has liked, written back to the current_user_liked preference after each tap
	 * on the like button.
	 */
	private Set<String> current_user_liked;
	private FragmentManager fm;
	private MaterialRippleLayout developer_row, designer_row;

	private LinearLayout designer_stats;
	private AlphaAnimation fade_in;

	private String token, pn, did;

	private PagerContainer mContainer;

	public static ViewPager slider_pager;

	public static ArrayList<ListItem__HashMap> previews;
	/**
	 * Previews parsed from the get_app reply; MyPagerAdapter reads it for its count, images and
	 * page widths, so it must be filled before the adapter is attached.
	 */
	private ArrayList<ListItem__HashMap> app_previews;

	/**
	 * Index of the preview page last selected in the pager, updated by onPageSelected.
	 */
	private int current_preview = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = this;
		res = activity.getResources();

		pn = activity.getPackageName();

		fm = getSupportFragmentManager();

		// One shared fade from transparent to opaque over 500 ms; fill-after keeps the view fully
		// opaque once it ends. It is used on the app icon and on the scroll view.
		fade_in = new AlphaAnimation(0.0f, 1.0f);
		fade_in.setDuration(500);
		fade_in.setFillAfter(true);

		Intent i = getIntent();
		app_id = i.getStringExtra("app_id");
		// Both extras are optional; when they are absent the fields keep -1 and null.
		if(i.hasExtra("record_position")){
			record_position = i.getIntExtra("record_position", -1);
		}
		if(i.hasExtra("last_action")){
			last_action = i.getStringExtra("last_action");
		}

		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// A missing token gives the empty string, which is still sent with toggle_like requests.
		token = prefs.getString("token", "");
		// A copy, since the set that getStringSet returns must not be changed and stored back.
		current_user_liked = new HashSet<String>(prefs.getStringSet("current_user_liked", new HashSet<String>()));

		// The global loader is set up here, before any displayImage call in this activity.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(activity).build();
		ImageLoader.getInstance().init(config);

		// Shared display options: the empty drawable while loading, for a missing URI and on
		// failure, plus memory and disk caching, EXIF orientation, and RGB_565 at 2 bytes per
		// pixel instead of 4.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.empty)
				.showImageForEmptyUri(R.drawable.empty)
				.showImageOnFail(R.drawable.empty)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		setContentView(R.layout.activity__single);

		rl = (RelativeLayout) findViewById(R.id.rl);

		sv = (ScrollView) findViewById(R.id.sv);
		// The header's alpha is recomputed from the vertical scroll offset on every scroll change.
		sv.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				rl.setAlpha(Utils__Common.getAlphaForView(sv.getScrollY()));
			}
		});

		// findViewWithTag searches only inside rl; if no view there has the tag, it returns null
		// and the later setText on caption_nav throws.
		caption_nav = (TextView) rl.findViewWithTag("caption");

		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		app_data = (LinearLayout) findViewById(R.id.app_data);

		// These views are found by tag inside app_data, so each tag must be present in that
		// subtree for the later setText and setOnClickListener calls to work.
		app_caption_view = (TextView) app_data.findViewWithTag("app_caption");
		app_rating_view = (RatingBar) app_data.findViewWithTag("app_rating");

		app_installs_view = (TextView) app_data.findViewWithTag("app_installs");

		app_likes_view = (TextView) app_data.findViewWithTag("app_likes");
		app_views_view = (TextView) app_data.findViewWithTag("app_views");

		button_gp = (Button) app_data.findViewWithTag("button_gp");
		button_like = (Button) app_data.findViewWithTag("button_like");
		button_share = (Button) app_data.findViewWithTag("button_share");

		button_developer = (Button) app_data.findViewWithTag("button_developer");


		description = (TextView) findViewById(R.id.description);
		whats_new = (TextView) findViewById(R.id.whats_new);
		version = (TextView) findViewById(R.id.version);
		requires_android = (TextView) findViewById(R.id.requires_android);
		content_rating = (TextView) findViewById(R.id.content_rating);
		tags = (TagGroup) findViewById(R.id.tags);

		preview = (FrameLayout) app_data.findViewWithTag("preview");
		preview.setVisibility(View.VISIBLE);
		preview_image = (ImageView) preview.findViewWithTag("preview_image");
		preview_progress = (ProgressBar) preview.findViewWithTag("preview_progress");
		preview_holder = (ImageView) preview.findViewWithTag("preview_holder");

		panel_progress = (ProgressBar) findViewById(R.id.panel_progress);

		developer_preview_view = (FrameLayout) app_data.findViewWithTag("developer_preview");
		developer_preview_progress_view = (ProgressBar) app_data.findViewWithTag("developer_preview_progress");
		developer_preview_image_view = (ImageView) app_data.findViewWithTag("developer_preview_image");
		developer_caption_view = (TextView) app_data.findViewWithTag("developer_caption");
		developer_description_view = (TextView) app_data.findViewWithTag("developer_description");

		// If the app id is already in the liked set, the like button is hidden. Otherwise each tap
		// flips the button's selected state and sends the new state.
		if(current_user_liked.contains(app_id)){
			button_like.setVisibility(View.GONE);
		}else {
			button_like.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.setSelected(!v.isSelected());

					HashMap<String, String> f = new HashMap<String, String>();
					f.put("token", token);
					f.put("key", "toggle_like");
					f.put("app_id", app_id);
					// value is "true" after the first tap and "false" after a second, so the
					// request carries the state the button now shows.
					f.put("value", String.valueOf(v.isSelected()));
					Utils__Common.getServerData(activity, f);

					// The local set follows the same state, then is written back with apply, which
					// saves asynchronously.
					if (v.isSelected()) {
						current_user_liked.add(app_id);
					} else {
						current_user_liked.remove(app_id);
					}

					prefs.edit().putStringSet("current_user_liked", current_user_liked).apply();
				}
			});
		}

		mContainer = (PagerContainer) findViewById(R.id.pager_container);

		// This requests the app's data; onTaskComplete fills the page when it handles a reply
		// whose key is get_app.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("key", "get_app");
		params.put("app_id", app_id);
		Utils__Common.getServerData(activity, params);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				if (intent.hasExtra("record_followers")) {
				}
			}
		}
	}

	@Override
	public void onTaskComplete(String result) {
		// The reply must be a JSON object with error, message and key. A missing field or
		// malformed JSON throws JSONException, which is only printed, and processing stops at that
		// point.
		try {
			JSONObject jo = new JSONObject(result);

			Boolean error = jo.getBoolean("error");
			String message = jo.getString("message");
			String key = jo.getString("key");

			// Any non-empty message is shown as a toast, whether or not error is set.
			if (!message.equals("")) {
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}

			if (!error) {

				if (key.equals("get_app")) {
					// A reply whose app is an empty JSON array, which prints as [], is skipped
					// here, since getJSONObject would throw on it.
					if((jo.has("app")) && (!jo.get("app").toString().equals("[]"))) {
						JSONObject j_app = jo.getJSONObject("app");

						JSONObject j_previews = null, j_developer = null;
						if(j_app.has("previews")){
							j_previews = j_app.getJSONObject("previews");
						}
						if(j_app.has("developer")){
							j_developer = j_app.getJSONObject("developer");
						}
						// Each getString throws if its field is missing, which ends this block
						// early, so the scroll view is then never shown and panel_progress stays
						// visible.
						app_pn = j_app.getString("package");
						app_icon = j_app.getString("icon");
						app_caption = j_app.getString("caption");
						app_description = j_app.getString("description");
						app_whats_new = j_app.getString("whats_new");
						app_price = j_app.getString("price");
						app_rating_stars = j_app.getString("rating_stars");
						app_rating_votes = j_app.getString("rating_votes");
						app_installs = j_app.getString("installs");
						app_version = j_app.getString("version");
						app_requires_android = j_app.getString("requires_android");
						app_content_rating = j_app.getString("content_rating");

						app_likes = j_app.getString("likes");
						app_views = j_app.getString("views");

						app_caption_view.setText(app_caption);
						caption_nav.setText(app_caption);

						// The description and what's-new texts are parsed as HTML and shown as
						// styled text.
						description.setText(Html.fromHtml(app_description));

						whats_new.setText(Html.fromHtml(app_whats_new));

						button_gp.setText(app_price);
						// The store URL is built from the package name when the button is tapped,
						// not when the listener is set.
						button_gp.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								String url = Utils__Common.getStoreUrl(app_pn);

								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse(url));
								activity.startActivity(i);
							}
						});

						// rating_stars must parse as a float, for example "4.5"; any other text
						// throws NumberFormatException, which is not a JSONException.
						app_rating_view.setRating(Float.parseFloat(app_rating_stars));

						app_installs_view.setText(app_installs);

						version.setText(app_version);
						requires_android.setText(app_requires_android);
						content_rating.setText(app_content_rating);

						app_likes_view.setText(app_likes);
						app_views_view.setText(app_views);

						// The share text pairs a fixed line with the store URL and is offered
						// through a chooser titled with action_share.
						button_share.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent sharingIntent = new Intent(Intent.ACTION_SEND);
								sharingIntent.setType("text/plain");
								String url = Utils__Common.getStoreUrl(app_pn);
								String shareBody = "I recommend this app: \n" + url;
								sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Android Wear Store");
								sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
								startActivity(Intent.createChooser(sharingIntent, res.getString(R.string.action_share)));
							}
						});

						// The icon loads into preview_image. Progress starts at 0 and is hidden on
						// failure or completion, and the image fades in once it has loaded.
						ImageLoader.getInstance().displayImage(app_icon, preview_image, options, new SimpleImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
								preview_progress.setProgress(0);
								preview_progress.setVisibility(View.VISIBLE);
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								preview_progress.setVisibility(View.GONE);
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								preview_progress.setVisibility(View.GONE);

								preview_image.setAnimation(fade_in);
							}
						}, new ImageLoadingProgressListener() {
							@Override
							public void onProgressUpdate(String imageUri, View view, int current, int total) {
								// The bytes loaded, as a rounded percentage: 512 of 2048 gives 25.
								preview_progress.setProgress(Math.round(100.0f * current / total));
							}
						});

						// The developer block is filled only when the reply includes a developer
						// object; its caption and description views are made visible here.
						if(j_developer != null){
							developer_id = j_developer.getString("id");

							developer_preview_image = j_developer.getString("icon");
							developer_caption = j_developer.getString("caption");
							developer_description = j_developer.getString("description");

							developer_caption_view.setVisibility(View.VISIBLE);
							developer_caption_view.setText(developer_caption);
							developer_description_view.setVisibility(View.VISIBLE);
							developer_description_view.setText(developer_description);
							button_developer.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent i = new Intent(activity, Activity__Developer.class);
									i.putExtra("did", developer_id);
									// Request code 1 is the one onActivityResult checks for.
									startActivityForResult(i, 1);
								}
							});

							// For the developer icon only the spinner is shown and hidden; no
							// percentage is displayed.
							ImageLoader.getInstance().displayImage(developer_preview_image, developer_preview_image_view, options, new SimpleImageLoadingListener() {
								@Override
								public void onLoadingStarted(String imageUri, View view) {
									developer_preview_progress_view.setVisibility(View.VISIBLE);
								}

								@Override
								public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
									developer_preview_progress_view.setVisibility(View.GONE);
								}

								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
									developer_preview_progress_view.setVisibility(View.GONE);
								}
							}, new ImageLoadingProgressListener() {
								@Override
								public void onProgressUpdate(String imageUri, View view, int current, int total) {

								}
							});
						}

						if(j_previews != null){
							// This page's own list. The static previews is pointed at it when a
							// preview is tapped, since Activity__Image reads it from there.
							app_previews = new ArrayList<ListItem__HashMap>();
							// Previews arrive as an object keyed "1" to "n", not as an array. For
							// n keys the loop asks for 1 to n, so a gap in the numbering throws
							// JSONException and stops the rest of the page setup.
							for(int i=1; i<=j_previews.length(); i++){
								JSONObject jr = j_previews.getJSONObject(String.valueOf(i));
								HashMap<String, String> fs = new HashMap<String, String>();
								for (Iterator<String> iter = jr.keys(); iter.hasNext(); ) {
									String k = iter.next();
									try {
										// Every value is turned into a string, so width and height
										// are later parsed back with Integer.parseInt.
										String v = String.valueOf(jr.get(k));
										fs.put(k, v);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								app_previews.add(new ListItem__HashMap(fs));
							}

							ViewPager pager = mContainer.getViewPager();

							// The adapter reads app_previews directly, so it is created only after
							// the list is filled.
							PagerAdapter adapter = new MyPagerAdapter();

							pager.setAdapter(adapter);
							// One page on each side of the current one is kept built.
							pager.setOffscreenPageLimit(1);
							pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
								@Override
								public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

								}

								@Override
								public void onPageSelected(int position) {
									// The page showing. A tap on a preview sends that preview's
									// own position, not this one.
									current_preview = position;
								}

								@Override
								public void onPageScrollStateChanged(int state) {

								}
							});
							// There are 15 dp between pages, converted to pixels, and the pager
							// does not clip its pages to their own bounds.
							pager.setPageMargin(Utils__Common.dpToPx(15, activity));
							pager.setClipChildren(false);
						}

						// The page content appears only after a get_app reply has been parsed
						// without error; it fades in and the loading spinner is hidden.
						sv.setVisibility(View.VISIBLE);
						sv.setAnimation(fade_in);

						panel_progress.setVisibility(View.GONE);
					}
				}

				if (key.equals("toggle_like")) {
					// A missing or empty record_likes leaves the count and the button as they are.
					if ((jo.has("record_likes")) && (!jo.get("record_likes").toString().equals(""))) {
						String record_likes_string = jo.getString("record_likes");

						app_likes_view.setText(record_likes_string);

						// The result gives the caller the new like count. record_position is added
						// only when the caller supplied one.
						Intent intent = new Intent();
						intent.putExtra("record_likes", record_likes_string);
						if (record_position >= 0) {
							intent.putExtra("record_position", record_position);
						}
						setResult(RESULT_OK, intent);

						// Once the server has confirmed a toggle, the like button is hidden.
						button_like.setVisibility(View.GONE);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one ImageView per entry in app_previews. A tap opens Activity__Image.
	 */
	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page is a new ImageView loaded from the item's image URL, and its loading
			// callbacks do nothing.
			ImageView v = new ImageView(Activity__Single.this);
			ImageLoader.getInstance().displayImage(app_previews.get(position).getItemParams("image"), v, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				}
			}, new ImageLoadingProgressListener() {
				@Override
				public void onProgressUpdate(String imageUri, View view, int current, int total) {

				}
			});

			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, Activity__Image.class);
					// Sends this item's position, so the viewer opens at the tapped preview.
					intent.putExtra("current_preview", position);
					previews = app_previews;
					activity.startActivity(intent);
				}
			});

			// The view is added to the container and returned as the page key. isViewFromObject
			// matches it by identity, and destroyItem removes that same view.
			container.addView(v);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return app_previews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		// Page width follows the preview image's aspect ratio
		@Override
		public float getPageWidth(int position) {
			// This is width over height, as a fraction of the pager's width: a 320 by 480 preview
			// gives about 0.67. A non-numeric value throws NumberFormatException, and a height of
			// 0 gives an infinite width.
			int w = Integer.parseInt(app_previews.get(position).getItemParams("width"));
			int h = Integer.parseInt(app_previews.get(position).getItemParams("height"));
			return (float) w / h;
		}
	}
}
