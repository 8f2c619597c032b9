/*
 * Provides a factory that returns an Args holding no values.
 */
package app.args

public fun empty(): Args = Args()
