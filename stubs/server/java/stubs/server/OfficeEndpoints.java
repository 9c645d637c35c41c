/*
 * Part of the stand-in school server (see SchoolServer): office services: leave (/SchoolOA), event and emergency
 * reports (/EventsManage), inspection (/Inspect), teacher sign-in, cloud documents (/TeacherDocument), resource
 * drafts (/DocResource), certificates (/CertificateResource) and trainees (/SchoolTraineeInterface).
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubs.server.Json.obj;
import static stubs.server.Json.str;
import static stubs.server.SchoolServer.fail;

final class OfficeEndpoints implements Endpoints {
    private static final String FOLDER = "\u6587\u4ef6\u5939"; // "folder", the Type the app tests for
    private static final String FILE = "\u6587\u4ef6";         // "file"
    private static final String IMAGE = "\u56fe\u7247";        // "image"

    @Override
    public void register(SchoolServer s) {
        // ---- leave
        s.on("/SchoolOA/GetAttendanceModel.ashx", r -> {
            r.user();
            return obj("modelName", str(s.root(), "attendanceModel"));
        });
        s.on("/SchoolOA/GetAttendanceCategoriesHandler.ashx", r -> { r.user(); return s.list("attendanceCategories"); });
        s.on("/SchoolOA/GetAttendanceWorksHandler.ashx", r -> { r.user(); return s.list("attendanceWorks"); });
        s.on("/SchoolOA/GetViewPage.ashx", r -> obj("url", s.abs("/pages/attendance.html?UserId=" + str(r.user(), "UserId"))));
        s.on("/SchoolOA/SubmitAttendance.ashx", r -> {
            Map<String, Object> u = NoticeEndpoints.teacher(s, r);
            String start = r.need("StartDateTime");
            String end = r.need("EndDateTime");
            if (end.compareTo(start) <= 0) throw fail(SchoolServer.BAD_DATA, "end must be after start");
            if (s.find("attendanceCategories", "ItemValue", r.need("Type")) == null) throw fail(SchoolServer.NOT_FOUND, "unknown Type " + r.str("Type"));
            Map<String, Object> rec = Json.map(Json.copy(r.body));
            rec.put("Imgs", NoticeEndpoints.uploads(s, r.list("Imgs"), "jpg"));
            rec.put("RefId", SchoolServer.newId());
            rec.put("UserRefId", str(u, "UserRefId"));
            s.list("attendanceRecords").add(rec);
            return new SchoolServer.Reply(obj("RefId", rec.get("RefId")), "leave submitted");
        });

        // ---- events and emergencies
        s.on("/EventsManage/GetEventCategoriesHandler.ashx", r -> { checkPassword(s, r); return s.list("eventCategories"); });
        s.on("/EventsManage/GetEmergencyCategoriesHandler.ashx", r -> { checkPassword(s, r); return s.list("emergencyCategories"); });
        s.on("/EventsManage/GetViewPage.ashx", r -> obj("url", s.abs("/pages/events.html?UserId=" + str(r.user(), "UserId"))));
        s.on("/EventsManage/GetEmergencyViewPage.ashx", r -> obj("url", s.abs("/pages/emergency.html?UserId=" + str(r.user(), "UserId")),
            "noticeMessage", seedText(s, "emergencyNotice")));
        s.on("/EventsManage/SubmitEvent.ashx", r -> report(s, r, "eventCategories", "events"));
        s.on("/EventsManage/SubmitEmergencyEvent.ashx", r -> report(s, r, "emergencyCategories", "emergencies"));

        // ---- inspection and sign-in
        s.on("/Inspect/GetUrlByCodeHandler.ashx", r -> {
            r.user();
            Map<String, Object> p = s.get("inspectPoints", "InspectCode", r.need("InspectCode"));
            return obj("url", s.abs(str(p, "url")), "Name", str(p, "Name"));
        });
        s.on("/Inspect/UploadPicHandle.ashx", r -> {
            Map<String, Object> u = r.user();
            Map<String, Object> p = s.get("inspectPoints", "InspectCode", r.need("InspectCode"));
            String pic = s.saveUpload(r.need("Picture"), "jpg");
            s.list("inspections").add(obj("InspectCode", str(p, "InspectCode"), "Status", r.str("Status"), "Picture", pic,
                "UserRefId", str(u, "UserRefId"), "Time", SchoolServer.now()));
            return new SchoolServer.Reply(obj("Picture", pic), "inspection recorded");
        });
        // The sign-in screen's clock: the app POSTs {} to the fixed time host named in its code (reached here when a
        // proxy setting, e.g. the JVM's http.proxyHost/http.proxyPort, points at this server; the request path is "/")
        // and reads only the reply's HTTP Date header, which every reply of this server carries.
        s.on("/", r -> obj("time", SchoolServer.now()));
        s.on("/TeacherSignIn/TeacherSignInHandler.ashx", r -> {
            Map<String, Object> u = NoticeEndpoints.teacher(s, r);
            String cat = r.need("Category");
            if (!cat.equals("0") && !cat.equals("1")) throw fail(SchoolServer.BAD_DATA, "Category must be 0 or 1");
            s.list("signIns").add(obj("UserRefId", str(u, "UserRefId"), "Category", cat, "SignInTime", r.need("SignInTime"),
                "Longitude", r.str("Longitude"), "Latitude", r.str("Latitude"), "DeviceID", r.str("DeviceID")));
            return new SchoolServer.Reply(obj(), (cat.equals("0") ? "signed in at " : "signed out at ") + r.str("SignInTime"));
        });

        // ---- cloud documents
        s.on("/TeacherDocument/GetTeacherDocumentDocsHandler.ashx", r -> {
            Map<String, Object> u = r.user();
            String parent = folder(s, u, r.str("DocsRefId"));
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> d : s.all("documents", "ParentRefId", parent)) {
                if (!str(d, "CreateUserRefId").equals(str(u, "UserRefId"))) continue;
                if (!FOLDER.equals(str(d, "Type")) && str(d, "DocumentPath").isEmpty())
                    d.put("DocumentPath", s.saveFile(str(d, "Text").getBytes(StandardCharsets.UTF_8), "txt"));
                out.add(obj("RefId", str(d, "RefId"), "Type", str(d, "Type"), "DocumentName", str(d, "DocumentName"),
                    "DocumentPath", str(d, "DocumentPath"), "CreateUserRefId", str(d, "CreateUserRefId"), "CreateUserId", str(d, "CreateUserId")));
            }
            return obj("DocumentDocsEntity", out);
        });
        s.on("/TeacherDocument/NewTeacherDocumentDocsHandler.ashx", r -> {
            Map<String, Object> u = r.user();
            String parent = folder(s, u, r.str("DocsRefId"));
            Map<String, Object> d = doc(u, parent, FOLDER, r.need("DocsName"), "");
            s.list("documents").add(d);
            return new SchoolServer.Reply(obj("RefId", d.get("RefId")), "folder created");
        });
        s.on("/TeacherDocument/FilesUploadHandler.ashx", r -> {
            Map<String, Object> u = r.user();
            String parent = folder(s, u, r.str("DocsRefId"));
            if (r.list("Document").isEmpty()) throw fail(SchoolServer.MISSING, "missing Document");
            List<Object> ids = new ArrayList<>();
            for (Object o : r.list("Document")) ids.add(upload(s, u, parent, Json.map(o)));
            return new SchoolServer.Reply(obj("RefId", ids), "uploaded");
        });
        s.on("/TeacherDocument/FileUploadHandler.ashx", r -> {
            Map<String, Object> u = r.user();
            return new SchoolServer.Reply(obj("RefId", upload(s, u, folder(s, u, r.str("DocsRefId")), r.body)), "uploaded");
        });
        s.on("/TeacherDocument/DeleteTeacherDocumentHandler.ashx", r -> {
            Map<String, Object> u = r.user();
            Map<String, Object> d = s.get("documents", "RefId", r.need("RefId"));
            if (!str(d, "CreateUserRefId").equals(str(u, "UserRefId"))) throw fail(SchoolServer.NOT_ALLOWED, "not your document");
            delete(s, d);
            return new SchoolServer.Reply(obj(), "deleted");
        });

        // ---- resource drafts
        s.on("/DocResource/GetDratfTagHandler.ashx", r -> { r.user(); return obj("TAG", s.list("draftTags")); });
        s.on("/DocResource/GetDraftTitleList.ashx", r -> {
            Map<String, Object> u = r.user();
            String from = r.str("StartDate"), to = r.str("EndDate"), tag = r.str("TAG");
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> d : s.all("drafts", "UserRefId", str(u, "UserRefId"))) {
                String date = str(d, "Date");
                if (str(d, "Title").isEmpty()) continue; // pictures uploaded, draft never saved
                if ((!from.isEmpty() && date.compareTo(from.substring(0, Math.min(10, from.length()))) < 0)
                        || (!to.isEmpty() && date.compareTo(to.substring(0, Math.min(10, to.length()))) > 0)
                        || (!tag.isEmpty() && !tag.equals(str(d, "TAG")))) continue;
                out.add(obj("Title", str(d, "Title"), "APPDocResourceDraftRefId", str(d, "APPDocResourceDraftRefId"), "Date", date));
            }
            return out;
        });
        s.on("/DocResource/GetDraftContent.ashx", r -> {
            Map<String, Object> d = draft(s, r);
            return obj("Title", str(d, "Title"), "TAG", str(d, "TAG"), "Data", d.get("Data"));
        });
        s.on("/DocResource/DeleteDraft.ashx", r -> {
            s.list("drafts").remove(draft(s, r));
            return new SchoolServer.Reply(obj(), "deleted");
        });
        s.on("/DocResource/UploadPicturesHandler.ashx", r -> {
            Map<String, Object> d = r.str("APPDocResourceDraftRefId").isEmpty() ? newDraft(s, r.user()) : draft(s, r);
            if (r.list("Pictures").isEmpty()) throw fail(SchoolServer.MISSING, "missing Pictures");
            List<Object> urls = new ArrayList<>();
            for (Object u : NoticeEndpoints.uploads(s, r.list("Pictures"), "jpg")) urls.add(obj("PictureUrl", u));
            return obj("APPDocResourceDraftRefId", str(d, "APPDocResourceDraftRefId"), "PicturesUrl", urls);
        });
        s.on("/DocResource/UploadFinalDraft.ashx", r -> {
            String title = r.need("Title");
            Map<String, Object> d = r.str("APPDocResourceDraftRefId").isEmpty() ? newDraft(s, r.user()) : draft(s, r);
            List<Object> data = new ArrayList<>();
            for (Object o : r.list("Data")) {
                Map<String, Object> m = Json.map(o);
                data.add(obj("Type", Json.num(m, "Type", 0), "Content", str(m, "Content")));
            }
            d.put("Title", title);
            d.put("TAG", r.str("TAG"));
            d.put("Data", data);
            d.put("Date", SchoolServer.now().substring(0, 10));
            return new SchoolServer.Reply(obj("APPDocResourceDraftRefId", d.get("APPDocResourceDraftRefId")), "draft saved");
        });

        // ---- certificates
        s.on("/CertificateResource/GetCertificateCategoryHandler.ashx", r -> {
            r.user();
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> c : s.all("certificateCategories", null, null))
                out.add(obj("Category", str(c, "Category"), "Icon", s.abs(str(c, "Icon")), "Hint", str(c, "Hint")));
            return out;
        });
        s.on("/CertificateResource/GetCertificateParamsByCategory.ashx", r -> {
            r.user();
            return s.get("certificateCategories", "Category", r.need("Category")).get("Params");
        });
        s.on("/CertificateResource/GetCertificateHelperDoc.ashx", r -> {
            r.user();
            return obj("url", s.abs(str(s.get("certificateCategories", "Category", r.need("Category")), "HelperDoc")));
        });
        s.on("/CertificateResource/SubmitCertificateResourceHandler.ashx", r -> {
            Map<String, Object> u = r.user();
            String cat = str(s.get("certificateCategories", "Category", r.need("Category")), "Category");
            if (r.list("Data").isEmpty()) throw fail(SchoolServer.MISSING, "missing Data");
            List<Object> data = new ArrayList<>();
            for (Object o : r.list("Data")) {
                Map<String, Object> m = Json.map(Json.copy(o));
                m.put("picturesUrl", NoticeEndpoints.uploads(s, Json.list(m.get("picturesUrl")) == null ? new ArrayList<>() : Json.list(m.get("picturesUrl")), "jpg"));
                data.add(m);
            }
            Map<String, Object> c = obj("CertificateResourceRefId", SchoolServer.newId(), "Category", cat, "Status", "pending",
                "UploadDate", SchoolServer.now(), "UserRefId", str(u, "UserRefId"), "Data", data);
            s.list("certificates").add(c);
            return new SchoolServer.Reply(obj("CertificateResourceRefId", c.get("CertificateResourceRefId")), "certificate submitted");
        });
        s.on("/CertificateResource/GetUploadedCertificateResourceListHandler.ashx", r -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> c : s.all("certificates", "UserRefId", r.userRefId()))
                out.add(obj("Category", str(c, "Category"), "CertificateResourceRefId", str(c, "CertificateResourceRefId"),
                    "Status", str(c, "Status"), "UploadDate", str(c, "UploadDate")));
            return out;
        });
        s.on("/CertificateResource/GetUploadedCertificateResourceContentHandler.ashx", r -> certificate(s, r).get("Data"));
        s.on("/CertificateResource/DeleteUploadedCertificateResourceContent.ashx", r -> {
            s.list("certificates").remove(certificate(s, r));
            return new SchoolServer.Reply(obj(), "deleted");
        });

        // ---- trainees
        s.on("/SchoolTraineeInterface/StudentCheckInHandler.ashx", r -> {
            Map<String, Object> u = r.user();
            for (Map<String, Object> b : s.all("beacons", null, null)) {
                if (str(b, "UUID").equalsIgnoreCase(r.str("UUID")) && str(b, "Major").equals(r.str("Major")) && str(b, "Minor").equals(r.str("Minor"))) {
                    s.list("checkIns").add(obj("UserRefId", str(u, "UserRefId"), "UUID", str(b, "UUID"), "Major", str(b, "Major"),
                        "Minor", str(b, "Minor"), "DeviceID", r.str("DeviceID"), "Time", SchoolServer.now()));
                    return new SchoolServer.Reply(obj("DeviceComment", str(b, "DeviceComment"), "Result", 1), "checked in");
                }
            }
            throw new SchoolServer.Fail(SchoolServer.NOT_FOUND, "unknown beacon", obj("DeviceComment", "", "Result", 0));
        });
        s.on("/SchoolTraineeInterface/StudentCourseHandler.ashx", r -> {
            r.user();
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> c : s.all("courses", null, null)) {
                Map<String, Object> m = Json.map(Json.copy(c));
                m.put("ImgURL", s.abs(str(m, "ImgURL")));
                m.put("VideoURL", s.abs(str(m, "VideoURL")));
                out.add(m);
            }
            return out;
        });
    }

    private static String seedText(SchoolServer s, String key) {
        return str(s.root(), key);
    }

    /** The stored clear-text password the app re-sends must still be the account's one. */
    private static void checkPassword(SchoolServer s, SchoolServer.Request r) {
        Map<String, Object> u = r.user();
        if (!r.str("Password").isEmpty() && !r.str("Password").equals(str(u, "Password")))
            throw fail(SchoolServer.BAD_LOGIN, "wrong password");
    }

    private static Object report(SchoolServer s, SchoolServer.Request r, String types, String store) {
        Map<String, Object> u = r.user();
        String content = r.need("Content");
        if (s.find(types, "ItemName", r.need("Type")) == null) throw fail(SchoolServer.NOT_FOUND, "unknown Type " + r.str("Type"));
        Map<String, Object> rec = obj("RefId", SchoolServer.newId(), "Content", content, "Type", r.str("Type"), "Address", r.str("Address"),
            "Imgs", NoticeEndpoints.uploads(s, r.list("Imgs"), "jpg"), "UserRefId", str(u, "UserRefId"), "Time", SchoolServer.now());
        s.list(store).add(rec);
        return new SchoolServer.Reply(obj("RefId", rec.get("RefId")), "report received");
    }

    /** "" (the root) or the RefId of one of the user's folders. */
    private static String folder(SchoolServer s, Map<String, Object> u, String refId) {
        if (refId.isEmpty()) return "";
        Map<String, Object> d = s.get("documents", "RefId", refId);
        if (!FOLDER.equals(str(d, "Type")) || !str(d, "CreateUserRefId").equals(str(u, "UserRefId")))
            throw fail(SchoolServer.NOT_FOUND, "no folder " + refId);
        return refId;
    }

    private static Map<String, Object> doc(Map<String, Object> u, String parent, String type, String name, String path) {
        return obj("RefId", SchoolServer.newId(), "Type", type, "DocumentName", name, "ParentRefId", parent,
            "CreateUserRefId", str(u, "UserRefId"), "CreateUserId", str(u, "UserId"), "DocumentPath", path);
    }

    private static String upload(SchoolServer s, Map<String, Object> u, String parent, Map<String, Object> m) {
        String name = str(m, "DocumentName");
        if (name.isEmpty()) throw fail(SchoolServer.MISSING, "missing DocumentName");
        String type = str(m, "DocumentType").equals(IMAGE) ? IMAGE : FILE;
        int dot = name.lastIndexOf('.');
        String url = s.saveUpload(str(m, "DocumentByteArray"), dot > 0 ? name.substring(dot + 1).toLowerCase() : (type.equals(IMAGE) ? "jpg" : "bin"));
        Map<String, Object> d = doc(u, parent, type, name, url);
        s.list("documents").add(d);
        return str(d, "RefId");
    }

    private static void delete(SchoolServer s, Map<String, Object> d) {
        for (Map<String, Object> c : s.all("documents", "ParentRefId", str(d, "RefId"))) delete(s, c);
        s.list("documents").remove(d);
    }

    private static Map<String, Object> draft(SchoolServer s, SchoolServer.Request r) {
        Map<String, Object> d = s.get("drafts", "APPDocResourceDraftRefId", r.need("APPDocResourceDraftRefId"));
        if (!str(d, "UserRefId").equals(r.userRefId())) throw fail(SchoolServer.NOT_ALLOWED, "not your draft");
        return d;
    }

    private static Map<String, Object> newDraft(SchoolServer s, Map<String, Object> u) {
        Map<String, Object> d = obj("APPDocResourceDraftRefId", SchoolServer.newId(), "Title", "", "TAG", "", "Date", SchoolServer.now().substring(0, 10),
            "UserRefId", str(u, "UserRefId"), "Data", Json.arr());
        s.list("drafts").add(d);
        return d;
    }

    private static Map<String, Object> certificate(SchoolServer s, SchoolServer.Request r) {
        Map<String, Object> c = s.get("certificates", "CertificateResourceRefId", r.need("CertificateResourceRefId"));
        if (!str(c, "UserRefId").equals(r.userRefId())) throw fail(SchoolServer.NOT_ALLOWED, "not your certificate");
        return c;
    }
}
