/*
 * Supplies ViewPager pages as Fragment__ImageView instances, one for each entry in the images list
 * given to the constructor. getCount follows the list's current size, and getItem passes each
 * entry's image value to its fragment as the "image" argument.
 */
package bb.app.wearstore;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class Adapter__ImagePager extends FragmentPagerAdapter {

	private Activity activity;
	private ArrayList<ListItem__HashMap> images;

	public Adapter__ImagePager(Activity activity, FragmentManager fm, ArrayList<ListItem__HashMap> images) {
		super(fm);
		this.activity = activity;
		this.images = images;
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public Fragment getItem(int position) {
		Fragment__ImageView image_fragment = new Fragment__ImageView();
		Bundle fragment_arguments = new Bundle();
		// Passing the URL through the arguments bundle lets it survive when the FragmentManager
		// recreates the fragment.
		fragment_arguments.putString("image", images.get(position).getItemParams("image"));
		image_fragment.setArguments(fragment_arguments);
		return image_fragment;
	}
}
