/*
 * Gives each stream container an integer code and converts codes back to StreamType.
 */
package com.sollavo.core.player.streamer;

public class StreamingConsts {

    public enum StreamType {
        UNKNOWN(0), MP3(1), AAC(2), HLS(3);

        public final int value;

        StreamType(int value) {
            this.value = value;
        }

        /**
         * Any unmatched code, e.g. 7, yields UNKNOWN instead of throwing.
         */
        public static StreamType parse(int value) {
            for (StreamType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }
}
