/*
 * Shows a swipeable gallery of images, one zoomable page per image, starting at the page given by
 * the "index" argument. The images come either from a list of Image objects or from a list of path
 * strings in the fragment arguments, and the Image list wins whenever it is present. The inner
 * GalleryAdapter reads the fragment's fields directly, so onCreateView must fill both lists before
 * it builds the adapter. A page-change listener keeps currentIndex and the "n/total" title in step
 * with the page shown.
 */
package com.belvivo.dataschool;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.darsh.multipleimageselect.models.Image;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.zoomable.ZoomableDraweeView;

import java.util.ArrayList;

public class ImageFragment extends CommonFragment {

    private ViewPager viewPager = null;
    private TextView titleLabel = null;

    /**
     * When non-null, this list alone drives both the page count and the page URLs, and imagePaths
     * is ignored.
     */
    private ArrayList<Image> images = null;
    private ArrayList<String> imagePaths = null;
    private GalleryAdapter galleryAdapter = null;

    /**
     * Zero-based page shown; titles print it plus one, so page index 2 of 5 reads "3/5".
     */
    private int currentIndex = 0;

    public ImageFragment() {
        super();
    }

    private void updateTitle() {
    }

    @Override
    public void onResponse(final Message msg, final HttpResponse response)
    {
    }

    @Override
    public void onInitViews() {
        // Rebuilds the counter text from currentIndex with the same format used in onCreateView.
        setTitleBar(true, String.format("%d/%d", currentIndex + 1, galleryAdapter.getCount()), null);
        updateTitle();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_gallery, container, false);

        // The keys are the simple class names, "Image" and "String", so a caller must put the
        // lists under exactly those keys.
        images = getArguments().getParcelableArrayList(Image.class.getSimpleName());
        imagePaths = getArguments().getStringArrayList(String.class.getSimpleName());

        titleLabel = findViewById(R.id.title_label);

        viewPager = findViewById(R.id.gallery_viewPager);
        // The adapter is attached before setCurrentItem, because ViewPager ignores a current-item
        // request while it has no adapter or no pages.
        galleryAdapter = new GalleryAdapter();
        viewPager.setAdapter(galleryAdapter);
        // A missing "index" makes getInt return 0, which opens the first page.
        currentIndex = getArguments().getInt("index");
        viewPager.setCurrentItem(currentIndex);
        // The listener is added after the initial jump, so that jump raises no callback;
        // currentIndex already holds the argument value.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
                // Updates the title_label view directly rather than going through setTitleBar.
                titleLabel.setText(String.format("%d/%d", currentIndex + 1, galleryAdapter.getCount()));
            }
        });

        setTitleBar(true, String.format("%d/%d", currentIndex + 1, galleryAdapter.getCount()), null);
        updateTitle();

        return rootView;
    }

    /**
     * A non-static inner class, so it sees the fragment's current images and imagePaths on every
     * call rather than a copy.
     */
    public class GalleryAdapter extends PagerAdapter {

        public GalleryAdapter() {
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // instantiateItem returns the page view itself as the key object, which is why it can
            // be cast back and removed here.
            View view = (View) object;
            container.removeView(view);
        }

        @Override
        public int getCount() {
            // When images is null, both branches below return imagePaths.size(), so an empty path
            // list gives 0 pages.
            if (images != null) {
                return images.size();
            } else {
                if (imagePaths.size() == 0) {
                    return 0;
                } else {
                    return imagePaths.size();
                }
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            String imageUrl = null;

            // The view is created for every position, but it is added to the container only when a
            // non-empty URL is found below.
            ZoomableDraweeView view = new ZoomableDraweeView(container.getContext());
            if (images != null) {
                imageUrl = images.get(position).path;
            } else {
                if (imagePaths != null) {
                    imageUrl = imagePaths.get(position);
                }
            }

            if (!TextUtils.isEmpty(imageUrl)) {
                // Fresco loads the image from the string as parsed into a Uri.
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setUri(Uri.parse(imageUrl))
                        .build();
                view.setController(controller);

                GenericDraweeHierarchyBuilder builder =
                        new GenericDraweeHierarchyBuilder(container.getResources());
                // FIT_CENTER scales the whole image to fit inside the page while keeping its
                // aspect ratio, and the progress bar shows while it loads.
                GenericDraweeHierarchy hierarchy = builder
                        .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                        .setProgressBarImage(new ProgressBarDrawable())
                        .build();
                view.setHierarchy(hierarchy);

                // ViewPager expects instantiateItem to add the page to the container itself, here
                // filling it in both directions.
                container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }

            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages match by identity, since the key object is the view.
            return view == object;
        }
    }

}
