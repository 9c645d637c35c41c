/*
 * Builds a notice from a chosen type, selected classes, a title, a list of outgoing text and voice
 * messages and a photo grid, then sends it to the server. User input goes into recyclerAdapter and
 * classAdapter; a chosen template replaces title, messages and photos once its detail arrives in
 * onResponse under what 47. Sending first runs SendNoticeTask, which turns messages, voice files
 * and photos into JSON arrays off the main thread, then calls ApiRequester with what 9. Each
 * request increments the inherited state counter, and all replies come back through onResponse,
 * keyed by msg.what.
 */
package com.belvivo.dataschool;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.common.ImageGridAdapter;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.data.ChatMessage;
import com.belvivo.dataschool.data.Template;
import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.BitmapSizing;
import com.belvivo.dataschool.util.DsLog;
import com.belvivo.dataschool.util.SoundPlayer;
import com.belvivo.dataschool.util.ViewUtil;
import com.belvivo.dataschool.voiceinput.VoiceInputView;
import com.belvivo.dataschool.voiceinput.VoiceRecord;
import com.darsh.multipleimageselect.models.Image;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the item click listener for the photo grid, while view clicks and voice input callbacks
 * come through the inherited CommonFragment hooks.
 */
public class AddNoticeTemplateFragment extends CommonFragment implements OnItemClickListener {
	private static final String TAG = AddNoticeTemplateFragment.class.getSimpleName();
	
	private RecyclerView contentRecyclerView;
	private RecyclerView.LayoutManager layoutManager;
	private AddNoticeTemplateRecyclerAdapter recyclerAdapter;
	private ImageView addImageView;
	private ImageView voiceImageView;
	private EditText commentEditText;
	private VoiceInputView voiceInputView = null;
	
	/**
	 * Notice type names cached from the what 8 reply, so later taps on the type row show the list
	 * without asking the server again.
	 */
	private ArrayList<String> typeNames = new ArrayList<>();
	/**
	 * Kept across view recreation because it is only built when null, so the checked classes
	 * survive when onCreateView runs again.
	 */
	private ClassListAdapter classAdapter = null;
	/**
	 * Shared by every list dialog here; each item callback dismisses whichever dialog was stored
	 * last.
	 */
	private Dialog currentDialog;
	/**
	 * Shown while a notice is being encoded and sent, and dismissed when the what 9 reply arrives.
	 */
	private ProgressDialog progressDialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		rootView = inflater.inflate(R.layout.fragment_add_notice_template, container, false);
		
		// Preselection of the current class happens once here, inside the ClassListAdapter
		// constructor.
		if(classAdapter == null){
			classAdapter = new ClassListAdapter(AppHelper.getSchoolProfile(getActivity()).getClassNames());
		}
		
		contentRecyclerView = (RecyclerView) findViewById(R.id.content_recyclerView);
		layoutManager = new LinearLayoutManager(getActivity());
		contentRecyclerView.setLayoutManager(layoutManager);
		
		// Starts with no message list; the first text or voice message creates it through
		// setItems.
		recyclerAdapter = new AddNoticeTemplateRecyclerAdapter(this, null);
		contentRecyclerView.setAdapter(recyclerAdapter);
		
		addImageView = (ImageView) findViewById(R.id.add_imageView);
		addImageView.setOnClickListener(this);
		
		voiceImageView = (ImageView) findViewById(R.id.voice_imageView);
		voiceImageView.setOnClickListener(this);
		
		commentEditText = (EditText) findViewById(R.id.comment_editText);
		voiceInputView = (VoiceInputView) findViewById(R.id.conversation_voiceInputView);
        // Finished recordings are delivered to onVoiceInput, which appends them as outgoing voice
        // messages.
        voiceInputView.setOnRecordDownLister(this);
		
		setTitleBar(true
				  , getString(R.string.new_topic)
				  , getString(R.string.send)
				  , getString(R.string.template));
		
