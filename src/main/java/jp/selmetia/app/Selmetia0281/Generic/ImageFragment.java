/*
 * Shows one stored image full-size as a modal over the current screen, and tapping the image
 * closes it. onAttach keeps the hosting MainActivity, which onCreateView then uses to decode the
 * bitmap named by the "code" argument and to remove this fragment on tap.
 */
package jp.selmetia.app.Selmetia0281.Generic;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import jp.selmetia.app.Selmetia0281.MainActivity;
import jp.selmetia.app.Selmetia0281.R;

public class ImageFragment extends Fragment {

	private MainActivity mainActivity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ImageView view = (ImageView)inflater.inflate(R.layout.fragment_image, container, false);
		// The creator must supply a "code" argument; decodeFile maps it through
		// MainActivity.fileNames to a file in the files dir.
		view.setImageBitmap(mainActivity.decodeFile(getArguments().getString("code")));
		
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// removeModal takes the fragment out of the activity's modal list and removes it
				// with a close transition.
				mainActivity.removeModal(ImageFragment.this);
			}
		});
		
		return view;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The host has to be MainActivity, or this cast throws.
		mainActivity = (MainActivity)activity;
	}
}
