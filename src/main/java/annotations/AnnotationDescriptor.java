/*
 * Declares an annotation instance as its value arguments, type, qualified name and source, plus a
 * helper that resolves the annotation's class through AnnotationLookup to get the qualified name.
 */
package annotations;

import java.util.Map;

import constants.ArgumentValue;
import descriptors.ClassifierInfo;
import descriptors.Source;
import names.QualifiedName;
import names.SimpleName;
import resolve.AnnotationLookup;
import types.ErrorTypes;
import types.ResolvedType;

public interface AnnotationDescriptor {

	Map<SimpleName, ArgumentValue<?>> getAllValueArguments();

	ResolvedType getType();

	QualifiedName getFqName();

	Source getSource();

	final class Helper {

		/**
		 * Returns null both when no annotation class is found and when the class found is an error
		 * type; only a real classifier yields a name.
		 */
		public static QualifiedName getAnnotationFqName(AnnotationDescriptor descriptor) {
			ClassifierInfo classifier = AnnotationLookup.getAnnotationClass(descriptor);

			if (classifier != null)  {
				if (ErrorTypes.isError(classifier)) {
					return null;
				} else {
					return AnnotationLookup.getFqName(classifier);
				}
			} else {
				return null;
			}
		}
	}
}
