package descriptors;

import names.QualifiedName;

/**
 * A class-like declaration: a class, an interface or an annotation class.
 */
public interface ClassifierInfo {

	/**
	 * The qualified name, or null for a local or anonymous classifier.
	 */
	QualifiedName getFqName();

	/**
	 * True for the stand-in of a classifier that could not be resolved.
	 */
	boolean isError();
}
