// Stand-in for the IndicatorSeekBar widget (not served by any registry): a plain SeekBar with
// float setters mapped to the int ones.
package com.warkiz.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.SeekBar
import kotlin.math.roundToInt

class IndicatorSeekBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : SeekBar(context, attrs) {
    fun setMin(min: Float) {
        val value = min.roundToInt()
        // SeekBar clamps a min above the current max, so the max is raised first.
        if (value > max) setMax(value)
        setMin(value)
    }

    fun setMax(max: Float) {
        setMax(max.roundToInt())
    }

    fun setProgress(progress: Float) {
        setProgress(progress.roundToInt())
    }
}
