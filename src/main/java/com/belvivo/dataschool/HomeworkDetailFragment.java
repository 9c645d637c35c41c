/*
 * Shows the details of one notice, fetched by the "RefID" argument with request 65 and parsed into
 * a ClassNotice. bindData fills the author, the texts, a two-column grid of voice clips and a
 * three-column grid of photos. Sizes are given in units of a reference width, 720 in portrait and
 * 1280 in landscape, and are scaled to the screen by layoutView, layoutText and scaleToScreen. The
 * bottom button leads teachers to the check-and-reply screen and everyone else to the reply
 * screen, both pushed onto the back stack in content_main. The parsed notice and both adapters are
 * kept on the fragment, so a recreated view rebinds them without a new request.
 */
package com.belvivo.dataschool;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.common.ImageGridAdapter;
import com.belvivo.dataschool.data.ChatMessage;
import com.belvivo.dataschool.data.ClassNotice;
import com.belvivo.dataschool.data.UserData;
import com.belvivo.dataschool.data.VoiceData;
import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.DsLog;
import com.belvivo.dataschool.util.SoundPlayer;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class HomeworkDetailFragment extends CommonFragment {
	private static final String TAG = HomeworkDetailFragment.class.getSimpleName();

	private SwipeRefreshLayout refreshLayout;
	public SimpleDraweeView authorImage;
	public TextView authorName;
	public TextView submitTime;
	public TextView title;
	private boolean loading;
	public TextView content;
	private GridView photosGrid;
	private ImageGridAdapter photosAdapter;

	private UserData userInfo;
	private GridView voiceGrid = null;
	private VoiceListAdapter voiceAdapter = null;
	private ClassNotice homework = null;

	/**
	 * The loading flag drops pull-to-refresh requests until case 65 of onResponse clears it.
	 */
	private void loadDetail() {
		if (loading)
			return;
		loading = true;
		refreshLayout.post(new Runnable() {
			@Override
			public void run() {
				refreshLayout.setRefreshing(true);
			}
		});
		Bundle b = getArguments();
		// Needs the "RefID" argument and the current class name from the profile.
		new ApiRequester(getActivity()).getTeacherNoticeDetails(handler, 65, ++state, b.getString("RefID"), userInfo.getCurrentClass(getActivity()).getClassName());
	}

	private void applyLayout() {
		int stdWidth;
		int orientation = rootView.getResources().getConfiguration().orientation;
		// Any orientation other than portrait, including an undefined one, counts as landscape.
		boolean isLandscape = (orientation != Configuration.ORIENTATION_PORTRAIT);
		if (isLandscape) {
			stdWidth = 1280;
		} else {
			stdWidth = 720;
		}

		// Each numeric argument is a size measured against stdWidth rather than in pixels.
		layoutView(stdWidth, rootView, R.id.author_container, 0, 114, 0, 0, 0, 0, 0, 0, 0, 0);
		layoutView(stdWidth, rootView, R.id.author_imageView, 84, 84, 16, 0, 30, 0, 0, 0, 0, 0);
		layoutView(stdWidth, rootView, R.id.author_name_textView, 0, 0, 0, 16, 0, 0, 0, 0, 0, 0);
		layoutText(stdWidth, rootView, R.id.author_name_textView, 34, null);
		layoutView(stdWidth, rootView, R.id.submit_time_textView, 0, 0, 0, 72, 0, 0, 0, 0, 0, 0);
		layoutText(stdWidth, rootView, R.id.submit_time_textView, 24, null);

		layoutView(stdWidth, rootView, R.id.content_container, 0, 0, 0, 0, 0, 0, 64, 0, 64, 0);
		layoutView(stdWidth, rootView, R.id.title_textView, 0, 80, 0, 0, 0, 0, 0, 0, 0, 0);
		layoutText(stdWidth, rootView, R.id.title_textView, 34, null);
		layoutView(stdWidth, rootView, R.id.content_textView, 0, 0, 0, 0, 0, 0, 0, 10, 0, 10);
		layoutText(stdWidth, rootView, R.id.content_textView, 32, null);

		layoutView(stdWidth, rootView, R.id.bottom_btn_container, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10);
		layoutView(stdWidth, rootView, R.id.bottom_btn_textView, 0, 108, 14, 14, 14, 0, 0, 0, 0, 0);
		TextView bottom_btn_textView = (TextView) findViewById(R.id.bottom_btn_textView);
		// Clicks go to this fragment's onClick, which chooses the screen by role.
		bottom_btn_textView.setOnClickListener(this);
		// The same button shows a check-and-reply label and background for teachers and an edit
		// label and background for everyone else.
		if (userInfo.isTeacher()) {
			layoutText(stdWidth, rootView, R.id.bottom_btn_textView, 42, getString(R.string.homework_check_reply));
			bottom_btn_textView.setBackgroundResource(R.drawable.homework_check_reply_bg_selector);
		} else {
			layoutText(stdWidth, rootView, R.id.bottom_btn_textView, 42, getString(R.string.homework_edit));
			bottom_btn_textView.setBackgroundResource(R.drawable.homework_edit_bg_selector);
		}
	}

	/**
	 * Reads from homework, so it depends on the detail having loaded. It forwards the read,
	 * unread, reply and marking counts, tags the fragment with its class name and records the
	 * back-stack entry under TAG.
	 */
	private void openCheckReply() {
		Fragment f = new HomeworkCheckReplyFragment();
		Bundle args = new Bundle();
		args.putString("RefID", homework.getClassNoticeRefId());
		args.putInt("Unread", homework.getUnread());
		args.putInt("Read", homework.getRead());
		args.putInt("Reply", homework.getReply());
		args.putInt("Marking", homework.getMarking());
		f.setArguments(args);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.content_main, f, HomeworkCheckReplyFragment.class.getSimpleName());
		ft.addToBackStack(TAG);
		ft.commit();
	}

	/**
	 * Only the notice ref id is passed; the entry has no back-stack name.
	 */
	private void openReply() {
		Fragment f = new HomeworkReplyFragment();
		Bundle args = new Bundle();
		args.putString("RefID", homework.getClassNoticeRefId());
		f.setArguments(args);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.content_main, f);
		ft.addToBackStack(null);
		ft.commit();
	}

	private void layoutPhotos() {
		int stdWidth;
		int orientation = rootView.getResources().getConfiguration().orientation;
		boolean isLandscape = (orientation != Configuration.ORIENTATION_PORTRAIT);
		if (isLandscape) {
			stdWidth = 1280;
		} else {
			stdWidth = 720;
		}
		int count = photosAdapter.getCount();
		// Rounds count/3 up to whole rows. For example, 7 photos give 3 rows and a height of 3*175
		// + 2*16 = 557 units.
		int row = count / 3 + (count % 3 == 0 ? 0 : 1);
		int height = row * 175 + (row - 1) * 16;
		DsLog.logInfo(TAG, "row = " + row + ", height = " + height);
		layoutView(stdWidth, rootView, R.id.photos, 0, height, 14, 10, 14, 10, 0, 0, 0, 0);
	}

	private void bindData() {
		findViewById(R.id.homework_detail_main_container).setVisibility(View.VISIBLE);
		// The teacher icon string is loaded as a URI by the drawee view.
		authorImage.setImageURI(Uri.parse(homework.getTeacherIcon()));
		authorName.setText(homework.getTeacherName());
		submitTime.setText(homework.getDate());
		title.setText(homework.getTitle());
		content.setText(homework.getContent());
		if (homework.getVoices().size() > 0) {
			ArrayList<ChatMessage> messages = new ArrayList<>();
			// Each clip is wrapped in a ChatMessage carrying its URL and duration, the form
			// VoiceListAdapter displays.
			for (int i = 0; i < homework.getVoices().size(); i++) {
				VoiceData voice = homework.getVoices().get(i);
				ChatMessage message = new ChatMessage(5, false);
				message.setVoiceAmrUrl(voice.getUrl());
				message.setDuration(Double.valueOf(voice.getDuration()).doubleValue());
				messages.add(message);
			}
			voiceAdapter.setMessages(messages);
			adjustVoiceGridHeight();
		}
		// Photos are reset on every bind, and the grid is then resized to fit them.
		photosAdapter.setPaths(homework.getImages());
		layoutPhotos();
	}

	private void adjustVoiceGridHeight() {
		int stdWidth;
		int orientation = rootView.getResources().getConfiguration().orientation;
		boolean isLandscape = (orientation != Configuration.ORIENTATION_PORTRAIT);
		if (isLandscape) {
			stdWidth = 1280;
		} else {
			stdWidth = 720;
		}
		int count = voiceAdapter.getCount();
		// With two columns, 5 clips give 3 rows and 3*80 + 2*10 = 260 units, which are then scaled
		// to pixels. With no clips the formula would give -10, so the height is set to 0 instead.
		int row = count / 2 + (count % 2 == 0 ? 0 : 1);
		int height = row * 80 + (row - 1) * 10;
		ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) voiceGrid.getLayoutParams();
		if (count > 0) {
			layout.height = scaleToScreen(getResources(), height, stdWidth);
		} else {
			layout.height = 0;
		}
		voiceGrid.setLayoutParams(layout);
	}

	@Override
	public void onResponse(Message msg, HttpResponse response) {
		try {
			switch (msg.what) {
				case 65: /** response of Get Teacher Notices Details */
					loading = false;
					// On an error code the dialog is shown and any earlier notice stays bound.
					if (response.getErrorCode() != 10000) {
						showDialog(response.getMessage());
					} else {
						homework = new ClassNotice(getActivity(), response.getBody());
						bindData();
					}
					// The spinner is stopped on both the error and the success path.
					refreshLayout.setRefreshing(false);
					break;
			}
		} catch (Exception e) {
			DsLog.logError(TAG, e.toString());
		}
	}

	@Override
	public void onInitViews() {
		int stdWidth;
		int orientation = rootView.getResources().getConfiguration().orientation;
		boolean isLandscape = (orientation != Configuration.ORIENTATION_PORTRAIT);
		if (isLandscape) {
			stdWidth = 1280;
		} else {
			stdWidth = 720;
		}
		voiceGrid.setVerticalSpacing(scaleToScreen(getResources(), 10, stdWidth));
		voiceGrid.setAdapter(voiceAdapter);
		photosGrid.setVerticalSpacing(scaleToScreen(getResources(), 16, stdWidth));
		photosGrid.setAdapter(photosAdapter);
		setTitleBar(true, getArguments().getString("Title"), null);
		applyLayout();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.bottom_btn_textView: {
				// Teachers open the check-and-reply screen; any other user opens the reply screen.
				if (userInfo.isTeacher()) {
					openCheckReply();
				} else {
					openReply();
				}
			}
			break;
			case R.id.voice_icon_container: /** voice clicked */
				// The tapped view itself is handed to the shared SoundPlayer.
				SoundPlayer.getInstance().play(v);
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_homework_detail, container, false);
		authorImage = (SimpleDraweeView) findViewById(R.id.author_imageView);
		authorName = (TextView) findViewById(R.id.author_name_textView);
		submitTime = (TextView) findViewById(R.id.submit_time_textView);
		title = (TextView) findViewById(R.id.title_textView);
		content = (TextView) findViewById(R.id.content_textView);

		userInfo = AppHelper.getSchoolProfile(getActivity());
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipelayout);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				DsLog.logInfo(TAG, "onRefresh");
				loadDetail();
			}
		});
		boolean isLandscape = (rootView.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT);
		int stdWidth = isLandscape ? 1280 : 720;
		voiceGrid = (GridView) findViewById(R.id.voice_gridView);
		voiceGrid.setNumColumns(2);
		voiceGrid.setVerticalSpacing(scaleToScreen(getResources(), 10, stdWidth));
		// Adapters are created only once per fragment, so data fetched earlier survives a rebuilt
		// view.
		if (voiceAdapter == null) {
			voiceAdapter = new VoiceListAdapter(this, null, false);
		}
		voiceGrid.setAdapter(voiceAdapter);
		photosGrid = (GridView) findViewById(R.id.photos);
		photosGrid.setNumColumns(3);
		photosGrid.setVerticalSpacing(scaleToScreen(getResources(), 16, stdWidth));
		if (photosAdapter == null) {
			photosAdapter = new ImageGridAdapter(getActivity(), null, 175, false);
		}
		photosGrid.setAdapter(photosAdapter);
		photosGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Opens the gallery on all photo paths, starting at the tapped one.
				openImageGallery(photosAdapter.getPaths(), null, position);
			}
		});
		setTitleBar(true, getArguments().getString("Title"), null);
		applyLayout();
		// Fetches only when no notice is cached; otherwise the cached notice is bound straight
		// into the new views.
		if (homework == null) {
			loadDetail();
		} else {
			bindData();
		}
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {
			// Stops any clip still playing when the views go away. Errors from the player are
			// ignored.
			SoundPlayer.getInstance().stop();
		} catch (Exception e) {
		}
	}
}
