/*
 * Runs a one-minute vocabulary quiz. The user's current deck id is read from their Users document.
 * The deck's words and the user's Learning and young progress entries are then fetched together,
 * filtered to this deck and deduplicated into the pool of playable words. Each question shows a
 * random pool word and offers its definition among three definitions of other deck words; a right
 * answer adds 10 XP, and after a short pause the next question replaces it. A CountDownTimer
 * drives the progress bar and clock, and when it runs out the score is passed to
 * GameResultsActivity, while a failed load, missing deck or too small pool closes the screen with
 * a message.
 */
package com.zalmetec.lumina.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.zalmetec.lumina.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

public class GameActivity extends AppCompatActivity {

    /**
     * Full length of a round, and also the divisor that turns the time left into a 0–100 progress
     * value.
     */
    private static final long GAME_DURATION_MILLIS = 60000; // 1 minute
    /**
     * Pause after an answer so the green and red highlights stay visible before the options are
     * replaced.
     */
    private static final int DELAY_NEXT_QUESTION_MS = 1200;

    private FirebaseFirestore db;
    private FirebaseUser currentUser;
    /**
     * Read from the user's Users document in onCreate; fetchGameData needs it to build the path to
     * the deck's Words collection.
     */
    private String currentDeckId;

    // UI Components
    private ProgressBar progressBarTimer;
    private TextView textViewScore;
    private TextView textViewWord;
    private TextView textViewTimer;
    /**
     * Filled in initializeUI in the order buttonOption1 to buttonOption4, so index i is what
     * checkAnswer receives for button i.
     */
    private Button[] optionButtons = new Button[4];

    // Data & State
    private List<DocumentSnapshot> allWordsInDeck;
    /**
     * Pool of the user's progress documents that belong to this deck, one per id, shuffled in
     * place for every question; allWordsInDeck above holds the full deck documents with their
     * definitions.
     */
    private List<DocumentSnapshot> gameWords;
    /**
     * Deck document of the word being asked; it stays null until the first question loads, and
     * checkAnswer uses that as its guard.
     */
    private DocumentSnapshot currentCorrectWord;
    private int score = 0;
    private CountDownTimer timer;
    /**
     * Updated on every tick; the timer is built from this value, so startGame resets it to the
     * full minute before startTimer runs.
     */
    private long timeLeftInMillis = GAME_DURATION_MILLIS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        // Views and click listeners are bound before any load starts, so an early tap reaches
        // checkAnswer, which ignores it while no question exists.
        initializeUI();

        db = FirebaseFirestore.getInstance();
        currentUser = FirebaseAuth.getInstance().getCurrentUser();

        // Without a signed-in user there is no Users document to read, so the screen closes at
        // once.
        if (currentUser == null) {
            finish();
            return;
        }

        // Fetch the current deck ID first
        db.collection("Users").document(currentUser.getUid()).get().addOnSuccessListener(userDoc -> {
            currentDeckId = userDoc.getString("currentDeckId");
            if (currentDeckId == null || currentDeckId.isEmpty()) {
                Toast.makeText(this, "Please select a deck first.", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                fetchGameData();
            }
        }).addOnFailureListener(this::closeOnLoadFailure);
    }

    /**
     * Shared failure handler for both load steps: the user document read and the combined word
     * fetch.
     */
    private void closeOnLoadFailure(Exception e) {
        Toast.makeText(this, "Failed to load the game.", Toast.LENGTH_SHORT).show();
        finish();
    }

    private void initializeUI() {
        progressBarTimer = findViewById(R.id.progressBarTimer);
        textViewScore = findViewById(R.id.textViewScore);
        textViewWord = findViewById(R.id.textViewWord);
        textViewTimer = findViewById(R.id.textViewTimer);

        optionButtons[0] = findViewById(R.id.buttonOption1);
        optionButtons[1] = findViewById(R.id.buttonOption2);
        optionButtons[2] = findViewById(R.id.buttonOption3);
        optionButtons[3] = findViewById(R.id.buttonOption4);

        findViewById(R.id.buttonClose).setOnClickListener(v -> showQuitConfirmation());

        for (int i = 0; i < optionButtons.length; i++) {
            final int finalI = i;
            optionButtons[i].setOnClickListener(v -> checkAnswer(finalI));
        }
    }

