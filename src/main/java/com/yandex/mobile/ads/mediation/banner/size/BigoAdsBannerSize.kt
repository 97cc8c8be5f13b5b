/*
 * Banner dimensions. isFitIn holds when neither exceeds the given width and height.
 */
package com.yandex.mobile.ads.mediation.banner.size

internal data class BigoAdsBannerSize(val width: Int, val height: Int) {
    fun isFitIn(width: Int, height: Int): Boolean = this.width <= width && this.height <= height
}
