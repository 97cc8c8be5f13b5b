// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads): no ad ever loads.
package com.yandex.mobile.ads.common;

public interface ImpressionData {
}
