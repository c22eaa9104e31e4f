/*
 * Tests study sessions. It checks how the home screen's start button updates the streak and
 * lastSessionDate, seeds new Learning words and builds the queue passed to LearningActivity. It
 * also checks how each rating moves a card through Learning, Reviewing and Learned, with its step,
 * interval, ease and next review date. rate gives a fresh user one overdue card, reveals it,
 * presses one button and reads back the stored UserWord. Further tests cover another deck's words,
 * progress counting, speech, and sessions with no words or no extras.
 */
package com.zalmetec.lumina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.QuerySnapshot;
import com.zalmetec.lumina.activities.LearningActivity;
import com.zalmetec.lumina.activities.MainActivity;
import com.zalmetec.lumina.data.UserWord;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class LearningTest extends AppTest {

    /**
     * One day in minutes, the unit that inMinutes and assertDueInMinutes take.
     */
    private static final long DAY = 24 * 60;

    /**
     * The queue and deck b1 travel as the SESSION_QUEUE and DECK_ID extras, the same names the
     * home screen's intent carries.
     */
    private LearningActivity startLearning(String... queue) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LearningActivity.class)
                .putStringArrayListExtra("SESSION_QUEUE", new ArrayList<>(Arrays.asList(queue)))
                .putExtra("DECK_ID", "b1");
        LearningActivity activity = Robolectric.buildActivity(LearningActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Shows one card of the given state, rates it and returns what was stored. */
    private UserWord rate(String status, int step, double interval, double ease, int button) {
        signIn();
        setUser("currentDeckId", "b1");
        setUserWord("improve", status, step, interval, ease, inMinutes(-1));
        LearningActivity activity = startLearning("improve");
        activity.findViewById(R.id.buttonShowAnswer).performClick();
        activity.findViewById(button).performClick();
        idle();
        // The word is read back from Firestore after idle, so this is what the rating stored, not
        // the screen's copy.
        return read(userDoc().collection("userWords").document("improve")).toObject(UserWord.class);
    }

    private static void assertDueInMinutes(long minutes, UserWord word) {
        // The due time is measured from now, with two minutes of leeway either way for time the
        // test itself takes.
        long dueIn = word.getNextReviewDate().getTime() - System.currentTimeMillis();
        assertTrue("due in " + dueIn + " ms", Math.abs(dueIn - minutes * 60_000) < 120_000);
    }

    private int streakAfterStartSession(Date lastSession, long streak) {
        signIn();
        setUser("currentDeckId", "b1", "streak", streak);
        // Leaving lastSessionDate unset stands for a user who never had a session.
        if (lastSession != null) setUser("lastSessionDate", lastSession);
        MainActivity home = HomeTest.openHome();
        home.findViewById(R.id.buttonStartSession).performClick();
        idle();
        return read(userDoc()).getLong("streak").intValue();
    }

    @Test
    public void startSessionSeedsNewWordsAndOpensTheCard() {
        signIn();
        setUser("currentDeckId", "b1", "streak", 4, "lastSessionDate", inMinutes(-DAY));
        setUserWord("improve", "Reviewing", 0, 3, 2.5, inMinutes(-10));
        MainActivity home = HomeTest.openHome();
        home.findViewById(R.id.buttonStartSession).performClick();
        idle();

        // A last session one day ago with streak 4 gives 5 after starting, and lastSessionDate
        // moves to now.
        assertEquals(5L, (long) read(userDoc()).getLong("streak"));
        Timestamp lastSession = read(userDoc()).getTimestamp("lastSessionDate");
        assertTrue(System.currentTimeMillis() - lastSession.toDate().getTime() < 60_000);
        QuerySnapshot words = userDoc().collection("userWords").whereEqualTo("status", "Learning").get().getResult();
        // The existing word is Reviewing, so all 9 Learning words were seeded by the start. The
        // queue of 10 below is those 9 plus the overdue review.
        assertEquals(9, words.size());
        UserWord seeded = words.getDocuments().get(0).toObject(UserWord.class);
        // Seeded words start at step 1 with interval 0 and ease 2.5, and are due no later than
        // now, so they belong in this session.
        assertEquals(1, seeded.getLearningStep());
        assertEquals(0, seeded.getInterval(), 0);
        assertEquals(2.5, seeded.getEaseFactor(), 0);
        assertTrue(seeded.getNextReviewDate().getTime() <= System.currentTimeMillis());

        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(LearningActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(10, started.getStringArrayListExtra("SESSION_QUEUE").size());
        assertEquals("b1", started.getStringExtra("DECK_ID"));

        LearningActivity card = Robolectric.buildActivity(LearningActivity.class, started).setup().get();
        idle();
        // Progress starts at 0 of the 10 queued words, and the definition stays hidden until Show
        // Answer is pressed.
        assertEquals("0 / 10", text(card, R.id.textViewSessionProgress));
        assertEquals(View.GONE, card.findViewById(R.id.textViewDefinition).getVisibility());
        card.findViewById(R.id.buttonShowAnswer).performClick();
        assertEquals(View.VISIBLE, card.findViewById(R.id.textViewDefinition).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.layoutRatingButtons).getVisibility());
        // These labels agree with the step-1 Learning rules tested below: Good 10 minutes, Again 1
        // minute, Easy 4 days.
        assertEquals("Good\n<10m", text(card, R.id.buttonGood));
        assertEquals("Again\n<1m", text(card, R.id.buttonAgain));
        assertEquals("Easy\n4d", text(card, R.id.buttonEasy));
    }

    @Test
    public void streakCountsConsecutiveDays() {
        // No earlier session gives 1, and yesterday's session raises 6 to 7. A session already
        // today leaves 6, and a gap of three days resets the streak to 1.
        assertEquals(1, streakAfterStartSession(null, 0));
        assertEquals(7, streakAfterStartSession(inMinutes(-DAY), 6));
        assertEquals(6, streakAfterStartSession(new Date(), 6));
        assertEquals(1, streakAfterStartSession(inMinutes(-3 * DAY), 6));

        // two sessions today, after yesterday's, with too many words in Learning for new ones
        signIn();
        setUser("currentDeckId", "b1", "streak", 6, "lastSessionDate", inMinutes(-DAY));
        setUserWord("improve", "Reviewing", 0, 1, 2.5, inMinutes(-5));
        for (int i = 0; i < 20; i++) setUserWord("word" + i, "Learning", 1, 0, 2.5, inMinutes(9 * DAY));
        for (int session = 0; session < 2; session++) {
            HomeTest.openHome().findViewById(R.id.buttonStartSession).performClick();
            idle();
        }
        // The second start on the same day adds nothing, so the streak is 7, not 8. The overdue
        // review gives each start something to queue although no new words are allowed.
        assertEquals(7L, (long) read(userDoc()).getLong("streak"));
    }

    @Test
    public void wordsDueLaterTodayAreStudiedAndNothingDueSaysSo() {
        signIn();
        setUser("currentDeckId", "b1", "lastSessionDate", new Date());
        // Due at 23:59 today but not yet, the word is still queued, and as today's session is done
        // it is the only entry.
        setUserWord("improve", "Reviewing", 0, 1, 2.5, HomeTest.atLocalTime(0, 23, 59));
        MainActivity home = HomeTest.openHome();
        home.findViewById(R.id.buttonStartSession).performClick();
        idle();
        assertEquals(Arrays.asList("improve"), shadowOf(home).getNextStartedActivity().getStringArrayListExtra("SESSION_QUEUE"));

        home = HomeTest.openHome();
        setUserWord("improve", "Reviewing", 0, 4, 2.5, inMinutes(4 * DAY)); // meanwhile studied on another device
        home.findViewById(R.id.buttonStartSession).performClick();
        idle();
        // The dashboard loaded before the change still counted the word, but the start finds
        // nothing to study, so it shows a toast and starts no screen.
        assertEquals("Nothing to study right now. Great job!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void learningRatingsFollowTheSteps() {
        // Good at step 1 moves the card to step 2, due in 10 minutes.
        UserWord word = rate("Learning", 1, 0, 2.5, R.id.buttonGood);
        assertEquals("Learning", word.getStatus());
        assertEquals(2, word.getLearningStep());
        assertDueInMinutes(10, word);

        // Good at step 2 graduates the card to Reviewing with a 1-day interval.
        word = rate("Learning", 2, 0, 2.5, R.id.buttonGood);
        assertEquals("Reviewing", word.getStatus());
        assertEquals(1.0, word.getInterval(), 0);
        assertDueInMinutes(DAY, word);

        // Easy skips the steps: Reviewing with a 4-day interval.
        word = rate("Learning", 1, 0, 2.5, R.id.buttonEasy);
        assertEquals("Reviewing", word.getStatus());
        assertEquals(4.0, word.getInterval(), 0);
        assertDueInMinutes(4 * DAY, word);

        // Again at step 2 drops the card back to step 1, due in 1 minute, and records the study
        // date.
        word = rate("Learning", 2, 0, 2.5, R.id.buttonAgain);
        assertEquals(1, word.getLearningStep());
        assertDueInMinutes(1, word);
        assertTrue(word.getLastStudiedDate() != null);
    }

    @Test
    public void reviewRatingsScaleIntervalAndEase() {
        // Good multiplies the interval by the ease: 2 × 2.5 gives 5 days.
        UserWord word = rate("Reviewing", 0, 2, 2.5, R.id.buttonGood);
        assertEquals(5.0, word.getInterval(), 1e-9);
        assertDueInMinutes(5 * DAY, word);

        // The expected Easy interval of 6.5 equals 2 × 2.5 × 1.3, and the ease rises by 0.15 to
        // 2.65.
        word = rate("Reviewing", 0, 2, 2.5, R.id.buttonEasy);
        assertEquals(6.5, word.getInterval(), 1e-9);
        assertEquals(2.65, word.getEaseFactor(), 1e-9);

        // Again on a review sends the card back to Learning with interval 0 and lowers ease from
        // 1.4 to 1.3.
        word = rate("Reviewing", 0, 6, 1.4, R.id.buttonAgain);
        assertEquals("Learning", word.getStatus());
        assertEquals(0.0, word.getInterval(), 0);
        assertEquals(1.3, word.getEaseFactor(), 1e-9);

        // 4 × 2.5 gives 10 days, and the card becomes Learned and is counted in totalWordsLearned
        // on the user document.
        word = rate("Reviewing", 0, 4, 2.5, R.id.buttonGood);
        assertEquals("Learned", word.getStatus());
        assertEquals(1L, (long) read(userDoc()).getLong("totalWordsLearned"));
    }

    @Test
    public void learningWordsOfAnotherDeckAreSkipped() {
        signIn();
        setUserWord("apple", "Learning", 1, 0, 2.5, inMinutes(-5)); // a1's, kept when the test set b1
        setUserWord("suggest", "Reviewing", 0, 1, 2.5, inMinutes(-1));
        // Only suggest is queued. The overdue apple is not taken from deck b1, so the session ends
        // after one rating.
        LearningActivity activity = startLearning("suggest");
        assertEquals("suggest", text(activity, R.id.textViewWord));
        activity.findViewById(R.id.buttonShowAnswer).performClick();
        activity.findViewById(R.id.buttonGood).performClick();
        idle();
        clickDialog("Session Complete! 🎉", DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void progressCountsMainQueueWordsRatedGoodOrEasy() {
        signIn();
        setUserWord("opinion", "Reviewing", 0, 1, 2.5, inMinutes(-1));
        setUserWord("suggest", "Reviewing", 0, 1, 2.5, inMinutes(-1));
        LearningActivity activity = startLearning("opinion", "suggest");
        activity.findViewById(R.id.buttonShowAnswer).performClick();
        activity.findViewById(R.id.buttonGood).performClick();
        idle();
        // A Good rating of the first queued word counts toward progress, giving 1 of 2, and the
        // next queued word is shown.
        assertEquals("1 / 2", text(activity, R.id.textViewSessionProgress));
        assertEquals("suggest", text(activity, R.id.textViewWord));
    }

    @Test
    public void speakerSpeaksTheWordAndCloseAsksToEnd() {
        signIn();
        setUserWord("suggest", "Reviewing", 0, 1, 2.5, inMinutes(-1));
        LearningActivity activity = startLearning("suggest");
        // The touch goes to the speaker button's parent, whose second child is the Speak label. A
        // down then an up at its centre make a tap, and idle runs the resulting click.
        ViewGroup speak = (ViewGroup) activity.findViewById(R.id.buttonSpeakWord).getParent();
        assertEquals("Speak", ((TextView) speak.getChildAt(1)).getText().toString());
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, speak.getWidth() / 2f, speak.getHeight() / 2f, 0));
        }
        idle();
        // The last text-to-speech engine spoke the shown word.
        assertEquals("suggest", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

        activity.findViewById(R.id.buttonClose).performClick();
        // Close asks for confirmation, and the positive button ends the session and finishes the
        // screen.
        clickDialog("End Session?", DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptySessionCompletesAndMissingExtrasClose() {
        signIn();
        // An empty queue completes at once with the completion dialog.
        LearningActivity activity = startLearning();
        clickDialog("Session Complete! 🎉", DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        // Without the SESSION_QUEUE and DECK_ID extras the screen shows an error toast and
        // finishes.
        activity = Robolectric.buildActivity(LearningActivity.class).setup().get();
        assertEquals("Error starting session.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
