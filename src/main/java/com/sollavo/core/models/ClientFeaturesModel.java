/*
 * Wraps the station's client-features JSON. Its boolean switches are read straight from the JSON
 * on each call. The drawer pages are parsed once, in the constructor, into a nested PagesModel
 * that shares the same JSON object. getPageModel searches that parsed list.
 */
package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The station's switches for the app, and the pages of its drawer.
 */
public class ClientFeaturesModel extends Model {

    /**
     * Parses the "pages" array into PageModel objects once, in array order.
     */
    public static class PagesModel extends Model {
        private final List<PageModel> mPages = new ArrayList<>();

        public PagesModel(JSONObject json) {
            super(json);
            JSONArray pages = mJson.optJSONArray("pages");
            // A missing array gives an empty list. A non-object entry becomes a PageModel built
            // from null, which Model turns into an empty JSON object.
            for (int i = 0; pages != null && i < pages.length(); i++) {
                mPages.add(new PageModel(pages.optJSONObject(i)));
            }
        }

        public List<PageModel> getPages() {
            return mPages;
        }
    }

    private final PagesModel mPagesModel;

    public ClientFeaturesModel(JSONObject json) {
        super(json);
        // The pages model reads the same JSON object, not a copy.
        mPagesModel = new PagesModel(mJson);
    }

    public PagesModel getPagesModel() {
        return mPagesModel;
    }

    /**
     * The first page of the given type, null when the station has none.
     */
    public PageModel getPageModel(PageModel.Type type) {
        for (PageModel page : mPagesModel.getPages()) {
            // Pages of unknown type report a null type, so they never match a requested type.
            if (page.getType() == type) {
                return page;
            }
        }
        return null;
    }

    public boolean getShouldUseExoPlayer() {
        // An absent or non-boolean key reads as false, here and in the switches below.
        return mJson.optBoolean("shouldUseExoPlayer");
    }

    public boolean isOnDemandOnly() {
        return mJson.optBoolean("onDemandOnly");
    }

    public boolean isPushEnabled() {
        return mJson.optBoolean("pushEnabled");
    }

    public boolean isNotificationFull() {
        return mJson.optBoolean("notificationFull");
    }

    public boolean isDownloadsEnabled(boolean defaultValue) {
        // The caller's default applies only when the key is absent or isn't a boolean.
        return mJson.optBoolean("downloadsEnabled", defaultValue);
    }

    public boolean shouldWaitForPreRoll() {
        return mJson.optBoolean("waitForPreRoll");
    }

    public boolean isSCInWebView() {
        return mJson.optBoolean("soundCloudInWebView");
    }

    public String getStatioLogoUrl() {
        // Gives "" when the station sends no logo URL.
        return mJson.optString("stationLogoUrl");
    }
}
