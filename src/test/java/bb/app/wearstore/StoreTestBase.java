package bb.app.wearstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storeserver.StoreServer;

/**
 * Starts the store server stand-in in this JVM and points the app's "server" setting at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StoreTestBase {

    protected StoreServer server;

    @Before
    public void startServer() throws Exception {
        server = new StoreServer(new File("stubs"), 0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server", server.url()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until done holds: replies and images land on it from other threads. */
    protected static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(25);
        }
        fail("timed out waiting for " + what);
    }

    /** Runs the main looper for a moment, for what should not happen. */
    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 12; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    protected static Activity__General launchGeneral() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("bb.app.wearstore");
        return Robolectric.buildActivity(Activity__General.class, launch).setup().get();
    }

    /** Opens the screen that from started last, with the intent it was started with. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps a row as a user would: on its view where it is laid out. */
    protected static void click(AdapterView<?> list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
    }

    /** Taps the first row of the main screen's categories tab and opens the category it starts. */
    protected static Activity__Category openFirstCategory() throws InterruptedException {
        Activity__General general = launchGeneral();
        AdapterView<?> categories = (AdapterView<?>) tab(general, 1).findViewWithTag("categories_list");
        waitFor("categories", () -> categories.getAdapter() != null);
        click(categories, 0);
        return next(general, Activity__Category.class);
    }

    /** The view of the main screen's tab at position. */
    protected static View tab(Activity__General activity, int position) {
        Fragment page = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.tabs_pager + ":" + position);
        return page.getView();
    }

    /** The price button's text of every row. */
    protected static Set<String> prices(AdapterView<?> list) {
        Set<String> prices = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            prices.add(((TextView) list.getAdapter().getView(i, null, list).findViewWithTag("button_buy")).getText().toString());
        }
        return prices;
    }

    /** Every list (AdapterView) within view, in layout order. */
    protected static List<AdapterView<?>> findLists(View view) {
        List<AdapterView<?>> lists = new ArrayList<>();
        if (view instanceof AdapterView) {
            lists.add((AdapterView<?>) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                lists.addAll(findLists(((ViewGroup) view).getChildAt(i)));
            }
        }
        return lists;
    }

    /** Each row's caption, as the list's adapter binds it. */
    protected static List<String> captions(AdapterView<?> list) {
        List<String> captions = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            captions.add(((TextView) row.findViewWithTag("caption")).getText().toString());
        }
        return captions;
    }
}
