/*
 * Describes one configured station: its id, name and strapline, plus a logo resolved from a
 * drawable name to a resource id through the application context.
 */
package com.sollavo.core.models;

import android.content.Context;

import com.sollavo.core.utils.SollavoApplication;

import org.json.JSONObject;

public class StationInfo extends Model {

    public StationInfo(JSONObject json) {
        super(json);
    }

    public String getId() {
        return mJson.optString("id");
    }

    public String getName() {
        return mJson.optString("name");
    }

    public String getStrapline() {
        return mJson.optString("strapline");
    }

    /**
     * The drawable named by "logo", 0 when there is none.
     */
    public int getLogoResourceId() {
        String logo = mJson.optString("logo");
        Context context = SollavoApplication.getAppContext();
        // An unnamed logo, or a context not yet available, gives 0 without a lookup.
        if (logo.length() == 0 || context == null) {
            return 0;
        }
        // getIdentifier also returns 0 when no drawable has that name.
        return context.getResources().getIdentifier(logo, "drawable", context.getPackageName());
    }
}
