package org.brivinia.android.tools.vintagecam.model;

/**
 * holds the values for a settings.
 *
 */
public class TwoIntProperty {
	/**
	 * Key shared by all entries of one setting; several rows may carry the same name.
	 */
	public String name;
	public int val1;
	public int val2;
	public boolean selected;

}
