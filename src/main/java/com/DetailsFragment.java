/*
 * Shows a record's fields as rows, each with a label, a value and action icons. onCreateView reads
 * two maps from the arguments: "Other" maps a field label to its value, and "Type" maps a label to
 * a kind such as phone, email or url. onActivityCreated then adds one row per "Other" entry to the
 * details layout. Which icons a row gets depends on the value and its kind. Any filled value gets
 * copy; phone adds dial and SMS, email adds mail, url adds browse. Each icon sends the value to
 * the matching intent.
 */
package com;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

public class DetailsFragment extends Fragment {

    /**
     * Each instance's own, pointed by onCreateView at the layout it just inflated.
     */
    public LinearLayout details_layout;

    /**
     * Field label to display value; starts empty, so no rows are built when the argument is
     * missing.
     */
    private Map<String, String> otherDetails = new HashMap<>();

    /**
     * Field label to kind string; a label with no entry here gets only the copy icon.
     */
    private Map<String, String> typeObj = new HashMap<>();

    public DetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_details, container, false);
        try {
            //Linear Layout for details
            details_layout = view.findViewById(R.id.detailsLayout);

            // getArguments is null when no arguments were set; the NullPointerException is caught
            // below and both maps stay empty.
            Bundle b = getArguments();
            if (b.getSerializable("Other") != null) {
                otherDetails = (HashMap) b.getSerializable("Other");
            }
            if (b.getSerializable("Type") != null) {
                typeObj = (HashMap) b.getSerializable("Type");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Rows are built here, after onCreateView has set details_layout and loaded the maps, so
        // both are ready.
        super.onActivityCreated(savedInstanceState);

        //Configure Details Layout
        configureDetailsLayout();
    }

    //Configure Details Layout
    private void configureDetailsLayout() {
        // One try covers the whole loop, so an exception on one entry, such as a null key, also
        // stops the rows after it.
        try {
            if (otherDetails.size() > 0) {
                // Rows appear in the map's iteration order, which for a plain HashMap is not the
                // order entries were added.
                for (Map.Entry<String, String> entry : otherDetails.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();

                    LinearLayout.LayoutParams linearparams = new LinearLayout.LayoutParams
                            (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Margins are raw pixels, not dp: 50 left and 30 top on every screen density.
                    linearparams.setMargins(50, 30, 0, 0);
                    LinearLayout layoutHorizontal = new LinearLayout(getContext());
                    layoutHorizontal.setOrientation(LinearLayout.HORIZONTAL);
                    layoutHorizontal.setLayoutParams(linearparams);


                    LinearLayout child = new LinearLayout(getContext());
                    child.setOrientation(LinearLayout.VERTICAL);
                    child.setLayoutParams(new LinearLayout.LayoutParams
                            (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                    generateLabelValue(child, key, value);

                    LinearLayout.LayoutParams layoutParamsImages = new LinearLayout.LayoutParams
                            (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2.0f);
                    layoutParamsImages.setMargins(0, 30, 20, 0);

                    LinearLayout imageParentLayout = new LinearLayout(getContext());
                    imageParentLayout.setOrientation(LinearLayout.HORIZONTAL);
                    imageParentLayout.setLayoutParams(layoutParamsImages);
                    // Icons line up at the end (right) edge of their column.
                    imageParentLayout.setGravity(Gravity.END);

                    /**
                     * For image click functionalities; we need to have some key information
                     * like key, type, value.
                     */
                    generateIcons(imageParentLayout, key, value);

                    layoutHorizontal.addView(child);
                    layoutHorizontal.addView(imageParentLayout);

                    // Rows are only ever appended. Nothing here clears details_layout, and each
                    // onCreateView inflates a new one.
                    details_layout.addView(layoutHorizontal);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    //set label and value
    private void generateLabelValue(LinearLayout child, String key, String value) {
        // Prints each key to standard output, which Android routes to the system log.
        System.out.println("key:" + key);
        // A key that is empty or the text "null" gets no label or value views, but the caller
        // still adds its row and icons.
        if (!key.equals("") && !key.equals("null")) {
            //label
            TextView labelTxtView = new TextView(getContext());
            LinearLayout.LayoutParams labelLayoutparams = new LinearLayout.LayoutParams
                    (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            labelLayoutparams.setMargins(0, 10, 0, 10);
            labelTxtView.setText(key);
            labelTxtView.setTextColor(Color.parseColor("#757575"));
            labelTxtView.setTextSize(16);
            labelTxtView.setLayoutParams(labelLayoutparams);
            //value
            TextView valueTxtView = new TextView(getContext());
            LinearLayout.LayoutParams valueLayoutparams = new LinearLayout.LayoutParams
                    (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            valueLayoutparams.setMargins(25, 2, 0, 0);
            valueTxtView.setTextColor(Color.BLACK);
            // HTML markup is stripped from values, e.g. "<b>Main St</b>" shows as "Main St". An
            // empty or "null" value shows "no value" in red instead.
            if (!value.equals("") && !value.equals("null")) {
                valueTxtView.setText(Html.fromHtml(value).toString());
            } else {
                valueTxtView.setText("no value");
                valueTxtView.setTextColor(Color.parseColor("#FF0000"));
            }
            valueTxtView.setTextSize(18);
            valueTxtView.setLayoutParams(valueLayoutparams);

            child.addView(labelTxtView);
            child.addView(valueTxtView);
        }

    }

    //Convert dp to px
    private int dpToPx() {
        // Always converts 10 dp, used as each icon's side padding: density 2.0 gives round(10 ×
        // 2.0) = 20 px, and density 1.5 gives 15 px.
        float density = getResources().getDisplayMetrics().density;
        return Math.round(10f * density);
    }

    /**
     * Display Icons
     */
    private void generateIcons(LinearLayout imageLayout, String key, String value) {

        DisplayMetrics d = getResources().getDisplayMetrics();
        // 45 dp in pixels, e.g. 90 px at density 2.0. Each icon is a square this size, and the 10
        // dp padding on each side is taken from that width.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, d);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, width);

        //copy image
        ImageView copyImage = new ImageView(getContext());
        copyImage.setImageResource(R.drawable.copy);
        copyImage.setLayoutParams(layoutParams);
        copyImage.setPadding(dpToPx(), 0, dpToPx(), 0);
        // Each lambda holds this row's value, so every icon acts on its own field. All five views
        // are built for every row, but only the matching ones are added below.
        copyImage.setOnClickListener(v -> Copy(value));

        //phone image
        ImageView phoneImage = new ImageView(getContext());
        phoneImage.setImageResource(R.drawable.phone);
        phoneImage.setLayoutParams(layoutParams);
        phoneImage.setPadding(dpToPx(), 0, dpToPx(), 0);
        phoneImage.setOnClickListener(v -> Call(value));

        //Email image
        ImageView emailImage = new ImageView(getContext());
        emailImage.setImageResource(R.drawable.email);
        emailImage.setLayoutParams(layoutParams);
        emailImage.setPadding(dpToPx(), 0, dpToPx(), 0);
        emailImage.setOnClickListener(v -> Email(value));

        //SMS image
        ImageView smsImage = new ImageView(getContext());
        smsImage.setImageResource(R.drawable.sms);
        smsImage.setLayoutParams(layoutParams);
        smsImage.setPadding(dpToPx(), 0, dpToPx(), 0);
        smsImage.setOnClickListener(v -> Sms(value));

        //Url image
        ImageView urlImage = new ImageView(getContext());
        urlImage.setImageResource(R.drawable.url);
        urlImage.setLayoutParams(layoutParams);
        urlImage.setPadding(dpToPx(), 0, dpToPx(), 0);
        urlImage.setOnClickListener(v -> OpenUrl(value));

        //add image view to parent layout

        if (!value.equals("") && !value.equals("null")) {
            // Copy appears for any value that is neither empty nor "null", whatever its type.
            imageLayout.addView(copyImage);
        }

        // The kind decides the extra icons; a kind not listed in the switch adds nothing more.
        if (typeObj.containsKey(key)) {
            String type = typeObj.get(key);

            switch (type) {

                // Phone values get two icons, dial then SMS, in that order.
                case ("phone"):
                    if (!value.equals("") && !value.equals("null")) {
                        imageLayout.addView(phoneImage);
                        imageLayout.addView(smsImage);
                    }
                    break;
                case ("email"):
                    if (!value.equals("") && !value.equals("null")) {
                        imageLayout.addView(emailImage);
                    }
                    break;
                case ("url"):
                    if (!value.equals("") && !value.equals("null")) {
                        imageLayout.addView(urlImage);
                    }
                    break;
            }
        }

    }

    //Copy value
    private void Copy(String copyText) {
        try {
            if (!copyText.equals("")) {
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copy", copyText);
                // getSystemService can return null; then nothing is copied and no toast appears.
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getActivity(), "Copied to clipboard", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //Call value
    private void Call(String value) {

        try {
            if (!value.equals("")) {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call, so no call permission is needed.
                Intent callIntent = new Intent(Intent.ACTION_DIAL);

                callIntent.setData(Uri.parse("tel:" + value));
                // If no app handles the intent, startActivity throws ActivityNotFoundException,
                // which the catch prints; the other launchers behave the same way.
                startActivity(callIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //SMS value
    private void Sms(String value) {
        try {
            if (!value.equals("")) {
                Intent smsIntent = new Intent(Intent.ACTION_VIEW);

                smsIntent.setData(Uri.parse("sms:" + value));
                startActivity(smsIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //Email value
    private void Email(String value) {
        try {
            if (!value.equals("")) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + value));
                startActivity(myIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //Open Url
    private void OpenUrl(String value) {
        try {

            if (!value.equals("")) {

                if (!value.startsWith("http://") && !value.startsWith("https://"))
                    value = "http://" + value;

                Intent openURL = new Intent(android.content.Intent.ACTION_VIEW);
                openURL.setData(Uri.parse(value));
                startActivity(openURL);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
