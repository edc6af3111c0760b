/*
 * Converts dp to pixels by system density, rounding: 10 dp at 2.75 gives 28.
 */
package util

import android.content.res.Resources
import kotlin.math.roundToInt

object DisplayUtils {
    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).roundToInt()
}
