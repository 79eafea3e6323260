/*
 * Drives the edit form end to end against the stub server. Each test opens a record's form from
 * the home activity and reads or changes fields through the base class's label lookups. It then
 * taps save and checks both the screen and the record the server now holds. Several tests first
 * change the server's live schema or records, so the form is built from that changed data. The
 * quote tests cover the items dialog and how its line prices feed the totals, and the last test
 * covers the error screen's try-again path after a failed load and after a failed save.
 */
package com;

import static com.TestSupport.item;
import static com.TestSupport.itemText;
import static com.TestSupport.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The edit form: editing a record, a quote's items, and the rules saving rests on. */
public class EditFragmentTest extends FormTest {

    /**
     * The form's rows live in the layout with this id, and every field lookup and form wait in the
     * base class searches it.
     */
    public EditFragmentTest() {
        super(R.id.edit_layout);
    }

    /**
     * Reaches the form the way a user does: the Modules tab, then the module's row, then the edit
     * button on the first listed record.
     */
    @Test
    public void editFromTheListShowsTheRecordAndSavesTheChanges() throws Exception {
        ((BottomNavigationView) home.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.action_modules);
        // Each wait polls until the module list, and then the record list, has been fetched and
        // laid out.
        TestSupport.waitFor(() -> TestSupport.viewWithText(decor, "Contacts") != null);
        ((View) TestSupport.viewWithText(decor, "Contacts").getParent()).performClick();
        TestSupport.waitFor(() -> TestSupport.viewWithText(decor, "Ann Adams") != null);
        ((RecyclerView) home.findViewById(R.id.recordlister_recycler_view)).getChildAt(0).findViewById(R.id.editRecord).performClick();
        waitForForm();
        // The title shows the record's name and each field shows its loaded value in display form,
        // such as the multi-select as caret-wrapped options joined by commas.
        assertEquals("Ann Adams", ((TextView) home.findViewById(R.id.title)).getText().toString());
        assertEquals("Ann", text("First Name"));
        assertEquals("04/12/1985", text("Birthdate"));
        assertEquals(false, ((CheckBox) field("Do Not Call")).isChecked());
        assertEquals("Web Site", ((Spinner) field("Lead Source")).getSelectedItem());
        assertEquals(true, ((RadioButton) TestSupport.viewWithText(field("Preferred Contact"), "Email")).isChecked());
        assertEquals("^Products^,^Support^", text("Interests"));
        assertEquals("Acme Corp", text("Account Name"));

        ((EditText) field("First Name")).setText("Anna");
        // Date picker months count from zero, so month 4 here is saved as month 05 in the server's
        // month/day/year value.
        pickDate("Birthdate", 1986, 4, 20);
        ((CheckBox) field("Do Not Call")).setChecked(true);
        ((Spinner) field("Lead Source")).setSelection(2);
        // The earlier selection of index 2 in the lead source spinner reaches the server as
        // Partner, as the checks below show.
        save();

        // After a successful save the form closes and the list shows the record under its changed
        // name.
        TestSupport.waitFor(() -> TestSupport.viewWithText(decor, "Anna Adams") != null);
        assertEquals("Record saved", ShadowToast.getTextOfLatestToast());
        assertNull(home.findViewById(R.id.edit_layout));
        // The stored record is read back by field key, and the changed fields hold the new values
        // in the server's formats, not the display forms.
        JSONObject ann = server.record("Contacts", "101");
        assertEquals("Anna", ann.getString("first_name"));
        assertEquals("05/20/1986", ann.getString("birthdate"));
        assertEquals(true, ann.get("do_not_call"));
        assertEquals("Partner", ann.getString("lead_source"));
        // untouched
        assertEquals("Email", ann.getString("preferred_contact"));
        assertEquals("^Products^,^Support^", ann.getString("interests"));
        assertEquals("1", ann.getString("account_id"));
        assertEquals("ann.adams@acme.example", ann.getString("email1"));
    }

