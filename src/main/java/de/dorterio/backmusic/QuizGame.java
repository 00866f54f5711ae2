package de.dorterio.backmusic;

import android.app.Activity;

public class QuizGame extends Activity {
}
