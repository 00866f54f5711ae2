package de.dorterio.backmusic;

import android.app.Activity;

public class MainActivity extends Activity {
}
