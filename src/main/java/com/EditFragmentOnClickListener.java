package com;

import android.view.View;
import android.widget.EditText;

/**
 * Click listener for the clear button of one quote item: hands the item's fields and number to
 * EditFragment.clearQuoteItem when the view is clicked.
 */
public final class EditFragmentOnClickListener implements View.OnClickListener {
    public final EditFragment fragment;
    public final EditText itemReference;
    public final EditText itemQuantity;
    public final EditText itemComment;
    public final EditText itemPrice;
    public final int itemNumber;

    /**
     * The argument order here fixes which field each value becomes, and onClick passes them on in
     * that same order.
     */
    public EditFragmentOnClickListener(EditFragment editFragment, EditText itemReference, EditText itemQuantity, EditText itemComment, EditText itemPrice, int itemNumber) {
        this.fragment = editFragment;
        this.itemReference = itemReference;
        this.itemQuantity = itemQuantity;
        this.itemComment = itemComment;
        this.itemPrice = itemPrice;
        this.itemNumber = itemNumber;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.fragment.clearQuoteItem(this.itemReference, this.itemQuantity, this.itemComment, this.itemPrice, this.itemNumber, view);
    }
}
