/*
 * Fakes connections. connect answers on the next main-looper turn without reaching Play services,
 * and a failure's ConnectionResult carries no error code, unlike the library's.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

/**
 * Stand-in for Google Play services' GoogleApiClient: connect() signs in and calls back
 * on the main thread, unless a test has told it to refuse.
 */
public class GoogleApiClient
{
	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder
	{
		private final GoogleApiClient m_client = new GoogleApiClient();

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
		{
			this.m_client.m_callbacks = callbacks;
			this.m_client.m_failedListener = failedListener;
		}

		public GoogleApiClient build()
		{
			return this.m_client;
		}
	}

	private ConnectionCallbacks m_callbacks;
	private OnConnectionFailedListener m_failedListener;
	private boolean m_connected = false;
	private boolean m_refuse = false;

	/** A test's own call: whether the connections from now on are refused. */
	public void refuseConnections(boolean refuse)
	{
		this.m_refuse = refuse;
	}

	public void connect()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				GoogleApiClient.this.m_connected = !GoogleApiClient.this.m_refuse;
				if (GoogleApiClient.this.m_connected)
					GoogleApiClient.this.m_callbacks.onConnected(null);
				else
					GoogleApiClient.this.m_failedListener.onConnectionFailed(new ConnectionResult());
			}
		});
	}

	public boolean isConnected()
	{
		return this.m_connected;
	}
}
