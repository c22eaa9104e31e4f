/*
 * Runs one flashcard study session for a deck, choosing each card by priority, showing it, and
 * rescheduling it in Firestore by spaced repetition. loadNextCard hides the card and starts a
 * chain of async queries: due "Learning" cards first, then the word ids passed in the intent, then
 * any "Learning" card even if not yet due. When nothing remains, the completion dialog ends the
 * activity. fetchCardData reveals a loaded card, showAnswer previews intervals on the rating
 * buttons, and rateWord saves the rating and calls loadNextCard again, so the cycle repeats.
 */
package com.zalmetec.lumina.activities;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.Tasks;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.zalmetec.lumina.R;
import com.zalmetec.lumina.data.UserWord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class LearningActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {

    // --- Constants ---
    private static final String TAG = "LearningActivity";
    /**
     * Learning steps are 1-based: a "Learning" card at learningStep n waits LEARNING_STEPS[n - 1]
     * minutes after Good, and a step past the end of the array graduates it. With one entry, step
     * 1 waits 10 minutes and step 2 graduates.
     */
    private static final int[] LEARNING_STEPS = {10}; // Steps in minutes
    private static final int GRADUATING_INTERVAL = 1; // Interval in days
    private static final int EASY_INTERVAL = 4; // Interval in days
    private static final int AGAIN_STEP_MINUTES = 1; // Step in MINUTES
    /**
     * Multiplies the Good interval for an Easy answer in the review phase, e.g. 2.5 days becomes
     * 3.25.
     */
    private static final double EASY_BONUS = 1.3;

    // --- UI Variables ---
    private TextView textViewWord, textViewDefinition, textViewSessionProgress;
    private Button buttonShowAnswer, buttonAgain, buttonGood, buttonEasy;
    private LinearLayout layoutRatingButtons;
    private ImageView buttonSpeakWord;
    private TextToSpeech tts;

    private MaterialCardView mFlashcardLayout;
    private FrameLayout mBottomActionContainer;

    // --- Firebase ---
    private FirebaseFirestore db;
    private FirebaseUser currentUser;

    // --- Session State ---
    private UserWord currentUserWord;
    private String currentWordId;
    private String currentDeckId;

    // --- Session Queues & Progress ---
    private ArrayList<String> mMainSessionQueue; // Words passed in for this session
    /**
     * Set on every card choice: true only for ids taken from mMainSessionQueue, false for cards
     * found by the "Learning" queries. rateWord reads it to decide whether the progress counter
     * advances.
     */
    private boolean isFromInitialQueue;          // Is the *current* card from the main queue?
    private int totalSessionWords;               // Total words in the main queue
    /**
     * Counts main-queue cards rated Good or Easy; an Again answer does not count.
     */
    private int wordsCompletedInMainQueue;       // Words from the main queue completed
    /**
     * Ids whose deck word or user record was not found. The card queries skip them, and their
     * limit grows by one per entry so that a card not in this set can still be returned after all
     * missing ones.
     */
    private final Set<String> missingWordIds = new HashSet<>(); // Cards this deck has no word for

    /**
     * Ease rules for review cards: Again lowers ease by EASE_PENALTY but not below
     * MIN_EASE_FACTOR, and Easy raises it by EASE_BONUS_ADD. A stored value below the minimum, for
     * example 0, is read as the default 2.5.
     */
    private static final double DEFAULT_EASE_FACTOR = 2.5;
    private static final double MIN_EASE_FACTOR = 1.3;
    private static final double EASE_PENALTY = 0.2;
    private static final double EASE_BONUS_ADD = 0.15;

    /**
     * Interval in days that a review must first reach or pass to mark the word "Learned"; e.g. 4
     * days at ease 2.5 gives 10 and crosses it.
     */
    private static final int LEARNED_INTERVAL_THRESHOLD = 10;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_learning);


        // The activity is its own init listener; onInit sets language and rate once the engine is
        // ready, which can be after the first card is shown.
        tts = new TextToSpeech(this, this);

        // Initialize Firebase
        db = FirebaseFirestore.getInstance();
        currentUser = FirebaseAuth.getInstance().getCurrentUser();

        // Get queue from intent
        mMainSessionQueue = getIntent().getStringArrayListExtra("SESSION_QUEUE");
        currentDeckId = getIntent().getStringExtra("DECK_ID");

        // Both extras are needed: the queue supplies the session's words and the deck id locates
        // their definitions, so without either the session cannot start.
        if (mMainSessionQueue == null || currentDeckId == null) {
            Toast.makeText(this, "Error starting session.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Initialize session counters
        totalSessionWords = mMainSessionQueue.size();
        wordsCompletedInMainQueue = 0;

        initializeUI();
        setupClickListeners();
        updateProgressCounter();
        loadNextCard();
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            int result = tts.setLanguage(Locale.US);
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e(TAG, "TTS: The Language specified is not supported!");
            } else {
                // Speech runs at 0.75 of the default rate, set only when the language is
                // available.
                tts.setSpeechRate(0.75f);
            }
        } else {
            Log.e(TAG, "TTS Initialization Failed!");
        }
    }

    private void initializeUI() {
        textViewWord = findViewById(R.id.textViewWord);
        textViewDefinition = findViewById(R.id.textViewDefinition);
        buttonShowAnswer = findViewById(R.id.buttonShowAnswer);
        layoutRatingButtons = findViewById(R.id.layoutRatingButtons);
        buttonAgain = findViewById(R.id.buttonAgain);
        buttonGood = findViewById(R.id.buttonGood);
        buttonEasy = findViewById(R.id.buttonEasy);
        textViewSessionProgress = findViewById(R.id.textViewSessionProgress);
        buttonSpeakWord = findViewById(R.id.buttonSpeakWord);

        mFlashcardLayout = findViewById(R.id.flashcard);
        mBottomActionContainer = findViewById(R.id.bottomActionContainer);
    }

    private void setupClickListeners() {
        buttonShowAnswer.setOnClickListener(v -> showAnswer());
        // Ratings are 0 Again, 1 Good, 2 Easy, the values rateWord branches on.
        buttonAgain.setOnClickListener(v -> rateWord(0));
        buttonGood.setOnClickListener(v -> rateWord(1));
        buttonEasy.setOnClickListener(v -> rateWord(2));

        buttonSpeakWord.setOnClickListener(v -> speakWord());

        findViewById(R.id.buttonClose).setOnClickListener(v -> showQuitConfirmation());
    }

    /**
     * Ending early only finishes the activity and writes nothing itself; each rating was already
     * saved when it was made.
     */
    private void showQuitConfirmation() {
        new MaterialAlertDialogBuilder(this)
                .setTitle("End Session?")
                .setMessage("Remaining words will be saved for later.")
                .setNegativeButton("Keep Learning", (dialog, which) -> dialog.dismiss())
                .setPositiveButton("End Session", (dialog, which) -> {
                    finish();
                })
                .show();
    }

    /**
     * Speaks the word shown on the card; QUEUE_FLUSH cuts off any speech still playing, so
     * repeated taps restart it.
     */
    private void speakWord() {
        String word = textViewWord.getText().toString();
        if (tts != null && !word.isEmpty()) {
            tts.speak(word, TextToSpeech.QUEUE_FLUSH, null, null);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops any speech and releases the engine created in onCreate.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    // --- 1. SESSION FLOW ---

    private void loadNextCard() {
        // Hidden while the next card is looked up so the previous card can't be seen or rated;
        // fetchCardData makes them visible again only once a card is parsed.
        mFlashcardLayout.setVisibility(View.INVISIBLE);
        mBottomActionContainer.setVisibility(View.INVISIBLE);
        fetchDueLearningCard();
    }

    private void fetchDueLearningCard() {
        // Priority 1: "Learning" cards whose nextReviewDate is before the device's current time,
        // oldest first. A limit of the missing count plus one is enough, because at most that many
        // leading results can be skipped.
        Query query = db.collection("Users").document(currentUser.getUid())
                .collection("userWords")
                .whereEqualTo("status", "Learning") // Priority 1 is only "Learning"
                .whereLessThan("nextReviewDate", new Date())
                .orderBy("nextReviewDate", Query.Direction.ASCENDING)
                .limit(missingWordIds.size() + 1); // Enough to pass the cards already found missing

        query.get().addOnSuccessListener(queryDocumentSnapshots -> {
            // The most overdue card that this deck has a word for
            DocumentSnapshot nextDueCard = firstCardInDeck(queryDocumentSnapshots);
            if (nextDueCard != null) {
                // Found a "Learning" card, play it.
                Log.d(TAG, "Found a due 'Learning' card (Priority 1).");
                // Cleared so that rating this card never advances the main-queue counter.
                isFromInitialQueue = false; // This is a re-study card, not a new one.
                fetchCardData(nextDueCard.getId());
            } else {
                // No "Learning" cards are due, go to Priority 2
                Log.d(TAG, "No due 'Learning' cards. Checking main queue (Priority 2).");
                fetchFromMainQueue();
            }
        }).addOnFailureListener(e -> {
            Log.e(TAG, "Error checking for due cards", e);
            // Any query failure ends the session through the completion dialog.
            finishSession(); // Error state, end session
        });
    }

    /**
     * Priority 2: takes the head of the intent's queue. The id is removed before its data loads,
     * so a word that turns out missing or fails to load is not offered again from this queue.
     */
    private void fetchFromMainQueue() {
        if (mMainSessionQueue == null || mMainSessionQueue.isEmpty()) {
            // Main queue is empty, go to Priority 3
            Log.d(TAG, "Main queue empty. Checking for remaining learning cards (Priority 3).");
            fetchNextLearningCard_CramMode();
            return;
        }
        // Main queue is not empty. Fetch the next card from it.
        Log.d(TAG, "Fetching next card from 'Main' queue (Priority 2).");
        String wordId = mMainSessionQueue.remove(0);
        isFromInitialQueue = true; // This is a new card from the main queue
        fetchCardData(wordId);
    }

    /**
     * Priority 3, reached only when the main queue is empty: the earliest "Learning" card
     * regardless of due date. Cards rated Again or still in their 10-minute step are studied again
     * now instead of waiting, and the session ends only when none remain.
     */
    private void fetchNextLearningCard_CramMode() {
        // Finds any card with "Learning" status,
        // even if its next review date is in the future.
        db.collection("Users").document(currentUser.getUid())
                .collection("userWords")
                .whereEqualTo("status", "Learning")
                .orderBy("nextReviewDate", Query.Direction.ASCENDING) // Show the earliest one first
                .limit(missingWordIds.size() + 1)
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    DocumentSnapshot nextCard = firstCardInDeck(queryDocumentSnapshots);
                    if (nextCard == null) {
                        // No cards left in any queue, end the session.
                        Log.d(TAG, "Session truly complete. No cards left in any queue.");
                        finishSession();
                    } else {
                        // Found a card, show it immediately!
                        Log.d(TAG, "Found remaining learning card (Priority 3). Showing it now.");
                        isFromInitialQueue = false; // This is a re-study card, not a new one.
                        fetchCardData(nextCard.getId());
                    }
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "Error checking for remaining learning cards", e);
                    finishSession(); // Assume session is over on error
                });
    }

    /**
     * Loads one card by id and is the only place a card becomes visible. An empty id skips
     * straight to the next lookup.
     */
    private void fetchCardData(String wordId) {
        if (wordId == null || wordId.isEmpty()) {
            Log.e(TAG, "Tried to fetch card data with null or empty word ID.");
            loadNextCard(); // Safety check to skip bad data
            return;
        }

        currentWordId = wordId;

        // The word text is the deck document's id and its definition a field; the user's
        // scheduling fields live in a document with the same id under the user.
        DocumentReference publicWordRef = db.collection("Decks").document(currentDeckId)
                .collection("Words").document(currentWordId);
        DocumentReference userWordRef = db.collection("Users").document(currentUser.getUid())
                .collection("userWords").document(currentWordId);

        // Both reads run in parallel and the callback runs only if both succeed. Results come back
        // in the order the tasks were passed, so index 0 is the deck word and 1 the user record.
        Tasks.whenAllSuccess(publicWordRef.get(), userWordRef.get())
                .addOnSuccessListener(results -> {
                    DocumentSnapshot publicWordDoc = (DocumentSnapshot) results.get(0);
                    DocumentSnapshot userWordDoc = (DocumentSnapshot) results.get(1);

                    if (publicWordDoc.exists() && userWordDoc.exists()) {
                        textViewWord.setText(publicWordDoc.getId());
                        textViewDefinition.setText(publicWordDoc.getString("definition"));

                        // Kept for showAnswer and rateWord, which read status, learningStep,
                        // interval and easeFactor from it.
                        currentUserWord = userWordDoc.toObject(UserWord.class);
                        if (currentUserWord != null) {

                            mFlashcardLayout.setVisibility(View.VISIBLE);
                            mBottomActionContainer.setVisibility(View.VISIBLE);
                            resetCardView();

                        } else {
                            // Document could not be parsed, log error
                            Log.e(TAG, "Failed to parse UserWord object for word: " + currentWordId);
                            loadNextCard(); // Skip this card
                        }
                    } else {
                        // Data is missing, log error and skip this card for the rest of the
                        // session, e.g. a Learning card of another deck
                        Log.e(TAG, "Data missing for word: " + currentWordId +
                                ". PublicDoc exists: " + publicWordDoc.exists() +
                                ", UserDoc exists: " + userWordDoc.exists());
                        // Recording the id is what stops the "Learning" queries from returning
                        // this same card again and looping.
                        missingWordIds.add(currentWordId);
                        loadNextCard(); // Skip this card
                    }
                })
                .addOnFailureListener(e -> {
                    // Unlike missing data, a failed read is not added to missingWordIds.
                    Log.e(TAG, "Failed to fetch card data for word " + currentWordId, e);
                    Toast.makeText(this, "Error fetching word.", Toast.LENGTH_SHORT).show();
                    loadNextCard(); // Skip this card
                });
    }

    /** The first of the cards whose word was not found missing this session, or null. */
    private DocumentSnapshot firstCardInDeck(QuerySnapshot cards) {
        // Results arrive in the query's nextReviewDate order, so the first one not skipped is the
        // most overdue or earliest.
        for (DocumentSnapshot card : cards.getDocuments()) {
            if (!missingWordIds.contains(card.getId())) return card;
        }
        return null;
    }

    /**
     * Called from async callbacks. If the user already ended the session from the quit dialog, the
     * activity is finishing and no dialog is shown. The dialog is not cancelable, so its button is
     * the only way out and it closes the activity.
     */
    private void finishSession() {
        // A session the user has already ended shows nothing.
        if (isFinishing()) return;
        new MaterialAlertDialogBuilder(this)
                .setTitle("Session Complete! 🎉")
                .setMessage("You've reviewed all your words for now.\nKeep up the streak!")
                .setCancelable(false)
                .setPositiveButton("Awesome", (dialog, which) -> {
                    finish();
                })
                .show();
    }

    /**
     * Shows completed main-queue words over the queue size at start, e.g. "3 / 10"; cards from the
     * "Learning" queries are not part of either number.
     */
    private void updateProgressCounter() {
        textViewSessionProgress.setText(wordsCompletedInMainQueue + " / " + totalSessionWords);
    }

    // --- 2. SRS & UI LOGIC ---

    private void resetCardView() {
        // Puts the card in its question state: word shown, definition and rating buttons hidden
        // until showAnswer.
        mFlashcardLayout.setVisibility(View.VISIBLE);
        mBottomActionContainer.setVisibility(View.VISIBLE);
        textViewDefinition.setVisibility(View.GONE);
        layoutRatingButtons.setVisibility(View.GONE);
        buttonShowAnswer.setVisibility(View.VISIBLE);
    }

    private void showAnswer() {
        textViewDefinition.setVisibility(View.VISIBLE);
        buttonShowAnswer.setVisibility(View.GONE);
        layoutRatingButtons.setVisibility(View.VISIBLE);

        if (currentUserWord != null) {
            updateButtonLabels();
        } else {
            Log.e(TAG, "showAnswer called but currentUserWord is null!");
        }
    }

    /**
     * Previews the intervals rateWord would schedule, using the same constants and branches, so a
     * change to one must be mirrored in the other. For a "Learning" card, Good shows "<10m" at
     * step 1 and "1d" at step 2; Easy always shows "4d".
     */
    private void updateButtonLabels() {
        if (currentUserWord.getStatus().equals("Learning")) {
            int step = currentUserWord.getLearningStep();

            // Again is one minute in both phases, formatted as "1m" with a "<" prefix.
            buttonAgain.setText(String.format("Again\n<%s", formatInterval(AGAIN_STEP_MINUTES * 60)));

            // Relies on learningStep being at least 1 for "Learning" cards; rateWord only writes 1
            // or higher while a card keeps that status.
            if (step <= LEARNING_STEPS.length) {
                buttonGood.setText(String.format("Good\n<%s", formatInterval(LEARNING_STEPS[step - 1] * 60)));
            } else {
                buttonGood.setText(String.format("Good\n%s", formatInterval(GRADUATING_INTERVAL * 24 * 60 * 60)));
            }
            buttonEasy.setText(String.format("Easy\n%s", formatInterval(EASY_INTERVAL * 24 * 60 * 60)));

        } else {
            buttonAgain.setText(String.format("Again\n<%s", formatInterval(AGAIN_STEP_MINUTES * 60)));
            double currentInterval = currentUserWord.getInterval();
            double easeFactor = currentUserWord.getEaseFactor();
            // Example: a review card with interval 4 days and ease 2.5 shows Good "10d" and Easy
            // "13d".
            if (easeFactor < MIN_EASE_FACTOR) easeFactor = DEFAULT_EASE_FACTOR;

            // Calculate "Good" interval
            double goodIntervalInDays = (currentInterval * easeFactor);
            // Capped at 36500 days, the same cap rateWord applies.
            goodIntervalInDays = Math.min(goodIntervalInDays, 36500.0);
            buttonGood.setText(String.format("Good\n%s", formatInterval(goodIntervalInDays * 24 * 60 * 60)));

            // Calculate "Easy" interval
            double easyIntervalInDays = (goodIntervalInDays * EASY_BONUS);
            easyIntervalInDays = Math.min(easyIntervalInDays, 36500.0);
            buttonEasy.setText(String.format("Easy\n%s", formatInterval(easyIntervalInDays * 24 * 60 * 60)));
        }
    }

    /**
     * Picks the largest unit whose value stays below the next threshold: 600 gives "10m", 86400
     * gives "1d" because 24 hours is not under 24, and 45 days gives "1.5mo".
     */
    private String formatInterval(double seconds) {
        if (seconds < 60) return "<1m";
        double minutes = seconds / 60;
        if (minutes < 60) return String.format(Locale.getDefault(), "%.0fm", minutes);
        double hours = minutes / 60;
        if (hours < 24) return String.format(Locale.getDefault(), "%.0fh", hours);
        double days = hours / 24;
        if (days < 30) return String.format(Locale.getDefault(), "%.0fd", days);
        // Months and years use average lengths and one decimal, while smaller units show no
        // decimals; 36500 days gives "99.9y".
        double months = days / 30.44;
        if (months < 12) return String.format(Locale.getDefault(), "%.1fmo", months);
        double years = days / 365.25;
        return String.format(Locale.getDefault(), "%.1fy", years);
    }

    /**
     * Applies the rating to currentUserWord by writing only the changed fields plus both dates to
     * the user's word document, then moves on. The new nextReviewDate is the device clock plus the
     * chosen minutes or days.
     */
    private void rateWord(int rating) {
        if (currentUserWord == null) {
            Log.e(TAG, "rateWord called but currentUserWord is null. Aborting.");
            loadNextCard();
            return;
        }

        // Hidden until the next card loads, so the card can't be rated twice while it is saved.
        mBottomActionContainer.setVisibility(View.INVISIBLE);

        // cal starts at the current device time, and each branch adds exactly one offset to it.
        Map<String, Object> updates = new HashMap<>();
        Calendar cal = Calendar.getInstance();

        if (currentUserWord.getStatus().equals("Learning")) {
            int currentStep = currentUserWord.getLearningStep();
            if (rating == 0) { // AGAIN
                cal.add(Calendar.MINUTE, AGAIN_STEP_MINUTES);
                updates.put("learningStep", 1);
            } else if (rating == 1) { // GOOD
                // With one learning step, step 1 Good waits 10 minutes and moves to step 2; step 2
                // Good graduates to "Reviewing", due in 1 day with interval 1 and ease 2.5.
                if (currentStep > LEARNING_STEPS.length) { // Graduating
                    cal.add(Calendar.DAY_OF_YEAR, GRADUATING_INTERVAL);
                    updates.put("status", "Reviewing");
                    updates.put("interval", (double) GRADUATING_INTERVAL);
                    updates.put("learningStep", 0);
                    updates.put("easeFactor", DEFAULT_EASE_FACTOR);
                } else { // Next Learning Step
                    int nextStepMinutes = LEARNING_STEPS[currentStep - 1];
                    cal.add(Calendar.MINUTE, nextStepMinutes);
                    updates.put("learningStep", currentStep + 1);
                }
            } else { // EASY (rating == 2)
                // Easy skips any remaining learning steps and graduates at once with a 4-day
                // interval.
                cal.add(Calendar.DAY_OF_YEAR, EASY_INTERVAL);
                updates.put("status", "Reviewing");
                updates.put("interval", (double) EASY_INTERVAL);
                updates.put("learningStep", 0);
                updates.put("easeFactor", DEFAULT_EASE_FACTOR);
            }
        } else { // "Review" Phase Logic
            // Review-phase branch, also taken by "Learned" cards, since only "Learning" is tested
            // above.
            double oldInterval = currentUserWord.getInterval();
            double oldEaseFactor = currentUserWord.getEaseFactor();
            if (oldEaseFactor < MIN_EASE_FACTOR) oldEaseFactor = DEFAULT_EASE_FACTOR;

            double newInterval;
            double newEaseFactor = oldEaseFactor;

            // Again sends the card back to learning step 1, due in one minute, and lowers ease,
            // e.g. from 2.5 to 2.3, never below 1.3.
            if (rating == 0) { // AGAIN
                cal.add(Calendar.MINUTE, AGAIN_STEP_MINUTES);
                updates.put("status", "Learning");
                updates.put("learningStep", 1);
                newEaseFactor = Math.max(MIN_EASE_FACTOR, oldEaseFactor - EASE_PENALTY);
                updates.put("easeFactor", newEaseFactor);
                updates.put("interval", 0.0);

            } else { // GOOD (rating == 1) or EASY (rating == 2)
                // Good multiplies the interval by ease (4 days at 2.5 gives 10). Easy also applies
                // the 1.3 bonus (13 days) and raises ease by 0.15 for next time, while this
                // interval uses the old ease.
                if (rating == 1) { // GOOD
                    newInterval = (oldInterval * oldEaseFactor);
                } else { // EASY
                    newInterval = (oldInterval * oldEaseFactor) * EASY_BONUS;
                    newEaseFactor += EASE_BONUS_ADD;
                }
                newInterval = Math.min(newInterval, 36500.0);
                // The stored interval keeps its fraction, but the calendar moves only whole days,
                // e.g. 3.25 days schedules 3 days ahead.
                cal.add(Calendar.DAY_OF_YEAR, (int) Math.round(newInterval));

                updates.put("interval", newInterval);
                updates.put("easeFactor", newEaseFactor);

                // Fires only on a review that crosses 10 days from below, so the word is counted
                // once per crossing. The counter increment is a separate write, not tied to the
                // outcome of the word update.
                if (oldInterval < LEARNED_INTERVAL_THRESHOLD && newInterval >= LEARNED_INTERVAL_THRESHOLD) {
                    updates.put("status", "Learned");
                    db.collection("Users").document(currentUser.getUid())
                            .update("totalWordsLearned", FieldValue.increment(1L));
                }
            }
        }

        // --- Save to Firestore ---
        updates.put("nextReviewDate", cal.getTime());
        // The due date uses the device clock, while lastStudiedDate is set by the server when the
        // write is applied.
        updates.put("lastStudiedDate", FieldValue.serverTimestamp());

        DocumentReference userWordRef = db.collection("Users").document(currentUser.getUid())
                .collection("userWords").document(currentWordId);

        // The next card is loaded only after the write succeeds, so the due-card query sees this
        // card's new status and date.
        userWordRef.update(updates).addOnSuccessListener(aVoid -> {

            // Again on a main-queue card does not advance the counter.
            if (isFromInitialQueue && rating > 0) {
                wordsCompletedInMainQueue++;
            }

            updateProgressCounter();

            // Always go to the next card in the correct priority order
            loadNextCard();

        }).addOnFailureListener(e -> {
            Log.e(TAG, "Error updating user word", e);
            Toast.makeText(this, "Error saving progress.", Toast.LENGTH_SHORT).show();
            // On failure the stored schedule stays unchanged, and the next lookup may choose this
            // card again.
            loadNextCard(); // Still try to load next card
        });
    }
}
