/*
 * Robolectric tests of WordOfTheDayWorker, each run for real through WorkManager. When the
 * signed-in user has a deck with words and notifications are on, the worker picks a word from that
 * deck. It saves the word, its definition and the time in default SharedPreferences and posts a
 * notification that opens SplashActivity; the home screen then shows the same word. A saved word
 * younger than 24 hours is posted again instead of being replaced. Without deck words, without
 * notifications or without a user, the worker still succeeds but posts and saves nothing.
 */
package com.zalmetec.lumina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.zalmetec.lumina.activities.MainActivity;
import com.zalmetec.lumina.activities.SplashActivity;
import com.zalmetec.lumina.utils.WordOfTheDayWorker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class WordOfTheDayTest extends AppTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** Runs the worker through WorkManager, off the main thread, and returns its final state. */
    private WorkInfo.State runWorker() throws Exception {
        WorkManager workManager = WorkManager.getInstance(app);
        OneTimeWorkRequest request = OneTimeWorkRequest.from(WordOfTheDayWorker.class);
        // Blocking on the enqueue result makes sure the first getWorkInfoById call already finds
        // the request.
        workManager.enqueue(request).getResult().get();
        long end = System.currentTimeMillis() + 10_000;
        WorkInfo.State state;
        while (!(state = workManager.getWorkInfoById(request.getId()).get().getState()).isFinished()
                && System.currentTimeMillis() < end) {
            idle();
            sleep(5);
        }
        return state;
    }

    private List<Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * The timestamp is set hoursAgo back from now, for example 23 hours is 82,800,000 ms. The
     * definition "kept" only marks the entry as saved by the test.
     */
    private void save(String word, long hoursAgo) {
        prefs.edit().putString("word_of_the_day_word", word).putString("word_of_the_day_definition", "kept")
                .putLong("word_of_the_day_timestamp", System.currentTimeMillis() - hoursAgo * 3_600_000).apply();
    }

    @Test
    public void picksAWordOfTheDeckSavesItAndNotifies() throws Exception {
        signIn();
        setUser("currentDeckId", "a2");
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker());

        String word = prefs.getString("word_of_the_day_word", null);
        String definition = read(db.collection("Decks").document("a2").collection("Words").document(word)).getString("definition");
        assertEquals(definition, prefs.getString("word_of_the_day_definition", null));
        // The saved time must be from this run, within the last minute.
        assertTrue(System.currentTimeMillis() - prefs.getLong("word_of_the_day_timestamp", 0) < 60_000);

        Notification notification = posted().get(0);
        assertEquals("Word of the Day: " + word, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(definition, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("word_of_the_day_channel", notification.getChannelId());
        assertEquals(SplashActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // The home screen reads the saved word, so it must match what the worker stored.
        MainActivity home = HomeTest.openHome();
        assertEquals(word, text(home, R.id.textViewWotdWord));
        assertEquals(definition, text(home, R.id.textViewWotdTranslation));
    }

    @Test
    public void savedWordIsShownForTwentyFourHoursThenReplaced() throws Exception {
        signIn();
        setUser("currentDeckId", "a2");
        // At 23 hours the saved word is still current, so it is posted and kept.
        save("serendipity", 23);
        runWorker();
        assertEquals("Word of the Day: serendipity", posted().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("serendipity", prefs.getString("word_of_the_day_word", null));

        // At 25 hours it is replaced by a word that exists in deck a2.
        save("serendipity", 25);
        runWorker();
        String word = prefs.getString("word_of_the_day_word", null);
        assertTrue(read(db.collection("Decks").document("a2").collection("Words").document(word)).exists());
        assertEquals("Word of the Day: " + word, posted().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void postsNothingWithoutDeckWordsNotificationsOrUser() throws Exception {
        // Four runs that must each succeed quietly: a user with no document, deck z9 with no
        // words, notifications turned off, and no signed-in user.
        signIn();
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker());
        setUser("currentDeckId", "z9");
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker());
        setUser("currentDeckId", "a2");
        prefs.edit().putBoolean("notifications_enabled", false).apply();
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker());
        prefs.edit().putBoolean("notifications_enabled", true).apply();
        signOut();
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker());
        assertEquals(0, posted().size());
        assertEquals(null, prefs.getString("word_of_the_day_word", null));
    }
}
