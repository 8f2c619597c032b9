/*
 * Groups bean definitions under one qualifier. Releasing a scope calls dispose on each
 * definition's instance factory with a context for that scope, skipping definitions without a
 * factory. Equality and hashing use only the qualifier, so bean sets are ignored.
 */
package scope

import app.di.instance.InstanceContext
import app.di.definition.BeanDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class ScopeDefinition(
    val qualifier: Qualifier
) {

    val definitions = HashSet<BeanDefinition<*>>()

    fun releaseInstance(instance: Scope){
        definitions.forEach { bd ->
            bd.instanceFactory?.dispose(InstanceContext(scope = instance))
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ScopeDefinition) return false

        if (qualifier != other.qualifier) return false

        return true
    }

    override fun hashCode(): Int {
        return qualifier.hashCode()
    }

    override fun toString(): String {
        return "ScopeDefinition(qualifier=$qualifier)"
    }
}
