/*
 * Home screen that shows either a deck picker or a study dashboard, chosen on each resume by
 * whether the user's Users document holds currentDeckId. Choosing a deck merges that id into the
 * document and runs the check again, which switches to the dashboard. The dashboard shows profile
 * counters and a word of the day from default shared preferences, and it counts due words in three
 * date ranges through parallel Firestore queries. Starting a session updates the streak and queues
 * due word ids plus random unseen deck words. It then saves any new words with lastSessionDate and
 * passes the queue and deck id to LearningActivity.
 */
package com.zalmetec.lumina.ui.home;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.WriteBatch;
import com.zalmetec.lumina.R;
import com.zalmetec.lumina.activities.LearningActivity;
import com.zalmetec.lumina.activities.TestActivity;
import com.zalmetec.lumina.adapters.DeckAdapter;
import com.zalmetec.lumina.data.Deck;
import com.zalmetec.lumina.data.UserWord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class HomeFragment extends Fragment implements DeckAdapter.OnDeckSelectedListener {

    private static final String TAG = "HomeFragment";
    /**
     * Caps only the due words queued for a session; the dashboard's due-today count has no cap.
     */
    private static final int MAX_REVIEWS_PER_DAY = 100;

    private FirebaseFirestore db;
    /**
     * Read once in onViewCreated; when it is null, resume, deck selection and session start all
     * return without doing anything.
     */
    private FirebaseUser currentUser;

    private ConstraintLayout layoutDeckSelection;
    private NestedScrollView layoutDashboard;
    private RecyclerView recyclerViewDecks;
    private DeckAdapter deckAdapter;
    /**
     * The same instance is handed to DeckAdapter, so it is cleared and refilled in place rather
     * than reassigned.
     */
    private List<Deck> deckList;

    private TextView textViewWelcome, textViewUsername, textViewCurrentDeck;
    private TextView textViewStreak, textViewTotalWords, textViewXP;
    private Button buttonStartSession;
    private TextView textViewWotdWord, textViewWotdTranslation;
    private TextView textViewDueTodayCount, textViewDueTomorrowCount, textViewDueThisWeekCount;
    private Button buttonTakeTest;

    /**
     * Set by loadDashboardState. fetchAndAddNewWords and launchLearningActivity read it, so a
     * session needs the dashboard to have loaded first.
     */
    private String currentDeckId;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        db = FirebaseFirestore.getInstance();
        currentUser = FirebaseAuth.getInstance().getCurrentUser();

        initializeUI(view);
        setupRecyclerView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on first display and again after returning from LearningActivity or TestActivity,
        // so the screen and counts refresh after each session.
        if (currentUser != null) {
            checkUserState();
        }
    }

    private void initializeUI(View root) {
        layoutDeckSelection = root.findViewById(R.id.layout_deck_selection);
        recyclerViewDecks = root.findViewById(R.id.recyclerViewDecks);
        layoutDashboard = root.findViewById(R.id.layout_dashboard);

        textViewWelcome = root.findViewById(R.id.textViewWelcome);
        textViewUsername = root.findViewById(R.id.textViewUsername);
        textViewCurrentDeck = root.findViewById(R.id.textViewCurrentDeck);
        textViewStreak = root.findViewById(R.id.textViewStreak);
        textViewTotalWords = root.findViewById(R.id.textViewTotalWords);
        textViewXP = root.findViewById(R.id.textViewXP);
        buttonStartSession = root.findViewById(R.id.buttonStartSession);
        textViewWotdWord = root.findViewById(R.id.textViewWotdWord);
        textViewWotdTranslation = root.findViewById(R.id.textViewWotdTranslation);

        textViewDueTodayCount = root.findViewById(R.id.textViewDueTodayCount);
        textViewDueTomorrowCount = root.findViewById(R.id.textViewDueTomorrowCount);
        textViewDueThisWeekCount = root.findViewById(R.id.textViewDueThisWeekCount);
        buttonTakeTest = root.findViewById(R.id.buttonTakeTest);

        buttonStartSession.setOnClickListener(v -> startSession());
        buttonTakeTest.setOnClickListener(v -> {
            Intent intent = new Intent(requireActivity(), TestActivity.class);
            startActivity(intent);
        });
    }

    /**
     * Runs four queries at once on the user's userWords subcollection and fills the due counts and
     * the start button when all of them succeed.
     */
    private void updateDashboardStats(DocumentSnapshot userDoc) {
        DocumentReference userDocRef = userDoc.getReference();

        Calendar calendar = endOfToday();
        Date endOfToday = calendar.getTime();

        calendar.add(Calendar.DAY_OF_YEAR, 1);
        Date endOfTomorrow = calendar.getTime();

        // The ranges don't overlap because of the strict lower bounds. For example, if now is a
        // Monday morning, today covers up to Monday 23:59:59, tomorrow is Tuesday, and the week
        // range runs from Wednesday through the following Monday at 23:59:59.
        calendar.add(Calendar.DAY_OF_YEAR, 6);
        Date endOfWeek = calendar.getTime();

        // Query for words due today or earlier
        Task<QuerySnapshot> dueTodayTask = userDocRef.collection("userWords")
                .whereLessThanOrEqualTo("nextReviewDate", endOfToday)
                .get();

        // Query for words due tomorrow
        Task<QuerySnapshot> dueTomorrowTask = userDocRef.collection("userWords")
                .whereGreaterThan("nextReviewDate", endOfToday)
                .whereLessThanOrEqualTo("nextReviewDate", endOfTomorrow)
                .get();

        // Query for words due after tomorrow within the next 7 days
        Task<QuerySnapshot> dueThisWeekTask = userDocRef.collection("userWords")
                .whereGreaterThan("nextReviewDate", endOfTomorrow)
                .whereLessThanOrEqualTo("nextReviewDate", endOfWeek)
                .get();

        // Query for words still in the learning phase
        Task<QuerySnapshot> learningWordsTask = userDocRef.collection("userWords")
                .whereEqualTo("status", "Learning")
                .get();

        // whenAllSuccess returns results in argument order, which the casts below rely on. If any
        // query fails, this listener does not run and the views keep their earlier values.
        Tasks.whenAllSuccess(dueTodayTask, dueTomorrowTask, dueThisWeekTask, learningWordsTask).addOnSuccessListener(results -> {
            // The user may have left the screen by the time the counts arrive.
            if (getContext() == null) return;
            QuerySnapshot dueTodaySnapshot = (QuerySnapshot) results.get(0);
            QuerySnapshot dueTomorrowSnapshot = (QuerySnapshot) results.get(1);
            QuerySnapshot dueThisWeekSnapshot = (QuerySnapshot) results.get(2);
            QuerySnapshot learningWordsSnapshot = (QuerySnapshot) results.get(3);

            int dueToday = dueTodaySnapshot.size();
            int dueTomorrow = dueTomorrowSnapshot.size();
            int dueThisWeek = dueThisWeekSnapshot.size();
            int learningWordsCount = learningWordsSnapshot.size();

            textViewDueTodayCount.setText(String.valueOf(dueToday));
            textViewDueTomorrowCount.setText(String.valueOf(dueTomorrow));
            textViewDueThisWeekCount.setText(String.valueOf(dueThisWeek));

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
            int newWordsPerDay = prefs.getInt("new_words_per_day", 20);
            int potentialNewWords = 0;

            // New words are offered at most once a day, because lastSessionDate is written when a
            // session launches; startSession applies the same test.
            boolean sessionToday = isSameDay(userDoc.getTimestamp("lastSessionDate"));
            if (!sessionToday) {
                // The daily target is reduced by the words still in Learning. For example, a
                // target of 20 with 12 learning gives 8, and 25 learning gives max(0, -5) = 0.
                potentialNewWords = Math.max(0, newWordsPerDay - learningWordsCount);
            }

            // The button stays enabled when anything is due or new, and its label shows both
            // numbers.
            buttonStartSession.setEnabled(dueToday > 0 || potentialNewWords > 0);
            if (buttonStartSession.isEnabled()) {
                buttonStartSession.setText(String.format("Start Session (%d Due, %d New)", dueToday, potentialNewWords));
            } else {
                buttonStartSession.setText("All Caught Up!");
            }
        });
    }

    private void setupRecyclerView() {
        deckList = new ArrayList<>();
        deckAdapter = new DeckAdapter(deckList, this);
        recyclerViewDecks.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerViewDecks.setAdapter(deckAdapter);
    }

    /**
     * An existing document with currentDeckId leads to the dashboard. A missing document or field
     * leads to the deck picker. A failed read is only logged, and the views are left as they were.
     */
    private void checkUserState() {
        if (currentUser == null) return;
        db.collection("Users").document(currentUser.getUid())
                .get()
                .addOnCompleteListener(task -> {
                    // The user may have left the screen by the time the document arrives.
                    if (getContext() == null) return;
                    if (task.isSuccessful() && task.getResult() != null) {
                        DocumentSnapshot document = task.getResult();
                        if (document.exists() && document.contains("currentDeckId")) {
                            loadDashboardState(document);
                        } else {
                            loadDeckSelectionState();
                        }
                    } else {
                        Log.e(TAG, "Error getting user document: ", task.getException());
                    }
                });
    }

    private void loadDeckSelectionState() {
        // Hides the host activity's bottom navigation while a deck is being chosen;
        // loadDashboardState shows it again.
        BottomNavigationView navView = requireActivity().findViewById(R.id.nav_view);
        if (navView != null) navView.setVisibility(View.GONE);

        layoutDeckSelection.setVisibility(View.VISIBLE);
        layoutDashboard.setVisibility(View.GONE);
        db.collection("Decks").get().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                // Clearing first means repeated resumes don't duplicate decks. The document id is
                // set on each Deck because onDeckSelected stores it as currentDeckId.
                deckList.clear();
                for (QueryDocumentSnapshot document : task.getResult()) {
                    Deck deck = document.toObject(Deck.class);
                    deck.setId(document.getId());
                    deckList.add(deck);
                }
                deckAdapter.notifyDataSetChanged();
            }
        });
    }

    private void loadDashboardState(DocumentSnapshot userDoc) {
        BottomNavigationView navView = requireActivity().findViewById(R.id.nav_view);
        if (navView != null) navView.setVisibility(View.VISIBLE);

        // Kept in a field for the later session methods, as well as being used for the deck title
        // lookup below.
        this.currentDeckId = userDoc.getString("currentDeckId");
        layoutDashboard.setVisibility(View.VISIBLE);
        layoutDeckSelection.setVisibility(View.GONE);

        textViewWelcome.setText("Welcome back,");
        String name = userDoc.getString("name");
        // A non-empty name gets "!" appended; a null or empty name shows "User".
        textViewUsername.setText((name != null && !name.isEmpty()) ? name + "!" : "User");

        // A missing counter shows 0.
        long streak = userDoc.contains("streak") ? userDoc.getLong("streak") : 0;
        long totalWords = userDoc.contains("totalWordsLearned") ? userDoc.getLong("totalWordsLearned") : 0;
        long xp = userDoc.contains("xp") ? userDoc.getLong("xp") : 0;

        textViewStreak.setText("🔥 " + streak);
        textViewTotalWords.setText("🧠 " + totalWords);
        textViewXP.setText("⭐ " + xp);

        // The deck title comes from a separate read. If the deck document doesn't exist, the text
        // view keeps its previous value.
        db.collection("Decks").document(currentDeckId).get().addOnSuccessListener(doc -> {
            if (doc.exists()) {
                textViewCurrentDeck.setText(doc.getString("title"));
            }
        });

        updateDashboardStats(userDoc);
        loadWordOfTheDay();
    }

    private void loadWordOfTheDay() {
        if (getContext() == null) return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        // Both keys must be present, or placeholder text is shown instead.
        String word = prefs.getString("word_of_the_day_word", null);
        String translation = prefs.getString("word_of_the_day_definition", null);

        if (word != null && translation != null) {
            textViewWotdWord.setText(word);
            textViewWotdTranslation.setText(translation);
        } else {
            textViewWotdWord.setText("No word yet");
            textViewWotdTranslation.setText("Check back later!");
        }
    }

    @Override
    public void onDeckSelected(Deck deck) {
        if (currentUser == null) return;
        Map<String, Object> userData = new HashMap<>();
        userData.put("currentDeckId", deck.getId());

        db.collection("Users").document(currentUser.getUid()).set(userData, SetOptions.merge())
                .addOnSuccessListener(aVoid -> {
                    if (getContext() == null) return; // the user has left the screen
                    Toast.makeText(getContext(), deck.getTitle() + " selected!", Toast.LENGTH_SHORT).show();
                    checkUserState();
                });
    }

    private void startSession() {
        if (currentUser == null) return;

        // The button is disabled so repeated taps cannot start several sessions. It is enabled
        // again here only when the queue is empty or the new words can't be saved, or otherwise
        // by the next dashboard refresh.
        buttonStartSession.setEnabled(false);
        DocumentReference userDocRef = db.collection("Users").document(currentUser.getUid());

        // Reads the user document fresh, so the streak and lastSessionDate reflect any writes
        // since the dashboard loaded.
        userDocRef.get().addOnSuccessListener(userDoc -> {
            // Nothing starts once the user has left the screen.
            if (getContext() == null) return;
            // This snapshot was taken before this session writes lastSessionDate in
            // fetchAndAddNewWords or launchLearningActivity. That order lets a session from the
            // previous day still count as yesterday.
            updateUserStreak(userDocRef, userDoc);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
            int newWordsPerDay = prefs.getInt("new_words_per_day", 20);

            // Due words, up to the end of today as the dashboard counts them, are taken oldest
            // first and capped at MAX_REVIEWS_PER_DAY.
            Task<QuerySnapshot> dueWordsTask = userDocRef.collection("userWords")
                    .whereLessThanOrEqualTo("nextReviewDate", endOfToday().getTime())
                    .orderBy("nextReviewDate")
                    .limit(MAX_REVIEWS_PER_DAY)
                    .get();

            // Every id the user already has, in any status, so that new words are picked only from
            // words the user has never started.
            Task<QuerySnapshot> allUserWordsTask = userDocRef.collection("userWords").get();
            Task<QuerySnapshot> learningWordsTask = userDocRef.collection("userWords").whereEqualTo("status", "Learning").get();

            Tasks.whenAllSuccess(dueWordsTask, allUserWordsTask, learningWordsTask).addOnSuccessListener(results -> {
                ArrayList<String> sessionQueue = new ArrayList<>();
                QuerySnapshot dueWordsSnapshot = (QuerySnapshot) results.get(0);
                for (DocumentSnapshot doc : dueWordsSnapshot.getDocuments()) {
                    sessionQueue.add(doc.getId());
                }

                QuerySnapshot allUserWordsSnapshot = (QuerySnapshot) results.get(1);
                List<String> existingWordIds = allUserWordsSnapshot.getDocuments().stream()
                        .map(DocumentSnapshot::getId)
                        .collect(Collectors.toList());

                QuerySnapshot learningWordsSnapshot = (QuerySnapshot) results.get(2);
                int currentlyLearningCount = learningWordsSnapshot.size();

                int potentialNewWords = Math.max(0, newWordsPerDay - currentlyLearningCount);

                // New words are added only when below the daily target and no session has been
                // recorded today. For example, with a target of 20, 15 learning words and no
                // session today, up to 5 new words are fetched.
                if (potentialNewWords > 0 && !isSameDay(userDoc.getTimestamp("lastSessionDate"))) {
                    fetchAndAddNewWords(sessionQueue, existingWordIds, userDocRef, potentialNewWords);
                } else {
                    launchLearningActivity(sessionQueue);
                }
            });
        });
    }

    /**
     * Streak rules: no earlier session gives 1, a session yesterday adds 1, a session today leaves
     * it unchanged, and anything older resets it to 1. lastSessionDate is written as the session
     * launches, with the new words if there are any.
     */
    private void updateUserStreak(DocumentReference userDocRef, DocumentSnapshot userDoc) {
        // For example, a streak of 4 with a session yesterday becomes 5, a session today keeps 4,
        // and a session three days ago gives 1.
        long currentStreak = userDoc.contains("streak") ? userDoc.getLong("streak") : 0;
        Timestamp lastSessionTimestamp = userDoc.getTimestamp("lastSessionDate");

        if (lastSessionTimestamp == null) {
            currentStreak = 1;
        } else {
            Calendar lastSessionCal = Calendar.getInstance();
            lastSessionCal.setTime(lastSessionTimestamp.toDate());
            // isYesterday steps back one day with Calendar.add, which rolls the year, so a session
            // on the last day of a year still counts on the first day of the next.
            if (isYesterday(lastSessionCal)) {
                currentStreak++;
            } else if (!isToday(lastSessionCal)) {
                currentStreak = 1;
            }
        }
        // The streak is written even when unchanged, and no result listener is attached.
        userDocRef.update("streak", currentStreak);
    }

    /**
     * Adds up to newWordsLimit random, unseen words from the current deck to the queue, saves them
     * as new UserWord documents, then launches the session.
     */
    private void fetchAndAddNewWords(ArrayList<String> sessionQueue, List<String> existingWordIds, DocumentReference userDocRef, int newWordsLimit) {
        db.collection("Decks").document(currentDeckId).collection("Words").get().addOnSuccessListener(allWordsSnapshot -> {
            if (allWordsSnapshot.isEmpty()) {
                Log.d(TAG, "Public deck is empty, no new words to add.");
                launchLearningActivity(sessionQueue);
                return;
            }
            List<String> allPublicWordIds = new ArrayList<>();
            for (DocumentSnapshot doc : allWordsSnapshot) {
                allPublicWordIds.add(doc.getId());
            }
            // Removes every id already present in userWords, so a word the user has studied is
            // never added as new again.
            allPublicWordIds.removeAll(existingWordIds);
            Collections.shuffle(allPublicWordIds);

            List<String> newWordsForSession = new ArrayList<>();
            // For example, a limit of 8 with 30 unseen words takes the first 8 after the shuffle.
            // With 5 unseen it takes all 5, and with none it launches with only the due words.
            int wordsToTake = Math.min(newWordsLimit, allPublicWordIds.size());
            for (int i = 0; i < wordsToTake; i++) {
                newWordsForSession.add(allPublicWordIds.get(i));
            }

            if (newWordsForSession.isEmpty()) {
                launchLearningActivity(sessionQueue);
                return;
            }

            WriteBatch batch = db.batch();
            Date now = new Date();
            for (String wordId : newWordsForSession) {
                // The userWords document uses the deck word's id, which keeps the two linked and
                // lets removeAll above match them.
                DocumentReference newUserWordRef = userDocRef.collection("userWords").document(wordId);
                // Each new word is due now, so it counts as due today on the next dashboard
                // refresh.
                UserWord newUserWord = new UserWord(now);
                batch.set(newUserWordRef, newUserWord);
                sessionQueue.add(wordId);
            }

            // The batch writes the new words and lastSessionDate together, so a failed commit
            // leaves neither saved and the words stay available as new.
            batch.update(userDocRef, "lastSessionDate", now);
            batch.commit().addOnSuccessListener(aVoid -> {
                // Shuffling mixes the new words in with the due ones; the paths without new words
                // keep the oldest-first order of the due query.
                Collections.shuffle(sessionQueue);
                launchLearningActivity(sessionQueue);
            }).addOnFailureListener(e -> {
                Log.e(TAG, "Failed to save the new words.", e);
                buttonStartSession.setEnabled(true);
            });

        }).addOnFailureListener(e -> {
            Log.e(TAG, "Failed to fetch all words for random selection.", e);
            // If the deck's words can't be read, the session still goes ahead with the due words
            // only.
            launchLearningActivity(sessionQueue);
        });
    }

    private void launchLearningActivity(ArrayList<String> sessionQueue) {
        if (getContext() == null) return;
        // Every session counts for the streak, also one with no new words or nothing to study.
        db.collection("Users").document(currentUser.getUid()).update("lastSessionDate", new Date());

        // With an empty queue, nothing is launched; the button is re-enabled and the dashboard is
        // reloaded instead.
        if (sessionQueue.isEmpty()) {
            Toast.makeText(getContext(), "Nothing to study right now. Great job!", Toast.LENGTH_SHORT).show();
            if (buttonStartSession != null) buttonStartSession.setEnabled(true);
            checkUserState();
            return;
        }
        Intent intent = new Intent(requireActivity(), LearningActivity.class);
        // The queue and the deck id are passed under the keys SESSION_QUEUE and DECK_ID.
        intent.putStringArrayListExtra("SESSION_QUEUE", sessionQueue);
        intent.putExtra("DECK_ID", currentDeckId);
        startActivity(intent);
    }

    /** Today at 23:59:59 local time, the bound of the dashboard's and the session's due words. */
    private static Calendar endOfToday() {
        // Each call returns a new Calendar set to now, so the caller can move it forward, as
        // updateDashboardStats does, without affecting other callers.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        return calendar;
    }

    /**
     * Compares year and day of year in the device's default time zone. A null timestamp means no
     * session yet and returns false, so a first-time user is offered new words.
     */
    private boolean isSameDay(Timestamp timestamp) {
        if (timestamp == null) return false;
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(timestamp.toDate());
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Same comparison as isSameDay, but takes a Calendar and has no null case.
     */
    private boolean isToday(Calendar cal) {
        Calendar today = Calendar.getInstance();
        return cal.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                cal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
    }

    private boolean isYesterday(Calendar cal) {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        return cal.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) &&
                cal.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR);
    }
}
