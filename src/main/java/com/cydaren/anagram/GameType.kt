/*
 * Word games, each paired with a fixed integer value; the values skip numbers.
 */
package com.cydaren.anagram

enum class GameType(val value: Int) {
    Scrabble(1),
    WordFeud(2),
    WWF(3),
    WordSmith(4),
    ScrabbleNA(8)
}
