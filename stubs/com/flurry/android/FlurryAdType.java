/*
 * Stand-in for the Flurry ad types, which no registry serves in this version.
 */
package com.flurry.android;

public enum FlurryAdType
{
	BANNER,
	TAKEOVER
}
