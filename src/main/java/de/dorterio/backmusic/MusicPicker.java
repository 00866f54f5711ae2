/*
 * Lets the user browse the device's storage roots and folders, register one folder's MP3s through
 * MP3db, and then hand off to WaitingForConversion once enough music is known. onCreate draws an
 * animated background and calls showStorages, which lists the roots from getStorageDirectories.
 * Tapping a directory calls showPath, which refills the same ListView with that folder's contents
 * and points the add button at it. currentDirectory holds the navigation state: it is null while
 * the root list is shown, and onBackPressed uses it to step to the parent folder or back to the
 * roots. Conversion results come back through onActivityResult, which closes the picker on success
 * or offers a retry dialog on a known failure.
 */
package de.dorterio.backmusic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.analytics.HitBuilders;

import de.dorterio.data.MP3db;
import de.dorterio.data.MusicManager;
import de.dorterio.data.Options;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import util.Transition;

public class MusicPicker extends Activity{
	/**
	 * Folder currently listed, or null while showStorages' root list is on screen; onBackPressed
	 * branches on this.
	 */
	private File currentDirectory;
	/**
	 * Only showStorages assigns this, and showPath reuses it, so showPath depends on showStorages
	 * having run first, which onCreate ensures.
	 */
	private ListView lv;
	
	/**
	 * Read from the launching intent; when true, Up and Back ask before leaving if fewer than four
	 * MP3s are known.
	 */
	private boolean first_start=false;
	private MusicManager mManage;
	
