package markers;

/**
 * Marks a type that is read as a read-only collection; it adds no members.
 */
public interface CollectionMarker {
}
