/*
 * Tests the parsers end to end against a local HTTP server for blog.cz pages, started once as a
 * separate JVM process and shared by all tests through a static field. The JVM's HTTP proxy is
 * pointed at that server, so the blog.cz parser reads its pages without reaching the real site.
 * Each import test runs Init and then Run into a WXR file in a fresh temporary directory. It then
 * reads the items back with DOM and checks them by guid.
 */
package torrito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TorritoTest 
{
	/**
	 * Uses the java launcher of the running JVM, so child processes share its runtime.
	 */
	static String java = System.getProperty("java.home") + "/bin/java";
	/**
	 * Started in startBlogCz and destroyed in stopBlogCz; without destroy its endless accept loop
	 * would outlive the tests.
	 */
	static Process blogCz;
	
	@TempDir
	Path tmp;
	
	/**
	 * Starts the blog.cz stand-in as the README does and points the JVM's proxy at it.
	 */
	@BeforeAll
	static void startBlogCz() throws IOException
	{
		// Port 0 lets the OS choose a free port, and merging stderr keeps the banner as the first
		// readable line.
		blogCz = new ProcessBuilder(java, "stubs/BlogCzServer.java", "0", "stubs/blog.cz").redirectErrorStream(true).start();
		// Blocks until the server prints its banner, so the socket is already listening before any
		// test runs.
		String line = new BufferedReader(new InputStreamReader(blogCz.getInputStream())).readLine();
		System.setProperty("http.proxyHost", "localhost");
		// The port is the last word of the banner, e.g. "listening on port 51234" gives "51234";
		// plain-http requests in this JVM then go to the local server.
		System.setProperty("http.proxyPort", line.substring(line.lastIndexOf(' ') + 1));
	}
	
	@AfterAll
	static void stopBlogCz()
	{
		blogCz.destroy();
	}
	
	/**
	 * Runs a parser as Main does and returns the items of the WXR it wrote, by guid.
	 */
	Map<String, Element> run(Torrito parser, String source) throws Exception
	{
		// Each call writes the same file name, but every test gets its own temporary directory.
		File wxr = tmp.resolve("out.wxr").toFile();
		// Progress output goes into an unused buffer instead of System.out.
		parser.Init(source, wxr.getPath(), new ByteArrayOutputStream());
		parser.Run();
		assertTrue(parser.isFinished());
		
		// Items with the same guid would overwrite each other, which the size checks in the tests
		// would catch.
		Map<String, Element> items = new HashMap<>();
		NodeList nl = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(wxr).getElementsByTagName("item");
		for (int i = 0; i < nl.getLength(); i++) 
		{
			items.put(text((Element) nl.item(i), "guid"), (Element) nl.item(i));
		}
		return items;
	}
	
	static String text(Element element, String tag)
	{
		// Returns the first matching descendant; a missing tag makes item(0) null and fails with
		// NullPointerException.
		return element.getElementsByTagName(tag).item(0).getTextContent();
	}
	
	/**
	 * Gives the date offset days from today in local time, e.g. day(-1) is yesterday as
	 * "yyyy-MM-dd", for dates that depend on the current day.
	 */
	static String day(int offset)
	{
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, offset);
		return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
	}
	
	@Test
	void mainListsParsersAndFailsOnUnknownName() throws Exception
	{
		// "Nic" names no parser, so Main prints the usage and each parser, then exits with 1
		// because an argument was given.
		Process main = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "torrito.Main", "Nic").redirectErrorStream(true).start();
		String output = new String(main.getInputStream().readAllBytes());
		
		assertEquals(1, main.waitFor());
		for (Torrito parser : new Torrito[] { new BlogCzParser(), new SblogCzParser() }) 
		{
			assertTrue(output.contains(parser.getName() + "\n" + parser.getDescription()), output);
		}
	}
	
	@Test
	void blogCzImportsSampleBlog() throws Exception
	{
		Map<String, Element> items = run(new BlogCzParser(), "ukazka");
		// Three posts plus one image attachment.
		assertEquals(4, items.size());
		
		Element first = items.get("/1001/prvni-clanek");
		assertEquals("První článek", text(first, "title"));
		assertEquals("2010-01-12 10:15:00", text(first, "wp:post_date"));
		// In these expectations the GMT time is one hour earlier than the local post time.
		assertEquals("2010-01-12 09:15:00", text(first, "wp:post_date_gmt"));
		assertTrue(text(first, "content:encoded").startsWith("<p>V&yacute;let do Krkonoš.</p>"));
		assertEquals("Cestování", text(first, "category"));
		assertEquals("cestovani", ((Element) first.getElementsByTagName("category").item(0)).getAttribute("nicename"));
		
		NodeList comments = first.getElementsByTagName("wp:comment");
		assertEquals(2, comments.getLength());
		Element jana = (Element) comments.item(0);
		assertEquals("Jana", text(jana, "wp:comment_author"));
		assertEquals("jana@example.cz", text(jana, "wp:comment_author_email"));
		assertEquals("http://jana.example.cz", text(jana, "wp:comment_author_url"));
		assertEquals("2010-01-13 09:00:00", text(jana, "wp:comment_date"));
		assertEquals("2010-01-13 08:00:00", text(jana, "wp:comment_date_gmt"));
		Element petr = (Element) comments.item(1);
		assertEquals("", text(petr, "wp:comment_author_email") + text(petr, "wp:comment_author_url"));
		assertEquals(day(-1) + " 20:00:00", text(petr, "wp:comment_date"));
		
		Element second = items.get("/1001/druhy-clanek");
		assertEquals("Druhý článek", text(second, "title"));
		assertEquals(day(0) + " 09:30:00", text(second, "wp:post_date"));
		assertEquals("<p>Čl&aacute;nek bez rubriky.</p>", text(second, "content:encoded"));
		assertEquals(0, second.getElementsByTagName("category").getLength());
		
		Element third = items.get("/1002/treti-clanek");
		assertEquals("Třetí článek", text(third, "title"));
		// The third post's date is only pinned down by its weekday, so the test checks that it is
		// a Saturday at 08:30 within the last seven days.
		Calendar saturday = Calendar.getInstance();
		saturday.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text(third, "wp:post_date")));
		assertEquals(Calendar.SATURDAY, saturday.get(Calendar.DAY_OF_WEEK));
		assertTrue(text(third, "wp:post_date").endsWith(" 08:30:00"));
		// String comparison works here because "yyyy-MM-dd HH:mm:ss" sorts the same way as time.
		assertTrue(text(third, "wp:post_date").compareTo(day(0)) < 0 && text(third, "wp:post_date").compareTo(day(-7)) >= 0);
		assertEquals("vareni-a-peceni", ((Element) third.getElementsByTagName("category").item(0)).getAttribute("nicename"));
		
		Element image = items.get("http://ukazka.blog.cz/obrazky/snezka.jpg");
		assertEquals("attachment", text(image, "wp:post_type"));
		assertEquals("http://ukazka.blog.cz/obrazky/snezka.jpg", text(image, "wp:attachment_url"));
		// The attachment's parent id links the image to the first post.
		assertEquals(text(first, "wp:post_id"), text(image, "wp:post_parent"));
		
		Element channel = (Element) first.getParentNode();
		NodeList categories = channel.getElementsByTagName("wp:cat_name");
		// Categories are listed once on the channel, two in total, even though items carry them
		// separately.
		assertEquals(2, categories.getLength());
		assertEquals(text(first, "dc:creator"), text(channel, "wp:author_login"));
	}
	
	@Test
	void blogCzRefusesWrongOrderAndMissingBlog() throws Exception
	{
		BlogCzParser parser = new BlogCzParser();
		// Run before Init must fail.
		assertThrows(Exception.class, parser::Run);
		parser.Init("neni", tmp.resolve("out.wxr").toString(), new ByteArrayOutputStream());
		// A second Init on the same parser must fail, even with other arguments.
		assertThrows(Exception.class, () -> parser.Init("neni", "out.wxr", new ByteArrayOutputStream()));
		// The blog "neni" has no pages on the server, so Run is expected to fail with an
		// IOException and leave the parser unfinished.
		assertThrows(IOException.class, parser::Run);
		assertFalse(parser.isFinished());
	}
	
	@Test
	void sblogCzImportsSavedPages() throws Exception
	{
		SblogCzParser parser = new SblogCzParser();
		// Reads saved pages from a directory; guids are file names and post_name drops the
		// ".html".
		Map<String, Element> items = run(parser, "src/test/resources/sblog");
		assertEquals(2, items.size());
		assertEquals("Žluťoučký kůň", text(items.get("clanek-1.html"), "title"));
		assertTrue(text(items.get("clanek-1.html"), "content:encoded").startsWith("<h1>Žluťoučk"));
		assertEquals("clanek-1", text(items.get("clanek-1.html"), "wp:post_name"));
		assertEquals("Second post", text(items.get("clanek-2.html"), "title"));
		assertEquals("<p>Plain <b>text</b>.</p>", text(items.get("clanek-2.html"), "content:encoded"));
		
		assertThrows(Exception.class, () -> parser.Init("src/test/resources/sblog", "out.wxr", new ByteArrayOutputStream()));
	}
}
