/*
 * Stand-in for Cloud Firestore, a server that can't be had here: a small in-memory document store
 * in this process, with only the members the app calls. Documents live under slash-separated
 * paths ("Users/uid/userWords/word"); writes are applied whole or not at all, and every result is
 * handed back as a completed Task of play-services-tasks, whose listeners run on the main thread.
 * The server's content (the Decks and their Words) is loaded from decks.json beside this file.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    /** Document path to its fields. A document's map is never changed once stored: writes replace it. */
    private TreeMap<String, Map<String, Object>> documents = new TreeMap<>();

    private FirebaseFirestore() {
        loadServerContent();
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    /** One change to the store, applied to a working copy of it; throws to refuse the whole commit. */
    interface Write {
        void apply(Map<String, Map<String, Object>> working);
    }

    /** Applies all the writes or, if one fails, none; the task tells which. */
    synchronized Task<Void> commit(List<Write> writes) {
        TreeMap<String, Map<String, Object>> working = new TreeMap<>(documents);
        try {
            for (Write write : writes) {
                write.apply(working);
            }
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
        documents = working;
        return Tasks.forResult(null);
    }

    synchronized Map<String, Object> read(String path) {
        return documents.get(path);
    }

    /** The documents directly inside a collection, ordered by document id. */
    synchronized List<QueryDocumentSnapshot> readCollection(String collectionPath) {
        String prefix = collectionPath + "/";
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        // '0' follows '/', so this range holds every path that starts with the prefix.
        for (Map.Entry<String, Map<String, Object>> entry : documents.subMap(prefix, collectionPath + "0").entrySet()) {
            if (entry.getKey().indexOf('/', prefix.length()) < 0) {
                result.add(new QueryDocumentSnapshot(this, entry.getKey(), entry.getValue()));
            }
        }
        return result;
    }

    private void loadServerContent() {
        try (InputStream in = FirebaseFirestore.class.getResourceAsStream("decks.json")) {
            JSONObject decks = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (Iterator<String> ids = decks.keys(); ids.hasNext(); ) {
                String deckId = ids.next();
                JSONObject deck = decks.getJSONObject(deckId);
                Map<String, Object> fields = new HashMap<>();
                fields.put("title", deck.getString("title"));
                fields.put("description", deck.getString("description"));
                documents.put("Decks/" + deckId, Collections.unmodifiableMap(fields));
                JSONObject words = deck.getJSONObject("words");
                for (Iterator<String> wordIds = words.keys(); wordIds.hasNext(); ) {
                    String wordId = wordIds.next();
                    documents.put("Decks/" + deckId + "/Words/" + wordId,
                            Collections.singletonMap("definition", words.getString(wordId)));
                }
            }
        } catch (IOException | JSONException | NullPointerException e) {
            throw new IllegalStateException("Cannot load the Firestore stand-in's decks.json", e);
        }
    }
}
