/*
 * Holds one definition entry for kotlinx.serialization; fields are nullable with empty defaults,
 * and dictionary maps JSON key sourceDictionary.
 */
package com.cydaren.anagram

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Definition (
    var word : String? = "",
    var partOfSpeech : String? = "",
    var text : String? = "",
    @SerialName("sourceDictionary")
    var dictionary : String? = "",
    var attribute : String? = ""
)
