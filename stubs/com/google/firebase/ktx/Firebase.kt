// Stand-in for the Firebase KTX entry point (not served by any registry): an empty receiver for
// the analytics and crashlytics extension properties.
package com.google.firebase.ktx

object Firebase
