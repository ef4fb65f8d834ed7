import java.util.Stack;

//Thread Safe Stack class

class SynchroStack
{
	private Stack s = null;

    /**
	* Constructor
	* Creates a new stack for storage of objects
	*/
	SynchroStack()
	{
		s = new Stack();
	}

	/**
	* Thread Safe Pop Method
	* Removes the top connection from the stack and returns it.
	*/
	public synchronized ConnectionInfo pop()
	{
	  return (ConnectionInfo)(s.pop());
	}

    /**
	* Thread Safe Push Method
	* Pushes a connection on the stack.
	*/
	public synchronized void push(ConnectionInfo conn_info)
	{
		s.push(conn_info);
	}

}
