/*
 * Maps storage-specific raw type strings to internal MimeType values and back, keeping an
 * insertion-ordered list of mappings. Each mapping has its own case sensitivity, which controls
 * how a raw type is matched. Forward lookup uses the first mapping whose raw type matches. Reverse
 * lookup returns the first mapping with an equal MimeType. putMapping replaces the MimeType of an
 * existing raw type instead of adding a duplicate.
 */
package vfs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import util.Preconditions;

/**
 * Class supporting mapping between a raw type specified by a storage and
 * an internal MimeType
 */
public class MimeTypeMap implements Serializable {
	
	private static class Mapping implements Serializable {
		private String rawType;
		private MimeType mimeType;
		private boolean caseSensitive;
		
		public Mapping(String rawType, MimeType mimeType, boolean caseSensitive) {
			Preconditions.checkNotNull(rawType, "rawType");
			Preconditions.checkNotNull(mimeType, "mimeType");
			
			this.rawType = rawType;
			this.mimeType = mimeType;
			this.caseSensitive = caseSensitive;
		}
		
		public MimeType getMimeType() {
			return mimeType;
		}
		
		public String getRawType() {
			return rawType;
		}
		
		public boolean isCaseSensitive() {
			return caseSensitive;
		}
		
		/**
		 * Uses the stored mapping's sensitivity, not the caller's. A case-insensitive "JPG"
		 * matches "jpg", while a case-sensitive one does not.
		 */
		public boolean matches(String rawType) {
			return caseSensitive ? this.rawType.equals(rawType) :
					this.rawType.equalsIgnoreCase(rawType);
		}
		
		public void setMimeType(MimeType mimeType) {
			Preconditions.checkNotNull(mimeType, "mimeType");
			
			this.mimeType = mimeType;
		}
	}
	
	private List<Mapping> mappings = new ArrayList<Mapping>();
	
	/**
	 * Several raw types may map to the same MimeType. This returns the earliest one added.
	 */
	private Mapping findByMimeType(MimeType mimeType) {
		for (Mapping mapping : mappings)
			if (mapping.getMimeType().equals(mimeType))
				return mapping;
		return null;
	}
	
	private Mapping findByRawType(String rawType) {
		for (Mapping mapping : mappings)
			if (mapping.matches(rawType))
				return mapping;
		return null;
	}
	
	public void addMapping(String rawType, MimeType mimeType) {
		putMapping(rawType, mimeType, false);
	}
	
	/**
	 * An existing mapping that matches keeps its raw type and gets the new MimeType. Example: with
	 * case-insensitive "JPG" present, putMapping("jpg", m, false) updates it, while
	 * putMapping("jpg", m, true) throws. With case-sensitive "JPG" present, putMapping("jpg", m,
	 * true) finds no match and adds a second mapping.
	 */
	public void putMapping(String rawType, MimeType mimeType, boolean caseSensitive) {
		Preconditions.checkNotNull(rawType, "rawType");
		Preconditions.checkNotNull(mimeType, "mimeType");
		
		Mapping mapping = findByRawType(rawType);
		if (mapping != null) {
			if (mapping.isCaseSensitive() != caseSensitive)
				throw new IllegalArgumentException("A mapping for the rawType already exists, but " +
						"with a different case sensitivity");
			mapping.setMimeType(mimeType);
		} else
			mappings.add(new Mapping(rawType, mimeType, caseSensitive));
	}
	
	/**
	 * Returns a new list in insertion order, so changing it does not affect the map.
	 */
	public List<String> getRawTypes() {
		List<String> rawTypes = new ArrayList<String>(mappings.size());
		for (Mapping mapping : mappings)
			rawTypes.add(mapping.getRawType());
		return rawTypes;
	}
	
	/**
	 * Returns null when no mapping matches, so callers must handle unknown raw types.
	 */
	public MimeType getMimeType(String rawType) {
		Preconditions.checkNotNull(rawType, "rawType");
		
		Mapping mapping = findByRawType(rawType);
		return mapping != null ? mapping.getMimeType() : null;
	}
	
	public String getRawType(MimeType mimeType) {
		Preconditions.checkNotNull(mimeType, "mimeType");
		
		Mapping mapping = findByMimeType(mimeType);
		return mapping != null ? mapping.getRawType() : null;
	}
}
