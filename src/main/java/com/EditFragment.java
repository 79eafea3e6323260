/*
 * Builds an editable form for one record of the module named in the fragment arguments, then sends
 * the changes back as a GraphQL mutation. getModuleDetails fetches the module schema and then the
 * record, and generateEditLayout turns each editable field into a label-and-value row through the
 * create*Layout and create*ValueLayout pairs, choosing the widget by the field's type name. Value
 * widgets (for multi-picklists, the chosen string) are registered by field name in holder maps on
 * homeActivity, and a widget already registered under that name hands its value to the new one, so
 * earlier values win over the record's when the form is built again. On save, createResultObject
 * copies every holder into result and checks mandatory, email and URL fields, calling saveRecord
 * only when nothing is reported. For Quotes, item rows are edited in a separate dialog, and
 * calculatePreTaxTotal, getTaxDetails and calculateTotal derive the pre-tax and grand totals from
 * item prices, quantities and tax percentages.
 */
package com;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.net.URL;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.ModelsKt.crmTimezone;
import static com.ModelsKt.getApiUrl;
import static com.ModelsKt.getDateFormat;
import static com.ModelsKt.getTimeFormat;
import static com.ModelsKt.getUserURL;
import static com.ModelsKt.is24Format;

/**
 * Its state lives partly in the fields below and partly in homeActivity's holder maps. The
 * builders write those maps and the create*Object methods read them at save, so both sides must
 * agree on the keys (field name, or id_name for references).
 */
public class EditFragment extends Fragment {

    /**
     * Read from the arguments ModuleName, RecordId and Label in onCreateView. moduleName picks the
     * schema query, switches on the Quotes-only behaviour and names the module in the save
     * mutation; recordId selects the record that is loaded and saved.
     */
    private String moduleName;
    private String recordId;
    private String label;

    /**
     * editLayout receives one row per built field. errorLayout is shown when a request fails and
     * hidden again after a successful build or save.
     */
    private LinearLayout editLayout;
    private LinearLayout errorLayout;
    /**
     * loader is visible while the schema and record load. scrollView is the form's scroll
     * container, whose position is restored after each build.
     */
    private ProgressBar loader;
    private ScrollView scrollView;

    /**
     * Set in onAttach. Supplies the user token sent with every request and opens the reference
     * pickers.
     */
    private EditRecordDetailsFragmentInteractionListener mListener;

    /**
     * The same host as mListener, cast to HomeActivity. It owns the holder maps, the currency name
     * and id, and the calculatePreTotal and recordSaved flags that this fragment reads and writes.
     */
    private HomeActivity homeActivity;
    /**
     * Progress dialog shown when save is tapped. It is dismissed when validation reports a problem
     * or when the save request ends.
     */
    private ProgressDialog dialog = null;
    /**
     * Field key to submitted value, filled by the create*Object methods and serialised by
     * saveRecord. When two writers use the same key, the later one wins.
     */
    private JSONObject result = new JSONObject();
    /**
     * The get_record response. createReferenceObject reads '<key>_id' from it when a reference
     * entry still has an empty id at save.
     */
    private JSONObject recordValues;

    /**
     * Field key to label for required fields. References are keyed by id_name, since that is the
     * key their ids are submitted under.
     */
    private Map<String, String> mandatoryFields = new HashMap<>();
    /**
     * Problem text gathered during one save attempt. An empty string means nothing was reported
     * and lets saveRecord run.
     */
    private String alert = "";
    /**
     * Label to widget for email-typed and url-typed fields, checked at save only when the text is
     * non-empty.
     */
    private Map<String, EditText> emailValidator = new HashMap<>();
    private Map<String, EditText> urlValidator = new HashMap<>();

    /**
     * Consulted in generateEditLayout before the record value for reference fields; a value stored
     * here under the field name takes precedence.
     */
    private JSONObject refObj = new JSONObject();

    /**
     * Tax records from the last getTaxDetails response. calculateTotal reads each record's taxname
     * to find the string field that holds its percentage.
     */
    private JSONArray tax_records;

    /**
     * Set to true when a region_id picklist choice is made.
     */
    private Boolean fromPicker = false;

    /**
     * Module that the last tapped reference field opens, set in that field's click handler.
     */
    private JoforceModule joforceModule;

    /**
     * Updated by a scroll listener while the form is shown and restored after each build, so
     * rebuilding through Try again keeps the scroll position.
     */
    private int scrollX, scrollY;

    /**
     * Set when the hdnGrandTotal and pre_tax_total rows are built and null until then;
     * calculatePreTaxTotal checks for null before writing.
     */
    private EditText grandTotalEditText;
    private EditText preTotalTaxEditText;

    /**
     * Number of quote item rows. generateEditLayout sets it from the productid fields only while
     * it is 0, and each item added in the dialog raises it by one. Item keys run from 1 to this
     * value.
     */
    private int totalProduct = 0;

    /**
     * Host callbacks. getUserToken, used for every request, comes through the parent interface.
     */
    public interface EditRecordDetailsFragmentInteractionListener extends FragmentInteractionListener {
        /**
         * Called with the module to browse and the name of the field whose reference is being
         * chosen.
         */
        void showReferenceRecords(JoforceModule joforceModule, String name);

        /**
         * Called with the chosen module and the keys of one quote item's productid and listprice
         * entries, for example 'productid3' and 'listprice3' for item 3.
         */
        void showProductReferenceRecords(JoforceModule products, String productName, String unitPriceName);
    }

    /**
     * Empty public constructor, as the platform needs one to recreate a fragment.
     */
    public EditFragment() {

    }

