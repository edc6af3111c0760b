/*
 * Shows a SearchResult's words in a RecyclerView, with one header row before each group's words
 * when grouping is on. View types, item ids, binding and clicks all turn a flat position into a
 * word index and a group index through getWordIndex. The sort properties re-sort the shared
 * SearchResult in place and do not notify the list themselves. Lookup and binding errors are sent
 * with context to the crash reporter instead of being thrown.
 */
package app.ui

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayoutManager
import com.cydaren.anagram.GroupSorting
import com.cydaren.anagram.SearchResult
import com.cydaren.anagram.WordGrouping
import com.cydaren.anagram.WordSorting
import com.cydaren.scrabbleexpert.french.R
import text.TextChecks
import callback.Callback
import util.DisplayUtils
import app.settings.AppSettings
import app.core.AppContext

internal class WordListAdapter(private val searchResult: SearchResult): RecyclerView.Adapter<WordListAdapter.WordViewHolder>() {

	private val logTag = "Anagram"

	/**
	 * Size in sp, applied when a holder is created and again on every bind, so a new value shows
	 * once rows rebind.
	 */
	var textSize: Int = 15

	/**
	 * The initial value skips the setter, so nothing is sorted until the property is assigned.
	 */
	var groupSorting: GroupSorting = GroupSorting.LENGTH_ASC
		set(value){
			field = value
			searchResult.sortGroups(value)
		}
	var wordSorting: WordSorting = WordSorting.ALPHABET
		set(value){
			field = value
			searchResult.sortWords(value)
		}

	/**
	 * Called with the tapped word; taps are ignored while this is null.
	 */
	var wordClickListener: Callback? = null

	private fun isGroupingEnabled(): Boolean {
		return searchResult.grouping != WordGrouping.NONE
	}

	/**
	 * Groups of 3 and 2 words give 5 words plus 2 headers, so 7 rows.
	 */
	override fun getItemCount(): Int {
		var count = searchResult.wordCount()
		if (isGroupingEnabled()){
			count += searchResult.groups.size // +1 header per group
		}
		return count
	}

	override fun getItemId(position: Int): Long {
		// Combine groupIndex and wordIndex into a single unique ID
		val wordIndex = getWordIndex(position)
		// Headers carry wordIndex -1 and so add 0: word 2 of group 0 gives 3*100+1 = 301, and the
		// header of group 1 gives 2.
		return ((wordIndex.wordIndex + 1) * 100 + (wordIndex.groupIndex + 1)).toLong()
	}

	override fun getItemViewType(position: Int): Int {
		val type = if (isHeaderPosition(position)) ViewType.HEADER else ViewType.ITEM
		return type.ordinal
	}

	fun getWordAt(position: Int): String{
		val wordId = getWordIndex(position).wordIndex
		return if (wordId > -1)
			String(searchResult.words[wordId])
		else "" // The position at a header is an empty string
	}

	private fun isHeaderPosition(position: Int): Boolean {
		// Returns false at once when grouping is off, without any lookup.
		return isGroupingEnabled() && getWordIndex(position).getIndex() == -1 // Header
	}

	// Maps an adapter position to its word and group index
	private fun getWordIndex(position: Int): WordIndex {
		var groupIndex = 0
		var groupPos = 0
		try{
			if (isGroupingEnabled()){
				// This holds even with no groups; bindWordViewHolder then skips the header because
				// groups is empty.
				if (position == 0){
					return WordIndex(-1, 0) // Header
				}

				groupPos = 0
				groupIndex = 0
				while (groupIndex < searchResult.groups.size){
					val group = searchResult.groups[groupIndex]
					if (position == groupPos){
						return WordIndex(-1, groupIndex) // Header
					}
					// With group sizes 3 and 2, positions 1 to 3 read items[0..2] of group 0,
					// position 4 is the second header, and position 5 reads items[0] of group 1
					// because groupPos is 4 by then.
					if (position <= groupPos + group.items.size){
						val wordId = group.items[position - groupPos - 1] // class item array index is 0 based
						return WordIndex(wordId, groupIndex) // Word
					}
					groupPos += group.items.size + 1 // 1 is the text group header
					groupIndex++
				}
				return WordIndex(-1, -1) // Shouldn't happen
			}
			// Every word is reported as group 0 here.
			return WordIndex(position, 0) // Grouping is False, position is index
		}
		catch (e: Exception){
			// Loggers
			Log.e(logTag, "getWordIndex error", e)
			AppSettings.getCrashlytics(AppContext.context).apply {
				setCustomKey("input_position", position)
				setCustomKey("header_visible", isGroupingEnabled())
				setCustomKey("group_count", searchResult.groups.size)
				setCustomKey("loop_group_index", groupIndex)
				setCustomKey("loop_group_pos", groupPos)
				recordException(e)
			}
			return WordIndex(-1, -1)
		}
	}