    /**
     * Totals are computed on the form from the items' line prices. Both states checked here fit a
     * grand total of 1.16 times the pre-tax total: 275 × 1.16 = 319 and 251 × 1.16 = 291.16.
     */
    @Test
    public void aQuotesItemsAreListedAndChangeTheTotalsAndTaxes() throws Exception {
        home.showEditForm("401", "Quotes", "Acme widgets");
        waitForForm();
        // The VAT field is filled only after the form appears, so the test polls for it before
        // reading any total.
        TestSupport.waitFor(() -> text("VAT (%)").equals("6")); // the North region's rate
        assertEquals("275.0", text("Pre Tax Total"));
        assertEquals("319.0", text("Grand Total"));
        // Each item row shows its reference, quantity, line selling price and comment. The first
        // line's 200.0 is the whole line and not a unit price, since its two units plus the 75 of
        // the second line give the 275 pre-tax total.
        Dialog items = TestSupport.openItems(home);
        assertEquals("Widget Pro", itemText(items, 0, R.id.item_reference));
        assertEquals("2", itemText(items, 0, R.id.item_quantity));
        assertEquals("200.0", itemText(items, 0, R.id.selling_price));
        assertEquals("Two units", itemText(items, 0, R.id.item_comment));
        assertEquals("Installation", itemText(items, 1, R.id.item_reference));
        items.findViewById(R.id.add_item).performClick();
        // Adding a third row and picking a product raises the pre-tax total by that product's
        // price: 275 + 25.5 = 300.5.
        pickProduct(items, 2, "Products", "Gadget Mini");
        assertEquals("300.5", text("Pre Tax Total"));

        items = TestSupport.openItems(home);
        assertEquals("Gadget Mini", itemText(items, 2, R.id.item_reference));
        ((EditText) item(items, 2).findViewById(R.id.item_quantity)).setText("2");
        // Changing a quantity recomputes the line price from the unit price, so 2 × 25.5 = 51.0.
        assertEquals("51.0", itemText(items, 2, R.id.selling_price));
        // Clearing a row empties its product, and its 75 drops out of the totals once the dialog
        // closes, leaving 200 + 51 = 251.
        item(items, 1).findViewById(R.id.clear_item).performClick();
        assertEquals("", itemText(items, 1, R.id.item_reference));
        // A fourth row is added and cleared before any product is picked; it must not disturb the
        // totals or the saved items.
        items.findViewById(R.id.add_item).performClick();
        item(items, 3).findViewById(R.id.clear_item).performClick(); // an item with no product yet
        items.findViewById(R.id.close_item_dialog).performClick();
        // The totals change only after the dialog closes, so the test polls for the new grand
        // total.
        TestSupport.waitFor(() -> text("Grand Total").equals("291.16"));
        assertEquals("251.0", text("Pre Tax Total"));
        save();
        TestSupport.waitFor(() -> "Record saved".equals(ShadowToast.getTextOfLatestToast()));
        // The saved quote holds each item under numbered keys. The untouched first line keeps its
        // price, and the third line carries the picked product's id, the new quantity and the
        // recomputed price.
        JSONObject quote = server.record("Quotes", "401");
        assertEquals("200.0", quote.getString("listprice1"));
        assertEquals("302", quote.getString("productid3"));
        assertEquals("2", quote.getString("quantity3"));
        assertEquals("51.0", quote.getString("listprice3"));
        assertEquals("291.16", quote.getString("hdnGrandTotal"));
    }

    @Test
    public void aLoadedMultiSelectDateTimeAndTimeAreSentAsChanged() throws Exception {
        home.showEditForm("101", "Contacts", "Ann Adams");
        waitForForm();
        // Tapping the multi-select opens a list dialog with the loaded options already ticked.
        field("Interests").performClick();
        AlertDialog interests = ShadowAlertDialog.getLatestAlertDialog();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // lays out the ticked options
        // Each click toggles one option, so the saved list differs from the loaded one by exactly
        // these two options.
        shadowOf(interests).clickOnItem(1);
        shadowOf(interests).clickOnItem(2);
        ok(interests);
        save();
        TestSupport.waitFor(() -> "Record saved".equals(ShadowToast.getTextOfLatestToast()));
        // The multi-select is sent back in the same caret-wrapped, comma-joined form in which it
        // was loaded.
        assertEquals("^Products^,^Services^", server.record("Contacts", "101").getString("interests"));

        // Resetting the toast record makes the next wait match only the next save's toast, not the
        // one already shown.
        ShadowToast.reset();
        home.showEditForm("211", "Meetings", "Quarterly review");
        waitForForm();
        // The meeting's start is loaded as today at 14:00 in month/day/year form, so the expected
        // text is built from the current date.
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("MM/dd/yyyy"));
        assertEquals(today + " 14:00", text("* Start Date & Time"));
        assertEquals("13:45", text("Reminder"));
        // Picking the date of a date-and-time field opens its time picker, which the next call
        // answers; month 11 is December because months count from zero.
        pickDate("End Date & Time", 2026, 11, 30);
        answerTime(16, 5);
        field("Reminder").performClick();
        answerTime(9, 30);
        save();
        TestSupport.waitFor(() -> "Record saved".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject meeting = server.record("Meetings", "211");
        // The start field was never touched and is still sent as loaded. The end combines the
        // picked date and time, and the time field sends only hours and minutes.
        assertEquals(today + " 14:00", meeting.getString("date_start"));
        assertEquals("12/30/2026 16:05", meeting.getString("date_end"));
        assertEquals("09:30", meeting.getString("reminder_time"));

        // the call's Reminder is a "datetime" field, the meeting's a "time" one
        ShadowToast.reset();
        home.showEditForm("201", "Calls", "Call Ann about renewal");
        waitForForm();
        field("Reminder").performClick();
        answerTime(8, 15);
        save();
        TestSupport.waitFor(() -> "Record saved".equals(ShadowToast.getTextOfLatestToast()));
        // Tapping the call's reminder opens a time picker directly, since the cast in answerTime
        // needs one, and the server gets just the time.
        assertEquals("08:15", server.record("Calls", "201").getString("reminder"));
    }

