package util

/**
 * Companion base that creates one instance from the first argument it is given and hands that
 * same instance to every later call.
 */
open class SingletonHolder<T, A>(private val creator: (A) -> T) {
    @Volatile
    private var instance: T? = null

    operator fun invoke(arg: A): T =
        instance ?: synchronized(this) {
            instance ?: creator(arg).also { instance = it }
        }
}
