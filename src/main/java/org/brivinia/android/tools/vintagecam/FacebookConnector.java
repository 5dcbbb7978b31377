/*
 * Empty class with no fields or methods.
 */
package org.brivinia.android.tools.vintagecam;

public class FacebookConnector 
{
}
