/*
 * Shows the recently saved posts, read from PreferenceSettings, in a one-page ViewPager whose page
 * is a swipe-to-refresh RecyclerView. onResume calls setVideos, which stores the list in _videos,
 * has the pager adapter push it to TimedVideosListAdapter, and then reapplies any query already
 * typed in the activity's search view. Later queries arrive through searchProcessing and filter
 * _videos by title inside the list adapter. Tapping a row passes the post to onPostClicked, which
 * opens a video intent or the expanded audio player. setupCreatedView must create mPagerAdapter
 * before setVideos or a search runs.
 */
package com.sollavo.v2.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeIntents;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.PlayerBaseActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.activities.WebActivity;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.view.VideoCellView;
import com.nobexinc.v2.rc.R;

import java.util.ArrayList;
import java.util.List;

public class RecentShowsFragment extends BaseFragment {

    private static final String NON_ALPHABET_PREFIX_REGEX = "^[^a-zA-Z\u05D0-\u05EA]+";

    /**
     * setVideos fills this list and TimedVideosListAdapter reads it on update and search. It can
     * be null when preferences hold no posts.
     */
    private List<PostModel> _videos;


    protected MyPagerAdapter mPagerAdapter;

    private View             mProgressBar;
    ViewPager viewPager;

    /**
     * Each page's list adapter implements this contract, so MyPagerAdapter can push reloads and
     * queries to every page without knowing the adapter's type.
     */
    protected interface Updatable {
        public void onUpdated();
        public void onSearchShow(String text);
    }


