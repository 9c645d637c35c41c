/*
 * Shows a teacher's homework notice together with one student's reply to it, including any
 * appraisal (stars, praise and criticism tags, and a teacher comment), and switches behaviour on
 * whether the current user is a teacher or a student. onCreateView finds the views and applies
 * fixed design sizes. It then either requests the details through ApiRequester or rebinds the
 * notice and reply already held in fields. A response with code 69 stores the notice and reply and
 * calls bindTeacherNotice and bindStudentReply. Teachers can mark a reply or open the reply list,
 * while students can reply, edit or delete through a confirm dialog whose delete request comes
 * back as code 69's sibling, 70.
 */
package com.belvivo.dataschool;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cunoraz.tagview.Tag;
import com.cunoraz.tagview.TagView;
import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.common.ImageGridAdapter;
import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.data.Appraise;
import com.belvivo.dataschool.data.ChatMessage;
import com.belvivo.dataschool.data.ClassNotice;
import com.belvivo.dataschool.data.HomeworkReplyItemData;
import com.belvivo.dataschool.data.HomeworkReport;
import com.belvivo.dataschool.data.SelectableTag;
import com.belvivo.dataschool.data.UserData;
import com.belvivo.dataschool.data.VoiceData;
import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.DsLog;
import com.belvivo.dataschool.util.SoundPlayer;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The notice, the reply and the adapters are fields of the fragment instance, so they outlive a
 * destroyed view and are reused when onCreateView runs again.
 */
public class HomeworkDetailReplyFragment extends CommonFragment {
    private static final String TAG = HomeworkDetailReplyFragment.class.getSimpleName();
    /**
     * Set first in onCreateView; every layout, bind and click decision reads isTeacher or
     * isStudent from it, so no other method may run before it is assigned.
     */
    private UserData currentUser;

    private SwipeRefreshLayout refreshLayout;
    /**
     * Set true just before a details request (code 69) and cleared when that response arrives;
     * while true, loadData returns at once, so extra swipe-to-refresh gestures send no duplicate
     * request.
     */
    private boolean isRequesting;

    public SimpleDraweeView authorImageView;
    public TextView authorNameTextView;
    public TextView submitTimeTextView;
    public TextView titleTextView;
    public TextView contentTextView;

    public SimpleDraweeView studentImageView;
    public TextView studentNameTextView;
    public TextView studentTimeTextView;
    public TextView studentReplyTitleTextView;
    public TextView studentReplyContentTextView;

    private GridView photosGridView;
    private ImageGridAdapter photosAdapter;

    private GridView studentReplyPhotosGridView;
    private ImageGridAdapter replyPhotosAdapter;

    /**
     * Both voice adapters are created once in the init methods and then attached to each newly
     * found grid, so their messages survive view recreation.
     */
    private GridView teacherVoiceGridView = null;
    private VoiceListAdapter teacherVoiceAdapter = null;
    private GridView studentVoiceGridView = null;
    private VoiceListAdapter studentVoiceAdapter = null;

    /**
     * Null until a code 69 response carries a "Notice" object; onCreateView reloads whenever it is
     * still null, and bindTeacherNotice, openReply, openEditReply and openCheckReply read it
     * without a null check.
     */
    private ClassNotice notice = null;
    /**
     * Null when the student has not replied or after a successful delete; bindStudentReply uses
     * null to choose the no-reply layout.
     */
    private HomeworkReport reply = null;
    /**
     * Holds the confirm dialog currently open; each confirm listener acts only while this is
     * non-null and clears it, so a second tap on the same button does nothing.
     */
    private Dialog confirmDialog = null;
    /**
     * Only filled for teachers, from the fragment arguments; it supplies the notice and student
     * ref ids for loadData and the notice ref id for openMarking.
     */
    private HomeworkReplyItemData replyItemData = null;

