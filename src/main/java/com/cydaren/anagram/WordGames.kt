/*
 * Scores words for several tile word games in the language given to the constructor. The
 * constructor picks an integer game code and a set of per-letter points tables from the language.
 * Assigning the integer code through gamesType also resets the GameType that selects a table
 * within that set. getScore sums letter points for a word. getWordProperty does the same scoring
 * and writes the score, the lowercase-letter count and the extra spaces into the shared
 * WordProperty object, which callers read after the call.
 */
package com.cydaren.anagram

import android.util.Log

class WordGames(val lang: String) {

    companion object{
        const val NONE = 0
        const val Scrabble = 1
        const val WordFeud = 2
        const val WordsWithFriends = 3
        const val WWF = 3
        const val WordSmith = 4
        const val ScrabbleFrench = 5
        const val FR_Scrabble = 5
        const val FR_WordFeud = 2
        const val ScrabbleDutch =5
        const val NL_Scrabble = 5
        const val NL_WordFeud = 2
        const val ScrabbleSpanish = 7
        const val ScrabbleSpanishNA = 8
        private val GAME_NAMES = arrayOf(
            "Undefined",
            "Scrabble",
            "WordFeud",
            "WordsWithFriends",
            "WordSmith",
            "ScrabbleFrench",
            "ScrabbleDutch",
            "ScrabbleSpanish",
            "ScrabbleSpanishNA",
            "ScrabbleItalian"
        )
        /**
         * Indexes GAME_NAMES by code, so 3 gives "WordsWithFriends"; a code outside 0..9 returns
         * an empty string.
         */
        fun getName(gameType:Int):String{
            return if(gameType in 0..9)  GAME_NAMES[gameType] else ""
        }
    }
    /**
     * One holder shared by every WordGames instance, so each getWordProperty call overwrites the
     * values from the previous word.
     */
    object WordProperty {
        var score = 0
        var doubleLetterCount = 0
        var extraSpacesNeed = 0
    }
    var gameType = GameType.Scrabble

    /**
     * Setting the integer code also sets gameType. Codes without their own case here, such as the
     * French, Dutch and Spanish codes, map to GameType.Scrabble.
     */
    var gamesType = Scrabble
        set(value) {
            field = value
            gameType = when (value) {
                WordFeud -> GameType.WordFeud
                WWF -> GameType.WWF
                WordSmith -> GameType.WordSmith
                ScrabbleSpanishNA -> GameType.ScrabbleNA
                else -> {
                    GameType.Scrabble
                }
            }
        }