    String searchDeep;
    SearchView searchView;


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.videos_fragment, container, false);
    }

    @Override
    public void setupCreatedView(View view, Bundle savedInstanceState)
    {
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        mPagerAdapter = new MyPagerAdapter(viewPager);
        viewPager.setAdapter(mPagerAdapter);

        mProgressBar = view.findViewById(R.id.loadingProgressBar);

        // Falls back to the "showid" payload when "clickurl" is empty or absent. The host activity
        // must be a TabsBaseActivity, or the cast throws ClassCastException.
        searchDeep = ((TabsBaseActivity)getActivity()).getUniquePayload("clickurl");
        if(TextUtils.isEmpty(searchDeep))
        {
            searchDeep = ((TabsBaseActivity)getActivity()).getUniquePayload("showid");
        }

    }

    /**
     * When the list is null or empty the adapter is not updated, so rows already on screen stay.
     * In every case the progress bar is hidden and the pull-to-refresh spinner is stopped.
     */
    private void setVideos() {
        Logger.logD("RecentShowsFragment SetVideos");

        _videos = PreferenceSettings.getInstance().getRecentPosts();
        if (_videos != null && _videos.size() > 0) {

            mPagerAdapter.update();
            // setVideos also runs from pull-to-refresh. This guard skips the search view lookup
            // when the fragment is detached and getActivity would be null.
            if (isAdded() && getActivity() != null) {
                searchView = ((TabsBaseActivity) getActivity()).getSearchViewFoFragments();
                // Reapplies the query after the reload, because onUpdated resets the adapter to
                // the full, unfiltered list.
                if (searchView != null && !TextUtils.isEmpty(searchView.getQuery().toString()))
                    mPagerAdapter.showSearch(searchView.getQuery().toString());
            }

            hideErrorContainer();
            mProgressBar.setVisibility(View.GONE);

        }

        mProgressBar.setVisibility(View.GONE);
        mPagerAdapter.setRefreshing(false);

    }

    @Override
    public void setParentSearchView(SearchView searchView) {

    }

    @Override
    public void onResume() {

        Logger.logD("RecentShowsFragment onResume");

        super.onResume();
        // Runs on each resume, so posts saved while this fragment was hidden appear when it
        // returns.
        setVideos();
        AnalyticsHelper.reportClosePost();

    }

    @Override
    protected void retryMainModelRequest() {

    }


    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.RECENTSHOWS;
    }

    @Override
    public void refreshPage(ShowModel currentShow, SongModel currentSong, boolean isLiveContent) {

    }

    @Override
    public void notifiedModelFetched(String notificationName, Object object) {

    }

    @Override
    public void notifiedModelFetchFailed(String notificationName, Throwable error) {

    }

    @Override
    public void searchProcessing(String searchText) {
        // A query that arrives while the fragment is not visible is dropped, not queued. The next
        // setVideos picks up the search view's text instead.
        if (isActuallyVisible) {
            mPagerAdapter.showSearch(searchText);
        }

    }

    /**
     * Builds every page view up front and keeps it in items. instantiateItem only attaches the
     * stored view and destroyItem only detaches it, so list state survives paging.
     */
    private class MyPagerAdapter extends PagerAdapter implements SwipeRefreshLayout.OnRefreshListener {

        private class Item {
            public Item(SwipeRefreshLayout view, Updatable adapter, CharSequence title) {
                this.view = view;
                this.adapter = adapter;
                this.title = title;
            }

            SwipeRefreshLayout view;
            Updatable adapter;
            CharSequence title;
        }

        RecyclerView.Adapter<TimedVideosListAdapter.TimedVideosHolder> adapter;
        /**
         * Holds a fixed single slot, so addList positions must stay below its length. update,
         * showSearch and setRefreshing would throw NullPointerException on an unfilled slot.
         */
        final Item[] items = new Item[1];
        RecyclerView listView;

        public MyPagerAdapter(ViewPager viewPager) {
            Context context = viewPager.getContext();
            // The localized title is looked up through LocaleUtils, using the resource string as
            // the key.
            String timedTitle = LocaleUtils.getInstance().getString(getString(R.string.videos_timed_sort));

            addList(viewPager, 0, timedTitle, new TimedVideosListAdapter(context));
        }

        private void addList(ViewPager viewPager, int position, String title, RecyclerView.Adapter<TimedVideosListAdapter.TimedVideosHolder> adapter)
        {
            // Inflated without attaching, because instantiateItem adds the view to the pager
            // later.
            final View view = LayoutInflater.from(viewPager.getContext()).inflate(R.layout.video_list, viewPager, false);
            listView = (RecyclerView) view.findViewById(R.id.listView);

            listView.setLayoutManager(new LinearLayoutManager(viewPager.getContext()));

            listView.setAdapter(adapter);

            TextView emptyView = (TextView) view.findViewById(R.id.emptyView);

            this.adapter = adapter;
            SwipeRefreshLayout swipeToRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeToRefresh);
            swipeToRefresh.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.accent));

            // Every page's pull gesture reports to this adapter's onRefresh.
            swipeToRefresh.setOnRefreshListener(this);
            // Every adapter passed in must implement Updatable, or this cast throws.
            this.items[position] = new Item(swipeToRefresh, (Updatable) adapter, title);
        }

        public void update() {
            for (Item item : this.items) {
                item.adapter.onUpdated();
            }
        }

        void showSearch(String search) {
            for (Item item : this.items) {
                item.adapter.onSearchShow(search);
            }
        }


        void setRefreshing(boolean refreshing) {
            for (Item item : this.items) {
                item.view.setRefreshing(refreshing);
            }
        }

        @Override
        public int getCount() {
            return this.items.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so identity comparison is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int which) {
            View view = this.items[which].view;
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int which, Object object) {
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return this.items[position].title;
        }

        /**
         * Pull-to-refresh reloads from preferences only when client features list a page of this
         * type. Otherwise it just stops the spinner.
         */
        @Override
        public void onRefresh() {

            if (SollavoDataStore.getInstance().getClientFeatures() != null) {
                PageModel videoTab = SollavoDataStore.getInstance().getClientFeatures().getPageModel(getDrawerItemType());
                if (videoTab != null) {
                    setVideos();
                } else {
                    setRefreshing(false);
                }
            } else {
                setRefreshing(false);
            }

        }
    }

    /** === TIMED VIDEOS LIST ADAPTER === */
    private class TimedVideosListAdapter extends RecyclerView.Adapter<TimedVideosListAdapter.TimedVideosHolder> implements  Updatable {

        /**
         * Holds the rows on screen: either _videos itself or a filtered copy built by
         * onSearchShow.
         */
        private List<PostModel> _sortedVideos;
        private Context _context;


        public class TimedVideosHolder extends RecyclerView.ViewHolder {
            View itemView;
            /**
             * Holds the last bound row. The click handler uses it when getAdapterPosition returns
             * -1, such as right after notifyDataSetChanged before layout.
             */
            int position;

            public TimedVideosHolder(View v) {
                super(v);
                itemView = v;
                itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        int index = getAdapterPosition();
                        if (index < 0)
                            index = position;

                        // A saved position past the end of a list that has shrunk since (by a
                        // search, say) is ignored.
                        if (index < _sortedVideos.size()) {
                            PostModel item = _sortedVideos.get(index);
                            AnalyticsHelper.reportOpenPostWithType(item.getType(), index);
                            onPostClicked(item, v);
                        }
                    }
                });

            }

            /**
             * Shows listened progress only for posts that carry a show, keyed by its stream URL,
             * then fills the cell from the post.
             */
            public void onBind(int position) {
                PostModel item = _sortedVideos.get(position);
                this.position = position;
                if (item.getShow() != null)
                    ((VideoCellView) this.itemView).showListenedProgress(true, item.getShow().getStreamUrl());
                ((VideoCellView) this.itemView).configure(item);
            }
        }


        public TimedVideosListAdapter(Context context) {
            this._context = context;

        }

        @Override
        public TimedVideosHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row is a new VideoCellView. onBind casts itemView to that type, so this method
            // must keep returning one.
            return new TimedVideosHolder(this.getView());

        }

        @Override
        public void onBindViewHolder(TimedVideosListAdapter.TimedVideosHolder holder, int position) {
            holder.onBind(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so a row's id changes whenever a search filters the list.
            return position;
        }

        @Override
        public int getItemCount() {
            int count = 0;
            if (_sortedVideos != null) {
                count = _sortedVideos.size();
            }
            return count;
        }

        public View getView() {
            return new VideoCellView(_context);
        }

        /**
         * A null list is ignored, so the adapter keeps showing its previous rows.
         */
        void setVideos(List<PostModel> videos) {
            if (videos != null) {
                this._sortedVideos = videos;
            }
        }

        @Override
        public void onUpdated() {
            // Resets the adapter to the full list and drops any active filter. setVideos reapplies
            // the query afterwards.
            setVideos(_videos);
            notifyDataSetChanged();
        }

        @Override
        public void onSearchShow(String search) {
            Logger.logD("V adapter onSearchShow");

            // With no loaded posts a search changes nothing, and the current rows stay.
            if (_videos != null) {
                List<PostModel> videos = _videos;
                if (videos != null) {
                    List<PostModel> videosResult = new ArrayList<PostModel>();
                    // An empty query restores the full list. Only the title prefix is trimmed
                    // before matching, so for the title "99 Hits" the text checked is "Hits", and
                    // the query "99" finds no match.
                    if (!TextUtils.isEmpty(search)) {
                        for (PostModel video : videos) {
                            String trimedTitle = video.getTitle().replaceFirst(NON_ALPHABET_PREFIX_REGEX, "");
                            try {
                                // A post matches when its trimmed title is at least as long as
                                // the query and contains it, ignoring case, so a whole title
                                // finds its post.
                                if (trimedTitle.length() >= search.length() && trimedTitle.toLowerCase().contains(search.toLowerCase())) {
                                    videosResult.add(video);
                                }
                            }catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        videosResult = videos;
                    }

                    this._sortedVideos = videosResult;
                    notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * A square ratio by default. Subclasses can override it because it is protected.
     */
    protected float getImageRatio() {
        return 1.0f;
    }

    /**
     * Requires the host activity to be a PlayerBaseActivity. A video opens through
     * ExpandedPlayerActivity.getVideoIntent when the YouTube app is installed, and as a
     * WebActivity page otherwise. Any other post type opens the expanded player with its show.
     */
    protected void onPostClicked(PostModel post, View view) {

        if(post.getType() == PostModel.Type.VIDEO)
        {
            // Stops audio playback so it does not keep running under the video.
            PlaybackServiceHelper.stop(getActivity().getApplicationContext());
            if (YouTubeIntents.isYouTubeInstalled(getActivity())) {
                Intent intent = ExpandedPlayerActivity.getVideoIntent(getActivity(), post.getClickURL(), post.getTitle(), post.getSummary(), false, false, false);
                ((PlayerBaseActivity) getActivity()).startActivity(intent, null, true, false, false);

            }
            else {

                Intent intent = WebActivity.getWebActivityIntent(getActivity(), post.getClickURL(), null, false, false, false);
                ((PlayerBaseActivity) getActivity()).startActivity(intent, null, true, false, false);
            }
        }else{
            Intent intent = new Intent(getActivity(), ExpandedPlayerActivity.class);
            intent.putExtra(ExpandedPlayerActivity.AUTOPLAY, true);
            intent.putExtra(ExpandedPlayerActivity.FROM_DEEP_LINK, false);
            intent.putExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY, post.getShow());
            intent.putExtra("continuousPlay", post.isContinuousPlay());
            intent.putExtra("source", getPageSourceValue());
            // Records this page as the last selected source, the same value passed in the intent's
            // "source" extra.
            PreferenceSettings.getInstance().setLastSelectedSources(getPageSourceValue());
            ((PlayerBaseActivity) getActivity()).startActivity(intent, null, true, false, false);
            // Must follow startActivity to replace the default transition with a slide-up.
            getActivity().overridePendingTransition(R.anim.push_up, R.anim.hold);
        }
    }
}
