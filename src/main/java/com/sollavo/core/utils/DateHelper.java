/*
 * Names three tenses for classifying a time as past, ongoing or future.
 */
package com.sollavo.core.utils;

public class DateHelper {
    public enum Tense {
        PAST, ONGOING, FUTURE
    }
}
