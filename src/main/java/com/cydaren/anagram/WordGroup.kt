/*
 * A serializable, named group of integer entries, grouped either by word length or by letter, that
 * can render itself as styled text and be sorted. Equality and hashing use only the name.
 * compareTo orders length groups by their numeric name in the direction set by sorting, and orders
 * letter groups alphabetically.
 */
package com.cydaren.anagram

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import kotlinx.serialization.Serializable

@Serializable
class WordGroup(
    private val groupType: WordGrouping,
    val name: String,
    private var sorting: GroupSorting,
    private val gameType: Int
) : Comparable<WordGroup> {

    /**
     * The LENGTH label shows how many entries this list holds.
     */
    internal val items: MutableList<Int> =  ArrayList()

    var wordScore:Int=0
    var extraSpaces:Int=0


    fun getItems(): List<Int> {
        return items
    }

    /**
     * Also matches a plain String equal to the name. Because both this and hashCode use only name,
     * they stay consistent.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is WordGroup)other.name == name
        else if(other is String) other == name
        else false
    }

    fun getStyledText(): CharSequence {
        if(groupType == WordGrouping.LETTER){
            var string:SpannableString
            if(gameType!=WordGames.NONE){
                string =SpannableString("$name [$wordScore]")
                string.setSpan(boldSpan,0,name.length,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // The span covers the space, the brackets and the score digits. Name "ab" with
                // score 12 gives "ab [12]" and a span from 2 to 7, which is the name length plus 2
                // digits plus 3.
                string.setSpan(SearchResult.scoreSpan,name.length,name.length+wordScore.toString().length+3,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                string.setSpan(monospace,0,string.length,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                return string
            }else{
                string =SpannableString(name)
                string.setSpan(boldSpan,0,name.length,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            return string

        }else if(groupType == WordGrouping.LENGTH){
            // Renders, for example, as "5-Letters (3)", all in bold.
            var string =SpannableString("$name-Letters (${items.size})")
            string.setSpan(boldSpan,0,string.length,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            return string
        }else return ""
    }

    override fun hashCode(): Int {
        return name.hashCode()
    }

    override fun compareTo(other: WordGroup): Int {
        var compare = 0
        when(groupType){
            WordGrouping.LENGTH ->{
                // Length group names must parse as integers, or toInt throws
                // NumberFormatException.
                val length = name.toInt()
                val otherLength = other.name.toInt()
                compare=if(length!=otherLength) {
                    // Uses this group's sorting. LENGTH_DESC puts longer groups first and
                    // LENGTH_ASC puts shorter ones first. With any other sorting, differing
                    // lengths give -1.
                    if((sorting==GroupSorting.LENGTH_DESC && length <otherLength) ||
                        (sorting==GroupSorting.LENGTH_ASC && length >otherLength))1
                    else -1
                }
                else 0
            }
            WordGrouping.LETTER ->{
                compare= name.compareTo(other.name)
            }
            else ->{}
        }
        return compare
    }
    companion object {
        /**
         * These span objects are shared by the styled text of every WordGroup.
         */
        private val boldSpan: StyleSpan = StyleSpan(Typeface.BOLD)
        private val monospace=TypefaceSpan("monospace")
    }
}
