/*
 * Base for the pages of the main screen. It turns the fragment's view callbacks into the abstract
 * hooks onViewCreate and setupCreatedView. Between onStart and onStop it is registered with the
 * data store for the current show and the playing songs. Each fetch is first handed to
 * notifiedModelFetched, and then refreshPage is called with the store's current show, current song
 * and a live flag. isActuallyVisible follows onResume and onPause.
 */
package com.sollavo.v2.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.v2.activities.PlayerBaseActivity;

/**
 * A page of the main screen. It hears the station's current show and song while started and hands
 * them, and the search typed in the toolbar, to the page's hooks.
 */
public abstract class BaseFragment extends Fragment implements DataStore.ModelsListener {

    // True while the page is resumed.
    protected boolean isActuallyVisible;

    /**
     * Called from onCreateView to build the page's view; setupCreatedView then receives that view.
     */
    public abstract View onViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public abstract void setupCreatedView(View view, Bundle savedInstanceState);

    public abstract void setParentSearchView(SearchView searchView);

    public abstract void searchProcessing(String searchText);

    public abstract PageModel.Type getDrawerItemType();

    /**
     * Called after every fetched notification. The show or song may be null, and isLiveContent is
     * worked out in onModelFetched.
     */
    public abstract void refreshPage(ShowModel currentShow, SongModel currentSong, boolean isLiveContent);

    public abstract void notifiedModelFetched(String notificationName, Object object);

    public abstract void notifiedModelFetchFailed(String notificationName, Throwable error);

    protected abstract void retryMainModelRequest();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onViewCreate(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupCreatedView(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering only while started keeps a stopped page from being refreshed. onStop must
        // unregister the same two notifications to keep this pairing.
        SollavoDataStore.getInstance().registerListeners(this, SollavoDataStore.CURRENT_SHOW_NOTIFICATION, SollavoDataStore.PLAYING_SONGS_NOTIFICATION);
    }

    @Override
    public void onStop() {
        super.onStop();
        SollavoDataStore.getInstance().unregisterListeners(this, SollavoDataStore.CURRENT_SHOW_NOTIFICATION, SollavoDataStore.PLAYING_SONGS_NOTIFICATION);
    }

    @Override
    public void onResume() {
        super.onResume();
        isActuallyVisible = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isActuallyVisible = false;
    }

    @Override
    public void onModelFetched(String notificationName, Object fetchedModel) {
        // The subclass hook runs before refreshPage, so anything it takes from the notification is
        // in place when the page redraws.
        notifiedModelFetched(notificationName, fetchedModel);
        // The store is read here rather than fetchedModel, so refreshPage always gets the latest
        // show and song, whichever notification arrived.
        ShowModel show = SollavoDataStore.getInstance().getCurrentShow();
        PlayingSongsModel songs = SollavoDataStore.getInstance().getPlayingSongs();
        SongModel song = songs != null ? songs.getCurrentSong() : null;
        // Live only when the show is live and the songs either aren't known yet or are live too. A
        // live show with songs null gives true, a live show with non-live songs gives false, and a
        // null show gives false.
        refreshPage(show, song, show != null && show.isLive() && (songs == null || songs.getIsLive()));
    }

    @Override
    public void onModelFetchFailed(String notificationName, Throwable throwable) {
        notifiedModelFetchFailed(notificationName, throwable);
    }

    public String getPageSourceValue() {
        // The host must be a PlayerBaseActivity and the fragment must be attached; otherwise the
        // cast or the call fails.
        return ((PlayerBaseActivity) getActivity()).getPageSourceValue();
    }

    // The pages have no error view, so there is nothing to hide.
    protected void hideErrorContainer() {
    }
}
