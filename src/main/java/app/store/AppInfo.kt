/*
 * Wraps a Context to read store settings from resources and to open store pages, the paid upgrade
 * and a feedback mail. A store is chosen by matching a string resource, lowercased, against the
 * fixed storeKeys list. The resulting index picks both a name from storeNames and an entry from
 * the prefix arrays, so those resource arrays must list stores in the same order as storeKeys.
 * Store URIs are the chosen prefix with a package name appended, opened as ACTION_VIEW intents
 * through startActivitySafely. Most launch failures are caught and logged rather than thrown, and
 * openPaidVersion falls back to the web page of a second package.
 */
package app.store

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import java.util.Locale

class AppInfo private constructor(private val context: Context) {

    // Index of the store key named by the string resource, 0 when it is unknown
    private fun storeIndexOf(stringResId: Int): Int {
        // Lowercasing lets "Amazon" match "amazon" (index 1); an unmatched value such as "foo"
        // gives -1, which is mapped to 0, the first store.
        val index = storeKeys.indexOf(context.getString(stringResId).lowercase(Locale.getDefault()))
        return if (index == -1) 0 else index
    }
    /**
     * Read from R.string.default_store again on every access; nothing is cached.
     */
    val storeIndex: Int
        get() = storeIndexOf(R.string.default_store)
    
    /**
     * The index must be within the app_store_prefixes array; indices from storeIndexOf are 0 to 3.
     */
    fun getAppStorePrefix(index: Int): String {
        return context.resources.getStringArray(R.array.app_store_prefixes)[index]
    }

    /**
     * Plain concatenation with no separator, so the prefix resource must already end with whatever
     * has to come before the package name.
     */
    fun buildAppStoreUri(index: Int, packageName: String): String {
        return getAppStorePrefix(index) + packageName
    }

    fun getWebStorePrefix(index: Int): String {
        return context.resources.getStringArray(R.array.web_store_prefixes)[index]
    }

    fun buildWebStoreUri(index: Int, packageName: String): String {
        // A blank name falls back to this application's own package.
        val name = if (packageName.isBlank()) context.applicationContext.packageName else packageName
        return getWebStorePrefix(index) + name
    }

    val upgradeStoreIndex: Int
        get() = storeIndexOf(R.string.upgrade_store)
    
    val storeKey: String
        get() {
            // Joins the four string resources in this order on every read.
            val str = context.getString(R.string.store_key_part1) +
                    context.getString(R.string.store_key_part2) +
                    context.getString(R.string.store_key_part3) +
                    context.getString(R.string.store_key_part4)
    
            return str
        }
    
    val vendorKey: String
        get() {
            val str = context.getString(R.string.vendor_key_part1) +
                    context.getString(R.string.vendor_key_part2) +
                    context.getString(R.string.vendor_key_part3) +
                    context.getString(R.string.vendor_key_part4) +
                    context.getString(R.string.vendor_key_part5)
    
            return str
        }

    val packageInfo: PackageInfo? get() {
        return try {
            // From TIRAMISU on the lookup passes GET_META_DATA; older versions pass no flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_META_DATA)
            } else {
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e("AppInfo", "Could not get package info from manifest!")
            e.printStackTrace()
            // If the package can't be found, the error is logged and null is returned instead of
            // throwing.
            null
        }
    }

    val paidPackageName: String get() {
        return context.getString(R.string.paid_version_package)
    }

    val upgradeSku: String get() {
        val sky = context.getString(R.string.upgrade_sku)
        return sky
    }

    val configIntValue: Int
        get() = getConfigInteger(R.integer.config_integer)

    private fun getConfigInteger(index: Int): Int {
        return context.resources.getInteger(index)
    }

    fun hasPaidVersion(): Boolean {
        // True when the paid package resource has any non-whitespace text; openPaidVersionIfNeeded
        // gates on this.
        return !context.getString(R.string.paid_version_package).isBlank()
    }
    
    fun openStorePage(packageName: String = "") {
        // With the default empty argument, this opens the page for this application itself.
        val name = if (packageName.isBlank()) context.applicationContext.packageName else packageName
        // startActivity throws ActivityNotFoundException when nothing handles the URI; the catch
        // below turns that into a log line.
        try {
            val index = storeIndex
            val uri = buildAppStoreUri(index, name)
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            startActivitySafely(context, intent)
        } catch (e: Exception) {
            Log.e("AppInfo", "Error when open ${storeNames[storeIndex]} with package $name")
            e.printStackTrace()
        }
    }
    
    fun openPaidVersion() {
        // Read before the try so the catch can log and fall back using them.
        val index = upgradeStoreIndex
        val pkgName = paidPackageName
        try {
            val uri = buildAppStoreUri(index, pkgName)
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            startActivitySafely(context, intent)
        } catch (e: Exception) {
            Log.e("AppInfo", "Error when open ${storeNames[index]} with package $pkgName")
            // Fall back to the web page of the second paid version
            val index2 = storeIndexOf(R.string.paid_version_store2)
            val pkgName2 = context.getString(R.string.paid_version_package2)
            // If the second package resource is blank, there is nothing to retry, so only the
            // first failure is reported.
            if (!pkgName2.isBlank()) {
                Log.d("AppInfo", "Retry open ${storeNames[index2]} with package $pkgName2")
                val uri = buildWebStoreUri(index2, pkgName2)
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                // This launch is outside the try, so an exception here reaches the caller of
                // openPaidVersion.
                startActivitySafely(context, intent)
            } else {
                Log.e("AppInfo", "Error when open ${storeNames[index2]} with package $pkgName2")
                e.printStackTrace()
            }
        }
    }
    
    fun sendFeedbackMail() {
        try {
            Log.e("AppInfo", "AppStore: ${storeNames[storeIndex]}-$storeIndex")
            val res = context.resources
            var subject = "Feedback for " + res.getString(R.string.feedback_title)
            // Only a non-default store is named, e.g. index 1 gives "Feedback for <title> (Amazon
            // Appstore)".
            if (storeIndex != 0) {
                subject += " (${storeNames[storeIndex]})"
            }
            // EXTRA_EMAIL expects a String array, even for a single recipient.
            val emails = arrayOf<String>(res.getString(R.string.feedback_mail))
            val email = Intent(Intent.ACTION_SEND)
            email.type = "text/plain"
            email.putExtra(Intent.EXTRA_EMAIL, emails)
            email.putExtra(Intent.EXTRA_SUBJECT, subject)
            // The chooser lets the user pick which app sends the mail.
            startActivitySafely(context, Intent.createChooser(email, "Send feedback..."))
        } catch (e: Exception) {
            Log.e("AppInfo", "Send feedback mail error!")
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * Parallel to storeKeys: the same index gives a store's display name and its resource key.
         */
        private val storeNames = arrayOf("Google Play", "Amazon Appstore", "SlideMe Marketplace", "Samsung Apps")
        private val storeKeys = arrayOf("playstore", "amazon", "slideme", "samsung")

        /**
         * Every call builds a new instance over the given context.
         */
        fun create(context: Context) = AppInfo(context)

        @JvmStatic
        fun startActivitySafely(context: Context, intent: Intent?) {
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }
}
