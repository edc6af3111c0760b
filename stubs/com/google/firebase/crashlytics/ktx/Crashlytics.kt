// Stand-in for the Firebase Crashlytics KTX extension (not served by any registry): the shared
// FirebaseCrashlytics instance, whose logs go to Logcat.
package com.google.firebase.crashlytics.ktx

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase

val Firebase.crashlytics: FirebaseCrashlytics
    get() = FirebaseCrashlytics.getInstance()
