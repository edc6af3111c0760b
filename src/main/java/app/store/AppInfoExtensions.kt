/*
 * Gives any Context a short way to get a new AppInfo for itself.
 */
package app.store

import android.content.Context

fun Context.appInfo() = AppInfo.create(this)
