/*
 * Creates banner adapters whose collaborators are built lazily on first use. After that, every
 * adapter from this factory instance shares them, so repeated requests reuse one initializer, ad
 * factory, mediation info factory and loader.
 */
package com.yandex.mobile.ads.mediation.chartboost

import android.content.Context
import com.chartboost.sdk.ads.Banner

internal class ChartboostBannerAdapterFactory : BannerAdapterFactory {

    private val dependenciesLazy = lazy { ChartboostAdapterDependencies.getOrCreate() }
    /**
     * Reading the initializer also resolves the shared dependencies object.
     */
    private val initializerLazy = lazy { ChartboostInitializer(dependenciesLazy.value) }
    private val bannerAdFactoryLazy = lazy { BannerAdFactory() }
    private val mediationInfoFactoryLazy = lazy { MediationInfoFactory() }
    private val adLoaderLazy = lazy { AdLoader() }

    override fun createBannerAdapter(context: Context, size: Banner.BannerSize): ChartboostBannerAdapter {
        return ChartboostBannerAdapter(
            context = context,
            size = size,
            chartboostInitializer = initializerLazy.value,
            bannerAdFactory = bannerAdFactoryLazy.value,
            chartboostMediationInfoFactory = mediationInfoFactoryLazy.value,
            chartboostAdLoader = adLoaderLazy.value
        )
    }
}
