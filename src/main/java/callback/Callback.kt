package callback

/**
 * Receives the word that was tapped.
 */
typealias Callback = (String) -> Unit
