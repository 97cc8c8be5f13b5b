/*
 * A predicate that accepts a banner size only when it fits within the requested width and height.
 */
package com.yandex.mobile.ads.mediation.banner.size

internal class FitsInRequestedSize(
    private val requested: BigoAdsBannerSize,
) : (BigoAdsBannerSize) -> Boolean {
    override fun invoke(it: BigoAdsBannerSize): Boolean {
        return it.isFitIn(width = requested.width, height = requested.height)
    }
}
