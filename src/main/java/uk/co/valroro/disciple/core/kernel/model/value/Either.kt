/*
 * Holds an error type and a two-sided result. fold applies the left function to a Left and the
 * right one to a Right, and either does the same.
 */
package uk.co.valroro.disciple.core.kernel.model.value

class BasicError(val errorMessage: String, val exception: Throwable? = null)

sealed class Either<out L, out R> {
    class Left<out L>(val value: L) : Either<L, Nothing>()
    class Right<out R>(val value: R) : Either<Nothing, R>()

    fun <C> fold(fnL: (L) -> C, fnR: (R) -> C) = if (this is Left) fnL(value) else fnR((this as Right).value)

    fun <C> either(fnL: (L) -> C, fnR: (R) -> C) = fold(fnL, fnR)
}
