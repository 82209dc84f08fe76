/*
 * Builds a page's sound grid and handles what its buttons do. initUI has to run after rootView is
 * set and before addButtonsFlat, because the grid reads the activity, screen width and font that
 * initUI stores. addButtonsFlat turns a map of sounds into rows of equal buttons inside the given
 * parent. A tap plays the clip through MainActivity.createMP and logs an Answers event, and a long
 * press opens chooseUsage. That menu either hands the sound's table key to
 * MainActivity.addFavorite or goes through setAsDefault, which copies the raw clip into a new
 * MediaStore audio entry and makes it the system default of that kind.
 */
package com.teltavel.barackobamasoundboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.FileUtils;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base of every page: the views, the sound grid, its long-press menu and the ringtone helpers.
 */
public class FragmentTemplate extends Fragment {

    /**
     * Horizontal padding of the grid, in percent of the screen width.
     */
    public static final int PADDING_PERCENT = 10;
    /**
     * Buttons in each row; with 2 a button is half as tall as it is wide, with any other count it
     * is square.
     */
    public static final int BT_PER_COLUMN = 2;

    /**
     * Must be set before initUI, which looks up the grid's container in it.
     */
    View rootView;
    RelativeLayout content;
    Map<Integer, Sound> sounds;
    List<Integer> soundKeys;
    int screenWidth;
    Typeface customFont;
    /**
     * Host activity cached by initUI; new views, toasts and the content resolver all use it.
     */
    Activity ctxActivity;

    void log(String message) {
        Log.d("Soundboard", getClass().getSimpleName() + " " + message);
    }

    /**
     * Needs rootView: finds the grid's container and reads the screen width.
     */
    public void initUI() {
        ctxActivity = getActivity();
        content = rootView.findViewById(R.id.content);
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        customFont = Typeface.DEFAULT_BOLD;
    }

    /**
     * Puts the icon that starts the label on a line of its own.
     */
    public String getButtonString(String label) {
        // Only the first space becomes a line break, so "» Share" puts "»" above "Share" and any
        // later spaces stay; a label without a space comes back unchanged.
        return label.replaceFirst(" ", "\n");
    }

