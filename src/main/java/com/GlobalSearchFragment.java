/*
 * A search screen that sends the typed text to the server's global_search query and lists the
 * results grouped by module in an expandable list, with a delete action for each record. When the
 * field has focus and its text is not empty, typing schedules getSearchRecords to run one second
 * after the last change, and pull-to-refresh reruns it at once with the current text. A successful
 * search rebuilds header and datas and wraps them in a new ExpandableListAdapter. callDelete
 * confirms with the user and then hands off to deleteRecord, which removes the row from datas once
 * the server confirms. The server URL and token come from mListener, which onAttach takes from the
 * host context, so attaching must come before any search or delete.
 */
package com;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GlobalSearchFragment extends Fragment {
    private EditText searchText;
    private ImageView close;
    /**
     * Maps each module name to that module's result array, filled from the same loop as header; if
     * a name repeats in one response, header lists it twice but this map keeps only the later
     * array.
     */
    HashMap<String, JSONArray> datas;
    /**
     * Module names in response order; an index here is the group position that deleteRecord uses
     * to find the array to trim.
     */
    List<String> header;
    private ExpandableListAdapter listAdapter;
    private TextView noRecord;
    /**
     * Progress dialog opened by the Yes button in callDelete and closed by deleteRecord's
     * callbacks; it stays null until the first delete is confirmed.
     */
    private ProgressDialog dialog = null;
    private SwipeRefreshLayout swipeRefresh;
    private ExpandableListView expListView;
    private HomeActivity homeActivity;
    private GlobalSearchFragmentInteractionListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_global_search, container, false);
        try {
            searchText = rootView.findViewById(R.id.search_edittext);
            close = rootView.findViewById(R.id.close);
            expListView = rootView.findViewById(R.id.expandableListView);
            noRecord = rootView.findViewById(R.id.noRecord);
            swipeRefresh = rootView.findViewById(R.id.swipeRefresh);

            // Pull-to-refresh searches immediately with whatever is in the field, skipping the
            // one-second delay and the focus and empty-text checks used while typing.
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    getSearchRecords(searchText.getText().toString());
                }
            });

            close.setColorFilter(Color.GRAY);
            // Clearing the text also fires the watcher, whose empty-text branch cancels any
            // pending search and stops the spinner.
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close.setColorFilter(Color.GRAY);
                    searchText.setHint(getString(R.string.type_for_search));
                    searchText.setText("");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            if (getView() != null) {
                Toolbar toolbar = getView().findViewById(R.id.globalSearch_toolbar);
                toolbar.setTitleTextColor(Color.WHITE);
                toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
                ((HomeActivity) getActivity()).setSupportActionBar(toolbar);
                ((HomeActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().onBackPressed();
                    }
                });

                // The watcher is attached only here, so the first search can only happen after the
                // activity has been created.
                setupSearch();
                // listAdapter is a field that outlives the view, so when the view is rebuilt the
                // previous results are shown again without a new request.
                if (listAdapter != null) {
                    expListView.setAdapter(listAdapter);
                    expListView.setVisibility(View.VISIBLE);
                }

                // This check runs after the old results are restored, so with no active network
                // the offline message replaces even those restored results.
                ConnectivityManager connectionManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = connectionManager.getActiveNetworkInfo();
                if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                    noRecord.setText(R.string.no_offline_support_available);
                    noRecord.setVisibility(View.VISIBLE);
                    expListView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement the listener, because every request URL and token below is
            // read from mListener.
            if (context instanceof GlobalSearchFragmentInteractionListener) {
                mListener = (GlobalSearchFragmentInteractionListener) context;
            } else {
                throw new RuntimeException(context.toString()
                        + " must implement OnFragmentInteractionListener");
            }
            // The host is also cast to HomeActivity, the same type that onActivityCreated uses to
            // install the toolbar.
            homeActivity = (HomeActivity) context;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the live field text, so it needs onCreateView to have set searchText first.
     */
    public String getSearchText() {
        return searchText.getText().toString();
    }

    /**
     * Callbacks that let the host open a record or its edit form; getUserURL and getUserToken,
     * called elsewhere in this class, come from the parent FragmentInteractionListener.
     */
    public interface GlobalSearchFragmentInteractionListener extends FragmentInteractionListener {
        void showRecordDetails(String recordId, String moduleName, JoforceModule joforceModule, String recordName, String notificationId);

        void showEditForm(String recordId, String moduleName, String recordName);
    }

    private void setupSearch() {

        // The handler is created on the thread that runs setupSearch (the main thread during
        // onActivityCreated), so the delayed search also runs there and can touch the views. For
        // example, typing "abc" quickly posts three callbacks, each cancelling the one before, and
        // only the search for "abc" runs, 1000 ms after the last key.
        final Handler searchHandler = new Handler();
        searchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence charSequence, int start, int before, int count) {
                try {
                    // A search runs only for non-empty text typed while the field has focus.
                    // Clearing through the close button or setting text without focus only resets
                    // the icon, hint and spinner. Each change drops the search still waiting to run.
                    searchHandler.removeCallbacksAndMessages(null);
                    if (!charSequence.toString().equals("") && searchText.hasFocus()) {
                        noRecord.setVisibility(View.GONE);
                        close.setColorFilter(Color.WHITE);
                        swipeRefresh.setRefreshing(true);
                        expListView.setVisibility(View.GONE);
                        // search shortly after typing
                        searchHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                getSearchRecords(charSequence.toString());
                            }
                        }, 1000);
                    } else {
                        close.setColorFilter(Color.GRAY);
                        searchText.setHint(getString(R.string.type_for_search));
                        swipeRefresh.setRefreshing(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * The group and child positions pick the row to drop later, so they must still point at the
     * same entry in header and datas when the server replies.
     */
    public void callDelete(final String recordId, final String moduleName, final int groupPosition, final int childPosition) {
        try {
            AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                    .setTitle(getString(R.string.areYouSureWantToDelete))
                    .setMessage(moduleName)
                    .setPositiveButton(getString(R.string.yes), (dialogInterface, i) -> {
                        try {
                            // The two flags make the dialog indeterminate and not cancelable, so
                            // it stays up until deleteRecord's success or failure callback
                            // dismisses it.
                            dialog = ProgressDialog.show(getActivity(), "", getString(R.string.deleting_please_wait), true, false);
                            deleteRecord(recordId, moduleName, groupPosition, childPosition);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    })
                    .setNegativeButton(R.string.cancel, (dialogInterface, i) -> dialogInterface.dismiss())
                    .create();
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the whole query into the URL and sends it with POST; any error while building or
     * sending is only printed, leaving the spinner as it was.
     */
    private void getSearchRecords(String searchStr) {
        try {
            // keep quotes in the search text from ending the query string, and encode it for the URL
            String escapedSearchStr = searchStr.replace("\\", "\\\\").replace("\"", "\\\"");
            URL globalSearchURI = new URL(mListener.getUserURL() + ModelsKt.getApiUrl() + "&query={" + " global_search(value: \""
                    + URLEncoder.encode(escapedSearchStr, "UTF-8") + "\") { results { module data { name id } } } }" + "&action=global_search&token=" + mListener.getUserToken());
            System.out.println("searched string:" + searchStr);
            new NetworkConnection.Builder(globalSearchURI, new NetworkConnection.Listener() {

                @Override
                public void onSuccess(JSONObject object) {
                    try {
                        System.out.println("json object:" + object);

                        JSONObject jsonObject = object.getJSONObject("data");
                        jsonObject = jsonObject.getJSONObject("global_search");
                        final JSONArray jsonArr = jsonObject.getJSONArray("results");
                        System.out.println("success results :" + jsonArr);
                        // An empty result list shows the no-record message and hides the keyboard
                        // so the message can be seen.
                        if (jsonArr.length() == 0) {
                            noRecord.setText(getString(R.string.no_record_found));
                            noRecord.setVisibility(View.VISIBLE);
                            swipeRefresh.setRefreshing(false);
                            expListView.setVisibility(View.GONE);
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                        } else {
                            // Both collections are replaced rather than cleared, so the adapter
                            // from the previous search keeps its own data until the new adapter
                            // takes over.
                            header = new ArrayList<String>();
                            datas = new HashMap<String, JSONArray>();
                            //to get header value
                            for (int j = 0; j < jsonArr.length(); j++) {
                                JSONObject obj = jsonArr.getJSONObject(j);
                                JSONArray array = obj.getJSONArray("data");

                                // Adding at index j always appends here, since j equals the
                                // current size of header.
                                header.add(j, obj.getString("module"));
                                datas.put(obj.getString("module"), array);

                            }
                            listAdapter = new ExpandableListAdapter(getContext(), header, datas, GlobalSearchFragment.this, mListener);

                            expListView.setAdapter(listAdapter);
                            expListView.setVisibility(View.VISIBLE);
                            // At least one group exists in this branch, so the first module opens
                            // with its records visible.
                            expListView.expandGroup(0);
                            swipeRefresh.setRefreshing(false); // dismiss the progress bar

                        }
                    } catch (Exception e) {
                        System.out.println("exception in expand" + e);
                        e.printStackTrace();
                        noRecord.setText(R.string.no_record_found);
                        noRecord.setVisibility(View.VISIBLE);
                        swipeRefresh.setRefreshing(false);
                    }
                }

                @Override
                public void onFailed(String msg, ConnectionErrorCode connectionErrorCode) {
                    // A failed request hides the list, so earlier results are not left beside the
                    // message.
                    noRecord.setText(R.string.no_record_found);
                    noRecord.setVisibility(View.VISIBLE);
                    swipeRefresh.setRefreshing(false);
                    expListView.setVisibility(View.GONE);
                }
            }, getContext()).setMethod("POST").build().Connect();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Unlike the search, the token goes in the POST body rather than the URL; the module name and
     * record id are placed directly into the mutation text.
     */
    private void deleteRecord(String selectedRecordId, final String moduleName, final int group, final int child) {
        try {
            URL deleteRecord = new URL(mListener.getUserURL() + ModelsKt.getApiUrl() + "&query=mutation { delete_record(module: \""
                    + moduleName + "\", id: \"" + selectedRecordId + "\") }&module=" + moduleName);
            System.out.println("delete url :" + deleteRecord);
            new NetworkConnection.Builder(deleteRecord, new NetworkConnection.Listener() {

                @Override
                public void onSuccess(JSONObject object) {
                    try {
                        // The toast shows only when callDelete has opened a dialog, and it reports
                        // success only when delete_record is the string "true".
                        if (dialog != null) {
                            dialog.dismiss();
                            Toast.makeText(getActivity(), object.getJSONObject("data").getString("delete_record").equals("true")
                                    ? R.string.deleted_successfully : R.string.deleted_failed, Toast.LENGTH_SHORT).show();
                        }
                        System.out.println("json object:" + object);

                        JSONObject jsonObject = object.getJSONObject("data");
                        String response = jsonObject.getString("delete_record");
                        // The local list changes only after the server confirms, so a refused
                        // delete leaves the row in place.
                        if (response.equals("true")) {
                            Log.d("delete", response);
                            // The group position gives the module name through header, and the
                            // child position is removed from that module's array before the
                            // adapter is told to redraw.
                            JSONArray jsonArray = datas.get(header.get(group));
                            jsonArray.remove(child);
                            listAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String msg, ConnectionErrorCode connectionErrorCode) {
                    // On failure only the dialog and toast change, so the list still shows the
                    // record.
                    if (dialog != null) {
                        dialog.dismiss();
                        Toast.makeText(getActivity(), R.string.deleted_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            }, getContext()).setMethod("POST")
                    .addBodyParam("token", mListener.getUserToken()).build().Connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
