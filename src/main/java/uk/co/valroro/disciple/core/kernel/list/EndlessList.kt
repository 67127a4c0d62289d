package uk.co.valroro.disciple.core.kernel.list

/** The items loaded so far; More when a further page can be loaded. */
sealed class EndlessList<T>(val items: List<T>) {
    class Loaded<T>(items: List<T>) : EndlessList<T>(items)
    class More<T>(items: List<T>) : EndlessList<T>(items)
}
