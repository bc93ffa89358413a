package bb.app.wearstore;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, with Robolectric as the host: starts the store server, writes "server", launches
 * Activity__General from the launcher intent, prints what each tab shows once the replies have
 * landed, and saves the main screen to target/start.png. Not part of the plain test run:
 *
 *     mvn test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends StoreTestBase {

    @Test
    public void start() throws Exception {
        Activity__General activity = launchGeneral();
        List<List<AdapterView<?>>> tabLists = new ArrayList<>();
        List<AdapterView<?>> lists = new ArrayList<>();
        for (int position = 0; position < 6; position++) {
            tabLists.add(findLists(tab(activity, position)));
            lists.addAll(tabLists.get(position));
        }
        View banner = tab(activity, 0).findViewById(R.id.banner);
        waitFor("every tab's lists", () -> banner.getVisibility() == View.VISIBLE
                && lists.stream().allMatch(list -> list.getAdapter() != null));

        ViewGroup strip = (ViewGroup) activity.findViewById(R.id.tabs);
        ViewGroup titles = (ViewGroup) strip.getChildAt(0);
        for (int position = 0; position < 6; position++) {
            System.out.println("== " + ((TextView) titles.getChildAt(position)).getText());
            for (AdapterView<?> list : tabLists.get(position)) {
                View panel = (View) list.getParent();
                String name = panel.getId() == View.NO_ID ? String.valueOf(list.getTag())
                        : activity.getResources().getResourceEntryName(panel.getId());
                System.out.println("   " + name + ": " + String.join(", ", captions(list)));
            }
        }

        // The lists fade in from their first frame, and no frame is drawn here: show their end state.
        lists.forEach(View::clearAnimation);
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getPath());
    }
}
