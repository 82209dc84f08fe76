/*
 * Shows one category of sound buttons: onCreateView inflates the shared fragment_template, then
 * initSounds fetches the sounds for FRAGMENT_NO 7 from MainActivity and builds the buttons with
 * the inherited addButtonsFlat.
 */
package com.teltavel.barackobamasoundboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class FragmentNumbers extends FragmentTemplate {

    public static final int FRAGMENT_NO = 7;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        log("onCreate View");
        rootView = inflater.inflate(R.layout.fragment_template, container, false);

        initUI();
        initSounds();

        return rootView;
    }

    /**
     * soundKeys copies the map's keys in the map's own order, the same order addButtonsFlat uses.
     */
    public void initSounds() {
        sounds = ((MainActivity) getActivity()).getSoundsForFragment(FRAGMENT_NO);
        soundKeys = new ArrayList<Integer>(sounds.keySet());
        addButtonsFlat(content, sounds);
    }

}
