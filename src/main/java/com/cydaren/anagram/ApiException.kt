/*
 * An Exception subclass that carries only a message.
 */
package com.cydaren.anagram

class ApiException(message: String) : Exception(message)
