/*
 * Static helpers shared by screens. getServerData turns request parameters into a JSON body and
 * posts it, and the calling activity receives the reply as a Task__Completed. getItemsArray turns
 * a reply object keyed "1", "2", and so on into items for the list adapter. Others convert between
 * dp and px, open the dialer or a URL, build store links, and compute alpha and height for views
 * that shrink while scrolling.
 */
package bb.app.wearstore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils__Common {

    // Хелпер для колбека
    private static Task__Completed TaskHelper(final Class <?> target_class, final Activity activity){

        // Reflectively calls a public onTaskComplete(Activity, String) on target_class. Because
        // invoke gets the class object as its target, this works for a static method, whose target
        // is ignored. Lookup or call errors are only printed.
        Task__Completed task = new Task__Completed() { //Callback definition
              @Override
              public void onTaskComplete(String result) {
                  try {
                      Method method = target_class.getMethod("onTaskComplete", Activity.class, String.class);
                      try {
                          method.invoke(target_class, activity, result); // Invoke the method
                      } catch (IllegalAccessException e) {
                          e.printStackTrace();
                      } catch (IllegalArgumentException e) {
                          e.printStackTrace();
                      } catch (InvocationTargetException e) {
                          e.printStackTrace();
                      }
                  } catch (NoSuchMethodException e) {
                      e.printStackTrace();
                  }
              }
        };

        return task;
    }

    // Получение данных с сервера
    public static void getServerData(Activity activity, HashMap<String, String> params) {
        JSONObject json_params = new JSONObject();

        Iterator<String> keys  = params.keySet().iterator();

        while(keys.hasNext ()) {
            try {
                String f_label = keys.next();
                // Every value is sent as text; a null value becomes the string "null".
                String f_value = String.valueOf(params.get(f_label));

                json_params.put(f_label, f_value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The activity must implement Task__Completed, or the cast throws ClassCastException. The
        // URL comes from the "server" preference, falling back to the default shown, and the body
        // is the JSON text.
        new Async__PostRequest((Task__Completed) activity).execute(android.preference.PreferenceManager.getDefaultSharedPreferences(activity).getString("server", "https://store-backend.example/wp-content/themes/store/app.php"), json_params.toString());
    }

    // Получение размера
    public static int dpToPx(int dp, Context context){
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Scales by physical horizontal dots per inch over 160, not by the density bucket: at 320
        // xdpi, 10 dp gives 20 px.
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));

        return px;
    }

    public static int pxToDp(int px, Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // The inverse of dpToPx: at 320 xdpi, 20 px gives 10 dp. Rounding on both sides can shift
        // a round trip by one unit.
        int dp = Math.round(px / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));

        return dp;
    }

    // The app's store page, with a referrer naming this store as the source
    public static String getStoreUrl(String app_pn) {
        // The package name is appended as given, without URL encoding.
        return "https://play.google.com/store/apps/details?id=" + app_pn + "&referrer=utm_source=wearstore&utm_medium=android_app";
    }

    // Действие по нажатию
    // Позвонить
    public static void doCall(Activity activity, String[] args) {
        Intent intent = new Intent(Intent.ACTION_DIAL);

        // Only args[0] is used, as the number to dial; the dialer opens without placing the call.
        intent.setData(Uri.parse("tel:" + args[0]));

        activity.startActivity(intent);
    }

    // Перейти по ссылке
    public static void doUrl(Activity activity, String[] args) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setData(Uri.parse(args[0]));

        activity.startActivity(intent);
    }

    // Изменение прозрачности, высоты для view при скроллинге
    public static float getAlphaForView(int position) {
        int scroll_finish = 300;
        // Opacity grows linearly: position 150 gives 0.5. Positions past 300 give more than 1.0,
        // since nothing here clamps the result.
        float alpha = (float) ((double) position / scroll_finish);

        return alpha;
    }

    public static float getHeightForView(int position, Context context) {
        // All three limits are in pixels, so the thresholds scale with the screen through dpToPx.
        int scroll_finish = dpToPx(300, context);
        int height_start = dpToPx(168, context);
        int height_finish = dpToPx(50, context);

        // Below the threshold, height drops by half a pixel per pixel scrolled, but not below
        // height_finish. At 2 px per dp and position 100, that is 336 - 50 = 286.
        if (position < scroll_finish) {
            return Math.max(height_start - position / 2, height_finish);
        } else {
            return height_finish;
        }
    }


    // Массив HashMap, с элементами - ключ/значение
    public static ArrayList< ListItem__HashMap > getItemsArray(JSONObject j_items){

        ArrayList< ListItem__HashMap > items_array = new ArrayList < ListItem__HashMap >();

        // Reads keys "1" up to length() in order. With keys "1", "2" and "4", length is 3. Reading
        // "3" throws and is skipped, and "4" is never read.
        for (int item_number = 1; item_number <= j_items.length(); item_number++) {
            try {
                JSONObject j_item = j_items.getJSONObject(String.valueOf(item_number));

                HashMap < String, String > hm = new HashMap < String, String >();

                Iterator<String> iter = j_item.keys();

                while (iter.hasNext()) {
                    try {
                        String hm_label = iter.next();
                        // Every value becomes text; a nested object or array becomes its JSON
                        // string.
                        String hm_value = String.valueOf(j_item.get(hm_label));

                        hm.put(hm_label, hm_value);

                    } catch (JSONException e) {
                        // Something went wrong!
                        e.printStackTrace();
                    }
                }

                items_array.add(new ListItem__HashMap(hm));

            } catch (JSONException e) {
                // An entry that is missing or is not a JSON object is skipped, and the loop goes
                // on to the next number.
                e.printStackTrace();
            }
        }

        return items_array;
    }
}
