/*
 * Robolectric tests of the paged list screens (a category, the developers list and one developer's
 * apps) and of the row adapter. scrollThrough drives paging by selecting the last row until the
 * server has logged the expected number of requests and both progress views are gone. The logged
 * requests then show each page number and filter that was sent. Other tests cover asking again
 * after a failed page, handing a likes result to freshly built screens, and a recycled row hiding
 * what its new item lacks.
 */
package bb.app.wearstore;

import static java.util.Arrays.asList;
import static java.util.Collections.singleton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ListScreensTest extends StoreTestBase {

    private static String caption(Activity screen) {
        return ((TextView) screen.findViewById(R.id.rl).findViewWithTag("caption")).getText().toString();
    }

    /**
     * optString is used so that a request without param does not throw.
     */
    private static List<String> sent(List<JSONObject> requests, String param) {
        List<String> values = new ArrayList<>();
        for (JSONObject request : requests) values.add(request.optString(param));
        return values;
    }

    /** Scrolls a list screen to its end until it has sent that many requests and shown the last reply. */
    private void scrollThrough(Activity screen, AbsListView list, String key, int requests) throws InterruptedException {
        // Each poll selects the last row, which runs the list's scroll listener and so asks for
        // the next page. The request count must match exactly, so an extra request ends in a
        // timeout. Both progress views must be gone, so the last reply is bound before any row is
        // read.
        waitFor(requests + " pages of " + key, () -> {
            if (list.getCount() > 0) list.setSelection(list.getCount() - 1);
            return server.requests(key).size() == requests
                    && screen.findViewById(R.id.more_progress).getVisibility() == View.GONE
                    && screen.findViewById(R.id.panel_progress).getVisibility() == View.GONE;
        });
    }

    @Test
    public void categoryRowPagesOnlyItsAppsUntilAnEmptyPageAndOpensAnApp() throws Exception {
        Activity__Category category = openFirstCategory();
        AbsListView grid = category.findViewById(R.id.apps_list);

        // Three get_category requests: pages 1 and 2 hold the five apps, and page 3 comes back
        // empty and ends the paging.
        scrollThrough(category, grid, "get_category", 3);
        assertEquals("Fitness", caption(category));
        assertEquals(asList("Yoga Breaths", "Run Coach", "Pulse Watch", "Step Counter", "Interval Timer"), captions(grid));
        assertEquals(asList("1", "2", "3"), sent(server.requests("get_category"), "page"));
        // Every page keeps the category id c1 that the tapped row gave.
        assertEquals(singleton("c1"), new HashSet<>(sent(server.requests("get_category"), "cid")));

        // After the empty page, a scroll to the end must send nothing: settle runs the looper a
        // while and the count stays 3.
        category.onScroll(grid, 0, grid.getAdapter().getCount(), grid.getAdapter().getCount());
        settle();
        assertEquals(3, server.requests("get_category").size());

        click(grid, 2);
        Intent single = shadowOf(category).getNextStartedActivity();
        assertEquals(Activity__Single.class.getName(), single.getComponent().getClassName());
        assertEquals("a2", single.getStringExtra("app_id"));
        // Row 2 passes app a2 and its own position, which the app page returns in the likes
        // result.
        assertEquals(2, single.getIntExtra("record_position", -1));

        category.findViewById(R.id.back).performClick();
        assertTrue(category.isFinishing());
    }

    @Test
    public void freeShowMoreShowsOnlyFreeApps() throws Exception {
        Activity__General general = launchGeneral();
        // Tab 3 is Free; its recently added panel is ready once its progress view is gone.
        View free = tab(general, 3);
        View panel = free.findViewById(R.id.recently_added);
        waitFor("free tab", () -> panel.findViewWithTag("panel_progress").getVisibility() == View.GONE);
        panel.findViewWithTag("show_more").performClick();
        Activity__Category category = next(general, Activity__Category.class);

        AbsListView grid = category.findViewById(R.id.apps_list);
        scrollThrough(category, grid, "get_category", 3);
        assertEquals("Recently added", caption(category));
        assertEquals(6, grid.getAdapter().getCount());
        // Six rows over three pages, and every price button reads Free.
        assertEquals(singleton("Free"), prices(grid));
    }

    @Test
    public void topRatedDevelopersComeByRatingAndADeveloperShowsOnlyItsApps() throws Exception {
        Activity__General general = launchGeneral();
        // Tab 5 is Developers; show more on its top rated panel opens the full developers list.
        View panel = tab(general, 5).findViewById(R.id.top_rated);
        waitFor("developers tab", () -> panel.findViewWithTag("panel_progress").getVisibility() == View.GONE);
        panel.findViewWithTag("show_more").performClick();
        Activity__Developers developers = next(general, Activity__Developers.class);

        AbsListView list = developers.findViewById(R.id.developers_list);
        scrollThrough(developers, list, "get_developers", 3);
        assertEquals(asList("Quiet Hours", "Northwind Labs", "Blue Orbit", "Pixel Forge", "Tiny Gears"), captions(list));
        // order_by rating is sent with every page, not only the first.
        assertEquals(asList("rating", "rating", "rating"), sent(server.requests("get_developers"), "order_by"));

        click(list, 1);
        Activity__Developer developer = next(developers, Activity__Developer.class);
        AbsListView apps = developer.findViewById(R.id.apps_list);
        // The developer's apps come in two requests, each filtered by did d1.
        scrollThrough(developer, apps, "get_developer", 2);
        assertEquals("Northwind Labs", caption(developer));
        assertEquals(asList("Run Coach", "Step Counter"), captions(apps));
        assertEquals(singleton("d1"), new HashSet<>(sent(server.requests("get_developer"), "did")));
    }

    /**
     * After an error reply to a next page, the next scroll to the end asks for that page again. The
     * screen is never laid out, so only the scrolls here ask for pages.
     */
    private <T extends Activity & Task__Completed & AbsListView.OnScrollListener> void retriesAFailedPage(
            Class<T> type, Intent intent, int list, String key) throws InterruptedException {
        T screen = Robolectric.buildActivity(type, intent).create().start().resume().get();
        AbsListView view = screen.findViewById(list);
        waitFor("the first page of " + key, () -> view.getAdapter().getCount() > 0);
        int count = view.getAdapter().getCount();
        // A first row of 0 with as many visible rows as there are rows means the end is in view,
        // so the screen asks for page 2.
        screen.onScroll(view, 0, count, count);
        // The error reply for key goes straight to the screen's callback, and it must hide the
        // more-progress view.
        screen.onTaskComplete("{\"error\": true, \"message\": \"Try again later\", \"key\": \"" + key + "\"}");
        assertEquals(View.GONE, screen.findViewById(R.id.more_progress).getVisibility());
        // The same scroll now asks for page 2 again, so the server logs pages 1, 2 and 2.
        screen.onScroll(view, 0, count, count);
        waitFor("the second ask for page 2", () -> server.requests(key).size() == 3);
        assertEquals(asList("1", "2", "2"), sent(server.requests(key), "page"));
    }

    @Test
    public void listScreensAskForAFailedPageAgain() throws Exception {
        retriesAFailedPage(Activity__Category.class, new Intent().putExtra("cid", "c1"), R.id.apps_list, "get_category");
        retriesAFailedPage(Activity__Developers.class, new Intent().putExtra("order_by", "rating"), R.id.developers_list, "get_developers");
        retriesAFailedPage(Activity__Developer.class, new Intent().putExtra("did", "d1"), R.id.apps_list, "get_developer");
    }

    @Test
    public void screensRecreatedWhileAnAppPageWasOpenTakeItsLikes() {
        // The result says row 0 now has 13 likes. Each screen is built fresh and handed it
        // directly with request code 1, and the test passes if none of them throws, whether or not
        // their lists hold rows yet.
        Intent likes = new Intent().putExtra("record_likes", "13").putExtra("record_position", 0);
        launchGeneral().onActivityResult(1, Activity.RESULT_OK, likes);
        Robolectric.buildActivity(Activity__Category.class, new Intent().putExtra("cid", "c1"))
                .setup().get().onActivityResult(1, Activity.RESULT_OK, likes);
        Robolectric.buildActivity(Activity__Developer.class, new Intent().putExtra("did", "d1"))
                .setup().get().onActivityResult(1, Activity.RESULT_OK, likes);
    }

    @Test
    public void aRecycledRowHidesWhatItsNewItemLacks() {
        HashMap<String, String> app = new HashMap<>();
        app.put("icon", server.url() + "img/icon.png");
        app.put("caption", "Run Coach");
        app.put("description", "Voice cues for your runs.");
        app.put("rating_stars", "3.8");
        app.put("price", "Free");
        HashMap<String, String> bare = new HashMap<>();
        bare.put("id", "c9");
        ArrayList<ListItem__HashMap> items = new ArrayList<>(asList(new ListItem__HashMap(app), new ListItem__HashMap(bare)));
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        Adapter__ListItem adapter = new Adapter__ListItem(screen, items, R.layout.listitem__cell_middle, "get_category");

        // The row is first bound to the full item and then passed back as convertView for the bare
        // one. The adapter must reuse it and hide all five views, since the bare item has only an
        // id.
        View row = adapter.getView(0, null, null);
        assertEquals(row, adapter.getView(1, row, null));
        for (String tag : asList("preview", "caption", "description", "rating", "button_buy")) {
            assertEquals(tag, View.GONE, row.findViewWithTag(tag).getVisibility());
        }
    }
}
