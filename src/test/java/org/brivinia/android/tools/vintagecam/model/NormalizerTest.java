/*
 * Checks a new Normalizer's results for its first readings: a single reading of 100 is at distance
 * 0 and normalizes to itself, and padding 120 after 100 gives their mean, 110.
 */
package org.brivinia.android.tools.vintagecam.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NormalizerTest {

	// before ten readings, only the readings taken so far count
	@Test
	public void firstReadingsAverageOnlyThemselves() {
		assertEquals(0f, new Normalizer().getAverageDistanceTo(100, 3), 0.001f);
		assertEquals(100f, new Normalizer().getNormalized(100, 3), 0.001f);
		Normalizer padding = new Normalizer();
		assertEquals(100, padding.getNormalizedPadding(100));
		assertEquals(110, padding.getNormalizedPadding(120));
	}
}
