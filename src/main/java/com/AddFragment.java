/*
 * Builds an add-record form for one module from a schema fetched over the network, then turns the
 * filled-in form into a GraphQL mutation and posts it. The schema response goes to
 * generateAddLayout, which picks a row builder for each field type. Each builder adds a label and
 * a value widget and stores the widget in a map on the host HomeActivity under the field name,
 * first copying any value the earlier widget under that name held, so a rebuilt form keeps what
 * was typed. Tapping save runs createResultObject, which reads all those maps into one JSON
 * object, checks mandatory, email and URL fields, and either shows the messages it collected or
 * calls saveRecord. For the Quotes module it also adds a dialog of numbered product items, and
 * computes pre-tax, tax and grand totals from the item maps and from tax records fetched
 * separately.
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
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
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
 * A simple {@link Fragment} subclass.
 */
public class AddFragment extends Fragment {

    /**
     * Host activity seen as the interaction listener. It supplies the token sent with every
     * request here and opens record lists for reference fields and quote items. Set in onAttach;
     * every network call in this fragment reads it.
     */
    AddRecordDetailsFragmentInteractionListener mListener;
    /**
     * Starts as the form's own module; a reference field's click replaces it with the module whose
     * records are to be browsed, just before showReferenceRecords is called.
     */
    private JoforceModule joforceModule;
    private String moduleName;
    /**
     * Same object as mListener, cast to HomeActivity. Its holder maps keep the form's widgets and
     * values keyed by field name and outlive this fragment's views, which is what lets a rebuilt
     * form restore earlier input.
     */
    private HomeActivity homeActivity;
    /**
     * addLayout receives every field row in schema order; errorLayout is shown when loading the
     * schema or saving fails, and holds the try-again control.
     */
    private LinearLayout addLayout,errorLayout;
    private ScrollView scrollView;
    private ProgressBar loader;
    /**
     * Built anew on each save attempt.
     */
    private JSONObject result = new JSONObject();
    /**
     * Progress dialog opened by the save icon; it is closed when validation stops with a message
     * or when the save request answers, success or failure.
     */
    private ProgressDialog dialog = null;
    /**
     * Field name to label for each required field that got a row. Relate fields are keyed by their
     * id_name, the same key their value is sent under, so the check in createResultObject looks up
     * matching keys.
     */
    private Map<String, String> mandatoryFields = new HashMap<>();
    /**
     * Messages collected during one save attempt; the record is sent only when this is still empty
     * after all checks.
     */
    private String alert = "";
    /**
     * Email and URL inputs keyed by field label rather than name, since the label is what the
     * error message shows; two fields with the same label keep only the later one.
     */
    private Map<String, EditText> emailValidator = new HashMap<>();
    private Map<String, EditText> urlValidator = new HashMap<>();
    /**
     * Set when string rows named hdnGrandTotal and pre_tax_total are built. Both stay null when
     * the schema has no such field, so the quote total code checks for null or catches before
     * using them.
     */
    private EditText grandTotalEditText,preTotalTaxEditText;
    /**
     * Tax records from the last getTaxDetails response; calculateTotal reads each record's taxname
     * and is only called right after this is assigned.
     */
    private JSONArray tax_records;
    /**
     * Scroll offsets of the form, kept across rebuilds so a reloaded form returns to the same
     * place; the retained instance keeps them across activity recreation too.
     */
    private int scrollX = 0, scrollY = 0;


    public AddFragment() {
        // Required empty public constructor
    }

