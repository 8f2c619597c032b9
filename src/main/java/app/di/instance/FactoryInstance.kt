/*
 * Builds a fresh instance from the bean definition on every get and keeps none, so release passes
 * null to onRelease.
 */
package app.di.instance

import app.di.definition.BeanDefinition

class FactoryInstance<T>(
    beanDefinition: BeanDefinition<T>
) : InstanceFactory<T>(beanDefinition = beanDefinition) {

    override fun get(context: InstanceContext): T = create(context)

    override fun dispose(context: InstanceContext) {}

    override fun release() {
        beanDefinition.onRelease?.invoke(null)
    }
}
