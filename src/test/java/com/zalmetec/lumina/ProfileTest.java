/*
 * Robolectric tests of the profile tab of MainActivity: the user's name and deck from Firestore,
 * notification settings in default SharedPreferences that schedule or cancel the unique work
 * "WordOfTheDayWork", a name dialog, a deck change that resets progress, and logging out. The
 * profile() helper opens home, then switches the bottom navigation to the profile tab. It returns
 * the controller so a test can destroy the activity while a save or reset is still pending. The
 * scheduledPeriodHours() helper reads the period of the work that is now scheduled straight from
 * WorkManager's own database.
 */
package com.zalmetec.lumina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.zalmetec.lumina.activities.LoginActivity;
import com.zalmetec.lumina.activities.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Executors;

public class ProfileTest extends AppTest {

    /**
     * This is for tests that never need to destroy the activity.
     */
    private static MainActivity openProfile() {
        return profile().get();
    }

    private static ActivityController<MainActivity> profile() {
        ActivityController<MainActivity> controller = HomeTest.startHome();
        idle();
        ((BottomNavigationView) controller.get().findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_profile);
        idle();
        return controller;
    }

    /** The period in hours of the word-of-the-day work now scheduled, or 0 if none is. */
    private static long scheduledPeriodHours() throws Exception {
        // The cast reaches WorkManager's internal database, which holds each request's period.
        WorkManagerImpl workManager = (WorkManagerImpl) WorkManager.getInstance(RuntimeEnvironment.getApplication());
        // get() blocks until the list of work for that unique name is ready.
        List<WorkInfo> work = workManager.getWorkInfosForUniqueWork("WordOfTheDayWork").get();
        for (WorkInfo info : work) {
            // Cancelled work counts as finished, so after the switch is turned off or the user
            // logs out the method returns 0.
            if (!info.getState().isFinished()) {
                // Room refuses the main thread
                return Executors.newSingleThreadExecutor().submit(() -> workManager.getWorkDatabase().workSpecDao()
                        .getWorkSpec(info.getId().toString()).intervalDuration / 3_600_000).get();
            }
        }
        return 0;
    }

    /**
     * Depth-first search in child order that returns the first EditText or null, used because the
     * dialog's input is found by type rather than by id.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Clicks the row, types the name and presses OK, then leaves the save unprocessed: the caller
     * either idles so it lands or destroys the activity first.
     */
    private void changeName(MainActivity activity, String name) {
        activity.findViewById(R.id.layoutChangeName).performClick();
        EditText input = findEditText(dialog("Change Your Name").getWindow().getDecorView());
        // Masking keeps only the class bits, so a text input with extra flags such as
        // capitalisation still passes.
        assertEquals(InputType.TYPE_CLASS_TEXT, input.getInputType() & InputType.TYPE_MASK_CLASS);
        input.setText(name);
        dialog("Change Your Name").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask(); // the button's own handler, not the answer
    }

    @Test
    public void showsTheUsersSettings() {
        signIn();
        // Nothing is put in SharedPreferences, so the switch being on and "Daily" are the
        // defaults.
        setUser("currentDeckId", "b1", "name", "Ana");
        MainActivity activity = openProfile();
        assertEquals("Ana", text(activity, R.id.textViewNameValue));
        // The deck ID b1 is shown as its level with a name.
        assertEquals("B1 Intermediate", text(activity, R.id.textViewDeckValue));
        assertTrue(((SwitchMaterial) activity.findViewById(R.id.switchNotifications)).isChecked());
        assertEquals("Daily", text(activity, R.id.textViewFrequencyValue));
    }

    @Test
    public void notificationSwitchAndFrequencyReschedule() throws Exception {
        signIn();
        setUser("currentDeckId", "b1");
        MainActivity activity = openProfile();
        SwitchMaterial notifications = activity.findViewById(R.id.switchNotifications);
        notifications.performClick();
        // Turning the switch off stores false, cancels the work, dims the frequency row to half
        // opacity and makes it open no dialog.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("notifications_enabled", true));
        assertEquals(0, scheduledPeriodHours());
        assertEquals(0.5f, activity.findViewById(R.id.layoutFrequency).getAlpha(), 0);
        activity.findViewById(R.id.layoutFrequency).performClick();
        assertNull(ShadowDialog.getLatestDialog());

        notifications.performClick();
        // Turning it back on schedules the work again at 24 hours, the daily default.
        assertEquals(24, scheduledPeriodHours());
        activity.findViewById(R.id.layoutFrequency).performClick();
        // Item 1 of the list is "Every 6 hours"; the choice is saved, shown and rescheduled at 6.
        dialog("Notification Frequency").getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals(6, PreferenceManager.getDefaultSharedPreferences(activity).getInt("notification_frequency_hours", 0));
        assertEquals("Every 6 hours", text(activity, R.id.textViewFrequencyValue));
        assertEquals(6, scheduledPeriodHours());
    }

