/*
 * Tests MainActivity's home tab: deck selection for a user without a deck, the dashboard's figures
 * and session button, the word of the day read from default shared preferences, and leaving before
 * Firestore answers. openHome and startHome grant the notification permission first and are reused
 * by the other test classes. atLocalTime builds local dates at day edges to probe the due-today,
 * due-tomorrow and this-week buckets.
 */
package com.zalmetec.lumina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.zalmetec.lumina.activities.MainActivity;
import com.zalmetec.lumina.activities.TestActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.Date;

public class HomeTest extends AppTest {

    /** MainActivity with the notification permission already granted, so it asks for nothing. */
    static MainActivity openHome() {
        MainActivity activity = startHome().get();
        idle();
        return activity;
    }

    /** Started, with no Firestore answer handled yet. */
    static ActivityController<MainActivity> startHome() {
        // With POST_NOTIFICATIONS granted before setup, MainActivity finds the permission held and
        // does not request it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Days are added before the hour and minute are set, so atLocalTime(1, 0, 0) is local midnight
     * at the start of tomorrow. Seconds are zeroed, but milliseconds keep the current clock's
     * value.
     */
    static Date atLocalTime(int daysFromToday, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, daysFromToday);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTime();
    }

    @Test
    public void withoutDeckListsEveryDeckAndChoosingOneShowsDashboard() {
        signIn();
        setUser("name", "Ana");
        MainActivity activity = openHome();
        // With no currentDeckId, the bottom navigation is hidden and the deck list is shown
        // instead.
        assertEquals(View.GONE, activity.findViewById(R.id.nav_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_deck_selection).getVisibility());

        RecyclerView decks = activity.findViewById(R.id.recyclerViewDecks);
        // Six decks are expected, with B1 Intermediate at position 2.
        assertEquals(6, decks.getAdapter().getItemCount());
        View row = decks.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("B1 Intermediate", ((TextView) row.findViewById(R.id.textViewDeckTitle)).getText().toString());
        assertEquals("Words for work, travel and opinions on familiar topics.",
                ((TextView) row.findViewById(R.id.textViewDeckDescription)).getText().toString());

        row.findViewById(R.id.buttonChooseDeck).performClick();
        idle();
        // Choosing writes currentDeckId b1 and leaves the stored name in place, and the screen
        // switches to the dashboard with navigation shown.
        assertEquals("b1", read(userDoc()).getString("currentDeckId"));
        assertEquals("Ana", read(userDoc()).getString("name"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_dashboard).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_deck_selection).getVisibility());
        assertEquals("B1 Intermediate", text(activity, R.id.textViewCurrentDeck));
    }

    @Test
    public void dashboardShowsStatsDayBucketsBudgetAndWordOfTheDay() {
        signIn();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("word_of_the_day_word", "ubiquitous")
                .putString("word_of_the_day_definition", "seeming to be everywhere").apply();
        setUser("currentDeckId", "c2", "name", "Ana", "streak", 3, "xp", 40);
        // The words are placed at bucket edges. An hour overdue and 23:59 today make 2 due today,
        // midnight and 23:59 tomorrow make 2 for tomorrow, and the start of day 2 and 23:59 on day
        // 7 make 2 this week. The word at midnight on day 8 falls outside every bucket.
        setUserWord("acquiesce", "Learning", 1, 0, 2.5, inMinutes(-60));
        setUserWord("ephemeral", "Reviewing", 0, 1, 2.5, atLocalTime(0, 23, 59));
        setUserWord("equivocal", "Learning", 2, 0, 2.5, atLocalTime(1, 0, 0));
        setUserWord("insidious", "Reviewing", 0, 1, 2.5, atLocalTime(1, 23, 59));
        setUserWord("obfuscate", "Reviewing", 0, 5, 2.5, atLocalTime(2, 0, 0));
        setUserWord("perfunctory", "Reviewing", 0, 5, 2.5, atLocalTime(7, 23, 59));
        setUserWord("sycophant", "Reviewing", 0, 9, 2.5, atLocalTime(8, 0, 0));

        MainActivity activity = openHome();
        assertEquals("Welcome back,", text(activity, R.id.textViewWelcome));
        assertEquals("Ana!", text(activity, R.id.textViewUsername));
        assertEquals("C2 Proficient", text(activity, R.id.textViewCurrentDeck));
        assertEquals("🔥 3", text(activity, R.id.textViewStreak));
        // totalWordsLearned is never set for this user, so the count reads 0.
        assertEquals("🧠 0", text(activity, R.id.textViewTotalWords));
        assertEquals("⭐ 40", text(activity, R.id.textViewXP));
        assertEquals("2", text(activity, R.id.textViewDueTodayCount));
        assertEquals("2", text(activity, R.id.textViewDueTomorrowCount));
        assertEquals("2", text(activity, R.id.textViewDueThisWeekCount));
        // 20 new words a day, less the 2 still in Learning
        assertEquals("Start Session (2 Due, 18 New)", text(activity, R.id.buttonStartSession));
        assertTrue(activity.findViewById(R.id.buttonStartSession).isEnabled());
        // The word of the day comes from the two preference keys written above.
        assertEquals("ubiquitous", text(activity, R.id.textViewWotdWord));
        assertEquals("seeming to be everywhere", text(activity, R.id.textViewWotdTranslation));

        activity.findViewById(R.id.buttonTakeTest).performClick();
        assertEquals(TestActivity.class.getName(), startedClass(activity));
    }

    @Test
    public void noNewWordsAfterTodaysSessionOrWithTwentyLearning() {
        signIn();
        // A lastSessionDate of now means today's session is done, so no new words are offered. The
        // single Reviewing word five minutes overdue gives 1 Due. With no name the greeting falls
        // back to User, and with no saved word the placeholders show.
        setUser("currentDeckId", "a1", "lastSessionDate", new Date());
        setUserWord("apple", "Reviewing", 0, 1, 2.5, inMinutes(-5));
        MainActivity activity = openHome();
        assertEquals("User", text(activity, R.id.textViewUsername));
        assertEquals("Start Session (1 Due, 0 New)", text(activity, R.id.buttonStartSession));
        assertEquals("No word yet", text(activity, R.id.textViewWotdWord));
        assertEquals("Check back later!", text(activity, R.id.textViewWotdTranslation));

        signIn();
        // A session yesterday would allow new words, but 20 Learning words fill the daily
        // allowance and none is due within the window, so the button is disabled.
        setUser("currentDeckId", "a1", "lastSessionDate", new Timestamp(inMinutes(-24 * 60)));
        for (int i = 0; i < 20; i++) {
            setUserWord("word" + i, "Learning", 1, 0, 2.5, inMinutes(60 * 24 * 9));
        }
        activity = openHome();
        assertEquals("All Caught Up!", text(activity, R.id.buttonStartSession));
        assertFalse(activity.findViewById(R.id.buttonStartSession).isEnabled());
    }

    @Test
    public void leavingBeforeTheAnswersArriveIsSafe() {
        signIn();
        ActivityController<MainActivity> home = startHome();
        idle();
        RecyclerView decks = home.get().findViewById(R.id.recyclerViewDecks);
        decks.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.buttonChooseDeck).performClick();
        // The deck is chosen and the activity destroyed before idle delivers Firestore's answer.
        // The write still lands and nothing fails.
        home.pause().stop().destroy();
        idle();
        assertEquals("b1", read(userDoc()).getString("currentDeckId"));

        home = startHome();
        idle();
        home.pause().resume(); // the dashboard reloads
        home.get().findViewById(R.id.buttonStartSession).performClick();
        // Start is tapped and the screen destroyed before the answers arrive, so no
        // LearningActivity is started afterwards.
        home.pause().stop().destroy();
        idle();
        assertNull(shadowOf(home.get()).getNextStartedActivity());
    }
}
