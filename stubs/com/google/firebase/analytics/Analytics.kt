// Stand-in for the Firebase Analytics extension (not served by any registry): the shared
// FirebaseAnalytics instance, whose events go to Logcat.
package com.google.firebase.analytics

import com.google.firebase.Firebase

val Firebase.analytics: FirebaseAnalytics
    get() = FirebaseAnalytics.instance
