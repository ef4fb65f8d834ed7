/*
 * Runs one client session as a state machine. It pops its ConnectionInfo from the server's shared
 * stack and sends SIGNON. It then reads name attempts until a quote-free, unused name is
 * registered with the shared Broadcast, and relays TEXT, PMSG and BEEP lines. On "quit" or end of
 * stream it unregisters, announces DUSR, logs and closes. If an exception ends the session, the
 * user is announced as leaving only if a name was registered.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Date;

class ServerThread extends Thread {
        /**
         * State codes for the loop in run: BEGIN sends SIGNON, GETNAME waits for a unique name,
         * GETMSG relays chat, REMCON unregisters and announces, EXIT logs and closes, and FINISH
         * ends the loop.
         */
        protected static final int ST_BEGIN = 0;
        protected static final int ST_EXIT = 1;
        protected static final int ST_GETNAME = 2;
        protected static final int ST_GETMSG = 3;
        protected static final int ST_REMCON = 4;
        protected static final int ST_FINISH = 5;

        public void run()
        {
          ConnectionInfo conn_info = null;

          try {
            // Takes the top entry of the shared stack; the server pushes one entry before starting
            // each thread.
            conn_info = JavaTalkServer.s_connections.pop();

            Socket socket = conn_info.socket;

            int state;
            state = ST_BEGIN;
            String s = null;

            PrintStream out;
            out = conn_info.printStream;
            DataInputStream dis = new DataInputStream(socket.getInputStream());

            String msg_out;

            while (state != ST_FINISH)
            {
//--------------------------  ST_BEGIN -----------------------------------------//
               if (state == ST_BEGIN) {
                 // Write welcome message on Client's Display Frame
                 out.println("SIGNON");

                 state = ST_GETNAME;
//--------------------------  ST_EXIT ------------------------------------------//
               } else if (state == ST_EXIT) {
                 String logLine;
                 Date d = new Date();
                 // The total adds public and private counts, so 5 TEXT and 2 PMSG lines log "sent
                 // 7 messages ( 2 private)".
                 logLine = new StringBuffer(String.valueOf(d)).append(" Disconnecting ").append(conn_info.name).append(" (").append(socket.getInetAddress().getHostName()).append("), who sent ").append(conn_info.msgSent+conn_info.pmsgSent).append(" messages ( ").append(conn_info.pmsgSent).append(" private)\r").toString();
                 System.out.println(logLine);

                 if (JavaTalkServer.logStream != null)
                   JavaTalkServer.logStream.println(logLine);

                 // End ALL Streams here
                 socket.close();
                 state = ST_FINISH;
//--------------------------  ST_GETNAME ---------------------------------------//
               } else if (state == ST_GETNAME) {
                    // Only lines starting with TEXT count as name attempts; any other line that is
                    // not "quit" is ignored and the loop reads again.
                    s = dis.readLine();        // the client's chosen name is expected
                    if (s == null || s.compareTo("quit") == 0) {
                      state = ST_EXIT;
                      continue;
                    }
                    else if (s.startsWith("TEXT")) {
                    // we got a TEXT Action
                      conn_info.name = s.substring(5);
                      // Quotes are refused because PMSG lines mark the recipient with quotes; a
                      // refused or duplicate name keeps the state at GETNAME for another try.
                      if (conn_info.name.indexOf("\"") != -1)
                        out.println("TEXT Names cannot contain a quote (\") character. Enter a different name...");
                      else if (JavaTalkServer.broadcast.addConnection(conn_info)) {
                         // Write welcome message on Client's Display Frame
                         String logLine;
                         Date d = new Date();
                         logLine = new StringBuffer(String.valueOf(d)).append(" ").append(socket.getInetAddress().getHostName()).append(" is ").append(conn_info.name).append("\r").toString();
                         System.out.println(logLine);
                         if (JavaTalkServer.logStream != null)
                           JavaTalkServer.logStream.println(logLine);
                         out.print("TEXT Have fun, ");
                         out.print(conn_info.name);
                         out.println(".");

                         // Set Prompt Frame to "Enter a message:"
                         out.println("LABL Enter a message:");
                         s = new String("AUSR ");
                         s = new StringBuffer(s).append(conn_info.name).toString();
                         // Sent after addConnection, so every earlier user learns of the newcomer
                         // and the newcomer also gets its own AUSR; sendUsers then lists the
                         // others to it alone.
                         JavaTalkServer.broadcast.broadcast(s);

                         JavaTalkServer.broadcast.sendUsers(conn_info);

                         state = ST_GETMSG;
                      } else {
                         // Write message on Client's Display Frame
                         out.println("TEXT That is not a unique name. Enter a different name...");
                      }
                   }

//--------------------------  ST_GETMSG ----------------------------------------//
                } else if (state == ST_GETMSG) {
                   s = dis.readLine();
                    if (s == null || s.compareTo("quit") == 0) {
                      state = ST_REMCON;
                      continue;
                   } else if (s.startsWith("TEXT")) {
                    // Builds "TEXT name > text", the form the client splits at '>' to show a
                    // speaker line.
                    String show = new String("TEXT ");
                    String msg = s.substring(5);
                    show = new StringBuffer(show).append(conn_info.name).toString();
                    show = new StringBuffer(show).append(" > ").toString();
                    show = new StringBuffer(show).append(msg).toString();
                    conn_info.msgSent++;
                    JavaTalkServer.broadcast.broadcast(show);
                   } else if (s.startsWith("PMSG")) {
                    // PMSG "recipient" text
                    int open_q;
                    int close_q;
                    String show = "";
                    String to;
                    String msg;

                    // For PMSG "bob" hi, open_q is 5 and close_q is 9, giving to "bob" and msg "
                    // hi"; a line without two quotes makes substring throw, which the handler
                    // below catches.
                    open_q  = s.indexOf("\"");
                    close_q = s.indexOf("\"",open_q+1);
                    to = s.substring(open_q+1,close_q);
                    msg = s.substring(close_q+1);

                    show = new StringBuffer("TEXT You whisper into ").append(to).append("'s ear > ").append(msg).toString();
                    // The sender gets its echo first; if no user has the name in to, the second
                    // sendTo writes nothing, yet the private count still grows.
                    JavaTalkServer.broadcast.sendTo(show,conn_info.name);
                    show = new StringBuffer("TEXT ").append(conn_info.name).append(" whispers to you: > ").append(msg).toString();
                    JavaTalkServer.broadcast.sendTo(show,to);

                    conn_info.pmsgSent++;
                   } else if (s.startsWith("BEEP")) {
                    String msg;
                    String show;
                    // The target is everything after the first space; the sender is told it paged
                    // and the target gets "BEEP sender".
                    msg = s.substring(s.indexOf(' ')+1);
                    show = new StringBuffer("TEXT You paged ").append(msg).append("'s chat window").toString();
                    JavaTalkServer.broadcast.sendTo(show,conn_info.name);
                    show = new StringBuffer("BEEP ").append(conn_info.name).toString();
                    JavaTalkServer.broadcast.sendTo(show,msg);
                   }

               } else if (state == ST_REMCON) {
                 // Unregistering before broadcasting sends the DUSR only to the remaining users.
                 JavaTalkServer.broadcast.removeConnection(conn_info);
                 msg_out = new String("DUSR ");
                 msg_out = new StringBuffer(msg_out).append(conn_info.name).toString();
                 JavaTalkServer.broadcast.broadcast(msg_out);
                 state = ST_EXIT;
               }
            }
           } catch (IOException e) {
                 // removeConnection reports whether the connection was registered, so a client
                 // lost before choosing a name is not announced as leaving.
                 if (JavaTalkServer.broadcast.removeConnection(conn_info)) {
                   String msg_out = new String("DUSR ");
                   msg_out = new StringBuffer(msg_out).append(conn_info.name).toString();
                   JavaTalkServer.broadcast.broadcast(msg_out);
                 }
           } catch (IndexOutOfBoundsException e) {
                   // a malformed client line ends the session
                 if (JavaTalkServer.broadcast.removeConnection(conn_info))
                   JavaTalkServer.broadcast.broadcast(new StringBuffer("DUSR ").append(conn_info.name).toString());
           } finally {
                 try {
                   // Runs on every exit path; closing a socket that ST_EXIT already closed has no
                   // effect.
                   conn_info.socket.close();
                 } catch (IOException e) {}
           }
        }
}
