/*
 * Drives the message centre through Robolectric against the test `cloud`: it seeds messages, logs
 * in with the ShareTest helpers, and checks category rows, unread dots, the per-category lists,
 * deletion and the handling of push broadcasts. The helpers find a category's row by its list
 * position and poll with `until` because the app's network replies arrive asynchronously. `push`
 * imitates the push SDK by broadcasting an intent and then draining the main looper. Read state
 * and deletions are checked against the database through JPushMessageDao rather than only on
 * screen.
 */
package com.pelralia.iotree;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelralia.iotree.activity.LoginActivity;
import com.pelralia.iotree.activity.MainActivity;
import com.pelralia.iotree.activity.MessageListActivity;
import com.pelralia.iotree.activity.MessageReciverActivity;
import com.pelralia.iotree.activity.NewsCenterActivity;
import com.pelralia.iotree.db.JPushMessageDao;
import com.pelralia.iotree.domain.JPushMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import cn.jpush.android.api.JPushInterface;

import static com.pelralia.iotree.ShareTest.centre;
import static com.pelralia.iotree.ShareTest.findRow;
import static com.pelralia.iotree.ShareTest.logInAs;
import static com.pelralia.iotree.ShareTest.next;
import static com.pelralia.iotree.ShareTest.openCategory;
import static com.pelralia.iotree.ShareTest.row;
import static com.pelralia.iotree.ShareTest.until;
import static com.pelralia.iotree.ShareTest.untilShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessageTest extends AppTestBase {

    /** The message centre's row of a category (1 share, 2 advert, 3 system). */
    static View categoryRow(Activity centre, int type) {
        // The category type serves directly as the list position. Subtracting the first visible
        // position turns it into a child index: with the first visible position at 1, type 3 gives
        // child 2.
        ListView list = (ListView) centre.findViewById(R.id.news_center_list);
        // ViewGroup.getChildAt returns null for an index outside the children, so a scrolled-out
        // or not yet built row comes back as null, and callers check for that.
        return list.getChildAt(type - list.getFirstVisiblePosition());
    }

    /** The category's row once it shows this last message. */
    static View category(final Activity centre, final int type, final String last) throws Exception {
        // Passing an empty `last` waits for a row whose newest-content text is empty, which is how
        // the tests expect a category with no message to look.
        until("the category " + type + " showing " + last, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View row = categoryRow(centre, type);
                return row != null
                        && ((TextView) row.findViewById(R.id.info_newest_content_tv)).getText().toString().equals(last);
            }
        });
        // The row is looked up again after the wait, because the callable can only return a
        // boolean and the list may have rebuilt its children while polling.
        return categoryRow(centre, type);
    }

    /**
     * Every category list screen uses this list id, so the same helper serves the share, advert
     * and system lists.
     */
    static ListView messages(Activity list) {
        return (ListView) list.findViewById(R.id.news_common_share_list);
    }

    /** Waits until every stored message of the type is marked read. */
    static void untilRead(final int type) throws Exception {
        // Every poll reads the database afresh, so the wait ends as soon as the app has written
        // the flags, whatever the screen shows.
        until("type " + type + " read", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (JPushMessage m : new JPushMessageDao().getAllMessagesListFromType(type)) {
                    // An isRead of 0 counts as unread; a type with no stored messages passes at
                    // once, because the loop never returns false.
                    if (m.isRead == 0) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /** The push SDK's broadcast of a message, as it reaches the app's receiver. */
    static void push(String action, String extra, String msgId, String message) {
        Intent intent = new Intent(action);
        // Each null argument is left out of the intent rather than put as a null extra, so tests
        // can send broadcasts that lack the payload, the id or the text.
        if (extra != null) {
            intent.putExtra(JPushInterface.EXTRA_EXTRA, extra);
        }
        if (msgId != null) {
            intent.putExtra(JPushInterface.EXTRA_MSG_ID, msgId);
        }
        if (message != null) {
            intent.putExtra(JPushInterface.EXTRA_MESSAGE, message);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // The broadcast is only queued; idling the main looper runs the receiver before the caller
        // goes on to its assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void messageCentreListsCategoriesAndTheDotGoesOutOnceRead() throws Exception {
        cloud.addUser("reader1@example.com", "secret1");
        // Only the advert (2) and system (3) categories get a message, so the share category (1)
        // must stay without a dot.
        cloud.addMessage("reader1@example.com", 2, "Filters at half price");
        cloud.addMessage("reader1@example.com", 3, "Service tonight");
        final Activity main = logInAs("reader1@example.com", true);
        // The main screen's controller is read once, right after this login, so the pause and
        // resume at the end act on this login's screen.
        ActivityController<? extends Activity> mainScreen = ShareTest.mainScreen;
        main.findViewById(R.id.tab_my_tv).performClick();
        // The My tab's unread dot has to appear before the centre opens; the end of the test
        // checks that it goes out.
        untilShown(main, R.id.info_number_iv);
        final ActivityController<? extends Activity> centre = centre(main);
        assertTrue(category(centre.get(), 2, "Filters at half price").findViewById(R.id.info_number_rel).isShown());
        assertTrue(category(centre.get(), 3, "Service tonight").findViewById(R.id.info_number_rel).isShown());
        // Type 1 has no message, so its row is awaited with an empty newest text.
        assertFalse(category(centre.get(), 1, "").findViewById(R.id.info_number_rel).isShown());

        openCategory(centre.get(), 2);
        // Opening a category should mark its stored messages read; the wait is on the database so
        // that the dot checks below are not racing the write.
        untilRead(2);
        openCategory(centre.get(), 3);
        untilRead(3);
        // The dots are checked only after a pause and resume, so the test expects the centre to
        // refresh them when it comes back rather than live.
        centre.pause().resume();
        until("the centre's dots out", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !categoryRow(centre.get(), 2).findViewById(R.id.info_number_rel).isShown()
                        && !categoryRow(centre.get(), 3).findViewById(R.id.info_number_rel).isShown();
            }
        });
        // The same holds for the My tab: its dot is expected to go out after the main screen
        // resumes.
        mainScreen.pause().resume();
        until("the My tab's dot out", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !main.findViewById(R.id.info_number_iv).isShown();
            }
        });
    }

    @Test
    public void aCategoryListIsNewestFirstMarkedReadAndPulledWhenEmpty() throws Exception {
        cloud.addUser("reader2@example.com", "secret1");
        Activity list = openCategory(centre(logInAs("reader2@example.com", true)).get(), 3);
        // The category starts empty, so its empty view is shown. It is the view that the pull-down
        // below is applied to.
        untilShown(list, R.id.no_messages_linout);
        cloud.addMessage("reader2@example.com", 3, "Older notice");
        // The 5 ms pause gives the two notices different times, so their order in the list is
        // decided by time alone.
        Thread.sleep(5);
        cloud.addMessage("reader2@example.com", 3, "Newer notice");
        ShareTest.pullDown(list.findViewById(R.id.no_messages_linout));
        View older = row(messages(list), R.id.share_content_tv, "Older notice");
        View newer = row(messages(list), R.id.share_content_tv, "Newer notice");
        // A smaller top means higher on screen, so the newer notice must sit above the older one.
        assertTrue(newer.getTop() < older.getTop());
        untilRead(3);

        older.findViewById(R.id.delete_iv).performClick();
        // Deleting asks for confirmation first; the row only goes after the dialog's confirm
        // button is pressed.
        ShareTest.dialog().findViewById(R.id.confirm_rel).performClick();
        until("the notice gone", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findRow(messages(list), R.id.share_content_tv, "Older notice") == null;
            }
        });
        // Deleting one notice must leave the other listed.
        assertTrue(findRow(messages(list), R.id.share_content_tv, "Newer notice").isShown());
    }

    @Test
    public void deletedShareMessagesAreGoneOnTheServer() throws Exception {
        cloud.addUser("owner7@example.com", "secret1");
        cloud.addUser("asker7@example.com", "secret1");
        Activity main = logInAs("asker7@example.com", true);
        // The asker sends two share requests to the same owner.
        ShareTest.askForShare(main, "owner7@example.com");
        ShareTest.askForShare(main, "owner7@example.com");
        final Activity list = ShareTest.shareMessages(logInAs("owner7@example.com", false));
        row(messages(list), R.id.share_content_tv, "asker7@example.com");
        // The test expects three rows on the owner's share list after those two requests.
        assertEquals(3, messages(list).getChildCount());

        // Child 1 is deleted singly, then the top-right button clears the rest, each step behind a
        // confirmation dialog.
        messages(list).getChildAt(1).findViewById(R.id.delete_iv).performClick();
        ShareTest.dialog().findViewById(R.id.confirm_rel).performClick();
        until("one message left", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return messages(list).getChildCount() == 2;
            }
        });
        list.findViewById(R.id.top_right_tv).performClick();
        ShareTest.dialog().findViewById(R.id.confirm_rel).performClick();
        untilShown(list, R.id.no_messages_linout);
        // Pulling down fetches the list from the server again. The list must still be empty after
        // a second of looper time, which shows the deletions reached the server, and the database
        // must hold no type 1 message.
        ShareTest.pullDown(list.findViewById(R.id.no_messages_linout));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        untilShown(list, R.id.no_messages_linout);
        assertTrue(new JPushMessageDao().getAllMessagesListFromType(1).isEmpty());
    }

    @Test
    public void aPushIsStoredNotifiedAndListed() throws Exception {
        cloud.addUser("reader3@example.com", "secret1");
        cloud.addMessage("reader3@example.com", 3, "Server notice");
        Activity main = logInAs("reader3@example.com", true);
        // The pushed time is a minute ahead of now, so it sorts above the server notice and its
        // HH:mm text can be compared exactly.
        long when = System.currentTimeMillis() + 60000;
        // A custom message (MESSAGE_RECEIVED) of type 3 and a notification (NOTIFICATION_RECEIVED)
        // of type 2 are pushed. Only the first is expected to produce a notification built by the
        // app.
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"id\":\"p1\",\"content\":\"Filter change due\",\"type\":3,"
                + "\"time\":" + when + "}", "m1", "Open the app");
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "{\"id\":\"p2\",\"content\":\"Spring sale\",\"type\":2,"
                + "\"time\":" + when + "}", "m2", "Spring sale");

        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
        Notification n = shadowOf(notifications()).getAllNotifications().get(0);
        // The notification's title comes from the payload's content and its text from the push's
        // message extra.
        assertEquals("Filter change due", shadowOf(n).getContentTitle().toString());
        assertEquals("Open the app", shadowOf(n).getContentText().toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MessageReciverActivity.class.getName(), tap.getComponent().getClassName());
        // Tapping the notification opens MessageReciverActivity, and the push's message id is
        // carried as "msgId".
        assertEquals("m1", tap.getStringExtra("msgId"));

        Activity centre = centre(main).get();
        category(centre, 2, "Spring sale");
        View system = category(centre, 3, "Filter change due");
        // The time is formatted with the JVM's default zone and locale, the same ones the app runs
        // under in this test.
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date(when)),
                ((TextView) system.findViewById(R.id.info_time_tv)).getText().toString());
        Activity list = openCategory(centre, 3);
        View pushed = row(messages(list), R.id.share_content_tv, "Filter change due");
        assertTrue(pushed.getTop() < row(messages(list), R.id.share_content_tv, "Server notice").getTop());
    }

    @Test
    public void aPushOpenedWhileLoggedInGoesToTheMessageCentre() throws Exception {
        cloud.addUser("reader4@example.com", "secret1");
        logInAs("reader4@example.com", true);
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, null, "m4", null);
        // The opened-notification broadcast starts one screen from the application, and that
        // screen starts the next. Two hops reach the message centre, which carries pushTag and the
        // message id.
        Activity centre = next(next(RuntimeEnvironment.getApplication()));
        assertTrue(centre instanceof NewsCenterActivity);
        assertTrue(centre.getIntent().getBooleanExtra("pushTag", false));
        assertEquals("m4", centre.getIntent().getStringExtra("msgId"));
    }

    @Test
    public void aPushOpenedBeforeTheAppRunsGoesThroughLogin() throws Exception {
        cloud.addUser("reader5@example.com", "secret1");
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, null, "m5", null);
        // With nobody logged in, the same two hops end on the login screen instead.
        Activity login = next(next(RuntimeEnvironment.getApplication()));
        assertTrue(login instanceof LoginActivity);
        // Three seconds of main-looper time pass before the form is used.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        AccountTest.logIn(login, "reader5@example.com", "secret1");
        Activity main = next(login);
        assertTrue(main instanceof MainActivity);
        Activity centre = next(main);
        assertTrue(centre instanceof NewsCenterActivity);
        // The message id survives the login and reaches the centre that the main screen opens.
        assertEquals("m5", centre.getIntent().getStringExtra("msgId"));
    }

    @Test
    public void aPushWithoutExtrasShowsNothing() throws Exception {
        cloud.addUser("reader6@example.com", "secret1");
        Activity main = logInAs("reader6@example.com", true);
        // One broadcast has no extras at all and the other has only a message text. Neither may
        // show a notification or light a category dot.
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, null, null, null);
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, null, null, "No payload");
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        Activity centre = centre(main).get();
        for (int type = 1; type <= 3; type++) {
            assertFalse(category(centre, type, "").findViewById(R.id.info_number_rel).isShown());
        }
    }

    @Test
    public void anEmptyServerListDropsShareMessagesButKeepsPushedNotices() throws Exception {
        cloud.addUser("reader7@example.com", "secret1");
        Activity main = logInAs("reader7@example.com", true);
        long now = System.currentTimeMillis();
        // A type 1 (share) push and a type 3 (system) push arrive together.
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "{\"id\":\"p8\",\"content\":\"A device for you\",\"type\":1,"
                + "\"time\":" + now + ",\"direction\":2,\"needHandle\":1,\"username\":\"x@example.com\"}", "m8", null);
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "{\"id\":\"p9\",\"content\":\"Pushed notice\",\"type\":3,"
                + "\"time\":" + now + "}", "m9", null);
        Activity centre = centre(main).get();
        // After the centre loads from the server, which has no messages for this user, the share
        // category shows nothing, while the pushed system notice is still listed.
        category(centre, 1, "");
        category(centre, 3, "Pushed notice");
        Activity list = openCategory(centre, 1);
        untilShown(list, R.id.no_messages_linout);
    }

    /** The message centre and a category list, once closed, no longer listen for pushes. */
    @Test
    public void closedMessageScreensStopListening() throws Exception {
        // Clearing LocalBroadcastManager's singleton drops receivers left by earlier tests, so
        // that only the two screens built below can register.
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        Robolectric.buildActivity(NewsCenterActivity.class).setup().pause().stop().destroy();
        Robolectric.buildActivity(MessageListActivity.class).setup().pause().stop().destroy();
        // LocalBroadcastManager.sendBroadcast returns false when no receiver matches the action.
        // Both screens ran through destroy, so neither may still be registered for
        // "update_message".
        assertFalse(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(new Intent("update_message")));
    }
}
