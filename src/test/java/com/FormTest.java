package com;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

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

    /** Taps the field and sets its date picker; a date-and-time field then opens its time picker. */
    protected void pickDate(String label, int year, int month, int day) {
        field(label).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, month, day);
        TestSupport.ok(date);
    }

    /** Sets the open time picker: the one a time field's tap or a picked date opens. */
    protected void answerTime(int hour, int minute) {
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        TestSupport.ok(time);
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
