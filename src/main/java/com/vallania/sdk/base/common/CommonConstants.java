/*
 * Resolves the server URLs the SDK calls and holds shared codes, with hosts decoded from encoded
 * strings at class load. getHost, and each URL built on it, picks a base host in a fixed order.
 * First comes the "vallania.host" System property if non-empty, then a developer host chosen by
 * the app's PRIMARY_DOMAIN meta-data, then the default online host; a path constant is then
 * appended. The developer host starts empty and only takes effect after loadDeveloperPrimaryDomain
 * or applyDeveloperPrimaryDomain runs.
 */
package com.vallania.sdk.base.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.ZmBase64Codec;

import java.util.Locale;

public class CommonConstants
{
	public static final int DNT_OFF_VALUE = 0;
	public static final int DNT_ON_VALUE = 1;
	public static final int COPPA_OFF_VALUE = 0;
	public static final int COPPA_ON_VALUE = 1;
	/**
	 * Marks a privacy flag as not yet set, apart from the 0 and 1 off/on values above.
	 */
	public static final int PRIVACY_STATUS_UNSET = -1;

	public static final String META_PRIMARY_DOMAIN = "com.vallania.sdk.PRIMARY_DOMAIN";

	/**
	 * Decoded once when the class loads. The getters below return these values as they are or with
	 * a path appended.
	 */
	private static final String AD_ONLINE_HOST = ZmBase64Codec.decode(
			"HiX+3BaDQod80HvzcTKUfAvWqCAg6VLnxDW6ZBa9LSdG");
	private static final String AD_ONLINE_HOST_US = ZmBase64Codec.decode(
			"HiX+3BaDQod80HvzcTKUfAVWqQKubUM8RMChU/zkzOszClPz");
	private static final String AD_ONLINE_HOST_FR = ZmBase64Codec.decode(
			"HiX+3BaDQod80HvzcTKUf+TkqQKubUM8RMChU/zkzOszClPz");
	private static final String AD_ONLINE_HOST_SG = ZmBase64Codec.decode(
			"HiX+3BaDQod80HvzcTKUfAM1qQKubUM8RMChU/zkzOszClPz");
	private static final String AD_BACKUP_HOST = ZmBase64Codec.decode(
			"HiX+3BaDQod80HvzcTKUfXUUzGr9Jxs8Wi2fF/zr");

	private static final String AD_PRE_HOST = ZmBase64Codec.decode(
			"HiX+3BaDQod80HvzMaoBFrPBqCAg6VLnxDW6ZBa9LSdG");

	private static final String AD_TEST_HOST = ZmBase64Codec.decode(
			"HiX+3UPJQGvK+VHGXveJy+M+oOq6Of8nxD6Uwxf0Pv==");

	public static final String DEFAULT_EVENT_URL = ZmBase64Codec.decode(
			"HiX+3BaDQod7+NB5qbn6fXUUzGr9Jxs8Wi2fF/zr");

	/**
	 * Used as a String.format pattern, with the trimmed bidding server from a token as its one
	 * argument.
	 */
	private static final String AD_BIDDING_DYNAMIC_HOST_TEMPLATE = ZmBase64Codec.decode(
			"HiX+3BaDQoUK+pMzcTIU3jD+T4SubUU4xv==");

	public static final String VALLANIA_URL = ZmBase64Codec.decode(
			"HiX+3BaDQodsAVJGQJRDZgxZoO1HgxsMUb=="
	);

	public static final String UPLOAD_URL = ZmBase64Codec.decode(
			"HiX+3BaDQode+HpGQJRDZgxZoO1HgxsMUDgwZ8aJvCcSElBV"
	);

	public static final String WEB_VIEW_BASEURL = ZmBase64Codec.decode(
			"HiX+3BaDQodt0HiGQJRDZgxZoO1HgxsMUbWDFwvRSSD4gb=="
	);

	public static final String DEFAULT_OM_JS = ZmBase64Codec.decode(
			"HiX+3BaDQodt0HiGQJRDZgxZoO1HgxsMUDGg3NzaTodLEUuVqERrkCu0LJ=="
	);

	public static final String HOST = ZmBase64Codec.decode(
			"kLXExtcrLCvjClPSjJj1Bb=="
	);

	public static final String VALLANIA_CDN_HOST = ZmBase64Codec.decode(
			"kDXfxtcrLCvjClPSjJj1Bb=="
	);

