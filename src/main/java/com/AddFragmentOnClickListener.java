package com;

import android.view.View;
import android.widget.EditText;

/**
 * Click listener for the clear button of one quote item: hands the item's fields and number to
 * AddFragment.clearQuoteItem when the view is clicked.
 */
public final class AddFragmentOnClickListener implements View.OnClickListener {
    public final AddFragment fragment;
    public final EditText itemReference;
    public final EditText itemQuantity;
    public final EditText itemComment;
    public final EditText itemSellingPrice;
    public final int itemNumber;

    public AddFragmentOnClickListener(AddFragment fragment, EditText itemReference, EditText itemQuantity, EditText itemComment, EditText itemSellingPrice, int itemNumber) {
        this.fragment = fragment;
        this.itemReference = itemReference;
        this.itemQuantity = itemQuantity;
        this.itemComment = itemComment;
        this.itemSellingPrice = itemSellingPrice;
        this.itemNumber = itemNumber;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.fragment.clearQuoteItem(this.itemReference, this.itemQuantity, this.itemComment, this.itemSellingPrice, this.itemNumber, view);
    }
}
