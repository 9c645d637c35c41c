/*
 * Part of the stand-in school server (see SchoolServer): services that web pages name in their query
 * parameters (PE tests under /Sport, shake draw under /Shake, photo/voice/video posts under /Media) and the
 * moral-score QR card binding (/MoralPort).
 */
package stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubs.server.Json.obj;
import static stubs.server.Json.str;
import static stubs.server.SchoolServer.fail;

final class SportEndpoints implements Endpoints {
    @Override
    public void register(SchoolServer s) {
        // ---- PE tests: the page's parameters (ClassName, RecordRefId, ...) are the request fields
        s.on("/Sport/GetStudents.ashx", r -> {
            Map<String, Object> u = NoticeEndpoints.teacher(s, r);
            String cls = r.need("ClassName");
            String record = r.need("RecordRefId");
            Map<String, Object> c = s.checkClass(u, cls);
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> st : s.all("students", "ClassName", cls)) {
                Map<String, Object> rec = record(s, record, str(st, "RefId"));
                out.add(obj("StudentRefId", str(st, "RefId"), "StudentPinYin", str(st, "PinYin"), "StudentName", str(st, "StudentName"),
                    "StudentNum", str(st, "StudentNum"), "StudentPic", str(st, "StudentPic"), "StudentGender", str(st, "Gender"),
                    "Score", str(rec, "Score"), "StudentGrade", str(c, "Grade"), "StudentClass", cls,
                    "PERange", str(rec, "PERange"), "PEValue", str(rec, "PEValue")));
            }
            return out;
        });
        s.on("/Sport/GetStandardList.ashx", r -> {
            NoticeEndpoints.teacher(s, r);
            List<Map<String, Object>> rules = s.all("sportRules", "RecordRefId", r.need("RecordRefId"));
            if (rules.isEmpty()) throw fail(SchoolServer.NOT_FOUND, "no rules for " + r.str("RecordRefId"));
            return obj("Morals", rules);
        });
        s.on("/Sport/SaveRecord.ashx", r -> {
            Map<String, Object> u = NoticeEndpoints.teacher(s, r);
            List<Object> items = r.array();
            if (items.isEmpty()) throw fail(SchoolServer.MISSING, "no records");
            List<Map<String, Object>> checked = new ArrayList<>();
            for (Object o : items) {
                Map<String, Object> m = Json.map(o);
                if (m == null || str(m, "RecordRefId").isEmpty()) throw fail(SchoolServer.MISSING, "missing RecordRefId");
                s.get("students", "RefId", str(m, "StudentRefId"));
                checked.add(m);
            }
            for (Map<String, Object> m : checked) {
                Map<String, Object> old = record(s, str(m, "RecordRefId"), str(m, "StudentRefId"));
                if (old != null) s.list("sportRecords").remove(old);
                Map<String, Object> rec = Json.map(Json.copy(m));
                rec.put("TeacherRefId", str(u, "UserRefId"));
                rec.put("Time", SchoolServer.now());
                s.list("sportRecords").add(rec);
            }
            return new SchoolServer.Reply(obj("Count", checked.size()), "saved " + checked.size());
        });

        // ---- shake draw
        s.on("/Shake/ShakeStart.ashx", r -> {
            r.user();
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> i : s.all("shakeItems", null, null))
                out.add(obj("RefId", str(i, "RefId"), "Title", str(i, "Title"), "Image", s.abs(str(i, "Image"))));
            return obj("Items", out);
        });

        // ---- web page media posts (photo, voice, video): every page parameter is a field too
        s.on("/Media/SavePictures.ashx", r -> {
            Map<String, Object> u = r.user();
            if (r.list("Imgs").isEmpty()) throw fail(SchoolServer.MISSING, "missing Imgs");
            List<Object> urls = NoticeEndpoints.uploads(s, r.list("Imgs"), "jpg");
            media(s, u, r, "Imgs", urls);
            return new SchoolServer.Reply(obj("Imgs", urls), "pictures saved");
        });
        s.on("/Media/SaveVoice.ashx", r -> {
            Map<String, Object> u = r.user();
            String url = s.saveUpload(r.need("VoiceAmr"), "amr");
            media(s, u, r, "VoiceAmr", url);
            return new SchoolServer.Reply(obj("VoiceUrl", url), "voice saved");
        });
        s.on("/Media/SaveVideo.ashx", r -> {
            Map<String, Object> u = r.user();
            media(s, u, r, "VideoURL", r.need("VideoURL"));
            return new SchoolServer.Reply(obj(), "video saved");
        });

        // ---- moral QR cards
        s.on("/MoralPort/MoralQRCodeBindHandler.ashx", r -> {
            Map<String, Object> u = NoticeEndpoints.teacher(s, r);
            List<Object> codes = r.list("MoralQRCodes");
            if (codes.isEmpty()) throw fail(SchoolServer.MISSING, "missing MoralQRCodes");
            List<Object> errors = new ArrayList<>();
            for (Object o : codes) {
                Map<String, Object> m = Json.map(o);
                Map<String, Object> card = s.find("moralCodes", "CodeNum", str(m, "CodeNum"));
                if (card == null || !str(card, "VaildCode").equalsIgnoreCase(str(m, "VaildCode"))) {
                    errors.add(obj("number", str(m, "CodeNum"), "type", "invalid code", "teacherName", ""));
                } else if (!str(card, "BoundTo").isEmpty() && !str(card, "BoundTo").equals(str(u, "UserName"))) {
                    errors.add(obj("number", str(m, "CodeNum"), "type", "already bound", "teacherName", str(card, "BoundTo")));
                } else {
                    card.put("BoundTo", str(u, "UserName"));
                }
            }
            if (!errors.isEmpty())
                throw new SchoolServer.Fail(SchoolServer.BAD_DATA, errors.size() + " card(s) not bound", obj("errorMessage", errors));
            return new SchoolServer.Reply(obj(), "cards bound");
        });
    }

    private static Map<String, Object> record(SchoolServer s, String recordRefId, String studentRefId) {
        for (Map<String, Object> m : s.all("sportRecords", "RecordRefId", recordRefId))
            if (str(m, "StudentRefId").equals(studentRefId)) return m;
        return null;
    }

    private static void media(SchoolServer s, Map<String, Object> u, SchoolServer.Request r, String key, Object value) {
        Map<String, Object> rec = Json.map(Json.copy(r.body));
        rec.put(key, value);
        rec.put("Path", r.path);
        rec.put("UserRefId", str(u, "UserRefId"));
        rec.put("Time", SchoolServer.now());
        s.list("mediaPosts").add(rec);
    }
}
