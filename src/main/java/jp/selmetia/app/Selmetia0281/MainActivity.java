/*
 * Hosts one main screen in mainContainer and a stack of modal fragments in modalContainer.
 * onCreate copies the bundled content into internal storage, loads files.plist into fileNames (a
 * code-to-file-name map), and then opens the top screen. changeMainFragment clears every modal and
 * swaps the main fragment, raising locked until the new fragment calls onFragmentChanged. The menu
 * dialog and decodeFile both resolve codes through fileNames, so they depend on onCreate having
 * loaded it.
 */
package jp.selmetia.app.Selmetia0281;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0281.Generic.ArticleFragment;
import jp.selmetia.app.Selmetia0281.Top.TopFragment;
import jp.selmetia.app.Selmetia0281.Util.PlistParser;

public class MainActivity extends FragmentActivity {

	public FrameLayout mainContainer;
	public HashMap<String, String> fileNames;
	public String viewCode;
	public String menuCode;
	public boolean locked = false;
	/**
	 * Every fragment shown through addModal, kept here so that changeMainFragment can remove them
	 * all at once.
	 */
	private ArrayList<Fragment> modals = new ArrayList<Fragment>();
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mainContainer = (FrameLayout)findViewById(R.id.mainContainer);
		
		// The content in assets/contents is copied into the files dir; files already there are kept,
		// so read.plist keeps its marks.
		try {
			for(String name : getAssets().list("contents")) {
				File file = new File(getFilesDir(), name);
				if(file.exists()) { continue; }
				InputStream in = getAssets().open("contents/"+name);
				FileOutputStream out = new FileOutputStream(file);
				byte[] buf = new byte[8192];
				// Copies in 8192-byte chunks until read stops returning data, so a 20000-byte file
				// is written as 8192 + 8192 + 3616.
				for(int n; (n = in.read(buf)) > 0; ) { out.write(buf, 0, n); }
				in.close();
				out.close();
			}
			// Read only after the copy loop, so that on a first run the file is already in the
			// files dir.
			fileNames = (HashMap<String, String>)new PlistParser().parse(openFileInput("files.plist"));
		} catch (IOException e) { }
		
		changeMainFragment("top");
	}
	
	public void changeMainFragment(String code) {
		menuCode = code;
		viewCode = code;
		// Set back to false by onFragmentChanged() once the new main fragment has its view.
		locked = true;
		
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// The modals are removed in the same transaction as the replace, so none stays over the
		// new main screen.
		for(Fragment modal : modals) { transaction.remove(modal); }
		modals.clear();
		// "top" gets a TopFragment and any other code gets an ArticleFragment; the code is not
		// passed as an argument, only kept in viewCode and menuCode above.
		transaction.replace(R.id.mainContainer, code.equals("top") ? new TopFragment() : new ArticleFragment());
		transaction.commit();
	}
	
	/**
	 * TopFragment calls this at the end of onCreateView, which ends the lock set by
	 * changeMainFragment.
	 */
	public void onFragmentChanged() {
		locked = false;
	}
	
	@SuppressWarnings("unchecked")
	public void showMenu() {
		try {
			// The menu file's root is an array of dicts, each with a "name" shown in the list and
			// a "code" to open.
			final ArrayList<HashMap<String, String>> menu =
					(ArrayList<HashMap<String, String>>)new PlistParser().parse(openFileInput(fileNames.get("data:menu")));
			String[] names = new String[menu.size()];
			// names[i] comes from menu entry i, so the "which" index in onClick selects the same
			// entry.
			for(int i=0; i<menu.size(); i++) { names[i] = menu.get(i).get("name"); }
			new AlertDialog.Builder(this).setItems(names, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					changeMainFragment(menu.get(which).get("code"));
				}
			}).show();
		} catch (FileNotFoundException e) { }
	}
	
	public void addModal(Fragment fragment) {
		// Recorded before the commit, so a later changeMainFragment removes it too.
		modals.add(fragment);
		getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).
				add(R.id.modalContainer, fragment).commit();
	}
	
	public void removeModal(Fragment fragment) {
		// Dropping it from the list keeps changeMainFragment from removing it a second time.
		modals.remove(fragment);
		getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).
				remove(fragment).commit();
	}
	
	public Bitmap decodeFile(String code) {
		// The path is the files dir plus the name mapped from the code; BitmapFactory returns null
		// if the file can't be decoded.
		return BitmapFactory.decodeFile(getFilesDir()+"/"+fileNames.get(code));
	}
}
