package com.zalmetec.lumina.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * A background worker responsible for fetching a "Word of the Day" from Firestore
 * and displaying it as a notification. The word is saved to SharedPreferences
 * and is only re-fetched if it is older than 24 hours.
 */
public class WordOfTheDayWorker extends Worker {

    private static final String TAG = "WordOfTheDayWorker";

    // Keys for accessing data from our SharedPreferences file.
    private static final String KEY_WORD_OF_THE_DAY = "word_of_the_day_word";
    private static final String KEY_WORD_DEFINITION = "word_of_the_day_definition";
    private static final String KEY_TIMESTAMP = "word_of_the_day_timestamp";

    /**
     * Constructor for the worker.
     * @param appContext The application's context.
     * @param workerParams Parameters for this worker invocation.
     */
    public WordOfTheDayWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    /**
     * The main logic of the background worker. This method is executed in a background thread.
     * @return The result of the work: success() or failure().
     */
    @NonNull
    @Override
    public Result doWork() {
        // Get access to the app's SharedPreferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Check if the user has enabled notifications. If not, skip the work.
        boolean notificationsEnabled = prefs.getBoolean("notifications_enabled", true);
        // A missing preference counts as enabled. When disabled, the run ends without reading or
        // changing the saved word.
        if (!notificationsEnabled) {
            Log.d(TAG, "Notifications are disabled by the user. Skipping work.");
            return Result.success();
        }

        // --- Time-based logic for retrieving the notification word ---

        // 1. Retrieve the saved word and its timestamp from SharedPreferences.
        String savedWord = prefs.getString(KEY_WORD_OF_THE_DAY, null);
        String savedDefinition = prefs.getString(KEY_WORD_DEFINITION, null);
        // The default of 0 makes a never-saved word count as expired, because the time elapsed
        // since the epoch is far beyond 24 hours.
        long savedTimestamp = prefs.getLong(KEY_TIMESTAMP, 0);

        // 2. Check if the saved word is older than 24 hours.
        long twentyFourHoursInMillis = TimeUnit.HOURS.toMillis(24);
        // The runs are 2 hours apart, so one saved word is shown on about 12 runs before a new one
        // is picked. If the clock is set back, the difference goes negative and the word stays
        // valid.
        boolean isWordExpired = (System.currentTimeMillis() - savedTimestamp) > twentyFourHoursInMillis;

        // 3. If a word exists and it has NOT expired, use the saved word.
        if (savedWord != null && !isWordExpired) {
            Log.d(TAG, "Using saved word of the day: " + savedWord);
            NotificationHelper.showWordOfTheDayNotification(getApplicationContext(), savedWord, savedDefinition);
            return Result.success();
        }

        // --- If code continues, it means we need to fetch a new word. ---
        Log.d(TAG, "No valid word saved. Fetching a new one from Firestore.");
        return fetchAndSaveNewWord(prefs);
    }

    /**
     * A helper method to fetch a new word from Firestore, save it, and then
     * display the notification.
     * @param prefs The SharedPreferences instance to write to.
     * @return The result of the work.
     */
    private Result fetchAndSaveNewWord(SharedPreferences prefs) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // A signed-out user ends the run as success, and the next periodic run checks again.
        if (user == null) {
            Log.d(TAG, "No user logged in, skipping work.");
            return Result.success();
        }

        String userId = user.getUid();
        FirebaseFirestore db = FirebaseFirestore.getInstance();

        try {
            // Get the user document. Tasks.await blocks the thread. That is allowed here because
            // doWork runs on a background thread, while awaiting on the main thread throws.
            DocumentSnapshot document = Tasks.await(db.collection("Users").document(userId).get());

            // Check if user has a current deck.
            if (document != null && document.exists() && document.contains("currentDeckId")) {
                String currentDeckId = document.getString("currentDeckId");

                // Get all words from the current deck.
                QuerySnapshot querySnapshot = Tasks.await(db.collection("Decks").document(currentDeckId).collection("Words").get());

                if (querySnapshot.isEmpty()) {
                    Log.d(TAG, "Deck is empty, cannot pick a word.");
                    return Result.success();
                }

                // Randomly select one word from the deck.
                List<DocumentSnapshot> words = querySnapshot.getDocuments();
                Random random = new Random();
                // nextInt(size) returns 0 to size-1. The empty check above matters because
                // nextInt(0) throws.
                DocumentSnapshot wordOfTheDayDoc = words.get(random.nextInt(words.size()));

                // The document id itself is the word. A missing definition field gives null.
                String wordOfTheDay = wordOfTheDayDoc.getId();
                String definition = wordOfTheDayDoc.getString("definition");

                // 4. Save the newly fetched word and current time to SharedPreferences.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(KEY_WORD_OF_THE_DAY, wordOfTheDay);
                editor.putString(KEY_WORD_DEFINITION, definition);
                // The 24-hour window starts at the fetch, not at midnight.
                editor.putLong(KEY_TIMESTAMP, System.currentTimeMillis()); // Save the current time.
                // apply writes to disk asynchronously, but the in-memory values change at once, so
                // a run reading them right after sees the new word.
                editor.apply();
                Log.d(TAG, "Saved new word '" + wordOfTheDay + "' to SharedPreferences.");

                // Send the notification with the new word.
                NotificationHelper.showWordOfTheDayNotification(getApplicationContext(), wordOfTheDay, definition);
                Log.d(TAG, "Successfully sent Word of the Day notification for: " + wordOfTheDay);

            } else {
                Log.d(TAG, "User has no current deck, skipping work.");
            }

            // Return success, indicating the work is done.
            return Result.success();

        } catch (ExecutionException | InterruptedException e) {
            // Only failures of the two awaits end up here. Nothing is saved, so a later run
            // fetches again.
            Log.e(TAG, "Error fetching new data for Word of the Day", e);
            // If the database call fails, report failure.
            return Result.failure();
        }
    }
}
