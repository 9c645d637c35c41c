package com.belvivo.dataschool.data;

import com.cunoraz.tagview.Tag;

/**
 * Extension of the Tag class that adds a selected flag.
 * 
 */
public class SelectableTag extends Tag {

	private boolean selected = false;
	
	/**
	 * The selected flag starts false.
	 */
	public SelectableTag(String text) {
		super(text);
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSelected() {
		return selected;
	}

}