	public static final String DRAVIVAN_HOST = ZmBase64Codec.decode(
			"xLG+dwhJSSi2+pM5Xbw="
	);

	public static final String AD_BIDDING_DEFAULT_TOKEN_PREFIX = "zMaticoobidding";

	public static final int BLACK_DEVICE_STATE = 1;

	public static int GOOGLE_ATP_ID = -1;
	
	/**
	 * The developer host picked from PRIMARY_DOMAIN; empty means none. It is volatile, so a host
	 * set on one thread is seen by getters on other threads.
	 */
	private static volatile String sDeveloperHost = "";

	/**
	 * The setting that points every server call at another host, e.g. a local test server: the
	 * System property "vallania.host" holding a base URL such as "http://127.0.0.1:8080". Unset or
	 * empty, the encoded hosts above apply.
	 */
	public static final String HOST_PROPERTY = "vallania.host";

	/**
	 * Read on every call, so setting or clearing the property at run time changes the next URL. It
	 * may return null, which callers treat like empty through TextUtils.isEmpty.
	 */
	private static String localHost()
	{
		return System.getProperty(HOST_PROPERTY);
	}

	/**
	 * Reads PRIMARY_DOMAIN from the app's manifest meta-data, preferring the application context.
	 * A null context or missing meta-data still passes null to applyDeveloperPrimaryDomain, which
	 * clears the developer host. A failed lookup, such as PackageManager's NameNotFoundException,
	 * also clears it.
	 */
	public static void loadDeveloperPrimaryDomain(Context context)
	{
		String primaryDomain = null;
		try
		{
			if (context != null)
			{
				final Context appContext = context.getApplicationContext();
				final Context safeContext = appContext != null ? appContext : context;
				final ApplicationInfo applicationInfo = safeContext
						.getPackageManager()
						.getApplicationInfo(safeContext.getPackageName(), PackageManager.GET_META_DATA);
				final Bundle metaData = applicationInfo != null
						? applicationInfo.metaData
						: null;
				if (metaData != null)
				{
					primaryDomain = metaData.getString(META_PRIMARY_DOMAIN);
				}
			}
			applyDeveloperPrimaryDomain(primaryDomain);
		}
		catch (Throwable e)
		{
			sDeveloperHost = "";
			VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
					LogFormatter.format("    >> [CommonConstants] loadDeveloperPrimaryDomain failed: ", e));
		}
	}

	public static void applyDeveloperPrimaryDomain(String primaryDomain)
	{
		try
		{
			final String host = resolveDeveloperHost(primaryDomain);
			// Stored even when empty, so an unknown value clears a host set earlier. Example: "de"
			// resolves to "", which is stored and logged as invalid.
			sDeveloperHost = host;
			if (!TextUtils.isEmpty(primaryDomain) && TextUtils.isEmpty(host))
			{
				VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
						"    >> [CommonConstants] PRIMARY_DOMAIN invalid, ignore raw=" + primaryDomain);
			}
			else if (!TextUtils.isEmpty(host))
			{
				VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
						"    >> [CommonConstants] PRIMARY_DOMAIN locked host=" + host);
			}
		}
		catch (Throwable e)
		{
			sDeveloperHost = "";
			VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
					LogFormatter.format("    >> [CommonConstants] applyDeveloperPrimaryDomain failed: ", e));
		}
	}

	public static String resolveDeveloperHost(String primaryDomain)
	{
		if (primaryDomain == null)
		{
			return "";
		}
		// Locale.US keeps lowercasing independent of the device locale. Example: " US " becomes
		// "us" and picks the US host, while "de" or "" falls through to "".
		final String domain = primaryDomain.trim().toLowerCase(Locale.US);
		if ("us".equals(domain))
		{
			return AD_ONLINE_HOST_US;
		}
		if ("fr".equals(domain))
		{
			return AD_ONLINE_HOST_FR;
		}
		if ("sg".equals(domain))
		{
			return AD_ONLINE_HOST_SG;
		}

		return "";
	}

	public static boolean isDeveloperHostLocked()
	{
		try
		{
			// isOnlineMode always returns true, so this is true exactly when a developer host is
			// set.
			return isOnlineMode() && !TextUtils.isEmpty(sDeveloperHost);
		}
		catch (Throwable e)
		{
			VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
					LogFormatter.format("    >> [CommonConstants] isDeveloperHostLocked failed: ", e));
			return false;
		}
	}

	private static boolean isOnlineMode()
	{
		return true;
	}

	public static String getHost()
	{
		if (!TextUtils.isEmpty(localHost()))
		{
			return localHost();
		}
		if (!TextUtils.isEmpty(sDeveloperHost))
		{
			return sDeveloperHost;
		}
		return AD_ONLINE_HOST;
	}

	/**
	 * Gives the same result as getHost, because isOnlineMode returns true.
	 */
	public static String getOnlineHost()
	{
		if (!TextUtils.isEmpty(localHost()))
		{
			return localHost();
		}
		if (isDeveloperHostLocked())
		{
			return sDeveloperHost;
		}
		return AD_ONLINE_HOST;
	}

	/**
	 * Ignores the developer host: only the property overrides the backup host.
	 */
	public static String getBackupHost()
	{
		if (!TextUtils.isEmpty(localHost()))
		{
			return localHost();
		}
		return AD_BACKUP_HOST;
	}

	public static final String PATH_LOG_UPLOAD = "/logs/upload";

	/**
	 * Where LoggingApiProvider posts its log batches: with the host setting, that host plus
	 * PATH_LOG_UPLOAD; unset or empty, UPLOAD_URL.
	 */
	public static String getUploadUrl()
	{
		if (!TextUtils.isEmpty(localHost()))
		{
			return localHost() + PATH_LOG_UPLOAD;
		}
		return UPLOAD_URL;
	}

	/**
	 * Where events go before an app setting names an event_url: with the host setting, that host;
	 * unset or empty, DEFAULT_EVENT_URL.
	 */
	public static String getDefaultEventUrl()
	{
		if (!TextUtils.isEmpty(localHost()))
		{
			return localHost();
		}
		return DEFAULT_EVENT_URL;
	}

	public static final String PATH_APP_SETTING = "/appsetting";

	public static final String PATH_AD_TYPE_SETTING = "/adtypeSetting";

	public static final String PATH_AD_UNIT_SETTING = "/unitSetting";
	
	public static String getInlineUrl(){
		return getHost() + PATH_GOOGLE_INLINE_URL;
	}

	public static String getAppSetting()
	{
		return getHost() + PATH_APP_SETTING;
	}

	public static String getAdTypeSetting()
	{
		return getHost() + PATH_AD_TYPE_SETTING;
	}

	public static String getAdUnitSetting()
	{
		return getHost() + PATH_AD_UNIT_SETTING;
	}

	public static final String PATH_AD = "/ad";

	/**
	 * Uses the given server as is; neither the property nor the developer host applies here.
	 */
	public static String getAdLoadUrl(String server)
	{
		return server + PATH_AD;
	}

	public static final String PATH_BIDDING = "/bidding";
	public static final String PATH_GOOGLE_INLINE_URL = "/googleInlineUrl";

	public static String getAdBiddingUrl()
	{
		return getHost() + PATH_BIDDING;
	}

	public static final String PATH_GET_BIDDING_RESULT = "/getBiddingResult";

	private static String defaultAdBiddingResultUrl(String server)
	{
		return server + PATH_GET_BIDDING_RESULT;
	}

	public static String getAdBiddingResultUrl(String server, String token)
	{
		return getAdBiddingResultUrlImp(server, token);
	}

	private static String getAdBiddingResultUrlImp(String server, String token)
	{
		// The property wins even over a token that names a server.
		if (!TextUtils.isEmpty(localHost()))
		{
			return defaultAdBiddingResultUrl(localHost());
		}
		if (TextUtils.isEmpty(token))
		{
			return defaultAdBiddingResultUrl(server);
		}

		// the bidding server is the part of the token before the first '@'
		String[] tokenParts = token.split("@");
		if (tokenParts == null || tokenParts.length < 2)
		{
			return defaultAdBiddingResultUrl(server);
		}

		String biddingServer = tokenParts[0];
		if (TextUtils.isEmpty(biddingServer))
		{
			return defaultAdBiddingResultUrl(server);
		}

		String biddingServerUrl = String.format(AD_BIDDING_DYNAMIC_HOST_TEMPLATE, biddingServer.trim());
		return biddingServerUrl + PATH_GET_BIDDING_RESULT;
	}

	/**
	 * Ad format codes. REWARDED matches the 3 that RewardedAdController passes to AdController.
	 */
	public static final int BANNER = 1;

	public static final int INTERSTITIAL = 2;

	public static final int REWARDED = 3;

	public static final int NATIVE = 4;

	public static final int INTERACT = 5;

	public static final int SPLASH = 6;

}
