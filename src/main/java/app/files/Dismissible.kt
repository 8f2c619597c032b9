/*
 * Declares one query that reports whether an object has been dismissed.
 */
package app.files

interface Dismissible {
    fun isDismissed(): Boolean
}
