/*
 * Builds the favorites screen: a grid of favorite sound buttons, then a share button, a remove-ads
 * button and a random-sound button. onCreateView inflates fragment_favs and calls initSounds,
 * which reads the favorites and a second sound map (soundsAll) from MainActivity and passes the
 * favorites to addButtonsFlat. addButtonsFlat lays out rows of BT_PER_COLUMN buttons, fills the
 * shareRl and randomRl containers, and calls refreshBilling to set up the remove-ads button for
 * the current billing state. A tap plays a sound, a long press opens chooseUsage for ringtone,
 * notification or removal, and refreshView reruns the whole build.
 */
package com.teltavel.barackobamasoundboard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class FragmentFavs extends FragmentTemplate {

    /**
     * Keys of soundsAll, copied in the map's order; the random button draws an index into this
     * list.
     */
    List<Integer> soundKeysAll;
    /**
     * Sounds returned by getSoundsForFragment(999); the random button plays from this map, not
     * from the favorites.
     */
    Map<Integer,Sound> soundsAll;
    /**
     * Kept as a field so refreshBilling can relabel the remove-ads button and swap its click
     * listener after it is built.
     */
    TextView removeAdsTV;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        log("onCreate View");
        // fragment_favs must contain shareRl and randomRl, because addButtonsFlat looks both up in
        // rootView.
        rootView = inflater.inflate(R.layout.fragment_favs, container, false);

        initUI();
        initSounds();

        return rootView;
	}

    /**
     * Loads the favorites and the full sound list into fields, then rebuilds the button grid. With
     * no activity it falls back to empty maps, so later reads, such as the random button's key
     * list, see zero entries instead of null.
     */
    public void initSounds(){
        if (getActivity() != null) {
            log("ACT OK");
            sounds = ((MainActivity) getActivity()).getFavSounds();
            soundKeys = new ArrayList<Integer>(sounds.keySet());
            log("ACT OK " + soundKeys.size());

            soundsAll = ((MainActivity) getActivity()).getSoundsForFragment(999);
            soundKeysAll = new ArrayList<Integer>(soundsAll.keySet());
        } else{
            log("ACT NULL");
            sounds = new LinkedHashMap<Integer, Sound>();
            soundKeys = new ArrayList<Integer>();
            log("ACT NULL " + soundKeys.size());


            soundsAll = new LinkedHashMap<Integer, Sound>();
            soundKeysAll = new ArrayList<Integer>();
        }
        // Building needs resources and the activity, so it is skipped while the fragment is
        // detached, but the lists are still refreshed.
        if (isAdded()) {
            addButtonsFlat(content, sounds);
        }
    }

    /**
     * Asks MainActivity to drop the favorite and shows a toast with either the sound name plus the
     * deleted text or the try-again text. On success the button is only hidden, so the grid keeps
     * its cell until the next rebuild.
     */
    public void removeFromFavs(Integer id, String soundName, TextView tv){
        boolean success = ((MainActivity) getActivity()).removeFavorite(id);
        Toast.makeText(ctxActivity, success ? soundName + " " + getResources().getString(R.string.deleted): getResources().getString(R.string.try_again), Toast.LENGTH_SHORT).show();
        if(success) {
            tv.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Lays out the given sounds in rows of BT_PER_COLUMN equal cells. Padding is a percentage of
     * screenWidth, and margin splits it over BT_PER_COLUMN+1 gaps, then halves it. For example,
     * screenWidth 1080, PADDING_PERCENT 10 and BT_PER_COLUMN 3 give padding 108, margin (108/4)/2
     * = 13 and widthBt (1080-108)/3 = 324, all by integer division.
     */
    @Override
    public void addButtonsFlat(RelativeLayout parent, Map<Integer, Sound> list) {
        //screen size
        int padding = (int)(screenWidth*PADDING_PERCENT/100.0f);
        final int margin = ( padding / ( BT_PER_COLUMN+1 ) ) /2;
        int widthBt = (screenWidth - padding) / BT_PER_COLUMN;

        LinearLayout allButtons = new LinearLayout(ctxActivity);
        RelativeLayout.LayoutParams forAllButtonsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        allButtons.setPadding(margin, 0, margin, margin*2);
        allButtons.setOrientation(LinearLayout.VERTICAL);

        int counter = 0;
        LinearLayout ll = null;
        LinearLayout llSpace = null;

        log("screen width " + screenWidth);
        log("screen width " + widthBt);

        // Cells are square by default; with two per row they are half as tall as wide, so widthBt
        // 500 gives height 250.
        int buttonHeight = widthBt;
        if(BT_PER_COLUMN == 2){
            buttonHeight = (int)(widthBt*0.5f);
        }


        LinearLayout.LayoutParams forTvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Every row, and later the share and random bars, uses this fixed buttonHeight.
        RelativeLayout.LayoutParams llParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, buttonHeight);
        llParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        RelativeLayout.LayoutParams llParamsSpace = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        llParamsSpace.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        // Clears content before adding, so a rebuild from refreshView replaces the grid instead of
        // appending a second one.
        content.removeAllViews();
        for (final Map.Entry<Integer, Sound> entry : list.entrySet()) {
            //textviews

            if (counter % BT_PER_COLUMN == 0) { //start of a new row
                // A new row starts whenever counter is a multiple of BT_PER_COLUMN, and each row
                // gets its own spacer layout, which is added above it.
                ll = new LinearLayout(ctxActivity);
                // A weight sum of 0.1 per column and a weight of 0.1 per cell split the row width
                // equally; with 3 columns the sum is 0.3 and each cell takes a third.
                ll.setWeightSum(0.1f * BT_PER_COLUMN);
                ll.setOrientation(LinearLayout.HORIZONTAL);

                llSpace = new LinearLayout(ctxActivity);
            }

            RelativeLayout forButton = new RelativeLayout(ctxActivity);
            forButton.setGravity(Gravity.CENTER_HORIZONTAL);
            forButton.setPadding(margin, 0, margin, 0);
            LinearLayout.LayoutParams forButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.1f);

            final TextView tv = new TextView(ctxActivity);
            tv.setText(entry.getValue().getName());
            tv.setGravity(Gravity.CENTER);

            tv.setBackgroundResource(R.drawable.button);
            tv.setPadding(margin, margin, margin, margin);

            // Ids run from 1 in the order of the map's entries.
            tv.setId(counter + 1);

            //set font
            tv.setTypeface(customFont);

            tv.setTextColor(getResources().getColor(R.color.bt_font));

            // A tap builds a new MediaPlayer through MainActivity for this sound, starts it, and
            // logs a Play Sound event marked as a favorite.
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MediaPlayer mp = ((MainActivity)getActivity()).createMP(getActivity(), entry.getValue().getSound());
                    mp.start();

                    Answers.getInstance().logCustom(new CustomEvent("Play Sound")
                            .putCustomAttribute("Name", entry.getValue().getName())
                            .putCustomAttribute("Favorite", "true")
                            .putCustomAttribute("Name_Favorite", entry.getValue().getName() + "_true"));
                }
            });

            // The long press logs the entry and opens chooseUsage; returning true consumes the
            // press, so no tap follows.
            tv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (entry.getValue() == null) {
                        log("entry getKey null");
                    } else {
                        log("entry getKey " + entry.getKey());
                    }
                    if (entry.getValue() == null) {
                        log("entry getValue null");
                    } else {
                        log("entry getValue " + entry.getValue());
                    }

                    chooseUsage(entry.getKey(), entry.getValue(), tv);
                    return true;
                }
            });

            forButton.addView(tv, forTvParams);
            ll.addView(forButton, forButtonParams);
            //end loop

            counter++;
            // After this button is counted, a full row is closed: an invisible filler of height
            // margin*2 goes into the spacer, then the spacer and the row are appended, so each row
            // sits below its gap. Setting ll to null marks that no partial row is open.
            if (counter % BT_PER_COLUMN == 0) { //row is full
                TextView spaceFiller = new TextView(ctxActivity);
                spaceFiller.setHeight(margin*2);
                spaceFiller.setText("tja");
                spaceFiller.setVisibility(View.INVISIBLE);
                llSpace.addView(spaceFiller);

                allButtons.addView(llSpace, llParamsSpace);
                allButtons.addView(ll, llParams);
                ll = null;
            }
        }

        // A partial last row is padded with invisible dummy cells of the same weight, so its
        // buttons keep the width of full rows. For example, 5 sounds with 3 per row leave counter
        // at 5 and add 3 - 5 % 3 = 1 dummy. With an empty map no row was opened, so this step is
        // skipped.
        if (ll != null) { //last row not full, fill with invisible buttons
            for (int i = 0; i < BT_PER_COLUMN - (counter % BT_PER_COLUMN); i++) {
                RelativeLayout forButton = new RelativeLayout(ctxActivity);
                forButton.setGravity(Gravity.CENTER_HORIZONTAL);
                LinearLayout.LayoutParams forButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.1f);

                TextView tvDummie = new TextView(ctxActivity);
                tvDummie.setGravity(Gravity.CENTER);

                tvDummie.setBackgroundResource(R.drawable.button);
                tvDummie.setPadding(margin, margin, margin, margin);

                tvDummie.setId(counter + 1);

                //set font
                tvDummie.setTypeface(customFont);

                tvDummie.setVisibility(View.INVISIBLE);

                forButton.addView(tvDummie, forTvParams);
                ll.addView(forButton, forButtonParams);
                //end for loop
            }

            // This last spacer's filler gets no explicit height, unlike the margin*2 filler of the
            // full rows.
            TextView spaceFiller = new TextView(ctxActivity);
            spaceFiller.setText("tja");
            spaceFiller.setVisibility(View.INVISIBLE);
            llSpace.addView(spaceFiller);

            allButtons.addView(llSpace, llParamsSpace);
            allButtons.addView(ll, llParams);
        }

        //add to rootView
        parent.addView(allButtons, forAllButtonsParams);

        // The share and remove-ads cells use the same weights as the grid; with BT_PER_COLUMN 3
        // the sum is 0.3, so the two cells take a third each and leave a third empty.
        LinearLayout shareButtons = new LinearLayout(ctxActivity);
        shareButtons.setWeightSum(0.1f * BT_PER_COLUMN);
        shareButtons.setOrientation(LinearLayout.HORIZONTAL);

        RelativeLayout forButton = new RelativeLayout(ctxActivity);
        forButton.setGravity(Gravity.CENTER_HORIZONTAL);
        forButton.setPadding(margin * 2, margin * 2, margin, 0);
        LinearLayout.LayoutParams forButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.1f);

        TextView tv = new TextView(ctxActivity);

        tv.setText(getButtonString(getResources().getString(R.string.icon_share)+" Share"));

        tv.setGravity(Gravity.CENTER);

        tv.setBackgroundResource(R.drawable.button_share);
        tv.setPadding(margin, margin, margin, margin);

        tv.setId(counter + 1);

        //set font
        tv.setTypeface(customFont);

        tv.setTextColor(getResources().getColor(R.color.bt_font));

        // Opens a chooser for a plain-text ACTION_SEND carrying the share subject and text, then
        // logs a Share event.
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.setType("text/plain");

            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_string));
            Intent i = Intent.createChooser(shareIntent, "Select Application");
            startActivity(i);
            Answers.getInstance().logCustom(new CustomEvent("Share"));
            }
        });

        forButton.addView(tv, forTvParams);
        shareButtons.addView(forButton, forButtonParams);

        RelativeLayout forRemoveAds = new RelativeLayout(ctxActivity);
        forRemoveAds.setGravity(Gravity.CENTER_HORIZONTAL);
        forRemoveAds.setPadding(margin, margin*2, margin*2, 0);
        LinearLayout.LayoutParams forRemoveAdsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.1f);

        removeAdsTV = new TextView(ctxActivity);
        removeAdsTV.setText("");

        removeAdsTV.setGravity(Gravity.CENTER);

        removeAdsTV.setBackgroundResource(R.drawable.button_share);
        removeAdsTV.setPadding(margin, margin, margin, margin);

        removeAdsTV.setId(counter + 1);

        //set font
        removeAdsTV.setTypeface(customFont);
        removeAdsTV.setTextColor(getResources().getColor(R.color.bt_font));

        // Placeholder listener; refreshBilling, called just below, replaces it to match the
        // current billing state.
        removeAdsTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeToast("init");
            }
        });

        // Runs before removeAdsTV is added to the bar, so the button appears already labelled for
        // the billing state.
        refreshBilling();

        forRemoveAds.addView(removeAdsTV, forTvParams);
        shareButtons.addView(forRemoveAds, forRemoveAdsParams);

        // parent is reused to point at shareRl, and its old views are removed, so a rebuild leaves
        // only one bar.
        parent = rootView.findViewById(R.id.shareRl);
        parent.removeAllViews();
        parent.addView(shareButtons, llParams);

        // The random bar holds a single cell of weight 0.1 in the same weight sum, so it spans
        // 1/BT_PER_COLUMN of the width.
        LinearLayout randomButtons = new LinearLayout(ctxActivity);
        randomButtons.setWeightSum(0.1f * BT_PER_COLUMN);
        randomButtons.setOrientation(LinearLayout.HORIZONTAL);

        RelativeLayout forRandomButton = new RelativeLayout(ctxActivity);
        forRandomButton.setGravity(Gravity.CENTER_HORIZONTAL);
        forRandomButton.setPadding(margin * 2, margin * 2, margin*2, 0);
        LinearLayout.LayoutParams forRandomButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.1f);

        TextView tvRandomBt = new TextView(ctxActivity);

        tvRandomBt.setText("Random Obama");

        tvRandomBt.setGravity(Gravity.CENTER);

        tvRandomBt.setBackgroundResource(R.drawable.button_share);
        tvRandomBt.setPadding(margin, margin, margin, margin);

        tvRandomBt.setId(counter + 1);

        //set font
        tvRandomBt.setTypeface(customFont);

        tvRandomBt.setTextColor(getResources().getColor(R.color.bt_font));

        // Picks a uniform index into soundKeysAll, looks that key up in soundsAll and plays the
        // sound through a new MediaPlayer. It then logs a Play Sound event named Random and a
        // Random Button event.
        tvRandomBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Random r = new Random();
                int rnd = r.nextInt(soundKeysAll.size());
                log("RND " + soundKeysAll.size());
                log("RND " + rnd);
                log("RND " + soundKeysAll.get(rnd));

                Sound s = soundsAll.get(soundKeysAll.get(rnd));
                MediaPlayer mp = ((MainActivity)getActivity()).createMP(getActivity(), s.getSound());
                mp.start();

                //Logging events
                Answers.getInstance().logCustom(new CustomEvent("Play Sound")
                        .putCustomAttribute("Name", "Random")
                        .putCustomAttribute("Name_Favorite", "Random"));
                Answers.getInstance().logCustom(new CustomEvent("Random Button"));
            }
        });

        forRandomButton.addView(tvRandomBt, forTvParams);
        randomButtons.addView(forRandomButton, forRandomButtonParams);

        parent = rootView.findViewById(R.id.randomRl);
        parent.removeAllViews();
        parent.addView(randomButtons, llParams);

    }

    /**
     * Shows a single-choice dialog whose entries are ringtone, notification and remove-favorite,
     * in that order. The tapped index picks the action, and the dialog is cancelled right after
     * any choice.
     */
    public void chooseUsage(int id, Sound sound, TextView tv){

        AlertDialog.Builder singleChoiceDialog = new AlertDialog.Builder(getActivity());

        final CharSequence[] items = {getResources().getString(R.string.ringtone), getResources().getString(R.string.notification), getResources().getString(R.string.rem_fav)};
        singleChoiceDialog.setTitle(getResources().getString(R.string.use_as));

        // -1 starts with nothing checked, so the first tap is itself the choice.
        singleChoiceDialog.setSingleChoiceItems(items, -1 /* no checkbox */, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    setRingtone(sound.getSound(), sound.getName());
                } else if (item == 1) {
                    setNotification(sound.getSound(), sound.getName());
                } else if (item == 2) {
                    removeFromFavs(id, sound.getName(), tv);
                }
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = singleChoiceDialog.create();
        alertDialog.show();

    }

    /**
     * Builds the remove-ads label as an icon string, a space and the state's text; an unlisted
     * state gets the same error text as ERROR.
     */
    public String getRemoveAdsString(MainActivity.BillingState state){
        String s = "";
        switch (state) {
            case INIT:
                s = getResources().getString(R.string.icon_init)+" "+getResources().getString(R.string.remove_ads_init);
                break;
            case READY:
                s = getResources().getString(R.string.icon_remove)+" "+getResources().getString(R.string.remove_ads_ready);
                break;
            case PURCHASED:
                s = getResources().getString(R.string.icon_check)+" "+getResources().getString(R.string.remove_ads_purchased);
                break;
            case ERROR:
                s = getResources().getString(R.string.icon_error)+" "+getResources().getString(R.string.remove_ads_error);
                break;
            default:
                s = getResources().getString(R.string.icon_error)+" "+getResources().getString(R.string.remove_ads_error);
        }
        //icon_check, icon_error, icon_init, icon_remove
        return s;
    }

    /**
     * Reads the billing state from MainActivity and sets removeAdsTV's label, background and click
     * action to match. Only READY starts the purchase, through removeAdsButton; the other states
     * show a toast with an explanation. removeAdsTV must already exist, so this works only after
     * addButtonsFlat has run.
     */
    public void refreshBilling(){
        MainActivity.BillingState state = ((MainActivity)getActivity()).getAdsBillingState();
        switch (state) {
            case INIT:
                removeAdsTV.setText(getButtonString(getRemoveAdsString(state)));
                removeAdsTV.setBackgroundResource(R.drawable.button_share);
                //show message in Toast when clicked
                removeAdsTV.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        makeToast(getResources().getString(R.string.remove_ads_init_text));
                    }
                });
                break;
            case READY:
                removeAdsTV.setText(getButtonString(getRemoveAdsString(state)));
                removeAdsTV.setBackgroundResource(R.drawable.button_ready);
                //start the purchase when clicked
                removeAdsTV.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ((MainActivity)getActivity()).removeAdsButton();
                    }
                });
                break;
            case PURCHASED:
                removeAdsTV.setText(getButtonString(getRemoveAdsString(state)));
                removeAdsTV.setBackgroundResource(R.drawable.button_purchased);
                //show message in Toast when clicked
                removeAdsTV.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        makeToast(getResources().getString(R.string.remove_ads_purchased_text));
                    }
                });
                break;
            case ERROR:
                removeAdsTV.setText(getButtonString(getRemoveAdsString(state)));
                removeAdsTV.setBackgroundResource(R.drawable.button_share);
                //show message in Toast when clicked
                removeAdsTV.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        makeToast(getResources().getString(R.string.remove_ads_error_text));
                    }
                });
                break;
            default:
                removeAdsTV.setText(getButtonString(getRemoveAdsString(state)));
                removeAdsTV.setBackgroundResource(R.drawable.button_share);
                //show message in Toast when clicked
                removeAdsTV.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        makeToast(getResources().getString(R.string.remove_ads_error_text));
                    }
                });
        }
    }

    /**
     * Reruns initSounds, which rereads the favorites and rebuilds the grid, the share bar and the
     * random bar from scratch.
     */
    public void refreshView(){
        log("REFRESH VIEWS");
        initSounds();
    }

}
