/*
 * Subclasses call setContentView with their own layout as usual, and it is placed inside a shared
 * drawer layout. The toolbar, drawer lock and optional search menu are then configured from the
 * subclass hooks. The drawer list is built from the client features held by the data store, and a
 * tap navigates to the page's screen unless it is the current one.
 */
package com.sollavo.v2.activities;

import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.nobexinc.v2.rc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts the screen's layout into a drawer layout with a toolbar above it and the mini player
 * below it. The drawer lists the station's pages.
 */
public abstract class DrawerBaseActivity extends PlayerBaseActivity {

    private DrawerLayout mDrawerLayout;
    private Toolbar mToolbar;
    protected SearchView mSearchView;

    @Override
    public void setContentView(int layoutResID) {
        // The shell layout must be set first, because the screen's layout is inflated into its
        // content_frame and onContentViewSet then finds the drawer and toolbar in it.
        super.setContentView(R.layout.drawer_activity);
        getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.content_frame), true);
        onContentViewSet();
    }

    /**
     * The toolbar title is read first, so the hooks that depend on it answer for this screen.
     */
    protected void onContentViewSet() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setToolbarTitle(getToolbarTitle());
        // Only a main screen gets the menu icon; on other screens the drawer is locked closed so
        // it cannot be swiped open.
        if (isMainScreen()) {
            mToolbar.setNavigationIcon(R.drawable.ic_drawer);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDrawer();
                }
            });
        } else {
            lockDrawer();
        }
        if (shouldInflateMenu()) {
            mToolbar.inflateMenu(R.menu.search_menu);
            // mSearchView stays null unless shouldInflateMenu returns true.
            mSearchView = (SearchView) MenuItemCompat.getActionView(mToolbar.getMenu().findItem(R.id.action_search));
        }
        setupDrawerPages();
    }

    protected abstract String getToolbarTitle();

    protected boolean isMainScreen() {
        return false;
    }

    protected PageModel.Type getDrawerItemType() {
        return null;
    }

    protected boolean shouldInflateMenu() {
        return false;
    }

    /**
     * Lists the pages of the client features; tapping another page than this screen's opens it.
     */
    protected void setupDrawerPages() {
        // types and names are parallel lists, so a tapped list position indexes the matching type.
        final List<PageModel.Type> types = new ArrayList<PageModel.Type>();
        List<String> names = new ArrayList<String>();
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        if (features != null) {
            for (PageModel page : features.getPagesModel().getPages()) {
                // Pages without a type are skipped in both lists, which keeps them aligned; with
                // no features yet the drawer is empty.
                if (page.getType() != null) {
                    types.add(page.getType());
                    names.add(getString(page.getType() == PageModel.Type.RECENTSHOWS ? R.string.page_recent_shows : R.string.page_player));
                }
            }
        }
        ListView list = (ListView) findViewById(R.id.drawer_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
                PageModel.Type type = types.get(position);
                // The default getDrawerItemType of null never matches, so on such a screen every
                // tap navigates.
                if (type != getDrawerItemType()) {
                    // RECENTSHOWS opens the tabs screen and any other type opens the expanded
                    // player, matching the labels above.
                    Class<?> page = type == PageModel.Type.RECENTSHOWS ? TabsBaseActivity.class : ExpandedPlayerActivity.class;
                    // Animated, with the current screen kept, and with clear-top so an existing
                    // instance is brought forward.
                    startActivity(new Intent(DrawerBaseActivity.this, page), null, true, false, true);
                }
            }
        });
    }

    protected void setToolbarTitle(String title) {
        mToolbar.setTitle(title);
    }

    protected void lockDrawer() {
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    protected void unlockDrawer() {
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    protected void openDrawer() {
        mDrawerLayout.openDrawer(GravityCompat.START);
    }

    protected void closeExpandedPlayer() {
        finish();
    }
}
