/*
 * Connects a GoogleApiClient built in onCreate and turns its two callbacks into the subclass's
 * onSignInSucceeded or onSignInFailed. The client exists only after onCreate, so sign-in and
 * isSignedIn need it to have run. isSignedIn asks the client rather than remembering the last
 * callback.
 */
package com.ixmelix.zombieslash;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import org.cocos2dx.lib.Cocos2dxActivity;

/** A cocos2d-x activity that signs in to Google Play Games and tells the game how the sign-in went. */
public abstract class BaseGameActivity extends Cocos2dxActivity
	implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	private static final String LOG_TAG = "BaseGameActivity";

	// the client for Google Play Games
	private GoogleApiClient m_apiClient = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The activity registers as both callback and failure listener, so every outcome of
		// connect() reaches the two methods below.
		this.m_apiClient = new GoogleApiClient.Builder(this, this, this).build();
	}

	public abstract void onSignInSucceeded();

	public abstract void onSignInFailed();

	public void beginUserInitiatedSignIn()
	{
		this.m_apiClient.connect();
	}

	public boolean isSignedIn()
	{
		return this.m_apiClient.isConnected();
	}

	public GoogleApiClient getApiClient()
	{
		return this.m_apiClient;
	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		Log.d(LOG_TAG, "Connected to Google Play Games.");
		this.onSignInSucceeded();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		Log.d(LOG_TAG, "Connection to Google Play Games failed.");
		this.onSignInFailed();
	}
}