	/**
	 * wordIndex is -1 for headers and failed lookups; groupIndex is -1 only when the lookup
	 * failed.
	 */
	data class WordIndex(val wordIndex: Int, val groupIndex: Int){
		fun getIndex(): Int{
			return wordIndex
		}
	}

	class WordViewHolder(
		itemView: View,
		viewType: Int,
		private val adapter: WordListAdapter
	): RecyclerView.ViewHolder(itemView), View.OnClickListener {

		private var headerTextView: TextView? = null
		private var itemTextView: TextView? = null


		/**
		 * Only the view for this holder's type is looked up, so the other TextView stays null and
		 * its bind method does nothing.
		 */
		init {
			if (viewType == ViewType.HEADER.ordinal){
				headerTextView = itemView.findViewById(R.id.headerText)
				headerTextView?.textSize = adapter.textSize.toFloat()
			} else {
				itemTextView = itemView.findViewById(R.id.itemText)
				itemTextView?.textSize = adapter.textSize.toFloat()
				if (adapter.searchResult.allowWordSelection){
					itemView.setOnClickListener(this)
				}
			}
		}

		fun bindHeader(groupText: CharSequence) {
			headerTextView?.let {
				// A blank label collapses the header to a 2dp spacer, and MATCH_PARENT makes the
				// header span the full width of the list.
				val height =
					if (TextChecks.isBlank(groupText)) DisplayUtils.dpToPx(2) else ViewGroup.LayoutParams.WRAP_CONTENT
				it.layoutParams = FlexboxLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
				it.textSize = adapter.textSize.toFloat()
				it.text = groupText
			}
		}

		fun bindItem(itemText: CharSequence) {
			itemTextView?.textSize = adapter.textSize.toFloat()
			itemTextView?.text = itemText
		}

		override fun onClick(view: View) {
			// Return if invalid or there isn't a listener set
			val position = bindingAdapterPosition
			// NO_POSITION means the holder no longer maps to a row of this adapter.
			if ((adapter.wordClickListener == null) || (position == RecyclerView.NO_POSITION)) return

			adapter.wordClickListener?.invoke(adapter.getWordAt(position))
		}
	}

	// Inflate the layout when the view holder is created
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WordViewHolder {
		val view: View = if (viewType == ViewType.HEADER.ordinal) {
			LayoutInflater.from(parent.context).inflate(R.layout.wordlist_header, parent, false)
		} else {
			LayoutInflater.from(parent.context).inflate(R.layout.wordlist_item, parent, false)
		}

		return WordViewHolder(view, viewType, this)
	}

	// Bind the word or group header at this position
	override fun onBindViewHolder(holder: WordViewHolder, position: Int) {
		bindWordViewHolder(holder, position)
	}

	fun bindWordViewHolder(holder: WordViewHolder, position: Int){
		try {
			val wordIndex = getWordIndex(position)
			val wordId = wordIndex.wordIndex
			val groupId = wordIndex.groupIndex

			when {
				wordId > -1 && groupId > -1 -> {
					holder.bindItem(searchResult.getStyledWord(groupId, wordId))
				}
				(groupId > -1) && (wordId == -1) && searchResult.groups.isNotEmpty() -> {
					holder.bindHeader(searchResult.groups[groupId].getStyledText())
				}
				else -> Log.w(logTag, "$groupId/$wordId: Unknown")
			}
		}
		catch (e: Exception){
			// Log errors
			Log.e(logTag, e.toString())
			AppSettings.getCrashlytics(AppContext.context).apply {
				setCustomKey("position", position)
				setCustomKey("search_type", searchResult.searchType.toString())
				setCustomKey("input", searchResult.inputLetter)
				setCustomKey("group_count", searchResult.groups.size)
				setCustomKey("word_count", searchResult.words.size)
				setCustomKey("grouping", searchResult.grouping.toString())
				recordException(e)
			}
		}
	}

	/**
	 * Ordinals serve as the view type ints shared by getItemViewType, onCreateViewHolder and the
	 * holder.
	 */
	enum class ViewType{
		HEADER, ITEM
	}
}
