/*
 * Each server call of the app is wrapped as a method that builds a JSON body and tags an
 * android.os.Message with the caller's what and arg1, and sometimes arg2 or a Bundle. It then
 * hands the body, the Message and the Handler to one of three protected send families:
 * postRequest, postObject or postArray. Most methods form the URL from
 * AppHelper.getServer(context) plus a fixed path. submitImages, submitImgsWithForm, submitView,
 * submitVideo, submitVoice and submitForm take the full URL from the caller, and openBaiduPage
 * uses a fixed external address. The send helpers wrap the body as {"head": buildHead(), "body":
 * body}, serialise it, and start an HttpTask with the URL, the JSON text, a type flag and a
 * timeout. Every public method returns that started task, or null when a JSONException stops the
 * request before the task is created.
 */
package com.belvivo.dataschool.util;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.belvivo.dataschool.common.HttpTask;
import com.belvivo.dataschool.data.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no per-request state beyond the Context, so one instance can issue any number of requests.
 * Each call reads the server address, user info and member id through AppHelper at the moment it
 * runs, rather than caching them in fields.
 */
public class ApiRequester {

    /**
     * Protected so that subclasses reach the same Context. It is the only argument given to
     * AppHelper for the server prefix, the stored user and the member id.
     */
    protected Context context;

    /**
     * Stores the Context as given; nothing is read or sent until a request method runs.
     */
    public ApiRequester(Context context) {
        this.context = context;
    }

