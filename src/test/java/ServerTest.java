/*
 * Tests the server over raw sockets with its line protocol: a tag such as SIGNON, TEXT, LABL,
 * AUSR, DUSR, PMSG or BEEP, then its text. Client connects and expects SIGNON; given a name, it
 * also signs on and checks the welcome. next skips unrelated lines, since broadcasts from other
 * users can come in any order. The server runs in this JVM, so JavaTalk.log in the working
 * directory and this process's /proc descriptors show what it did.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;

// The server's jobs, through JavaTalkServer.main, with plain sockets speaking the protocol
public class ServerTest
{
  static class Client
  {
    Socket socket;
    BufferedReader in;
    PrintStream out;

    Client() throws Exception
    {
      socket = new Socket("127.0.0.1", TestServer.port());
      // A missing line makes readLine throw after 5 s instead of hanging the test.
      socket.setSoTimeout(5000);
      in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      // Auto-flush sends each println at once.
      out = new PrintStream(socket.getOutputStream(), true);
      assertEquals("SIGNON", in.readLine());
    }

    Client(String name) throws Exception
    {
      this();
      out.println("TEXT " + name);
      assertEquals("TEXT Have fun, " + name + ".", in.readLine());
      assertEquals("LABL Enter a message:", in.readLine());
    }

    // the next line that starts with prefix; times out when none comes
    String next(String prefix) throws Exception
    {
      String line;
      while (!(line = in.readLine()).startsWith(prefix))
        ;
      return line;
    }
  }

  @Test
  public void signOnRefusesQuotesAndTakenNames() throws Exception
  {
    Client ann = new Client("ann");
    Client c = new Client();
    c.out.println("TEXT a\"b");
    assertEquals("TEXT Names cannot contain a quote (\") character. Enter a different name...", c.in.readLine());
    c.out.println("TEXT ann");
    assertEquals("TEXT That is not a unique name. Enter a different name...", c.in.readLine());
    c.out.println("TEXT ben");
    assertEquals("TEXT Have fun, ben.", c.in.readLine());
    assertEquals("LABL Enter a message:", c.in.readLine());
    // A new user's own AUSR comes right after the label; other users' AUSR lines follow, found
    // with next.
    assertEquals("AUSR ben", c.in.readLine());
    c.next("AUSR ann");
    ann.next("AUSR ben");
  }

  @Test
  public void publicMessageReachesEveryone() throws Exception
  {
    Client cal = new Client("cal"), dee = new Client("dee");
    cal.out.println("TEXT hi all");
    assertEquals("TEXT cal > hi all", cal.next("TEXT"));
    assertEquals("TEXT cal > hi all", dee.next("TEXT"));
  }

  @Test
  public void whisperReachesOnlyBothEnds() throws Exception
  {
    Client eve = new Client("eve"), fay = new Client("fay"), gus = new Client("gus");
    eve.out.println("PMSG \"fay\" psst");
    String line = eve.next("TEXT");
    // Only the start and end of the whisper line are fixed by the test.
    assertTrue(line, line.startsWith("TEXT You whisper into fay's ear > ") && line.endsWith("psst"));
    line = fay.next("TEXT");
    assertTrue(line, line.startsWith("TEXT eve whispers to you: > ") && line.endsWith("psst"));
    eve.out.println("TEXT aloud");
    // This is the first TEXT gus gets, which proves the whisper never reached him.
    assertEquals("TEXT eve > aloud", gus.next("TEXT"));
  }

  @Test
  public void pageBeepsTheOtherUser() throws Exception
  {
    Client hal = new Client("hal"), ivy = new Client("ivy");
    hal.out.println("BEEP ivy");
    assertEquals("TEXT You paged ivy's chat window", hal.next("TEXT"));
    assertEquals("BEEP hal", ivy.next("BEEP"));
  }

  @Test
  public void leavingTellsTheOthersAndIsLogged() throws Exception
  {
    Client jan = new Client("jan"), kim = new Client("kim"), lee = new Client("lee");
    lee.socket.close();
    kim.next("DUSR lee");
    jan.out.println("TEXT hi");
    jan.out.println("TEXT bye");
    jan.out.println("PMSG \"kim\" later");
    // A line with no tag, such as this one, ends the session.
    jan.out.println("quit");
    kim.next("DUSR jan");
    while (jan.in.readLine() != null)
      ;

    String log = new String(Files.readAllBytes(Paths.get("JavaTalk.log")));
    assertTrue(log, log.startsWith("JavaTalk 1.1 Log file\r\n"));
    // With (?s), .* spans lines, because the log grows across tests. The count of 3 is the two
    // TEXT lines plus the PMSG, which is also the 1 private.
    assertTrue(log, log.matches("(?s)[^\n]*\n[^\n]* Server started\r\n.* Connecting .* is jan\r\n"
        + ".* Disconnecting jan \\([^)]*\\), who sent 3 messages \\( 1 private\\)\r\n.*"));
  }

  @Test
  public void badLineOrResetEndsTheSession() throws Exception
  {
    Client mo = new Client("mo"), ned = new Client("ned");
    // A bare tag with no text ends mo's session, like quit.
    mo.out.println("TEXT");
    ned.next("DUSR mo");
    while (mo.in.readLine() != null)
      ;

    List<String> before = openFiles();
    Client c = new Client();
    List<String> opened = openFiles();
    opened.removeAll(before);
    // Linger 0 makes close reset the connection instead of ending it normally.
    c.socket.setSoLinger(true, 0);
    c.socket.close();
    long end = System.currentTimeMillis() + 2000;
    // opened holds both ends, the client and the server's accepted socket, since both live in this
    // JVM. Each must be released within 2 s.
    while (!Collections.disjoint(openFiles(), opened) && System.currentTimeMillis() < end)
      Thread.sleep(50);
    assertTrue(Collections.disjoint(openFiles(), opened));
  }

  // what this JVM's descriptors point at, such as "socket:[1234]"
  static List<String> openFiles() throws Exception
  {
    List<String> open = new ArrayList<String>();
    // /proc/self/fd exists only on Linux.
    for (File fd : new File("/proc/self/fd").listFiles())
      try {
        open.add(Files.readSymbolicLink(fd.toPath()).toString());
      } catch (NoSuchFileException e) { }
    return open;
  }
}
