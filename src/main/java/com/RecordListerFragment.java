/*
 * Shows one CRM module's records as a list of swipeable rows that load page by page from the
 * server, with search, favourites and sorting. Each request puts a GraphQL query in the URL and
 * sends the user token in a POST body. Replies replace or extend the shared moduleRecords array
 * behind the adapter. onCreate reads the module and the reference flag from the arguments, and
 * onAttach binds the host as listener. onCreateView finds the views, and onActivityCreated wires
 * the toolbar, refresh, scrolling and search before the first load. Search and favourites set the
 * current list aside in a cache and put it back when they end. Row taps either hand the chosen id
 * back to the host in reference mode or open details, edit or delete.
 */
package com;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordListerFragment extends Fragment {
    /**
     * Bundle key under which newInstance stores the module; onCreate reads it back with the same
     * key, just as both use the literal "Reference" for the flag.
     */
    private static final String JOFORCE_MODULE = "RECORD_LISTER_JOFORCE_MODULE";

    /**
     * Static, so favourites mode is shared by every instance of this fragment and outlives any one
     * of them; getFiltersAndRecord (outside reference mode) and onResume turn it off again.
     */
    private static Boolean favourite = false;
    private static Boolean favEdit = false;

    /**
     * Null means no list has been built yet; onActivityCreated fetches in that case and otherwise
     * reattaches this adapter without a request, and init nulls it to force a fresh fetch.
     */
    private RecylerAdapter recordListRecyclerAdapter;
    private JoforceModule joforceModule;
    private RecyclerView recordListerRecyclerView;
    private LinearLayout errorLayout;
    private TextView errorMessage, tryAgain;
    private LinearLayoutManager recyclerViewLayoutManager;
    /**
     * True from a scroll-triggered page request until its reply; while set, scrolling starts no
     * further requests, and the failure handlers roll the offset back when they clear it.
     */
    private boolean isModuleNextPageLoading;
    private ProgressBar loader;
    /**
     * Filter arrays given to setFilters and scanned by getfilterIdForShowALL.
     */
    private JSONArray filters[];
    private ProgressBar loadMoreProgressBar;
    private TextView noRecord;
    /**
     * Row offset sent as next_offset for the normal list; it advances by 20 per page and refresh,
     * clearRecycler and getFiltersAndRecord reset it to 0.
     */
    private int pageNo = 0;
    /**
     * Offset for the favourites list, moved the same way as pageNo but reset only when favourites
     * mode is entered.
     */
    private int favPageNo = 0;
    /**
     * Copied from the last reply's moreRecords flag and gates scroll paging; search replies set it
     * false, so result lists never page.
     */
    private boolean isNextPageAvailable = false;
    /**
     * Progress dialog shown while a delete is in flight; both delete callbacks dismiss it.
     */
    private ProgressDialog dialog = null;
    /**
     * The list that was showing when the search field gained focus, restored by clearSearch if it
     * is not empty; cacheNextPageAvailable keeps its paging flag.
     */
    private JSONArray cacheArray = new JSONArray();
    private boolean cacheNextPageAvailable = false;
    private LinearLayout searchLayout;
    private EditText searchEditext;
    private TextView cancelSearch;
    /**
     * Text joined in front of the typed text before each search request.
     */
    private String searchString = "";
    /**
     * Last searched value, sent again when the user pulls to refresh in search mode.
     */
    private String refreshStr = "";
    /**
     * Set when the search field gains focus and cleared by clearSearch; rows then read "crmid" in
     * place of "id" and highlight the match.
     */
    private Boolean searchEnabled = false;
    /**
     * The list set aside on entering favourites, with its paging flag in
     * favCacheNextPageAvailable, and put back on leaving.
     */
    private JSONArray favCache = new JSONArray();
    private boolean favCacheNextPageAvailable = false;
    /**
     * First fully visible row of the normal list, recorded while scrolling so that leaving search
     * or favourites can scroll back to it.
     */
    private int currentVisiblePosition = 0;
    private View searchOverlay;
    private SwipeRefreshLayout swipeToRefresh;
    /**
     * Row label keys; every list reply resets it to the single entry "label".
     */
    private JSONArray nameFields;
    /**
     * Records behind the current adapter: the first page replaces it, later pages are appended,
     * and search and favourites swap it with their caches.
     */
    private JSONArray moduleRecords;
    private DownloadManager mgr;
    private HomeActivity homeActivity;
    private FloatingActionButton fab;
    /**
     * True when the list is opened to pick a record for another form: taps return the record, and
     * the add button, edit button and favourite item are hidden.
     */
    private Boolean reference;

    /**
     * Kept from onCreateOptionsMenu for prepareOfflineLayout and clickedFavourite; before the menu
     * is created it is null and their lookups throw into their catch blocks.
     */
    private Menu menu;

    private RecordListerFragmentInteractionListener mListener;

    public RecordListerFragment() {

    }

    /**
     * Bundle.putSerializable requires the module to be Serializable; onCreate reads both values
     * back before any view exists.
     */
    public static RecordListerFragment newInstance(JoforceModule module, boolean reference) {
        RecordListerFragment fragment = new RecordListerFragment();
        Bundle args = new Bundle();
        args.putSerializable(JOFORCE_MODULE, module);
        args.putBoolean("Reference", reference);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasOptionsMenu(true);
        // View lookups run inside a try so that one missing id only logs; any field not reached
        // stays null for the later steps.
        View view = inflater.inflate(R.layout.fragment_record_lister, container, false);
        try {
            recordListerRecyclerView = view.findViewById(R.id.recordlister_recycler_view);
            recordListerRecyclerView.setHasFixedSize(true);
            recyclerViewLayoutManager = new LinearLayoutManager(getContext());
            recordListerRecyclerView.setLayoutManager(recyclerViewLayoutManager);
            loadMoreProgressBar = view.findViewById(R.id.load_more_progressbar);
            searchLayout = view.findViewById(R.id.linearLayout);
            searchOverlay = view.findViewById(R.id.search_overlay);
            searchEditext = view.findViewById(R.id.search_edittext);
            cancelSearch = view.findViewById(R.id.search_cancel);
            noRecord = view.findViewById(R.id.noRecord);
            cancelSearch.setClickable(false);
            swipeToRefresh = view.findViewById(R.id.recordRefresh);
            fab = view.findViewById(R.id.fab);
            // Needs joforceModule already set by onCreate; SMSNotifier gets no add button.
            if (!joforceModule.getName().equals("SMSNotifier")) {
                fab.show();
            } else {
                fab.hide();
            }
            // The add button asks the host to open an empty form for this module's name and label.
            fab.setOnClickListener(v -> mListener.showAddForm(joforceModule.getName(), joforceModule.getLabel()));
            errorLayout = view.findViewById(R.id.errorLayout);
            errorMessage = view.findViewById(R.id.error_message);
            tryAgain = view.findViewById(R.id.tryAgain);
            // Try again reloads from the first page with the current module.
            tryAgain.setOnClickListener(v -> getFiltersAndRecord(joforceModule));
            loader = view.findViewById(R.id.loader);
            loader.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A missing arguments bundle throws here and is only logged, leaving joforceModule and
            // reference unset.
            joforceModule = (JoforceModule) getArguments().getSerializable(JOFORCE_MODULE);
            reference = getArguments().getBoolean("Reference");
            setHasOptionsMenu(true);
            mgr = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The host must implement the listener and be a HomeActivity; otherwise the cast
            // throws, is logged, and the fields stay null.
            mListener = (RecordListerFragmentInteractionListener) context;
            homeActivity = (HomeActivity) context;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.record_lister_options_menu, menu);
        this.menu = menu;
        // Hides the search bar when favourites mode is still on, no record was just saved and the
        // list is not a reference pick.
        if (favourite && !homeActivity.recordSaved && !reference)
            searchLayout.setVisibility(View.GONE);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Custom view items store their id as the selected filter and reload through the same path
        // as sorting.
        if (item.getGroupId() == R.id.custom_views_group) {
            joforceModule.setSelectedFilter(item.getItemId());
            return sortRecordBy(item);
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;

            case R.id.favourite:
                // Favourites and map only show the host's pro alert here.
                homeActivity.getProAlert("List all your starred record in pro app");
                break;

            case R.id.map:
                homeActivity.getProAlert("Nearby Leads and Contact feature is only available in Pro app. Near by lead and contacts are shown in Google Map");
                break;

            case R.id.sort_atoz:
            case R.id.sort_ztoa:
                // Stores the chosen sort so getSortBy and onPrepareOptionsMenu read it, then
                // reloads from the first page.
                joforceModule.setSelectedSort(item.getItemId());
                return sortRecordBy(item);

            default:
                break;
        }
        // Returning the super result lets the host handle items not matched above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            View view = getView();
            LinearLayout linearLayout = null;
            if (view != null) {
                // Hides the keyboard that the previous screen may have left open.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                Toolbar myToolbar = view.findViewById(R.id.recordlister_toolbar);
                linearLayout = view.findViewById(R.id.linearLayout);
                myToolbar.setTitleTextColor(Color.WHITE);
                myToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
                ((HomeActivity) getActivity()).setSupportActionBar(myToolbar);
            }
            ActionBar actionBar = ((HomeActivity) getActivity()).getSupportActionBar();

            if (actionBar != null) {
                if (joforceModule != null) {
                    ((HomeActivity) getActivity()).getSupportActionBar().setTitle(joforceModule.getLabel());
                }
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            // Refresh, scrolling and search listeners are wired before the first load so that its
            // reply lands on a ready list; search is not wired while favourites mode is on.
            setupSwipeToRefresh();
            setupRecyclerView();
            prepareOfflineLayout();
            if (!favourite) {
                setupSearch();
            }

            // When the view is rebuilt with an adapter still held, for example on returning from a
            // record, the old list is reattached with no request.
            if (recordListRecyclerAdapter == null) {
                // Users loads straight through getModuleRecords and hides the search bar, which is
                // the same layout as searchLayout.
                if (joforceModule.getName().equals("Users")) {
                    getModuleRecords(joforceModule.getNameFieldsStr(), joforceModule.getNameFields());
                    linearLayout.setVisibility(View.GONE);
                } else getFiltersAndRecord(joforceModule);
            } else {
                recordListerRecyclerView.setAdapter(recordListRecyclerAdapter);
            }
            // In reference mode the add button is hidden after the load starts, overriding the
            // visibility set in onCreateView.
            if (reference)
                fab.hide();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // The host sets recordSaved after an add or edit; the list leaves favourites and reloads
        // its first page so the change shows.
        if (homeActivity.recordSaved) {
            if (favourite)
                favourite = false;
            getFiltersAndRecord(joforceModule);
        }
    }


    /**
     * Lets the host point a reused fragment at another module; dropping the adapter makes the next
     * onActivityCreated fetch rather than reattach.
     */
    void init(JoforceModule module, boolean reference) {
        joforceModule = module;
        this.reference = reference;
        if (recordListRecyclerAdapter != null) {
            recordListRecyclerAdapter.clear();
            recordListRecyclerAdapter = null;
        }
    }

    private void setupSearch() {
        // Gaining focus sets the current list and its paging flag aside, empties the adapter so
        // only results will show, and covers the list with the overlay until a reply arrives.
        searchEditext.setOnFocusChangeListener((view, hasfocus) -> {
            try {
                if (hasfocus) {
                    searchEnabled = true;
                    cancelSearch.setClickable(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        cancelSearch.setTextColor(getResources().getColor(R.color.white, null));
                    } else {
                        cancelSearch.setTextColor(getResources().getColor(R.color.white));
                    }
                    searchOverlay.setVisibility(View.VISIBLE);
                    cacheArray = moduleRecords;
                    cacheNextPageAvailable = isNextPageAvailable;
                    moduleRecords = new JSONArray();
                    if (recordListRecyclerAdapter != null) {
                        recordListRecyclerAdapter.clear();
                    }
                } else {
                    cancelSearch.setClickable(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        });

        // The no-argument Handler binds to the thread that builds it, here the main thread, so the
        // delayed search runs on the UI thread.
        final Handler handler = new Handler();
        searchEditext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                try {
                    // Each non-empty change schedules a request one second later, in place of the
                    // one still waiting. Clearing the text drops it and schedules nothing.
                    handler.removeCallbacksAndMessages(null);
                    if (!charSequence.toString().equals("")) {
                        // The spinner is started only when the overlay is already gone, that is
                        // when an earlier result list is on screen.
                        if (searchOverlay.getVisibility() == View.GONE)
                            swipeToRefresh.setRefreshing(true);
                        // Search one second after the text changed
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                getSearchModuleRecords(searchString.concat(charSequence.toString()));
                            }
                        }, 1000);
                    } else swipeToRefresh.setRefreshing(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Cancel restores the list that was showing before the search.
        cancelSearch.setOnClickListener(view -> clearSearch());
    }

    private void setupSwipeToRefresh() {
        // Resets pageNo and reloads the current mode, with favourites checked first, then search
        // with the last searched text, else the normal list.
        swipeToRefresh.setOnRefreshListener(() -> {
            try {
                pageNo = 0;
                if (!searchEnabled && !favourite)
                    getFiltersAndRecord(joforceModule);
                else if (favourite)
                    getFavouriteRecords();
                else
                    getSearchModuleRecords(refreshStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void setupRecyclerView() {
        recordListerRecyclerView.setHasFixedSize(true);
        recordListerRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                try {

                    // Fetches the next page once the last loaded row is on screen. For example, 20
                    // rows loaded, first visible index 14 and 6 rows visible gives 14 + 6 = 20 ≥
                    // 20. The loading flag blocks repeat requests while one is in flight, and its
                    // reply clears it.
                    if (!isModuleNextPageLoading) {
                        int visibleItemCount = recyclerViewLayoutManager.getChildCount();
                        int totalItemCount = recyclerViewLayoutManager.getItemCount();
                        int pastVisibleItem = recyclerViewLayoutManager.findFirstVisibleItemPosition();
                        if ((visibleItemCount + pastVisibleItem) >= totalItemCount) {
                            if (isNextPageAvailable) {
                                isModuleNextPageLoading = true;
                                loadMoreProgressBar.setVisibility(View.VISIBLE);
                                if (favourite) {
                                    // Offsets advance by 20 rows per request, so page offsets run
                                    // 0, 20, 40.
                                    favPageNo = favPageNo + 20;
                                    getFavouriteRecords();
                                } else {
                                    pageNo = pageNo + 20;
                                    getModuleRecords(joforceModule.getNameFieldsStr(), joforceModule.getNameFields());
                                }
                            }
                        }
                    }

                    // The position is recorded only for the normal list, so the saved spot is
                    // never one from a search or favourites list.
                    if (!searchEnabled && !favourite) {
                        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recordListerRecyclerView.getLayoutManager();
                        currentVisiblePosition = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Checks the chosen item, resets paging and empties the adapter, then fetches the first page
     * with the new setting; it always returns true, so the menu event counts as handled even if
     * the request fails.
     */
    private boolean sortRecordBy(MenuItem item) {
        try {
            item.setChecked(true);
            clearRecycler();
            getModuleRecords(joforceModule.getNameFieldsStr(), joforceModule.getNameFields());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }


    /**
     * Resets the search UI, hides the keyboard and puts back the list cached when the search field
     * gained focus. A new adapter is built over it with the list label keys and scrolled to the
     * saved row; when the cache is empty the current rows are left as they are.
     */
    private void clearSearch() {
        try {
            searchOverlay.setVisibility(View.GONE);
            noRecord.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
            searchEditext.setText("");
            searchEditext.clearFocus();
            searchEnabled = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                cancelSearch.setTextColor(getResources().getColor(R.color.white, null));
            } else {
                cancelSearch.setTextColor(getResources().getColor(R.color.white));
            }
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(searchEditext.getWindowToken(), 0);
            }
            if (!searchEnabled && cacheArray.length() > 0) {
                moduleRecords = new JSONArray();
                moduleRecords = cacheArray;
                isNextPageAvailable = cacheNextPageAvailable;
                recordListRecyclerAdapter.clear();
                recordListRecyclerAdapter = new RecylerAdapter(moduleRecords, nameFields, joforceModule.getName());
                recordListerRecyclerView.setAdapter(recordListRecyclerAdapter);
                recordListRecyclerAdapter.notifyDataSetChanged();
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recordListerRecyclerView.getLayoutManager();
                linearLayoutManager.scrollToPosition(currentVisiblePosition);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets paging, drops the record array and clears both loading flags; the adapter instance
     * stays but reports zero rows until the next reply replaces it.
     */
    private void clearRecycler() {
        try {
            pageNo = 0;
            moduleRecords = null;
            isModuleNextPageLoading = false;
            isNextPageAvailable = false;
            if (recordListRecyclerAdapter != null && recordListerRecyclerView != null) {
                recordListRecyclerAdapter.clear();
                recordListRecyclerAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles favourites mode. Entering sets the current list and its paging flag aside, hides
     * search and fetches favourites from offset 0; leaving restores them and scrolls back to the
     * saved row. When search is still active on leaving, the rows use "label" as their key.
     */
    private void clickedFavourite() {
        favourite = !favourite;

        JSONArray namefieldsInfavourite = nameFields;
        swipeToRefresh.setRefreshing(false);
        MenuItem item = menu.findItem(R.id.favourite);
        Drawable fav = item.getIcon();
        // mutate gives this menu item its own drawable state, apart from other users of the same
        // icon.
        fav.mutate();

        if (favourite) {
            searchLayout.setVisibility(View.GONE);
            favCache = moduleRecords;
            favCacheNextPageAvailable = isNextPageAvailable;
            moduleRecords = new JSONArray();
            favPageNo = 0;
            getFavouriteRecords();
        } else {
            searchLayout.setVisibility(View.VISIBLE);
            moduleRecords = new JSONArray();
            moduleRecords = favCache;
            isNextPageAvailable = favCacheNextPageAvailable;
            if (searchEnabled) {
                cancelSearch.setClickable(true);
                namefieldsInfavourite = new JSONArray();
                namefieldsInfavourite.put("label");
            }
        }

        // The adapter is rebuilt only if one already exists, so with no list yet the swapped
        // records are not shown until the next load.
        if (recordListRecyclerAdapter != null) {
            recordListRecyclerAdapter.clear();
            recordListRecyclerAdapter = new RecylerAdapter(moduleRecords, namefieldsInfavourite, joforceModule.getName());
            recordListerRecyclerView.setAdapter(recordListRecyclerAdapter);
            recordListRecyclerAdapter.notifyDataSetChanged();
        }

        if (!favourite) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recordListerRecyclerView.getLayoutManager();
            linearLayoutManager.scrollToPosition(currentVisiblePosition);
        }
    }

    /**
     * Loads one page of records at offset pageNo using the selected sort. A reply with rows either
     * appends them to moduleRecords or replaces the list with a new adapter. A reply with no rows
     * shows the "no record" text and keeps the current adapter. An unreadable reply clears the
     * list through clearRecycler.
     */
    private void getModuleRecords(String namefields, JSONArray namefieldsArr) {
        try {
            errorLayout.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the no-record text's space in the layout while
            // loading.
            noRecord.setVisibility(View.INVISIBLE);
            swipeToRefresh.setRefreshing(true);
            String moduleName = joforceModule.getName();
            System.out.println("modulename" + moduleName);

            // The GraphQL query travels in the URL and the token in the POST body. For example,
            // offset 40 with Z-A selected sends next_offset:40 and order_by: "name DESC".
            // Products and Services rows also carry the unit_price that a reference pick passes on.
            final URL recordURL = new URL(mListener.getUserURL() + ModelsKt.getApiUrl() + "&query={get_records(module: \"" + moduleName + "\"next_offset:" + pageNo + " order_by: \"name " + getSortBy() + "\") { moreRecords next_offset records { id name" + (moduleName.equals("Products") || moduleName.equals("Services") ? " unit_price" : "") + " } } }&module=" + moduleName + "&action=list");

            Log.e("RecordURL", "url for getrecords" + recordURL);
            NetworkConnection networkConnection = new NetworkConnection.Builder(recordURL, new NetworkConnection.Listener() {
                @Override
                public void onSuccess(JSONObject json) {
                    try {
                        Log.i("json", json.toString());
                        JSONObject jsonObject = json.getJSONObject("data").getJSONObject("get_records");
                        JSONArray nameFieldsArray = new JSONArray();
                        nameFieldsArray.put("label");
                        // Label keys are fixed to "label" for every list reply;
                        // getFavouriteRecords needs this set before it shows anything.
                        nameFields = nameFieldsArray;
                        isNextPageAvailable = jsonObject.getBoolean("moreRecords");
                        JSONArray record = jsonObject.getJSONArray("records");
                        if (record.length() > 0) {
                            // Offset 20 with a list and adapter present appends, for example 20
                            // rows plus 20 more makes 40; offset 0 builds a new adapter over the
                            // reply array itself.
                            if (pageNo > 1 && moduleRecords != null && recordListRecyclerAdapter != null) {
                                for (int i = 0; i < record.length(); i++) {
                                    moduleRecords.put(record.get(i));
                                }
                                recordListRecyclerAdapter.setRecords(moduleRecords);
                                recordListRecyclerAdapter.notifyDataSetChanged();
                                isModuleNextPageLoading = false;

                            } else {
                                moduleRecords = record;
                                recordListRecyclerAdapter = new RecylerAdapter(moduleRecords, nameFields, moduleName);
                                recordListerRecyclerView.setAdapter(recordListRecyclerAdapter);

                            }
                        } else noRecord.setVisibility(View.VISIBLE);

                        swipeToRefresh.setRefreshing(false);
                        loadMoreProgressBar.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.GONE);
                        isModuleNextPageLoading = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                        clearRecycler();
                        swipeToRefresh.setRefreshing(false);
                        loadMoreProgressBar.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailed(String error, ConnectionErrorCode connectionErrorCode) {
                    swipeToRefresh.setRefreshing(false);
                    loadMoreProgressBar.setVisibility(View.GONE);
                    // The error layout's try-again button reruns getFiltersAndRecord from the
                    // first page; a next page that failed is asked for again on the next scroll.
                    errorLayout.setVisibility(View.VISIBLE);
                    // Rolls back only a scroll-triggered page: a failed request for offset 40
                    // leaves pageNo at 20, so the next scroll sends 40 again.
                    if (isModuleNextPageLoading) {
                        pageNo = pageNo - 20;
                        isModuleNextPageLoading = false;
                    }
                }
            }, getContext()).setMethod("POST")
                    .addBodyParam("token", mListener.getUserToken())
                    .build();
            networkConnection.Connect();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Resets to the first page of the given module and loads it: it leaves favourites unless
     * picking a reference, sets the title and asks the activity to rebuild the menu so
     * onPrepareOptionsMenu runs for the new module. The host calls it to switch modules.
     */
    void getFiltersAndRecord(JoforceModule module) {
        try {
            if (!reference)
                favourite = false;
            searchLayout.setVisibility(View.VISIBLE);
            pageNo = 0;
            errorLayout.setVisibility(View.GONE);
            swipeToRefresh.setRefreshing(true);
            joforceModule = module;
            ((HomeActivity) getActivity()).getSupportActionBar().setTitle(module.getLabel());
            String moduleName = module.getName();
            getActivity().invalidateOptionsMenu();
            getModuleRecords(module.getNameFieldsStr(), module.getNameFields());
            loader.setVisibility(View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs a server search for value in the current module and shows the data of the first result
     * group, with no paging. It replaces moduleRecords and the adapter, keyed on "name". A reply
     * with no groups shows the "no record" text. A group with empty data leaves the current rows
     * and the overlay in place.
     */
    private void getSearchModuleRecords(String value) {
        try {
            errorLayout.setVisibility(View.GONE);
            noRecord.setVisibility(View.INVISIBLE);
            // Saved so a pull to refresh during search repeats this exact query.
            refreshStr = value;
            System.out.println("searched string:" + value);
            String moduleName = joforceModule.getName();
            // Escape the search text so it stays inside the query's string literal, and encode it
            // for the URL
            String escapedValue = value.replace("\\", "\\\\").replace("\"", "\\\"");

            // Search rows carry crmid besides id, which is why taps in search mode read crmid.
            final URL searchURL = new URL(mListener.getUserURL() + ModelsKt.getApiUrl() + "&query={ global_search(value: \"" + URLEncoder.encode(escapedValue, "UTF-8") + "\", searchModule: \"" + moduleName + "\") { results { module data { name id crmid } } } }&action=global_search");
            System.out.println("Search url:" + searchURL);
            NetworkConnection networkConnection = new NetworkConnection.Builder(searchURL, new NetworkConnection.Listener() {
                @Override
                public void onSuccess(JSONObject json) {
                    try {

                        JSONArray result = json.getJSONObject("data").getJSONObject("global_search").getJSONArray("results");
                        if (result.length() > 0) {
                            JSONArray searchRecords = result.getJSONObject(0).getJSONArray("data");
                            moduleRecords = new JSONArray();
                            // Local key list for this adapter only; the nameFields field is not
                            // changed by a search.
                            JSONArray nameFields = new JSONArray();
                            nameFields.put("name");
                            isNextPageAvailable = false;
                            if (searchRecords != null && searchRecords.length() > 0) {
                                for (int i = 0; i < searchRecords.length(); i++) {
                                    moduleRecords.put(searchRecords.get(i));
                                }
                                if (recordListRecyclerAdapter != null)
                                    recordListRecyclerAdapter.clear();
                                recordListRecyclerAdapter = new RecylerAdapter(moduleRecords, nameFields, moduleName);
                                recordListerRecyclerView.setAdapter(recordListRecyclerAdapter);
                                recordListRecyclerAdapter.notifyDataSetChanged();
                                searchOverlay.setVisibility(View.GONE);
                                loadMoreProgressBar.setVisibility(View.GONE);
                                errorLayout.setVisibility(View.GONE);
                            }
                        } else {
                            noRecord.setVisibility(View.VISIBLE);
                            searchOverlay.setVisibility(View.GONE);
                            loadMoreProgressBar.setVisibility(View.GONE);
                        }
                        swipeToRefresh.setRefreshing(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String error, ConnectionErrorCode connectionErrorCode) {
                    // Only the error layout is shown; the current rows and the overlay are left as
                    // they are.
                    errorLayout.setVisibility(View.VISIBLE);
                }
            }, getContext()).setMethod("POST")
                    .addBodyParam("token", mListener.getUserToken())
                    .build();

            networkConnection.Connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans every filter array for an entry named "All" or "Alle" and returns its id parsed as an
     * int. Entries that lack the fields or have a non-numeric id are logged and skipped. It
     * returns 0 when nothing matches or when filters is null, since iterating null throws into the
     * outer catch.
     */
    private int getfilterIdForShowALL(JSONArray filters[]) {
        try {
            for (JSONArray view : filters) {
                for (int i = 0; i < view.length(); i++) {
                    try {
                        JSONObject item = view.getJSONObject(i);
                        if (item.getString("name").equals("All") || item.getString("name").equals("Alle")) {
                            return Integer.valueOf(item.getString("id"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        try {
            MenuItem sort = menu.findItem(R.id.sort);
            // The map item is shown only for modules labelled Contacts or Leads.
            if (joforceModule.getLabel().equals("Contacts") || joforceModule.getLabel().equals("Leads"))
                menu.findItem(R.id.map).setVisible(true);

            menu.findItem(R.id.favourite).setVisible(true);

            // Reference pickers get no favourites item.
            if (reference)
                menu.findItem(R.id.favourite).setVisible(false);

            sort.setVisible(true);
            // The saved sort must be an item id inside the sort submenu; otherwise findItem
            // returns null and the call throws into the catch.
            sort.getSubMenu().findItem(joforceModule.getSelectedSort()).setChecked(true);
            // Runs last so that, when offline, it hides items this method just made visible.
            prepareOfflineLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Varargs, so any number of filter arrays, or none, can be passed and are kept as one array.
     */
    private void setFilters(JSONArray... filterList) {
        filters = filterList;
    }

    /**
     * Anything but Z-A sorts ascending, including a sort that was never chosen: for example A-Z
     * gives "ASC" and Z-A gives "DESC".
     */
    private String getSortBy() {

        if (joforceModule.getSelectedSort() != R.id.sort_ztoa) {
            return "ASC";
        } else return "DESC";
    }

    /**
     * Both name sorts order by the module's sort name fields; any other selection falls back to
     * "date_modified".
     */
    private String getOrderBy() {
        switch (joforceModule.getSelectedSort()) {
            case R.id.sort_atoz:
                return joforceModule.getSortNameFields();
            case R.id.sort_ztoa:
                return joforceModule.getSortNameFields();
            default:
                return "date_modified";
        }
    }


    /**
     * Deletes one record on the server; callers pass the module name as name. On a "true" reply it
     * removes the row at pos from moduleRecords and tells the adapter; any other reply only
     * dismisses the progress dialog.
     */
    private void deleteRecord(String id, String name, int pos) {
        try {
            errorLayout.setVisibility(View.GONE);

            URL delete_record = new URL(mListener.getUserURL() + ModelsKt.getApiUrl() + "&query=mutation { delete_record(module: \"" + name + "\", id: \"" + id + "\") }&module=" + name);

            NetworkConnection networkConnection = new NetworkConnection.Builder(delete_record, new NetworkConnection.Listener() {
                @Override
                public void onSuccess(JSONObject json) {
                    System.out.println("json:" + json);
                    try {
                        if (dialog != null)
                            dialog.dismiss();


                        String response = json.getJSONObject("data").getString("delete_record");
                        if (response.equals("true")) {
                            moduleRecords.remove(pos);
                            recordListRecyclerAdapter.notifyItemRemoved(pos);
                            // Rows below pos captured their old positions in their click
                            // listeners, so they are rebound with the shifted ones.
                            recordListRecyclerAdapter.notifyItemRangeChanged(pos, moduleRecords.length());
                            errorLayout.setVisibility(View.GONE);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String error, ConnectionErrorCode connectionErrorCode) {
                    // The error layout appears only when a progress dialog was showing.
                    if (dialog != null) {
                        dialog.dismiss();
                        errorLayout.setVisibility(View.VISIBLE);

                    }
                }
            }, getContext()).setMethod("POST")
                    .addBodyParam("token", mListener.getUserToken())
                    .build();

            networkConnection.Connect();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveOfflineDeleteOperation(String recordId, int pos) {
        try {
            JSONObject deleteEntry = new JSONObject();
            deleteEntry.put("moduleName", joforceModule.getName())
                    .put("operation", "Delete")
                    .put("dummyId", recordId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows each record as a swipe row; it holds the same JSONArray object as moduleRecords, so
     * rows appended by the fragment appear after notifyDataSetChanged.
     */
    private class RecylerAdapter extends RecyclerView.Adapter<RecylerAdapter.ViewHolder> {

        private JSONArray records;
        private final String module;
        private JSONArray nameFields;
        private final ViewBinderHelper viewBinderHelper = new ViewBinderHelper();

        RecylerAdapter(JSONArray records, JSONArray nameFields, String module) {
            this.records = records;
            this.nameFields = nameFields;
            this.module = module;
        }

        /**
         * Drops both references so getItemCount reports 0; the arrays themselves are not emptied.
         */
        public void clear() {
            records = null;
            nameFields = null;
        }

        void setRecords(JSONArray moduleRecords) {
            records = moduleRecords;

        }

        @NonNull
        @Override
        public RecylerAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The row layout's root must be a SwipeRevealLayout or this cast throws.
            SwipeRevealLayout layout = (SwipeRevealLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.record, parent, false);
            return new RecylerAdapter.ViewHolder(layout);
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
            try {
                // Each record must have a "name" string; a bind that throws is logged and leaves
                // the recycled row's previous content.
                final JSONObject record = records.getJSONObject(position);
                System.out.println("record : " + record);
                TextView textView = holder.record.findViewById(R.id.recordLabel);
                String recordLabel = record.getString("name");
                textView.setText(recordLabel);

                if (searchEnabled) {
                    String tmpLabel = textView.getText().toString();
                    String tmpSearchString = searchEditext.getText().toString();
                    // Colours the first case-insensitive match red: label "Acme Corp" with search
                    // "corp" gives index 5 and colours characters 5 to 9.
                    int searchStartIndex = tmpLabel.toLowerCase().indexOf(tmpSearchString.toLowerCase());
                    if (searchStartIndex != -1) {
                        Spannable spanText = new SpannableString(textView.getText().toString());
                        spanText.setSpan(new ForegroundColorSpan(Color.RED), searchStartIndex, searchStartIndex + tmpSearchString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        textView.setText(spanText);
                    }
                }

                // SwipeRevealLayout stacks its second child over the first, so the tap goes to the
                // row's front layer and the swiped-open layer keeps edit and delete.
                View innerLayout = holder.record.getChildAt(1);
                innerLayout.setOnClickListener(view -> {
                    try {
                        if (reference) {
                            if (module.equals("Products") || module.equals("Services")) {
                                // Products and Services also pass unit_price as the value for
                                // "listprice", which list rows carry from the query built in
                                // getModuleRecords.
                                mListener.assignReferenceValueWithProduct(record.getString(!searchEnabled ? "id" : "crmid"), textView.getText().toString(), "listprice", record.getString("unit_price"));
                            } else
                                mListener.assignReferenceValue(record.getString(!searchEnabled ? "id" : "crmid"), textView.getText().toString());

                            // Going back returns the user to the form that asked for the
                            // reference.
                            if (getActivity() != null)
                                getActivity().onBackPressed();
                        } else {
                            if (searchEnabled && !favourite) {
                                mListener.showRecordDetails(record.getString("crmid"), joforceModule.getName(), joforceModule, textView.getText().toString(), null);
                            } else
                                mListener.showRecordDetails(record.getString("id"), joforceModule.getName(), joforceModule, textView.getText().toString(), null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                });

                ImageButton deleteButton = holder.record.findViewById(R.id.deleteRecord);
                deleteButton.setOnClickListener(view -> {

                    // Delete asks for confirmation first; yes shows a progress dialog that cannot
                    // be cancelled and deletes by "id" at the bound position.
                    new AlertDialog.Builder(getContext())
                            .setTitle(getString(R.string.areYouSureWantToDelete))
                            .setMessage(textView.getText())
                            .setPositiveButton(getString(R.string.yes), (dialogInterface, i) -> {
                                try {
                                    dialog = ProgressDialog.show(getActivity(), "", getString(R.string.deleting_please_wait), true, false);
                                    deleteRecord(record.getString("id"), joforceModule.getName(), position);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), (dialogInterface, i) -> dialogInterface.dismiss())
                            .create()
                            .show();
                });

                ImageButton editRecord = holder.record.findViewById(R.id.editRecord);
                editRecord.setOnClickListener(view -> {
                    try {
                        if (searchEnabled && !favourite) {
                            mListener.showEditForm(record.getString("crmid"), joforceModule.getName(), textView.getText().toString());
                        } else
                            mListener.showEditForm(record.getString("id"), joforceModule.getName(), textView.getText().toString());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

                // Add button visibility is applied again on each bind, with reference mode also
                // hiding the edit button.
                if (!joforceModule.getName().equals("SMSNotifier")) {
                    fab.show();
                } else {
                    fab.hide();
                }
                if (reference) {
                    fab.hide();
                    editRecord.setVisibility(View.GONE);
                }

                // The position string is the key under which ViewBinderHelper keeps each row's
                // open or closed swipe state across recycling.
                viewBinderHelper.bind(holder.record, String.valueOf(position));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // A null array counts as no rows, which clear relies on.
            return records == null ? 0 : records.length();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            SwipeRevealLayout record;

            ViewHolder(@NonNull SwipeRevealLayout recordLister) {
                super(recordLister);
                record = recordLister;
            }
        }
    }

    /**
     * Loads one page of starred records at offset favPageNo. Rows are shown only when an earlier
     * list reply has set nameFields, whose first entry becomes the module's sort name field.
     * Offset 20 or more with a list present appends; otherwise the reply array becomes the new
     * adapter's list. The spinner and loading flag are cleared after any reply, even an unreadable
     * one.
     */
    private void getFavouriteRecords() {
        try {

            swipeToRefresh.setRefreshing(true);
            URL favUrl = new URL(mListener.getUserURL() + ModelsKt.getApiUrl() + "&query={ get_favorites(module: \"" + joforceModule.getName() + "\" next_offset:" + favPageNo + ") { moreRecords data { id name } } }&module=" + joforceModule.getName() + "&action=get_favorites");
            System.out.println("url favouite:" + favUrl);
            NetworkConnection networkConnection = new NetworkConnection.Builder(favUrl, new NetworkConnection.Listener() {
                @Override
                public void onSuccess(JSONObject json) {
                    try {

                        JSONObject jsonObject = json.getJSONObject("data").getJSONObject("get_favorites");
                        isNextPageAvailable = jsonObject.getBoolean("moreRecords");
                        if (nameFields != null && nameFields.length() > 0) {
                            joforceModule.setSortNameFields(nameFields.getString(0));
                            JSONArray records = jsonObject.getJSONArray("data");
                            if (records != null) {
                                if (favPageNo > 1 && moduleRecords != null && recordListRecyclerAdapter != null) {
                                    for (int i = 0; i < records.length(); i++) {
                                        moduleRecords.put(records.get(i));
                                    }
                                    recordListRecyclerAdapter.setRecords(moduleRecords);
                                    recordListRecyclerAdapter.notifyDataSetChanged();
                                    isModuleNextPageLoading = false;
                                } else {
                                    moduleRecords = records;
                                    recordListRecyclerAdapter = new RecylerAdapter(moduleRecords, nameFields, joforceModule.getName());
                                    recordListerRecyclerView.setAdapter(recordListRecyclerAdapter);
                                }

                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    swipeToRefresh.setRefreshing(false);
                    isModuleNextPageLoading = false;
                }

                @Override
                public void onFailed(String error, ConnectionErrorCode connectionErrorCode) {
                    swipeToRefresh.setRefreshing(false);
                    // a next page that failed is asked for again on the next scroll
                    if (isModuleNextPageLoading) {
                        // For example a failed request for offset 40 leaves favPageNo at 20.
                        favPageNo = favPageNo - 20;
                        isModuleNextPageLoading = false;
                    }
                }
            }, getContext()).setMethod("POST")
                    .addBodyParam("token", mListener.getUserToken())
                    .build();

            networkConnection.Connect();
        } catch (Exception e) {
            e.printStackTrace();
            swipeToRefresh.setRefreshing(false);
        }
    }

    /**
     * With no active network it stops the spinners, hides search and turns off the custom views,
     * sort, favourite and map menu items. The views are hidden first, so they change even when no
     * menu exists yet and the menu lookups throw into the catch.
     */
    private void prepareOfflineLayout() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm.getActiveNetworkInfo() == null) {
                swipeToRefresh.setRefreshing(false);
                loadMoreProgressBar.setVisibility(View.GONE);
                searchLayout.setVisibility(View.GONE);
                menu.findItem(R.id.custom_views).setVisible(false);
                menu.findItem(R.id.sort).setVisible(false);
                menu.findItem(R.id.favourite).setVisible(false);
                menu.findItem(R.id.map).setVisible(false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the no-offline-data message in red, hides try again and search, stops the spinner and
     * empties the adapter.
     */
    private void alertMessage() {
        try {
            errorLayout.setVisibility(View.VISIBLE);
            errorMessage.setText(R.string.No_Offline_Data);
            errorMessage.setTextColor(Color.RED);
            searchLayout.setVisibility(View.GONE);
            tryAgain.setVisibility(View.GONE);
            swipeToRefresh.setRefreshing(false);
            recordListRecyclerAdapter.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Contract the host activity must meet; the user URL and token getters used by every request
     * come from the parent interface.
     */
    interface RecordListerFragmentInteractionListener extends FragmentInteractionListener {

        void showEditForm(String recordId, String Module, String name);

        void showRecordDetails(String recordId, String module, JoforceModule joforceModule, String recordName, String notificationId);

        void showAddForm(String moduleName, String moduleLabel);

        void assignReferenceValue(String recordId, String recordName);

        /**
         * refName names the field on the calling form that receives pricevalue.
         */
        void assignReferenceValueWithProduct(String recordId, String recordName, String refName, String pricevalue);

        void showNearLocation(String Modulename);
    }
}
