package bb.app.wearstore;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import io.karim.MaterialTabs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeneralTest {

    @Test
    public void launcherOpensSixTitledTabs() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("bb.app.wearstore");
        Activity__General activity = Robolectric.buildActivity(Activity__General.class, launch).setup().get();

        ViewPager pager = activity.findViewById(R.id.tabs_pager);
        assertEquals(6, pager.getAdapter().getCount());
        ViewGroup strip = (ViewGroup) ((MaterialTabs) activity.findViewById(R.id.tabs)).getChildAt(0);
        String[] titles = {"Home", "Categories", "Watch faces", "Free", "Paid", "Developers"};
        assertEquals(titles.length, strip.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) strip.getChildAt(i)).getText().toString());
        }
    }
}
