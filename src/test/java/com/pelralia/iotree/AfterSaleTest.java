/*
 * Exercises the after-sale tab: reporting a fault with device, fault tags, contact, address and
 * pictures, then listing, revoking, confirming, rating, following progress, downloading pictures
 * in the detail and pull-to-refresh. logInToAfterSale creates an account with one device and
 * returns the main screen's controller, so tests can pause and resume it as a phone would. The
 * cloud side moves orders forward through advanceOrder or drops them with removeOrder. The report
 * form is started for result: openReportForm saves that request in reportRequest, and send or a
 * manual cancel hands the form's result back with it. So openReportForm must run before either of
 * them. Most waits end when the latest progress dialog is no longer showing (waitIdle), and row
 * offsets every index by one for the pull header.
 */
package com.pelralia.iotree;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.pelralia.iotree.activity.AddEvaluateActivity;
import com.pelralia.iotree.activity.AddFaultAfterSaleActivity;
import com.pelralia.iotree.activity.AfterSaleDetailActivity;
import com.pelralia.iotree.activity.ExamimeEvaluateActivity;
import com.pelralia.iotree.activity.LookUpPictureActivity;
import com.pelralia.iotree.activity.QueryProgressActivity;
import com.pelralia.iotree.engine.ServiceSubmitTask;
import com.pelralia.iotree.storage.FileStorage;
import com.pelralia.iotree.widget.LimitTextLayout;
import com.pelralia.iotree.widget.PictureWall;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AfterSaleTest extends AppTestBase {

    /**
     * Holds the request intent of the last report form opened. JUnit builds a new instance for
     * each test, so it never carries over between tests.
     */
    private Intent reportRequest;

    /** A report with device, fault types, description and pictures from album and camera becomes an order. */
    @Test
    public void reportAFaultWithPicturesShowsTheOrderInTheTab() throws Exception {
        ActivityController<? extends Activity> main = logInToAfterSale("report@example.com", "C89346AA0001");
        Activity form = openReportForm(main);
        fillReport(form);
        ((LimitTextLayout) form.findViewById(R.id.mark_et)).getText().append("It rattles at night");
        addPicture(form, R.id.btn_album);
        addPicture(form, R.id.btn_take);
        // getContent lists one source per picture on the wall, the add tile excluded, in the order
        // they were added.
        List<PictureWall.Source> pictures = ((PictureWall) form.findViewById(R.id.picture_wall)).getContent();
        assertEquals(2, pictures.size());
        send(main, form);
        View row = row(main, 0);
        // A new order shows the handed state and the device name given in logInToAfterSale, and
        // its first button offers revoking.
        assertEquals(main.get().getString(R.string.handed), text(row, R.id.state_tv));
        assertEquals("Bedroom", text(row, R.id.ac_name_tv));
        assertEquals(main.get().getString(R.string.revoke_service), text(row, R.id.service_btn_first_tv));
        // Pictures are uploaded after the order, so each file is awaited until the cloud holds
        // identical bytes under its name.
        for (PictureWall.Source picture : pictures) {
            waitUploaded(new File(picture.getPath()));
        }
    }

    /** Empty list pulled, an order revoked, a repaired one confirmed. */
    @Test
    public void orderListPullsRevokesAndConfirms() throws Exception {
        ActivityController<? extends Activity> main = logInToAfterSale("list@example.com", "C89346AA0002");
        View empty = main.get().findViewById(R.id.no_after_sale_linout);
        assertTrue(empty.isShown());
        // Two faults reported meanwhile from another phone of the account: a pull on the empty tab fetches them.
        reportElsewhere(main.get(), "C89346AA0002");
        reportElsewhere(main.get(), "C89346AA0002");
        pull(empty);
        waitIdle();
        assertFalse(empty.isShown());
        assertEquals(main.get().getString(R.string.handed), text(row(main, 1), R.id.state_tv));
        // The service id is read from the row's label so the row can be checked again after
        // revoking.
        String revoked = serviceId(row(main, 1));
        row(main, 1).findViewById(R.id.service_btn_first_tv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_revok_rel).performClick();
        waitIdle();
        // The revoked order keeps its place and id, shows revoked, and hides its second button.
        assertEquals(revoked, serviceId(row(main, 1)));
        assertEquals(main.get().getString(R.string.revoked), text(row(main, 1), R.id.state_tv));
        assertEquals(View.GONE, row(main, 1).findViewById(R.id.service_btn_second_tv).getVisibility());

        String repaired = serviceId(row(main, 0));
        // Three steps on the cloud bring an order to repair_finish; advanceOrder returns true when
        // the cloud took the step.
        for (int i = 0; i < 3; i++) {
            assertTrue(cloud.advanceOrder(repaired));
        }
        pull(main.get().findViewById(R.id.after_sale_sale_list));
        waitIdle();
        assertEquals(main.get().getString(R.string.repair_finish), text(row(main, 0), R.id.state_tv));
        row(main, 0).findViewById(R.id.service_btn_first_tv).performClick();
        // Confirming the finish moves the order to before_evaluate, and its first button becomes
        // add_evaluate.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_finish_rel).performClick();
        waitIdle();
        assertEquals(main.get().getString(R.string.before_evaluate), text(row(main, 0), R.id.state_tv));
        assertEquals(main.get().getString(R.string.add_evaluate), text(row(main, 0), R.id.service_btn_first_tv));
    }

    /** A picture deleted before sending; the detail downloads the others and pages through them full size. */
    @Test
    public void orderDetailDownloadsItsPicturesAndPagesThem() throws Exception {
        ActivityController<? extends Activity> main = logInToAfterSale("detail@example.com", "C89346AA0003");
        Activity form = openReportForm(main);
        fillReport(form);
        for (int i = 0; i < 3; i++) {
            addPicture(form, R.id.btn_album);
        }
        PictureWall wall = (PictureWall) form.findViewById(R.id.picture_wall);
        List<PictureWall.Source> before = wall.getContent();
        // Tapping a picture starts the viewer for result. Robolectric does not start it, so it is
        // built from the recorded intent.
        wall.getChildAt(0).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(form).getNextStartedActivityForResult();
        Activity viewer = Robolectric.buildActivity(LookUpPictureActivity.class, asked.intent).setup().get();
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.rv_pictures);
        // Page 1 is the second of three pictures, so deleting it leaves the first and third, in
        // that order.
        pager.setCurrentItem(1);
        viewer.findViewById(R.id.iv_delete).performClick();
        viewer.findViewById(R.id.iv_back).performClick();
        // The viewer's result is handed to the form as the system would on return.
        shadowOf(form).receiveResult(asked.intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        List<PictureWall.Source> kept = wall.getContent();
        assertEquals(Arrays.asList(before.get(0).getPath(), before.get(2).getPath()),
                Arrays.asList(kept.get(0).getPath(), kept.get(1).getPath()));
        send(main, form);

        // Both pictures are gone from the phone: the detail fetches them from the cloud.
        File[] lost = {new File(kept.get(0).getPath()), new File(kept.get(1).getPath())};
        // The bytes are kept before the files are deleted so that the copies the detail downloads
        // can be compared with them.
        byte[][] sent = new byte[2][];
        for (int i = 0; i < 2; i++) {
            sent[i] = Files.readAllBytes(lost[i].toPath());
            waitUploaded(lost[i]);
        }
        // The deleted picture never reached the cloud.
        assertNull(cloud.uploadedFile(new File(before.get(1).getPath()).getName()));
        for (File f : lost) {
            assertTrue(f.delete());
        }
        ListView list = (ListView) main.get().findViewById(R.id.after_sale_sale_list);
        // Position 1 is used because the pull header takes position 0.
        list.performItemClick(row(main, 0), 1, 0);
        final Activity detail = AccountTest.next(main.get());
        assertTrue(detail instanceof AfterSaleDetailActivity);
        // Fault tags 1 and 2 picked in fillReport come back joined by a comma.
        assertEquals("Loud noise,Bad smell", text(detail, R.id.the_fault_type_tv));
        assertEquals("Ann Lee", text(detail, R.id.the_linked_people_tv));
        final PictureWall shown = (PictureWall) detail.findViewById(R.id.picture_wall);
        waitUntil("the pictures", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown.getContent().size() == 2;
            }
        });
        for (int i = 0; i < 2; i++) {
            // The detail writes the downloaded pictures back to the same paths, byte for byte.
            assertArrayEquals(sent[i], Files.readAllBytes(lost[i].toPath()));
        }
        shadowOf(Looper.getMainLooper()).idle();
        shown.getChildAt(0).performClick();
        Activity full = AccountTest.next(detail);
        // When the viewer is opened from the detail, the delete button is hidden.
        assertEquals(View.INVISIBLE, full.findViewById(R.id.iv_delete).getVisibility());
        ViewPager pages = (ViewPager) full.findViewById(R.id.rv_pictures);
        assertEquals(2, pages.getAdapter().getCount());
        pages.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // After paging, the newest pager child is the full-size image view.
        assertTrue(pages.getChildAt(pages.getChildCount() - 1) instanceof SubsamplingScaleImageView);
    }

    /** The progress screen draws the steps the service has gone through, with their times. */
    @Test
    public void progressShowsTheTimelineAsTheServiceAdvancedIt() throws Exception {
        // Truncating to whole seconds (for example 1234567 becomes 1234000) matches the second
        // precision of the displayed times, so a step in the same second still counts as not
        // before the start.
        long start = System.currentTimeMillis() / 1000 * 1000;
        ActivityController<? extends Activity> main = logInToAfterSale("progress@example.com", "C89346AA0004");
        report(main);
        String id = serviceId(row(main, 0));
        // Two cloud steps bring the order to the repair state checked below.
        cloud.advanceOrder(id);
        cloud.advanceOrder(id);
        reload(main);
        assertEquals(main.get().getString(R.string.repair), text(row(main, 0), R.id.state_tv));
        row(main, 0).findViewById(R.id.service_btn_second_tv).performClick();
        Activity progress = AccountTest.next(main.get());
        assertTrue(progress instanceof QueryProgressActivity);
        waitIdle();
        assertEquals(id, text(progress, R.id.service_id_tv));
        // Only the steps reached so far are shown; the later steps and the revoked step stay
        // hidden.
        for (int rel : new int[]{R.id.had_submit_rel, R.id.had_accepted_rel, R.id.repair_rel}) {
            assertTrue(progress.findViewById(rel).isShown());
        }
        for (int rel : new int[]{R.id.repair_finish_rel, R.id.before_evaluate_rel, R.id.had_evaluate_rel, R.id.revoked_rel}) {
            assertFalse(progress.findViewById(rel).isShown());
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long last = start;
        // Each shown time must lie between the previous one and now, so the timeline is in order.
        // Both the parse and the clock use the default time zone.
        for (int time : new int[]{R.id.had_submit_time_tv, R.id.had_accepted_time_tv, R.id.repair_after_sale_time_tv}) {
            long t = format.parse(text(progress, time)).getTime();
            assertTrue(t >= last && t <= System.currentTimeMillis());
            last = t;
        }
    }

    /** A completed order is rated (not without stars), then the rating is shown. */
    @Test
    public void rateACompletedOrderAndViewTheRating() throws Exception {
        ActivityController<? extends Activity> main = logInToAfterSale("rate@example.com", "C89346AA0005");
        report(main);
        String id = serviceId(row(main, 0));
        for (int i = 0; i < 3; i++) {
            cloud.advanceOrder(id);
        }
        reload(main);
        row(main, 0).findViewById(R.id.service_btn_first_tv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_finish_rel).performClick();
        waitIdle();
        // After the finish is confirmed, the first button opens the rating screen; main is paused
        // as it would be under that screen.
        row(main, 0).findViewById(R.id.service_btn_first_tv).performClick();
        main.pause();
        Activity rate = AccountTest.next(main.get());
        assertTrue(rate instanceof AddEvaluateActivity);
        ((LimitTextLayout) rate.findViewById(R.id.evaluate_et)).getText().append("Quick and tidy");
        // Submitting with no stars only shows a toast; after four stars are set, the submit closes
        // the screen.
        rate.findViewById(R.id.top_right_tv).performClick();
        assertEquals(rate.getString(R.string.please_add_evaluate), ShadowToast.getTextOfLatestToast());
        ((RatingBar) rate.findViewById(R.id.rb_score)).setRating(4);
        rate.findViewById(R.id.top_right_tv).performClick();
        waitFinished(rate);
        reload(main);
        assertEquals(main.get().getString(R.string.finished), text(row(main, 0), R.id.state_tv));
        row(main, 0).findViewById(R.id.service_btn_first_tv).performClick();
        Activity rating = AccountTest.next(main.get());
        assertTrue(rating instanceof ExamimeEvaluateActivity);
        waitIdle();
        // The rating is compared exactly, with a delta of 0.
        assertEquals(4f, ((RatingBar) rating.findViewById(R.id.rb_score)).getRating(), 0f);
        assertEquals("Quick and tidy", text(rating, R.id.evaluate_tv));
        assertFalse(text(rating, R.id.evaluate_time_tv).isEmpty());
    }

    /** Each missing field is named in turn and nothing is sent. */
    @Test
    public void reportWithMissingFieldsIsRefusedBeforeAnyRequest() throws Exception {
        ActivityController<? extends Activity> main = logInToAfterSale("missing@example.com", "C89346AA0006");
        Activity form = openReportForm(main);
        // Each tap on submit names the first empty field: device, fault type, contact name, phone,
        // then address. Filling one in reveals the next.
        refused(form, R.string.please_choose_fault_device);
        ((ViewGroup) form.findViewById(R.id.fault_device_choose)).getChildAt(0).performClick();
        refused(form, R.string.please_choose_fault_type);
        ((ViewGroup) form.findViewById(R.id.tv_fault_type)).getChildAt(0).performClick();
        refused(form, R.string.please_entry_linked_people);
        ((EditText) form.findViewById(R.id.linked_people_et)).setText("Ann Lee");
        refused(form, R.string.please_entry_linkded_tel);
        ((EditText) form.findViewById(R.id.linked_tel_et)).setText("13800001111");
        refused(form, R.string.pease_entry_address);
        // The form is closed by hand and main receives RESULT_CANCELED, so the tab stays empty
        // after reloading.
        form.finish();
        shadowOf(main.get()).receiveResult(reportRequest, Activity.RESULT_CANCELED, null);
        reload(main);
        assertTrue(main.get().findViewById(R.id.no_after_sale_linout).isShown());
    }

    /** The list still offers revoking, but the service has repaired the order: the cloud's refusal is shown. */
    @Test
    public void revokingARepairedOrderShowsTheRefusal() throws Exception {
        ActivityController<? extends Activity> main = logInToAfterSale("late@example.com", "C89346AA0007");
        report(main);
        String id = serviceId(row(main, 0));
        // The cloud repairs the order without a reload, so the row still offers revoking.
        for (int i = 0; i < 3; i++) {
            cloud.advanceOrder(id);
        }
        row(main, 0).findViewById(R.id.service_btn_first_tv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_revok_rel).performClick();
        waitIdle();
        // The cloud's refusal text is shown unchanged as a toast.
        assertEquals("the order is being worked on and cannot be revoked", ShadowToast.getTextOfLatestToast());
        pull(main.get().findViewById(R.id.after_sale_sale_list));
        waitIdle();
        assertEquals(main.get().getString(R.string.repair_finish), text(row(main, 0), R.id.state_tv));
    }

    /** The form is rebuilt while the camera app is open: the photo taken still joins the wall. */
    @Test
    public void aPhotoTakenWhileTheFormWasRebuiltIsKept() throws Exception {
        ActivityController<? extends Activity> main = logInToAfterSale("rebuilt@example.com", "C89346AA0008");
        Activity form = openReportForm(main);
        PictureWall wall = (PictureWall) form.findViewById(R.id.picture_wall);
        shadowOf(Looper.getMainLooper()).idle();
        wall.getChildAt(wall.getChildCount() - 1).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btn_take).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(form).getNextStartedActivityForResult();
        // The form is destroyed and rebuilt while the camera request is still open, and the result
        // goes to the rebuilt instance.
        Activity rebuilt = controllers.get(form).recreate().get();
        Uri target = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo is written under the name of the uri's last segment in the temp dir, where the
        // app expects the camera's file.
        OutputStream out = new FileOutputStream(new File(new FileStorage().getTempDir(), target.getLastPathSegment()));
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(rebuilt).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertEquals(1, ((PictureWall) rebuilt.findViewById(R.id.picture_wall)).getContent().size());
    }

    // ----- helpers -----

    /** The service drops the only order: the next pull shows the empty state again. */
    @Test
    public void anOrderGoneOnTheServerLeavesTheEmptyState() throws Exception {
        ActivityController<? extends Activity> main = logInToAfterSale("emptied@example.com", "C89346AA0004");
        View empty = main.get().findViewById(R.id.no_after_sale_linout);
        reportElsewhere(main.get(), "C89346AA0004");
        pull(empty);
        waitIdle();
        assertFalse(empty.isShown());
        // removeOrder returns true when the cloud had the order.
        assertTrue(cloud.removeOrder(serviceId(row(main, 0))));
        pull(main.get().findViewById(R.id.after_sale_sale_list));
        waitIdle();
        assertTrue(empty.isShown());
    }

    /** A pull that a parent takes over mid-drag puts the header back. */
    @Test
    public void aCancelledPullHidesTheHeaderAgain() throws Exception {
        ActivityController<? extends Activity> main = logInToAfterSale("cancel@example.com", "C89346AA0005");
        reportElsewhere(main.get(), "C89346AA0005");
        pull(main.get().findViewById(R.id.no_after_sale_linout));
        waitIdle();
        ListView list = (ListView) main.get().findViewById(R.id.after_sale_sale_list);
        // The header's top padding tracks how far it has been pulled out, so its resting value is
        // recorded first.
        View header = list.getChildAt(0);
        int hidden = header.getPaddingTop();
        long t = SystemClock.uptimeMillis();
        // Down, then a long drag, then CANCEL instead of UP, as when a parent view takes over the
        // gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 1500, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_CANCEL, 100, 1500, 0));
        assertEquals(hidden, header.getPaddingTop());
    }

    private static ActivityController<? extends Activity> logInToAfterSale(String user, String mac) throws Exception {
        cloud.addUser(user, "secret1");
        // The device registered with the account is the only choice on the report form.
        cloud.addDevice(user, mac, "E1", "Bedroom", "Hangzhou");
        Activity login = AppStart.launch();
        AccountTest.logIn(login, user, "secret1");
        ActivityController<? extends Activity> main = open(login);
        // Opening the tab loads its list, and waitIdle waits for that request.
        main.get().findViewById(R.id.tab_after_sale_tv).performClick();
        waitIdle();
        return main;
    }

    /** Submit is refused with the missing field's hint, before any request (which would show the HUD). */
    private static void refused(Activity form, int hint) {
        form.findViewById(R.id.submit_bt).performClick();
        assertEquals(form.getString(hint), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        // A null latest dialog, or one no longer showing, means that no request was started.
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(hud == null || !hud.isShowing());
    }

    /** Waits until the progress HUD of the last request is gone. */
    private static void waitIdle() throws Exception {
        waitUntil("the reply", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // This returns true at once when no dialog has ever been shown, and also when the
                // latest dialog is an older one that has closed.
                Dialog d = ShadowDialog.getLatestDialog();
                return d == null || !d.isShowing();
            }
        });
    }

    private static void waitFinished(final Activity activity) throws Exception {
        waitUntil("the screen to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    private static void waitUploaded(final File picture) throws Exception {
        // The bytes are read when this is called, so the file must still exist then; the cloud's
        // copy is looked up by file name.
        final byte[] bytes = Files.readAllBytes(picture.toPath());
        waitUntil("the upload of " + picture.getName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Arrays.equals(bytes, cloud.uploadedFile(picture.getName()));
            }
        });
    }

    /** Waits for the screen the activity starts next and creates it; its controller pauses and resumes it. */
    private static ActivityController<? extends Activity> open(Activity from) throws Exception {
        final ShadowActivity shadow = shadowOf(from);
        waitUntil("the next screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek leaves the intent in the queue, and getNextStartedActivity below takes it
                // out.
                return shadow.peekNextStartedActivity() != null;
            }
        });
        Intent started = shadow.getNextStartedActivity();
        // The activity class comes from the intent's component, and setup runs it through create,
        // start, resume and visible.
        return Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                .asSubclass(Activity.class), started).setup();
    }

    /** The user comes back to the app: the tab reloads its list. */
    private static void reload(ActivityController<? extends Activity> main) throws Exception {
        // Pausing and resuming the tab makes it reload its list.
        main.pause().resume();
        waitIdle();
    }

    private Activity openReportForm(ActivityController<? extends Activity> main) throws Exception {
        main.get().findViewById(R.id.add_after_sale_bt).performClick();
        // The request is kept so that results can be delivered to main; main is paused because the
        // form covers it.
        reportRequest = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        main.pause();
        return AccountTest.next(main.get());
    }

    private static void fillReport(Activity form) {
        ((ViewGroup) form.findViewById(R.id.fault_device_choose)).getChildAt(0).performClick();
        ViewGroup tags = (ViewGroup) form.findViewById(R.id.tv_fault_type);
        tags.getChildAt(1).performClick();
        tags.getChildAt(2).performClick();
        ((EditText) form.findViewById(R.id.linked_people_et)).setText("Ann Lee");
        ((EditText) form.findViewById(R.id.linked_tel_et)).setText("13800001111");
        ((LimitTextLayout) form.findViewById(R.id.address_et)).getText().append("12 Lake Road");
    }

    /** Reports a fault without pictures and comes back to the tab. */
    private void report(ActivityController<? extends Activity> main) throws Exception {
        Activity form = openReportForm(main);
        fillReport(form);
        send(main, form);
    }

    /** The request another phone of the same account sends for a report. */
    private static void reportElsewhere(Context context, String mac) throws Exception {
        // A one-slot array lets the anonymous handler record the reply's what code.
        final int[] reply = new int[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                reply[0] = msg.what;
            }
        };
        new ServiceSubmitTask(context, handler, mac, Arrays.asList("Loud noise"), "Ann Lee", "13800001111",
                "12 Lake Road", "", "").run();
        waitUntil("the report", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends only when the task reports ADD_SERVICE_SUCCESS; any other code
                // keeps it waiting.
                return reply[0] == AddFaultAfterSaleActivity.ADD_SERVICE_SUCCESS;
            }
        });
    }

    /** Sends the report; when it has gone the tab gets the form's result and shows again. */
    private void send(ActivityController<? extends Activity> main, Activity form) throws Exception {
        form.findViewById(R.id.submit_bt).performClick();
        waitFinished(form);
        // The form's result code and intent go back to main with the saved request, and then main
        // resumes and reloads.
        shadowOf(main.get()).receiveResult(reportRequest, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        main.resume();
        waitIdle();
    }

    /** Taps the wall's add tile, then album or camera in the popup, and answers as that app would. */
    private static void addPicture(Activity form, int button) throws Exception {
        PictureWall wall = (PictureWall) form.findViewById(R.id.picture_wall);
        // Idling lays the wall out so that its last child, the add tile, can be tapped.
        shadowOf(Looper.getMainLooper()).idle();
        wall.getChildAt(wall.getChildCount() - 1).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(button).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(form).getNextStartedActivityForResult();
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        if (button == R.id.btn_album) {
            Thread.sleep(2); // the app names its copies by the millisecond
            // The album answer gives a file uri in the cache dir as the result's data.
            File picked = new File(form.getCacheDir(), "album" + SystemClock.uptimeMillis() + ".jpg");
            OutputStream out = new FileOutputStream(picked);
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            shadowOf(form).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        } else {
            // The camera writes where the FileProvider uri points: the app's temp dir.
            Uri target = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // The camera answer writes to the temp dir under the uri's last segment and returns no
            // data, as a camera app would.
            OutputStream out = new FileOutputStream(new File(new FileStorage().getTempDir(), target.getLastPathSegment()));
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            shadowOf(form).receiveResult(asked.intent, Activity.RESULT_OK, null);
        }
    }

    /** A finger pulls the view down well past its refresh header and lets go. */
    private static void pull(View view) {
        // The finger goes down at y=10, drags to 300 and then 1500, and lifts there, far enough to
        // trigger a refresh.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 1500, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 1500, 0));
    }

    /** The list's row of the order at index (the list's first row is the pull header). */
    private static View row(ActivityController<? extends Activity> main, int index) {
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts only the rows laid out on screen, and index + 1 skips the header, so
        // an order that is off screen gives null.
        return ((ListView) main.get().findViewById(R.id.after_sale_sale_list)).getChildAt(index + 1);
    }

    private static String serviceId(View row) {
        // The label is the service_id string followed by the id, so removing the label's length
        // leaves only the id.
        return text(row, R.id.service_id_tv).substring(row.getResources().getString(R.string.service_id).length());
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
