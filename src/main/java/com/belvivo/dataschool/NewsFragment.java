/*
 * Shows a school news feed: a ListView whose header is a swipeable cover pager, plus a placeholder
 * shown when there is no data. Covers (request code 4) and news (request code 3) are fetched
 * separately. Their responses build cover views for NewsCoverAdapter and a NewsItem list for
 * NewsAdapter. Pull-to-refresh reloads both, and reaching the bottom asks for 20 more rows than
 * are shown. Tapping a cover or a row opens its URL in MainActivity's web page. Both adapters live
 * in fields, so a recreated view reuses loaded data instead of fetching again.
 */
package com.belvivo.dataschool;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonActivity;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.data.NewsItem;
import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.DsLog;
import com.belvivo.dataschool.util.ViewUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONException;

public class NewsFragment extends CommonFragment
{
    private static final String TAG = NewsFragment.class.getSimpleName();
    private SwipeRefreshLayout swipeRefreshLayout;

    private View noDataView = null;
    private ListView listView;
    private ViewPager coverPager;
    private CircleIndicator pageIndicator;

    /**
     * Blocks overlapping news requests and is cleared by the code-3 response. Cover requests do
     * not use it.
     */
    private boolean isLoading;
    /**
     * List handed to coverAdapter. Each successful cover response replaces it with a new list.
     */
    private ArrayList<View> coverViews      = new ArrayList<>();
    private NewsCoverAdapter coverAdapter;
    private NewsAdapter      newsAdapter;

    /**
     * Inflates one cover page: a clickable image loaded through Fresco and a title strip. The item
     * is stored in the image view's tag, so the click listener reads it from the clicked view.
     */
    private View createCoverView(NewsItem item)
    {
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.item_news_cover, null);

