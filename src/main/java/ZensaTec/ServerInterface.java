/*
 * Supplies the JSON object each Connection sends on a client's initial request.
 */
package ZensaTec;

import org.json.simple.JSONObject;

public interface ServerInterface {

	public JSONObject getCats();
}
