/*
 * Binds a list of key/value items to row views, each row showing an optional remote preview image
 * with a progress bar, an HTML caption and description, a star rating, and a price button that
 * opens the item's store page. The constructor builds the image settings once. getView initialises
 * the shared loader on first use, then inflates the given row layout or reuses a recycled row
 * through its ViewHolder. It then shows or hides each widget depending on whether the item has
 * that key. Widgets are found by tag, so the layout must carry the tags looked up below.
 */
package bb.app.wearstore;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

public class Adapter__ListItem extends ArrayAdapter<ListItem__HashMap> {
    private Activity activity;
    private String pn;
    private Resources res;
    private LayoutInflater inflater;
    private ImageLoaderConfiguration config;
    private ImageLoader image_loader;
    private DisplayImageOptions options;
    private ArrayList<ListItem__HashMap> items;
    private Integer layout;
    private String key;
    private String display_shape;

    public Adapter__ListItem(Activity activity, ArrayList<ListItem__HashMap> items, Integer layout, String key) {
        // The layout id given to the base class is only a default; rows are inflated from the
        // layout field in getView, which replaces the base view creation.
        super(activity, R.layout.listitem__cell_middle, items);

        this.activity = activity;
        this.items = items;
        this.layout = layout;
        this.key = key;
        inflater = LayoutInflater.from(activity);

        res = activity.getResources();
        pn = activity.getPackageName();

        // UniversalImageLoader
        config = new ImageLoaderConfiguration.Builder(activity).build();
        image_loader = ImageLoader.getInstance();

        // Loading, a missing URI and failure all show the same empty drawable. Images are cached
        // in memory and on disk, and ARGB_8888 keeps full colour and alpha at 4 bytes per pixel.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.empty) // resource or drawable
                .showImageForEmptyUri(R.drawable.empty) // resource or drawable
                .showImageOnFail(R.drawable.empty) // resource or drawable
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ListItem__HashMap getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }

    /**
     * Caches a row's widgets on the row view's tag, so a recycled row skips the tag lookups.
     */
    static class ViewHolder {
        FrameLayout preview;
        ProgressBar preview_progress;
        ImageView preview_image;
        TextView caption;
        TextView description;
        RatingBar rating_bar;
        Button button_buy;
    }

    @Override
    public View getView (final int position, View rootView, ViewGroup parent) {
        ViewHolder holder;

        // A key missing from the item yields null, and the matching widget is then hidden, since a
        // recycled row still shows the previous item's values.
        final String app_package = items.get(position).getItemParams("package");
        String app_icon = items.get(position).getItemParams("icon");
        String app_price = items.get(position).getItemParams("price");
        String app_caption = items.get(position).getItemParams("caption");
        String app_description = items.get(position).getItemParams("description");
        String app_rating = items.get(position).getItemParams("rating_stars");

        // ImageLoader is a process-wide singleton; the check initialises it here only if no other
        // screen has done so.
        if (!image_loader.isInited())
            image_loader.init(config);

        if (rootView == null) {
            // With a null parent, the layout_ attributes on the row layout's root are not applied.
            rootView = inflater.inflate(layout, null);
            holder = new ViewHolder();

            holder.preview = (FrameLayout) rootView.findViewWithTag("preview");
            // The progress bar and image are searched for inside the preview frame, so they must
            // be its descendants.
            holder.preview_progress = (ProgressBar) holder.preview.findViewWithTag("preview_progress");
            holder.preview_image = (ImageView) holder.preview.findViewWithTag("preview_image");
            holder.caption = (TextView) rootView.findViewWithTag("caption");
            holder.description = (TextView) rootView.findViewWithTag("description");
            holder.rating_bar = (RatingBar) rootView.findViewWithTag("rating");
            holder.button_buy = (Button) rootView.findViewWithTag("button_buy");

            rootView.setTag(holder);
        } else {
            holder = (ViewHolder) rootView.getTag();
        }

        // Загрузка изображений
        if (app_icon != null) {
            holder.preview.setVisibility(View.VISIBLE);

            // The anonymous listeners need a final reference, and holder is assigned in either
            // branch above.
            final ViewHolder holder_ref = holder;

            image_loader.displayImage(app_icon, holder.preview_image, options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        // Resetting to 0 stops a recycled row's bar from starting at the previous
                        // image's progress.
                        holder_ref.preview_progress.setProgress(0);
                        holder_ref.preview_progress.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        holder_ref.preview_progress.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        holder_ref.preview_progress.setVisibility(View.GONE);
                    }
                }, new ImageLoadingProgressListener() {
                    @Override
                    public void onProgressUpdate(String imageUri, View view, int current, int total) {
                        // Percent done, rounded: 30000 of 120000 bytes gives 25. The float
                        // division does not throw when total is 0.
                        holder_ref.preview_progress.setProgress(Math.round(100.0f * current / total));
                    }
                }
            );
        } else { holder.preview.setVisibility(View.GONE); }

        if (app_caption != null) {
            holder.caption.setVisibility(View.VISIBLE);
            // Caption and description are parsed as HTML, so tags such as <b> render and entities
            // decode.
            holder.caption.setText(Html.fromHtml(app_caption));
        } else { holder.caption.setVisibility(View.GONE); }

        if (app_description != null) {
            holder.description.setVisibility(View.VISIBLE);
            holder.description.setText(Html.fromHtml(app_description));
        } else { holder.description.setVisibility(View.GONE); }

        if (app_rating != null) {
            holder.rating_bar.setVisibility(View.VISIBLE);

            // The value must parse as a float such as "4.5"; any other text throws
            // NumberFormatException out of getView.
            holder.rating_bar.setRating(Float.parseFloat(app_rating));
        } else { holder.rating_bar.setVisibility(View.GONE); }

        if (app_price != null) {
            holder.button_buy.setVisibility(View.VISIBLE);
            holder.button_buy.setText(Html.fromHtml(app_price));
            // A new listener is set on every bind, so a recycled button opens the store page for
            // this row's app_package, not an earlier row's.
            holder.button_buy.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Utils__Common.doUrl(activity, new String[] {Utils__Common.getStoreUrl(app_package)});
                }
            });
        } else { holder.button_buy.setVisibility(View.GONE); }

        return rootView;
    }

}