    /**
     * 请求学生列表
     */
    public HttpTask getStudents(final Handler handler,
                                         final int what,
                                         final int arg1,
                                         String className) {
        // Posts only ClassName through postObject, so HttpTask gets type flag 1 instead of the 0
        // used by postRequest. If the put throws, the Message obtained below is never handed on
        // and the method returns null.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        // The path is appended directly after the server value, leading slash included; the other
        // endpoint methods form their URLs the same way.
        String url = serverUrl + "/StudentService/GetStudentsHandler.ashx";

        JSONObject body = new JSONObject();
        try {
            body.put("ClassName", className);

            // Message.obtain takes a Message from the platform pool. The caller's what and arg1
            // are copied onto it before it is handed, together with the Handler, to the send
            // helper; the other methods follow the same pattern.
            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;

            httpTask = postObject(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return httpTask;
    }

    /**
     * Sends an empty body through postObject, so the only request data is the head built from the
     * current login: member id, user ref id and user id, or an empty head when no user is stored.
     * With no put calls there is no local JSONException path, but postObject itself can still
     * return null.
     */
    public HttpTask getStudentCourses(final Handler handler,
                                    final int what,
                                    final int arg1 ) {
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/SchoolTraineeInterface/StudentCourseHandler.ashx";

        JSONObject body = new JSONObject();

        Message message = Message.obtain();
        message.what = what;
        message.arg1 = arg1;

        httpTask = postObject(handler, message, url, body);

        return httpTask;
    }

    /**
     * 请求学生集体评语列表
     */
    public HttpTask getClassNotice(final Handler handler,
                                          final int what,
                                          final int arg1,
                                          String type,
                                          String className,
                                          int start,
                                          int length) {
        // Requests a paged list. start and length are passed through unchanged as JSON numbers,
        // together with the type and class name. getStudentClassNotice builds an identical body
        // and differs only in its endpoint.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/SchoolNotice/GetClassNotice.ashx";
        JSONObject body = new JSONObject();
        try {
            // A null type is replaced by an empty string because org.json drops a key whose value
            // is put as null. This keeps Type present in every body. className has no such guard,
            // so a null class name leaves that key out.
            body.put("Type", type == null ? "" : type);
            body.put("className", className);
            body.put("start", start);
            body.put("length", length);

            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;

            httpTask = postRequest(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return httpTask;
    }

    // 请求学生集体评语列表
    public HttpTask getStudentClassNotice(final Handler handler,
                                          final int what,
                                          final int arg1,
                                          String type,
                                          String className,
                                          int start,
                                          int length) {
        // Builds the same four fields as getClassNotice, with the same null-to-empty rule for
        // Type, but posts to the StudentJobs endpoint rather than SchoolNotice.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/StudentJobs/GetClassNoticeHandler.ashx";
        JSONObject body = new JSONObject();
        try {
            body.put("Type", type == null ? "" : type);
            body.put("className", className);
            body.put("start", start);
            body.put("length", length);

            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;

            httpTask = postRequest(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return httpTask;
    }

    /**
     * An empty-body read sent through postRequest with type flag 0. The head alone tells the
     * server who is asking, so the answer depends on the user stored at send time.
     */
    public HttpTask getAttendanceCategories(
                                           final Handler handler,
                                           final int what,
                                           final int arg1) {
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/SchoolOA/GetAttendanceCategoriesHandler.ashx";
        JSONObject body = new JSONObject();

        Message message = Message.obtain();
        message.what = what;
        message.arg1 = arg1;

        httpTask = postRequest(handler, message, url, body);

        return httpTask;
    }

    /**
     * Same empty-body shape as getAttendanceCategories, differing only in endpoint. There is no
     * local JSONException path because nothing is put into the body.
     */
    public HttpTask getAttendanceModel(
                                      final Handler handler,
                                      final int what,
                                      final int arg1) {
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/SchoolOA/GetAttendanceModel.ashx";
        JSONObject body = new JSONObject();

        Message message = Message.obtain();
        message.what = what;
        message.arg1 = arg1;

        httpTask = postRequest(handler, message, url, body);

        return httpTask;
    }

    /**
     * A third empty-body SchoolOA read. It relies entirely on the head for identity and returns
     * whatever postRequest returns, null included.
     */
    public HttpTask getAttendanceWorks(
                                      final Handler handler,
                                      final int what,
                                      final int arg1) {
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/SchoolOA/GetAttendanceWorksHandler.ashx";
        JSONObject body = new JSONObject();

        Message message = Message.obtain();
        message.what = what;
        message.arg1 = arg1;

        httpTask = postRequest(handler, message, url, body);

        return httpTask;
    }

    // 提交考勤申请
    public HttpTask submitAttendance(
            final Handler handler,
            final int what,
            final int arg1,
            final String startDateTime,
            final String endDateTime,
            final String type,
            final String attendanceCount,
            final int attendanceHours,
            final int attendanceMinutes,
            final String deferFlag,
            final String content,
            final JSONArray works,
            final JSONArray imgs,
            final JSONArray courses) {
        // Copies eleven form values into the body under fixed capitalised keys, mixing strings,
        // two ints and three JSONArrays. For example, hours 2 and minutes 30 go out as the numbers
        // 2 and 30, while attendanceCount stays text. Any null string or array argument is dropped
        // by org.json rather than sent as null, so the server sees that key missing.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/SchoolOA/SubmitAttendance.ashx";

        JSONObject body = new JSONObject();
        try {
            body.put("StartDateTime", startDateTime);
            body.put("EndDateTime", endDateTime);
            body.put("Type", type);
            body.put("AttendanceCount", attendanceCount);
            body.put("AttendanceHours", attendanceHours);
            body.put("AttendanceMinutes", attendanceMinutes);
            body.put("DeferFlag", deferFlag);
            body.put("Content", content);
            body.put("Works", works);
            body.put("Imgs", imgs);
            body.put("Courses", courses);

            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;

            httpTask = postRequest(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return httpTask;
    }

    /**
     * Posts the notice reference and the class name to the teacher-side details endpoint. The
     * parameters keep their capitalised names and are sent under identical keys.
     */
    public HttpTask getTeacherNoticeDetails(
                                  final Handler handler,
                                  final int what,
                                  final int arg1,
                                  String ClassNoticeRefId,
                                  String ClassName) {
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/StudentJobs/TGetNoticeDetailsHandler.ashx";

        JSONObject body = new JSONObject();
        try {
            body.put("ClassNoticeRefId", ClassNoticeRefId);
            body.put("ClassName", ClassName);

            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;

            httpTask = postRequest(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return httpTask;
    }

    /**
     * Student-side counterpart of getTeacherNoticeDetails, with the same notice and class keys
     * plus the student's user reference.
     */
    public HttpTask getStudentNoticeDetails(
            final Handler handler,
            final int what,
            final int arg1,
            String ClassNoticeRefId,
            String SUserRefId,
            String ClassName) {
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/StudentJobs/SGetNoticeDetailsHandler.ashx";

        JSONObject body = new JSONObject();
        try {
            body.put("ClassNoticeRefId", ClassNoticeRefId);
            // Despite its name, the local Imgs array holds the single user reference. It turns
            // SUserRefId "abc" into the one-element array ["abc"], so the server receives an array
            // rather than a plain string.
            JSONArray Imgs = new JSONArray();
            Imgs.put(SUserRefId);
            body.put("SUserRefId", Imgs);
            body.put("ClassName", ClassName);

            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;

            httpTask = postRequest(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return httpTask;
    }

    // 请求集体评语详情
    public HttpTask getClassNoticeDetail(
            final Handler handler,
            final int what,
            final int arg1,
            final String classNoticeRefId,
            final String className) {
        // Uses the SchoolNotice service with ClassNoticeRefId and ClassName. These keys match the
        // StudentJobs detail calls, but the endpoint is a different one.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/SchoolNotice/GetClassNoticeHandler.ashx";

        JSONObject body = new JSONObject();
        try {
            body.put("ClassNoticeRefId", classNoticeRefId);
            body.put("ClassName", className);

            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;

            httpTask = postRequest(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return httpTask;
    }

    //上传教师文件
    public HttpTask uploadTeacherFile(
            final Handler handler,
            final int what,
            final int arg1,
            final String docType,
            final String docsRefId,
            final String docsName,
            final String documentName,
            final String documentByteArray) {
        // Sends one document as the string field DocumentByteArray, together with its type, folder
        // reference and the two names. The string is put unchanged, so any encoding of the file
        // content is the caller's job. uploadTeacherFiles sends several documents as an array
        // instead.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/TeacherDocument/FileUploadHandler.ashx";

        JSONObject body = new JSONObject();
        try {
            body.put("DocumentType", docType);
            body.put("DocsRefId", docsRefId);
            body.put("DocsName", docsName);
            body.put("DocumentName", documentName);
            body.put("DocumentByteArray", documentByteArray);
            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;
            httpTask = postRequest(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return httpTask;
    }

    /**
     * Posts only DocsName and DocsRefId through postRequest with the default 90 timeout. The two
     * keys are shared with the upload and listing calls for teacher documents.
     */
    public HttpTask createTeacherDocument(
            final Handler handler,
            final int what,
            final int arg1,
            final String docsName,
            final String docsRefId) {
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/TeacherDocument/NewTeacherDocumentDocsHandler.ashx";

        JSONObject body = new JSONObject();
        try {
            body.put("DocsName", docsName);
            body.put("DocsRefId", docsRefId);

            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;

            httpTask = postRequest(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return httpTask;
    }

    // 请求学校新闻列表
    public HttpTask getSchoolNews(
            final Handler handler,
            final int what,
            final int arg1,
            final int start,
            final int length) {
        // A paged news request. start and length go in as JSON numbers under lower-case keys,
        // unlike most body keys in this class, which are capitalised.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/schoolnews/GetSchoolNews.ashx";

        JSONObject body = new JSONObject();
        try {
            body.put("start", start);
            body.put("length", length);

            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;

            httpTask = postRequest(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return httpTask;
    }

    /**
     * Coordinates arrive as strings and are sent as strings, not numbers. categoryCode is sent
     * under the key Category, and DeviceID and SignInTime are passed through unchanged. It goes
     * through postObject, so the type flag is 1.
     */
    public HttpTask submitTeacherSignIn(
            final Handler handler,
            final int what,
            final int arg1,
            final String longitude,
            final String latitude,
            final String categoryCode,
            final String signInTime,
            final String deviceId) {
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/TeacherSignIn/TeacherSignInHandler.ashx";

        JSONObject body = new JSONObject();
        try {
            body.put("Longitude", longitude);
            body.put("Latitude", latitude);
            body.put("Category", categoryCode);
            body.put("SignInTime", signInTime);
            body.put("DeviceID", deviceId);

            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;

            httpTask = postObject(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return httpTask;
    }

    /**
     * className, Imgs and voice are arrays, so one call can list several classes and attachments;
     * content goes under strContent. A timeout of 150 is passed instead of the default 90, in the
     * same unit postRequest passes.
     */
    public HttpTask submitClassNotice(
            final Handler handler,
            final int what,
            final int arg1,
            final String title,
            final String Type,
            final JSONArray className,
            final JSONArray Imgs,
            final JSONArray voice,
            final String content) {
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/StudentJobs/NewClassNoticeHandler.ashx";

        JSONObject body = new JSONObject();
        try {
            body.put("Title", title);
            body.put("Type", Type);

            body.put("ClassName", className);
            body.put("Voices", voice);
            body.put("strContent", content);
            body.put("Imgs", Imgs);

            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;

            // One of six calls that use postRequestTimeout directly rather than the 90 default of
            // postRequest.
            httpTask = postRequestTimeout(handler, message, url, body, 150);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return httpTask;
    }

    /**
     * Carries the same fields as submitJobReply plus JobRefId, which names the reply being
     * changed. It is given a timeout of 180, whereas submitJobReply uses 150. A null Imgs or
     * Voices array drops that key from the body.
     */
    public HttpTask updateJobReply(
            final Handler handler,
            final int what,
            final int arg1,
            String JobRefId, String Title,
            final String ClassName,
            final String content,
            final String ClassNoticeRefId,
            final JSONArray Imgs,
            final JSONArray Voices) {
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/StudentJobs/UpdateSJobsReplyHandler.ashx";

        JSONObject body = new JSONObject();
        try {
            body.put("JobRefId", JobRefId);
            body.put("Title", Title);
            body.put("ClassName", ClassName);
            body.put("strContent", content);
            body.put("ClassNoticeRefId", ClassNoticeRefId);

            body.put("Imgs", Imgs);
            body.put("Voices", Voices);

            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;

            httpTask = postRequestTimeout(handler, message, url, body, 180);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return httpTask;
    }

    /**
     * Posts a new reply to a class notice, with text under strContent and attachments as the Imgs
     * and Voices arrays. It uses a timeout of 150. There is no JobRefId key, which is what
     * separates it from updateJobReply's body.
     */
    public HttpTask submitJobReply(
            final Handler handler,
            final int what,
            final int arg1,
            String Title,
            final String ClassName,
            final String content,
            final String ClassNoticeRefId,
            final JSONArray Imgs,
            final JSONArray Voices) {
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/StudentJobs/SJobsReplyHandler.ashx";

        JSONObject body = new JSONObject();
        try {
            body.put("Title", Title);
            body.put("ClassName", ClassName);
            body.put("strContent", content);
            body.put("ClassNoticeRefId", ClassNoticeRefId);
            body.put("Imgs", Imgs);
            body.put("Voices", Voices);

            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;

            httpTask = postRequestTimeout(handler, message, url, body, 150);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return httpTask;
    }

    // 删除作业回复
    public HttpTask deleteJobReply(
            final Handler handler,
            final int what,
            final int arg1,
            final String jobRefId) {
        // Sends only JobRefId to the delete endpoint with the default timeout. A null id removes
        // the key, so the server then receives an empty body.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/StudentJobs/DeleteSJobsReplyHandler.ashx";

        JSONObject body = new JSONObject();
        try {
            body.put("JobRefId", jobRefId);

            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;

            httpTask = postRequest(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return httpTask;
    }

    // 发送评语通知
    public HttpTask sendNotice(
            final Handler handler,
            final int what,
            final int arg1,
            String title,
            final String contentType,
            final JSONArray codeToClass,
            final JSONArray content,
            final JSONArray image) {
        // Title and contentType go in as strings. Class list, message content and images go in as
        // arrays, so MessageContent here is an array, unlike the strContent string of the
        // StudentJobs calls. contentType is sent under the key Type.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/SchoolNotice/SendNoticeHandler.ashx";

        JSONObject body = new JSONObject();
        try {
            body.put("Title", title);
            body.put("Type", contentType);

            body.put("ClassName", codeToClass);
            body.put("MessageContent", content);
            body.put("Imgs", image);

            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;
            httpTask = postRequest(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return httpTask;
    }

    // 家长评语反馈（针对评语）
    public HttpTask submitPatriarchFeedback(
            final Handler handler,
            final int what,
            final int arg1,
            final String noticeRefId,
            final String feedbackRefId,
            final JSONArray image,
            final JSONArray content) {
        // Ties the feedback to a notice through NoticeRefId and FeedbackRefId. content and image
        // are arrays under MessageContent and Imgs, the same shape sendNotice uses.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/SchoolNotice/PatriarchFeedbackHandler.ashx";

        JSONObject body = new JSONObject();
        try {
            body.put("NoticeRefId", noticeRefId);
            body.put("FeedbackRefId", feedbackRefId);

            body.put("MessageContent", content);
            body.put("Imgs", image);

            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;
            httpTask = postRequest(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return httpTask;
    }

    //根据反馈编号请求学生反馈
    public HttpTask getHomeWorkFeedback(
            final Handler handler,
            final int what,
            final int arg1,
            final String feedbackRefId) {
        // Sends only FeedbackRefId; the reply reaches the caller through the Handler and Message
        // passed in.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/SchoolNotice/GetHomeWorkFeedbackHandler.ashx";

        JSONObject body = new JSONObject();
        try {
            body.put("FeedbackRefId", feedbackRefId);

            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;
            httpTask = postRequest(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return httpTask;
    }

    /**
     * Empty-body read of the news cover through postRequest. It has no paging fields, unlike
     * getSchoolNews.
     */
    public HttpTask getSchoolNewsCover(
            final Handler handler,
            final int what,
            final int arg1) {
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/schoolnews/GetSchoolNewsCover.ashx";
        JSONObject body = new JSONObject();
        Message message = Message.obtain();
        message.what = what;
        message.arg1 = arg1;
        httpTask = postRequest(handler, message, url, body);
        return httpTask;
    }

    //登录
    public HttpTask login(final Handler handler,
                          final int what,
                          final int arg1,
                          final String userId,
                          final String password) {
        // Sends the entered UserId and Password plus AppHelper's member id in the body. buildHead
        // still runs, so before any user is stored the head is an empty object and the identity
        // comes only from this body. It uses postObject, flag 1.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/schoolservice/LoginHandler.ashx";
        JSONObject body = new JSONObject();
        try {
            body.put("UserId", userId);
            body.put("Password", password);
            body.put("MemberRefId", AppHelper.getMemberRefId(context));

            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;

            httpTask = postObject(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return httpTask;
    }

    //退出登录
    public HttpTask exitApp(final Handler handler,
                            final int what,
                            final int arg1) {
        // Empty body through postObject, so identity comes only from the head built at send time.
        // If stored user info has already been cleared by then, the head goes out as an empty
        // object.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/schoolservice/ExitHandler.ashx";
        JSONObject body = new JSONObject();

        Message message = Message.obtain();
        message.what = what;
        message.arg1 = arg1;
        httpTask = postObject(handler, message, url, body);
        return httpTask;
    }

    // 获取登录用户信息
    public HttpTask getUserSchoolProfile(final Handler handler,
                                         final int what,
                                         final int arg1) {
        // Empty-body postObject read; which profile comes back depends only on the head's user and
        // member fields.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/schoolservice/GetUserSchoolProfileHandler.ashx";
        JSONObject body = new JSONObject();
        Message message = Message.obtain();
        message.what = what;
        message.arg1 = arg1;
        httpTask = postObject(handler, message, url, body);
        return httpTask;
    }

    //获取用户权限菜单
    public HttpTask getUserMenu(final Handler handler,
                                final int what,
                                final int arg1
    ) {
        // Same empty-body postObject pattern as getUserSchoolProfile, against the menu endpoint.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/schoolservice/GetUserMenuHandler.ashx";
        JSONObject body = new JSONObject();
        Message message = Message.obtain();
        message.what = what;
        message.arg1 = arg1;

        httpTask = postObject(handler, message, url, body);
        return httpTask;
    }

    //导航菜单
    public HttpTask getUserNavMenu(final Handler handler,
                                   final int what,
                                   final int arg1) {
        // Another empty-body postObject read under schoolservice, differing only in path.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/schoolservice/GetUserNavMenuHandler.ashx";
        JSONObject body = new JSONObject();
        Message message = Message.obtain();
        message.what = what;
        message.arg1 = arg1;
        httpTask = postObject(handler, message, url, body);
        return httpTask;
    }


    //修改密码
    public HttpTask changePassword(final Handler handler,
                                   final int what,
                                   final int arg1,
                                   final String oldPwd,
                                   final String newPwd) {
        // Sends the old and new passwords as plain string fields through postObject. Nothing is
        // compared or checked locally, so equal or empty values are passed on to the server as
        // they are.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/schoolservice/ChangePasswordHandler.ashx";
        JSONObject body = new JSONObject();
        try {
            body.put("OldPassword", oldPwd);
            body.put("NewPassword", newPwd);

            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;
            httpTask = postObject(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return httpTask;
    }

    //更新用户头像
    public HttpTask updateUserHead(final Handler handler,
                                   final int what,
                                   final int arg1,
                                   final String userHead) {
        // HeadImg carries the caller's image string unchanged. This call goes through postRequest
        // with flag 0, whereas uploadStudentIcon uses postObject.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/user/updateUserHead.ashx";
        JSONObject body = new JSONObject();
        try {
            body.put("HeadImg", userHead);

            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;
            httpTask = postRequest(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return httpTask;
    }

    // 上传学生头像
    public HttpTask uploadStudentIcon(final Handler handler,
                                      final int what,
                                      final int arg1,
                                      final String refId,
                                      final String icon) {
        // Sends the student's RefId and the Icon string through postObject; a null icon drops the
        // Icon key.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/StudentService/UploadStudentIconHandler.ashx";
        JSONObject body = new JSONObject();
        try {
            body.put("RefId", refId);
            body.put("Icon", icon);

            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;
            httpTask = postObject(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return httpTask;
    }

    //获取App最新版本
    public HttpTask getLatestAppVersion(final Handler handler,
                               final int what,
                               final int arg1) {
        // The Type value is a literal fixed in code rather than a parameter, so every call sends
        // the same body. It goes through postRequest with the default timeout.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/SchoolInterface/DeviceVersion/GetLatestVersion.ashx";
        JSONObject body = new JSONObject();
        try {

            body.put("Type", "校园APP");

            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;
            httpTask = postRequest(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return httpTask;
    }

    //获取消息推送模板列表
    public HttpTask getTemplateList(final Handler handler,
                                    final int what,
                                    final int arg1) {

        // Empty-body read of the template list; the chosen template is later fetched by reference
        // through getTemplateDetail.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/SchoolNotice/GetTemplateListHandler.ashx";
        JSONObject body = new JSONObject();
        Message message = Message.obtain();
        message.what = what;
        message.arg1 = arg1;
        httpTask = postRequest(handler, message, url, body);
        return httpTask;
    }

    //发送后的所有评语查看
    public HttpTask getClassMembers(final Handler handler,
                                    final int what,
                                    final int arg1,
                                    String noticeRefId,
                                    String className) {

        // Sends NoticeRefId and ClassName under capitalised keys through postRequest.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/SchoolNotice/ClassMembersHandler.ashx";
        JSONObject body = new JSONObject();
        try {
            body.put("NoticeRefId", noticeRefId);
            body.put("ClassName", className);

            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;
            httpTask = postRequest(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return httpTask;
    }

    //删除所有评语
    public HttpTask deleteNotice(final Handler handler,
                                    final int what,
                                    final int arg1,
                                    String noticeRefId) {

        // Sends only NoticeRefId to the delete endpoint. A null reference removes the key, leaving
        // an empty body.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/SchoolNotice/DeleteNotice.ashx";
        JSONObject body = new JSONObject();
        try {
            body.put("NoticeRefId", noticeRefId);

            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;
            httpTask = postRequest(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return httpTask;
    }

    //获取模板详细内容
    public HttpTask getTemplateDetail(final Handler handler,
                                      final int what,
                                      final int arg1,
                                      String templateRefId) {
        // Sends TemplateRefId alone; the id comes from the caller, for example from an entry of
        // the getTemplateList reply.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/SchoolNotice/GetTemplateDetailHandler.ashx";
        JSONObject body = new JSONObject();
        try {
            body.put("TemplateRefId", templateRefId);

            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;
            httpTask = postRequest(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return httpTask;
    }

    // 上传相册图片
    public HttpTask uploadAlbumImages(
            final Handler handler,
            final int what,
            final int arg1,
            final JSONArray Imgs, String Title, List<String> Folders) {
        // Posts image data, a title and an optional folder list with the default 90 timeout. Imgs
        // and Title are put unconditionally.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/SchoolAlbums/UploadImages.ashx";
        JSONObject body = new JSONObject();
        try {
            body.put("Imgs", Imgs);

            body.put("Title", Title);

            // Folders is optional. A null or empty list leaves the key out entirely, while a list
            // such as ["Sports","Trip"] becomes a JSONArray with the same two strings in list
            // order.
            if (Folders != null && Folders.size() > 0) {
                JSONArray folders = new JSONArray();
                for (String s : Folders) {
                    folders.put(s);
                }
                body.put("Folders", folders);
            }


            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;
            httpTask = postRequest(handler, message, url, body);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return httpTask;
    }

    /**
     * Unlike the other methods, this one takes a Message the caller has already filled, so any
     * what, arg1, arg2 or data on it reaches HttpTask unchanged. No try block is needed because
     * nothing is put into the empty body.
     */
    public HttpTask getUploadFolderList(final Handler handler,
                                              final Message message) {
        JSONObject body = new JSONObject();
        return postRequest(handler, message, AppHelper.getServer(context) + "/schoolAlbums/GetUploadFolderList.ashx", body);
    }

    // 删除相册图片
    public HttpTask deleteAlbumImage(final Handler handler,
                                     final int what,
                                     final int arg1,
                                     final String albumRefId,
                                     final String imgRefId) {
        // Sends the album and image references together; both are needed by the same request.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/schoolAlbums/DeleteImage.ashx";
        JSONObject body = new JSONObject();
        try {
            body.put("AlbumRefId", albumRefId);
            body.put("ImgRefId", imgRefId);

            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;
            httpTask = postRequest(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return httpTask;
    }

    //图片提交
    public HttpTask submitImages(final Handler handler,
                                 final int what,
                                 final int arg1,
                                 String url,
                                 final JSONArray imgs) {
        // Posts the image array itself as the body through postArray, flag 0, to a URL the caller
        // supplies in full. AppHelper.getServer is not applied here, so the server part must
        // already be in url.
        Message message = Message.obtain();
        message.what = what;
        message.arg1 = arg1;

        return postArray(handler, message, url, imgs);
    }

    //图片与表单提交
    public HttpTask submitImgsWithForm(Handler handler, int what,
                                       int arg1,
                                       String url,
                                       final JSONArray imgs,
                                       HashMap<String, String> params) {
        // Imgs is put before the params entries, so a params key named Imgs would replace the
        // array with that string. params must be non-null because its entries are iterated. The
        // iteration order of the HashMap does not affect the resulting JSON object.
        HttpTask httpTask = null;
        JSONObject body = new JSONObject();
        try {
            body.put("Imgs", imgs);
            for (Map.Entry<String, String> entry : params.entrySet()) {
                body.put(entry.getKey(), entry.getValue());
            }

            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;

            httpTask = postRequest(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return httpTask;
    }

    //表单提交
    public HttpTask submitView(Handler handler, int what,
                               int arg1,
                               String url,
                               HashMap<String, String> params) {
        // Turns each params entry into a string field and posts it through postRequest to the
        // caller's full URL. An empty map sends an empty body object rather than omitting the body
        // key.
        JSONObject body = new JSONObject();
        HttpTask httpTask = null;
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                body.put(entry.getKey(), entry.getValue());
            }
            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;
            httpTask = postRequest(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return httpTask;
    }

    //表单与视频提交
    public HttpTask submitVideo(Handler handler, int what,
                                int arg1,
                                String url,
                                String videoBase,
                                String ext,
                                HashMap<String, String> params) {
        // Duration and VideoURL are put after the params loop, so they overwrite any same-named
        // entries from params. The arguments map as written: ext goes under Duration and videoBase
        // under VideoURL. This form uses postObject, flag 1, whereas submitVoice uses postRequest.
        HttpTask httpTask = null;
        JSONObject body = new JSONObject();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                body.put(entry.getKey(), entry.getValue());
            }
            body.put("Duration", ext);
            body.put("VideoURL", videoBase);
            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;
            httpTask = postObject(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return httpTask;
    }

    //表单与语音提交
    public HttpTask submitVoice(Handler handler, int what,
                                int arg1,
                                String url,
                                String voiceBase,
                                Double ext,
                                HashMap<String, String> params) {
        // Like submitVideo, it copies params first and then adds its own two keys, which therefore
        // win over same-named params entries. The voice data goes under VoiceAmr.
        HttpTask httpTask = null;
        JSONObject body = new JSONObject();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                body.put(entry.getKey(), entry.getValue());
            }
            // The Double duration is cut to its integer part and sent as text: 3.9 becomes "3" and
            // -0.5 becomes "0". ext must be non-null, since intValue is called on it.
            body.put("Duration", String.valueOf(ext.intValue()));
            body.put("VoiceAmr", voiceBase);
            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;
            httpTask = postRequest(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return httpTask;
    }

    // 上报 获取紧急上报类别
    public HttpTask getEmergencyCategories(final Handler handler,
                                          final int what,
                                          final int arg1) {
        // Unlike most reads, copies the stored user's UserId and Password plus the member id into
        // the body as well as the head. AppHelper.getUserInfo must return a user here, because a
        // call on null would throw a NullPointerException that the JSONException catch does not
        // handle.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/EventsManage/GetEmergencyCategoriesHandler.ashx";
        JSONObject body = new JSONObject();
        try {
            UserInfo userInfo = AppHelper.getUserInfo(context);
            body.put("UserId", userInfo.getUserId());
            body.put("Password", userInfo.getPassword());
            body.put("MemberRefId", AppHelper.getMemberRefId(context));

            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;
            httpTask = postRequest(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return httpTask;
    }


    // 上报 获取上报类别
    public HttpTask getEventCategories(final Handler handler,
                                        final int what,
                                        final int arg1) {
        // Same credential-bearing body as getEmergencyCategories, sent to the event-categories
        // endpoint. The same requirement applies: a stored user must exist when this is called.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/EventsManage/GetEventCategoriesHandler.ashx";
        JSONObject body = new JSONObject();
        try {
            UserInfo userInfo = AppHelper.getUserInfo(context);
            body.put("UserId", userInfo.getUserId());
            body.put("Password", userInfo.getPassword());
            body.put("MemberRefId", AppHelper.getMemberRefId(context));

            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;
            httpTask = postRequest(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return httpTask;
    }

    // 获取上报查看界面
    public HttpTask getEmergencyViewPage(final Handler handler,
                                         final int what,
                                         final int arg1) {
        // Empty-body read under EventsManage; identity comes only from the head, unlike the two
        // category calls above.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/EventsManage/GetEmergencyViewPage.ashx";
        JSONObject body = new JSONObject();

        Message message = Message.obtain();
        message.what = what;
        message.arg1 = arg1;
        httpTask = postRequest(handler, message, url, body);
        return httpTask;
    }

    // 获取事件查看界面
    public HttpTask getEventViewPage(final Handler handler,
                                     final int what,
                                     final int arg1) {
        // Same empty-body shape as getEmergencyViewPage, with a different EventsManage path.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/EventsManage/GetViewPage.ashx";
        JSONObject body = new JSONObject();

        Message message = Message.obtain();
        message.what = what;
        message.arg1 = arg1;
        httpTask = postRequest(handler, message, url, body);
        return httpTask;
    }

    // 获取阅读量
    public HttpTask getReadLog(final Handler handler,
                                  final int what,
                                  final int arg1, String ClassName) {
        // Sends ClassName alone to the read-log endpoint through postRequest.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/user/GetReadLog.ashx";
        JSONObject body = new JSONObject();

        try {
            body.put("ClassName", ClassName);
            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;
            httpTask = postRequest(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return httpTask;
    }

    // 获取课堂评价项
    public HttpTask getAssessmentItems(final Handler handler,
                                       final int what,
                                       final int arg1) {
        // Empty-body read through postObject, flag 1; the items it returns are the ones
        // setAssessmentRecord later sends back as a single string.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/ClassroomAssessment/GetAssessmentItems.ashx";
        JSONObject body = new JSONObject();

        Message message = Message.obtain();
        message.what = what;
        message.arg1 = arg1;
        httpTask = postObject(handler, message, url, body);
        return httpTask;
    }

    // 掌声素质设置学生掌声  通过身份证号ID
    public HttpTask setAssessmentRecord(final Handler handler,
                                        final int what,
                                        final int arg1, String idCard, String assessment) {
        // Identifies the student by IDCard and sends one Assessment string, both through
        // postObject. Both values are strings, and a null one is dropped from the body.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/ClassroomAssessment/SetAssessmentRecord.ashx";
        JSONObject body = new JSONObject();

        try {
            body.put("IDCard", idCard);
            body.put("Assessment", assessment);
            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;
            httpTask = postObject(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return httpTask;
    }

    // 根据二维码请求相应页面
    public HttpTask getUrlByCode(final Handler handler,
                                       final int what,
                                       final int arg1, String inspectCode) {
        // Posts only InspectCode through postObject. uploadInspectPicture sends the same key along
        // with a status and picture.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/Inspect/GetUrlByCodeHandler.ashx";
        JSONObject body = new JSONObject();
        try {

            body.put("InspectCode", inspectCode);
            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;
            httpTask = postObject(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return httpTask;
    }

    // 上传检查图片
    public HttpTask uploadInspectPicture(final Handler handler,
                                         final int what,
                                         final int arg1,
                                         String inspectCode,
                                         String status,
                                         String picture) {
        // Sends the inspection code, a Status string and the Picture string together through
        // postObject with the default timeout.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/Inspect/UploadPicHandle.ashx";
        JSONObject body = new JSONObject();
        try {
            body.put("InspectCode", inspectCode);
            body.put("Status", status);
            body.put("Picture", picture);
            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;
            httpTask = postObject(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return httpTask;
    }


    // 请求班级成员评语学生反馈列表
    public HttpTask getStudentFeedbackList(
            final Handler handler,
            final int what,
            final int arg1,
            final String noticeRefId,
            final String studentRefId) {
        // Narrows feedback to one student of one notice by sending both NoticeRefId and
        // StudentRefId.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/SchoolNotice/GetStudentFeedbackListHandler.ashx";
        JSONObject body = new JSONObject();

        try {
            body.put("NoticeRefId", noticeRefId);
            body.put("StudentRefId", studentRefId);
            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;
            httpTask = postRequest(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return httpTask;
    }

    //获取二级目录
    public HttpTask getViewPage(final Handler handler,
                                      final int what,
                                      final int arg1) {
        // Same empty-body shape as getEventViewPage, but against the SchoolOA service.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/SchoolOA/GetViewPage.ashx";
        JSONObject body = new JSONObject();
        Message message = Message.obtain();
        message.what = what;
        message.arg1 = arg1;
        httpTask = postRequest(handler, message, url, body);
        return httpTask;
    }

    /**
     * 获取教师文件
     */
    public HttpTask getTeacherDocumentDocs(
            final Handler handler,
            final int what,
            final int arg1,
            final String docRefId) {
        // The parameter docRefId is sent as DocsRefId, the same key that createTeacherDocument and
        // the upload methods use for a document folder.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/TeacherDocument/GetTeacherDocumentDocsHandler.ashx";

        JSONObject body = new JSONObject();
        try {
            body.put("DocsRefId", docRefId);

            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;

            httpTask = postRequest(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return httpTask;
    }

    // app签到
    public HttpTask studentCheckIn(
            final Handler handler,
            final int what,
            final int arg1, Bundle b) {
        // Each missing bundle key becomes an empty string because getString is given a default, so
        // DeviceID, Major, Minor and UUID are always present. DeviceType is a fixed literal. b
        // must be non-null, since it is read directly.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/SchoolTraineeInterface/StudentCheckInHandler.ashx";
        JSONObject body = new JSONObject();

        try {
            body.put("DeviceID", b.getString("DeviceID", ""));
            body.put("DeviceType", "1");
            body.put("Major", b.getString("Major", ""));
            body.put("Minor", b.getString("Minor", ""));
            body.put("UUID", b.getString("UUID", ""));

            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;
            // The same Bundle is attached to the Message as its data, so the check-in values
            // travel with the Message that goes to HttpTask.
            message.setData(b);
            httpTask = postObject(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return httpTask;
    }

    // 提交紧急上报事件
    public HttpTask submitEmergencyEvent(
            final Handler handler,
            final int what,
            final int arg1,
            final String Content,
            final String Type,
            final String Address,
            final JSONArray Imgs) {
        // Content, Type, Address and the image array form the body, sent with a timeout of 180.
        // submitEvent builds an identical body for a different endpoint.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/EventsManage/SubmitEmergencyEvent.ashx";
        JSONObject body = new JSONObject();
        try {
            body.put("Content", Content);
            body.put("Type", Type);
            body.put("Address", Address);
            body.put("Imgs", Imgs);
            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;
            httpTask = postRequestTimeout(handler, message, url, body, 180);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return httpTask;
    }


    // 提交新的学生上报
    public HttpTask submitEvent(
            final Handler handler,
            final int what,
            final int arg1,
            final String Content,
            final String Type,
            final String Address,
            final JSONArray Imgs) {
        // Identical body and timeout to submitEmergencyEvent; only the EventsManage path differs.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/EventsManage/SubmitEvent.ashx";
        JSONObject body = new JSONObject();
        try {
            body.put("Content", Content);
            body.put("Type", Type);
            body.put("Address", Address);
            body.put("Imgs", Imgs);
            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;
            httpTask = postRequestTimeout(handler, message, url, body, 180);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return httpTask;
    }


    /**
     * 删除指定目录文件
     */
    public HttpTask deleteTeacherDocument(
            final Handler handler,
            final int what,
            final int arg1,
            final int arg2,
            final String RefId,
            final String Type) {

        // Also sets arg2 on the Message, so the caller can carry a second int tag alongside what
        // and arg1. The RefId and Type values are sent as given.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/TeacherDocument/DeleteTeacherDocumentHandler.ashx";

        JSONObject body = new JSONObject();
        try {
            body.put("RefId", RefId);
            body.put("Type", Type);

            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;
            message.arg2 = arg2;

            httpTask = postRequest(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return httpTask;
    }

    /**
     * 删除草稿
     */
    public HttpTask deleteDraft(
            final Handler handler,
            final int what,
            final int arg1,
            final int arg2,
            final String RefId) {
        // The RefId parameter is sent as APPDocResourceDraftRefId, the key shared by
        // getDraftContent and the draft upload calls. It sets arg2 and goes through postObject.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/DocResource/DeleteDraft.ashx";

        JSONObject body = new JSONObject();
        try {
            body.put("APPDocResourceDraftRefId", RefId);
            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;
            message.arg2 = arg2;
            httpTask = postObject(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return httpTask;
    }

    /**
     * 删除已上传的证书资源内容
     */
    public HttpTask deleteCertificateContent(
            final Handler handler,
            final int what,
            final int arg1,
            final int arg2,
            final String RefId) {
        // Mirrors deleteDraft: it sets arg2, goes through postObject and sends the id under
        // CertificateResourceRefId, the key getUploadedCertificateContent also uses.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/CertificateResource/DeleteUploadedCertificateResourceContent.ashx";

        JSONObject body = new JSONObject();
        try {
            body.put("CertificateResourceRefId", RefId);
            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;
            message.arg2 = arg2;
            httpTask = postObject(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return httpTask;
    }

    /**
     * 删除集体评语
     */
    public HttpTask deleteClassNotice(
            final Handler handler,
            final int what,
            final int arg1,
            final String Refid) {
        // Refid is sent under the key NoticeRefId, posted to the StudentJobs delete endpoint with
        // the default timeout.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/StudentJobs/DeleteClassNoticeHandler.ashx";

        JSONObject body = new JSONObject();
        try {
            body.put("NoticeRefId", Refid);

            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;

            httpTask = postRequest(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return httpTask;
    }

    /**
     * 获取教師草稿列表
     */
    public HttpTask getDraftTitleList(
            final Handler handler,
            final int what,
            final int arg1,
            String StartDate,
            String EndDate,
            String TAG) {
        // Dates and the tag are passed as strings without any checks. A null one is dropped from
        // the body by org.json, so the server receives fewer keys.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/DocResource/GetDraftTitleList.ashx";

        JSONObject body = new JSONObject();
        try {
            body.put("StartDate", StartDate);
            body.put("EndDate", EndDate);
            body.put("TAG", TAG);

            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;

            httpTask = postObject(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return httpTask;
    }

    /**
     * 返回草稿内容
     */
    public HttpTask getDraftContent(
            final Handler handler,
            final int what,
            final int arg1,
            String refId) {
        // Fetches one draft by APPDocResourceDraftRefId through postObject with the default
        // timeout.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/DocResource/GetDraftContent.ashx";

        JSONObject body = new JSONObject();
        try {
            body.put("APPDocResourceDraftRefId", refId);

            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;

            httpTask = postObject(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return httpTask;
    }

    /**
     * 获取草稿标签列表
     */
    public HttpTask getDraftTagList(
            final Handler handler,
            final int what,
            final int arg1) {

        // Empty-body read through postRequest; unlike the other DocResource calls, which use
        // postObject, it passes flag 0.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/DocResource/GetDratfTagHandler.ashx";
        JSONObject body = new JSONObject();

        Message message = Message.obtain();
        message.what = what;
        message.arg1 = arg1;

        httpTask = postRequest(handler, message, url, body);
        return httpTask;
    }

    /**
     * 上传最终稿
     */
    public HttpTask uploadFinalDraft(
            final Handler handler,
            final int what,
            final int arg1,
            String Title,
            String draftRefId,
            final JSONArray data,
            String tags) {
        // Combines the title, draft reference, tag string and content array under Data. tags is a
        // single string, not an array, and is sent under the key TAG.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/DocResource/UploadFinalDraft.ashx";

        JSONObject body = new JSONObject();
        try {
            body.put("Title", Title);

            body.put("APPDocResourceDraftRefId", draftRefId);
            body.put("TAG", tags);

            body.put("Data", data);

            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;

            httpTask = postObject(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return httpTask;
    }

    /**
     * 上传草稿图片，草稿编号为空时提交空字符串
     */
    public HttpTask uploadDraftPictures(
            final Handler handler,
            final int what,
            final int arg1,
            String draftRefId,
            final JSONArray pictures) {
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/DocResource/UploadPicturesHandler.ashx";

        JSONObject body = new JSONObject();
        try {
            // Without this guard a null draftRefId would make org.json drop the key; with it, the
            // key is always sent.
            body.put("APPDocResourceDraftRefId", draftRefId == null ? "" : draftRefId);
            body.put("Pictures", pictures);

            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;

            httpTask = postObject(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return httpTask;
    }

    /**
     * 上传多个教师文件
     */
    public HttpTask uploadTeacherFiles(
            final Handler handler,
            final int what,
            final int arg1,
            final String DocsRefId,
            final String DocsName,
            final JSONArray Document) {
        // Several documents go in one Document array under a single DocsRefId and DocsName, posted
        // through postRequest.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/TeacherDocument/FilesUploadHandler.ashx";
        JSONObject body = new JSONObject();
        try {
            body.put("DocsRefId", DocsRefId);
            body.put("DocsName", DocsName);

            body.put("Document", Document);
            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;
            httpTask = postRequest(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return httpTask;
    }

    // 学生作业评价
    public HttpTask gradeStudentJob(final Handler handler,
                                    final int what,
                                    final int arg1,
                                    final ArrayList<String> JobRefId,
                                    final String ClassNoticeRefId,

                                    final int Score,
                                    final String EvalComment,
                                    final ArrayList<String> Praise,

                                    final ArrayList<String> Criticize) {
        // Each of the three lists is copied element by element into a new JSONArray in index
        // order. All three must be non-null, and an empty list still sends an empty array; for
        // example, a Praise list of size 0 gives "Praise":[]. Score goes in as a JSON number. The
        // timeout is 150.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/StudentJobs/StudentJobGradeHandler.ashx";
        JSONObject body = new JSONObject();
        try {
            JSONArray jobRefid = new JSONArray();
            for (int i = 0; i < JobRefId.size(); i++) {
                jobRefid.put(JobRefId.get(i));
            }
            body.put("JobRefId", jobRefid);
            body.put("ClassNoticeRefId", ClassNoticeRefId);

            body.put("Score", Score);
            body.put("EvalComment", EvalComment);

            JSONArray praise = new JSONArray();
            for (int i = 0; i < Praise.size(); i++) {
                praise.put(Praise.get(i));
            }
            body.put("Praise", praise);

            JSONArray criticize = new JSONArray();
            for (int i = 0; i < Criticize.size(); i++) {
                criticize.put(Criticize.get(i));
            }
            body.put("Criticize", criticize);

            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;
            httpTask = postRequestTimeout(handler, message, url, body, 150);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return httpTask;
    }

    /**
     * 绑定操行分二维码
     *
     * @param arr 二维码列表
     */
    public HttpTask bindMoralQRCodes(
            final Handler handler,
            final int what,
            final int arg1,
            final JSONArray arr) {
        // Wraps the given array under MoralQRCodes and posts it with the default timeout. A null
        // array drops the key.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/MoralPort/MoralQRCodeBindHandler.ashx";

        JSONObject body = new JSONObject();
        try {
            body.put("MoralQRCodes", arr);
            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;
            httpTask = postRequest(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return httpTask;
    }


    /**
     * Posts an empty body, with the usual head, through postObject to a fixed external address
     * instead of the configured server. The server setting from AppHelper therefore has no effect
     * on this call.
     */
    public HttpTask openBaiduPage(final Handler handler,
                                  final int what,
                                  final int arg1) {
        HttpTask httpTask = null;
        JSONObject body = new JSONObject();
        Message message = Message.obtain();
        message.what = what;
        message.arg1 = arg1;
        httpTask = postObject(handler, message, "http://m.baidu.com", body);
        return httpTask;
    }

    //提交申请
    public HttpTask submitForm(final Handler handler,
                               final int what,
                               final int arg1,
                               String url,
                               HashMap<String, String> params) {
        // Same conversion as submitView: each params entry becomes a string field posted through
        // postRequest to the caller's full URL. params must be non-null.
        HttpTask httpTask = null;
        JSONObject body = new JSONObject();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                body.put(entry.getKey(), entry.getValue());
            }

            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;
            httpTask = postRequest(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return httpTask;
    }

    /**
     * 获取指定类别的证书资源参数
     *
     * @param handler  消息处理器
     * @param category 类别
     */
    public HttpTask getCertificateParams(Handler handler,
                                         int what,
                                         int arg1,
                                         String category) {

        // Sends the chosen Category through postObject. getCertificateHelperDoc uses the same body
        // for its own endpoint.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/CertificateResource/GetCertificateParamsByCategory.ashx";

        JSONObject body = new JSONObject();
        try {
            body.put("Category", category);

            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;

            httpTask = postObject(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return httpTask;
    }

    // 获取证书申请帮助文档
    public HttpTask getCertificateHelperDoc(Handler handler,
                                            int what,
                                            int arg1,
                                            String category) {

        // Same Category-only body and postObject path as getCertificateParams, against the
        // help-document endpoint.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/CertificateResource/GetCertificateHelperDoc.ashx";

        JSONObject body = new JSONObject();
        try {
            body.put("Category", category);

            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;

            httpTask = postObject(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return httpTask;
    }

    //证书申请上传图片及参数
    public HttpTask submitCertificateResource(final Handler handler,
                                              final int what,
                                              final int arg1,
                                              String category,
                                              JSONArray imgs) {
        // The imgs array is sent under the key Data, not Imgs, next to Category, through
        // postObject.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/CertificateResource/SubmitCertificateResourceHandler.ashx";
        JSONObject body = new JSONObject();
        try {

            body.put("Category", category);
            body.put("Data", imgs);
            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;
            httpTask = postObject(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return httpTask;
    }

    //获取证书资源目录
    public HttpTask getCertificateCategories(final Handler handler,
                                             final int what,
                                             final int arg1) {
        // Empty-body postObject read; the categories it returns feed the Category argument of the
        // calls above.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/CertificateResource/GetCertificateCategoryHandler.ashx";
        JSONObject body = new JSONObject();
        Message message = Message.obtain();
        message.what = what;
        message.arg1 = arg1;
        httpTask = postObject(handler, message, url, body);
        return httpTask;
    }

    //获取已保存的证书资源
    public HttpTask getUploadedCertificateList(final Handler handler,
                                               final int what,
                                               final int arg1) {
        // Empty-body postObject read of the saved certificate resources for the user named in the
        // head.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/CertificateResource/GetUploadedCertificateResourceListHandler.ashx";
        JSONObject body = new JSONObject();
        Message message = Message.obtain();
        message.what = what;
        message.arg1 = arg1;
        httpTask = postObject(handler, message, url, body);
        return httpTask;
    }

    /**
     * Sends CertificateResourceRefId alone to read back one saved resource.
     */
    public HttpTask getUploadedCertificateContent(final Handler handler,
                                                  final int what,
                                                  final int arg1,
                                                  String CertificateResourceRefId) {
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/CertificateResource/GetUploadedCertificateResourceContentHandler.ashx";
        JSONObject body = new JSONObject();
        try {
            body.put("CertificateResourceRefId", CertificateResourceRefId);
            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;
            httpTask = postObject(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return httpTask;

    }

    /**
     * A paged album-folder request. ClassName goes in with start and length as JSON numbers under
     * lower-case keys.
     */
    public HttpTask getAlbumFolderList(final Handler handler,
                                       final int what,
                                       final int arg1,
                                       final String className,
                                       final int start,
                                       final int length) {
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/schoolAlbums/GetAlbumFolderList.ashx";
        JSONObject body = new JSONObject();
        try {
            body.put("ClassName", className);
            body.put("start", start);
            body.put("length", length);
            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;
            httpTask = postRequest(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return httpTask;

    }

    //获取相册缩略图列表
    public HttpTask getThumbnailList(final Handler handler,
                                     final int what,
                                     final int arg1,
                                     final String albumRefId,
                                     final int start,
                                     final int length) {
        // Pages through one album's thumbnails using the same start and length keys as
        // getAlbumFolderList.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/schoolAlbums/GetThumbnailList.ashx";
        JSONObject body = new JSONObject();
        try {
            body.put("AlbumRefId", albumRefId);
            body.put("start", start);
            body.put("length", length);

            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;
            httpTask = postRequest(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return httpTask;

    }

    //获取作业通知类别
    public HttpTask getStudentNoticeType(final Handler handler,
                                         final int what,
                                         final int arg1) {
        // Empty-body read under StudentJobs; getNoticeTypes hits an endpoint of the same name
        // under SchoolNotice.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/StudentJobs/GetNoticeType.ashx";
        JSONObject body = new JSONObject();
        Message message = Message.obtain();
        message.what = what;
        message.arg1 = arg1;
        httpTask = postRequest(handler, message, url, body);
        return httpTask;
    }

    //获取家长评语类别
    public HttpTask getNoticeTypes(final Handler handler,
                                   final int what,
                                   final int arg1) {
        // Same empty-body shape as getStudentNoticeType, against the SchoolNotice service.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/SchoolNotice/GetNoticeType.ashx";
        JSONObject body = new JSONObject();
        Message message = Message.obtain();
        message.what = what;
        message.arg1 = arg1;
        httpTask = postRequest(handler, message, url, body);
        return httpTask;
    }

    //获取作业评价项
    public HttpTask getJobEvalItems(final Handler handler,
                                    final int what,
                                    final int arg1) {
        // Empty-body postRequest read of the evaluation items under StudentJobs.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/StudentJobs/GetJobEvalItemHandler.ashx";
        JSONObject body = new JSONObject();
        Message message = Message.obtain();
        message.what = what;
        message.arg1 = arg1;
        httpTask = postRequest(handler, message, url, body);
        return httpTask;
    }

    //获取教师列表
    public HttpTask getTeachers(final Handler handler,
                                final int what,
                                final int arg1) {
        // Empty-body read that, unlike most list reads, goes through postObject with flag 1.
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/TeacherService/GetTeachersHandler.ashx";
        JSONObject body = new JSONObject();
        Message message = Message.obtain();
        message.what = what;
        message.arg1 = arg1;
        httpTask = postObject(handler, message, url, body);
        return httpTask;
    }

    /**
     * Reports device details read from android.os.Build at call time: model, brand and the Android
     * release string. A literal AppVersion and a fixed DeviceType string are sent with them. The
     * version is written here in code, not read from the installed package.
     */
    public HttpTask getUserAppMenu(final Handler handler,
                                   final int what,
                                   final int arg1) {
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/SchoolInterface/ApplicationMenu/GetUserAppMenu.ashx";
        JSONObject body = new JSONObject();
        try {
            body.put("AppVersion", "2.35");
            body.put("DeviceType", "1");
            body.put("DeviceModel", Build.MODEL);
            body.put("DeviceBrand", Build.BRAND);
            body.put("SystemVersion", Build.VERSION.RELEASE);

            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;
            httpTask = postRequest(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return httpTask;
    }

    /**
     * type is an int and goes in as a JSON number, unlike the string Type that most other calls
     * send.
     */
    public HttpTask checkStudentJobs(final Handler handler,
                                          final int what,
                                          final int arg1,
                                          final String ClassNoticeRefId, String className, int type) {
        HttpTask httpTask = null;
        String serverUrl = AppHelper.getServer(context);
        String url = serverUrl + "/StudentJobs/TChecksStudentJobsHandler.ashx";

        JSONObject body = new JSONObject();
        try {
            body.put("ClassNoticeRefId", ClassNoticeRefId);
            body.put("ClassName", className);
            body.put("Type", type);

            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;

            httpTask = postRequest(handler, message, url, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return httpTask;
    }

    // 以数组为请求体提交，默认超时
    protected HttpTask postArray(Handler handler, Message message, String url, JSONArray body) {
        // Delegates with the default timeout of 90, the same default that postObject and
        // postRequest use.
        return postArrayTimeout(handler, message, url, body, 90L);
    }

    // 以数组为请求体提交（类型 0）
    protected HttpTask postArrayTimeout(Handler handler, Message message, String url, JSONArray body, long timeout) {
        // Builds the same envelope as postRequestTimeout, except that the body is an array, so the
        // text looks like {"head":{...},"body":[...]}. It passes flag 0.
        HttpTask httpTask = null;
        try {
            JSONObject request = new JSONObject();
            request.put("head", buildHead());
            // A null body leaves the body key out, so the server receives only the head.
            if (body != null) {
                request.put("body", body);
            }
            // HttpTask gets its inputs as a two-element string array: index 0 is the URL and index
            // 1 the serialised envelope.
            String[] params = {url, request.toString()};
            httpTask = new HttpTask(handler, message, 0, timeout);
            // Each call creates a new cached thread pool to start its task on, so a task does not
            // share an executor with earlier requests.
            httpTask.executeOnExecutor(Executors.newCachedThreadPool(), params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Stays null if building the envelope threw, in which case no task was created or started.
        return httpTask;
    }

    // 以对象为请求体提交（类型 1），默认超时
    protected HttpTask postObject(Handler handler, Message message, String url, JSONObject body) {
        return postObjectTimeout(handler, message, url, body, 90L);
    }

    /**
     * Same envelope, serialisation and threading as postRequestTimeout. The only difference is
     * flag 1 passed to HttpTask, which is what sets the postObject callers apart.
     */
    protected HttpTask postObjectTimeout(Handler handler, Message message, String url, JSONObject body,
            long timeout) {
        HttpTask httpTask = null;
        try {
            JSONObject request = new JSONObject();
            request.put("head", buildHead());
            if (body != null) {
                request.put("body", body);
            }
            String[] params = {url, request.toString()};
            httpTask = new HttpTask(handler, message, 1, timeout);
            httpTask.executeOnExecutor(Executors.newCachedThreadPool(), params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return httpTask;
    }

    // 请求头：当前用户与会员信息，未登录时为空对象
    protected JSONObject buildHead() {
        // Returns an empty object when AppHelper holds no user info, so requests made before login
        // still carry a head key. Otherwise it adds MemberRefId, UserRefId and UserId. If a put
        // throws partway, the exception is printed and the partly filled head is still returned.
        JSONObject head = new JSONObject();
        UserInfo userInfo = AppHelper.getUserInfo(context);
        if (userInfo != null) {
            try {
                head.put("MemberRefId", AppHelper.getMemberRefId(context));
                if (userInfo != null) {
                    head.put("UserRefId", userInfo.getUserRefId());
                    head.put("UserId", userInfo.getUserId());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return head;
    }

    // 以对象为请求体提交（类型 0），默认超时
    protected HttpTask postRequest(Handler handler, Message message, String url, JSONObject body) {
        // The default path used by most methods: an object body, flag 0 and a timeout of 90.
        return postRequestTimeout(handler, message, url, body, 90L);
    }

    /**
     * Called directly by postRequest and by six methods that pass 150 or 180. It wraps the body,
     * serialises it and starts the task.
     */
    protected HttpTask postRequestTimeout(Handler handler, Message message, String url, JSONObject body,
            long timeout) {
        HttpTask httpTask = null;
        try {
            JSONObject request = new JSONObject();
            // buildHead is evaluated on each request, so the head reflects the user stored at the
            // moment of sending, not when this object was created.
            request.put("head", buildHead());
            if (body != null) {
                request.put("body", body);
            }
            String[] params = {url, request.toString()};
            // Flag 0 is shared with postArrayTimeout; only postObjectTimeout passes 1.
            httpTask = new HttpTask(handler, message, 0, timeout);
            httpTask.executeOnExecutor(Executors.newCachedThreadPool(), params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return httpTask;
    }
}
