/*
 * Checks MRAID close, expand and resize commands from the controller's primary or secondary bridge
 * and schedules the view changes as runnables through controller.runOnUiThread. Commands from any
 * other bridge are dropped silently. Commands that break a rule for the placement or the bridge
 * state are answered with sendError naming the command. resize also does the geometry: it works in
 * dp against the screen, clamps or rejects the requested frame, places a 32 dp close control, and
 * converts every result to pixels before posting ResizeRunnable.
 */
package com.vallania.sdk.base.common.mraid;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.vallania.sdk.base.common.campaign.CampaignStatusCodes;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.mraid.utils.Utils;

public final class MraidCommandHandler {

    public final MraidAdView controller;        

    public MraidCommandHandler(MraidAdView controller) {
        this.controller = controller;
    }

    public final void close(MraidBridge closeBridge) {
        if(closeBridge != controller.primaryBridge && closeBridge != controller.secondaryBridge){
            //不是主webview发来的指令，直接丢弃
            return;
        }
        // Interstitials return inside this branch, so the state-based closing below never runs for
        // them.
        if (controller.isInterstitial()) {
            // interstitial: restore the orientation kept by the controller
            Activity activity = controller.getActivity();
            int orientation;
            // The orientation is restored only when an activity exists and the stored value is not
            // -32768.
            if (activity != null && (orientation = controller.originalOrientation) != -32768) {
                activity.setRequestedOrientation(orientation);
            }
            return;
        }

        switch (CampaignStatusCodes.toOrdinal(closeBridge.getState())) {
				case 2: // expanded
					Dialog expandDialog = controller.expandDialog;
					if(expandDialog == null){
						return;
					}
					// The dialog is dismissed on the calling thread before the runnable is posted;
					// with no dialog the close is ignored.
					expandDialog.dismiss();
					controller.runOnUiThread(new CloseExpandedRunnable(this));
					break;
				case 3: // resized
					controller.runOnUiThread(new CloseDefaultRunnable(this, closeBridge));
					break;
				default:
					break;
		}
    }

    public final void expand(MraidBridge expandBridge, String url) {
    	if(expandBridge != controller.primaryBridge && expandBridge != controller.secondaryBridge){
    		return;
    	}
        // When the controller has no bridges, a null argument passes the identity check above, so
        // it is rejected here.
        if(expandBridge == null){
        	return;
        }
        // An existing second web view or secondary bridge blocks any further expand.
        if(controller.secondaryBridge != null || controller.secondWebView != null){
        	//Cannot expand two webviews
        	expandBridge.sendError("Cannot expand two webviews", "expand");
        	return;
        }
        if(controller.isInterstitial()){
        	expandBridge.sendError("Can not expand with placementType interstitial.", "expand");
            return;
        }
        boolean urlIsEmpty = TextUtils.isEmpty(url);        
        switch (CampaignStatusCodes.toOrdinal(expandBridge.getState())) {
			case 0: // loading
				// Loading is tolerated only for a one-part expand with useSecondWebView set; the
				// break then continues to the expand below.
				if(controller.useSecondWebView && urlIsEmpty){
					break;
				}else {
					expandBridge.sendError("Can not expand while state is loading.", "expand");
                    return;
				}
			case 2: // expanded
				expandBridge.sendError("Can not expand while state is expanded.", "expand");
                return;
			case 4: // hidden
				return;
			default:
				break;
		}    
        if (urlIsEmpty) {
            // expanding with no second-part
            controller.runOnUiThread(new ExpandRunnable(this, expandBridge));
        } else {
            // two-part expand
            controller.runOnUiThread(new TwoPartExpandRunnable(this, expandBridge,
                    url));
        }
    }

