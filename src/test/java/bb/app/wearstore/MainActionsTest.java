/*
 * Robolectric tests of the main screen's actions: banner taps, the menu's feedback entry,
 * push-token registration with the install referrer, and a launch carrying fid. Each test launches
 * Activity__General against the store server and reads either the intent recorded by the
 * activity's shadow or the requests the server logged.
 */
package bb.app.wearstore;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MainActionsTest extends StoreTestBase {

    @Test
    public void bannerTapsRunTheActionsTheServerNames() throws Exception {
        Activity__General general = launchGeneral();
        // The Home and Paid tabs each have a banner, shown once its reply lands; the server names
        // a link for one and a phone number for the other.
        View home = tab(general, 0).findViewById(R.id.banner);
        View paid = tab(general, 4).findViewById(R.id.banner);
        waitFor("banners", () -> home.getVisibility() == View.VISIBLE && paid.getVisibility() == View.VISIBLE);

        home.performClick();
        Intent link = shadowOf(general).getNextStartedActivity();
        assertEquals(asList(Intent.ACTION_VIEW, "https://wearstore.example/news"), asList(link.getAction(), link.getDataString()));
        paid.performClick();
        Intent call = shadowOf(general).getNextStartedActivity();
        assertEquals(asList(Intent.ACTION_DIAL, "tel:+15550100"), asList(call.getAction(), call.getDataString()));
    }

    @Test
    public void feedbackEntryStartsAMailChooserWithTheAddress() throws Exception {
        Activity__General general = launchGeneral();
        general.findViewById(R.id.menu).performClick();
        settle();
        // The menu opens a PopupWindow, and the latest one Robolectric recorded is taken; its
        // first list holds the entries, with feedback at row 0.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        AdapterView<?> entries = findLists(popup.getContentView()).get(0);
        // The looper runs again so the list lays out its rows before getChildAt(0).
        settle();
        entries.performItemClick(entries.getChildAt(0), 0, 0);

        Intent chooser = shadowOf(general).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"feedback@wearstore.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void newTokenReachesTheServerWithTheReferrerAndIsSentAgainOnTheNextLaunch() throws Exception {
        // The referrer broadcast is sent and settled first, so the referrer is stored before the
        // token arrives and get_user carries both.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage("bb.app.wearstore").putExtra("referrer", "utm_source=watchblog"));
        settle();
        launchGeneral();
        // onNewToken sends the local broadcast that the open main screen listens for.
        Robolectric.buildService(Service__Messaging.class).create().get().onNewToken("token-42");
        waitFor("get_user", () -> server.referrerOf("token-42") != null);
        assertEquals("utm_source=watchblog", server.referrerOf("token-42"));

        // A second launch, with no new token, must send get_user again from the stored token and
        // referrer.
        launchGeneral();
        waitFor("a second get_user", () -> server.requests("get_user").size() == 2);
        JSONObject again = server.requests("get_user").get(1);
        assertEquals(asList("token-42", "utm_source=watchblog"), asList(again.getString("token"), again.getString("referrer")));
    }

    @Test
    public void launchWithFidOpensThatAppsPage() throws Exception {
        // An fid extra on the launch intent makes the main screen start the app page for a6; its
        // caption comes from that app's reply.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("bb.app.wearstore").putExtra("fid", "a6");
        Activity__General general = Robolectric.buildActivity(Activity__General.class, launch).setup().get();
        Activity__Single single = next(general, Activity__Single.class);
        TextView caption = (TextView) single.findViewById(R.id.rl).findViewWithTag("caption");
        waitFor("the app page", () -> caption.getText().toString().equals("Pocket Torch"));
    }
}
