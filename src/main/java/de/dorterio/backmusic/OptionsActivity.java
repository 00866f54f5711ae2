/*
 * Settings screen: the activity hosts a single fragment whose view edits persistent options
 * through the static Options store, while its button handlers open other screens. The fragment
 * initializes Options first, then for each control reads the stored value to set its initial state
 * and attaches a listener that writes changes back. Choosing a conversion mode deletes all
 * converted files through MusicManager when the reported free space is below that mode's
 * threshold. Analytics tracking follows the activity's start and stop, and the analytics checkbox
 * also sets the app-wide opt-out.
 */
package de.dorterio.backmusic;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;

import de.dorterio.data.MusicManager;
import de.dorterio.data.Options;

public class OptionsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_options);

		// The fragment is added only on a fresh start; after recreation the fragment manager
		// restores the existing one, so adding it again would stack a duplicate.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
	}
	
	/**
	 * Called when a search button is clicked
	 */
	public void searchForPaths(View v){
		// MusicPicker is launched without the FIRST_START extra, so its first-start exit question
		// does not appear when opened from here.
		Intent i = new Intent(getApplicationContext(), MusicPicker.class);
		
    	startActivity(i);
    	
	}
	/**
	 * Called when add Achievements Button is clicked
	 */
	public void playGames(View v){
		Intent i = new Intent(getApplicationContext(), PlayGamesServices.class);
		
    	startActivity(i);
	}
	/**
	 * Called when remove Path Button is clicked
	 */
	public void removePath(View v){
		Intent i = new Intent(getApplicationContext(), RemovePath.class);
		
    	startActivity(i);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		// The settings item is consumed with no action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	//If Analytics should start
	@Override
	public void onStart() {
	    super.onStart();
	    // Analytics activity tracking starts here and stops in onStop.
	    EasyTracker.getInstance(this).activityStart(this);
	}
	//If Analytics should stop
	@Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}
	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_options,
					container, false);
			
			// Must run before the Options reads below, which happen right after it.
			checkOptions();
			
			// Created once per view and used only by the conversion-mode listener.
			final MusicManager mManage=new MusicManager(getActivity().getApplicationContext());
			//Set up Radiobutton Group
			RadioGroup rg = (RadioGroup) rootView.findViewById(R.id.radioGroup1);
			
			String option=Options.getOptionValue("conversionmode");
			
			// Any stored value other than the four known modes selects the normal button, and
			// nothing is written until the user picks a mode.
			switch (option){
			case "normal":rg.check(R.id.radio_options_normal);break;
			case "auto":rg.check(R.id.radio_options_auto);break;
			case "large":rg.check(R.id.radio_options_large_files);break;
			case "small":rg.check(R.id.radio_options_small_files);break;
			default:rg.check(R.id.radio_options_normal);break;
			}
			// Attached after the initial check, so restoring the saved mode does not fire the
			// listener and rewrite the option.
			rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				 
	            @Override
	            public void onCheckedChanged(RadioGroup group, int checkedId) {
	                switch (checkedId) {
	                case R.id.radio_options_large_files:
	                	Log.d("Options","ConversionMode: large");
	                	Options.setOptionValue("conversionmode", "large");
	                	break;
	                case R.id.radio_options_normal:
	                	Log.d("Options","ConversionMode: normal");
	                	Options.setOptionValue("conversionmode", "normal");
	                	// Each mode has its own threshold against MusicManager.getFreeSpace(): 150
	                	// for normal, 80 for small, 40 for auto, and none for large. Below the
	                	// threshold, every converted file is deleted. Example: with free space
	                	// 100, choosing normal deletes the files, while choosing small keeps them.
	                	if(MusicManager.getFreeSpace()<150){//delete Converted Files if not enough space
	                		mManage.deleteAllConvertedFiles();
	                		
	                	}
	                	break;
	                case R.id.radio_options_small_files:
	                	Log.d("Options","ConversionMode: small");
	                	Options.setOptionValue("conversionmode", "small");
		        		if(MusicManager.getFreeSpace()<80){//delete Converted Files if not enough space
		                	mManage.deleteAllConvertedFiles();
		                }
	                	break;
	                case R.id.radio_options_auto:
	                	Log.d("Options","ConversionMode: auto");
	                	Options.setOptionValue("conversionmode", "auto");
		        		if(MusicManager.getFreeSpace()<40){//delete Converted Files if not enough space
		                	mManage.deleteAllConvertedFiles();
		                }
	                	break;
	                // An unknown id is treated like normal, threshold included.
	                default:
	                	Log.d("Options","ConversionMode: normal");
	                	Options.setOptionValue("conversionmode", "normal");
	                	if(MusicManager.getFreeSpace()<150){//Normal Conversion Mode
		                	mManage.deleteAllConvertedFiles();
		                }break;
	                }
	            }	});
			//Check ID-Tags option
			final CheckBox checkb=(CheckBox)rootView.findViewById(R.id.checkBox1);
			// This listener is attached before setChecked below, so that call fires it whenever
			// the state actually changes, writing the same value back.
			checkb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked){
						Options.setOptionValue("ID-Tags", "true");
					}
					else{
						Options.setOptionValue("ID-Tags", "false");
					}
					
				}
				
			});
			// Any stored value other than "true" leaves the box unchecked.
			if(Options.getOptionValue("ID-Tags").equals("true")) checkb.setChecked(true);
			else checkb.setChecked(false);
			//checkbox use Analytics
			final CheckBox checkb_usage=(CheckBox)rootView.findViewById(R.id.checkBox2);
			checkb_usage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked){
						Options.setOptionValue("analytics", "true");
						// The opt-out follows the stored flag and applies to the whole app, not
						// just this screen; because the listener fires from the initial
						// setChecked, opening the screen can apply it again.
						GoogleAnalytics.getInstance(getActivity()).setAppOptOut(false);
					}
					else{
						Options.setOptionValue("analytics", "false");
						GoogleAnalytics.getInstance(getActivity()).setAppOptOut(true);
					}
						
					
				}
				
			});
			if(Options.getOptionValue("analytics").equals("true")) checkb_usage.setChecked(true);
			else checkb_usage.setChecked(false);
			
			final CheckBox checkb_anim=(CheckBox)rootView.findViewById(R.id.checkBox3);
			checkb_anim.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked){
						Options.setOptionValue("animations", "true");
						
					}
					else{
						Options.setOptionValue("animations", "false");
					}
						
					
				}
				
			});
				

			// As with the other boxes, the listener is already attached, so a state change here
			// writes "true" or "false" back.
			if(Options.getOptionValue("animations").equals("true")) checkb_anim.setChecked(true);
			else checkb_anim.setChecked(false);
			
			return rootView;
		}
		/**
		 * Activate Options if not activated
		 */
		public void checkOptions(){
			// Guarded so that the call made on every view creation initializes Options only when
			// it reports it isn't initialized yet.
			if(!Options.isInitzialized()){
				Options.initizialize(getActivity().getApplicationContext());
			}
		}
	}
}
