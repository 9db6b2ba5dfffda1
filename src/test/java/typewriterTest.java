/*
 * Tests drive a typewriter applet inside a real 300x200 AWT frame, giving it a host built from
 * dynamic proxies. The start helper writes the story file into a temporary folder and serves it
 * through the applet's code base. It also records every showDocument call in shown and every
 * repaint in painted. The applet's own thread types the text, so tests check its fields right
 * after init or mouse events, and otherwise poll those vectors with short sleeps.
 */
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class typewriterTest {
	static final String LONG_WORD = "Supercalifragilisticexpialidociousextraordinarilylongwordthatgoeson";
	static final String WRAPPED = "This story is long enough that its words wrap over several lines of the applet";
	/**
	 * stories_load expects only the first four captions, so the entry with the unclosed quote and
	 * the entry after it must both stay unloaded.
	 */
	static final String CONF =
		"<news caption=\"Absolute\" content=\"short " + LONG_WORD + "\" url=\"https://example.com/a.html\">\n"
		+ "<news caption=\"Relative\" content=\"" + WRAPPED + "\" url=\"b.html\">\n"
		+ "<news caption=\"Up\" content=\"one line\" url=\"../../c.html\">\n"
		+ "<news caption=\"Root\" content=\"one line\" url=\"/d.html\">\n"
		+ "<news caption=\"Broken>\n"
		+ "<news caption=\"After\" content=\"lost\" url=\"e.html\">\n";

	@Rule public TemporaryFolder folder = new TemporaryFolder();
	Frame frame = new Frame();
	Vector shown = new Vector(); //what the applet asked its context to show
	Vector painted = new Vector(); //"index offset" at each repaint

	/** Hands the applet to a 300x200 frame as its host does: parameters, a code base, init and start. */
	typewriter start(String... params) throws Exception {
		// The file must exist before init runs, because the applet reads it through the code base
		// handler below.
		Files.writeString(folder.getRoot().toPath().resolve("conf.dat"), CONF);
		HashMap values = new HashMap();
		values.put("notice", "Copyright Example Software");
		values.put("license", "Demo");
		// Parameters come as name, value pairs, and a later pair replaces the notice or license
		// default. An odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2)
			values.put(params[i], params[i + 1]);
		// The code base is http://localhost:8766/sub/, its files read from the temporary folder.
		URL code_base = new URL("http", "localhost", 8766, "/sub/", new URLStreamHandler() {
			protected URLConnection openConnection(URL u) throws IOException {
				// Only the last path segment is kept, so /sub/conf.dat and /c.html both map to
				// files directly inside the folder.
				return new File(folder.getRoot(), new File(u.getFile()).getName()).toURI().toURL().openConnection();
			}
		});
		// Every context method returns null, and only showDocument is recorded, as its argument
		// list.
		AppletContext context = (AppletContext)Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] {AppletContext.class}, (proxy, method, args) -> {
				if (method.getName().equals("showDocument")) shown.addElement(Arrays.asList(args));
				return null;
			});
		AppletStub stub = (AppletStub)Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] {AppletStub.class}, (proxy, method, args) -> {
				switch (method.getName()) {
					// Unknown names give null, which makes the applet fall back to its defaults.
					case "getParameter": return values.get(args[0]);
					case "getCodeBase": return code_base;
					case "getAppletContext": return context;
					case "isActive": return true;
				}
				return null;
			});
		// The override captures index and offset as each repaint is requested, before delegating.
		typewriter applet = new typewriter() {
			public void repaint() {
				painted.addElement(index + " " + offset);
				super.repaint();
			}
		};
		applet.setStub(stub);
		// A null layout keeps setBounds in force, so the applet is already 300x200 when init lays
		// out its text.
		frame.setLayout(null);
		frame.add(applet);
		applet.setBounds(0, 0, 300, 200);
		frame.setSize(300, 200);
		frame.setVisible(true);
		applet.init();
		applet.start();
		return applet;
	}

	@After
	public void close() {
		frame.dispose();
	}

	/** Content lines of story n, as init laid them after its marker and caption. */
	Vector lines(typewriter applet, int n) {
		Vector lines = new Vector();
		// Each story starts at a " " element. The caption that follows is skipped by the extra
		// i++. For example, [" ", "Absolute", "short", …] gives story 0 the lines "short", ….
		int story = -1;
		for (int i = 0; i < applet.news_group.size(); i++) {
			if (applet.news_group.elementAt(i).equals(" ")) {
				story++;
				i++;
			}
			else if (story == n)
				lines.addElement(applet.news_group.elementAt(i));
		}
		return lines;
	}

	void mouse(typewriter applet, int id, int x, int y) {
		// The event is dispatched synchronously, with click count 1 and no modifiers, so the
		// assertions that follow see its effect.
		applet.dispatchEvent(new MouseEvent(applet, id, System.currentTimeMillis(), 0, x, y, 1, false));
	}

	/** Waits until count repaints are recorded. run() repaints once a tick, then sleeps for its speed. */
	void wait_for_repaints(int count) throws Exception {
		// Gives up silently after about 5 seconds and leaves the failure to the assertion that
		// follows.
		for (int i = 0; i < 500 && painted.size() < count; i++)
			Thread.sleep(10);
	}

	@Test
	public void stories_load() throws Exception {
		// A huge speed makes run sleep after its first tick, so the state stays fixed while it is
		// inspected.
		typewriter applet = start("speed", "100000");
		assertEquals(Arrays.asList("Absolute", "Relative", "Up", "Root"), applet.all_caps);
		assertEquals(Arrays.asList("https://example.com/a.html", "http://localhost:8766/sub/b.html",
			"http://localhost:8766/c.html", "http://localhost:8766/d.html"), applet.all_urls);

		Vector first = lines(applet, 0);
		assertEquals("short", first.elementAt(0));
		assertEquals(3, first.size());
		assertTrue(((String)first.elementAt(1)).endsWith("-"));
		// Once the hyphen is removed, the two halves must rebuild the long word exactly.
		assertEquals(LONG_WORD, ((String)first.elementAt(1)).replace("-", "") + first.elementAt(2));

		Vector wrapped = lines(applet, 1);
		assertTrue(wrapped.size() > 1);
		assertEquals(WRAPPED, String.join(" ", wrapped));
		for (int i = 0; i < wrapped.size(); i++)
			assertTrue(applet.getFontMetrics(applet.txt_font).stringWidth((String)wrapped.elementAt(i)) <= 292);
	}

	@Test
	public void parameters() throws Exception {
		typewriter applet = start("bgcolor", "1, 2, 3", "cap_fgcolor", "4,5,6", "txt_fgcolor", "7,8,9",
			"bdcolor", "10,11,12", "mocolor", "13,14,15", "txt_font", "SansSerif,ITALIC,12",
			"cap_font", "Monospaced,BOLD,20", "speed", " 5 ", "window", "news");
		assertEquals(new Color(1, 2, 3), applet.bgcolor);
		assertEquals(new Color(4, 5, 6), applet.cap_fgcolor);
		assertEquals(new Color(7, 8, 9), applet.txt_fgcolor);
		assertEquals(new Color(10, 11, 12), applet.bdcolor);
		assertEquals(new Color(13, 14, 15), applet.mocolor);
		assertEquals(new Font("SansSerif", Font.ITALIC, 12), applet.txt_font);
		assertEquals(new Font("Monospaced", Font.BOLD, 20), applet.cap_font);
		// Surrounding spaces are trimmed before the speed is parsed.
		assertEquals(5, applet.speed);
		assertEquals("news", applet.window);
		applet.stop();

		applet = start("bgcolor", "1,2", "mocolor", "a,b,c", "txt_font", "serif,BOLD", "speed", "fast");
		// Malformed values fall back: two colour parts or non-numeric parts give the default
		// colour, a font without a size keeps its family but takes plain 14, and a non-numeric
		// speed gives 40.
		assertEquals(new Color(138, 164, 154), applet.bgcolor);
		assertEquals(Color.pink, applet.mocolor);
		assertEquals(new Font("serif", Font.PLAIN, 14), applet.txt_font);
		assertEquals(40, applet.speed);
	}

	@Test
	public void typing() throws Exception {
		typewriter applet = start("speed", "1");
		assertTrue(applet.total_height > 200);
		// This is the state after the last character is typed, when the offset has scrolled the
		// text's bottom plus one line above the applet's 200 pixel height.
		String whole = applet.total_chars + " " + (200 - applet.total_height - applet.nor_h);
		for (int i = 0; i < 1000 && !(painted.contains(whole) && painted.lastElement().toString().startsWith("1 ")); i++)
			Thread.sleep(10);
		applet.stop();
		assertTrue(painted.contains(whole));
		// The repaint straight after that state must restart at index 1 with the text one line
		// below the top.
		assertEquals("1 " + -applet.nor_h, painted.elementAt(painted.indexOf(whole) + 1));
	}

	@Test
	public void rollover() throws Exception {
		typewriter applet = start("speed", "200");
		wait_for_repaints(1);
		Rectangle story = (Rectangle)applet.all_rects.elementAt(0);
		mouse(applet, MouseEvent.MOUSE_MOVED, story.x + 10, story.y + story.height / 2);
		assertEquals(0, applet.select_index);
		// Leaving the applet clears the selection.
		mouse(applet, MouseEvent.MOUSE_EXITED, -1, -1);
		assertEquals(-1, applet.select_index);
		// The next story is not typed yet: the ticks with the pointer over it do not select it.
		story = (Rectangle)applet.all_rects.elementAt(1);
		mouse(applet, MouseEvent.MOUSE_MOVED, story.x + 10, story.y + story.height / 2);
		// Two more ticks give run the chance to select the story under the pointer.
		wait_for_repaints(painted.size() + 2);
		assertEquals(-1, applet.select_index);
	}

	@Test
	public void click() throws Exception {
		typewriter applet = start("speed", "100000");
		wait_for_repaints(1);
		// A press with no story selected opens nothing.
		mouse(applet, MouseEvent.MOUSE_PRESSED, 10, 190);
		assertTrue(shown.isEmpty());
		Rectangle story = (Rectangle)applet.all_rects.elementAt(0);
		mouse(applet, MouseEvent.MOUSE_MOVED, story.x + 10, story.y + story.height / 2);
		// The move selects story 0 first. With no window parameter, the press shows its URL in
		// "_self".
		mouse(applet, MouseEvent.MOUSE_PRESSED, story.x + 10, story.y + story.height / 2);
		assertEquals(Arrays.asList(Arrays.asList(new URL("https://example.com/a.html"), "_self")), shown);
	}
}
