/*
 * Listens on a fixed TCP port and hands each accepted socket to a new Connection running on its
 * own thread. Property change events fired by any Connection are re-fired to listeners registered
 * on this object, including the one given to the constructor, so callers see every client
 * submission in one place.
 */
package ZensaTec;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Logger;

public class SocketThread extends Thread {

	private static int port = 3344;
	private static int maxConnections = 10;
	private static Logger log = Logger.getLogger(SocketThread.class.toString());
	private static ServerSocket listener;
	private PropertyChangeSupport property = new PropertyChangeSupport(this);
	private ServerInterface instance;


	public ServerInterface getInstance() {
		return instance;
	}

	public void setInstance(ServerInterface instance) {
		this.instance = instance;
	}

	private PropertyChangeListener connectionListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Passes the original event through unchanged, so its source remains the Connection
			// that fired it.
			property.firePropertyChange(evt);
		}

	};

	/**
	 * Overrides Thread.start without calling super.start, so the accept loop runs on the caller's
	 * thread and blocks it until the connection limit is reached.
	 */
	@Override
	public void start() {
		int i = 0;

		try {
			log.info("Socket start: ");
			listener = new ServerSocket(port);
			log.info("Connection established, reading...");

			// With maxConnections at 10, i passes the test for values 0 through 9, so ten clients
			// are accepted before start returns; a value of 0 keeps accepting indefinitely.
			while (i++ < maxConnections || maxConnections == 0) {
				log.info("Socket opened...");

				Socket server = listener.accept();
				Connection connection = new Connection(server, this.instance);
				// here I add the Property Change to be listened on for each instance
				connection.addPropertyChangeListener(connectionListener);

				Thread t = new Thread(connection);
				t.start();
			}

		} catch (IOException ioe) {
			System.out.println("IOException on socket listen: " + ioe);
			ioe.printStackTrace();
		}

	}
	
	//Constructor
	public SocketThread(PropertyChangeListener listener, ServerInterface instance) {
		super();
		this.property.addPropertyChangeListener(listener);
		this.instance = instance;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
	    this.property.addPropertyChangeListener(listener);	
	}
}