		adjustLayout();
		
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		try{
			// Stops playback so audio started from the message list does not keep playing after
			// the view is gone; any error from the player is ignored.
			SoundPlayer.getInstance().stop();
		}catch(Exception e){}
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()){
			case R.id.add_imageView:
				// Appends the typed text as an outgoing message and clears the field; empty input
				// adds nothing.
				String content = commentEditText.getText().toString();
				if(content.length() != 0){
					commentEditText.setText("");
					// 3: outgoing text message
					ChatMessage message = new ChatMessage(3, true);
					message.setContent(content);
					message.setIcon(AppHelper.getSchoolProfile(getActivity()).getImageUrl(getActivity()));
					
					ArrayList<ChatMessage> activities = recyclerAdapter.getItems();
					// A null list means no message has been added yet, so a new list is handed to
					// the adapter instead of only notifying it.
					if(activities == null){
						activities = new ArrayList<>();
						activities.add(message);
						recyclerAdapter.setItems(activities);
					}else{
						activities.add(message);
						recyclerAdapter.notifyDataSetChanged();
					}
									
					// Scrolling is posted so it runs after the adapter change has been laid out,
					// letting the new last message be reached.
					contentRecyclerView.post(new Runnable() {
		                @Override
		                public void run() {
		                	contentRecyclerView.smoothScrollToPosition(recyclerAdapter.getItemCount());
		                }
			        });
				}
				
				break;
			case R.id.class_container:
				showClassDialog(null);
				break;
			case R.id.title_right_btn:
				// Nothing is sent unless type, at least one class and title are present;
				// validateInput shows the first missing one.
				if(validateInput()){
					hideSoftKeyboard();
					
					// Any earlier progress dialog is dismissed first so only one is ever on
					// screen; a failure to dismiss is ignored.
					if(progressDialog != null){
						try {
							progressDialog.dismiss();
						} catch (Exception e) {							
						}
					}
					
					progressDialog = ProgressDialog.show (getActivity(), "上传中", "请稍候");
					// Title, type, message list and image list are captured now; the class
					// selection is only read later, inside doInBackground.
					new SendNoticeTask(recyclerAdapter.getTitle()
										 , recyclerAdapter.getType()
										 , recyclerAdapter.getItems()
										 , recyclerAdapter.getPhotoAdapter().getImages())
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
				}
				break;
			case R.id.title_right_second_btn:
				openTemplateList();
				break;
			case R.id.type_container:
				// With cached type names the picker opens at once; otherwise the names are fetched
				// and the what 8 reply opens the same picker.
				if(typeNames.size() > 0){
					currentDialog =  showListDialog(getString(R.string.select_type), typeNames, new OnItemClickListener() {
						
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							recyclerAdapter.setType(typeNames.get(position));
							recyclerAdapter.notifyDataSetChanged();							
							currentDialog.dismiss();
						}
					});
				}else{
					enableActivityFlag();
					new ApiRequester(getActivity()).getNoticeTypes(handler, 8, ++state);
				}
				break;			
			case R.id.voice_imageView:
				// Toggles between voice and text input: voice mode hides the text field and the
				// add button, clears typed text and swaps the toggle icon and its description.
				if (voiceInputView.getVisibility() != View.VISIBLE) {
                    hideSoftKeyboard();
                    voiceInputView.setVisibility(View.VISIBLE);
                    commentEditText.setText("");
                    commentEditText.setVisibility(View.INVISIBLE);
                    voiceImageView.setImageResource(R.drawable.relationship_input_icon);
                    voiceImageView.setContentDescription(getString(R.string.text_input));
                    addImageView.setVisibility(View.INVISIBLE);
                } else {
                    voiceInputView.setVisibility(View.INVISIBLE);
                    commentEditText.setVisibility(View.VISIBLE);
                    voiceImageView.setImageResource(R.drawable.relationship_voice_icon);
                    voiceImageView.setContentDescription(getString(R.string.voice));
                    addImageView.setVisibility(View.VISIBLE);
                }
				break;
			default:
	            break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelled or failed results change nothing, including a template pick.
		if(resultCode != Activity.RESULT_OK){
			return;
		}
		
		// Sets the type from the template subject at once, then requests the template detail;
		// title, messages and photos are filled when the what 47 reply arrives.
		if(requestCode == 100000){
			Template template = data.getParcelableExtra(Template.class.getSimpleName());
			if(template != null){
				enableActivityFlag();
				recyclerAdapter.setType(template.getSubject());
				new ApiRequester(getActivity()).getTemplateDetail(handler, 47, ++state, template.getTemplateRefId());
			}
		}else{
			ArrayList<Image> images = null;
			if(requestCode == 601){
				// Request 601 reads the app's temporary photo file and returns quietly if it is
				// absent.
				File imgFile = AppHelper.getTempPhotoFile();
				if(imgFile == null || !imgFile.exists()){
					return;
				}
				
				// Renames the temp file to a timestamped name in the app folder, so the next
				// capture to the temp file does not overwrite a photo already in the grid.
				File changePhotoFile = new File(AppHelper.getAppDir() + Calendar.getInstance().getTimeInMillis() + ".jpg");
				imgFile.renameTo(changePhotoFile);
				
				images = new ArrayList<>();
				images.add(new Image(0, null, changePhotoFile.getAbsolutePath(), true));
			}else

			if(requestCode == 600){		
				if(data == null){
					return;
				}
				// Request 600 takes the list under the "images" extra; any other code leaves
				// images null, so nothing is added.
				images = data.getParcelableArrayListExtra("images");
			}
			
			// New images are appended to the existing grid list, or become the list when the grid
			// has none yet.
			if(images != null && images.size() > 0){
				ImageGridAdapter gridAdapter = recyclerAdapter.getPhotoAdapter();
				ArrayList<Image> selectedList = gridAdapter.getImages();
				if(selectedList == null){
					gridAdapter.setImages(images);
				}else{
					for(Image image: images){
						selectedList.add(image);
					}
				}
				recyclerAdapter.notifyDataSetChanged();				
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		final ImageGridAdapter gridAdapter = recyclerAdapter.getPhotoAdapter();
		// The grid's last position is the add tile; any other position previews its photo.
		if(position == gridAdapter.getCount() - 1){
			// A count of 7 includes the add tile, so the limit shown is six photos.
			if(gridAdapter.getCount() >= 7){
				showDialog(String.format(getString(R.string.pic_limit), (7 - 1)));
			}else{
				ArrayList<String> array = new ArrayList<>();
				
				String[] strings = getResources().getStringArray(R.array.photo_from_array);
				for(int i = 0; i < strings.length; ++i){
					array.add(strings[i]);
				}
				
				currentDialog = showListDialog(getString(R.string.photo_select), array, new OnItemClickListener() {
					
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// currentDialog is cleared after the first pick, so a second tap before the
						// dialog closes does nothing.
						if(currentDialog == null){
							return;
						}
						
						currentDialog.dismiss();
						currentDialog = null;
						
						if(position == 0){
							int selectedCount = gridAdapter.getImages() == null ? 0: gridAdapter.getImages().size();
							// Requests only the remaining room, for example 6 - 2 = 4 when two
							// photos are already chosen.
							openAlbum(7 - 1 - selectedCount);
						}else{
							openCamera();
						}
					}
				});
			}
		}else{
			Image image = (Image)gridAdapter.getItem(position);
			DsLog.logInfo(TAG, "path = " + ((Image)gridAdapter.getItem(position)).path );
			// Paths with an http or https scheme come from a template and are shown as remote
			// images; others are local files.
			if(image.path.contains("http://") || image.path.contains("https://")){
				showRemoteImageDialog(image.path);
			}else{
				showImageDialog(image.path);
			}
		}
	}				
	
	/**
	 * Throws with the message of the first failed check, in the order type, class, title, and
	 * shows it in a dialog; returns true only when all three pass.
	 */
	private boolean validateInput(){
		try{
			if(TextUtils.isEmpty(recyclerAdapter.getType())){
				throw new Exception(getString(R.string.select_type));
			}

			ArrayList<String> selectedClasses = classAdapter.getSelectedClasses();
			if(selectedClasses == null || selectedClasses.size() == 0){
				throw new Exception(getString(R.string.class_label_hint));
			}
			
			if(TextUtils.isEmpty(recyclerAdapter.getTitle())){
				throw new Exception(getString(R.string.title_label_hint));
			}
			
			return true;
		}catch(Exception e){
			showDialog(e.getMessage());
		}
		
		return false;
	}	
	
	/**
	 * Read by SendNoticeTask so the class selection is taken when the background work runs.
	 */
	public ClassListAdapter getClassAdapter() {
		return classAdapter;
	}
	
	/**
	 * Sizes the bottom input bar against a reference width of 1280 in landscape and 720 in
	 * portrait, so scaled sizes follow the current orientation.
	 */
	private void adjustLayout(){
		int refWidth = 0;
		if(rootView.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT){
			refWidth = 1280;
		}else{
			refWidth = 720;
		}
		
		layoutView(refWidth, rootView, R.id.bottom_container, 0, 0, 0, 0, 0, 0, 0, 20, 0, 20);
		layoutView(refWidth, rootView, R.id.voice_imageView, 86, 70, 0, 0, 0, 0, 18, 10, 18, 10);
		layoutView(refWidth, rootView, R.id.add_imageView, 86, 70, 0, 0, 0, 0, 18, 10, 18, 10);
		layoutView(refWidth, rootView, R.id.comment_editText, 0, 0, 0, 0, 0, 0, 10, 1, 10, 1);
		// Keeps the text field at least as tall as the 74 unit voice input view at the same
		// reference width, so switching modes keeps the bar height.
		commentEditText.setMinHeight(scaleToScreen(getResources(), 74, refWidth));
		
		layoutView(refWidth, rootView, R.id.conversation_voiceInputView, 0, 74, 0, 0, 0, 0, 0, 0, 0, 0);
	}
	
	@Override
	public void onInitViews() {
		setTitleBar(true
				  , getString(R.string.new_topic)
				  , getString(R.string.send)
				  , getString(R.string.template));
		adjustLayout();
	
		contentRecyclerView.setAdapter(recyclerAdapter);
	}
	
	@Override
	public void onResponse(Message msg, HttpResponse response) {
		try{
			// Exceptions from any reply, such as a missing JSON key, are logged by the outer catch
			// and leave the screen as it is.
			switch(msg.what){
				case 8:
					clearActivityState();
					// Only error code 10000 is treated as success; any other code shows the server
					// message.
					if(response.getErrorCode() == 10000){		
						typeNames.clear();
						JSONArray array  = response.getBodyArray();
						for(int i = 0; i < array.length(); ++i){
							typeNames.add(array.getJSONObject(i).getString("Type"));
						}
						
						// Opens the type picker right after loading, so the user does not have to
						// tap the type row a second time.
						if(typeNames.size() > 0){
							currentDialog = showListDialog(getString(R.string.select_type), typeNames, new OnItemClickListener() {
								
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									recyclerAdapter.setType(typeNames.get(position));
									recyclerAdapter.notifyDataSetChanged();							
									currentDialog.dismiss();
								}
							});
						}
					}else{
						showDialog(response.getMessage());
					}
					break;
				// The send reply dismisses the progress dialog; a rejected send shows the server
				// message and keeps the screen, a sent one leaves it.
				case 9:
					// The dialog is dismissed before the error check, so a rejected send leaves
					// the user free to edit and retry.
					if(progressDialog != null){
						progressDialog.dismiss();
					}
					if (response.getErrorCode() != 10000) {
						showDialog(response.getMessage());
						break;
					}
					
					Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_LONG).show();
					getActivity().onBackPressed();					
					break;
				case 47:
					clearActivityState();
					if(response.getErrorCode() == 10000){
						JSONObject templateBody = response.getBody();
						// The title falls back to null when the key is missing, clearing any title
						// typed earlier.
						String title = JsonUtils.getString(templateBody, "Title", null);
						recyclerAdapter.setTitle(title);
						
						ArrayList<ChatMessage> activities = new ArrayList<>();
						JSONArray newsArray = JsonUtils.getJSONArray(response.getBody(), "MessageContent");
						if(newsArray != null && newsArray.length() > 0){
							for(int i = 0; i < newsArray.length(); ++i){
								try{
									JSONObject jsonObject = newsArray.getJSONObject(i);
									ChatMessage message = new ChatMessage(jsonObject);
									message.setOutgoing(true);
									message.setIcon(AppHelper.getSchoolProfile(getActivity()).getImageUrl(getActivity()));
									
									// Incoming text (0) and voice (2) become outgoing text (3) and voice (5)
									if(message.getMessageType() == 0){
										message.setMessageType(3);
									}else if(message.getMessageType() == 2){
										message.setMessageType(5);
										String url = message.getVoiceAmrUrl();
										// Relative voice paths get the server address prepended,
										// so SendNoticeTask later sees an http URL and downloads
										// the file.
										if(!TextUtils.isEmpty(url) && !url.startsWith("http")){
											url = AppHelper.getServer(getContext()) + url;
										}
										message.setVoiceAmrUrl(url);
									}									
									activities.add(message);
								}catch(JSONException e){
									DsLog.logError(TAG, e.toString());
								}
							}
						}
						
						ArrayList<Image> images = new ArrayList<>();
						JSONArray photoArray = JsonUtils.getJSONArray(response.getBody(), "Imgs");
						if(photoArray != null && photoArray.length() > 0){
							for(int i = 0; i < photoArray.length(); ++i){
								try{
									String url = photoArray.getString(i);
									if(!TextUtils.isEmpty(url)){
										// Relative photo paths are made absolute with the server
										// address; the grid then treats them as remote and
										// SendNoticeTask downloads them.
										if(!url.startsWith("http")){
											url =  AppHelper.getServer(getActivity()) + url;
										}
									}
									
									images.add(new Image(0, null, url, false));
								}catch(JSONException e){
									DsLog.logError(TAG, e.toString());
								}
							}
						}
						// Photos and messages are replaced, not merged, so anything added before
						// picking the template is dropped.
						recyclerAdapter.getPhotoAdapter().setImages(images);
						recyclerAdapter.setItems(activities);
					}else{
						showDialog(response.getMessage());
					}
					break;
			}
		}catch(Exception e){
			DsLog.logError(TAG, e.toString());
			e.printStackTrace();
		}
	}
		
	private void openTemplateList(){
		Intent i = new Intent(getActivity(), NoticeTemplateListActivity.class);
		startActivityForResult(i, 100000);
	}
	
	/**
	 * Shows a non-cancelable list of class checkboxes that can only be closed by its button; with
	 * a null listener that button closes the dialog and refreshes the adapter.
	 */
	protected Dialog showClassDialog(OnClickListener listener){
		Dialog dialog = new Dialog(getActivity(), R.style.MyDialog);
		dialog.setContentView(R.layout.dialog_single_select);
		dialog.setCancelable(false);
		
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.gravity = Gravity.CENTER;
		window.setAttributes(lp);
		
		TextView titleTextView = (TextView)dialog.findViewById(R.id.title_textView);
		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleToScreen(getResources(), 36, 720));
		titleTextView.setText(getString(R.string.class_label_hint));
		
		layoutDialog(720, dialog, R.id.title_textView, 550, 88, 0, 0, 0, 0, 0, 0, 0, 0);
		
		final Dialog dialogRef = dialog;
		ListView listView = (ListView)dialog.findViewById(R.id.select_listView);
		listView.setDividerHeight(ViewUtil.scaleToScreen(getResources(), 2, 720));
		if(classAdapter == null){
			classAdapter = new ClassListAdapter(AppHelper.getSchoolProfile(getActivity()).getClassNames());
		}
		listView.setAdapter(classAdapter);
		
		// Height is capped at seven rows plus six dividers, 86 × 7 + 2 × 6 = 614 reference units;
		// more classes scroll inside that height.
		if(classAdapter.getCount() > 7){
			int totalHeight = ViewUtil.scaleToScreen(getResources(), 86, 720) * 7 + ViewUtil.scaleToScreen(getResources(), 2, 720) * (7 - 1);
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.width = ViewUtil.scaleToScreen(getResources(), 550, 720);
			params.height =  totalHeight;
			listView.setLayoutParams(params);
		}else{
			// For three classes the height is 86 × 3 + 2 × 2 = 262 reference units, scaled from a
			// 720 reference width.
			int totalHeight = ViewUtil.scaleToScreen(getResources(), 86, 720) * classAdapter.getCount() + ViewUtil.scaleToScreen(getResources(), 2, 720) * (classAdapter.getCount() - 1);
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.width = ViewUtil.scaleToScreen(getResources(), 550, 720);
			params.height =  totalHeight;
			listView.setLayoutParams(params);
		}
				
		TextView cancelTextView = (TextView)dialog.findViewById(R.id.cancel_textView);

		cancelTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleToScreen(getResources(), 36, 720));
		cancelTextView.setText(getString(R.string.confirm));
		cancelTextView.setOnClickListener(listener == null? new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogRef.dismiss();
				// Refreshing lets the list show the new class selection, which the adapter reads
				// through getClassAdapter.
				recyclerAdapter.notifyDataSetChanged();
			}
		}:listener);
		layoutDialog(720, dialog, R.id.cancel_textView, 550, 88, 0, 0, 0, 0, 0, 0, 0, 0);
		dialog.show();
		
		return dialog;
	}
	
	@Override
	public void onVoiceInput(VoiceRecord voiceRecord, String localFilePath) {
		DsLog.logInfo(TAG, "onRecordDown, localFilePath = " + localFilePath);
		// 5: outgoing voice message
        ChatMessage message = new ChatMessage(5, true);
        message.setVoiceAmrUrl(localFilePath);
        message.setIcon(AppHelper.getSchoolProfile(getActivity()).getImageUrl(getActivity()));
        message.setDuration(voiceRecord.duration);        
        
        ArrayList<ChatMessage> activities = recyclerAdapter.getItems();
        if(activities == null){
        	activities = new ArrayList<>();
        	activities.add(message);
        	recyclerAdapter.setItems(activities);
        }else{
        	activities.add(message);
        	recyclerAdapter.notifyDataSetChanged();
        }
                
        contentRecyclerView.post(new Runnable() {
            @Override
            public void run() {
            	contentRecyclerView.smoothScrollToPosition(recyclerAdapter.getItemCount());
            }
        });
	}
	
	/**
	 * Holds the school's class names and a parallel checked array; positions in both always match.
	 */
	public class ClassListAdapter extends BaseAdapter{
		ArrayList<String> classNames;
		boolean[] checked;
		
		public ClassListAdapter(ArrayList<String> classNames){
			this.classNames = classNames;
			// The checked array is only allocated for a non-empty name list; the stored class
			// index is preselected only when it falls inside it.
			if(classNames.size() > 0){
				checked = new boolean[classNames.size()];
				if(checked.length > AppHelper.getClassIndex(getActivity())){
					checked[AppHelper.getClassIndex(getActivity())] = true;
				}
			}
		}
		
		/**
		 * Returns the names whose checkbox is on, in list order; an empty name list gives an empty
		 * list.
		 */
		public ArrayList<String> getSelectedClasses(){
			ArrayList<String> classes = new ArrayList<>();
			if(classNames != null && classNames.size() > 0){
				for(int i = 0; i < classNames.size(); ++i){
					if(checked[i]){
						classes.add(classNames.get(i));
					}
				}
			}
			
			return classes;
		}
		
		/**
		 * Joins the checked names with a comma and space, for example checks at positions 0 and 2
		 * of A, B, C give "A, C".
		 */
		public String getSelectedText(){
			StringBuilder builder = new StringBuilder();
			if(classNames != null && classNames.size() > 0){
				for(int i = 0; i < classNames.size(); ++i){
					if(checked[i]){
						if(builder.length() != 0){
							builder.append(", ");
						}
						
						builder.append(classNames.get(i));
					}
				}
			}
			
			return builder.toString();
		}

		@Override
		public int getCount() {
			return classNames == null? 0: classNames.size();
		}

		@Override
		public String getItem(int position) {
			return classNames.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so only positions tell rows apart.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Uses the same orientation based reference width as adjustLayout so row text and
			// height match the screen.
			int refWidth = 0;
			if(rootView.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT){
				refWidth = 1280;
			}else{
				refWidth = 720;
			}
			
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			// A new row is inflated on every call and convertView is never reused, so each
			// checkbox has exactly one listener bound to its position.
			View view = inflater.inflate(R.layout.item_select_class_dialog, parent, false);
			
			CheckBox checkBox = (CheckBox)view.findViewById(R.id.name_checkBox);
			// The listener is set before setChecked, so restoring the stored state writes the same
			// value back into checked.
			checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					checked[position] = isChecked;
				}
			});
			checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleToScreen(getResources(), 30, refWidth));
			checkBox.setText(classNames.get(position));
			checkBox.setChecked(checked[position]);
			view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, scaleToScreen(getResources(), 86, refWidth)));				
			int padding = scaleToScreen(getResources(), 20, refWidth);
			view.setPadding(padding, 0, padding, 0);
			
			return view;
		}
	}
	
	/**
	 * Runs on the thread pool, encodes the captured notice parts into three JSON arrays, then
	 * sends them from onPostExecute on the main thread.
	 */
	public class SendNoticeTask extends AsyncTask<String, Void, ArrayList<JSONArray>>{		
		ArrayList<ChatMessage> messages;
		ArrayList<Image> images;
		String title;
		String type;
					
		public SendNoticeTask(String title, String type, ArrayList<ChatMessage> messages, ArrayList<Image> images){
			this.title = title;
			this.type = type;
			this.messages = messages;
			this.images = images;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
		}
		
		@Override
		protected ArrayList<JSONArray> doInBackground(String... params) {
			JSONArray classesAarray = new JSONArray();
			// The class selection is read when this runs, not when the task was created.
			ArrayList<String> selectedClasses = getClassAdapter().getSelectedClasses();
			for(String name: selectedClasses){
				classesAarray.put(name);
			}
			
			JSONArray contentArray = new JSONArray();
			if (messages != null) {
				for (int i = 0; i < messages.size(); i++) {
					ChatMessage message = messages.get(i);					
					// Only outgoing messages are sent; other types are skipped.
					if (message.isOutgoing()) {
						ChatMessage msg = null;
						// Outgoing text (3) and voice (5) are sent as text (0) and voice (2)
						if (message.getMessageType() == 3) {
							msg = new ChatMessage(0, false);
							msg.setContent(message.getContent());
						} else if (message.getMessageType() == 5) {
							msg = new ChatMessage(2, false);
							String localFilePath = message.getVoiceAmrUrl();
							// Remote voice files, such as those from a template, are downloaded to
							// a local file first; a failed download drops that message.
							if (localFilePath.contains("http://") || localFilePath.contains("https://")) {
								localFilePath = downloadAudio(localFilePath);
							}
							if (localFilePath == null) {
								continue;
							}
							msg.setVoiceAmr(encodeAudio(localFilePath));
							msg.setDuration(message.getDuration());
							msg.setVoiceDataType(2);
						} else {
							continue;
						}
						
						contentArray.put(msg.toJson());
					}
				}
            }
            
			JSONArray photoArray = new JSONArray();
			// Each photo is decoded or downloaded, then base64 encoded; a photo that fails is
			// logged and left out, so the array can be shorter than the image list.
			if(images != null && images.size() > 0){
				for(int i = 0; i < images.size(); ++i){
					Bitmap bitmap = null;
					try {
						DsLog.logInfo(TAG, images.get(i).path);
						String imageSource = images.get(i).path;
						if (imageSource.contains("http://") || imageSource.contains("https://")) {
		            		bitmap = downloadBitmap(imageSource);
		            	} else {
		            		bitmap = decodeSampledBitmap(imageSource);
			            }
						
						if(bitmap != null){
							photoArray.put(ViewUtil.encodeBitmapToBase64(bitmap));
						}						
					} catch (Exception e) {
						DsLog.logError(TAG, e.toString());
						e.printStackTrace();
					}finally {
						// The bitmap is recycled after encoding, in both success and error cases,
						// to free its memory before the next photo.
						if(bitmap != null){
							try {
								bitmap.recycle();
							} catch (Exception e2) {}
						}
					}
				}
			}
			
			// The order classes, content, photos is fixed; onPostExecute reads the arrays by index
			// 0, 1 and 2.
			ArrayList<JSONArray> arrayList = new ArrayList<>();
			arrayList.add(classesAarray);
			arrayList.add(contentArray);
			arrayList.add(photoArray);
			
			return arrayList;
		}
		
		@Override
		protected void onPostExecute(ArrayList<JSONArray> result) {
			super.onPostExecute(result);
			// Sends under what 9, whose reply dismisses the progress dialog in onResponse.
			new ApiRequester(getActivity()).sendNotice(handler, 9, ++state,  title, type, result.get(0), result.get(1), result.get(2));
		}

		
		/**
		 * Decodes a local image scaled down by a sample size, then rotates it upright from its
		 * EXIF orientation; returns null when the file cannot be decoded.
		 */
		private Bitmap decodeSampledBitmap(String filePath) {
			Bitmap bitmap = null;
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				// The first pass only reads width and height into options, allocating no pixels.
				BitmapFactory.decodeFile(filePath, options);
				
				// The sample size is worked out by BitmapSizing from those bounds.
				int sampleSize = BitmapSizing.roundToPowerOfTwo(options, -1, 1048576);
				options = new BitmapFactory.Options();
				options.inSampleSize = sampleSize;
				bitmap = BitmapFactory.decodeFile(filePath, options);
				
				int orientation = 0;
				
				Uri picURI = Uri.fromFile(new File(filePath));  
				ExifInterface exif = new ExifInterface(picURI.getPath());  
				String ori = exif.getAttribute(ExifInterface.TAG_ORIENTATION); 
				// If the EXIF lookup throws, the catch below keeps the bitmap already decoded,
				// unrotated.
				if(ori.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_90))){  
				    orientation = 90;
				}else if(ori.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_180))){  
				    orientation = 180;
				}else if(ori.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_270))){ 
				    orientation = 270; 
				}
				
				// Only 90, 180 and 270 degree tags rotate; other values keep the decoded bitmap as
				// is.
				if(orientation > 0){
					Matrix matrix = new Matrix();
					matrix.postRotate(orientation);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				}
				
			} catch (Exception e) {
				DsLog.logError(TAG, e.toString());
				e.printStackTrace();
			}
			
			return bitmap;
		}
		
		/**
		 * Decodes a remote image in two passes like decodeSampledBitmap; returns null on an I/O or
		 * null pointer error.
		 */
		private Bitmap downloadBitmap(String url) {
			Bitmap bitmap = null;
			InputStream in = null;
			try {	
				// First decode with inJustDecodeBounds=true to check dimensions
				in = new java.net.URL(url).openStream();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(in, null, options);
				// A stream used up by the bounds pass cannot be rewound, so the URL is opened
				// again for the real decode, and the finally block closes that second stream.
				in.close();
				
				int sampleSize = BitmapSizing.roundToPowerOfTwo(options, -1, 1048576);
				in = new java.net.URL(url).openStream();
				BitmapFactory.Options options2 = new BitmapFactory.Options();
				options2.inSampleSize = sampleSize;
				bitmap = BitmapFactory.decodeStream(in, null, options2);								
			} catch (IOException e){
				Log.e(TAG, "downloadBitmap, " + e.toString() + ", " + url);
			} catch (NullPointerException e) {
				Log.e(TAG, "downloadBitmap, " + e.toString() + ", " + url);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (final IOException e) {
						Log.e(TAG, e.toString());
					}
				}
			}
			
			return bitmap;
		}
		
		/**
		 * Copies a remote voice file into the app folder and returns its path, or null on any
		 * failure.
		 */
		private String downloadAudio(String urlString) {
			String downloadFilePath = null;
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyMMdd_HHmmss");
	        File appDir = new File(AppHelper.getAppDir());
	        if (!appDir.exists()) {
	            appDir.mkdirs();
	        }
	        // The file name carries a timestamp down to the second, so separate downloads get
	        // separate files.
	        downloadFilePath = AppHelper.getAppDir() + File.separator + "remote_voice_"  + sdf.format(Calendar.getInstance().getTime()) + ".amr";
	        try {
	            AppHelper.deleteApk();
	            URL url = new URL(urlString);
	            URLConnection conn = url.openConnection();
	            conn.connect();
	            
	            conn.getContentLength();
	
	            InputStream is = new BufferedInputStream(url.openStream(), 10240);
	            OutputStream os = new FileOutputStream(downloadFilePath);
	            byte[] buffer = new byte[1024];
	            int ch;
	            
	            while ((ch = is.read(buffer)) != -1) {
	                os.write(buffer, 0, ch);
	            }
	            os.flush();
	            os.close();
	            is.close(); 
	            
	        } catch (Exception e) {
	            Log.e("Error: ", e.getMessage());
	            // Any error yields null, which makes doInBackground leave that voice message out
	            // of the notice.
	            downloadFilePath = null;
	        }
	        
	        return downloadFilePath;
		}
		
		/**
		 * Reads the whole audio file and returns it as a base64 data URI with an AMR media type.
		 */
		private String encodeAudio(String audioFilePath) {
			String encodedAudio = null;
			File file = new File(audioFilePath);
			if (file.exists()) {
				FileInputStream inputStream = null;
				try {
					inputStream = new FileInputStream(file);
					byte[] bytes;
					// The buffer is 100 bytes larger than the file, and only the count actually
					// read is encoded.
					bytes = new byte[(int) file.length() + 100];
					int length = inputStream.read(bytes);
					encodedAudio = Base64.encodeToString(bytes, 0, length,
							Base64.DEFAULT);
				} catch (FileNotFoundException e) {				
					e.printStackTrace();
				} catch (IOException e) {				
					e.printStackTrace();
				}							
			}
			
			return "data:audio/amr;base64," + encodedAudio;
		}
	}
}
