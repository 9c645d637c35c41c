/*
 * Lets the user browse folders and upload the content behind a Uri into the one shown.
 * onCreateView reads parentFolder and uploadUri from the arguments and loads the listing when the
 * adapter is empty. Tapping a folder pushes a new instance of this fragment for that folder onto
 * the back stack, passing the same Uri along. The title bar has two actions. One creates a folder
 * (request 51), which reloads the list on success. The other runs UploadFileTask, which reads and
 * Base64-encodes the file off the main thread and then sends request 52. onResponse dispatches on
 * msg.what, and the handler, state counter and loading flag are shared by all these requests.
 */
package com.belvivo.dataschool;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.data.DocumentDocsEntity;
import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.DsLog;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class CloudDocUploadFragment extends CommonFragment {
	private static final String TAG = CloudDocFragment.class.getSimpleName();

	private ListView listView = null;
    private DocumentAdapter adapter = null;
    private LinearLayout emptyContainer = null;
	private SwipeRefreshLayout refreshLayout;
	/**
	 * Set by loadDocuments and cleared only by the request-50 response, so overlapping list
	 * requests are not sent.
	 */
	private boolean loading;

    /**
     * Null when the arguments hold no folder; requests then send an empty ref id and name.
     */
    private DocumentDocsEntity parentFolder = null;
    private Uri uploadUri = null;

	/**
	 * Returns the display name that the Uri's provider gives, else the part of the whole
	 * URL-decoded Uri string after the last '/'. A percent-encoded slash in the name therefore
	 * also splits it. Returns null only if UTF-8 decoding fails.
	 */
	private String getFileName(Uri uri) {
		DsLog.logInfo(TAG, "uri.toString() = " + uri.toString());
		DsLog.logInfo(TAG, "uri.getPath() = " + uri.getPath());

		String fileName = null;
		// A provider's Uri may end in a document id instead of the name.
		Cursor cursor = getActivity().getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
		// The query may return null or a null name; both fall through to parsing the Uri string.
		// The finally closes the cursor even on the early return.
		if(cursor != null) {
			try {
				if(cursor.moveToFirst() && !cursor.isNull(0)) {
					return cursor.getString(0);
				}
			}
			finally {
				cursor.close();
			}
		}
		try {
			fileName = URLDecoder.decode(uri.toString(), "UTF-8");
			DsLog.logInfo(TAG, fileName);
			int start = fileName.lastIndexOf('/');
			if(start != -1) {
				fileName = fileName.substring(start+1);
			}
			DsLog.logInfo(TAG, fileName);
		}
		catch(UnsupportedEncodingException e) {
			DsLog.logError(TAG, e.toString());
		}
		return fileName;
	}

	private void loadDocuments() {
		// A refresh while a load is running is dropped; the spinner is already showing.
		if(loading) {
			return;
		}

		loading = true;
		// post queues the call on the view's message queue, so it runs after the current pass, for
		// example after onCreateView returns.
		refreshLayout.post(new Runnable() {
			public void run() {
				refreshLayout.setRefreshing(true);
			}
		});
		// Request code 50 is the case onResponse uses to fill the list.
		new ApiRequester(getActivity()).getTeacherDocumentDocs(
				handler, 
				50, 
				++state, 
				parentFolder != null ? parentFolder.getRefId() : "");
	}

	private void layoutEmptyView() {
		int screenWidth = 720;
		if(rootView.getResources().getConfiguration().orientation 
				!= Configuration.ORIENTATION_PORTRAIT) {
			screenWidth = 1280;
		}
		layoutView(screenWidth, rootView, R.id.no_data_textView, 0, 0, 20, 0, 20, 0, 0, 0, 0, 0);
		layoutText(screenWidth, rootView, R.id.no_data_textView, 45, null);
		layoutView(screenWidth, rootView, R.id.no_data_imageView, 258, 238, 20, 0, 20, 20, 0, 0, 0, 0);
	}

    private ProgressDialog progressDialog;
    private Dialog uploadDialog;

    /**
     * Inner class, so it reads the fragment's handler, state and parentFolder. doInBackground runs
     * on a pool thread and onPostExecute runs on the main thread.
     */
    public class UploadFileTask extends AsyncTask<String, Void, String> {
        private Uri uri = null;

        public UploadFileTask(Uri uri) {
            this.uri = uri;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
			ParcelFileDescriptor mInputPFD = null;
			String file = null;
			FileInputStream inputStream = null;

            try {
                // Any failure while opening, such as no access to the Uri or a detached fragment
                // giving a null activity, lands in the outer catch and leaves the result null.
                mInputPFD = getActivity().getContentResolver().openFileDescriptor(uri, "r");
                inputStream = new FileInputStream(mInputPFD.getFileDescriptor());
                // The whole file is held in memory and then Base64 text is built from it, roughly
                // 4/3 of its size. Base64.DEFAULT also adds line breaks.
                byte[] bytes = new byte[8192];
                int size = -1;
                ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
                try {
                    while ((size = inputStream.read(bytes)) != -1) {
                        bytestream.write(bytes, 0, size);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                file = Base64.encodeToString(bytestream.toByteArray(), Base64.DEFAULT);
            }
            catch (Exception e) {
                DsLog.logError(TAG, e.toString());
                e.printStackTrace();
            }
            finally {
            	// Each close has its own try, so a failure closing the stream does not skip
            	// closing the descriptor.
            	try {
	            	if(inputStream != null) {
	            		inputStream.close();
	            	}
            	}
            	catch(Exception e) {}
            	try {
	            	if(mInputPFD != null) {
            			mInputPFD.close();
	            	}
            	}
            	catch(Exception e) {}
            }

            return file;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A null result means the file could not be read: nothing is sent, and the progress
            // dialog gives way to the failure.
            if(result != null) {
                new ApiRequester(getActivity()).uploadTeacherFile(
                        handler,
                        52,
                        ++state,
                        "文件",
                        parentFolder != null ? parentFolder.getRefId() : "",
                        parentFolder != null ? parentFolder.getDocumentName() : "",
                        getFileName(uri),
                        result);
            } else if(isAdded()) {
                progressDialog.dismiss();
                showDialog(getString(R.string.submit_fail));
            }
        }
    }

	private void uploadFile() {
		// Any earlier progress dialog is closed first so only one is open; it is dismissed again
		// in case 52 or on a null result.
		if(progressDialog != null) {
			try {
				progressDialog.dismiss();
			}
			catch(Exception e) {}
		}
		progressDialog = ProgressDialog.show(this.getActivity(), "上传中", "请稍候");
        // The thread pool executor runs the task without waiting behind other AsyncTasks on the
        // serial default.
        new UploadFileTask(uploadUri).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

    @Override
    public void onResponse(Message msg, HttpResponse response) {
    	// An exception anywhere in handling is logged and dropped.
    	try {
	        switch(msg.what) {
	        case 50:
	            clearActivityState();
	            loading = false;

	            if(response.getErrorCode() != 10000) {
					showDialog(response.getMessage());
	            }
	            else {
	                // Entries that fail to parse are skipped. A missing or empty array gives an
	                // empty list, which brings up the empty view.
	                ArrayList<DocumentDocsEntity> docs = new ArrayList<DocumentDocsEntity>();
	                JSONArray arrays = JsonUtils.getJSONArray(response.getBody(), "DocumentDocsEntity");
	                if(arrays != null && arrays.length() > 0) {
	                    for(int i = 0; i < arrays.length(); i++) {
	                        try {
	                            docs.add(new DocumentDocsEntity(arrays.getJSONObject(i)));
	                        }
	                        catch(JSONException e) {
	                            DsLog.logError(TAG, e.toString());
	                        }
	                    }
	                }
	                adapter.setDocuments(docs);
	            }

				// Runs after errors too; on an error the adapter keeps its earlier rows, and the
				// empty view follows its count.
				refreshLayout.setRefreshing(false);
				emptyContainer.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
	            break;
	        case 51:
	        	// On success the state is not cleared here; the reload's case 50 clears it.
	        	if(response.getErrorCode() != 10000) {
	                clearActivityState();
	                showDialog(response.getMessage());
	        	}
	        	else {
                    loadDocuments();
	        	}
	            break;
	        case 52:
	        	// Dismissed whatever the result, so case 52 expects uploadFile to have shown it.
	        	progressDialog.dismiss();

	        	if(response.getErrorCode() != 10000) {
	                showDialog(response.getMessage());
	        	}
	        	else {
                    uploadDialog = showRemindDialog(getString(R.string.upload_success), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            uploadDialog.dismiss();
                            // Finishing the activity closes every folder level on the back stack
                            // at once.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    });
	        	}
	        	break;
	        }
    	}
    	catch(Exception e) {
    		DsLog.logError(TAG, e.toString());
    	}
    }

    @Override
    public void onInitViews() {
        // Reattaches the adapter and repeats the title and layout set in onCreateView.
        listView.setAdapter(adapter);
		String title = parentFolder != null ? parentFolder.getDocumentName() : getString(R.string.select_upload_path);
        setTitleBar(true, title,
                getString(R.string.new_draft),
                getString(R.string.upload));
        layoutEmptyView();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch(v.getId()) {
        case R.id.title_right_btn: // 新建草稿
            // The dialog is titled with the first entry of cloud_new_array. In both listeners,
            // which is used as the id of the dialog's edit field.
            showDialog(getResources().getStringArray(R.array.cloud_new_array)[0],
                    null,
                    getString(R.string.input_folder_name_hint),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EditText edit = (EditText)((Dialog)dialog).findViewById(which);
                            String folderName = edit.getText().toString();
                            // An empty name leaves the dialog open and sends nothing.
                            if(!TextUtils.isEmpty(folderName)) {
                                //隐藏键盘
                                InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputMethodManager.hideSoftInputFromWindow(edit.getWindowToken(), 0);

                                dialog.dismiss();
                                enableActivityFlag();
                                new ApiRequester(getActivity()).createTeacherDocument(
                                        handler,
                                        51,
                                        ++state,
                                        folderName,
                                        parentFolder != null ? parentFolder.getRefId() : "");
                            }
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EditText edit = (EditText)((Dialog)dialog).findViewById(which);
                            //隐藏键盘
                            InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.hideSoftInputFromWindow(edit.getWindowToken(), 0);
                            dialog.dismiss();
                        }
                    });
            break;
        case R.id.title_right_second_btn:
        	uploadFile();
            break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_cloud_doc_upload, container, false);

        // The arguments are always built by CloudDocActivity or by the folder tap below. The top
        // level has no folder entry, so parentFolder is null there.
        parentFolder = (DocumentDocsEntity)getArguments().getParcelable(DocumentDocsEntity.class.getSimpleName());
        uploadUri = (Uri)getArguments().getParcelable(URL.class.getSimpleName());

        listView = (ListView) findViewById(R.id.doc_list_listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps on rows that are not folders do nothing.
                DocumentDocsEntity docs = (DocumentDocsEntity)adapter.getItem(position);
                if(docs.getType().equals("文件夹")) {
                    Bundle args = new Bundle();
                    args.putParcelable(DocumentDocsEntity.class.getSimpleName(), docs);
                    if(uploadUri != null) {
                        args.putParcelable(URL.class.getSimpleName(), uploadUri);
                    }
                    // "Title" is copied forward unchanged; the activity does not set it, so it may
                    // be null.
                    args.putString("Title", getArguments().getString("Title"));
                    Fragment f = new CloudDocUploadFragment();
                    f.setArguments(args);
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.content_main, f)
                            .addToBackStack(null)
                            .commit();
                }
            }
        });

        emptyContainer = (LinearLayout) findViewById(R.id.no_data_container);

		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipelayout);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
				DsLog.logInfo(TAG, "onRefresh");
				loadDocuments();
			}
		});

		// The adapter outlives the view, for example when returning from the back stack, so a list
		// that still has rows is not reloaded.
		if(adapter == null) {
			adapter = new DocumentAdapter(getActivity());
		}
        listView.setAdapter(adapter);

        if(adapter.getCount() == 0) {
            emptyContainer.setVisibility(View.VISIBLE);
            loadDocuments();
        }
        else {
            emptyContainer.setVisibility(View.GONE);
        }

		String title = parentFolder != null ? parentFolder.getDocumentName() : getString(R.string.select_upload_path);
        setTitleBar(true, title,
                getString(R.string.new_draft),
                getString(R.string.upload));
        layoutEmptyView();

        return rootView;
    }
}
