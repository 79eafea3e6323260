package com;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;

/** Tests of the add and edit forms, from a logged-in home; form is the layout holding the rows. */
public abstract class FormTest extends StubServerTest {

    private final int form;
    protected HomeActivity home;
    protected View decor;

    protected FormTest(int form) {
        this.form = form;
    }

    @Before
    public void startHome() {
        home = loggedInHome();
        decor = home.getWindow().getDecorView();
    }

    protected void waitForForm() {
        TestSupport.waitForForm(home, form);
    }

    protected View field(String label) {
        return TestSupport.field(home, form, label);
    }

    protected String text(String label) {
        return ((TextView) field(label)).getText().toString();
    }

    protected void save() {
        home.findViewById(R.id.save_icon).performClick();
        TestSupport.waitFor(() -> true);
    }

    protected void pick(String name) {
        TestSupport.pick(home, form, name);
    }

    protected void pickProduct(Dialog items, int index, String module, String name) {
        TestSupport.pickProduct(home, form, items, index, module, name);
    }
}