    public void makeToast(String text) {
        Toast.makeText(ctxActivity, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * The sounds as rows of BT_PER_COLUMN equal buttons; a short last row is padded with invisible
     * cells so its buttons keep the same width.
     */
    public void addButtonsFlat(RelativeLayout parent, Map<Integer, Sound> list) {
        // At 1080 px wide: padding 108, margin 108 / 3 / 2 = 18, button width (1080 - 108) / 2 =
        // 486 and height 486 / 2 = 243, all with integer division.
        int padding = (int) (screenWidth * PADDING_PERCENT / 100.0f);
        int margin = padding / (BT_PER_COLUMN + 1) / 2;
        int widthBt = (screenWidth - padding) / BT_PER_COLUMN;
        int buttonHeight = BT_PER_COLUMN == 2 ? widthBt / 2 : widthBt;

        LinearLayout allButtons = new LinearLayout(ctxActivity);
        allButtons.setOrientation(LinearLayout.VERTICAL);
        // The bottom gets a double margin to match the gap that each row keeps above itself.
        allButtons.setPadding(margin, 0, margin, margin * 2);

        List<Map.Entry<Integer, Sound>> entries = new ArrayList<>(list.entrySet());
        LinearLayout row = null;
        // Runs past the last sound until the row is full: with 3 sounds, i = 3 adds one filler and
        // i = 4 stops, giving 4 cells in 2 rows.
        for (int i = 0; i < entries.size() || i % BT_PER_COLUMN != 0; i++) {
            if (i % BT_PER_COLUMN == 0) {
                row = new LinearLayout(ctxActivity);
                // Each cell weighs 0.1, so a sum of 0.1 per column splits the row evenly; a
                // missing cell would leave its share empty rather than widen the others, which is
                // why short rows get fillers.
                row.setWeightSum(0.1f * BT_PER_COLUMN);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonHeight);
                rowParams.topMargin = margin * 2;
                allButtons.addView(row, rowParams);
            }
            TextView tv = new TextView(ctxActivity);
            tv.setGravity(Gravity.CENTER);
            tv.setBackgroundResource(R.drawable.button);
            tv.setPadding(margin, margin, margin, margin);
            tv.setTypeface(customFont);
            tv.setTextColor(getResources().getColor(R.color.bt_font));
            // Zero width with a weight lets the row share out its width instead of the text
            // deciding it.
            LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.1f);
            cellParams.setMargins(margin, 0, margin, 0);
            row.addView(tv, cellParams);
            // Fillers are added before this check so they take their share of the row, but they
            // get no text and no listeners.
            if (i >= entries.size()) {
                tv.setVisibility(View.INVISIBLE);
                continue;
            }
            // The key is the sound's row in the sound table, which is what the favourites store.
            int id = entries.get(i).getKey();
            Sound sound = entries.get(i).getValue();
            tv.setText(sound.getName());
            // Each lambda captures this pass's own sound and id.
            tv.setOnClickListener(v -> {
                ((MainActivity) getActivity()).createMP(getActivity(), sound.getSound()).start();
                Answers.getInstance().logCustom(new CustomEvent("Play Sound")
                        .putCustomAttribute("Name", sound.getName())
                        .putCustomAttribute("Favorite", "false")
                        .putCustomAttribute("Name_Favorite", sound.getName() + "_false"));
            });
            // Returning true consumes the long press, so no tap and no playback follow it.
            tv.setOnLongClickListener(v -> {
                chooseUsage(id, sound, tv);
                return true;
            });
        }
        parent.addView(allButtons, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Long-press menu of a page's sound: set it as ringtone, as notification, or add it to the
     * favourites.
     */
    public void chooseUsage(int id, Sound sound, TextView tv) {
        // The order fixes the indexes the listener gets: 0 ringtone, 1 notification, anything else
        // adds a favourite.
        CharSequence[] items = {getString(R.string.ringtone), getString(R.string.notification), getString(R.string.add_fav)};
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.use_as))
                .setSingleChoiceItems(items, -1, (dialog, item) -> {
                    if (item == 0) {
                        setRingtone(sound.getSound(), sound.getName());
                    } else if (item == 1) {
                        setNotification(sound.getSound(), sound.getName());
                    } else {
                        ((MainActivity) getActivity()).addFavorite(id);
                    }
                    // Picking a single-choice item does not close the dialog by itself.
                    dialog.cancel();
                })
                .show();
    }

    public void setRingtone(int soundRes, String name) {
        setAsDefault(soundRes, name, RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, R.string.ringtone_set);
    }

    public void setNotification(int soundRes, String name) {
        setAsDefault(soundRes, name, RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, R.string.notification_set);
    }

    /**
     * Adds an audio file to the MediaStore flagged as the given kind, writes the clip into it and
     * makes it the phone's default of that kind.
     */
    private void setAsDefault(int soundRes, String name, int type, String kindColumn, int messageRes) {
        ContentValues values = new ContentValues();
        // The display name gets .wav to match the MIME type below; the title stays the bare name.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name + ".wav");
        values.put(MediaStore.MediaColumns.TITLE, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/x-wav");
        // Flags the entry as a ringtone or a notification so it is listed under that kind.
        values.put(kindColumn, true);
        ContentResolver resolver = ctxActivity.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // Try-with-resources closes both streams even when the copy fails.
        try (InputStream in = getResources().openRawResource(soundRes); OutputStream out = resolver.openOutputStream(uri)) {
            FileUtils.copy(in, out);
        } catch (IOException e) {
            // Returning here leaves the current default in place.
            makeToast(getString(R.string.try_again));
            return;
        }
        RingtoneManager.setActualDefaultRingtoneUri(ctxActivity, type, uri);
        // The message takes the name as its argument, so "Yes" gives "Yes is now your ringtone".
        makeToast(getString(messageRes, name));
    }
}
