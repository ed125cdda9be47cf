/*
 * Builds the detail screen for one article. Every size, margin, padding and text size from the
 * inflated layout is scaled by the container width divided by 320, and the labels are filled from
 * an article map. The map comes from the fragment arguments when the fragment is pushed on top of
 * another screen. Otherwise it is parsed from the plist file that the activity's fileNames map
 * lists for the current viewCode. The title comes from the menu plist, the image opens an
 * ImageFragment, the map button launches a geo intent, and the article's key is added to
 * read.plist. Click handlers share a locked flag that setLock clears after 500 ms, and onAttach
 * must run before onCreateView because the latter reads mainActivity.
 */
package jp.selmetia.app.Selmetia0281.Generic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0281.MainActivity;
import jp.selmetia.app.Selmetia0281.R;
import jp.selmetia.app.Selmetia0281.Top.TopFragment;
import jp.selmetia.app.Selmetia0281.Util.PlistParser;

public class ArticleFragment extends Fragment implements OnTouchListener {

	/**
	 * Set in onAttach; the other methods reach the activity's container, file map, locks and
	 * navigation through it.
	 */
	private MainActivity mainActivity;
	private int width;
	private int height;
	/**
	 * Ratio of the real container width to a 320-unit design width; e.g. a 720 px container gives
	 * 2.25, so a toolbar height of 44 becomes 99 px.
	 */
	private float factor;
	/**
	 * Taken from the activity; maps keys such as "data:menu" or "image:<viewCode>/<itemID>" to
	 * file names under the app's files directory.
	 */
	private HashMap<String, String> fileNames;
	/**
	 * Selects the article data file, the menu entry that supplies the title, and the image and
	 * read-mark keys.
	 */
	private String viewCode;
	/**
	 * Article fields such as "date", "place", "lat", "lng", "text" and "itemID"; any of them may
	 * be absent or empty, so each use checks for null and "".
	 */
	private HashMap<String, String> article;
	/**
	 * Shared by the click handlers so taps arriving within 500 ms of an accepted one are ignored.
	 */
	private boolean locked = false;
	
