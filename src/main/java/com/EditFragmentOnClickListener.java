package com;

import android.view.View;
import android.widget.EditText;

/**
 * Click listener that holds an EditFragment, four EditText fields and an int, and hands them on
 * when the view is clicked.
 */
public final class EditFragmentOnClickListener implements View.OnClickListener {
    public final EditFragment f$0;
    public final EditText f$1;
    public final EditText f$2;
    public final EditText f$3;
    public final EditText f$4;
    public final int f$5;

    /**
     * The argument order here fixes which field becomes f$1 through f$5, and onClick passes them
     * on in that same order.
     */
    public EditFragmentOnClickListener(EditFragment editFragment, EditText editText, EditText editText2, EditText editText3, EditText editText4, int i) {
        this.f$0 = editFragment;
        this.f$1 = editText;
        this.f$2 = editText2;
        this.f$3 = editText3;
        this.f$4 = editText4;
        this.f$5 = i;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Passes the stored fields in constructor order, with the clicked view last, to
        // _lambda$null$6$EditFragment on f$0.
        this.f$0._lambda$null$6$EditFragment(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, view);
    }
}
