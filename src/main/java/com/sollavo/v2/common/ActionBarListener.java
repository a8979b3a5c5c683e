/*
 * Turns a tapped action bar item into an intent for a show. Share opens a chooser with a
 * plain-text message, and GetInTouch opens a mail app addressed to the show's email. The show is
 * either passed with the tap or set earlier through setShow. An intent that no installed app can
 * handle is logged instead of crashing the activity.
 */
package com.sollavo.v2.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.nobexinc.v2.rc.R;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.view.KissActionBar;

import org.json.JSONObject;

/**
 * Share and get-in-touch actions for a show.
 */
public class ActionBarListener {

    private final Activity mActivity;
    /**
     * Fallback used when onActionTapped gets a null show; stays null until setShow is called.
     */
    private ShowModel mShow;

    public ActionBarListener(Activity activity) {
        mActivity = activity;
    }

    public void setShow(ShowModel show) {
        mShow = show;
    }

    /**
     * Acts on the given show, or on the one set with setShow when it is null.
     */
    public void onActionTapped(KissActionBar.ActionBarItemType type, ShowModel show) {
        if (show == null) {
            show = mShow;
        }
        if (show == null) {
            return;
        }
        Intent intent = null;
        switch (type) {
            case Share:
                intent = Intent.createChooser(getShareIntent(show), mActivity.getString(R.string.share));
                break;
            case GetInTouch:
                JSONObject getInTouch = show.getGetInTouch();
                // A missing get-in-touch object and a missing email both give an empty string,
                // which leaves the intent null so nothing starts.
                String email = getInTouch != null ? getInTouch.optString("email") : "";
                if (!TextUtils.isEmpty(email)) {
                    intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
                    intent.putExtra(Intent.EXTRA_SUBJECT, show.getName());
                }
                break;
        }
        // Reached when GetInTouch has no email, and for any type the switch does not handle.
        if (intent == null) {
            return;
        }
        try {
            mActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.logE("ActionBarListener: no app for " + type);
        }
    }

    private Intent getShareIntent(ShowModel show) {
        // The string resource is formatted with the show name, the current station name and the
        // stream URL. The text is trimmed before sharing so stray leading or trailing whitespace
        // is not sent.
        String text = mActivity.getString(R.string.share_show_text, show.getName(),
                SollavoDataStore.getInstance().getCurrentStationName(), show.getStreamUrl());
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, show.getName());
        intent.putExtra(Intent.EXTRA_TEXT, text.trim());
        return intent;
    }
}
