package com.belvivo.dataschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvivo.dataschool.cdjitou.R;
import com.darsh.multipleimageselect.models.Image;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.server.Json;

/** Area 4a: leave, event and emergency reports, inspection, teacher sign-in and contacts. */
public class OfficeTest extends AppTestBase {

    @Before
    public void grantDevicePermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    // ------------------------------------------------------------------ J1 leave

    @Test
    public void leaveWithAgentCourseSubstituteAndPhotoIsStored() throws Exception {
        MainActivity main = signIn("teacher1", "123456");
        LeaveFragment leave = (LeaveFragment) openMenu(main, "TeacherAttendance");
        View root = leave.getView();
        ListView agents = root.findViewById(R.id.leave_agent_listView);
        waitFor("works", () -> agents.getAdapter().getCount() == 2);
        EditText hours = root.findViewById(R.id.leave_hour_unit_editText);
        waitFor("model", hours::isEnabled);

        pickDateTime(root, R.id.leave_start_container, 2031, 2, 3, 8, 0);
        pickDateTime(root, R.id.leave_end_container, 2031, 2, 4, 17, 30);
        assertEquals("2031-03-03 08:00", ((TextView) root.findViewById(R.id.leave_start_textView)).getText().toString());

        click(root, R.id.type_dropdown_container);
        waitFor("type dialog", () -> listDialog() != null);
        chooseInList("病假");
        assertEquals("病假", ((TextView) root.findViewById(R.id.type_value_textView)).getText().toString());

        // J1a: an agent teacher for the first duty
        agents.performItemClick(agents.getChildAt(0), 0, 0);
        waitFor("teacher picker", () -> shadowOf(main).peekNextStartedActivity() != null);
        TeacherPickActivity picker = started(main, TeacherPickActivity.class);
        Intent pickIntent = picker.getIntent();
        ListView teachers = picker.findViewById(R.id.country_lvcountry);
        int li = indexOfTeacher(teachers, "李强");
        teachers.performItemClick(null, li, li);
        assertTrue(picker.isFinishing());
        shadowOf(main).receiveResult(pickIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        assertEquals("李强", ((TextView) agents.getChildAt(0).findViewById(R.id.agent_value_textView)).getText().toString());

        // J1b: a course substitute for the third lesson of the selected day
        ListView courses = root.findViewById(R.id.leave_class_agent_listView);
        courses.performItemClick(courses.getChildAt(0), 0, 0);
        CourseAgentPickerActivity week = started(main, CourseAgentPickerActivity.class);
        Intent weekIntent = week.getIntent();
        androidx.recyclerview.widget.RecyclerView slots = week.findViewById(R.id.which_course_recyclerView);
        slots.measure(0, 0);
        slots.layout(0, 0, 720, 2000);
        slots.findViewHolderForAdapterPosition(3).itemView.performClick();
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
        week.findViewById(R.id.title_right_btn).performClick();
        assertTrue(week.isFinishing());
        shadowOf(main).receiveResult(weekIntent, shadowOf(week).getResultCode(), shadowOf(week).getResultIntent());
        idle();
        assertEquals("王芳 三年级二班", ((TextView) courses.getChildAt(0).findViewById(R.id.teacher_textView)).getText().toString());

        // a photo from the album
        android.widget.GridView photos = root.findViewById(R.id.leave_upload_pic_gridView);
        photos.performItemClick(null, photos.getAdapter().getCount() - 1, 0);
        chooseInList(main.getResources().getStringArray(R.array.photo_from_array)[0]);
        Intent album = shadowOf(main).getNextStartedActivity();
        assertEquals(com.darsh.multipleimageselect.activities.AlbumSelectActivity.class.getName(), album.getComponent().getClassName());
        ArrayList<Image> picked = new ArrayList<>();
        picked.add(new Image(1, "a.jpg", jpeg("leave").getAbsolutePath(), true));
        shadowOf(main).receiveResult(album, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", picked));
        idle();
        assertEquals(2, photos.getAdapter().getCount());

        ((EditText) root.findViewById(R.id.leave_day_unit_editText)).setText("1");
        hours.setText("1");
        ((EditText) root.findViewById(R.id.leave_minute_unit_editText)).setText("30");
        ((EditText) root.findViewById(R.id.leave_description_editText)).setText("看病 leave-" + System.nanoTime());
        String text = ((EditText) root.findViewById(R.id.leave_description_editText)).getText().toString();
        click(root, R.id.submit_button);
        waitFor("submit reply", () -> main.getString(R.string.submit_success).equals(StartTest.dialogText()));

        Map<String, Object> rec = last("attendanceRecords");
        assertEquals(text, rec.get("Content"));
        assertEquals("2031-03-03 08:00:00", rec.get("StartDateTime"));
        assertEquals("2", rec.get("Type"));
        assertEquals("李强", Json.str(Json.map(Json.list(rec.get("Works")).get(0)), "AssignedTeacher"));
        assertTrue(Json.str(Json.map(Json.list(rec.get("Courses")).get(0)), "Course").endsWith("王芳 三年级二班"));
        assertEquals(1, Json.list(rec.get("Imgs")).size());
        assertNotNull(server().getFile((String) Json.list(rec.get("Imgs")).get(0)));
        // the form is reset
        assertEquals("", ((TextView) root.findViewById(R.id.leave_start_textView)).getText().toString());
    }

    // ------------------------------------------------------------------ helpers

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Map<String, Object> last(String list) {
        List<Object> l = server().list(list);
        return Json.map(l.get(l.size() - 1));
    }

    private static void pickDateTime(View root, int row, int y, int m, int d, int h, int min) {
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

    /** The showing single-select dialog's list, or null. */
    private static ListView listDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? null : (ListView) d.findViewById(R.id.select_listView);
    }

    private static void chooseInList(String text) {
        ListView list = listDialog();
        assertNotNull("no list dialog", list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(((TextView) list.getAdapter().getView(i, null, list)).getText().toString())) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static int indexOfTeacher(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name.equals(((com.belvivo.dataschool.data.TeacherData) list.getAdapter().getItem(i)).getName())) return i;
        throw new AssertionError("no teacher " + name);
    }

    private static File jpeg(String name) throws Exception {
        File f = File.createTempFile(name, ".jpg");
        Bitmap b = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }
}
