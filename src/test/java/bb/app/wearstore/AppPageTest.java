/*
 * Robolectric tests of the app page (Activity__Single) and of the screens that open it. Each test
 * launches the main screen or a category against the store server that StoreTestBase starts, and
 * waitFor idles the main looper until the replies land. The test then reads views by tag and reads
 * the intents the page starts through the activity shadows. A like goes to the server as
 * toggle_like, is written to the default preferences file, and returns to the opener as a result
 * whose record_likes and record_position update that row. The preview viewer, the scroll-height
 * helper and a row's price button are covered too.
 */
package bb.app.wearstore;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class AppPageTest extends StoreTestBase {

    /**
     * STORE and REFERRER bracket the package name in the store link that both the price buttons
     * and the share text must carry.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=";
    private static final String REFERRER = "&referrer=utm_source=wearstore&utm_medium=android_app";

    /**
     * Lookup is by tag, because the page's data block and the list rows mark their views with tags
     * rather than ids; a missing tag gives null and so a NullPointerException here.
     */
    private static String text(View root, String tag) {
        return ((TextView) root.findViewWithTag(tag)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * An unreadable or not yet written file gives "", so a waitFor on its text keeps polling
     * instead of failing at once.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    /** A list of the main screen's home tab, once it is filled. */
    private static AdapterView<?> homeList(Activity__General general, int panel) throws InterruptedException {
        // The home tab has several panels, each with its own list tagged apps_list, and panel
        // picks one; a laid-out child is awaited because click reads the row view through
        // getChildAt.
        AdapterView<?> list = (AdapterView<?>) tab(general, 0).findViewById(panel).findViewWithTag("apps_list");
        waitFor("home list", () -> list.getAdapter() != null && list.getChildCount() > 0);
        return list;
    }

    /** Taps a row and opens the app page it starts, once get_app has landed. */
    private static Activity__Single openApp(Activity opener, AdapterView<?> list, int row) throws InterruptedException {
        click(list, row);
        Activity__Single single = next(opener, Activity__Single.class);
        // The page makes R.id.sv visible only once get_app's reply is bound, so every read after
        // this sees the server's values.
        waitFor("the app page", () -> single.findViewById(R.id.sv).getVisibility() == View.VISIBLE);
        return single;
    }

    @Test
    public void pageShowsTheServersValuesAndItsButtonsOpenDeveloperStoreAndShare() throws Exception {
        Activity__General general = launchGeneral();
        AdapterView<?> recent = homeList(general, R.id.recently_added);

        // The caption is checked twice, in the data block and in the title bar under R.id.rl.
        Activity__Single yoga = openApp(general, recent, 0);
        View data = yoga.findViewById(R.id.app_data);
        assertEquals(asList("Yoga Breaths", "Yoga Breaths", "5,000+", "22", "641"), asList(text(data, "app_caption"),
                text(yoga.findViewById(R.id.rl), "caption"), text(data, "app_installs"), text(data, "app_likes"), text(data, "app_views")));
        assertEquals(4.9f, ((RatingBar) data.findViewWithTag("app_rating")).getRating(), 0.01f);
        assertEquals(asList("Guided breathing.", "Night mode.", "1.2", "7.0 and up", "Everyone"), asList(text(yoga, R.id.description),
                text(yoga, R.id.whats_new), text(yoga, R.id.version), text(yoga, R.id.requires_android), text(yoga, R.id.content_rating)));
        assertEquals(asList("Quiet Hours", "Calm apps for busy days", "Free"),
                asList(text(data, "developer_caption"), text(data, "developer_description"), text(data, "button_gp")));
        ImageView icon = (ImageView) data.findViewWithTag("preview_image");
        // The icon arrives after the text, so the looper keeps running until a drawable 96 pixels
        // wide is set.
        waitFor("the icon", () -> icon.getDrawable() != null && icon.getDrawable().getIntrinsicWidth() == 96);

        // A second row opened from the same list shows that nothing from the first page carries
        // over.
        Activity__Single run = openApp(general, recent, 1);
        data = run.findViewById(R.id.app_data);
        assertEquals(asList("Run Coach", "301", "Northwind Labs", "Voice cues for your runs."), asList(text(data, "app_caption"),
                text(data, "app_views"), text(data, "developer_caption"), text(run, R.id.description)));

        // The shadow queues each started intent, and getNextStartedActivity takes them in order,
        // so each check must follow its own click; the developer button passes the developer's id
        // as "did".
        data.findViewWithTag("button_developer").performClick();
        assertEquals("d1", shadowOf(run).getNextStartedActivity().getStringExtra("did"));
        data.findViewWithTag("button_gp").performClick();
        Intent store = shadowOf(run).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // For this row the link is STORE + "com.northwind.runcoach" + REFERRER.
        assertEquals(STORE + "com.northwind.runcoach" + REFERRER, store.getDataString());
        data.findViewWithTag("button_share").performClick();
        Intent chooser = shadowOf(run).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share goes through a chooser whose EXTRA_INTENT carries the same link after a fixed
        // sentence.
        assertEquals("I recommend this app: \n" + STORE + "com.northwind.runcoach" + REFERRER, share.getStringExtra(Intent.EXTRA_TEXT));
        run.findViewById(R.id.back).performClick();
        assertTrue(run.isFinishing());
    }

    /** Likes the app of a row, checks the page and the result, and hands the result back to the opener. */
    private void likeAndReturn(Activity opener, AdapterView<?> list, int row, String appId, String likes) throws Exception {
        // The token must be stored before the page opens, because toggle_like sends it; commit
        // writes at once.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("token", "token-7").commit();
        Activity__Single single = openApp(opener, list, row);
        View data = single.findViewById(R.id.app_data);
        data.findViewWithTag("button_like").performClick();
        // The count shown comes from the server's reply, so the wait ends only when it equals
        // likes.
        waitFor("the like", () -> text(data, "app_likes").equals(likes));

        List<JSONObject> requests = server.requests("toggle_like");
        // The last toggle_like is used because one test may like several apps against the same
        // server.
        JSONObject request = requests.get(requests.size() - 1);
        assertEquals(asList("token-7", appId, "true"), asList(request.getString("token"), request.getString("app_id"), request.getString("value")));
        assertEquals(View.GONE, data.findViewWithTag("button_like").getVisibility());
        // The liked id has to reach the preferences XML on disk, and this is polled because the
        // write need not be done when the new count shows.
        File stored = new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs/bb.app.wearstore_preferences.xml");
        waitFor("the like on disk", () -> read(stored).contains("<string>" + appId + "</string>"));
        ShadowActivity result = shadowOf(single);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        assertEquals(likes, result.getResultIntent().getStringExtra("record_likes"));
        // record_position echoes the row the opener passed, so the opener knows which row to
        // update.
        assertEquals(row, result.getResultIntent().getIntExtra("record_position", -1));

        // receiveResult hands the page's result to the opener's onActivityResult; the row's view
        // sits at row minus the first visible position.
        shadowOf(opener).receiveResult(single.getIntent(), result.getResultCode(), result.getResultIntent());
        assertEquals(likes, text(list.getChildAt(row - list.getFirstVisiblePosition()), "record_likes"));

        // A fresh page for the same intent must start with the like button hidden, taken from the
        // stored like.
        Activity__Single again = Robolectric.buildActivity(Activity__Single.class, single.getIntent()).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.app_data).findViewWithTag("button_like").getVisibility());
    }

    @Test
    public void likeFromACategoryCellShowsTheServersCountThere() throws Exception {
        Activity__Category category = openFirstCategory();
        AdapterView<?> grid = category.findViewById(R.id.apps_list);
        // More than one child is awaited because row 1 is tapped.
        waitFor("the grid", () -> grid.getChildCount() > 1);

        likeAndReturn(category, grid, 1, "a3", "13");
    }

    @Test
    public void likeFromAMainScreenListShowsTheServersCountThere() throws Exception {
        Activity__General general = launchGeneral();
        // Two likes on one screen: a9 in most liked becomes 91, then a5 in recently added becomes
        // 23.
        likeAndReturn(general, homeList(general, R.id.most_liked), 0, "a9", "91");
        likeAndReturn(general, homeList(general, R.id.recently_added), 0, "a5", "23");
    }

    @Test
    public void previewTapOpensTheViewerAtThatPreview() throws Exception {
        Activity__General general = launchGeneral();
        Activity__Single pulse = openApp(general, homeList(general, R.id.most_liked), 1);
        ViewPager previews = ((PagerContainer) pulse.findViewById(R.id.pager_container)).getViewPager();
        waitFor("the previews", () -> previews.getChildCount() > 1);
        // Another app's page opened over this one leaves this page its own previews.
        Activity__Single run = Robolectric.buildActivity(Activity__Single.class,
                new Intent(pulse, Activity__Single.class).putExtra("app_id", "a3")).setup().get();
        waitFor("the other page", () -> run.findViewById(R.id.sv).getVisibility() == View.VISIBLE);
        // The page still has all three previews after another page was built over it.
        assertEquals(3, previews.getAdapter().getCount());

        // Tapping preview 1 must open the viewer at index 1 of the same three images.
        previews.getChildAt(1).performClick();
        Activity__Image viewer = next(pulse, Activity__Image.class);
        ViewPager pages = viewer.findViewById(R.id.image_pager);
        assertEquals(3, pages.getAdapter().getCount());
        assertEquals(1, pages.getCurrentItem());
        // The zoom transformer: the page in view is whole, the pages beside it shrink and fade.
        for (int i = 0; i < pages.getChildCount(); i++) {
            View page = pages.getChildAt(i);
            // The current page starts at the pager's scroll offset, and its neighbours sit one
            // page away, at position ±1. With the transformer that gives scale 1 - 0.15·1 = 0.85
            // and alpha 1 - 0.5·1 = 0.5.
            boolean current = page.getLeft() == pages.getScrollX();
            assertEquals(current ? 1f : 0.85f, page.getScaleX(), 0.01f);
            assertEquals(current ? 1f : 0.5f, page.getAlpha(), 0.01f);
        }
        viewer.findViewById(R.id.do_back).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void scrolledHeightShrinksSteadilyToItsFinish() {
        // 50 dp in pixels is where the height must stop.
        int finish = Utils__Common.dpToPx(50, RuntimeEnvironment.getApplication());
        float height = Utils__Common.getHeightForView(0, RuntimeEnvironment.getApplication());
        // At each pixel step up to 300 dp the height must not rise, drop by at most one pixel, or
        // go below finish, and after the last step it must equal finish exactly.
        for (int position = 1; position <= Utils__Common.dpToPx(300, RuntimeEnvironment.getApplication()); position++) {
            float next = Utils__Common.getHeightForView(position, RuntimeEnvironment.getApplication());
            assertTrue("at " + position, next <= height && next >= height - 1 && next >= finish);
            height = next;
        }
        assertEquals(finish, height, 0f);
    }

    @Test
    public void rowPriceButtonOpensThatPackagesStorePage() throws Exception {
        Activity__General general = launchGeneral();
        AdapterView<?> liked = homeList(general, R.id.most_liked);
        // Row 0 of most liked carries the package com.pixelforge.classic, and its buy button opens
        // that package's store link.
        liked.getChildAt(0).findViewWithTag("button_buy").performClick();
        Intent store = shadowOf(general).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE + "com.pixelforge.classic" + REFERRER, store.getDataString());
    }
}
