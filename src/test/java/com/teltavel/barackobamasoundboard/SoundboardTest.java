/*
 * Runs MainActivity under Robolectric and drives it the way a user would, by selecting tabs,
 * tapping and long-pressing buttons and picking menu items, then checks players, logs, toasts,
 * dialogs, MediaStore entries, intents and billing state. The helpers build on each other: start
 * creates the activity with an optional billing client, selectTab switches tabs and runs the
 * pending transactions, cells and collect gather the shown page's TextViews, button finds one by
 * text, and choose combines them into a long-press menu pick. The players list is filled by a
 * create listener set before each test, so the newest player can be checked.
 */
package com.teltavel.barackobamasoundboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import store.billing.BillingClient;

@RunWith(RobolectricTestRunner.class)
public class SoundboardTest {

    /**
     * Ninth tab counting from 0, in the order onCreate adds the pages.
     */
    private static final int FAVOURITES_TAB = 8;
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void knowTheClips() {
        // Gives every data source a 100 ms clip with no preparation delay, so a player made for
        // any raw clip can start.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Records each player as it is created; lastStartedPlayer reads the newest one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private static MainActivity start(BillingClient billing) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        if (billing != null) {
            // Set on the constructed but not yet created activity, so onCreate's connect goes
            // through this client.
            controller.get().billing = billing;
        }
        // setup runs the activity through create, start and resume and makes it visible, so the
        // tabs and first page exist on return.
        return controller.setup().get();
    }

    static void selectTab(MainActivity activity, int index) {
        ActionBar bar = activity.getActionBar();
        bar.selectTab(bar.getTabAt(index));
        // The tab listener only queues fragment show and hide; idling the main looper runs them
        // before any view is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The cells of the shown page, fillers included. */
    private static List<TextView> cells(MainActivity activity) {
        List<TextView> found = new ArrayList<>();
        collect(activity.findViewById(android.R.id.content), found);
        return found;
    }

    private static void collect(View view, List<TextView> found) {
        // Hidden pages have GONE roots, so skipping GONE subtrees keeps only the shown page, while
        // INVISIBLE fillers are still collected.
        if (view.getVisibility() == View.GONE) {
            return;
        }
        if (view instanceof TextView) {
            found.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    static List<String> shownTexts(MainActivity activity) {
        List<String> texts = new ArrayList<>();
        for (TextView tv : cells(activity)) {
            // Fillers and removed favourites are INVISIBLE and left out.
            if (tv.getVisibility() == View.VISIBLE) {
                texts.add(tv.getText().toString());
            }
        }
        return texts;
    }

    private static TextView button(MainActivity activity, String text) {
        for (TextView tv : cells(activity)) {
            // Only visible cells match, so a filler or a removed button with the same text is
            // never returned.
            if (tv.getText().toString().equals(text) && tv.getVisibility() == View.VISIBLE) {
                return tv;
            }
        }
        // The message lists what was shown, so a wrong tab or name is easy to spot.
        throw new AssertionError("no button " + text + " in " + shownTexts(activity));
    }

    /** Long-presses a sound on the given tab and picks an item of its menu. */
    private static void choose(MainActivity activity, int tab, String sound, int item) {
        selectTab(activity, tab);
        button(activity, sound).performLongClick();
        // Item indexes follow the menu: 0 ringtone, 1 notification, 2 the favourites action.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // Lets the work queued by the click run before the caller checks toasts or views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DataSource clip(int soundRes) {
        // The URI form the shadow player records for a clip opened by resource id, so it can be
        // compared with getDataSource.
        return DataSource.toDataSource("android.resource://com.teltavel.barackobamasoundboard/" + soundRes);
    }

    private ShadowMediaPlayer lastStartedPlayer() {
        ShadowMediaPlayer player = players.get(players.size() - 1);
        // Fails unless the newest player was started, not merely created.
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        return player;
    }

    @Test
    public void startsWithTheNineTabsAndTheIntroButtons() {
        MainActivity activity = start(null);
        ActionBar bar = activity.getActionBar();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < bar.getTabCount(); i++) {
            titles.add(bar.getTabAt(i).getText().toString());
        }
        assertEquals(Arrays.asList("Intro", "Names", "Replies", "Numbers", "Mexico", "Places", "Other", "Request", "Favourites"), titles);
        // Intro shows three sounds; tabs 3 and 4 show two each.
        assertEquals(Arrays.asList("Hello", "Welcome", "Goodbye"), shownTexts(activity));
        selectTab(activity, 3);
        assertEquals(Arrays.asList("One", "Two"), shownTexts(activity));
        selectTab(activity, 4);
        assertEquals(Arrays.asList("Hola", "Gracias"), shownTexts(activity));
    }

    @Test
    public void aShortLastRowGetsAnInvisibleFiller() {
        List<TextView> cells = cells(start(null));
        // Intro's three sounds fill one row and half of the next, so a fourth, invisible cell
        // completes it.
        assertEquals(4, cells.size());
        assertEquals(View.INVISIBLE, cells.get(3).getVisibility());
        // The filler shares the third button's row.
        assertEquals(cells.get(2).getParent(), cells.get(3).getParent());
    }

    @Test
    public void aPageTapPlaysItsClipAndALongPressOffersTheMenu() {
        MainActivity activity = start(null);
        selectTab(activity, 1);
        assertEquals(Arrays.asList("Anna", "Ben"), shownTexts(activity));

        button(activity, "Ben").performClick();
        assertEquals(clip(R.raw.ben), lastStartedPlayer().getDataSource());
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("Answers");
        // Attributes appear in the order they were put.
        assertEquals("Play Sound {Name=Ben, Favorite=false, Name_Favorite=Ben_false}", events.get(events.size() - 1).msg);

        button(activity, "Anna").performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Use as", shadowOf(menu).getTitle().toString());
        // Labels in the order chooseUsage builds them.
        assertArrayEquals(new CharSequence[] {"Ringtone", "Notification", "Add to favourites"}, shadowOf(menu).getItems());
    }

    @Test
    public void theMenuSetsTheDefaultRingtoneAndNotificationSound() throws Exception {
        MainActivity activity = start(null);
        // Tab 2 holds Yes and No; item 0 sets the ringtone and item 1 the notification sound.
        choose(activity, 2, "Yes", 0);
        assertEquals("Yes is now your ringtone", ShadowToast.getTextOfLatestToast());
        choose(activity, 2, "No", 1);
        assertEquals("No is now your notification sound", ShadowToast.getTextOfLatestToast());

        // Both defaults are checked after both changes, so setting the notification must not
        // replace the ringtone.
        assertDefault(activity, RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, R.raw.yes);
        assertDefault(activity, RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, R.raw.no);
    }

    /** The default of that kind is a MediaStore entry flagged as that kind, whose file holds the clip. */
    private static void assertDefault(MainActivity activity, int type, String kind, int clip) throws Exception {
        // The default read back from RingtoneManager points at the entry setAsDefault inserted.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        ContentResolver resolver = activity.getContentResolver();
        try (Cursor entry = resolver.query(uri, new String[] {kind}, null, null, null)) {
            assertTrue(entry.moveToFirst());
            // The flag column was stored as true, which reads back as 1.
            assertEquals(1, entry.getInt(0));
        }
        try (InputStream expected = activity.getResources().openRawResource(clip); InputStream file = resolver.openInputStream(uri)) {
            // The file must hold exactly the raw clip's bytes.
            assertArrayEquals(expected.readAllBytes(), file.readAllBytes());
        }
    }

    @Test
    public void favouritesAreAddedShownAndRemovedForGood() {
        MainActivity activity = start(null);
        // Item 2 on a page tab adds the sound to the favourites.
        choose(activity, 0, "Hello", 2);
        choose(activity, 1, "Ben", 2);
        assertEquals("Ben added to favourites", ShadowToast.getTextOfLatestToast());
        selectTab(activity, FAVOURITES_TAB);
        assertTrue(shownTexts(activity).containsAll(Arrays.asList("Hello", "Ben")));
        // Each refresh replaces the share and random rows instead of stacking more of them.
        assertEquals(1, shownTexts(activity).stream().filter("Random Obama"::equals).count());
        assertEquals(1, shownTexts(activity).stream().filter("»\nShare"::equals).count());

        TextView hello = button(activity, "Hello");
        // On the favourites tab the same item removes the sound, and the button found before stays
        // in place but turns invisible.
        choose(activity, FAVOURITES_TAB, "Hello", 2);
        assertEquals("Hello deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, hello.getVisibility());

        // A second activity reads the same preferences, so the favourites outlive the first one.
        MainActivity restarted = start(null);
        selectTab(restarted, FAVOURITES_TAB);
        assertTrue(shownTexts(restarted).contains("Ben"));
        assertFalse(shownTexts(restarted).contains("Hello"));
    }

    @Test
    public void shareSendsTheShareTextThroughAChooser() {
        MainActivity activity = start(null);
        selectTab(activity, FAVOURITES_TAB);
        button(activity, "»\nShare").performClick();
        // The share button starts a chooser that wraps the actual send intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(activity.getString(R.string.share_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getString(R.string.share_string), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void randomPlaysOneOfAllTheClips() {
        MainActivity activity = start(null);
        selectTab(activity, FAVOURITES_TAB);
        button(activity, "Random Obama").performClick();
        List<DataSource> clips = new ArrayList<>();
        // Any clip of the full table is accepted, since the pick is random.
        for (Sound sound : activity.getSoundsForFragment(999).values()) {
            clips.add(clip(sound.getSound()));
        }
        assertTrue(clips.contains(lastStartedPlayer().getDataSource()));
    }

    @Test
    public void removeAdsAsShippedStaysUnpaid() {
        MainActivity activity = start(null);
        selectTab(activity, FAVOURITES_TAB);
        // The default client answers unpaid, so the state stays READY and the try-again toast
        // appears.
        button(activity, "×\nRemove ads").performClick();
        assertEquals(MainActivity.BillingState.READY, activity.getAdsBillingState());
        assertEquals("Something went wrong, please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removeAdsShowsAPaidPurchase() {
        // An owned item sets PURCHASED while onCreate connects, so the page opens with the removed
        // label.
        MainActivity owned = start(new BillingClient() {
            @Override
            public void isOwned(String item, Listener listener) {
                listener.onResult(true);
            }
        });
        selectTab(owned, FAVOURITES_TAB);
        // button throws when the label is missing, so finding it is the check.
        button(owned, "✓\nAds removed");

        // A paid purchase should switch the same button's label after the click.
        MainActivity buying = start(new BillingClient() {
            @Override
            public void purchase(android.app.Activity activity, String item, Listener listener) {
                listener.onResult(true);
            }
        });
        selectTab(buying, FAVOURITES_TAB);
        button(buying, "×\nRemove ads").performClick();
        assertEquals(MainActivity.BillingState.PURCHASED, buying.getAdsBillingState());
        // Tapping the removed label only shows a thank-you toast.
        button(buying, "✓\nAds removed").performClick();
        assertEquals("Thank you, the ads are removed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removeAdsShowsAFailedConnection() {
        // A refused connection leaves the state ERROR, which the page shows as store unavailable.
        MainActivity activity = start(new BillingClient() {
            @Override
            public void connect(Listener listener) {
                listener.onResult(false);
            }
        });
        selectTab(activity, FAVOURITES_TAB);
        button(activity, "!\nStore unavailable").performClick();
        assertEquals("The store cannot be reached right now", ShadowToast.getTextOfLatestToast());
    }
}
