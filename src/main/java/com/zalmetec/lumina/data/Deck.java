package com.zalmetec.lumina.data;

/**
 * A public deck of words, read from the Decks collection. The id is the document id, which is not
 * a stored field, so the reader sets it after toObject.
 */
public class Deck {
    private String id;
    private String title;
    private String description;

    // Firestore requires a public no-argument constructor.
    public Deck() {}

    public String getId() { return id; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }

    public void setId(String id) {
        this.id = id;
    }
}
