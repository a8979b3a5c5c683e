/*
 * Reads the notification params passed by the launcher into a JSON object, lays out the screen,
 * and sends each change of the toolbar search text to whatever page fragment sits in the page
 * container. The page itself is added by showPages. showPages runs on every start and again
 * whenever the data store announces fetched client features. It does nothing until the features
 * exist or while a page is already in the container, so these repeated calls don't stack pages.
 * getUniquePayload later reads single values from the parsed params.
 */
package com.sollavo.v2.activities;

import android.os.Bundle;
import android.support.v7.widget.SearchView;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.fragments.BaseFragment;
import com.sollavo.v2.fragments.RecentShowsFragment;
import com.nobexinc.v2.rc.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen: shows the page of the client features (the recent shows) once they are known,
 * with the notification params it was opened with.
 */
public class TabsBaseActivity extends DrawerBaseActivity {

    /**
     * Null when the screen was opened without params, or with params that are not valid JSON.
     */
    private JSONObject mNotificationParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String params = getIntent().getStringExtra(SplashActivity.NOTIFICATION_PARAMS);
        if (params != null) {
            try {
                mNotificationParams = new JSONObject(params);
            } catch (JSONException e) {
                // Bad JSON is only logged, and the screen goes on as if it had been opened without
                // params.
                Logger.logE("TabsBaseActivity: bad notification params " + params);
            }
        }
        setContentView(R.layout.tabs_activity);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves the submit to the SearchView's default handling; only
                // text changes are forwarded.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The page is looked up on each change instead of being kept in a field, so it
                // follows the fragment currently in the container. Typing before any page exists
                // does nothing.
                BaseFragment page = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.page_container);
                if (page != null) {
                    page.searchProcessing(newText);
                }
                return false;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Running on every start covers features that were cached before the screen appeared, when
        // no notification will come.
        showPages();
    }

    @Override
    protected void notifiedModelFetched(String notificationName, Object model) {
        if (SollavoDataStore.CLIENT_FEATURES_NOTIFICATION.equals(notificationName)) {
            // Other notifications are ignored; only the client features decide whether a page can
            // be shown.
            showPages();
        }
    }

    private void showPages() {
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        // Returns while the features are still unknown, since the notification calls back later.
        // Also returns when a page is already present, for example after a restart or a recreated
        // activity whose fragment was restored.
        if (features == null || getSupportFragmentManager().findFragmentById(R.id.page_container) != null) {
            return;
        }
        setupDrawerPages();
        if (features.getPageModel(PageModel.Type.RECENTSHOWS) != null) {
            BaseFragment page = new RecentShowsFragment();
            page.setParentSearchView(mSearchView);
            // commitNow adds the fragment synchronously, so the container check in the next
            // showPages call already sees it. Without a RECENTSHOWS page model nothing is added,
            // and later calls try again.
            getSupportFragmentManager().beginTransaction().add(R.id.page_container, page).commitNow();
        }
    }

    /**
     * A value of the notification params this screen was opened with; null without params.
     */
    public String getUniquePayload(String key) {
        // With params present, optString gives "" for a missing key, so null means only that there
        // were no usable params.
        return mNotificationParams != null ? mNotificationParams.optString(key) : null;
    }

    public SearchView getSearchViewFoFragments() {
        return mSearchView;
    }

    @Override
    protected String getToolbarTitle() {
        return SollavoDataStore.getInstance().getCurrentStationName();
    }

    @Override
    protected boolean isMainScreen() {
        return true;
    }

    @Override
    protected PageModel.Type getDrawerItemType() {
        return PageModel.Type.RECENTSHOWS;
    }

    @Override
    protected boolean shouldInflateMenu() {
        return true;
    }
}
