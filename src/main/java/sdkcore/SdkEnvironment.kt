package sdkcore

import app.core.AppContext

object SdkEnvironment {
    /**
     * The app's versionName, or null when [AppContext.context] is not set yet or the lookup fails.
     */
    fun getAppVersion(): String? = runCatching {
        val context = AppContext.context
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }.getOrNull()
}
