/*
 * Fills one list row from a PostModel: configure sets the title, the summary and the image of the
 * post's show, and showListenedProgress separately shows or hides the saved listening position of
 * a stream. configure only ever hides the progress line, so showing it is left to
 * showListenedProgress.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.nobexinc.v2.rc.R;
import com.sollavo.core.models.PostModel;
import com.sollavo.v2.common.PreferenceSettings;

/**
 * A row of the recent shows list: the post's image, title and summary, and how far its show was
 * listened to.
 */
public class VideoCellView extends LinearLayout {

    private SimpleDraweeView mImageView;
    private TextView mTitleView;
    private TextView mSummaryView;
    private TextView mListenedView;

    public VideoCellView(Context context) {
        super(context);
        // RecyclerView params rather than LinearLayout ones, since the cell is built in code and
        // goes into a RecyclerView row at full width.
        setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LayoutInflater.from(context).inflate(R.layout.video_cell_view, this, true);
        mImageView = (SimpleDraweeView) findViewById(R.id.video_cell_image);
        mImageView.getHierarchy().setPlaceholderImage(R.drawable.album_cover_placeholder);
        mTitleView = (TextView) findViewById(R.id.video_cell_title);
        mSummaryView = (TextView) findViewById(R.id.video_cell_summary);
        mListenedView = (TextView) findViewById(R.id.video_cell_listened);
    }

    public void configure(PostModel post) {
        mTitleView.setText(post.getTitle());
        mSummaryView.setText(post.getSummary());
        String imageUrl = post.getShow() != null ? post.getShow().getImageUrl() : null;
        // An empty or missing URL is passed as null, which clears a recycled cell's image and
        // leaves the placeholder set above.
        mImageView.setImageURI(TextUtils.isEmpty(imageUrl) ? null : Uri.parse(imageUrl));
        // A recycled cell may still show the progress of a post that had a show.
        if (post.getShow() == null) {
            mListenedView.setVisibility(GONE);
        }
    }

    public void showListenedProgress(boolean show, String streamUrl) {
        // The saved position is in milliseconds, and with show false the preferences are not read.
        // A position of 125000 formats as 125 s, shown as 02:05 in the listened string; 0 or less
        // hides the line.
        int position = show ? PreferenceSettings.getInstance().getShowPosition(streamUrl) : 0;
        if (position > 0) {
            mListenedView.setText(getContext().getString(R.string.listened_progress, DateUtils.formatElapsedTime(position / 1000)));
            mListenedView.setVisibility(VISIBLE);
        } else {
            mListenedView.setVisibility(GONE);
        }
    }
}
