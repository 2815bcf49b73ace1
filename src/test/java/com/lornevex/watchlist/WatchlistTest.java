package com.lornevex.watchlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lornevex.TestBackend;
import com.lornevex.rtianalytics.R;
import com.lornevex.rtianalytics.WebApp;
import com.lornevex.rtianalytics.data.model.StockListData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.BackendServer;

/** The watchlist screen and its editor, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WatchlistTest {

    private BackendServer backend;

    @Before
    public void setUp() throws IOException {
        backend = TestBackend.start();
        WebApp.getInstance().email_add = "demo@example.com";
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<String> codes(List<WatchlistModel> list) {
        List<String> out = new ArrayList<>();
        for (WatchlistModel m : list) out.add(m.getCode());
        return out;
    }

    private ActivityController<WatchlistActivity> openWatchlist() {
        ActivityController<WatchlistActivity> c = Robolectric.buildActivity(WatchlistActivity.class).setup();
        ListView lv = c.get().findViewById(R.id.wl_list);
        TestBackend.waitFor(() -> lv.getAdapter().getCount() == 3);
        return c;
    }

    /** Starts the editor with the intent after a trip through a Parcel, as between processes. */
    private AddWatchlistActivity openEditor(Intent sent) {
        Parcel p = Parcel.obtain();
        sent.writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent got = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        AddWatchlistActivity add = Robolectric.buildActivity(AddWatchlistActivity.class, got).setup().get();
        TestBackend.waitFor(() -> add.suggestionAdapter != null);
        return add;
    }

    private AddWatchlistActivity openEditor() {
        WatchlistActivity wl = openWatchlist().get();
        shadowOf(wl).clickMenuItem(R.id.wl_edit);
        return openEditor(shadowOf(wl).getNextStartedActivity());
    }

    private static View row(AddWatchlistActivity add, int pos) {
        RecyclerView rv = add.findViewById(R.id.addWatchlistRV);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static void menu(AddWatchlistActivity add, int id) {
        shadowOf(add).clickMenuItem(id);
    }

    @Test
    public void watchlistShowsStocksOpensEditorAndReloadsOnReturn() {
        ActivityController<WatchlistActivity> c = openWatchlist();
        WatchlistActivity wl = c.get();
        ListView lv = wl.findViewById(R.id.wl_list);
        View first = lv.getAdapter().getView(0, null, lv);
        assertEquals("BBCA", text(first, R.id.wl_code_tv));
        assertEquals("Bank Central Asia", text(first, R.id.wl_name_tv));
        assertEquals("9050", text(first, R.id.wl_last_tv));
        assertEquals("50", text(first, R.id.wl_change_tv));
        assertEquals("-50", text(lv.getAdapter().getView(1, null, lv), R.id.wl_change_tv));

        assertTrue(shadowOf(wl).clickMenuItem(R.id.wl_edit));
        Intent sent = shadowOf(wl).getNextStartedActivity();
        assertEquals(AddWatchlistActivity.class.getName(), sent.getComponent().getClassName());
        ArrayList<WatchlistModel> extra = sent.getParcelableArrayListExtra("WLDATA");
        assertEquals(Arrays.asList("BBCA", "TLKM", "ASII"), codes(extra));

        // The editor gets the rows; a symbol added there shows once the watchlist is shown again.
        AddWatchlistActivity add = openEditor(sent);
        assertEquals("Telkom Indonesia", text(row(add, 1), R.id.edit_name_tv));
        ((AutoCompleteTextView) add.findViewById(R.id.symbol_edit_suggest)).setText("BBRI");
        menu(add, R.id.wl_addSymbol);
        TestBackend.waitFor(() -> add.addWL_adapter.getItemCount() == 4);

        c.pause().stop().restart().start().resume();
        TestBackend.waitFor(() -> lv.getAdapter().getCount() == 4);
        assertEquals("BBRI", text(lv.getAdapter().getView(3, null, lv), R.id.wl_code_tv));
    }

    @Test
    public void loadFailureShowsMessage() {
        WebApp.getInstance().ALERT_URL = "http://127.0.0.1:1/alert/";
        Robolectric.buildActivity(WatchlistActivity.class).setup();
        TestBackend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Error[qdt-002]: No Network Connection", ShadowToast.getTextOfLatestToast());
    }

    private static void assertSuggestions(AutoCompleteTextView input, String typed, String... expected) {
        input.setText(typed);
        ListAdapter sug = input.getAdapter();
        List<String> want = Arrays.asList(expected);
        TestBackend.waitFor(() -> {
            List<String> got = new ArrayList<>();
            for (int i = 0; i < sug.getCount(); i++) got.add(((StockListData) sug.getItem(i)).getSymbol());
            return got.equals(want);
        });
    }

    @Test
    public void suggestionsFilterBySymbolPrefixOrName() {
        AddWatchlistActivity add = openEditor();
        AutoCompleteTextView input = add.findViewById(R.id.symbol_edit_suggest);
        assertEquals(8, input.getAdapter().getCount());
        assertSuggestions(input, "bb", "BBCA", "BBRI");
        assertSuggestions(input, "SUKSES", "ICBP", "INDF");
        assertSuggestions(input, "ca");
    }

    @Test
    public void addSymbolRefusesShortOrDuplicateElseRebuildsList() {
        AddWatchlistActivity add = openEditor();
        AutoCompleteTextView input = add.findViewById(R.id.symbol_edit_suggest);
        input.setText("BBC");
        menu(add, R.id.wl_addSymbol);
        assertEquals("Please Enter your symbol", ShadowToast.getTextOfLatestToast());
        input.setText("BBCA");
        menu(add, R.id.wl_addSymbol);
        assertEquals("BBCA already added", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        input.setText("UNVR");
        menu(add, R.id.wl_addSymbol);
        assertNotNull(ShadowDialog.getLatestDialog());
        TestBackend.waitFor(() -> add.addWL_adapter.getItemCount() == 4);
        assertEquals("UNVR", text(row(add, 3), R.id.edit_code_tv));
        assertEquals("Unilever Indonesia", text(row(add, 3), R.id.edit_name_tv));
        assertEquals("", input.getText().toString());

        // A symbol the server refuses leaves the list as it was.
        input.setText("ZZZZ");
        menu(add, R.id.wl_addSymbol);
        TestBackend.waitFor(() -> input.getText().length() == 0);
        assertEquals(Arrays.asList("BBCA", "TLKM", "ASII", "UNVR"), codes(add.addWL_adapter.getWlData()));
    }

    @Test
    public void removeCheckedRowsSendsRemoveAndRebuilds() {
        AddWatchlistActivity add = openEditor();
        menu(add, R.id.wl_delSymbol);
        assertEquals("Please select at least 1 symbol to delete.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        row(add, 0).findViewById(R.id.del_wl_cb).performClick();
        row(add, 1).findViewById(R.id.del_wl_cb).performClick();
        row(add, 2).findViewById(R.id.del_wl_cb).performClick();
        row(add, 1).findViewById(R.id.del_wl_cb).performClick(); // unchecked again
        menu(add, R.id.wl_delSymbol);
        TestBackend.waitFor(() -> add.addWL_adapter.getItemCount() == 1);
        assertEquals("TLKM", text(row(add, 0), R.id.edit_code_tv));
        assertFalse(((CheckBox) row(add, 0).findViewById(R.id.del_wl_cb)).isChecked());

        // Removing the last symbol leaves an empty list.
        row(add, 0).findViewById(R.id.del_wl_cb).performClick();
        menu(add, R.id.wl_delSymbol);
        TestBackend.waitFor(() -> add.addWL_adapter.getItemCount() == 0);
        assertEquals(0, add.addWL_adapter.getSelectedSymbolIds().size());
    }
}
