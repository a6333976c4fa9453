/*
 * Loads an override properties file through P, checks three lookups and a value given with set,
 * then expects a second load to drop both the set value and the override.
 */
package com.evdaro.pinsightmediaplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PTest {

	@Test
	public void overrideFileReplacesOnlyTheKeysItRepeatsAndSetChangesMemoryOnly() {
		P.loadSdkProps("psm_override.properties");
		assertEquals("5", P.get("CONNECTION_TIMEOUT"));
		assertEquals("30", P.get("AD_REFRESH_TIME"));
		assertNull(P.get("NO_SUCH_KEY"));

		P.set("AD_REFRESH_TIME", "7");
		assertEquals("7", P.get("AD_REFRESH_TIME"));

		// After this load the timeout is expected to read 10 again, not the override's 5.
		P.loadSdkProps("");
		assertEquals("30", P.get("AD_REFRESH_TIME"));
		assertEquals("10", P.get("CONNECTION_TIMEOUT"));
	}
}
