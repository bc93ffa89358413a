/*
 * Shows one image page, loading the URL passed under the "image" argument and showing a progress
 * bar while it downloads. onCreate initialises the shared image loader, builds the display options
 * and records the screen width. onCreateView then inflates fragment__slide, reads the argument and
 * starts the load. Its listeners reset, advance and hide the progress bar.
 */
package bb.app.wearstore;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class Fragment__ImageView extends Fragment {
    private Activity activity;
    private DisplayImageOptions options;

    private Bundle fragment_arguments;
    private Resources res;
    private String pn;

    private String image_link;

    private ImageView slide_image;
    private ProgressBar slide_progress;

    private int display_width;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();

        res = activity.getResources();
        pn = activity.getPackageName();

        // UniversalImageLoader
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(activity).build();
        // Initialises the process-wide loader here, so it is ready before onCreateView starts a
        // load.
        ImageLoader.getInstance().init(config);

        // RGB_565 uses 2 bytes per pixel with no alpha, half of the ARGB_8888 used for list rows,
        // which matters for full-screen images.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.empty) // resource or drawable
                .showImageForEmptyUri(R.drawable.empty) // resource or drawable
                .showImageOnFail(R.drawable.empty) // resource or drawable
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // getSize fills the Point with the display size in pixels; only the width is kept, for
        // example 1080 on a 1080x1920 screen.
        display.getSize(size);

        display_width = size.x;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) { // Activity and its widgets are now created.
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root_view = inflater.inflate(R.layout.fragment__slide, container, false);

        // The fragment must be created with arguments holding an "image" string; without
        // arguments, the call on the null bundle throws.
        fragment_arguments = getArguments();
        image_link = fragment_arguments.getString("image");

        slide_image = (ImageView) root_view.findViewById(R.id.slide_image);
        slide_progress = (ProgressBar) root_view.findViewById(R.id.slide_progress);

        ImageLoader.getInstance().displayImage(image_link, slide_image, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // Each load starts with an empty, visible bar.
                    slide_progress.setProgress(0);
                    slide_progress.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // The bar is hidden on both failure and success, so it never stays on screen
                    // after a load ends.
                    slide_progress.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    slide_progress.setVisibility(View.GONE);

                }
            }, new ImageLoadingProgressListener() {
                @Override
                public void onProgressUpdate(String imageUri, View view, int current, int total) {
                    // Percent done, rounded: 512 of 2048 bytes gives 25.
                    slide_progress.setProgress(Math.round(100.0f * current / total));
                }
            }
        );

        return root_view;
    }
}
