/*
 * Feeds results for codes 5, 6, then 5 again after its callback is removed; only the first should
 * arrive, so received must be [5].
 */
package com.lorbeza;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class GameActivityTest extends Host
{
	@Test
	public void resultsReachOnlyTheCallbackRegisteredForTheirCode()
	{
		List<Integer> received = new ArrayList<Integer>();
		activity.addActivityResultCallback(5, (requestCode, resultCode, data) -> received.add(requestCode));
		shadowOf(activity).callOnActivityResult(5, Activity.RESULT_OK, null);
		// Code 6 has no callback and must be dropped without error.
		shadowOf(activity).callOnActivityResult(6, Activity.RESULT_OK, null);
		activity.removeActivityResultCallback(5);
		shadowOf(activity).callOnActivityResult(5, Activity.RESULT_OK, null);
		assertEquals(Arrays.asList(5), received);
	}
}
