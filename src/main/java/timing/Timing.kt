/*
 * Runs a block and measures elapsed time with System.nanoTime, converted to milliseconds; for
 * example, 2,500,000 ns gives 2.5.
 */
package timing

fun <T> measureWithResult(code: () -> T): Pair<T, Double> {
    val start = System.nanoTime()
    val result = code()
    val end = System.nanoTime()
    return Pair(result, (end - start) / 1_000_000.0)
}

fun measureMillis(code: () -> Unit): Double {
    val start = System.nanoTime()
    code()
    val end = System.nanoTime()
    return (end - start) / 1_000_000.0
}
