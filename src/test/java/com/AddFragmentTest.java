/*
 * Robolectric tests drive the add form inside HomeActivity against the stub server, whose data()
 * holds module schemas under "modules" and stored records under "records". Each test opens a form,
 * fills its rows through the FormTest helpers and saves. It then waits for the "Record added"
 * toast and reads the stored record back with server.find, to check the exact value sent for each
 * field. Some tests first edit the server data, adding schema fields or removing a module's schema
 * or records, to shape the form or to make a load or save fail.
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


import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The add form: adding a record, quote items, and the form's rules. */
public class AddFragmentTest extends FormTest {

    public AddFragmentTest() {
        // The ID handed to FormTest names the form container, the same one a later test checks
        // disappears when the user goes back.
        super(R.id.add_layout);
    }

    /** A time of day picked here, as the add form sends it: in UTC. */
    private static String utc(int hour, int minute) {
        // Wall-clock times are local, so the expected value is the same time shifted by the zone's
        // offset on that fixed date. In a zone two hours ahead of UTC, 14:30 becomes "12:30".
        return LocalDateTime.of(1970, 1, 1, hour, minute).atZone(ZoneId.systemDefault())
                .withZoneSameInstant(ZoneOffset.UTC).toLocalTime().toString();
    }

    @Test
    public void addFromTheListSavesTheRecordAndReturnsToTheReloadedList() throws Exception {
        ((BottomNavigationView) home.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.action_modules);
        // Opens the module list from the bottom bar, then taps the parent of the Contacts label.
        TestSupport.waitFor(() -> TestSupport.viewWithText(decor, "Contacts") != null);
        ((View) TestSupport.viewWithText(decor, "Contacts").getParent()).performClick();
        TestSupport.waitFor(() -> TestSupport.viewWithText(decor, "Ann Adams") != null);
        // The floating button on the Contacts list opens the add form for that module. Its title
        // has two spaces between Add and the module name.
        home.findViewById(R.id.fab).performClick();
        waitForForm();
        assertEquals("Add  Contacts", ((TextView) home.findViewById(R.id.title)).getText().toString());
        ((EditText) field("First Name")).setText("Zoe");
        ((EditText) field("* Last Name")).setText("Young");
        ((EditText) field("Email")).setText("zoe@young.example");
        ((CheckBox) field("Do Not Call")).setChecked(true);
        ((EditText) field("Mailing City")).setText("Springfield");
        ((ViewGroup) field("Mailing City").getParent()).getChildAt(1).performClick(); // copy to Other City
        // The copy button beside Mailing City fills Other City straight away, before any save.
        assertEquals("Springfield", ((EditText) field("Other City")).getText().toString());
        save();

        // After the save the app returns to the Contacts list, which must show the new name, so
        // the list was reloaded.
        TestSupport.waitFor(() -> TestSupport.viewWithText(decor, "Zoe Young") != null);
        assertEquals("Record added", ShadowToast.getTextOfLatestToast());
        JSONObject saved = server.find("Contacts", "Zoe Young");
        assertEquals("zoe@young.example", saved.getString("email1"));
        // The checkbox reaches the server as a JSON boolean, not a string.
        assertEquals(true, saved.get("do_not_call"));
        assertEquals("Springfield", saved.getString("othercity"));
    }

