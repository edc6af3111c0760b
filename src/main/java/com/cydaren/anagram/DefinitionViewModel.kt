package com.cydaren.anagram

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlinx.coroutines.launch

class DefinitionViewModel : ViewModel() {
    // LiveData for UI to observe
    private val _definitions = MutableLiveData<DefinitionResult>()
    /**
     * Indexed by the api_* constants, so the order must stay 0, 1, 2.
     */
    private val apiTypes = arrayOf("Wordnik", "Wy Word API", "Supabase")
    private var apiUrl = ""
    private var apiKey = ""

    /**
     * Built with the url and key held then; a call with another url or key builds it again.
     */
    private var wordApi = WordApi(apiUrl, apiKey)

    // API call function
    // api_type:  0 = wordnik
    //            1 = word api
    //            2 = supabase
    fun fetchDefinitions(
        word: String,
        scrabbleMode: Boolean,
        apiUrl: String,
        apiKey: String
    ) {
        if (apiUrl != this.apiUrl || apiKey != this.apiKey) wordApi = WordApi(apiUrl, apiKey)
        this.apiUrl = apiUrl
        this.apiKey = apiKey

        // determine api type: blank url = wordnik, url containing "supabase" = supabase, else word api
        val isSupabase = apiUrl.contains("supabase")
        // A blank url is checked first; the "supabase" match is case-sensitive.
        val apiType = when {
            apiUrl.isBlank() -> api_wordnik
            isSupabase -> api_supabase
            else -> api_wordapi
        }

        // scrabble mode looks the word up in lowercase
        val processedWord = if (scrabbleMode) word.lowercase(Locale.ROOT) else word
        Log.d(TAG, "$apiUrl")
        Log.d(TAG, "Fetch definitions of '$processedWord' using ${apiTypes[apiType]} (Scrabble Mode=$scrabbleMode)")

        viewModelScope.launch {
            try {
                // Wordnik and word api make the same call; only the flag tells them apart.
                val response = when(apiType) {
                    api_wordnik -> wordApi.getDefinitions(processedWord, scrabbleMode)
                    api_wordapi -> wordApi.getDefinitions(processedWord, scrabbleMode)
                    api_supabase ->  wordApi.getDefinitionsRPC(processedWord, scrabbleMode)
                    else -> emptyList()
                }

                // viewModelScope runs on the main thread, so setting value directly is allowed.
                _definitions.value = DefinitionResult.Success(response, apiType)
            } catch (e: Exception) {
                e.printStackTrace()
                // Every failure gets the same message; the exception only reaches the stack trace.
                _definitions.value = DefinitionResult.Error("Load definition failed, API error", apiType)
            }
        }
    }

    companion object {
        const val TAG = "WordAPI"
        const val api_wordnik = 0
        const val api_wordapi = 1
        const val api_supabase = 2
    }

    val definitions: LiveData<DefinitionResult> get() = _definitions

}
