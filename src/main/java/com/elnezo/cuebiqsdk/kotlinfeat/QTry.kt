/*
 * Provides a result type whose steps chain: map and flatMap run only on Success and pass a Failure
 * through unchanged, so the first failing step decides the outcome. catching bridges from code
 * that throws. The top-level extensions narrow nullable values or discard an outcome.
 */
package com.elnezo.cuebiqsdk.kotlinfeat

/**
 * Result of an operation: a value of T, or an error of E.
 */
sealed class QTry<out T, out E> {
    data class Success<out T>(val value: T) : QTry<T, Nothing>()
    data class Failure<out E>(val error: E) : QTry<Nothing, E>()

    fun <R> map(f: (T) -> R): QTry<R, E> = when (this) {
        is Success -> Success(f(value))
        is Failure -> this
    }

    fun <R> flatMap(f: (T) -> QTry<R, @UnsafeVariance E>): QTry<R, E> = when (this) {
        is Success -> f(value)
        is Failure -> this
    }

    /**
     * Used only for the side effect; it returns this same instance, so the chain goes on
     * unchanged.
     */
    fun onSuccess(f: (T) -> Unit): QTry<T, E> = also { if (this is Success) f(value) }

    fun onFailure(f: (E) -> Unit): QTry<T, E> = also { if (this is Failure) f(error) }

    fun success(): T? = (this as? Success)?.value

    fun getOrNull(): T? = success()

    fun getOr(f: (E) -> @UnsafeVariance T): T = when (this) {
        is Success -> value
        is Failure -> f(error)
    }

    /**
     * error() is built only when the predicate fails; a Failure passes through without calling
     * either function.
     */
    fun filterOr(error: () -> @UnsafeVariance E, predicate: (T) -> Boolean): QTry<T, E> =
        flatMap { if (predicate(it)) Success(it) else Failure(error()) }

    companion object {
        fun <T> success(value: T): QTry<T, Nothing> = Success(value)

        fun <E> failure(error: E): QTry<Nothing, E> = Failure(error)

        /**
         * An ElnezoError thrown by block is kept as it is; any other exception is wrapped with
         * generic.
         */
        fun <T> catching(block: () -> T): QTry<T, ElnezoError> =
            catching({ it as? ElnezoError ?: ElnezoError.generic(it) }, block)

        fun <T, E> catching(errorMapper: (Throwable) -> E, block: () -> T): QTry<T, E> =
            try {
                Success(block())
            } catch (e: Exception) {
                Failure(errorMapper(e))
            }
    }
}

/**
 * Example: Success(null) with error e becomes Failure(e), and Success(5) stays Success(5).
 */
fun <T : Any, E> QTry<T?, E>.filterNotNull(error: E): QTry<T, E> = flatMap { if (it != null) QTry.success(it) else QTry.failure(error) }

/**
 * Turns any outcome into a success, so a chain goes on past a step whose failure does not matter.
 */
fun <T, E> QTry<T, E>.discardError(): QTry<Unit, Nothing> = QTry.success(Unit)
