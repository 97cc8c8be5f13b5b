/*
 * Waits for the banner view to be attached to a window, reports the first attach to AttachHelper
 * and then unregisters itself, so later attaches are not reported.
 */
package com.yandex.mobile.ads.mediation.chartboost

import android.view.View
import com.chartboost.sdk.ads.Banner
import hp.AttachHelper

internal class BannerAttachListener(
    private val banner: Banner
) : View.OnAttachStateChangeListener {

    override fun onViewAttachedToWindow(view: View) {
        banner
        AttachHelper.onAttached()
        view.removeOnAttachStateChangeListener(this)
    }

    override fun onViewDetachedFromWindow(view: View) {
    }
}
