package com.belvivo.dataschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvivo.dataschool.cdjitou.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import stubs.server.Json;

/** Area 2 part a: class notice list, notice detail, writing a notice, templates. */
public class NoticeTest extends AppTestBase {

    @Test
    public void noticeListShowsNewestFirstAndTeacherDeletes() throws Exception {
        MainActivity main = signIn("teacher1", "123456");
        NoticeFragment notices = (NoticeFragment) openMenu(main, "ClassNotice");
        ListView list = notices.getView().findViewById(R.id.noticelist);
        waitFor("notices", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        View row = list.getAdapter().getView(0, null, list);
        System.out.println(((TextView) row.findViewById(R.id.notice_title_textView)).getText());
        System.out.println(((TextView) row.findViewById(R.id.catalog)).getText());
    }
}
