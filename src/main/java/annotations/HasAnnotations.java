/*
 * Marks an element that exposes its annotations as an Annotations collection.
 */
package annotations;

public interface HasAnnotations {
	
	Annotations getAnnotations();
}
