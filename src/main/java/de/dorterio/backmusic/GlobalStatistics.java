package de.dorterio.backmusic;

import android.app.Activity;

public class GlobalStatistics extends Activity {
}
