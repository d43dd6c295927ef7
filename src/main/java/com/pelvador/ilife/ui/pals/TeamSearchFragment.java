/*
 * Search screen for teams: a text box with search, clear and add-team buttons above a
 * ClubSearchFragment child hosted in R.id.splitter_left. onCreateView wires the buttons and
 * creates that child with the pattern "*" unless the child fragment manager already holds one;
 * searches are then passed to the child's search method. Adding a team opens
 * QSportClubMyTeamActivity through the host activity with request code 309. onActivityResult
 * handles that result and forwards every result to the child fragments.
 */
package com.pelvador.ilife.ui.pals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.log.Logger;
import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.ListDialogFragment;

/**
 * Team search fragment.
 *
 */

public class TeamSearchFragment extends Fragment{
    private final static String TAG = TeamSearchFragment.class.getSimpleName();

    private View rootView;
    private EditText searchInput;
    private Button addTeamButton;
    private Button searchButton;
    private Button clearButton;
    private FitnessPalsSettings profileManager;
    /**
     * Saved state overrides the "m_title" argument in onCreate and is written back in
     * onSaveInstanceState.
     */
    private String title;


    public static TeamSearchFragment newInstance() {
        TeamSearchFragment fragment = new TeamSearchFragment();

        // Assign bundle info
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Does nothing when the child list isn't attached yet, since the transaction from onCreateView
     * is committed asynchronously.
     */
    private void searchTeams(String pattern)
    {
        ClubSearchFragment teams = (ClubSearchFragment) getChildFragmentManager().findFragmentById(R.id.splitter_left);

        if (teams != null)
            teams.search(pattern);
    }

    /**
     * Show tab option dialog.
     */
    private void showOptionsMenu()
    {
        // Looks the dialog up by tag first so repeated taps don't stack a second one.
        FragmentManager fm = getChildFragmentManager();

        // check if dialog is already present
        if(fm.findFragmentByTag("OPTION_MENU") != null)
            return;

        DialogFragment listDialogFragment = ListDialogFragment.newInstance(true);
        listDialogFragment.setCancelable(true);
        listDialogFragment.show(fm, "OPTION_MENU");
    }

    /**
     * getCurrentFocus returns null when no view has focus; the resulting exception is swallowed
     * and the keyboard stays as it is.
     */
    public void hideKeyboard() {

        try {
            InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(this.getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            // no focused view to hide the keyboard from
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The add button starts the activity from the host activity, so this runs only if that
        // activity passes the result on. A successful add shows a toast and switches a parent
        // TeamManageTabsFragment to its first page.
        if (requestCode == 309 && resultCode == Activity.RESULT_OK)
        {
            Toast.makeText(getContext(), getString(R.string.pals_team_add_success), Toast.LENGTH_LONG).show();

            Fragment parent = getParentFragment();

            // set current page to 0
            if (parent instanceof TeamManageTabsFragment)
                ((TeamManageTabsFragment)parent).setCurrentPage(0);
        }

        // dispatch to child as well
        if (this.getChildFragmentManager().getFragments() != null)
        {
            // Forwards the result to each child fragment; an exception in one is swallowed so the
            // rest still receive it.
            for (Fragment curFragment : getChildFragmentManager().getFragments())
            {
                try {
                    curFragment.onActivityResult(requestCode, resultCode, data);
                }
                catch (Exception e) {
                    // ignore failures in child fragments
                }
            }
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

        if (args != null){
            title = args.getString("m_title");
        }

        if (savedInstanceState != null){
            title = savedInstanceState.getString("m_title");
        }

        profileManager = FitnessPalsSettings.load(getActivity());
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, final int nextAnim) {
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);

        // Loads the resource directly only when the default supplies no animation but a resource
        // id was given; the listener's callbacks are empty.
        if (anim == null && nextAnim != 0) {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if (anim != null)
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });
        }
        return anim;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(false);

        rootView = inflater.inflate(R.layout.pals_team_search, container, false);
        // The root takes focus in touch mode, which keeps the initial focus off the search box.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        searchInput = (EditText) rootView.findViewById(R.id.edtSearchTeam);

        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Enter on key down only hides the keyboard and is consumed; it does not run a
                // search, which needs the search button.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Both buttons are enabled only while the box holds text; they start disabled
                // further down.
                String str = charSequence.toString();
                clearButton.setEnabled(!TextUtils.isEmpty(str));
                searchButton.setEnabled(!TextUtils.isEmpty(str));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        addTeamButton = (Button) rootView.findViewById(R.id.btnAddTeam);
        addTeamButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                // editMode 3 with an empty teamID; the result returns with request code 309 to
                // onActivityResult above.
                Intent intent = new Intent(getActivity(), QSportClubMyTeamActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("title", getString(R.string.pals_team_add));
                bundle.putInt("editMode", 3);
                bundle.putString("teamID", "");
                intent.putExtras(bundle);
                getActivity().startActivityForResult(intent, 309);
            }
        });

        searchButton = (Button) rootView.findViewById(R.id.btnSearchTeam);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                String str = searchInput.getText().toString();
                searchTeams(str);
            }
        });

        clearButton = (Button) rootView.findViewById(R.id.btnClearTeam);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Emptying the text disables both buttons through the watcher, and the list is
                // reset to the "*" pattern used at startup.
                searchInput.setText("");
                searchTeams("*");
            }
        });

        searchButton.setEnabled(false);
        clearButton.setEnabled(false);

        FragmentManager fm = this.getChildFragmentManager();
        ClubSearchFragment curFrag = (ClubSearchFragment) fm.findFragmentById(R.id.splitter_left);

        // After recreation the child manager restores the existing list, so a new one is added
        // only on first creation.
        if (curFrag == null)
        {
            curFrag = ClubSearchFragment.newInstance("*");
            fm.beginTransaction().replace(R.id.splitter_left, curFrag).commit();
        }


        return rootView;
    }

    @Override
    public void onDestroy() {
        Logger.log(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // menu_options opens the option dialog and consumes the selection.
        if(item.getItemId() == R.id.menu_options){
            showOptionsMenu();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate ahead of the arguments.
        outState.putString("m_title", title);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

}
