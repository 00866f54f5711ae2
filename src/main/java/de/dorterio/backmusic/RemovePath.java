/*
 * Lets the user remove one of the music directories stored in MP3db. showPaths lists the stored
 * directories, and tapping one calls showPath. showPath lists the names of that directory's
 * entries and reveals the remove button. The remove handler deletes the path, clears converted
 * files through MusicManager and returns to the directory list. The paths field is refilled by
 * every getPaths call, and the remove handler uses it to refuse deleting the last remaining
 * directory.
 */
package de.dorterio.backmusic;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import de.dorterio.data.MP3db;
import de.dorterio.data.MusicManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import util.Transition;

public class RemovePath extends Activity {

	private ListView lv;
	private Button b_remove;
	/**
	 * Snapshot of the stored paths from the latest getPaths call; the remove button checks its
	 * length.
	 */
	private String[] paths;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remove_path);

		setupActionBar();

		b_remove = (Button) findViewById(R.id.button1);
		
		
		RelativeLayout r1 = (RelativeLayout)  findViewById(R.id.r1);
		
		// The layout background is a Transition between the two drawables, started right after it
		// is attached.
		Transition t = new Transition(new Drawable[] {getResources().getDrawable(R.drawable.game_chooser_left_compressed), getResources().getDrawable(R.drawable.game_chooser_right_compressed)});
		
		r1.setBackground(t);
		t.reverse(true);
		t.startTransition(1200, 1500);
		
		// Must run after b_remove is looked up, because showPaths hides it.
		showPaths();

		
	}

	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	private void setupActionBar() {

		getActionBar().setDisplayHomeAsUpEnabled(true);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
				// The up arrow returns to the parent activity declared for this one.
				NavUtils.navigateUpFromSameTask(this);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public boolean delete(String path) {
		
		// Passes the result of MP3db.removeMP3Path straight through.
		return MP3db.removeMP3Path(path);
		
	}

	
	public List<String> getPaths() {

		
		
		List<String> pathList = new ArrayList<String>();
		
		// Side effect: refreshes the paths field, which the remove button's length check relies
		// on.
		paths = MP3db.getMP3Paths();
		
		for(String p : paths) {
			
			pathList.add(p);
			
		}
		
		
		return pathList;

	}

	
	public void showPath(final String path) {
		
		List<String> list = new ArrayList<String> ();
		
		File file = new File(path);
		
		File[] flist = file.listFiles();
		
		// listFiles() returns null if the directory is missing or unreadable
		if (flist != null) {
			for(File f : flist) {
				list.add(f.getName());
			}
		}
		
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>
		(getApplicationContext(),R.layout.listtext,list);
	
		// Reuses the same ListView, so it shows either the directories or one directory's file
		// names, never both.
		lv.setAdapter(adapter);
		
		b_remove.setVisibility(View.VISIBLE);
		b_remove.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// With one path left, deleting is refused. For example, with stored paths {a, b}
				// the length is 2, so a is deleted; then with {b} the length is 1, so the toast
				// shows instead.
				if (paths.length != 1) {
					
					delete(path);
					// Runs only in the deleting branch, so a refused delete leaves converted files
					// in place.
					new MusicManager(getApplicationContext()).deleteAllConvertedFiles();
					
				}
				else {
					Toast.makeText(getBaseContext(), R.string.toast_delete_last_directory, Toast.LENGTH_SHORT).show();
				}
				// Called in both branches, so the view always returns to the refreshed directory
				// list with the remove button hidden.
				showPaths();
			}
		});
	
	}
	
	
	public void showPaths() {
		
		// Hidden until a directory is chosen in showPath.
		b_remove.setVisibility(View.INVISIBLE);
		
		final List<String> pathList = getPaths();
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>
		(getApplicationContext(),R.layout.listtext,pathList);
		

		// lv is assigned here, so showPath works only after showPaths has run at least once, which
		// onCreate ensures.
		lv = (ListView) findViewById(R.id.listView1);
		
		
		lv.setAdapter(adapter);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Dropping the listener stops taps on the file list, which showPath puts in this
				// same ListView, from being read as directory picks; each showPaths call installs
				// a fresh listener.
				lv.setOnItemClickListener(null);
				showPath(pathList.get(position));
				
			}
		});
		
	}



	@Override
	public void onStart() {

		super.onStart();

		EasyTracker.getInstance(this).activityStart(this);
		
	}



	@Override
	public void onStop() {

		super.onStop();
		
		EasyTracker.getInstance(this).activityStop(this);
		
	}



}
