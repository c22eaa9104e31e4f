package com.zalmetec.lumina;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** What the tests share: a new signed-in user each, the main looper, the Firestore stand-in's data. */
@RunWith(LuminaTestRunner.class)
public abstract class AppTest {

    /** The four answer buttons of the placement test and of the game. */
    protected static final int[] OPTIONS = {R.id.buttonOption1, R.id.buttonOption2, R.id.buttonOption3, R.id.buttonOption4};

    protected final FirebaseFirestore db = FirebaseFirestore.getInstance();

    @After
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * The app schedules the word-of-the-day work when it starts, and WorkManager runs it once at
     * the first idle of the main looper. It is let finish with nobody signed in, so that it reads
     * and writes nothing of the test's; then a new user signs in.
     */
    protected String signIn() {
        long end = System.currentTimeMillis() + 10_000;
        while (ShadowLog.getLogsForTag("WordOfTheDayWorker").stream()
                .noneMatch(log -> log.msg.startsWith("No user logged in")) && System.currentTimeMillis() < end) {
            idle();
            sleep(5);
        }
        FirebaseAuth.getInstance().signInWithEmailAndPassword(UUID.randomUUID() + "@example.com", "pw");
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    protected DocumentReference userDoc() {
        return db.collection("Users").document(FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    /** The stand-in completes every task at once. */
    protected DocumentSnapshot read(DocumentReference document) {
        return document.get().getResult();
    }

    protected void setUser(Object... fieldsAndValues) {
        userDoc().set(map(fieldsAndValues), SetOptions.merge());
    }

    protected void setUserWord(String wordId, String status, int learningStep, double interval, double ease, Date due) {
        userDoc().collection("userWords").document(wordId).set(map("status", status, "learningStep", learningStep,
                "interval", interval, "easeFactor", ease, "nextReviewDate", due), SetOptions.merge());
    }

    protected static Map<String, Object> map(Object... fieldsAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            map.put((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return map;
    }

    protected static Date inMinutes(long minutes) {
        return new Date(System.currentTimeMillis() + minutes * 60_000);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String startedClass(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** The dialog on screen, after checking its title. */
    protected static AlertDialog dialog(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        return (AlertDialog) dialog;
    }

    protected static void clickDialog(String title, int whichButton) {
        dialog(title).getButton(whichButton).performClick();
        idle();
    }
}
