/*
 * Shows one homework feedback thread and lets the user add to it and submit it. In mode 1 it loads
 * the existing messages and remote attachments from the server; in mode 0 it starts empty and lets
 * the user pick up to six photos instead. Typed text and recorded voice clips are appended locally
 * as outgoing messages, and the title-bar submit button hands them, plus the photos in mode 0, to
 * UploadTask. UploadTask encodes audio and images to base64 off the UI thread, then sends the
 * result. Both requests answer through onResponse, keyed by msg.what: 43 for loading and 44 for
 * submitting.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.LayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.common.ImageGridAdapter;
import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.common.RemoteImageAdapter;
import com.belvivo.dataschool.data.ChatMessage;
import com.belvivo.dataschool.data.HomeworkFeedback;
import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.BitmapSizing;
import com.belvivo.dataschool.util.DsLog;
import com.belvivo.dataschool.util.SoundPlayer;
import com.belvivo.dataschool.util.ViewUtil;
import com.belvivo.dataschool.voiceinput.VoiceInputView;
import com.belvivo.dataschool.voiceinput.VoiceRecord;
import com.darsh.multipleimageselect.models.Image;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

public class HomeworkSubmitDetailFragment extends CommonFragment implements OnItemClickListener {
	private static final String TAG = HomeworkSubmitDetailFragment.class.getSimpleName();

	/**
	 * Parcelable read from the arguments in onCreateView; its feedback ref id names the thread for
	 * both loading and submitting.
	 */
	private HomeworkFeedback feedback;

	private SwipeRefreshLayout refreshLayout;
	private RecyclerView recyclerView;
	private LayoutManager layoutManager;
	private HomeworkSubmitDetailRecyclerAdapter adapter;

	private ImageView voiceImageView;
	private ImageView addImageView;
	private EditText commentEditText;
	private VoiceInputView voiceInputView = null;

	/**
	 * Set in loadData and cleared only when the request-43 response is handled, so a
	 * pull-to-refresh during a running load sends no second request.
	 */
	private boolean loading = false;

	/**
	 * 1 means an existing thread (loading on, attachment taps open remote images); 0 means a new
	 * submission (refresh off, local photo grid, screen closes after success). Defaults to 1 when
	 * the argument is missing.
	 */
	private int mode = 1;
	private String noticeId;

	private Dialog photoDialog;

	/**
	 * Created when submit is pressed and dismissed when the request-44 response arrives.
	 */
	private ProgressDialog progressDialog;

	private void loadData() {
		if (loading) {
			return;
		}
		loading = true;
		// Posted to the view's queue because loadData also runs from onCreateView, before the
		// layout has been attached.
		refreshLayout.post(new Runnable() {
			@Override
			public void run() {
				refreshLayout.setRefreshing(true);
			}
		});
		// Request code 43 routes the answer to the loading case of onResponse; state is
		// pre-incremented, so each request carries a new value.
		new ApiRequester(getActivity()).getHomeWorkFeedback(handler, 43, ++this.state, this.feedback.getFeedbackRefId());
	}

	/**
	 * Sizes and margins are given for a 720-wide portrait or 1280-wide landscape design and passed
	 * with that base width to layoutView and scaleToScreen.
	 */
	private void adjustLayout() {
		Configuration configuration = rootView.getResources().getConfiguration();
		int baseWidth = 720;
		if (configuration.orientation != Configuration.ORIENTATION_PORTRAIT) {
			baseWidth = 1280;
		}
		layoutView(baseWidth, rootView, R.id.bottom_container, 0, 0, 0, 0, 0, 0, 0, 20, 0, 20);
		layoutView(baseWidth, rootView, R.id.voice_imageView, 86, 70, 0, 0, 0, 0, 18, 10, 18, 10);
		layoutView(baseWidth, rootView, R.id.add_imageView, 86, 70, 0, 0, 0, 0, 18, 10, 18, 10);
		layoutView(baseWidth, rootView, R.id.comment_editText, 0, 0, 0, 0, 0, 0, 10, 1, 10, 1);
		this.commentEditText.setMinHeight(scaleToScreen(getResources(), 74, baseWidth));

		layoutView(baseWidth, rootView, R.id.conversation_voiceInputView, 0, 74, 0, 0, 0, 0, 0, 0, 0, 0);
	}

	@Override
	public void onInitViews() {
		// Repeats the adapter, title and layout setup that onCreateView also performs.
		this.recyclerView.setAdapter(this.adapter);

		// 标题
		setTitleBar(true, getString(R.string.homework_submit), getString(R.string.submit));

		adjustLayout();
	}

	@Override
	public void onResponse(Message msg, HttpResponse response) {
		try {
			switch(msg.what) {
			case 43:
				loading = false;

				// 10000 is the success code checked for both the load and the submit responses.
				if (response.getErrorCode() != 10000) {
					showDialog(response.getMessage());
				} else {
					ArrayList<ChatMessage> records = new ArrayList<>();
					JSONArray items = JsonUtils.getJSONArray(response.getBody(), "MessageContent");
					if (items != null && items.length() > 0) {
						for (int i = 0; i < items.length(); i++) {
							// A malformed item is logged and skipped; the remaining items are
							// still shown.
							try {
								ChatMessage chatMessage = new ChatMessage(items.getJSONObject(i));
								// Server types are remapped to display types by sender: text (0)
								// becomes 3 when refId equals the current user id, otherwise 4;
								// voice (2) becomes 5 or 6 the same way. Other types pass through
								// unchanged. UploadTask maps 3 and 5 back to 0 and 2.
								if (chatMessage.getMessageType() == 0) {
									if (AppHelper.getUserInfo(getActivity()).getUserId().equals(chatMessage.getRefId())) {
										chatMessage.setMessageType(3);
									}
									else {
										chatMessage.setMessageType(4);
									}
								}
								else if (chatMessage.getMessageType() == 2) {
									if (AppHelper.getUserInfo(getActivity()).getUserId().equals(chatMessage.getRefId())) {
										chatMessage.setMessageType(5);
									}
									else {
										chatMessage.setMessageType(6);
									}
								}
								records.add(chatMessage);
							} catch (JSONException e) {
								// 出错了, 不要紧
								DsLog.logError(TAG, e.toString());
							}
						}
					}
					ArrayList<String> images = new ArrayList<>();
					items = JsonUtils.getJSONArray(response.getBody(), "Imgs");
					if (items != null && items.length() > 0) {
						for (int i = 0; i < items.length(); i++) {
							try {
								String path = items.getString(i);
								// Relative paths get the server base prepended; paths already
								// starting with "http" and empty strings are kept as they are.
								if (!TextUtils.isEmpty(path) && !path.startsWith("http")) {
									path = AppHelper.getServer(getActivity()) + path;
								}
								images.add(path);
							} catch (JSONException e) {
								DsLog.logError(TAG, e.toString());
							}
						}
					}
					this.adapter.getAttachmentAdapter().setPaths(images);

					this.adapter.setItems(records);
				}
				// The spinner is stopped on both success and error responses.
				refreshLayout.setRefreshing(false);
				break;
			case 44:
				this.progressDialog.dismiss();
				if (response.getErrorCode() != 10000) {
					showDialog(response.getMessage());
				}
				else {
					Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_LONG).show();
					// On success, mode 0 leaves the screen, while mode 1 reloads the thread so the
					// submitted messages appear from the server.
					if (this.mode == 0) {
						getActivity().onBackPressed();
					}
					else {
						loadData();
					}
				}
				break;
			}
		} catch (Exception e) {
			DsLog.logError(TAG, "handleMessage, " + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		this.rootView = inflater.inflate(R.layout.fragment_homework_submit_detail, container, false);

		Bundle bundle = getArguments();
		// Requires non-null arguments carrying the feedback under its class's simple name; MODE
		// and notice_id are optional.
		this.feedback = (HomeworkFeedback)bundle.getParcelable(HomeworkFeedback.class.getSimpleName());
		this.mode = bundle.getInt("MODE", 1);
		this.noticeId = bundle.getString("notice_id");

		this.refreshLayout = (SwipeRefreshLayout)findViewById(R.id.content_swipelayout);
		this.refreshLayout.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				DsLog.logDebug(TAG, "onRefresh");
				loadData();
			}
		});

		this.recyclerView = (RecyclerView)findViewById(R.id.content_recyclerView);
		this.layoutManager = new LinearLayoutManager(getActivity());
		this.recyclerView.setLayoutManager(this.layoutManager);
		// Starts with no items; the mode tells the adapter whether to show the photo grid or
		// remote attachments.
		this.adapter = new HomeworkSubmitDetailRecyclerAdapter(this, null, this.mode);
		this.recyclerView.setAdapter(this.adapter);

		this.addImageView = (ImageView)findViewById(R.id.add_imageView);
		this.addImageView.setOnClickListener(this);

		this.voiceImageView = (ImageView)findViewById(R.id.voice_imageView);
		this.voiceImageView.setOnClickListener(this);

		this.commentEditText = (EditText)findViewById(R.id.comment_editText);

		this.voiceInputView = (VoiceInputView)findViewById(R.id.conversation_voiceInputView);
		this.voiceInputView.setOnRecordDownLister(this);

		// Only mode 1 has a thread to load, so mode 0 turns pull-to-refresh off.
		if (this.mode == 1) {
			loadData();
		}
		else {
			this.refreshLayout.setEnabled(false);
		}

		// 标题
		setTitleBar(true, getString(R.string.homework_submit), getString(R.string.submit));

		adjustLayout();

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Stops any voice clip still playing when the view goes away; errors from the player are
		// ignored.
		try {
			SoundPlayer.getInstance().stop();
		} catch (Exception e) {
		}
	}

	@Override
	public void onVoiceInput(VoiceRecord record, String localFilePath) {
		DsLog.logDebug(TAG, "onRecordDown, localFilePath = " + localFilePath);
		// Type 5 with the outgoing flag marks the user's own voice clip. The local file path
		// stored as its URL is read back by encodeAudio when uploading.
		ChatMessage chatMessage = new ChatMessage(5, true);
		chatMessage.setVoiceAmrUrl(localFilePath);
		chatMessage.setIcon(AppHelper.getSchoolProfile(getActivity()).getImageUrl(getActivity()));
		chatMessage.setDuration((double) record.duration);

		// With no list yet, a new one is set; otherwise the message is appended to the list the
		// adapter returns and the adapter is notified.
		ArrayList<ChatMessage> records = this.adapter.getItems();
		if (records == null) {
			records = new ArrayList<>();
			records.add(chatMessage);
			this.adapter.setItems(records);
		}
		else {
			records.add(chatMessage);
			this.adapter.notifyDataSetChanged();
		}

		// Posted so the scroll runs after the adapter change has been applied.
		this.recyclerView.post(new Runnable() {

			@Override
			public void run() {
				HomeworkSubmitDetailFragment.this.recyclerView.smoothScrollToPosition(HomeworkSubmitDetailFragment.this.adapter.getItemCount());
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			ArrayList<Image> images = null;

			// 601 is the camera result, read from the app's temp photo file; 600 is the album
			// picker, whose selection arrives in the "images" extra.
			if (requestCode == 601) {
				File tempFile = AppHelper.getTempPhotoFile();
				if (tempFile != null && tempFile.exists()) {
					// A millisecond timestamp name gives each capture its own file, so the next
					// capture into the temp file does not replace it.
					File cameraCopy = new File(AppHelper.getAppDir() + Calendar.getInstance().getTimeInMillis() + ".jpg");
					tempFile.renameTo(cameraCopy);
					images = new ArrayList<>();
					images.add(new Image(0l, null, cameraCopy.getAbsolutePath(), true));
				}
			} else if (requestCode == 600 && data != null) {
				images = data.getParcelableArrayListExtra("images");
			}

			// New photos are set as the grid's list when it has none, or appended to its existing
			// list.
			if (images != null && images.size() > 0) {
				ImageGridAdapter imageAdapter = adapter.getPhotoAdapter();
				ArrayList<Image> adapterImages = imageAdapter.getImages();
				if (adapterImages == null) {
					imageAdapter.setImages(images);
				} else {
					for (Image img : images) {
						adapterImages.add(img);
					}
				}

				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
			case R.id.voice_imageView:
				// Switches between voice and text input. Entering voice mode clears unsent typed
				// text and hides the send button, since it only sends text.
				if (this.voiceInputView.getVisibility() != View.VISIBLE) {
					hideSoftKeyboard();
					this.voiceInputView.setVisibility(View.VISIBLE);
					this.commentEditText.setText("");
					this.commentEditText.setVisibility(View.INVISIBLE);
					this.voiceImageView.setImageResource(R.drawable.relationship_input_icon);
					this.voiceImageView.setContentDescription(getString(R.string.text_input));

					this.addImageView.setVisibility(View.INVISIBLE);
				} else {
					this.voiceInputView.setVisibility(View.INVISIBLE);
					this.commentEditText.setVisibility(View.VISIBLE);
					this.voiceImageView.setImageResource(R.drawable.relationship_voice_icon);
					this.voiceImageView.setContentDescription(getString(R.string.voice));

					this.addImageView.setVisibility(View.VISIBLE);
				}
				break;

			case R.id.add_imageView:
				// The add button sends the typed text as an outgoing type-3 message; empty text
				// does nothing.
				String commentText = this.commentEditText.getText().toString();
				if (commentText.length() != 0) {
					this.commentEditText.setText("");
					ChatMessage chatMessage = new ChatMessage(3, true);
					chatMessage.setContent(commentText);
					chatMessage.setIcon(AppHelper.getSchoolProfile(getActivity()).getImageUrl(getActivity()));

					ArrayList<ChatMessage> records = this.adapter.getItems();
					if (records == null) {
						records = new ArrayList<>();
						records.add(chatMessage);
						this.adapter.setItems(records);
					} else {
						records.add(chatMessage);
						this.adapter.notifyDataSetChanged();
					}

					this.recyclerView.post(new Runnable() {

						@Override
						public void run() {
							HomeworkSubmitDetailFragment.this.recyclerView.smoothScrollToPosition(HomeworkSubmitDetailFragment.this.adapter.getItemCount());
						}
					});
				}
				break;

			case R.id.title_right_btn:
				ArrayList<ChatMessage> messages = this.adapter.getItems();
				// Submit proceeds only if there is at least one outgoing message, or, in mode 0,
				// at least one photo. The grid's last cell is the add button, so a count of 1
				// means no photos.
				boolean flag = false;
				if (messages != null) {
					for (ChatMessage message : messages) {
						if (message.isOutgoing()) {
							flag = true;
							break;
						}
					}
				}
				if (!flag && this.mode == 0 && this.adapter.getPhotoAdapter().getCount() > 1) {
					flag = true;
				}

				if (flag) {
					hideSoftKeyboard();
					// Any earlier progress dialog is dismissed first, so only one is shown.
					if (this.progressDialog != null) {
						try {
							this.progressDialog.dismiss();
						} catch (Exception e) {}
					}
					this.progressDialog = ProgressDialog.show(getActivity(), "上传中", "请稍候");
					// Photos are sent only in mode 0. THREAD_POOL_EXECUTOR lets the task run
					// alongside other AsyncTasks instead of waiting in the serial queue.
					new UploadTask(messages, this.mode == 0 ? this.adapter.getPhotoAdapter().getImages() : null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// In mode 1 a tap opens the remote attachment at that position. In mode 0 the last cell
		// opens the photo source list, and any other cell previews that photo.
		if (this.mode == 1) {
			RemoteImageAdapter imageAdapter = this.adapter.getAttachmentAdapter();
			if (imageAdapter != null) {
				String path = (String) imageAdapter.getItem(position);
				showRemoteImageDialog(path);
			}
		}
		else if (this.mode == 0) {
			final ImageGridAdapter imageAdapter = this.adapter.getPhotoAdapter();
			if (position == imageAdapter.getCount() - 1) {

				// The count includes the add cell, so 7 means six photos are already chosen,
				// matching the limit shown.
				if (imageAdapter.getCount() >= 7) {
					showDialog(String.format(getString(R.string.pic_limit), 6));
				} else {
					ArrayList<String> items = new ArrayList<String>();
					String[] itemsArray = getResources().getStringArray(R.array.photo_from_array);
					for (int i = 0; i < itemsArray.length; i++) {
						items.add(itemsArray[i]);
					}
					photoDialog = showListDialog(getString(R.string.photo_select), items, new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// Ignores taps after the dialog has already been dismissed and
							// cleared.
							if (photoDialog == null) {
								return;
							}
							photoDialog.dismiss();
							photoDialog = null;
							if (position == 0) {
								// 通过相册选择
								int itemCount = 0;
								if (imageAdapter.getImages() != null) {
									itemCount = imageAdapter.getImages().size();
								}
								// The album may pick only the remaining slots; for example, with 2
								// photos chosen, up to 4 more.
								openAlbum(6 - itemCount);
							} else {
								// 通过相机拍摄
								openCamera();
							}
						}
					});
				}
			} else {
				Image image = (Image)imageAdapter.getItem(position);
				DsLog.logDebug(TAG, "path = " + ((Image)imageAdapter.getItem(position)).path);
				showImageDialog(image.path);
			}
		}
	}

	/**
	 * Converts the thread's outgoing messages to server form and the chosen photos to base64, off
	 * the UI thread. It returns them as a two-element list (messages, then images), which
	 * onPostExecute submits.
	 */
	public class UploadTask extends AsyncTask<String, Void, ArrayList<JSONArray>> {
		ArrayList<ChatMessage> records;
		ArrayList<Image> images;

		public UploadTask(ArrayList<ChatMessage> records, ArrayList<Image> images) {
			this.records = records;
			this.images = images;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected ArrayList<JSONArray> doInBackground(String... params) {
			JSONArray messages = new JSONArray();
			if (this.records != null) {
				for (int i = 0; i < this.records.size(); i++) {
					ChatMessage record = this.records.get(i);
					// Only locally added outgoing messages are sent; loaded ones are ignored, and
					// outgoing types other than 3 and 5 are skipped by the continue.
					if (record.isOutgoing()) {
						ChatMessage item;
						if (record.getMessageType() == 3) {
							item = new ChatMessage(0, false);
							item.setContent(record.getContent());
						} else if (record.getMessageType() == 5) {
							item = new ChatMessage(2, false);
							item.setVoiceAmr(encodeAudio(record.getVoiceAmrUrl()));
							item.setDuration(record.getDuration());
							item.setVoiceDataType(2);
						} else continue;
						messages.put(item.toJson());
					}
				}
			}

			JSONArray images = new JSONArray();
			// mode is the enclosing fragment's field, so images are encoded only for a new
			// submission.
			if (mode == 0) {

				if (this.images != null && this.images.size() > 0) {
					Bitmap bm = null, out = null;
					for (int i = 0; i < this.images.size(); i++) {
						try {
							DsLog.logDebug(TAG, this.images.get(i).path);

							final BitmapFactory.Options options = new BitmapFactory.Options();
							// The first decode reads only the dimensions. BitmapSizing then picks
							// a power-of-two sample size from them, with 1024 * 1024 as its limit
							// argument, and the second decode loads the reduced bitmap.
							options.inJustDecodeBounds = true;
							bm = BitmapFactory.decodeFile(this.images.get(i).path, options);

							options.inSampleSize = BitmapSizing.roundToPowerOfTwo(options, -1, 1024 * 1024);
							options.inJustDecodeBounds = false;
							bm = BitmapFactory.decodeFile(this.images.get(i).path, options);

							Uri uri = Uri.fromFile(new File(this.images.get(i).path));
							ExifInterface exifInterface = new ExifInterface(uri.getPath());
							String orientation = exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION);

							int angle = 0;
							// EXIF orientations 90, 180 and 270 are undone by rotating a copy
							// through a Matrix; any other value, or none, keeps angle 0 and uses
							// the decoded bitmap as is.
							if (String.valueOf(ExifInterface.ORIENTATION_ROTATE_90).equals(orientation)) {
								angle = 90;
							} else if (String.valueOf(ExifInterface.ORIENTATION_ROTATE_180).equals(orientation)) {
								angle = 180;
							} else if (String.valueOf(ExifInterface.ORIENTATION_ROTATE_270).equals(orientation)) {
								angle = 270;
							}

							if (angle > 0) {
								Matrix matrix = new Matrix();
								matrix.postRotate(angle);
								out = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
							}
							else {
								out = bm;
							}

							// A photo that fails at any step is logged and left out, so the images
							// array can be shorter than the selection.
							images.put(ViewUtil.encodeBitmapToBase64(out));
						} catch (Exception e) {
							DsLog.logError(TAG, e.toString());
							e.printStackTrace();
						} finally {
							// Both bitmaps are recycled after each photo is encoded, freeing
							// memory before the next decode.
							if (bm != null) {
								try {
									bm.recycle();
								} catch (Exception e) {
								}
							}
							if (out != null) {
								try {
									out.recycle();
								} catch (Exception e) {
								}
							}
						}
					}
				}
			}

			ArrayList<JSONArray> list = new ArrayList<JSONArray>();
			list.add(messages);
			list.add(images);
			return list;
		}

		private String encodeAudio(String localFilePath) {
			String encodeAudioData = null;
			File audioFile = new File(localFilePath);
			if (audioFile.exists()) {
				try {
					FileInputStream inputFile;
					inputFile = new FileInputStream(audioFile);
					// The buffer is the file length plus 100 bytes; only the byte count returned
					// by the single read is encoded.
					byte[] buffer = new byte[(int) audioFile.length() + 100];
					int length = inputFile.read(buffer);
					encodeAudioData = Base64.encodeToString(buffer, 0, length,
							Base64.DEFAULT);

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Wrapped as an AMR data URI, so the server receives the audio inline with its format.
			return "data:audio/amr;base64," + encodeAudioData;

		}

		@Override
		protected void onPostExecute(ArrayList<JSONArray> result) {
			super.onPostExecute(result);

			// Request code 44 routes the answer to the submit case of onResponse. Index 1 holds
			// the images and index 0 the messages; an empty ref id is sent when no feedback was
			// given.
			new ApiRequester(getActivity()).submitPatriarchFeedback(handler, 44, ++state, noticeId, feedback != null ? feedback.getFeedbackRefId() : "", result.get(1),
					result.get(0));
		}
	}
}
