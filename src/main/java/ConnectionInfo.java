/*
 * Holds one client's socket, chosen name, output stream and counts of public and private messages
 * sent.
 */
import java.io.PrintStream;
import java.net.Socket;

class ConnectionInfo
{

 public Socket socket;
 public String name;
 public PrintStream printStream;
 public int msgSent,pmsgSent;

 ConnectionInfo(Socket _socket, String _name, PrintStream _printStream)
 {
  socket = _socket;
  name = _name;
  printStream = _printStream;
  msgSent = 0;
  pmsgSent = 0;
 }
}
