/*
 * Holds one tag's values as the configuration screen reads them from intent extras and sends them
 * back. Equality and hashing both use the tag name and the class name of the intent's component.
 * As a result, they need intent and its component to be set.
 */
package com.lanritec.PegaTag.tag;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class PegaTagInfo {
    /**
     * Tag name; "none" for a tag not yet named.
     */
    CharSequence name;
    CharSequence title;
    CharSequence summary;
    Intent intent;
    /**
     * One of the TAG_TYPE_* values from PegaTagUtil.
     */
    int type;
    Drawable background; 
    /**
     * File name of the background photo in the app's files directory, or "none".
     */
    String bg_name;
    /**
     * Index into the tag color array, not a color value; for example, 2 selects the third
     * configured color.
     */
    public int color;

    /**
    * PegaTagInfo is uniquely identified by (name, className) tuple
    */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof PegaTagInfo)) {
            return false;
        }

        PegaTagInfo that = (PegaTagInfo) o;

        if (!name.equals(that.name)) return false;
        String className = intent.getComponent().getClassName();
        String thatClassName = that.intent.getComponent().getClassName();
        if (!className.equals(thatClassName)) return false;

        return true;
    }

    /**
    * PegaTagInfo is uniquely identified by (name, className) tuple
    */
    @Override
    public int hashCode() {
        int result;
        // A null name hashes as 0. The class name is then mixed in with the usual 31 multiplier,
        // so objects that equals accepts get the same hash.
        result = (name != null ? name.hashCode() : 0);
        String className = intent.getComponent().getClassName();
        result = 31 * result + (className != null ? className.hashCode() : 0);
        return result;
    }
}
