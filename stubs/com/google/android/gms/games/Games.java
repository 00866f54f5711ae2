// Stand-in for the Play Games Games entry point: achievements and scores are only kept in lists on the device.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public final class Games {

	public static final AchievementsApi Achievements = new AchievementsApi();
	public static final LeaderboardsApi Leaderboards = new LeaderboardsApi();

	private Games() {
	}

	public static class AchievementsApi {

		/** Ids passed to unlock, in order. */
		public final List<String> unlocked = new ArrayList<String>();

		public void unlock(GoogleApiClient client, String id) {
			unlocked.add(id);
		}
	}

	public static class LeaderboardsApi {

		/** Scores passed to submitScore, in order. */
		public final List<Score> submitted = new ArrayList<Score>();

		public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
			submitted.add(new Score(leaderboardId, score));
		}
	}

	public static class Score {

		public final String leaderboardId;
		public final long score;

		Score(String leaderboardId, long score) {
			this.leaderboardId = leaderboardId;
			this.score = score;
		}
	}
}
