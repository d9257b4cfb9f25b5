/*
 * Holds the title and detail text of one category entry in the navigation drawer.
 */
package com.zaltalio.oneplusBlog;

class NavItem {
    String mTitle;
    String mSubtitle;

    public NavItem(String title, String subtitle) {
        mTitle = title;
        mSubtitle = subtitle;
    }
}
