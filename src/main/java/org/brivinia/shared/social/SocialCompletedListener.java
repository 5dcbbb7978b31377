package org.brivinia.shared.social;

/**
 * Tells how a social network interaction ended.
 */
public interface SocialCompletedListener {
	/**
	 * SharingFragment goes on to the e-mail only after this callback.
	 */
	public void interactionSuccess();
	public void interactionError(String error);
	public void interactionCancelled();
}
