/*
 * Runs an adaptive placement test. It loads up to 50 words from each of six level decks in
 * Firestore in parallel, then asks four-option questions where the player picks the definition
 * that matches a shown word. Questions come in blocks of five per level. After each block,
 * evaluateLevel either passes it (four or more correct) or fails it, then moves to another level
 * or ends the test. The test starts at b1 and climbs while the player passes; an initial b1
 * failure switches it to stepping down. Shared fields track the level index, the direction, the
 * block counters and the best level so far, which endTest hands to TestResultsActivity in
 * uppercase.
 */
package com.zalmetec.lumina.activities;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.zalmetec.lumina.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestActivity extends AppCompatActivity {

    private static final String TAG = "TestActivity";

    private static final int QUESTIONS_PER_LEVEL = 5;
    /**
     * A block passes with at least 4 of its 5 answers correct.
     */
    private static final int PASS_THRESHOLD = 4;
    /**
     * Used only as the progress bar maximum; the question counter it is compared against keeps
     * rising across levels and is never reset.
     */
    private static final int MAX_TEST_QUESTIONS = 25;
    /**
     * How long the answer colours stay visible before the next question or the block evaluation.
     */
    private static final int NEXT_QUESTION_DELAY_MS = 1200;

    private ProgressBar progressBarTest;
    private TextView textViewQuestionProgress, textViewWord;
    private MaterialButton[] optionButtons = new MaterialButton[4];

    private FirebaseFirestore db;

    /**
     * Maps each level id to its shuffled word documents; loadNextQuestion rotates each list in
     * place.
     */
    private Map<String, List<DocumentSnapshot>> allWordsByDeck = new HashMap<>();
    private DocumentSnapshot currentCorrectWord;
    /**
     * Level ids in ascending order; they double as Decks document ids and as the positions
     * currentLevelIndex points at.
     */
    private List<String> levelOrder = List.of("a1", "a2", "b1", "b2", "c1", "c2");

    // Tracking the test's state
    private int currentLevelIndex = 2;
    /**
     * Best level confirmed so far. It holds a lowercase id after a pass and the literal "A1" or
     * "Pre-A1" after failures, so endTest uppercases it.
     */
    private String finalLevel = "A1";
    /**
     * True while climbing from the starting level; cleared once that level is failed, after which
     * any pass ends the test.
     */
    private boolean testingUp = true;

    /**
     * Counts questions shown and answered correctly in the current five-question block; both reset
     * on each level change.
     */
    private int questionInLevelCount = 0;
    private int correctInLevelCount = 0;
    private int totalQuestionsAsked = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        initializeUI();
        db = FirebaseFirestore.getInstance();

        Toast.makeText(this, "Loading test...", Toast.LENGTH_SHORT).show();
        fetchAllWords();
    }

    private void initializeUI() {
        progressBarTest = findViewById(R.id.progressBarTest);
        textViewQuestionProgress = findViewById(R.id.textViewQuestionProgress);
        textViewWord = findViewById(R.id.textViewWord);

        optionButtons[0] = findViewById(R.id.buttonOption1);
        optionButtons[1] = findViewById(R.id.buttonOption2);
        optionButtons[2] = findViewById(R.id.buttonOption3);
        optionButtons[3] = findViewById(R.id.buttonOption4);

        findViewById(R.id.buttonClose).setOnClickListener(v -> showQuitConfirmation());

        for (int i = 0; i < optionButtons.length; i++) {
            // The loop index is copied because the lambda can only capture effectively final
            // locals.
            int finalI = i;
            optionButtons[i].setOnClickListener(v -> checkAnswer(finalI));
        }
        progressBarTest.setMax(MAX_TEST_QUESTIONS);
    }

    /**
     * Confirming calls finish without opening the results screen, so no level is passed on.
     */
    private void showQuitConfirmation() {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Quit Test?")
                .setMessage("Your placement result will not be saved.")
                .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                .setPositiveButton("Quit", (dialog, which) -> finish())
                .show();
    }

    private void fetchAllWords() {
        List<Task<QuerySnapshot>> tasks = new ArrayList<>();
        for (String level : levelOrder) {
            // Each query reads at most 50 words, and all six queries run at the same time.
            tasks.add(db.collection("Decks").document(level).collection("Words").limit(50).get());
        }

        // whenAllSuccess yields results in task order, so result i belongs to levelOrder.get(i);
        // if any query fails, the failure listener runs instead.
        Tasks.whenAllSuccess(tasks).addOnSuccessListener(results -> {
            boolean canStart = true;
            for (int i = 0; i < results.size(); i++) {
                String level = levelOrder.get(i);
                QuerySnapshot qs = (QuerySnapshot) results.get(i);
                List<DocumentSnapshot> words = qs.getDocuments();
                // A question needs one correct word plus three distractors. Every deck is still
                // checked and stored, so each short deck gets its own log line.
                if (words.size() < 4) {
                    Log.e(TAG, "Deck " + level + " has fewer than 4 words. Test cannot run reliably.");
                    canStart = false;
                }
                // Shuffling once here fixes the order in which loadNextQuestion later rotates
                // through the words.
                Collections.shuffle(words);
                allWordsByDeck.put(level, words);
            }

            if (!canStart) {
                Toast.makeText(this, "Some decks have too few words to run the test.", Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            startTest();
        }).addOnFailureListener(e -> {
            Toast.makeText(this, "Failed to load words for the test.", Toast.LENGTH_SHORT).show();
            finish();
        });
    }

    private void startTest() {
        loadNextQuestion();
    }

    private void loadNextQuestion() {
        // Undoes the disabled state, colours and zero stroke width that checkAnswer left on the
        // previous question.
        for (MaterialButton btn : optionButtons) {
            btn.setEnabled(true);
            // Reset styles
            btn.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
            btn.setTextColor(ContextCompat.getColor(this, R.color.text_secondary_dark));

            ColorStateList borderColor = ContextCompat.getColorStateList(this, R.color.text_secondary_dark);
            btn.setStrokeColor(borderColor);
            btn.setStrokeWidth(3);
        }

        String currentLevel = levelOrder.get(currentLevelIndex);
        List<DocumentSnapshot> wordPool = allWordsByDeck.get(currentLevel);

        // The pool keeps its size across questions because the used word is appended back, so this
        // mainly catches a level with no stored list.
        if (wordPool == null || wordPool.size() < 4) {
            Log.e(TAG, "Word pool for " + currentLevel + " is insufficient.");
            endTest();
            return;
        }

        // Always take the first item from the pre-shuffled list.
        currentCorrectWord = wordPool.remove(0);
        // Document ids are shown as the word, with underscores turned into slashes.
        textViewWord.setText(currentCorrectWord.getId().replace("_", "/"));

        List<DocumentSnapshot> options = new ArrayList<>();
        options.add(currentCorrectWord);

        // Take the next 3 items from the front of the list for wrong options
        for (int i = 0; i < 3; i++) {
            // After the removal these are the old items 1 to 3, so none of them is the correct
            // word. With 50 words w0..w49, w0 is asked with w1 to w3 as distractors and then moves
            // to the end, so the next question asks w1.
            options.add(wordPool.get(i));
        }
        // Add the correct answer back to the end of the list so it can be reused in other questions
        wordPool.add(currentCorrectWord);

        Collections.shuffle(options); // Shuffle the 4 options on the screen

        for (int i = 0; i < optionButtons.length; i++) {
            optionButtons[i].setVisibility(View.VISIBLE);
            // Read the "definition" field.
            optionButtons[i].setText(options.get(i).getString("definition"));
            // The tag carries the word id so checkAnswer can match the pressed button against the
            // correct word.
            optionButtons[i].setTag(options.get(i).getId());
        }

        // totalQuestionsAsked spans the whole test and drives the progress bar, while
        // questionInLevelCount decides when checkAnswer hands over to evaluateLevel.
        totalQuestionsAsked++;
        questionInLevelCount++;
        progressBarTest.setProgress(totalQuestionsAsked);
        textViewQuestionProgress.setText(String.format("Question %d", totalQuestionsAsked));
    }

    private void checkAnswer(int selectedOptionIndex) {
        // No question is on screen until the words have loaded.
        if (currentCorrectWord == null) return;
        // Disabling every option until the next question loads stops a second tap from being
        // scored for the same question.
        for (MaterialButton btn : optionButtons) {
            btn.setEnabled(false);
        }

        MaterialButton selectedButton = optionButtons[selectedOptionIndex];
        // Answers are compared by document id, not by the definition text shown.
        String selectedWordId = (String) selectedButton.getTag();
        String correctWordId = currentCorrectWord.getId();

        // Find the button that has the correct answer assigned to it
        MaterialButton correctButton = null;
        for (MaterialButton btn : optionButtons) {
            // Check if the button's tag (its word ID) matches the correct word's ID
            if (btn.getTag().equals(correctWordId)) {
                correctButton = btn;
                break;
            }
        }

        // Set stroke width to 0 to hide the border.
        selectedButton.setStrokeWidth(0);
        if (correctButton != null) {
            correctButton.setStrokeWidth(0);
        }

        if (selectedWordId.equals(correctWordId)) {
            // Only a correct pick advances this counter; questionInLevelCount already rose when
            // the question was shown.
            correctInLevelCount++;
            // It's a correct answer! Turn the CORRECT button green with white text.
            if (correctButton != null) {
                correctButton.setBackgroundColor(ContextCompat.getColor(this, R.color.green_check));
                correctButton.setTextColor(ContextCompat.getColor(this, R.color.white));
            }
        } else {
            // It's a wrong answer!
            // 1. Turn the SELECTED button red with red text.
            selectedButton.setBackgroundColor(ContextCompat.getColor(this, R.color.red_error_light_bg));
            selectedButton.setTextColor(ContextCompat.getColor(this, R.color.red_error));

            // 2. Also show the user which one was correct by making it green.
            if (correctButton != null) {
                correctButton.setBackgroundColor(ContextCompat.getColor(this, R.color.green_check));
                correctButton.setTextColor(ContextCompat.getColor(this, R.color.white));
            }
        }

        // Once the delay ends, the fifth answer of a block leads to evaluation; otherwise the next
        // question is shown. Nothing follows once the player has quit.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (isFinishing()) return;
            if (questionInLevelCount >= QUESTIONS_PER_LEVEL) {
                evaluateLevel();
            } else {
                loadNextQuestion();
            }
        }, NEXT_QUESTION_DELAY_MS);
    }

    /**
     * Scores the finished five-question block and either loads the first question of another level
     * or ends the test. For example, passing b1 with 4/5 moves up to b2, and then failing b2 with
     * 3/5 ends with B1.
     */
    private void evaluateLevel() {
        String currentLevel = levelOrder.get(currentLevelIndex);
        boolean passed = correctInLevelCount >= PASS_THRESHOLD;

        if (passed) {
            Log.d(TAG, "PASSED level: " + currentLevel);
            // Passed ids are lowercase, such as b1; endTest turns them into B1.
            finalLevel = currentLevel;

            if (testingUp) {
                // Passing c2, the last level, ends the climb with c2 as the result.
                if (currentLevelIndex < levelOrder.size() - 1) {
                    currentLevelIndex++;
                    resetLevelCounters();
                    loadNextQuestion();
                } else {
                    endTest();
                }
            } else {
                // While stepping down, the first level passed ends the test and becomes the
                // result.
                endTest();
            }
        } else {
            Log.d(TAG, "FAILED level: " + currentLevel);
            if (testingUp) {
                // Only a failure of the starting level b1 turns the test downward; failing any
                // higher level ends it with the last level passed.
                if (currentLevelIndex == 2) {
                    testingUp = false;
                    currentLevelIndex--;
                    // After the a2 block, a pass replaces this with "a2" and a failure replaces it
                    // with "Pre-A1".
                    finalLevel = "A1";
                    resetLevelCounters();
                    loadNextQuestion();
                } else {
                    endTest();
                }
            } else {
                // Failing a2 drops to a1 with Pre-A1 as the fallback; failing a1 at index 0 ends
                // the test with PRE-A1.
                if (currentLevelIndex > 0) {
                    currentLevelIndex--;
                    finalLevel = "Pre-A1";
                    resetLevelCounters();
                    loadNextQuestion();
                } else {
                    endTest();
                }
            }
        }
    }

    private void resetLevelCounters() {
        questionInLevelCount = 0;
        correctInLevelCount = 0;
    }

    private void endTest() {
        Intent intent = new Intent(this, TestResultsActivity.class);
        // Uppercasing makes both lowercase ids and "Pre-A1" match TestResultsActivity's keys; for
        // example, "Pre-A1" becomes "PRE-A1".
        intent.putExtra("FINAL_LEVEL", finalLevel.toUpperCase());
        startActivity(intent);
        // Finishing here means going back from the results screen does not return to the test.
        finish();
    }
}
