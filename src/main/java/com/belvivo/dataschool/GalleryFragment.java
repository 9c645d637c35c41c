/*
 * Shows a swipeable gallery of album images that arrive in the fragment arguments, and lets a
 * teacher profile delete the image on screen. onCreateView reads the image list, album name and
 * start index from the arguments, attaches the inner adapter to a ViewPager, and keeps
 * currentIndex and the "n/total" title in step with page swipes. The title bar's right button
 * sends a delete request tagged 14. onResponse then removes the item from the local list, steps
 * the index back and re-attaches the adapter so the pager redraws. An empty list shows the no-data
 * container instead of pages.
 */
package com.belvivo.dataschool;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonActivity;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.data.AlbumThumb;
import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.AppHelper;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.zoomable.ZoomableDraweeView;

import java.util.ArrayList;

public class GalleryFragment extends CommonFragment {

    /**
     * Replaced in onCreateView by the list from the arguments; this list is the only data the
     * pager and the delete logic read.
     */
    private ArrayList<AlbumThumb> thumbs = new ArrayList<>();
    private ViewPager viewPager = null;
    private TextView titleLabel = null;
    private GalleryAdapter adapter = null;
    /**
     * Set to -1 once the last image has been deleted; onClick checks for this before sending
     * another delete.
     */
    private int currentIndex = 0;
    private String albumName;
    private View noDataContainer = null;

    /**
     * Builds one zoomable Fresco view per page on demand. The page key returned by instantiateItem
     * is the view itself, which is why isViewFromObject compares identity.
     */
    public class GalleryAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Reports zero pages when no list was supplied.
            return thumbs == null ? 0 : thumbs.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page gets a fresh view loading that item's image URL; destroyItem removes it
            // again when the pager drops the page.
            ZoomableDraweeView picture = new ZoomableDraweeView(container.getContext());
            picture.setController(Fresco.newDraweeControllerBuilder()
                            .setUri(Uri.parse(thumbs.get(position).getImageUrl()))
                            .build()
            );
            // FIT_CENTER keeps the whole image visible, and the progress bar shows while Fresco
            // loads it.
            GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(container.getResources());
            builder.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
            builder.setProgressBarImage(new ProgressBarDrawable());
            picture.setHierarchy(builder.build());
            container.addView(picture, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
            return picture;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    /**
     * Sizes the no-data text and image against a fixed 720 width, whatever the screen orientation.
     */
    private void layoutNoData() {
        int width = 720;
        layoutView(width, rootView, R.id.gallery_no_data_textView, 0, 0, 20, 0, 20, 0, 0, 0, 0, 0);
        CommonFragment.layoutText(width, rootView, R.id.gallery_no_data_textView, 45, null);
        layoutView(width, rootView, R.id.no_data_imageView, 258, 238, 20, 0, 20, 20, 0, 0, 0, 0);
    }

    @Override
    public void onInitViews() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_gallery, container, false);
        thumbs = getArguments().getParcelableArrayList("thumbs");
        albumName = getArguments().getString("album", "");
        titleLabel = (TextView) this.findViewById(R.id.title_label);
        viewPager = (ViewPager) findViewById(R.id.gallery_viewPager);
        adapter = new GalleryAdapter();
        viewPager.setAdapter(adapter);
        currentIndex = getArguments().getInt("index");
        // The listener is added after this call, so the first title is built from currentIndex by
        // setTitleBar below rather than by onPageSelected.
        viewPager.setCurrentItem(currentIndex);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
                titleLabel.setText(String.format("%d/%d", position + 1, thumbs.size()));
            }
        });
        noDataContainer = findViewById(R.id.no_data_container);
        noDataContainer.setVisibility(thumbs.size() == 0 ? View.VISIBLE : View.GONE);
        // Title is index+1 over total, e.g. index 2 of 5 gives "3/5". The delete button appears
        // only when there is an image and the profile is a teacher.
        setTitleBar(true,
                String.format("%d/%d", currentIndex + 1, thumbs.size()),
                thumbs.size() > 0 && AppHelper.getSchoolProfile(getActivity()).isTeacher() ? getString(R.string.delete) : null
        );
        layoutNoData();
        return rootView;
    }

    void deleteCurrent() {
        setActivityFlag(false);
        // Deletes by the shown item's album ref id under request code 14, the code onResponse
        // matches. An incremented state value goes with each request.
        new ApiRequester(getActivity()).deleteAlbumImage(handler, 14, ++state, albumName, thumbs.get(currentIndex).getAlbumRefId());
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.title_right_btn:
                // Skips the request when the list is empty and the index is -1.
                if (currentIndex >= 0) deleteCurrent();
                break;
        }
    }

    @Override
    public void onResponse(android.os.Message msg, HttpResponse result) {
        switch (msg.what) {
            case 14:
                clearActivityState();
                // 10000 is taken as success; any other code shows the server message and leaves
                // the list untouched.
                if (result.getErrorCode() != 10000) {
                    showDialog(result.getMessage());
                } else {
                    // Example: with 5 images and index 3 deleted, 4 remain and the index moves to
                    // 2, so the title reads "3/4". Deleting index 0 keeps 0, which now shows the
                    // old second image. Deleting the only image gives -1, title "0/0" and no
                    // delete button.
                    thumbs.remove(currentIndex);
                    if (thumbs.size() == 0) currentIndex = -1;
                    else if (currentIndex != 0) currentIndex--;
                    setTitleBar(true,
                            String.format("%d/%d", currentIndex + 1, thumbs.size()),
                            thumbs.size() > 0 && AppHelper.getSchoolProfile(getActivity()).isTeacher() ? getString(R.string.delete) : null
                    );
                    // Re-setting the adapter makes the pager rebuild its pages from the shortened
                    // list. The adapter does not override getItemPosition, so notifyDataSetChanged
                    // alone would keep the old cached pages.
                    viewPager.setAdapter(adapter);
                    if (currentIndex >= 0) viewPager.setCurrentItem(currentIndex);
                    noDataContainer.setVisibility(thumbs.size() == 0 ? View.VISIBLE  : View.GONE);
                    // When the host is MainActivity, both of its modes are turned on after a
                    // successful delete.
                    CommonActivity activity = (CommonActivity) getActivity();
                    if (activity instanceof MainActivity) {
                        MainActivity mainActivity = (MainActivity)activity;
                        mainActivity.setPgyerMode(true);
                        mainActivity.setUpgradeMode(true);
                    }
                }
                break;
        }
    }

}
