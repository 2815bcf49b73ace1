/*
 * Exercises the notification inbox. MyFirebaseMsgService stores each incoming push through
 * DBManager, posts a system notification and sends local broadcasts. NotificationActivity lists
 * the stored rows in a RecyclerView, where a row's read flag decides its bold text, its remove
 * button and whether the delete-many menu item shows. Helpers write rows straight into the table
 * and read them back as a short string, so each test can set up data, start the screen, act
 * through views and menus, and then compare the table. The main looper is idled after each start
 * or push so that posted UI work has run before the assertions.
 */
package com.lornevex.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.lornevex.alert.AlertActivity;
import com.lornevex.rtianalytics.DBManager;
import com.lornevex.rtianalytics.MainActivity;
import com.lornevex.rtianalytics.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /** Inserts rows (date, header, read flag) the way the app stores them. */
    private static void insert(Object... rows) {
        // Uses its own DBManager, opened and closed around the writes, before the activity under
        // test opens the table.
        DBManager db = new DBManager(RuntimeEnvironment.getApplication());
        db.open();
        // Arguments come in groups of three: date, header, read flag. A count that is not a
        // multiple of three makes the index run past the end, and a wrong type fails the casts.
        for (int i = 0; i < rows.length; i += 3) {
            // The body is "story " plus the header, so a test can predict a row's message text
            // from its header alone.
            long id = db.insertNotifData((String) rows[i], (String) rows[i + 1], "story " + rows[i + 1]);
            // The insert returns the new row's id, and the read flag is set in a separate update
            // on that id.
            db.updateNotifData(id, (Integer) rows[i + 2]);
        }
        db.close();
    }

    /** The headers in the table, in table order, with "*" after a read one. */
    private static String table() {
        DBManager db = new DBManager(RuntimeEnvironment.getApplication());
        db.open();
        Cursor c = db.queryNotifData();
        StringBuilder sb = new StringBuilder();
        // For example, a read First followed by an unread Second gives "First* Second"; trim drops
        // the trailing space.
        while (c.moveToNext())
            sb.append(c.getString(c.getColumnIndex("header_nt")))
                    .append(c.getInt(c.getColumnIndex("read_flag")) == 1 ? "* " : " ");
        c.close();
        db.close();
        return sb.toString().trim();
    }

    private static NotificationActivity start() {
        // The looper is idled after setup so the list has been filled before the test looks at it.
        NotificationActivity act = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        idle();
        return act;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView list(NotificationActivity act) {
        return act.findViewById(R.id.recycler_view);
    }

    private static View row(NotificationActivity act, int pos) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
        // suits the short lists used here.
        return list(act).findViewHolderForAdapterPosition(pos).itemView;
    }

    private static boolean bold(TextView tv) {
        // A view with no typeface set counts as not bold.
        return tv.getTypeface() != null && (tv.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    private static void push(String title, String type) {
        Map<String, String> data = new HashMap<>();
        data.put("title", title);
        data.put("body", "body " + title);
        data.put("date", "2024-05-01 10:00");
        data.put("type", type);
        // The service is built by Robolectric and onMessageReceived is called directly with a
        // data-only message, as on delivery. The "type" entry decides where the posted
        // notification leads.
        Robolectric.setupService(MyFirebaseMsgService.class).onMessageReceived(new RemoteMessage(data));
        idle();
    }

    @Test
    public void pushIsStoredPostedAndReloadsTheOpenList() {
        NotificationActivity act = Robolectric.buildActivity(NotificationActivity.class)
                .setup().pause().resume().get();
        // Before the first push the table is empty, so the list has no items.
        assertEquals(0, list(act).getAdapter().getItemCount());
        final List<String> heard = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        };
        // One receiver listens for both actions, so the list records the order in which they are
        // sent.
        IntentFilter filter = new IntentFilter("RTI_BROADCAST_MAIN");
        filter.addAction("RTI_BROADCAST_ALERT");
        LocalBroadcastManager.getInstance(act).registerReceiver(receiver, filter);

        push("Market news", "news");
        // A "news" push sends RTI_BROADCAST_MAIN only.
        assertEquals(Arrays.asList("RTI_BROADCAST_MAIN"), heard);
        assertEquals("Market news", table());
        // The open list grows to one item with no action from the test, because the push made the
        // screen reload.
        assertEquals(1, list(act).getAdapter().getItemCount());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(MainActivity.CHANNEL_ID, posted.get(0).getChannelId());
        assertEquals("Market news", shadowOf(posted.get(0)).getContentTitle().toString());
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        // Tapping a news notification opens NotificationActivity.
        assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());

        push("BBCA above 9000", "alert");
        assertEquals(2, list(act).getAdapter().getItemCount());
        Notification alert = null;
        // Two notifications are posted by now, so the alert's is picked out by its title.
        for (Notification n : shadowOf(nm).getAllNotifications())
            if ("BBCA above 9000".equals(shadowOf(n).getContentTitle().toString()))
                alert = n;
        tap = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals(AlertActivity.class.getName(), tap.getComponent().getClassName());
        // Extra "alert" 1 is the value that opens AlertActivity on its triggered tab.
        assertEquals(1, tap.getIntExtra("alert", 0));
        // An "alert" push sends RTI_BROADCAST_MAIN followed by RTI_BROADCAST_ALERT.
        assertEquals(Arrays.asList("RTI_BROADCAST_MAIN", "RTI_BROADCAST_MAIN", "RTI_BROADCAST_ALERT"), heard);
    }

    @Test
    public void listNewestFirstUnreadBoldEmptyTextWhenNone() {
        NotificationActivity empty = start();
        // With no rows, the empty-text view is shown.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.notif_empty).getVisibility());

        // New is inserted last, with the later date string, and is expected at position 0.
        insert("d1", "Old", 1, "d2", "New", 0);
        NotificationActivity act = start();
        assertEquals(View.GONE, act.findViewById(R.id.notif_empty).getVisibility());
        TextView topic0 = row(act, 0).findViewById(R.id.notif_topic);
        TextView msg0 = row(act, 0).findViewById(R.id.notif_msg);
        TextView msg1 = row(act, 1).findViewById(R.id.notif_msg);
        assertEquals("New", topic0.getText().toString());
        assertEquals("story New", msg0.getText().toString());
        // New is unread, so its message is bold; Old is read and is not.
        assertTrue(bold(msg0));
        assertFalse(bold(msg1));
        // Unread rows offer no remove button.
        assertEquals(View.GONE, row(act, 0).findViewById(R.id.del_switcher).getVisibility());
        assertEquals(View.VISIBLE, row(act, 1).findViewById(R.id.del_switcher).getVisibility());
    }

    @Test
    public void tapOnRowMarksItRead() {
        insert("d1", "First", 0, "d2", "Second", 0);
        NotificationActivity act = start();
        // No row is read yet, so the delete-many item is hidden.
        assertFalse(act.delMany_item.isVisible());

        // Position 1 is First, because the list shows the newest row first; tapping its message
        // marks that row read.
        row(act, 1).findViewById(R.id.msg_view).performClick();
        assertEquals("First* Second", table());
        // A read row now exists, so the delete-many item becomes visible.
        assertTrue(act.delMany_item.isVisible());
    }

    @Test
    public void deleteOneReadRowAfterConfirm() {
        insert("d1", "Keep", 0, "d2", "Gone", 1);
        NotificationActivity act = start();

        // Position 0 is Gone, the newest row and the only read one, so it is the only row whose
        // remove button shows.
        row(act, 0).findViewById(R.id.remove_btn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete message, are you sure?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Keep", table());
        assertEquals(1, list(act).getAdapter().getItemCount());
        // Only the unread Keep is left, so the delete-many item is hidden again.
        assertFalse(act.delMany_item.isVisible());
    }

    @Test
    public void deleteManyThroughActionMode() {
        insert("d1", "A", 1, "d2", "B", 0, "d3", "C", 1);
        NotificationActivity act = start();
        assertTrue(act.delMany_item.isVisible());

        // The menu item starts an action mode whose count text starts at zero.
        shadowOf(act).clickMenuItem(R.id.action_delete_many);
        idle();
        TextView count = act.findViewById(R.id.textView1);
        assertEquals("Selected: 0", count.getText().toString());

        act.findViewById(R.id.btn_delete_checked).performClick();
        // Deleting with nothing selected shows a toast and no confirmation.
        assertEquals("Please select at least 1 notification to delete!", ShadowToast.getTextOfLatestToast());

        // Select-all takes the read rows only.
        act.findViewById(R.id.selectedCB).performClick();
        idle();
        // Only A and C are read, so select-all counts 2 and leaves the unread B out.
        assertEquals("Selected: 2", count.getText().toString());

        act.findViewById(R.id.btn_delete_checked).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete 2 message[s], are you sure?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Only B, which was never selected, is left in the table.
        assertEquals("B", table());
        assertEquals(1, list(act).getAdapter().getItemCount());
        // No read row is left: the item is hidden and the action mode closed.
        assertFalse(act.delMany_item.isVisible());
        // The action mode's count view is no longer shown once the mode has closed.
        assertFalse(count.isShown());
    }
}
