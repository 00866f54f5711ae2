/*
 * Shows the results of a finished multiple-choice or quiz round, passed in through the intent as a
 * Stats object, a point count and a game mode. onCreate fills the score text, two line graphs
 * (answer time and wrong guesses per question) and a bar graph. It also records local achievements
 * and counters in Options and sends the average answer time to Analytics. onStart slides the
 * result views in one by one from a background task unless they were already shown, and onStop
 * cancels that task. After a Play Games sign-in, the locally stored achievements are unlocked, and
 * for quiz rounds of at least ten questions the average time goes to a leaderboard.
 */
package de.dorterio.backmusic;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.dacer.androidcharts.LineView;
import com.echo.holographlibrary.Bar;
import com.echo.holographlibrary.BarGraph;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameActivity;

import de.dorterio.data.MP3db;
import de.dorterio.data.Options;
import de.dorterio.data.Statistic;
import de.dorterio.data.Stats;

import java.util.ArrayList;

public class StatisticsActivity extends BaseGameActivity {

    /**
     * Values of the EXTRA_GAME_MODE extra. The score text and bar graph split on
     * VALUE_GAME_MODE_QUIZ, play_again splits on VALUE_GAME_MODE_M_CHOICE, and setPlayGamesData
     * tests each value on its own.
     */
    public static final String VALUE_GAME_MODE_QUIZ = "QuizGame";
    public static final String VALUE_GAME_MODE_M_CHOICE = "MultipleChoice";
    public static final String EXTRA_POINTS = "punkte";
    public static final String EXTRA_STATS = "stats";
    public static final String EXTRA_GAME_MODE = "game_mode";
    /**
     * Keys of the Options counters that setPlayGamesData increments once per onCreate.
     */
    public static final String STATISTIC_NUM_M_CHOICE = "num_mchoice";
    public static final String STATISTIC_NUM_QG = "num_qg";
    public static final String STATISTIC_AVERAGE_TIME_QG = "aver_t_qg";
    private String game_mode;
    private TextView punkte_text;
    private Stats statistics;
    /**
     * Views revealed by onStart, in the order they are added in onCreate; the background task
     * publishes their indexes.
     */
    private ArrayList<View> animations = new ArrayList<View>();
    /**
     * Set only when the last view's animation ends; until then each onStart hides the views and
     * replays the sequence.
     */
    private boolean showed = false;
    private AsyncTask<Void, Integer, Void> background_anim;
    private double percent;
    /**
     * Counts back presses so the quiz suggestion dialog in onBackPressed can appear at most once
     * per activity instance.
     */
    int back_press_count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics);

        setupActionBar();

        Intent intent = getIntent();

        game_mode = intent.getStringExtra(EXTRA_GAME_MODE);

        if (!Options.isInitzialized()) Options.initizialize(getApplicationContext());

        // Connect-on-start follows the stored Play Games option, so onSignInSucceeded can push
        // achievements without the user signing in again on this screen.
        if (Options.getOptionValue("google_play_games").equals("true"))
            getGameHelper().setConnectOnStart(true);
        else getGameHelper().setConnectOnStart(false);

        Button main_menu = (Button) findViewById(R.id.button_main_menu);

        main_menu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The main-menu button goes through the same back logic, including the one-time
                // dialog.
                onBackPressed();

            }
        });

        ((Button) findViewById(R.id.button1)).setVisibility(View.INVISIBLE);

        statistics = (Stats) intent.getSerializableExtra(EXTRA_STATS);

        int punkte = intent.getIntExtra(EXTRA_POINTS, 0);

        // Without a Stats object none of the graphs can be filled, so the screen closes before any
        // view is set up.
        if (statistics == null) {
            finish();
            return;
        }

        TextView statText_Average = (TextView) findViewById(R.id.averageGuessTimeText);
        punkte_text = (TextView) findViewById(R.id.stats_punkte);

        // A multiple-choice round gives at most one point, so this is the share of rounds answered
        // right at the first try: 4 points over 5 rounds gives 0.8.
        percent = (double) punkte / statistics.getStatistics().length;

        String averageAnswerTime = "" + statistics.getAverageAnswerTime();

        // Keeps the text up to one digit after the decimal point: "3.4567" has its point at index
        // 1, so subSequence(0, 3) gives "3.4".
        String averageAnswerTimeText = (String) averageAnswerTime.subSequence(0, averageAnswerTime.indexOf(".", 0) + 2);

        String average_guess_time = getResources().getString(R.string.stats_average_guess_time);

        statText_Average.setText("\n\n" + average_guess_time +
                averageAnswerTimeText + "s");

        statText_Average.setVisibility(View.VISIBLE);


        // Quiz rounds show the average answer time as the headline, and other modes show the
        // points.
        if (game_mode.equals(VALUE_GAME_MODE_QUIZ)) {
            String answerTime = "" + statistics.getAverageAnswerTime();
            String answerTimeText = (String) answerTime.subSequence(0, answerTime.indexOf(".", 0) + 2);

            punkte_text.setText(getResources().getString(R.string.time) +
                    answerTimeText);
        } else {
            String points = getResources().getString(R.string.points);
            punkte_text.setText(points + punkte);
        }

        // The graphs are filled here; the views that hold them are queued for the reveal below.
        setupAnswerTimeGraph();
        setupFailGraph();

        // The order of this list is the order in which onStart reveals the views, 750 ms apart.
        animations.add((TextView) findViewById(R.id.answer_times_text));
        animations.add(findViewById(R.id.scrollAnswerTimesGraph));
        animations.add((TextView) findViewById(R.id.averageGuessTimeText));
        animations.add((TextView) findViewById(R.id.generalText));
        animations.add(setupBarGraph());
        animations.add((TextView) findViewById(R.id.wrongGuessesText));
        animations.add(findViewById(R.id.scrollWrongGuessesGraph));


        // The average in seconds is sent in milliseconds, e.g. 2.5 s as 2500; the same timing name
        // is used for quiz rounds.
        Tracker t = EasyTracker.getInstance(this);
        t.send(MapBuilder
                .createTiming("GuessTime", // Timing category (required)
                        (long) (statistics.getAverageAnswerTime() * 1000),       // Timing interval in milliseconds (required)
                        "MultipleChoiceGame Average Guess Time",  // Timing name
                        null)            // Timing label
                .build());


        // Achievements are only stored in Options here; they reach Play Games in
        // onSignInSucceeded.
        setPlayGamesData();

    }

    /**
     * Records the achievements this round earns and increments the per-mode game counter. For
     * example, the 50th multiple-choice result raises the counter to 50 and passes the 50-games
     * check, which also passes on every later result.
     */
    private void setPlayGamesData() {

        if (game_mode.equals(VALUE_GAME_MODE_M_CHOICE)) {

            Options.addAchievement(getResources().getString(R.string.achievement_played_a_multiple_choice_game));

            Options.incrementStatisticValue(STATISTIC_NUM_M_CHOICE);

            if (Integer.parseInt(Options.getStatisticValue(STATISTIC_NUM_M_CHOICE)) >= 50)
                Options.addAchievement(getResources().getString(R.string.achievement_played_50_multiple_choice_games));
        }

        if (game_mode.equals(VALUE_GAME_MODE_QUIZ)) {

            Options.addAchievement(getResources().getString(R.string.achievement_played_a_quiz_game));

            Options.incrementStatisticValue(STATISTIC_NUM_QG);

            if (Integer.parseInt(Options.getStatisticValue(STATISTIC_NUM_QG)) >= 50)
                Options.addAchievement(getResources().getString(R.string.achievement_played_50_quiz_games));

            // An average below 4 seconds earns the quick-answers achievement: 3.9 qualifies, 4.0
            // does not.
            if (statistics.getAverageAnswerTime() < 4)
                Options.addAchievement(getResources().getString(R.string.achievement_quick_answers__quiz_game));

        }
    }

    /**
     * Right and wrong counts always get a bar, and quiz rounds add a third bar for give-ups. The
     * graph is returned so onCreate can queue it for the reveal.
     */
    private BarGraph setupBarGraph() {

        ArrayList<Bar> bar_points = new ArrayList<>();


        Bar rightBar = new Bar();
        rightBar.setColor(Color.parseColor("#99CC00"));
        rightBar.setName("Richtige Antworten");
        rightBar.setValue(statistics.getNumberofRightAnswers());
        rightBar.setValueString(statistics.getNumberofRightAnswers() + "x");

        Bar wrongBar = new Bar();
        wrongBar.setColor(Color.parseColor("#FFBB33"));
        wrongBar.setName("Falsche Antworten");
        wrongBar.setValue(statistics.getNumberofWrongAnswers());
        wrongBar.setValueString(statistics.getNumberofWrongAnswers() + "x");


        bar_points.add(rightBar);
        bar_points.add(wrongBar);

        if (game_mode.equals(VALUE_GAME_MODE_QUIZ)) {
            Bar giveUpBar = new Bar();
            giveUpBar.setColor(Color.parseColor("#1E90FF"));
            giveUpBar.setName("Aufgegeben");
            giveUpBar.setValue(statistics.getNumberofGiveUps());
            giveUpBar.setValueString(statistics.getNumberofGiveUps() + "x");

            bar_points.add(giveUpBar);

        }


        BarGraph barGraph = (BarGraph) findViewById(R.id.barGraph);
        barGraph.setBars(bar_points);

        return barGraph;

    }


    /**
     * Each question is labelled with its right answer, cut after 16 characters followed by "...".
     * The loop appends characters until k reaches 16, so a 20-character answer becomes its first
     * 16 characters plus "...", while one of exactly 16 characters stays whole.
     */
    private LineView setupFailGraph() {

        LineView lineView = (LineView) findViewById(R.id.wrongGuessesGraph);
        lineView.setDrawDotLine(false);

        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < statistics.getStatistics().length; i++) {
            String text = statistics.getStatistics()[i].getRightAnswer();
            int j;
            int k = 0;
            StringBuilder sb = new StringBuilder();
            for (j = 0; j < text.length(); j++) {
                if (k > 15) {
                    sb.append("...");
                    break;
                } else sb.append(text.charAt(j));
                k++;
            }
            System.out.println(sb.toString());
            labels.add(sb.toString());
        }

        lineView.setBottomTextList(labels);

        ArrayList<Integer> dataList = new ArrayList<>();

        for (Statistic stat : statistics.getStatistics()) {
            // Wrong guesses are taken as one less than the length of the answer order, so an order
            // of length 1 plots 0.
            int wrongGuesses = stat.getAnswerOrder().length - 1;
            dataList.add(wrongGuesses);

        }

        lineView.setShowPopup(1);

        ArrayList<ArrayList<Integer>> data = new ArrayList<>();
        data.add(dataList);
        lineView.setDataList(data);
        lineView.setPopUpTextAppend("x");

        return lineView;

    }


    /**
     * Produces the same labels as setupFailGraph. The loop runs only for answers longer than 15
     * characters, and a 16-character answer is still copied whole without "...".
     */
    private LineView setupAnswerTimeGraph() {

        LineView lineView = (LineView) findViewById(R.id.answerTimesGraph);
        lineView.setDrawDotLine(false);
        lineView.setPopUpTextAppend("s");

        ArrayList<String> labels = new ArrayList<String>();
        for (int i = 0; i < statistics.getStatistics().length; i++) {
            String text = statistics.getStatistics()[i].getRightAnswer();
            int j;
            int k = 0;
            StringBuilder sb = new StringBuilder();
            if (text.length() > 15) {
                for (j = 0; j < text.length(); j++) {
                    if (k > 15) {
                        sb.append("...");
                        break;
                    } else sb.append(text.charAt(j));
                    k++;
                }
                labels.add(sb.toString());
            } else labels.add(text);

        }

        lineView.setBottomTextList(labels);

        ArrayList<Integer> dataList = new ArrayList<Integer>();

        for (Statistic stat : statistics.getStatistics()) {
            // Divided by 1000 and truncated toward zero, so 2900 plots as 2, shown with the "s"
            // suffix set above.
            int time = (int) (stat.getRightAnswerTime() / 1000);
            dataList.add(time);

        }

        lineView.setShowPopup(1);

        ArrayList<ArrayList<Integer>> data = new ArrayList<ArrayList<Integer>>();
        data.add(dataList);
        lineView.setDataList(data);

        return lineView;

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
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onStart() {

        super.onStart();

        Button play_again = (Button) findViewById(R.id.button1);

        // Snapshot array shared with the background task, which addresses it through the indexes
        // it publishes.
        final View[] animationViews = animations.toArray(new View[0]);


        // Once the whole sequence has finished, coming back to the screen leaves the views visible
        // and starts no new task.
        if (!showed)
            for (View view : animationViews) {

                view.setVisibility(View.INVISIBLE);

            }

        play_again.setVisibility(View.VISIBLE);

        // doInBackground sleeps 750 ms before publishing each index, and onProgressUpdate slides
        // that view in on the UI thread. With the 7 views queued in onCreate, the last one starts
        // after about 5.25 s.
        AsyncTask<Void, Integer, Void> stats_anim = new AsyncTask<Void, Integer, Void>() {

            @Override
            protected void onProgressUpdate(Integer... values) {

                Animation bin = AnimationUtils.loadAnimation(StatisticsActivity.this, R.anim.translate_in);
                animationViews[values[0]].setAnimation(bin);
                animationViews[values[0]].startAnimation(bin);
                animationViews[values[0]].setClickable(true);
                animationViews[values[0]].setVisibility(View.VISIBLE);

                // Only the last view's animation marks the sequence as shown, so leaving the
                // screen earlier replays all of it next time.
                if (values[0] == animationViews.length - 1)
                    animationViews[values[0]].getAnimation().setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            showed = true;

                        }
                    });


            }

            @Override
            protected Void doInBackground(Void... params) {

                for (int i = 0; i < animationViews.length; i++) {
                    try {
                        Thread.sleep(750);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    publishProgress(i);

                }

                return null;
            }
        };

        if (!showed)
            background_anim = stats_anim.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        EasyTracker.getInstance(this).activityStart(this);


    }

    @Override
    public void onBackPressed() {

        // The dialog appears only on the first back press after a multiple-choice round with
        // percent at least 0.8: 4 points over 5 questions shows it, 3 over 5 does not.
        if (percent >= 0.8 & back_press_count < 1 & game_mode.equals(VALUE_GAME_MODE_M_CHOICE)) {

            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.backmusic_professional))
                    .setMessage(getResources().getString(R.string.dialog_to_easy_text))

                            // Specifying a listener allows you to take an action before dismissing the dialog.
                            // The dialog is automatically dismissed when a dialog button is clicked.
                    .setNegativeButton(getResources().getString(R.string.button_play), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            Tracker t = EasyTracker.getInstance(StatisticsActivity.this);
                            t.send(new HitBuilders.EventBuilder()
                                    .setCategory("Statistics")
                                    .setAction("ButtonClick")
                                    .setLabel("To easy play QuizGame")
                                    .build());

                            // Play starts a quiz game and closes this screen, so back from the
                            // quiz does not return to these results.
                            Intent i = new Intent(getApplicationContext(), QuizGame.class);
                            startActivity(i);
                            finish();
                        }
                    })
                    .setPositiveButton(getResources().getString(R.string.main_menu), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            NavUtils.navigateUpFromSameTask(StatisticsActivity.this);
                        }
                    })
                    .show();
        } else NavUtils.navigateUpFromSameTask(this);

        // Incremented in both branches, so every later back press navigates up directly.
        back_press_count++;

    }

    /**
     * Restarts the same mode. The question count is passed as "game_numer" only when the library
     * holds at least that many MP3s; for example, 10 questions with 8 MP3s starts without the
     * extra.
     */
    public void play_again(View v) {

        Tracker t = EasyTracker.getInstance(this);
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Statistics")
                .setAction("ButtonClick")
                .setLabel("Play again")
                .build());

        if (game_mode.equals(VALUE_GAME_MODE_M_CHOICE)) {

            Intent i = new Intent(getApplicationContext(), MultipleChoiceGame.class);

            if (MP3db.getNumberofMP3s() >= statistics.getStatistics().length)
                i.putExtra("game_numer", statistics.getStatistics().length);
            startActivity(i);

        } else {
            Intent i = new Intent(getApplicationContext(), QuizGame.class);
            if (MP3db.getNumberofMP3s() >= statistics.getStatistics().length)
                i.putExtra("game_numer", statistics.getStatistics().length);
            startActivity(i);
        }

        finish();

    }


    @Override
    public void onStop() {

        super.onStop();
        MenuPlayer.stop();
        // Cancelling stops further progress updates, so unless the last view was already reached,
        // showed stays false and the reveal restarts on the next onStart.
        if (background_anim != null)
            background_anim.cancel(true);

        EasyTracker.getInstance(this).activityStop(this);

    }


    @Override
    public void onSignInFailed() {


    }


    /**
     * Unlocks every achievement stored in Options on Play Games, using the first entry of each row
     * as the id. The leaderboard receives the quiz average in milliseconds, e.g. 3.2 s as 3200,
     * but only for rounds of ten or more questions with a positive time.
     */
    @Override
    public void onSignInSucceeded() {

        System.out.println("sign_In");

        String[][] achievements = Options.getAchievements();

        System.out.println(achievements.length);

        for (String[] achievement : achievements) {

            Games.Achievements.unlock(getApiClient(), achievement[0]);
            System.out.println(achievement[0]);

        }

        boolean playedEnoughGames = statistics.getStatistics().length >= 10;

        boolean isQuizGame = game_mode.equals(VALUE_GAME_MODE_QUIZ);


        if (playedEnoughGames & isQuizGame) {

            double answertime_millis = statistics.getAverageAnswerTime() * 1000;

            if (answertime_millis > 0)
                Games.Leaderboards.submitScore(getApiClient(),
                        getResources().getString(R.string.leaderboard_guess_time__quiz_game), (long) answertime_millis);

        }


    }


}