    @Test
    public void changeNameSavesTrimmedAndRefusesEmpty() {
        signIn();
        setUser("currentDeckId", "b1");
        MainActivity activity = openProfile();
        // A user document without a name field shows "Not Set".
        assertEquals("Not Set", text(activity, R.id.textViewNameValue));

        // The name is trimmed before it is saved, so "  Zoe " becomes "Zoe".
        changeName(activity, "  Zoe ");
        idle();
        assertEquals("Zoe", read(userDoc()).getString("name"));
        assertEquals("Zoe", text(activity, R.id.textViewNameValue));

        // Spaces only trim to an empty name: a toast is shown and the stored name stays "Zoe".
        changeName(activity, "   ");
        idle();
        assertEquals("Name cannot be empty.", ShadowToast.getTextOfLatestToast());
        assertEquals("Zoe", read(userDoc()).getString("name"));

        ActivityController<MainActivity> left = profile();
        changeName(left.get(), "Ann");
        // The save still lands after the activity is destroyed.
        left.pause().stop().destroy(); // before the name is saved
        idle();
        assertEquals("Ann", read(userDoc()).getString("name"));
    }

    @Test
    public void changeDeckResetsProgressAndSeedsNewWords() {
        signIn();
        // Progress fields and one learned word on deck b1, so the reset has something to clear.
        setUser("currentDeckId", "b1", "totalWordsLearned", 3, "streak", 2, "xp", 50, "lastSessionDate", inMinutes(-60));
        setUserWord("improve", "Reviewing", 0, 3, 2.5, inMinutes(60));
        MainActivity activity = openProfile();

        activity.findViewById(R.id.layoutChangeDeck).performClick();
        idle();
        // List positions 0, 2 and 4 are a1, b1 and c1, as the later asserts show; position 2 is
        // the current deck.
        dialog("Select New Deck").getListView().performItemClick(null, 2, 2);
        idle();
        dialog("Select New Deck"); // the deck in use: no reset is offered

        activity.findViewById(R.id.layoutChangeDeck).performClick();
        idle();
        dialog("Select New Deck").getListView().performItemClick(null, 4, 4);
        idle();
        // Confirming the reset for c1 clears the counters, removes lastSessionDate, replaces the
        // old userWords (such as improve) with 10 c1 words in Learning, and goes home.
        clickDialog("Reset Progress?", DialogInterface.BUTTON_POSITIVE);

        DocumentSnapshot user = read(userDoc());
        assertEquals("c1", user.getString("currentDeckId"));
        assertEquals(0L, (long) user.getLong("totalWordsLearned"));
        assertEquals(0L, (long) user.getLong("streak"));
        assertEquals(0L, (long) user.getLong("xp"));
        assertNull(user.getTimestamp("lastSessionDate"));
        QuerySnapshot words = userDoc().collection("userWords").get().getResult();
        assertEquals(10, words.size());
        assertEquals(10, userDoc().collection("userWords").whereEqualTo("status", "Learning").get().getResult().size());
        assertFalse(userDoc().collection("userWords").document("improve").get().getResult().exists());
        assertTrue(read(db.collection("Decks").document("c1").collection("Words").document(words.getDocuments().get(0).getId())).exists());
        assertEquals(MainActivity.class.getName(), startedClass(activity));

        ActivityController<MainActivity> left = profile();
        left.get().findViewById(R.id.layoutChangeDeck).performClick();
        // Destroying the activity before the deck list loads must leave nothing broken: the next
        // steps still open the list and reset.
        left.pause().stop().destroy(); // before the decks arrive
        idle();

        left = profile();
        left.get().findViewById(R.id.layoutChangeDeck).performClick();
        idle();
        dialog("Select New Deck").getListView().performItemClick(null, 0, 0);
        idle();
        dialog("Reset Progress?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // runOneTask runs only the button's handler, so the reset is under way when the activity
        // is destroyed, and it must still finish with a1 and 10 words.
        shadowOf(Looper.getMainLooper()).runOneTask();
        left.pause().stop().destroy(); // while the progress is reset
        idle();
        assertEquals("a1", read(userDoc()).getString("currentDeckId"));
        assertEquals(10, userDoc().collection("userWords").get().getResult().size());
    }

    @Test
    public void logOutSignsOutAndCancelsTheWork() throws Exception {
        signIn();
        MainActivity activity = openProfile();
        activity.findViewById(R.id.buttonLogout).performClick();
        // Logging out signs out of Firebase Auth, cancels the work and opens LoginActivity.
        clickDialog("Log Out", DialogInterface.BUTTON_POSITIVE);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(0, scheduledPeriodHours());
        assertEquals(LoginActivity.class.getName(), startedClass(activity));
    }
}
