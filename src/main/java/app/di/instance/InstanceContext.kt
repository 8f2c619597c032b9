package app.di.instance

import app.args.Args
import app.args.empty
import app.di.koin.Koin
import scope.Scope

/**
 * Scope falls back to the Koin scope when none is given.
 */
class InstanceContext(
    val koin: Koin? = null,
    val scope: Scope? = koin?.scope,
    private val parametersHolder: (() -> Args)? = null
) {
    /**
     * Parameters are resolved once, at construction; with no holder they are empty.
     */
    val parameters: Args = parametersHolder?.invoke() ?: empty()
}
