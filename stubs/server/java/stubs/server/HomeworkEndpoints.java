/*
 * Part of the stand-in school server (see SchoolServer): homework (/StudentJobs: publish, list, detail, replies,
 * grading) and classroom assessment by NFC card (/ClassroomAssessment).
 */
package stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubs.server.Json.obj;
import static stubs.server.Json.str;
import static stubs.server.SchoolServer.fail;

final class HomeworkEndpoints implements Endpoints {
    @Override
    public void register(SchoolServer s) {
        s.on("/StudentJobs/GetNoticeType.ashx", r -> {
            r.user();
            return s.list("homeworkTypes");
        });
        s.on("/StudentJobs/GetClassNoticeHandler.ashx", r -> {
            Map<String, Object> u = r.user();
            String cls = r.need("className");
            s.checkClass(u, cls);
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> h : NoticeEndpoints.newestFirst(s.all("homeworks", null, null), "Date")) {
                if (!Json.list(h.get("ClassNames")).contains(cls)) continue;
                int status = s.isTeacher(u) ? 0 : state(s, h, str(u, "StudentRefId"));
                out.add(obj("RefId", str(h, "ClassNoticeRefId"), "MemberRefId", str(s.object("school"), "MemberRefId"), "Title", str(h, "Title"),
                    "Content", str(h, "strContent"), "InsertTime", str(h, "Date"), "Type", str(h, "Type"),
                    "TypeIcon", str(s.object("typeIcons"), "\u5bb6\u5ead\u4f5c\u4e1a"), "CreateUserRefId", str(h, "TeacherRefId"), "HWStatus", status));
            }
            return SchoolServer.page(out, r.num("start", 0), r.num("length", 0));
        });
        s.on("/StudentJobs/NewClassNoticeHandler.ashx", r -> {
            Map<String, Object> u = NoticeEndpoints.teacher(s, r);
            String title = r.need("Title");
            List<Object> classes = r.list("ClassName");
            if (classes.isEmpty()) throw fail(SchoolServer.MISSING, "missing ClassName");
            for (Object c : classes) s.checkClass(u, String.valueOf(c));
            Map<String, Object> h = obj("ClassNoticeRefId", SchoolServer.newId(), "Title", title, "Type", r.str("Type"), "ClassNames", classes,
                "TeacherRefId", str(u, "UserRefId"), "strContent", r.str("strContent"), "Date", SchoolServer.now(),
                "Imgs", NoticeEndpoints.uploads(s, r.list("Imgs"), "jpg"), "Voices", voices(s, r.list("Voices")));
            s.list("homeworks").add(h);
            return new SchoolServer.Reply(obj("ClassNoticeRefId", h.get("ClassNoticeRefId")), "homework published");
        });
        s.on("/StudentJobs/DeleteClassNoticeHandler.ashx", r -> {
            Map<String, Object> u = NoticeEndpoints.teacher(s, r);
            Map<String, Object> h = s.get("homeworks", "ClassNoticeRefId", r.need("NoticeRefId"));
            if (!str(h, "TeacherRefId").equals(str(u, "UserRefId"))) throw fail(SchoolServer.NOT_ALLOWED, "only the publisher may delete");
            s.list("homeworks").remove(h);
            s.list("jobReplies").removeIf(j -> str(h, "ClassNoticeRefId").equals(str(Json.map(j), "ClassNoticeRefId")));
            return new SchoolServer.Reply(obj(), "deleted");
        });
        s.on("/StudentJobs/TGetNoticeDetailsHandler.ashx", r -> {
            Map<String, Object> u = NoticeEndpoints.teacher(s, r);
            Map<String, Object> h = s.get("homeworks", "ClassNoticeRefId", r.need("ClassNoticeRefId"));
            s.checkClass(u, r.need("ClassName"));
            return notice(s, h, r.str("ClassName"));
        });
        s.on("/StudentJobs/TChecksStudentJobsHandler.ashx", r -> {
            Map<String, Object> u = NoticeEndpoints.teacher(s, r);
            Map<String, Object> h = s.get("homeworks", "ClassNoticeRefId", r.need("ClassNoticeRefId"));
            String cls = r.need("ClassName");
            s.checkClass(u, cls);
            int type = r.num("Type", 0); // the tab: 0 unread, 1 read not replied, 2 replied not graded, 3 graded
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> st : s.all("students", "ClassName", cls)) {
                if (state(s, h, str(st, "RefId")) != type) continue;
                Map<String, Object> j = jobOf(s, str(h, "ClassNoticeRefId"), str(st, "RefId"));
                if (j == null) j = obj();
                out.add(obj("JobRefId", str(j, "JobRefId"), "ClassNoticeRefId", str(h, "ClassNoticeRefId"), "SUserRefId", str(j, "SUserRefId"),
                    "StudentName", str(st, "StudentName"), "Date", str(j, "Date"), "strContent", str(j, "strContent"),
                    "strIcon", s.abs(str(st, "StudentPic")), "JobScore", type == 3 ? Json.num(Json.map(j.get("Appraise")), "Score", 0) : -1));
            }
            return out;
        });
        s.on("/StudentJobs/SGetNoticeDetailsHandler.ashx", r -> {
            Map<String, Object> u = r.user();
            Map<String, Object> h = s.get("homeworks", "ClassNoticeRefId", r.need("ClassNoticeRefId"));
            String cls = r.need("ClassName");
            s.checkClass(u, cls);
            List<Object> who = r.list("SUserRefId");
            if (!s.isTeacher(u)) {
                if (Json.list(h.get("ReadBy")) == null) h.put("ReadBy", new ArrayList<>());
                if (!Json.list(h.get("ReadBy")).contains(str(u, "StudentRefId"))) Json.list(h.get("ReadBy")).add(str(u, "StudentRefId"));
            }
            List<Object> jobs = new ArrayList<>();
            for (Map<String, Object> j : s.all("jobReplies", "ClassNoticeRefId", str(h, "ClassNoticeRefId"))) {
                boolean mine = str(j, "StudentRefId").equals(str(u, "StudentRefId"));
                boolean asked = who.contains(str(j, "SUserRefId")) || who.contains(str(j, "StudentRefId"));
                if ((s.isTeacher(u) && asked) || (!s.isTeacher(u) && mine)) jobs.add(report(s, j));
            }
            return obj("Notice", notice(s, h, cls), "Jobs", jobs);
        });
        s.on("/StudentJobs/SJobsReplyHandler.ashx", r -> {
            Map<String, Object> u = r.user();
            if (str(u, "StudentRefId").isEmpty()) throw fail(SchoolServer.NOT_ALLOWED, "students and parents only");
            Map<String, Object> h = s.get("homeworks", "ClassNoticeRefId", r.need("ClassNoticeRefId"));
            String cls = r.need("ClassName");
            s.checkClass(u, cls);
            if (jobOf(s, str(h, "ClassNoticeRefId"), str(u, "StudentRefId")) != null) throw fail(SchoolServer.NOT_ALLOWED, "already replied");
            Map<String, Object> j = obj("JobRefId", SchoolServer.newId(), "ClassNoticeRefId", str(h, "ClassNoticeRefId"), "ClassName", cls,
                "StudentRefId", str(u, "StudentRefId"), "SUserRefId", str(u, "UserRefId"), "Date", SchoolServer.now());
            fill(s, r, j);
            s.list("jobReplies").add(j);
            return new SchoolServer.Reply(obj("JobRefId", j.get("JobRefId")), "reply sent");
        });
        s.on("/StudentJobs/UpdateSJobsReplyHandler.ashx", r -> {
            Map<String, Object> j = ownJob(s, r);
            fill(s, r, j);
            j.put("Date", SchoolServer.now());
            return new SchoolServer.Reply(obj("JobRefId", j.get("JobRefId")), "reply updated");
        });
        s.on("/StudentJobs/DeleteSJobsReplyHandler.ashx", r -> {
            s.list("jobReplies").remove(ownJob(s, r));
            return new SchoolServer.Reply(obj(), "deleted");
        });
        s.on("/StudentJobs/GetJobEvalItemHandler.ashx", r -> {
            NoticeEndpoints.teacher(s, r);
            return s.object("evalItems");
        });
        s.on("/StudentJobs/StudentJobGradeHandler.ashx", r -> {
            NoticeEndpoints.teacher(s, r);
            List<Object> ids = r.list("JobRefId");
            if (ids.isEmpty()) throw fail(SchoolServer.MISSING, "missing JobRefId");
            int score = r.num("Score", -1);
            if (score < 0 || score > 5) throw fail(SchoolServer.BAD_DATA, "Score must be 0-5");
            List<Map<String, Object>> jobs = new ArrayList<>();
            for (Object id : ids) jobs.add(s.get("jobReplies", "JobRefId", String.valueOf(id)));
            for (Map<String, Object> j : jobs)
                j.put("Appraise", obj("Score", score, "GoodAppraise", r.list("Praise"), "BadAppraise", r.list("Criticize"), "Comment", r.str("EvalComment")));
            return new SchoolServer.Reply(obj(), "graded");
        });

        // ---- classroom assessment
        s.on("/ClassroomAssessment/GetAssessmentItems.ashx", r -> {
            NoticeEndpoints.teacher(s, r);
            return s.list("assessmentItems");
        });
        s.on("/ClassroomAssessment/SetAssessmentRecord.ashx", r -> {
            Map<String, Object> u = NoticeEndpoints.teacher(s, r);
            String card = r.need("IDCard");
            String item = r.need("Assessment");
            if (!s.list("assessmentItems").contains(item)) throw fail(SchoolServer.NOT_FOUND, "no assessment item " + item);
            Map<String, Object> st = null;
            for (Map<String, Object> x : s.all("students", null, null)) if (card.equalsIgnoreCase(str(x, "IDCard"))) st = x;
            if (st == null) throw fail(SchoolServer.NOT_FOUND, "unknown card " + card);
            s.list("assessmentRecords").add(obj("StudentRefId", str(st, "RefId"), "Assessment", item, "TeacherRefId", str(u, "UserRefId"),
                "Time", SchoolServer.now()));
            return new SchoolServer.Reply(obj("StudentName", str(st, "StudentName")), str(st, "StudentName") + ": " + item);
        });
    }

    /** A student's state for a homework: 0 unread, 1 read (no reply), 2 replied (not graded), 3 graded. */
    private static int state(SchoolServer s, Map<String, Object> h, String studentRefId) {
        Map<String, Object> job = jobOf(s, str(h, "ClassNoticeRefId"), studentRefId);
        if (job != null) return job.get("Appraise") == null ? 2 : 3;
        List<Object> read = Json.list(h.get("ReadBy"));
        return read != null && read.contains(studentRefId) ? 1 : 0;
    }

    private static Map<String, Object> jobOf(SchoolServer s, String noticeId, String studentRefId) {
        for (Map<String, Object> j : s.all("jobReplies", "ClassNoticeRefId", noticeId))
            if (str(j, "StudentRefId").equals(studentRefId)) return j;
        return null;
    }

    /** The reply named by JobRefId, sent by this student/parent and not yet graded. */
    private static Map<String, Object> ownJob(SchoolServer s, SchoolServer.Request r) {
        Map<String, Object> u = r.user();
        Map<String, Object> j = s.get("jobReplies", "JobRefId", r.need("JobRefId"));
        if (!str(j, "StudentRefId").equals(str(u, "StudentRefId"))) throw fail(SchoolServer.NOT_ALLOWED, "not your reply");
        if (j.get("Appraise") != null) throw fail(SchoolServer.NOT_ALLOWED, "already graded");
        return j;
    }

    private static void fill(SchoolServer s, SchoolServer.Request r, Map<String, Object> j) {
        List<Object> imgs = NoticeEndpoints.uploads(s, r.list("Imgs"), "jpg");
        List<Object> voices = voices(s, r.list("Voices"));
        if (r.str("strContent").isEmpty() && imgs.isEmpty() && voices.isEmpty()) throw fail(SchoolServer.MISSING, "empty reply");
        j.put("Title", r.str("Title"));
        j.put("strContent", r.str("strContent"));
        j.put("Imgs", imgs);
        j.put("Voices", voices);
    }

    /** [{voiceAmr (data) or voiceAmrUrl, duration}] stored as [{voiceAmrUrl, duration}]. */
    private static List<Object> voices(SchoolServer s, List<Object> in) {
        List<Object> out = new ArrayList<>();
        for (Object o : in) {
            Map<String, Object> v = Json.map(o);
            if (v == null) continue;
            String data = str(v, "voiceAmr").isEmpty() ? str(v, "voiceAmrUrl") : str(v, "voiceAmr");
            if (data.isEmpty()) throw fail(SchoolServer.MISSING, "voice without voiceAmr");
            out.add(obj("voiceAmrUrl", s.saveUpload(data, "amr"), "duration", str(v, "duration").isEmpty() ? "0" : str(v, "duration")));
        }
        return out;
    }

    private static Map<String, Object> notice(SchoolServer s, Map<String, Object> h, String cls) {
        Map<String, Object> t = s.find("users", "UserRefId", str(h, "TeacherRefId"));
        int[] n = new int[4];
        for (Map<String, Object> st : s.all("students", "ClassName", cls)) n[state(s, h, str(st, "RefId"))]++;
        return obj("ClassNoticeRefId", str(h, "ClassNoticeRefId"), "TeacherRefId", str(h, "TeacherRefId"), "TeacherName", str(t, "UserName"),
            "TeacherIcon", s.abs(str(t, "UserImage")), "Title", str(h, "Title"), "strContent", str(h, "strContent"), "Date", str(h, "Date"),
            "Imgs", h.get("Imgs"), "Voices", h.get("Voices"), "Unread", n[0], "Read", n[1], "Reply", n[2], "Marking", n[3]);
    }

    private static Map<String, Object> report(SchoolServer s, Map<String, Object> j) {
        Map<String, Object> st = s.find("students", "RefId", str(j, "StudentRefId"));
        Map<String, Object> rep = obj("JobRefId", str(j, "JobRefId"), "StudentRefId", str(j, "StudentRefId"), "StudentName", str(st, "StudentName"),
            "StudentIcon", s.abs(str(st, "StudentPic")), "Title", str(j, "Title"), "strContent", str(j, "strContent"), "Date", str(j, "Date"),
            "Imgs", j.get("Imgs"), "Voices", j.get("Voices"));
        if (j.get("Appraise") != null) rep.put("Appraise", j.get("Appraise"));
        return rep;
    }
}
