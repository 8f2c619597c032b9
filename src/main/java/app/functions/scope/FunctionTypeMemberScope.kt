package app.functions.scope

import descriptors.FunctionMember
import scope.AbstractMemberScope
import storage.StorageManager

class FunctionTypeMemberScope(storageManager: StorageManager, containingClass: FunctionClassDescriptor) :
    AbstractMemberScope(storageManager, containingClass) {

    override fun computeDeclaredFunctions(): List<FunctionMember> {
        // A Function gets one non-suspend member, and a SuspendFunction gets one with the suspend
        // flag set. Any other kind declares no functions.
        return when ((containingClassifier() as FunctionClassDescriptor).functionKind) {
            FunctionClassDescriptor.Kind.Function -> listOf(FunctionTypeFactory.create(containingClassifier() as FunctionClassDescriptor, false))
            FunctionClassDescriptor.Kind.SuspendFunction -> listOf(FunctionTypeFactory.create(containingClassifier() as FunctionClassDescriptor, true))
            else -> emptyList()
        }
    }
}
