/*
 * Hosts the game: onCreate makes one RelativeLayout the content view and starts the Facebook UI
 * lifecycle helper, so addView and removeView need onCreate to have run, and getUiHelper returns
 * null before it. Activity results are dispatched by request code to callbacks kept in a
 * SparseArray; a code with no callback is ignored.
 */
package com.lorbeza.gameengine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.UiLifecycleHelper;

/**
 * The engine's activity. Its content is one RelativeLayout that the add-ons attach their views to,
 * and each activity result goes to the callback registered for its request code.
 */
public class GameActivity extends Activity
{
	private RelativeLayout m_layout;
	private UiLifecycleHelper m_uiHelper;
	/**
	 * One callback per request code: registering a code again replaces the earlier callback.
	 */
	private SparseArray<IActivityResultCallback> m_activityResultCallbacks = new SparseArray<IActivityResultCallback>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		m_layout = new RelativeLayout(this);
		setContentView(m_layout);

		m_uiHelper = new UiLifecycleHelper(this, null);
		m_uiHelper.onCreate(savedInstanceState);
	}

	public void addView(View view)
	{
		m_layout.addView(view);
	}

	public void removeView(View view)
	{
		m_layout.removeView(view);
	}

	public void addActivityResultCallback(int requestCode, IActivityResultCallback callback)
	{
		m_activityResultCallbacks.put(requestCode, callback);
	}

	public void removeActivityResultCallback(int requestCode)
	{
		m_activityResultCallbacks.remove(requestCode);
	}

	public UiLifecycleHelper getUiHelper()
	{
		return m_uiHelper;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		IActivityResultCallback callback = m_activityResultCallbacks.get(requestCode);
		if (callback != null)
		{
			// The callback stays registered after it runs; only removeActivityResultCallback stops
			// later results for that code.
			callback.onActivityResult(requestCode, resultCode, data);
		}
	}
}
