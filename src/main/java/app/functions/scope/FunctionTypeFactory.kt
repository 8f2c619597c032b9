/*
 * Builds the invoke member for a function interface, taking its parameter count from the
 * descriptor's arity so the two always agree.
 */
package app.functions.scope

import descriptors.FunctionMember
import names.SimpleName

object FunctionTypeFactory {
    /**
     * The invoke member of a function interface: one value parameter per arity, suspend when asked.
     */
    fun create(functionClass: FunctionClassDescriptor, isSuspend: Boolean): FunctionMember =
        FunctionMember(SimpleName("invoke"), functionClass, functionClass.arity, isSuspend)
}
