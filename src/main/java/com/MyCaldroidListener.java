/*
 * Drives a Caldroid calendar screen. A tapped date is coloured as selected, and that day's events
 * are fetched with a POST to the user's server and listed in the RecyclerView through the inner
 * adapter. Each month the calendar reports triggers a second query for the whole month, and the
 * days with a positive count get an indicator drawable. The two kinds of marks share state:
 * selected_dates holds every date ever coloured as selected, eventsMap holds the month's
 * indicators, and each new selection resets the earlier dates and then reapplies eventsMap.
 * Swipe-to-refresh fetches the last selected day again.
 */
package com;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.net.URL;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementation of {@link com.roomorama.caldroid.CaldroidListener} for the calendar screen.
 */
public class MyCaldroidListener extends CaldroidListener {
    private final CaldroidFragment caldroid;
    private final Fragment caldroidContainer;
    /**
     * Replaced on each month query by generateEventIndicator. clearPrevDates reapplies it, so
     * indicators reset by a selection come back.
     */
    private Map<Date, Drawable> eventsMap = new HashMap<>();
    /**
     * Dates are added on every selection, and today is added when the current month loads. Nothing
     * is ever removed, so clearPrevDates walks the whole history each time.
     */
    private List<Date> selected_dates;
    private EventsAdapter eventsAdapter;
    private RecyclerView recyclerView;
    /**
     * Set by the EventsAdapter constructor. The adapter and deleteRecord share this one array, so
     * a row removed here is also gone from getItemCount.
     */
    private JSONArray eventDetails;
    /**
     * Shown by a row's delete confirmation, and dismissed by deleteRecord's callback on success or
     * failure.
     */
    private ProgressDialog dialog = null;
    private CalendarFragment.CalendarFragmentInteractionListener mListener;
    private SwipeRefreshLayout refreshLayout;
    private String firstDay;
    private JoforceModule joforceModule;
    /**
     * The last day requested, in yyyy-MM-dd form. The refresh listener sends it again.
     */
    private String selectedDate;
    private TextView noRecord;

    MyCaldroidListener(Fragment fragment, CaldroidFragment caldroidFragment, RecyclerView recyclerView, CalendarFragment.CalendarFragmentInteractionListener calendarFragmentInteractionListener, SwipeRefreshLayout refreshLayout, TextView noRecord) {
        caldroidContainer = fragment;
        caldroid = caldroidFragment;
        selected_dates = new ArrayList<>();
        mListener = calendarFragmentInteractionListener;
        this.recyclerView = recyclerView;
        this.refreshLayout = refreshLayout;
        selectedDate = "";
        this.noRecord = noRecord;
    }

