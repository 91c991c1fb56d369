package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

/** Stand-in for cocos2d-x's activity: the engine's GL view from onCreateView() is the content. */
public class Cocos2dxActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Unlike cocos2d-x, no renderer is attached here.
		this.setContentView(this.onCreateView());
	}

	public Cocos2dxGLSurfaceView onCreateView()
	{
		return new Cocos2dxGLSurfaceView(this);
	}
}