    public final void resize(MraidBridge resizeBridge) {    	
    	if(resizeBridge != controller.primaryBridge && resizeBridge != controller.secondaryBridge){
    		return;
    	}
    	if(controller.isInterstitial()){
    		resizeBridge.sendError("Can not resize with placementType interstitial.", "resize");
    		return;
    	}
    	switch (CampaignStatusCodes.toOrdinal(resizeBridge.getState())) {
			case 0: // loading
			case 2: // expanded
			case 4: // hidden
				resizeBridge.sendError("Can not resize loading, hidden or expanded.", "resize");
				return;			 
			default:
				break;
		}
    	
    	Activity activity = controller.getActivity();
    	if(activity == null){
    		resizeBridge.sendError("Can not resize loading, current activity is nul.", "resize");
    		return;
    	}
    	ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
    	
    	DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
    	// Screen size comes from the system display metrics and is converted to dp so it can be
    	// compared with the dp values in ResizeProperties.
    	int screenWidth = Utils.pxToDp(displayMetrics.widthPixels);
    	int screenHeight = Utils.pxToDp(displayMetrics.heightPixels);
    	
    	int[] originLocation = new int[2];
    	
    	if(resizeBridge.getState() == 4){
    		originLocation[0] = controller.mainWebView.getLeft();
    		originLocation[1] = controller.mainWebView.getTop();
    	}else {
    		// The ad's position relative to the decor view is the difference of their on-screen
    		// locations: an ad at (0, 300) with the decor at (0, 0) gives the origin (0, 300).
    		int[] webViewLocation = new int[2];
        	controller.getLocationOnScreen(webViewLocation);
    		int[] contentLocation = new int[2];
    		activity.getWindow().getDecorView().getLocationOnScreen(contentLocation);
    		originLocation[0] = webViewLocation[0] - contentLocation[0];
    		originLocation[1] = webViewLocation[1] - contentLocation[1];
    	}
    	//activity start position relative to window presentation
    	int originStartX = Utils.pxToDp(originLocation[0]);
    	int originStartY = Utils.pxToDp(originLocation[1]);    	
    	    	    	    	
    	VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Bridge getResizeProperties: " + resizeBridge.resizeProperties);
    	ResizeProperties properties = resizeBridge.resizeProperties;
    	boolean allowOffScreen = properties.allowOffscreen;
    	int widthDiff = properties.offsetX;
    	int heightDiff = properties.offsetY;
    	// Offsets are relative to the ad's current place: origin (10, 100) dp with offset (0, -20)
    	// asks for (10, 80).
    	int originOffsetX = originStartX + widthDiff;
    	int originOffsetY = originStartY + heightDiff;
    	
    	int finalOffsetX = originOffsetX;
    	int finalOffsetY = originOffsetY;
    	
    	int finalWidth = properties.width;
    	int finalHeight = properties.height;
    	
    	int finalPositionId = properties.closePosition;
    	// A request is refused only when both dimensions reach the screen size; a full-width frame
    	// with a smaller height passes.
    	if(finalWidth >= screenWidth && finalHeight >= screenHeight){
    		resizeBridge.sendError("Size must be smaller than the max size.", "resize");
    		return;
    	}
    	
    	// the close area is 32dp x 32dp
    	if(finalWidth < 32 
    			|| finalHeight < 32){
    		resizeBridge.sendError("Size must be at least the minimum close area size.", "resize");
    		return;
    	}
    	int statusBarHeight = 0;
    	View rootView = controller.getRootView();
    	// default status bar height in dp
    	int topYLimit = 25;
    	if(rootView != null){
            try{
            	Resources resources = Resources.getSystem();
            	 int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");  
            	 statusBarHeight = resources.getDimensionPixelSize(resourceId);
            }catch (Exception e) {
             	// status bar height unavailable, keep the default
            }
            if(statusBarHeight > 0){
            	topYLimit = Utils.pxToDp(statusBarHeight);
            }
    	}
    	
    	int finalCloseAreaX = 0;
    	int finalCloseAreaY ;
    	
    	//size no more than window limit
    	if(!allowOffScreen){
    		// Without allowOffscreen, the frame is capped to the screen and moved back inside it,
    		// with finalCloseAreaX/Y holding the moved position. For example, on a 360 dp wide
    		// screen, x 300 with width 100 overflows by 40 and moves to 260; a negative x becomes
    		// 0, and a y above the top limit moves down to it.
    		if(finalWidth > screenWidth){
    			finalWidth = screenWidth;
        	}
        	if(finalHeight > screenHeight){
        		finalHeight = screenHeight;
        	}
        	
        	if(finalOffsetX >= 0){
        		int dx = finalOffsetX + finalWidth;
        		if(dx > screenWidth){
        			finalCloseAreaX = finalOffsetX - (int)(dx - screenWidth);
        		}else {
        			finalCloseAreaX = finalOffsetX;
        		}
        	}
        	
        	if(finalOffsetY < topYLimit){
        		finalCloseAreaY = topYLimit;
        	}else {
        		int dy = finalOffsetY + finalHeight;
        		if(dy > screenHeight){
        			finalCloseAreaY = finalOffsetY - (int)(dy - screenHeight);
        		}else {
        			finalCloseAreaY = finalOffsetY;
        		}
        	}    
        	// Subtracting the shift makes the offsets equal the moved position computed above.
        	int dx = finalOffsetX - finalCloseAreaX;
        	int dy =  finalOffsetY - finalCloseAreaY;       	
        	finalOffsetX -= dx;
        	finalOffsetY -= dy;
              
    	}
    	
    	// By default the 32 dp close control sits at the top right, so a width of 200 gives dx
    	// 168.
    	int dx = finalWidth - 32;
    	int dy = 0;
    	switch (CampaignStatusCodes.toOrdinal(finalPositionId)) {
		case 0: // top left
			dx = 0;
			dy = 0;
			break;
		case 1: // top center
			dx = finalWidth / 2 - 16;
			dy = 0;
			break;
		// For a 200 x 100 frame, the centre case gives dx 84 and dy 34.
		case 3: // center
			dx = finalWidth / 2 - 16;
			dy = finalHeight / 2 - 16;
			break;
		case 4: // bottom left
			dx = 0;
			dy = finalHeight - 32;
			break;
		case 5: // bottom center
			dx = finalWidth / 2 - 16;
			dy = finalHeight - 32;
			break;
		case 6: // bottom right
			dy = finalHeight - 32;
			break;
		default: // top right
			break;
		}
    	
    	
    	// Checked in dp against the top limit and the screen size; with allowOffscreen this is the
    	// only bound on the frame's position.
    	finalCloseAreaX = finalOffsetX + dx;
        finalCloseAreaY = finalOffsetY + dy;
        //close control must be on screen.
        if(finalCloseAreaX < 0 || finalCloseAreaY < topYLimit
        		|| (finalCloseAreaX + 32) > screenWidth
        		|| (finalCloseAreaY + 32) > screenHeight){
        	resizeBridge.sendError("Resize close control must remain on screen.", "resize");
        	return;
        }
        // Values are converted back to pixels only after every check, and ResizeRunnable receives
        // these pixel values.
        finalOffsetX = Utils.dpToPx(finalOffsetX);
        finalOffsetY = Utils.dpToPx(finalOffsetY);
        finalWidth = Utils.dpToPx(finalWidth);
        finalHeight = Utils.dpToPx(finalHeight);
        finalCloseAreaX = Utils.dpToPx(finalCloseAreaX);
        finalCloseAreaY = Utils.dpToPx(finalCloseAreaY);
        
        controller.runOnUiThread(new ResizeRunnable(this, finalWidth, finalHeight, 
        		finalOffsetX, finalOffsetY, finalCloseAreaX, finalCloseAreaY, resizeBridge, decorView));
        
    }

    
}
