/* Stand-in for AppLovin's AppLovinAd: the app only declares a field of this type. */
package com.applovin.sdk;

/**
 * Empty here, while AppLovin's interface declares methods such as getSize.
 */
public interface AppLovinAd {
}
