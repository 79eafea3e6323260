package com;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Runs the main looper until a condition holds: replies come from other threads. */
public final class TestSupport {

    private TestSupport() {
    }

    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 40_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view under root showing exactly that text, or null. */
    public static View viewWithText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** What a pull on the layout ends in: its spinner on and its refresh listener called. */
    public static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** Taps a dialog's positive button; its listener runs from the main looper. */
    public static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !dialog.isShowing());
    }

    // The add and edit forms: form is the id of the layout holding their rows.

    public static void waitForForm(Activity activity, int form) {
        waitFor(() -> activity.findViewById(form) != null && ((ViewGroup) activity.findViewById(form)).getChildCount() > 0);
    }

    /** The widget of the form row labelled so. */
    public static View field(Activity activity, int form, String label) {
        View row = (View) viewWithText(activity.findViewById(form), label).getParent().getParent();
        View value = ((ViewGroup) row).getChildAt(1);
        return value.getClass() == LinearLayout.class ? ((ViewGroup) value).getChildAt(0) : value;
    }

    /** Taps the record in the list opened by a reference field; the form comes back. */
    public static void pick(Activity activity, int form, String name) {
        View root = activity.getWindow().getDecorView();
        waitFor(() -> viewWithText(root, name) != null);
        ((View) viewWithText(root, name).getParent()).performClick();
        waitForForm(activity, form);
    }

    /** A quote's item dialog, opened by the form's "Add New Item" button. */
    public static Dialog openItems(Activity activity) {
        viewWithText(activity.getWindow().getDecorView(), "Add New Item").performClick();
        waitFor(() -> true);
        return ShadowDialog.getLatestDialog();
    }

    public static ViewGroup item(Dialog items, int index) {
        return (ViewGroup) ((ViewGroup) items.findViewById(R.id.productItemLister)).getChildAt(index);
    }

    public static String itemText(Dialog items, int index, int id) {
        return ((TextView) item(items, index).findViewById(id)).getText().toString();
    }

    /** Picks a product for an item: its module in the chooser, then the record in the list. */
    public static void pickProduct(Activity activity, int form, Dialog items, int index, String module, String name) {
        item(items, index).findViewById(R.id.item_reference).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(module.equals("Products") ? 0 : 1);
        pick(activity, form, name);
    }
}
