/*
 * Holds the action types that ActionBarListener.onActionTapped switches on.
 */
package com.sollavo.v2.view;

public class KissActionBar {

    public enum ActionBarItemType {
        Share, GetInTouch
    }
}