    /**
     * Host callbacks beyond the shared listener. showReferenceRecords gets the module to browse
     * and the referenceLayoutHolder key of the field; showProductReferenceRecords gets a quote
     * item's product and price keys, such as productid2 and listprice2 for the second item.
     */
    public interface AddRecordDetailsFragmentInteractionListener extends FragmentInteractionListener {
        void showReferenceRecords(JoforceModule module,String Key);
        void showProductReferenceRecords(JoforceModule module,String Productkey,String PriceKey);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance, and so fields such as mandatoryFields and the scroll
        // offsets, when the activity is recreated.
        setRetainInstance(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
       final View view = inflater.inflate(R.layout.fragment_add, container, false);
        try {

            // ModuleName drives both the schema request and the module the record is saved to;
            // ModuleLabel only appears in the title.
            moduleName = getArguments().getString("ModuleName");
            addLayout = view.findViewById(R.id.add_layout);
            loader = view.findViewById(R.id.loader);
            errorLayout = view.findViewById(R.id.errorLayout);
            scrollView = view.findViewById(R.id.scrollContainer);
            TextView title = view.findViewById(R.id.title);
            title.setText(getString(R.string.add) + "  " + getArguments().getString("ModuleLabel"));
            joforceModule = new JoforceModule(moduleName, moduleName);
            ImageView save_icon = view.findViewById(R.id.save_icon);
            // The progress dialog is shown before validation begins; createResultObject dismisses
            // it when it stops on a message, otherwise the save request's callbacks do.
            save_icon.setOnClickListener(v -> {
                dialog = ProgressDialog.show(getActivity(), "", getString(R.string.saving_please_wait), true, false);
                createResultObject();
            });
            ImageView back_icon = view.findViewById(R.id.back_icon);
            back_icon.setOnClickListener(v -> {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            });

            TextView tryAgain = view.findViewById(R.id.tryAgain);
            // Reloads the schema after a failed load or save. The rows are built again from the
            // holders, so the old ones go first.
            tryAgain.setOnClickListener(v->{
                addLayout.removeAllViews();
                getModuleDetails();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // The loader stays visible until the schema response builds the form. The soft
            // keyboard is hidden and the window set to pan instead of resizing when the keyboard
            // opens.
            loader.setVisibility(View.VISIBLE);
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            // The schema is requested once the activity exists; the request needs mListener for
            // the token, which onAttach has set by now.
            getModuleDetails();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement the listener and is also cast to HomeActivity, whose holder
            // maps every row builder and result builder here relies on.
            if (context instanceof AddRecordDetailsFragmentInteractionListener) {
                mListener = (AddRecordDetailsFragmentInteractionListener) context;
                homeActivity = (HomeActivity) context;
            } else {
                throw new RuntimeException(context.toString()
                        + " must implement OnFragmentInteractionListener");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void getModuleDetails() {
        try {
            // The schema query for moduleName travels as a GraphQL query in the URL, asking for
            // each field's flags, default and type details; the token goes in the POST body. The
            // module and action parameters at the end are fixed whatever module is described.
            URL url = new URL(getUserURL() + getApiUrl()+"&query={ get_schema(module:  \"" + moduleName + "\") { fields { name label headerfield summaryfield id_name type_name editable nullable required default types { name refersTo defaultValue format picklistValues { label value } } } } }&module=Contacts&action=describe");
            Log.d("url in getmodule",moduleName);
            // Success builds the form from the response; failure hides the loader and shows the
            // error layout, whose try-again control clears the rows and repeats this request.
            new NetworkConnection.Builder(url, new NetworkConnection.Listener() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    try {
                        Log.d("Module Details",jsonObject.toString());
                        generateAddLayout(jsonObject);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String errorDescription, ConnectionErrorCode errorCode) {
                    // The schema never arrived, so no rows exist; only the error layout is left to
                    // act on.
                    loader.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                }
            }, getContext()).setMethod("POST").addBodyParam("token", mListener.getUserToken()).build().Connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void generateAddLayout(JSONObject response) {
        try {
            // Expects data.get_schema.fields. If that path is missing, the outer catch skips every
            // row, but the code after it still hides both the loader and the error layout.
            JSONArray getSchema = response.getJSONObject("data").getJSONObject("get_schema").getJSONArray("fields");
            // Each field has its own try, so one malformed field is skipped without losing the
            // rows of the others.
            for (int i = 0; i < getSchema.length(); i++) {
                try {
                    JSONObject obj = getSchema.getJSONObject(i);
                    JSONObject type = obj.getJSONObject("types");
                    //Note: Fields that are editable only should be shown in Add Layout

                    if (Boolean.valueOf(obj.getBoolean("editable"))) {
                        JSONObject field = new JSONObject();
                        // A field without a required flag counts as optional instead of being
                        // skipped.
                        Boolean required = false;
                        try {
                            required = obj.getBoolean("required");
                        } catch (JSONException e) {
                            System.out.println("Exception due to required");
                        }
                        String defaultVal = null;
                        // A JSON null default reads as the text null and becomes an empty string;
                        // a missing key leaves defaultVal null.
                        try {
                            defaultVal = obj.getString("default");
                            if ("null".equals(defaultVal)) {
                                defaultVal = "";
                            }
                        } catch (JSONException e) {
                            //Called when "default" field is missing

                        }
                        // These quote adjustment fields are skipped before being recorded as
                        // mandatory, so they neither get a row nor block saving.
                        if (obj.getString("name").equals("hdnTaxType") || obj.getString("name").equals("hdnS_H_Percent")
                                || obj.getString("name").equals("discount_amount") || obj.getString("name").equals("discount_percent")
                                || obj.getString("name").equals("hdnDiscountAmount") || obj.getString("name").equals("hdnDiscountPercent")
                                || obj.getString("name").equals("txtAdjustment") || obj.getString("name").equals("hdnS_H_Amount")) {
                            continue;
                        }
                        field.put("name", obj.getString("name"));
                        field.put("label", obj.getString("label"));
                        // The row builders read these keys; mandatory drives the red asterisk in
                        // generateLabelLayout.
                        field.put("mandatory", required);
                        field.put("default", defaultVal);
                        System.out.println(type.getString("name"));
                        if(required) {

                            // Recorded before the row is built; the row count check after the
                            // switch drops it again if no row was added.
                            mandatoryFields.put(obj.getString("name"), obj.getString("label"));
                        }


                        // Number of rows before the switch, compared afterwards to tell whether
                        // this field produced a row.
                        int rows = addLayout.getChildCount();
                        switch (type.getString("name")) {

                            case "boolean":
                                // A boolean row is a checkbox whose checked state is sent as true
                                // or false.
                                createBooleanLayout(field);
                                break;

                            case "string":
                            case "text":
                            case "varchar":
                            case "name":
                            case "skype":
                            case "phone":
                            case "url":
                            case "email":
                            case "int":
                            case "integer":
                            case "currency":
                            case "float":
                            case "decimal":
                            case "double":
                                // The type name goes along so the builder can choose the keyboard
                                // and register email and URL checks.
                                createStringLayout(field, type.getString("name"));
                                break;

                            case "date":
                                field.put("format", getDateFormat());
                                // Date rows open a date picker and hold the chosen date as text in
                                // the configured date format.
                                createDateLayout(field);
                                break;

                            case "datetime":
                            case "time":
                                // The "Duration" time field is not shown.
                                if (!obj.getString("label").equals("Duration"))
                                    createTimeLayout(field);
                                break;

                            case "datetimecombo":
                                field.put("format", getDateFormat());
                                // A date-time row takes a date and then a time, combined in one
                                // text field.
                                createDateTimeLayout(field);
                                break;

                            case "radioenum":
                                // The radio and picklist builders read the label and value pairs
                                // from picklistValues.
                                field.put("picklistValues", type.getJSONArray("picklistValues"));
                                System.out.println("radio valuess ");
                                createRadioListlayout(field);
                                break;

                            case "picklist":
                            case "enum":
                            case "dynamicenum":
                                System.out.println("case is enum" + obj.getString("label"));
                                // The Duration Minutes picklist gets no row, so the row count
                                // check below also drops it from mandatoryFields.
                                if (!obj.getString("label").equals("Duration Minutes")) {
                                    field.put("picklistValues", type.getJSONArray("picklistValues"));
                                    System.out.println("picking valuess ");
                                    createPicklistLayout(field);
                                }
                                break;

                            case "multipicklist":
                            case "multienum":
                                field.put("picklistValues", type.getJSONArray("picklistValues"));
                                // Multi-select rows hold and send one string of values wrapped in
                                // ^.
                                createMultiPicklistLayout(field);
                                break;
                            case "relate":
                                System.out.println("obj:"+obj);
                                // With an id_name, the row, its holder entry and the sent value
                                // all use id_name instead of name, and a mandatory entry moves to
                                // that key. An empty id_name keeps name.
                                if (!obj.getString("id_name").equals("")) {
                                    if(required) {
                                        mandatoryFields.remove(obj.getString("name"));
                                        mandatoryFields.put(obj.getString("id_name"), obj.getString("label"));
                                    }
                                    field.put("name", obj.getString("id_name"));
                                }
                                // ref is the type name, which in this case is always relate, so
                                // refersTo is always copied for the reference builder.
                                String ref = type.getString("name");
                                if (ref.equals("relate")) {
                                    JSONArray refersTo = type.getJSONArray("refersTo");
                                    field.put("refersTo", refersTo);
                                }
                                // A field named modifiedby gets no row, and the row count check
                                // below then drops it from mandatoryFields.
                                if (!field.getString("name").equals("modifiedby"))
                                    createReferenceLayout(field, ref);
                                break;

                            default:
                                break;
                        }
                        // A required field that got no row can't be filled in, so it isn't
                        // checked as mandatory.
                        if (addLayout.getChildCount() == rows) {
                            mandatoryFields.remove(field.getString("name"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //Button to add product items for quotes
            if (moduleName.equals("Quotes")) {
                // The Quotes item button is its own full-width row, added after all field rows.
                LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rootLayoutParams.setMargins(0, 0, 10, 0);
                LinearLayout rootLayout = new LinearLayout(getContext());
                rootLayout.setOrientation(LinearLayout.HORIZONTAL);
                rootLayout.setLayoutParams(rootLayoutParams);
                LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                LinearLayout buttonLayout = new LinearLayout(getContext());
                buttonLayout.setOrientation(LinearLayout.VERTICAL);
                buttonLayout.setPadding(20, 0, 20, 15);
                buttonLayout.setLayoutParams(buttonLayoutParams);
                Button addItemButton = new Button(getContext());
                addItemButton.setText(getContext().getString(R.string.add_new_item));
                addItemButton.setOnClickListener(v -> {
                    // The item dialog is built fresh on each tap. It can't be dismissed by
                    // touching outside, so it is normally closed through the close button, which
                    // recomputes the pre-tax total and fetches taxes again.
                    Dialog itemDialog = new Dialog(getContext());
                    itemDialog.setContentView(R.layout.product_dialog);
                    itemDialog.setTitle(getContext().getString(R.string.add_new_item));
                    itemDialog.setCanceledOnTouchOutside(false);
                    itemDialog.findViewById(R.id.close_item_dialog).setOnClickListener(closeButton -> {
                        calculatePreTaxTotal();
                        getTaxDetails();
                        itemDialog.dismiss();
                    });

                    //Items already added are shown again
                    int itemCount = homeActivity.getAdditionalItems().size();
                    for (int idx = 1; idx <= itemCount; idx++) {
                        int itemNumber = idx;
                        // Each row is inflated from product_item_set and later added to the
                        // dialog's item list.
                        LinearLayout itemLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.product_item_set, null);
                        ((TextView) itemLayout.findViewById(R.id.item_name)).setText(getString(R.string.item_name) + " " + itemNumber + " :");
                        ((TextView) itemLayout.findViewById(R.id.item_quantity_name)).setText(getString(R.string.item_quantity) + " " + itemNumber + " :");
                        ((TextView) itemLayout.findViewById(R.id.comment_name)).setText(getString(R.string.comment_name) + " " + itemNumber + " :");
                        ((TextView) itemLayout.findViewById(R.id.selling_price_name)).setText(getString(R.string.selling_price) + " " + itemNumber + " :");
                        LinearLayout productItemLister = itemDialog.findViewById(R.id.productItemLister);
                        EditText itemReference = itemLayout.findViewById(R.id.item_reference);
                        EditText itemQuantity = itemLayout.findViewById(R.id.item_quantity);
                        EditText itemComment = itemLayout.findViewById(R.id.item_comment);
                        EditText itemSellingPrice = itemLayout.findViewById(R.id.selling_price);
                        ImageView clearItem = itemLayout.findViewById(R.id.clear_item);
                        // The clear icon empties this row and removes its product entry; see
                        // clearQuoteItem.
                        clearItem.setOnClickListener(new AddFragmentOnClickListener(this, itemReference, itemQuantity, itemComment, itemSellingPrice, itemNumber));

                        itemQuantity.setTextSize(16);
                        itemQuantity.setSingleLine(true);
                        itemQuantity.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        itemQuantity.setFocusable(true);
                        itemQuantity.setClickable(true);
                        itemQuantity.setInputType(InputType.TYPE_CLASS_NUMBER);
                        try {
                            // A quantity left empty earlier comes back as 1; otherwise the earlier
                            // text is copied. The old holder entry is read before the new widget
                            // replaces it below.
                            if (homeActivity.stringLayoutHolder.size() > 0 && homeActivity.stringLayoutHolder.containsKey("quantity" + itemNumber)) {
                                EditText previousQuantity = homeActivity.stringLayoutHolder.get("quantity" + itemNumber);
                                if (previousQuantity.getText().toString().isEmpty()) {
                                    itemQuantity.setText("1");
                                } else {
                                    itemQuantity.setText(previousQuantity.getText());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The new widget replaces the old one, so createStringObject sends this
                        // item's quantity under quantityN.
                        homeActivity.stringLayoutHolder.put("quantity" + itemNumber, itemQuantity);

                        itemComment.setTextSize(16);
                        itemComment.setSingleLine(true);
                        itemComment.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        itemComment.setFocusable(true);
                        itemComment.setClickable(true);
                        try {
                            // Comment text is restored from the earlier widget the same way and
                            // later sent as commentN.
                            if (homeActivity.stringLayoutHolder.size() > 0 && homeActivity.stringLayoutHolder.containsKey("comment" + itemNumber)) {
                                itemComment.setText(homeActivity.stringLayoutHolder.get("comment" + itemNumber).getText());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        homeActivity.stringLayoutHolder.put("comment" + itemNumber, itemComment);

                        // The selling price is computed, not typed, so it is greyed and disabled
                        // in rebuilt rows.
                        itemSellingPrice.setTextColor(Color.LTGRAY);
                        itemSellingPrice.setTextSize(16);
                        itemSellingPrice.setSingleLine(true);
                        itemSellingPrice.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        itemSellingPrice.setFocusable(true);
                        itemSellingPrice.setClickable(true);
                        itemSellingPrice.setInputType(InputType.TYPE_CLASS_NUMBER);
                        itemSellingPrice.setEnabled(false);
                        try {
                            // The product entry for this item is expected to carry a listprice.
                            JSONObject product = homeActivity.referenceLayoutHolder.get("productid" + itemNumber);
                            // The watcher is attached before the quantity text is set again below,
                            // so that setText also runs it. Example: quantity 3 and listprice 2.5
                            // give a selling price of 7.5.
                            itemQuantity.addTextChangedListener(new MyTextWatcher(itemNumber, itemSellingPrice));
                            int quantity = 1;
                            try {
                                // A quantity that doesn't parse as an integer stays 1, and the
                                // field is rewritten with that number. If the item has no product,
                                // the price line below throws and the selling price is left empty.
                                quantity = Integer.parseInt(itemQuantity.getText().toString());
                            } catch (NumberFormatException e) {
                                //Quantity stays 1 when not a number
                            }
                            itemQuantity.setText(String.valueOf(quantity));
                            itemSellingPrice.setText(String.valueOf(quantity * Float.parseFloat(product.getString("listprice"))));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The selling price is stored under listpriceN, so the computed line price
                        // is what is sent for the item.
                        homeActivity.stringLayoutHolder.put("listprice" + itemNumber, itemSellingPrice);

                        itemReference.setTextSize(16);
                        itemReference.setSingleLine(true);
                        // The product name can't be typed; a tap opens the Products or Services
                        // chooser instead.
                        itemReference.setInputType(InputType.TYPE_NULL);
                        itemReference.setFocusable(false);
                        itemReference.setLongClickable(false);
                        try {
                            // The picked product's name is shown when the item has one; otherwise
                            // the lookup throws and the field stays empty.
                            itemReference.setText(homeActivity.referenceLayoutHolder.get("productid" + itemNumber).getString("name"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Choosing a module closes the item dialog and hands this item's
                        // productidN and listpriceN keys to the host, which opens that module's
                        // records. Reopening the dialog later rebuilds the rows from the holders,
                        // showing the picked product.
                        itemReference.setOnClickListener(referenceView -> {
                            String[] productModules = {"Products", "Services"};
                            AlertDialog.Builder moduleChooser = new AlertDialog.Builder(getActivity());
                            moduleChooser.setTitle("Please Select ");
                            try {
                                moduleChooser.setSingleChoiceItems(productModules, -1, (choiceDialog, item) -> {
                                    JoforceModule module = new JoforceModule(String.valueOf(productModules[item]), String.valueOf(productModules[item]));
                                    try {
                                        if (!String.valueOf(productModules[item]).equals("Currency")) {
                                            itemDialog.dismiss();
                                            mListener.showProductReferenceRecords(module, "productid" + itemNumber, "listprice" + itemNumber);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    choiceDialog.dismiss();
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            moduleChooser.create().show();
                        });
                        productItemLister.addView(itemLayout);
                    }

                    // Adds the next item, numbered one past the current count: with two items the
                    // new one is item 3. Its labels are fixed English text, unlike the rebuilt
                    // rows above, which use string resources.
                    itemDialog.findViewById(R.id.add_item).setOnClickListener(addButton -> {
                        int itemNumber = homeActivity.getAdditionalItems().size() + 1;
                        LinearLayout itemLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.product_item_set, null);
                        ((TextView) itemLayout.findViewById(R.id.item_name)).setText("Item Name " + itemNumber + " :");
                        ((TextView) itemLayout.findViewById(R.id.item_quantity_name)).setText("Item Quantity " + itemNumber + " :");
                        LinearLayout productItemLister = itemDialog.findViewById(R.id.productItemLister);
                        ((TextView) itemLayout.findViewById(R.id.comment_name)).setText("Comment Name " + itemNumber + " :");
                        ((TextView) itemLayout.findViewById(R.id.selling_price_name)).setText("Selling Price " + itemNumber + " :");
                        EditText itemReference = itemLayout.findViewById(R.id.item_reference);
                        EditText itemQuantity = itemLayout.findViewById(R.id.item_quantity);
                        EditText itemComment = itemLayout.findViewById(R.id.item_comment);
                        EditText itemSellingPrice = itemLayout.findViewById(R.id.selling_price);
                        itemLayout.findViewById(R.id.clear_item).setOnClickListener(new AddFragmentOnClickListener(this, itemReference, itemQuantity, itemComment, itemSellingPrice, itemNumber));

                        itemQuantity.setTextSize(16);
                        itemQuantity.setSingleLine(true);
                        itemQuantity.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        itemQuantity.setFocusable(true);
                        itemQuantity.setClickable(true);
                        itemQuantity.setInputType(InputType.TYPE_CLASS_NUMBER);
                        itemQuantity.addTextChangedListener(new MyTextWatcher(itemNumber, itemSellingPrice));
                        homeActivity.stringLayoutHolder.put("quantity" + itemNumber, itemQuantity);

                        itemComment.setTextSize(16);
                        itemComment.setSingleLine(true);
                        itemComment.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        itemComment.setFocusable(true);
                        itemComment.setClickable(true);
                        homeActivity.stringLayoutHolder.put("comment" + itemNumber, itemComment);

                        // Here the selling price stays editable and ungreyed; it becomes disabled
                        // only once the dialog is reopened and the row is rebuilt.
                        itemSellingPrice.setTextSize(16);
                        itemSellingPrice.setSingleLine(true);
                        itemSellingPrice.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        itemSellingPrice.setFocusable(true);
                        itemSellingPrice.setClickable(true);
                        itemSellingPrice.setInputType(InputType.TYPE_CLASS_NUMBER);
                        homeActivity.stringLayoutHolder.put("listprice" + itemNumber, itemSellingPrice);

                        itemReference.setTextSize(16);
                        itemReference.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#d3d3d3")));
                        itemReference.setSingleLine(true);
                        itemReference.setFocusable(false);
                        itemReference.setInputType(InputType.TYPE_NULL);
                        itemReference.setLongClickable(false);
                        // An empty product entry is stored so the key exists; until a product is
                        // picked it has no listprice, and calculatePreTaxTotal counts the item as
                        // 0.
                        homeActivity.referenceLayoutHolder.put("productid" + itemNumber, new JSONObject());
                        itemReference.setOnClickListener(referenceView -> {
                            String[] productModules = {"Products", "Services"};
                            AlertDialog.Builder moduleChooser = new AlertDialog.Builder(getActivity());
                            moduleChooser.setTitle("Products " + itemNumber);
                            try {
                                moduleChooser.setSingleChoiceItems(productModules, -1, (choiceDialog, item) -> {
                                    JoforceModule module = new JoforceModule(String.valueOf(productModules[item]), String.valueOf(productModules[item]));
                                    try {
                                        if (!String.valueOf(productModules[item]).equals("Currency")) {
                                            itemDialog.dismiss();
                                            mListener.showProductReferenceRecords(module, "productid" + itemNumber, "listprice" + itemNumber);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    choiceDialog.dismiss();
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            AlertDialog chooserDialog = moduleChooser.create();
                            // The chooser is laid out left to right whatever the device's layout
                            // direction.
                            chooserDialog.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                            chooserDialog.show();
                        });
                        productItemLister.addView(itemLayout);
                        // One map per item, with empty values, is appended to the host's list.
                        // Within this fragment only the list's size is read, as the item count.
                        HashMap itemValues = new HashMap<>();
                        itemValues.put("productid" + itemNumber, "");
                        itemValues.put("quantity" + itemNumber, "");
                        itemValues.put("comment" + itemNumber, "");
                        itemValues.put("listprice" + itemNumber, "");
                        homeActivity.getAdditionalItems().add(itemValues);
                    });
                    // Shown only after the existing rows and the add handler are in place.
                    itemDialog.show();
                });
                buttonLayout.addView(addItemButton);
                rootLayout.addView(buttonLayout);
                addLayout.addView(rootLayout);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after the schema is handled, whether or not the rows were built: the loader and
        // error layout are both hidden.
        loader.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        // Posted so the scroll runs after the new rows are laid out. The offsets saved by the
        // listener are restored, and the listener keeps recording them for the next rebuild.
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

        //Added to calculate tax
        if(moduleName.equals("Quotes")){
            // Initial quote totals, computed once the pre_tax_total and tax fields exist.
            calculatePreTaxTotal();
            getTaxDetails();
        }

    }

    /**
     * Clear button of quote item itemNumber: empties the row. Removing the product from
     * referenceLayoutHolder makes the item count as 0 in the pre-tax total.
     */
    void clearQuoteItem(EditText itemReference, EditText itemQuantity, EditText itemComment, EditText itemSellingPrice, int itemNumber, View clearButton) {
        itemReference.setText("");
        itemQuantity.setText("");
        itemComment.setText("");
        itemSellingPrice.setText("");
        // Only the product entry is removed; the quantity, comment and price holders still point
        // at the emptied fields, so the item is sent with empty values.
        homeActivity.referenceLayoutHolder.remove("productid" + itemNumber);
    }

    //Pre_tax_total EditText is populated
    private void calculatePreTaxTotal(){
        // Sums quantity times listprice over items 1 to count. A missing product or listprice
        // counts as 0 and a quantity that isn't an integer counts as 1. Example: item 1 at 10 with
        // quantity 2, plus item 2 without a product, gives 20.0.
        int additionalItemsCount = homeActivity.getAdditionalItems().size();
        float total = 0;
        for (int i =1 ;i <=additionalItemsCount; i++) {

            float listPrice = 0,quantity =1;
            try {
                listPrice = Float.parseFloat(homeActivity.referenceLayoutHolder.get("productid" + i).getString("listprice"));
            }catch (Exception e){}
            try{
                quantity = Integer.parseInt(homeActivity.stringLayoutHolder.get("quantity"+i).getText().toString());
            }catch (Exception e){}
            total += (quantity*listPrice);

        }
        // Null when the schema has no pre_tax_total field, and then the sum is not shown anywhere.
        if(this.preTotalTaxEditText!=null ){
            this.preTotalTaxEditText.setText(String.valueOf(total));
        }

    }

    //Calculates grand total for quotes
    private void calculateTotal(){
        // Adds, for each tax whose taxname has a string field, the pre-tax total times its
        // percentage over 100. Example: pre-tax 200 with taxes of 5 and 10 percent gives 200 + 10
        // + 20 = 230.0, written to the grand total and to hdnSubTotal. Nothing changes when there
        // are no tax records.
        try {
            if(!preTotalTaxEditText.getText().equals("")) {
                double taxTotal = 0;
                if (tax_records.length() > 0) {
                    for (int idx = 0; idx < tax_records.length(); idx++) {
                        JSONObject obj = tax_records.getJSONObject(idx);
                        try {

                            String taxName = obj.getString("taxname");
                            // A tax without a matching field is left out of the sum; a percentage
                            // or pre-tax text that doesn't parse throws and skips only that tax.
                            if (homeActivity.stringLayoutHolder.containsKey(taxName)) {
                                taxTotal += Double.parseDouble(homeActivity.stringLayoutHolder.get(taxName).getText().toString()) *
                                        Double.parseDouble(preTotalTaxEditText.getText().toString()) / 100;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The pre-tax total is added once after all taxes, so taxTotal ends up as the
                    // grand total.
                    taxTotal += Double.parseDouble(preTotalTaxEditText.getText().toString());
                    grandTotalEditText.setText(String.valueOf(taxTotal));
                    if (homeActivity.stringLayoutHolder.containsKey("hdnSubTotal")) {
                        homeActivity.stringLayoutHolder.get("hdnSubTotal").setText(String.valueOf(taxTotal));
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Adds a red asterisk TextView to root when the field's required key is true; a missing key
     * throws and is caught, adding nothing.
     */
    private void markRequired(JSONObject field, LinearLayout root) {
        try {
            if (field.getBoolean("required")) {
                TextView textView = new TextView(getContext());
                LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                labelParams.setMargins(0, 0, 5, 0);
                textView.setText("* ");
                textView.setTextColor(Color.RED);
                textView.setTextSize(18);
                textView.setLayoutParams(labelParams);
                textView.setGravity(Gravity.RIGHT);
                root.addView(textView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the label half of a row, right-aligned and centred vertically; a mandatory field's
     * label gets a red asterisk in front, rendered from HTML.
     */
    private void generateLabelLayout(LinearLayout labelLayout, JSONObject field) {
        try {
            labelLayout.setPadding(20, 0, 30, 15);
            TextView labelTextView = new TextView(getContext());
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            labelTextView.setText(field.getString("label"));
            if(field.getBoolean("mandatory")){
                labelTextView.setText(Html.fromHtml("<font color='#FF0000'> * </font>" + labelTextView.getText()));
            }
            labelTextView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            labelTextView.setTextSize(16);
            labelTextView.setLayoutParams(labelParams);
            labelLayout.addView(labelTextView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on the variety string to the matching value builder; an unknown variety adds
     * nothing to the row.
     */
    private void generateValueLayout(LinearLayout valueLayout, String variety, JSONObject field,String type) {
        try {

            switch (variety) {

                case "String":
                    createStringValueLayout(valueLayout, field,type);
                    break;
                case "Boolean":
                    createBooleanValueLayout(valueLayout, field);
                    break;
                case "Picklist":
                    createPicklistValueLayout(valueLayout, field);
                    break;
                case "RadioList":
                    createRadioListValueLayout(valueLayout, field);
                    break;
                case "MultiPicklist":
                    System.out.println("multipicklist");
                    createMultiPicklistValueLayout(valueLayout, field);
                    break;
                case "Date":
                    createDateValueLayout(valueLayout, field);
                    break;
                case "Time":
                    createTimeValueLayout(valueLayout, field);
                    break;
                case "Reference":
                    createReferenceValueLayout(valueLayout, field,type);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Add Layout

    private void createStringLayout(JSONObject field, String type) {
        try {
            LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rootLayoutParams.setMargins(0,0,10,0);
            LinearLayout rootLayout = new LinearLayout(getContext());
            rootLayout.setOrientation(LinearLayout.HORIZONTAL);
            rootLayout.setLayoutParams(rootLayoutParams);
            // Both halves are MATCH_PARENT with weights 2 and 1, so LinearLayout shares out the
            // negative remainder by weight: the label gets one third of the row and the value two
            // thirds.
            LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,2);
            LinearLayout labelLayout = new LinearLayout(getContext());
            labelLayout.setOrientation(LinearLayout.HORIZONTAL);
            labelLayout.setLayoutParams(labelLayoutParams);
            generateLabelLayout(labelLayout, field);
            LinearLayout.LayoutParams valueLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,1);
            LinearLayout valueLayout = new LinearLayout(getContext());
            valueLayout.setOrientation(LinearLayout.HORIZONTAL);
            valueLayout.setPadding(20, 0, 20, 15);
            valueLayout.setLayoutParams(valueLayoutParams);
            generateValueLayout(valueLayout, "String", field,type);
            rootLayout.addView(labelLayout);
            rootLayout.addView(valueLayout);
            addLayout.addView(rootLayout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createStringValueLayout(LinearLayout valueLayout, JSONObject field,String type) {
        try {
            LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1);
            EditText editText = new EditText(getContext());

            // The schema default is shown first; an earlier value for the same name, restored
            // further down, replaces it.
            if(!field.getString("default").equals("")){
                editText.setText(field.getString("default"));
            }
            editText.setTextSize(16);
            editText.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#d3d3d3")));
            editText.setSingleLine(true);
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editText.setLayoutParams(valueParams);
            editText.setFocusable(true);
            editText.setClickable(true);

            //Have to disable editing for fields containing tax values
            if( field.getString("name").equals("hdnSubTotal")){
                editText.setTextColor(Color.LTGRAY);
                editText.setEnabled(false);
            }

            if( field.getString("name").equals("hdnGrandTotal")){
                this.grandTotalEditText = editText;
                editText.setTextColor(Color.LTGRAY);
                this.grandTotalEditText.setEnabled(false);
            }

            if(field.getString("name").equals("pre_tax_total")){
                this.preTotalTaxEditText = editText;
                editText.setTextColor(Color.LTGRAY);
                this.preTotalTaxEditText.setEnabled(false);
            }

            valueLayout.addView(editText);

            // These types get a numeric keyboard with a decimal point; int, float and decimal are
            // not in the list and keep the normal text keyboard.
            if(type.equals("phone") || type.equals("integer") || type.equals("currency") || type.equals("double") || type.equals("skype")){
                editText.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }
            if(type.equals("email")){
                editText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }

            // Billing and mailing address fields get a copy button that writes their text into the
            // matching shipping or other field, for example bill_city into ship_city. index only
            // links the two switches; other names stay at -1 and get no button.
            int index = -1;
            switch (field.getString("name")){

                case "bill_city":
                    index = 1;
                    break;

                case "bill_street":
                    index = 0;
                    break;

                case "bill_state":
                    index = 2;
                    break;

                case "bill_code":
                    index = 3;
                    break;

                case "bill_country":
                    index = 4;
                    break;

                case "bill_pobox":
                    index = 5;
                    break;

                case "mailingstreet":
                    index = 6;
                    break;

                case "mailingzip":
                    index = 7;
                    break;

                case "mailingcity":
                    index = 8;
                    break;

                case "mailingpobox":
                    index = 9;
                    break;

                case "mailingstate":
                    index = 10;
                    break;

                case "mailingcountry":
                    index = 11;
                    break;
                default:
                    break;
            }

            switch (index){
                case 0:
                    createCopyOptions(valueLayout,editText,"ship_street");
                    break;

                case 1:
                    createCopyOptions(valueLayout,editText,"ship_city");
                    break;

                case 2:
                    createCopyOptions(valueLayout,editText,"ship_state");
                    break;

                case 3:
                    createCopyOptions(valueLayout,editText,"ship_code");
                    break;

                case 4:
                    createCopyOptions(valueLayout,editText,"ship_country");
                    break;

                case 5:
                    createCopyOptions(valueLayout,editText,"ship_pobox");
                    break;

                case 6:
                    createCopyOptions(valueLayout,editText,"otherstreet");
                    break;

                case 7:
                    createCopyOptions(valueLayout,editText,"otherzip");
                    break;

                case 8:
                    createCopyOptions(valueLayout,editText,"othercity");
                    break;

                case 9:
                    createCopyOptions(valueLayout,editText,"otherpobox");
                    break;

                case 10:
                    createCopyOptions(valueLayout,editText,"otherstate");
                    break;

                case 11:
                    createCopyOptions(valueLayout,editText,"othercountry");
                    break;

                default:
                    break;
            }

            // An earlier widget under the same name gives its text to this one before the holder
            // entry is replaced.
            if (homeActivity.stringLayoutHolder.size() > 0 && homeActivity.stringLayoutHolder.containsKey(field.getString("name")))
                editText.setText(homeActivity.stringLayoutHolder.get(field.getString("name")).getText());
            // Only email and url types are checked at save time; other types go out unchecked.
            if (type.equals("email")) {
                emailValidator.put(field.getString("label"), editText);
            }
            if (type.equals("url")) {
                urlValidator.put(field.getString("label"), editText);
            }
            homeActivity.stringLayoutHolder.put(field.getString("name"), editText);
            // No clear button for names starting with tax, names containing a digit, or the three
            // total fields. Example: tax2 and cf_5 get none, while bill_city gets one.
            if(!field.getString("name").startsWith("tax") && !field.getString("name").matches(".*\\d.*") && !field.getString("name").equals("pre_tax_total")
                    && !field.getString("name").equals("hdnGrandTotal") && !field.getString("name").equals("hdnSubTotal"))
                createClearButton(valueLayout,editText,homeActivity.stringLayoutHolder.get(field.getString("name")),"String");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createBooleanLayout(JSONObject field) {
        try {
            LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rootLayoutParams.setMargins(0,0,10,0);
            LinearLayout rootLayout = new LinearLayout(getContext());
            rootLayout.setOrientation(LinearLayout.HORIZONTAL);
            rootLayout.setLayoutParams(rootLayoutParams);
            LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,2);
            LinearLayout labelLayout = new LinearLayout(getContext());
            labelLayout.setOrientation(LinearLayout.HORIZONTAL);
            labelLayout.setLayoutParams(labelLayoutParams);
            generateLabelLayout(labelLayout, field);
            LinearLayout.LayoutParams valueLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,1);
            LinearLayout valueLayout = new LinearLayout(getContext());
            valueLayout.setOrientation(LinearLayout.HORIZONTAL);
            valueLayout.setPadding(20, 0, 20, 15);
            valueLayout.setLayoutParams(valueLayoutParams);
            generateValueLayout(valueLayout, "Boolean", field,"");
            rootLayout.addView(labelLayout);
            rootLayout.addView(valueLayout);
            addLayout.addView(rootLayout);
        } catch (Exception e) {
            System.out.println("boolean layout error:" + e);
            e.printStackTrace();
        }
    }

    private void createBooleanValueLayout(LinearLayout valueLayout, JSONObject field) {
        try {
            LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            CheckBox checkBox = new CheckBox(getContext());
            checkBox.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
            // Only the text true checks the box by default; an earlier checkbox under the same
            // name then overrides it.
            if (field.getString("default") != null && field.getString("default").equals("true"))
                checkBox.setChecked(true);
            checkBox.setLayoutParams(valueParams);
            valueLayout.addView(checkBox);
            if (homeActivity.booleanLayoutHolder.size() > 0 && homeActivity.booleanLayoutHolder.containsKey(field.getString("name")))
                checkBox.setChecked(homeActivity.booleanLayoutHolder.get(field.getString("name")).isChecked());
            homeActivity.booleanLayoutHolder.put(field.getString("name"), checkBox);
        } catch (Exception e) {
            System.out.println("bool error:" + e);
            e.printStackTrace();
        }
    }

    private void createRadioListlayout(JSONObject field) {
        try {
            LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rootLayoutParams.setMargins(0, 0, 10, 0);
            LinearLayout rootLayout = new LinearLayout(getContext());
            rootLayout.setOrientation(LinearLayout.HORIZONTAL);
            rootLayout.setLayoutParams(rootLayoutParams);
            LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 2);
            LinearLayout labelLayout = new LinearLayout(getContext());
            labelLayout.setOrientation(LinearLayout.HORIZONTAL);
            labelLayout.setLayoutParams(labelLayoutParams);
            generateLabelLayout(labelLayout, field);
            LinearLayout.LayoutParams valueLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            LinearLayout valueLayout = new LinearLayout(getContext());
            valueLayout.setOrientation(LinearLayout.HORIZONTAL);
            valueLayout.setPadding(20, 5, 20, 5);
            valueLayout.setLayoutParams(valueLayoutParams);
            generateValueLayout(valueLayout, "RadioList", field, "");
            rootLayout.addView(labelLayout);
            rootLayout.addView(valueLayout);
            addLayout.addView(rootLayout);
        } catch (Exception e) {
            System.out.println("exce:" + e);
            e.printStackTrace();
        }
    }

    private void createRadioListValueLayout(LinearLayout valueLayout, JSONObject field) {
        try {
            // Labels are appended in schema order; for region_id a Please Select entry comes
            // first. innerValue maps each label back to its value.
            ArrayList<String> innerValueOption = new ArrayList<String>();
            JSONArray picklistValues = field.getJSONArray("picklistValues");
            JSONObject innerValue = new JSONObject();
            int picklistCount = picklistValues.length();
            int initialIndex = 0;
            if (field.getString("name").equals("region_id")) {
                innerValueOption.add(0, "Please Select");
                initialIndex = 1;
            }
            System.out.println("picklist array:"+picklistValues);
            for (int j = 0; j < picklistCount; j++) {
                JSONObject picklistObj = (JSONObject) picklistValues.get(j);
                innerValue.put(picklistObj.getString("label"), picklistObj.getString("value"));
                innerValueOption.add(initialIndex, picklistObj.getString("label"));
                initialIndex++;
            }
            RadioGroup rg = new RadioGroup(getContext()); //create the RadioGroup
            rg.setOrientation(RadioGroup.VERTICAL);
            RadioButton[] rb = new RadioButton[innerValueOption.size()];
            for (int i = 0; i < innerValueOption.size(); i++) {
                rb[i]  = new RadioButton(getContext());
                rb[i].setText(innerValueOption.get(i));
                // Button ids start at 100, so a button's id is its position plus 100; the listener
                // finds the checked button by comparing ids.
                rb[i].setId(i+100);
                rg.addView(rb[i]);
            }

            // This EditText is never added to a layout. It holds the value of the checked button's
            // label; radiolistlayoutHolder keeps it and createRadiolistObject sends its text.
            EditText pickValue = new EditText(getContext());
            rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId)
                {
                    String selectedValue = "";
                    for(int i=0;i<rg.getChildCount();i++){
                        RadioButton btn = (RadioButton)rg.getChildAt(i);
                        if(btn.getId()==checkedId){
                            selectedValue = (String)btn.getText();
                            break;
                        }
                    }
                    // The hidden field gets the value for the checked label; a label with no
                    // value, such as Please Select, gives an empty string.
                    pickValue.setText(innerValue.optString(selectedValue));
                }
            });
            System.out.println("spinner :" + rg);
            valueLayout.addView(rg);
            // An earlier hidden value under this name is carried over, so the value survives a
            // rebuild without a new check.
            if (homeActivity.radiolistlayoutHolder.size() > 0 && homeActivity.radiolistlayoutHolder.containsKey(field.getString("name")))
                pickValue.setText(homeActivity.radiolistlayoutHolder.get(field.getString("name")).getText());
            homeActivity.radiolistlayoutHolder.put(field.getString("name"), pickValue);
        } catch (Exception e) {
            System.out.println("exception in picklist:" + e);
            e.printStackTrace();
        }
    }

    private void createPicklistLayout(JSONObject field) {
        try {
            LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rootLayoutParams.setMargins(0, 0, 10, 0);
            LinearLayout rootLayout = new LinearLayout(getContext());
            rootLayout.setOrientation(LinearLayout.HORIZONTAL);
            rootLayout.setLayoutParams(rootLayoutParams);
            LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 2);
            LinearLayout labelLayout = new LinearLayout(getContext());
            labelLayout.setOrientation(LinearLayout.HORIZONTAL);
            labelLayout.setLayoutParams(labelLayoutParams);
            generateLabelLayout(labelLayout, field);
            LinearLayout.LayoutParams valueLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            LinearLayout valueLayout = new LinearLayout(getContext());
            valueLayout.setOrientation(LinearLayout.HORIZONTAL);
            valueLayout.setPadding(20, 5, 20, 5);
            valueLayout.setLayoutParams(valueLayoutParams);
            generateValueLayout(valueLayout, "Picklist", field, "");
            rootLayout.addView(labelLayout);
            rootLayout.addView(valueLayout);
            addLayout.addView(rootLayout);
        } catch (Exception e) {
            System.out.println("exce:" + e);
            e.printStackTrace();
        }
    }

    private void createPicklistValueLayout(LinearLayout valueLayout, JSONObject field) {
        try {
            ArrayList<String> innerValueOption = new ArrayList<String>();
            JSONArray picklistValues = field.getJSONArray("picklistValues");
            JSONObject innerValue = new JSONObject();
            // Maps each value back to its label, the spinner's entry.
            JSONObject valueLabels = new JSONObject();
            int picklistCount = picklistValues.length();
            int initialIndex = 0;
            if (field.getString("name").equals("region_id")) {
                innerValueOption.add(0, "Please Select");
                initialIndex = 1;
            }

            System.out.println("picklist array:"+picklistValues);
            // Labels are appended in order after the optional Please Select; innerValue maps label
            // to value for the listener, and valueLabels maps value to label for restoring a
            // selection.
            for (int j = 0; j < picklistCount; j++) {
                JSONObject picklistObj = (JSONObject) picklistValues.get(j);
                innerValue.put(picklistObj.getString("label"), picklistObj.getString("value"));
                valueLabels.put(picklistObj.getString("value"), picklistObj.getString("label"));
                innerValueOption.add(initialIndex, picklistObj.getString("label"));
                initialIndex++;
            }

            // 30 dp converted to pixels for the spinner height; at a display density of 3 that is
            // 90 px.
            int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);

            Spinner spinner = new Spinner(getContext());
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_text, R.id.spinner_text_id, innerValueOption);
            spinner.setAdapter(adapter);
            spinner.setLayoutParams(valueParams);
            // pickValue is never added to a layout; it only holds the chosen value for
            // picklistLayoutHolder.
            EditText pickValue = new EditText(getContext());
            // The default is a value; getPosition looks its label up. Spinner also reports its
            // initial selection to the listener, so pickValue gets the value of the shown entry
            // even if the user never touches the spinner.
            spinner.setSelection(adapter.getPosition(valueLabels.optString(field.getString("default"))));
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // The hidden field gets the value of the chosen label, so
                        // createPicklistObject sends values, not labels. Choosing a region fetches
                        // the tax records again, which refills the tax fields and recomputes the
                        // grand total.
                        pickValue.setText(innerValue.get(parent.getItemAtPosition(position).toString()).toString());
                        if (field.getString("name").equals("region_id")) {

                            getTaxDetails();

                            Log.d("value", picklistValues.getJSONObject(position-1).getString("value"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            System.out.println("spinner :" + spinner);
            valueLayout.addView(spinner);
            // An earlier value is restored by mapping it back to its label and selecting that
            // entry in the spinner.
            if (homeActivity.picklistLayoutHolder.size() > 0 && homeActivity.picklistLayoutHolder.containsKey(field.getString("name"))) {
                EditText value = homeActivity.picklistLayoutHolder.get(field.getString("name"));
                pickValue.setText(value.getText());
                spinner.setSelection(adapter.getPosition(valueLabels.optString(value.getText().toString())));
            }
            homeActivity.picklistLayoutHolder.put(field.getString("name"), pickValue);
        } catch (Exception e) {
            System.out.println("exception in picklist:" + e);
            e.printStackTrace();
        }
    }

    private void createMultiPicklistLayout(JSONObject field) {
        try {
            LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rootLayoutParams.setMargins(0,0,10,0);
            LinearLayout rootLayout = new LinearLayout(getContext());
            rootLayout.setOrientation(LinearLayout.HORIZONTAL);
            rootLayout.setLayoutParams(rootLayoutParams);
            LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,2);
            LinearLayout labelLayout = new LinearLayout(getContext());
            labelLayout.setOrientation(LinearLayout.HORIZONTAL);
            labelLayout.setLayoutParams(labelLayoutParams);
            generateLabelLayout(labelLayout, field);
            LinearLayout.LayoutParams valueLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,1);
            LinearLayout valueLayout = new LinearLayout(getContext());
            valueLayout.setOrientation(LinearLayout.HORIZONTAL);
            valueLayout.setPadding(20, 0, 20, 15);
            valueLayout.setLayoutParams(valueLayoutParams);
            generateValueLayout(valueLayout, "MultiPicklist", field,"");
            rootLayout.addView(labelLayout);
            rootLayout.addView(valueLayout);
            addLayout.addView(rootLayout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createMultiPicklistValueLayout(LinearLayout valueLayout, JSONObject field) {
        try {
            LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The shown text is the stored selection string itself, in the ^value^ form, and
            // tapping it opens the multi-choice dialog.
            TextView pickValue = new TextView(getContext());
            pickValue.setTextSize(16);
            pickValue.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#d3d3d3")));
            pickValue.setSingleLine(false);
            pickValue.setFocusable(false);
            pickValue.setLayoutParams(valueParams);

            JSONArray picklistValues = field.getJSONArray("picklistValues");
            int count = picklistValues.length();
            // Per option: its label, a label-to-value map, the initial checks handed to the
            // dialog, and the checks the OK button reads.
            final String[] spinnerArray = new String[count];
            final JSONObject spinnerLabels = new JSONObject();
            final boolean[] checkedArray = new boolean[count];
            final boolean[] selectedItems = new boolean[count];

            // Multi-select values are kept in multipicklistLayoutHolder as one string, not as a
            // widget. An earlier selection takes precedence over the schema default. An item is
            // pre-checked when that string contains its value wrapped in "^".
            if(homeActivity.multipicklistLayoutHolder.containsKey(field.getString("name"))){
                for (int i=0;i<picklistValues.length();i++){
                    JSONObject picklistObj = (JSONObject) picklistValues.get(i);
                    spinnerLabels.put(picklistObj.getString("label"),picklistObj.getString("value"));
                    spinnerArray[i] = picklistObj.getString("label");
                    if(homeActivity.multipicklistLayoutHolder.get(field.getString("name")).contains("^" + picklistObj.getString("value") + "^")){
                        checkedArray[i] = true;
                        selectedItems[i] = true;
                    }
                    else{
                        checkedArray[i] = false;
                        selectedItems[i] = false;
                    }

                }
                pickValue.setText(homeActivity.multipicklistLayoutHolder.get(field.getString("name")));
            }
            else {
                for (int i = 0; i < picklistValues.length(); i++) {
                    JSONObject picklistObj = (JSONObject) picklistValues.get(i);
                    spinnerLabels.put(picklistObj.getString("label"), picklistObj.getString("value"));
                    spinnerArray[i] = picklistObj.getString("label");
                    // Without an earlier selection, an option starts checked when its value
                    // appears anywhere in the default text. The default is stored in the holder at
                    // once, so it is sent even if the dialog is never opened.
                    if (field.getString("default").contains(picklistObj.getString("value"))) {
                        checkedArray[i] = true;
                        selectedItems[i] = true;
                    } else {
                        checkedArray[i] = false;
                        selectedItems[i] = false;
                    }
                }
                pickValue.setText(field.getString("default"));
                assignSelectedItems(field.getString("name"), field.getString("default"));
            }


            pickValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle(field.getString("label"));
                        // Each click sets the option's entry in selectedItems; nothing is stored
                        // until OK.
                        builder.setMultiChoiceItems(spinnerArray, checkedArray, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                try{

                                    selectedItems[which] = isChecked;


                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });

                        builder.setCancelable(false);
                        // OK joins the checked options' values in list order, each wrapped in ^
                        // and separated by commas. Example: checking the first and third options
                        // with values A and C gives ^A^,^C^, which is stored, shown and later
                        // sent.
                        builder.setPositiveButton(getString(R.string.ok_alert_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                try{
                                    List<String> selectedList = new ArrayList<>();
                                    for (int idx = 0; idx<selectedItems.length; idx++){
                                        if(selectedItems[idx]){
                                            selectedList.add((String) spinnerLabels.get(spinnerArray[idx]));
                                        }
                                    }
                                    String selectedValues = "";
                                    for(int j =0;j<selectedList.size();j++){

                                        selectedValues += "^"+selectedList.get(j)+"^";
                                        if(j<selectedList.size()-1){


                                            selectedValues +=",";
                                        }
                                    }

                                    assignSelectedItems(field.getString("name"), selectedValues);

                                    pickValue.setText(selectedValues);


                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                        // Cancel closes the dialog and leaves the stored selection string as it
                        // was.
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            valueLayout.addView(pickValue);
        } catch (Exception e) {
            System.out.println("error in multi picklist:"+e);
            e.printStackTrace();
        }
    }

    /**
     * Stores the selection string under the field name; createMultiPicklistObject sends these
     * strings as they are.
     */
    private void assignSelectedItems(String fieldName,String selectedVal){
       try {
           homeActivity.multipicklistLayoutHolder.put(fieldName, selectedVal);
       }catch (Exception e){
           e.printStackTrace();
       }
    }

    private void createDateLayout(JSONObject field) {
        try {
            LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rootLayoutParams.setMargins(0,0,10,0);
            LinearLayout rootLayout = new LinearLayout(getContext());
            rootLayout.setOrientation(LinearLayout.HORIZONTAL);
            rootLayout.setLayoutParams(rootLayoutParams);
            LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,2);
            LinearLayout labelLayout = new LinearLayout(getContext());
            labelLayout.setOrientation(LinearLayout.HORIZONTAL);
            labelLayout.setLayoutParams(labelLayoutParams);
            generateLabelLayout(labelLayout, field);
            LinearLayout.LayoutParams valueLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,1);
            LinearLayout valueLayout = new LinearLayout(getContext());
            valueLayout.setOrientation(LinearLayout.HORIZONTAL);
            valueLayout.setPadding(20, 0, 20, 15);
            valueLayout.setLayoutParams(valueLayoutParams);
            generateValueLayout(valueLayout, "Date", field, "");
            rootLayout.addView(labelLayout);
            rootLayout.addView(valueLayout);
            addLayout.addView(rootLayout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createDateValueLayout(LinearLayout valueLayout, JSONObject field) {
        try {
            System.out.println("MM/dd/yyyy");
            // Uses the configured date format; an earlier date under this name is restored, and a
            // schema default is not applied.
            SimpleDateFormat sdf = new SimpleDateFormat(getDateFormat());
            Log.e("Print Date Format", String.valueOf(sdf));
            // One Calendar per row, so the picker reopens at the last chosen date, or today at
            // first.
            Calendar calendar = Calendar.getInstance();
            LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1);
            EditText editText = new EditText(getContext());
            editText.setTextSize(16);
            System.out.println("for" + field.getString("default"));
            editText.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#d3d3d3")));
            editText.setSingleLine(true);
            editText.setFocusable(false);
            editText.setLayoutParams(valueParams);
            System.out.println("size" + homeActivity.dateLayoutHolder.size());
            if (homeActivity.dateLayoutHolder.size() > 0 && homeActivity.dateLayoutHolder.containsKey(field.getString("name"))) {
                EditText value = homeActivity.dateLayoutHolder.get(field.getString("name"));
                System.out.println("value" + value);
                editText.setText(value.getText());
            }
            // The field isn't focusable, so a tap opens the date picker instead of a keyboard; a
            // chosen date replaces the text in the configured format.
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DatePickerDialog.OnDateSetListener date = (view, year, monthOfYear, dayOfMonth) -> {
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, monthOfYear);
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        System.out.println("time" + calendar.getTime());
                        editText.setText(sdf.format(calendar.getTime()));
                    };
                    new DatePickerDialog(getContext(), date, calendar.get(Calendar.YEAR), calendar
                            .get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
                }
            });
            valueLayout.addView(editText);
            homeActivity.dateLayoutHolder.put(field.getString("name"), editText);
            // The clear button empties the holder widget, which is this same EditText, so a
            // cleared date is sent empty.
            createClearButton(valueLayout,editText, homeActivity.dateLayoutHolder.get(field.getString("name")),"Date");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createTimeLayout(JSONObject field) {
        try {
            LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rootLayoutParams.setMargins(0,0,10,0);
            LinearLayout rootLayout = new LinearLayout(getContext());
            rootLayout.setOrientation(LinearLayout.HORIZONTAL);
            rootLayout.setLayoutParams(rootLayoutParams);
            LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,2);
            LinearLayout labelLayout = new LinearLayout(getContext());
            labelLayout.setOrientation(LinearLayout.HORIZONTAL);
            labelLayout.setLayoutParams(labelLayoutParams);
            generateLabelLayout(labelLayout, field);
            LinearLayout.LayoutParams valueLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,1);
            LinearLayout valueLayout = new LinearLayout(getContext());
            valueLayout.setOrientation(LinearLayout.HORIZONTAL);
            valueLayout.setPadding(20, 0, 20, 15);
            valueLayout.setLayoutParams(valueLayoutParams);
            generateValueLayout(valueLayout, "Time", field, "");
            rootLayout.addView(labelLayout);
            rootLayout.addView(valueLayout);
            addLayout.addView(rootLayout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createTimeValueLayout(LinearLayout valueLayout, JSONObject field) {
        try {
            // Display and parsing use the device time zone; timeConverter prints the same instant
            // in the CRM time zone, which is what is sent. Example: with the device at UTC+5:30
            // and the CRM on UTC, a default of 14:00 is shown as 14:00 and stored as 08:30.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            SimpleDateFormat timeConverter = new SimpleDateFormat("HH:mm");
            timeConverter.setTimeZone(TimeZone.getTimeZone(crmTimezone));

            Calendar calendar=Calendar.getInstance();
            // The picker starts at the current time unless the default parses as HH:mm, in which
            // case it starts there; an unparsable default leaves the field empty and nothing
            // stored for sending.
            int h=calendar.get(Calendar.HOUR_OF_DAY);
            int m=calendar.get(Calendar.MINUTE);

            LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1);
            EditText editText = new EditText(getContext());
            editText.setTextSize(16);
            try {
                editText.setText(sdf.format(sdf.parse(field.getString("default"))));
                homeActivity.convertTimeLayoutHolder.put(field.getString("name"), timeConverter.format(sdf.parse(field.getString("default"))));

                calendar.setTime(sdf.parse(field.getString("default")));

                h=calendar.get(Calendar.HOUR_OF_DAY);
                m=calendar.get(Calendar.MINUTE);

            }catch (Exception e){
                e.printStackTrace();
            }
            int finalH = h;
            int finalM = m;
            editText.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#d3d3d3")));
            editText.setSingleLine(true);
            editText.setFocusable(false);
            editText.setLayoutParams(valueParams);

            // An earlier shown value under this name replaces the default one.
            if(homeActivity.timeLayoutHolder.size()>0 && homeActivity.timeLayoutHolder.containsKey(field.getString("name"))){
                editText.setText(homeActivity.timeLayoutHolder.get(field.getString("name")).getText());
            }
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TimePickerDialog timePickerDialog;
                    timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                            try{
                                // The picked hour and minute become a time on the epoch day in the
                                // device zone, then are shown as HH:mm and stored converted to the
                                // CRM zone.
                                Time tme= new Time(hour,minute,0);
                                editText.setText(sdf.format(tme));
                                homeActivity.convertTimeLayoutHolder.put(field.getString("name"), timeConverter.format(tme));

                            }catch (Exception e){
                                e.printStackTrace();
                            }

                        }
                    }, finalH, finalM, true);
                    timePickerDialog.show();
                }
            });

            valueLayout.addView(editText);

            homeActivity.timeLayoutHolder.put(field.getString("name"),editText );

            // A cleared time is sent empty because createTimeObject checks this widget's length
            // before using the converted value.
            createClearButton(valueLayout,editText, homeActivity.timeLayoutHolder.get(field.getString("name")),"Time");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createDateTimeLayout(JSONObject field) {
        try {
            LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rootLayoutParams.setMargins(0,0,10,0);
            LinearLayout rootLayout = new LinearLayout(getContext());
            rootLayout.setOrientation(LinearLayout.HORIZONTAL);
            rootLayout.setLayoutParams(rootLayoutParams);
            LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,2);
            LinearLayout labelLayout = new LinearLayout(getContext());
            labelLayout.setOrientation(LinearLayout.HORIZONTAL);
            labelLayout.setLayoutParams(labelLayoutParams);
            generateLabelLayout(labelLayout, field);
            // The asterisk goes into the row before the label, so it sits left of it. The value
            // here is a bare EditText with the label as hint, not a value sub-layout.
            markRequired(field,rootLayout);
            LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1);

            EditText editText = new EditText(getContext());
            editText.setHint(field.getString("label"));
            editText.setHintTextColor(Color.GRAY);
            editText.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#d3d3d3")));
            editText.setSingleLine(true);
            editText.setFocusable(false);
            editText.setLayoutParams(valueParams);
            // An earlier value under this name is restored as the shown text.
            if (homeActivity.datetimeLayoutHolder.size() > 0 && homeActivity.datetimeLayoutHolder.containsKey(field.getString("name")))
                editText.setText(homeActivity.datetimeLayoutHolder.get(field.getString("name")).getText());
            rootLayout.addView(labelLayout);
            rootLayout.addView(editText);
            addLayout.addView(rootLayout);
            System.out.println("get time format:"+getTimeFormat());

            // A time format containing A is treated as 12-hour and built by hand below; any other
            // format goes straight to SimpleDateFormat.
            if(!getTimeFormat().contains("A")){
               editText.setOnClickListener(new View.OnClickListener() {
                    Calendar newCalendar = Calendar.getInstance();
                    SimpleDateFormat dateFormat = new SimpleDateFormat(getDateFormat());
                    SimpleDateFormat time = new SimpleDateFormat(getTimeFormat());

                    @Override
                    public void onClick(View v) {
                        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                                // Picking a date replaces the whole text with the date, then the
                                // time picker opens at the current time and appends the time after
                                // a space. A second pick starts over instead of adding to the old
                                // text.
                                newCalendar.set(Calendar.YEAR, year);
                                newCalendar.set(Calendar.MONTH, monthOfYear);
                                newCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                editText.setText(dateFormat.format(newCalendar.getTime()));

                                Calendar currentTime = Calendar.getInstance();
                                int hour = currentTime.get(Calendar.HOUR_OF_DAY);
                                int minute = currentTime.get(Calendar.MINUTE);

                                TimePickerDialog timePickerDialog;
                                timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                                        Time timed = new Time(hour, minute,0);

                                        System.out.println("time selected:" + timed);
                                        // The time is formatted with getTimeFormat as a
                                        // SimpleDateFormat pattern, so with HH:mm a pick of 14:05
                                        // yields the date text, a space and 14:05.
                                        String text = editText.getText() + " " + time.format(timed);
                                        editText.setText(text);

                                    }
                                }, hour, minute, is24Format());
                                timePickerDialog.show();

                            }
                        };
                        // The date picker opens at the last date chosen in this row, or today at
                        // first.
                        DatePickerDialog mDatePicker = new DatePickerDialog(getContext(), date, newCalendar.get(Calendar.YEAR), newCalendar
                                .get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
                        mDatePicker.show();
                    }
                });
            }
            else{
                editText.setOnClickListener(new View.OnClickListener() {
                    Calendar newCalendar = Calendar.getInstance();
                    SimpleDateFormat dateFormat = new SimpleDateFormat(getDateFormat());

                    @Override
                    public void onClick(View v) {
                        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                                newCalendar.set(Calendar.YEAR, year);
                                newCalendar.set(Calendar.MONTH, monthOfYear);
                                newCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                editText.setText(dateFormat.format(newCalendar.getTime()));


                                Calendar currentTime = Calendar.getInstance();
                                int hour = currentTime.get(Calendar.HOUR_OF_DAY);
                                int minute = currentTime.get(Calendar.MINUTE);
                                TimePickerDialog timePickerDialog;
                                timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                                        Time timed = new Time(hour, minute,0);

                                        System.out.println("time selected:" + timed);
                                        String time = getTimeFormat();
                                        String temp ="";
                                        // Time.toString gives "HH:mm:ss", so timeSplitted[0] is
                                        // the 24-hour hour and timeSplitted[1] the minutes.
                                        // Example: 14:05 becomes "2:05 PM" for "h:mm A" and
                                        // "2.05PM" for "h.mmA". 12:30 becomes "12:30 PM", 0:30
                                        // "12:30 AM".
                                        String[] timeSplitted = timed.toString().split(":");
                                        Integer hourIn24Hrformat = Integer.parseInt(timeSplitted[0]);

                                        // Formats other than these four leave temp empty, so only
                                        // the date and a trailing space remain.
                                        if(time.equals("h:mmA")){
                                            if(hourIn24Hrformat >12){
                                                temp = (hourIn24Hrformat-12) +":"+timeSplitted[1]+"PM";
                                            }
                                            else if (hourIn24Hrformat == 12){
                                                temp = hourIn24Hrformat +":"+timeSplitted[1]+"PM";

                                            }
                                            else
                                                temp = (hourIn24Hrformat == 0 ? 12 : hourIn24Hrformat) +":"+timeSplitted[1]+"AM";
                                        }
                                        else if(time.equals("h:mm A")){
                                            if(hourIn24Hrformat >12){
                                                temp = (hourIn24Hrformat-12) +":"+timeSplitted[1]+" PM";
                                            }
                                            else if (hourIn24Hrformat == 12){
                                                temp = hourIn24Hrformat +":"+timeSplitted[1]+" PM";

                                            }
                                            else
                                                temp = (hourIn24Hrformat == 0 ? 12 : hourIn24Hrformat) +":"+timeSplitted[1]+" AM";
                                        }
                                        else if(time.equals("h.mmA")){
                                            if(hourIn24Hrformat >12){
                                                temp = (hourIn24Hrformat-12) +"."+timeSplitted[1]+"PM";
                                            }
                                            else if (hourIn24Hrformat == 12){
                                                temp = hourIn24Hrformat +"."+timeSplitted[1]+"PM";

                                            }
                                            else
                                                temp = (hourIn24Hrformat == 0 ? 12 : hourIn24Hrformat) +"."+timeSplitted[1]+"AM";
                                        }

                                        else if(time.equals("h.mm A")){
                                            if(hourIn24Hrformat >12){
                                                temp = (hourIn24Hrformat-12) +"."+timeSplitted[1]+" PM";
                                            }
                                            else if (hourIn24Hrformat == 12){
                                                temp = hourIn24Hrformat +"."+timeSplitted[1]+" PM";

                                            }
                                            else
                                                temp = (hourIn24Hrformat == 0 ? 12 : hourIn24Hrformat) +"."+timeSplitted[1]+" AM";
                                        }


                                        System.out.println("time selected:" + temp);
                                        String text = editText.getText() + " " + temp;
                                        editText.setText(text);

                                    }
                                }, hour, minute, is24Format());
                                timePickerDialog.show();
                            }
                        };
                        DatePickerDialog mDatePicker = new DatePickerDialog(getContext(), date, newCalendar.get(Calendar.YEAR), newCalendar
                                .get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
                        mDatePicker.show();
                    }
                });
            }


            // Stored under the field name; createDateTimeObject sends the combined text as shown.
            homeActivity.datetimeLayoutHolder.put(field.getString("name"), editText);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createReferenceLayout(JSONObject field, String referenceName) {
        try {
            LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rootLayoutParams.setMargins(0,0,10,0);
            LinearLayout rootLayout = new LinearLayout(getContext());
            rootLayout.setOrientation(LinearLayout.HORIZONTAL);
            rootLayout.setLayoutParams(rootLayoutParams);
            LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,2);
            LinearLayout labelLayout = new LinearLayout(getContext());
            labelLayout.setOrientation(LinearLayout.HORIZONTAL);
            labelLayout.setLayoutParams(labelLayoutParams);
            generateLabelLayout(labelLayout, field);
            LinearLayout.LayoutParams valueLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,1);
            LinearLayout valueLayout = new LinearLayout(getContext());
            valueLayout.setOrientation(LinearLayout.HORIZONTAL);
            valueLayout.setPadding(20, 0, 20, 15);
            valueLayout.setLayoutParams(valueLayoutParams);
            generateValueLayout(valueLayout, "Reference", field, referenceName);
            rootLayout.addView(labelLayout);
            rootLayout.addView(valueLayout);
            addLayout.addView(rootLayout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createReferenceValueLayout(LinearLayout valueLayout, JSONObject field, String referenceName) {
        try {
            // innerObj is this reference's holder entry: the selected record id under the field
            // name and the display text under name. createReferenceObject sends the id and checks
            // mandatory references by the name.
            JSONObject innerObj = new JSONObject();
            Drawable img = getResources().getDrawable( R.drawable.right);
            img.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN));
            LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            EditText editText = new EditText(getContext());
            editText.setText(field.getString("default"));
            editText.setTextSize(16);
            editText.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#d3d3d3")));
            editText.setSingleLine(true);
            editText.setFocusable(false);
            editText.setLongClickable(false);
            editText.setLayoutParams(valueParams);
            CharSequence[] spinnerOption = {};
            // For each target module, a Currency target shows the host's currency name greyed,
            // without the arrow icon, and stores the host's currency id. Each pass writes the id
            // key, so the last target's branch decides it.
            if (referenceName.equals("relate")) {
                JSONArray refersList = field.getJSONArray("refersTo");
                spinnerOption = new CharSequence[refersList.length()];
                if(refersList.length()>0) {
                    for (int k = 0; k < refersList.length(); k++) {
                        spinnerOption[k] = (CharSequence) refersList.get(k);

                        if(refersList.get(k).equals("Currency")){
                            editText.setTextColor(Color.GRAY);
                            editText.setText(homeActivity.currencyName);
                            editText.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
                            Log.d("currency",homeActivity.currencyId);
                            innerObj.put(field.getString("name"),homeActivity.currencyId);
                            innerObj.put("name",editText.getText());
                        }
                        else {
                            innerObj.put(field.getString("name"), "");
                            innerObj.put("name",editText.getText());
                        }
                    }
                }
            }

            CharSequence[] finalSpinnerOption = spinnerOption;
            // One target opens that module's records, flagged referenceUser for Users, while a
            // Currency target opens nothing. Several targets first show a chooser, and none shows
            // an Empty Reference message.
            editText.setOnClickListener(view -> {
                try {
                    //Currency references are not picked from the record list
                    boolean currencyFlag = false;
                    if (referenceName.equals("owner")) {
                        // An owner field opens its first target, marked "ownerUser". Callers here
                        // pass "relate", which goes by its number of targets below.
                        joforceModule = new JoforceModule(String.valueOf(finalSpinnerOption[0]), String.valueOf(finalSpinnerOption[0]));
                        joforceModule.setIsReference("ownerUser");
                    }
                    else if(finalSpinnerOption.length ==1){
                        joforceModule = new JoforceModule(String.valueOf(finalSpinnerOption[0]), String.valueOf(finalSpinnerOption[0]));
                        if(String.valueOf(finalSpinnerOption[0]).equals("Users"))
                            joforceModule.setIsReference("referenceUser");
                        if ( String.valueOf(finalSpinnerOption[0]).equals("Currency")) {
                            currencyFlag = true;
                        }
                    }

                    if (finalSpinnerOption.length > 1) {
                        AlertDialog.Builder alertdialog = new AlertDialog.Builder(getActivity());
                        alertdialog.setTitle(field.getString("label"));
                        try {
                            // The picked module's records open under the field name, which is the
                            // same key this reference uses in referenceLayoutHolder.
                            alertdialog.setSingleChoiceItems(finalSpinnerOption, -1, new ReferenceModulePickListener(this, finalSpinnerOption, field));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        AlertDialog alertDialog = alertdialog.create();
                        alertDialog.show();
                    } else if (finalSpinnerOption.length == 1 || referenceName.equals("owner")) {
                        if (!currencyFlag)
                            mListener.showReferenceRecords(joforceModule, field.getString("name"));

                    } else {
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setTitle("Empty Reference");
                        alert.setMessage("No references found for this field.");
                        alert.setPositiveButton(getString(R.string.ok_alert_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        AlertDialog alertDialog = alert.create();
                        alertDialog.show();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            });
            // An earlier entry under this name supplies the shown name and the id; the id is also
            // copied under account_name.
            if (homeActivity.referenceLayoutHolder.containsKey(field.getString("name"))) {
                JSONObject value = homeActivity.referenceLayoutHolder.get(field.getString("name"));
                editText.setText(value.getString("name"));
                innerObj.put("name",value.getString("name"));
                innerObj.put("account_name", value.getString(field.getString("name")));
                innerObj.put(field.getString("name"), value.getString(field.getString("name")));

            }
            else {
                innerObj.put(field.getString("name"), "");
                innerObj.put("name",editText.getText());

            }
            valueLayout.addView(editText);
            homeActivity.referenceLayoutHolder.put(field.getString("name"), innerObj);
            // An empty field shows the arrow icon. A filled one gets a clear button; since the key
            // lives in a JSON entry, a detached EditText carries the field name for the button to
            // find it.
            if(editText.getText().toString().equals(""))
                editText.setCompoundDrawablesWithIntrinsicBounds(null,null, getResources().getDrawable( R.drawable.right, null ),null);
            else {
                EditText name = new EditText(getContext());
                name.setText(field.getString("name"));
                createClearButton(valueLayout,editText,name,"Reference");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a gray close icon after the field, hidden while the field is empty and shown as soon as
     * text appears. For every type but Reference it empties secondEditText, the field's holder
     * widget; for Reference it empties the shown text, restores the arrow icon and blanks the id
     * and name of the holder entry whose key secondEditText holds.
     */
    private void createClearButton(LinearLayout layout, EditText editText, EditText secondEditText, String type){
        try{
            ImageView clearImageButton = new ImageView(getContext());
            clearImageButton.setImageResource(R.drawable.ic_close);
            // Next to an EditText of weight 1, both MATCH_PARENT, the icon gets 1/7 of the value
            // row; with a copy icon also present each icon gets 1/13 and the text 11/13.
            LinearLayout.LayoutParams clearImageButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,6);
            clearImageButton.setLayoutParams(clearImageButtonParams);
            clearImageButton.setPadding(0, 30,0, 30);
            clearImageButton.setColorFilter(Color.GRAY);
            layout.addView(clearImageButton);

            if(editText.getText().toString().equals(""))
                clearImageButton.setVisibility(View.GONE);

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if(s.length()>0)
                        clearImageButton.setVisibility(View.VISIBLE);
                    else
                        clearImageButton.setVisibility(View.GONE);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            clearImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if(!type.equals("Reference"))
                            secondEditText.setText("");
                        else{
                            editText.setText("");
                            editText.setCompoundDrawablesWithIntrinsicBounds(null,null,getResources().getDrawable( R.drawable.right, null),null);
                            // The holder entry keeps its key with an empty id, so
                            // createReferenceObject leaves the field out of result.
                            String key = secondEditText.getText().toString();
                            JSONObject reference = homeActivity.referenceLayoutHolder.get(key);
                            reference.put(key,"");
                            reference.put("name",editText.getText());
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Copy icon for an address field, hidden while the field is empty. A tap copies the text into
     * the stringLayoutHolder widget under key, but only when that field has a row, which needs the
     * schema to list it.
     */
    private void createCopyOptions(LinearLayout layout, EditText editText,String key){
        try{
            ImageView copyImageButton = new ImageView(getContext());
            copyImageButton.setImageResource(R.drawable.copy);
            LinearLayout.LayoutParams copyImageButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,6);
            copyImageButton.setLayoutParams(copyImageButtonParams);
            copyImageButton.setPadding(0, 30,10, 30);
            copyImageButton.setColorFilter(Color.GRAY);
            layout.addView(copyImageButton);
            if(editText.getText().toString().equals(""))
                copyImageButton.setVisibility(View.GONE);

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if(s.length()>0)
                        copyImageButton.setVisibility(View.VISIBLE);
                    else
                        copyImageButton.setVisibility(View.GONE);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            copyImageButton.setOnClickListener(view->{
                try {
                    if(homeActivity.stringLayoutHolder.containsKey(key)){
                        homeActivity.stringLayoutHolder.get(key).setText(editText.getText());
                    }


                }catch (Exception e){
                    e.printStackTrace();
                }
            });

        }catch (Exception e){
            e.printStackTrace();
        }
    }


    //Result Object

    private void createStringObject() {
        // Copies every string widget's text under its key, including quote item fields, tax
        // percentages and totals.
        try {
            for (Map.Entry<String, EditText> entry : homeActivity.stringLayoutHolder.entrySet()) {
                String label = entry.getKey();
                String value = entry.getValue().getText().toString();
                result.put(label, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createBooleanObject() {
        try {
            // Checkbox states go in as JSON booleans, which toGraphQLInput writes unquoted.
            for (Map.Entry<String, CheckBox> entry : homeActivity.booleanLayoutHolder.entrySet()) {
                String label = entry.getKey();
                result.put(label, entry.getValue().isChecked());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createDateObject() {
        try {
            for (Map.Entry<String, EditText> entry : homeActivity.dateLayoutHolder.entrySet()) {
                String label = entry.getKey();
                String value = entry.getValue().getText().toString();
                result.put(label, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createDateTimeObject() {
        try {
            for (Map.Entry<String, EditText> entry : homeActivity.datetimeLayoutHolder.entrySet()) {
                String label = entry.getKey();

                String value = entry.getValue().getText().toString();

                result.put(label, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createPicklistObject() {
        try {
            // Reads the hidden value fields, so values rather than labels are sent.
            for (Map.Entry<String, EditText> entry : homeActivity.picklistLayoutHolder.entrySet()) {
                String label = entry.getKey();
                String value = entry.getValue().getText().toString();
                result.put(label, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createRadiolistObject() {
        try {
            for (Map.Entry<String, EditText> entry : homeActivity.radiolistlayoutHolder.entrySet()) {
                String label = entry.getKey();
                String value = entry.getValue().getText().toString();
                result.put(label, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createReferenceObject() {
        try {
            for (Map.Entry<String, JSONObject> entry : homeActivity.referenceLayoutHolder.entrySet()) {
                try {
                    // A mandatory reference with an empty name adds its key to alert; that text is
                    // replaced whenever the mandatory check in createResultObject finds a missing
                    // field.
                    if (mandatoryFields.containsKey(entry.getKey())) {
                        if (entry.getValue().getString("name").equals("")) {
                            alert = alert + ", " + entry.getKey();
                        }
                    }
                    // An empty id is left out of result entirely, so a mandatory reference without
                    // a selection is missing there, and the mandatory check in createResultObject
                    // treats a missing key as empty.
                    if (!entry.getValue().getString(entry.getKey()).equals("")) {
                        result.put(entry.getKey(), entry.getValue().getString(entry.getKey()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.d("Reference", homeActivity.referenceLayoutHolder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createTimeObject() {
        try {
            // Only times that got a converted value, from a parsed default or a pick, are sent;
            // the CRM-zone text goes out unless the shown field was cleared.
            for (Map.Entry<String, String> entry : homeActivity.convertTimeLayoutHolder.entrySet()) {
                String label = entry.getKey();
                // A time cleared on the form is sent empty.
                String value = homeActivity.timeLayoutHolder.get(label).getText().length() > 0 ? entry.getValue() : "";
                result.put(label, value);
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }
    private void createMultiPicklistObject() {
        try {
            for (Map.Entry<String, String> entry : homeActivity.multipicklistLayoutHolder.entrySet()) {
                System.out.println("key:"+entry.getKey()+"value:"+entry.getValue());
                // Selection strings go out as stored, for example ^A^,^C^.
                result.put(entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createResultObject() {
        try {
            // Where two holders share a key, a later call overwrites what an earlier one put. Each
            // tap starts from an empty result and message, so nothing of an earlier failed
            // attempt is sent or shown again.
            result = new JSONObject();
            alert = "";
            // The reference builder runs before the mandatory check below, so its alert text is
            // overwritten there whenever a mandatory field is missing.
            createStringObject();
            createBooleanObject();
            createDateObject();
            createDateTimeObject();
            createTimeObject();
            createRadiolistObject();
            createPicklistObject();
            createReferenceObject();
            createMultiPicklistObject();
            // Mandatory fields are checked only when something was collected. A key missing from
            // result throws in get and counts as empty. Example: an empty Last Name and a missing
            // Account give 'Last Name', 'Account', in the map's iteration order.
            if (result.length() > 0) {
                StringBuilder mandField = new StringBuilder();
                for (Map.Entry<String, String> entry : mandatoryFields.entrySet()) {
                    try {
                        if (result.get(entry.getKey()).equals("")) {
                            if (mandField.length() > 0) {
                                mandField.append(", ");
                            }
                            mandField.append("'").append(entry.getValue()).append("'");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (mandField.length() > 0) {
                            mandField.append(", ");
                        }
                        mandField.append("'").append(entry.getValue()).append("'");
                    }
                }
                if (mandField.length() > 0) {
                    alert = mandField.toString();
                }
            }
            // Non-empty emails failing the pattern are listed as 'Label - Invalid'; this list
            // follows the mandatory one after a blank line, or stands alone.
            if (emailValidator.size() > 0) {

                StringBuilder alertStringBuilder = new StringBuilder();
                for (Map.Entry<String, EditText> entry : emailValidator.entrySet()) {
                    try {
                        String email = entry.getValue().getText().toString();
                        if (!email.equals("")) {
                            if (!isValidEmailAddress(email)) {
                                if (alertStringBuilder.length() > 0) {
                                    alertStringBuilder.append(", ");
                                }
                                alertStringBuilder.append(entry.getKey()).append(" - Invalid");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (alertStringBuilder.length() > 0) {
                    if (alert.equals("")) {
                        alert = alertStringBuilder.toString();
                    } else {
                        alert = alert + "\n\n" + alertStringBuilder.toString();
                    }
                }
            }
            // URLs get the same treatment through isValidUrl, and their list is appended after the
            // email one.
            if (urlValidator.size() > 0) {
                StringBuilder alertStringBuilder = new StringBuilder();
                for (Map.Entry<String, EditText> entry : urlValidator.entrySet()) {
                    try {
                        String url = entry.getValue().getText().toString();
                        if (!url.equals("")) {
                            if (!isValidUrl(url)) {
                                if (alertStringBuilder.length() > 0) {
                                    alertStringBuilder.append(", ");
                                }
                                alertStringBuilder.append(entry.getKey()).append(" - Invalid");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (alertStringBuilder.length() > 0) {
                    if (alert.equals("")) {
                        alert = alertStringBuilder.toString();
                    } else {
                        alert = alert + "\n\n" + alertStringBuilder.toString();
                    }
                }
            }
            // The record is saved only when no message was collected.
            if (alert.equals("")) {
                // saveRecord leaves the progress dialog up until its request answers.
                saveRecord();
            } else {
                // The message takes the place of the progress dialog.
                if(dialog!=null)
                    dialog.dismiss();
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle("Required");
                alertDialog.setMessage(alert);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok_alert_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // alert is also reset when the message is acknowledged.
                        alert = "";
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isValidEmailAddress(String email) {
        Log.d("Given email",email);
        boolean isValid = false;
        try {

            String expression = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";

            Pattern pattern;
            Matcher matcher;


            CharSequence inputStr = email;

            pattern = Pattern.compile(expression);

            matcher = pattern.matcher(inputStr);

            if (matcher.matches()) {
                isValid=true;

            } else {
                isValid=false;

            }

        } catch (Exception ex) {

        }

        return isValid;
    }

    private boolean isValidUrl(String url) {
        boolean isValid = true;

        try
        {
        URL obj = new URL(url);
        obj.toURI();

        }
        catch (Exception ex)
        {
        ex.printStackTrace();
            isValid = false;
        }
        return isValid;
    }


    private void saveRecord() {

        try {

            System.out.println("Record to be saved :" + result);
            // Example: result {"title":"Demo","active":true} for module Accounts becomes mutation
            // { process(data : {title : "Demo", active : true} , module : "Accounts" ) }, sent as
            // the query body parameter along with the module name and token.
            String object = toGraphQLInput(result);
            String mutation = "mutation { process(data : " + object + " , module : " + JSONObject.quote(moduleName) + " ) }";
            URL url = new URL(getUserURL() + getApiUrl());
            NetworkConnection.Builder conn = new NetworkConnection.Builder(url, new NetworkConnection.Listener() {
                @Override
                public void onSuccess(JSONObject response) {
                    System.out.println("json object on success" + response);
                    try {
                        // Success means data.process is present: a toast, recordSaved set on the
                        // host, and back navigation. Without it, or without data, a failure toast
                        // shows and the form stays for another try.
                        if (response.has("data")) {
                            JSONObject data = response.getJSONObject("data");
                            if (data.has("process")) {
                                if (data.getString("process") != null) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.added_successfuly), Toast.LENGTH_SHORT).show();
                                    homeActivity.recordSaved = true;
                                    getActivity().onBackPressed();
                                }

                            } else
                                Toast.makeText(getActivity(), getResources().getString(R.string.added_failed), Toast.LENGTH_SHORT).show();

                            if (dialog != null)
                                dialog.dismiss();
                        } else
                            Toast.makeText(getActivity(), getResources().getString(R.string.added_failed), Toast.LENGTH_SHORT).show();
                        if (dialog != null)
                            dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (dialog != null)
                            dialog.dismiss();
                    }
                    // Loader and error layout are hidden once any response was handled.
                    loader.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.GONE);
                }

                @Override
                public void onFailed(String errorDescription, ConnectionErrorCode errorCode) {
                    // A failed request keeps the input and shows the error layout; its try-again
                    // control reloads the schema, rebuilding the rows from the holders.
                    if (dialog != null)
                        dialog.dismiss();
                    System.out.println("error on save:" + errorDescription);
                    Toast.makeText(getActivity(), getResources().getString(R.string.added_failed), Toast.LENGTH_SHORT).show();
                    loader.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                }
            }, getContext()).setMethod("POST")
                    .addBodyParam("query", mutation)
                    .addBodyParam("module", moduleName)
                    .addBodyParam("token", mListener.getUserToken());

            Log.d("add url",url.toString());
            Log.d("query", mutation);

            conn.build().Connect();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes the object as a GraphQL input literal: keys bare, booleans and numbers as they are,
     * everything else as a JSON-quoted string, in the object's key order. Keys must therefore
     * already be valid GraphQL names. Example: {"a":"x\"y","n":2} gives {a : "x\"y", n : 2}; an
     * empty object gives {}.
     */
    private String toGraphQLInput(JSONObject data) throws JSONException {
        StringBuilder builder = new StringBuilder("{");
        Iterator<String> keys = data.keys();
        boolean first = true;
        while (keys.hasNext()) {
            String key = keys.next();
            if (!first) {
                builder.append(", ");
            }
            first = false;
            Object value = data.get(key);
            builder.append(key).append(" : ");
            if (value instanceof Boolean || value instanceof Number) {
                builder.append(value);
            } else {
                builder.append(JSONObject.quote(String.valueOf(value)));
            }
        }
        return builder.append("}").toString();
    }


    /**
     * Called after a Quotes form is built, when the item dialog closes and when a region is
     * chosen. A failed request changes nothing, leaving the tax fields and grand total as they
     * were.
     */
    private void getTaxDetails(){
        try{
            // The endpoint path is fixed here instead of coming from getApiUrl.
            URL url = new URL(getUserURL()+"/api/graphql/index.php?api=graphql");
            new NetworkConnection.Builder(url, new NetworkConnection.Listener() {
                @Override
                public void onSuccess(JSONObject response) {
                    try{
                        // Each record names a string field by taxname, which gets the record's
                        // percentage and is greyed and disabled. A record without a percentage,
                        // or with no matching field, throws and is skipped.
                        tax_records = response.getJSONObject("data").getJSONObject("get_records").getJSONArray("records");
                        for(int idx=0;idx<tax_records.length();idx++){
                            JSONObject obj = tax_records.getJSONObject(idx);
                            try{
                                String taxName = obj.getString("taxname");
                                homeActivity.stringLayoutHolder.get(taxName).setText(obj.getString("percentage"));
                                homeActivity.stringLayoutHolder.get(taxName).setTextColor(Color.LTGRAY);
                                homeActivity.stringLayoutHolder.get(taxName).setEnabled(false);
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                        }
                        // Totals are recomputed only after the tax fields are filled, since
                        // calculateTotal reads their text.
                        calculateTotal();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String errorDescription, ConnectionErrorCode errorCode) {

                }
            }, getContext()).setMethod("POST")
                    .addBodyParam("query", "{ get_records(module: \"Tax\") { records { id taxname taxlabel percentage method type compoundon regions } } }")
                    .addBodyParam("module", "Tax")
                    .addBodyParam("action", "tax")
                    .addBodyParam("token", mListener.getUserToken())
                    .build().Connect();
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    //Text watcher for list_price edit text

    private class MyTextWatcher implements TextWatcher{

        /**
         * Keeps a quote item's selling price at quantity times the product's listprice as the
         * quantity is edited. Example: quantity 4 with listprice 12.5 shows 50.0. An empty or
         * non-numeric quantity, or an item without a listprice, throws and leaves the price as it
         * was.
         */
        private final int productNumber;
        private final EditText itemPriceEditText;

        public MyTextWatcher(int productNumber,EditText itemPriceEditText){

            this.productNumber = productNumber;
            this.itemPriceEditText = itemPriceEditText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try{
                // Only the item's price changes here; the pre-tax total is recomputed when the
                // item dialog's close button is used.
                float price = Float.parseFloat(homeActivity.referenceLayoutHolder.get("productid"+productNumber).getString("listprice"))* Float.parseFloat(s.toString());
                itemPriceEditText.setText(String.valueOf(price));
            }catch (Exception e){

            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
