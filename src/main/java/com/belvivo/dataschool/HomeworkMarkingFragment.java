/*
 * Lets a teacher grade one or more homework replies with a star level, praise and criticism tags
 * and a free-text remark, then submits that grade. onCreateView binds the views, reads the reply
 * items from the arguments and, if needed, asks the server for the tag texts under request code
 * 67. onResponse turns those texts into selectable tags. Tapping the title bar's right button
 * opens a confirm dialog, and confirming sends the grade under code 72. On success the reply
 * fragments are flagged, a toast is shown and the screen goes back.
 */
package com.belvivo.dataschool;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.cunoraz.tagview.TagView;
import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.data.HomeworkReplyItemData;
import com.belvivo.dataschool.data.SelectableTag;
import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.DsLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 作业点评
 */
public class HomeworkMarkingFragment extends CommonFragment {
    private static final String TAG = HomeworkMarkingFragment.class.getSimpleName();

    private ImageView starOneImageView;
    private ImageView starTwoImageView;
    private ImageView starThreeImageView;
    private ImageView starFourImageView;
    private ImageView starFiveImageView;
    private TagView praiseTagView;
    private TagView criticizeTagView;
    /**
     * Starts at 5, so all five stars are lit when the screen opens; updateStarImages lights every
     * star whose position is below this value.
     */
    private int starLevel = 5;
    /**
     * Tag texts received from the server. They are kept on the fragment, not the view, so they
     * outlive a rebuilt view and decide whether onCreateView asks for the texts again.
     */
    private ArrayList<String> praiseList = new ArrayList<>();
    private ArrayList<String> criticizeList = new ArrayList<>();
    /**
     * Read from the arguments under the simple class name of HomeworkReplyItemData. Every item's
     * job ref id is submitted, but only the first item's class notice ref id is sent.
     */
    private ArrayList<HomeworkReplyItemData> replyItems;
    private EditText contentEditText = null;
    private Dialog confirmDialog = null;

    private void setStarLayout(int height, int resId) {
        // Makes this fragment the click listener, so each star tap reaches onClick by its view id.
        findViewById(resId).setOnClickListener(this);

        // Each of the five stars gets the same numbers; only the base height changes.
        layoutView(height, rootView, resId, 96, 96, 0, 0, 0, 0, 16, 16, 16, 16);
    }

    /**
     * The tag fields are set the same way here as in createPraiseTag. Only the
     * color and background resources differ.
     */
    private SelectableTag createCriticizeTag(String text) {
        SelectableTag newTag = new SelectableTag(text);
        // getColor on a selector resource yields only its default color; onResponse later replaces
        // the text color with the full state list.
        newTag.tagTextColor = ContextCompat.getColor(getActivity(), R.color.homework_criticize_fontcolor_selector);
        newTag.isDeletable = false;
        newTag.background = ContextCompat.getDrawable(getActivity(), R.drawable.homework_criticize_bg_selector);

        return newTag;
    }

    private SelectableTag createPraiseTag(String text) {
        SelectableTag newTag = new SelectableTag(text);

        newTag.tagTextColor = ContextCompat.getColor(getActivity(), R.color.homework_praise_fontcolor_selector);
        newTag.isDeletable = false;
        newTag.background = ContextCompat.getDrawable(getActivity(),  R.drawable.homework_praise_bg_selector);

        return newTag;
    }

