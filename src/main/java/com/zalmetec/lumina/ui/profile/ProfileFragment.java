/*
 * Profile settings screen that edits two notification preferences in the default
 * SharedPreferences, plus the user's name and current deck in the Firestore "Users" document, and
 * offers logout. onViewCreated gets Firestore and the signed-in user, binds the views, fills them
 * from stored values, and only then attaches listeners. Changing the deck runs as a chain of
 * callbacks: pick a deck, confirm, batch-delete the "userWords" progress and reset the counters,
 * seed up to INITIAL_NEW_WORD_COUNT random words from the new deck, then restart MainActivity.
 * Changes to notifications or frequency rewrite the preferences and reschedule one uniquely named
 * periodic worker.
 */
package com.zalmetec.lumina.ui.profile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.WriteBatch;
import com.zalmetec.lumina.R;
import com.zalmetec.lumina.activities.LoginActivity;
import com.zalmetec.lumina.activities.MainActivity;
import com.zalmetec.lumina.data.Deck;
import com.zalmetec.lumina.data.UserWord;
import com.zalmetec.lumina.utils.WordOfTheDayWorker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ProfileFragment extends Fragment {

    private static final String TAG = "ProfileFragment";
    /**
     * Upper bound on words seeded after a deck change: a deck with 12 words gets all 12, and a
     * deck with 50 gets a random 20.
     */
    private static final int INITIAL_NEW_WORD_COUNT = 20;

    // Vistas de la UI
    private SwitchMaterial switchNotifications;
    private ConstraintLayout layoutFrequency;
    private TextView textViewFrequencyValue;
    private ConstraintLayout layoutChangeName;
    private TextView textViewNameValue;
    private ConstraintLayout layoutChangeDeck;
    private TextView textViewDeckValue;
    private Button buttonLogout;

    // Herramientas y datos
    private SharedPreferences prefs;
    private FirebaseFirestore db;
    private FirebaseUser currentUser;
    /**
     * Read from the user document in loadSettings and used only to skip reselecting the same deck.
     * It stays null until that read succeeds, and the deck-change path does not update it because
     * it ends by restarting MainActivity.
     */
    private String currentDeckId;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    /**
     * setupListeners runs after loadSettings, so the setChecked call during loading does not reach
     * the checked-change listener and does not reschedule the worker. currentUser is read once
     * here; if it is null, every Firestore path below is skipped.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        db = FirebaseFirestore.getInstance();
        currentUser = FirebaseAuth.getInstance().getCurrentUser();

        initializeUI(view);
        loadSettings();
        setupListeners();
    }

    private void initializeUI(View root) {
        switchNotifications = root.findViewById(R.id.switchNotifications);
        layoutFrequency = root.findViewById(R.id.layoutFrequency);
        textViewFrequencyValue = root.findViewById(R.id.textViewFrequencyValue);
        layoutChangeName = root.findViewById(R.id.layoutChangeName);
        textViewNameValue = root.findViewById(R.id.textViewNameValue);
        layoutChangeDeck = root.findViewById(R.id.layoutChangeDeck);
        textViewDeckValue = root.findViewById(R.id.textViewDeckValue);
        buttonLogout = root.findViewById(R.id.buttonLogout);
        // All preference reads and writes here use this default preferences file, with the keys
        // "notifications_enabled" and "notification_frequency_hours".
        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
    }

    private void setupListeners() {
        buttonLogout.setOnClickListener(v -> showLogoutConfirmation());
        layoutChangeName.setOnClickListener(v -> showChangeNameDialog());
        layoutChangeDeck.setOnClickListener(v -> showDeckSelectionDialog());

        // The flag is saved before scheduleWorker, because scheduleWorker reads the preference
        // rather than isChecked.
        switchNotifications.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.edit().putBoolean("notifications_enabled", isChecked).apply();
            scheduleWorker();
            updateFrequencyUI(isChecked);
        });

        // Setting a click listener makes the layout clickable again, overriding the earlier
        // updateFrequencyUI call, so this isChecked test is what keeps the dialog shut while
        // notifications are off.
        layoutFrequency.setOnClickListener(v -> {
            if (switchNotifications.isChecked()) {
                showFrequencyDialog();
            }
        });
    }

    private void showLogoutConfirmation() {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("Log Out")
                .setMessage("Are you sure you want to log out?")
                .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                .setPositiveButton("Log Out", (dialog, which) -> logoutUser())
                .show();
    }

    /**
     * Missing preferences default to notifications on and a 24-hour frequency. The deck title
     * needs a second read that can only start once the user document has supplied the deck id, so
     * the two reads are nested. A missing or empty name shows "Not Set", which
     * showChangeNameDialog treats as a placeholder.
     */
    private void loadSettings() {
        boolean notificationsEnabled = prefs.getBoolean("notifications_enabled", true);
        switchNotifications.setChecked(notificationsEnabled);
        updateFrequencyUI(notificationsEnabled);
        updateFrequencyText();

        if (currentUser != null) {
            db.collection("Users").document(currentUser.getUid()).get()
                    .addOnSuccessListener(userDoc -> {
                        if (userDoc.exists()) {
                            String name = userDoc.getString("name");
                            currentDeckId = userDoc.getString("currentDeckId");
                            textViewNameValue.setText(name != null && !name.isEmpty() ? name : "Not Set");

                            if (currentDeckId != null) {
                                db.collection("Decks").document(currentDeckId).get()
                                        .addOnSuccessListener(deckDoc -> {
                                            if (deckDoc.exists()) {
                                                textViewDeckValue.setText(deckDoc.getString("title"));
                                            }
                                        });
                            }
                        }
                    });
        }
    }

    /**
     * Every deck is fetched on each open. The two lists are filled in the same order, so the index
     * the dialog reports selects the matching Deck.
     */
    private void showDeckSelectionDialog() {
        db.collection("Decks").get().addOnSuccessListener(queryDocumentSnapshots -> {
            // The user may have left the screen by the time the decks arrive.
            if (getContext() == null) return;
            final List<Deck> decks = new ArrayList<>();
            final List<String> deckTitles = new ArrayList<>();
            for (QueryDocumentSnapshot doc : queryDocumentSnapshots) {
                Deck deck = doc.toObject(Deck.class);
                // The document id is not among the fields that toObject maps, so it is copied in
                // by hand; the comparison and the seeding steps depend on it.
                deck.setId(doc.getId());
                decks.add(deck);
                deckTitles.add(deck.getTitle());
            }

            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle("Select New Deck")
                    .setItems(deckTitles.toArray(new CharSequence[0]), (dialog, which) -> {
                        Deck selectedDeck = decks.get(which);
                        // Choosing the deck already in use does nothing. If currentDeckId never
                        // loaded, any choice leads to the reset confirmation.
                        if (!selectedDeck.getId().equals(currentDeckId)) {
                            confirmDeckChange(selectedDeck);
                        }
                    })
                    .show();
        });
    }

    private void confirmDeckChange(Deck newDeck) {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("Reset Progress?")
                .setMessage("Changing decks will delete all your current learning progress. Are you sure you want to continue?")
                .setNegativeButton("Cancel", (d, w) -> d.dismiss())
                .setPositiveButton("Reset and Change", (d, w) -> changeDeckAndResetProgress(newDeck))
                .show();
    }

    /**
     * Firestore batches can only write documents they can name, so the progress documents are read
     * first. Deleting them and resetting the user fields then go in one atomic batch, which either
     * applies in full or not at all. New words are seeded only after that commit succeeds, so a
     * failure there leaves the new deck set with an empty "userWords" collection.
     */
    private void changeDeckAndResetProgress(Deck newDeck) {
        if (currentUser == null) return;
        Toast.makeText(getContext(), "Resetting progress...", Toast.LENGTH_SHORT).show();
        final DocumentReference userDocRef = db.collection("Users").document(currentUser.getUid());
        final CollectionReference userWordsRef = userDocRef.collection("userWords");

        // Borrado por lotes del progreso y reinicio de los datos del usuario
        userWordsRef.get().addOnSuccessListener(querySnapshot -> {
            WriteBatch batch = db.batch();
            for (DocumentSnapshot doc : querySnapshot.getDocuments()) {
                batch.delete(doc.getReference());
            }
            batch.update(userDocRef, "currentDeckId", newDeck.getId());
            batch.update(userDocRef, "totalWordsLearned", 0);
            batch.update(userDocRef, "streak", 0);
            batch.update(userDocRef, "xp", 0);
            // Sets the field to null instead of removing it from the document.
            batch.update(userDocRef, "lastSessionDate", null);

            batch.commit().addOnSuccessListener(aVoid -> {
                Log.d(TAG, "Progress reset. Now assigning initial words.");
                assignInitialWords(newDeck.getId(), userDocRef);
            }).addOnFailureListener(e -> handleFailure("Error resetting progress."));
        }).addOnFailureListener(e -> handleFailure("Error fetching words to delete."));
    }

    /**
     * The deck's word ids are shuffled and the first min(20, size) are taken, which gives a random
     * sample with no repeats. An empty deck keeps the deck change already committed and goes
     * straight to MainActivity without seeding any words.
     */
    private void assignInitialWords(String newDeckId, DocumentReference userDocRef) {
        db.collection("Decks").document(newDeckId).collection("Words").get()
                .addOnSuccessListener(allWordsSnapshot -> {
                    if (allWordsSnapshot.isEmpty()) {
                        if (getContext() == null) return; // the user has left the screen
                        Toast.makeText(getContext(), "Deck changed, but the new deck is empty.", Toast.LENGTH_LONG).show();
                        navigateToMain();
                        return;
                    }
                    List<String> allPublicWordIds = new ArrayList<>();
                    for (DocumentSnapshot doc : allWordsSnapshot) {
                        allPublicWordIds.add(doc.getId());
                    }
                    Collections.shuffle(allPublicWordIds);
                    List<String> newWordsForSession = new ArrayList<>();
                    int wordsToTake = Math.min(INITIAL_NEW_WORD_COUNT, allPublicWordIds.size());
                    for (int i = 0; i < wordsToTake; i++) {
                        newWordsForSession.add(allPublicWordIds.get(i));
                    }
                    WriteBatch batch = db.batch();
                    // One timestamp is shared by every seeded word, so they all carry the same
                    // creation time.
                    Date now = new Date();
                    for (String wordId : newWordsForSession) {
                        // Each progress document reuses the deck word's id as its own id, which
                        // ties it to that word; set overwrites any document already stored under
                        // that id.
                        DocumentReference newUserWordRef = userDocRef.collection("userWords").document(wordId);
                        UserWord newUserWord = new UserWord(now);
                        batch.set(newUserWordRef, newUserWord);
                    }
                    batch.commit().addOnSuccessListener(aVoid -> {
                        // The getContext check comes before navigateToMain, whose requireActivity
                        // call would throw if the fragment had already been detached.
                        if (getContext() == null) return; // the user has left the screen
                        Toast.makeText(getContext(), "Deck changed successfully!", Toast.LENGTH_LONG).show();
                        navigateToMain();
                    }).addOnFailureListener(e -> handleFailure("Error assigning new words."));
                }).addOnFailureListener(e -> handleFailure("Error fetching new deck's words."));
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP together with finish() drops this screen, so the stale currentDeckId
     * and labels are not shown again after a deck change.
     */
    private void navigateToMain() {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        requireActivity().finish();
    }

    /**
     * The message is always logged, even when no Toast can be shown.
     */
    private void handleFailure(String message) {
        // The user may have left the screen by then.
        if (getContext() != null) Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        Log.e(TAG, message);
    }

    private void showChangeNameDialog() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        builder.setTitle("Change Your Name");

        final EditText input = new EditText(getContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        input.setHint("Enter your name");

        // Prefills the field from the label, not from Firestore, so the text shown is the last
        // value loaded or saved.
        String currentName = textViewNameValue.getText().toString();
        if (!currentName.equals("Not Set")) {
            input.setText(currentName);
        }

        // 1. Crear un FrameLayout para añadir margen
        FrameLayout container = new FrameLayout(requireContext());

        // 2. Definir los parámetros de layout para añadir márgenes
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT

        );
        // Calcular 20dp en píxeles (dp = 1/160 de pulgada)
        // Esto asegura que el margen se vea igual en todas las pantallas
        int marginInPixels = (int) (20 * getResources().getDisplayMetrics().density);
        // For example, a density of 3.0 gives 60 px, and the cast truncates any fractional pixel.
        params.leftMargin = marginInPixels;
        params.rightMargin = marginInPixels;

        // 3. Aplicar los márgenes al campo de texto
        input.setLayoutParams(params);

        // 4. Añadir el campo de texto al contenedor (el FrameLayout)
        container.addView(input);

        // 5. Establecer el contenedor con el margen como la vista del diálogo
        builder.setView(container);

        // The name is trimmed before the check, so a name of only spaces counts as empty. The
        // dialog closes in both cases, and an empty entry is simply dropped.
        builder.setPositiveButton("Save", (dialog, which) -> {
            String newName = input.getText().toString().trim();
            if (!newName.isEmpty()) {
                updateNameToFirestore(newName);
            } else {
                Toast.makeText(getContext(), "Name cannot be empty.", Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
        builder.show();
    }


    /**
     * Only the "name" field is written. The label changes only after the write succeeds, so on
     * failure it keeps the old value.
     */
    private void updateNameToFirestore(String newName) {
        if (currentUser == null) return;
        DocumentReference userDocRef = db.collection("Users").document(currentUser.getUid());
        userDocRef.update("name", newName)
                .addOnSuccessListener(aVoid -> {
                    if (getContext() == null) return; // the user has left the screen
                    Toast.makeText(getContext(), "Name updated successfully!", Toast.LENGTH_SHORT).show();
                    textViewNameValue.setText(newName); // Actualiza la UI inmediatamente
                })
                .addOnFailureListener(e -> {
                    if (getContext() == null) return;
                    Toast.makeText(getContext(), "Failed to update name.", Toast.LENGTH_SHORT).show();
                });
    }

    /**
     * The row is dimmed to half opacity and made unclickable while notifications are off; the
     * listener in setupListeners also checks the switch.
     */
    private void updateFrequencyUI(boolean isEnabled) {
        layoutFrequency.setAlpha(isEnabled ? 1.0f : 0.5f);
        layoutFrequency.setClickable(isEnabled);
    }

    /**
     * Any stored value of 24 or more shows "Daily", while 6, for example, shows "Every 6 hours".
     */
    private void updateFrequencyText() {
        int frequencyHours = prefs.getInt("notification_frequency_hours", 24);
        if (frequencyHours >= 24) {
            textViewFrequencyValue.setText("Daily");
        } else {
            textViewFrequencyValue.setText(String.format("Every %d hours", frequencyHours));
        }
    }

    /**
     * items and values are parallel arrays. A stored frequency that is not in the table, such as
     * 8, falls back to checkedItem 3, which marks "Daily" as selected.
     */
    private void showFrequencyDialog() {
        final String[] items = {"Every 2 hours", "Every 6 hours", "Every 12 hours", "Daily"};
        final int[] values = {2, 6, 12, 24};
        int currentFrequency = prefs.getInt("notification_frequency_hours", 24);
        int checkedItem = 3;
        for (int i = 0; i < values.length; i++) {
            if (values[i] == currentFrequency) {
                checkedItem = i;
                break;
            }
        }

        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("Notification Frequency")
                .setSingleChoiceItems(items, checkedItem, (dialog, which) -> {
                    // The hour count is saved before updateFrequencyText and scheduleWorker, since
                    // both read it back from the preferences.
                    prefs.edit().putInt("notification_frequency_hours", values[which]).apply();
                    updateFrequencyText();
                    scheduleWorker();
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * REPLACE swaps any existing work under this name for a request with the current interval, so
     * only one periodic job is kept. Turning notifications off cancels that same named work, which
     * logoutUser also cancels. Every selectable interval is well above WorkManager's 15-minute
     * minimum for periodic work.
     */
    private void scheduleWorker() {
        WorkManager workManager = WorkManager.getInstance(requireContext());
        if (prefs.getBoolean("notifications_enabled", true)) {
            int frequencyHours = prefs.getInt("notification_frequency_hours", 24);
            PeriodicWorkRequest dailyWorkRequest =
                    new PeriodicWorkRequest.Builder(WordOfTheDayWorker.class, frequencyHours, TimeUnit.HOURS)
                            .build();
            workManager.enqueueUniquePeriodicWork(
                    "WordOfTheDayWork",
                    ExistingPeriodicWorkPolicy.REPLACE,
                    dailyWorkRequest);
        } else {
            workManager.cancelUniqueWork("WordOfTheDayWork");
        }
    }

    /**
     * Signs out and cancels the periodic work so it stops running once no user is signed in.
     * FLAG_ACTIVITY_CLEAR_TASK empties the back stack, so pressing Back from the login screen
     * cannot return to signed-in screens.
     */
    private void logoutUser() {
        FirebaseAuth.getInstance().signOut();
        WorkManager.getInstance(requireContext()).cancelUniqueWork("WordOfTheDayWork");
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        requireActivity().finish();
    }
}
