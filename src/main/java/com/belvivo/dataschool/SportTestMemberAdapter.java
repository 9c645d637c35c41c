/*
 * Feeds a RecyclerView of sport-test students, keeping the full list plus boys and girls sublists
 * split by comparing each gender string with the men resource string. switchTab points currentList
 * at one of the three lists and refreshes, and every count, lookup and bind reads currentList. The
 * constructor only splits, so currentList stays null and the list shows nothing until switchTab or
 * updateData runs. getItemViewType and onCreateViewHolder share the same gender test to pick one
 * of two item layouts.
 */
package com.belvivo.dataschool;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.data.SportStudentData;
import com.belvivo.dataschool.util.DsLog;
import com.belvivo.dataschool.util.ViewUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;

public class SportTestMemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String logTag = SportTestMemberAdapter.class.getSimpleName();

    /**
     * The displayed list; it is assigned one of allStudents, boys or girls by reference, so it is
     * never a separate copy.
     */
    private ArrayList<SportStudentData> currentList;
    private Context context;
    private int currentTab = 0; // 0: all, 1: boys, 2: girls
    private View.OnClickListener itemClickListener;
    private ArrayList<SportStudentData> allStudents = new ArrayList<>();
    private ArrayList<SportStudentData> boys = new ArrayList<>();
    private ArrayList<SportStudentData> girls = new ArrayList<>();

    /**
     * Clears both sublists first so repeated calls never duplicate entries. A student is a boy
     * only when the gender equals the localized men string; any other value lands in girls.
     * context must already be set because the string is read through it for each student.
     */
    private void splitByGender() {
        boys.clear();
        girls.clear();

        if (allStudents != null) {
            for (int i=0; i<allStudents.size(); i++) {
                SportStudentData student = allStudents.get(i);
                if (student.getGender().equals( context.getString(R.string.men))) {
                    boys.add(student);
                } else {
                    girls.add(student);
                }
            }
        }
    }

    /**
     * context is stored before splitByGender because the split reads the men string through it.
     * segCol is only recorded here; currentList is assigned later by switchTab.
     */
    public SportTestMemberAdapter(Context context, ArrayList<SportStudentData> students, int segCol,
                                  View.OnClickListener itemClickListener) {
        this.context = context;
        allStudents = students;
        splitByGender();
        this.currentTab = segCol;
        this.itemClickListener = itemClickListener;
    }

    /**
     * Replaces the source list, re-splits it and reselects the tab, which also notifies the
     * RecyclerView, so callers need no separate refresh.
     */
    public void updateData(ArrayList<SportStudentData> allStudents, int currentTab) {
        this.allStudents = allStudents;
        splitByGender();
        switchTab(currentTab);
    }

    /**
     * Linear scan returning the first position in the current list whose uppercased first sort
     * letter equals the given character code, or -1 when none does. Example: alphabet 66 ('B')
     * matches an entry whose sort letters start with "b".
     */
    public int findPositionForLetter(int alphabet) {
        for (int i=0; i<getItemCount(); i++) {
            SportStudentData student = currentList.get(i);
            String sortLetters = student.getSortLetters();
            sortLetters = sortLetters.toUpperCase();
            char c = sortLetters.charAt(0);
            if (c == alphabet) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 0 selects all students, 1 boys, and any other value girls; notifyDataSetChanged rebinds
     * everything because the backing list was swapped wholesale.
     */
    public void switchTab(int segCol) {
        currentTab = segCol;

        if (currentTab == 0) {
            currentList = allStudents;
        } else if (currentTab == 1) {
            currentList = boys;
        } else {
            currentList = girls;
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Zero until a tab has been selected.
        return currentList == null ? 0 : currentList.size();
    }

    /**
     * Type 0 inflates the boy layout and 1 the girl layout in onCreateViewHolder, using the same
     * gender test as splitByGender.
     */
    @Override
    public int getItemViewType(int position) {
        SportStudentData student = getCurrentList().get(position);
        if (student.getGender().equals(context.getString(R.string.men))) {
            return 0;
        } else {
            return 1;
        }
    }

    public ArrayList<SportStudentData> getAllStudents() {
        return allStudents;
    }

    public ArrayList<SportStudentData> getCurrentList() { return currentList; }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        SportStudentData student = currentList.get(position);
        MemberViewHolder h = (MemberViewHolder)holder;

        // The photo view's tag holds the URL last requested for this holder; when a rebound holder
        // already has the same URL, no new image request is built.
        String url = (String)h.photoView.getTag();
        if (!student.getStudentPic().equals(url)) {
            h.photoView.setTag(student.getStudentPic());

            // The image is decoded downsampled to a square sized by ViewUtil.scaleToScreen from
            // 120 on a 720 base, which bounds bitmap memory per item.
            int imageSize = ViewUtil.scaleToScreen(context.getResources(), 120, 720);
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(student.getStudentPic()))
                    .setResizeOptions(new ResizeOptions(imageSize, imageSize))
                    .build();
            DraweeController controller = Fresco
                    .newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setOldController(h.photoView
                    .getController())
                    .setControllerListener(new BaseControllerListener())
                    .build();
            h.photoView.setController(controller);
        }

        h.nameView.setText(student.getStudentName());
        // The name view's tag is rewritten with the position on every bind, so it follows the
        // holder as it is recycled.
        h.nameView.setTag(position);

        // Checked students get black text on the circle background; others get a transparent
        // background and a color from their PE value, preferring the linked record's value when
        // one exists: empty gives gray8, anything else blue.
        if (student.isChecked()) {
            h.nameView.setTextColor(android.graphics.Color.BLACK);
            h.photoView.setBackgroundResource(R.drawable.sport_member_circle_bg);
        } else {
            h.photoView.setBackgroundResource(R.drawable.shape_transparent);
            String peValue = "";
            if (student.getLinkedData() != null) {
                peValue = student.getLinkedData().getPeValue();
            } else {
                peValue = student.getPeValue();
            }

            if (TextUtils.isEmpty(peValue)) {
                h.nameView.setTextColor(ContextCompat.getColor(context, R.color.gray8));
            } else {
                h.nameView.setTextColor(android.graphics.Color.BLUE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DsLog.logInfo(logTag, "onCreateViewHolder, viewType = " + viewType);

        if (viewType == 0) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_sport_test_member_boy, parent, false);
            return new BoyViewHolder(itemView, itemClickListener);
        } else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_sport_test_member_girl, parent, false);
            return new GirlViewHolder(itemView, itemClickListener);
        }
    }

    public static class BoyViewHolder extends MemberViewHolder {
        public BoyViewHolder(final View v, View.OnClickListener listener) {
            super(v, listener);
        }

    }

    public static class GirlViewHolder extends MemberViewHolder {
        public GirlViewHolder(final View v, View.OnClickListener listener) {
            super(v, listener);
        }
    }

    /**
     * Shared by both layouts, which must each contain the photo and name ids. The click listener
     * goes on the whole item view, and sizes are set through ViewUtil against a 720 base, with the
     * item width fixed at the scaled 144.
     */
    public static class MemberViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView photoView;
        public TextView nameView;

        public MemberViewHolder(final View v, View.OnClickListener listener)
        {
            super(v);

            if (listener != null) {
                v.setOnClickListener(listener);
            }

            photoView = v.findViewById(R.id.member_photo_imageView);
            nameView = v.findViewById(R.id.member_name_textView);

            ViewUtil.setViewLayout(720, v, R.id.member_photo_imageView,
                    132, 132, 0,
                    6, 0, 6,
                    8, 8, 8, 8);

            ViewUtil.setTextViewText(720, v, R.id.member_name_textView, 24, null);

            ViewUtil.setViewLayout(720, v, R.id.member_name_textView, 0, 30, 0,
                    0, 0, 0,
                    0, 0, 0, 0);

            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.width = ViewUtil.scaleToScreen(v.getResources(), 144, 720);
            v.setLayoutParams(params);
        }
    }
}
