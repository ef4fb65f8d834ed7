/*
 * Chat server entry point: takes the port from args[0], opens a log file, continuing without one
 * if it cannot, and creates the shared connection stack and Broadcast that ServerThread reads
 * through static fields. It then accepts sockets forever, wraps each in a ConnectionInfo named by
 * its host, pushes it and starts a ServerThread that pops it.
 */
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;

public class JavaTalkServer
{
  /**
   * Shared by every ServerThread through these static fields; they are set before the first
   * accept.
   */
  public static SynchroStack s_connections = null;
  public static Broadcast broadcast = null;
  public static PrintStream logStream = null;

  public static void main(String args[])
  {
   System.out.println(new StringBuffer("JavaTalkServer started...\nwaiting for connections on port: ").append(args[0]).append("\n=====================================\n").toString());

   try {
    try {
     FileOutputStream logFile = new FileOutputStream("JavaTalk.log");
     logStream = new PrintStream(logFile);
    } catch (IOException e) {
        System.out.println("\n\nDebug #2\n\n");
     logStream = null;
    }
    if (logStream != null) {
     Date d = new Date();
     logStream.println("JavaTalk 1.1 Log file\r");
     logStream.println(new StringBuffer(String.valueOf(d)).append(" Server started\r").toString());
    }

    s_connections = new SynchroStack();
    broadcast = new Broadcast();

    // Listens on the given port with a queue of up to 20 pending connections.
    ServerSocket server = new ServerSocket(Integer.parseInt(args[0]),20);

    while (true)
    {
      Socket socket = server.accept();

      Date d_tmp = new Date();
      String logLine = new StringBuffer(String.valueOf(d_tmp)).append(" Connecting ").append(socket.getInetAddress().getHostName()).append("\r").toString();
      System.out.println(logLine);
      if (logStream != null)
        logStream.println(logLine);

      // the new thread picks its connection off the shared stack
      ConnectionInfo connInfo = new ConnectionInfo(socket, socket.getInetAddress().getHostName(), new PrintStream(socket.getOutputStream()));
      Thread newThread = new ServerThread();
      // Pushed before start, so the new thread's pop never finds the stack empty.
      s_connections.push(connInfo);
      newThread.start();
    }
   } catch (IOException e) {
      System.err.println(e.getMessage());
   }
  }
}
