// Stand-in for the Google Cast library: the description of the media sent to a receiver.
package com.google.android.gms.cast;

public class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final int STREAM_TYPE_LIVE = 2;

    private final String mContentId;
    private String mContentType;
    private int mStreamType;
    private MediaMetadata mMetadata;

    private MediaInfo(String contentId) {
        mContentId = contentId;
    }

    public String getContentId() {
        return mContentId;
    }

    public String getContentType() {
        return mContentType;
    }

    public int getStreamType() {
        return mStreamType;
    }

    public MediaMetadata getMetadata() {
        return mMetadata;
    }

    public static class Builder {
        private final MediaInfo mInfo;

        /**
         * No check here; the Cast library rejects a null or empty content ID.
         */
        public Builder(String contentId) {
            mInfo = new MediaInfo(contentId);
        }

        public Builder setContentType(String contentType) {
            mInfo.mContentType = contentType;
            return this;
        }

        public Builder setStreamType(int streamType) {
            mInfo.mStreamType = streamType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            mInfo.mMetadata = metadata;
            return this;
        }

        public MediaInfo build() {
            return mInfo;
        }
    }
}
