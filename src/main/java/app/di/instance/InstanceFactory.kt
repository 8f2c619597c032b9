/*
 * Base for the factories of one definition: subclasses decide when to build, reuse and drop
 * instances, building each through create.
 */
package app.di.instance

import app.di.definition.BeanDefinition

/**
 * Hands out the instances of one bean definition.
 */
abstract class InstanceFactory<T>(val beanDefinition: BeanDefinition<T>) {

    /**
     * Runs the definition in the context's scope with the context's parameters.
     */
    protected fun create(context: InstanceContext): T {
        // Without a scope the definition cannot run, so this throws IllegalStateException instead
        // of calling it.
        val scope = context.scope ?: error("No scope to create an instance of this definition in")
        return beanDefinition.definition(scope, context.parameters)
    }

    abstract fun get(context: InstanceContext): T

    /**
     * Drops what is held for the context's scope.
     */
    abstract fun dispose(context: InstanceContext)

    /**
     * Drops every held instance, handing it to the definition's onRelease.
     */
    abstract fun release()
}
