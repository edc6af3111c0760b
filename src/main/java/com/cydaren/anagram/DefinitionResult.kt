package com.cydaren.anagram

/**
 * Success and Error carry in apiType the api_* source that was used.
 */
sealed class DefinitionResult {
    object Loading : DefinitionResult()
    data class Success(val data: List<Definition>, val apiType: Int) : DefinitionResult()
    data class Error(val message: String, val apiType: Int) : DefinitionResult()
}
