/*
 * Drives AlertActivity and its AddAlertDialog under Robolectric against a local BackendServer that
 * TestBackend starts on a free port before each test and stops after it. Each test builds the
 * activity, waits with TestBackend.waitFor until the list's AlertAdapter holds the expected
 * symbols, then clicks tabs, menu items, row buttons or dialog buttons and checks the rows, the
 * tab mode and the error texts. AlertActivity.alertViewMode is static and outlives a single
 * activity, so setUp puts it back to 0. The default Locale is restored in tearDown because one
 * test changes it. The user whose alerts load is chosen through WebApp's email_add before the
 * activity is built.
 */
package com.lornevex.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lornevex.TestBackend;
import com.lornevex.rtianalytics.R;
import com.lornevex.rtianalytics.WebApp;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.BackendServer;

/** Price alerts through AlertActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {

    private BackendServer backend;
    /**
     * Captured when the test instance is created, before any test changes the default, so tearDown
     * can put it back after dialogRefusesBadTargets switches to German.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws IOException {
        // TestBackend.start rewrites WebApp's server URLs to the new port, so it has to run before
        // any activity reads them.
        backend = TestBackend.start();
        WebApp.getInstance().email_add = "demo@example.com";
        // The static tab mode survives from earlier tests; in these tests 0 is the active tab and
        // 1 the triggered tab.
        AlertActivity.alertViewMode = 0;
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        backend.stop();
    }

    /**
     * Reads symbols from the adapter's records rather than from laid-out rows, so it works before
     * layout. A null adapter, as in the empty-list case, gives an empty list instead of throwing.
     */
    private static List<String> symbols(ListView lv) {
        List<String> out = new ArrayList<>();
        AlertAdapter adapter = (AlertAdapter) lv.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            out.add(adapter.getRecord(i).getSymbol());
        }
        return out;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Dialog d, int id) {
        // A dialog's views live under its window's decor view, so the lookup starts there.
        return text(d.getWindow().getDecorView(), id);
    }

    /** Opens the screen and waits until its first row (the active BBCA alert) is laid out. */
    private static ListView openList(AlertActivity activity) {
        ListView lv = activity.findViewById(R.id.alertMe_list);
        // Both conditions are needed because callers go on to read lv.getChildAt(0), and the
        // adapter can hold data before any row has been laid out.
        TestBackend.waitFor(() -> symbols(lv).equals(List.of("BBCA")) && lv.getChildCount() > 0);
        return lv;
    }

    /** Opens the create/edit dialog's form once the stock list has arrived. */
    private static Dialog openedDialog(String saveText) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The create/edit dialog is the most recently shown dialog; the check fails fast if some
        // other dialog came up instead.
        assertTrue(d instanceof AddAlertDialog);
        AutoCompleteTextView symbol = d.findViewById(R.id.symbol_input_suggest);
        // The suggestion adapter is set only once the stock list has come back from the server.
        // The save button reads "Save" in create mode and "Edit" in edit mode, so each caller
        // passes the label its mode expects.
        TestBackend.waitFor(() -> symbol.getAdapter() != null && text(d, R.id.saveAlert_cmd).equals(saveText));
        return d;
    }

    private static void confirm() {
        // Save and delete both stop at a confirmation AlertDialog; only its positive button sends
        // the request.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void listSplitsTabsAndRefreshes() throws IOException {
        // setup() runs create, start and resume, which starts the first load.
        AlertActivity a = Robolectric.buildActivity(AlertActivity.class).setup().get();
        ListView lv = openList(a);
        assertEquals(View.GONE, a.findViewById(android.R.id.empty).getVisibility());
        assertEquals("Set on: 2024-05-02 09:15", text(lv.getChildAt(0), R.id.limit_info));

        // The tab buttons filter the rows already loaded: the list changes at once, with no
        // waitFor, and the mode switches to 1.
        a.findViewById(R.id.trgAlert_btn).performClick();
        assertEquals(List.of("TLKM"), symbols(lv));
        assertEquals(1, AlertActivity.alertViewMode);
        a.findViewById(R.id.actAlert_btn).performClick();
        assertEquals(List.of("BBCA"), symbols(lv));

        // An alert added elsewhere shows after the refresh item.
        URL add = new URL("http://127.0.0.1:" + backend.port()
                + "/alert/alertList2.jsp?uid=demo@example.com&action=add&code=ASII&upper_val=6000&lower_val=0");
        // The alert is added on the server through the same endpoint with action=add; checking for
        // 200 makes sure it exists before the refresh asks for the list again.
        assertEquals(200, ((HttpURLConnection) add.openConnection()).getResponseCode());
        shadowOf(a).clickMenuItem(R.id.refresh);
        TestBackend.waitFor(() -> symbols(lv).equals(List.of("BBCA", "ASII")));

        // A reply whose status is a plain "OK", with no limit after a "~", is shown as well.
        URL init = new URL("http://127.0.0.1:" + backend.port() + "/alert/alertList2.jsp?uid=demo@example.com&action=init");
        // The init reply is read as the backend sends it, a readUTF string. Replacing "OK~20" with
        // "OK" gives a status that has no limit part.
        String reply = new DataInputStream(init.openStream()).readUTF().replace("OK~20", "OK");
        // Renaming ASII to ASIA shows that the rows come from this reply and not from the earlier
        // refresh. onQueryComplete runs on the test thread, so the list is updated without
        // waiting.
        a.onQueryComplete(reply.replace("ASII", "ASIA"));
        assertEquals(List.of("BBCA", "ASIA"), symbols(lv));
    }

    @Test
    public void emptyListShowsEmptyView() {
        // The backend holds no alerts for this user, so the reply is empty.
        WebApp.getInstance().email_add = "nobody@example.com";
        AlertActivity a = Robolectric.buildActivity(AlertActivity.class).setup().get();
        View empty = a.findViewById(android.R.id.empty);
        TestBackend.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        ListView lv = a.findViewById(R.id.alertMe_list);
        // An empty reply leaves the adapter unset and hides the list, instead of showing a list
        // with zero rows.
        assertNull(lv.getAdapter());
        assertEquals(View.GONE, lv.getVisibility());
    }

    @Test
    public void firstLoadOpensTheTabThatHasRows() {
        // This user has only a triggered alert (INDF), so the first load moves to tab 1 even
        // though setUp set 0.
        WebApp.getInstance().email_add = "filled@example.com";
        AlertActivity a = Robolectric.buildActivity(AlertActivity.class).setup().get();
        ListView lv = a.findViewById(R.id.alertMe_list);
        TestBackend.waitFor(() -> symbols(lv).equals(List.of("INDF")));
        assertEquals(1, AlertActivity.alertViewMode);

        // Opened on the triggered tab with only an active alert, the active tab shows.
        WebApp.getInstance().email_add = "trader@example.com";
        // The "alert" extra 1 asks for the triggered tab. This user has only an active alert
        // (ANTM), so the screen falls back to tab 0.
        AlertActivity b = Robolectric.buildActivity(AlertActivity.class,
                new Intent(a, AlertActivity.class).putExtra("alert", 1)).setup().get();
        ListView lvB = b.findViewById(R.id.alertMe_list);
        TestBackend.waitFor(() -> symbols(lvB).equals(List.of("ANTM")));
        assertEquals(0, AlertActivity.alertViewMode);
    }

    @Test
    public void createAddsAlert() {
        AlertActivity a = Robolectric.buildActivity(AlertActivity.class).setup().get();
        ListView lv = openList(a);
        // The createAlert menu item opens AddAlertDialog in create mode, with empty fields.
        shadowOf(a).clickMenuItem(R.id.createAlert);
        Dialog d = openedDialog("Save");

        ((TextView) d.findViewById(R.id.symbol_input_suggest)).setText("ASII");
        // Typing a listed symbol fills price_change with that stock's price from the stock list,
        // grouped in thousands.
        assertEquals("5,125", text(d, R.id.price_change));
        ((TextView) d.findViewById(R.id.alertDetail_input)).setText("5500");
        ((TextView) d.findViewById(R.id.user_memo)).setText("Breakout");
        // Save checks the form first and then shows the confirmation.
        d.findViewById(R.id.saveAlert_cmd).performClick();
        confirm();

        // Once the server accepts the alert, the list reloads with ASII after BBCA.
        TestBackend.waitFor(() -> symbols(lv).equals(List.of("BBCA", "ASII")));
        assertFalse(d.isShowing());
        // The memo typed into user_memo comes back as the new record's notes.
        assertEquals("Breakout", ((AlertAdapter) lv.getAdapter()).getRecord(1).getNotes());
    }

    @Test
    public void dialogRefusesBadTargets() {
        AlertActivity a = Robolectric.buildActivity(AlertActivity.class).setup().get();
        openList(a);
        // The prices checked later are still expected with ',' grouping even though the default
        // locale groups with '.'.
        Locale.setDefault(Locale.GERMANY);   // a locale that groups thousands with '.'
        shadowOf(a).clickMenuItem(R.id.createAlert);
        // Typing before the stock list has arrived finds no price yet.
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.symbol_input_suggest)).setText("BBCA");
        Dialog d = openedDialog("Save");
        // Kept so that the later assertSame calls prove that no new confirmation dialog was
        // created.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        TextView target = d.findViewById(R.id.alertDetail_input);
        View save = d.findViewById(R.id.saveAlert_cmd);

        ((TextView) d.findViewById(R.id.symbol_input_suggest)).setText("BBCA");
        // Retyping the symbol after the list has arrived runs the lookup again, and this time it
        // finds BBCA's price.
        assertEquals("9,050", text(d, R.id.price_change));
        target.setText("9000");
        // Direction 0 is "above": a target of 9000 is under the 9,050 price, so the save is
        // refused before any confirmation.
        save.performClick();
        assertEquals("Warning: Above price is too low", text(d, R.id.error_msg));

        Spinner direction = d.findViewById(R.id.indicator_spinner);
        direction.setSelection(1);
        // A condition that is already true makes waitFor idle the main looper once, so the
        // spinner's selection callback runs before the next step.
        TestBackend.waitFor(() -> true);
        target.setText("9100");
        // Direction 1 is "below": a target of 9100 is over 9,050, so the save is refused.
        save.performClick();
        assertEquals("Warning: Below Price is too high", text(d, R.id.error_msg));

        target.setText("");
        save.performClick();
        assertEquals("Warning: No Price(Gain/Lose) filled in.", text(d, R.id.error_msg));
        // No confirmation came up, so nothing was sent.
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(d.isShowing());

        // An unknown symbol has no price ("-"): changing the direction or saving checks nothing.
        TextView symbol = d.findViewById(R.id.symbol_input_suggest);
        symbol.setText("ZZ");
        symbol.setText("ZZZZ");
        target.setText("5000");
        // With no price to compare against, switching back to "above" and saving with 5000 reports
        // only the unlisted symbol.
        direction.setSelection(0);
        TestBackend.waitFor(() -> true);
        save.performClick();
        assertEquals("Enter a listed Symbol", text(d, R.id.error_msg));
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

        // A save that the server warns about keeps the stock list for later lookups.
        symbol.setText("ASII");
        // The local check now compares 6000 with ASII's 5,125 and passes, so the confirmation
        // appears and the request reaches the server.
        symbol.setText("bbca");   // not matched as typed, so ASII's price stays
        target.setText("6000");
        save.performClick();
        confirm();
        // The server's warning is written into error_msg and the dialog stays open.
        TestBackend.waitFor(() -> text(d, R.id.error_msg).startsWith("Warning: Above price must be higher"));
        symbol.setText("ASII");
        // The warned save did not clear the stock list, so a lookup still finds ASII's price.
        assertEquals("5,125", text(d, R.id.price_change));
    }

    @Test
    public void editChangesLimit() {
        AlertActivity a = Robolectric.buildActivity(AlertActivity.class).setup().get();
        ListView lv = openList(a);
        // edit_img opens the same dialog in edit mode, filled from the row's record.
        lv.getChildAt(0).findViewById(R.id.edit_img).performClick();
        Dialog d = openedDialog("Edit");
        // In edit mode the unique_id view shows the edit title string.
        assertEquals(a.getString(R.string.alert_edit), text(d, R.id.unique_id));
        assertEquals("BBCA", text(d, R.id.symbol_input_suggest));
        assertEquals("9500", text(d, R.id.alertDetail_input));
        assertEquals("Watch for breakout", text(d, R.id.user_memo));

        ((TextView) d.findViewById(R.id.alertDetail_input)).setText("9800");
        d.findViewById(R.id.saveAlert_cmd).performClick();
        confirm();

        // The condition waits for the dialog to close and for the reloaded row, whose limit_val is
        // grouped as "9,800".
        TestBackend.waitFor(() -> !d.isShowing() && lv.getChildCount() > 0
                && text(lv.getChildAt(0), R.id.limit_val).equals("9,800"));
        // An edit replaces the alert: there is still one row and no new one.
        assertEquals(List.of("BBCA"), symbols(lv));
    }

    @Test
    public void deleteRemovesAfterConfirm() {
        AlertActivity a = Robolectric.buildActivity(AlertActivity.class).setup().get();
        ListView lv = openList(a);
        lv.getChildAt(0).findViewById(R.id.del_img).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation names the symbol of the row whose delete button was pressed.
        assertEquals("Delete BBCA, are you sure?", shadowOf(confirm).getMessage().toString());
        confirm();

        // The active tab is now empty, so the screen moves to the triggered one.
        TestBackend.waitFor(() -> symbols(lv).equals(List.of("TLKM")));
        assertEquals(1, AlertActivity.alertViewMode);
    }

    /**
     * Sends down, move and up events straight to the row's touch listener, changing only x (y
     * stays 10), so the listener sees exactly these coordinates without going through view
     * dispatch.
     */
    private static void swipe(View row, float from, float to) {
        View.OnTouchListener l = shadowOf(row).getOnTouchListener();
        l.onTouch(row, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 10, 0));
        l.onTouch(row, MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, to, 10, 0));
        l.onTouch(row, MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, to, 10, 0));
    }

    @Test
    public void swipeShowsDeleteOrEditView() {
        AlertActivity a = Robolectric.buildActivity(AlertActivity.class).setup().get();
        View row = openList(a).getChildAt(0);
        View main = row.findViewById(R.id.item_mainview);
        View delete = row.findViewById(R.id.item_deleteview);

        swipe(row, 400, 0);     // left: the edit view underneath shows
        assertEquals(View.GONE, delete.getVisibility());
        // A 400-pixel drag to the left moves the main view's left margin to -350, which opens the
        // edit view.
        assertEquals(-350, ((RelativeLayout.LayoutParams) main.getLayoutParams()).leftMargin);

        swipe(row, 0, 400);     // right: the delete view shows
        assertEquals(View.VISIBLE, delete.getVisibility());
        // A 400-pixel drag to the right moves the margin to +350 and makes the delete view
        // visible.
        assertEquals(350, ((RelativeLayout.LayoutParams) main.getLayoutParams()).leftMargin);

        swipe(row, 0, 100);     // too short: the row snaps back
        // A drag of 100 pixels is too short: the margin goes back to 0.
        assertEquals(0, ((RelativeLayout.LayoutParams) main.getLayoutParams()).leftMargin);
    }

    @Test
    public void alertBroadcastOrExtraOpensTriggeredTab() {
        ActivityController<AlertActivity> c = Robolectric.buildActivity(AlertActivity.class).setup();
        ListView lv = openList(c.get());
        c.pause().resume();
        // A second push while the first reload is loading leaves no loading dialog behind.
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(c.get());
        // sendBroadcastSync delivers on this thread at once; the first push starts a reload whose
        // loading dialog is taken as the latest dialog.
        broadcasts.sendBroadcastSync(new Intent("RTI_BROADCAST_ALERT"));
        Dialog loading = ShadowDialog.getLatestDialog();
        broadcasts.sendBroadcastSync(new Intent("RTI_BROADCAST_ALERT"));
        // The reload started by RTI_BROADCAST_ALERT ends on the triggered tab, which shows TLKM.
        TestBackend.waitFor(() -> symbols(lv).equals(List.of("TLKM")));
        assertEquals(1, AlertActivity.alertViewMode);
        // The loading dialog from the first push has to be gone, even though the second push
        // arrived while it was still loading.
        assertFalse(loading.isShowing());

        // Reset to 0, so only the "alert" extra can move the next activity to the triggered tab.
        AlertActivity.alertViewMode = 0;
        Intent start = new Intent(c.get(), AlertActivity.class)
                .putExtra("alert", 1);
        AlertActivity b = Robolectric.buildActivity(AlertActivity.class, start).setup().get();
        ListView lvB = b.findViewById(R.id.alertMe_list);
        // With extra "alert" 1, the new screen opens on the triggered tab and shows TLKM.
        TestBackend.waitFor(() -> symbols(lvB).equals(List.of("TLKM")));
    }
}
