/*
 * Launches the main screen from the launcher intent, then checks that its pager has six pages and
 * that the MaterialTabs strip has one title per page, in this order.
 */
package bb.app.wearstore;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import io.karim.MaterialTabs;

import org.junit.Test;

public class GeneralTest extends StoreTestBase {

    @Test
    public void launcherOpensSixTitledTabs() {
        Activity__General activity = launchGeneral();

        ViewPager pager = activity.findViewById(R.id.tabs_pager);
        assertEquals(6, pager.getAdapter().getCount());
        // The title views are children of the strip, which is the first child of MaterialTabs.
        ViewGroup strip = (ViewGroup) ((MaterialTabs) activity.findViewById(R.id.tabs)).getChildAt(0);
        String[] titles = {"Home", "Categories", "Watch faces", "Free", "Paid", "Developers"};
        assertEquals(titles.length, strip.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) strip.getChildAt(i)).getText().toString());
        }
    }
}
