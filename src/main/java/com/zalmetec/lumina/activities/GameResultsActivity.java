/*
 * Shows the XP earned in a game round, passed in by GameActivity under FINAL_SCORE, and adds it to
 * the user's xp field in Firestore with an atomic increment. Two buttons lead to a new round or to
 * MainActivity, each finishing this screen.
 */
package com.zalmetec.lumina.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zalmetec.lumina.R;

public class GameResultsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_results);

        TextView textViewFinalScore = findViewById(R.id.textViewFinalScore);
        Button buttonPlayAgain = findViewById(R.id.buttonPlayAgain);
        Button buttonGoHome = findViewById(R.id.buttonGoHome);

        // Get the score from the intent
        int finalScore = getIntent().getIntExtra("FINAL_SCORE", 0);
        // A missing extra reads as 0, which is shown as "0 XP" and skipped by the write below.
        textViewFinalScore.setText(finalScore + " XP");

        // Add score to user's total XP, once: a screen recreated after rotation brings a saved state
        if (finalScore > 0 && savedInstanceState == null) {
            // Relies on a signed-in user, which GameActivity requires before a round can start.
            String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
            // FieldValue.increment adds on the server, so concurrent additions to xp are not lost.
            FirebaseFirestore.getInstance().collection("Users").document(userId)
                    .update("xp", FieldValue.increment(finalScore));
        }

        buttonPlayAgain.setOnClickListener(v -> {
            startActivity(new Intent(this, GameActivity.class));
            // Finishing keeps results screens from piling up on the back stack between rounds.
            finish();
        });

        buttonGoHome.setOnClickListener(v -> {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        });
    }
}
