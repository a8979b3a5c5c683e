/*
 * Inflates the hero layout and fills the title, subtitle and image from either a show (name and
 * description) or a song (title and artist), both through setHero. When blurring is on, setHero
 * also loads the same image URI into the background view through Fresco, with a box-blur
 * postprocessor. Blurring is checked inside setHero, so setBlurBackground must come before setShow
 * or setSong for the background to get that image.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.postprocessors.IterativeBoxBlurPostProcessor;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.nobexinc.v2.rc.R;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;

/**
 * The expanded player's hero: the show's (or the live song's) image with its title and subtitle,
 * optionally over a blurred copy of the image.
 */
public class HeroView extends FrameLayout {

    /**
     * Blur radius passed to the IterativeBoxBlurPostProcessor when the background image is
     * requested.
     */
    private static final int BLUR_RADIUS = 20;

    private SimpleDraweeView mBackgroundView;
    private SimpleDraweeView mImageView;
    private View mShowInfo;
    private TextView mTitleView;
    private TextView mSubtitleView;
    /**
     * Read by setHero and set only by setBlurBackground, which also shows or hides the background
     * view.
     */
    private boolean mBlurBackground;

    public HeroView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.hero_view, this, true);
        mBackgroundView = (SimpleDraweeView) findViewById(R.id.hero_background);
        mImageView = (SimpleDraweeView) findViewById(R.id.hero_image);
        mShowInfo = findViewById(R.id.hero_show_info);
        mTitleView = (TextView) findViewById(R.id.hero_title);
        mSubtitleView = (TextView) findViewById(R.id.hero_subtitle);
    }

    public void setBlurBackground(boolean blurBackground) {
        mBlurBackground = blurBackground;
        // Hiding the background does not clear the blurred image it already loaded.
        mBackgroundView.setVisibility(blurBackground ? VISIBLE : GONE);
    }

    public void setShowInfoVisibility(boolean visible) {
        mShowInfo.setVisibility(visible ? VISIBLE : GONE);
    }

    public void configureHeroImage() {
        // The placeholder shows while an image loads and after setHero clears the image for an
        // empty URL.
        mImageView.getHierarchy().setPlaceholderImage(R.drawable.album_cover_placeholder);
        mImageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
    }

    public void setShow(ShowModel show) {
        // The show must not be null; its name, description and image URL feed setHero.
        setHero(show.getName(), show.getDescription(), show.getImageUrl());
    }

    public void setSong(SongModel song) {
        setHero(song.getTitle(), song.getArtist(), song.getImageUrl());
    }

    private void setHero(String title, String subtitle, String imageUrl) {
        mTitleView.setText(title);
        mSubtitleView.setText(subtitle);
        if (TextUtils.isEmpty(imageUrl)) {
            // An empty or null URL clears the image and returns before the blur step, so the
            // background keeps its last blurred image.
            mImageView.setImageURI((Uri) null);
            return;
        }
        Uri uri = Uri.parse(imageUrl);
        mImageView.setImageURI(uri);
        if (mBlurBackground) {
            // Passing the old controller lets Fresco reuse it instead of building a new one for
            // each image.
            mBackgroundView.setController(Fresco.newDraweeControllerBuilder()
                    .setImageRequest(ImageRequestBuilder.newBuilderWithSource(uri)
                            .setPostprocessor(new IterativeBoxBlurPostProcessor(BLUR_RADIUS)).build())
                    .setOldController(mBackgroundView.getController())
                    .build());
        }
    }
}
