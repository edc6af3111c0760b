/*
 * Builds the word-list catalogue once, at construction, from R.xml.word_list, then serves lookups
 * by index or name and opens the raw word data for a given word length. Display texts come from
 * resource arrays matched to wordlist elements by position, so the nth element takes the nth
 * entry. The wordlists element gives the version and the default list's name; an unknown name
 * falls back to the first list. Any exception while loading is caught and logged, so the
 * constructor still returns.
 */
package com.cydaren.anagram

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.InputStream
import org.xmlpull.v1.XmlPullParser

class WordListManager constructor(context: Context) {
	var version: Int = 0
		private set

	private val mWordLists = mutableListOf<WordList>()

	lateinit var default: WordList
		private set
	lateinit var descriptionArray: Array<CharSequence>
		private set

	/**
	 * Returns the name alone when the subtitle is blank or equals it; otherwise it puts the name
	 * and subtitle on two lines, with the span covering just the second. Example: "Big" and "x y"
	 * give "Big\nx y", with the span from 4 to 7.
	 */
	private fun makeItemText(subtitleSpan: ForegroundColorSpan, dictName: String, dictDescription: String): CharSequence {
		var result: CharSequence = dictName
		if (dictName != dictDescription && dictDescription.isNotBlank()) {
			// rarely but it happens, the subtitle may contain word list name
			val caption = if (dictDescription.contains(dictName))
				dictDescription.removePrefix(dictName)
			else
				dictDescription
			// combine word list name & subtitle
			val item = SpannableString("${dictName}\n${caption}")
			// make the subtitle a bit different from the word list name
			item.setSpan(subtitleSpan, dictName.length + 1, dictName.length + caption.length + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
			result = item
		}
		return result
	}

	private fun loadFromXml(context: Context) {
		try {
			val xmlRoot = context.resources.getXml(R.xml.word_list)
			val dictCaptions = context.resources.getStringArray(R.array.dict_captions)
			// subtitle must be exactly the same size as full names
			val dictSubtitles = context.resources.getStringArray(R.array.dict_subtitle)
			val subtitleColor = ContextCompat.getColor(context, R.color.subtitle_text)
			val subtitleSpan = ForegroundColorSpan(subtitleColor)

			// Subtitles are used only when both arrays pair up one to one; otherwise the prepared
			// descriptions are used as they are.
			descriptionArray =
				if (dictSubtitles.any() && dictSubtitles.size == dictCaptions.size) {
					Array(dictCaptions.size) { i ->
						makeItemText(subtitleSpan, dictCaptions[i], dictSubtitles[i])
					}
				} else {
					context.resources.getTextArray(R.array.dict_descriptions)
				}

			// id counts wordlist elements and is each list's index into descriptionArray,
			// dictCaptions and mWordLists, so get(id) returns the list with that id.
			var id = 0
			var defaultName = ""
			var eventType = xmlRoot.eventType
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if (xmlRoot.name.equals("wordlist", true)) {
						val name = xmlRoot.getAttributeValue(null, "name") ?: ""
						val description = descriptionArray[id]
						val caption =
							if (dictCaptions.isEmpty()) description else dictCaptions[id]
						val language =
							xmlRoot.getAttributeValue(null, "language") ?: "en"
						val mask = (xmlRoot.getAttributeValue(null, "mask") ?: "0").toInt()
						val definitionAvailable =
							(xmlRoot.getAttributeValue(null, "definition") ?: "true").toBoolean()
						// The value is split on commas with no trimming, so "ch, ll" yields "ch"
						// and " ll".
						val doubleLetters =
							xmlRoot.getAttributeValue(null, "double_letters")?.let { attributeValue ->
								if (attributeValue.isBlank())
									arrayOf()
								else
									attributeValue.split(",").toTypedArray()
							} ?: arrayOf()
						val charset =
							xmlRoot.getAttributeValue(null, "charset") ?: "ASCII"

						val dictionary = WordList(
							id, name, description, caption, language,
							mask, definitionAvailable, doubleLetters, charset
						)
						mWordLists.add(dictionary)
						id++
					} else if (xmlRoot.name.equals("wordlists", true)) {
						defaultName = xmlRoot.getAttributeValue(null, "default")
						version = xmlRoot.getAttributeValue(null, "version").toInt()
					}
				}

				eventType = xmlRoot.next()
			}

			if (!mWordLists.any()) {
				throw WordListException("No word lists found")
			}
			default = get(defaultName) ?: mWordLists[0]

		} catch (ex: Exception) {
			Log.e("Anagram", "Error while loading word list from XML")
			ex.printStackTrace()
		}
	}

	fun count(): Int {
		return mWordLists.count()
	}

	fun find(name: String): WordList? {
		return get(name)
	}

	operator fun get(id: Int): WordList {
		return mWordLists[id]
	}

	/**
	 * Returns the first list with an exactly equal name, or null for a blank or unknown name.
	 */
	operator fun get(name: String): WordList? {
		var result: WordList? = null
		if (name.isNotBlank()) {
			for (dict in mWordLists) {
				if (dict.name == name) {
					result = dict
					break
				}
			}
		}
		return result
	}

	fun getNameArray(): Array<String> {
		val size = mWordLists.size
		return Array(size) { i -> mWordLists[i].name }
	}

	/**
	 * Opens the raw resource named word plus the length, such as word5; lengths of one or less
	 * give null. The caller closes the stream.
	 */
	fun loadWordList(context: Context, wordSize: Int): InputStream? {
		var dictStream: InputStream? = null
		if (wordSize > 1) {
			// raw res starts with "word" prefix
			val fileName = "word${wordSize}"
			val resId = context.resources.getIdentifier(
				fileName,
				"raw", context.packageName
			)
			dictStream = context.resources.openRawResource(resId)
		}
		return dictStream
	}

	init {
		loadFromXml(context)
	}
}