    @Test
    public void aQuoteWithTwelveItemsKeepsEachItemsPriceWhenTheFormIsBuiltAgain() throws Exception {
        // The server's stored quote is changed in place before the form loads. Ten more items with
        // product 302 are added, each priced 25 for one unit except the twelfth, which has two
        // units at 50.
        JSONObject quote = server.record("Quotes", "401").put("listprice1", "200").put("listprice2", "75");
        for (int n = 3; n <= 12; n++) {
            quote.put("productid" + n, "302").put("quantity" + n, n < 12 ? "1" : "2").put("listprice" + n, n < 12 ? "25" : "50");
        }
        home.showEditForm("401", "Quotes", "Acme widgets");
        waitForForm();
        field("Account Name").performClick();
        pick("Blue Harbor Ltd"); // the form is built again
        Dialog items = TestSupport.openItems(home);
        // Index 11 is the twelfth row, and after the rebuild its price must still be the one
        // stored under listprice12.
        assertEquals("50.0", itemText(items, 11, R.id.selling_price));
        items.findViewById(R.id.close_item_dialog).performClick();
        assertEquals("550.0", text("Pre Tax Total")); // 200 + 75 + 9 × 25 + 50
        save();
        TestSupport.waitFor(() -> "Record saved".equals(ShadowToast.getTextOfLatestToast()));
        // Saving writes the twelfth price back under its own two-digit key.
        assertEquals("50.0", server.record("Quotes", "401").getString("listprice12"));
    }

