/*
 * Holds one word list's settings and prepares input letters for it: doubleToSingleLetters replaces
 * each configured multi-character letter with its single character from
 * WordUtil.doubleToSingleMap, parseInputLetters strips accents only for language "fr", and
 * getAsciiBytes encodes text in the list's charset.
 */
package com.cydaren.anagram

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.text.Normalizer

class WordList(val id: Int, val name: String, val description: CharSequence, val caption: CharSequence, val language: String = "en",
							 val mask: Int, val definitionAvailable: Boolean, val doubleLetters: Array<String> = arrayOf(), val charset: String = "ASCII") {
	val containDoubleLetter: Boolean = doubleLetters.any()

	fun doubleToSingleLetters(letters: String): String {
		var letters = letters
		if (containDoubleLetter) {
			for (dl in doubleLetters) {
				letters = letters.replace(dl, WordUtil.doubleToSingleMap[dl].toString())
			}
		}
		return letters
	}

	fun getAsciiBytes(str: String): ByteArray? {
		var result: ByteArray? = null
		try {
			val charset = Charset.forName(charset)
			result = str.toByteArray(charset)
		} catch (ex: UnsupportedEncodingException) {
			ex.printStackTrace()
		}
		return result
	}

	fun parseInputLetters(inputLetters: String): String {
		var result = inputLetters
		if (language == "fr") {
			// NFD splits each accented letter into a base letter plus combining marks, which the
			// regex then removes, so "é" becomes "e".
			val nfd = Normalizer.normalize(inputLetters, Normalizer.Form.NFD)
			val diacritics = "\\p{InCombiningDiacriticalMarks}+".toRegex()
			result = diacritics.replace(nfd, "")
		}
		return result
	}

	override fun toString(): String {
		return description.toString()
	}

}
