/*
 * Parses one project from server JSON. id is required, and getString throws JSONException without
 * it; name defaults to an empty string and isDefault to false.
 */
package model;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A cloud project, one element of the server's "projects" list. The chosen project's id goes
 * with every item request (X-Project-id).
 */
public class Project implements Serializable {

	public final String id;
	public final String name;
	public final boolean isDefault;

	public Project(JSONObject json) throws JSONException {
		id = json.getString("id");
		name = json.optString("name", "");
		isDefault = json.optBoolean("isDefault", false);
	}
}
