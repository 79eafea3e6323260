/*
 * Shows one record in a bottom-navigation screen with Summary, Details and Related tabs, plus a
 * Location tab for Contacts and Leads; each tab is a child fragment placed in fragment_container.
 * Loading runs as a chain: getModuleDetails gets the module's field schema, either from the
 * JoforceModule cache or from a get_schema request. The fields are sorted into summary, header and
 * other maps that map each label to a field name. getRecordDetails then fetches the record, asking
 * for every one of those field names. The record JSON is kept in result_jsonObject, and
 * loadFragment turns labels into values for the chosen tab and swaps in that tab's fragment.
 * clickedMenu remembers the last tab asked for so the retry link can repeat it. Network or parse
 * failures hide the loader and show the error layout.
 */
package com;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.google.android.material.bottomnavigation.LabelVisibilityMode.LABEL_VISIBILITY_LABELED;

public class RecordDetailsFragment extends Fragment implements BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Shown while a schema, record or relations request is in flight or a tab is being rebuilt;
     * each of the four fragment helpers hides it after committing its transaction.
     */
    ProgressBar loader;
    BottomNavigationView bottomNavigationView;
    /**
     * Read from the arguments in onCreateView and inserted directly into every query URL;
     * moduleName is also the key for every per-module map below.
     */
    private String moduleName, recordId;
    /**
     * Set from the host in onAttach; every request takes its base URL and token from it, so no
     * request can be built before attach succeeds.
     */
    private RecordDetailsFragmentInteractionListener mListener;
    private TextView errorMessage, tryAgain;
    private LinearLayout errorlayout;
    private String label;
    private HomeActivity homeActivity;
    /**
     * Cache of schemas and related menus, read from the arguments under "JOFORCE_MODULE"; lookups
     * check it before going to the network, and results are written back to it afterwards.
     */
    private JoforceModule joforceModule;

    /**
     * Name of the tab last asked for, compared against "Summary", "Details", "Related" and
     * "Location". It starts as "Summary", so the first record fetch renders the summary, and the
     * retry link reuses it.
     */
    private String clickedMenu = "Summary";
    /**
     * The get_record object from the last successful fetch; it is empty until then, so a tab
     * switch before the first fetch finds no values for its field names.
     */
    private JSONObject result_jsonObject = new JSONObject();
    /**
     * Swallows the first navigation selection event, because onCreateView already starts the first
     * load and handling that event as well would load twice.
     */
    private Boolean callFirstTime = true;

    /**
     * The four maps are keyed by module name. The first three map a field label to its field name,
     * and TYPE_OBJ maps a label to its type name.
     */
    private HashMap<String, Map<String, String>> SUMMARY_DATA = new HashMap<String, Map<String, String>>();
    private HashMap<String, Map<String, String>> HEADER_DATA = new HashMap<String, Map<String, String>>();
    private HashMap<String, Map<String, String>> OTHER_DATA = new HashMap<String, Map<String, String>>();
    private HashMap<String, Map<String, String>> TYPE_OBJ = new HashMap<String, Map<String, String>>();
    /**
     * Maps module name to a map from relation label to related module name, and is handed back to
     * the cache as a whole.
     */
    private HashMap<String, Map<String, String>> RELATED_MENUS = new HashMap<String, Map<String, String>>();
    /**
     * The assign methods check it before the record JSON, so a field name found here takes its
     * value from here instead of the record.
     */
    private JSONObject refObj = new JSONObject();

    /**
     * Tags passed to each replace transaction for the child fragment placed in fragment_container.
     */
    private static final String TAG_SUMMARY_FRAGMENT = "SummaryFragment";
    private static final String TAG_DETAILS_FRAGMENT = "DetailsFragment";
    private static final String TAG_LOCATION_FRAGMENT = "LocationFragment";
    private static final String TAG_RELATED_FRAGMENT = "RelatedFragment";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If the argument is missing, joforceModule stays null; getModuleDetails then throws
            // inside its own catch, and nothing loads.
            joforceModule = (JoforceModule) getArguments().getSerializable("JOFORCE_MODULE");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;
        try {
            // Inflate the layout for this fragment
            v = inflater.inflate(R.layout.fragment_record_details, container, false);
            bottomNavigationView = v.findViewById(R.id.record_details_bottomnavigation);
            loader = v.findViewById(R.id.loader);
            errorlayout = v.findViewById(R.id.errorLayout);
            errorMessage = v.findViewById(R.id.error_message);
            tryAgain = v.findViewById(R.id.tryAgain);
            // A missing ModuleName makes the equals call below throw; the outer catch then returns
            // the inflated view without listeners and without starting a load.
            moduleName = getArguments().getString("ModuleName");
            recordId = getArguments().getString("RecordId");
            label = getArguments().getString("Label");
            loader.setVisibility(View.VISIBLE);
            // The Location tab is removed for every module other than Contacts and Leads, so those
            // are the only modules that can reach assignLocationValues.
            if(!(moduleName.equals("Contacts") || moduleName.equals("Leads"))) {
                bottomNavigationView.getMenu().removeItem(R.id.action_location);
            }
            // Labels are set before the listener is attached, so changing checked states inside
            // disableShiftMode triggers no loads.
            disableShiftMode(bottomNavigationView);
            bottomNavigationView.setOnNavigationItemSelectedListener(this);
            // Retry repeats only the step behind the last tab: Related repeats the relations
            // request, and any other tab restarts the whole schema-then-record chain with that tab
            // as the target.
            tryAgain.setOnClickListener((view) -> {
                if(clickedMenu.equals("Related")) relatedSpinnerMenus();
                else getModuleDetails(clickedMenu);
            });
            // The first load starts here without waiting for any navigation event; it renders
            // clickedMenu once the record arrives.
            getModuleDetails(clickedMenu);
            // Without this, the toolbar's home/up tap would not be passed to
            // onOptionsItemSelected.
            setHasOptionsMenu(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Selects Summary on every resume. The first selection event is swallowed by
            // callFirstTime; later ones go through onNavigationItemSelected and rebuild Summary
            // from the stored record without fetching it again.
            bottomNavigationView.setSelectedItemId(R.id.action_summary);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // The toolbar becomes the activity's action bar with an up arrow, which is what sends
            // home taps to onOptionsItemSelected.
            Toolbar toolbar = getView().findViewById(R.id.recorddetails_toolbar);
            toolbar.setTitleTextColor(Color.WHITE);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            toolbar.setTitle(label);
            ((HomeActivity) getActivity()).setSupportActionBar(toolbar);
            ((HomeActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Hides any soft keyboard still open for this window when the details screen appears.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle home button tap
        switch (item.getItemId()) {
            // The home tap is consumed by returning true, even when there is no activity to go
            // back from; every other item falls through to the superclass.
            case android.R.id.home:
                // handle home button tap here
                if (getActivity() != null) {
                    try {
                        getActivity().onBackPressed();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The host must implement the listener and must also be a HomeActivity for the second
            // cast. The exception thrown for any other host is caught just below and printed,
            // which leaves mListener null.
            if (context instanceof RecordDetailsFragmentInteractionListener) {
                mListener = (RecordDetailsFragmentInteractionListener) context;
                homeActivity = (HomeActivity) context;
            } else {
                throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Turns off shifting mode by writing the BottomNavigationMenuView's private mShiftingMode
     * field through reflection, then makes every item show its label. Because the label loop sits
     * in the same try, a missing field skips the label change too.
     */
    @SuppressLint("RestrictedApi")
    private void disableShiftMode(BottomNavigationView view) {
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
        try {
            Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(menuView, false);
            // Accessibility on the field is turned off again once the value is written.
            shiftingMode.setAccessible(false);
            for (int i = 0; i < menuView.getChildCount(); i++) {
                BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
                //noinspection RestrictedApi
                item.setLabelVisibilityMode(LABEL_VISIBILITY_LABELED);
                // set once again checked value, so view will be updated
                //noinspection RestrictedApi
                item.setChecked(item.getItemData().isChecked());
            }
        } catch (NoSuchFieldException e) {
            Log.e("BNVHelper", "Unable to get shift mode field", e);
        } catch (IllegalAccessException e) {
            Log.e("BNVHelper", "Unable to change value of shift mode", e);
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        try {
            // The current child fragment is removed on every selection, the swallowed first one
            // included, so the container stays empty until the new tab's fragment is committed.
            item.setChecked(true);
            FragmentManager fm = getFragmentManager();
            if (fm.findFragmentById(R.id.fragment_container) != null) {
                fm.beginTransaction().remove(fm.findFragmentById(R.id.fragment_container)).commit();
            }
            // The first event only flips the flag; after that, every selection goes to
            // loadFragment.
            if (callFirstTime) {
                callFirstTime = false;
                return true;
            } else {
                // loadFragment matches the item's string form against the tab names in its switch,
                // so the menu item text has to equal one of them.
                String menuItem = String.valueOf(item);
                loadFragment(menuItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void loadFragment(String menuItem) {
        // Reads the maps cached by getModuleDetails or generateModuleDetails. Before the schema
        // has loaded, these are null, and the assign methods fail inside their own catch blocks.
        Map<String, String> SUMMARY_DATA_record = SUMMARY_DATA.get(moduleName);
        Map<String, String> HEADER_DATA_record = HEADER_DATA.get(moduleName);
        Map<String, String> OTHER_DATA_record = OTHER_DATA.get(moduleName);
        Map<String, String> TYPE_OBJ_record = TYPE_OBJ.get(moduleName);
        loader.setVisibility(View.VISIBLE);

        // The tab is recorded before dispatch so that retry and a later record fetch target it.
        // For example, "Details" sends the other-field map to assignDetailsValues, and an unknown
        // name matches no case and does nothing more.
        clickedMenu = menuItem;
        switch (menuItem) {
            case "Summary":
                assignSummaryValues(result_jsonObject, SUMMARY_DATA_record, HEADER_DATA_record, TYPE_OBJ_record);
                break;
            case "Details":
                assignDetailsValues(result_jsonObject, OTHER_DATA_record, TYPE_OBJ_record);
                break;
            case "Related":
                relatedSpinnerMenus();
                break;
            case "Location":
                assignLocationValues(result_jsonObject, OTHER_DATA_record, SUMMARY_DATA_record);
                break;
            default:
                break;
        }
    }

    /**
     * Puts a SummaryFragment in the container, passing label-to-value maps for summary and header
     * fields plus the label-to-type map.
     */
    private void summaryFragment(Map<String, String> summary_fields, Map<String, String> header_fields,
                                 Map<String, String> TYPE_OBJ_fields) {
        try {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            SummaryFragment mfragment = new SummaryFragment();

            // The replace is added only when the host activity has a fragment_container; otherwise
            // the commit is empty and no tab content appears, though the loader is still hidden.
            if (getActivity().findViewById(R.id.fragment_container) != null) {
                fragmentTransaction.replace(R.id.fragment_container, mfragment, TAG_SUMMARY_FRAGMENT);
            }

            Bundle args = new Bundle();
            // The maps built by the assign methods and by generateModuleDetails are HashMaps, so
            // the Serializable casts hold for them.
            args.putSerializable("Summary", (Serializable) summary_fields);
            args.putSerializable("Header", (Serializable) header_fields);
            args.putSerializable("Type", (Serializable) TYPE_OBJ_fields);
            mfragment.setArguments(args);
            fragmentTransaction.commit();

            // Runs right after commit, which is asynchronous, so the loader disappears before the
            // child fragment has necessarily been attached.
            loader.setVisibility(View.GONE);
            errorlayout.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts a DetailsFragment in the container, passing label-to-value pairs for the non-summary,
     * non-header fields and the label-to-type map.
     */
    private void detailsFragment(Map<String, String> other_fields, Map<String, String> TYPE_OBJ_fields) {
        try {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            DetailsFragment mfragment = new DetailsFragment();

            if (getActivity().findViewById(R.id.fragment_container) != null) {
                fragmentTransaction.replace(R.id.fragment_container, mfragment, TAG_DETAILS_FRAGMENT);
            }

            Bundle args = new Bundle();
            args.putSerializable("Other", (Serializable) other_fields);
            args.putSerializable("Type", (Serializable) TYPE_OBJ_fields);
            mfragment.setArguments(args);
            fragmentTransaction.commit();

            loader.setVisibility(View.GONE);
            errorlayout.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts a RelatedFragment in the container with the relation-label-to-module map, and passes
     * the module name, record id and cache so it can issue its own queries.
     */
    private void relatedFragment(Map<String, String> related_spinner_menu) {
        try {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            RelatedFragment mfragment = new RelatedFragment();

            if (getActivity().findViewById(R.id.fragment_container) != null) {
                fragmentTransaction.replace(R.id.fragment_container, mfragment, TAG_RELATED_FRAGMENT);
            }

            Bundle args = new Bundle();
            args.putSerializable("SpinnerMenu", (Serializable) related_spinner_menu);
            args.putString("ModuleName", moduleName);
            args.putString("RecordId", recordId);
            args.putSerializable("JOFORCE_MODULE", joforceModule);
            mfragment.setArguments(args);
            fragmentTransaction.commit();

            loader.setVisibility(View.GONE);
            errorlayout.setVisibility(View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts a LocationFragment in the container with the address string built by
     * assignLocationValues.
     */
    private void locationFragment(String address) {
        try {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            LocationFragment mfragment = new LocationFragment();

            if (getActivity().findViewById(R.id.fragment_container) != null) {
                fragmentTransaction.replace(R.id.fragment_container, mfragment, TAG_LOCATION_FRAGMENT);
            }
            Bundle args = new Bundle();
            args.putString("Address", address);
            mfragment.setArguments(args);
            fragmentTransaction.commit();

            loader.setVisibility(View.GONE);
            errorlayout.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getModuleDetails(String menu) {
        try {
            // A cache hit needs summary, header and other entries for this module; it then copies
            // them into this fragment's maps and goes straight to the record fetch with no schema
            // request.
            if (joforceModule.getSummaryData().containsKey(moduleName) && joforceModule.getHeaderData().containsKey(moduleName)
                    && joforceModule.getOtherData().containsKey(moduleName)) {
                Map<String, String> SUMMARY_DATA_record = joforceModule.getSummaryData().get(moduleName);
                Map<String, String> HEADER_DATA_record = joforceModule.getHeaderData().get(moduleName);
                Map<String, String> OTHER_DATA_record = joforceModule.getOtherData().get(moduleName);
                Map<String, String> TYPE_OBJ_record = joforceModule.getTypeObj().get(moduleName);
                SUMMARY_DATA.put(moduleName, SUMMARY_DATA_record);
                HEADER_DATA.put(moduleName, HEADER_DATA_record);
                OTHER_DATA.put(moduleName, OTHER_DATA_record);
                TYPE_OBJ.put(moduleName, TYPE_OBJ_record);
                getRecordDetails(menu, SUMMARY_DATA_record, HEADER_DATA_record, OTHER_DATA_record, TYPE_OBJ_record);
            } else {
                try {
                    // The get_schema query asks for each field's name, label, the headerfield and
                    // summaryfield flags, and its type name; the module name is inserted into the
                    // query without escaping.
                    URL url = new URL(mListener.getUserURL() + ModelsKt.getApiUrl() + "&query=" +
                            "{ get_schema(module: \"" + moduleName + "\") { createable updateable " +
                            "fields { name label headerfield summaryfield editable nullable required  default type " +
                            "{ name refersTo defaultValue format picklistValues { label value } } } } }" +
                            "&module=" + moduleName + "&action=describe");

                    // Runs asynchronously: a parsed schema flows into generateModuleDetails, and a
                    // failed request shows the error layout, whose retry link calls this method
                    // again.
                    new NetworkConnection.Builder(url, new NetworkConnection.Listener() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            try {
                                generateModuleDetails(result);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailed(String reason, ConnectionErrorCode errorCode) {
                            loader.setVisibility(View.GONE);
                            errorlayout.setVisibility(View.VISIBLE);
                        }
                    }, getContext()).setMethod("POST")
                            .addBodyParam("token", mListener.getUserToken())
                            .build().Connect();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void generateModuleDetails(JSONObject result) {
        Map<String, String> SUMMARY_DATA_record = new HashMap<String, String>(); // summary field names by label
        Map<String, String> HEADER_DATA_record = new HashMap<String, String>(); // header field names by label
        Map<String, String> OTHER_DATA_record = new HashMap<String, String>(); // other field names by label
        Map<String, String> TYPE_OBJ_record = new HashMap<String, String>(); // field type names by label
        try {
            JSONObject d = result.getJSONObject("data");
            JSONObject g = d.getJSONObject("get_schema");
            JSONArray fields = g.getJSONArray("fields");

            // getJSONArray throws when "fields" is absent, so a missing array lands in the outer
            // catch: nothing is cached or rendered, and the error layout offers a retry.
            if (fields == null) {
                return;
            }
            // A field is used only if it has both a summaryfield and a headerfield key; other
            // fields are skipped entirely, including in the type map.
            for (int i = 0; i < fields.length(); i++) {
                JSONObject fieldsObj = fields.getJSONObject(i);
                if (fieldsObj.has("summaryfield") && fieldsObj.has("headerfield")) {
                    try {
                        // Each flag falls back to false when its value cannot be read as a
                        // boolean, so the field then counts as an "other" field.
                        Boolean summary = false;
                        Boolean header = false;
                        try {
                            summary = fieldsObj.getBoolean("summaryfield");
                        } catch (Exception e) {
                            summary = false;
                            e.printStackTrace();
                        }
                        try {
                            header = fieldsObj.getBoolean("headerfield");
                        } catch (Exception e) {
                            header = false;
                            e.printStackTrace();
                        }

                        String name = fieldsObj.getString("name");
                        String label = fieldsObj.getString("label");
                        // If name, label or type.name is missing, the inner catch skips that field
                        // before anything is stored for it.
                        String type = fieldsObj.getJSONObject("type").getString("name");
                        TYPE_OBJ_record.put(label, type);
                        // A summary field wins over a header field. For example, {name:"lastname",
                        // label:"Last Name", summaryfield:true, headerfield:true} ends up only as
                        // SUMMARY["Last Name"]="lastname". A later field with the same label
                        // overwrites an earlier one.
                        if (summary) {
                            // assign summary details to hashmap
                            SUMMARY_DATA_record.put(label, name);
                        } else if (header) {
                            // assign header details to hashmap
                            HEADER_DATA_record.put(label, name);
                        } else {
                            // assign other details to hashmap
                            OTHER_DATA_record.put(label, name);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // The maps are cached here and written back to joforceModule, so the next visit to
            // this module takes the cache branch of getModuleDetails.
            SUMMARY_DATA.put(moduleName, SUMMARY_DATA_record);
            HEADER_DATA.put(moduleName, HEADER_DATA_record);
            OTHER_DATA.put(moduleName, OTHER_DATA_record);
            TYPE_OBJ.put(moduleName, TYPE_OBJ_record);

            joforceModule.setModuleDetails(SUMMARY_DATA, HEADER_DATA, OTHER_DATA, TYPE_OBJ);
            // The record fetch targets clickedMenu, the tab remembered when the chain started.
            getRecordDetails(clickedMenu, SUMMARY_DATA_record, HEADER_DATA_record, OTHER_DATA_record, TYPE_OBJ_record);
        } catch (Exception e) {
            e.printStackTrace();
            loader.setVisibility(View.GONE);
            errorlayout.setVisibility(View.VISIBLE);
        }
    }

    private void getRecordDetails(String menu, Map<String, String> SUMMARY_DATA_record,
                                  Map<String, String> HEADER_DATA_record,
                                  Map<String, String> OTHER_DATA_record,
                                  Map<String, String> TYPE_OBJ_record) {
        try {
            // The selection set is every field name from all three maps, each preceded by a space.
            // For example, summary {"Last Name":"lastname"} and header {"Email":"email"} with no
            // other fields give " lastname email".
            String[] summary_fields = SUMMARY_DATA_record.values().toArray(new String[0]);
            String[] header_fields = HEADER_DATA_record.values().toArray(new String[0]);
            String[] other_fields = OTHER_DATA_record.values().toArray(new String[0]);
            StringBuilder fields = new StringBuilder();

            for (String sum_str : summary_fields) {
                fields.append(" ");
                fields.append(sum_str);
            }
            for (String head_str : header_fields) {
                fields.append(" ");
                fields.append(head_str);
            }
            for (String other_str : other_fields) {
                fields.append(" ");
                fields.append(other_str);
            }
            // With the example above and recordId 12, the query becomes { get_record(module:
            // "Contacts", id: 12) {  lastname email } }. The id is inserted without quotes.
            URL url = new URL(mListener.getUserURL() + ModelsKt.getApiUrl() + "&query=" +
                    "{ get_record(module: \"" + moduleName + "\", id: " + recordId + ") { " + fields + " } }&module=" + moduleName + "&action=get_record");
            Log.d("Fields", fields.toString());
            new NetworkConnection.Builder(url, new NetworkConnection.Listener() {
                @Override
                public void onSuccess(JSONObject result) {
                    try {
                        // Only data.get_record is passed on; a response without it goes to the
                        // error layout instead of rendering.
                        JSONObject data = result.getJSONObject("data");
                        JSONObject module_data = data.getJSONObject("get_record");
                        generateModuleRecordDetails(module_data, SUMMARY_DATA_record, HEADER_DATA_record,
                                OTHER_DATA_record, TYPE_OBJ_record);
                    } catch (Exception e) {
                        e.printStackTrace();
                        loader.setVisibility(View.GONE);
                        errorlayout.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onFailed(String reason, ConnectionErrorCode errorCode) {
                    loader.setVisibility(View.GONE);
                    errorlayout.setVisibility(View.VISIBLE);
                }
            }, getContext()).setMethod("POST")
                    .addBodyParam("token", mListener.getUserToken())
                    .build().Connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void generateModuleRecordDetails(JSONObject module_data, Map<String, String> SUMMARY_DATA_record,
                                             Map<String, String> HEADER_DATA_record,
                                             Map<String, String> OTHER_DATA_record,
                                             Map<String, String> TYPE_OBJ_record) {
        try {
            // Keeping the record here lets later tab switches through loadFragment reuse it
            // without another request.
            result_jsonObject = module_data;
            loadFragment(clickedMenu);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a space-separated address in the order country, state, city, street. Country and city
     * are looked up by their labels in the summary map, and state and street in the other map. For
     * example, "India", "Tamil Nadu", "Chennai" and "12 Main Rd" give " India Tamil Nadu Chennai
     * 12 Main Rd", leading space included.
     */
    private void assignLocationValues(JSONObject value, Map<String, String> other_fields, Map<String, String> summary_fields) {
        try {
            String address = "";
            // A label missing from the map it is looked up in is left out of the address. A label
            // that is present but has no readable value in the record aborts the method, and no
            // location fragment is shown.
            if (summary_fields.containsKey("Mailing Country")) {
                String countryField = summary_fields.get("Mailing Country");
                String country_val = value.getString(countryField);
                address += " " + country_val;
            }
            if (other_fields.containsKey("Mailing State")) {
                String stateField = other_fields.get("Mailing State");
                String state_val = value.getString(stateField);
                address += " " + state_val;
            }
            if (summary_fields.containsKey("Mailing City")) {
                String cityField = summary_fields.get("Mailing City");
                String city_val = value.getString(cityField);
                address += " " + city_val;
            }
            if (other_fields.containsKey("Mailing Street")) {
                String streetField = other_fields.get("Mailing Street");
                String street = value.getString(streetField).replaceAll("\\d", "");
                // The raw street value is appended, digits included.
                String street_val = value.getString(streetField);
                address += " " + street_val;
            }

            locationFragment(address);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns label-to-field-name pairs into label-to-value pairs, taking a value from refObj when
     * the field name is there and otherwise from the record. A field with no readable value is
     * dropped on its own without stopping the others.
     */
    private void assignDetailsValues(JSONObject value, Map<String, String> other_fields, Map<String, String> TYPE_OBJ_record) {
        Map<String, String> other_fields_TMP = new HashMap<String, String>();
        try {
            // An empty other-field map builds no details fragment, so the container stays empty.
            if (other_fields.size() > 0) {
                for (Map.Entry<String, String> me : other_fields.entrySet()) {
                    try {
                        String key = me.getKey();
                        String id = me.getValue();
                        if (refObj.has(id)) {
                            String id_val = refObj.getString(id);
                            other_fields_TMP.put(key, id_val);
                        } else {
                            String id_val = value.getString(id);
                            other_fields_TMP.put(key, id_val);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Log.d("Others", String.valueOf(other_fields_TMP));
                detailsFragment(other_fields_TMP, TYPE_OBJ_record);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does the same label-to-value mapping as assignDetailsValues, but for summary and header
     * fields. A field with no readable value is dropped on its own.
     */
    private void assignSummaryValues(JSONObject value, Map<String, String> summary_fields,
                                     Map<String, String> header_fields, Map<String, String> TYPE_OBJ_record) {
        Map<String, String> summary_fields_TMP = new HashMap<String, String>();
        Map<String, String> header_fields_TMP = new HashMap<String, String>();
        try {
            if (summary_fields.size() > 0) {
                for (Map.Entry<String, String> me : summary_fields.entrySet()) {
                    try {
                        String key = me.getKey();
                        String id = me.getValue();
                        if (refObj.has(id)) {
                            String id_val = refObj.getString(id);
                            summary_fields_TMP.put(key, id_val);
                        } else {
                            String id_val = value.getString(id);
                            summary_fields_TMP.put(key, id_val);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Log.d("Summary", String.valueOf(summary_fields_TMP));
            }
            if (header_fields.size() > 0) {
                for (Map.Entry<String, String> me : header_fields.entrySet()) {
                    try {
                        String key = me.getKey();
                        String id = me.getValue();
                        if (refObj.has(id)) {
                            String id_val = refObj.getString(id);
                            header_fields_TMP.put(key, id_val);
                        } else {
                            String id_val = value.getString(id);
                            header_fields_TMP.put(key, id_val);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Log.d("Header", String.valueOf(header_fields_TMP));
            }
            // Unlike the details path, the summary fragment is shown even when both maps are
            // empty.
            summaryFragment(summary_fields_TMP, header_fields_TMP, TYPE_OBJ_record);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the module's related lists, using cached relations when present and otherwise fetching
     * them with get_module_relations before showing them.
     */
    private void relatedSpinnerMenus() {
        try {
            if (joforceModule.getRelatedMenus().containsKey(moduleName)) {
                relatedFragment(joforceModule.getRelatedMenus().get(moduleName));
            } else {
                Map<String, String> related_spinner_menu = new HashMap<String, String>();

                // This request builds its path from the base URL and a fixed
                // "/index.php?api=graphql" segment, not from ModelsKt.getApiUrl.
                URL url = new URL(mListener.getUserURL() +
                        "/index.php?api=graphql&query=" +
                        "{ get_module_relations(module: \""+moduleName+"\") { relations { module_name label } } }" +
                        "&action=get_module_relations&module="+moduleName);
                new NetworkConnection.Builder(url, new NetworkConnection.Listener() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        try {
                            JSONObject data = result.getJSONObject("data");
                            JSONObject g = data.getJSONObject("get_module_relations");
                            JSONArray relations = g.getJSONArray("relations");
                            // An empty relations array returns without showing a fragment or the
                            // error layout.
                            if(relations == null || relations.length()<=0)
                                return;
                            for (int i = 0; i < relations.length(); i++) {
                                JSONObject r = relations.getJSONObject(i);
                                // Maps relation label to module name; a repeated label keeps the
                                // last module.
                                related_spinner_menu.put(r.getString("label"), r.getString("module_name"));
                            }
                            // The result is cached in RELATED_MENUS and in joforceModule, so the
                            // next Related tap for this module skips the request.
                            RELATED_MENUS.put(moduleName, related_spinner_menu);
                            joforceModule.setRelatedMenus(RELATED_MENUS);
                            relatedFragment(related_spinner_menu);
                        } catch(Exception e) {
                            e.printStackTrace();
                            loader.setVisibility(View.GONE);
                            errorlayout.setVisibility(View.VISIBLE);
                        }
                    }
                    @Override
                    public void onFailed(String reason, ConnectionErrorCode errorCode) {
                        loader.setVisibility(View.GONE);
                        errorlayout.setVisibility(View.VISIBLE);
                    }
                }, getContext()).setMethod("POST")
                        .addBodyParam("token", mListener.getUserToken())
                        .build().Connect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Contract the host activity must meet: getUserURL and getUserToken, which this fragment
     * calls, come from the inherited FragmentInteractionListener, and this interface adds
     * showRecord, which takes a module cache.
     */
    interface RecordDetailsFragmentInteractionListener extends FragmentInteractionListener {
        void showRecord(JoforceModule joforceModule);
    }
}
