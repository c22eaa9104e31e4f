/*
 * Shows a list of Deck objects as rows inflated from item_deck, each with the deck's title and
 * description and a choose button that passes that deck to the listener given at construction. The
 * adapter keeps the caller's list reference instead of a copy, so the caller can change that list
 * in place and call a notify method to redraw.
 */
package com.zalmetec.lumina.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalmetec.lumina.R;
import com.zalmetec.lumina.data.Deck;

import java.util.List;

public class DeckAdapter extends RecyclerView.Adapter<DeckAdapter.DeckViewHolder> {

    private List<Deck> deckList;
    /**
     * Receives every choose-button tap. It is not checked for null, so callers must supply one.
     */
    private OnDeckSelectedListener listener;

    // Interface to handle clicks on the deck items
    public interface OnDeckSelectedListener {
        void onDeckSelected(Deck deck);
    }

    public DeckAdapter(List<Deck> deckList, OnDeckSelectedListener listener) {
        this.deckList = deckList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public DeckViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the row's layout params resolve.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_deck, parent, false);
        return new DeckViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DeckViewHolder holder, int position) {
        Deck deck = deckList.get(position);
        holder.bind(deck, listener);
    }

    @Override
    public int getItemCount() {
        return deckList.size();
    }

    static class DeckViewHolder extends RecyclerView.ViewHolder {
        TextView textViewDeckTitle;
        TextView textViewDeckDescription;
        Button buttonChooseDeck;

        public DeckViewHolder(@NonNull View itemView) {
            super(itemView);
            textViewDeckTitle = itemView.findViewById(R.id.textViewDeckTitle);
            textViewDeckDescription = itemView.findViewById(R.id.textViewDeckDescription);
            buttonChooseDeck = itemView.findViewById(R.id.buttonChooseDeck);
        }

        /**
         * Holders are recycled, so each bind replaces the click listener; a reused row then
         * reports its current deck, not the one it showed before.
         */
        public void bind(Deck deck, OnDeckSelectedListener listener) {
            textViewDeckTitle.setText(deck.getTitle());
            textViewDeckDescription.setText(deck.getDescription());

            buttonChooseDeck.setOnClickListener(v -> listener.onDeckSelected(deck));
        }
    }
}
