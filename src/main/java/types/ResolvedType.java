package types;

import descriptors.ClassifierInfo;

/**
 * A resolved type, such as the type of an annotation.
 */
public interface ResolvedType {

	/**
	 * The classifier the type refers to, or null when it refers to none (a type parameter).
	 */
	ClassifierInfo getClassifier();
}
