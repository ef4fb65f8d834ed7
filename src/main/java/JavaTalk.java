/*
 * Applet chat client. start() connects to the host that served the page and starts a reader thread
 * running run(), which dispatches each server line on its leading keyword (SIGNON, TEXT, LABL,
 * AUSR, DUSR, BEEP) to update the chat area, user list and prompt label. keyUp sends typed lines
 * as TEXT, or as PMSG when a user is selected. The call button sends BEEP. handleEvent keeps the
 * whisper target in oldIndex and oldLabel, which keyUp and the DUSR handling also read. stop()
 * sends "quit" and closes the socket.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Event;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.TextArea;
import java.awt.TextField;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;

public class JavaTalk extends Applet implements Runnable
{
  /**
   * A non-null socket marks a live connection; every send below checks it before writing to print,
   * and start() sets it back to null when connecting fails.
   */
  Socket s = null;
  String msg = "";
  Thread fetcher = null;
  DataInputStream input = null;
  PrintStream print = null;

  /**
   * oldLabel keeps the prompt text shown before a whisper target was picked, so it can be put back
   * when the selection is cleared; oldIndex is the selected row, or -1 for no target, and keyUp
   * reads it to choose between TEXT and PMSG.
   */
  String oldLabel = "";
  int oldIndex = -1;

  private TextArea ChatArea = new TextArea(12,50);
  private TextArea HelpArea = new TextArea(4,40);
  private Label UserPromptHelp = new Label("Connected Users:");
  private Label title = new Label("JavaTalk 1.1",Label.CENTER);
  private Label LabelArea = new Label("",Label.LEFT);
  private List UserList = new List();
  private TextField EntryArea = new TextField(40);
  private String Name;
  private Button CallButton = new Button("Call User");
  private Checkbox BlockCalls = new Checkbox("Block Calls");
  private AudioClip pager_sound = null;
  private Panel rightp = new Panel();
  private Panel bottomp = new Panel();
  private Panel southp = new Panel();
  private Panel customize = new Panel();
  private Panel color_control = new Panel();
  private Panel ColorControls = new Panel();
  /**
   * The three left bars give the chat text's red, green and blue and start at 255 (white);
   * handleEvent reads all six whenever any one of them moves.
   */
  private Scrollbar RGBl1 = new Scrollbar(Scrollbar.VERTICAL,255,20,0,255);
  private Scrollbar RGBl2 = new Scrollbar(Scrollbar.VERTICAL,255,20,0,255);
  private Scrollbar RGBl3 = new Scrollbar(Scrollbar.VERTICAL,255,20,0,255);
  /**
   * The three right bars give the chat background's red, green and blue and start at 0 (black),
   * matching the colors init sets on ChatArea.
   */
  private Scrollbar RGBr1 = new Scrollbar(Scrollbar.VERTICAL,0,20,0,255);
  private Scrollbar RGBr2 = new Scrollbar(Scrollbar.VERTICAL,0,20,0,255);
  private Scrollbar RGBr3 = new Scrollbar(Scrollbar.VERTICAL,0,20,0,255);
  private Panel container = new Panel();
  private Panel out_container = new Panel();

  public boolean handleEvent(Event evt) {

	  switch(evt.id)
	  {
		case Event.LIST_SELECT:
		  // Picking the row that is already the target turns whisper mode off: the row is
		  // deselected, the saved label is restored and the call button is disabled.
		  if (oldIndex == UserList.getSelectedIndex()) {
			UserList.deselect(oldIndex);
			LabelArea.setText(oldLabel);
			oldIndex = -1;
			CallButton.disable();
		  } else {
                    // The label is saved only when going from no target to a target; switching
                    // from one user to another keeps the saved text, so clearing later restores
                    // the normal prompt rather than an earlier "Whisper to" label.
                    if (oldIndex != -1)
		      oldIndex = UserList.getSelectedIndex();
                    else {
		      oldLabel = LabelArea.getText();
		      oldIndex = UserList.getSelectedIndex();
                    }
		    LabelArea.setText(new StringBuffer("Whisper to ").append(UserList.getSelectedItem()).toString());
		    CallButton.enable();
                  }
                  EntryArea.requestFocus();
		  return true;

		default:
		   // Both colors are rebuilt from all six bars on any scrollbar event, so moving one bar
		   // keeps the other five values.
		   if (evt.target instanceof Scrollbar) {
		      ChatArea.setForeground(new Color(RGBl1.getValue(),RGBl2.getValue(),RGBl3.getValue()));
		      ChatArea.setBackground(new Color(RGBr1.getValue(),RGBr2.getValue(),RGBr3.getValue()));
		      return true;
		   }
                   // CallButton is the only Button that init adds; it pages the selected user with
                   // "BEEP name".
                   if (evt.id == Event.ACTION_EVENT && evt.target instanceof Button) {
			 if (s != null) {
			   print.println(new StringBuffer("BEEP ").append(UserList.getSelectedItem()).toString());
                         }
			 return true;
		   }
		   return super.handleEvent(evt);
	  }
  }

  public void init() {
    Component color_label = new Label("Color Controls:");

    color_label.setBackground(Color.white);
    color_label.setForeground(Color.black);

    ColorControls.setLayout(new GridLayout(0,6));

    ColorControls.add(RGBl1);
    ColorControls.add(RGBl2);
    ColorControls.add(RGBl3);
    ColorControls.add(RGBr1);
    ColorControls.add(RGBr2);
    ColorControls.add(RGBr3);

    // Stays disabled until a list selection enables it, so a page always has a selected user.
    CallButton.disable();
    container.setLayout(new BorderLayout());
    container.add("Center",ColorControls);
    container.add("South",CallButton);

    out_container.setLayout(new BorderLayout());
    out_container.add("North",color_label);
    out_container.add("Center",container);
    out_container.add("South",BlockCalls);

    resize(500,400);
    setLayout(new BorderLayout());
    setBackground(Color.white);
    setForeground(Color.black);

    ChatArea.setEditable(false);
    ChatArea.setBackground(Color.black);
    ChatArea.setForeground(Color.white);
    add("Center",ChatArea);
    add("East",out_container);

    southp.setLayout(new BorderLayout());
    southp.add("South",EntryArea);

    rightp.setLayout(new BorderLayout());
    rightp.add("North",UserPromptHelp);
    UserList.setForeground(Color.yellow);
    UserList.setBackground(Color.black);
    rightp.add("Center",UserList);

    customize.setLayout(new BorderLayout());
    customize.add("North",title);
    customize.add("South",LabelArea);

    HelpArea.setEditable(false);
    HelpArea.setForeground(Color.white);
    HelpArea.setBackground(new Color(0,130,130));
    HelpArea.appendText("Welcome to JavaTalk\n\n");
    HelpArea.appendText("This chat applet is currently in development as I expand\n");
    HelpArea.appendText("it's capabilities. <<Scroll Down for more info>>\n\n");

    HelpArea.appendText("12/22/96 Additions:\n");
    HelpArea.appendText("\tEmotions have been added.  You can now type /command\n");
    HelpArea.appendText("\tto display an emotion on your prompt.  The following\n");
    HelpArea.appendText("\temotions are available:\n");
    HelpArea.appendText("\t   /smile\n");
    HelpArea.appendText("\t   /:)\n");
    HelpArea.appendText("\t   /frown\n");
    HelpArea.appendText("\t   /:(\n");
    HelpArea.appendText("\t   /wink\n");
    HelpArea.appendText("\t   /;)\n\n");

    HelpArea.appendText("Known problems:\n");
    HelpArea.appendText("\t1.  Resizing the window while using Netscape will disconnect\n");
    HelpArea.appendText("\t\tuser from chat.  This is a problem with Netscape browsers\n");
    HelpArea.appendText("       since they reload the page upon completing the resizing.\n");
    HelpArea.appendText("\t2.  Internet Explorer 3.0 does not update the display area's\n");
    HelpArea.appendText("\t\ttext upon moving the scrollbar, until the display is\n");
    HelpArea.appendText("\t\trefreshed by either typing, minimizing, or any other\n");
    HelpArea.appendText("\t\taction that invokes refreshing the screen\n\n");

    HelpArea.appendText("Contact Information:\n");
    HelpArea.appendText("\tIf you feel you have discovered another bug or would like\n");
    HelpArea.appendText("\tto offer suggestions please email:\n");
    HelpArea.appendText("\t\tjdoe@chatdev.example");

    customize.add("Center",HelpArea);

    bottomp.setLayout(new BorderLayout());
    bottomp.add("East",rightp);
    bottomp.add("Center",customize);

    southp.add("Center",bottomp);

    add("South",southp);
    EntryArea.requestFocus();
  }

  public Insets insets() {
    return new Insets(5,5,5,5);
  }

  // Enter sends the line; a selected user turns it into a whisper
  public boolean keyUp(Event event,int key) {
   // Accepts both the line-feed code Event.ENTER and carriage return 0xd as Enter; any other key
   // returns false so normal handling goes on, and an empty field is consumed without sending.
   if (event.key == Event.ENTER || event.key == 0xd)
    if (EntryArea.getText().length() == 0)
     return true;
    else {
      // With no whisper target the line goes to everyone as "TEXT text"; the field is cleared even
      // when not connected.
      if (oldIndex == -1) {
	String msg = new StringBuffer("TEXT ").append(EntryArea.getText()).toString();
	if (s != null) print.println(msg);
	EntryArea.setText("");
      }
      else {
	// The target name is quoted so the server can split it from the text, which holds because the
	// server refuses names containing a quote; for example target bob and text hi give PMSG "bob"
	// hi.
	String pmsg = new StringBuffer("PMSG \"").append(UserList.getSelectedItem()).append("\" ").append(EntryArea.getText()).toString();
	if (s != null) print.println(pmsg);
	EntryArea.setText("");
      }
      return true;
    }
    else return false;
  }

  /**
   * Reader thread body: reads server lines until the stream ends and dispatches each on its
   * leading keyword; an IOException ends the loop and is only printed.
   */
  public void run() {
    try {
     if (s != null) {
      while ((msg = input.readLine()) != null) {
        // SIGNON is the server's first line and asks for a name; the next line the user sends is
        // taken as that name.
        if (msg.startsWith("SIGNON")) {
          ChatArea.appendText("JavaTalk version 1.1\nDeveloper: Jane Doe\nWebsite:   http://www.chatdev.example\nEmail:     jdoe@chatdev.example\n\nEnter your name below to logon...\n");
          LabelArea.setText("Enter your name here:");
        }
        else if (msg.startsWith("TEXT")) {
          String msg_show = "";

          try {
            // Skips the "TEXT " keyword and its space; a bare "TEXT" leaves msg_show empty.
            msg_show = msg.substring(5);
          } catch (IndexOutOfBoundsException e) {
          }

          int row_count,pos;
          String output = "";

          row_count = 0;
          // "name > text": build the speaker prefix, then word-wrap the text
          if ((pos = msg_show.indexOf('>')) > -1) {
           try {
            // pos-1 drops the space before '>' and pos+2 skips "> ", so "ann > /smile hi" gives
            // output "ann" and msg_show "/smile hi", which the branch below turns into "ann
            // smiling" with " hi" left to show.
            output = output + msg_show.substring(0,pos-1);
            msg_show = msg_show.substring(pos+2);
            System.out.println(msg_show);
            if (msg_show.startsWith("/smile") || msg_show.startsWith("/:)")) {
              output = output + " smiling";
              if (msg_show.startsWith("/:)"))
                msg_show = msg_show.substring(3);
              else
                msg_show = msg_show.substring(6);
            } else if (msg_show.startsWith("/frown") || msg_show.startsWith("/:(")) {
              output = output + " frowning";
              if (msg_show.startsWith("/:("))
                msg_show = msg_show.substring(3);
              else
                msg_show = msg_show.substring(6);
            } else if (msg_show.startsWith("/wink") || msg_show.startsWith("/;)")) {
              output = output + " winking";
              if (msg_show.startsWith("/;)"))
                msg_show = msg_show.substring(3);
              else
                msg_show = msg_show.substring(5);
            } else if (msg_show.startsWith("/prompt")) {
                // After "/prompt" the text up to the first ':' becomes the verb; "/prompt
                // waves:hello" appends " " and " waves" and leaves "hello". With no ':' indexOf
                // gives -1, substring throws, and the catch below skips the ":\n    " suffix.
                msg_show = msg_show.substring(7);
                output = output + " ";
                output = output + msg_show.substring(0,msg_show.indexOf(':'));
                msg_show = msg_show.substring(msg_show.indexOf(':') + 1);
            }

            // The speaker line ends with a colon, and the message body starts on the next line
            // indented four spaces.
            output = output + ":\n    ";
           } catch (StringIndexOutOfBoundsException e) { }

           // Word wrap: each pass moves one word and its trailing space into output and adds the
           // word's length (pos, without the space) to row_count; once the count passes the text
           // area's column count a newline and indent follow that word. Lines without '>' skip
           // wrapping.
           while (msg_show.indexOf(' ') != -1)
           {
            if ((pos=msg_show.indexOf(' ')) != -1)
            {
              try {
                output = output + msg_show.substring(0,pos+1);
                msg_show = msg_show.substring(pos+1);
              } catch (StringIndexOutOfBoundsException e) { }
              row_count += pos;
              if (row_count > ChatArea.getColumns())
              {
               output = output + "\n    ";
               row_count = 0;
              }
            }
           }
          }
          // Whatever follows the last space, or the whole text when no '>' was found, is added
          // unwrapped, followed by a blank line.
          output = output + msg_show + "\n\n";
          ChatArea.appendText(output);
       } else if (msg.startsWith("LABL")) {
          // LABL text replaces the prompt label, as the server sends once a name is accepted.
          String sub = msg.substring(5);
          LabelArea.setText(sub);
       } else if (msg.startsWith("AUSR")) {
          String msg_show = "";
          try {
            // AUSR adds the user to the list; the catch leaves the name empty for a bare "AUSR",
            // and the count label is then recomputed from the list.
            UserList.addItem(msg.substring(5));
            msg_show = msg.substring(5);
          } catch (IndexOutOfBoundsException e) { }

          String joined = new StringBuffer(msg_show).append(" has joined JavaTalk.\n").toString();
          ChatArea.appendText(joined);
          UserPromptHelp.setText(new StringBuffer("Connected Users: ").append(Integer.toString(UserList.countItems())).toString());
        } else if (msg.startsWith("DUSR")) {
          String msg_show = "";
          try {
            msg_show = msg.substring(5);
          } catch (IndexOutOfBoundsException e) { }

          // Only the first row whose text equals the name is removed; the count label is refreshed
          // even when no row matched.
          for (int i=0;i<UserList.countItems();i++)
            if (msg_show.compareTo(UserList.getItem(i)) == 0) {
              // drop the whisper target if the leaving user was selected
              if (UserList.isSelected(i)) {
                // The selected row is the whisper target held in oldIndex, so this mirrors the
                // toggle-off path in handleEvent before the row is deleted.
                UserList.deselect(oldIndex);
	        LabelArea.setText(oldLabel);
	        oldIndex = -1;
                CallButton.disable();
                UserList.delItem(i);
              } else
                UserList.delItem(i);
              String left = new StringBuffer(msg_show).append(" has left JavaTalk.\n").toString();
              ChatArea.appendText(left);
              break;
            }
          UserPromptHelp.setText(new StringBuffer("Connected Users: ").append(Integer.toString(UserList.countItems())).toString());
        } else if (msg.startsWith("BEEP")) {
           // With Block Calls checked, incoming pages are dropped without any message or sound.
           if (!BlockCalls.getState()) {
             // The pager's name is everything after the first space of "BEEP name".
             ChatArea.appendText(new StringBuffer("[").append(msg.substring(msg.indexOf(' ')+1)).append(" has paged you]\n").toString());
             if (pager_sound == null) {
               // The clip is fetched from the applet's code base on the first page only and reused
               // for later ones.
               pager_sound = getAudioClip(getCodeBase(),"beep.au");
             }
             pager_sound.play();
           }
        }
      }
     }
    } catch ( IOException e ) {
      e.printStackTrace();
      System.err.println(e.getMessage());
    }
  }

  /**
   * Connects to the host that served the page on the port given by the applet's "port" parameter,
   * then clears the chat and user list and resets the whisper target, so each start begins a fresh
   * session.
   */
  public void start() {
    try {
     s = new Socket(getDocumentBase().getHost(),Integer.parseInt(getParameter("port")));
     if (s!=null) {
      input = new DataInputStream(s.getInputStream());
      print = new PrintStream(s.getOutputStream(),true);
     }
     ChatArea.enable();
     EntryArea.enable();
     UserList.enable();

     ChatArea.setText("");
     UserList.clear();
     oldIndex = -1;

     EntryArea.requestFocus();
    } catch (IOException e) {
      // On failure the input controls are disabled and s is cleared, so no reader thread starts
      // and no send writes to print.
      ChatArea.appendText("Failed to connect to server..");
      EntryArea.disable();
      UserList.disable();
      ChatArea.disable();
      s = null;
    }
    if (s != null) {
     // The reader starts only after input and print are set, since run reads from input.
     fetcher = new Thread(this);
     fetcher.start();
    }
  }

  /**
   * Stops the reader, then sends "quit" so the server unregisters this user and announces the
   * departure, then closes the socket and drops both streams.
   */
  public void stop() {
    try {
      if (fetcher != null ) {
        fetcher.stop();
        fetcher = null;
      }
      if (print != null)
        print.println("quit");
      if (s != null) {
        s.close();
        s = null;
      }
      input = null;
      print = null;
    } catch (IOException e) {}
  }
}
