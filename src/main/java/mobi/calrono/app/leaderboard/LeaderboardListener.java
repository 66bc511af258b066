/*
 * Callback for a loaded leaderboard: ranked entries, plus the current user's separate row or null.
 */
package mobi.calrono.app.leaderboard;

import java.util.ArrayList;

public interface LeaderboardListener {
    void onLeaderboardReady(ArrayList<LeaderboardEntry> entries, LeaderboardEntry self);
}
