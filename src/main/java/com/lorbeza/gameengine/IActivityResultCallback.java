/*
 * Single-method interface, so a lambda can serve as GameActivity's result callback for one request
 * code.
 */
package com.lorbeza.gameengine;

import android.content.Intent;

/**
 * Receives the activity results that GameActivity routes to the request code it was registered for.
 */
public interface IActivityResultCallback
{
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
