/*
 * Shows a month calendar with an event list under it and lets the user start adding a Call,
 * Meeting or Task. onAttach takes the host as the interaction listener, and the Fragment lifecycle
 * runs it before onCreateView. onCreateView then sets up a CaldroidFragment in the calendar
 * container, with a MyCaldroidListener that gets the recycler view, the refresh layout, the
 * empty-state text and the host listener. onActivityCreated makes the fragment's toolbar the
 * activity's action bar. The options menu leads the add action through a dialog that picks a
 * module, then hands the pick to the host.
 */
package com;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.util.Objects;

public class CalendarFragment extends Fragment {

    /**
     * Set in onCreateView and also passed to MyCaldroidListener, so the fragment and the calendar
     * listener both use this one TextView.
     */
    public TextView noRecord;
    /**
     * Set in onAttach; stays null if the host does not implement the interface.
     */
    private CalendarFragmentInteractionListener mListener;

    public CalendarFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked, so the
        // add button would not appear.
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_calendar, container, false);

        // If building the calendar fails, the error is only printed and the inflated view is still
        // returned, so the screen shows without the calendar.
        try {
            RecyclerView recyclerView = view.findViewById(R.id.eventlister_recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

            SwipeRefreshLayout eventRefresh = view.findViewById(R.id.eventRefresh);
            noRecord = view.findViewById(R.id.noRecord);

            CaldroidFragment caldroidFragment = new CaldroidFragment();

            // Gets the host listener as it stands now, which onAttach has already set.
            final CaldroidListener listener = new MyCaldroidListener(CalendarFragment.this, caldroidFragment, recyclerView, mListener, eventRefresh, noRecord);


            // Setup caldroid as an embedded fragment
            Bundle args = new Bundle();
            args.putBoolean(CaldroidFragment.SQUARE_TEXT_VIEW_CELL, false);
            args.putInt(
                    CaldroidFragment.THEME_RESOURCE, R.style.CaldroidDefaultDark);
            args.putInt(CaldroidFragment.START_DAY_OF_WEEK, CaldroidFragment.SUNDAY);
            args.putBoolean(CaldroidFragment.SIX_WEEKS_IN_CALENDAR, false);

            // Arguments go on before the transaction commits, because a fragment's arguments
            // cannot be changed once it is added and its state saved.
            caldroidFragment.setArguments(args);
            caldroidFragment.setCaldroidListener(listener);
            // Uses the activity's fragment manager, not this fragment's child manager.
            // requireNonNull throws if the fragment is detached, and the catch below handles it.
            FragmentTransaction t = Objects.requireNonNull(getActivity()).getSupportFragmentManager()
                    .beginTransaction();
            // replace removes any fragment already in the container, so building this view again
            // does not stack calendars.
            t.replace(R.id.caldroid_container, caldroidFragment).commit();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // getView is null when onCreateView gave no view; the toolbar setup is then skipped.
            if (getView() != null) {
                Toolbar toolbar = getView().findViewById(R.id.calendar_toolbar);
                toolbar.setTitleTextColor(Color.WHITE);
                toolbar.setTitle("");

                InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

                ((HomeActivity) getActivity()).setSupportActionBar(toolbar);
                // This line and the one above cast to HomeActivity. Any other host throws
                // ClassCastException, which the catch prints, and the toolbar setup stops there.
                Objects.requireNonNull(((HomeActivity) getActivity()).getSupportActionBar()).setDisplayHomeAsUpEnabled(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The exception thrown in the else branch is caught by this same try, so a host
            // without the interface only leaves a printed trace and mListener stays null.
            if (context instanceof CalendarFragmentInteractionListener) {
                mListener = (CalendarFragmentInteractionListener) context;
            } else {
                throw new RuntimeException(context.toString()
                        + " must implement OnFragmentInteractionListener");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.add_event:

                // The pick is stored as the selected module before the add form opens for it.
                final String[] modules = {"Calls", "Meetings", "Tasks"};

                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Choose Module");
                builder.setItems(modules, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        ModelsKt.setModuleSeleted(modules[which]);
                        // For example, picking index 1 stores "Meetings" and then calls
                        // showAddForm("Meetings", "Meetings"); the module name is also used as its
                        // label.
                        mListener.showAddForm(modules[which], modules[which]);
                    }
                });
                builder.show();
                // show returns at once and the pick is handled later in onClick; true marks the
                // menu item as handled.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the calendar_add_menu items; their add_event item is handled in
        // onOptionsItemSelected.
        inflater.inflate(R.menu.calendar_add_menu, menu);
    }

    /**
     * Contract the host activity must implement. In this file only showAddForm is called directly;
     * the whole listener is also passed to MyCaldroidListener.
     */
    interface CalendarFragmentInteractionListener extends FragmentInteractionListener {
        void showRecordDetails(String recordId, String moduleName, JoforceModule module, String label, String notificationId);

        void showEditForm(String recordId, String moduleName, String label);

        void showAddForm(String moduleName, String moduleLabel);
    }
}
