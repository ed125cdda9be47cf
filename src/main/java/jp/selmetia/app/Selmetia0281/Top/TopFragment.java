/*
 * Top screen: it shows the subject of the news article read from the plist that fileNames maps
 * "data:news" to, plus a NEW label that stays visible until read.plist holds that article's mark.
 * Tapping the news row pushes the article as a modal ArticleFragment carrying the article map, a
 * "pushed" flag and viewCode "news". onAttach must store the activity before onCreateView reads
 * files through it. The view ends by calling onFragmentChanged, which releases the lock from
 * changeMainFragment.
 */
package jp.selmetia.app.Selmetia0281.Top;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0281.MainActivity;
import jp.selmetia.app.Selmetia0281.R;
import jp.selmetia.app.Selmetia0281.Generic.ArticleFragment;
import jp.selmetia.app.Selmetia0281.Util.PlistParser;

public class TopFragment extends Fragment {

	private MainActivity mainActivity;
	private HashMap<String, String> article;
	private TextView newLabel;
	
	@SuppressWarnings("unchecked")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_top, container, false);
		newLabel = (TextView)view.findViewById(R.id.new_label);
		
		// ファイルが見つからない場合はとりあえず無視する
		try {
			// Builds the same files-dir path that MainActivity.decodeFile uses for images.
			article = (HashMap<String, String>)new PlistParser().parse(new FileInputStream(
					mainActivity.getFilesDir()+"/"+mainActivity.fileNames.get("data:news")
			));
			((TextView)view.findViewById(R.id.subject_label)).setText(article.get("subject"));
			// Runs only after article is set, because setNew reads its itemID.
			setNew();
		}
		catch(FileNotFoundException e) { }
		
		view.findViewById(R.id.news_row).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				Fragment fragment = new ArticleFragment();
				bundle.putBoolean("pushed", true);
				bundle.putString("viewCode", "news");
				// The HashMap is Serializable, so the whole article goes into the bundle.
				bundle.putSerializable("article", article);
				fragment.setArguments(bundle);
				
				mainActivity.addModal(fragment);
			}
		});
		
		// Called even when the news file is missing, so the lock is always released.
		mainActivity.onFragmentChanged();
		
		return view;
	}
	
	/**
	 * Shows the NEW mark while the news article is not marked read in read.plist.
	 */
	@SuppressWarnings("unchecked")
	public void setNew() {
		try {
			ArrayList<String> readPlist =
					(ArrayList<String>)new PlistParser().parse(mainActivity.openFileInput("read.plist"));
			// The mark is "news:" plus itemID, e.g. itemID "7" gives "news:7". With no read.plist,
			// the label keeps its layout visibility.
			newLabel.setVisibility(readPlist.contains("news:"+article.get("itemID")) ? View.INVISIBLE : View.VISIBLE);
		}
		catch(FileNotFoundException e) { }
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		mainActivity = (MainActivity)activity;
	}
}
