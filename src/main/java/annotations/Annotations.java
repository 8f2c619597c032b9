/*
 * Defines a collection of annotation descriptors that can be iterated and searched by qualified
 * name. Utils holds shared lookup logic that implementations delegate to: hasAnnotationIn calls
 * the collection's own findAnnotation, which in turn can use findAnnotationIn's linear scan.
 * Factory is created once in its static block and publishes a shared EMPTY instance. The FACTORY
 * field reads Factory.INSTANCE, so callers reach create and getEmpty through it.
 */
package annotations;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.markers.KMappedMarker;
import names.QualifiedName;

public interface Annotations extends Iterable<AnnotationDescriptor>, KMappedMarker {

	AnnotationDescriptor findAnnotation(QualifiedName fqName);

	boolean hasAnnotation(QualifiedName fqName);

	boolean isEmpty();

	final class Utils {

		/**
		 * Scans in iteration order and returns the first descriptor whose getFqName equals fqName,
		 * or null when the iterator runs out. Intrinsics.areEqual tolerates a descriptor with a
		 * null name; such a descriptor never matches the non-null fqName.
		 */
		public static AnnotationDescriptor findAnnotationIn(Annotations annotations, QualifiedName fqName) {
			Intrinsics.checkNotNullParameter(fqName, "fqName");
			Iterator<AnnotationDescriptor> iterator = annotations.iterator();
			AnnotationDescriptor annotationDescriptor;

			while (true) {
				if (iterator.hasNext()) {
					annotationDescriptor = iterator.next();
					if (Intrinsics.areEqual(annotationDescriptor.getFqName(), fqName)) {
						break;
					}
				} else {
					annotationDescriptor = null;
					break;
				}
			}
			return annotationDescriptor;
		}

		public static boolean hasAnnotationIn(Annotations annotations, QualifiedName fqName) {
			Intrinsics.checkNotNullParameter(fqName, "fqName");
			return annotations.findAnnotation(fqName) != null;
		}
	}

	final class Factory {

		static final Factory INSTANCE;

		private static final Annotations EMPTY;

		private Factory() {
		}

		public final Annotations create(List<? extends AnnotationDescriptor> annotations) {
			Intrinsics.checkNotNullParameter(annotations, "annotations");
			// An empty list yields the shared EMPTY instance rather than a new wrapper, so empty
			// results share one object. Any other list is wrapped in ListAnnotations.
			return annotations.isEmpty() ? EMPTY : new ListAnnotations(annotations);
		}

		public final Annotations getEmpty() {
			return EMPTY;
		}

		static {
			Annotations.Factory factory = new Annotations.Factory();
			INSTANCE = factory;
			// The empty collection answers every lookup with null. Its hasAnnotation goes through
			// hasAnnotationIn, which calls findAnnotation and therefore returns false.
			EMPTY = new Annotations() {

				@Override
				public AnnotationDescriptor findAnnotation(QualifiedName fqName) {
					Intrinsics.checkNotNullParameter(fqName, "fqName");
					return null;
				}

				@Override
				public boolean hasAnnotation(QualifiedName fqName) {
					Intrinsics.checkNotNullParameter(fqName, "fqName");
					return Annotations.Utils.hasAnnotationIn(this, fqName);
				}

				@Override
				public boolean isEmpty() {
					return true;
				}

				@Override
				public Iterator<AnnotationDescriptor> iterator() {
					return Collections.<AnnotationDescriptor>emptyList().iterator();
				}

				@Override
				public String toString() {
					return "EMPTY";
				}
			};
		}
	}

	Annotations.Factory FACTORY = Annotations.Factory.INSTANCE;
}
