/*
 * Holds the Koin container, a scope that defaults to its root scope, and arguments built once at
 * construction, which are empty when no holder is given.
 */
package app.di.instance

import app.args.Args
import app.args.empty
import org.koin.core.Koin
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.scope.Scope

@OptIn(KoinInternalApi::class)
class InstanceContext(
    val koin: Koin? = null,
    val scope: Scope? = koin?.scopeRegistry?.rootScope,
    private val parametersHolder: (() -> Args)? = null
) {
    val parameters: Args = parametersHolder?.invoke() ?: empty()
}
