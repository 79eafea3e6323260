package com;

import android.content.DialogInterface;

/**
 * Button handler that does nothing, so the click only closes the dialog.
 */
class EditFragment$12 implements DialogInterface.OnClickListener {

    final EditFragment fragment;

    EditFragment$12(EditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