    private void layoutViews() {
        // The base height is 1280 in any orientation other than portrait and 720 in portrait, and
        // is passed with every layout call below.
        int baseHeight = rootView.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT ? 1280 : 720;

        layoutView(baseHeight, rootView, R.id.star_container, 0, 110, 0, 0, 0, 0, 0, 0, 0, 0);
        layoutView(baseHeight, rootView, R.id.star_label_textView, 0, 0, 48, 0, 16, 0, 0, 0, 0, 0);
        layoutText(baseHeight, rootView, R.id.star_label_textView, 34, null);

        // Besides laying out the stars, this also registers their click listener, so onInitViews
        // calling layoutViews again just sets the same listener once more.
        setStarLayout(baseHeight, R.id.star_one_imageView);
        setStarLayout(baseHeight, R.id.star_two_imageView);
        setStarLayout(baseHeight, R.id.star_three_imageView);
        setStarLayout(baseHeight, R.id.star_four_imageView);
        setStarLayout(baseHeight, R.id.star_five_imageView);

        layoutView(baseHeight, rootView, R.id.praise_label_textView, 0, 0, 48, 20, 0, 20, 0, 0, 0, 0);
        layoutText(baseHeight, rootView, R.id.praise_label_textView, 34, null);

        layoutView(baseHeight, rootView, R.id.praise_tagView, 0, 0, 48, 0, 48, 20, 0, 0, 0, 0);

        layoutView(baseHeight, rootView, R.id.criticize_label_textView, 0, 0, 48, 20, 0, 20, 0, 0, 0, 0);
        layoutText(baseHeight, rootView, R.id.criticize_label_textView, 34, null);

        layoutView(baseHeight, rootView, R.id.criticize_tagView, 0, 0, 48, 0, 48, 20, 0, 0, 0, 0);

        layoutView(baseHeight, rootView, R.id.teacher_remark_label_textView, 0, 0, 48, 20, 0, 20, 0, 0, 0, 0);
        layoutText(baseHeight, rootView, R.id.teacher_remark_label_textView, 34, null);

        layoutView(baseHeight, rootView, R.id.content_editText, 0, 0, 48, 0, 48, 0, 10, 10, 10, 10);
        layoutText(baseHeight, rootView, R.id.content_editText, 32, null);
    }

    private void updateStarImages() {
        // Hides the keyboard first, so tapping a star while typing the remark closes the keyboard.
        hideSoftKeyboard();

        // Each star is lit while starLevel exceeds its zero-based position. With starLevel 3,
        // stars one to three are selected and four and five are not; with 0 none are lit.
        starOneImageView.setSelected(starLevel > 0);
        starTwoImageView.setSelected(starLevel > 1);
        starThreeImageView.setSelected(starLevel > 2);
        starFourImageView.setSelected(starLevel > 3);
        starFiveImageView.setSelected(starLevel > 4);
    }

