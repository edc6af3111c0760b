/*
 * Holds a weak reference for the task helpers to look up later.
 */
package app.store

import java.lang.ref.WeakReference

class WeakRef(val ref: WeakReference<*>)