        SimpleDraweeView simpleDraweeView =
                (SimpleDraweeView) view.findViewById(R.id.cover_imageView);
        simpleDraweeView.setTag(item);
        simpleDraweeView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                NewsItem item = (NewsItem)v.getTag();
                CommonActivity activity = (CommonActivity) NewsFragment.this.getActivity();
                if ( activity instanceof MainActivity) {
                    String url = item.getUrl();
                    // A relative URL is prefixed with the server address. A URL that is empty or
                    // starts with http is used as it is.
                    if (!TextUtils.isEmpty(url) && !url.startsWith("http")) {
                        url = AppHelper.getServer(NewsFragment.this.getActivity()) + url;
                    }
                    ((MainActivity) activity).openWebPage(url, item.getTitle(), 2, true);
                }
            }
        });

        //  -------------- 设置图片 -----------------------------
        String url = item.getCover();
        if (!TextUtils.isEmpty(url) && !url.startsWith("http")) {
            url = AppHelper.getServer(getActivity()) +url;
        }

        Uri uri = Uri.parse(url);
        ImageRequestBuilder imageReqBuilder = ImageRequestBuilder.newBuilderWithSource(uri);
        imageReqBuilder.setLocalThumbnailPreviewsEnabled(true);
        imageReqBuilder.setProgressiveRenderingEnabled(true);

        // The decode size is 720×416 in 720-wide units scaled to the screen, the same height given
        // to the pager header, so large covers are downsampled before display.
        int w = scaleToScreen(getResources(), 720, 720);
        int h = scaleToScreen(getResources(), 416, 720);
        ResizeOptions resizeOptions = new ResizeOptions(w, h);
        imageReqBuilder.setResizeOptions(resizeOptions);

        ImageRequest imageReq = imageReqBuilder.build();

        PipelineDraweeControllerBuilder contrBuilder = Fresco.newDraweeControllerBuilder();
        contrBuilder.setImageRequest(imageReq);
        // Handing over the old controller lets Fresco reuse it for the new request.
        contrBuilder.setOldController(simpleDraweeView.getController());
        simpleDraweeView.setController(contrBuilder.build());

        // 添加文本
        layoutView(720, view, R.id.cover_textView, 0, 64, 0, 0, 0, 0, 0, 0, 0, 0);
        CommonFragment.layoutText(720, view, R.id.cover_textView, 28, item.getTitle());
        return view;
    }

    /**
     * Does nothing while a news request is pending. takeCount is passed as the item count, and the
     * response's whole list goes to setNewsList, so paging asks again for a larger total.
     */
    private void    loadNews(int takeCount) {
        DsLog.logInfo(TAG, "getNews: mIsLoading = " + isLoading);
        if (isLoading) return;
        isLoading = true;
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });
        ApiRequester requester = new ApiRequester(getActivity());
        requester.getSchoolNews(handler, 3,  ++ state,0,takeCount);
    }

    /**
     * Inflates the list header that holds the cover pager and its indicator, 416 units tall on the
     * 720 scale. It binds coverAdapter, so coverAdapter must exist before this runs, which
     * onCreateView arranges.
     */
    private View createCoverPagerView()
    {
        // Get layout
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.item_news_cover_pager,listView,false);

        // Set cover height
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = ViewUtil.scaleToScreen(getResources(),416,720);
        view.setLayoutParams(params);

        // Set indicator
        ViewUtil.setViewLayout(720, view,R.id.indicator, 0, 40, 0, 0, 0, 64, 0, 0, 0, 0);

        // Add pageChange callback
        coverPager = (ViewPager) view.findViewById(R.id.coverpager);
        coverPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int i, float v, int i1) {}

            @Override
            public void onPageSelected(int i) {}

            // Swipe-to-refresh is switched off while the cover pager is being dragged, so a
            // horizontal drag cannot start a refresh. It is switched back on when the pager
            // settles.
            @Override
            public void onPageScrollStateChanged(int i) {
                switch(i) {
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        swipeRefreshLayout.setEnabled(false);
                        break;
                    case ViewPager.SCROLL_STATE_IDLE:
                        swipeRefreshLayout.setEnabled(true);
                        break;
                }
            }
        });


        pageIndicator = (CircleIndicator) view.findViewById(R.id.indicator);
        coverPager.setAdapter(coverAdapter);
        pageIndicator.setViewPager(coverPager);
        // The indicator observes the adapter, so its dots follow each setItems call.
        coverAdapter.registerDataSetObserver(pageIndicator.getDataSetObserver());

        return view;
    }

    /**
     * Reloads the covers and the first 20 news items. An exception is logged, and if requestCovers
     * throws, the news load is skipped.
     */
    private void    refreshNews() {
        try {
            requestCovers();
            loadNews(20);
        } catch (Exception e) {
            DsLog.logError(TAG, "refresh(), " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Lays out the placeholder text and its 258-unit square image, using 720-wide design units.
     */
    private void initNoDataView() {
        final int NO_DATA_TEXT_SIZE     = 45;
        layoutView(720, rootView, R.id.gallery_no_data_textView, 0, 0,20,0,20, 0, 0, 0, 0,0);
        CommonFragment.layoutText(720, rootView, R.id.gallery_no_data_textView, NO_DATA_TEXT_SIZE, null);

        final int NO_DATA_IMG_WIDTH_HEIGHT = 258;
        final int NO_DATA_IMG_MARGIN_TOP   = 238;
        final int NO_DATA_IMG_MARGIN_RIGHT = 20;
        final int NO_DATA_IMG_MARGIN_LEFT  = 20;
        final int NO_DATA_IMG_MARGIN_BOTTOM= 20;
        layoutView(720, rootView, R.id.no_data_imageView, NO_DATA_IMG_WIDTH_HEIGHT, NO_DATA_IMG_MARGIN_TOP, NO_DATA_IMG_MARGIN_LEFT,0,NO_DATA_IMG_MARGIN_RIGHT, NO_DATA_IMG_MARGIN_BOTTOM, 0, 0, 0, 0);
    }

    @Override
    public void    onResponse(Message msg, HttpResponse response) {
        switch(msg.what) {
            case 4:
                // For any error code other than 10000, the current covers stay as they are.
                if (response.getErrorCode() == 10000) {
                    try {
                        JSONArray jArray = response.getBodyArray();
                        coverViews = new ArrayList<>();
                        ArrayList<NewsItem> newsItems = new ArrayList<>();
                        if (jArray != null) {
                            for (int i = 0; i < jArray.length(); ++i) {
                                try {
                                    NewsItem item = new NewsItem(jArray.getJSONObject(i));
                                    newsItems.add(item);
                                    View view = createCoverView(item);
                                    coverViews.add(view);
                                } catch (JSONException e) {
                                    DsLog.logError(TAG, e.toString());
                                    e.printStackTrace();
                                }
                            }
                        }
                        // With no covers the header falls back to a default background image;
                        // otherwise its background is cleared.
                        if (coverViews.size() > 0) {
                            NewsFragment.this.findViewById(R.id.newscover).setBackgroundResource(0);
                        } else {
                            NewsFragment.this.findViewById(R.id.newscover).setBackgroundResource(R.drawable.news_cover_default);
                        }
                        // setItems clears the previous list, which the adapter still held, and
                        // then notifies the pager.
                        coverAdapter.setItems(coverViews);
                    } catch (Exception e) {}
                }
                break;
            case 3:
                // Cleared whatever the outcome, so the next news request can go ahead.
                isLoading = false;
                if (response.getErrorCode() == 10000) {
                    JSONArray jArray = response.getBodyArray();
                    ArrayList<NewsItem> newsList = new ArrayList<>();
                    if (jArray != null) {
                        for (int i = 0; i < jArray.length(); ++i) {
                            try {
                                NewsItem item = new NewsItem(jArray.getJSONObject(i));
                                newsList.add(item);
                            } catch (JSONException e) {
                                DsLog.logError(TAG, e.toString());
                                e.printStackTrace();
                            }
                        }
                    }
                    newsAdapter.setNewsList(newsList);

                    int offset = msg.arg1;
                    if (newsList.size() < offset) {
                    }
                }
                swipeRefreshLayout.setRefreshing(false);
                // The placeholder shows whenever the adapter ends up empty, including after a
                // failed first load.
                noDataView.setVisibility(newsAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                break;
        }
    }

    @Override
    public void    onInitViews() {
    }

    /**
     * Sends the cover request with code 4. It changes neither isLoading nor the spinner.
     */
    void requestCovers()
    {
        ApiRequester requester = new ApiRequester(getActivity());
        requester.getSchoolNewsCover(handler, 4, ++ state);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        DsLog.logInfo(TAG, "onCreateView");
        this.rootView = inflater.inflate(R.layout.fragment_news, container, false);

        // Init titlebar
        setTitleBar(true,this.getString(R.string.title_school_news),null);

        // Init cover adapter
        boolean needLoadCover = false;
        // Adapters survive view recreation as fields, so only the first creation triggers loading.
        if (null == coverAdapter) {
            coverAdapter = new NewsCoverAdapter(coverViews);
            needLoadCover = true;
        }

        // init listView
        listView = (ListView) this.findViewById(R.id.newslist);
        // The header is added before setAdapter, which older platform versions require for
        // ListView headers.
        listView.addHeaderView(createCoverPagerView());

        // Init no data view
        this.noDataView = this.findViewById(R.id.no_data_container);
        boolean needLoadNews = false;
        if (null == newsAdapter ) {
            newsAdapter = new NewsAdapter(getActivity());
            needLoadNews= true;
        } else {
            // With a reused adapter no response will arrive to set the placeholder, so it is set
            // here from the current count.
            noDataView.setVisibility((newsAdapter.getCount() == 0) ? View.VISIBLE:View.GONE);
        }
        listView.setAdapter(newsAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // The header row has no data object, so position 0 yields null and is ignored.
                NewsItem item = (NewsItem)adapterView.getItemAtPosition(position);
                CommonActivity activity = (CommonActivity) NewsFragment.this.getActivity();
                if (item != null && activity instanceof MainActivity) {
                    String url = item.getUrl();
                    if (!TextUtils.isEmpty(url) && !url.startsWith("http")) {
                        url = AppHelper.getServer(NewsFragment.this.getActivity()) + url;
                    }
                    ((MainActivity) activity).openWebPage(url, item.getTitle(), 2, true);
                }
            }
        });

        // Init SwipeRefreshLayout
        this.swipeRefreshLayout = (SwipeRefreshLayout)this.findViewById(R.id.swipelayout);
        this.swipeRefreshLayout.setOnRefreshListener(
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    DsLog.logInfo(TAG, "onRefresh");
                    NewsFragment.this.refreshNews();
                }
            }
        );

        // Load cover
        if (needLoadCover) {
            requestCovers();
        }
        // Load news
        if (needLoadNews) {
            loadNews(20);
        }
        // Add listener
        listView.setOnScrollListener( new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // Fires once scrolling stops with the last row visible. ListView's count includes
                // the header, so 20 news rows plus the header give 21, and the request asks for
                // 41.
                if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && view.getLastVisiblePosition() >= view.getCount() - 1)
                {
                    DsLog.logInfo(TAG, "onScrollStateChanged");
                    NewsFragment.this.loadNews(NewsFragment.this.listView.getCount() + 20);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {}
        });

        initNoDataView();
        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        DsLog.logInfo(TAG, "onResume, getForceRefresh() = "+ isRequestInFlight());
        // Refreshes covers and news whenever isRequestInFlight returns true.
        if (isRequestInFlight()) {
            refreshNews();
        }
    }
}
