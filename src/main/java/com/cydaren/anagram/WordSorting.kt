/*
 * Maps stored integer codes to sort orders; invoking it with an unknown code throws.
 */
package com.cydaren.anagram

enum class WordSorting(val value: Int) {
	ALPHABET(0),
	SCORE_DESC(1),
	SCORE_ASC(2);

	companion object {
		private val map = WordSorting.values().associateBy { it.value }

		operator fun invoke(type: Int): WordSorting = map[type]!!
	}
}
