/*
 * Handles a pick in a dialog that lists modules for a reference field. It builds a JoforceModule
 * from the picked name, asks the fragment's listener to show that module's records for the field,
 * and then closes the dialog.
 */
package com;

import android.content.DialogInterface;

import org.json.JSONObject;

class ReferenceModulePickListener implements DialogInterface.OnClickListener {

    final AddFragment fragment;
    final CharSequence[] modules;
    final JSONObject field;

    ReferenceModulePickListener(AddFragment fragment, CharSequence[] modules, JSONObject field) {
        this.fragment = fragment;
        this.modules = modules;
        this.field = field;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {

        JoforceModule joforceDataItem = new JoforceModule(String.valueOf(modules[item]), String.valueOf(modules[item]));
        // Only Users gets the referenceUser marker.
        if (String.valueOf(modules[item]).equals("Users")) {
            joforceDataItem.setIsReference("referenceUser");
        }

        try {
            // A Currency pick opens no record list; the dialog just closes.
            if (!String.valueOf(modules[item]).equals("Currency")) {
                fragment.mListener.showReferenceRecords(joforceDataItem, field.getString("name"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after the catch as well, so the dialog closes even when the field has no "name" and
        // getString throws.
        dialog.dismiss();
    }
}
