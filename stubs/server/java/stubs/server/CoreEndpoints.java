/*
 * Part of the stand-in school server (see SchoolServer): sign-in, profile, the three menus, version check,
 * password, sign-out, unread counters, profile picture, teacher and student lists.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubs.server.Json.obj;
import static stubs.server.Json.str;

final class CoreEndpoints implements Endpoints {
    @Override
    public void register(SchoolServer s) {
        s.on("/schoolservice/LoginHandler.ashx", r -> {
            String account = r.need("UserId");
            String password = r.str("Password");
            for (Map<String, Object> u : s.all("users", null, null)) {
                if ((account.equalsIgnoreCase(str(u, "Account")) || account.equalsIgnoreCase(str(u, "UserId")))
                        && password.equals(str(u, "Password"))) {
                    return obj("UserRefId", str(u, "UserRefId"), "UserId", str(u, "UserId"), "Account", str(u, "Account"),
                        "Password", str(u, "Password"), "alias", false, "MemberRefId", str(s.object("school"), "MemberRefId"));
                }
            }
            throw SchoolServer.fail(SchoolServer.BAD_LOGIN, "wrong account or password");
        });
        s.on("/schoolservice/ExitHandler.ashx", r -> {
            r.user();
            return new SchoolServer.Reply(obj(), "signed out");
        });
        s.on("/schoolservice/GetUserSchoolProfileHandler.ashx", r -> profile(s, r.user()));
        s.on("/schoolservice/GetUserMenuHandler.ashx", r -> obj("Menus", menuItems(s, r.user(), "Menus")));
        s.on("/schoolservice/GetUserNavMenuHandler.ashx", r -> obj("Menus", menuItems(s, r.user(), "NavMenus")));
        s.on("/SchoolInterface/ApplicationMenu/GetUserAppMenu.ashx", r -> appMenu(s, r.user()));
        s.on("/schoolservice/ChangePasswordHandler.ashx", r -> {
            Map<String, Object> u = r.user();
            String old = r.str("OldPassword");
            String neu = r.need("NewPassword");
            if (!old.equals(str(u, "Password"))) throw SchoolServer.fail(SchoolServer.BAD_LOGIN, "current password is wrong");
            u.put("Password", neu);
            return new SchoolServer.Reply(obj(), "password changed");
        });
        s.on("/SchoolInterface/DeviceVersion/GetLatestVersion.ashx", r -> {
            Map<String, Object> v = s.object("version");
            if (!r.str("Type").isEmpty() && !r.str("Type").equals(str(v, "Type")))
                throw SchoolServer.fail(SchoolServer.NOT_FOUND, "no version for " + r.str("Type"));
            return obj("version_number", str(v, "version_number"), "url", s.abs(str(v, "url")));
        });
        s.on("/user/GetReadLog.ashx", r -> {
            Map<String, Object> u = r.user();
            String cls = r.need("ClassName");
            s.checkClass(u, cls);
            String me = str(u, "UserRefId");
            int notices = 0;
            for (Map<String, Object> n : s.all("notices", null, null))
                if (Json.list(n.get("ClassNames")).contains(cls) && !Json.list(n.get("ReadBy")).contains(me)) notices++;
            int news = 0;
            for (Map<String, Object> n : s.all("news", null, null))
                if (Json.list(n.get("ReadBy")) == null || !Json.list(n.get("ReadBy")).contains(me)) news++;
            int photos = 0;
            for (Map<String, Object> a : s.all("albums", "ClassName", cls)) photos += Json.list(a.get("Photos")).size();
            return obj("NewsIsRead", news, "AlbumIsRead", photos, "NoticeIsRead", notices);
        });
        s.on("/user/updateUserHead.ashx", r -> {
            Map<String, Object> u = r.user();
            u.put("UserImage", s.saveUpload(r.need("HeadImg"), "jpg"));
            return new SchoolServer.Reply(obj("UserImage", u.get("UserImage")), "picture updated");
        });
        s.on("/TeacherService/GetTeachersHandler.ashx", r -> {
            r.user();
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> u : s.all("users", null, null)) {
                if (!s.isTeacher(u)) continue;
                String py = str(u, "PinYin");
                list.add(obj("RefId", str(u, "UserRefId"), "TeacherName", str(u, "UserName"), "FirstLetter", py.isEmpty() ? "#" : py.substring(0, 1),
                    "TeacherPic", s.abs(str(u, "UserImage")), "sortLetters", py.isEmpty() ? "#" : py.substring(0, 1), "simpleSpell", initials(py),
                    "wholeSpell", py, "PhoneNum", str(u, "PhoneNum")));
            }
            list.sort((a, b) -> str(Json.map(a), "FirstLetter").compareTo(str(Json.map(b), "FirstLetter")));
            return obj("Teachers", list);
        });
        s.on("/StudentService/GetStudentsHandler.ashx", r -> {
            String cls = r.need("ClassName");
            s.checkClass(r.user(), cls);
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> st : s.all("students", "ClassName", cls)) list.add(student(s, st));
            return obj("Students", list);
        });
        s.on("/StudentService/UploadStudentIconHandler.ashx", r -> {
            if (!s.isTeacher(r.user())) throw SchoolServer.fail(SchoolServer.NOT_ALLOWED, "teachers only");
            Map<String, Object> st = s.get("students", "RefId", r.need("RefId"));
            st.put("StudentPic", s.saveUpload(r.need("Icon"), "jpg"));
            return obj("StudentPic", st.get("StudentPic"));
        });
    }

    static Map<String, Object> student(SchoolServer s, Map<String, Object> st) {
        String py = str(st, "PinYin");
        return obj("RefId", str(st, "RefId"), "StudentName", str(st, "StudentName"), "StudentNum", str(st, "StudentNum"),
            "FirstLetter", py.isEmpty() ? "#" : py.substring(0, 1), "StudentPic", s.abs(str(st, "StudentPic")), "Gender", str(st, "Gender"),
            "StudentGender", str(st, "Gender"), "sortLetters", py.isEmpty() ? "#" : py.substring(0, 1), "StudentPinYin", py,
            "simpleSpell", initials(py), "wholeSpell", py);
    }

    /** First letters of a pinyin written without spaces are not known; the first letter is all we give. */
    private static String initials(String py) {
        return py.isEmpty() ? "" : py.substring(0, 1);
    }

    private static Map<String, Object> profile(SchoolServer s, Map<String, Object> u) {
        List<Object> classes = new ArrayList<>();
        for (String name : s.classesOf(u)) {
            Map<String, Object> c = s.find("classes", "ClassName", name);
            if (c != null) classes.add(obj("ClassName", name, "Principal", str(c, "Principal"), "PhoneNum", str(c, "PhoneNum"), "URL", str(c, "URL")));
        }
        Map<String, Object> school = s.object("school");
        String qr = str(school, "QRCodeURL");
        return obj("UserID", str(u, "UserId"), "UserType", str(u, "UserType"), "UserImage", str(u, "UserImage"), "UserClasses", classes,
            "UserGrade", str(u, "UserGrade"), "UserName", str(u, "UserName"), "UserNum", str(u, "UserNum"),
            "UserQRCode", qr.isEmpty() ? "" : qr + "?UserId=" + str(u, "UserId"), "UserAboutURL", str(school, "AboutURL"));
    }

    /** The catalog entries a user's menu list names ("*" = every entry), in catalog order for "*". */
    static List<Map<String, Object>> entries(SchoolServer s, Map<String, Object> u, String field) {
        List<Map<String, Object>> out = new ArrayList<>();
        List<Object> keys = Json.list(u.get(field));
        if (keys == null) return out;
        if (keys.contains("*")) return s.all("menus", null, null);
        for (Object k : keys) {
            Map<String, Object> m = s.find("menus", "MenuRefId", String.valueOf(k));
            if (m != null) out.add(m);
        }
        return out;
    }

    /** MenuItem2 shape. HTMLA/HTMLB functions are made absolute (the app resolves only type HTML). */
    private static List<Object> menuItems(SchoolServer s, Map<String, Object> u, String field) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> m : entries(s, u, field)) {
            if ("Dictionary".equals(str(m, "MenuType"))) continue;
            out.add(obj("MenuRefId", str(m, "MenuRefId"), "MenuName", str(m, "MenuName"), "MenuType", str(m, "MenuType"),
                "MenuImage", str(m, "MenuImage"), "MenuFunction", function(s, m), "CurrentVersion", "1", "MenuCategory", str(m, "MenuCategory")));
        }
        return out;
    }

    private static String function(SchoolServer s, Map<String, Object> m) {
        String type = str(m, "MenuType");
        return type.equals("HTMLA") || type.equals("HTMLB") ? s.abs(str(m, "MenuFunction")) : str(m, "MenuFunction");
    }

    private static Map<String, Object> menuData(SchoolServer s, Map<String, Object> m) {
        List<Object> children = new ArrayList<>();
        List<Object> keys = Json.list(m.get("Children"));
        if (keys != null) for (Object k : keys) {
            Map<String, Object> c = s.find("menus", "MenuRefId", String.valueOf(k));
            if (c != null) children.add(menuData(s, c));
        }
        return obj("MenuName", str(m, "MenuName"), "MenuNamePinyin", str(m, "MenuNamePinyin"), "MenuDescription", str(m, "MenuDescription"),
            "MenuDetailUrl", s.abs("/pages/menu-" + str(m, "MenuRefId") + ".html"), "MenuImage", s.abs(str(m, "MenuImage")),
            "MenuType", str(m, "MenuType"), "MenuFunction", s.abs(function(s, m)), "MenuList", children);
    }

    /** Full app menu: an array of views; "All" by category, and "Common" with the user's drawer entries. */
    private static List<Object> appMenu(SchoolServer s, Map<String, Object> u) {
        List<Object> views = new ArrayList<>();
        views.add(obj("MenuView", "All", "MenuCategoryList", categories(s, entries(s, u, "AppMenus"))));
        views.add(obj("MenuView", "Common", "MenuCategoryList", categories(s, entries(s, u, "Menus"))));
        return views;
    }

    private static List<Object> categories(SchoolServer s, List<Map<String, Object>> entries) {
        Map<String, List<Object>> byCat = new LinkedHashMap<>();
        for (Map<String, Object> m : entries) byCat.computeIfAbsent(str(m, "MenuCategory"), k -> new ArrayList<>()).add(menuData(s, m));
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, List<Object>> e : byCat.entrySet()) out.add(obj("MenuCategory", e.getKey(), "MenuList", e.getValue()));
        return out;
    }
}
