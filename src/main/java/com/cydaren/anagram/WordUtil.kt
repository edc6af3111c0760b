package com.cydaren.anagram

/**
 * True when bit [pos] of [flag] is set; bit i stands for letter i of a word.
 */
fun isBitSet(flag: Int, pos: Int): Boolean = flag and (1 shl pos) != 0

/**
 * Matching rules over words held as ByteArrays of upper-case letters, where '?' ([WILDCARD]) is a
 * blank. Flags are bit masks of word positions: bit i stands for letter i.
 */
object WordUtil {
    const val WILDCARD = '?'.code.toByte()

    val singleToDoubleMap = mapOf('c' to "CH", 'l' to "LL", 'r' to "RR")
    val doubleToSingleMap = singleToDoubleMap.entries.associate { (single, double) -> double to single }

    fun toCharArray(word: ByteArray?): CharArray =
        word?.let { CharArray(it.size) { i -> (it[i].toInt() and 0xFF).toChar() } } ?: CharArray(0)

    fun sortLetters(letters: String): String = String(letters.toCharArray().apply { sort() })

    fun expandDoubleLetters(word: String): String =
        word.map { singleToDoubleMap[it] ?: it.toString() }.joinToString("")

    fun setWordFlag(flag: Int, pos: Int): Int = flag or (1 shl pos)

    /** Bits from..to, both included; e.g. (1, 3) gives 0b1110. */
    fun getWordFlag(from: Int, to: Int): Int {
        var flag = 0
        for (i in from..to) flag = setWordFlag(flag, i)
        return flag
    }

    /** Whether [word] can be made from the rack [letters], each rack letter used at most once. */
    fun isBuildFrom(letters: ByteArray, word: ByteArray): Boolean = matchWordBuild(letters, word) == 0

    /**
     * Like [isBuildFrom], with the rack's blanks filling letters it lacks: -1 when the word can't be
     * made, else the mask of the positions that blanks fill.
     */
    fun matchWordBuild(letters: ByteArray, word: ByteArray): Int {
        val counts = IntArray(256)
        for (b in letters) counts[b.toInt() and 0xFF]++
        var blanks = counts[WILDCARD.toInt()]
        var flag = 0
        for (i in word.indices) {
            val ch = word[i].toInt() and 0xFF
            when {
                counts[ch] > 0 -> counts[ch]--
                blanks > 0 -> { blanks--; flag = setWordFlag(flag, i) }
                else -> return -1
            }
        }
        return flag
    }

    /** An anagram uses every rack letter: -1 when it is not one, else the mask of blank positions. */
    fun matchAnagram(letters: ByteArray, word: ByteArray): Int =
        if (letters.size != word.size) -1 else matchWordBuild(letters, word)

    private fun matchAt(letters: ByteArray, word: ByteArray, start: Int): Boolean {
        for (i in letters.indices) {
            if (letters[i] != WILDCARD && letters[i] != word[start + i]) return false
        }
        return true
    }

    fun matchPattern(letters: ByteArray, word: ByteArray): Boolean =
        letters.size == word.size && matchAt(letters, word, 0)

    fun matchPrefix(letters: ByteArray, word: ByteArray?): Boolean =
        word != null && word.size >= letters.size && matchAt(letters, word, 0)

    fun matchSuffix(letters: ByteArray, word: ByteArray): Boolean =
        word.size >= letters.size && matchAt(letters, word, word.size - letters.size)

    /** The first position where [letters] stand in a row in [word], or -1. */
    fun matchContaining(letters: ByteArray, word: ByteArray): Int =
        (0..word.size - letters.size).firstOrNull { matchAt(letters, word, it) } ?: -1

    /**
     * Every letter of [letters] somewhere in [word], each word position used once, a blank taking
     * any free one: -1 when not, else the mask of the positions used.
     */
    fun containLetters(word: ByteArray, letters: ByteArray?): Int {
        if (letters == null) return -1
        var flag = 0
        for (letter in letters.sortedByDescending { it != WILDCARD }) {
            val pos = word.indices.firstOrNull {
                !isBitSet(flag, it) && (letter == WILDCARD || word[it] == letter)
            } ?: return -1
            flag = setWordFlag(flag, pos)
        }
        return flag
    }

    fun getVowelCount(word: ByteArray): Int = word.count { it.toInt().toChar() in "AEIOU" }

    /** Whether [word] has a Q that is not followed by a U. */
    fun isQwithoutU(word: ByteArray): Boolean =
        word.indices.any { word[it] == 'Q'.code.toByte() && word.getOrNull(it + 1) != 'U'.code.toByte() }
}
