/*
 * Stand-in for the Flurry ad sizes, which no registry serves in this version.
 */
package com.flurry.android;

public enum FlurryAdSize
{
	BANNER_BOTTOM,
	FULLSCREEN
}
