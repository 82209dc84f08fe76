/*
 * Sets up nine pages as action-bar tabs over one content area, reads the sound table from
 * resources, keeps favourites in shared preferences and tracks the remove-ads purchase. Pages call
 * back into it to play clips and change favourites, and adding a favourite refreshes the
 * favourites page directly. Billing answers arrive through listeners that update adsBillingState
 * and, once that page has a view, ask it to refresh.
 */
package com.teltavel.barackobamasoundboard;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.Toast;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import store.billing.BillingClient;

/**
 * Hosts one action-bar tab per page, the sound table, the favourites and the remove-ads billing.
 */
public class MainActivity extends Activity {

    public enum BillingState { INIT, READY, PURCHASED, ERROR }

    private static final String REMOVE_ADS_ITEM = "remove_ads";
    private static final String FAVOURITES = "favourites";

    /**
     * Package-visible so tests can replace it before onCreate calls connect.
     */
    BillingClient billing = new BillingClient();
    private BillingState adsBillingState = BillingState.INIT;
    /**
     * Held as a field so favourite and billing changes refresh the same instance that sits in the
     * tabs.
     */
    private final FragmentFavs favs = new FragmentFavs();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Array position is the tab index and is paired with titles by index, so the tabs array
        // needs at least this many entries.
        Fragment[] pages = {new FragmentIntro(), new FragmentNames(), new FragmentReplies(), new FragmentNumbers(),
                new FragmentMexico(), new FragmentPlaces(), new FragmentOther(), new FragmentRequest(), favs};
        String[] titles = getResources().getStringArray(R.array.tabs);

        // Every page is added once and then only shown or hidden, so each keeps its view.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        for (Fragment page : pages) {
            ft.add(android.R.id.content, page);
            // Only the first page starts visible.
            if (page != pages[0]) {
                ft.hide(page);
            }
        }
        ft.commit();

        ActionBar bar = getActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        for (int i = 0; i < pages.length; i++) {
            // A local per pass, so each listener shows and hides its own page.
            Fragment page = pages[i];
            bar.addTab(bar.newTab().setText(titles[i]).setTabListener(new ActionBar.TabListener() {
                public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                    // The action bar supplies this transaction and commits it after the callback.
                    ft.show(page);
                }

                public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
                    ft.hide(page);
                }

                public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
                }
            }));
        }

        // Ownership is asked only after a successful connection; a failed one ends in ERROR.
        billing.connect(connected -> {
            if (!connected) {
                setAdsBillingState(BillingState.ERROR);
                return;
            }
            billing.isOwned(REMOVE_ADS_ITEM, owned -> setAdsBillingState(owned ? BillingState.PURCHASED : BillingState.READY));
        });
    }

    /**
     * The sounds of page fragmentNo, keyed by their row in the sound table; 999 gives every sound.
     */
    public Map<Integer, Sound> getSoundsForFragment(int fragmentNo) {
        Resources res = getResources();
        String[] names = res.getStringArray(R.array.sound_names);
        // The three arrays run in parallel: entry i of each describes the same sound.
        int[] pages = res.getIntArray(R.array.sound_pages);
        TypedArray clips = res.obtainTypedArray(R.array.sound_clips);
        Map<Integer, Sound> sounds = new LinkedHashMap<>();
        for (int i = 0; i < names.length; i++) {
            // 999 matches every page and gives the whole table.
            if (fragmentNo == 999 || pages[i] == fragmentNo) {
                // Keys are table rows, and the LinkedHashMap keeps table order.
                sounds.put(i, new Sound(names[i], clips.getResourceId(i, 0)));
            }
        }
        // A TypedArray has to be recycled once its values are read.
        clips.recycle();
        return sounds;
    }

    public MediaPlayer createMP(Context context, int soundRes) {
        MediaPlayer mp = MediaPlayer.create(context, soundRes);
        // Each player releases itself when playback ends, so callers only start it.
        mp.setOnCompletionListener(MediaPlayer::release);
        return mp;
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(FAVOURITES, MODE_PRIVATE);
    }

    private Set<String> favIds() {
        // Copied, since the set that getStringSet returns must not be changed in place.
        return new HashSet<>(prefs().getStringSet(FAVOURITES, new HashSet<>()));
    }

    /**
     * The favourites, in the sound table's order.
     */
    public Map<Integer, Sound> getFavSounds() {
        Set<String> ids = favIds();
        Map<Integer, Sound> favSounds = getSoundsForFragment(999);
        // Filtering the full table keeps table order and drops stored ids that match no row.
        favSounds.keySet().removeIf(id -> !ids.contains(String.valueOf(id)));
        return favSounds;
    }

    public void addFavorite(Integer id) {
        Set<String> ids = favIds();
        ids.add(String.valueOf(id));
        // apply writes in the background; adding an id that is already stored just saves the same
        // set again.
        prefs().edit().putStringSet(FAVOURITES, ids).apply();
        // The name is looked up by row in the full table, so id must be a valid row.
        Toast.makeText(this, getString(R.string.fav_added, getSoundsForFragment(999).get(id).getName()), Toast.LENGTH_SHORT).show();
        // Refreshing here keeps the favourites page up to date without a tab switch.
        favs.refreshView();
    }

    /**
     * Returns whether the favourite was there and the change was saved.
     */
    public boolean removeFavorite(Integer id) {
        Set<String> ids = favIds();
        // commit writes at once and reports success; if the id was not stored, the short-circuit
        // skips the write and returns false.
        return ids.remove(String.valueOf(id)) && prefs().edit().putStringSet(FAVOURITES, ids).commit();
    }

    public BillingState getAdsBillingState() {
        return adsBillingState;
    }

    private void setAdsBillingState(BillingState state) {
        adsBillingState = state;
        // Before the favourites page has a view the state is only stored, to be read later through
        // getAdsBillingState.
        if (favs.getView() != null) {
            favs.refreshBilling();
        }
    }

    /**
     * Starts the remove-ads purchase; an unpaid end leaves the state READY.
     */
    public void removeAdsButton() {
        // A paid result moves the state to PURCHASED; an unpaid one only shows a toast.
        billing.purchase(this, REMOVE_ADS_ITEM, paid -> {
            if (paid) {
                setAdsBillingState(BillingState.PURCHASED);
            } else {
                Toast.makeText(this, R.string.try_again, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
