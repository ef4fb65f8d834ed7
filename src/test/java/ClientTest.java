/*
 * Runs the chat applet end to end against the one shared server. Each test builds a fresh copy of
 * the bundled page with the server's port, loads the applet through AppletHost, then sends its
 * widgets the AWT events a user would cause: Enter released, list item selected, button pressed,
 * scrollbar moved. Private widgets are read by reflection and polled until the expected text
 * appears. Every test uses user names that no other test uses, because the server refuses a taken
 * name and keeps its users for the whole JVM.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Label;
import java.awt.List;
import java.awt.Scrollbar;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.Test;

// The applet's jobs: loaded by the host stand-in from the shipped page, against the real server,
// driven with the events AWT would send
public class ClientTest
{
  // the shipped page with its port set to port, in a folder of its own beside beep.au
  static JavaTalk open(int port) throws Exception
  {
    // A new folder for each call lets tests with different ports keep separate pages.
    // Paths.get("") puts it under the working directory.
    Path dir = Files.createTempDirectory(Paths.get(""), "page");
    String page = new String(ClientTest.class.getResourceAsStream("/JavaTalk.html").readAllBytes());
    // Only the first value="digits" is rewritten. For example, value="4000" becomes value="51234"
    // when port is 51234.
    Files.writeString(dir.resolve("JavaTalk.html"), page.replaceFirst("value=\"\\d+\"", "value=\"" + port + "\""));
    Files.copy(ClientTest.class.getResourceAsStream("/beep.au"), dir.resolve("beep.au"));
    // AppletHost.open has already run init() and start() when it returns.
    return (JavaTalk)AppletHost.open(dir.resolve("JavaTalk.html").toString());
  }

  static JavaTalk logOn(String name) throws Exception
  {
    JavaTalk applet = open(TestServer.port());
    type(applet, name);
    waitFor(applet, "Have fun, " + name + ".");
    // The server sends the label line after the welcome text, so waiting for the text alone could
    // return before the label changes.
    waitUntil(() -> label(applet).equals("Enter a message:"));
    return applet;
  }

  /**
   * Failures are rethrown as AssertionError, so a renamed field fails the test instead of adding
   * checked exceptions to every caller.
   */
  static Object get(JavaTalk applet, String field)
  {
    try {
      Field f = JavaTalk.class.getDeclaredField(field);
      f.setAccessible(true);
      return f.get(applet);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  static String chat(JavaTalk applet) { return ((TextArea)get(applet, "ChatArea")).getText(); }
  static String label(JavaTalk applet) { return ((Label)get(applet, "LabelArea")).getText(); }
  /**
   * java.util.List is written out in full because the import makes List mean java.awt.List.
   */
  static java.util.List users(JavaTalk applet) { return Arrays.asList(((List)get(applet, "UserList")).getItems()); }

  static void waitUntil(BooleanSupplier condition) throws Exception
  {
    // Polls at most 100 times, 50 ms apart, about 5 s in all. The final assert checks once more,
    // so a condition that turns true during the last sleep still passes.
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
      Thread.sleep(50);
    assertTrue(condition.getAsBoolean());
  }

  static void waitFor(JavaTalk applet, String text) throws Exception
  {
    waitUntil(() -> chat(applet).contains(text));
  }

  // text into the entry field, then Enter
  static void type(JavaTalk applet, String line)
  {
    TextField entry = (TextField)get(applet, "EntryArea");
    entry.setText(line);
    // Sent straight to the field as the key-release event for Enter, so no real focus or keyboard
    // is needed.
    entry.dispatchEvent(new KeyEvent(entry, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
  }

  static void select(JavaTalk applet, String user) throws Exception
  {
    // The list fills from server lines on another thread, so the user may not be listed yet.
    waitUntil(() -> users(applet).contains(user));
    List list = (List)get(applet, "UserList");
    int index = users(applet).indexOf(user);
    list.select(index);
    // List.select fires no ItemEvent, so the event is dispatched by hand with the index as its
    // item.
    list.dispatchEvent(new ItemEvent(list, ItemEvent.ITEM_STATE_CHANGED, Integer.valueOf(index), ItemEvent.SELECTED));
  }

  static void callUser(JavaTalk applet)
  {
    Button button = (Button)get(applet, "CallButton");
    button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel()));
  }

  @Test
  public void connectShowsWelcomeOrFailure() throws Exception
  {
    JavaTalk applet = open(TestServer.port());
    waitFor(applet, "Enter your name below to logon...");
    waitUntil(() -> label(applet).equals("Enter your name here:"));

    JavaTalk lost = open(TestServer.freePort());
    // Checked without waiting: the failure is already shown by the time open returns.
    assertEquals("Failed to connect to server..", chat(lost));
    assertFalse(((TextField)get(lost, "EntryArea")).isEnabled());
  }

  @Test
  public void logOnAndTalkWithWrapAndEmotions() throws Exception
  {
    JavaTalk amy = logOn("amy");
    type(amy, "one two three four five six seven eight nine ten eleven twelve thirteen");
    // The expected text breaks the line before "thirteen" and indents each body line by four
    // spaces.
    waitFor(amy, "amy:\n    one two three four five six seven eight nine ten eleven twelve \n    thirteen\n\n");

    // Each emotion has two spellings, and both must show the same verb, with the body indented by
    // five spaces.
    String[] emotions = { "/smile", "/:)", "/frown", "/:(", "/wink", "/;)" };
    String[] shown = { "smiling", "smiling", "frowning", "frowning", "winking", "winking" };
    for (int i = 0; i < emotions.length; i++) {
      type(amy, emotions[i] + " x" + i);
      waitFor(amy, "amy " + shown[i] + ":\n     x" + i + "\n");
    }
  }

  @Test
  public void userListFollowsJoins() throws Exception
  {
    JavaTalk bea = logOn("bea");
    JavaTalk cid = logOn("cid");
    waitFor(bea, "cid has joined JavaTalk.");
    assertTrue(users(bea).contains("cid"));
    assertEquals("Connected Users: " + users(bea).size(), ((Label)get(bea, "UserPromptHelp")).getText());
    assertTrue(users(cid).contains("bea"));
  }

  @Test
  public void whisperToSelectedUserUntilSelectedAgain() throws Exception
  {
    JavaTalk dan = logOn("dan"), eli = logOn("eli");
    select(dan, "eli");
    assertEquals("Whisper to eli", label(dan));
    type(dan, "psst");
    waitFor(eli, "dan whispers to you:");
    waitFor(dan, "You whisper into eli's ear:");

    // Selecting the same user a second time turns whispering off again.
    select(dan, "eli");
    assertEquals("Enter a message:", label(dan));
    type(dan, "aloud");
    waitFor(eli, "dan:\n    aloud");
  }

  @Test
  public void callUserPagesUnlessBlocked() throws Exception
  {
    JavaTalk fox = logOn("fox"), gil = logOn("gil");
    select(fox, "gil");
    callUser(fox);
    waitFor(gil, "[fox has paged you]");
    waitFor(fox, "You paged gil's chat window");

    ((Checkbox)get(gil, "BlockCalls")).setState(true);
    callUser(fox);
    // Selecting gil again ends whispering, so "after" goes out in public.
    select(fox, "gil");
    type(fox, "after");
    // Server lines reach gil in order, so seeing "after" means any second page would already have
    // arrived. The matching first and last index then prove there was only one.
    waitFor(gil, "fox:\n    after");
    assertEquals(chat(gil).indexOf("[fox has paged you]"), chat(gil).lastIndexOf("[fox has paged you]"));
  }

  @Test
  public void scrollbarsSetChatColours() throws Exception
  {
    JavaTalk applet = open(TestServer.port());
    String[] bars = { "RGBl1", "RGBl2", "RGBl3", "RGBr1", "RGBr2", "RGBr3" };
    for (int i = 0; i < bars.length; i++) {
      Scrollbar bar = (Scrollbar)get(applet, bars[i]);
      // Bars get the values 10 to 60 in order, so the l bars give foreground (10, 20, 30) and the
      // r bars give background (40, 50, 60). setValue fires no event, so one is dispatched.
      bar.setValue(10 * (i + 1));
      bar.dispatchEvent(new AdjustmentEvent(bar, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, bar.getValue()));
    }
    TextArea chatArea = (TextArea)get(applet, "ChatArea");
    assertEquals(new Color(10, 20, 30), chatArea.getForeground());
    assertEquals(new Color(40, 50, 60), chatArea.getBackground());
  }

  @Test
  public void stopLeavesTheChat() throws Exception
  {
    JavaTalk ida = logOn("ida"), jon = logOn("jon");
    waitUntil(() -> users(jon).contains("ida") && users(ida).contains("jon"));
    // stop() kills the reading thread: let it finish showing jon and wait for a line again
    Thread fetcher = (Thread)get(ida, "fetcher");
    // Another thread's stack is only a snapshot, so this polls until a frame shows the fetcher
    // blocked in readLine.
    waitUntil(() -> Arrays.stream(fetcher.getStackTrace()).anyMatch(f -> f.getMethodName().equals("readLine")));
    ida.stop();
    waitFor(jon, "ida has left JavaTalk.");
    assertFalse(users(jon).contains("ida"));
    assertEquals("Connected Users: " + users(jon).size(), ((Label)get(jon, "UserPromptHelp")).getText());
  }
}
