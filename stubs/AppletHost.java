/*
 * AppletHost: a plain stand-in for the applet's host, a Java-enabled browser.
 * It reads a page's <applet code width height> tag and its <param> tags, gives the
 * applet the page as document base and the page's folder as code base, shows it in
 * a Frame and calls init() and start(); closing the window calls stop() and
 * destroy() and exits.   Usage: java AppletHost <page path or URL>
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletHost implements AppletStub, AppletContext
{
  URL documentBase, codeBase;
  Hashtable params = new Hashtable();

  public static void main(String args[]) throws Exception
  {
    open(args[0]);
  }

  // Loads the applet that the page names, shows it in a Frame and starts it
  public static Applet open(String page) throws Exception
  {
    AppletHost host = new AppletHost();
    host.documentBase = new File(page).exists() ? new File(page).toURI().toURL() : new URL(page);
    host.codeBase = new URL(host.documentBase, ".");
    InputStream in = host.documentBase.openStream();
    String html = new String(in.readAllBytes());
    in.close();

    Hashtable tag = null;
    Matcher m = Pattern.compile("<(applet|param)\\s([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(html);
    while (m.find()) {
      Hashtable attrs = attributes(m.group(2));
      if (m.group(1).equalsIgnoreCase("applet"))
        tag = attrs;
      else
        host.params.put(((String)attrs.get("name")).toLowerCase(), attrs.get("value"));
    }

    String code = ((String)tag.get("code")).replaceFirst("\\.class$", "");
    final Applet applet = (Applet)new URLClassLoader(new URL[] { host.codeBase }).loadClass(code).getDeclaredConstructor().newInstance();
    applet.setStub(host);
    Frame frame = new Frame(host.documentBase.toString());
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        applet.stop();
        applet.destroy();
        System.exit(0);
      }
    });
    applet.setPreferredSize(new Dimension(Integer.parseInt((String)tag.get("width")), Integer.parseInt((String)tag.get("height"))));
    frame.add("Center", applet);
    applet.init();
    frame.pack();
    frame.show();
    applet.start();
    return applet;
  }

  // name=value pairs of a tag, the names in lower case
  static Hashtable attributes(String s)
  {
    Hashtable attrs = new Hashtable();
    Matcher m = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^\\s>]*))").matcher(s);
    while (m.find())
      attrs.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2) : m.group(3));
    return attrs;
  }

  public boolean isActive() { return true; }
  public URL getDocumentBase() { return documentBase; }
  public URL getCodeBase() { return codeBase; }
  public String getParameter(String name) { return (String)params.get(name.toLowerCase()); }
  public AppletContext getAppletContext() { return this; }
  public void appletResize(int width, int height) { }

  // AppletContext: the applet only asks it for audio clips
  public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
  public Image getImage(URL url) { return null; }
  public Applet getApplet(String name) { return null; }
  public Enumeration getApplets() { return null; }
  public void showDocument(URL url) { }
  public void showDocument(URL url, String target) { }
  public void showStatus(String status) { }
  public void setStream(String key, InputStream stream) { }
  public InputStream getStream(String key) { return null; }
  public Iterator getStreamKeys() { return null; }
}
