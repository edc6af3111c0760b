// Stand-in for the AppLovin consent flow error (not served by any registry): a message.
package com.applovin.sdk

class AppLovinCmpError(val message: String)
