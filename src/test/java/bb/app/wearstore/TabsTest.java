/*
 * Robolectric tests of the store's tab pages. Each test launches Activity__General, waits until a
 * condition on the views holds, and then reads what the panels show. Tabs are found by index and
 * panels by id. The lists and progress views inside the panels are found by view tag, so the list
 * and progress helpers depend on those tags. The third test stops the server before launch, then
 * passes a reply straight to onTaskComplete to check the error path.
 */
package bb.app.wearstore;

import static java.util.Arrays.asList;
import static java.util.Collections.singleton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.ThreadPoolExecutor;

public class TabsTest extends StoreTestBase {

    /**
     * Finds the view tagged tag inside the panel whose id is panel. If that panel is missing,
     * findViewById gives null and the call throws NullPointerException. If the tagged view is not
     * an AdapterView, the cast fails.
     */
    private static AdapterView<?> list(View tab, int panel, String tag) {
        return (AdapterView<?>) tab.findViewById(panel).findViewWithTag(tag);
    }

    /**
     * The tests treat GONE on this view as the panel having loaded, and VISIBLE as still waiting.
     */
    private static View progress(View tab, int panel) {
        return tab.findViewById(panel).findViewWithTag("panel_progress");
    }

    @Test
    public void homeShowsBannerAndThreePanelsInServerOrder() throws Exception {
        Activity__General activity = launchGeneral();
        View home = tab(activity, 0);
        // The panels fill in after launch, so the test waits for the banner and the most_viewed
        // list before asserting anything. Asserting at once would read empty lists.
        waitFor("home tab", () -> home.findViewById(R.id.banner).getVisibility() == View.VISIBLE
                && list(home, R.id.most_viewed, "apps_list").getVisibility() == View.VISIBLE);

        assertEquals(asList("Yoga Breaths", "Run Coach", "Big Digits", "Quick Reply"),
                captions(list(home, R.id.recently_added, "apps_list")));
        assertEquals(asList("Classic Dial", "Pulse Watch", "Pocket Torch", "Big Digits"),
                captions(list(home, R.id.most_liked, "apps_list")));
        assertEquals(asList("Pocket Torch", "Classic Dial", "Pulse Watch", "Big Digits"),
                captions(list(home, R.id.most_viewed, "apps_list")));
        for (int panel : new int[] {R.id.recently_added, R.id.most_liked, R.id.most_viewed}) {
            assertEquals(View.GONE, progress(home, panel).getVisibility());
            assertEquals(View.VISIBLE, list(home, panel, "apps_list").getVisibility());
        }
    }

    @Test
    public void otherTabsListCategoriesPricesAndTopDevelopers() throws Exception {
        Activity__General activity = launchGeneral();
        // Tabs 1 and 2 are checked by the first progress view anywhere in the tab. Tabs 3 and 4
        // are checked only by their recently_added panel, and tab 5 by its top_rated panel.
        waitFor("all tabs", () -> tab(activity, 5).findViewById(R.id.top_rated).findViewWithTag("panel_progress").getVisibility() == View.GONE
                && tab(activity, 1).findViewWithTag("panel_progress").getVisibility() == View.GONE
                && tab(activity, 2).findViewWithTag("panel_progress").getVisibility() == View.GONE
                && progress(tab(activity, 3), R.id.recently_added).getVisibility() == View.GONE
                && progress(tab(activity, 4), R.id.recently_added).getVisibility() == View.GONE);

        assertEquals(asList("Fitness", "Tools", "Messaging"),
                captions((AdapterView<?>) tab(activity, 1).findViewWithTag("categories_list")));
        assertEquals(asList("Analog", "Digital"),
                captions((AdapterView<?>) tab(activity, 2).findViewWithTag("categories_list")));

        View free = tab(activity, 3);
        assertEquals(asList("Pocket Torch", "Big Digits", "Step Counter", "Quick Reply"),
                captions(list(free, R.id.most_liked, "apps_list")));
        // prices is compared with a one-element set, so every app in the free recently-added panel
        // must be priced Free. The paid panel below only has to hold no Free entry.
        assertEquals(singleton("Free"), prices(list(free, R.id.recently_added, "apps_list")));
        View paid = tab(activity, 4);
        assertEquals(asList("Classic Dial", "Pulse Watch", "Wrist Calculator", "Interval Timer"),
                captions(list(paid, R.id.most_liked, "apps_list")));
        assertFalse(prices(list(paid, R.id.recently_added, "apps_list")).contains("Free"));

        assertEquals(asList("Quiet Hours", "Northwind Labs", "Blue Orbit", "Pixel Forge"),
                captions(list(tab(activity, 5), R.id.top_rated, "developers_list")));
    }

    @Test
    public void unreachableServerAndErrorReplyLeaveTheTabsAsTheyWere() throws Exception {
        // Fetches a real get_tab_home reply while the server is still up, so it can be reused
        // later as the base of an error reply.
        JSONObject reply = new JSONObject(Post__Request.main(new String[] {server.url(), "{\"key\":\"get_tab_home\"}"}));
        server.stop();
        ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // before is read after the server stops and before launch, so tasks finished earlier on
        // AsyncTask's shared pool are not counted.
        long before = requests.getCompletedTaskCount();

        Activity__General activity = launchGeneral();
        // Only counts tasks finished on that pool; it does not check what each of them returned.
        waitFor("six replies of \"none\"", () -> requests.getCompletedTaskCount() - before >= 6);
        View home = tab(activity, 0);
        // With no reply, the home panel keeps its progress view, hides its list and shows no
        // toast.
        assertEquals(View.VISIBLE, progress(home, R.id.recently_added).getVisibility());
        assertEquals(View.GONE, list(home, R.id.recently_added, "apps_list").getVisibility());
        assertNull(ShadowToast.getTextOfLatestToast());

        // Marks the saved reply as an error and hands it straight to onTaskComplete, so no network
        // is involved.
        reply.put("error", true).put("message", "Store closed");
        activity.onTaskComplete(reply.toString());
        assertEquals("Store closed", ShadowToast.getTextOfLatestToast());
        // The reply still carries the home lists. Even so, an error reply only shows its message
        // as a toast: the banner stays hidden, progress stays visible and the list gets no
        // adapter.
        assertEquals(View.GONE, home.findViewById(R.id.banner).getVisibility());
        assertEquals(View.VISIBLE, progress(home, R.id.recently_added).getVisibility());
        assertNull(list(home, R.id.recently_added, "apps_list").getAdapter());
    }
}
