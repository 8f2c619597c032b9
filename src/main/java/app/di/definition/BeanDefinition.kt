/*
 * Holds a definition lambda plus two fields that start null and are set from outside after
 * construction.
 */
package app.di.definition

import app.args.Args
import app.di.instance.InstanceFactory
import org.koin.core.scope.Scope

/**
 * How one kind of instance is built (the definition, run in a scope with the given parameters), the
 * factory that holds its instances, and the callback run when they are released.
 */
class BeanDefinition<T>(val definition: Scope.(Args) -> T) {
    var instanceFactory: InstanceFactory<T>? = null
    var onRelease: ((T?) -> Unit)? = null
}
