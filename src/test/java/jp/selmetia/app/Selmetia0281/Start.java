package jp.selmetia.app.Selmetia0281;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Not a test: README's start command. It launches MainActivity in Robolectric, the host here,
 * and prints the texts that the window shows, top to bottom.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ArrayList<String> lines = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), lines);
		Collections.sort(lines);
		for(String line : lines) { System.out.println(line.substring(10)); }
	}
	
	private void collect(View view, ArrayList<String> lines) {
		if(!view.isShown()) { return; }
		if(view instanceof TextView && ((TextView)view).getText().length() > 0) {
			int[] location = new int[2];
			view.getLocationOnScreen(location);
			lines.add(String.format("%5d%5d", location[1], location[0])+((TextView)view).getText());
		}
		if(view instanceof ViewGroup) {
			for(int i=0; i<((ViewGroup)view).getChildCount(); i++) { collect(((ViewGroup)view).getChildAt(i), lines); }
		}
	}
}
