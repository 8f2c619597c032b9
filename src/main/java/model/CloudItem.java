/*
 * Models one cloud entry read from server JSON, either a collection or a file, with the kind fixed
 * at creation. Both JSON factories build an item of the right kind and share read for the id, the
 * name and the optional timestamp; the file factory also adds the content type. createRoot builds
 * the one collection that has no JSON behind it.
 */
package model;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.Date;

/**
 * A cloud collection (folder) or file as the server describes it. A file's name has no extension;
 * its contentType is the extension ("jpg", "pdf") that MimeTypeMap maps to a MimeType.
 */
public class CloudItem implements Serializable {

	public enum ItemType {
		File,
		Collection
	}

	public String id;
	public String name;
	public String contentType;
	public Date modificationDate;
	private ItemType type;

	private CloudItem(ItemType type) {
		this.type = type;
	}

	public ItemType getType() {
		return type;
	}

	/**
	 * The root collection: no id and no name.
	 */
	public static CloudItem createRoot() {
		CloudItem root = new CloudItem(ItemType.Collection);
		root.name = "";
		return root;
	}

	public static CloudItem fromCollectionJson(JSONObject json) throws JSONException {
		return read(new CloudItem(ItemType.Collection), json);
	}

	public static CloudItem fromFileJson(JSONObject json) throws JSONException {
		CloudItem item = read(new CloudItem(ItemType.File), json);
		// A missing contentType becomes an empty string, so a file's contentType is never null.
		item.contentType = json.optString("contentType", "");
		return item;
	}

	private static CloudItem read(CloudItem item, JSONObject json) throws JSONException {
		item.id = json.getString("id");
		item.name = json.getString("name");
		if (json.has("modificationDate"))
			item.modificationDate = new Date(json.getLong("modificationDate"));
		return item;
	}
}
