/*
 * Holds the style settings of one template component and makes copies of it that can be changed
 * independently.
 */
package com.vallania.sdk.flow.components.video.template.style.model;

public final class ComponentStyle {
    public String id;
    public Integer visibility;
    public Integer clickable;
    public DisplayTiming displayTiming;
    public LoopAnimation loopAnimation;
    public CtaEnterAnimation ctaEnterAnimation;

    /**
     * Makes a deep copy in which the timing and both animation holders are rebuilt field by field.
     * Editing a copy's nested objects therefore leaves the original unchanged. A null nested
     * object stays null, and the values inside each holder are assigned directly, not copied
     * again.
     */
    public final ComponentStyle copy() {
        ComponentStyle componentStyle = new ComponentStyle();
        componentStyle.id = this.id;
        componentStyle.visibility = this.visibility;
        componentStyle.clickable = this.clickable;
        DisplayTiming displayTiming = null;
        if (this.displayTiming != null) {
            DisplayTiming displayTiming2 = new DisplayTiming();
            DisplayTiming displayTiming3 = this.displayTiming;
            displayTiming2.showDelay = displayTiming3.showDelay;
            displayTiming2.hideDelay = displayTiming3.hideDelay;
            displayTiming = displayTiming2;
        }
        componentStyle.displayTiming = displayTiming;
        LoopAnimation animationStyle2 = null;
        if (this.loopAnimation != null) {
            LoopAnimation animationStyle22 = new LoopAnimation();
            LoopAnimation animationStyle23 = this.loopAnimation;
            animationStyle22.animationId = animationStyle23.animationId;
            animationStyle22.startDelay = animationStyle23.startDelay;
            animationStyle22.duration = animationStyle23.duration;
            animationStyle22.repeatCount = animationStyle23.repeatCount;
            animationStyle2 = animationStyle22;
        }
        componentStyle.loopAnimation = animationStyle2;
        CtaEnterAnimation animationStyle = null;
        if (this.ctaEnterAnimation != null) {
            CtaEnterAnimation animationStyle3 = new CtaEnterAnimation();
            CtaEnterAnimation animationStyle4 = this.ctaEnterAnimation;
            animationStyle3.animationId = animationStyle4.animationId;
            animationStyle3.startDelay = animationStyle4.startDelay;
            animationStyle3.duration = animationStyle4.duration;
            animationStyle = animationStyle3;
        }
        componentStyle.ctaEnterAnimation = animationStyle;
        return componentStyle;
    }
}
