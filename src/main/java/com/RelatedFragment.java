/*
 * Shows the records linked to one parent record, grouped by a related module chosen in a spinner.
 * The fragment arguments supply the spinner's label-to-module map, the parent record's id and
 * module, and a JoforceModule that caches the related module's name fields. Choosing a spinner
 * entry resets the list and calls getNameFields, which uses the cached name fields or fetches them
 * with a describe request. It then hands them to getModuleRecords, which posts a related-records
 * query for pageNo and either builds a new adapter or appends to the current one. Scrolling to the
 * end while moreRecords is true asks for the next page, and a pull-to-refresh restarts from page
 * 1. Each row can open, edit or delete its record through the host activity.
 */
package com;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Needs a host activity that implements RelatedFragmentInteractionListener; besides the navigation
 * calls, the server URL and token for every request are read from it.
 */
public class RelatedFragment extends Fragment {

    private Spinner spinner;
    private RecyclerView recyclerView;
    private LinearLayoutManager recyclerViewLayoutManager;
    private ProgressBar loadMoreProgressBar;
    private TextView noRecord;
    private SwipeRefreshLayout swipeToRefresh;
    /**
     * Array behind the adapter: page 1 replaces it, later pages are appended to it, and a
     * successful delete removes from it.
     */
    private JSONArray moduleRecords;
    private RecylerAdapter recordListRecyclerAdapter;
    /**
     * Stops scroll events from starting overlapping page requests; set before pageNo is raised and
     * cleared when the reply arrives or fails.
     */
    private boolean isModuleNextPageLoading;
    /**
     * One-based page number placed in the related-records query.
     */
    private int pageNo=1;
    /**
     * Copied from the server's moreRecords flag after each page, so scrolling only loads more
     * while the last reply said more exist.
     */
    private boolean isNextPageAvailable=false;
    /**
     * Module value looked up from spinnerMenu, not the label shown in the spinner.
     */
    private String selectedModule;
    private String recordId;
    private String moduleName;
    /**
     * Progress dialog shown while a delete runs; deleteRecord's callbacks dismiss it on success
     * and on failure.
     */
    ProgressDialog dialog=null;
    private String[] modulesArr={"leads","accounts","contacts","potentials","products","helpdesk","campaigns","vendors","pricebooks","projecttask","modcomments","calendar"};
    private JoforceModule joforceModule;
    /**
     * Spinner label to module name; empty unless the arguments supply a map, which leaves the
     * spinner with no entries.
     */
    private Map<String, String> spinnerMenu = new HashMap<>();


    private RelatedFragmentInteractionListener mListener;

    /**
     * getUserURL and getUserToken, called below, come from the extended
     * FragmentInteractionListener.
     */
    public interface RelatedFragmentInteractionListener extends FragmentInteractionListener {
        void showRecordDetails(String recordId, String moduleName, JoforceModule joforceModule, String recordName, String notificationId);
        void showEditForm(String recordId, String moduleName, String recordName);
    }

