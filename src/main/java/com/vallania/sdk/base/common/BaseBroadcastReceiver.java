/*
 * Base for receivers of ad-activity events sent through LocalBroadcastHelper. A sender builds an
 * intent from an action, a broadcast ID and selected map data, then sends it through the
 * application context's helper. A subclass supplies the IntentFilter that register uses. register
 * must come before unregister: register stores the context that unregister needs and then clears.
 * Each failure is caught and logged, not thrown.
 */
package com.vallania.sdk.base.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.components.AdActivity;
import com.vallania.sdk.flow.components.AdActivityLifecycleReceiver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BaseBroadcastReceiver extends BroadcastReceiver
{
	/**
	 * Fixed at construction. sendBroadcastAction puts an ID of the same kind under the
	 * "broadcastIdentifier" extra.
	 */
	public final long broadcastId;

	public BaseBroadcastReceiver(final long broadcastId)
	{
		this.broadcastId = broadcastId;
	}

	/**
	 * Sends a local broadcast that ad activities can handle through {@link BaseBroadcastReceiver}.
	 *
	 * @param adActivity             The {@link AdActivity} whose application context sends the broadcast
	 * @param broadcastIdentifier    The unique broadcast ID
	 * @param broadcastAction        The action used to identify this type of broadcast
	 * @param broadcastData          Extra ad data passed on as intent extras
	 */
	public static void sendBroadcastAction(final AdActivity adActivity,
			final long broadcastIdentifier,
			final String broadcastAction,
			final ConcurrentHashMap<String, Object> broadcastData)
	{
		try
		{
			final Intent intent = new Intent(broadcastAction);
			intent.putExtra("broadcastIdentifier", broadcastIdentifier);
			// Only the configuration entry of the map is carried over; see putIntentData.
			putIntentData(broadcastData, intent);
			// The activity is cast to Context and its application context is used. A null
			// adActivity therefore throws here, the failure is only logged, and no broadcast is
			// sent.
			LocalBroadcastHelper.getInstance(((Context) adActivity).getApplicationContext()).sendBroadcast(intent);
		}
		catch (Exception e)
		{
			VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
					VideoLogFormatter.format(
							"    >> [BaseBroadcastReceiver] broadcastAction Failed: ", e));
		}
	}

	/**
	 * Copies only the "ad_activity_configuration" entry, as a Configuration under
	 * "broadcast_ad_configuration", and skips all other keys. A value that is not a Configuration,
	 * or a null key, throws; that ends the loop and is logged. A null map does nothing.
	 */
	public static void putIntentData(Map<String, Object> dataMap, Intent intent)
	{
		if (dataMap != null)
		{
			try
			{
				for (Map.Entry<String, Object> entry : dataMap.entrySet())
				{
					Map.Entry<String, Object> next = entry;
					String key = next.getKey();
					Object value = next.getValue();
					if (key.equals("ad_activity_configuration"))
					{
						intent.putExtra("broadcast_ad_configuration",
								(Configuration) value);
					}
				}
			}
			catch (Exception e)
			{
				VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
						VideoLogFormatter.format(
								"    >> [BaseBroadcastReceiver]  putIntentData Failed: ", e));
			}
		}
	}

	public abstract IntentFilter getIntentFilter();

	/**
	 * Registers the given receiver, not this object, against this class's filter. It keeps ctx so
	 * that unregister reaches the helper for the same context.
	 */
	public final void register(AdActivityLifecycleReceiver receiver, Context ctx)
	{
		context = ctx;
		try
		{
			LocalBroadcastHelper.getInstance(context).registerReceiver(getIntentFilter(), receiver);
		}
		catch (Exception e)
		{
			VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
					VideoLogFormatter.format(
							"    >> [BaseBroadcastReceiver]  register Failed: ", e));
		}
	}

	public final void unregister(BroadcastReceiver receiver)
	{
		try
		{
			// Returns early when register never ran or unregister already did, since context is
			// then null.
			if (context == null || receiver == null)
			{
				return;
			}
			LocalBroadcastHelper.getInstance(context).unregisterReceiver(receiver);
			// Clearing context makes a second unregister a no-op.
			context = null;
		}
		catch (Exception e)
		{
			VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
					VideoLogFormatter.format(
							"    >> [BaseBroadcastReceiver]  unregister Failed: ", e));
		}
	}

	public Context context;
}
