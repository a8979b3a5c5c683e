package com.sollavo.core.utils.analytics;

import com.sollavo.core.models.PostModel;
import com.sollavo.core.utils.Logger;

/**
 * Usage reports. No analytics service is configured, so they go to the log.
 */
public class AnalyticsHelper {

    public static void reportClosePost() {
        Logger.logD("Analytics: close post");
    }

    /**
     * The type is printed through string concatenation, so a null type logs as "null" instead of
     * failing.
     */
    public static void reportOpenPostWithType(PostModel.Type type, int index) {
        Logger.logD("Analytics: open post type=" + type + " index=" + index);
    }
}
