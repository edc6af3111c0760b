/*
 * Ways to group a word list: none, by letter or by length.
 */
package com.cydaren.anagram

enum class WordGrouping {
    NONE,
    LETTER,
    LENGTH
}
