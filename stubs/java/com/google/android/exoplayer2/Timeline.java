// Stand-in for the ExoPlayer 2 library: a timeline of one window.
package com.google.android.exoplayer2;

public final class Timeline {

    private final boolean _isSeekable;
    private final boolean _isDynamic;

    public Timeline(boolean isSeekable, boolean isDynamic) {
        _isSeekable = isSeekable;
        _isDynamic = isDynamic;
    }

    /**
     * windowIndex is ignored; the library's Timeline is abstract and can hold many windows.
     */
    public Window getWindow(int windowIndex, Window window) {
        window.isSeekable = _isSeekable;
        window.isDynamic = _isDynamic;
        return window;
    }

    public static final class Window {
        public boolean isSeekable;
        public boolean isDynamic;
    }
}