    private void showQuitConfirmation() {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Quit Game?")
                .setMessage("You will lose your progress for this session.")
                .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                .setPositiveButton("Quit", (dialog, which) -> {
                    if (timer != null) {
                        timer.cancel();
                    }
                    finish();
                })
                .show();
    }

    private void fetchGameData() {
        // The three queries are started together and only combined below; the deck words supply
        // definitions and distractors, the two userWords queries decide which words can be asked.
        Task<QuerySnapshot> allWordsTask = db.collection("Decks").document(currentDeckId).collection("Words").get();
        Task<QuerySnapshot> learningWordsTask = db.collection("Users").document(currentUser.getUid())
                .collection("userWords").whereEqualTo("status", "Learning").get();

        // Fetch young words (interval < 21) that are NOT learning
        Task<QuerySnapshot> youngWordsTask = db.collection("Users").document(currentUser.getUid())
                .collection("userWords").whereNotEqualTo("status", "Learning").whereLessThan("interval", 21).get();

        // Results come back in argument order: 0 is the deck words, 1 the Learning words, 2 the
        // young words. If any task fails, only the failure listener runs.
        Tasks.whenAllSuccess(allWordsTask, learningWordsTask, youngWordsTask).addOnSuccessListener(results -> {
            allWordsInDeck = ((QuerySnapshot) results.get(0)).getDocuments();
            Set<String> deckWordIds = allWordsInDeck.stream().map(DocumentSnapshot::getId).collect(Collectors.toSet());

            List<DocumentSnapshot> tempGameWords = new ArrayList<>();
            tempGameWords.addAll(((QuerySnapshot) results.get(1)).getDocuments());
            tempGameWords.addAll(((QuerySnapshot) results.get(2)).getDocuments());

            // Use a Set to ensure all word IDs are unique
            Set<String> uniqueIds = new HashSet<>();
            gameWords = new ArrayList<>();
            for (DocumentSnapshot doc : tempGameWords) {
                // Progress on words of another deck (kept when the placement test sets a deck) is
                // left out. Set.add returns false for an id already seen, so only the first
                // document with each id is kept.
                if (deckWordIds.contains(doc.getId()) && uniqueIds.add(doc.getId())) {
                    gameWords.add(doc);
                }
            }

            // Four distinct progress entries of this deck are needed to start the timer, which
            // also leaves three distractors; fewer closes the screen with a message.
            if (gameWords.size() < 4) {
                Toast.makeText(this, "You need at least 4 active words to play.", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            startGame();
        }).addOnFailureListener(this::closeOnLoadFailure);
    }

    /**
     * The question is loaded before the timer starts, so the clock only runs once options are on
     * screen.
     */
    private void startGame() {
        score = 0;
        timeLeftInMillis = GAME_DURATION_MILLIS;
        textViewScore.setText("XP: 0");
        loadNextQuestion();
        startTimer();
    }

    private void loadNextQuestion() {
        // Clears the disabled state and colours that checkAnswer left on the previous question.
        for (Button btn : optionButtons) {
            btn.setEnabled(true);
            btn.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
            btn.setTextColor(ContextCompat.getColor(this, R.color.text_secondary_dark));
        }

        // Shuffling and then taking index 0 picks a random pool word; the same word can come up on
        // consecutive questions.
        Collections.shuffle(gameWords);
        DocumentSnapshot currentWordProgress = gameWords.get(0);
        String correctWordId = currentWordProgress.getId();
        // The prompt is the progress document's id, which is the same id as the deck word document
        // looked up next.
        textViewWord.setText(correctWordId);

        // Find the full document from the deck to get the correct definition. fetchGameData kept
        // only words of this deck, so it is always there.
        currentCorrectWord = allWordsInDeck.stream()
                .filter(doc -> doc.getId().equals(correctWordId))
                .findFirst()
                .get();

        List<DocumentSnapshot> options = new ArrayList<>();
        options.add(currentCorrectWord);
        // A copy of the whole deck minus the correct word; after shuffling its first three entries
        // become distractors, and there are at least three because the pool holds four deck words.
        List<DocumentSnapshot> distractors = new ArrayList<>(allWordsInDeck);
        distractors.removeIf(doc -> doc.getId().equals(correctWordId));
        Collections.shuffle(distractors);
        for (int i = 0; i < 3; i++) {
            options.add(distractors.get(i));
        }
        // Shuffled again so the correct definition does not always sit on the first button.
        Collections.shuffle(options);

        for (int i = 0; i < optionButtons.length; i++) {
            optionButtons[i].setText(options.get(i).getString("definition"));
            // The tag carries the word id, so checkAnswer compares ids rather than definition
            // texts that two words could share.
            optionButtons[i].setTag(options.get(i).getId());
        }
    }

    private void startTimer() {
        // Counts down from the time left, ticking every 100 ms.
        timer = new CountDownTimer(timeLeftInMillis, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                timeLeftInMillis = millisUntilFinished;
                // Example: 30000 ms left gives 30000 * 100 / 60000 = 50.
                progressBarTimer.setProgress((int) (timeLeftInMillis * 100 / GAME_DURATION_MILLIS));
                // Example: at 59950 ms, seconds = 59 and minutes = 0, shown as "0:59"; at exactly
                // 60000 ms it shows "1:00".
                int seconds = (int) (millisUntilFinished / 1000) % 60;
                int minutes = (int) (millisUntilFinished / (1000 * 60)) % 60;
                textViewTimer.setText(String.format(Locale.getDefault(), "%d:%02d", minutes, seconds));
            }

            @Override
            public void onFinish() {
                progressBarTimer.setProgress(0);
                textViewTimer.setText("0:00");
                endGame();
            }
        }.start();
    }

    private void checkAnswer(int selectedOptionIndex) {
        // No question is on screen until the words have loaded.
        if (currentCorrectWord == null) return;
        for (Button btn : optionButtons) {
            // All four are disabled at once so a second tap cannot score the same question again;
            // loadNextQuestion enables them.
            btn.setEnabled(false); 
        }

        Button selectedButton = optionButtons[selectedOptionIndex];
        String selectedWordId = (String) selectedButton.getTag();
        String correctWordId = currentCorrectWord.getId();

        // Found by tag so the right answer can be highlighted whichever button was pressed.
        Button correctButton = null;
        for (Button btn : optionButtons) {
            if (btn.getTag().equals(correctWordId)) {
                correctButton = btn;
                break;
            }
        }

        if (selectedWordId.equals(correctWordId)) {
            // Each right answer is worth 10 XP; a wrong one costs nothing.
            score += 10;
            textViewScore.setText("XP: " + score);
            if (correctButton != null) {
                correctButton.setBackgroundColor(ContextCompat.getColor(this, R.color.green_check));
                correctButton.setTextColor(ContextCompat.getColor(this, R.color.white));
            }
        } else {
            selectedButton.setBackgroundColor(ContextCompat.getColor(this, R.color.red_error_light_bg));
            selectedButton.setTextColor(ContextCompat.getColor(this, R.color.red_error));
            if (correctButton != null) {
                correctButton.setBackgroundColor(ContextCompat.getColor(this, R.color.green_check));
                correctButton.setTextColor(ContextCompat.getColor(this, R.color.white));
            }
        }

        // The next question is posted on the main thread after the pause, and it re-enables the
        // buttons.
        new Handler(Looper.getMainLooper()).postDelayed(this::loadNextQuestion, DELAY_NEXT_QUESTION_MS);
    }

    private void endGame() {
        Intent intent = new Intent(this, GameResultsActivity.class);
        // The score travels under FINAL_SCORE, the key GameResultsActivity reads; finish removes
        // the game from the back stack.
        intent.putExtra("FINAL_SCORE", score);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops onFinish from opening the results screen after this screen is gone.
        if (timer != null) {
            timer.cancel();
        }
    }
}
