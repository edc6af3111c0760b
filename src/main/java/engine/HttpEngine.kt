/*
 * Lets Ktor's HttpClientEngine be written as HttpEngine.
 */
package engine

typealias HttpEngine = io.ktor.client.engine.HttpClientEngine
