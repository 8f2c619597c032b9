/*
 * Creates one instance lazily on the first get and returns the cached one after that. Release
 * hands it to onRelease and clears it, so the next get builds a new one.
 */
package app.di.instance

import app.di.definition.BeanDefinition

class SingleInstance<T>(
    beanDefinition: BeanDefinition<T>
) : InstanceFactory<T>(beanDefinition = beanDefinition) {

    private var instance: T? = null

    override fun get(context: InstanceContext): T {
        if (instance == null) {
            instance = create(context)
        }
        return instance ?: error("Single instance created couldn't return value")
    }

    override fun dispose(context: InstanceContext) {
    }

    override fun release() {
        beanDefinition.onRelease?.invoke(instance)
        instance = null
    }
}
