/*
 * Holds the SocketServer that is currently running for the whole process. start sets it and stop
 * clears it, so SocketHandler can reach the server to stop it.
 */
package dorvizo.pi3000.framework.socket;

public class SocketServerManager
{
		private final static SocketServerManager instance = new SocketServerManager();

		private SocketServer server = null;

		private SocketServerManager(){}

		public static SocketServerManager getInstance()
		{
			return instance;
		}

		public SocketServer getServer()
		{
			return this.server;
		}

		public void setServer(SocketServer p_server)
		{
			this.server = p_server;
		}

}