    @Override
    public void onSelectDate(Date date, View view) {
        try {
            // The date is added before clearPrevDates runs. Because the loop there compares by
            // identity, this same Date object is left alone while every earlier entry is reset.
            selected_dates.add(date);
            clearPrevDates(date);
            // The selection colour is applied after clearPrevDates, which reapplies eventsMap. An
            // event day that gets selected therefore shows the selection colour rather than the
            // indicator.
            ColorDrawable colorDrawable = new ColorDrawable(caldroidContainer.getResources().getColor(R.color.colorPrimary));
            caldroid.setBackgroundDrawableForDate(colorDrawable, date);
            caldroid.setSelectedDate(date);
            caldroid.refreshView();
            //details for the new selected date
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            refreshLayout.setRefreshing(true);
            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            // The day goes to the server as yyyy-MM-dd, so a day in March of year Y is sent as
            // Y-03-dd.
            getEventDetails(formatter.format(date));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onChangeMonth(int month, int year) {
        super.onChangeMonth(month, year);
        try {
            ((HomeActivity) caldroidContainer.getActivity()).getSupportActionBar().setTitle(getMonth(month) + " " + year);
            // Caldroid reports the first month shown here too, so every month shown gets its marks;
            // only the current month highlights today.
            Calendar cal = Calendar.getInstance();
            // Caldroid months run 1 to 12, while Calendar.MONTH runs 0 to 11, hence the +1. For
            // example, March is 3 here and 2 from Calendar.
            putEventIndicator(month, year, month == cal.get(Calendar.MONTH) + 1 && year == cal.get(Calendar.YEAR));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCaldroidViewCreated() {
        super.onCaldroidViewCreated();
        try {
            // The built-in header and arrows are hidden, and the month name moves to the action
            // bar title, which onChangeMonth keeps current.
            caldroid.getMonthTitleTextView().setVisibility(View.GONE);
            caldroid.getLeftArrowButton().setVisibility(View.GONE);
            caldroid.getRightArrowButton().setVisibility(View.GONE);
            ((HomeActivity) caldroidContainer.getActivity()).getSupportActionBar().setTitle(getMonth(caldroid.getMonth()) + " " + caldroid.getYear());
            // Selecting today loads its events as soon as the calendar exists. The refresh
            // listener is attached only afterwards.
            initialCall();
            setRefresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initialCall() {
        // The view argument is null here, which onSelectDate does not read.
        this.onSelectDate(new Date(), null);//seting current date as the selected date for details
    }

    private void setRefresh() {
        refreshLayout.setOnRefreshListener(
                () -> {
                    refreshLayout.setRefreshing(true);
                    // Fetching data from server
                    getEventDetails(selectedDate);
                }
        );

    }

    private void clearPrevDates(Date selectedDate) {
        try {
            for (Date date : selected_dates) {
                // Compares by reference, not by calendar day. The date just selected is skipped
                // only because it is the very object added in onSelectDate.
                if (date != selectedDate) {
                    caldroid.setBackgroundDrawableForDate(caldroidContainer.getResources().getDrawable(R.color.default_background, null), date);
                    caldroid.clearSelectedDate(date);
                }
            }
            caldroid.setBackgroundDrawableForDates(eventsMap);//to show the eventmarks
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getMonth(int month) {
        // month is 1-based, so 1 picks index 0, the first month name in the default locale.
        return new DateFormatSymbols().getMonths()[month - 1];
    }

    private void getEventDetails(String date) {
        try {
            selectedDate = date;
            System.out.println("selected date:" + date);
            // Hidden before each fetch. generateEventDetails shows it again only when the day
            // comes back empty.
            noRecord.setVisibility(View.GONE);

            // The date is placed straight into the GraphQL-style query string. day: true asks for
            // a single day's events.
            URL url = new URL(mListener.getUserURL() + ModelsKt.getApiUrl() + "&query={ calendar_view(module: \"Calendar\", date: \"" + date + "\", day: true ) { events { count date } } }&action=calendar_view");
            new NetworkConnection.Builder(url,
                    new NetworkConnection.Listener() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            System.out.println("response from get " + response);
                            JSONArray details = null;
                            try {
                                details = response.getJSONObject("data").getJSONObject("calendar_view").getJSONArray("events");
                                // The adapter is built from the events array even when it is
                                // empty, so the previous day's rows are replaced by an empty list.
                                generateEventDetails(details); //to generate details after fetching event record details
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Reached whether or not parsing succeeded, so the spinner always
                            // stops once a response arrives.
                            refreshLayout.setRefreshing(false);
                        }

                        @Override
                        public void onFailed(String cause, ConnectionErrorCode errorCode) {
                            refreshLayout.setRefreshing(false);
                        }
                    }, caldroidContainer.getContext()).setMethod("POST")
                    .addBodyParam("token", mListener.getUserToken())
                    .build()
                    .Connect();

        } catch (Exception e) {
            e.printStackTrace();
            refreshLayout.setRefreshing(false);
        }
    }

    private void generateEventDetails(JSONArray details) {
        try {
            if (details.length() == 0) {
                noRecord.setVisibility(View.VISIBLE);
            }
            eventsAdapter = new EventsAdapter(details);
            recyclerView.setAdapter(eventsAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void putEventIndicator(int month, int year, Boolean isCurrent) {
        try {
            // The month string is not zero-padded and the field order depends on the month. Month
            // 3 of year Y gives 01-03-Y, while month 11 gives Y-11-01.
            String firstDayOfTheMonth = year + "-" + month + "-" + "01";
            if (month < 10) {
                firstDayOfTheMonth = "01-0" + month + "-" + year;
            }

            //get first date to get all the days in the month
            firstDay = firstDayOfTheMonth;

            ConnectivityManager cm = (ConnectivityManager) caldroidContainer.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

            // day: false asks for the whole month starting from the day built above. Each event
            // carries a count and a date.
            URL url = new URL(mListener.getUserURL() + ModelsKt.getApiUrl() + "&query={ calendar_view(module: \"Calendar\", date: \"" + firstDayOfTheMonth + "\", day: false) { events { count date } } }&action=calendar_view");
            System.out.println("get all events url" + url);
            new NetworkConnection.Builder(url,
                    new NetworkConnection.Listener() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            System.out.println("response put event indicator:" + response);
                            JSONArray details;
                            try {

                                details = response.getJSONObject("data").getJSONObject("calendar_view").getJSONArray("events");
                                System.out.println("events in puteventindicator adaptor" + details);
                                // The refresh spinner is stopped in generateEventIndicator when it
                                // succeeds, and in onFailed below otherwise.
                                generateEventIndicator(details, isCurrent);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                        }

                        @Override
                        public void onFailed(String cause, ConnectionErrorCode errorCode) {
                            System.out.println("failed :" + cause);
                            refreshLayout.setRefreshing(false);
                        }
                    }, caldroidContainer.getContext()).setMethod("POST")
                    .addBodyParam("token", mListener.getUserToken())
                    .build()
                    .Connect();

        } catch (Exception ex) {
            System.out.println("Exception in put event indicator:" + ex);
            ex.printStackTrace();
        }
    }

    private void generateEventIndicator(JSONArray details, Boolean isCurrent) {
        try {

            // A fresh map, so indicators from the month shown before do not carry over.
            eventsMap = new HashMap<>();
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
            System.out.println("Date Formater" + sdf);
            for (int i = 0; i < details.length(); i++) {

                JSONObject jobj = details.getJSONObject(i);
                if (jobj.getInt("count") > 0) {
                    // Slashes are turned into dashes so the MM-dd-yyyy pattern can parse them. For
                    // example, 03/15/Y becomes 03-15-Y. A date in another form throws
                    // ParseException and ends the whole loop in the catch below, before any
                    // indicators are set.
                    Date eventdate = sdf.parse(jobj.getString("date").replace("/", "-"));

                    eventsMap.put(eventdate, caldroidContainer.getResources().getDrawable(R.drawable.event_indicator, null));//marking the dates with events in calendar

                }
            }
            caldroid.setBackgroundDrawableForDates(eventsMap);
            // Only for the current month: today is coloured as selected and recorded in
            // selected_dates, so the next selection resets it like any other.
            if (isCurrent) {
                ColorDrawable colorDrawable = new ColorDrawable(caldroidContainer.getResources().getColor(R.color.colorPrimary));
                caldroid.setBackgroundDrawableForDate(colorDrawable, new Date());//highlighting today's date
                selected_dates.add(new Date());
            }
            caldroid.refreshView();
            refreshLayout.setRefreshing(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deleteRecord(String record_id, String module, int pos) {
        try {
            // The record id and module are placed straight into the mutation text. Module is also
            // sent as a URL parameter.
            URL url = new URL(mListener.getUserURL() + ModelsKt.getApiUrl() + "&query=mutation { delete_record(module: \"" + module + "\", id:\"" + record_id + "\") }&module=" + module);
            System.out.println("delete ur l" + url);
            new NetworkConnection.Builder(url,
                    new NetworkConnection.Listener() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            System.out.println("json response" + response);
                            try {
                                if (null != dialog)
                                    dialog.dismiss();
                                JSONObject jsonObject = response.getJSONObject("data");
                                // Only the string true counts as deleted. Any other reply leaves
                                // the row in place.
                                if (jsonObject.getString("delete_record").equals("true")) {
                                    eventDetails.remove(pos);
                                    eventsAdapter.notifyItemRemoved(pos);
                                    // Rebinds the rows after the removed one. Their click handlers
                                    // hold the position they were bound with, so they need the new
                                    // index.
                                    eventsAdapter.notifyItemRangeChanged(pos, eventDetails.length());
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailed(String cause, ConnectionErrorCode errorCode) {
                            if (null != dialog)
                                dialog.dismiss();
                        }
                    }, caldroidContainer.getContext())
                    .addBodyParam("token", mListener.getUserToken())
                    .setMethod("POST").build().Connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.MyViewHolder> {

        public EventsAdapter(JSONArray eventDetails) {
            // Writes the outer field rather than keeping its own copy, so the whole class works on
            // one array.
            MyCaldroidListener.this.eventDetails = eventDetails;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            SwipeRevealLayout recordLayout = (SwipeRevealLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.event_record, parent, false);
            return new MyViewHolder(recordLayout);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, int position) {
            try {
                final JSONObject jsonObject = eventDetails.getJSONObject(position);
                TextView start = holder.record.findViewById(R.id.startDate);
                start.setText(jsonObject.getString("startTime"));
                TextView end = holder.record.findViewById(R.id.endDate);
                end.setText(jsonObject.getString("endTime"));
                final TextView label = holder.record.findViewById(R.id.eventLabel);
                label.setText(jsonObject.getString("title"));
                // The second child of the swipe layout is the row's front layer. Tapping it opens
                // the record; the delete and edit buttons sit on the layer revealed by swiping.
                View itemView = holder.record.getChildAt(1);
                itemView.setOnClickListener(v -> {
                    try {
                        // Both constructor arguments are the module currently selected elsewhere
                        // in the app, not the row's module_name.
                        JoforceModule module = new JoforceModule(ModelsKt.getModuleSeleted(), ModelsKt.getModuleSeleted());
                        mListener.showRecordDetails(jsonObject.getString("id"), jsonObject.getString("module_name"), module, label.getText().toString(), null);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                });
                ImageButton deleteRecord = holder.record.findViewById(R.id.deleteRecord);
                ImageButton editRecord = holder.record.findViewById(R.id.editRecord);
                deleteRecord.setOnClickListener(
                        v -> {
                            new AlertDialog.Builder(caldroidContainer.getContext())
                                    .setTitle("Are you sure want to delete?")
                                    .setMessage(label.getText())
                                    .setPositiveButton("Yes", (confirmDialog, which) -> {
                                        try {
                                            // The progress dialog cannot be cancelled and stays
                                            // until deleteRecord's callback dismisses it.
                                            dialog = ProgressDialog.show(caldroidContainer.getActivity(), "", "Deleting. Please wait...", true, false);
                                            // position is the adapter position captured when this
                                            // row was bound. deleteRecord removes that index from
                                            // eventDetails.
                                            deleteRecord(jsonObject.getString("id"), jsonObject.getString("module_name"), position);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    })
                                    .setNegativeButton("Cancel", (confirmDialog, which) -> confirmDialog.dismiss()).create().show();
                        }
                );
                editRecord.setOnClickListener(v -> {
                    try {
                        System.out.println("clicked edit...");
                        mListener.showEditForm(jsonObject.getString("id"), jsonObject.getString("module_name"), label.getText().toString());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                });

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // Read from the shared eventDetails, so it reflects removals made by deleteRecord.
            return eventDetails.length();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            SwipeRevealLayout record;

            MyViewHolder(SwipeRevealLayout view) {
                super(view);
                record = view;
            }
        }

    }
}
