/*
 * Maps a stored integer code to its group sort order; an unrecognised code throws on lookup.
 */
package com.cydaren.anagram

enum class GroupSorting(val value: Int) {
    LENGTH_ASC(0),
    LENGTH_DESC(1);

    companion object {
        private val map = GroupSorting.entries.associateBy(GroupSorting::value)
        operator fun invoke(type: Int) = map[type]!!
    }
}