    /**
     * Each array holds 26 values indexed by letter position, with A at 0. These maps sit above
     * init because property initializers run in textual order and init reads them.
     */
    private val English_Points = mapOf(
        GameType.Scrabble to intArrayOf(1, 3, 3, 2, 1, 4, 2, 4, 1, 8, 5, 1, 3, 1, 1, 3, 10, 1, 1, 1, 1, 4, 4, 8, 4, 10),
        GameType.WordFeud to intArrayOf(1, 4, 4, 2, 1, 4, 3, 4, 1, 10, 5, 1, 3, 1, 1, 4, 10, 1, 1, 1, 2, 4, 4, 8, 4, 10),
        GameType.WWF to intArrayOf(1, 4, 4, 2, 1, 4, 3, 3, 1, 10, 5, 2, 4, 2, 1, 4, 10, 1, 1, 1, 2, 5, 4, 8, 3, 10),
        GameType.WordSmith to intArrayOf(1, 4, 4, 2, 1, 5, 3, 3, 1, 7, 6, 2, 2, 2, 1, 4, 10, 1, 1, 1, 1, 5, 4, 7, 3, 10)
    )
    private val French_Points = mapOf(
        GameType.Scrabble to intArrayOf(1, 3, 3, 2, 1, 4, 2, 4, 1, 8, 10, 1, 2, 1, 1, 3, 8, 1, 1, 1, 1, 4, 10, 10, 10, 10),
        GameType.WordFeud to intArrayOf(1, 3, 3, 2, 1, 4, 2, 4, 1, 8, 10, 2, 2, 1, 1, 3, 8, 1, 1, 1, 1, 5, 10, 10, 10, 10),
    )
    private val Dutch_Points = mapOf(
        GameType.Scrabble to intArrayOf(1, 3, 5, 2, 1, 4, 3, 4, 1, 4, 3, 3, 3, 1, 1, 2, 10, 2, 2, 2, 4, 4, 5, 8, 8, 4),
        GameType.WordFeud to intArrayOf(1, 4, 5, 2, 1, 4, 3, 4, 2, 4, 3, 3, 3, 1, 1, 4, 10, 2, 2, 2, 2, 4, 5, 8, 8, 5),
    )
    private lateinit var points: Map<GameType, IntArray>
    init {
        gamesType = when(lang){
            "nl" -> ScrabbleDutch
            "fr"-> ScrabbleFrench
            "es"-> ScrabbleSpanish
            else -> Scrabble
        }
        // Languages other than nl, fr and en get an empty map, so every letter then scores 0 in
        // getScore's general branch.
        points = when(lang){
            "nl" -> Dutch_Points
            "fr"-> French_Points
            "en"-> English_Points
            else -> emptyMap()
        }
        Log.d("Anagram","GameType: ${lang}/${gamesType}\n${points}")
    }
    /**
     * Keyed by character rather than by index, and it includes lowercase keys that getWordProperty
     * counts as double letters. A character missing from the map scores 0.
     */
    val spanishPoints = mapOf(
        'A' to 1, 'B' to 3, 'C' to 3, 'D' to 2, 'E' to 1, 'F' to 4, 'G' to 2, 'H' to 4, 'I' to 1,
        'J' to 8, 'K' to 0, 'L' to 1, 'M' to 3, 'N' to 1, '\u00d1' to 8, 'O' to 1, 'P' to 3, 'Q' to 5,
        'R' to 1, 'S' to 1, 'T' to 1, 'U' to 1, 'V' to 4, 'W' to 0, 'X' to 8, 'Y' to 4, 'Z' to 10,
        'c' to 5, 'l' to 8, 'r' to 8
    )
    val spanishNAPoints = mapOf(
        'A' to 1, 'B' to 3, 'C' to 4, 'D' to 4, 'E' to 1, 'F' to 4, 'G' to 2, 'H' to 4, 'I' to 1,
        'J' to 6, 'K' to 8, 'L' to 1, 'M' to 3, 'N' to 1, '\u00d1' to 8, 'O' to 1, 'P' to 3, 'Q' to 8,
        'R' to 1, 'S' to 1, 'T' to 1, 'U' to 1, 'V' to 4, 'W' to 8, 'X' to 8, 'Y' to 4, 'Z' to 10,
        'c' to 0, 'l' to 8, 'r' to 8
    )
    fun getScore(word: CharArray): Int {
        if(gamesType==NONE) return 0
        var score = 0
        when (gamesType){
            ScrabbleSpanish ->{
                for (ch in word) score += spanishPoints[ch] ?: 0
            }
            ScrabbleSpanishNA ->{
                for (ch in word) score += spanishNAPoints[ch] ?: 0
            }
            else ->{
                for ( ch in word) {
                    // Only uppercase ASCII letters score: 'C' is code 67 and reads index 2. Other
                    // characters add nothing, and so does a gameType missing from points.
                    if (ch.code in 65..90) {
                        score += points[gameType]?.get(ch.code - 65) ?: 0
                    }
                }
            }
        }

        return score
    }


    /**
     * Lowercase characters are counted as double letters only in the two Spanish branches. Every
     * other game leaves doubleLetterCount at 0.
     */
    fun getWordProperty(word: CharArray) {
        WordProperty.score = 0
        WordProperty.doubleLetterCount = 0

        when (gamesType){
            ScrabbleSpanish ->{
                for (ch in word) {
                    WordProperty.score += spanishPoints[ch] ?: 0
                    WordProperty.doubleLetterCount += if(Character.isLowerCase(ch)) 1 else 0
                }
            }
            ScrabbleSpanishNA ->{
                for (ch in word) {
                    WordProperty.score += spanishNAPoints[ch] ?: 0
                    WordProperty.doubleLetterCount += if(Character.isLowerCase(ch)) 1 else 0
                }
            }
            else ->{
                WordProperty.score = getScore(word)
            }
        }


        //find spaces needed
        WordProperty.extraSpacesNeed = WordProperty.doubleLetterCount
        // A score above 9 adds one. For example, a score of 12 with one lowercase letter gives
        // extraSpacesNeed 2.
        if(WordProperty.score>9)WordProperty.extraSpacesNeed++
    }
    override fun toString(): String {
        return "${gameType.name}-$lang"
    }
}
