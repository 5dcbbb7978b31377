package org.brivinia.shared.social;

/**
 * Base of the social network connectors.
 */
public abstract class Social {
}
