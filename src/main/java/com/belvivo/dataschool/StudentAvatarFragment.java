/*
 * Lists the current class's students in a sorted, searchable, letter-indexed list and lets the
 * user replace a student's avatar. Tapping a student records its id and offers album or camera;
 * the chosen image is given to the system crop activity as a 1:1 JPEG written to the crop temp
 * file, and on crop success it is Base64-encoded on a background thread and uploaded. Network
 * results return through onResponse by message code, 58 for the student list and 59 for the icon
 * upload, each request incrementing the shared state counter. The students list and adapter
 * outlive the view, so the list is fetched only while students is empty.
 */
package com.belvivo.dataschool;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.data.ClassInfo;
import com.belvivo.dataschool.data.StudentData;
import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.DsLog;
import com.belvivo.dataschool.util.ViewUtil;
import com.darsh.multipleimageselect.models.Image;
import com.example.sortlistview.SideBar;
import com.example.sortlistview.SortListAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class StudentAvatarFragment extends CommonFragment {
    private static final String logTag = StudentAvatarFragment.class.getSimpleName();

    private EditText searchEditText;
    private ProgressBar progressBar;
    private TextView dialogView;
    private SortListAdapter adapter;
    /**
     * Reference id of the last tapped student, read when the upload is sent and again when its
     * response arrives to find the student to update.
     */
    private String selectedStudentId;
    private SideBar sideBar;
    private ListView listView;
    /**
     * Held so the dialog's own item handler can dismiss it.
     */
    private Dialog photoSourceDialog;
    /**
     * Full unfiltered list; search results are new lists built from it.
     */
    private ArrayList<StudentData> students = new ArrayList<>();

    /**
     * onPreExecute raises the activity flag; clearActivityState drops it either in onPostExecute
     * when encoding yields nothing or when the 59 response arrives.
     */
    public class AvatarUploadTask extends AsyncTask<File, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            enableActivityFlag();
        }

        @Override
        protected String doInBackground(File... params) {
            // Any exception leaves result null, which onPostExecute treats as failure.
            String result = null;
            try {
                result = ViewUtil.loadBitmapAsBase64(getActivity(), Uri.fromFile(params[0]));
            } catch (Exception e) {
                DsLog.logError(logTag, e.toString());
                e.printStackTrace();

            }
            return result;
        }

        @Override
        protected void onPostExecute(String encoded) {
            super.onPostExecute(encoded);

            // An empty or null encoding skips the request and clears the busy state directly.
            if (!TextUtils.isEmpty(encoded)) {
                new ApiRequester(getActivity()).uploadStudentIcon(handler,
                                                                  59,
                                                                  ++state,
                                                                  selectedStudentId,
                                                                  encoded);
            } else {
                clearActivityState();
            }
        }
    }

    /**
     * Uses the thread pool executor instead of the serial default, so encoding does not queue
     * behind other AsyncTasks.
     */
    private void uploadAvatar(File destFile) {
        AvatarUploadTask task = new AvatarUploadTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, destFile);
    }

    /**
     * Case-insensitive substring match with Locale.US, so uppercasing does not depend on the
     * device locale; e.g. "an" becomes "AN" and matches a name that uppercases to "NAN". Entries
     * already in results by equals are not added twice.
     */
    private ArrayList<StudentData> searchStudents(String searchString) {
        String searchUpperCaseString = searchString.toUpperCase(Locale.US);
        ArrayList<StudentData> results = new ArrayList<>();

        for (StudentData student : students) {
            String name = student.getName();

            if (name.toUpperCase( Locale.US ).contains(searchUpperCaseString)) {
                if (!results.contains(student)) {
                    results.add(student);
                }
            }
        }

        return results;
    }

    /**
     * Clearing the search box first fires the text watcher, so the adapter returns to the full
     * list before the old students are removed. Any exception is logged and only hides the
     * progress bar.
     */
    private void loadStudents() {
        try {
            progressBar.setVisibility(View.VISIBLE);

            if (searchEditText.getText().length() > 0) {
                searchEditText.setText("");
            }

            // The adapter is handed the emptied list so it shows nothing until results arrive.
            if (students != null && students.size() > 0) {
                students.clear();
                adapter.setStudents(students);
            }

            // The class comes from the saved class index, and its class name is what getStudents
            // receives as the class id.
            ClassInfo cls = AppHelper.getSchoolProfile(getActivity()).getClasses()
                    .get(AppHelper.getClassIndex(getActivity()));
            String classId = cls.getClassName();

            ApiRequester apiRequester = new ApiRequester(getActivity());
            apiRequester.getStudents(handler, 58,
                    ++state, classId);
        } catch (Exception e) {
            DsLog.logError(logTag, "refresh(), " + e.toString());

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    private void initSearchViews() {
        layoutView(720, rootView, R.id.search_imageView,
                50, 50, 10,
                0, 0, 0,
                0, 0, 0, 0);

        layoutView(720, rootView, R.id.search_editText, 0, 80, 0,
                0, 0, 0,
                70, 0, 20, 0);

        layoutText(720, rootView, R.id.search_editText, 30, null);
    }

    @Override
    public void onResponse(Message message, HttpResponse res) {
        try {
            switch (message.what) {
                // 10000 is the success code; any other code shows the server message.
                case 58: {
                    progressBar.setVisibility(View.GONE);

                    if (res.getErrorCode() == 10000) {
                        JSONArray recs = JsonUtils.getJSONArray(res.getBody(), "Students");
                        // Records are appended, relying on loadStudents having cleared the list;
                        // an empty or missing array leaves the adapter untouched.
                        if (recs != null && recs.length() > 0) {
                            for (int i=0; i<recs.length(); i++) {
                                try {
                                    StudentData student = new StudentData(getContext(), recs.getJSONObject(i));
                                    String firstLetter = student.getFirstLetter();
                                    // Only a single uppercase letter A-Z is kept; any other first
                                    // letter, e.g. "3" or a lowercase "a", is grouped under "#".
                                    if (!firstLetter.matches("[A-Z]")) {
                                        firstLetter = "#";
                                    }
                                    student.setSortLetters(firstLetter);
                                    students.add(student);
                                } catch (JSONException e) {
                                    DsLog.logError(logTag, e.toString());
                                }
                            }

                            if (students != null && students.size() > 0) {
                                // Order comes from StudentData's natural ordering.
                                Collections.sort(students);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        showDialog(res.getMessage());
                    }
                }
                break;

                case 59: {
                    // Cleared before the result check so the busy state ends on success and
                    // failure alike.
                    clearActivityState();

                    if (res.getErrorCode() == 10000) {
                        String newPicUrl = JsonUtils.getString(res.getBody(),
                                "StudentPic", "");
                        DsLog.logInfo(logTag, "newPicUrl = " + newPicUrl);

                        // Only the first student with the selected id is updated, and only when
                        // the server returned a non-empty URL; the success toast shows either way.
                        if (!TextUtils.isEmpty(newPicUrl) && students != null) {
                            for (StudentData student : students) {
                                if (student.getRefId().equals(selectedStudentId)) {
                                    student.setPicUrl(newPicUrl);
                                    adapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        }

                        Toast.makeText( getActivity(), getString(R.string.upload_success),
                                Toast.LENGTH_LONG ).show();
                    } else {
                        showDialog(res.getMessage());
                    }
                }
                break;
            }
        } catch (Exception e) {
            // Any exception raised while handling a response is logged instead of propagating.
            DsLog.logError(logTag, "handleMessage, " + e.toString());
        }
    }

    @Override
    public void onInitViews() {}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DsLog.logInfo(logTag, "requestCode = " + requestCode + ", resultCode = " + resultCode );
        // Results that are not RESULT_OK skip local handling and go straight to super.
        if (resultCode == Activity.RESULT_OK) {
            // Crop output file: the crop target for requests 600 and 601 and the upload source for
            // 603.
            File destFile = AppHelper.getCropTempFile();

            // 601: photo taken with the camera, 600: image picked from the gallery
            if (requestCode == 601 ||
                    requestCode == 600) {
                if (destFile == null) {
                    return;
                }
                Uri uri = null;
                // Removing a stale crop output means the later 603 existence check passes only if
                // the crop wrote a new file.
                if (destFile.exists()) {
                    destFile.delete();
                }
                // A FileProvider URI lets the crop activity in another package write the output.
                Uri uriDestFile = FileProvider.getUriForFile(
                        getActivity().getApplicationContext(),
                        getActivity().getPackageName() + ".fileprovider",
                        destFile);
                if (requestCode == 601) {
                    // The camera result is read from the temp photo file; the returned intent is
                    // not used.
                    File tmpFile = AppHelper.getTempPhotoFile();
                    uri = FileProvider.getUriForFile(
                            getActivity().getApplicationContext(),
                            getActivity().getPackageName() + ".fileprovider",
                            tmpFile);
                } else {
                    // Gallery picks arrive as an Image list under "images"; only the first is
                    // used, copied into the temp photo file so it can be shared through
                    // FileProvider. If the copy fails, uri stays null and no crop starts.
                    ArrayList<Image> images = data.getParcelableArrayListExtra("images");
                    File srcFile = new File(images.get(0).path);

                    File copyFile = AppHelper.getTempPhotoFile();

                    try {
                        AppHelper.copyFile(srcFile, copyFile);
                        uri = FileProvider.getUriForFile(
                                getActivity().getApplicationContext(),
                                getActivity().getPackageName() + ".fileprovider",
                                copyFile);
                    } catch (IOException e) {
                        DsLog.logError(logTag, "copyFile fail");
                    }
                }

                if (uri != null) {
                    Intent intent = new Intent("com.android.camera.action.CROP");
                    // Requests a square crop saved as JPEG to uriDestFile instead of being
                    // returned inside the result intent.
                    intent.setDataAndType(uri, "image/*")
                            .putExtra("crop", "true")
                            .putExtra("aspectX", 1)
                            .putExtra("aspectY", 1)
                            .putExtra( "outputFormat",
                                    android.graphics.Bitmap.CompressFormat.JPEG.name() )
                            .putExtra("return-data", false)
                            .putExtra(MediaStore.EXTRA_OUTPUT, uriDestFile);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    try {
                        // Grants read and write on the output URI to every activity that resolves
                        // the crop intent, because the intent flags cover its data URI, not the
                        // EXTRA_OUTPUT one; failures are logged and the crop still starts.
                        List<ResolveInfo> resInfoList =
                                getActivity().getPackageManager().queryIntentActivities(
                                        intent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            getActivity().grantUriPermission(packageName, uriDestFile,
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                                            Intent.FLAG_GRANT_READ_URI_PERMISSION );
                        }
                    } catch (Exception e) {
                        DsLog.logError(logTag, e.toString());
                    }

                    // 603: crop request
                    startActivityForResult(intent, 603);
                }
            } else {
                // Crop finished: upload only when the cropper actually wrote the output file.
                if (requestCode == 603) {
                    if (destFile == null || !destFile.exists()) {
                        return;
                    }
                    uploadAvatar(destFile);
                }
            }
        }

        // Reached for every request code after the local handling, except the early returns above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView( inflater, container, savedInstanceState );

        rootView = inflater.inflate(R.layout.fragment_student_avatar, container, false);

        searchEditText = (EditText)findViewById(R.id.search_editText);
        searchEditText.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Non-empty text shows a freshly filtered list, empty text restores the full list,
                // and the view scrolls back to the top either way.
                String filterText = searchEditText.getText().toString();
                if( filterText.length() > 0 ) {
                    ArrayList<StudentData> srResults = searchStudents(filterText);
                    adapter.setStudents(srResults);
                } else {
                    adapter.setStudents(students);
                }

                listView.setSelection(0);
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.list_progressBar);
        listView = (ListView) findViewById(R.id.country_lvcountry);
        sideBar = (SideBar) findViewById(R.id.sidrbar);
        dialogView = (TextView) findViewById(R.id.dialog);

        sideBar.setTextView(dialogView);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(final String s) {
                // Jumps to the first item of the touched letter's section; -1 means no student has
                // that letter, so the list stays where it is.
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    listView.setSelection(position);
                }
            }
        });

        // The adapter is created only once, so a recreated view reattaches to the existing adapter
        // and data.
        if (adapter == null) {
            adapter = new SortListAdapter(this, students);
        }

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The item comes from whatever list the adapter currently shows, so a tap on
                // filtered results still yields the right student.
                StudentData student = (StudentData)adapter.getItem(position);
                selectedStudentId = student.getRefId();

                ArrayList<String> fromList = new ArrayList<>();
                String[] fromArray = getResources().getStringArray(R.array.photo_from_array);
                for (int i=0; i<fromArray.length; i++) {
                    fromList.add(fromArray[i]);
                }

                photoSourceDialog = showListDialog(student.getName(), fromList,
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                photoSourceDialog.dismiss();
                                photoSourceDialog = null;

                                // Entry 0 of photo_from_array opens the album with 1 as its
                                // argument; any other entry opens the camera.
                                if (position == 0) {
                                    openAlbum(1);
                                } else {
                                    openCamera();
                                }
                            }
                        });
            }
        });

        // Fetch only while nothing is cached; otherwise just hide the progress bar.
        if (students.size() == 0) {
            loadStudents();
        } else {
            progressBar.setVisibility(View.GONE);
        }

        // Arguments must be set; their Title entry labels the title bar.
        Bundle bundle = getArguments();
        setTitleBar(true, bundle.getString("Title"), null);

        initSearchViews();

        return rootView;
    }
}
