/*
 * Builds a function interface's qualified name from its kind's package and prefix plus the arity,
 * and never reports itself as an error classifier.
 */
package app.functions.scope

import descriptors.ClassifierInfo
import names.QualifiedName

/**
 * One of the built-in function interfaces, such as kotlin.Function2 or
 * kotlin.coroutines.SuspendFunction1: its kind and the number of parameters its invoke takes.
 */
class FunctionClassDescriptor(val functionKind: Kind, val arity: Int) : ClassifierInfo {

    enum class Kind(val packageName: String, val classNamePrefix: String) {
        Function("kotlin", "Function"),
        SuspendFunction("kotlin.coroutines", "SuspendFunction"),
        KFunction("kotlin.reflect", "KFunction"),
        KSuspendFunction("kotlin.reflect", "KSuspendFunction")
    }

    /**
     * For SuspendFunction with arity 1 this gives kotlin.coroutines.SuspendFunction1; KFunction
     * with arity 0 gives kotlin.reflect.KFunction0.
     */
    override fun getFqName(): QualifiedName =
        QualifiedName("${functionKind.packageName}.${functionKind.classNamePrefix}$arity")

    override fun isError(): Boolean = false

    override fun toString(): String = getFqName().asString()
}
