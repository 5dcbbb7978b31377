package org.brivinia.android.tools.vintagecam.model;

/**
 * holds the values for a settings.
 *
 */
public class StringProperty {

	/**
	 * Key shared by all entries of one setting; several rows may carry the same name.
	 */
	public String name;
	public String value;
	public boolean selected;
}
