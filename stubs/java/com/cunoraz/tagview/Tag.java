// Stand-in for the Tag model of Cunoraz TagView (com.cunoraz:tagview): no registry serves the library.
// Public fields, as the app sets them directly.
package com.cunoraz.tagview;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

public class Tag {
    public String text;
    public int tagTextColor = Color.WHITE;
    public boolean isDeletable;
    /** Background of the tag's view; none when null. */
    public Drawable background;

    public Tag(String text) {
        this.text = text;
    }
}
