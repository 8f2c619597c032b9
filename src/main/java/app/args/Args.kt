/*
 * Wraps any number of nullable values, held in a private array.
 */
package app.args

public class Args constructor(
    vararg values: Any?
) {
    public companion object {}

    private val values: Array<out Any?> = values
}
