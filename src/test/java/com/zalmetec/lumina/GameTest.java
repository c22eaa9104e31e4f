/*
 * Tests the one-minute game. It covers reaching the game from the practice tab, the conditions for
 * starting it (a chosen deck and at least four words of that deck in suitable states), scoring
 * right and wrong answers, the results screen's XP and buttons, and quitting. signInWithDeck gives
 * a fresh user deck b1, 5 XP and Learning words due in ten minutes. option picks a button by
 * comparing its tag with the displayed word.
 */
package com.zalmetec.lumina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zalmetec.lumina.activities.GameActivity;
import com.zalmetec.lumina.activities.GameResultsActivity;
import com.zalmetec.lumina.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class GameTest extends AppTest {

    /**
     * Each call signs in a new user, so words set by an earlier call in the same test do not carry
     * over into the next check.
     */
    private void signInWithDeck(String... learningWords) {
        signIn();
        // The starting xp of 5 is what lets the later value of 15 show that the game's 10 points
        // were added to it rather than written over it.
        setUser("currentDeckId", "b1", "xp", 5);
        for (String word : learningWords) setUserWord(word, "Learning", 1, 0, 2.5, inMinutes(10));
    }

    private static GameActivity startGame() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Returns the first option whose tag equals the shown word when right is true, or differs from
     * it when false. It fails the test if no button fits.
     */
    private static Button option(GameActivity activity, boolean right) {
        for (int id : OPTIONS) {
            Button button = activity.findViewById(id);
            if (button.getTag().equals(text(activity, R.id.textViewWord)) == right) return button;
        }
        throw new AssertionError("no such option");
    }

    @Test
    public void practiceTabStartsTheGame() {
        signIn();
        MainActivity main = HomeTest.openHome();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_practice);
        idle();
        main.findViewById(R.id.buttonStartGame).performClick();
        assertEquals(GameActivity.class.getName(), startedClass(main));
    }

    @Test
    public void answersScoreAndAfterAMinuteTheResultsKeepTheXp() {
        signInWithDeck("achieve", "confident", "improve", "opinion");
        ActivityController<GameActivity> loading = Robolectric.buildActivity(GameActivity.class).create();
        // Only create has run here, so this click lands before the words are loaded. The score of
        // XP: 0 after loading shows it was ignored.
        loading.get().findViewById(R.id.buttonOption1).performClick(); // before the words arrive: ignored
        GameActivity game = loading.start().resume().get();
        idle();
        assertEquals("1:00", text(game, R.id.textViewTimer));
        assertEquals("XP: 0", text(game, R.id.textViewScore));

        Button right = option(game, true);
        right.performClick();
        // A right answer adds 10 XP and turns that button's text white.
        assertEquals("XP: 10", text(game, R.id.textViewScore));
        assertEquals(ContextCompat.getColor(game, R.color.white), right.getCurrentTextColor());
        // Advancing the looper clock lets the delayed main-thread work from the first answer run
        // before the next click.
        idleFor(1200);
        Button wrong = option(game, false);
        wrong.performClick();
        // A wrong answer marks the chosen button red and the right one white, and the score stays
        // at 10.
        assertEquals(ContextCompat.getColor(game, R.color.red_error), wrong.getCurrentTextColor());
        assertEquals(ContextCompat.getColor(game, R.color.white), option(game, true).getCurrentTextColor());
        assertEquals("XP: 10", text(game, R.id.textViewScore));

        // A full simulated minute runs the timer out, which starts GameResultsActivity with the
        // result in the intent.
        idleFor(60_000);
        Intent finished = shadowOf(game).getNextStartedActivity();
        assertEquals(GameResultsActivity.class.getName(), finished.getComponent().getClassName());
        ActivityController<GameResultsActivity> controller = Robolectric.buildActivity(GameResultsActivity.class, finished).setup();
        assertEquals("10 XP", text(controller.get(), R.id.textViewFinalScore));
        // 5 stored plus 10 earned gives 15.
        assertEquals(15L, (long) read(userDoc()).getLong("xp"));
        // recreate rebuilds the screen as a rotation would. xp stays at 15, so the award is not
        // written a second time.
        GameResultsActivity results = controller.recreate().get(); // turning the device adds nothing
        assertEquals(15L, (long) read(userDoc()).getLong("xp"));

        results.findViewById(R.id.buttonPlayAgain).performClick();
        assertEquals(GameActivity.class.getName(), startedClass(results));
        results.findViewById(R.id.buttonGoHome).performClick();
        // startedClass removes each intent it reads, so this sees only the Go Home navigation.
        assertEquals(MainActivity.class.getName(), startedClass(results));
    }

    @Test
    public void needsADeckAndFourLearningOrYoungWords() {
        signIn();
        GameActivity game = startGame();
        // The new user has no currentDeckId, so the game refuses to start and closes.
        assertEquals("Please select a deck first.", ShadowToast.getTextOfLatestToast());
        assertTrue(game.isFinishing());

        signInWithDeck("achieve", "confident", "improve");
        // Three Learning words plus a Reviewing word with interval 21 is still too few, so that
        // Reviewing word does not count.
        setUserWord("opinion", "Reviewing", 0, 21, 2.5, inMinutes(10));
        game = startGame();
        assertEquals("You need at least 4 active words to play.", ShadowToast.getTextOfLatestToast());
        assertTrue(game.isFinishing());

        // These words belong to no b1 entry, so they do not count toward the four.
        signInWithDeck("apple", "book", "cat", "happy"); // words of another deck, from before a placement test
        game = startGame();
        assertEquals("You need at least 4 active words to play.", ShadowToast.getTextOfLatestToast());
        assertTrue(game.isFinishing());

        signInWithDeck("achieve", "confident", "improve");
        // A Learned word with interval 20 counts where the Reviewing one with interval 21 did not,
        // giving four words, so the game shows one of them.
        setUserWord("suggest", "Learned", 0, 20, 2.5, inMinutes(10));
        game = startGame();
        assertTrue(text(game, R.id.textViewWord).matches("achieve|confident|improve|suggest"));
    }

    @Test
    public void quittingStopsTheTimer() {
        signInWithDeck("achieve", "confident", "improve", "opinion");
        GameActivity game = startGame();
        game.findViewById(R.id.buttonClose).performClick();
        clickDialog("Quit Game?", DialogInterface.BUTTON_POSITIVE);
        assertTrue(game.isFinishing());
        idleFor(60_000);
        // Confirming Quit finishes the screen, and a minute later no results screen was started,
        // so the timer was cancelled.
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