    @Test
    public void aClearedRequiredReferenceIsAskedForInsteadOfSaved() throws Exception {
        // The schema is edited live so that the account name field is required when the form is
        // built. A required field's label gains a leading asterisk, which the lookups below must
        // include.
        JSONArray fields = server.data().getJSONObject("modules").getJSONObject("Contacts").getJSONArray("fields");
        for (int i = 0; i < fields.length(); i++) {
            if (fields.getJSONObject(i).getString("name").equals("account_name")) {
                fields.getJSONObject(i).put("required", true);
            }
        }
        home.showEditForm("101", "Contacts", "Ann Adams");
        waitForForm();
        assertEquals("Acme Corp", text("* Account Name"));
        ((ViewGroup) field("* Account Name").getParent()).getChildAt(1).performClick(); // its clear button
        assertEquals("", text("* Account Name"));
        // Saving with the required reference empty shows a dialog titled Required instead of
        // sending the record, so the server still holds the original account id.
        save();
        assertEquals("Required", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("1", server.record("Contacts", "101").getString("account_id"));
    }

    @Test
    public void aReferenceAndAnOwnerFieldOpenTheirListsAndSaveThePick() throws Exception {
        // The account name becomes a reference field, and an owner field is added whose pick is
        // stored under its id_name key. The added Users module with two records gives the owner's
        // list something to show.
        schemaField("Contacts", "account_name").put("type", "reference");
        server.data().getJSONObject("modules").getJSONObject("Contacts").getJSONArray("fields")
                .put(new JSONObject("{name: assigned_user_name, label: 'Assigned To', type: owner, id_name: assigned_user_id}"));
        server.data().getJSONObject("modules").put("Users", new JSONObject("{label: Users, nameFields: [fullname], fields: []}"));
        server.data().getJSONObject("records").put("Users", new JSONArray("[{id: '1', fullname: Administrator}, {id: '2', fullname: 'Sarah Miller'}]"));
        home.showEditForm("101", "Contacts", "Ann Adams");
        waitForForm();
        field("Account Name").performClick();
        pick("Blue Harbor Ltd");
        field("Assigned To").performClick();
        // Each pick stores the chosen record's id and not its name, so both saved keys hold 2, the
        // id of the picked account and of the picked user.
        pick("Sarah Miller");
        save();
        TestSupport.waitFor(() -> "Record saved".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("2", server.record("Contacts", "101").getString("account_id"));
        assertEquals("2", server.record("Contacts", "101").getString("assigned_user_id"));
    }

    @Test
    public void aPicklistWhoseLabelsAreNotItsValuesKeepsItsValueWhenTheFormIsBuiltAgain() throws Exception {
        // Every option is a label and value pair whose label differs from its value, so the form
        // must show labels but save values. The added rating field has a default and no stored
        // value.
        schemaField("Contacts", "lead_source").put("options", new JSONArray("[{label: 'Cold Call', value: cold}, {label: 'Web Site', value: web}, {label: Partner, value: partner}]"));
        server.data().getJSONObject("modules").getJSONObject("Contacts").getJSONArray("fields")
                .put(new JSONObject("{name: rating, label: Rating, type: enum, options: [{label: Hot, value: hot}, {label: Cold, value: cold}], default: cold}"));
        schemaField("Contacts", "preferred_contact").put("options", new JSONArray("[{label: 'By mail', value: mail}, {label: 'By phone', value: phone}]"));
        server.record("Contacts", "101").put("lead_source", "web").put("preferred_contact", "phone");
        home.showEditForm("101", "Contacts", "Ann Adams");
        waitForForm();
        // A field with no stored value selects the option whose value is the default, shown by
        // that option's label.
        assertEquals("Cold", ((Spinner) field("Rating")).getSelectedItem()); // the default
        assertEquals("Web Site", ((Spinner) field("Lead Source")).getSelectedItem());
        // The stored value phone checks the radio button that carries its label.
        assertEquals(true, ((RadioButton) TestSupport.viewWithText(field("Preferred Contact"), "By phone")).isChecked());
        ((RadioButton) TestSupport.viewWithText(field("Preferred Contact"), "By mail")).setChecked(true);
        ((Spinner) field("Lead Source")).setSelection(2);
        field("Account Name").performClick();
        pick("Blue Harbor Ltd"); // the form is built again
        // The rebuild keeps unsaved choices, so the spinner still shows the label picked before
        // the account changed.
        assertEquals("Partner", ((Spinner) field("Lead Source")).getSelectedItem());
        save();
        TestSupport.waitFor(() -> "Record saved".equals(ShadowToast.getTextOfLatestToast()));
        // The server gets values, not labels, including the rating's default that the test never
        // touched.
        assertEquals("partner", server.record("Contacts", "101").getString("lead_source"));
        assertEquals("cold", server.record("Contacts", "101").getString("rating"));
        assertEquals("mail", server.record("Contacts", "101").getString("preferred_contact"));
    }

    @Test
    public void tryAgainLoadsTheFormAfterAFailedLoad() throws Exception {
        // Removing the fourth stored contact makes the form's load fail; the removed object is
        // kept so it can be put back.
        JSONObject dan = (JSONObject) server.data().getJSONObject("records").getJSONArray("Contacts").remove(3);
        home.showEditForm("104", "Contacts", "Dan Evans");
        TestSupport.waitFor(() -> home.findViewById(R.id.errorLayout) != null && home.findViewById(R.id.errorLayout).getVisibility() == View.VISIBLE);
        // A failed load shows the error layout and adds no rows to the form.
        assertEquals(0, ((ViewGroup) home.findViewById(R.id.edit_layout)).getChildCount());

        server.data().getJSONObject("records").getJSONArray("Contacts").put(dan);
        // Try again repeats the load, which now finds the record and hides the error layout.
        home.findViewById(R.id.tryAgain).performClick();
        waitForForm();
        assertEquals("Dan", text("First Name"));
        assertEquals(View.GONE, home.findViewById(R.id.errorLayout).getVisibility());

        // a failed save, then try again: each field once
        int rows = ((ViewGroup) home.findViewById(R.id.edit_layout)).getChildCount();
        // Removing the whole Contacts array makes the save fail. Try again then resends it, and
        // the unchanged row count shows the retry built no field twice.
        JSONArray contacts = (JSONArray) server.data().getJSONObject("records").remove("Contacts");
        save();
        TestSupport.waitFor(() -> home.findViewById(R.id.errorLayout).getVisibility() == View.VISIBLE);
        server.data().getJSONObject("records").put("Contacts", contacts);
        home.findViewById(R.id.tryAgain).performClick();
        TestSupport.waitFor(() -> home.findViewById(R.id.errorLayout).getVisibility() == View.GONE);
        assertEquals(rows, ((ViewGroup) home.findViewById(R.id.edit_layout)).getChildCount());
        // The back icon closes the form, which removes its layout from the activity.
        home.findViewById(R.id.back_icon).performClick();
        TestSupport.waitFor(() -> home.findViewById(R.id.edit_layout) == null);
    }

    /** The server's schema entry of a module's field, live. */
    private JSONObject schemaField(String module, String name) throws Exception {
        // Returns the schema's own object, so puts on it change what the stub server sends at the
        // next form load.
        JSONArray fields = server.data().getJSONObject("modules").getJSONObject(module).getJSONArray("fields");
        for (int i = 0; i < fields.length(); i++) {
            if (fields.getJSONObject(i).getString("name").equals(name)) {
                return fields.getJSONObject(i);
            }
        }
        // An unknown field name fails the test at once, with the name as the message.
        throw new AssertionError(name);
    }
}
