/*
 * Dialog click handler with an empty body; pressing the button just closes the dialog, and the
 * EditFragment passed in is stored.
 */
package com;

import android.content.DialogInterface;

class EditFragmentNoOpOkListener implements DialogInterface.OnClickListener {

    final EditFragment fragment;

    EditFragmentNoOpOkListener(EditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
