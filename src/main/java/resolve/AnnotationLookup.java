/*
 * Static helpers that read through descriptors: from an annotation to the classifier of its type,
 * and from a classifier to its qualified name. Each makes one call and passes a null result
 * through unchanged.
 */
package resolve;

import annotations.AnnotationDescriptor;
import descriptors.ClassifierInfo;
import names.QualifiedName;

public final class AnnotationLookup {

	private AnnotationLookup() {
	}

	/**
	 * The annotation class that the annotation's type refers to, or null when it refers to none.
	 */
	public static ClassifierInfo getAnnotationClass(AnnotationDescriptor descriptor) {
		return descriptor.getType().getClassifier();
	}

	/**
	 * The classifier's qualified name, or null for a local or anonymous classifier.
	 */
	public static QualifiedName getFqName(ClassifierInfo classifier) {
		return classifier.getFqName();
	}
}