    /**
     * Both fields refer to the same host. The interface supplies the callbacks and the token, and
     * HomeActivity supplies the holder maps, so the host must be both.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            if (context instanceof EditRecordDetailsFragmentInteractionListener) {
                mListener = (EditRecordDetailsFragmentInteractionListener) context;
                homeActivity = (HomeActivity) context;
            } else {
                throw new RuntimeException(context.toString()
                        + " must implement OnFragmentInteractionListener");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates the form shell and wires its three buttons. The field rows are added later, by
     * getModuleDetails, which onActivityCreated starts.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_edit, container, false);

        try {
            // ModuleName must be present, because getModuleDetails and generateEditLayout call
            // equals on it.
            moduleName = getArguments().getString("ModuleName");
            recordId = getArguments().getString("RecordId");
            label = getArguments().getString("Label");

            editLayout = rootView.findViewById(R.id.edit_layout);
            errorLayout = rootView.findViewById(R.id.errorLayout);
            loader = rootView.findViewById(R.id.loader);
            scrollView = rootView.findViewById(R.id.scrollContainer);

            TextView title = rootView.findViewById(R.id.title);
            title.setText(label);

            ImageView saveRecord = rootView.findViewById(R.id.save_icon);
            // Save first shows a non-cancelable progress dialog. createResultObject dismisses it
            // when it reports a problem; otherwise saveRecord's callbacks dismiss it when the
            // request ends.
            saveRecord.setOnClickListener((view) -> {
                dialog = ProgressDialog.show(getActivity(), "", getString(R.string.saving_please_wait), true, false);
                createResultObject();
            });

            ImageView goBackListView = rootView.findViewById(R.id.back_icon);
            // Goes back through the activity, guarded because getActivity() is null once the
            // fragment is detached.
            goBackListView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
            });

            TextView tryAgain = rootView.findViewById(R.id.tryAgain);
            // The rows are built again, so the old ones go first.
            tryAgain.setOnClickListener(view -> {
                editLayout.removeAllViews();
                getModuleDetails();
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        return rootView;
    }

    /**
     * Runs once the view exists, so loader and getView() are available here: it shows the loader,
     * hides the keyboard and starts loading the form.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            loader.setVisibility(View.VISIBLE);
            // Hides the soft keyboard for this fragment's window before the form is built.
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            // ADJUST_PAN shifts the window to keep the focused field above the keyboard, rather
            // than resizing the scroll view.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

            getModuleDetails();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Two chained requests. The schema gives the field list, whose names then form the selection
     * set of the get_record query, and the form is built only when both succeed. Either failure
     * hides the loader and shows errorLayout, from which Try again clears the rows and runs this
     * again.
     */
    private void getModuleDetails() {
        try {
            URL url = null;
            // Inventory modules also ask the schema for each type's format and pass the record id.
            if (moduleName.equals("Invoice") || moduleName.equals("Quotes") || moduleName.equals("SalesOrder") || moduleName.equals("PurchaseOrder")) {
                url = new URL(getUserURL() + getApiUrl() + "&query={ get_schema(module: " + "\"" + moduleName + "\"" + ") { createable updateable fields { name label headerfield summaryfield id_name editable nullable  required default types { name refersTo defaultValue format picklistValues { label value } } } } }&module=" + moduleName + "&id=" + recordId + "&action=describe");
            } else {
                url = new URL(getUserURL() + getApiUrl() + "&query={ get_schema(module: " + "\"" + moduleName + "\"" + ") { createable updateable fields { name label headerfield summaryfield id_name editable nullable required default types { name refersTo defaultValue  picklistValues { label value } } } } }&module=" + moduleName + "&action=describe");
            }

            // No method is set on this first request, while the get_record request below is sent
            // as POST.
            new NetworkConnection.Builder(url, new NetworkConnection.Listener() {
                @Override
                public void onSuccess(JSONObject response) {
                    System.out.println("response json objcet" + response);
                    try {
                        JSONObject dataObj = response.getJSONObject("data");
                        JSONObject getSchema = dataObj.getJSONObject("get_schema");
                        // fields keeps the full schema entries. The inner callback captures it and
                        // passes it to generateEditLayout together with the record.
                        JSONArray fields = getSchema.getJSONArray("fields");
                        StringBuilder fieldsStringBuilder = new StringBuilder();

                        // Each name is appended with a leading space, for example ' firstname
                        // lastname email'. The result becomes the selection set of get_record, so
                        // the record answers with exactly the schema's fields.
                        for (int i = 0; i < fields.length(); i++) {
                            JSONObject fieldObj = fields.getJSONObject(i);
                            String name = fieldObj.getString("name");
                            fieldsStringBuilder.append(" ").append(name);
                        }

                        System.out.println("name fields in edit:" + fieldsStringBuilder);

                        // Sent as POST with the token. The record is read from data.get_record.
                        URL getRecordUrl = new URL(getUserURL() + getApiUrl() + "&query={ get_record(module: \"" + moduleName + "\", id:\"" + recordId + "\") { " + fieldsStringBuilder + " } }&action=get_record&module=" + moduleName);
                        System.out.println("get record url:" + getRecordUrl);
                        new NetworkConnection.Builder(getRecordUrl, new NetworkConnection.Listener() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                try {
                                    // Kept in a field so that createReferenceObject can fall back
                                    // to its '<name>_id' entries at save.
                                    recordValues = response.getJSONObject("data").getJSONObject("get_record");
                                    generateEditLayout(recordValues, fields);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailed(String error, ConnectionErrorCode errorCode) {
                                loader.setVisibility(View.GONE);
                                errorLayout.setVisibility(View.VISIBLE);
                            }
                        }, getContext()).setMethod("POST").addBodyParam("token", mListener.getUserToken()).build().Connect();
                        // Hidden as soon as the second request is started, not when it answers;
                        // generateEditLayout hides the loader again after building.
                        loader.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String error, ConnectionErrorCode errorCode) {
                    // A failed schema request shows errorLayout; its Try again reruns the whole
                    // chain.
                    loader.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                }
            }, getContext()).addBodyParam("token", mListener.getUserToken()).build().Connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns each schema field into a row, in schema order, then for Quotes appends the item button
     * and starts the total calculations. jObj holds the record's values; a JSON null reads back
     * through getString as the text 'null', which most cases turn into an empty string before
     * building.
     */
    private void generateEditLayout(JSONObject jObj, JSONArray fieldsArr) {
        try {

            Log.d("jObj", jObj.toString());
            Log.d("fields", fieldsArr.toString());

            int productCount = 0;
            for (int i = 0; i < fieldsArr.length(); i++) {
                JSONObject fieldsObj = fieldsArr.getJSONObject(i);
                JSONObject jsonObject = null;

                // A field without a 'types' object makes getJSONObject throw. The catch leaves
                // jsonObject null, and the check below skips the field.
                try {
                    jsonObject = fieldsObj.getJSONObject("types");
                } catch (Exception e) {

                }

                if (jsonObject == null) {
                    continue;
                }

                // 'editable' must be present. Without it, getBoolean throws into the outer catch,
                // which ends the loop; the Quotes section and the finishing steps below still run.
                Boolean isEditable = fieldsObj.getBoolean("editable");

                // A field without 'required' counts as not required.
                boolean isRequired = false;
                try {
                    isRequired = fieldsObj.getBoolean("required");
                } catch (JSONException e) {
                    System.out.println("Exception due to required");
                }

                if (isEditable) {
                    System.out.println("detail" + jsonObject.getString("name") + ":" + isEditable + ":" + isRequired);

                    // these fields are left out of the edit form
                    if (fieldsObj.getString("name").equals("hdnTaxType") || fieldsObj.getString("name").equals("hdnS_H_Percent")
                            || fieldsObj.getString("name").equals("discount_amount") || fieldsObj.getString("name").equals("discount_percent")
                            || fieldsObj.getString("name").equals("hdnDiscountAmount") || fieldsObj.getString("name").equals("hdnDiscountPercent")
                            || fieldsObj.getString("name").equals("txtAdjustment") || fieldsObj.getString("name").equals("hdnS_H_Amount")) {
                        continue;
                    }
                    System.out.println("label : " + fieldsObj.getString("label"));
                    // paramObj is the per-field description passed to the builders: name, label,
                    // mandatory and default, plus type-specific keys added below (picklistValues,
                    // refersTo, id_name, format).
                    JSONObject paramObj = new JSONObject();
                    paramObj.put("name", fieldsObj.getString("name"));
                    paramObj.put("label", fieldsObj.getString("label"));
                    paramObj.put("mandatory", isRequired);
                    // 'default' must exist as well, or getString throws into the outer catch and
                    // the remaining fields are not built.
                    paramObj.put("default", fieldsObj.getString("default"));

                    // Required fields are recorded here by name; the reference case below moves
                    // the entry to id_name.
                    if (isRequired)
                        mandatoryFields.put(fieldsObj.getString("name"), fieldsObj.getString("label"));

                    // The schema type name picks the builder. A type not listed here gets no row.
                    switch (jsonObject.getString("name")) {
                        case "int":
                        case "varchar":
                        case "name":
                        case "string":
                        case "phone":
                        case "email":
                        case "text":
                        case "integer":
                        case "decimal":
                        case "currency":
                        case "double":
                        case "url":
                        case "skype":
                        // Text-like and numeric types share one builder. The type name is passed
                        // on, where it chooses the keyboard and adds the field to the email or url
                        // checks.
                        case "float": {
                            try {
                                String fieldType = jsonObject.getString("name");
                                String fieldValue;
                                // A field missing from the record makes getString throw, so no row
                                // is built for it.
                                fieldValue = jObj.getString(paramObj.getString("name"));
                                createStringLayout(paramObj, !fieldValue.equals("null") ? fieldValue : "", fieldType);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        case "enum":
                        case "picklist": {
                            try {

                                // The picklist labelled 'Duration Minutes' gets no row.
                                if (!fieldsObj.getString("label").equals("Duration Minutes")) {
                                    // The raw record value is passed unchanged, so the text 'null'
                                    // matches no picklist value.
                                    String radioListValue = jObj.getString(paramObj.getString("name"));
                                    paramObj.put("picklistValues", jsonObject.getJSONArray("picklistValues"));
                                    createPicklistLayout(paramObj, radioListValue);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }

                        case "reference":
                        case "relate":
                        // relate and reference fields carry a refersTo list of target modules;
                        // owner fields have none and pick from users.
                        case "owner": {
                            System.out.println("fieldObj:" + fieldsObj);
                            // id_name is the key under which the chosen record's id is stored and
                            // submitted; the shown text stays under 'name'.
                            paramObj.put("id_name", fieldsObj.getString("id_name"));
                            if (isRequired) {
                                mandatoryFields.remove(fieldsObj.getString("name"));
                                mandatoryFields.put(fieldsObj.getString("id_name"), fieldsObj.getString("label"));
                            }
                            try {
                                String referenceValue;
                                // A value stored in the refObj field under this name takes
                                // precedence over the record value.
                                if (refObj.has(paramObj.getString("name"))) {
                                    referenceValue = refObj.getString(paramObj.getString("name"));
                                } else {
                                    referenceValue = jObj.getString(paramObj.getString("name"));
                                }
                                System.out.println("ref value:" + referenceValue);
                                String refType = jsonObject.getString("name");
                                // 'null' becomes empty, which later shows the pick arrow instead
                                // of a clear button.
                                referenceValue = referenceValue.equals("null") ? "" : referenceValue;
                                if (refType.equals("relate") || refType.equals("reference")) {
                                    paramObj.put("refersTo", jsonObject.getJSONArray("refersTo"));
                                }

                                // The modifiedby reference gets no row.
                                if (!paramObj.getString("name").equals("modifiedby")) {
                                    createReferenceLayout(paramObj, referenceValue, refType);
                                }
                                // Each productid field, for example 'productid1', counts as one
                                // quote item, and the count seeds totalProduct.
                                if (paramObj.getString("name").startsWith("productid")) {
                                    productCount++;
                                }
                            } catch (Exception e) {
                                System.out.println("exception in reference:" + e);
                                e.printStackTrace();
                            }
                            break;
                        }
                        // This case has no try of its own, so a failure here reaches the outer
                        // catch and the remaining fields are not built.
                        case "radioenum":
                            String radioValue = jObj.getString(paramObj.getString("name"));
                            paramObj.put("picklistValues", jsonObject.getJSONArray("picklistValues"));
                            System.out.println("radio valuess ");
                            createRadioListlayout(paramObj, radioValue);
                            break;
                        case "multienum":
                            //fall intentionally
                        case "multipicklist": {
                            // The record value is passed unchanged; createMultiPicklistValueLayout
                            // checks each item by searching for its value in that text.
                            try {
                                paramObj.put("picklistValues", jsonObject.getJSONArray("picklistValues"));
                                createMultiPicklistLayout(paramObj, jObj.getString(paramObj.getString("name")));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        case "datetime":
                        case "time": {
                            try {
                                // The time field labelled 'Duration' gets no row.
                                if (!fieldsObj.getString("label").equals("Duration")) {
                                    String timeValue = jObj.getString(paramObj.getString("name"));
                                    timeValue = timeValue.equals("null") ? "" : timeValue;
                                    createTimeLayout(paramObj, timeValue);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        case "date": {
                            try {
                                String dateValue = jObj.getString(paramObj.getString("name"));
                                createDateLayout(paramObj, dateValue.equals("null") ? "" : dateValue);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        // createDateTimeLayout parses the record value or default with
                        // getDateFormat(). Text that does not parse makes that method fail, and no
                        // row is built.
                        case "datetimecombo": {
                            try {
                                String dateTimeValue = jObj.getString(paramObj.getString("name"));
                                paramObj.put("format", getDateFormat());
                                dateTimeValue = dateTimeValue.equals("null") ? "" : dateTimeValue;
                                createDateTimeLayout(paramObj, dateTimeValue);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        case "boolean": {
                            try {
                                // getBoolean accepts a JSON boolean or the text 'true' or 'false'.
                                // Anything else, including a missing field, builds an unchecked
                                // box, which a 'true' default can still check.
                                Boolean isChecked = jObj.getBoolean(paramObj.getString("name"));
                                createBooleanLayout(paramObj, isChecked);
                            } catch (Exception e) {
                                e.printStackTrace();
                                createBooleanLayout(paramObj, false);
                            }
                            break;
                        }
                        default:
                            break;
                    }

                }

            }

            // Only the first build sets the count. Once the dialog has set totalProduct, later
            // builds keep the dialog's count.
            if (totalProduct == 0) {
                totalProduct = productCount;
            }

        } catch (Exception e) {
            System.out.println("exception here" + e);
            e.printStackTrace();
        }

        // The Add new item button opens a dialog that lists items 1 to totalProduct, each with
        // reference, quantity, comment and price fields, plus a button that adds one more item.
        if (moduleName.equals("Quotes")) {
            LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            labelLayoutParams.setMargins(0, 0, 10, 0);
            LinearLayout detailLayout = new LinearLayout(getContext());
            detailLayout.setOrientation(LinearLayout.HORIZONTAL);
            detailLayout.setLayoutParams(labelLayoutParams);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            LinearLayout dataLayout = new LinearLayout(getContext());
            dataLayout.setOrientation(LinearLayout.VERTICAL);
            dataLayout.setPadding(20, 0, 20, 15);
            dataLayout.setLayoutParams(layoutParams);
            Button addProduct = new Button(getContext());
            addProduct.setText(getContext().getString(R.string.add_new_item));
            addProduct.setOnClickListener((view) -> {

                final Dialog productDialog;
                productDialog = new Dialog(getContext());
                productDialog.setContentView(R.layout.product_dialog);
                productDialog.setTitle(getContext().getString(R.string.add_new_item));
                productDialog.setCanceledOnTouchOutside(false);

                View closeDialogue = productDialog.findViewById(R.id.close_item_dialog);
                // Closing the dialog recalculates the pre-tax total from the current items and
                // fetches taxes again, which ends in calculateTotal.
                closeDialogue.setOnClickListener((closebutton) -> {
                    calculatePreTaxTotal();
                    getTaxDetails();
                    productDialog.dismiss();
                });

                if (totalProduct > 0) {
                    // Item widgets are registered in stringLayoutHolder as 'quantityJ', 'commentJ'
                    // and 'listpriceJ', and the product under 'productidJ' in
                    // referenceLayoutHolder. The totals and the save find items through these
                    // keys.
                    for (int j = 1; j <= totalProduct; j++) {
                        LinearLayout loadLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.product_item_set, null);

                        TextView tv_item = loadLayout.findViewById(R.id.item_name);
                        tv_item.setText(getString(R.string.item_name) + " " + j + " :");

                        TextView tv_quantity = loadLayout.findViewById(R.id.item_quantity_name);
                        tv_quantity.setText(getString(R.string.item_quantity) + " " + j + " :");

                        TextView tv_comment = loadLayout.findViewById(R.id.comment_name);
                        tv_comment.setText(getString(R.string.comment_name) + " " + j + " :");

                        TextView tv_price = loadLayout.findViewById(R.id.selling_price_name);
                        tv_price.setText(getString(R.string.selling_price) + " " + j + " :");



                        // lister is the dialog's list container; each row is appended at the end
                        // of its iteration.
                        LinearLayout lister = productDialog.findViewById(R.id.productItemLister);

                        EditText item_reference = loadLayout.findViewById(R.id.item_reference);
                        EditText item_quantity = loadLayout.findViewById(R.id.item_quantity);
                        EditText item_comment = loadLayout.findViewById(R.id.item_comment);
                        EditText item_price = loadLayout.findViewById(R.id.selling_price);
                        int finalJ = j;
                        ImageView clearImage = loadLayout.findViewById(R.id.clear_item);
                        // The clear button receives this row's four fields and its item number.
                        clearImage.setOnClickListener(new EditFragmentOnClickListener(this, item_reference, item_quantity, item_comment, item_price, finalJ));

                        item_quantity.setTextColor(Color.BLACK);
                        item_quantity.setTextSize(16);
                        item_quantity.setSingleLine();
                        item_quantity.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        item_quantity.setFocusable(true);
                        item_quantity.setClickable(true);
                        item_quantity.setInputType(InputType.TYPE_CLASS_NUMBER);
                        try {
                            // A quantity widget from an earlier opening or build hands over its
                            // text, with an empty one read as '1'. The new widget then replaces it
                            // in the holder.
                            if (homeActivity.stringLayoutHolder.size() > 0 && homeActivity.stringLayoutHolder.containsKey("quantity" + finalJ)) {
                                EditText previousQuantity = homeActivity.stringLayoutHolder.get("quantity" + finalJ);
                                if (previousQuantity.getText().toString().isEmpty()) {
                                    item_quantity.setText("1");
                                } else {
                                    item_quantity.setText(previousQuantity.getText());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        homeActivity.stringLayoutHolder.put("quantity" + finalJ, item_quantity);


                        item_comment.setTextColor(Color.BLACK);
                        item_comment.setTextSize(16);
                        item_comment.setSingleLine();
                        item_comment.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        item_comment.setFocusable(true);
                        item_comment.setClickable(true);
                        try {
                            // The comment text is carried over from an earlier widget in the same
                            // way, and the new widget is registered after it.
                            if (homeActivity.stringLayoutHolder.size() > 0 && homeActivity.stringLayoutHolder.containsKey("comment" + finalJ)) {
                                item_comment.setText(homeActivity.stringLayoutHolder.get("comment" + finalJ).getText());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        homeActivity.stringLayoutHolder.put("comment" + finalJ, item_comment);


                        // For existing items the price is read-only: it holds the item total that
                        // MyTextWatcher writes from the unit price and quantity.
                        item_price.setTextColor(Color.LTGRAY);
                        item_price.setTextSize(16);
                        item_price.setSingleLine();
                        item_price.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        item_price.setFocusable(true);
                        item_price.setClickable(true);
                        item_price.setInputType(InputType.TYPE_CLASS_NUMBER);
                        item_price.setEnabled(false);
                        JSONObject priceHolder = new JSONObject();
                        try {
                            priceHolder = homeActivity.referenceLayoutHolder.get("productid" + finalJ);
                            // The watcher is attached before the quantity is set again below, so
                            // that setText fires it and recalculates the price at once.
                            item_quantity.addTextChangedListener(new MyTextWatcher(finalJ, item_price));
                            // An empty or non-numeric quantity becomes 1: '' is written back as
                            // '1', while '4' stays '4'.
                            int value = 1;
                            try {
                                value = Integer.parseInt(item_quantity.getText().toString());
                            } catch (NumberFormatException nFE) {
                            }
                            item_quantity.setText(String.valueOf(value));
                        } catch (Exception e) {
                            e.printStackTrace();
                            try {
                                if (homeActivity.stringLayoutHolder.size() > 0 && homeActivity.stringLayoutHolder.containsKey("listprice" + finalJ)) {
                                    item_price.setText(homeActivity.stringLayoutHolder.get("listprice" + finalJ).getText());
                                    priceHolder.put("listprice", item_price.getText().toString());
                                    homeActivity.referenceLayoutHolder.put("productid" + finalJ, priceHolder);
                                    Log.d("reference", homeActivity.referenceLayoutHolder.toString());
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        // Registered after the restore above, so the next opening or build finds
                        // this price widget.
                        homeActivity.stringLayoutHolder.put("listprice" + finalJ, item_price);


                        item_reference.setTextColor(Color.BLACK);
                        item_reference.setTextSize(16);
                        item_reference.setSingleLine();
                        // The product field accepts no typing or long-press; it is filled only
                        // through the picker below.
                        item_reference.setInputType(InputType.TYPE_NULL);
                        item_reference.setFocusable(false);
                        item_reference.setLongClickable(false);


                        try {
                            // The product name comes from the 'productidJ' entry. A missing entry
                            // or name reaches the catch and leaves the field empty.
                            JSONObject holder = homeActivity.referenceLayoutHolder.get("productid" + finalJ);
                            item_reference.setText(holder.getString("name"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Tapping the product field asks whether to pick from Products or
                        // Services.
                        item_reference.setOnClickListener((edittext) -> {
                            String[] possibleModules = new String[]{

                                    "Products",
                                    "Services"
                            };

                            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                            dialog.setTitle("Please Select ");
                            try {
                                dialog.setSingleChoiceItems(possibleModules, -1, (dialogInterface, item) -> {
                                    // The chosen entry is passed as both arguments of
                                    // JoforceModule.
                                    JoforceModule module = new JoforceModule(String.valueOf(possibleModules[item]), String.valueOf(possibleModules[item]));

                                    try {
                                        if (!String.valueOf(possibleModules[item]).equals("Currency")) {
                                            // The item dialog is closed and the quantity reset to
                                            // '1' before the picker opens, so the new product
                                            // starts at one unit.
                                            productDialog.dismiss();

                                            item_quantity.setText("1");
                                            mListener.showProductReferenceRecords(module, "productid" + finalJ, "listprice" + finalJ);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    dialogInterface.dismiss();

                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            AlertDialog alert = dialog.create();

                            alert.show();
                        });

                        lister.addView(loadLayout);

                    }

                }


                Button addItem = productDialog.findViewById(R.id.add_item);
                // Appends item totalProduct + 1 with empty widgets, and sets homeActivity's flag
                // so that the next build of the form recalculates the pre-tax total.
                addItem.setOnClickListener((v -> {
                    homeActivity.calculatePreTotal = true;
                    // With 2 items, for example, the new row is item 3, keyed 'quantity3',
                    // 'comment3', 'listprice3' and 'productid3'.
                    int j = totalProduct + 1;

                    LinearLayout loadLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.product_item_set, null);


                    TextView tv_item = loadLayout.findViewById(R.id.item_name);
                    tv_item.setText("Item Name " + j + " :");


                    TextView tv_quantity = loadLayout.findViewById(R.id.item_quantity_name);
                    tv_quantity.setText("Item Quantity " + j + " :");


                    LinearLayout lister = productDialog.findViewById(R.id.productItemLister);


                    TextView tv_comment = loadLayout.findViewById(R.id.comment_name);
                    tv_comment.setText("Comment Name " + j + " :");


                    TextView tv_price = loadLayout.findViewById(R.id.selling_price_name);
                    tv_price.setText("Selling Price " + j + " :");


                    EditText item_reference = loadLayout.findViewById(R.id.item_reference);
                    EditText item_quantity = loadLayout.findViewById(R.id.item_quantity);
                    EditText item_comment = loadLayout.findViewById(R.id.item_comment);
                    EditText item_price = loadLayout.findViewById(R.id.selling_price);

                    ImageView clearImage = loadLayout.findViewById(R.id.clear_item);
                    clearImage.setOnClickListener(new EditFragmentOnClickListener(this, item_reference, item_quantity, item_comment, item_price, j));

                    item_quantity.setTextColor(Color.BLACK);
                    item_quantity.setTextSize(16);
                    item_quantity.setSingleLine();
                    item_quantity.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    item_quantity.setFocusable(true);
                    item_quantity.setClickable(true);
                    item_quantity.setInputType(InputType.TYPE_CLASS_NUMBER);
                    // The watcher is attached at once. With the empty product entry registered
                    // below it finds no listprice and takes its fallback: with the price field at
                    // 100 and quantity 4 typed, listprice 25.0 is stored and the price still reads
                    // 100.0.
                    item_quantity.addTextChangedListener(new MyTextWatcher(j, item_price));

                    homeActivity.stringLayoutHolder.put("quantity" + j, item_quantity);

                    item_comment.setTextColor(Color.BLACK);
                    item_comment.setTextSize(16);
                    item_comment.setSingleLine();
                    item_comment.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    item_comment.setFocusable(true);
                    item_comment.setClickable(true);
                    homeActivity.stringLayoutHolder.put("comment" + j, item_comment);

                    // Unlike a loaded item's price, a new item's price can be edited.
                    item_price.setTextColor(Color.BLACK);
                    item_price.setTextSize(16);
                    item_price.setSingleLine();
                    item_price.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    item_price.setFocusable(true);
                    item_price.setClickable(true);
                    item_price.setInputType(InputType.TYPE_CLASS_NUMBER);
                    homeActivity.stringLayoutHolder.put("listprice" + j, item_price);


                    item_reference.setTextColor(Color.BLACK);
                    item_reference.setTextSize(16);
                    item_reference.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#d3d3d3")));
                    item_reference.setSingleLine();
                    item_reference.setFocusable(false);
                    item_reference.setInputType(InputType.TYPE_NULL);
                    item_reference.setLongClickable(false);
                    JSONObject priceHolder = new JSONObject();
                    // An empty product entry is registered so that the watcher and the totals find
                    // a 'productidJ' object. Its missing listprice counts as 0 in
                    // calculatePreTaxTotal until the watcher or a pick sets one.
                    homeActivity.referenceLayoutHolder.put("productid" + j, priceHolder);


                    item_reference.setOnClickListener((edittext) -> {
                        String[] possibleModules = new String[]{

                                "Products",
                                "Services"
                        };

                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        // The chooser title carries the item number.
                        dialog.setTitle("Products " + j);
                        try {
                            dialog.setSingleChoiceItems(possibleModules, -1, (dialogInterface, item) -> {
                                JoforceModule module = new JoforceModule(String.valueOf(possibleModules[item]), String.valueOf(possibleModules[item]));

                                try {
                                    if (!String.valueOf(possibleModules[item]).equals("Currency")) {
                                        productDialog.dismiss();
                                        mListener.showProductReferenceRecords(module, "productid" + j, "listprice" + j);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                dialogInterface.dismiss();

                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        AlertDialog alert = dialog.create();

                        // The chooser is laid out left to right whatever the device's layout
                        // direction.
                        alert.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

                        alert.show();
                    });

                    lister.addView(loadLayout);
                    // One entry per added row; calculatePreTaxTotal sums rows 1 to totalProduct.
                    HashMap<String, String> updateItemList = new HashMap<>();
                    updateItemList.put("productid" + j, "");
                    updateItemList.put("quantity" + j, "");
                    updateItemList.put("comment" + j, "");
                    updateItemList.put("listprice" + j, "");
                    homeActivity.getAdditionalItems().add(updateItemList);

                    // From now on, the totals and the next opening of the dialog include the new
                    // item.
                    totalProduct = j;
                }));

                productDialog.show();

            });

            dataLayout.addView(addProduct);

            detailLayout.addView(dataLayout);
            editLayout.addView(detailLayout);


        }

        // The build is complete: the loader and the error view are hidden, and the scroll position
        // is restored after layout.
        loader.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        // Posted so that the scroll happens after the new rows are laid out; the listener then
        // keeps scrollX and scrollY current for the next rebuild.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(scrollX, scrollY);

                scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        scrollX = scrollView.getScrollX();
                        scrollY = scrollView.getScrollY();
                    }
                });

            }
        });


        // For Quotes, the pre-tax total is recalculated only after an item has been added
        // (calculatePreTotal). Taxes are fetched on every build and end in calculateTotal.
        if (moduleName.equals("Quotes")) {
            if (homeActivity.calculatePreTotal) {
                calculatePreTaxTotal();
            }
            getTaxDetails();
        }
    }


    /**
     * Appends a red '*' to dataLayout when paramObj's 'required' is true. A missing key ends in
     * the catch, and nothing is added.
     */
    private void markRequired(JSONObject paramObj, LinearLayout dataLayout) {
        try {
            if (paramObj.getBoolean("required")) {
                TextView required = new TextView(getContext());
                LinearLayout.LayoutParams requiredParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                requiredParams.setMargins(0, 0, 30, 0);
                required.setText("*");
                required.setTextColor(Color.RED);
                required.setTextSize(18);
                required.setLayoutParams(requiredParams);
                dataLayout.addView(required);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The label is right-aligned and vertically centred. When the field is mandatory it is
     * prefixed with a red ' * ' through HTML, for example ' * Last Name'.
     */
    private void generateLabelLayout(LinearLayout labelLayout, JSONObject paramObj) {
        try {
            labelLayout.setPadding(20, 0, 30, 15);
            TextView label = new TextView(getContext());
            LinearLayout.LayoutParams labelTVParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            label.setText(paramObj.getString("label"));
            if (paramObj.getBoolean("mandatory")) {
                label.setText(Html.fromHtml("<font color='#FF0000'> * </font>" + label.getText()));
            }
            label.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            label.setTextSize(16);
            label.setLayoutParams(labelTVParams);
            labelLayout.addView(label);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on a builder name, not on the schema type: the create*Layout methods pass
     * 'String', 'Picklist' and so on, with type as the schema type, pickistValue as the value text
     * and checkValue used only for Boolean. An unknown name adds nothing, and an exception is
     * printed and leaves valueLayout as it stood.
     */
    private void generateValueLayout(LinearLayout valueLayout, String valueFieldName, JSONObject paramObj, String type, String pickistValue, Boolean checkValue) {
        try {
            switch (valueFieldName) {

                case "Reference":
                    createReferenceValueLayout(valueLayout, paramObj, type, pickistValue);
                    break;
                case "Picklist":
                    createPicklistValueLayout(valueLayout, paramObj, pickistValue);
                    break;
                case "MultiPicklist":
                    createMultiPicklistValueLayout(valueLayout, paramObj, pickistValue);
                    break;
                case "String":
                    createStringValueLayout(valueLayout, paramObj, type, pickistValue);
                    break;
                case "Date":
                    createDateValueLayout(valueLayout, paramObj, pickistValue);
                    // Only a value holding a date and a time separated by a space gets a time
                    // widget, fed by the second part; for a date alone hours[1] throws.
                    String hours[] = pickistValue.split(" ");
                    String time = hours[1];
                    System.out.println("time" + time);
                    createTimeValueLayout(valueLayout, paramObj, time);
                    break;
                case "Time":
                    createTimeValueLayout(valueLayout, paramObj, pickistValue);
                    break;
                case "Boolean":
                    createBooleanValueLayout(valueLayout, paramObj, checkValue);
                    break;
                case "RadioList":
                    createRadioListValueLayout(valueLayout, paramObj, pickistValue);
                    break;
            }
        } catch (Exception e) {
            System.out.println("exception in edit:" + e);
        }
    }

    /**
     * Builds a row with a label (weight 2) and a value (weight 1) for a text or number field.
     */
    private void createStringLayout(JSONObject paramObj, String value, String type) {
        try {
            LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            labelLayoutParams.setMargins(0, 0, 10, 0);
            LinearLayout detailLayout = new LinearLayout(getContext());
            detailLayout.setOrientation(LinearLayout.HORIZONTAL);
            detailLayout.setLayoutParams(labelLayoutParams);

            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 2f);
            LinearLayout labelLayout = new LinearLayout(getContext());
            labelLayout.setOrientation(LinearLayout.HORIZONTAL);
            labelLayout.setLayoutParams(labelParams);
            generateLabelLayout(labelLayout, paramObj);


            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            LinearLayout valueLayout = new LinearLayout(getContext());
            valueLayout.setOrientation(LinearLayout.HORIZONTAL);
            valueLayout.setPadding(20, 0, 20, 15);
            valueLayout.setLayoutParams(layoutParams);
            generateValueLayout(valueLayout, "String", paramObj, type, value, false);

            detailLayout.addView(labelLayout);
            detailLayout.addView(valueLayout);

            // For Quotes, the quantity, listprice and comment fields are built, so their widgets
            // are registered, but they are not shown here; they are edited through the item
            // dialog.
            if (moduleName.equals("Quotes")) {
                if (!paramObj.getString("name").startsWith("quantity") && !paramObj.getString("name").startsWith("listprice") && !paramObj.getString("name").startsWith("comment")) {
                    editLayout.addView(detailLayout);
                }
            } else {
                editLayout.addView(detailLayout);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the EditText for a text or number field, then applies per-field rules: read-only
     * totals, a keyboard by type, copy buttons from billing to shipping and from mailing to other
     * address, restore from stringLayoutHolder, the email and url checks, and the clear button.
     */
    private void createStringValueLayout(LinearLayout valueLayout, JSONObject paramObj, String type, String pickistValue) {
        try {
            LinearLayout.LayoutParams valueLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);

            EditText detailValue = new EditText(getContext());
            detailValue.setText(pickistValue);
            detailValue.setTextSize(16);
            detailValue.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#d3d3d3")));
            detailValue.setSingleLine();
            detailValue.setImeOptions(EditorInfo.IME_ACTION_DONE);
            detailValue.setLayoutParams(valueLayoutParams);
            valueLayout.addView(detailValue);
            // Totals are shown greyed and disabled, because calculateTotal and
            // calculatePreTaxTotal write them.
            if (paramObj.getString("name").equals("hdnSubTotal")) {
                detailValue.setTextColor(Color.LTGRAY);
                detailValue.setEnabled(false);
            }
            if (paramObj.getString("name").equals("hdnGrandTotal")) {
                // Kept so that calculateTotal can read the pre-tax total and write the grand
                // total.
                grandTotalEditText = detailValue;
                grandTotalEditText.setTextColor(Color.LTGRAY);
                grandTotalEditText.setEnabled(false);
            }
            if (paramObj.getString("name").equals("pre_tax_total")) {
                preTotalTaxEditText = detailValue;
                preTotalTaxEditText.setTextColor(Color.LTGRAY);
                preTotalTaxEditText.setEnabled(false);
            }
            // setRawInputType brings up a number keypad without changing how the text is
            // displayed.
            switch (type) {
                case "phone":
                case "integer":
                case "int":
                case "decimal":
                case "float":
                case "currency":
                case "double":
                case "skype":
                    detailValue.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                    break;
                case "email":
                    detailValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    break;
                default:
                    break;
            }
            // Each bill_* field gets a copy button that writes its text into the matching ship_*
            // field, for example bill_city into ship_city. The numbers only pair the two switches.
            int bill = -1;
            switch (paramObj.getString("name")) {
                case "bill_street":
                    bill = 0;
                    break;
                case "bill_city":
                    bill = 1;
                    break;
                case "bill_state":
                    bill = 2;
                    break;
                case "bill_code":
                    bill = 3;
                    break;
                case "bill_country":
                    bill = 4;
                    break;
                case "bill_pobox":
                    bill = 5;
                    break;
            }
            switch (bill) {
                case 0:
                    createCopyOptions(valueLayout, detailValue, "ship_street");
                    break;
                case 1:
                    createCopyOptions(valueLayout, detailValue, "ship_city");
                    break;
                case 2:
                    createCopyOptions(valueLayout, detailValue, "ship_state");
                    break;
                case 3:
                    createCopyOptions(valueLayout, detailValue, "ship_code");
                    break;
                case 4:
                    createCopyOptions(valueLayout, detailValue, "ship_country");
                    break;
                case 5:
                    createCopyOptions(valueLayout, detailValue, "ship_pobox");
                    break;
            }

            // Each mailing* field copies into the matching other* field in the same way, for
            // example mailingzip into otherzip.
            int ship = -1;
            switch (paramObj.getString("name")) {
                case "mailingstreet":
                    ship = 6;
                    break;
                case "mailingzip":
                    ship = 7;
                    break;
                case "mailingcity":
                    ship = 8;
                    break;
                case "mailingpobox":
                    ship = 9;
                    break;
                case "mailingstate":
                    ship = 10;
                    break;
                case "mailingcountry":
                    ship = 11;
                    break;
            }
            switch (ship) {
                case 6:
                    createCopyOptions(valueLayout, detailValue, "otherstreet");
                    break;
                case 7:
                    createCopyOptions(valueLayout, detailValue, "otherzip");
                    break;
                case 8:
                    createCopyOptions(valueLayout, detailValue, "othercity");
                    break;
                case 9:
                    createCopyOptions(valueLayout, detailValue, "otherpobox");
                    break;
                case 10:
                    createCopyOptions(valueLayout, detailValue, "otherstate");
                    break;
                case 11:
                    createCopyOptions(valueLayout, detailValue, "othercountry");
                    break;
            }


            // A widget already registered under this name, from an earlier build, passes its text
            // to the new one, so typed values take precedence over the record's.
            if (homeActivity.stringLayoutHolder.size() > 0 && homeActivity.stringLayoutHolder.containsKey(paramObj.getString("name"))) {
                detailValue.setText(homeActivity.stringLayoutHolder.get(paramObj.getString("name")).getText());
            }
            // The checks are keyed by label, so two email fields with the same label keep only the
            // later widget.
            if (type.equals("email")) {
                emailValidator.put(paramObj.getString("label"), detailValue);
            }
            if (type.equals("url")) {
                urlValidator.put(paramObj.getString("label"), detailValue);
            }

            // The new widget replaces the old one in the holder; createStringObject reads this one
            // at save.
            homeActivity.stringLayoutHolder.put(paramObj.getString("name"), detailValue);
            // Clear buttons are left off tax fields, totals and any field whose name contains a
            // digit, such as quantity1 or listprice2.
            if (!(paramObj.getString("name").startsWith("tax") || paramObj.getString("name").matches(".*\\d.*") || paramObj.getString("name").equals("pre_tax_total") || paramObj.getString("name").equals("hdnGrandTotal") || paramObj.getString("name").equals("hdnSubTotal"))) {
                //create clear data set
                createClearButton(valueLayout, detailValue, homeActivity.stringLayoutHolder.get(paramObj.getString("name")), "String");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a row holding a checkbox for a boolean field, without a clear button.
     */
    private void createBooleanLayout(JSONObject paramObj, Boolean isChecked) {
        try {
            LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            labelLayoutParams.setMargins(0, 0, 10, 0);
            LinearLayout detailLayout = new LinearLayout(getContext());
            detailLayout.setOrientation(LinearLayout.HORIZONTAL);
            detailLayout.setLayoutParams(labelLayoutParams);

            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 2f);
            LinearLayout labelLayout = new LinearLayout(getContext());
            labelLayout.setOrientation(LinearLayout.HORIZONTAL);
            labelLayout.setLayoutParams(labelParams);
            generateLabelLayout(labelLayout, paramObj);


            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            LinearLayout valueLayout = new LinearLayout(getContext());
            valueLayout.setOrientation(LinearLayout.HORIZONTAL);
            valueLayout.setPadding(20, 0, 20, 15);
            valueLayout.setLayoutParams(layoutParams);
            generateValueLayout(valueLayout, "Boolean", paramObj, "", "", isChecked);

            detailLayout.addView(labelLayout);
            detailLayout.addView(valueLayout);

            editLayout.addView(detailLayout);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The box is checked when the record says true or, failing that, when the default is the text
     * 'true'; a box from an earlier build overrides both. A record value of false with a default
     * of 'true' therefore starts checked.
     */
    private void createBooleanValueLayout(LinearLayout valueLayout, JSONObject paramObj, Boolean isChecked) {
        try {
            LinearLayout.LayoutParams valueLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            CheckBox detailValue = new CheckBox(getContext());
            detailValue.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));

            if (isChecked) {
                detailValue.setChecked(true);
            } else {
                if (paramObj.getString("default").equals("true"))
                    detailValue.setChecked(true);
            }

            detailValue.setLayoutParams(valueLayoutParams);

            if (homeActivity.booleanLayoutHolder.size() > 0 && homeActivity.booleanLayoutHolder.containsKey(paramObj.getString("name"))) {
                detailValue.setChecked(homeActivity.booleanLayoutHolder.get(paramObj.getString("name")).isChecked());
            }
            valueLayout.addView(detailValue);
            // createBooleanObject submits this box's checked state under the field name.
            homeActivity.booleanLayoutHolder.put(paramObj.getString("name"), detailValue);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a row with a vertical radio group for a radioenum field.
     */
    private void createRadioListlayout(JSONObject paramObj, String radioListValue) {
        try {
            LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            labelLayoutParams.setMargins(0, 0, 10, 0);
            LinearLayout detailLayout = new LinearLayout(getContext());
            detailLayout.setOrientation(LinearLayout.HORIZONTAL);
            detailLayout.setLayoutParams(labelLayoutParams);

            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 2f);
            LinearLayout labelLayout = new LinearLayout(getContext());
            labelLayout.setOrientation(LinearLayout.HORIZONTAL);
            labelLayout.setLayoutParams(labelParams);
            generateLabelLayout(labelLayout, paramObj);


            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            LinearLayout valueLayout = new LinearLayout(getContext());
            valueLayout.setOrientation(LinearLayout.HORIZONTAL);
            valueLayout.setPadding(20, 5, 20, 5);
            valueLayout.setLayoutParams(layoutParams);
            generateValueLayout(valueLayout, "RadioList", paramObj, "", radioListValue, false);


            detailLayout.addView(labelLayout);
            detailLayout.addView(valueLayout);

            editLayout.addView(detailLayout);

        } catch (Exception e) {
            System.out.println("exce:" + e);
            e.printStackTrace();
        }
    }

    /**
     * Shows one radio button per picklist label. The submitted value is kept in an EditText that
     * is never added to the screen; it is registered in radiolistlayoutHolder and read at save.
     */
    private void createRadioListValueLayout(LinearLayout valueLayout, JSONObject paramObj, String pickistValue) {
        try {
            ArrayList<String> activeInactive = new ArrayList<>();

            JSONArray typesArr = paramObj.getJSONArray("picklistValues");
            JSONObject valuesObj = new JSONObject();
            int flag = 0;
            int count = typesArr.length();

            // region_id starts with a 'Please Select' entry that has no value, so choosing it
            // submits an empty string.
            if (paramObj.getString("name").equals("region_id")) {
                activeInactive.add(0, "Please Select");
                flag++;
            }

            System.out.println("picklist array:" + typesArr);
            // valuesObj maps each label to its value. Labels are appended in order after the
            // optional first entry, so flag always equals the current list size.
            for (int l = 0; l < count; l++) {
                JSONObject obj = (JSONObject) typesArr.get(l);
                valuesObj.put(obj.getString("label"), obj.getString("value"));
                activeInactive.add(flag, obj.getString("label"));

                flag++;
            }


            // create RadioGroup layout
            RadioGroup rg = new RadioGroup(getContext()); //create the RadioGroup
            rg.setOrientation(RadioGroup.VERTICAL);

            // create RadioButtons layout
            RadioButton rb[] = new RadioButton[activeInactive.size()];

            for (int n = 0; n < activeInactive.size(); n++) {
                rb[n] = new RadioButton(getContext());
                rb[n].setText(activeInactive.get(n));
                // Ids start at 100, so none equals -1, the no-selection id. onCheckedChanged finds
                // the chosen button by this id.
                rb[n].setId(n + 100);
                rg.addView(rb[n]);
            }
            for (int i = 0; i < rg.getChildCount(); i++) {
                RadioButton btn = (RadioButton) rg.getChildAt(i);
                // The button whose label stands for the record value starts checked; none does
                // when the value matches nothing.
                if (valuesObj.optString(btn.getText().toString()).equals(pickistValue)) {
                    btn.setChecked(true);
                    break;
                }
            }


            EditText pickValue = new EditText(getContext());
            // Holds the record value until a later choice or the restore below replaces it.
            pickValue.setText(pickistValue);

            // The listener is attached after the initial check above, so only later choices write
            // pickValue. A label with no value, such as 'Please Select', writes an empty string.
            rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    String value = "";
                    for (int i = 0; i < rg.getChildCount(); i++) {
                        RadioButton btn = (RadioButton) rg.getChildAt(i);

                        if (btn.getId() == checkedId) {
                            value = valuesObj.optString((String) btn.getText());
                            break;
                        }

                    }
                    pickValue.setText(value);


                }
            });

            System.out.println("spinner :" + rg);
            valueLayout.addView(rg);

            // A value stored by an earlier build becomes the submitted value.
            if (homeActivity.radiolistlayoutHolder.size() > 0 && homeActivity.radiolistlayoutHolder.containsKey(paramObj.getString("name"))) {
                EditText val = homeActivity.radiolistlayoutHolder.get(paramObj.getString("name"));
                pickValue.setText(val.getText());

            }
            homeActivity.radiolistlayoutHolder.put(paramObj.getString("name"), pickValue);

        } catch (Exception e) {
            System.out.println("exception in picklist:" + e);
            e.printStackTrace();
        }
    }

    /**
     * Builds a row holding a spinner for a picklist field, with extra vertical padding.
     */
    private void createPicklistLayout(JSONObject paramObj, String radioListValue) {
        try {

            LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            labelLayoutParams.setMargins(0, 0, 10, 0);
            LinearLayout detailLayout = new LinearLayout(getContext());
            detailLayout.setOrientation(LinearLayout.HORIZONTAL);
            detailLayout.setLayoutParams(labelLayoutParams);

            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 2f);
            LinearLayout labelLayout = new LinearLayout(getContext());
            labelLayout.setOrientation(LinearLayout.HORIZONTAL);
            labelLayout.setLayoutParams(labelParams);
            generateLabelLayout(labelLayout, paramObj);


            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            LinearLayout valueLayout = new LinearLayout(getContext());
            valueLayout.setOrientation(LinearLayout.HORIZONTAL);
            valueLayout.setPadding(20, 30, 20, 30);
            valueLayout.setLayoutParams(layoutParams);
            generateValueLayout(valueLayout, "Picklist", paramObj, "", radioListValue, false);


            detailLayout.addView(labelLayout);
            detailLayout.addView(valueLayout);

            editLayout.addView(detailLayout);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Spinner of picklist labels, with the submitted value held in an off-screen EditText
     * registered in picklistLayoutHolder. activeInactive holds the labels shown ('Please Select'
     * first for region_id), and activeInactiveValues holds one value per label in the same order.
     */
    private void createPicklistValueLayout(LinearLayout valueLayout, JSONObject paramObj, String pickistValue) {
        try {
            ArrayList<String> activeInactive = new ArrayList<>();
            ArrayList<String> activeInactiveValues = new ArrayList<>();
            JSONArray typesArr = paramObj.getJSONArray("picklistValues");
            JSONObject valuesObj = new JSONObject();
            int flag = 0;
            int count = typesArr.length();
            if (paramObj.getString("name").equals("region_id")) {
                activeInactive.add(0, "Please Select");
                flag++;
            }

            for (int l = 0; l < typesArr.length(); l++) {
                JSONObject obj = (JSONObject) typesArr.get(l);
                valuesObj.put(obj.getString("label"), obj.getString("value"));
                activeInactive.add(flag, obj.getString("label"));
                activeInactiveValues.add(obj.getString("value"));

                flag++;
            }
            LinearLayout.LayoutParams valueLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            Spinner spinner = new Spinner(getContext());
            ArrayAdapter<String> list = new ArrayAdapter<>(getContext(), R.layout.spinner_text, R.id.spinner_text_id, activeInactive);
            spinner.setAdapter(list);
            spinner.setLayoutParams(valueLayoutParams);


            EditText pickValue = new EditText(getContext());
            int pos;
            // Example for region_id with labels 'Please Select', 'North', 'South' and values 'n',
            // 's': a default of 's' has index 1; adding 3 labels and subtracting 2 values gives
            // position 2, 'South'. Without the extra entry the shift is 0.
            if (pickistValue.equals("")) {
                // With no record value, the field default, a value, is looked up among the values
                // for the spinner (shifted past "Please Select" for region_id) and stored as the
                // submitted value.
                pos = activeInactiveValues.indexOf(paramObj.getString("default")) + activeInactive.size() - activeInactiveValues.size();
                pickValue.setText(paramObj.getString("default"));
            } else {
                // A region_id record value is shifted by one past 'Please Select', so the second
                // value, at index 1, lands at position 2.
                if (paramObj.getString("name").equals("region_id")) {
                    pos = activeInactiveValues.indexOf(pickistValue) + 1;
                } else {
                    pos = activeInactiveValues.indexOf(pickistValue);
                }

                pickValue.setText(pickistValue);
            }
            // The position is set before the listener is attached; the false argument only turns
            // off animation.
            spinner.setSelection(pos, false);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // The chosen label is mapped back to its value. 'Please Select' has none,
                        // so valuesObj.get throws and pickValue keeps its text.
                        pickValue.setText(valuesObj.get(parent.getItemAtPosition(position).toString()).toString());
                        // A region change fetches taxes again, so the tax percentages follow the
                        // region; position - 1 undoes the 'Please Select' shift.
                        if (paramObj.getString("name").equals("region_id")) {
                            fromPicker = true;
                            getTaxDetails();
                            JSONObject tax = typesArr.getJSONObject(position - 1);
                            Log.d("value", tax.getString("value"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // An entry from an earlier build wins over both the record value and the default. The
            // stored text is a value, so the spinner position is found as the default's is.
            if (homeActivity.picklistLayoutHolder.size() > 0 && homeActivity.picklistLayoutHolder.containsKey(paramObj.getString("name"))) {
                EditText val = homeActivity.picklistLayoutHolder.get(paramObj.getString("name"));
                pickValue.setText(val.getText());
                spinner.setSelection(activeInactiveValues.indexOf(val.getText().toString()) + activeInactive.size() - activeInactiveValues.size());
            }
            valueLayout.addView(spinner);
            // createPicklistObject submits this EditText's text under the field name.
            homeActivity.picklistLayoutHolder.put(paramObj.getString("name"), pickValue);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a row holding a tappable text for a multi-select picklist.
     */
    private void createMultiPicklistLayout(JSONObject paramObj, String radioListValue) {
        try {

            LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            labelLayoutParams.setMargins(0, 0, 10, 0);
            LinearLayout detailLayout = new LinearLayout(getContext());
            detailLayout.setOrientation(LinearLayout.HORIZONTAL);
            detailLayout.setLayoutParams(labelLayoutParams);

            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 2f);
            LinearLayout labelLayout = new LinearLayout(getContext());
            labelLayout.setOrientation(LinearLayout.HORIZONTAL);
            labelLayout.setLayoutParams(labelParams);
            generateLabelLayout(labelLayout, paramObj);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            LinearLayout valueLayout = new LinearLayout(getContext());
            valueLayout.setOrientation(LinearLayout.HORIZONTAL);
            valueLayout.setPadding(20, 0, 20, 15);
            valueLayout.setLayoutParams(layoutParams);
            generateValueLayout(valueLayout, "MultiPicklist", paramObj, "", radioListValue, false);


            detailLayout.addView(labelLayout);
            detailLayout.addView(valueLayout);

            editLayout.addView(detailLayout);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the selection as text and edits it in a multi-choice dialog. The submitted string
     * lives in multipicklistLayoutHolder rather than in a widget.
     */
    private void createMultiPicklistValueLayout(LinearLayout valueLayout, JSONObject paramObj, String radioListValue) {
        try {
            LinearLayout.LayoutParams valueLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            TextView detailValue = new TextView(getContext());
            detailValue.setTextSize(16);
            detailValue.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#d3d3d3")));
            detailValue.setSingleLine(false);
            detailValue.setFocusable(false);
            detailValue.setLayoutParams(valueLayoutParams);

            JSONArray typesArr = paramObj.getJSONArray("picklistValues");

            String[] listItems = new String[typesArr.length()];
            JSONObject valuesObj = new JSONObject();

            // checkedItems seeds the dialog's check marks; checkedPositions records each toggle
            // and is what OK reads.
            boolean[] checkedItems = new boolean[listItems.length];
            boolean[] checkedPositions = new boolean[listItems.length];

            // When an earlier selection is stored, items are checked if their value appears in it,
            // and the text shows the stored string.
            if (homeActivity.multipicklistLayoutHolder.containsKey(paramObj.getString("name"))) {
                for (int l = 0; l < typesArr.length(); l++) {
                    JSONObject obj = (JSONObject) typesArr.get(l);
                    valuesObj.put(obj.getString("label"), obj.getString("value"));
                    listItems[l] = obj.getString("label");
                    if (homeActivity.multipicklistLayoutHolder.get(paramObj.getString("name")).contains(obj.getString("value"))) {
                        checkedItems[l] = true;
                        checkedPositions[l] = true;
                    } else {
                        checkedItems[l] = false;
                        checkedPositions[l] = false;

                    }


                }
                detailValue.setText(homeActivity.multipicklistLayoutHolder.get(paramObj.getString("name")));
            } else {
                // Otherwise items are checked when their value appears in the default or in the
                // record value. The text and the stored selection take the record value alone, so
                // an item checked only by the default is submitted only after OK.
                for (int l = 0; l < typesArr.length(); l++) {
                    JSONObject obj = (JSONObject) typesArr.get(l);
                    valuesObj.put(obj.getString("label"), obj.getString("value"));
                    listItems[l] = obj.getString("label");
                    if (paramObj.getString("default").contains(obj.getString("value")) || radioListValue.contains(obj.getString("value"))) {
                        checkedItems[l] = true;
                        checkedPositions[l] = true;
                    } else {
                        checkedItems[l] = false;
                        checkedPositions[l] = false;

                    }

                }
                detailValue.setText(radioListValue);
                assignSelectedItems(paramObj.getString("name"), radioListValue);
            }

            detailValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getContext());
                        mBuilder.setTitle(paramObj.getString("label"));
                        mBuilder.setMultiChoiceItems(listItems, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int position, boolean isChecked) {
                                try {
                                    checkedPositions[position] = isChecked;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        mBuilder.setCancelable(false);
                        mBuilder.setPositiveButton(getString(R.string.ok_alert_button), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int position) {
                                try {

                                    List<String> pick = new ArrayList<String>();
                                    // OK collects the values of checked items in list order and
                                    // joins them as '^v^' pieces separated by commas: values a and
                                    // c give '^a^,^c^', and nothing checked gives an empty string.
                                    for (int l = 0; l < checkedPositions.length; l++) {
                                        if (checkedPositions[l]) {
                                            pick.add((String) valuesObj.get(listItems[l]));
                                        }

                                    }
                                    String t = "";
                                    for (int l = 0; l < pick.size(); l++) {
                                        t += "^" + pick.get(l) + "^";
                                        if (l < pick.size() - 1) {
                                            t += ",";
                                        }
                                    }

                                    detailValue.setText(t);
                                    // Stored in the holder so that a rebuild and
                                    // createMultiPicklistObject both see the new selection.
                                    assignSelectedItems(paramObj.getString("name"), t);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });

                        mBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.dismiss();
                            }
                        });

                        AlertDialog picklist = mBuilder.create();
                        picklist.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            valueLayout.addView(detailValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the selection string for a field; createMultiPicklistObject submits it unchanged.
     */
    private void assignSelectedItems(String fieldName, String selection) {
        try {
            homeActivity.multipicklistLayoutHolder.put(fieldName, selection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a row with one tappable EditText for a date and time, placed directly in the row
     * without a value layout or clear button. Tapping runs a date picker and then a time picker,
     * and the text becomes the formatted date, a space and the formatted time.
     */
    private void createDateTimeLayout(JSONObject paramObj, String pickistValue) {
        try {
            LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            labelLayoutParams.setMargins(0, 0, 10, 0);
            LinearLayout detailLayout = new LinearLayout(getContext());
            detailLayout.setOrientation(LinearLayout.HORIZONTAL);
            detailLayout.setLayoutParams(labelLayoutParams);

            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 2f);
            LinearLayout labelLayout = new LinearLayout(getContext());
            labelLayout.setOrientation(LinearLayout.HORIZONTAL);
            labelLayout.setLayoutParams(labelParams);
            generateLabelLayout(labelLayout, paramObj);

            LinearLayout.LayoutParams valueLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);

            EditText detailValue = new EditText(getContext());
            detailValue.setHint(paramObj.getString("label"));
            detailValue.setHintTextColor(Color.GRAY);
            detailValue.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#d3d3d3")));
            detailValue.setSingleLine();
            detailValue.setFocusable(false);
            detailValue.setLayoutParams(valueLayoutParams);


            Calendar myCalendar = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat(getDateFormat());

            // The default is used only when the record has no value. Either one must parse with
            // getDateFormat(), or parse throws and the row is not built.
            if (!paramObj.getString("default").equals("") && pickistValue.equals("")) {
                detailValue.setText(paramObj.getString("default"));
                myCalendar.setTime(sdf.parse(paramObj.getString("default")));
            } else if (!pickistValue.equals("")) {
                detailValue.setText(pickistValue);
                myCalendar.setTime(sdf.parse(pickistValue));
            }

            // A widget from an earlier build overrides the text.
            if (homeActivity.datetimeLayoutHolder.size() > 0 && homeActivity.datetimeLayoutHolder.containsKey(paramObj.getString("name"))) {
                detailValue.setText(homeActivity.datetimeLayoutHolder.get(paramObj.getString("name")).getText());
            }


            detailLayout.addView(labelLayout);
            detailLayout.addView(detailValue);
            editLayout.addView(detailLayout);
            System.out.println("get time format:" + getTimeFormat());

            // A format containing 'A' is an AM/PM format. SimpleDateFormat rejects the letter 'A',
            // so that time is built by hand in the second branch; otherwise SimpleDateFormat
            // formats it with getTimeFormat().
            if (!getTimeFormat().contains("A")) {
                detailValue.setOnClickListener(new View.OnClickListener() {
                    // The listener's own Calendar starts at the time the row is built and then
                    // holds the last picked date, so the first picker opens at that time rather
                    // than at the field's value.
                    Calendar myCalendar = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat(getDateFormat());
                    SimpleDateFormat time_sdf = new SimpleDateFormat(getTimeFormat());

                    @Override
                    public void onClick(View v) {
                        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                myCalendar.set(Calendar.YEAR, year);
                                myCalendar.set(Calendar.MONTH, monthOfYear);
                                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                // The date is written first, and the time picker, opened at the
                                // current time, appends ' <time>' to it; cancelling the time
                                // picker leaves only the date.
                                detailValue.setText(sdf.format(myCalendar.getTime()));

                                Calendar mcurrentTime = Calendar.getInstance();
                                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                                int minute = mcurrentTime.get(Calendar.MINUTE);
                                TimePickerDialog mTimePicker = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                                        // java.sql.Time carries only the chosen hour and minute
                                        // here, and it is formatted with getTimeFormat().
                                        Time tme = new Time(selectedHour, selectedMinute, 0);
                                        System.out.println("time selected:" + tme);
                                        String time = time_sdf.format(tme);

                                        String tx = detailValue.getText() + " " + time;
                                        detailValue.setText(tx);
                                    }
                                }, hour, minute, is24Format());
                                mTimePicker.show();
                            }
                        };

                        new DatePickerDialog(getContext(), date, myCalendar
                                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                                myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                    }
                });
            } else {
                detailValue.setOnClickListener(new View.OnClickListener() {
                    Calendar myCalendar = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat(getDateFormat());


                    @Override
                    public void onClick(View v) {
                        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                myCalendar.set(Calendar.YEAR, year);
                                myCalendar.set(Calendar.MONTH, monthOfYear);
                                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                detailValue.setText(sdf.format(myCalendar.getTime()));

                                Calendar mcurrentTime = Calendar.getInstance();
                                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                                int minute = mcurrentTime.get(Calendar.MINUTE);
                                TimePickerDialog mTimePicker = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                                        Time tme = new Time(selectedHour, selectedMinute, 0);
                                        System.out.println("time selected:" + tme);

                                        String format = getTimeFormat();
                                        // Time.toString gives 'HH:mm:ss', so h[0] is the 24-hour
                                        // hour and h[1] the minutes.
                                        String h[] = tme.toString().split(":");
                                        Integer hr = Integer.parseInt(h[0]);
                                        String time = "";
                                        // The four AM/PM formats differ only in the separator and
                                        // in the space before the marker. 13:05 gives '1:05PM' for
                                        // 'h:mmA' and '1.05 PM' for 'h.mm A'; 12:30 gives '12:30
                                        // PM'; 09:40 gives '9:40AM'. Any other format leaves time
                                        // empty.
                                        if (format.equals("h:mmA")) {
                                            if (hr > 12) {
                                                time = Integer.valueOf(hr - 12).toString() + ":" + h[1] + "PM";
                                            } else {
                                                if (hr == 12) {
                                                    time = hr.toString() + ":" + h[1] + "PM";
                                                } else {
                                                    time = hr.toString() + ":" + h[1] + "AM";
                                                }

                                            }
                                        } else if (format.equals("h:mm A")) {
                                            if (hr > 12) {
                                                time = Integer.valueOf(hr - 12).toString() + ":" + h[1] + " PM";
                                            } else {
                                                if (hr == 12) {
                                                    time = hr.toString() + ":" + h[1] + " PM";
                                                } else {
                                                    time = hr.toString() + ":" + h[1] + " AM";
                                                }

                                            }
                                        } else if (format.equals("h.mmA")) {
                                            if (hr > 12) {
                                                time = Integer.valueOf(hr - 12).toString() + "." + h[1] + "PM";
                                            } else {
                                                if (hr == 12) {
                                                    time = hr.toString() + "." + h[1] + "PM";
                                                } else {
                                                    time = hr.toString() + "." + h[1] + "AM";
                                                }

                                            }
                                        } else if (format.equals("h.mm A")) {
                                            if (hr > 12) {
                                                time = Integer.valueOf(hr - 12).toString() + "." + h[1] + " PM";
                                            } else {
                                                if (hr == 12) {
                                                    time = hr.toString() + "." + h[1] + " PM";
                                                } else {
                                                    time = hr.toString() + "." + h[1] + " AM";
                                                }

                                            }
                                        }
                                        System.out.println("time selected:" + time);

                                        String tx = detailValue.getText() + " " + time;
                                        System.out.println("date :" + tx);
                                        detailValue.setText(tx);
                                    }
                                }, hour, minute, is24Format());
                                mTimePicker.show();
                            }
                        };

                        new DatePickerDialog(getContext(), date, myCalendar
                                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                                myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                    }
                });
            }
            // createDateObject submits this widget's text under the field name.
            homeActivity.datetimeLayoutHolder.put(paramObj.getString("name"), detailValue);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a row for a date field. Its value goes through generateValueLayout's Date case, which
     * builds the date widget and then tries a time widget from the value.
     */
    private void createDateLayout(JSONObject paramObj, String pickistValue) {
        try {
            LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            labelLayoutParams.setMargins(0, 0, 10, 0);
            LinearLayout detailLayout = new LinearLayout(getContext());
            detailLayout.setOrientation(LinearLayout.HORIZONTAL);
            detailLayout.setLayoutParams(labelLayoutParams);

            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 2f);
            LinearLayout labelLayout = new LinearLayout(getContext());
            labelLayout.setOrientation(LinearLayout.HORIZONTAL);
            labelLayout.setLayoutParams(labelParams);
            generateLabelLayout(labelLayout, paramObj);


            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            LinearLayout valueLayout = new LinearLayout(getContext());
            valueLayout.setOrientation(LinearLayout.HORIZONTAL);
            valueLayout.setPadding(20, 0, 20, 15);
            valueLayout.setLayoutParams(layoutParams);
            generateValueLayout(valueLayout, "Date", paramObj, "", pickistValue, false);


            detailLayout.addView(labelLayout);
            detailLayout.addView(valueLayout);

            editLayout.addView(detailLayout);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Values arrive in getDateFormat(), as the forms write them, and are shown in it. Picking a
     * date writes it in getDateFormat() as well.
     */
    private void createDateValueLayout(LinearLayout valueLayout, JSONObject paramObj, String pickistValue) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(getDateFormat());
            Calendar myCalendar = Calendar.getInstance();
            LinearLayout.LayoutParams valueLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);

            EditText detailValue = new EditText(getContext());
            detailValue.setTextSize(16);
            detailValue.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#d3d3d3")));
            detailValue.setSingleLine();
            detailValue.setFocusable(false);
            detailValue.setLayoutParams(valueLayoutParams);


            SimpleDateFormat dateFormat = new SimpleDateFormat(getDateFormat());
            // The default applies only when the record has no value. Parsing and then formatting
            // with the same pattern normalises the text, and unparsable text ends the method
            // before the widget is added.
            if (!paramObj.getString("default").equals("") && pickistValue.equals("")) {
                detailValue.setText(sdf.format(dateFormat.parse(paramObj.getString("default"))));
                myCalendar.setTime(dateFormat.parse(paramObj.getString("default")));
            } else if (!pickistValue.equals("")) {
                detailValue.setText(sdf.format(dateFormat.parse(pickistValue)));
                myCalendar.setTime(dateFormat.parse(pickistValue));
            }
            // A widget from an earlier build overrides the text.
            if (homeActivity.dateLayoutHolder.size() > 0 && homeActivity.dateLayoutHolder.containsKey(paramObj.getString("name"))) {
                detailValue.setText(homeActivity.dateLayoutHolder.get(paramObj.getString("name")).getText());
            }
            // The picker opens at the parsed date, or at today when there is none, and a pick also
            // moves myCalendar so the next tap opens there.
            detailValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            myCalendar.set(Calendar.YEAR, year);
                            myCalendar.set(Calendar.MONTH, monthOfYear);
                            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            detailValue.setText(sdf.format(myCalendar.getTime()));
                        }
                    };
                    new DatePickerDialog(getContext(), date, myCalendar
                            .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                            myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                }

            });
            valueLayout.addView(detailValue);

            // Registered before the clear button is made, so the button empties this widget, which
            // is the one dateLayoutHolder now holds.
            homeActivity.dateLayoutHolder.put(paramObj.getString("name"), detailValue);
            createClearButton(valueLayout, detailValue, homeActivity.dateLayoutHolder.get(paramObj.getString("name")), "Date");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a row for a time field.
     */
    private void createTimeLayout(JSONObject paramObj, String pickistValue) {
        try {
            LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            labelLayoutParams.setMargins(0, 0, 10, 0);
            LinearLayout detailLayout = new LinearLayout(getContext());
            detailLayout.setOrientation(LinearLayout.HORIZONTAL);
            detailLayout.setLayoutParams(labelLayoutParams);

            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 2f);
            LinearLayout labelLayout = new LinearLayout(getContext());
            labelLayout.setOrientation(LinearLayout.HORIZONTAL);
            labelLayout.setLayoutParams(labelParams);
            generateLabelLayout(labelLayout, paramObj);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            LinearLayout valueLayout = new LinearLayout(getContext());
            valueLayout.setOrientation(LinearLayout.HORIZONTAL);
            valueLayout.setPadding(20, 0, 20, 15);
            valueLayout.setLayoutParams(layoutParams);
            generateValueLayout(valueLayout, "Time", paramObj, "", pickistValue, false);


            detailLayout.addView(labelLayout);
            detailLayout.addView(valueLayout);

            editLayout.addView(detailLayout);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a time as HH:mm in the device's zone, and keeps in convertTimeLayoutHolder the same
     * instant formatted in crmTimezone. For example, '10:00' with crmTimezone 5 hours 30 minutes
     * ahead of the device is stored there as '15:30'.
     */
    private void createTimeValueLayout(LinearLayout valueLayout, JSONObject paramObj, String pickistValue) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            SimpleDateFormat sdfToUSer = new SimpleDateFormat("HH:mm");
            sdfToUSer.setTimeZone(TimeZone.getTimeZone(crmTimezone));
            Calendar myCalendar = Calendar.getInstance();
            int hour = myCalendar.get(Calendar.HOUR_OF_DAY);
            int minute = myCalendar.get(Calendar.MINUTE);
            LinearLayout.LayoutParams valueLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);

            EditText detailValue = new EditText(getContext());
            detailValue.setTextSize(16);
            detailValue.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#d3d3d3")));
            detailValue.setSingleLine();
            detailValue.setFocusable(false);
            detailValue.setLayoutParams(valueLayoutParams);

            try {
                // The default is used only when the record value is empty. An empty or unparsable
                // value leaves the text empty and the picker at the current time.
                if (!paramObj.getString("default").equals("") && pickistValue.equals("")) {
                    detailValue.setText(sdf.format(sdf.parse(paramObj.getString("default"))));
                    homeActivity.convertTimeLayoutHolder.put(paramObj.getString("name"), sdfToUSer.format(sdf.parse(paramObj.getString("default"))));
                    myCalendar.setTime(sdf.parse(paramObj.getString("default")));
                    hour = myCalendar.get(Calendar.HOUR_OF_DAY);
                    minute = myCalendar.get(Calendar.MINUTE);
                } else {
                    detailValue.setText(sdf.format(sdf.parse(pickistValue)));
                    homeActivity.convertTimeLayoutHolder.put(paramObj.getString("name"), sdfToUSer.format(sdf.parse(pickistValue)));
                    myCalendar.setTime(sdf.parse(pickistValue));
                    hour = myCalendar.get(Calendar.HOUR_OF_DAY);
                    minute = myCalendar.get(Calendar.MINUTE);
                    System.out.println("Hour minute:" + hour + minute);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            // A widget from an earlier build overrides the text.
            if (homeActivity.timeLayoutHolder.size() > 0 && homeActivity.timeLayoutHolder.containsKey(paramObj.getString("name"))) {
                detailValue.setText(homeActivity.timeLayoutHolder.get(paramObj.getString("name")).getText());
            }
            int finalHour = hour;
            int finalMinute = minute;
            detailValue.setOnClickListener(new View.OnClickListener() {

                TimePickerDialog mTimePicker;

                @Override
                public void onClick(View v) {

                    // Always a 24-hour picker, starting at the parsed time; the choice is written
                    // in both forms.
                    mTimePicker = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                            try {
                                Time time = new Time(selectedHour, selectedMinute, 0);
                                detailValue.setText(sdf.format(time));
                                homeActivity.convertTimeLayoutHolder.put(paramObj.getString("name"), sdfToUSer.format(time));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, finalHour, finalMinute, true);

                    mTimePicker.show();
                }
            });
            valueLayout.addView(detailValue);

            // Registered before the clear button is made, so the button empties this widget.
            homeActivity.timeLayoutHolder.put(paramObj.getString("name"), detailValue);
            createClearButton(valueLayout, detailValue, homeActivity.timeLayoutHolder.get(paramObj.getString("name")), "Time");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a row for a reference field. For Quotes, productid rows are built and registered but
     * shown only in the item dialog.
     */
    private void createReferenceLayout(JSONObject paramObj, String pickistValue, String type) {
        try {
            LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            labelLayoutParams.setMargins(0, 0, 10, 0);
            LinearLayout detailLayout = new LinearLayout(getContext());
            detailLayout.setOrientation(LinearLayout.HORIZONTAL);
            detailLayout.setLayoutParams(labelLayoutParams);

            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 2f);
            LinearLayout labelLayout = new LinearLayout(getContext());
            labelLayout.setOrientation(LinearLayout.HORIZONTAL);
            labelLayout.setLayoutParams(labelParams);
            generateLabelLayout(labelLayout, paramObj);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            LinearLayout valueLayout = new LinearLayout(getContext());
            valueLayout.setOrientation(LinearLayout.HORIZONTAL);
            valueLayout.setPadding(20, 0, 20, 15);
            valueLayout.setLayoutParams(layoutParams);
            generateValueLayout(valueLayout, "Reference", paramObj, type, pickistValue, false);


            detailLayout.addView(labelLayout);
            detailLayout.addView(valueLayout);
            if (moduleName.equals("Quotes")) {
                if (!paramObj.getString("name").startsWith("productid")) {
                    editLayout.addView(detailLayout);
                }
            } else {
                editLayout.addView(detailLayout);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Shows the referenced record's name in a non-editable field. Under id_name in
     * referenceLayoutHolder it registers a JSONObject holding the shown name under 'name' and the
     * id under the field key. Tapping opens a picker through mListener; a filled field gets a
     * clear button and an empty one an arrow icon.
     */
    private void createReferenceValueLayout(LinearLayout valueLayout, JSONObject paramObj, String type, String pickistValue) {
        try {

            // A local object, separate from the refObj field; this one is registered below.
            JSONObject refObj = new JSONObject();
            LinearLayout.LayoutParams valueLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);

            EditText detailValue = new EditText(getContext());
            // '--' is shown as empty.
            detailValue.setText(pickistValue.equals("--") ? "" : pickistValue);
            detailValue.setTextSize(16);
            detailValue.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#d3d3d3")));
            detailValue.setSingleLine();
            detailValue.setFocusable(false);
            detailValue.setLongClickable(false);
            detailValue.setLayoutParams(valueLayoutParams);

            // arr stays empty for owner fields, which have no refersTo.
            CharSequence[] arr = {};
            if (type.equals("reference") || type.equals("relate")) {
                JSONArray refersTo = paramObj.getJSONArray("refersTo");
                arr = new CharSequence[refersTo.length()];

                // There is one entry per target module, and each pass overwrites the stored id, so
                // the last target decides. A Currency target shows homeActivity.currencyName
                // greyed, with currencyId as its id; any other target leaves the id empty.
                for (int l = 0; l < refersTo.length(); l++) {
                    arr[l] = (CharSequence) refersTo.get(l);
                    if (refersTo.get(l).equals("Currency")) {
                        detailValue.setTextColor(Color.GRAY);
                        detailValue.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        detailValue.setText(homeActivity.currencyName);
                        refObj.put(paramObj.getString("name"), homeActivity.currencyId);
                        refObj.put("name", detailValue.getText());
                    } else {
                        refObj.put(paramObj.getString("name"), "");
                        refObj.put("name", detailValue.getText());
                    }
                }

            }

            CharSequence[] finalArr = arr;
            detailValue.setOnClickListener((view) -> {

                // relate uses its first target and owner uses Users; a reference with one target
                // uses that module, and Users gets the referenceUser flag.
                if (type.equals("relate")) {
                    joforceModule = new JoforceModule(String.valueOf(finalArr[0]), String.valueOf(finalArr[0]));
                    joforceModule.setIsReference("ownerUser");
                } else if (type.equals("owner")) {
                    // An owner field has no target modules; it is picked from the users.
                    joforceModule = new JoforceModule("Users", "Users");
                    joforceModule.setIsReference("referenceUser");
                } else {
                    if (finalArr.length == 1) {
                        joforceModule = new JoforceModule(String.valueOf(finalArr[0]), String.valueOf(finalArr[0]));

                        if (String.valueOf(finalArr[0]).equals("Users")) {
                            joforceModule.setIsReference("referenceUser");
                        }

                        boolean isCurrency = String.valueOf(finalArr[0]).equals("Currency");

                        try {
                            if (isCurrency) {
                                // A single Currency target opens nothing; its value is the fixed
                                // currency set above.
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                }

                try {
                    // With several targets, a chooser lists them and opens the picked one. With
                    // one target, or an owner field, the picker opens at once. With no targets, a
                    // message says nothing can be referenced.
                    if (finalArr.length > 1) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        dialog.setTitle(paramObj.getString("label"));

                        try {
                            dialog.setSingleChoiceItems(finalArr, -1, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int item) {
                                    JoforceModule module = new JoforceModule(String.valueOf(finalArr[item]), String.valueOf(finalArr[item]));

                                    if (String.valueOf(finalArr[item]).equals("Users")) {
                                        module.setIsReference("referenceUser");
                                    }

                                    try {
                                        if (!String.valueOf(finalArr[item]).equals("Currency")) {
                                            mListener.showReferenceRecords(module, paramObj.getString("name"));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    dialog.dismiss();

                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        AlertDialog alert = dialog.create();

                        alert.show();
                    } else if (finalArr.length == 1 || type.equals("owner")) {
                        mListener.showReferenceRecords(joforceModule, paramObj.getString("name"));
                    } else {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        dialog.setTitle(R.string.empty_reference);
                        dialog.setMessage(R.string.no_reference_found);
                        dialog.setPositiveButton(getString(R.string.ok_alert_button), new EditFragmentNoOpOkListener(this));

                        AlertDialog alert = dialog.create();
                        alert.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            });

            // An entry already stored under the field name supplies the shown name and the id,
            // which is copied under id_name.
            if (homeActivity.referenceLayoutHolder.containsKey(paramObj.getString("name"))) {
                JSONObject holder = homeActivity.referenceLayoutHolder.get(paramObj.getString("name"));
                detailValue.setText(holder.getString("name"));
                refObj.put("name", holder.getString("name"));
                refObj.put(paramObj.getString("id_name"), holder.getString(paramObj.getString("name")));

                if (paramObj.getString("name").startsWith("productid")) {
                    String productId = paramObj.getString("name");
                    // The item number is what follows "productid", so "productid12" reads the
                    // "listprice12" and "quantity12" widgets.
                    String itemNumber = productId.substring("productid".length());
                    if (homeActivity.stringLayoutHolder.containsKey("listprice" + itemNumber)) {
                        String listPrice = homeActivity.stringLayoutHolder.get("listprice" + itemNumber).getText().toString();
                        String quantity = homeActivity.stringLayoutHolder.get("quantity" + itemNumber).getText().toString();

                        // Integer division of the shown price by the quantity, so 100 over 3 gives
                        // 33. Both must be integer text; otherwise parseInt throws and the field
                        // is neither shown nor registered.
                        int perPrice = Integer.parseInt(listPrice) / Integer.parseInt(quantity);
                        // Both hold the derived unit price, as a loaded item's listprice does
                        // once MyTextWatcher has set it: calculatePreTaxTotal multiplies listprice
                        // by the quantity, and MyTextWatcher the unit price by a new quantity.
                        refObj.put("listprice", String.valueOf(perPrice));
                        refObj.put("originalPrice", String.valueOf(perPrice));
                    }
                }

            } else {
                // With no earlier entry the id is empty, and createReferenceObject replaces it
                // with the record's own '<name>_id' at save.
                refObj.put(paramObj.getString("id_name"), "");
                refObj.put("name", detailValue.getText());
            }
            valueLayout.addView(detailValue);

            // Stored under id_name, the key that is submitted at save and that mandatoryFields
            // uses for references.
            homeActivity.referenceLayoutHolder.put(paramObj.getString("id_name"), refObj);


            // An empty field shows an arrow pointing to the picker. A filled one gets a clear
            // button, which receives a throwaway EditText that only carries id_name so the button
            // can find the holder entry.
            if (detailValue.getText().toString().equals("")) {
                detailValue.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.right, null), null);
            } else {
                ///create clear option
                EditText clearId = new EditText(getContext());
                clearId.setText(paramObj.getString("id_name"));
                createClearButton(valueLayout, detailValue, clearId, "Reference");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a close icon after the value; it is hidden while the field is empty and shown once the
     * field has text. For String, Date and Time, referenceData is the holder's widget and is
     * emptied. For Reference, it carries the id_name, and the shown name, the stored id and the
     * stored name are emptied while the arrow icon returns.
     */
    private void createClearButton(LinearLayout valueLayout, EditText detailValue, EditText referenceData, String type) {
        try {
            ImageView clearImage = new ImageView(getContext());
            clearImage.setImageResource(R.drawable.ic_close);
            clearImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 6));
            clearImage.setPadding(0, 30, 0, 30);
            clearImage.setColorFilter(Color.GRAY);
            valueLayout.addView(clearImage);
            if (detailValue.getText().toString().equals("")) {
                clearImage.setVisibility(View.GONE);
            }
            detailValue.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    if (s.length() > 0) {
                        clearImage.setVisibility(View.VISIBLE);
                    } else
                        clearImage.setVisibility(View.GONE);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            clearImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (!type.equals("Reference")) {
                            //clear the value from value layout textview
                            referenceData.setText("");
                        } else {
                            //clear the value from id text
                            detailValue.setText("");
                            detailValue.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.right, null), null);
                            String id = referenceData.getText().toString();
                            JSONObject refObj = homeActivity.referenceLayoutHolder.get(id);
                            refObj.put(id, "");
                            refObj.put("name", detailValue.getText());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a copy icon, visible only while the field has text, that writes the field's text into
     * the string widget registered under index, such as ship_city. The target is looked up when
     * the icon is tapped, so row order does not matter, and a target that is not in the form is
     * left alone.
     */
    private void createCopyOptions(LinearLayout valueLayout, EditText detailValue, String index) {
        try {
            ImageView copyImage = new ImageView(getContext());
            copyImage.setImageResource(R.drawable.copy);
            copyImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 6));
            copyImage.setPadding(0, 30, 10, 30);
            copyImage.setColorFilter(getResources().getColor(R.color.colorPrimary));
            valueLayout.addView(copyImage);
            if (detailValue.getText().toString().equals("")) {
                copyImage.setVisibility(View.GONE);
            }
            detailValue.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    if (s.length() > 0) {
                        copyImage.setVisibility(View.VISIBLE);
                    } else
                        copyImage.setVisibility(View.GONE);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            copyImage.setOnClickListener((view) -> {
                try {

                    if (homeActivity.stringLayoutHolder.containsKey(index)) {
                        EditText copy = homeActivity.stringLayoutHolder.get(index);
                        copy.setText(detailValue.getText());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Copies every registered string widget's text into result under its field name, including
     * widgets that are not shown, such as Quotes item fields.
     */
    private void createStringObject() {
        try {
            for (Map.Entry<String, EditText> values : homeActivity.stringLayoutHolder.entrySet()) {
                result.put(values.getKey(), values.getValue().getText().toString());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes each checkbox state as a JSON boolean, which toGraphQLInput emits without quotes.
     */
    private void createBooleanObject() {
        try {
            for (Map.Entry<String, CheckBox> values : homeActivity.booleanLayoutHolder.entrySet()) {
                result.put(values.getKey(), values.getValue().isChecked());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Date-time texts are written first, then date texts, so a name present in both maps ends with
     * the date text.
     */
    private void createDateObject() {
        try {
            for (Map.Entry<String, EditText> values : homeActivity.datetimeLayoutHolder.entrySet()) {
                String date = values.getValue().getText().toString();
                result.put(values.getKey(), date);
            }
            for (Map.Entry<String, EditText> values : homeActivity.dateLayoutHolder.entrySet()) {
                result.put(values.getKey(), values.getValue().getText().toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Submits each radio group's off-screen value text.
     */
    private void createRadiolistObject() {
        try {
            for (Map.Entry<String, EditText> values : homeActivity.radiolistlayoutHolder.entrySet()) {
                result.put(values.getKey(), values.getValue().getText().toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Submits each spinner's off-screen value text.
     */
    private void createPicklistObject() {
        try {
            for (Map.Entry<String, EditText> values : homeActivity.picklistLayoutHolder.entrySet()) {
                result.put(values.getKey(), values.getValue().getText().toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each reference entry is keyed by id_name. A mandatory entry with an empty name adds its key
     * to alert. A non-empty id is submitted; an empty one is replaced by the record's '<key>_id'
     * value when the record has one, and otherwise the key is left out of result.
     */
    private void createReferenceObject() {
        try {
            for (Map.Entry<String, JSONObject> values : homeActivity.referenceLayoutHolder.entrySet()) {
                if (mandatoryFields.containsKey(values.getKey()) && values.getValue().getString("name").equals("")) {
                    alert += ", " + values.getKey();
                }
                // getString throws for an entry that lacks its own key or 'name', such as an added
                // quote item's empty object. The catch is outside the loop, so that ends the pass
                // over the remaining entries.
                if (values.getValue().getString(values.getKey()).equals("")) {
                    if (recordValues != null) {
                        try {
                            String reference = recordValues.getString(values.getKey() + "_id");
                            if (reference != null) {
                                result.put(values.getKey(), reference);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else
                    result.put(values.getKey(), values.getValue().getString(values.getKey()));
            }

            Log.d("reference", homeActivity.referenceLayoutHolder.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Submits each time widget's HH:mm text under the field name.
     */
    private void createTimeObject() {
        try {
            for (Map.Entry<String, EditText> values : homeActivity.timeLayoutHolder.entrySet()) {

                result.put(values.getKey(), values.getValue().getText().toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Submits each stored selection string, such as '^a^,^c^', unchanged.
     */
    private void createMultiPicklistObject() {
        try {
            for (Map.Entry<String, String> values : homeActivity.multipicklistLayoutHolder.entrySet()) {

                result.put(values.getKey(), values.getValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on save. It fills result from every holder in a fixed order, so a later writer wins for
     * a shared key. It then gathers problems into alert: blank mandatory fields, malformed emails
     * and malformed URLs, separated by blank lines. With no problem it calls saveRecord; otherwise
     * it closes the progress dialog and shows the messages.
     */
    private void createResultObject() {

        System.out.println("t inside");
        try {
            createStringObject();
            createBooleanObject();
            createDateObject();
            createTimeObject();
            createRadiolistObject();
            createPicklistObject();
            createReferenceObject();
            createMultiPicklistObject();
            if (result.length() > 0) {
                StringBuilder alertStringBuilder = new StringBuilder();

                // Lists the mandatory fields whose result value is an empty string, for example
                // 'Last Name', 'Email'. A key absent from result makes result.get throw and is
                // skipped. A non-empty list replaces whatever createReferenceObject added to
                // alert.
                for (Map.Entry<String, String> pair : mandatoryFields.entrySet()) {
                    try {
                        if (result.get(pair.getKey()).equals("")) {
                            if (alertStringBuilder.length() > 0) {
                                alertStringBuilder.append(", ");
                            }
                            alertStringBuilder.append("'").append(pair.getValue()).append("'");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (alertStringBuilder.length() > 0) {
                    alert = alertStringBuilder.toString();
                }
            }

            // Only non-empty emails are checked, so a blank email that is not mandatory passes.
            // Each failure reads as the label followed by the invalid text.
            if (emailValidator.size() > 0) {
                StringBuilder emailStringBuilder = new StringBuilder();
                for (Map.Entry<String, EditText> emailPair : emailValidator.entrySet()) {
                    try {
                        String email = emailPair.getValue().getText().toString();
                        if (!email.equals("")) {
                            boolean isValid = isValidEmailAddress(email);
                            if (!isValid) {
                                if (emailStringBuilder.length() > 0) {
                                    emailStringBuilder.append(", ");
                                }
                                emailStringBuilder.append(emailPair.getKey()).append(getString(R.string.invalid));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (emailStringBuilder.length() > 0) {
                    if (alert.equals("")) {
                        alert = emailStringBuilder.toString();
                    } else {
                        alert += "\n\n" + emailStringBuilder.toString();
                    }

                }
            }

            // URLs are checked in the same way: only non-empty ones, and each failure is listed by
            // label.
            if (urlValidator.size() > 0) {
                StringBuilder urlStringBuilder = new StringBuilder();
                for (Map.Entry<String, EditText> urlPair : urlValidator.entrySet()) {
                    try {
                        String url = urlPair.getValue().getText().toString();
                        if (!url.equals("")) {
                            boolean isValid = isValidUrl(url);
                            if (!isValid) {
                                if (urlStringBuilder.length() > 0) {
                                    urlStringBuilder.append(", ");
                                }
                                urlStringBuilder.append(urlPair.getKey()).append(getString(R.string.invalid));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (urlStringBuilder.length() > 0) {
                    if (alert.equals("")) {
                        alert = urlStringBuilder.toString();
                    } else {
                        alert += "\n\n" + urlStringBuilder.toString();
                    }
                }
            }


            if (alert.equals("")) {
                saveRecord();
            } else {
                // Here dialog is still the progress dialog field; the AlertDialog.Builder declared
                // next shadows that name only from its declaration onwards.
                if (dialog != null)
                    dialog.dismiss();

                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle(R.string.required);
                dialog.setMessage(alert);
                // Cleared once shown, however the alert is closed.
                alert = "";
                dialog.setPositiveButton(getString(R.string.ok_alert_button), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        alert = "";
                    }

                });
                dialog.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Matches the whole text: a local part of letters, digits and the listed symbols, then '@',
     * then either a bracketed dotted quad of 1–3 digit parts or dot-separated labels ending in a
     * label of at least two letters. A domain with no dot, or with a one-letter last label, fails.
     */
    private boolean isValidEmailAddress(String email) {
        String expression = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
        Log.d("Given email", email);
        boolean isValid;

        try {
            CharSequence inputStr = email;

            Pattern pattern = Pattern.compile(expression);
            Matcher matcher = pattern.matcher(inputStr);

            isValid = matcher.matches();
        } catch (Exception e) {
            isValid = false;
        }

        return isValid;
    }

    /**
     * Valid when java.net.URL accepts the text, which requires a known scheme, and it converts to
     * a URI, which rejects spaces and other illegal characters. Either exception gives false.
     */
    private boolean isValidUrl(String url) {
        boolean isValid = false;
        try {
            new URL(url).toURI();
            isValid = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isValid;
    }

    /**
     * Sends result as the data argument of a process mutation for this module and record, as a
     * POST with the token. Success requires data.process in the response: a toast is shown,
     * homeActivity.recordSaved is set and back is pressed. Any other answer shows the failure
     * toast and keeps the form.
     */
    private void saveRecord() {
        try {
            Log.d("JSON OBJECT", result.toString());

            String data = toGraphQLInput(result);
            // Module and id go through JSONObject.quote, which escapes quotes and backslashes;
            // module Quotes and id 12 give 'module : "Quotes", id : "12"'.
            String query = "mutation { process(data : " + data + " , module : " + JSONObject.quote(moduleName) + ", id : " + JSONObject.quote(recordId) + " ) }";

            URL url = new URL(getUserURL() + getApiUrl());
            System.out.println("url to update" + url);
            System.out.println("query :" + query);
            new NetworkConnection.Builder(url, new NetworkConnection.Listener() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (response.has("data")) {
                            JSONObject dataObj = response.getJSONObject("data");
                            if (dataObj.has("process")) {
                                Toast.makeText(getActivity(), EditFragment.this.getString(R.string.saved_successfuly), Toast.LENGTH_SHORT).show();
                                homeActivity.recordSaved = true;
                                getActivity().onBackPressed();
                            } else {
                                Toast.makeText(getActivity(), EditFragment.this.getString(R.string.saved_failed), Toast.LENGTH_SHORT).show();
                            }
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        } else {
                            Toast.makeText(getActivity(), EditFragment.this.getString(R.string.saved_failed), Toast.LENGTH_SHORT).show();
                        }
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                    loader.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.GONE);
                }

                @Override
                public void onFailed(String error, ConnectionErrorCode errorCode) {
                    // A failed request also shows errorLayout, alongside the toast.
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    Toast.makeText(getActivity(), EditFragment.this.getString(R.string.saved_failed), Toast.LENGTH_SHORT).show();
                    loader.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                }
            }, getContext()).setMethod("POST")
                    .addBodyParam("query", query)
                    .addBodyParam("module", moduleName)
                    .addBodyParam("token", mListener.getUserToken()).build().Connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Renders a JSONObject as a GraphQL input object: bare keys, booleans and numbers as they are,
     * and everything else quoted as a JSON string. {"a":"x","b":true} becomes '{a : "x", b :
     * true}'. Keys follow the object's iteration order; nested objects, arrays and JSON null are
     * quoted as their JSON text.
     */
    private static String toGraphQLInput(JSONObject obj) throws JSONException {
        StringBuilder builder = new StringBuilder("{");
        Iterator<String> keys = obj.keys();
        boolean first = true;
        while (keys.hasNext()) {
            String key = keys.next();
            if (!first) {
                builder.append(", ");
            }
            first = false;
            Object value = obj.get(key);
            builder.append(key).append(" : ");
            if (value instanceof Boolean) {
                builder.append(value);
            } else if (value instanceof Number) {
                builder.append(JSONObject.numberToString((Number) value));
            } else {
                builder.append(JSONObject.quote(String.valueOf(value)));
            }
        }
        return builder.append("}").toString();
    }

    /**
     * Clear button of quote item j: empties the row. With productid j removed,
     * calculatePreTaxTotal counts this row's price as 0.
     */
    void clearQuoteItem(EditText item_reference, EditText item_quantity, EditText item_comment, EditText item_price, int j, View clearImageButton) {
        item_reference.setText("");
        // Emptying the quantity fires MyTextWatcher, which cannot parse '' and so leaves the price
        // as it is set here.
        item_quantity.setText("");
        item_comment.setText("");
        item_price.setText("");
        homeActivity.referenceLayoutHolder.remove("productid" + j);
    }

    /**
     * Sums quantity × listprice over items 1 to totalProduct. A missing or unparsable listprice
     * counts as 0, and a missing or non-integer quantity counts as 1. Item 1 at 50 × 2 plus item 2
     * at 30 with no quantity gives 130.0. Nothing is written while the pre_tax_total row does not
     * exist.
     */
    private void calculatePreTaxTotal() {
        int count = totalProduct;
        float total = 0f;
        for (int i = 1; i <= count; i++) {
            float listPrice = 0f;
            float quantity = 1f;
            try {
                listPrice = Float.parseFloat(homeActivity.referenceLayoutHolder.get("productid" + i).getString("listprice"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                quantity = Integer.parseInt(homeActivity.stringLayoutHolder.get("quantity" + i).getText().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            total += quantity * listPrice;
        }
        if (preTotalTaxEditText != null) {
            // Written as the text of a float, such as '130.0', which calculateTotal parses back.
            preTotalTaxEditText.setText(String.valueOf(total));
        }
    }

    /**
     * The grand total is the pre-tax total plus, for each tax record whose taxname is a registered
     * string field, that field's percentage of the pre-tax total. A pre-tax total of 200 with
     * taxes at 10 and 5 gives 20 + 10 + 200 = 230.0, written to the grand total and to
     * hdnSubTotal. With no tax records nothing is written.
     */
    private void calculateTotal() {
        try {

            if (!preTotalTaxEditText.getText().equals("")) {
                double total = 0.0;
                if (tax_records.length() > 0) {
                    for (int i = 0; i < tax_records.length(); i++) {
                        JSONObject singleRecord = tax_records.getJSONObject(i);
                        try {
                            String taxName = singleRecord.getString("taxname");
                            // A tax whose field text does not parse is skipped by the inner catch,
                            // and the other taxes still count.
                            if (homeActivity.stringLayoutHolder.containsKey(taxName)) {
                                total += (Double.parseDouble(homeActivity.stringLayoutHolder.get(taxName).getText().toString()) * Double.parseDouble(preTotalTaxEditText.getText().toString())) / 100;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    total += Double.parseDouble(preTotalTaxEditText.getText().toString());
                    grandTotalEditText.setText(String.valueOf(total));
                    if (homeActivity.stringLayoutHolder.containsKey("hdnSubTotal")) {
                        EditText subTotal = homeActivity.stringLayoutHolder.get("hdnSubTotal");
                        subTotal.setText(String.valueOf(total));
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches all Tax records and keeps them in tax_records. Each tax field is filled with the
     * rate for the chosen region, or else with the record's percentage, and disabled; then
     * calculateTotal runs. A failed request is ignored, leaving the fields and totals as they
     * were.
     */
    private void getTaxDetails() {
        try {
            // This request uses a fixed path under the user URL rather than getApiUrl().
            URL url = new URL(getUserURL() + "/api/graphql/index.php?api=graphql");
            new NetworkConnection.Builder(url, new NetworkConnection.Listener() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        JSONObject dataObj = response.getJSONObject("data");
                        JSONObject GetRecord = dataObj.getJSONObject("get_records");
                        tax_records = GetRecord.getJSONArray("records");
                        for (int i = 0; i < tax_records.length(); i++) {
                            JSONObject singleRecord = tax_records.getJSONObject(i);
                            try {
                                String taxName = singleRecord.getString("taxname");
                                String perValue = singleRecord.getString("percentage");

                                // A record whose tax field, or the region_id picklist, is not
                                // registered throws here or below, and the inner catch skips it.
                                homeActivity.stringLayoutHolder.get(taxName).setTextColor(Color.LTGRAY);
                                homeActivity.stringLayoutHolder.get(taxName).setEnabled(false);

                                // With a region chosen (a value other than '0'), 'regions' is
                                // parsed as a JSON array of entries with 'list' and 'value', and
                                // the entry whose list equals the region value gives the rate. No
                                // match leaves the field's text as it was; a parse failure falls
                                // back to the percentage.
                                if (!homeActivity.picklistLayoutHolder.get("region_id").getText().toString().equals("0")) {
                                    try {
                                        JSONArray region = new JSONArray(singleRecord.getString("regions"));
                                        for (int k = 0; k < region.length(); k++) {
                                            JSONObject regionRecord = region.getJSONObject(k);
                                            if (regionRecord.getString("list").equals(homeActivity.picklistLayoutHolder.get("region_id").getText().toString())) {
                                                homeActivity.stringLayoutHolder.get(taxName).setText(regionRecord.getString("value"));
                                            }
                                        }
                                    } catch (Exception e) {
                                        homeActivity.stringLayoutHolder.get(taxName).setText(perValue);
                                    }
                                } else {
                                    if (homeActivity.stringLayoutHolder.containsKey(taxName)) {
                                        homeActivity.stringLayoutHolder.get(taxName).setText(perValue);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Runs after all records, so the grand total uses the rates just written.
                        calculateTotal();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String error, ConnectionErrorCode errorCode) {

                }
            }, getContext()).setMethod("POST")
                    .addBodyParam("query", "{ get_records(module: \"Tax\") { records { id taxname taxlabel percentage method type compoundon regions } } }")
                    .addBodyParam("module", "Tax")
                    .addBodyParam("action", "tax")
                    .addBodyParam("token", mListener.getUserToken()).build().Connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps an item's price field equal to the unit price times the quantity as the quantity is
     * edited. The unit price comes from the item's productid entry: originalPrice when present,
     * otherwise listprice.
     */
    private class MyTextWatcher implements TextWatcher {

        /**
         * The item number J used in the holder keys, and that item's price widget.
         */
        private final int productNumber;
        private final EditText itemPriceEditText;

        public MyTextWatcher(int productNumber, EditText itemPriceEditText) {
            this.productNumber = productNumber;
            this.itemPriceEditText = itemPriceEditText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // recompute the item price whenever the quantity changes

            try {
                // Get the price based on the product number
                JSONObject priceObject = homeActivity.referenceLayoutHolder.get("productid" + productNumber);
                // originalPrice '25' and quantity '3', for example, write '75.0'.
                float price = Float.parseFloat(priceObject.getString("listprice"));
                // An empty or non-numeric quantity throws NumberFormatException, which the last
                // catch drops, leaving the price unchanged.
                float quantity = Float.parseFloat(s.toString());

                float quantityUnitPrice = price;

                if (priceObject.has("originalPrice")) {
                    quantityUnitPrice = Float.parseFloat(priceObject.getString("originalPrice"));
                }

                float totalPrice = quantityUnitPrice * quantity; // Calculate total price
                itemPriceEditText.setText(String.valueOf(totalPrice)); // Update the itemPriceEditText
            } catch (JSONException e) {
                e.printStackTrace();
                if (homeActivity.stringLayoutHolder.containsKey("listprice" + productNumber)) {
                    try {
                        JSONObject priceObject = homeActivity.referenceLayoutHolder.get("productid" + productNumber);
                        String totalPriceString = homeActivity.stringLayoutHolder.get("listprice" + productNumber).getText().toString();
                        String quantity = homeActivity.stringLayoutHolder.get("quantity" + productNumber).getText().toString();
                        // A price field of '90' and a quantity of '3', for example, store a
                        // listprice of 30.0; the quantity is read back from the holder's quantity
                        // widget.
                        Float totalPrice = Float.parseFloat(totalPriceString);
                        Float quantityFloat = Float.parseFloat(quantity);
                        Float quantityUnitPrice = totalPrice / quantityFloat;

                        // A loaded item's unit price is its shown price over its quantity. Kept
                        // as its listprice, as a picked product's is, it counts in the pre-tax
                        // total; the shown price stays the item's total.
                        priceObject.put("listprice", quantityUnitPrice);
                        // With listprice now stored, the next quantity change takes the first
                        // branch: 30 × 4 writes '120.0'.
                        itemPriceEditText.setText(String.valueOf(totalPrice)); // Update the itemPriceEditText
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            } catch (Exception e) {

            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }


}
