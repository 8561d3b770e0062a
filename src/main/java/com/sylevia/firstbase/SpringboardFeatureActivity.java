/*
 * Shows a one-time screen about the Connections feature, for logged-in users only. The Connections
 * button records a click, opens the connections pager and closes this screen. Tapping the
 * background or the exit control, or pressing back, closes it without the exit animation.
 */
package com.sylevia.firstbase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.sylevia.firstbase.connections.ConnectionsPagerActivity;

import java.lang.reflect.Method;

public class SpringboardFeatureActivity extends AbstractFirstBaseActivity implements View.OnClickListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addView("Connections");
	}
	@Override
	protected int getViewId() {
		return R.layout.springboard_feature;
	}

	@Override
	protected boolean needToBeLoggedIn() {
		return true;
	}

	@Override
	public void setUpResponseHandlers() {
		findViewById(R.id.root).setOnClickListener(this);
		findViewById(R.id.feature_exit).setOnClickListener(this);
		findViewById(R.id.connections_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.root) {
			finishWithNoAnimation();
		} else if (v.getId() == R.id.feature_exit) {
			finishWithNoAnimation();
		} else if (v.getId() == R.id.connections_button) {
			addClick("Connections");
			Intent i = new Intent(this, ConnectionsPagerActivity.class);
			startActivity(i);
			finish();
		}

	}
	
	/**
	 * Right after finish(), it calls overridePendingTransition(0, 0) through reflection to
	 * suppress the exit animation. If the call fails, the error is printed and the screen still
	 * closes.
	 */
	private void finishWithNoAnimation() {
		finish();
		try	{
			Class<?> c = Activity.class;
			Method m = c.getMethod("overridePendingTransition", int.class, int.class);
			m.invoke(this, 0, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
	    // Back is consumed here, so the default back handling and its animation never run.
	    if (keyCode == KeyEvent.KEYCODE_BACK )  {
	    	finishWithNoAnimation();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

}
