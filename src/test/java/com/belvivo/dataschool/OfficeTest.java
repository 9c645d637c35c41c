/*
 * Drives the app's office screens end to end under Robolectric: leave requests, event and
 * emergency reports, checkpoint inspection, teacher sign-in and the teacher contact list. Each
 * test signs in with the inherited signIn, opens a menu entry with openMenu, fills the form by
 * clicking views and answering dialogs, and then checks both the screen and the last record that
 * server() stored. Activities the app starts (pickers, album, camera, settings) are never run on
 * their own; the test captures the intent, plays the activity's part and hands the result back
 * with receiveResult, then calls idle. Two @Before methods grant storage and camera permissions
 * and point the JVM's HTTP proxy at the server's port, and @After puts the earlier proxy
 * properties back. The private helpers at the end build location fixes, small JPEG files, touch
 * events and date and time picks.
 */
package com.belvivo.dataschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvivo.dataschool.cdjitou.R;
import com.darsh.multipleimageselect.models.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.server.Json;

/** Leave, event and emergency reports, inspection, teacher sign-in and contacts. */
public class OfficeTest extends AppTestBase {

    /**
     * Runs before every test, so the storage and camera permissions are already held whenever a
     * test picks or takes a photo.
     */
    @Before
    public void grantDevicePermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    // ------------------------------------------------------------------ leave

