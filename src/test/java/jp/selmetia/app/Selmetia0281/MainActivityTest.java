/*
 * Robolectric tests that run MainActivity through real fragment transactions over the content it
 * copies from assets. The helpers tap with a 500 ms looper advance, open a main screen by code,
 * and push an ArticleFragment modal built from key and value pairs. Each test then reads labels,
 * visibilities, dialogs, started intents, animations or read.plist to check one behaviour: article
 * layout and links, menu navigation and read marks, the map intent, button feedback and double-tap
 * blocking, date-line joining, the top row push and back, the news button, the image modal, and
 * plist nesting.
 */
package jp.selmetia.app.Selmetia0281;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.ColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0281.Generic.ArticleFragment;
import jp.selmetia.app.Selmetia0281.Generic.ImageFragment;
import jp.selmetia.app.Selmetia0281.Util.PlistParser;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity activity;
	
	@Before
	public void setUp() {
		// setup() takes the activity through create and resume, so the assets are copied and the
		// TopFragment is already shown.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}
	
	private void tap(Fragment fragment, int id) {
		fragment.getView().findViewById(id).performClick();
		// Advances 500 ms so posted work, transitions and the button's repeat-tap window have all
		// passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}
	
	private Fragment fragmentIn(int containerId) {
		return activity.getSupportFragmentManager().findFragmentById(containerId);
	}
	
	private String text(Fragment fragment, int id) {
		return ((TextView)fragment.getView().findViewById(id)).getText().toString();
	}
	
	private int visibility(Fragment fragment, int id) {
		return fragment.getView().findViewById(id).getVisibility();
	}
	
	private Fragment open(String code) {
		activity.changeMainFragment(code);
		// Runs the committed transaction so the new fragment and its view exist before they are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return fragmentIn(R.id.mainContainer);
	}
	
	@Test
	public void mainArticleShowsItsPartsWithLinks() {
		Fragment news = open("news");
		
		assertEquals("News", text(news, R.id.title_label));
		assertEquals("2026/12/19〜2026/12/20（10:00〜17:00）", text(news, R.id.date_label));
		assertEquals("Winter fair", text(news, R.id.subject_label));
		assertEquals("1-2-3 Ekimae", text(news, R.id.address_label));
		Spanned body = (Spanned)((TextView)news.getView().findViewById(R.id.text_view)).getText();
		// Three links are expected to be turned into URLSpans in the body text.
		assertEquals(3, body.getSpans(0, body.length(), URLSpan.class).length);
		assertEquals(View.INVISIBLE, visibility(news, R.id.back_button));
		assertEquals(View.VISIBLE, visibility(news, R.id.menu_button));
		// changeMainFragment set locked to true, so false here means the new screen called
		// onFragmentChanged.
		assertFalse(activity.locked);
	}
	
	@Test
	@SuppressWarnings("unchecked")
	public void menuShowsChosenArticleAndMarksItReadOnce() throws Exception {
		tap(open("news"), R.id.menu_button);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, menu.getListView().getAdapter().getCount());
		assertEquals("About", menu.getListView().getAdapter().getItem(2));
		// Clicking the third entry runs changeMainFragment with that entry's code.
		shadowOf(menu).clickOnItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		
		Fragment about = fragmentIn(R.id.mainContainer);
		assertEquals("About", text(about, R.id.title_label));
		assertEquals("2026/04/01", text(about, R.id.date_label));
		assertEquals("Our shop", text(about, R.id.subject_label));
		assertEquals("Main street", text(about, R.id.place_label));
		assertEquals("Open daily.", text(about, R.id.text_view));
		assertEquals(View.GONE, visibility(about, R.id.map_button));
		assertEquals(View.GONE, visibility(about, R.id.image_button));
		// Opens the same screen again to check that a repeat visit adds no second "about:1" mark.
		open("about");
		ArrayList<String> marks = (ArrayList<String>)new PlistParser().parse(activity.openFileInput("read.plist"));
		assertEquals(1, Collections.frequency(marks, "about:1"));
	}
	
	@Test
	public void mapButtonStartsGeoIntent() {
		tap(open("news"), R.id.map_button);
		
		assertEquals("geo:0,0?q=35.6812,139.7671(Station square)",
				shadowOf(activity).getNextStartedActivity().getData().toString());
		// onCreate copies the assets only at launch, so the file stays gone when the screen is
		// reopened; the map button is then expected to be hidden.
		new File(activity.getFilesDir(), "news.plist").delete();
		assertEquals(View.GONE, visibility(open("news"), R.id.map_button));
	}
	
	@Test
	public void menuButtonDarkensWhilePressedAndIgnoresSecondTapWithin500ms() {
		ImageView menuButton = (ImageView)open("news").getView().findViewById(R.id.menu_button);
		ColorFilter tint = menuButton.getColorFilter();
		// A press should change the tint and the release should restore the original filter.
		menuButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertNotEquals(tint, menuButton.getColorFilter());
		menuButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals(tint, menuButton.getColorFilter());
		
		menuButton.performClick();
		// A second click within 500 ms is expected to be ignored, so only one dialog is shown.
		menuButton.performClick();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// After the 500 ms window has passed, a click opens a second dialog.
		menuButton.performClick();
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}
	
	@Test
	public void dateLineJoinsOnlyGivenParts() {
		// date and date2 are joined by "〜"; time2 alone still gets the brackets and the "〜"; with
		// no parts at all the label is GONE.
		assertEquals("A〜B", text(push("date", "A", "date2", "B"), R.id.date_label));
		assertEquals("（〜T2）", text(push("time2", "T2"), R.id.date_label));
		assertEquals(View.GONE, visibility(push(), R.id.date_label));
	}
	
	private Fragment push(String... pairs) {
		HashMap<String, String> article = new HashMap<String, String>();
		// The arguments are read two at a time as key then value, so their count must be even.
		for(int i=0; i<pairs.length; i+=2) { article.put(pairs[i], pairs[i+1]); }
		Bundle bundle = new Bundle();
		// "pushed" marks the article as a modal, which shows the back button instead of the menu.
		bundle.putBoolean("pushed", true);
		bundle.putString("viewCode", "about");
		bundle.putSerializable("article", article);
		Fragment fragment = new ArticleFragment();
		fragment.setArguments(bundle);
		activity.addModal(fragment);
		shadowOf(Looper.getMainLooper()).idle();
		return fragment;
	}
	
	@Test
	public void topRowPushesNewsAndClearsNewMark() {
		Fragment top = fragmentIn(R.id.mainContainer);
		// The bundled read.plist is expected not to hold the news mark, so NEW shows at start.
		assertEquals(View.VISIBLE, visibility(top, R.id.new_label));
		top.getView().findViewById(R.id.news_row).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		
		Fragment pushed = fragmentIn(R.id.modalContainer);
		// Index 0 is the slide-in on push; index 1, checked after back, is the slide-out.
		assertTrue(shadowOf(pushed.getView()).getAnimations().get(0) instanceof TranslateAnimation);
		assertEquals("Winter fair", text(pushed, R.id.subject_label));
		assertEquals(View.VISIBLE, visibility(pushed, R.id.back_button));
		assertEquals(View.VISIBLE, visibility(pushed, R.id.news_button));
		assertEquals(View.INVISIBLE, visibility(pushed, R.id.menu_button));
		// Pushing the news article is expected to mark it read and hide the top screen's NEW
		// label.
		assertEquals(View.INVISIBLE, visibility(top, R.id.new_label));
		
		View pushedView = pushed.getView();
		pushedView.findViewById(R.id.back_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(pushedView).getAnimations().get(1) instanceof TranslateAnimation);
		assertNull(fragmentIn(R.id.modalContainer));
	}
	
	@Test
	public void newsButtonMakesNewsTheMainScreen() {
		tap(fragmentIn(R.id.mainContainer), R.id.news_row);
		// The news button makes news the main screen, and changeMainFragment removes the modal
		// along with the others.
		tap(fragmentIn(R.id.modalContainer), R.id.news_button);
		
		assertTrue(fragmentIn(R.id.mainContainer) instanceof ArticleFragment);
		assertEquals("news", activity.menuCode);
		assertNull(fragmentIn(R.id.modalContainer));
	}
	
	@Test
	public void imageButtonOpensImageAndTapClosesIt() {
		Fragment news = open("news");
		View imageButton = news.getView().findViewById(R.id.image_button);
		// 400x200 is wider than 4:3, so the 280px box keeps its width: 200*280/400 = 140.
		assertEquals(140, imageButton.getLayoutParams().height);
		tap(news, R.id.image_button);
		
		Fragment image = fragmentIn(R.id.modalContainer);
		assertTrue(image instanceof ImageFragment);
		// The fragment's root view is treated as a container whose first child is the ImageView.
		ImageView imageView = (ImageView)((ViewGroup)image.getView()).getChildAt(0);
		// The full 400-pixel-wide bitmap is shown, not the scaled-down button.
		assertEquals(400, ((BitmapDrawable)imageView.getDrawable()).getBitmap().getWidth());
		imageView.performClick();
		// Waits out the close transition before checking that the modal container is empty.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNull(fragmentIn(R.id.modalContainer));
	}
	
	@Test
	@SuppressWarnings("unchecked")
	public void plistParserNestsDictAndArray() {
		// Covers a dict nested in an array, an empty self-closing array and an empty string next
		// to a plain key.
		String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
				"<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"+
				"<plist version=\"1.0\"><dict><key>list</key><array><dict><key>a</key><string>1</string></dict>"+
				"<array/><string></string></array><key>b</key><string>2</string></dict></plist>";
		HashMap<String, Object> root =
				(HashMap<String, Object>)new PlistParser().parse(new ByteArrayInputStream(plist.getBytes()));
		
		ArrayList<Object> list = (ArrayList<Object>)root.get("list");
		assertEquals("1", ((HashMap<String, Object>)list.get(0)).get("a"));
		// The self-closing <array/> becomes an empty list and the empty <string> becomes "".
		assertEquals(new ArrayList<Object>(), list.get(1));
		assertEquals("", list.get(2));
		assertEquals("2", root.get("b"));
	}
}
