/*
 * Shows the opportunities expected to close in a month picked from a three-entry spinner, and lets
 * each row open, edit or delete its record. Picking a month, or pulling to refresh, parses the
 * chosen label into a month number and year and sends a GraphQL get_forecast query to the user's
 * server. The returned records fill a RecyclerView through the inner RecylerAdapter, and an empty
 * result shows a message instead. The fragment's records field and the adapter share one
 * JSONArray, so a confirmed delete removes the entry by position from that array and notifies the
 * adapter. The host must be a HomeActivity implementing OnFragmentInteractionListener.
 */
package com;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;

import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ForecastOpportunities.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class ForecastOpportunities extends Fragment {

    private HomeActivity homeActivity;
    /**
     * Progress dialog shown while a delete runs; it is set in the confirm handler and dismissed by
     * both delete callbacks.
     */
    private ProgressDialog dialog = null;
    /**
     * Last fetched records; after each non-empty fetch the adapter holds this same array, which
     * deleteRecord edits in place.
     */
    private JSONArray records = new JSONArray();
    private Spinner monthSpinner;
    private OnFragmentInteractionListener mListener;
    private RecyclerView forecastRecyclerView;
    private SwipeRefreshLayout swipeToRefresh;
    TextView noRecord;
    /**
     * Month number and year of the last spinner choice, reused by pull-to-refresh; both stay empty
     * until the spinner first reports a selection.
     */
    String selectedMonth = "";
    String selectedYear ="";

    /**
     * Spinner labels: index 0 is the previous month, 1 the current month and 2 the next month.
     */
    String[] months = new String[3];
    private RecylerAdapter recordListRecyclerAdapter;

    /**
     * Set from the night-mode bits of the UI mode in onCreate; bound rows then use black text.
     */
    Boolean isNight = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Masks out everything but the night-mode bits; any value other than night-yes leaves
        // isNight false.
        switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK){
            case Configuration.UI_MODE_NIGHT_YES:
                isNight = true;
                break;

            case Configuration.UI_MODE_NIGHT_NO:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forecast_opportunities, container, false);
        try{
            forecastRecyclerView = view.findViewById(R.id.forecast_recycler_view);
            forecastRecyclerView.setHasFixedSize(true);
            final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            forecastRecyclerView.setLayoutManager(layoutManager);
            // A view built again (after Back) shows the adapter that the fetches update.
            forecastRecyclerView.setAdapter(recordListRecyclerAdapter);
            swipeToRefresh = view.findViewById(R.id.recordRefresh);
            monthSpinner = view.findViewById(R.id.month_spinner);
            noRecord = view.findViewById(R.id.noRecord);
            // Refresh reuses the stored month and year instead of reading the spinner again.
            swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    getForecastOpportunities(selectedMonth,selectedYear);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Runs after onCreateView, so getView() returns the inflated layout; the toolbar
            // becomes the activity's action bar, and its back arrow acts like the Back key.
            Toolbar toolbar = getView().findViewById(R.id.forecast_toolbar);
            toolbar.setTitleTextColor(Color.WHITE);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            toolbar.setTitle(getString(R.string.opportunities_of_month));
            ((HomeActivity) getActivity()).setSupportActionBar(toolbar);
            ((HomeActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().onBackPressed();
                }
            });

            // Labels and the default selection are set first, and only then the listener that
            // turns each selection into a fetch.
            assignMonthSpinner();
            monthSpinnerListener();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws if the host does not implement the listener; the host is also cast to
        // HomeActivity, so it must be one.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        homeActivity = (HomeActivity) context;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu,inflater);
        inflater.inflate(R.menu.forecast_option_menu,menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item){
        // Only the chart item is handled here, and every item still falls through to the
        // superclass.
        if(item.getItemId() == R.id.show_chart)
            mListener.showCharts();
        return super.onOptionsItemSelected(item);
    }

    private void assignMonthSpinner(){
        try {
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(new Date());
            // Labels use the full month name and four-digit year in the default locale;
            // getSpinnerSelectedValues parses them back with the same pattern.
            SimpleDateFormat monthDateformat = new SimpleDateFormat("MMMM yyyy");
            months[1] = monthDateformat.format(calendar.getTime());
            calendar.add(Calendar.MONTH, -1);
            months[0] = monthDateformat.format(calendar.getTime());
            // Resets to now before adding a month, because the calendar was moved back one month
            // for months[0]; adding one to that would give the current month again.
            calendar.setTime(new Date());
            calendar.add(Calendar.MONTH, 1);
            months[2] = monthDateformat.format(calendar.getTime());
            ArrayAdapter<String> monthAdapter = new ArrayAdapter<String>(
                    getContext(),
                    R.layout.spinner_text,
                    R.id.spinner_text_id,
                    months

            );

            monthSpinner.setAdapter(monthAdapter);
            // Preselects the current month.
            monthSpinner.setSelection(1);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void monthSpinnerListener(){
        try{
            monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    getSpinnerSelectedValues();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void getSpinnerSelectedValues(){
        // Skips the work until the labels, spinner and refresh layout exist.
        if(months != null && monthSpinner != null && swipeToRefresh != null){
            // The selected position indexes the months array directly, so the array order must
            // match the adapter's.
            String monthYear = months[monthSpinner.getSelectedItemPosition()];
            SimpleDateFormat monthYearFormat = new SimpleDateFormat("MMMM yyyy");
            // Pattern "M" yields the month number with no leading zero, so a March label gives
            // "3", while "yyyy" gives the four-digit year.
            SimpleDateFormat monthFormat = new SimpleDateFormat("M");
            SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
            try {
                Date date = monthYearFormat.parse(monthYear);
                selectedMonth = monthFormat.format(date);
                selectedYear = yearFormat.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            swipeToRefresh.setRefreshing(true);
            getForecastOpportunities(selectedMonth,selectedYear);
        }
    }

    private void getForecastOpportunities(String selectedMonth,String selectedYear){
        try{
            // Drops a leading zero by keeping only the second character, so "07" becomes "7". An
            // empty month throws here and lands in the outer catch, which shows the generic error.
            if(selectedMonth.charAt(0) == '0'){
                selectedMonth = String.valueOf(selectedMonth.charAt(1));
            }
            // Month and year go unquoted into the GraphQL query in the query string, with the
            // offset fixed at 0. The requested fields are the keys onBindViewHolder reads. The
            // token is sent in the URL and again as a body parameter.
            URL url = new URL(mListener.getUserURL()+"/index.php?entryPoint=suiteapi&api=graphql&action=get_forecast&query={ get_forecast( month:"+selectedMonth+",year:"+selectedYear+",next_offset:0) { moreRecords records { id name sales_stage amount date_closed } } }"+"&token="+mListener.getUserToken());
            new NetworkConnection.Builder(url, new NetworkConnection.Listener() {
                @Override
                public void onSuccess(JSONObject responseObject) {
                    try{
                        Log.d("forecast opp",responseObject.toString());
                        records = responseObject.getJSONObject("data").getJSONObject("get_forecast").getJSONArray("records");
                        // Records go from "data.get_forecast.records". A missing key throws into
                        // the catch below, which stops the refresh indicator and shows the error.
                        if (records.length() > 0) {
                            try {
                                forecastRecyclerView.setVisibility(View.VISIBLE);
                                noRecord.setVisibility(View.INVISIBLE);
                                noRecord.setText("");
                            }catch (Exception e){
                            }

                            //Link adapter to list display if not already created
                            if (recordListRecyclerAdapter == null) {
                                recordListRecyclerAdapter = new RecylerAdapter(records);
                                forecastRecyclerView.setAdapter(recordListRecyclerAdapter);
                            }
                            else {
                                // The adapter gets the new array reference, so it and the records
                                // field stay the same object.
                                recordListRecyclerAdapter.setRecords(records);
                                recordListRecyclerAdapter.notifyDataSetChanged();
                            }
                        } else {
                            showAlert(getResources().getString(R.string.no_record_found));
                            // Dropping the adapter makes the next non-empty fetch build and attach
                            // a fresh one; the old one stays on the hidden RecyclerView until
                            // then.
                            recordListRecyclerAdapter = null;
                        }

                        swipeToRefresh.setRefreshing(false);

                    }catch (Exception e){
                        e.printStackTrace();
                        swipeToRefresh.setRefreshing(false);
                        // The view's resources: the fragment may have left its activity by now.
                        showAlert(noRecord.getResources().getString(R.string.something_went_wrong));
                    }
                }

                @Override
                public void onFailed(String errorDescription, ConnectionErrorCode errCode) {
                    // A failed request clears the refresh indicator and shows the generic error in
                    // place of the list.
                    swipeToRefresh.setRefreshing(false);
                    showAlert(noRecord.getResources().getString(R.string.something_went_wrong));
                }
            },getContext()).addBodyParam("token",mListener.getUserToken()).build().Connect();

        }catch (Exception e){
            e.printStackTrace();
            showAlert(getResources().getString(R.string.something_went_wrong));
        }

    }
    /**
     * Hides the list and shows the message in noRecord; if the views do not exist yet, the error
     * is caught and logged.
     */
    private void showAlert(String alertMsg){
        try{
            forecastRecyclerView.setVisibility(View.GONE);
            noRecord.setVisibility(View.VISIBLE);
            noRecord.setText(alertMsg);
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Sends a delete mutation for one record and, if the server confirms, removes the row at
     * position. The position must still match the record's index in records; rebinding the
     * following rows after each removal keeps that true.
     */
    private void deleteRecord(final String recordId, final String module,final int position){
        try {

            //create URL
            URL requestUrl = new URL(mListener.getUserURL() + ModelsKt.getApiUrl() + "&query=mutation { delete_record(module: \"" + module + "\", id: \"" + recordId + "\") }&module=" + module);
            System.out.println("delete url:" + requestUrl);

            //create NetworkConnection object to handle server request
            NetworkConnection networkConn = new NetworkConnection.Builder(requestUrl, new NetworkConnection.Listener() {
                @Override
                public void onSuccess(JSONObject responseObject) {
                    try {

                        // Dismisses the progress dialog whether or not the delete succeeded.
                        if(dialog != null){
                            dialog.dismiss();
                        }
                        // Success means the string "true" under data.delete_record; any other
                        // answer leaves the list unchanged.
                        if(responseObject.getJSONObject("data").getString("delete_record").equals("true")){
                            // Removing from records also removes the entry from the adapter's
                            // list, because both hold the same array.
                            records.remove(position);
                            recordListRecyclerAdapter.notifyItemRemoved(position);
                            // Rows after the removed one shift up; rebinding them refreshes the
                            // positions their click handlers captured.
                            recordListRecyclerAdapter.notifyItemRangeChanged(position, records.length());
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String errorDescription, ConnectionErrorCode errCode) {
                    if(dialog != null){
                        dialog.dismiss();
                    }
                }

            }, getContext()).setMethod("POST").addBodyParam("token", mListener.getUserToken()).build();

            //connect to server and send the delete request
            networkConn.Connect();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Navigation the host provides on top of the shared URL and token calls; this fragment always
     * passes null as the notification id.
     */
    public interface OnFragmentInteractionListener extends FragmentInteractionListener {
        void showCharts();
        void showRecordDetails(String recordId,
                               String moduleName,
                               JoforceModule module,
                               String recordName,
                               String notificationId);
        void showEditForm(String recordId, String moduleName, String recordName);
    }

    private class RecylerAdapter extends RecyclerView.Adapter<RecylerAdapter.ViewHolder>{

        private final ViewBinderHelper viewBinderHelper = new ViewBinderHelper();
        /**
         * Same JSONArray as the fragment's records field; null counts as zero rows.
         */
        private JSONArray forecastrecords;
        RecylerAdapter(JSONArray records) {
            forecastrecords = records;
        }

        void setRecords(JSONArray records){
            forecastrecords = records;
        }

        @NonNull
        @Override
        public RecylerAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The row layout's root must be a SwipeRevealLayout, or this cast fails.
            SwipeRevealLayout view = (SwipeRevealLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.forecast_opportunities_layout, parent, false);
            RecylerAdapter.ViewHolder viewHolder = new RecylerAdapter.ViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
            try{
                // Reads name, sales_stage, date_closed, amount and id. A missing key throws; the
                // catch logs it, and the rest of the row's setup is skipped.
                final JSONObject record = forecastrecords.getJSONObject(position);
                final TextView opp_name = holder.record.findViewById(R.id.opportunities_name);
                opp_name.setText(record.getString("name"));
                final TextView sales_stage = holder.record.findViewById(R.id.sales_stage);
                sales_stage.setText(record.getString("sales_stage"));
                final TextView expected_close_date = holder.record.findViewById(R.id.expected_close_date);
                expected_close_date.setText(record.getString("date_closed"));
                final TextView amount = holder.record.findViewById(R.id.amount);
                amount.setText(record.getString("amount"));
                // Night mode sets the four fields to black, while day mode keeps the layout's own
                // colours.
                if(isNight){
                    opp_name.setTextColor(Color.BLACK);
                    sales_stage.setTextColor(Color.BLACK);
                    expected_close_date.setTextColor(Color.BLACK);
                    amount.setTextColor(Color.BLACK);
                }

                //Front view listener
                holder.record.getChildAt(1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try{
                            Log.d("Item clicked at ",String.valueOf(position));
                            mListener.showRecordDetails(record.getString("id"),
                                    "Opportunities",
                                    new JoforceModule("Opportunities","Opportunities"),
                                    opp_name.getText().toString(),
                                    null);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });

                final ImageButton deleteButton = holder.record.findViewById(R.id.deleteRecord);
                // Delete first asks for confirmation, showing the opportunity's name; only Yes
                // opens the progress dialog and starts the request.
                deleteButton.setOnClickListener(v -> new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.areYouSureWantToDelete))
                        .setMessage(opp_name.getText())
                        .setPositiveButton(getString(R.string.yes), (dialogInterface, which) -> {
                            try {
                                // Stored in the field so deleteRecord's callbacks can dismiss it;
                                // it is indeterminate and cannot be cancelled by the user.
                                dialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.deleting_please_wait), true, false);
                                deleteRecord(record.getString("id"),"Opportunities",position);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss())
                        .create().show());

                final ImageButton editButton = holder.record.findViewById(R.id.editRecord);
                editButton.setOnClickListener(v -> {
                    try{
                        mListener.showEditForm(record.getString("id"),"Opportunities",opp_name.getText().toString());
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                });

            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return forecastrecords == null ? 0 : forecastrecords.length();
        }

        /**
         * Holds the row's SwipeRevealLayout; onBindViewHolder looks up the child views through it
         * on every bind.
         */
        class ViewHolder extends RecyclerView.ViewHolder{
            SwipeRevealLayout record;
            ViewHolder(SwipeRevealLayout myview){
                super(myview);
                record = myview;
            }
        }
    }

}
