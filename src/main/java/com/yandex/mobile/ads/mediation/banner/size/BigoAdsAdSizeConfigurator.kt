/*
 * Turns the width and height found in mediation extras into one of four fixed Bigo banner sizes,
 * or null when none applies. The parser-based overload picks one width and height pair and hands
 * it to the numeric overload. The numeric overload checks that the size fits the screen and builds
 * a BigoAdsBannerSize key for each candidate AdSize. It then asks bannerSizeUtils for the largest
 * key that suits the request and maps that key back to its AdSize.
 */
package com.yandex.mobile.ads.mediation.banner.size

import com.yandex.mobile.ads.mediation.base.BigoAdsMediationDataParser
import sg.bigo.ads.api.AdSize

/**
 *  Selects the largest supported [AdSize] that fits in the given size.
 *
 * @param bannerSizeUtils Utilities for checking banner sizes.
 */
class BigoAdsAdSizeConfigurator @JvmOverloads
    constructor(
        private val bannerSizeUtils: BigoAdsBannerSizeUtils = BigoAdsBannerSizeUtils(),
    ) {
    /**
     *  @param dataParser Parsed mediation data sent by the ad server.
     */
    fun calculateAdSize(dataParser: BigoAdsMediationDataParser): AdSize? {
        val serverAdWidth = dataParser.parseServerAdWidth()
        val serverAdHeight = dataParser.parseServerAdHeight()
        val localAdWidth = dataParser.parseLocalAdWidth()
        val localAdHeight = dataParser.parseLocalAdHeight()

        // Server values win only when both are present; if the server sends just a width, both
        // local values are used, so the two dimensions never come from different sources.
        val (width, height) =
            if (shouldUseServerAdSize(serverAdWidth, serverAdHeight)) {
                serverAdWidth to serverAdHeight
            } else {
                localAdWidth to localAdHeight
            }

        return calculateAdSize(width, height)
    }

    /**
     * @param width Requested ad view width.
     * @param height Requested ad view height.
     */
    fun calculateAdSize(
        width: Int?,
        height: Int?,
    ): AdSize? {
        if (width == null || height == null) {
            return null
        }

        val size = BigoAdsBannerSize(width, height)
        // A request that does not fit the screen bounds yields null before any candidate is tried.
        if (!bannerSizeUtils.isBannerFitInScreenBounds(size)) {
            return null
        }

        val supportedSizes =
            listOf(
                AdSize.BANNER,
                AdSize.LARGE_BANNER,
                AdSize.MEDIUM_RECTANGLE,
                AdSize.LARGE_RECTANGLE,
            ).associateBy {
                // Keys are built from each constant's own width and height, so a found key maps
                // back to its AdSize; if two constants shared dimensions, associateBy would keep
                // the later one.
                BigoAdsBannerSize(width = it.width, height = it.height)
            }

        // The utility decides which candidate counts as largest and suitable; a null result means
        // none does, and null is returned.
        val largestSize = bannerSizeUtils.findLargestSupportedSize(size, supportedSizes.keys)

        return largestSize?.let {
            supportedSizes[it]
        }
    }

    private fun shouldUseServerAdSize(
        serverAdWidth: Int?,
        serverAdHeight: Int?,
    ): Boolean {
        return serverAdWidth != null && serverAdHeight != null
    }
}
