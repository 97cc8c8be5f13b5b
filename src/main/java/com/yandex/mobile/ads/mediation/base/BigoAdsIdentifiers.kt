/*
 * Keeps an app ID and a slot ID together, with data-class value equality.
 */
package com.yandex.mobile.ads.mediation.base

data class BigoAdsIdentifiers(val appId: String, val slotId: String)
