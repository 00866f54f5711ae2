package de.dorterio.backmusic;

import android.app.Activity;

public class BluetoothMultiplayer extends Activity {
}
