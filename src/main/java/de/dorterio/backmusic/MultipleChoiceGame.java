package de.dorterio.backmusic;

import android.app.Activity;

public class MultipleChoiceGame extends Activity {
}
