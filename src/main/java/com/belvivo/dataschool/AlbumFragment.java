/*
 * Lists the current class's album folders and opens a tapped one in AlbumFolderFragment. refresh
 * requests the folders of the class at the stored class index (what 10), guarded by a loading flag
 * so a second pull while one is running is dropped. onResponse rebuilds FolderAdapter's list,
 * stops the swipe spinner and toggles the empty view. Swipe-to-refresh, an empty adapter when the
 * view is created and a resume with MainActivity in upgrade mode all call refresh, and refresh
 * clears upgrade mode.
 */
package com.belvivo.dataschool;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonActivity;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.data.AlbumFolder;
import com.belvivo.dataschool.data.ClassInfo;
import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.DsLog;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class AlbumFragment extends CommonFragment implements AdapterView.OnItemClickListener {
    private static final String TAG = AlbumFragment.class.getSimpleName();

    private ListView listView = null;
    private FolderAdapter adapter = null;
    private View emptyView = null;

    private SwipeRefreshLayout swipeRefreshLayout;
    private boolean loading;

    /**
     * ListView adapter over AlbumFolder entries; a null list counts as empty.
     */
    private class FolderAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        ArrayList<AlbumFolder> folders;

        public FolderAdapter(Context context, ArrayList<AlbumFolder> list) {
            inflater = LayoutInflater.from(context);
            folders = list;
        }

        /**
         * Swaps in the new list, then clears the old one, so passing back the list the adapter
         * already holds would leave it empty.
         */
        public void setFolders(ArrayList<AlbumFolder> list) {
            ArrayList<AlbumFolder> old = folders;
            folders = list;
            if (old != null) {
                old.clear();
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return folders == null ? 0 : folders.size();
        }

        @Override
        public Object getItem(int position) {
            return folders.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; onItemClick uses the position instead.
            return 0;
        }

        public class FolderViewHolder {
            TextView titleView;
            TextView contentView;
            SimpleDraweeView thumbnailView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = null;
            FolderViewHolder holder;

            // Scaling runs only when a row is first inflated; recycled rows keep their sizes and
            // only get new text and image.
            if (convertView == null) {
                row = inflater.inflate(R.layout.cell_album, parent, false);
                holder = new FolderViewHolder();
                holder.titleView = (TextView) row.findViewById(R.id.title);
                holder.contentView = (TextView) row.findViewById(R.id.content);
                holder.thumbnailView = (SimpleDraweeView) row.findViewById(R.id.thumbnail);

                int design_width = 720;
                if (row.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
                    design_width = 1280;

                layoutView(design_width, row, R.id.thumbnail, 120, 120, 20, 0, 20, 0, 0, 0, 0, 0);
                layoutText(design_width, row, R.id.title, 32, null);
                layoutText(design_width, row, R.id.content, 26, null);
                layoutView(design_width, row, R.id.content, 0, 0, 0, 10, 0, 0, 0, 0, 0, 0);
                layoutView(design_width, row, R.id.right_arrow_imageView, 18, 33, 20, 0, 20, 0, 0, 0, 0, 0);

                ViewGroup.LayoutParams param = row.getLayoutParams();
                // Row height is 170 design pixels scaled to the screen against the 720 or 1280
                // design width.
                param.height = scaleToScreen(getResources(), 170, design_width);
                row.setLayoutParams(param);

                row.setTag(holder);
            } else {
                row = convertView;
                holder = (FolderViewHolder) row.getTag();
            }
            AlbumFolder folder = folders.get(position);

            holder.titleView.setText(folder.getAlbumName());
            // The summary string is formatted with the folder's number.
            holder.contentView.setText(String.format(getString(R.string.folderlist_summary), folder.getNumber()));

            Uri uri = Uri.parse(folder.getThumbnail());
            holder.thumbnailView.setImageURI(uri);

            return row;
        }
    }

    /**
     * Upgrade mode is cleared even when a load is already running, so the next onResume does not
     * repeat the request.
     */
    private void refresh() {
        DsLog.logInfo(TAG, "refresh()");
        CommonActivity activity = (CommonActivity) getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).setUpgradeMode(false);
        }

        if (loading)
            return;
        loading = true;

        // setRefreshing is posted to the layout's message queue rather than called directly, so it
        // runs after the current call returns.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });
        // The class name comes from the school profile's class list at the saved class index; 0
        // and 200 are sent as the request range.
        String className = AppHelper.getSchoolProfile(getActivity()).getClasses().get(AppHelper
                .getClassIndex(getActivity())).getClassName();
        new ApiRequester(getActivity()).getAlbumFolderList(handler, 10, ++state,
                className, 0, 200);
    }

    private void adjustLayout() {
        int design_width = 720;
        if (rootView.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
            design_width = 1280;
        layoutView(design_width, rootView, R.id.no_data_textView, 0, 0, 20, 0, 20, 0, 0, 0, 0, 0);
        layoutText(design_width, rootView, R.id.no_data_textView, 45, null);
        layoutView(design_width, rootView, R.id.no_data_imageView, 258, 238, 20, 0, 20, 20, 0, 0, 0, 0);
    }

    @Override
    public void onResponse(Message msg, HttpResponse response) {
        switch (msg.what) {
            case 10:
                // Cleared on every what 10 response, success or not, so the next refresh can run.
                loading = false;
                int errorCode = response.getErrorCode();
                if (errorCode == 10000) {
                    JSONException jsonException = null;
                    try {
                        JSONArray data = response.getBodyArray();
                        ArrayList<AlbumFolder> folders = new ArrayList<>();
                        if (data != null) {
                            for (int i = 0; i < data.length(); i++) {
                                folders.add(new AlbumFolder(data.getJSONObject(i)));
                            }
                        }
                        adapter.setFolders(folders);
                    } catch (JSONException e) {
                        jsonException = e;
                    }
                    // A parse failure leaves the previous folders in the adapter; the spinner and
                    // empty view below are updated either way.
                    if (jsonException != null)
                        jsonException.printStackTrace();
                } else
                    showDialog(response.getMessage());
                swipeRefreshLayout.setRefreshing(false);
                emptyView.setVisibility((adapter.getCount() == 0) ? View.VISIBLE : View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onInitViews() {
        setTitleBar(true, getString(R.string.title_class_album), null);
        listView.setAdapter(adapter);
        adjustLayout();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_album, container, false);
        emptyView = findViewById(R.id.no_data_container);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipelayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                DsLog.logInfo(TAG, "onRefresh");
                refresh();
            }
        });

        listView = (ListView) findViewById(R.id.albumlist);

        setTitleBar(true, getString(R.string.title_class_album), null);

        // The adapter outlives the view, so coming back from a folder reuses the loaded list and
        // skips the request.
        if (adapter == null)
            adapter = new FolderAdapter(getActivity(), null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        if (adapter.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            refresh();
        } else
            emptyView.setVisibility(View.GONE);

        adjustLayout();

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // These arguments are the albumRefId, albumName and number that AlbumFolderFragment reads;
        // the back stack entry is named after the album.
        AlbumFolder album = (AlbumFolder) parent.getItemAtPosition(position);
        Bundle args = new Bundle();
        args.putString("albumRefId", album.getAlbumRefId());
        args.putString("albumName", album.getAlbumName());
        args.putInt("number", album.getNumber());
        Fragment fragment = new AlbumFolderFragment();
        fragment.setArguments(args);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.content_main, fragment).addToBackStack(album.getAlbumName()).commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        DsLog.logInfo(TAG, "onResume()");
        CommonActivity activity = (CommonActivity) getActivity();
        if (activity instanceof MainActivity
                && ((MainActivity) activity).isUpgradeMode()) {
            refresh();
        }
    }
}