	public final String FIRST_START="first_start";//id used when putting extra booleans so that we know if we are in the first run of this class
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_picker);
		setupActionBar();
		// Initialization runs only when Options reports it hasn't happened yet; the
		// NOT_ENOUGH_STORAGE retry later writes an option through it.
		if(!Options.isInitzialized()){
			Options.initizialize(getApplicationContext());
		}
		
		//recieve info about first start of this class and save in bool
		first_start=getIntent().getBooleanExtra(FIRST_START, false); //get bool
		Log.d("LOG",""+first_start);
		mManage=new MusicManager(getBaseContext());
		
		RelativeLayout r1=(RelativeLayout)this.findViewById(R.id.r1);
		 Transition t=new Transition(new Drawable[]{
	    			getResources().getDrawable(R.drawable.game_chooser_left_compressed),
	    			getResources().getDrawable(R.drawable.game_chooser_right_compressed)

	    	});
		// The drawable is set as r1's background before its transition is started, so the
		// animation runs on the visible layout.
		r1.setBackground(t);
		t.reverse(true);
		t.startTransition(1200, 1500);
		

		// Starts at the storage-root list; this call is also what assigns lv.
		showStorages();
	}
	/**
	 * Sums scanPath over each path from getStorageDirectories; the set there removes identical
	 * strings, but a root lying inside another root is walked by both.
	 */
	public static int getNumberOfAllMP3s(){
		String[] paths=getStorageDirectories();
		int found_mp3s=0;
		for(int i=0;i<paths.length;i++){
			
			found_mp3s=found_mp3s+scanPath(paths[i]);	
		}
		return found_mp3s;
		
	}
	/**
	 * Counts recursively, depth first, the entries whose name ends in ".mp3", case-sensitively, so
	 * "a.MP3" is skipped. Example: a root holding song.mp3 and a folder with two MP3s gives 1 + 2
	 * = 3.
	 */
	private static int scanPath(String path){
		File file=new File(path);
		File[] content=file.listFiles();
		int found_items=0;
		if(content==null){//missing or unreadable directory
			return found_items;
		}
		for(int i=0;i<content.length;i++){
			if(content[i].getName().endsWith(".mp3")){
				found_items++;
			}
			// Both checks run for every entry, so a directory whose name ends in ".mp3" is counted
			// once and also descended into.
			if(content[i].isDirectory()){
				found_items=found_items+scanPath(content[i].getPath());
			}
		}
		
		
		
		return found_items;
	}
	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	private void setupActionBar() {
		// Taps on the Up arrow arrive in onOptionsItemSelected as android.R.id.home.
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Nothing is inflated, so the Up arrow is the only item this activity handles.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case android.R.id.home:
			// During a first start with fewer than four MP3s known to mManage, Up asks before
			// leaving; otherwise it goes to the parent activity declared for this one.
			if(mManage.getNumberofMP3s()<4&first_start){
				// "Yes" sits on the negative button: it logs a setup-abandoned analytics event and
				// closes every activity in this task with finishAffinity. "No" only dismisses the
				// dialog.
				new AlertDialog.Builder(MusicPicker.this)
			    .setTitle("Exit")
			    .setMessage(R.string.question_exit)
			    .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener()
			    {
			        public void onClick(DialogInterface dialog, int which)
			        {
			        	//Send Event(Left App-no Music)
			        	Tracker t = EasyTracker.getInstance(MusicPicker.this);
						t.send(new HitBuilders.EventBuilder()
			    	      .setCategory("Main")
			    	      .setAction("Setup")
			    	      .setLabel("Left App before adding Music")
			    	      .build());
			        	finishAffinity();
			        }
					
				}).setPositiveButton(R.string.no,  new DialogInterface.OnClickListener()
			    {
			        public void onClick(DialogInterface dialog, int which)
			        {
			        	
			        	}
					
				}) .show();
				
			}
			else{
				NavUtils.navigateUpFromSameTask(this);
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		// Returning true marks the Up tap as consumed.
		return true;
	}
	/**
	 * 
	 * @return all internal and external storages an array
	 */
	public static String[] getStorageDirectories()
	{
	    // A result set
	    Set<String> rv = new HashSet<String>();

	    // Roots come from three environment variables. The HashSet drops exact duplicate strings
	    // and keeps no order, so the order of the root list is not fixed.
	    String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
	    String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
	    String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
	    // Without EMULATED_STORAGE_TARGET, the primary root is EXTERNAL_STORAGE, or a fixed
	    // fallback path when that variable is unset or empty.
	    if (TextUtils.isEmpty(rawEmulatedStorageTarget))
	    {
	        // Device has physical external storage; use plain paths.
	        if (TextUtils.isEmpty(rawExternalStorage))
	        {
	        	Log.d("MusicPicker","Default");
	            // EXTERNAL_STORAGE undefined; falling back to default.
	            rv.add("/storage/sdcard0");
	        }
	        else
	        {
	            rv.add(rawExternalStorage);
	        }
	    }
	    else
	    {
	        // Device has emulated storage; external storage paths should have
	        // userId burned into them.
	        final String rawUserId;
	        // Below API 17, no user id is appended to the emulated target.
	        if (Build.VERSION.SDK_INT < 17)
	        {
	            rawUserId = "";
	        }
	        else
	        {
	            // The user id is the last segment of the external storage path when that segment
	            // parses as an integer. /storage/emulated/0 gives "0", so the root becomes
	            // EMULATED_STORAGE_TARGET + "/0"; a path ending in "sdcard" gives no id, and the
	            // bare target is used.
	            final String path = Environment.getExternalStorageDirectory().getAbsolutePath();
	            final String[] folders = DIR_SEPORATOR.split(path);
	            final String lastFolder = folders[folders.length - 1];
	            boolean isDigit = false;
	            try
	            {
	                // Only whether the parse succeeds matters; the parsed value is discarded.
	                Integer.valueOf(lastFolder);
	                isDigit = true;
	            }
	            catch (NumberFormatException ignored)
	            {
	            }
	            rawUserId = isDigit ? lastFolder : "";
	        }
	        // /storage/emulated/0[1,2,...]
	        if (TextUtils.isEmpty(rawUserId))
	        {
	            rv.add(rawEmulatedStorageTarget);
	        }
	        else
	        {
	            rv.add(rawEmulatedStorageTarget + File.separator + rawUserId);
	        }
	    }
	    // Add all secondary storages
	    if (!TextUtils.isEmpty(rawSecondaryStoragesStr))
	    {
	        // All Secondary SD-CARDs split into array
	        final String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);
	        // SECONDARY_STORAGE may hold several paths joined by File.pathSeparator, and each one
	        // becomes a separate root.
	        Collections.addAll(rv, rawSecondaryStorages);
	    }
	    return rv.toArray(new String[rv.size()]);
	}
	



	/**
	 * Used only to split the external storage path into segments when looking for the user id.
	 */
	private static final Pattern DIR_SEPORATOR = Pattern.compile("/");
	
	/**
	 * Lists the non-hidden children of directory, preceded by an "up" entry unless directory is a
	 * storage root, and binds the add button to this directory. fileList and nameList stay
	 * index-aligned, so a tapped position maps to its File. Each call replaces the adapter and
	 * both listeners and sets currentDirectory for onBackPressed.
	 */
	public void showPath(final File directory){
		currentDirectory=directory;
		Button badd=(Button)findViewById(R.id.button1);
		badd.setVisibility(View.VISIBLE);
		badd.setEnabled(true);//can only be not disabled if it was disabled before
		
		
		badd.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				int foundFiles=0;
				try {
					// addnewPath returns how many files were added; on FileNotFoundException the
					// count stays 0, and the no-new-MP3s branch runs.
					foundFiles=MP3db.addnewPath(directory.getPath());
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				// When files were added: if the total is still under four, the picker restarts
				// with a warning. Otherwise, if mManage reports fewer than two WAVs, conversion
				// starts with request code 1; if not, the picker just closes. Example: adding 3
				// files to an empty database gives 3 < 4, so the picker restarts.
				if(foundFiles!=0){
					String added= getResources().getString(R.string.toast_mp3s_added);
					Toast toast = Toast.makeText(MusicPicker.this.getBaseContext(), foundFiles+added, Toast.LENGTH_SHORT);
					toast.show();
					if(MP3db.getNumberofMP3s()<4){
						 Toast ta = Toast.makeText(MusicPicker.this.getBaseContext(), R.string.toast_warning_requirements, Toast.LENGTH_LONG);
					     ta.show();
					     // The restart intent carries no FIRST_START extra, so the new picker
					     // starts with first_start false.
					     Intent in = new Intent(MusicPicker.this.getApplicationContext(), MusicPicker.class);
					    	startActivity(in);
					    	finish();
					}
					else{
						
						Tracker t = EasyTracker.getInstance(MusicPicker.this);
						t.send(new HitBuilders.EventBuilder()
			    	      .setCategory("MusicPicker")
			    	      .setAction("MP3Db Music")
			    	      .setLabel("Enough Music added")
			    	      .build());
						
						//Start Converting Process
					
						if(mManage.getNumberofWAVs()<2){
							
							//Convert files if necessary
						
							Intent i = new Intent(MusicPicker.this.getApplicationContext(), WaitingForConversion.class);
							startActivityForResult(i,1);
						}
						else{
							finish();
						}
					}
					
					
				}
				else{
					//Show message
					Toast toast = Toast.makeText(MusicPicker.this.getBaseContext(), R.string.toast_no_new_mp3s, Toast.LENGTH_LONG);
					toast.show();
					// Restarts the picker at the storage roots, again without the FIRST_START
					// extra.
					Intent i = new Intent(MusicPicker.this.getApplicationContext(), MusicPicker.class);
			    	startActivity(i);
					finish();
				}
				
			}
			
		});
		
		
		final List<File> fileList=new ArrayList<File>();//use for onItemClickListener
		List<String> nameList=new ArrayList<String>();//use for ListView adapter
		File[] fileArray=directory.listFiles();
		// Storage roots get no up entry and a disabled add button, so a whole root can't be added;
		// every other folder lists its parent first.
		if(!isStorageRoot(directory.getPath())){//show parent
		fileList.add(directory.getParentFile());
		nameList.add(getResources().getString(R.string.list_item_up));//add translated string to the file list
		}
		else//disable button in storage roots
		badd.setEnabled(false);
		
		// listFiles returns null for an unreadable folder, which leaves only the up entry.
		if(fileArray!=null){
			for(int i=0;i<fileArray.length;i++){
				// Names starting with "." are skipped in both lists at once, which keeps them
				// index-aligned.
				if(!fileArray[i].getName().startsWith(".")){
					nameList.add(fileArray[i].getName());
					fileList.add(fileArray[i]);
				}
			}
		}
		ListAdapter adapter=new ArrayAdapter<String>(getApplicationContext(),R.layout.listtext,nameList);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// A plain file only raises a toast; a directory is entered through a recursive
				// showPath call.
				if(fileList.get(position).isDirectory()){
					showPath(fileList.get(position));
					
				}
				else{
					Toast toast = Toast.makeText(MusicPicker.this.getBaseContext(), R.string.toast_no_directory, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			
		});
	}
	@Override
	public void onBackPressed() {
		// Inside a folder, Back climbs to the parent until it reaches a storage root, then returns
		// to the root list. Only from the root list does Back leave, with the same first-start
		// exit question as Up.
		if(currentDirectory!=null){
			if(!isStorageRoot(currentDirectory.getPath())){
				showPath(currentDirectory.getParentFile());
			}
			else{
				showStorages();
			}
		}
		else{
			 if(mManage.getNumberofMP3s()<4&first_start){
					new AlertDialog.Builder(MusicPicker.this)
				    .setTitle("Exit")
				    .setMessage(R.string.question_exit)
				    .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener()
				    {
				        public void onClick(DialogInterface dialog, int which)
				        {
				        	//Send Event(Left App-no Music)
				        	Tracker t = EasyTracker.getInstance(MusicPicker.this);
							t.send(new HitBuilders.EventBuilder()
				    	      .setCategory("Main")
				    	      .setAction("Setup")
				    	      .setLabel("Left App before adding Music")
				    	      .build());
				        	finishAffinity();
				        }
						
					}).setPositiveButton(R.string.no,  new DialogInterface.OnClickListener()
				    {
				        public void onClick(DialogInterface dialog, int which)
				        {
				        	
				        	}
						
					}) .show();
					
			}else super.onBackPressed();
			
		}
			

	}
	/**
	 * Matches the path string exactly against a freshly computed getStorageDirectories, so a
	 * trailing slash or another spelling of the same folder does not count as a root.
	 */
	private boolean isStorageRoot(String path){
		boolean isStorageRoot=false;
		String[] directories=getStorageDirectories();
		for(int i=0;i<directories.length;i++){
			if(directories[i].equals(path)){
				isStorageRoot=true;
			}
		}
		return isStorageRoot;
	}

	private void showStorages(){
		// Clearing currentDirectory records that the root list is on screen, which onBackPressed
		// checks.
		currentDirectory=null;
		final List<File> fileList=new ArrayList<File>();
		List<String> nameList=new ArrayList<String>();
		String[] directories=getStorageDirectories();
		for(int j=0;j<directories.length;j++){
			File f=new File(directories[j]);
			fileList.add(f);
			// A root whose last segment is "0" gets the translated internal-storage label; for
			// example, /storage/emulated/0 shows that label, while /storage/extSdCard shows
			// "extSdCard".
			nameList.add(f.getName().equals("0")?getResources().getString(R.string.list_item_internal_storage):f.getName());
		}
		
		ListAdapter adapter=new ArrayAdapter<String>(getApplicationContext(),R.layout.listtext,nameList);
		((Button)findViewById(R.id.button1)).setVisibility(View.INVISIBLE);
		this.lv=(ListView) findViewById(R.id.listView1);
		
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Tapping a root that is not a directory does nothing.
				if(fileList.get(position).isDirectory()){
					showPath(fileList.get(position));
					
				}
				
			}
			
		});
		
	}
	
	//Start Analatics
	@Override
	public void onStart() {
	    super.onStart();
	    // Analytics activity tracking follows visibility; onStart and onStop form the pair.
	    EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode,Intent data){
		super.onActivityResult (requestCode, resultCode, data);
		// CORRUPT_MP3 or NOT_ENOUGH_STORAGE selects a dialog. Any other error code, including the
		// default 0 and no data at all (the conversion screen left with Up), shows nothing and
		// leaves the picker open.
		if(resultCode==RESULT_CANCELED){
			int error_code=data!=null?data.getIntExtra(WaitingForConversion.ERROR_CODE,0):0;
			if(error_code==WaitingForConversion.CORRUPT_MP3){
				AlertDialog.Builder builder = new AlertDialog.Builder(MusicPicker.this)
				
			    .setTitle("Conversion Impossible")
			    .setMessage("Conversion wasn't possible. Please check your MP3 folder(s) for corrupt MP3's")
			    .setPositiveButton("Try Again",  new DialogInterface.OnClickListener()
			    {
			        public void onClick(DialogInterface dialog, int which)
			        {
			        	Intent i = new Intent(MusicPicker.this.getApplicationContext(), WaitingForConversion.class);
						// The retry uses the same request code, so its result comes back here
						// again.
						startActivityForResult(i,1);
			        }
					
				}).setNegativeButton("Exit App", new DialogInterface.OnClickListener()
			    {
			        public void onClick(DialogInterface dialog, int which)
			        {
			        	finishAffinity();
			        }
			
				}).setOnCancelListener(new DialogInterface.OnCancelListener(){//If User presses outside dialog or on back
					@Override
					public void onCancel(DialogInterface arg0) {
						// Cancelling the dialog ends the task just as Exit App does.
						finishAffinity();
					}
					
				});
			    
					
				builder.show();
			}
			if(error_code==WaitingForConversion.NOT_ENOUGH_STORAGE){
				AlertDialog.Builder builder = new AlertDialog.Builder(MusicPicker.this)
				
			    .setTitle("Conversion Impossible")
			    .setMessage("Conversion wasn't possible.You don't have enough Storage left")
			    .setPositiveButton("Try Again with smaller Conversion",  new DialogInterface.OnClickListener()
			    {
			        public void onClick(DialogInterface dialog, int which)
			        {
			        	// Stores conversion mode "small" before retrying; this is the same value
			        	// that OptionsActivity's small-files option writes.
			        	Options.setOptionValue("conversionmode", "small");
			        	Intent i = new Intent(MusicPicker.this.getApplicationContext(), WaitingForConversion.class);
						startActivityForResult(i,1);
			        }
					
				}).setNegativeButton("Exit App", new DialogInterface.OnClickListener()
			    {
			        public void onClick(DialogInterface dialog, int which)
			        {
			        	finishAffinity();
			        }
			
				}).setOnCancelListener(new DialogInterface.OnCancelListener(){//If User presses outside dialog or on back
					@Override
					public void onCancel(DialogInterface arg0) {
						finishAffinity();
					}
					
				});
			    
					
				builder.show();
			}
			
			
			
		}
		// The conversion finished, so the picker closes.
		if(resultCode==RESULT_OK){
				finish();
			
			
		}
	}
	
}