    public RelatedFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view
        // itself.
        View view= inflater.inflate(R.layout.fragment_related, container, false);
        try {
            spinner = view.findViewById(R.id.related_spinner);
            recyclerView = view.findViewById(R.id.recordlister_recycler_view);
            recyclerViewLayoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(recyclerViewLayoutManager);
            loadMoreProgressBar = view.findViewById(R.id.load_more_progressbar);
            noRecord = view.findViewById(R.id.noRecord);
            swipeToRefresh = view.findViewById(R.id.recordRefresh);
            if (getArguments().getSerializable("SpinnerMenu") != null) {
                spinnerMenu = (HashMap<String, String>) getArguments().getSerializable("SpinnerMenu");
            }
            // Both keys must be present; if either is missing neither field is set.
            if (getArguments().getString("ModuleName") != null && getArguments().getString("RecordId") != null) {
                recordId = getArguments().getString("RecordId");
                moduleName = getArguments().getString("ModuleName");
            }
            if (getArguments().getSerializable("JOFORCE_MODULE") != null) {
                joforceModule = (JoforceModule) getArguments().getSerializable("JOFORCE_MODULE");
            }

            // A pull-to-refresh reruns the name-field lookup and record fetch for the current
            // module from its first page.
            swipeToRefresh.setOnRefreshListener(() -> {
                pageNo=1;
                getNameFields();
            });
        }catch (Exception e){
            e.printStackTrace();
        }
        return view;
    }



    /**
     * Runs after onCreateView, so the spinner and recycler view found there exist. A spinner with
     * items normally reports its first entry as selected once laid out, which starts the first
     * load.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            addItemsOnSpinner();
            setupRecyclerView();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity is kept as the listener for URLs, tokens and navigation.
            if (context instanceof RelatedFragmentInteractionListener) {
                mListener = (RelatedFragmentInteractionListener) context;
            } else {
                throw new RuntimeException(context.toString()
                        + " must implement OnFragmentInteractionListener");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Labels come from the map's keys, so the spinner order follows HashMap iteration order, not
     * the order the map was filled in.
     */
    private void addItemsOnSpinner() {
        try {
            List<String> list = new ArrayList<String>();
            if (spinnerMenu.size() > 0) {
                for(Map.Entry<String, String> entry : spinnerMenu.entrySet()) {
                    list.add(entry.getKey());
                }
            }
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.related_text, R.id.related_text_id, list);
            spinner.setAdapter(dataAdapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    TextView tv = view.findViewById(R.id.related_text_id);
                    // Shows the selected entry's text in white.
                    tv.setTextColor(Color.WHITE);
                    String selectedLabel = (String) parent.getSelectedItem();
                    selectedModule = spinnerMenu.get(selectedLabel);
                    // The list and the cached name fields are reset so the new module's name
                    // fields are fetched. Without this, the previous module's fields would be used
                    // for the new query.
                    clearRecycler();
                    joforceModule.setRelatedNameFieldsStr("");
                    joforceModule.setRelatedNameFields(new JSONArray());
                    getNameFields();
                    // Attaches the current adapter, which is null or emptied at this point;
                    // getModuleRecords installs a new one when page 1 arrives.
                    recyclerView.setAdapter(recordListRecyclerAdapter);
                }
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }  catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns paging to its first-page state. Setting moduleRecords to null makes the next reply
     * take the new-adapter path, and the adapter's clear makes getItemCount return 0.
     */
    private void clearRecycler(){
        try {
            pageNo = 1;
            moduleRecords = null;
            isModuleNextPageLoading = false;
            isNextPageAvailable = false;
            if(recordListRecyclerAdapter!=null && recyclerView!=null){
                recordListRecyclerAdapter.clear();
                recordListRecyclerAdapter.notifyDataSetChanged();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Endless scrolling: when the last item is on screen and more records exist, the next page is
     * requested.
     */
    private void setupRecyclerView() {
        try {
            recyclerView.setHasFixedSize(true);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    if (isModuleNextPageLoading)
                        return;

                    int visibleItemCount = recyclerViewLayoutManager.getChildCount();
                    int totalItemCount = recyclerViewLayoutManager.getItemCount();
                    int firstVisibleItemPosition = recyclerViewLayoutManager.findFirstVisibleItemPosition();

                    // Example: first visible position 15 with 5 visible items and 20 in total
                    // gives 20 >= 20, so page pageNo+1 is requested.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount) {
                        if (isNextPageAvailable) {
                            // Set before the request so the scroll events that follow return early
                            // until a reply arrives.
                            isModuleNextPageLoading=true;
                            loadMoreProgressBar.setVisibility(View.VISIBLE);
                            pageNo++;
                            getNameFields();
                        }
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Supplies name fields to getModuleRecords: the cached pair is used when both the array and
     * the string are non-empty. Otherwise the schema is fetched and cached first, so later pages
     * and refreshes of the same module skip that request.
     */
    private void getNameFields() {
        try{
            swipeToRefresh.setRefreshing(true);
            noRecord.setVisibility(View.GONE);
            if(joforceModule.getRelatedNameFields().length()>0&&!joforceModule.getRelatedNameFieldsStr().equals("")){
                getModuleRecords(joforceModule.getRelatedNameFieldsStr(),joforceModule.getRelatedNameFields());
            }else{
                // Asks the server for the nameFields of selectedModule; the token goes in the POST
                // body.
                URL url = new URL(mListener.getUserURL()+ ModelsKt.getApiUrl()+"&query={ get_schema(module: \""+selectedModule+"\") { nameFields } }&module="+selectedModule+"&action=describe");
                new NetworkConnection.Builder(url, new NetworkConnection.Listener() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            Log.d("related names",response.toString());
                            String names="";
                            JSONArray nameFields=response.getJSONObject("data").getJSONObject("get_schema").getJSONArray("nameFields");
                            joforceModule.setRelatedNameFields(nameFields);
                            // Builds a space-led list that is spliced after id in the records
                            // query, e.g. ["a","b"] gives " a b".
                            for(int m=0;m<nameFields.length();m++){
                                names+=" "+nameFields.getString(m);
                            }
                            joforceModule.setRelatedNameFieldsStr(names);
                            getModuleRecords(names,nameFields);

                        }catch (Exception e){
                            // A reply without data.get_schema.nameFields ends here and shows the
                            // no-record text.
                            e.printStackTrace();
                            noRecord.setVisibility(View.VISIBLE);
                            swipeToRefresh.setRefreshing(false);
                        }
                    }

                    @Override
                    public void onFailed(String error, ConnectionErrorCode errorCode) {
                        noRecord.setVisibility(View.VISIBLE);
                        swipeToRefresh.setRefreshing(false);
                    }

                }, getContext()).setMethod("POST").addBodyParam("token", mListener.getUserToken()).build().Connect();
            }
        }catch (Exception e){
            e.printStackTrace();
            noRecord.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts the related-records query for the parent module and id, the selected related module
     * and pageNo. It asks for id plus the name fields of each record and the moreRecords flag.
     */
    private void getModuleRecords(String names, JSONArray nameFields) {
        try{
            noRecord.setVisibility(View.GONE);
            URL url = new URL(mListener.getUserURL()+ModelsKt.getApiUrl()+"&query={ get_related_records(module: \""+moduleName+"\", id: "+recordId+", related_module: \""+selectedModule+"\", page: "+pageNo+" ) { related_records { id "+names+" } moreRecords } }&related_module="+selectedModule+"&action=get_related_records");
            new NetworkConnection.Builder(url, new NetworkConnection.Listener() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        Log.d("related records",response.toString()+"records");
                        // Any parsed reply ends the loading state so scrolling can trigger again.
                        isModuleNextPageLoading=false;
                        JSONObject getRelatedRecords=response.getJSONObject("data").getJSONObject("get_related_records");
                        isNextPageAvailable=getRelatedRecords.getBoolean("moreRecords");
                        // Rows are labelled from the name fields, so without them nothing is
                        // shown.
                        if(nameFields!=null&&nameFields.length()>0){
                            JSONArray relatedRecords=getRelatedRecords.getJSONArray("related_records");
                            if(relatedRecords!=null&&relatedRecords.length()>0){
                                // A later page is appended only when a list and adapter already
                                // exist. Example: 20 rows plus a second page of 10 gives 30 in the
                                // same array, which the adapter is then pointed at. Otherwise the
                                // reply replaces the list.
                                if(pageNo>1&&moduleRecords!=null&&recordListRecyclerAdapter!=null){
                                    for (int i = 0; i < relatedRecords.length(); i++) {
                                        moduleRecords.put(relatedRecords.get(i));
                                    }
                                    recordListRecyclerAdapter.setRecords(moduleRecords);
                                    recordListRecyclerAdapter.notifyDataSetChanged();
                                    isModuleNextPageLoading=false;
                                }else {
                                    // First page, or first reply after clearRecycler: a new
                                    // adapter replaces the old one.
                                    moduleRecords=relatedRecords;
                                    recordListRecyclerAdapter = new RecylerAdapter(moduleRecords,nameFields);
                                    recyclerView.setAdapter(recordListRecyclerAdapter);
                                }
                                swipeToRefresh.setRefreshing(false);
                                loadMoreProgressBar.setVisibility(View.GONE);
                            }
                            else{
                                // An empty reply shows the no-record text, on any page.
                                noRecord.setVisibility(View.VISIBLE);
                                loadMoreProgressBar.setVisibility(View.GONE);
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        swipeToRefresh.setRefreshing(false);
                        loadMoreProgressBar.setVisibility(View.GONE);
                        noRecord.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onFailed(String error, ConnectionErrorCode errorCode) {
                    swipeToRefresh.setRefreshing(false);
                    loadMoreProgressBar.setVisibility(View.GONE);
                    noRecord.setVisibility(View.VISIBLE);
                    // A next page that failed is asked for again on the next scroll.
                    if(isModuleNextPageLoading){
                        pageNo--;
                        isModuleNextPageLoading=false;
                    }
                }
            }, getContext()).setMethod("POST").addBodyParam("token", mListener.getUserToken()).build().Connect();
        }catch (Exception e){
            e.printStackTrace();
            swipeToRefresh.setRefreshing(false);
            loadMoreProgressBar.setVisibility(View.GONE);
            noRecord.setVisibility(View.VISIBLE);
        }
        finally {
            swipeToRefresh.setRefreshing(false);
        }
    }

    /**
     * Sends a delete_record mutation for the given module and id. On success the row at position
     * is removed from moduleRecords and from the adapter.
     */
    private void deleteRecord(String recordId,String module,int position) {
        try {
            URL url = new URL(mListener.getUserURL()+ModelsKt.getApiUrl()+"&query=mutation { delete_record(module: \""+module+"\", id: "+recordId+") }&module="+module);
            System.out.println("url :" + url);
            new NetworkConnection.Builder(url, new NetworkConnection.Listener() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (dialog!=null){
                            dialog.dismiss();
                        }
                        String deleteRecord=response.getJSONObject("data").getString("delete_record");
                        // The result arrives as a string, and only the text "true" counts as
                        // deleted.
                        if(deleteRecord.equals("true")) {
                            moduleRecords.remove(position);
                            recordListRecyclerAdapter.notifyItemRemoved(position);
                            // Rebinds the rows after the removed one so their click handlers
                            // capture their new positions; without it a later delete would use a
                            // stale index.
                            recordListRecyclerAdapter.notifyItemRangeChanged(position, moduleRecords.length());
                        }

                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
                @Override
                public void onFailed(String error, ConnectionErrorCode errorCode) {
                    if (dialog!=null){
                        dialog.dismiss();
                    }
                }
            }, getContext()).setMethod("POST").addBodyParam("token", mListener.getUserToken()).build().Connect();

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Each row is a SwipeRevealLayout whose label is built from the first one or two name fields.
     * The label opens the record, and the swipe buttons edit or delete it.
     */
    public class RecylerAdapter extends RecyclerView.Adapter<RecylerAdapter.MyViewHolder> {

        /**
         * The same JSONArray object the fragment holds as moduleRecords, so appends and removals
         * there are seen here after a notify call.
         */
        private JSONArray records;
        /**
         * Tracks open or closed state for each swipe row, keyed by its position as a string.
         */
        private final ViewBinderHelper viewBinderHelper = new ViewBinderHelper();
        private JSONArray nameFields;

        RecylerAdapter(JSONArray records,JSONArray nameFields) {
            this.records = records;
            this.nameFields=nameFields;
        }

        void setRecords(JSONArray records){
            this.records=records;
        }

        /**
         * After this getItemCount returns 0, so no bind reads the null arrays.
         */
        void clear(){
            records=null;
            nameFields=null;
        }

        class MyViewHolder extends RecyclerView.ViewHolder{
            SwipeRevealLayout record;
            MyViewHolder(SwipeRevealLayout record) {
                super(record);
                this.record = record;
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            SwipeRevealLayout itemView = (SwipeRevealLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.record, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            try {
                JSONObject record= records.getJSONObject(position);

                TextView recordLabel = holder.record.findViewById(R.id.recordLabel);

                // Two or more name fields give both values joined by a space, e.g. "A" and "B"
                // become "A B". A single field is shown alone, and any beyond the second are
                // ignored.
                if(nameFields.length()>=2){
                    recordLabel.setText(record.getString(nameFields.getString(0))+" "+record.getString(nameFields.getString(1)));
                }
                else{
                    recordLabel.setText(record.getString(nameFields.getString(0)));
                }
                recordLabel.setOnClickListener(view -> {
                    try {
                        // Passes the record's own module_name and the displayed label; no
                        // notification id applies here.
                        mListener.showRecordDetails(record.getString("id"), record.getString("module_name"), joforceModule, recordLabel.getText().toString(), null);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                });

                ImageButton editRecord = holder.record.findViewById(R.id.editRecord);
                editRecord.setOnClickListener(view -> {
                    try {
                        mListener.showEditForm(record.getString("id"), record.getString("module_name"), recordLabel.getText().toString());
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                });

                ImageButton deleteRecord = holder.record.findViewById(R.id.deleteRecord);
                // Deletes only after the user confirms in a dialog that shows the record's label.
                deleteRecord.setOnClickListener(view -> {
                    new AlertDialog.Builder(getContext())
                            .setTitle("Are you sure want to delete?")
                            .setMessage(recordLabel.getText())
                            .setPositiveButton("Yes", (dialogInterface, which) -> {
                                try {
                                    // Indeterminate and not cancelable, so it stays until
                                    // deleteRecord's callback dismisses it.
                                    dialog = ProgressDialog.show(getActivity(), "", "Deleting. Please wait...", true, false);
                                    System.out.println("modulename:"+record.getString("module_name"));
                                    // position is the index captured when this row was bound.
                                    deleteRecord(record.getString("id"),record.getString("module_name"),position);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            })
                            .setNegativeButton("Cancel", (dialogInterface, which) -> dialogInterface.dismiss())
                            .create()
                            .show();
                });
            }catch (Exception e){
                e.printStackTrace();
            }
            // Outside the try, so the swipe state is bound even when reading the record's fields
            // fails.
            viewBinderHelper.bind(holder.record, String.valueOf(position));
        }

        @Override
        public int getItemCount() {
            // A null array, after clear or before any load, shows no rows.
            return records == null ? 0 : records.length();
        }
    }

}