    @Test
    public void leaveWithAgentCourseSubstituteAndPhotoIsStored() throws Exception {
        // signIn returns the main activity after login, and every screen below is reached from it
        // through openMenu with a menu key.
        MainActivity main = signIn("teacher1", "123456");
        LeaveFragment leave = (LeaveFragment) openMenu(main, "TeacherAttendance");
        View root = leave.getView();
        ListView agents = root.findViewById(R.id.leave_agent_listView);
        // Waits until the duty list shows one row per entry in the server's attendanceWorks list,
        // so that row 0 exists before it is clicked further down.
        waitFor("works", () -> agents.getAdapter().getCount() == server().list("attendanceWorks").size());
        EditText hours = root.findViewById(R.id.leave_hour_unit_editText);
        // The hours field turning enabled is the test's sign that the leave form has finished
        // loading; the duration fields are filled only after that.
        waitFor("model", hours::isEnabled);

        // The month argument is zero-based, as in DatePicker, so 2 appears as 03 in the text
        // checked below; hour 8 and minute 0 show as 08:00.
        pickDateTime(root, R.id.leave_start_container, 2031, 2, 3, 8, 0);
        pickDateTime(root, R.id.leave_end_container, 2031, 2, 4, 17, 30);
        // The screen shows minutes only, while the stored StartDateTime checked near the end
        // carries an extra ":00" for seconds.
        assertEquals("2031-03-03 08:00", ((TextView) root.findViewById(R.id.leave_start_textView)).getText().toString());

        click(root, R.id.type_dropdown_container);
        waitFor("type dialog", () -> listDialog() != null);
        // The type dialog's title must be the select_type string before an entry is chosen from
        // it.
        assertEquals(main.getString(R.string.select_type),
            ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_textView)).getText().toString());
        chooseInList("病假");
        assertEquals("病假", ((TextView) root.findViewById(R.id.type_value_textView)).getText().toString());

        // an agent teacher for the first duty
        forgetStarted(main);
        // Clicking the first duty row opens the teacher picker. The wait below only peeks at the
        // started intent, so started() can still consume it.
        agents.performItemClick(agents.getChildAt(0), 0, 0);
        waitFor("teacher picker", () -> shadowOf(main).peekNextStartedActivity() != null);
        TeacherPickActivity picker = started(main, TeacherPickActivity.class);
        // The request intent is kept because receiveResult needs that same intent to route the
        // picker's result back to the activity that started it.
        Intent pickIntent = picker.getIntent();
        ListView teachers = picker.findViewById(R.id.country_lvcountry);
        // The row is located by name and not by a fixed position, so the test does not depend on
        // how the picker sorts its teachers.
        int li = indexOfTeacher(teachers, "李强");
        teachers.performItemClick(null, li, li);
        // Choosing a teacher finishes the picker on its own, and that finish is where its result
        // code and data come from.
        assertTrue(picker.isFinishing());
        // Robolectric does not pass results between activities, so the picker's result is handed
        // to the main activity here by hand. idle then lets the fragment update the duty row.
        shadowOf(main).receiveResult(pickIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        assertEquals("李强", ((TextView) agents.getChildAt(0).findViewById(R.id.agent_value_textView)).getText().toString());

        // a course substitute for the third lesson of the selected day
        ListView courses = root.findViewById(R.id.leave_class_agent_listView);
        // The first course row opens the week picker, where a lesson slot is chosen and a
        // substitute is assigned to it.
        courses.performItemClick(courses.getChildAt(0), 0, 0);
        CourseAgentPickerActivity week = started(main, CourseAgentPickerActivity.class);
        Intent weekIntent = week.getIntent();
        androidx.recyclerview.widget.RecyclerView slots = week.findViewById(R.id.which_course_recyclerView);
        // A RecyclerView created under Robolectric has no children until it is measured and laid
        // out. Without these two calls, findViewHolderForAdapterPosition(3) would return null.
        slots.measure(0, 0);
        slots.layout(0, 0, 720, 2000);
        // Adapter position 3 is the slot that the which_course check further down expects to be
        // formatted with the number 3.
        slots.findViewHolderForAdapterPosition(3).itemView.performClick();
        // This picker is started by the week activity, not by the main activity, so its result
        // must go back to the week activity.
        TeacherPickActivity slotPicker = started(week, TeacherPickActivity.class);
        Intent slotIntent = slotPicker.getIntent();
        ListView slotTeachers = slotPicker.findViewById(R.id.country_lvcountry);
        int wang = indexOfTeacher(slotTeachers, "王芳");
        slotTeachers.performItemClick(null, wang, wang);
        // teacher1 teaches two classes: the class is chosen in a list dialog
        chooseInList("三年级二班");
        assertTrue(slotPicker.isFinishing());
        shadowOf(week).receiveResult(slotIntent, shadowOf(slotPicker).getResultCode(), shadowOf(slotPicker).getResultIntent());
        idle();
        // The title's right button confirms the week choice and finishes the week activity. Only
        // then does the week's result go back to the main activity.
        week.findViewById(R.id.title_right_btn).performClick();
        assertTrue(week.isFinishing());
        shadowOf(main).receiveResult(weekIntent, shadowOf(week).getResultCode(), shadowOf(week).getResultIntent());
        idle();
        // The course row joins the teacher's name and the class with one space, the same text that
        // the stored Course field must end with.
        assertEquals("王芳 三年级二班", ((TextView) courses.getChildAt(0).findViewById(R.id.teacher_textView)).getText().toString());
        assertEquals(String.format(main.getString(R.string.which_course), 3),
                ((TextView) courses.getChildAt(0).findViewById(R.id.which_course_textView)).getText().toString());

        // a photo from the album
        android.widget.GridView photos = root.findViewById(R.id.leave_upload_pic_gridView);
        // The last cell of the photo grid is the add button, so clicking position count − 1 opens
        // the photo source list.
        photos.performItemClick(null, photos.getAdapter().getCount() - 1, 0);
        // Entry 0 of photo_from_array starts the album picker, as the next assertion checks. The
        // event test uses entry 1, which starts the camera.
        chooseInList(main.getResources().getStringArray(R.array.photo_from_array)[0]);
        Intent album = shadowOf(main).getNextStartedActivity();
        assertEquals(com.darsh.multipleimageselect.activities.AlbumSelectActivity.class.getName(), album.getComponent().getClassName());
        ArrayList<Image> picked = new ArrayList<>();
        // The Image points at a real JPEG file on disk, so the upload sends actual bytes that the
        // server can store and return from getFile.
        picked.add(new Image(1, "a.jpg", jpeg("leave").getAbsolutePath(), true));
        // The album's reply carries the chosen images as a parcelable list under the "images"
        // extra.
        shadowOf(main).receiveResult(album, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", picked));
        idle();
        // Two cells means the one picked photo plus the add button.
        assertEquals(2, photos.getAdapter().getCount());

        ((EditText) root.findViewById(R.id.leave_day_unit_editText)).setText("1");
        hours.setText("1");
        ((EditText) root.findViewById(R.id.leave_minute_unit_editText)).setText("30");
        ((EditText) root.findViewById(R.id.leave_description_editText)).setText("看病 leave-" + System.nanoTime());
        String text = ((EditText) root.findViewById(R.id.leave_description_editText)).getText().toString();
        click(root, R.id.submit_button);
        // The submit_success dialog appears only after the server replies, so the record is read
        // after this wait and not before.
        waitFor("submit reply", () -> main.getString(R.string.submit_success).equals(dialogText()));

        // last() reads the newest entry of the named server list, which is the record this test
        // just sent.
        Map<String, Object> rec = last("attendanceRecords");
        assertEquals(text, rec.get("Content"));
        assertEquals("2031-03-03 08:00:00", rec.get("StartDateTime"));
        // The stored Type is the category's ItemValue looked up by its ItemName, not the name
        // shown in the form.
        assertEquals(Json.str(server().find("attendanceCategories", "ItemName", "病假"), "ItemValue"), rec.get("Type"));
        assertEquals("李强", Json.str(Json.map(Json.list(rec.get("Works")).get(0)), "AssignedTeacher"));
        // The Course field may carry text in front of the teacher and class, so only its ending is
        // compared.
        assertTrue(Json.str(Json.map(Json.list(rec.get("Courses")).get(0)), "Course").endsWith("王芳 三年级二班"));
        assertEquals(1, Json.list(rec.get("Imgs")).size());
        // The image reference in the record must resolve to a file that the server actually
        // received.
        assertNotNull(server().getFile((String) Json.list(rec.get("Imgs")).get(0)));
        // the form is reset
        assertEquals("", ((TextView) root.findViewById(R.id.leave_start_textView)).getText().toString());
    }

    /**
     * Checks that the week picker's first day is a Sunday even when the default locale starts
     * weeks on Monday.
     */
    @Test
    public void substituteWeekStartsOnSundayWhateverTheLocale() {
        // The default locale is JVM-wide, so it is saved here and restored in the finally block;
        // otherwise later tests would run under the French locale.
        java.util.Locale saved = java.util.Locale.getDefault();
        java.util.Locale.setDefault(java.util.Locale.FRANCE); // weeks start on Monday there
        try {
            MainActivity main = signIn("teacher1", "123456");
            LeaveFragment leave = (LeaveFragment) openMenu(main, "TeacherAttendance");
            ListView courses = leave.getView().findViewById(R.id.leave_class_agent_listView);
            courses.performItemClick(courses.getChildAt(0), 0, 0);
            waitFor("week picker", () -> shadowOf(main).peekNextStartedActivity() != null);
            CourseAgentPickerActivity week = started(main, CourseAgentPickerActivity.class);
            java.util.Calendar day = java.util.Calendar.getInstance();
            // The date heading shows today in the yyyy年MM月dd日 pattern, built here with the same
            // Calendar that is reused below.
            assertEquals(new java.text.SimpleDateFormat("yyyy年MM月dd日").format(day.getTime()),
                    ((TextView) week.findViewById(R.id.date_textView)).getText().toString());
            // The first child of the day bar stores its day as epoch milliseconds under
            // tag_key_date. Loading that value into the calendar gives its weekday.
            day.setTimeInMillis((long) ((ViewGroup) week.findViewById(R.id.day_bar_container)).getChildAt(0).getTag(R.id.tag_key_date));
            assertEquals(java.util.Calendar.SUNDAY, day.get(java.util.Calendar.DAY_OF_WEEK));
        } finally {
            java.util.Locale.setDefault(saved);
        }
    }

    @Test
    public void leaveWithoutEndTimeShowsHint() {
        // With a start time picked and no end time, submitting must stop with the leave_end_hint
        // dialog. The check needs no wait, since no server call is involved.
        MainActivity main = signIn("teacher1", "123456");
        LeaveFragment leave = (LeaveFragment) openMenu(main, "TeacherAttendance");
        View root = leave.getView();
        pickDateTime(root, R.id.leave_start_container, 2031, 2, 3, 8, 0);
        click(root, R.id.submit_button);
        assertEquals(main.getString(R.string.leave_end_hint), dialogText());
    }

    // ------------------------------------------------------------------ event report

    @Test
    public void eventReportWithCameraPhotoIsStored() throws Exception {
        // Covers an event report whose photo comes from the camera, and checks which fields the
        // form clears after a successful send.
        MainActivity main = signIn("teacher1", "123456");
        Fragment event = openMenu(main, "EventSubmit");
        assertTrue(event instanceof EventSubmitFragment);
        View root = event.getView();
        click(root, R.id.type_container);
        waitFor("type dialog", () -> listDialog() != null);
        chooseInList("卫生问题");
        ((EditText) root.findViewById(R.id.address_value_editText)).setText("三楼东侧");
        String text = "厕所漏水 " + System.nanoTime();
        ((EditText) root.findViewById(R.id.contentinput)).setText(text);

        // Drops intents started earlier, so the next started intent is the one opened by the photo
        // source choice.
        forgetStarted(main);
        android.widget.GridView photos = root.findViewById(R.id.photos);
        photos.performItemClick(null, photos.getAdapter().getCount() - 1, 0);
        // Entry 1 of photo_from_array starts the system camera through ACTION_IMAGE_CAPTURE, as
        // the next assertion checks.
        chooseInList(main.getResources().getStringArray(R.array.photo_from_array)[1]);
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // No camera runs under Robolectric, so the JPEG is copied to the path that
        // AppHelper.getTempPhotoFile gives. REPLACE_EXISTING allows a file left there by an
        // earlier test.
        java.nio.file.Files.copy(jpeg("event").toPath(), com.belvivo.dataschool.util.AppHelper.getTempPhotoFile().toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // The camera's reply has no data intent; the photo comes from the temp file written just
        // above.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
        assertEquals(2, photos.getAdapter().getCount());

        click(root, R.id.next_button);
        // "report received" is the server's reply text, shown in a dialog once the upload is done.
        waitFor("reply", () -> "report received".equals(dialogText()));
        Map<String, Object> rec = last("events");
        assertEquals(text, rec.get("Content"));
        assertEquals("卫生问题", rec.get("Type"));
        assertEquals("三楼东侧", rec.get("Address"));
        assertNotNull(server().getFile((String) Json.list(rec.get("Imgs")).get(0)));
        // type, text and photos are cleared, the address stays
        assertEquals("", ((EditText) root.findViewById(R.id.contentinput)).getText().toString());
        assertEquals("三楼东侧", ((EditText) root.findViewById(R.id.address_value_editText)).getText().toString());
        // One cell left means only the add button remains, so the photos were cleared.
        assertEquals(1, photos.getAdapter().getCount());
    }

    @Test
    public void eventReportWithoutAddressShowsHint() {
        // A type and text without an address must stop at the event_address_hint dialog before
        // anything is sent.
        MainActivity main = signIn("teacher1", "123456");
        View root = openMenu(main, "EventSubmit").getView();
        click(root, R.id.type_container);
        waitFor("type dialog", () -> listDialog() != null);
        chooseInList("设施损坏");
        ((EditText) root.findViewById(R.id.contentinput)).setText("门坏了");
        click(root, R.id.next_button);
        assertEquals(main.getString(R.string.event_address_hint), dialogText());
    }

    // ------------------------------------------------------------------ emergency report

    @Test
    public void emergencyHeldButtonSendsTypeTextPhotoAndPosition() throws Exception {
        // Covers an emergency report: the position shown from a GPS fix, and a send that happens
        // only while the button is held down.
        MainActivity main = signIn("teacher1", "123456");
        // gpsOn must run before the fragment opens, so that the location permissions and providers
        // are already on when it asks for updates.
        LocationManager lm = gpsOn(main);
        Fragment emergency = openMenu(main, "EmergencySubmit");
        assertTrue(emergency instanceof EmergencySubmitFragment);
        View root = emergency.getView();
        TextView gps = root.findViewById(R.id.gps_textView);
        // The position text starts with the server's emergencyNotice value, and the coordinates
        // are appended once a fix arrives.
        waitFor("notice", () -> gps.getText().toString().startsWith(Json.str(server().root(), "emergencyNotice")));
        // With a fix of 30.5 and 104.25, the text ends with "(30.5, 104.25)", latitude first.
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 30.5, 104.25));
        idle();
        // The text itself is passed as the assertion message, so a failure shows what was
        // displayed.
        assertTrue(gps.getText().toString(), gps.getText().toString().endsWith("(30.5, 104.25)"));

        click(root, R.id.type_container);
        waitFor("type dialog", () -> listDialog() != null);
        chooseInList("受伤");
        String text = "学生摔倒 " + System.nanoTime();
        ((EditText) root.findViewById(R.id.contentinput)).setText(text);
        forgetStarted(main);
        android.widget.GridView photos = root.findViewById(R.id.photos);
        photos.performItemClick(null, photos.getAdapter().getCount() - 1, 0);
        chooseInList(main.getResources().getStringArray(R.array.photo_from_array)[0]);
        ArrayList<Image> picked = new ArrayList<>();
        picked.add(new Image(1, "e.jpg", jpeg("emergency").getAbsolutePath(), true));
        // The album intent is taken and answered in one step; the reply has the same "images"
        // extra as in the leave test.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("images", picked));
        idle();

        // The count is read before the press, so the wait below can tell when a new emergency
        // record has arrived.
        int before = server().list("emergencies").size();
        View send = root.findViewById(R.id.next_button);
        // The button is pressed down and held. The upload must finish and its toast must show
        // before the finger is lifted.
        touch(send, MotionEvent.ACTION_DOWN);
        waitFor("upload", () -> server().list("emergencies").size() > before && "report received".equals(ShadowToast.getTextOfLatestToast()));
        touch(send, MotionEvent.ACTION_UP);
        Map<String, Object> rec = last("emergencies");
        assertEquals(text, rec.get("Content"));
        assertEquals("受伤", rec.get("Type"));
        // The stored Address joins latitude and longitude with a hyphen: 30.5 and 104.25 give
        // "30.5-104.25".
        assertEquals("30.5-104.25", rec.get("Address"));
        assertNotNull(server().getFile((String) Json.list(rec.get("Imgs")).get(0)));
    }

    @Test
    public void emergencyShortPressOnlyHints() throws Exception {
        MainActivity main = signIn("teacher1", "123456");
        gpsOn(main);
        View root = openMenu(main, "EmergencySubmit").getView();
        View send = root.findViewById(R.id.next_button);
        touch(send, MotionEvent.ACTION_DOWN);
        // Pressing down with no type chosen shows the emergency_ype_hint dialog at once.
        assertEquals(main.getString(R.string.emergency_ype_hint), dialogText());

        click(root, R.id.type_container);
        waitFor("type dialog", () -> listDialog() != null);
        chooseInList("火警");
        int before = server().list("emergencies").size();
        touch(send, MotionEvent.ACTION_DOWN);
        // Lifting right after the press shows the long_press_three_seconds_hint toast instead of
        // sending.
        touch(send, MotionEvent.ACTION_UP);
        assertEquals(main.getString(R.string.long_press_three_seconds_hint), ShadowToast.getTextOfLatestToast());
        // Sleeps in real time and then drains the main looper, so any delayed send has had a
        // chance to run. The record count must still be the same.
        Thread.sleep(1700);
        idle();
        assertEquals(before, server().list("emergencies").size());
    }

    // ------------------------------------------------------------------ inspection

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the photo is shown through ImageView.setImageURI, which legacy graphics can't decode
    public void inspectionOfScannedCheckpointStoresPhotoAndStatus() throws Exception {
        // Covers a checkpoint inspection: scan a code, confirm the page, take a front-camera
        // photo, then send a status.
        MainActivity main = signIn("teacher1", "123456");
        View scanner = openMenu(main, "Inspect").getView();
        // scanAndConfirm leaves the checkpoint web page showing and returns its confirm button.
        // Clicking it switches the content area to the inspection form.
        View confirm = scanAndConfirm(main, scanner, "INSPECT-002");
        confirm.performClick();
        idle();
        Fragment inspect = main.getSupportFragmentManager().findFragmentById(R.id.content_main);
        assertTrue(inspect instanceof InspectSubmitFragment);
        View root = inspect.getView();

        forgetStarted(main);
        // Tapping the picture starts the app's own FrontCameraActivity, not the system camera.
        click(root, R.id.pic_imageView);
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(FrontCameraActivity.class.getName(), camera.getComponent().getClassName());
        // As in the event test, the photo is written where getTempPhotoFile points before the
        // camera's OK result is delivered.
        java.nio.file.Files.copy(jpeg("inspect").toPath(), com.belvivo.dataschool.util.AppHelper.getTempPhotoFile().toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
        // The remove button only becomes visible once a photo has been taken.
        assertEquals(View.VISIBLE, root.findViewById(R.id.remove_imageView).getVisibility());
        assertNull(root.findViewById(R.id.pic_imageView).getContentDescription()); // no "Add" word over the photo

        // nanoTime keeps the status unique, so the last inspection record is known to be this one.
        String status = "器材完好 " + System.nanoTime();
        ((EditText) root.findViewById(R.id.inspect_editText)).setText(status);
        click(root, R.id.submit_button);
        waitFor("reply", () -> main.getString(R.string.submit_success).equals(dialogText()));
        Map<String, Object> rec = last("inspections");
        // The record keeps the scanned code as InspectCode, next to the status text and the stored
        // picture file.
        assertEquals("INSPECT-002", rec.get("InspectCode"));
        assertEquals(status, rec.get("Status"));
        assertNotNull(server().getFile((String) rec.get("Picture")));
    }

    @Test
    public void inspectionWithoutPhotoShowsHint() {
        MainActivity main = signIn("teacher1", "123456");
        // A status without a photo must stop at the take_pic_hint dialog.
        View confirm = scanAndConfirm(main, openMenu(main, "Inspect").getView(), "INSPECT-001");
        confirm.performClick();
        idle();
        View root = main.getSupportFragmentManager().findFragmentById(R.id.content_main).getView();
        ((EditText) root.findViewById(R.id.inspect_editText)).setText("正常");
        click(root, R.id.submit_button);
        assertEquals(main.getString(R.string.take_pic_hint), dialogText());
    }

    /** Hands the code to the scanner, waits for the checkpoint page and returns its "confirm" title button. */
    private static View scanAndConfirm(MainActivity main, View scanner, String code) {
        // deliverScanResult feeds the code to the ZBar view as if it had been read. The true
        // result is asserted, so a rejected code fails here.
        assertTrue(((cn.bingoogolapple.qrcode.zbar.ZBarView) scanner.findViewById(R.id.zbarview)).deliverScanResult(code));
        waitFor("checkpoint page", () -> main.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof WebViewFragment);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // the page starts loading 10 ms later
        // The checkpoint page's right title button must read "confirm" before it is returned.
        TextView confirm = main.getSupportFragmentManager().findFragmentById(R.id.content_main).getView().findViewById(R.id.title_right_btn);
        assertEquals(main.getString(R.string.confirm), confirm.getText().toString());
        return confirm;
    }

    // ------------------------------------------------------------------ teacher sign-in

    @Test
    public void signInAndOutUseServerClockAndPosition() {
        // Covers sign-in and sign-out: a clock that keeps running, the position at each click, and
        // records marked 0 for in and 1 for out.
        MainActivity main = signIn("teacher1", "123456");
        LocationManager lm = gpsOn(main);
        View root = openMenu(main, "TeacherSignIn").getView();
        // The content area becomes visible only after the clock time has been fetched through the
        // proxy set up in timeHostIsTheStandIn.
        waitFor("server clock", () -> root.findViewById(R.id.content_container).getVisibility() == View.VISIBLE);
        TextView time = root.findViewById(R.id.time_textView);
        // The date is compared in yyyy-MM-dd with the CHINA locale, the pattern the screen uses.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA).format(new java.util.Date()),
                ((TextView) root.findViewById(R.id.date_textView)).getText().toString());
        String shown = time.getText().toString();
        // Advancing the main looper by one second must change the shown time, which proves the
        // clock ticks on its own.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(!shown.equals(time.getText().toString()));

        // The click comes before the location fix; the sign-in is sent only once the fix arrives
        // on the line after.
        click(root, R.id.sign_in_textView);
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 30.66, 104.07));
        waitFor("sign-in reply", () -> String.valueOf(dialogText()).startsWith("signed in at "));
        // This screen shows longitude first, "(104.07, 30.66)", unlike the emergency screen, which
        // puts latitude first.
        assertEquals("(104.07, 30.66)", ((TextView) root.findViewById(R.id.gps_textView)).getText().toString());
        Map<String, Object> in = last("signIns");
        // Category "0" marks a sign-in; the sign-out further down must store "1".
        assertEquals("0", in.get("Category"));
        assertEquals("104.07", in.get("Longitude"));
        assertEquals("30.66", in.get("Latitude"));
        // the time sent is the one the server clock shows
        assertEquals(((TextView) root.findViewById(R.id.date_textView)).getText() + " " + time.getText(), in.get("SignInTime"));
        assertEquals("signed in at " + in.get("SignInTime"), dialogText());

        click(root, R.id.sign_out_textView);
        // The sign-out fix comes from the network provider, so either provider is enough to
        // complete the request.
        shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 30.67, 104.08));
        waitFor("sign-out reply", () -> String.valueOf(dialogText()).startsWith("signed out at "));
        assertEquals("1", last("signIns").get("Category"));
    }

    @Test
    public void signInWithGpsOffOffersLocationSettings() {
        // With GPS off, the sign-in click must offer the location settings and send nothing.
        MainActivity main = signIn("teacher1", "123456");
        LocationManager lm = gpsOn(main);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        View root = openMenu(main, "TeacherSignIn").getView();
        int before = server().list("signIns").size();
        click(root, R.id.sign_in_textView);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.turn_on_location_hint), shadowOf(dialog).getMessage().toString());
        forgetStarted(main);
        // The positive button starts the system location settings through the
        // LOCATION_SOURCE_SETTINGS action, as the next lines check.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(main).getNextStartedActivity().getAction());
        assertEquals(before, server().list("signIns").size());
    }

    /**
     * The proxy settings found before the test; null means the property was not set.
     */
    private String proxyHost, proxyPort;

    /** The sign-in clock's time host, named in the code, is reached through the JVM's proxy setting: the stand-in. */
    @Before
    public void timeHostIsTheStandIn() {
        // The old values are read before they are overwritten, so restoreProxy can put them back.
        proxyHost = System.getProperty("http.proxyHost");
        proxyPort = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The port is parsed from the server's base URL, so HTTP requests through the proxy go to
        // that server on localhost.
        System.setProperty("http.proxyPort", String.valueOf(android.net.Uri.parse(server().getBaseUrl()).getPort()));
    }

    /**
     * Runs after every test, so the proxy change does not leak into other test classes in the same
     * JVM.
     */
    @After
    public void restoreProxy() {
        restore("http.proxyHost", proxyHost);
        restore("http.proxyPort", proxyPort);
    }

    private static void restore(String key, String value) {
        // System.setProperty throws on a null value, so a property that was unset before is
        // cleared instead.
        if (value == null) System.clearProperty(key);
        else System.setProperty(key, value);
    }

    // ------------------------------------------------------------------ teacher contacts

    @Test
    public void contactsSearchIndexAndCall() {
        // Covers the contact list: its order, the letter index bar, search by phone number and by
        // name, and the dial intent.
        MainActivity main = signIn("teacher1", "123456");
        View root = openMenu(main, "TeacherContacts").getView();
        ListView list = root.findViewById(R.id.country_lvcountry);
        // At least two rows are needed for the order check on the next line.
        waitFor("teachers", () -> list.getAdapter().getCount() >= 2);
        assertTrue(indexOfTeacher(list, "李强") < indexOfTeacher(list, "王芳"));

        // the index bar: touching "W" shows the letter and jumps to its section
        View bar = root.findViewById(R.id.sidrbar);
        // The position of "W" in SideBar.LETTERS tells which band of the bar to touch.
        int w = java.util.Arrays.asList(com.example.sortlistview.SideBar.LETTERS).indexOf("W");
        // The bar's height is split into 27 equal bands, and the touch lands in the middle of band
        // w. For a height of 270 and w = 3, y is 35.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, (w + 0.5f) * bar.getHeight() / 27f, 0));
        idle();
        assertEquals("W", ((TextView) root.findViewById(R.id.dialog)).getText().toString());
        assertEquals(View.VISIBLE, root.findViewById(R.id.dialog).getVisibility());

        // search by phone number
        ((EditText) root.findViewById(R.id.search_editText)).setText("13800000002");
        idle();
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        // Clicking the result opens a dialog whose text is make_call filled with the name and the
        // number.
        assertEquals(String.format(main.getString(R.string.make_call), "李强", "13800000002"), exitDialogText());
        forgetStarted(main);
        // Confirming starts ACTION_DIAL with a tel: URI. It opens the dialer rather than placing
        // the call.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800000002", dial.getDataString());

        // search by name
        ((EditText) root.findViewById(R.id.search_editText)).setText("王");
        idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(0, indexOfTeacher(list, "王芳"));
    }

    // ------------------------------------------------------------------ helpers

    private static LocationManager gpsOn(Activity a) {
        // Grants both location permissions and turns on location with the GPS and network
        // providers. The manager is returned so that tests can simulate fixes or switch a provider
        // off.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return lm;
    }

    /**
     * Builds a fix for the given provider. Its time is set to the current clock, so the fix
     * carries a real timestamp.
     */
    private static Location fix(String provider, double lat, double lon) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    private static void touch(View v, int action) {
        // The event is at (5, 5) inside the view, with the current uptime. idle runs the handlers
        // the touch posted before the caller checks anything.
        v.dispatchTouchEvent(MotionEvent.obtain(0, android.os.SystemClock.uptimeMillis(), action, 5, 5, 0));
        idle();
    }

    /** Drops intents started before (sign-in may leave one behind), so started() sees the next tap's. */
    private static void forgetStarted(Activity a) {
        // Each call removes one queued intent, so the empty loop stops once the queue is empty.
        while (shadowOf(a).getNextStartedActivity() != null) { }
    }

    private static Map<String, Object> last(String list) {
        List<Object> l = server().list(list);
        // Returns the newest entry; an empty list throws IndexOutOfBoundsException.
        return Json.map(l.get(l.size() - 1));
    }

    private static void pickDateTime(View root, int row, int y, int m, int d, int h, int min) {
        // The row opens a date dialog; confirming it opens a time dialog, which becomes the latest
        // dialog only after idle.
        click(root, row);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(y, m, d);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(h, min);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static int indexOfTeacher(ListView list, String name) {
        // A linear scan over the adapter, comparing TeacherData names. It returns the first
        // matching position, or fails the test if there is none.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name.equals(((com.belvivo.dataschool.data.TeacherData) list.getAdapter().getItem(i)).getName())) return i;
        throw new AssertionError("no teacher " + name);
    }

    private static File jpeg(String name) throws Exception {
        // Writes an 8 × 6 bitmap as a JPEG at quality 90 into a new temp file. Try-with-resources
        // closes the stream before the file is read.
        File f = File.createTempFile(name, ".jpg");
        Bitmap b = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }
}
