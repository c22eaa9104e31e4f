/*
 * Robolectric tests of the placement test: TestActivity shows a word with four definitions taken
 * from a deck's Words documents in Firestore, and TestResultsActivity shows the level it ends on
 * and can make it the user's deck. The option() helper finds a button by comparing its tag with
 * the shown word. The walk() helper clicks through a run of right or wrong answers and reads the
 * FINAL_LEVEL extra of the intent that starts the results screen. The results() helper starts that
 * screen directly with a chosen level, so its tests need no run through the questions.
 */
package com.zalmetec.lumina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.WriteBatch;
import com.zalmetec.lumina.activities.MainActivity;
import com.zalmetec.lumina.activities.TestActivity;
import com.zalmetec.lumina.activities.TestResultsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class PlacementTest extends AppTest {

    /**
     * setup() takes the activity through create, start and resume; the idle() after it lets
     * loading finish, so callers find the first question on screen.
     */
    private static TestActivity startTest() {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        idle();
        return activity;
    }

    /** The option whose word is (or is not) the one shown. */
    private static MaterialButton option(TestActivity activity, boolean right) {
        String shown = text(activity, R.id.textViewWord);
        for (int id : OPTIONS) {
            MaterialButton button = activity.findViewById(id);
            // A tag is a Words document ID, and such IDs cannot hold "/", so "_" stands in for it
            // there. Comparing with "== right" lets one loop serve both cases: with right true it
            // returns the single matching button, and with false it returns the first of the
            // others.
            if (((String) button.getTag()).replace("_", "/").equals(shown) == right) return button;
        }
        // Reached only when no button fits, for example right is true but no tag matches the shown
        // word.
        throw new AssertionError("no such option");
    }

    /** Answers R (right) or W (wrong) in turn and returns the level the test ends with. */
    private static String walk(String answers) {
        TestActivity activity = startTest();
        // Each character answers one question; any character other than 'R' counts as wrong.
        for (char answer : answers.toCharArray()) {
            option(activity, answer == 'R').performClick();
            // This is long enough for the next question to replace the current one, as the first
            // test checks after the same wait.
            idleFor(1200);
        }
        // The answers must be enough to end the test; otherwise no activity has been started and
        // there is no intent to read.
        Intent results = shadowOf(activity).getNextStartedActivity();
        assertEquals(TestResultsActivity.class.getName(), results.getComponent().getClassName());
        return results.getStringExtra("FINAL_LEVEL");
    }

    private static TestResultsActivity results(String level) {
        // The extra key is the one walk() reads, so each level can be shown without answering
        // questions.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TestResultsActivity.class).putExtra("FINAL_LEVEL", level);
        return Robolectric.buildActivity(TestResultsActivity.class, intent).setup().get();
    }

    @Test
    public void questionShowsWordAndFourDefinitionsAndMarksTheAnswer() {
        // Only create() runs here, so the option buttons exist before any question is shown; the
        // stray click must not count, which the later "Question 1" confirms.
        ActivityController<TestActivity> loading = Robolectric.buildActivity(TestActivity.class).create();
        loading.get().findViewById(R.id.buttonOption1).performClick(); // while loading: ignored
        TestActivity activity = loading.start().resume().get();
        idle();
        assertEquals("Question 1", text(activity, R.id.textViewQuestionProgress));
        int right = 0;
        for (int id : OPTIONS) {
            MaterialButton button = activity.findViewById(id);
            // Every option is a definition from deck b1, the level the test starts at.
            DocumentSnapshot word = read(db.collection("Decks").document("b1").collection("Words").document((String) button.getTag()));
            assertEquals(word.getString("definition"), button.getText().toString());
            if (word.getId().replace("_", "/").equals(text(activity, R.id.textViewWord))) right++;
        }
        // Exactly one of the four definitions belongs to the shown word.
        assertEquals(1, right);

        MaterialButton wrong = option(activity, false);
        wrong.performClick();
        // After a wrong pick the chosen option turns red, the right one is marked in white, and
        // the chosen one stays disabled until the next question.
        assertEquals(ContextCompat.getColor(activity, R.color.red_error), wrong.getCurrentTextColor());
        assertEquals(ContextCompat.getColor(activity, R.color.white), option(activity, true).getCurrentTextColor());
        assertFalse(wrong.isEnabled());
        idleFor(1200);
        assertEquals("Question 2", text(activity, R.id.textViewQuestionProgress));
        assertTrue(wrong.isEnabled());
    }

    @Test
    public void levelWalkClimbsFromB1OrWalksDown() {
        assertEquals("C2", walk("RRRRR" + "RRRRR" + "RRRRR" + "RRRRR"));
        assertEquals("B1", walk("RRRRW" + "RRRWW"));
        // A failed first block walks down instead, and the first block passed on the way down ends
        // the test at that level: B1 fails, A2 passes, so A2. Three failures (B1, A2, A1) give
        // PRE-A1.
        assertEquals("A2", walk("WWWWW" + "RRRRR"));
        assertEquals("A1", walk("WWWWW" + "WWWWW" + "RRRRR"));
        assertEquals("PRE-A1", walk("WWWWW" + "WWWWW" + "WWWWW"));
    }

    @Test
    public void resultsShowLevelAndSetTheDeck() {
        signIn();
        // The user starts on deck a1, so the Close case can show that the deck is left alone.
        setUser("currentDeckId", "a1");
        TestResultsActivity activity = results("B2");
        assertEquals("B2", text(activity, R.id.textViewResultLevel));
        assertEquals("Upper-Intermediate", text(activity, R.id.textViewResultDescription));
        assertEquals("Beginner (Pre-A1)", text(results("PRE-A1"), R.id.textViewResultDescription));

        activity.findViewById(R.id.buttonClose).performClick();
        assertEquals(MainActivity.class.getName(), startedClass(activity));
        // Close goes home without writing the deck.
        assertEquals("a1", read(userDoc()).getString("currentDeckId"));

        activity = results("B2");
        activity.findViewById(R.id.buttonSetDeck).performClick();
        idle();
        // Setting the deck stores the level in lower case: B2 becomes b2.
        assertEquals("b2", read(userDoc()).getString("currentDeckId"));
        assertEquals("Deck set to B2", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), startedClass(activity));
    }

    @Test
    public void setDeckWithoutUserDocumentSaysSo() {
        // No setUser call here, so the user document does not exist when the deck is set.
        signIn();
        TestResultsActivity activity = results("C1");
        activity.findViewById(R.id.buttonSetDeck).performClick();
        idle();
        assertEquals("Could not set deck. Please try again in Settings.", ShadowToast.getTextOfLatestToast());
        // The failed write leaves no document behind, and the screen still goes home.
        assertFalse(read(userDoc()).exists());
        assertEquals(MainActivity.class.getName(), startedClass(activity));
    }

    @Test
    public void deckWithTooFewWordsEndsTheTest() {
        // The full list is kept so that the finally block can put the deleted words back for the
        // other tests.
        List<DocumentSnapshot> words = db.collection("Decks").document("c2").collection("Words").get().getResult().getDocuments();
        WriteBatch removal = db.batch();
        // Only three words stay in c2, too few for a question with four options.
        for (DocumentSnapshot word : words.subList(3, words.size())) removal.delete(word.getReference());
        removal.commit();
        try {
            TestActivity activity = startTest();
            // The check fires at startTest(), while the test is still on B1, so every deck is
            // checked before the first question rather than when c2 is reached.
            assertEquals("Some decks have too few words to run the test.", ShadowToast.getTextOfLatestToast());
            assertTrue(activity.isFinishing());
        } finally {
            WriteBatch restore = db.batch();
            // Each word is rewritten with its definition, the field the tests read.
            for (DocumentSnapshot word : words) {
                restore.set(word.getReference(), map("definition", word.getString("definition")));
            }
            restore.commit();
        }
    }

    @Test
    public void closeAsksToQuit() {
        TestActivity activity = startTest();
        activity.findViewById(R.id.buttonClose).performClick();
        // Close only asks first; the activity finishes on the dialog's positive button.
        clickDialog("Quit Test?", DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
