/*
 * Shows one friend's name, alias, sticker and an activity total for a time window, and lets the
 * user message that friend. newInstance packs the friend as JSON, plus the title and the start and
 * end times, into the arguments; onCreate restores them, and saved state wins over the arguments.
 * onCreateView fills the header and embeds a HistoryListFragment for the friend's id. That
 * fragment reports back through onDataLoaded, which sums steps, distance or calories according to
 * the user's competition type. The share menu item opens a list dialog that either opens
 * FriendMessageActivity or sends a message through PalsAccountDialog; a successful send is stored
 * in DataStore and confirmed with a toast.
 */
package com.pelvador.ilife.ui.pals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.storage.DataStore;
import com.pelvador.ilib.storage.ExerciseSummary;
import com.pelvador.ilib.storage.MessageRecord;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.ChoiceDialogFragment;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.ListDialogFragment;
import com.pelvador.ilife.ui.workout.WorkoutFormatter;
import com.pelvador.ilife.widget.MessageDialog;

import app.log.Logger;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Receives callbacks from the history list, the send-message dialog, the option list dialog and
 * choice dialogs; several of these handlers are empty.
 */
public class FriendStatsFragment extends Fragment implements MessageDialog.MessageDialogListener,
                            HistoryListFragment.OnDataLoadedListener, PalsAccountDialog.CommandResultListener,
                            ChoiceDialogFragment.SelectionCallback, ListDialogFragment.Callback {
    private final static String TAG = FriendStatsFragment.class.getSimpleName();

    private View                    rootView;

    /**
     * Rebuilt from JSON in onCreate; onCreateView, the menu and messaging read it, so a null
     * argument bundle with no saved state leaves it null.
     */
    private FriendItem              friend;
    private String                  title;
    /**
     * The start and end of the window handed to the embedded HistoryListFragment.
     */
    private long                    startTime;
    private long                    endTime;

    /**
     * Used to hide the menu when the friend is the user, and as the sender of outgoing messages.
     */
    private FitnessPalsSettings     userSettings;

    public FriendStatsFragment() {
    }

    /**
     * Writes the same four keys that onCreate reads and onSaveInstanceState writes, so the two
     * restore paths stay interchangeable.
     */
    public static FriendStatsFragment newInstance(FriendItem friend, String title, long start, long end) {
        FriendStatsFragment frag = new FriendStatsFragment();

        Bundle args = new Bundle();
        args.putString("m_friend", friend.toJsonString());
        args.putLong("m_start", start);
        args.putLong("m_end", end);
        args.putString("m_title", title);

        frag.setArguments(args);
        return frag;
    }

    /**
     * Reloads settings so the sender id, name, picture and gender are current, and stamps the
     * message with the time in seconds (currentTimeMillis divided by 1000).
     */
    private void showSendMessageDialog(String msg, int preDef) {
        userSettings = FitnessPalsSettings.load(getActivity());
        FitnessPalsSettings.GcmMessage message = new FitnessPalsSettings.GcmMessage(System.currentTimeMillis()/1000,
                                                                                    userSettings.userId, String.valueOf(friend.userId),
                                                                                    userSettings.userName, userSettings.picUrl,
                                                                                    userSettings.gender, msg,
                                                                                    "BUTTON_ACTION_OPEN_MSG_ACT");

        // A preDef of -1 means the caller has no predefined message, so setPreDef is skipped.
        if(preDef != -1) {
            message.setPreDef(preDef);
        }

        FragmentManager fm = getChildFragmentManager();

        // If a dialog with this tag is already attached, for example restored after recreation or
        // opened by a quick second tap, no second one is stacked.
        if(fm.findFragmentByTag("DIALOG_SEND_MSG") == null) {
            PalsAccountDialog.newInstance(PalsAccountDialog.CMD_SEND_MESSAGE, message.toFullJson()).show(fm, "DIALOG_SEND_MSG");
        }
    }

    /**
     * Passes the friend's id as a string under "uid" along with the display name.
     */
    private void openMessageActivity() {
        Intent intent = new Intent(getActivity(), FriendMessageActivity.class);

        Bundle args = new Bundle();
        args.putString("uid", String.valueOf(friend.userId));
        args.putString("name", friend.userName);
        intent.putExtras(args);

        startActivity(intent);
    }

    private void showOptionMenu() {
        FragmentManager fm = getChildFragmentManager();

        // The tag check keeps a single option list open at a time.
        if(fm.findFragmentByTag("OPTION_MENU") == null) {
            DialogFragment dlgFrag = ListDialogFragment.newInstance(true);
            dlgFrag.setCancelable(true);
            dlgFrag.show(fm, "OPTION_MENU");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if(args != null) {
            friend = FriendItem.fromJsonString(args.getString("m_friend"));
            title = args.getString("m_title");
            startTime = args.getLong("m_start");
            endTime = args.getLong("m_end");
        }

        // Runs after the argument block, so on recreation the saved values replace the arguments
        // read just above.
        if(savedInstanceState != null) {
            friend = FriendItem.fromJsonString(savedInstanceState.getString("m_friend"));
            title = savedInstanceState.getString("m_title");
            startTime = savedInstanceState.getLong("m_start");
            endTime = savedInstanceState.getLong("m_end");
        }

        // load user settings
        userSettings = FitnessPalsSettings.load(getActivity());
    }

    /**
     * When the superclass supplies no animation but a resource id was given, loads that resource;
     * the attached listener does nothing on any event.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation = super.onCreateAnimation(transit, enter, nextAnim);

        if (animation == null && nextAnim != 0) {
            animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if(animation != null) {
                animation.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                    }
                    public void onAnimationRepeat(Animation animation) {
                    }
                    public void onAnimationStart(Animation animation) {
                    }
                });
            }
        }
        return animation;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // update the options menu in the action bar
        if(!String.valueOf(friend.userId).equalsIgnoreCase(userSettings.userId)) {
            inflater.inflate(R.menu.menu_friendstats, menu);
            MenuItem mi_contacts = menu.findItem(R.id.action_share);
            DeviceUtils.setMenuIcon(getActivity(), mi_contacts, R.drawable.ic_action_gl_edit);
        }

        // The refresh item is hidden whenever it is present in the menu, including when this
        // fragment inflated nothing.
        MenuItem mi_refresh = menu.findItem(R.id.action_refresh);
        if(mi_refresh != null) {
            mi_refresh.setVisible(false);
        }

    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Needed so onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);

        // Inflate the layout for this fragment
        rootView = layoutInflater.inflate(R.layout.frag_friendstats, container, false);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        ImageView iv_sticker = (ImageView) rootView.findViewById(R.id.iv_sticker);
        Bitmap bm_sticker = PalsHelper.loadStickerBitmap(getActivity(), friend.userId, friend.gender);
        iv_sticker.setImageBitmap(bm_sticker);

        TextView tv_username = (TextView) rootView.findViewById(R.id.tv_username);
        TextView tv_useralias = (TextView) rootView.findViewById(R.id.tv_username_alias);
        String alias = friend.alias;
        // A null or empty alias hides its view instead of showing a blank line.
        if(alias != null && alias.length() > 0) {
            tv_useralias.setText(friend.alias);
        }
        else {
            tv_useralias.setVisibility(View.GONE);
        }

        tv_username.setText(friend.userName);

        // chart title
        TextView tv_title = (TextView) rootView.findViewById(R.id.tv_title);
        tv_title.setText(title);

        FragmentManager fm = getChildFragmentManager();
        HistoryListFragment frag = (HistoryListFragment) fm.findFragmentById(R.id.fragment_calories);
        // After recreation the child manager has already restored the history fragment, so a new
        // one is created and committed only when none is found.
        if (frag == null) {
            frag = HistoryListFragment.newInstance(0, startTime, endTime, String.valueOf(friend.userId));
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.fragment_calories, frag).commit();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        Logger.log(TAG, "onDestroy");
        super.onDestroy();

    }

    /**
     * A null holder leaves the shown total unchanged.
     */
    @Override
    public void onDataLoaded(FriendListHolder holder) {
        if(holder == null) {
            return;
        }

        // take care of new data
        FitnessPalsSettings userSettings = FitnessPalsSettings.load(getActivity());

        ArrayList<FitnessPalsSettings.GcmMessage> messages = new ArrayList<FitnessPalsSettings.GcmMessage>();
        long amount = 0;

        // Distance and calories come from the exercise summaries in holder.friends. If getDistance
        // returns a fractional value, the cast truncates after each addition, so 0 + 2.9 gives 2.
        for(int i=0; i < holder.friends.size(); i++) {
            ExerciseSummary summary = holder.friends.get(i);
            if(userSettings.competitionType.equals("distance")) {
                // distance
                amount = (long)(amount + summary.getDistance());
            }
            else if(userSettings.competitionType.equals("calories")) {
                amount += summary.getCalories();
            }
        }

        // Steps come from holder.entries instead. Entries of 1200, -1 and 800 give 2000, because
        // the -1 counts as 0.
        for(int i=0; i < holder.entries.size(); i++) {
            ActivityTotals totalItem = holder.entries.get(i);
            if(userSettings.competitionType.equals("steps")) {
                long steps = totalItem.totalSteps;
                // -1 marks missing step data
                if(steps == -1) {
                    steps = 0;
                }
                amount += steps;
            }
        }

        // update the amount
        TextView tv_amount = (TextView) rootView.findViewById(R.id.tv_amount);
        String showValue = "";
        // DecimalFormat "#,###,###" groups thousands, so 1234567 shows as 1,234,567 with the
        // locale's separator.
        if(userSettings.competitionType.equals("steps")) {
            DecimalFormat form = new DecimalFormat("#,###,###");
            showValue = String.format("%s %s", form.format(amount), getString(R.string.label_steps));
        }
        else if(userSettings.competitionType.equals("distance")) {
            WorkoutFormatter formatter = new WorkoutFormatter(getActivity());

            showValue = formatter.formatDistanceWithLabel(amount);
        }
        else if(userSettings.competitionType.equals("calories")) {
            DecimalFormat form = new DecimalFormat("#,###,###");
            // Integer division drops the remainder, so an amount of 2345678 shows as 2,345.
            showValue = String.format("%s %s", form.format(amount/1000), getString(R.string.label_calories));
        }
        else {
            // An unrecognised competition type leaves the amount text as it was.
            return;
        }

        tv_amount.setText(showValue);
    }

    @Override
    public void onListAction() {
        // The list dialog's action entry leads straight to the full message screen.
        openMessageActivity();
    }

    @Override
    public void onListItemSelected(String what, int preDef) {
        // Forwards the chosen text and its predefined index to the send dialog; -1 means no
        // predefined index.
        showSendMessageDialog(what, preDef);
    }

    @Override
    public void onListCancelled() {}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            // Only the share item is handled here; other ids fall through to the superclass.
            case R.id.action_share:
                showOptionMenu();

                return true;
            default:
                break;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        ((FriendDetailsActivity) getActivity()).updateActionBar(true, "");

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written after super so they sit beside the framework state under the keys onCreate
        // expects.
        outState.putString("m_friend", friend.toJsonString());
        outState.putString("m_title", title);
        outState.putLong("m_start", startTime);
        outState.putLong("m_end", endTime);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands the result to every child fragment. An exception from one child is caught, so the
        // remaining children still receive the result.
        if(getChildFragmentManager().getFragments() != null) {
            for(Fragment frag : getChildFragmentManager().getFragments()) {
                try {
                    frag.onActivityResult(requestCode, resultCode, data);
                }
                catch(Exception ex) {
                }
            }
        }
    }

    @Override
    public void onCancel2(int id) {

    }

    /**
     * Only a successful CMD_SEND_MESSAGE is acted on. Its data is the sent message as a string;
     * every record it yields is added to DataStore.
     */
    @Override
    public void onCommandResult(int command, int result, Object data) {
        if (command == PalsAccountDialog.CMD_SEND_MESSAGE) {
            if (result == PalsAccountDialog.RESULT_SUCCESS) {
                String msgString = (String) data;
                FitnessPalsSettings.GcmMessage messageIn = FitnessPalsSettings.GcmMessage.parseFull(getActivity(), msgString);
                if(messageIn != null) {
                    // store in storage
                    DataStore ds = new DataStore(getActivity());
                    ArrayList<MessageRecord> records = messageIn.toRecords(getActivity(), true);
                    for(int i=0; i < records.size(); i++) {
                        ds.addRecord(records.get(i));
                    }
                }

                // The toast appears even when parsing returns null and nothing was stored.
                Toast.makeText(getActivity(), getActivity().getString(R.string.account_sent_message), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onConfirm(int id) {

    }

    @Override
    public void onSelectionCancelled(int id, String userData) {

    }

    @Override
    public void onSelectionItemChosen(int id, int itemId, String userData) {
        // Only item 0 of choice dialog 0 opens messaging; any other dialog id or item is ignored.
        if(id == 0) {
            if(itemId == 0) {
                // message
                openMessageActivity();
            }
        }
    }
}
