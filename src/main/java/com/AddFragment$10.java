package com;

import android.content.DialogInterface;

import org.json.JSONObject;

/**
 * Handles a pick from the module list. The chosen label serves as both module name and title, and
 * "Users" is marked as a user reference.
 */
class AddFragment$10 implements DialogInterface.OnClickListener {

    final AddFragment fragment;
    final CharSequence[] finalValues;
    final JSONObject obj;

    AddFragment$10(AddFragment fragment, CharSequence[] finalValues, JSONObject obj) {
        this.fragment = fragment;
        this.finalValues = finalValues;
        this.obj = obj;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {

        JoforceModule joforceDataItem = new JoforceModule(String.valueOf(finalValues[item]), String.valueOf(finalValues[item]));
        if (String.valueOf(finalValues[item]).equals("Users")) {
            joforceDataItem.setIsReference("referenceUser");
        }

        try {
            // Picking "Currency" opens nothing, but the dialog is still dismissed.
            if (!String.valueOf(finalValues[item]).equals("Currency")) {
                fragment.mListener.showReferenceRecords(joforceDataItem, obj.getString("name"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        dialog.dismiss();
    }
}
