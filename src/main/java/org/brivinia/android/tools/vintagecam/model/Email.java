/*
 * Plain holder for one contact's id, name, address and selection flag.
 */
package org.brivinia.android.tools.vintagecam.model;

public class Email {
	public int id;
	public String name;
	public String email;
	public boolean selected = false;
	
}
