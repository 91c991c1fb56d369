/*
 * Keeps each leaderboard's last submitted score in memory, even a lower one, unlike Play Games,
 * whose servers keep each player's best score.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Google Play Games: the leaderboards keep submitted scores and hand out their screens' Intents. */
public final class Games
{
	public static final LeaderboardsApi Leaderboards = new LeaderboardsApi();

	public static class LeaderboardsApi
	{
		public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
		public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";
		public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";

		/** The last score submitted to each leaderboard. */
		public final Map<String, Long> m_scores = new HashMap<String, Long>();

		public void submitScore(GoogleApiClient client, String leaderboardId, long score)
		{
			this.checkConnected(client);
			this.m_scores.put(leaderboardId, score);
		}

		public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId)
		{
			this.checkConnected(client);
			return new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
		}

		public Intent getAllLeaderboardsIntent(GoogleApiClient client)
		{
			this.checkConnected(client);
			return new Intent(ACTION_SHOW_LEADERBOARDS);
		}

		private void checkConnected(GoogleApiClient client)
		{
			if (!client.isConnected())
				throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
	}
}
