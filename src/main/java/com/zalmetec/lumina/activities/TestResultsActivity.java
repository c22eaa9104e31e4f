/*
 * Shows the placement level received in the FINAL_LEVEL extra along with a short label. It then
 * either returns to MainActivity directly, or first writes the level as the signed-in user's
 * currentDeckId in Firestore. Both buttons end at navigateToMain, which brings the main screen
 * forward and closes this one.
 */
package com.zalmetec.lumina.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zalmetec.lumina.R;

import java.util.HashMap;
import java.util.Map;

public class TestResultsActivity extends AppCompatActivity {

    private String finalLevel;
    private Map<String, String> levelDescriptions = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_results);

        // The keys are the uppercase forms that TestActivity.endTest sends.
        levelDescriptions.put("PRE-A1", "Beginner (Pre-A1)");
        levelDescriptions.put("A1", "Beginner");
        levelDescriptions.put("A2", "Elementary");
        levelDescriptions.put("B1", "Intermediate");
        levelDescriptions.put("B2", "Upper-Intermediate");
        levelDescriptions.put("C1", "Advanced");
        levelDescriptions.put("C2", "Proficient");

        finalLevel = getIntent().getStringExtra("FINAL_LEVEL");

        TextView textViewResultLevel = findViewById(R.id.textViewResultLevel);
        TextView textViewResultDescription = findViewById(R.id.textViewResultDescription);
        Button buttonSetDeck = findViewById(R.id.buttonSetDeck);
        Button buttonClose = findViewById(R.id.buttonClose);

        textViewResultLevel.setText(finalLevel);
        // An unknown or missing level shows an empty description.
        textViewResultDescription.setText(levelDescriptions.getOrDefault(finalLevel, ""));

        buttonSetDeck.setOnClickListener(v -> setDeckAndReturn());
        buttonClose.setOnClickListener(v -> navigateToMain());
    }

    private void setDeckAndReturn() {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        // Without a signed-in user, the screen just closes and nothing is written.
        if (currentUser == null) {
            finish();
            return;
        }

        // The finalLevel from the test is uppercase (e.g., "A1"), but our deckIds are lowercase
        String deckIdToSet = finalLevel.toLowerCase();

        // The lowercase value has the same form as the Decks document ids TestActivity queries,
        // and it goes into the Users document keyed by the Firebase user id.
        DocumentReference userDocRef = FirebaseFirestore.getInstance().collection("Users").document(currentUser.getUid());

        // Update the 'currentDeckId' field in the user's document
        userDocRef.update("currentDeckId", deckIdToSet)
                .addOnSuccessListener(aVoid -> {
                    // Success and failure both lead to navigateToMain, so the user leaves this
                    // screen either way; a Firestore update also fails when the user document does
                    // not exist.
                    Toast.makeText(this, "Deck set to " + finalLevel, Toast.LENGTH_SHORT).show();
                    navigateToMain(); // Now navigate after success
                })
                .addOnFailureListener(e -> {
                    Toast.makeText(this, "Could not set deck. Please try again in Settings.", Toast.LENGTH_LONG).show();
                    navigateToMain(); // Navigate even if it fails, but user knows
                });
    }

    private void navigateToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP reuses an existing MainActivity in the task and closes the screens above it,
        // and finish removes this screen as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
