/*
 * Hosts one banner view inside a FrameLayout and relays lifecycle events from a DravivanBannerAd
 * loader to a BannerAdListener. The loader reports through the bannerAdCallBacks object, whose
 * handlers share mCurrentContentView: a finished load replaces the previous view, and a close,
 * certain show errors or destroy() tear it down. Set the listener before calling loadAd, because a
 * delivered view is only attached while a listener is present.
 */
package com.dravivan.sdk.ad.banner;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.ads.banner.DravivanBannerAd;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.DravivanIds;
import com.vallania.sdk.base.common.executor.MainThread;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.AdTypeSettingHolder;
import com.vallania.sdk.callbacks.AppLeaveAdCallback;
import com.vallania.sdk.flow.components.BannerBaseComponent;
import com.vallania.sdk.flow.components.banner.VisibilityTrackingView;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;
import com.vallania.sdk.utils.OmsdkUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class BannerAd extends FrameLayout implements View.OnAttachStateChangeListener {

	private final BannerAdOptions mAdOptions;
	private Map<String, Object> mLocalExtra = null;
	private final DravivanBannerAd mBannerImp;
	private BannerAdListener mListener;
	/**
	 * Static, so it is shared by every BannerAd; it is incremented on each load result (view or
	 * error) and never decremented here.
	 */
	public static AtomicInteger bannerAdCount = new AtomicInteger();
	/**
	 * The last view delivered by the loader; destroyContext acts on it only when it is a
	 * VisibilityTrackingView.
	 */
	private View mCurrentContentView;

	AppLeaveAdCallback bannerAdCallBacks = new AppLeaveAdCallback() {
		public void onAdStart(DravivanIds ids) {
		}

		@Override
		public void onAdComplete(final DravivanIds ids, final View view) {
			bannerAdCount.incrementAndGet();
			try {
				// The previous view is torn down before being replaced, so a second load of the
				// same BannerAd does not leave the old view behind.
				destroyContext(mCurrentContentView, "sdk_ad_complete");
				mCurrentContentView = view;
				BannerAdListener listener = mListener;
				// Without a listener, or if the view already has a parent, the view is stored but
				// not added; addView on a view that has a parent would throw.
				if (listener != null && view != null && view.getParent() == null) {
					ViewGroup.LayoutParams vp = view.getLayoutParams();
					ViewGroup.LayoutParams target = BannerAd.this.getLayoutParams();
					// Copies the ad view's size onto this container, so a 320x50 view makes the
					// container 320x50; any exception here is logged by the catch below.
					if (target == null) {
						BannerAd.this.setLayoutParams(new ViewGroup.LayoutParams(vp.width, vp.height));
					} else {
						target.width = vp.width;
						target.height = vp.height;
						BannerAd.this.setLayoutParams(target);
					}
					// Clears old children so the container holds exactly one ad view.
					BannerAd.this.removeAllViews();
					BannerAd.this.addView(view);
					// Each event is sent through every overload: the deprecated String form, then
					// the DravivanIds forms. Listeners override whichever they use.
					listener.onBannerAdReady(ids.getUnitId(), BannerAd.this);
					listener.onBannerAdReady(ids, BannerAd.this);
					listener.onBannerAdReady(ids);
				}
			} catch (Throwable tr) {
				VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
						"Failed on onAdComplete in BannerAd", tr);
			}
		}

		@Override
		public void onAdError(final DravivanIds ids, final ComponentError componentError) {
			bannerAdCount.incrementAndGet();
			try {
				BannerAdListener listener = mListener;
				if (listener != null) {
					com.dravivan.sdk.ad.utils.error.Error error = null;
					if (componentError != null) {
						error = new com.dravivan.sdk.ad.utils.error.Error(
								componentError.getErrorCode(),
								componentError.getMessage());
					}
					// A null ids becomes an empty string for the String overload, while the ids
					// overload receives the null itself.
					listener.onBannerAdFailed(ids == null ? "" : ids.getUnitId(), error);
					listener.onBannerAdFailed(ids, componentError);
				}
			} catch (Throwable ignore) {

			}
		}

		@Override
		public void onAdClose(DravivanIds ids) {
			try {
				BannerAdListener listener = mListener;
				if (listener != null) {
					listener.onBannerAdClosed(ids == null ? "" : ids.getUnitId());
					listener.onBannerAdClosed(ids);
				}
				// The listener is told about the close before the view is destroyed, so it can
				// still read the view's state.
				destroyContext(mCurrentContentView, "user");
			} catch (Throwable ignore) {

			}
		}

		@Override
		public void onAdComplete(DravivanIds ids) {

		}

		@Override
		public void onAdClick(DravivanIds ids) {
			try {
				BannerAdListener listener = mListener;
				if (listener != null) {
					listener.onBannerAdClicked(ids == null ? "" : ids.getUnitId());
					listener.onBannerAdClicked(ids);
				}
			} catch (Throwable ignore) {

			}
		}

		@Override
		public void onAdShow(DravivanIds ids) {
			try {
				BannerAdListener listener = mListener;
				if (listener != null) {
					listener.onBannerAdShow(ids == null ? "" : ids.getUnitId());
					listener.onBannerAdShow(ids);
				}
			} catch (Throwable ignore) {

			}
		}

		@Override
		public void onLeaveApp(DravivanIds ids) {
			try {
				BannerAdListener listener = mListener;
				if (listener != null) {
					listener.onBannerAdLeaveApp(ids);
				}
			} catch (Throwable ignore) {

			}
		}

		@Override
		public void onShowError(DravivanIds ids, ComponentError componentError) {
			try {
				// showErrorRecycleView is reported as a tracking event, and a value of 1 also
				// destroys the current view; a tracking failure is only logged and does not stop
				// the listener calls.
				int errorMode = AdTypeSettingHolder.INSTANCE.getBannerSetting().showErrorRecycleView;
				try {
					TrackEventData errorData = new TrackEventData(null, "show_error_recycleview");
					errorData.putParam("show_error_recycleview", errorMode);
					TrackManager.getInstance().trackEvent(errorData);
				} catch (Exception e) {
					VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [BannerTrackerHelper] trackShowErrorRecycleView Failed: ", e));
				}
				if (errorMode == 1) {
					destroyContext(mCurrentContentView, "show_error");
				}
				BannerAdListener listener = mListener;
				if (listener != null) {
					com.dravivan.sdk.ad.utils.error.Error error = null;
					if (componentError != null) {
						error = new com.dravivan.sdk.ad.utils.error.Error(
								componentError.getErrorCode(),
								componentError.getMessage());
					}
					listener.onBannerAdShowFailed(ids == null ? "" : ids.getUnitId(), error);
					listener.onBannerAdShowFailed(ids, componentError);
				}
			} catch (Throwable ignore) {

			}
		}
	};

	public BannerAd(Context context, BannerAdOptions adOptions) {
		// The application context is passed to super, or the holder's context when none is given.
		// The null check can only run afterwards, because super must be the first statement.
		super(getSafeContext(context));

		if (context == null || adOptions == null) {
			throw new NullPointerException("context or adOptions is null");
		}

		mAdOptions = adOptions;
		mBannerImp = new DravivanBannerAd(adOptions.getPlacementId());

		this.setBackgroundColor(Color.WHITE);

		// Registers the callbacks before any load and listens for detach so OM sessions can be
		// released.
		mBannerImp.setAdCallbacks(bannerAdCallBacks);
		addOnAttachStateChangeListener(this);
	}

	private static Context getSafeContext(Context context) {
		if (context == null) {
			return AppContextHolder.getInstance().getContext();
		}
		return context.getApplicationContext();
	}

	/**
	 * The destroy and the removal from the parent each have their own try, so the view is detached
	 * even if destroy throws; views of other types are left untouched.
	 */
	private void destroyContext(View contentView, String closeType) {
		if (contentView == null) return;
		if (contentView instanceof VisibilityTrackingView) {
			try {
				((VisibilityTrackingView) contentView).destroy(closeType);
			} catch (Exception ignore) {
			}
			try {
				ViewParent parent = contentView.getParent();
				if (parent instanceof ViewGroup) {
					((ViewGroup) parent).removeView(contentView);
				}
			} catch (Exception ignore) {

			}
		}
	}

	public void setAdListener(BannerAdListener adListener) {
		mListener = adListener;
	}

	/**
	 * Always returns zero.
	 */
	public float getAdPrice() {
		return 0.0f;
	}

	public void loadAd() {
		if (mLocalExtra == null) mLocalExtra = new HashMap<>();
		if (mAdOptions != null) {
			// Overwrites any can_close_ad entry supplied through setLocalExtra with the value from
			// the options.
			mLocalExtra.put("can_close_ad", mAdOptions.isCanCloseAd());
		}
		if (mBannerImp != null) {
			mBannerImp.load(mLocalExtra);
		}
	}

	public void loadAd(String ad) {
		if (mLocalExtra == null) mLocalExtra = new HashMap<>();
		if (mAdOptions != null) {
			mLocalExtra.put("can_close_ad", mAdOptions.isCanCloseAd());
		}
		if (mBannerImp != null) {
			// Same as loadAd() except the loader receives the given string through loadByBid.
			mBannerImp.loadByBid(ad, mLocalExtra);
		}
	}

	public void setLocalExtra(Map<String, Object> localExtra) {
		// The map is kept by reference, so a later load adds can_close_ad to the caller's own map;
		// null makes the next load allocate a fresh one.
		mLocalExtra = localExtra;
	}

	public void destroy() {
		// Teardown of the view and the loader is deferred through
		// MainThread.Companion.executeDelay, while the listener is cleared at once, so callbacks
		// arriving after this call are not relayed.
		MainThread.Companion.executeDelay(new Runnable() {
			@Override
			public void run() {
				destroyContext(mCurrentContentView, "dev");
				mCurrentContentView = null;
				if (mBannerImp != null) {
					mBannerImp.destroy();
				}
			}
		});
		mListener = null;
	}

	@Override
	public void onVisibilityChanged(View changedView, int visibility) {
	}

	@Override
	public void onViewAttachedToWindow(View view) {

	}

	/**
	 * Keeps the view but, when the detachedRecycleOmSession setting is 1 and the view's tag is a
	 * BannerBaseComponent with a context, destroys that component's OM session.
	 */
	@Override
	public void onViewDetachedFromWindow(View view) {
		View contentView = mCurrentContentView;
		if (contentView == null) return;
		if (contentView instanceof VisibilityTrackingView) {
			try {
				Object tag = ((VisibilityTrackingView) contentView).getDravivanTag();
				if (tag instanceof BannerBaseComponent) {
					BannerBaseComponent component = (BannerBaseComponent) tag;
					if (AdTypeSettingHolder.INSTANCE.getBannerSetting().detachedRecycleOmSession == 1) {
						if (component.context != null) {
							OmsdkUtils.destroyOmsdk(component.context);
						}
					}
				}
			} catch (Exception ignore) {

			}
		}
	}
}
