/*
 * Shows full-screen, swipeable previews taken from the static list Activity__Single.previews,
 * starting at the index passed as "current_preview" (default 0). When that list is null no pager
 * is set up and only the back button works. Swipes keep current_preview in step with the shown
 * page. onTaskComplete only shows a non-empty server message as a toast; the back button and
 * cancel both close the screen.
 */
package bb.app.wearstore;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity__Image extends AppCompatActivity implements Task__Completed {
    private Activity activity;
    private String pn;

    private FragmentManager fm;
    private Resources res;
    private SharedPreferences prefs;
    private Set<String> medias_likes;
    private TextView caption, description;
    private Button do_like, do_play, do_back, do_more;

    private Adapter__ImagePager mPagerAdapter;
    private ViewPager mViewPager;
    private ArrayList<ListItem__HashMap> previews;
    private int current_preview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;
        pn = activity.getPackageName();

        fm = getSupportFragmentManager();


        res = getResources();

        // A preferences file named after the package, separate from the default preferences file
        // that getDefaultSharedPreferences opens.
        prefs = getSharedPreferences(pn, MODE_PRIVATE);


        setContentView(R.layout.activity__image);

        // Assigns the same list object held in the static field; whatever is stored there when
        // this screen is created is what it shows.
        previews = Activity__Single.previews;


        current_preview = getIntent().getIntExtra("current_preview", 0);


        if (previews != null) {

            mPagerAdapter = new Adapter__ImagePager(activity, fm, previews);

            mViewPager = (ViewPager) findViewById(R.id.image_pager);
            mViewPager.setPageTransformer(true, new ViewPager__ZoomTransformer());
            mViewPager.setBackgroundColor(Color.parseColor("#000000"));
            mViewPager.setAdapter(mPagerAdapter);
            // Keeps up to 3 pages on each side of the current one alive, so nearby swipes need no
            // rebuild.
            mViewPager.setOffscreenPageLimit(3);
            mViewPager.setOnPageChangeListener(
                    new ViewPager.OnPageChangeListener() {
                        public void onPageScrollStateChanged(int state) {
                        }

                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                        }

                        public void onPageSelected(int position) {
                            // Tracks the page the user has swiped to.
                            current_preview = position;
                        }
                    });
            // Called after setAdapter so the starting index refers to the loaded pages.
            mViewPager.setCurrentItem(current_preview);
        }


        do_back = (Button) findViewById(R.id.do_back);
        do_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


    }

    @Override
    public void onTaskComplete(String result) {
        try {
            JSONObject jo = new JSONObject(result);
            Boolean error = jo.getBoolean("error");
            String message = jo.getString("message");
            // The value is discarded; a reply without "key" throws here, so no toast is shown for
            // it.
            jo.getString("key");

            if (!message.equals("")) {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }

            if (error == false) {
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Has the same effect as the back button.
     */
    public void cancel() {
        finish();
    }


}
