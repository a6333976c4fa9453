/*
 * Ad format names for setAdSpaceFormat; UNDEFINED is null.
 */
package com.evdaro.pinsightmediaplus;

public class PsmAdFormat {
	public static final String XHTML = "XHTML";
	public static final String WML = "WML";
	public static final String UNDEFINED = null;
}
