/*
 * Creates a loader for the rewarded ad format (code 3) for one unit ID. If AppContextHolder has no
 * context yet and a context is given, it first stores that context's application context there.
 */
package com.vallania.sdk.ads.rewardads;

import android.content.Context;

import com.vallania.sdk.base.common.AdController;
import com.vallania.sdk.base.common.AppContextHolder;

public class RewardedAdController
{
	public RewardedAdController(final Context context, final String unitId)
	{
		if (AppContextHolder.getInstance().getAppContext() == null && context != null)
		{
			AppContextHolder.getInstance().appContext = context.getApplicationContext();
		}
		if (adLoader == null)
		{
			// 3 is the rewarded ad format
			adLoader = new AdController(3, unitId);
		}
	}

	public AdController adLoader;
}
