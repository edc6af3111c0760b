/*
 * True for null, empty or whitespace-only text.
 */
package text

object TextChecks {
    fun isBlank(text: CharSequence?): Boolean = text.isNullOrBlank()
}
