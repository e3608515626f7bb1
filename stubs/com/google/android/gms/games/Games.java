// Stand-in for Play Games: the screens are named intents, unlocks and scores are logged.
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Games {
	public static final class Achievements {
		public static Intent getAchievementsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
		}

		/**
		 * Ignores the client, unlike Play Games, which needs one connected; nothing reaches its
		 * servers.
		 */
		public static void unlock(GoogleApiClient client, String id) {
			Log.i("Games", "unlock " + id);
		}
	}

	public static final class Leaderboards {
		public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
			return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboardId", leaderboardId);
		}

		public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
			Log.i("Games", "submitScore " + score + " to " + leaderboardId);
		}
	}
}
