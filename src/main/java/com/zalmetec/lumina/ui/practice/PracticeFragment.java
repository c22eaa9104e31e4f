/*
 * Inflates the practice tab's layout and opens GameActivity when its start button is pressed. The
 * fragment keeps no state of its own.
 */
package com.zalmetec.lumina.ui.practice;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zalmetec.lumina.R;
import com.zalmetec.lumina.activities.GameActivity;

/**
 * The practice tab, which starts the one-minute game.
 */
public class PracticeFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_practice, container, false);
        // requireActivity is called inside the listener, at click time, so the intent uses
        // whichever activity hosts the fragment then, and it throws if the fragment is detached.
        root.findViewById(R.id.buttonStartGame).setOnClickListener(v ->
                startActivity(new Intent(requireActivity(), GameActivity.class)));
        return root;
    }
}