    /****************CommonFragment的事件处理方法*****************/
    @Override
    public void onResponse(Message msg, HttpResponse response) {
        // Every exception in either branch is only logged, so a bad body or a missing view leaves
        // the screen as it is.
        try {
            switch (msg.what) {
                case 67: {
                    clearActivityState();
                    // Only error code 10000 counts as success here and in the submit branch; any
                    // other code shows the server's message in a dialog.
                    if (response.getErrorCode() == 10000) {
                        JSONArray jsonArray = JsonUtils.getJSONArray(response.getBody(), "Praise");
                        ArrayList<com.cunoraz.tagview.Tag> newTags = new ArrayList<com.cunoraz.tagview.Tag>();
                        // A missing or empty "Praise" array adds no tags, but the empty list is
                        // still passed to addTags below.
                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int j = 0; j < jsonArray.length(); j++) {
                                try {
                                    // An entry that cannot be read as a string is logged and
                                    // skipped, and the loop goes on with the next one.
                                    String newTagText = jsonArray.getString(j);
                                    praiseList.add(newTagText);

                                    newTags.add(createPraiseTag(newTagText));
                                } catch (JSONException e) {
                                    DsLog.logError(TAG, e.toString());
                                }
                            } // for
                        }
                        praiseTagView.addTags(newTags); // 设置标签列表
                        // 将所有标签的字体颜色设置为StateList
                        for (int j = 0; j < praiseTagView.getChildCount(); j++) {
                            View tagListItem = praiseTagView.getChildAt(j);
                            TextView tagContain = (TextView)tagListItem.findViewById(R.id.tv_tag_item_contain);
                            tagContain.setTextColor(ContextCompat.getColorStateList(getActivity(), R.color.homework_praise_fontcolor_selector));
                        }

                        // Same steps as for "Praise", using the criticize list, tag factory and
                        // color selector.
                        jsonArray = JsonUtils.getJSONArray(response.getBody(), "Criticize");
                        newTags = new ArrayList<com.cunoraz.tagview.Tag>();
                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int j = 0; j < jsonArray.length(); j++) {
                                try {
                                    String newTagText = jsonArray.getString(j);
                                    criticizeList.add(newTagText);

                                    newTags.add(createCriticizeTag(newTagText));
                                } catch (JSONException e) {
                                    DsLog.logError(TAG, e.toString());
                                }
                            } // for
                        }
                        criticizeTagView.addTags(newTags); // 设置标签列表
                        // 将所有标签的字体颜色设置为StateList
                        for (int j = 0; j < criticizeTagView.getChildCount(); j++) {
                            View tagListItem = criticizeTagView.getChildAt(j);
                            TextView tagContain = (TextView)tagListItem.findViewById(R.id.tv_tag_item_contain);
                            tagContain.setTextColor(ContextCompat.getColorStateList(getActivity(), R.color.homework_criticize_fontcolor_selector));
                        }
                    } else {
                        showDialog(response.getMessage());
                    }
                    break;
                }
                case 72: {
                    clearActivityState();
                    if (response.getErrorCode() == 10000) {
                        // The reply fragments are looked up by their simple class names as tags.
                        // Either one may be absent, and then it is skipped.
                        Fragment fragment = getFragmentManager().findFragmentByTag(HomeworkDetailReplyFragment.class.getSimpleName());
                        if (fragment instanceof HomeworkDetailReplyFragment) {
                            ((HomeworkDetailReplyFragment)fragment).setRequestInFlight(true); // 刷新
                        }

                        fragment = getFragmentManager().findFragmentByTag(HomeworkCheckReplyFragment.class.getSimpleName());
                        if (fragment instanceof HomeworkCheckReplyFragment) {
                            ((HomeworkCheckReplyFragment)fragment).setRequestInFlight(true); // 刷新
                        }

                        // 提示用户作业批改成功并退回上一页面
                        Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_LONG).show();
                        // Pressing back after a successful grade leaves this screen for whatever
                        // comes before it.
                        getActivity().onBackPressed();
                    } else {
                        showDialog(response.getMessage());
                    }
                    break;
                }
            } // switch
        } catch (Exception e) {
            DsLog.logError(TAG, e.toString());
        }
    }

    /**
     * 初始化界面元素
     */
    @Override
    public void onInitViews() {
        // Sets the same title bar and layout that onCreateView already applied.
        setTitleBar(true, getString(R.string.homework_remarking), getString(R.string.submit));

        layoutViews();
    }

    @Override
    public void onClick(View v) {
        // The superclass sees every click first. Ids not handled below return through the default
        // case without updating the stars.
        super.onClick(v);

        switch (v.getId()) {
            case R.id.star_one_imageView: {
                // Only the first star toggles: tapping it at level 1 clears the rating to 0, and
                // tapping it at any other level sets 1. The other stars always set their own
                // level.
                if (starLevel == 1)
                    starLevel = 0;
                else
                    starLevel = 1;
                break;
            }
            case R.id.star_two_imageView: {
                starLevel = 2;
                break;
            }
            case R.id.star_three_imageView: {
                starLevel = 3;
                break;
            }
            case R.id.star_four_imageView: {
                starLevel = 4;
                break;
            }
            case R.id.star_five_imageView: {
                starLevel = 5;
                break;
            }
            case R.id.title_right_btn: {
                // The dialog is kept in a field so the confirm handler can dismiss it and clear
                // it. A second tap after the field is cleared does nothing.
                confirmDialog = showDialog(getString(R.string.confirm_submit_remarking), new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        if (confirmDialog != null) {
                            confirmDialog.dismiss();
                            confirmDialog = null;

                            // Called before the request, matching the clearActivityState call at
                            // the start of each onResponse branch.
                            enableActivityFlag();

                            // [“作业1的job refId”,”作业2的job refId”...]：批改的作业id
                            ArrayList<String> jobRefIds = new ArrayList<>();
                            // With no reply items, no job ids are collected.
                            if (replyItems != null) {
                                for (int i = 0; i < replyItems.size(); i++)
                                    jobRefIds.add(replyItems.get(i).getJobRefId());
                            }

                            // [“赞美用语1”,”赞美用语2”...]
                            ArrayList<String> requestPraiseList = new ArrayList<>();
                            // Only tags the user has toggled on are sent, by their text field.
                            if (praiseTagView.getTags().size() > 0) {
                                // Tags that are not SelectableTag instances are skipped.
                                for (com.cunoraz.tagview.Tag elem : praiseTagView.getTags()) {
                                    if (elem instanceof SelectableTag) {
                                        SelectableTag selectableTag = (SelectableTag)elem;
                                        if (selectableTag.isSelected())
                                            requestPraiseList.add(selectableTag.text);
                                    }
                                }
                            }

                            // [“批评用语1”,”批评用语2”...]
                            ArrayList<String> requestCriticizeList = new ArrayList<>();
                            if (criticizeTagView.getTags().size() > 0) {
                                for (com.cunoraz.tagview.Tag elem : criticizeTagView.getTags()) {
                                    if (elem instanceof SelectableTag) {
                                        SelectableTag selectableTag = (SelectableTag)elem;
                                        if (selectableTag.isSelected())
                                            requestCriticizeList.add(selectableTag.text);
                                    }
                                }
                            }

                            // Request code 72 sends the result to the second branch of onResponse.
                            // The pre-increment gives each request a new state value, as the tag
                            // request in onCreateView also does.
                            new ApiRequester(getActivity()).gradeStudentJob(handler, 72, ++state,
                                    jobRefIds,
                                    replyItems.get(0).getClassNoticeRefId(),
                                    starLevel,
                                    contentEditText.getText().toString(),
                                    requestPraiseList,
                                    requestCriticizeList);
                        }
                    }
                });
                // Returns so the star images are not refreshed for a title-button click.
                return;
            }
            default:
                return;
        }

        // Reached only after a star click, and shows the new starLevel.
        updateStarImages();
    }

    /**
     * 创建界面元素
     *
     * @param inflater:           LayoutInflater对象
     * @param container:          ViewGroup对象
     * @param savedInstanceState: Bundle对象
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The layout must be inflated into rootView before any findViewById call below, because
        // those lookups search it.
        rootView = inflater.inflate(R.layout.fragment_homework_remarking, container, false);

        starOneImageView = (ImageView)findViewById(R.id.star_one_imageView);
        starTwoImageView = (ImageView)findViewById(R.id.star_two_imageView);
        starThreeImageView = (ImageView)findViewById(R.id.star_three_imageView);
        starFourImageView = (ImageView)findViewById(R.id.star_four_imageView);
        starFiveImageView = (ImageView)findViewById(R.id.star_five_imageView);

        praiseTagView = (TagView)findViewById(R.id.praise_tagView);
        // 绑定TagView点击事件
        praiseTagView.setOnTagClickListener(new TagView.OnTagClickListener() {
            @Override
            public void onTagClick(com.cunoraz.tagview.Tag tag, int position) {
                if (tag instanceof SelectableTag) {
                    SelectableTag selectableTag = (SelectableTag)tag;
                    // Flips the tag's own selected flag, which the submit handler reads, and
                    // copies it to the child view at the same position so the selector drawables
                    // and colors follow.
                    selectableTag.setSelected(!selectableTag.isSelected());
                    praiseTagView.getChildAt(position).setSelected(selectableTag.isSelected());
                }
            }
        });

        criticizeTagView = (TagView)findViewById(R.id.criticize_tagView);
        // 绑定TagView点击事件
        criticizeTagView.setOnTagClickListener(new TagView.OnTagClickListener() {
            @Override
            public void onTagClick(com.cunoraz.tagview.Tag tag, int position) {
                if (tag instanceof SelectableTag) {
                    SelectableTag selectableTag = (SelectableTag)tag;
                    // Same toggle as for praise, on the criticize tag view.
                    selectableTag.setSelected(!selectableTag.isSelected());
                    criticizeTagView.getChildAt(position).setSelected(selectableTag.isSelected());
                }
            }
        });

        contentEditText = (EditText)findViewById(R.id.content_editText);

        Bundle args = getArguments();
        if (args != null) {
            // Without arguments replyItems stays null, and the submit handler then collects no job
            // ids.
            replyItems = args.getParcelableArrayList(HomeworkReplyItemData.class.getSimpleName());
        }

        setTitleBar(true, getString(R.string.homework_remarking), getString(R.string.submit));

        layoutViews();
        // Lights the stars for the current starLevel, which is 5 on first creation, and also hides
        // the keyboard.
        updateStarImages();

        // 标签列表为空时请求点评用语
        if (praiseList.size() == 0 || criticizeList.size() == 0) {
            enableActivityFlag();

            new ApiRequester(getActivity()).getJobEvalItems(handler, 67, ++state);
        }

        return rootView;
    }
}