    /**
     * Four outcomes: a student without a reply ends at the final line showing the bottom button; a
     * teacher without a reply returns early and leaves the bottom button untouched; any user with
     * an appraised reply sees the appraise block and returns; an unappraised reply shows the score
     * button to teachers only.
     */
    private void bindStudentReply() {
        // Without a reply the bottom button is shown, with an unmarked reply the score button
        int visibleViewID = R.id.bottom_btn_container;
        if (reply == null) {
            findViewById(R.id.student_main_container).setVisibility(View.GONE);
            if (!currentUser.isStudent()) {
                return;
            }
        } else {
            findViewById(R.id.student_main_container).setVisibility(View.VISIBLE);
            // A reply exists, so the bottom reply/check button is hidden for both roles.
            findViewById(R.id.bottom_btn_container).setVisibility(View.GONE);
            studentImageView.setImageURI(Uri.parse(reply.getStudentIcon()));
            studentNameTextView.setText(reply.getStudentName());
            studentTimeTextView.setText(reply.getDate());
            studentReplyTitleTextView.setText(reply.getTitle());
            studentReplyContentTextView.setText(reply.getContent());

            // Each voice becomes a ChatMessage holding its URL and duration for VoiceListAdapter;
            // the adapter and grid height are only updated when there is at least one voice.
            if (reply.getVoices().size() > 0) {
                ArrayList<ChatMessage> arrayList = new ArrayList<>();
                for (int i = 0; i < reply.getVoices().size(); i++) {
                    VoiceData voiceData = reply.getVoices().get(i);
                    ChatMessage chatMessage = new ChatMessage(5, false);
                    chatMessage.setVoiceAmrUrl(voiceData.getUrl());
                    chatMessage.setDuration(Double.valueOf(voiceData.getDuration()).doubleValue());
                    arrayList.add(chatMessage);
                }
                studentVoiceAdapter.setMessages(arrayList);
                setVoiceGridHeight(studentVoiceAdapter, R.id.student_voice_gridView);
            }

            // setPhotoGridHeight hides the grid when the reply has no images and sizes it to the
            // row count otherwise.
            replyPhotosAdapter.setPaths(reply.getImages());
            setPhotoGridHeight(replyPhotosAdapter, R.id.student_reply_photos);

            Appraise appraise = reply.getAppraise();
            // From here the fallback at the end of the method targets the score button, reached
            // only by a teacher whose reply has no appraisal.
            visibleViewID = R.id.do_score_textView;
            if (appraise != null) {
                if (currentUser.isTeacher()) findViewById(R.id.do_score_textView).setVisibility(View.GONE);
                findViewById(R.id.appraise_container).setVisibility(View.VISIBLE);
                // Star n is selected when the score exceeds n - 1; a score of 3 selects stars one
                // to three and clears four and five, and a score of 0 clears all five.
                findViewById(R.id.star_one_imageView).setSelected(appraise.getScore() > 0);
                findViewById(R.id.star_two_imageView).setSelected(appraise.getScore() > 1);
                findViewById(R.id.star_three_imageView).setSelected(appraise.getScore() > 2);
                findViewById(R.id.star_four_imageView).setSelected(appraise.getScore() > 3);
                findViewById(R.id.star_five_imageView).setSelected(appraise.getScore() > 4);

                // The tag lists are built now and declared final so the delayed Runnable below can
                // read them.
                final ArrayList<Tag> praiseTags = new ArrayList<>();
                for (int i = 0; i < appraise.getGoodAppraises().size(); i++) {
                    praiseTags.add(createPraiseTag(appraise.getGoodAppraises().get(i)));
                }

                final ArrayList<Tag> criticizeTags = new ArrayList<>();
                for (int i = 0; i < appraise.getBadAppraises().size(); i++) {
                    criticizeTags.add(createCriticizeTag(appraise.getBadAppraises().get(i)));
                }
                // The TagViews are filled 200 ms later on the handler; removeAll runs first so a
                // rebind replaces the old tags instead of appending to them.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TagView praiseTagView = (TagView) findViewById(R.id.praise_tagView);
                        TagView criticizeTagView = (TagView) findViewById(R.id.criticize_tagView);
                        praiseTagView.removeAll();
                        criticizeTagView.removeAll();
                        praiseTagView.addTags(praiseTags);
                        criticizeTagView.addTags(criticizeTags);
                    }
                }, 200);

