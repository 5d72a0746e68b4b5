import java.beans.PropertyChangeListener;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import ZensaTec.ServerInterface;
import ZensaTec.SocketThread;

// The library's example caller: serves two categories on port 3344 and prints each form that arrives.
public class Example {

	/**
	 * The value key names the key that holds the payload, as in the server's msg reply.
	 */
	@SuppressWarnings("unchecked")
	public static void main(String[] args) {
		JSONArray list = new JSONArray();
		list.add("Food");
		list.add("Drinks");
		JSONObject cats = new JSONObject();
		cats.put("value", "cats");
		cats.put("cats", list);

		// Every request gets this same object.
		ServerInterface instance = () -> cats;
		PropertyChangeListener listener = evt -> System.out.println("Form: " + evt.getNewValue());
		new SocketThread(listener, instance).start();
	}
}