    @Test
    public void quoteItemsGiveThePreTaxTotalTaxesAndGrandTotal() throws Exception {
        // Opens the Quotes form directly instead of through the module list.
        home.showAddForm("Quotes", "Quotes");
        waitForForm();
        ((EditText) field("* Subject")).setText("Zoe's order");
        Dialog items = TestSupport.openItems(home);
        // After each pick, the items are read from a freshly opened dialog.
        pickProduct(items, 0, "Products", "Widget Pro");
        items = TestSupport.openItems(home);
        assertEquals("Widget Pro", itemText(items, 0, R.id.item_reference));
        assertEquals("100.0", itemText(items, 0, R.id.selling_price));
        ((EditText) item(items, 0).findViewById(R.id.item_quantity)).setText("3");
        // The selling price shown is the line total: 100.0 each times a quantity of 3 gives 300.0.
        assertEquals("300.0", itemText(items, 0, R.id.selling_price));
        items.findViewById(R.id.add_item).performClick();
        pickProduct(items, 1, "Services", "Installation");
        items = TestSupport.openItems(home);
        assertEquals("75.0", itemText(items, 1, R.id.selling_price));
        items.findViewById(R.id.close_item_dialog).performClick();
        // The totals are recomputed when the dialog closes. The pre-tax total is 300.0 + 75.0 =
        // 375.0, and adding 5% VAT and 10% sales tax gives 375.0 × 1.15 = 431.25.
        TestSupport.waitFor(() -> text("Grand Total").equals("431.25"));
        assertEquals("375.0", text("Pre Tax Total"));
        assertEquals("5", text("VAT (%)"));
        assertEquals("10", text("Sales Tax (%)"));

        items = TestSupport.openItems(home);
        // Clearing the second item drops it from the totals: 300.0 × 1.15 = 345.0.
        item(items, 1).findViewById(R.id.clear_item).performClick();
        assertEquals("", itemText(items, 1, R.id.item_reference));
        items.findViewById(R.id.close_item_dialog).performClick();
        TestSupport.waitFor(() -> text("Grand Total").equals("345.0"));
        assertEquals("300.0", text("Pre Tax Total"));
        save();
        TestSupport.waitFor(() -> "Record added".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject saved = server.find("Quotes", "Zoe's order");
        // Item fields carry their 1-based position as a suffix, and listprice1 holds the line
        // total, not the unit price.
        assertEquals("301", saved.getString("productid1"));
        assertEquals("3", saved.getString("quantity1"));
        assertEquals("300.0", saved.getString("listprice1"));
        assertEquals("345.0", saved.getString("hdnGrandTotal"));

        // the next quote starts with one blank item
        home.showAddForm("Quotes", "Quotes");
        waitForForm();
        items = TestSupport.openItems(home);
        // A new quote does not carry items over from the saved one; it opens with a single empty
        // item.
        assertEquals(1, ((ViewGroup) items.findViewById(R.id.productItemLister)).getChildCount());
        assertEquals("", itemText(items, 0, R.id.item_reference));
    }

    @Test
    public void saveListsMissingRequiredFieldsAndInvalidEmailAndUrlInsteadOfSending() throws Exception {
        // The records are counted before saving, so the test can prove the failed check sent
        // nothing.
        int accounts = server.data().getJSONObject("records").getJSONArray("Accounts").length();
        home.showAddForm("Accounts", "Accounts");
        waitForForm();
        ((EditText) field("Email")).setText("info@zeta");
        ((EditText) field("Website")).setText("zeta.example");
        save();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Required", shadowOf(alert).getTitle().toString());
        // Missing required labels come first, in quotes, followed by each bad format, with blank
        // lines between them. Here info@zeta and a website without a scheme fail, while the later
        // values pass.
        assertEquals("'Account Name'\n\nEmail - Invalid\n\nWebsite - Invalid", shadowOf(alert).getMessage().toString());
        assertEquals(accounts, server.data().getJSONObject("records").getJSONArray("Accounts").length());

        // Dismissing the alert leaves the form open for the corrections.
        ok(alert);
        ((EditText) field("* Account Name")).setText("Zeta Ltd");
        ((EditText) field("Email")).setText("info@zeta.example");
        ((EditText) field("Website")).setText("https://zeta.example");
        save();
        TestSupport.waitFor(() -> "Record added".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("https://zeta.example", server.find("Accounts", "Zeta Ltd").getString("website"));
    }

    @Test
    public void eachFieldTypeIsSentInItsOwnForm() throws Exception {
        home.showAddForm("Contacts", "Contacts");
        waitForForm();
        ((EditText) field("* Last Name")).setText("Young");
        // The month passed is zero-based, so 11 picks December and the date is sent as 12/30/2024.
        pickDate("Birthdate", 2024, 11, 30);
        ((Spinner) field("Lead Source")).setSelection(2);
        ((RadioButton) TestSupport.viewWithText(field("Preferred Contact"), "Phone")).setChecked(true);
        // Interests is a multi-select: ticking items 0 and 2 sends their labels wrapped in carets
        // and joined by a comma.
        field("Interests").performClick();
        AlertDialog interests = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(interests).clickOnItem(0);
        shadowOf(interests).clickOnItem(2);
        ok(interests);
        field("Account Name").performClick();
        pick("Blue Harbor Ltd");
        save();
        TestSupport.waitFor(() -> "Record added".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject contact = server.find("Contacts", "Young");
        assertEquals("12/30/2024", contact.getString("birthdate"));
        // Do Not Call was never touched, yet it is sent as false.
        assertEquals(false, contact.get("do_not_call"));
        assertEquals("Partner", contact.getString("lead_source"));
        assertEquals("Phone", contact.getString("preferred_contact"));
        assertEquals("^Products^,^Support^", contact.getString("interests"));
        // Account Name sends the picked record's id, 2 for Blue Harbor Ltd, not its name.
        assertEquals("2", contact.getString("account_id"));

        ShadowToast.reset();
        home.showAddForm("Calls", "Calls");
        waitForForm();
        ((EditText) field("* Subject")).setText("Plan demo");
        pickDate("* Start Date & Time", 2024, 11, 30);
        // A datetime field takes the date first and then the time. The hour is sent without a
        // leading zero, as 9:05.
        answerTime(9, 5);
        field("Reminder").performClick();
        answerTime(14, 30);
        field("Related To").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // Contacts, Accounts, Leads
        pick("Erin Fox");
        save();
        TestSupport.waitFor(() -> "Record added".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject call = server.find("Calls", "Plan demo");
        assertEquals("12/30/2024 9:05", call.getString("date_start"));
        // The picked reminder time is sent converted to UTC, without a date.
        assertEquals(utc(14, 30), call.getString("reminder"));
        assertEquals("Planned", call.getString("status"));
        // Status keeps its default, Planned, and Related To sends the id of the Leads record Erin
        // Fox.
        assertEquals("121", call.getString("parent_id"));

        // the meeting's Reminder is a "time" field, the call's a "datetime" one
        ShadowToast.reset();
        home.showAddForm("Meetings", "Meetings");
        waitForForm();
        ((EditText) field("* Subject")).setText("Kick-off");
        pickDate("* Start Date & Time", 2024, 11, 30);
        answerTime(9, 5);
        field("Reminder").performClick();
        answerTime(8, 45);
        save();
        TestSupport.waitFor(() -> "Record added".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(utc(8, 45), server.find("Meetings", "Kick-off").getString("reminder_time"));
    }

    @Test
    public void choicesWhoseLabelsDifferFromTheirValuesKeepAndSendTheValue() throws Exception {
        // Before the form loads, two fields whose option labels differ from their values are added
        // to the Contacts schema, with W as the enum's default.
        server.data().getJSONObject("modules").getJSONObject("Contacts").getJSONArray("fields").put(new JSONObject(
                "{name: rating, label: Rating, type: enum, default: W, options: [{label: Hot, value: H}, {label: Warm, value: W}, {label: Cold, value: C}]}"))
                .put(new JSONObject("{name: contact_by, label: 'Contact By', type: radioenum, options: [{label: 'By mail', value: mail}, {label: 'By phone', value: phone}]}"));
        home.showAddForm("Contacts", "Contacts");
        waitForForm();
        // The default value W is shown by its label, Warm.
        assertEquals("Warm", ((Spinner) field("Rating")).getSelectedItem());
        ((Spinner) field("Rating")).setSelection(2);
        ((RadioButton) TestSupport.viewWithText(field("Contact By"), "By phone")).setChecked(true);
        ((EditText) field("* Last Name")).setText("Young");
        field("Account Name").performClick();
        pick("Blue Harbor Ltd"); // the form is built again
        // The chosen option survives the rebuild after picking an account. The save then sends the
        // value C, not the label Cold.
        assertEquals("Cold", ((Spinner) field("Rating")).getSelectedItem());
        save();
        TestSupport.waitFor(() -> "Record added".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("C", server.find("Contacts", "Young").getString("rating"));
        assertEquals("phone", server.find("Contacts", "Young").getString("contact_by"));
    }

    @Test
    public void aRequiredFieldThatGetsNoRowDoesNotBlockTheSave() throws Exception {
        // Adds a required enum to Calls; as asserted, the form shows no row for it.
        server.data().getJSONObject("modules").getJSONObject("Calls").getJSONArray("fields").put(new JSONObject(
                "{name: duration_minutes, label: 'Duration Minutes', type: enum, required: true, options: ['15', '30']}"));
        home.showAddForm("Calls", "Calls");
        waitForForm();
        assertNull(TestSupport.viewWithText(decor, "Duration Minutes"));
        ((EditText) field("* Subject")).setText("Plan demo");
        pickDate("* Start Date & Time", 2024, 11, 30);
        answerTime(9, 5);
        // Saving succeeds although the hidden required field has no value.
        save();
        TestSupport.waitFor(() -> "Record added".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aReferenceOrTimeClearedAfterAFailedCheckIsNotSent() throws Exception {
        home.showAddForm("Calls", "Calls");
        waitForForm();
        field("Related To").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Contacts
        pick("Ann Adams");
        field("Reminder").performClick();
        answerTime(14, 30);
        save();
        ok(ShadowAlertDialog.getLatestAlertDialog()); // Subject and Start are required
        ((ViewGroup) field("Related To").getParent()).getChildAt(1).performClick(); // its clear button
        ((ViewGroup) field("Reminder").getParent()).getChildAt(1).performClick();
        ((EditText) field("* Subject")).setText("Plan demo");
        pickDate("* Start Date & Time", 2024, 11, 30);
        answerTime(9, 5);
        // The first save failed the required check. The reference and the time cleared after it
        // must not be sent with the second save.
        save();
        TestSupport.waitFor(() -> "Record added".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject call = server.find("Calls", "Plan demo");
        // optString yields an empty string both for a missing key and for an empty value, so
        // either case passes.
        assertEquals("", call.optString("parent_id"));
        assertEquals("", call.optString("reminder"));
    }

    @Test
    public void tryAgainReloadsTheFormAfterAFailedSchemaLoad() throws Exception {
        // Removing the Leads schema makes the form load fail and shows the error layout without
        // any rows.
        JSONObject leads = (JSONObject) server.data().getJSONObject("modules").remove("Leads");
        home.showAddForm("Leads", "Leads");
        TestSupport.waitFor(() -> home.findViewById(R.id.errorLayout) != null && home.findViewById(R.id.errorLayout).getVisibility() == View.VISIBLE);
        assertNull(TestSupport.viewWithText(decor, "* Last Name"));

        server.data().getJSONObject("modules").put("Leads", leads);
        // Once the schema is restored, Try again loads the form and hides the error layout. Status
        // then shows its default, New.
        home.findViewById(R.id.tryAgain).performClick();
        waitForForm();
        assertEquals(View.GONE, home.findViewById(R.id.errorLayout).getVisibility());
        assertEquals("New", ((TextView) ((Spinner) field("Status")).getSelectedView()).getText().toString());
        // The back icon closes the form, leaving no add layout in the activity.
        home.findViewById(R.id.back_icon).performClick();
        TestSupport.waitFor(() -> home.findViewById(R.id.add_layout) == null);
    }

    @Test
    public void tryAgainAfterAFailedSaveShowsEachFieldOnce() throws Exception {
        home.showAddForm("Leads", "Leads");
        waitForForm();
        ViewGroup form = home.findViewById(R.id.add_layout);
        // The child count before the failed save, used to check that Try again does not add the
        // rows a second time.
        int rows = form.getChildCount();
        ((EditText) field("* Last Name")).setText("Young");
        // Taking away the Leads records makes the save fail and show the error layout.
        JSONArray leads = (JSONArray) server.data().getJSONObject("records").remove("Leads");
        save();
        TestSupport.waitFor(() -> home.findViewById(R.id.errorLayout).getVisibility() == View.VISIBLE);

        server.data().getJSONObject("records").put("Leads", leads);
        home.findViewById(R.id.tryAgain).performClick();
        TestSupport.waitFor(() -> home.findViewById(R.id.errorLayout).getVisibility() == View.GONE);
        // Try again keeps the same rows and the typed Last Name, and the next save goes through.
        assertEquals(rows, form.getChildCount());
        assertEquals("Young", text("* Last Name"));
        save();
        TestSupport.waitFor(() -> "Record added".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Young", server.find("Leads", "Young").getString("last_name"));
    }
}
