import java.util.Enumeration;
import java.util.Vector;

//Thread Safe Single Broadcast class.  Intended for use with ServerThreads
//for sending text to an array of recipients

class Broadcast
{
	private Vector connections;

	public Broadcast()
	{
		connections = new Vector();
	}

	// Adds the connection unless its name is already taken
	public synchronized boolean addConnection(ConnectionInfo conn_info)
	{
		ConnectionInfo c;
		Enumeration e = connections.elements();

		while (e.hasMoreElements())
		{
		  c = (ConnectionInfo)e.nextElement();
		  if ( c.name.compareTo(conn_info.name) == 0)
			return false;
		}
		connections.addElement(conn_info);
		return true;
	}

	public synchronized void broadcast(String msg_out)
	{
		Enumeration e = connections.elements();

		while (e.hasMoreElements())
		{
		  ((ConnectionInfo)e.nextElement()).printStream.println(msg_out);
		}
	}

	public synchronized int numberConnections()
	{
		return connections.size();
	}

	// false when the connection never held a name here
	public synchronized boolean removeConnection(ConnectionInfo conn_info) {
		return connections.removeElement(conn_info);
	}

	public synchronized void sendTo(String msg_out,String who)
	{
		Enumeration e = connections.elements();
		ConnectionInfo c;

		while (e.hasMoreElements())
		{
		  c = (ConnectionInfo)e.nextElement();
		  if (c.name.equals(who)) {
			c.printStream.println(msg_out);
			break;
		  }
		}
	}

	// Tells the given connection about every other connected user
	public synchronized void sendUsers(ConnectionInfo c_info)
	{
		Enumeration e = connections.elements();
		ConnectionInfo c_tmp;
		String usr;

		while (e.hasMoreElements())
		{
		  c_tmp = (ConnectionInfo)e.nextElement();
		  if (!c_tmp.name.equals(c_info.name))
		  {
			usr = new StringBuffer("AUSR ").append(c_tmp.name).toString();
			c_info.printStream.println(usr);
		  }
		}
	}
}
