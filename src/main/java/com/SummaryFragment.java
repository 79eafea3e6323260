/*
 * Builds a read-only details screen from up to three string maps passed in the fragment's
 * arguments. The "Summary" and "Header" entries each become a row, and "Type" tags a label as
 * phone, email or url. onCreateView inflates the layout, finds the two containers and swaps any
 * maps it finds in for the empty defaults. onActivityCreated then builds the rows, so the maps
 * must already be loaded. Each row shows a grey label over its value and some action icons, and a
 * tap copies the value or sends it to the dialer, SMS, mail or browser through an intent.
 * Exceptions are printed and swallowed, so a failure leaves the screen partly filled instead of
 * stopping the app.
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

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

// General Use ---------------------------------------------------------------------------------------------
public class SummaryFragment  extends Fragment {

    // Views
    public LinearLayout summary_layout, header_layout;
    public View border;
    // Utilities
    private Map<String, String> summaryDetails = new HashMap<>(), headerDetails = new HashMap<>(), typeObj = new HashMap<>();


    // Lifecycle Callbacks ---------------------------------------------------------------------------------------------

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the framework attaches the view returned from this method
        // to the container itself.
        View view = inflater.inflate(R.layout.fragment_summary, container, false);
        try {
            // get view elements
            summary_layout = view.findViewById(R.id.summaryLayout);
            header_layout = view.findViewById(R.id.headerLayout);
            border = view.findViewById(R.id.border);

            // If the fragment was created without arguments, the bundle is null and the next call
            // throws. The catch below absorbs it, and all three maps stay empty, so no rows are
            // drawn.
            Bundle bundSum = getArguments();
            // Each key is checked on its own, so a missing entry keeps that map's empty default.
            // The cast expects a HashMap of strings, and any other stored type throws
            // ClassCastException into the same catch.
            if (bundSum.getSerializable("Summary") != null) {
                summaryDetails = (HashMap<String, String>) bundSum.getSerializable("Summary");
            }
            if (bundSum.getSerializable("Header") != null) {
                headerDetails = (HashMap<String, String>) bundSum.getSerializable("Header");
            }
            if (bundSum.getSerializable("Type") != null) {
                typeObj = (HashMap<String, String>) bundSum.getSerializable("Type");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * This runs after onCreateView, so the containers and maps set there are ready when the rows
     * are built.
     */
    public void	onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Both builders catch their own exceptions, so a failure while building summary rows
            // does not stop the header rows.
            configureSummaryLayout();
            configureHeaderLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // User Functions ---------------------------------------------------------------------------------------------

    private void configureSummaryLayout () {
        try {
            // When the map is a HashMap, rows come out in hash order rather than the order the
            // entries were put in.
            if (summaryDetails.size() > 0) {
                for (Map.Entry<String, String> entry : summaryDetails.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();

                    LinearLayout.LayoutParams lloutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // These margins are raw pixels, 50 on the left and 30 on top, so the row
                    // spacing changes with screen density. The icon sizes below are given in dp
                    // instead.
                    lloutParams.setMargins(50, 30, 0, 0);

                    // Horizontal Layout
                    LinearLayout layoutHorizontal = new LinearLayout(getContext());
                    layoutHorizontal.setBackground(getResources().getDrawable(R.color.default_background, null));
                    layoutHorizontal.setOrientation(LinearLayout.HORIZONTAL);
                    layoutHorizontal.setLayoutParams(lloutParams);

                    // Vertical Label and Value
                    LinearLayout vlayout = new LinearLayout(getContext());
                    vlayout.setOrientation(LinearLayout.VERTICAL);
                    // The text column has weight 1 and the icon strip below has weight 2, and the
                    // two share the row's width.
                    vlayout.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                    generateLabelValue(vlayout, key, value);

                    // Horizontal Icons
                    LinearLayout.LayoutParams iconParams =  new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2.0f);
                    iconParams.setMargins(0, 30, 20, 0);

                    LinearLayout hlayout = new LinearLayout(getContext());
                    hlayout.setOrientation(LinearLayout.HORIZONTAL);
                    hlayout.setLayoutParams(iconParams);
                    hlayout.setGravity(Gravity.END);
                    // This can add no icons at all when the value is missing, and the strip then
                    // stays empty but keeps its layout weight.
                    generateIcons(hlayout, key, value);

                    // Add label,value and icons
                    layoutHorizontal.addView(vlayout);
                    layoutHorizontal.addView(hlayout);
                    summary_layout.addView(layoutHorizontal);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void configureHeaderLayout () {
        try {
            // Builds the header rows the same way as configureSummaryLayout, but adds them to
            // header_layout.
            if (headerDetails.size() > 0) {
                for (Map.Entry<String, String> entry : headerDetails.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();

                    LinearLayout.LayoutParams lloutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lloutParams.setMargins(50, 30, 0, 0);

                    // Horizontal Layout
                    LinearLayout layoutHorizontal = new LinearLayout(getContext());
                    layoutHorizontal.setBackground(getResources().getDrawable(R.color.default_background, null));
                    layoutHorizontal.setOrientation(LinearLayout.HORIZONTAL);
                    layoutHorizontal.setLayoutParams(lloutParams);

                    // Vertical Label and Value
                    LinearLayout vlayout = new LinearLayout(getContext());
                    vlayout.setOrientation(LinearLayout.VERTICAL);
                    vlayout.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                    generateLabelValue(vlayout, key, value);

                    // Horizontal Icons
                    LinearLayout.LayoutParams iconParams =  new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2.0f);
                    iconParams.setMargins(0, 30, 20, 0);

                    LinearLayout hlayout = new LinearLayout(getContext());
                    hlayout.setOrientation(LinearLayout.HORIZONTAL);
                    hlayout.setLayoutParams(iconParams);
                    hlayout.setGravity(Gravity.END);
                    generateIcons(hlayout, key, value);

                    // Add label,value and icons
                    layoutHorizontal.addView(vlayout);
                    layoutHorizontal.addView(hlayout);
                    header_layout.addView(layoutHorizontal);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds two TextViews to the column, a small grey label on top and a larger value below it.
     */
    private void generateLabelValue (LinearLayout vlayout, String Label, String Value) {
        TextView textView = new TextView(getContext());
        LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        params.setMargins(0, 10, 0, 10);
        textView.setText(Label);
        textView.setTextColor(Color.parseColor("#757575"));
        textView.setTextSize(16f);
        textView.setLayoutParams(params);

        TextView valueTextView = new TextView(getContext());
        LinearLayout.LayoutParams valueParams =  new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        valueParams.setMargins(25, 2, 0, 0);
        // An empty string and the literal text "null" both count as missing and show a red "no
        // value". Any other value is parsed as HTML, so tags in it format the text. A null value
        // throws here, and the caller's catch then stops building the remaining rows.
        if (!Value.equals("") && !Value.equals("null")) {
            valueTextView.setText(Html.fromHtml(Value));
        } else {
            valueTextView.setText("no value");
            valueTextView.setTextColor(Color.parseColor("#FF0000"));
        }
        valueTextView.setTextSize(18f);
        valueTextView.setLayoutParams(valueParams);

        // Add label and value to Vertical Layout
        vlayout.addView(textView);
        vlayout.addView(valueTextView);
    }

    /**
     * Converts a fixed 10dp to pixels using the screen density. At density 2.0 it returns
     * round(20.0) = 20, and at 1.5 it returns 15.
     */
    private int dpToPx() {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(10f * density);
    }

    private void generateIcons (LinearLayout hlayout, String Label, String Value) {
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        // The icon side is 45dp in pixels: 90 at density 2.0, with any fraction truncated by the
        // int cast.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, dm);

        // All five icons share this one LayoutParams object, so each is a square of the same size.
        LinearLayout.LayoutParams sizeImageView =  new LinearLayout.LayoutParams(width, width);


        ImageView copyImage = new ImageView(getContext());
        copyImage.setImageResource(R.drawable.copy);
        copyImage.setLayoutParams(sizeImageView);
        // Each icon gets about 10dp of padding on its left and right, which sets the spacing
        // between icons in the strip.
        copyImage.setPadding(dpToPx(), 0, dpToPx(), 0);
        // Each lambda captures this row's value, so each icon acts on its own row's value and not
        // on a field.
        copyImage.setOnClickListener(v -> Copy(Value));

        ImageView callImage = new ImageView(getContext());
        callImage.setImageResource(R.drawable.phone);
        callImage.setLayoutParams(sizeImageView);
        callImage.setPadding(dpToPx(), 0, dpToPx(), 0);
        callImage.setOnClickListener(v -> Call(Value));

        ImageView emailImage = new ImageView(getContext());
        emailImage.setImageResource(R.drawable.email);
        emailImage.setLayoutParams(sizeImageView);
        emailImage.setPadding(dpToPx(), 0, dpToPx(), 0);
        emailImage.setOnClickListener(v -> Email(Value));

        ImageView smsImage = new ImageView(getContext());
        smsImage.setImageResource(R.drawable.sms);
        smsImage.setLayoutParams(sizeImageView);
        smsImage.setPadding(dpToPx(), 0, dpToPx(), 0);
        smsImage.setOnClickListener(v -> Sms(Value));

        ImageView urlImage = new ImageView(getContext());
        urlImage.setImageResource(R.drawable.url);
        urlImage.setLayoutParams(sizeImageView);
        urlImage.setPadding(dpToPx(), 0, dpToPx(), 0);
        urlImage.setOnClickListener(v -> OpenUrl(Value));

        // Copy Image
        if (!Value.equals("") && !Value.equals("null")) {
            hlayout.addView(copyImage);
        }

        // Based on Icon Type, show type icon(s)
        if (typeObj.containsKey(Label)) {
            switch (typeObj.get(Label)) {
                case "phone":
                    if (!Value.equals("") && !Value.equals("null")) {
                        hlayout.addView(callImage);
                        hlayout.addView(smsImage);
                    }
                    break;
                case "email":
                    if (!Value.equals("") && !Value.equals("null")) {
                        hlayout.addView(emailImage);
                    }
                    break;
                case "url":
                    if (!Value.equals("") && !Value.equals("null")) {
                        hlayout.addView(urlImage);
                    }
                    break;
            }
        }
    }

    // Icon Functionality
    private void Copy(String value) {
        try {
            // The icons that call this only appear for non-empty values, so this check matters
            // only if it is called from somewhere else.
            if (!value.equals("")) {
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copy", value);
                // The toast appears only after the clip is actually set. When no clipboard service
                // is returned, nothing happens.
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getActivity(), "Copied to clipboard", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void Call(String value) {
        try {
            if (!value.equals("")) {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call, so no call permission is needed.
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + value));
                startActivity(callIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void Sms(String value) {
        try {
            if (!value.equals("")) {
                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                // The sms: scheme lets a messaging app open a new message addressed to the value.
                smsIntent.setData(Uri.parse("sms:" + value));
                startActivity(smsIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void Email(String value) {
        try {
            if (!value.equals("")) {
                // The mailto: URI lets a mail app open a new message with the value as recipient.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + value)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void OpenUrl(String url) {
        try {
            if (!url.equals("")) {
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://" + url;
                }
                // If no app handles the intent, startActivity throws ActivityNotFoundException,
                // and the catch prints it, so the tap does nothing visible.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
