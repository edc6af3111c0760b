/*
 * Lists the search modes, each with a fixed id, and gives predicates that group them by what input
 * they need and whether they return words of several lengths. initialize loads the display names
 * and the matching id order from string-array resources, and it also loads the default mode. It
 * must run before toString, getResourcePosition, fromResourcePosition, getDefault or getNames,
 * because those read lateinit fields. A position in the names array is linked to an id through the
 * values array, so positions follow resource order rather than enum order.
 */
package com.cydaren.anagram

import android.content.Context

enum class SearchType(val id: Int) {
    ANAGRAM(0),
    PATTERN(1),
    PREFIX(2),
    SUFFIX(3),
    LETTER2(4),
    LETTER3(5),
    BY_LENGTH(6),
    BUILD(7),
    FORMULA(8),
    CONTAINING(9),
    Q_NO_U(10),
    CONTAIN_LETTERS(11),
    FORMULA7(12),
    FORMULA8(13),
    VOWEL_HEAVY(14),
    NO_VOWEL(15),
    UNKNOWN(99);

    fun isInputSortAllow() = this == ANAGRAM || this == BUILD || this == CONTAIN_LETTERS ||
            this == FORMULA7 || this == FORMULA8
    fun isOneLetterAllow() = this == PREFIX || this == SUFFIX || this == CONTAINING || this == CONTAIN_LETTERS
    fun isOnlySizeRequire() = this == BY_LENGTH
    fun isNoInputRequire() = this == LETTER2 || this == LETTER3 || this == Q_NO_U || this == VOWEL_HEAVY || this == NO_VOWEL
    fun isNoLettersRequire() = this == LETTER2 || this == LETTER3 || this == BY_LENGTH || this == Q_NO_U || this == VOWEL_HEAVY || this == NO_VOWEL
    fun isNoSizeRequire() = this == ANAGRAM || this == PATTERN || this == LETTER2 || this == LETTER3 || this == FORMULA7 || this == FORMULA8
    fun isFormula() = this == FORMULA7 || this == FORMULA8
    fun isMultiSizeReturn() = this == PREFIX || this == SUFFIX || this == BUILD || this == CONTAINING ||
            this == Q_NO_U || this == CONTAIN_LETTERS || this == VOWEL_HEAVY || this == NO_VOWEL
    /**
     * Scans resourceValues one by one for this id and returns its index, or -1 when the id is not
     * listed.
     */
    fun getResourcePosition(): Int {
        val rValues = resourceValues
        for ((index, value) in rValues.withIndex()) {
            if (value == id)
                return index
        }
        return -1
    }

    override fun toString(): String {
        val pos = getResourcePosition()
        // A mode missing from the resources shows as an empty string instead of failing.
        return if (pos > -1)
            nameList[pos]
        else
            ""
    }

    companion object {
        private lateinit var nameList: Array<String>
        private lateinit var resourceValues: Array<Int>
        private lateinit var defaultType: SearchType
        /**
         * Any id that no entry matches falls back to UNKNOWN rather than throwing.
         */
        fun fromId(id: Int) = entries.find { it.id == id } ?: UNKNOWN
        /**
         * Null or empty text gives the default mode, while text that is not a number throws
         * NumberFormatException from toInt.
         */
        fun fromId(id: String?) = if (id == null || id.isEmpty()) getDefault() else fromId(id.toInt())
        fun fromResourcePosition(pos: Int): SearchType {
            // Positions out of range, including -1, return UNKNOWN.
            return if (pos > -1 && pos < resourceValues.size)
                fromId(resourceValues[pos])
            else
                UNKNOWN
        }
        fun getDefault() = defaultType
        fun getNames() = nameList

        fun initialize(context: Context) {
            nameList = context.resources.getStringArray(R.array.search_type)
            val rValues = context.resources.getStringArray(R.array.search_type_values)
            // Each value string is parsed to an Int, and a value that is not a number makes
            // initialize throw.
            resourceValues = Array(rValues.size) {
                rValues[it].toInt()
            }
            // If the configured default id matches no entry, the default becomes UNKNOWN.
            defaultType = fromId(context.resources.getString(R.string.default_search_type).toInt())
        }
    }
}
