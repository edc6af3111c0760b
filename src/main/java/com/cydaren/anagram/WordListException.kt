/*
 * An Exception subclass for word list errors, carrying only a message.
 */
package com.cydaren.anagram

class WordListException(message: String) : Exception(message)