	@SuppressWarnings("unchecked")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_article, container, false);
		
		// The size is read when the view is created, so the container must already be laid out; a
		// zero width gives a factor of 0 and collapses every scaled size.
		width = mainActivity.mainContainer.getWidth();
		height = mainActivity.mainContainer.getHeight();
		factor = (float)width/320f;
		
		final FrameLayout toolbar = (FrameLayout)view.findViewById(R.id.toolbar);
		// Only the height is scaled; the width from the layout is kept as it is.
		toolbar.setLayoutParams(new LinearLayout.LayoutParams(
				toolbar.getLayoutParams().width, (int)(toolbar.getLayoutParams().height*factor))
		);
		
		TextView titleLabel = (TextView)view.findViewById(R.id.title_label);
		titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize()*factor);
		
		TextView dateLabel = (TextView)view.findViewById(R.id.date_label);
		dateLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateLabel.getTextSize()*factor);
		// A new LayoutParams replaces the inflated one so the XML margins can be multiplied by
		// factor; the subject label, line view and image repeat this pattern.
		LinearLayout.LayoutParams dateLabelLayout = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
		);
		dateLabelLayout.gravity = Gravity.LEFT | Gravity.TOP;
		dateLabelLayout.setMargins(
				(int)(((MarginLayoutParams)dateLabel.getLayoutParams()).leftMargin*factor),
				(int)(((MarginLayoutParams)dateLabel.getLayoutParams()).topMargin*factor),
				(int)(((MarginLayoutParams)dateLabel.getLayoutParams()).rightMargin*factor),
				(int)(((MarginLayoutParams)dateLabel.getLayoutParams()).bottomMargin*factor)
		);
		dateLabel.setLayoutParams(dateLabelLayout);
		
		TextView subjectLabel = (TextView)view.findViewById(R.id.subject_label);
		subjectLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, subjectLabel.getTextSize()*factor);
		LinearLayout.LayoutParams subjectLabelLayout = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
		);
		subjectLabelLayout.gravity = Gravity.LEFT | Gravity.TOP;
		subjectLabelLayout.setMargins(
				(int)(((MarginLayoutParams)subjectLabel.getLayoutParams()).leftMargin*factor),
				(int)(((MarginLayoutParams)subjectLabel.getLayoutParams()).topMargin*factor),
				(int)(((MarginLayoutParams)subjectLabel.getLayoutParams()).rightMargin*factor),
				(int)(((MarginLayoutParams)subjectLabel.getLayoutParams()).bottomMargin*factor)
		);
		subjectLabel.setLayoutParams(subjectLabelLayout);
		
		LinearLayout.LayoutParams placeLabelLayout = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
		);
		
		LinearLayout locationView = (LinearLayout)view.findViewById(R.id.location_view);
		locationView.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, (int)(locationView.getLayoutParams().height*factor))
		);
		
		TextView placeLabel = (TextView)view.findViewById(R.id.place_label);
		placeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, placeLabel.getTextSize()*factor);
		
		TextView addressLabel = (TextView)view.findViewById(R.id.address_label);
		addressLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, addressLabel.getTextSize()*factor);
		
		TextView textView = (TextView)view.findViewById(R.id.text_view);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize()*factor);
		
		FrameLayout lineView = (FrameLayout)view.findViewById(R.id.line_view);
		LinearLayout.LayoutParams lineLayout = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, (int)(lineView.getLayoutParams().height*factor)
		);
		lineLayout.gravity = Gravity.LEFT | Gravity.TOP;
		lineLayout.setMargins(
				(int)(((MarginLayoutParams)lineView.getLayoutParams()).leftMargin*factor),
				(int)(((MarginLayoutParams)lineView.getLayoutParams()).topMargin*factor),
				(int)(((MarginLayoutParams)lineView.getLayoutParams()).rightMargin*factor),
				(int)(((MarginLayoutParams)lineView.getLayoutParams()).bottomMargin*factor)
		);
		lineView.setLayoutParams(lineLayout);
		
		ImageButton mapButton = (ImageButton)view.findViewById(R.id.map_button);
		mapButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				// Builds "geo:0,0?q=lat,lng" and, from API 14, appends the place in parentheses as
				// a label; e.g. lat 35.0, lng 139.0 and place "Hall" give
				// geo:0,0?q=35.0,139.0(Hall).
				intent.setData(Uri.parse(
						"geo:0,0?q="+article.get("lat")+","+article.get("lng")+
						(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
						article.get("place") != null && !article.get("place").equals("") ?
						"("+article.get("place")+")" : ""))
				);
				startActivity(intent);
			}
		});
		
		ImageButton menuButton = (ImageButton)view.findViewById(R.id.menu_button);
		// The same tint is applied to the news icon and the back arrow, and onTouch restores it
		// when the finger lifts.
		menuButton.setColorFilter(-15620473, PorterDuff.Mode.SRC_IN);
		menuButton.setLayoutParams(new FrameLayout.LayoutParams(
				(int)(menuButton.getLayoutParams().width*factor), LayoutParams.MATCH_PARENT)
		);
		menuButton.setPadding(
				(int)(menuButton.getPaddingLeft()*factor),
				0,
				(int)(menuButton.getPaddingRight()*factor),
				0
		);
		// onTouch darkens the icon while it is pressed and returns false, so the click listener
		// below still fires.
		menuButton.setOnTouchListener(this);
		menuButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(locked) { return; }
				setLock();
				
				mainActivity.showMenu();
			}
		});
		
		Button backButton = (Button)view.findViewById(R.id.back_button);
		// The right arrow rotated by 180 degrees serves as the back arrow, and the canvas then
		// recolors it with SRC_IN, keeping its alpha shape.
		Bitmap arrowImage = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
		Matrix rotateMatrix = new Matrix();
		rotateMatrix.postRotate(180);
		arrowImage =
				Bitmap.createBitmap(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), rotateMatrix, true);
		Canvas canvas = new Canvas(arrowImage);
		canvas.drawColor(-15620473, PorterDuff.Mode.SRC_IN);
		Drawable arrowDrawable = new BitmapDrawable(mainActivity.getResources(), arrowImage);
		// Drawn at a third of the bitmap's pixel size times factor; e.g. a 60 px arrow with a
		// factor of 2 is shown at 40 px.
		arrowDrawable.setBounds(
				0,
				0,
				(int)(arrowImage.getWidth()*factor/3f),
				(int)(arrowImage.getHeight()*factor/3f)
		);
		backButton.setCompoundDrawables(arrowDrawable, null, null, null);
		backButton.setLayoutParams(new FrameLayout.LayoutParams(
				(int)(backButton.getLayoutParams().width*factor), LayoutParams.MATCH_PARENT)
		);
		backButton.setPadding(
				(int)(backButton.getPaddingLeft()*factor),
				0,
				(int)(backButton.getPaddingRight()*factor),
				0
		);
		backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize()*factor);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(locked) { return; }
				setLock();
				
				mainActivity.removeModal(ArticleFragment.this);
			}
		});
		
		fileNames = mainActivity.fileNames;
		
		// ファイルが見つからない場合はとりあえず無視する
		try {
			// A pushed instance takes its viewCode and article from the caller and shows only the
			// back button; otherwise it reads the activity's viewCode, loads the article from file
			// and shows only the menu button.
			if(getArguments() != null && getArguments().getBoolean("pushed", false)) {
				viewCode = getArguments().getString("viewCode");
				menuButton.setVisibility(View.INVISIBLE);
				article = (HashMap<String, String>)getArguments().getSerializable("article");
			}
			else {
				viewCode = mainActivity.viewCode;
				backButton.setVisibility(View.INVISIBLE);
				article = (HashMap<String, String>)new PlistParser().parse(new FileInputStream(
						mainActivity.getFilesDir()+"/"+fileNames.get("data:"+viewCode)
				));
			}
			
			ArrayList<HashMap<String, String>> menu =
					(ArrayList<HashMap<String, String>>)new PlistParser().parse(new FileInputStream(
					mainActivity.getFilesDir()+"/"+fileNames.get("data:menu")
			));
			// Each matching entry overwrites the title, so the last match wins; with no match the
			// title from the layout stays.
			for(int i=0; i<menu.size(); i++) {
				if(menu.get(i).get("code").equals(viewCode)) {
					titleLabel.setText(menu.get(i).get("name"));
				}
			}
			
			// Joins date, "〜date2" and "（time〜time2）", where the bracket appears if either time is
			// present; e.g. date D1, date2 D2, time T1 and no time2 give "D1〜D2（T1〜）".
			dateLabel.setText(
					(article.get("date") != null ? article.get("date") : "")+
					(article.get("date2") != null && !article.get("date2").equals("") ? "〜"+article.get("date2") : "")+
					((article.get("time") != null && !article.get("time").equals("")) ||
					(article.get("time2") != null && !article.get("time2").equals("")) ?
					"（"+(article.get("time") != null && !article.get("time").equals("") ? article.get("time") : "")+
					"〜"+(article.get("time2") != null && !article.get("time2").equals("") ? article.get("time2") : "")+
					"）" : "")
			);
			// GONE rather than INVISIBLE, so an empty label also gives up its margins.
			if(dateLabel.getText().equals("")) { dateLabel.setVisibility(View.GONE); }
			if(article.get("subject") == null || article.get("subject").equals("")) {
				subjectLabel.setVisibility(View.GONE);
			}
			else {
				subjectLabel.setText(article.get("subject"));
			}
			// If either coordinate is missing, the map button and its spacer go, the location row
			// wraps its content, and 8 design units of bottom padding keep the gap below it.
			if((article.get("lat") == null || article.get("lat").equals("")) ||
			(article.get("lng") == null || article.get("lng").equals(""))) {
				mapButton.setVisibility(View.GONE);
				view.findViewById(R.id.map_spacing).setVisibility(View.GONE);
				locationView.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
				);
				locationView.setPadding(0, 0, 0, (int)(8f*factor));
			}
			if(article.get("place") == null || article.get("place").equals("")) {
				placeLabel.setVisibility(View.GONE);
			}
			else {
				placeLabel.setText(article.get("place"));
				placeLabel.setEllipsize(TextUtils.TruncateAt.END);
			}
			if(article.get("address") == null || article.get("address").equals("")) {
				addressLabel.setVisibility(View.GONE);
			}
			else {
				addressLabel.setText(article.get("address"));
				addressLabel.setEllipsize(TextUtils.TruncateAt.END);
			}
			textView.setText(article.get("text"));
			// Runs after setText, turning web addresses, email addresses and phone numbers in the
			// body into tappable links.
			Linkify.addLinks(textView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
			
			final String code = "image:"+viewCode+"/"+article.get("itemID");
			ImageButton imageButton = (ImageButton)view.findViewById(R.id.image_button);
			if(fileNames.get(code) != null) {
				Bitmap bitmap = mainActivity.decodeFile(code);
				// These locals shadow the fields and hold the unscaled layout size of the image
				// slot.
				int width = imageButton.getLayoutParams().width;
				int height = imageButton.getLayoutParams().height;
				
				// Images wider than 4:3 keep the slot width and derive the height; others keep the
				// height. E.g. a 280x210 slot and an 800x400 bitmap: 400 < 600, so height =
				// 400*280/800 = 140, then both are scaled by factor.
				if(bitmap.getHeight() < bitmap.getWidth()*0.75f) {
					height = bitmap.getHeight()*width/bitmap.getWidth();
				}
				else {
					width = bitmap.getWidth()*height/bitmap.getHeight();
				}
				
				imageButton.setImageBitmap(bitmap);
				FrameLayout.LayoutParams imageButtonLayout =
						new FrameLayout.LayoutParams((int)(width*factor), (int)(height*factor));
				imageButtonLayout.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
				imageButtonLayout.setMargins(
						(int)(((MarginLayoutParams)imageButton.getLayoutParams()).leftMargin*factor),
						(int)(((MarginLayoutParams)imageButton.getLayoutParams()).topMargin*factor),
						(int)(((MarginLayoutParams)imageButton.getLayoutParams()).rightMargin*factor),
						(int)(((MarginLayoutParams)imageButton.getLayoutParams()).bottomMargin*factor)
				);
				imageButton.setLayoutParams(imageButtonLayout);
				imageButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(locked) { return; }
						// The activity-wide lock is also checked, so the image cannot be opened
						// while the activity is locked.
						if(mainActivity.locked) { return; }
						setLock();
						
						Bundle bundle = new Bundle();
						Fragment fragment = new ImageFragment();
						bundle.putSerializable("code", code);
						bundle.putBoolean("pushed", true);
						fragment.setArguments(bundle);
						
						mainActivity.addModal(fragment);
					}
				});
			}
			else {
				imageButton.setVisibility(View.GONE);
			}
			
			// openFileInput throws FileNotFoundException when read.plist does not exist yet; the
			// outer catch takes that and skips the read mark.
			ArrayList<String> readPlist =
					(ArrayList<String>)new PlistParser().parse(mainActivity.openFileInput("read.plist"));
			// Entries have the form "viewCode:itemID", and an entry is added only when absent, so
			// each article is recorded once.
			if(!readPlist.contains(viewCode+":"+article.get("itemID"))) {
				readPlist.add(viewCode+":"+article.get("itemID"));
				
				try {
					// The whole list is rewritten each time, replacing the file in the
					// property-list XML format that PlistParser reads back; a write failure is
					// ignored and the article stays unmarked on disk.
					FileOutputStream stream = mainActivity.openFileOutput("read.plist", mainActivity.MODE_PRIVATE);
					StringBuffer buf = new StringBuffer();
					for(int i=0; i<readPlist.size(); i++) {
						buf.append("<string>"+readPlist.get(i)+"</string>\n");
					}
					String plist =	"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
									"<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" "+
									"\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"+
									"<plist version=\"1.0\">\n"+
									"<array>\n"+buf.toString()+"</array>\n</plist>";
					stream.write(plist.getBytes());
					stream.close();
				} catch (IOException e) { }
			}
		}
		catch(FileNotFoundException e) {
			// Without the article there is nothing to show on a map.
			if(article == null) { mapButton.setVisibility(View.GONE); }
		}
		
		ImageButton newsButton = (ImageButton)view.findViewById(R.id.news_button);
		
		// The fragment in the main container must be a TopFragment on this path, or the cast below
		// throws ClassCastException.
		if(mainActivity.menuCode.equals("top") && viewCode.equals("news")) {
			newsButton.setColorFilter(-15620473, PorterDuff.Mode.SRC_IN);
			FrameLayout.LayoutParams newsButtonLayout = new FrameLayout.LayoutParams(
					(int)(newsButton.getLayoutParams().width*factor), LayoutParams.MATCH_PARENT
			);
			newsButtonLayout.gravity = Gravity.RIGHT;
			newsButton.setLayoutParams(newsButtonLayout);
			newsButton.setPadding(
					(int)(newsButton.getPaddingLeft()*factor),
					0,
					(int)(newsButton.getPaddingRight()*factor),
					0
			);
			newsButton.setOnTouchListener(this);
			newsButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(locked) { return; }
					setLock();
					
					mainActivity.changeMainFragment("news");
				}
			});
			TopFragment topFragment = (TopFragment)mainActivity.getSupportFragmentManager().
					findFragmentById(mainActivity.mainContainer.getId());
			topFragment.setNew();
		}
		else {
			newsButton.setVisibility(View.INVISIBLE);
		}
		
		// The icons are decoded from stored files even when their buttons are hidden.
		newsButton.setImageBitmap(mainActivity.decodeFile("icon:news@2x"));
		menuButton.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));
		mapButton.setImageBitmap(mainActivity.decodeFile("image:to_map"));
		
		// Only a non-pushed instance notifies the activity, because a pushed one sits on top of
		// the current main screen.
		if(getArguments() == null || !getArguments().getBoolean("pushed", false)) {
			mainActivity.onFragmentChanged();
		}
		
		return view;
	}
	
	/**
	 * Handler() binds to the calling thread's looper; click handlers run on the main thread, so
	 * the reset runs there 500 ms later.
	 */
	private void setLock() {
		locked = true;
		new Handler().postDelayed(new Runnable() {
			public void run() {
				locked = false;
			}
		}, 500);
	}
	
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// Opening slides this screen in from the right and closing slides it out to the right;
		// every other transition uses the default animation.
		if(transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN && enter) {
			return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
		}
		else if(transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE && !enter) {
			return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
		}
		else {
			return super.onCreateAnimation(transit, enter, nextAnim);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		mainActivity = (MainActivity)activity;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			((ImageView)v).setColorFilter(Color.argb(100, 0, 0, 0));
		}
		else if(event.getAction() == MotionEvent.ACTION_UP) {
			((ImageView)v).setColorFilter(-15620473, PorterDuff.Mode.SRC_IN);
		}
		
		// Returning false leaves the event unconsumed, so the view's own press handling and click
		// listener still run.
		return false;
	}
}
