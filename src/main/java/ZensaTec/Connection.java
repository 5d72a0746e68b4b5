/*
 * Serves one client socket on its own thread. It reads text lines until end of stream or a lone
 * ".", and answers a line containing "initialConnection" with the JSON object from the
 * ServerInterface. A line containing "no" is parsed as JSON, published as a "cat" property change,
 * and acknowledged with a small JSON reply. Listeners must be added before run starts, or they
 * miss events.
 */
package ZensaTec;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.logging.Logger;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

class Connection implements Runnable, Serializable{

	private static final long serialVersionUID = 1L;
	private Socket server;
	private String line;
	private String input;
	/**
	 * Listeners here receive each parsed client object; SocketThread attaches its forwarding
	 * listener right after construction.
	 */
	private PropertyChangeSupport property = new PropertyChangeSupport(this);
	private static Logger log = Logger.getLogger(Connection.class.toString());
	private Object cat;
	private ServerInterface instance;
	
	public ServerInterface getInstance() {
		return instance;
	}

	public void setInstance(ServerInterface instance) {
		this.instance = instance;
	}

	Connection(Socket server, ServerInterface instance) {
		this.instance = instance;
		this.server = server;
	}

	@SuppressWarnings("unchecked")
	public JSONObject getCats(JSONObject object) {
		// Returns the argument unchanged, so the client receives the object fetched once from
		// ServerInterface at the start of run.
		return object;
	}
	
	@SuppressWarnings("unchecked")
	public JSONObject writeMsg() {
		JSONObject object = new JSONObject();
		object.put("value", "msg");
		object.put("msg", "Recieved!");
		return object;
	}
	
	public Object getProperty() {
	    return cat;
	}

	public void setProperty(Object newcat) {
		System.out.println(line);
		// Fires under the name "cat" with the parsed JSON as the new value; PropertyChangeSupport
		// skips delivery only when old and new values are equal and non-null.
		this.property.firePropertyChange("cat", this.cat, newcat);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
	    this.property.addPropertyChangeListener(listener);	
	}
	
	@Override
	public void run() {
		BufferedReader in;
		PrintStream out;
		input = "";

			try {
				log.info("Creating in/out readers...");
				in = new BufferedReader(new InputStreamReader(server.getInputStream()));
				out = new PrintStream(server.getOutputStream());
				
				JSONParser parser = new JSONParser();
				// Fetched once per connection and reused for every initialConnection request in
				// this session.
				JSONObject cats = instance.getCats();
			
			// The substring tests run in order, so a line containing both "initialConnection" and
			// "no" is treated as a list request; a line matching neither gets no reply.
			while ((line = in.readLine()) != null && !line.equals(".")) {
				
				if (line.contains("initialConnection")) {
					log.info("Sending list to client...");
					out.println(this.getCats(cats).toJSONString());
				}
				else if (line.contains("no")) {
					log.info("Writing form to server...");
					// A line that is not valid JSON throws ParseException, which leaves the loop
					// and the method through the catch below.
					this.setProperty(parser.parse(line));
					out.println(this.writeMsg().toJSONString());
				}
			}
			System.out.println();
			log.info("Client disconnected!");
			out.println("Overall message is:" + input);
			log.info("Socket closed!");
			server.close();
					
			} catch (IOException ioe) {
				System.out.println("IOException on socket listen: " + ioe);
				ioe.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();

			}
		}
	}