                TextView commentTextView = (TextView) findViewById(R.id.teacher_comment_textView);
                if (!TextUtils.isEmpty(appraise.getComment())) {
                    // The formatted text receives the teacher name and the comment; the colour
                    // span covers its first name-length + 3 characters, so for a 4-character name
                    // characters 0 to 6 are coloured.
                    String html = String.format(getString(R.string.teacher_comment), notice.getTeacherName(), appraise.getComment());
                    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(html);
                    spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#2b2b85")), 0, notice.getTeacherName().length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    commentTextView.setText(spannableStringBuilder);
                } else {
                    // An empty comment clears text left over from an earlier bind.
                    commentTextView.setText("");
                }
                // Returning skips the final visibility line, so an appraised reply shows neither
                // the bottom button nor the score button.
                return;
            }
            // No appraisal yet: students stop here, while teachers fall through to show the score
            // button chosen above.
            findViewById(R.id.appraise_container).setVisibility(View.GONE);
            if (!currentUser.isTeacher()) {
                return;
            }
        }
        findViewById(visibleViewID).setVisibility(View.VISIBLE);
    }

    /**
     * Requires notice to be non-null; shows the teacher container and fills author, date, title,
     * content, voices and photos from it.
     */
    private void bindTeacherNotice() {
        findViewById(R.id.teacher_main_container).setVisibility(View.VISIBLE);
        authorImageView.setImageURI(Uri.parse(notice.getTeacherIcon()));
        authorNameTextView.setText(notice.getTeacherName());
        submitTimeTextView.setText(notice.getDate());
        titleTextView.setText(notice.getTitle());
        contentTextView.setText(notice.getContent());

        if (notice.getVoices().size() > 0) {
            ArrayList<ChatMessage> arrayList = new ArrayList<>();
            for (int i = 0; i < notice.getVoices().size(); i++) {
                VoiceData voiceData = notice.getVoices().get(i);
                ChatMessage chatMessage = new ChatMessage(5, false);
                chatMessage.setVoiceAmrUrl(voiceData.getUrl());
                chatMessage.setDuration(Double.valueOf(voiceData.getDuration()).doubleValue());
                arrayList.add(chatMessage);
            }
            teacherVoiceAdapter.setMessages(arrayList);
            setVoiceGridHeight(teacherVoiceAdapter, R.id.teacher_voice_gridView);
        }
        photosAdapter.setPaths(notice.getImages());
        setPhotoGridHeight(photosAdapter, R.id.photos);
    }

    /**
     * The grid has 3 columns with 175-unit items and 16-unit spacing, matching the adapter size
     * and spacing set in the init methods; 4 photos give 2 rows and a height of 2*175 + 16 = 366
     * design units, while 3 photos give 1 row and 175.
     */
    private void setPhotoGridHeight(ImageGridAdapter photoAdapter, int photoGridViewID) {
        // Reference width for the design units: 720 in portrait and 1280 in any other orientation;
        // every layout method in this class computes it the same way.
        int portraitWidth = rootView.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT ? 720: 1280;
        int count = photoAdapter.getCount();

        View photoView = findViewById(photoGridViewID);
        // With no photos the grid is set to GONE rather than given a height.
        if (count == 0) {
            if (photoView.getVisibility() == View.VISIBLE) {
                findViewById(photoGridViewID).setVisibility(View.GONE);
            }
        } else {
            if (photoView.getVisibility() != View.VISIBLE) {
                findViewById(photoGridViewID).setVisibility(View.VISIBLE);
            }
            int row;
            row = count / 3;
            if (count % 3 != 0) row++;
            int height = row * 175 + (row - 1) * 16;
            DsLog.logInfo(TAG, "row = " + row + ", height = " + height);
            layoutView(portraitWidth, rootView, photoGridViewID, 0, height, 14, 10, 14, 10, 0, 0, 0, 0);
        }
    }

    /**
     * Two columns of 80-unit cells with 10-unit spacing, matching the spacing set in the init
     * methods; 3 voices give 2 rows and 2*80 + 10 = 170 units, scaled to pixels with
     * scaleToScreen.
     */
    private void setVoiceGridHeight(VoiceListAdapter voiceAdapter, int voiceGridViewID) {
        int portraitWidth = rootView.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT ? 720: 1280;
        int count = voiceAdapter.getCount();
        int row = count / 2 + (count % 2 != 0 ? 1 : 0);
        int height = row * 80 + (row - 1) * 10;

        View voiceView = findViewById(voiceGridViewID);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) voiceView.getLayoutParams();
        // With no voices the formula would give -10, so the height is forced to 0 instead; the
        // grid stays VISIBLE but takes no space.
        if (count > 0) {
            params.height = scaleToScreen(getResources(), height, portraitWidth);
        } else {
            params.height = 0;
        }
        voiceView.setLayoutParams(params);
    }

    /**
     * Criticism tags use black text on the criticize background and cannot be deleted; getActivity
     * must be attached because the drawable is loaded from it.
     */
    private Tag createCriticizeTag(String s) {
        DsLog.logInfo(TAG, s);
        Tag tag;
        tag = new SelectableTag(s);
        tag.tagTextColor = Color.BLACK;
        tag.isDeletable = false;
        tag.background = ContextCompat.getDrawable(getActivity(), R.drawable.homework_criticize_bg);
        return tag;
    }

    /**
     * All five stars share one size and margin set, so changing one value here changes every star.
     */
    private void layoutStar(int starID) {
        int portraitWidth = rootView.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT ? 720: 1280;
        layoutView(portraitWidth, rootView, starID, 86, 72, 0, 0, 0, 0, 14, 0, 14, 14);
    }

    /**
     * Praise tags differ from criticism tags only in white text and the praise background.
     */
    private Tag createPraiseTag(String s) {
        DsLog.logInfo(TAG, s);
        Tag tag;
        tag = new SelectableTag(s);
        tag.tagTextColor = Color.WHITE;
        tag.isDeletable = false;
        tag.background = ContextCompat.getDrawable(getActivity(), R.drawable.homework_praise_bg);
        return tag;
    }

    /**
     * Must run after rootView is inflated, since every lookup searches it; the adapters are
     * created only on the first call and attached to the new grids on later ones.
     */
    private void initStudentViews() {
        int portraitWidth = rootView.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT ? 720: 1280;
        studentImageView = (SimpleDraweeView) findViewById(R.id.student_imageView);
        studentNameTextView = (TextView) findViewById(R.id.student_name_textView);
        studentTimeTextView = (TextView) findViewById(R.id.student_time_textView);
        studentReplyTitleTextView = (TextView) findViewById(R.id.student_reply_title_textView);
        studentReplyContentTextView = (TextView) findViewById(R.id.student_reply_content_textView);

        studentVoiceGridView = (GridView) findViewById(R.id.student_voice_gridView);
        studentVoiceGridView.setNumColumns(2);
        // Vertical spacing of 10 design units, scaled to pixels, matches the 10 used in
        // setVoiceGridHeight.
        studentVoiceGridView.setVerticalSpacing(scaleToScreen(getResources(), 10, portraitWidth));
        if (studentVoiceAdapter == null) {
            studentVoiceAdapter = new VoiceListAdapter(this, null, false);
        }
        studentVoiceGridView.setAdapter(studentVoiceAdapter);

        studentReplyPhotosGridView = (GridView) findViewById(R.id.student_reply_photos);
        studentReplyPhotosGridView.setNumColumns(3);
        studentReplyPhotosGridView.setVerticalSpacing(scaleToScreen(getResources(), 16, portraitWidth));
        if (replyPhotosAdapter == null) {
            replyPhotosAdapter = new ImageGridAdapter(getActivity(), null, 175, false);
        }
        studentReplyPhotosGridView.setAdapter(replyPhotosAdapter);
        // Tapping a photo opens the gallery over all of the adapter's paths, starting at the
        // tapped position.
        studentReplyPhotosGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openImageGallery(replyPhotosAdapter.getPaths(), null, position);
            }
        });
    }

    /**
     * Mirror of initStudentViews for the notice section, with the same lazy adapter creation and
     * the same spacing values.
     */
    private void initTeacherViews() {
        int portraitWidth = rootView.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT ? 720: 1280;
        authorImageView = (SimpleDraweeView) findViewById(R.id.author_imageView);
        authorNameTextView = (TextView) findViewById(R.id.author_name_textView);
        submitTimeTextView = (TextView) findViewById(R.id.submit_time_textView);
        titleTextView = (TextView) findViewById(R.id.title_textView);
        contentTextView = (TextView) findViewById(R.id.content_textView);

        teacherVoiceGridView = (GridView) findViewById(R.id.teacher_voice_gridView);
        teacherVoiceGridView.setNumColumns(2);
        teacherVoiceGridView.setVerticalSpacing(scaleToScreen(getResources(), 10, portraitWidth));
        if (teacherVoiceAdapter == null) {
            teacherVoiceAdapter = new VoiceListAdapter(this, null, false);
        }
        teacherVoiceGridView.setAdapter(teacherVoiceAdapter);

        photosGridView = (GridView) findViewById(R.id.photos);
        photosGridView.setNumColumns(3);
        photosGridView.setVerticalSpacing(scaleToScreen(getResources(), 16, portraitWidth));
        if (photosAdapter == null) {
            photosAdapter = new ImageGridAdapter(getActivity(), null, 175, false);
        }
        photosGridView.setAdapter(photosAdapter);
        photosGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openImageGallery(photosAdapter.getPaths(), null, position);
            }
        });
    }

    /**
     * Teachers query by the notice and student ref ids from replyItemData; the response returns to
     * onResponse under request code 69, and state is incremented before each request.
     */
    private void loadData() {
        if(isRequesting) return;
        if (currentUser.isTeacher()) {
            // Without the parcelable argument a teacher cannot build the query, so the load is
            // skipped with an error log and isRequesting stays false.
            if (replyItemData == null) {
                DsLog.logError(TAG, "Teacher mode but mHomeworkReplyItemData is null");
                return;
            }
            isRequesting = true;
            // The spinner is started through post, so it is switched on from the view's message
            // queue rather than inside the current call.
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                }
            });
            ApiRequester requester = new ApiRequester(getActivity());
            requester.getStudentNoticeDetails(handler, 69,
                    ++state,
                    replyItemData.getClassNoticeRefId(),
                    replyItemData.getStudentUserRefId(),
                    currentUser.getCurrentClass(getActivity())
                            .getClassName());
        } else {
            isRequesting = true;
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                }
            });
            // Students query by the RefID argument and their own user ref id instead of a passed
            // reply item.
            Bundle bundle = getArguments();
            ApiRequester requester = new ApiRequester(getActivity());
            requester.getStudentNoticeDetails(handler, 69,
                    ++state,
                    bundle.getString("RefID"),
                    AppHelper.getUserInfo(getActivity()).getUserRefId(),
                    currentUser.getCurrentClass(getActivity()).getClassName());
        }
    }

    /**
     * Sizes the appraise container, the star label, the five stars and the comment text with fixed
     * design values.
     */
    private void layoutAppraise() {
        int portraitWidth = rootView.getResources().getConfiguration().orientation
                                        == Configuration.ORIENTATION_PORTRAIT ? 720: 1280;
        layoutView(portraitWidth, rootView, R.id.appraise_container, 0, 0, 0, 10, 0, 0, 20, 20, 20, 20);
        layoutText(portraitWidth, rootView, R.id.star_label_textView, 34, null);
        layoutStar(R.id.star_one_imageView);
        layoutStar(R.id.star_two_imageView);
        layoutStar(R.id.star_three_imageView);
        layoutStar(R.id.star_four_imageView);
        layoutStar(R.id.star_five_imageView);
        layoutText(portraitWidth, rootView, R.id.teacher_comment_textView, 32, null);
    }

    /**
     * Besides sizing, this decides per role which of the score, delete and modify controls exist
     * and registers the fragment as their click listener.
     */
    private void layoutStudentSection() {
        int portraitWidth = rootView.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT ? 720: 1280;
        layoutView(portraitWidth, rootView, R.id.student_main_container, 0, 0, 0, 0, 0, 0, 0, 10, 0, 10);
        layoutView(portraitWidth, rootView, R.id.student_container, 0, 114, 0, 0, 0, 0, 0, 0, 0, 0);
        layoutView(portraitWidth, rootView, R.id.student_imageView, 84, 84, 16, 0, 30, 0, 0, 0, 0, 0);
        layoutView(portraitWidth, rootView, R.id.student_name_textView, 0, 0, 0, 16, 0, 0, 0, 0, 0, 0);
        layoutText(portraitWidth, rootView, R.id.student_name_textView, 34, null);
        layoutView(portraitWidth, rootView, R.id.student_time_textView, 0, 0, 0, 72, 0, 0, 0, 0, 0, 0);
        layoutText(portraitWidth, rootView, R.id.student_time_textView, 24, null);
        // Teachers cannot delete or modify a student's reply; their only action here is the score
        // button.
        if (currentUser.isTeacher()) {
            findViewById(R.id.delete_imageView).setVisibility(View.GONE);
            findViewById(R.id.modify_imageView).setVisibility(View.GONE);

            layoutView(portraitWidth, rootView, R.id.do_score_textView, 150, 70, 0, 0, 20, 0, 0, 0, 0, 0);
            layoutText(portraitWidth, rootView, R.id.do_score_textView, 34, null);
            findViewById(R.id.do_score_textView).setOnClickListener(this);
        } else {
            // Students never see the score button, so the fallback in bindStudentReply never shows
            // it to them.
            findViewById(R.id.do_score_textView).setVisibility(View.GONE);

            layoutView(portraitWidth, rootView, R.id.delete_imageView, 66, 66, 0, 0, 10, 10, 6, 6, 6, 6);
            findViewById(R.id.delete_imageView).setOnClickListener(this);
            layoutView(portraitWidth, rootView, R.id.modify_imageView, 66, 66, 0, 0, 20, 10, 10, 10, 10, 10);
            findViewById(R.id.modify_imageView).setOnClickListener(this);
        }
        layoutView(portraitWidth, rootView, R.id.student_reply_content_container, 0, 0, 0, 0, 0, 0, 64, 0, 64, 0);
        layoutView(portraitWidth, rootView, R.id.student_reply_title_textView, 0, 80, 0, 0, 0, 0, 0, 0, 0, 0);
        layoutText(portraitWidth, rootView, R.id.student_reply_title_textView, 34, null);
        layoutView(portraitWidth, rootView, R.id.student_reply_content_textView, 0, 0, 0, 0, 0, 0, 0, 10, 0, 10);
        layoutText(portraitWidth, rootView, R.id.student_reply_content_textView, 32, null);
    }

    private void layoutTeacherSection() {
        int portraitWidth = rootView.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT ? 720: 1280;
        layoutView(portraitWidth, rootView, R.id.author_container, 0, 114, 0, 0, 0, 0, 0, 0, 0, 0);
        layoutView(portraitWidth, rootView, R.id.author_imageView, 84, 84, 16, 0, 30, 0, 0, 0, 0, 0);
        layoutView(portraitWidth, rootView, R.id.author_name_textView, 0, 0, 0, 16, 0, 0, 0, 0, 0, 0);
        layoutText(portraitWidth, rootView, R.id.author_name_textView, 34, null);
        layoutView(portraitWidth, rootView, R.id.submit_time_textView, 0, 0, 0, 72, 0, 0, 0, 0, 0, 0);
        layoutText(portraitWidth, rootView, R.id.submit_time_textView, 24, null);
        layoutView(portraitWidth, rootView, R.id.content_container, 0, 0, 0, 0, 0, 0, 64, 0, 64, 0);
        layoutView(portraitWidth, rootView, R.id.title_textView, 0, 80, 0, 0, 0, 0, 0, 0, 0, 0);
        layoutText(portraitWidth, rootView, R.id.title_textView, 34, null);
        layoutView(portraitWidth, rootView, R.id.content_textView, 0, 0, 0, 0, 0, 0, 0, 10, 0, 10);
        layoutText(portraitWidth, rootView, R.id.content_textView, 32, null);
    }

    /**
     * Sizes every section and the bottom button; the button's label and background depend on role,
     * while its click always reaches onClick.
     */
    private void layoutPage() {
        int portraitWidth = rootView.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT ? 720: 1280;
        layoutTeacherSection();
        layoutStudentSection();
        layoutAppraise();

        layoutView(portraitWidth, rootView, R.id.bottom_btn_container, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10);
        layoutView(portraitWidth, rootView, R.id.bottom_btn_textView, 0, 108, 14, 14, 14, 0, 0, 0, 0, 0);
        TextView bottomTextView = (TextView) findViewById(R.id.bottom_btn_textView);
        bottomTextView.setOnClickListener(this);
        // A teacher's bottom button opens the list of replies; a student's opens the reply editor.
        if (currentUser.isTeacher()) {
            layoutText(portraitWidth, rootView, R.id.bottom_btn_textView, 42, getString(R.string.homework_check_reply));
            bottomTextView.setBackgroundResource(R.drawable.homework_check_reply_bg_selector);
        } else {
            layoutText(portraitWidth, rootView, R.id.bottom_btn_textView, 42, getString(R.string.homework_edit));
            bottomTextView.setBackgroundResource(R.drawable.homework_edit_bg_selector);
        }
    }

    /**
     * Passes the notice ref id and its unread, read, reply and marking counts; the transaction
     * replaces content_main and is added to the back stack under TAG, so Back returns here.
     */
    private void openCheckReply() {
        HomeworkCheckReplyFragment checkReplyFragment = new HomeworkCheckReplyFragment();
        Bundle bundle = new Bundle();
        bundle.putString("RefID", notice.getClassNoticeRefId());
        bundle.putInt("Unread", notice.getUnread());
        bundle.putInt("Read", notice.getRead());
        bundle.putInt("Reply", notice.getReply());
        bundle.putInt("Marking", notice.getMarking());
        checkReplyFragment.setArguments(bundle);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_main, checkReplyFragment, checkReplyFragment.getClass().getSimpleName());
        fragmentTransaction.addToBackStack(TAG);
        fragmentTransaction.commit();
    }

    /**
     * Requires both reply and the replyItemData field, which is why only teachers with a loaded
     * reply can reach it; the local variable shadows the field, so this.replyItemData refers to
     * the argument data.
     */
    private void openMarking() {
        HomeworkMarkingFragment markingFragment = new HomeworkMarkingFragment();
        Bundle bundle = new Bundle();
        // The marking screen receives a one-element list holding the reply's job ref id and the
        // notice ref id.
        HomeworkReplyItemData replyItemData = new HomeworkReplyItemData();
        replyItemData.setJobRefId(reply.getJobRefId());
        replyItemData.setClassNoticeRefId(this.replyItemData.getClassNoticeRefId());

        ArrayList<HomeworkReplyItemData> replyItemDataList = new ArrayList<>();
        replyItemDataList.add(replyItemData);

        bundle.putParcelableArrayList(HomeworkReplyItemData.class.getSimpleName(), replyItemDataList);
        markingFragment.setArguments(bundle);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_main, markingFragment, markingFragment.getClass().getSimpleName());
        fragmentTransaction.addToBackStack(TAG);
        fragmentTransaction.commit();
    }

    /**
     * Opens an empty reply form for this notice, passing its title.
     */
    private void openReply() {
        HomeworkReplyFragment replyFragment = new HomeworkReplyFragment();
        Bundle bundle = new Bundle();
        bundle.putString("RefID", notice.getClassNoticeRefId());
        bundle.putString("HomeworkTitle", notice.getTitle());
        replyFragment.setArguments(bundle);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_main, replyFragment, replyFragment.getClass().getSimpleName());
        fragmentTransaction.addToBackStack(TAG);
        fragmentTransaction.commit();
    }

    /**
     * Passes the current reply serialized through toJson, so the reply form can start from the
     * existing answer.
     */
    private void openEditReply() {
        HomeworkReplyFragment replyFragment = new HomeworkReplyFragment();
        Bundle bundle = new Bundle();
        bundle.putString("RefID", notice.getClassNoticeRefId());
        bundle.putString(HomeworkReport.class.getSimpleName(), reply.toJson().toString());
        replyFragment.setArguments(bundle);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_main, replyFragment, replyFragment.getClass().getSimpleName());
        fragmentTransaction.addToBackStack(TAG);
        fragmentTransaction.commit();
    }

    /**
     * Error code 10000 is handled as success for both requests; any exception thrown while
     * handling either one is logged and swallowed by the outer catch.
     */
    @Override
    public void onResponse(Message msg, HttpResponse response) {
        try {
            switch (msg.what) {
                case 69:{
                    // Cleared before the result code is checked, so a failed load can be retried
                    // by swiping.
                    isRequesting = false;
                    if (response.getErrorCode() == 10000) {
                        JSONObject noticeJson = JsonUtils.getJSONObject(response.getBody(), "Notice");
                        // The stored notice is replaced only when the body holds a "Notice"
                        // object.
                        if (noticeJson != null) {
                            notice = new ClassNotice(getActivity(), noticeJson);
                        }

                        JSONArray arr = JsonUtils.getJSONArray(response.getBody(), "Jobs");
                        // Only the first entry of "Jobs" is used; when the array is missing or
                        // empty the previous reply value is left in place.
                        if (arr != null && arr.length() > 0) {
                            try {
                                reply = new HomeworkReport(getActivity(), arr.getJSONObject(0));
                            } catch (JSONException e) {
                                DsLog.logError(TAG, e.toString());
                            }
                        }
                        bindTeacherNotice();
                        bindStudentReply();
                    } else {
                        showDialog(response.getMessage());
                    }
                    // Stops the spinner after either the bind or the error dialog.
                    refreshLayout.setRefreshing(false);
                }
                break;
                // Result of deleteJobReply; clearActivityState pairs with the enableActivityFlag
                // call made before the request.
                case 70: {
                    clearActivityState();
                    if (response.getErrorCode() == 10000) {
                        // After a successful delete, the homework list fragment, if present, is
                        // flagged so that it reloads when its view is created again.
                        Fragment fragment = getFragmentManager().findFragmentByTag(HomeworkListFragment.class.getSimpleName());
                        if (fragment instanceof HomeworkListFragment) {
                            ((HomeworkListFragment) fragment).setRequestInFlight(true);
                        }
                        Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_LONG).show();
                        // Clearing reply and rebinding switches the student back to the no-reply
                        // layout with the bottom button.
                        reply = null;
                        bindStudentReply();
                    } else {
                        showDialog(response.getMessage());
                    }
                }
                break;
            }
        } catch (Exception e) {
            DsLog.logError(TAG, e.toString());
        }
    }

    /**
     * Repeats view lookup and layout but does not rebind data or send a request.
     */
    @Override
    public void onInitViews() {
        setTitleBar(true, getArguments().getString("Title"), null);
        initTeacherViews();
        initStudentViews();
        layoutPage();
    }

    @Override
    public void onClick(View v) {
        // The base class handles the click first; the cases below add this screen's actions.
        super.onClick(v);
        switch (v.getId()) {
            // Taps on a voice item are handed to the shared SoundPlayer, which plays that view's
            // audio.
            case R.id.voice_icon_container:
                SoundPlayer.getInstance().play(v);
                break;
            case R.id.do_score_textView:
                openMarking();
                break;
            case R.id.bottom_btn_textView:
                if (currentUser.isTeacher()) {
                    openCheckReply();
                } else {
                    openReply();
                }
                break;
            case R.id.delete_imageView:
            case R.id.modify_imageView:{
                // Delete and modify are allowed only while the reply has no appraisal; otherwise
                // an explanatory dialog is shown.
                if (reply.getAppraise() == null) {
                    View.OnClickListener listener = null;
                    String msg = "";
                    switch (v.getId()) {
                        case R.id.delete_imageView:
                            msg = getString(R.string.confirm_delete_homework_reply);
                            listener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (confirmDialog != null) {
                                        confirmDialog.dismiss();
                                        confirmDialog = null;

                                        // The activity flag is set before the delete request and
                                        // cleared in the code 70 branch of onResponse.
                                        enableActivityFlag();
                                        new ApiRequester(getActivity()).deleteJobReply(handler, 70, ++state, reply.getJobRefId());
                                    }
                                }
                            };
                            break;
                        case R.id.modify_imageView:
                            msg = getString(R.string.confirm_modify_homework_reply);
                            listener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (confirmDialog != null) {
                                        confirmDialog.dismiss();
                                        confirmDialog = null;

                                        openEditReply();
                                    }
                                }
                            };
                            break;
                    }
                    // Both actions share one confirm dialog, whose listener carries out delete or
                    // edit.
                    confirmDialog = showDialog(msg, listener);
                } else {
                    showDialog(getString(R.string.cannot_modify_delete_homework_reply));
                }
            }
            break;
        }
    }

    /**
     * Order matters: currentUser and replyItemData before anything reads them, the init methods
     * before layoutPage, and refreshLayout before loadData, which posts on it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        currentUser = AppHelper.getSchoolProfile(getActivity());
        rootView = inflater.inflate(R.layout.fragment_homework_detail_reply, container, false);

        if (currentUser.isTeacher()) {
            replyItemData = getArguments().getParcelable(HomeworkReplyItemData.class.getSimpleName());
        }

        initTeacherViews();
        initStudentViews();

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipelayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                DsLog.logInfo(TAG, "onRefresh");
                loadData();
            }
        });

        setTitleBar(true, getArguments().getString("Title"), null);
        layoutPage();

        // A fresh request is sent when another fragment set this fragment's in-flight flag or
        // nothing has been loaded; otherwise the notice and reply kept from the previous view are
        // bound again.
        if (isRequestInFlight() || notice == null) {
            loadData();
            // The flag is consumed here and passed on to the homework list and check-reply
            // fragments, if present, since in this class that flag is what triggers a reload on
            // view creation.
            if (isRequestInFlight()) {
                setRequestInFlight(false);
                Fragment fragment = getFragmentManager().findFragmentByTag(HomeworkListFragment.class.getSimpleName());
                if (fragment instanceof HomeworkListFragment) {
                    ((HomeworkListFragment) fragment).setRequestInFlight(true);
                }
                fragment = getFragmentManager().findFragmentByTag(HomeworkCheckReplyFragment.class.getSimpleName());
                if (fragment instanceof HomeworkCheckReplyFragment) {
                    ((HomeworkCheckReplyFragment) fragment).setRequestInFlight(true);
                }
            }
        } else {
            bindTeacherNotice();
            bindStudentReply();
        }

        return rootView;
    }

    /**
     * Stops any voice still playing once the view is gone; an exception from stop is ignored.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        try {
            SoundPlayer.getInstance().stop();
        } catch (Exception e) {}
    }
}
