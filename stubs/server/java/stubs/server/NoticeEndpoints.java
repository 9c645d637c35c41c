/*
 * Part of the stand-in school server (see SchoolServer): class notices, notice templates, feedback on notices,
 * school news and class albums (/SchoolNotice, /schoolnews, /schoolAlbums).
 */
package stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubs.server.Json.obj;
import static stubs.server.Json.str;
import static stubs.server.SchoolServer.fail;

final class NoticeEndpoints implements Endpoints {
    @Override
    public void register(SchoolServer s) {
        s.on("/SchoolNotice/GetNoticeType.ashx", r -> {
            r.user();
            return s.list("noticeTypes");
        });
        s.on("/SchoolNotice/GetClassNotice.ashx", r -> {
            Map<String, Object> u = r.user();
            String cls = r.need("className");
            s.checkClass(u, cls);
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> n : newestFirst(s.all("notices", null, null), "InsertTime")) {
                if (!Json.list(n.get("ClassNames")).contains(cls)) continue;
                boolean read = Json.list(n.get("ReadBy")).contains(str(u, "UserRefId"));
                out.add(obj("RefId", str(n, "RefId"), "MemberRefId", str(s.object("school"), "MemberRefId"), "Title", str(n, "Title"),
                    "Content", firstText(n), "InsertTime", str(n, "InsertTime").replace('-', '/'), "Type", str(n, "Type"),
                    "TypeIcon", str(s.object("typeIcons"), str(n, "Type")), "Url", "", "CreateUserRefId", str(n, "CreateUserRefId"),
                    "ReadTime", "", "IsRead", read ? 1 : 0));
            }
            return SchoolServer.page(out, r.num("start", 0), r.num("length", 0));
        });
        s.on("/SchoolNotice/GetClassNoticeHandler.ashx", r -> {
            Map<String, Object> u = r.user();
            Map<String, Object> n = s.get("notices", "RefId", r.need("ClassNoticeRefId"));
            String cls = r.need("ClassName");
            s.checkClass(u, cls);
            if (!Json.list(n.get("ClassNames")).contains(cls)) throw fail(SchoolServer.NOT_FOUND, "notice not sent to " + cls);
            List<Object> readBy = Json.list(n.get("ReadBy"));
            if (!readBy.contains(str(u, "UserRefId"))) readBy.add(str(u, "UserRefId"));
            int members = s.all("students", "ClassName", cls).size();
            int readers = 0;
            for (Map<String, Object> st : s.all("students", "ClassName", cls)) if (studentRead(s, n, str(st, "RefId"))) readers++;
            return obj("MessageContent", n.get("MessageContent"), "Imgs", n.get("Imgs"), "Unreaded", members, "Reply", readers,
                "Unread", members - readers);
        });
        s.on("/SchoolNotice/SendNoticeHandler.ashx", r -> {
            Map<String, Object> u = teacher(s, r);
            String title = r.need("Title");
            List<Object> classes = r.list("ClassName");
            if (classes.isEmpty()) throw fail(SchoolServer.MISSING, "missing ClassName");
            for (Object c : classes) s.checkClass(u, String.valueOf(c));
            List<Object> content = messages(s, u, r.list("MessageContent"));
            if (content.isEmpty() && r.list("Imgs").isEmpty()) throw fail(SchoolServer.MISSING, "missing MessageContent");
            Map<String, Object> n = obj("RefId", SchoolServer.newId(), "Title", title, "Type", r.str("Type"), "ClassNames", classes,
                "CreateUserRefId", str(u, "UserRefId"), "InsertTime", SchoolServer.now(), "MessageContent", content,
                "Imgs", uploads(s, r.list("Imgs"), "jpg"), "ReadBy", Json.arr(), "Feedback", Json.arr());
            s.list("notices").add(n);
            return new SchoolServer.Reply(obj("RefId", n.get("RefId")), "notice sent");
        });
        s.on("/SchoolNotice/DeleteNotice.ashx", r -> {
            Map<String, Object> u = teacher(s, r);
            Map<String, Object> n = s.get("notices", "RefId", r.need("NoticeRefId"));
            if (!str(n, "CreateUserRefId").equals(str(u, "UserRefId"))) throw fail(SchoolServer.NOT_ALLOWED, "only the sender may delete");
            s.list("notices").remove(n);
            return new SchoolServer.Reply(obj(), "deleted");
        });
        s.on("/SchoolNotice/GetTemplateListHandler.ashx", r -> {
            teacher(s, r);
            List<Map<String, Object>> all = s.all("templates", null, null);
            all.sort((a, b) -> str(a, "Grade").compareTo(str(b, "Grade")));
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> t : all)
                out.add(obj("Grade", str(t, "Grade"), "TemplateRefId", str(t, "TemplateRefId"), "Subject", str(t, "Subject"),
                    "Title", str(t, "Title"), "Lesson", str(t, "Lesson"), "Type", str(t, "Type")));
            return obj("TemplateList", out);
        });
        s.on("/SchoolNotice/GetTemplateDetailHandler.ashx", r -> {
            teacher(s, r);
            Map<String, Object> t = s.get("templates", "TemplateRefId", r.need("TemplateRefId"));
            return obj("Title", str(t, "Title"), "Type", str(t, "Type"), "MessageContent", t.get("MessageContent"), "Imgs", t.get("Imgs"));
        });

        // ---- feedback on a notice (parents/students write, teachers read)
        s.on("/SchoolNotice/ClassMembersHandler.ashx", r -> {
            Map<String, Object> u = teacher(s, r);
            Map<String, Object> n = s.get("notices", "RefId", r.need("NoticeRefId"));
            String cls = r.need("ClassName");
            s.checkClass(u, cls);
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> st : s.all("students", "ClassName", cls)) {
                int count = 0, unread = 0;
                for (Object o : Json.list(n.get("Feedback"))) {
                    Map<String, Object> f = Json.map(o);
                    if (str(f, "StudentRefId").equals(str(st, "RefId"))) {
                        count++;
                        if (Json.num(f, "State", 0) == 0) unread++;
                    }
                }
                out.add(obj("StudentRefId", str(st, "RefId"), "StudentId", str(st, "StudentNum"), "StudentName", str(st, "StudentName"),
                    "StudentIcon", s.abs(str(st, "StudentPic")), "Count", count, "StudentState", studentRead(s, n, str(st, "RefId")) ? 1 : 0,
                    "Unread", unread));
            }
            return obj("Students", out);
        });
        s.on("/SchoolNotice/GetStudentFeedbackListHandler.ashx", r -> {
            Map<String, Object> u = r.user();
            Map<String, Object> n = s.get("notices", "RefId", r.need("NoticeRefId"));
            String who = r.need("StudentRefId");
            List<Object> out = new ArrayList<>();
            for (Object o : Json.list(n.get("Feedback"))) {
                Map<String, Object> f = Json.map(o);
                if (!who.equals(str(f, "StudentRefId")) && !who.equals(str(f, "UserId"))) continue;
                if (!s.isTeacher(u) && !str(f, "UserRefId").equals(str(u, "UserRefId"))) continue;
                Map<String, Object> st = s.find("students", "RefId", str(f, "StudentRefId"));
                out.add(obj("StudentRefId", str(f, "StudentRefId"), "StudentId", str(st, "StudentNum"), "StudentIcon", s.abs(str(st, "StudentPic")),
                    "FeedbackTime", str(f, "FeedbackTime"), "FeedbackRefId", str(f, "FeedbackRefId"), "State", Json.num(f, "State", 0)));
            }
            return obj("Students", out);
        });
        s.on("/SchoolNotice/GetHomeWorkFeedbackHandler.ashx", r -> {
            Map<String, Object> u = r.user();
            Map<String, Object> f = feedback(s, r.need("FeedbackRefId"));
            if (s.isTeacher(u)) f.put("State", 1);
            return obj("MessageContent", f.get("MessageContent"), "Imgs", f.get("Imgs"));
        });
        s.on("/SchoolNotice/PatriarchFeedbackHandler.ashx", r -> {
            Map<String, Object> u = r.user();
            Map<String, Object> n = s.get("notices", "RefId", r.need("NoticeRefId"));
            List<Object> content = messages(s, u, r.list("MessageContent"));
            List<Object> imgs = uploads(s, r.list("Imgs"), "jpg");
            if (content.isEmpty() && imgs.isEmpty()) throw fail(SchoolServer.MISSING, "missing MessageContent");
            String fid = r.str("FeedbackRefId");
            Map<String, Object> f;
            if (fid.isEmpty()) {
                if (s.isTeacher(u)) throw fail(SchoolServer.MISSING, "missing FeedbackRefId");
                f = obj("FeedbackRefId", SchoolServer.newId(), "StudentRefId", str(u, "StudentRefId"), "UserRefId", str(u, "UserRefId"),
                    "UserId", str(u, "UserId"), "FeedbackTime", SchoolServer.now(), "State", 0, "MessageContent", Json.arr(), "Imgs", Json.arr());
                Json.list(n.get("Feedback")).add(f);
            } else {
                f = feedback(s, fid);
                f.put("State", s.isTeacher(u) ? 1 : 0);
            }
            Json.list(f.get("MessageContent")).addAll(content);
            Json.list(f.get("Imgs")).addAll(imgs);
            return new SchoolServer.Reply(obj("FeedbackRefId", f.get("FeedbackRefId")), "feedback sent");
        });

        // ---- school news
        s.on("/schoolnews/GetSchoolNewsCover.ashx", r -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> n : s.all("news", null, null)) if (Boolean.TRUE.equals(n.get("IsCover"))) out.add(news(s, n));
            return out;
        });
        s.on("/schoolnews/GetSchoolNews.ashx", r -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> n : newestFirst(s.all("news", null, null), "AuditTime")) out.add(news(s, n));
            return SchoolServer.page(out, r.num("start", 0), r.num("length", 0));
        });

        // ---- class albums
        s.on("/schoolAlbums/GetAlbumFolderList.ashx", r -> {
            String cls = r.need("ClassName");
            s.checkClass(r.user(), cls);
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> a : s.all("albums", "ClassName", cls)) out.add(folder(s, a));
            return SchoolServer.page(out, r.num("start", 0), r.num("length", 0));
        });
        s.on("/schoolAlbums/GetThumbnailList.ashx", r -> {
            Map<String, Object> a = s.get("albums", "AlbumRefId", r.need("AlbumRefId"));
            s.checkClass(r.user(), str(a, "ClassName"));
            List<Object> out = new ArrayList<>();
            for (Object o : Json.list(a.get("Photos"))) {
                Map<String, Object> p = Json.map(Json.copy(o));
                p.put("ThumbnailURL", s.abs(str(p, "ThumbnailURL")));
                p.put("ImageURL", s.abs(str(p, "ImageURL")));
                out.add(p);
            }
            // every picture from start: the app asks for its last count + 1 and has no paging, so after uploading
            // several pictures it would otherwise show only one more
            return SchoolServer.page(out, r.num("start", 0), 0);
        });
        s.on("/schoolAlbums/GetUploadFolderList.ashx", r -> {
            Map<String, Object> u = teacher(s, r);
            List<Object> out = new ArrayList<>();
            for (String cls : s.classesOf(u)) {
                List<Object> folders = new ArrayList<>();
                for (Map<String, Object> a : s.all("albums", "ClassName", cls)) folders.add(folder(s, a));
                out.add(obj("ClassName", cls, "AlbumFolder", folders));
            }
            return out;
        });
        s.on("/SchoolAlbums/UploadImages.ashx", r -> {
            Map<String, Object> u = teacher(s, r);
            List<Object> folders = r.list("Folders");
            if (folders.isEmpty()) throw fail(SchoolServer.MISSING, "missing Folders");
            if (r.list("Imgs").isEmpty()) throw fail(SchoolServer.MISSING, "missing Imgs");
            List<Map<String, Object>> albums = new ArrayList<>();
            for (Object f : folders) {
                Map<String, Object> a = s.get("albums", "AlbumRefId", String.valueOf(f));
                s.checkClass(u, str(a, "ClassName"));
                albums.add(a);
            }
            List<Object> urls = uploads(s, r.list("Imgs"), "jpg");
            String now = SchoolServer.now();
            for (Map<String, Object> a : albums) {
                for (Object url : urls)
                    Json.list(a.get("Photos")).add(obj("AlbumDetailRefId", SchoolServer.newId(), "AlbumDetailName", r.str("Title"), "CreateTime", now,
                        "CreateUserRefId", str(u, "UserRefId"), "ThumbnailURL", url, "ImageURL", url, "ThumbnailCategory", now.substring(0, 10)));
                a.put("LastUpdateTime", now);
            }
            return new SchoolServer.Reply(obj("Imgs", urls), "uploaded");
        });
        s.on("/schoolAlbums/DeleteImage.ashx", r -> {
            Map<String, Object> u = teacher(s, r);
            Map<String, Object> a = s.get("albums", "AlbumRefId", r.need("AlbumRefId"));
            s.checkClass(u, str(a, "ClassName"));
            String img = r.need("ImgRefId");
            if (!Json.list(a.get("Photos")).removeIf(p -> img.equals(str(Json.map(p), "AlbumDetailRefId"))))
                throw fail(SchoolServer.NOT_FOUND, "no picture " + img);
            return new SchoolServer.Reply(obj(), "deleted");
        });
    }

    static Map<String, Object> teacher(SchoolServer s, SchoolServer.Request r) {
        Map<String, Object> u = r.user();
        if (!s.isTeacher(u)) throw fail(SchoolServer.NOT_ALLOWED, "teachers only");
        return u;
    }

    /** Stores sent ChatMessages: voiceAmr data becomes a served voiceAmrUrl; sender fields filled in. */
    static List<Object> messages(SchoolServer s, Map<String, Object> u, List<Object> in) {
        List<Object> out = new ArrayList<>();
        for (Object o : in) {
            Map<String, Object> m = Json.map(o);
            if (m == null) continue;
            int type = Json.num(m, "messageType", 0);
            String voice = str(m, "voiceAmr");
            String url = voice.isEmpty() ? str(m, "voiceAmrUrl") : s.saveUpload(voice, "amr");
            if (type == 0 && str(m, "strContent").isEmpty()) continue;
            if (type == 2 && url.isEmpty()) throw fail(SchoolServer.MISSING, "voice message without voiceAmr");
            out.add(obj("messageType", type, "strContent", str(m, "strContent"), "strName", str(u, "UserName"), "strRefId", str(u, "UserId"),
                "strIcon", s.abs(str(u, "UserImage")), "strTime", SchoolServer.now(), "showDate", true, "voiceAmr", "",
                "duration", Json.num(m, "duration", 0), "voiceAmrUrl", url, "voiceDataType", Json.num(m, "voiceDataType", 2)));
        }
        return out;
    }

    /** Stores each uploaded file (data URL or base64) and returns the URLs. */
    static List<Object> uploads(SchoolServer s, List<Object> in, String ext) {
        List<Object> out = new ArrayList<>();
        for (Object o : in) if (o != null && !String.valueOf(o).isEmpty()) out.add(s.saveUpload(String.valueOf(o), ext));
        return out;
    }

    static List<Map<String, Object>> newestFirst(List<Map<String, Object>> l, String field) {
        l.sort((a, b) -> str(b, field).replace('/', '-').compareTo(str(a, field).replace('/', '-')));
        return l;
    }

    private static String firstText(Map<String, Object> n) {
        for (Object o : Json.list(n.get("MessageContent"))) {
            Map<String, Object> m = Json.map(o);
            if (Json.num(m, "messageType", 0) == 0) return str(m, "strContent");
        }
        return "";
    }

    /** A student counts as having read a notice when a student or parent account of theirs opened it. */
    private static boolean studentRead(SchoolServer s, Map<String, Object> n, String studentRefId) {
        for (Map<String, Object> u : s.all("users", "StudentRefId", studentRefId))
            if (Json.list(n.get("ReadBy")).contains(str(u, "UserRefId"))) return true;
        return false;
    }

    private static Map<String, Object> feedback(SchoolServer s, String id) {
        for (Map<String, Object> n : s.all("notices", null, null))
            for (Object o : Json.list(n.get("Feedback")))
                if (id.equals(str(Json.map(o), "FeedbackRefId"))) return Json.map(o);
        throw fail(SchoolServer.NOT_FOUND, "no feedback " + id);
    }

    private static Map<String, Object> news(SchoolServer s, Map<String, Object> n) {
        return obj("RefId", str(n, "RefId"), "Title", str(n, "Title"), "Content", str(n, "Content"), "AuditTime", str(n, "AuditTime"),
            "Url", s.abs(str(n, "Url")), "Cover", s.abs(str(n, "Cover")));
    }

    private static Map<String, Object> folder(SchoolServer s, Map<String, Object> a) {
        List<Object> photos = Json.list(a.get("Photos"));
        String thumb = photos.isEmpty() ? "" : s.abs(str(Json.map(photos.get(photos.size() - 1)), "ThumbnailURL"));
        return obj("AlbumRefId", str(a, "AlbumRefId"), "AlbumName", str(a, "AlbumName"), "LastUpdateTime", str(a, "LastUpdateTime"),
            "CreateTime", str(a, "CreateTime"), "Thumbnail", thumb, "CreateUserRefId", str(a, "CreateUserRefId"), "Number", photos.size());
    }
}
