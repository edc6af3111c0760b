/*
 * Carries the settings for one definition lookup; only word has no default value.
 */
package com.cydaren.anagram

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization can encode and decode it, and omitted fields take their defaults.
 */
@Serializable
data class DefinitionQuery(
    var word: String,
    var dictionaries: String = "all",
    var useCanonical: Boolean = false,
    var includeTags: Boolean = true,
    var includeRelated: Boolean = true,
    var limit: Int = 4
)
