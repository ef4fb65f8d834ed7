import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;

// Starts the chat server once for the test JVM (it keeps its state in static fields)
class TestServer
{
  private static int port = 0;

  static synchronized int port() throws Exception
  {
    if (port == 0) {
      port = freePort();
      Thread server = new Thread() {
        public void run() { JavaTalkServer.main(new String[] { String.valueOf(port) }); }
      };
      server.setDaemon(true);
      server.start();
      while (true) {
        try {
          new Socket("127.0.0.1", port).close();
          break;
        } catch (ConnectException e) {
          Thread.sleep(50);
        }
      }
    }
    return port;
  }

  // a loopback port that nothing listens on
  static int freePort() throws IOException
  {
    ServerSocket free = new ServerSocket(0);
    int port = free.getLocalPort();
    free.close();
    return port;
  }
}
