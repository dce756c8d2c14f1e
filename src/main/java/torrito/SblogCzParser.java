/*
 * Converts a directory of saved sblog.cz HTML pages into a WXR file offline. Init stores the paths
 * and creates the export and the XPath evaluator. Run turns each .html file, in sorted path order,
 * into one post whose title comes from the page title and whose content is the body markup, then
 * exports them all. It reuses BlogCzParser's Tidy parsing and node serialization. Like
 * BlogCzParser, its flags require Init first and let Run complete at most once.
 */
package torrito;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import torrito.WxrExport.BlogData.ItemData;

/**
 * An experimental module designed for importing blog data from sblog.cz.
 */
public class SblogCzParser implements Torrito 
{
	String source;
	String destination;
	WxrExport ex;
	XPath xp;
	PrintStream logstream;
	
	boolean initialized = false;
	boolean running = false;
	boolean finished = false;
	
	@Override
	public void Init(String source, String destination, OutputStream log) throws Exception 
	{
		if (initialized == true) {
			throw new Exception("Already initialized.");
		}
		
		this.source = source;
		this.destination = destination;
		this.logstream = new PrintStream(log, true);
		
		// Created in Init, so this instance's data belongs to its single run.
		ex =  new WxrExport();
		xp = XPathFactory.newInstance().newXPath();
		
		initialized = true;
		
		log("SblogCzParser initialized:\n\tsrc: \"" + source + "\"\n\tdst: \"" + destination + "\"");
		
	}

	@Override
	public void Run() throws Exception 
	{
		if (initialized == false)
			throw new Exception("Need to initialize before running.");
		
		if (running == true)
			throw new Exception("Parser instance already running.");
		else
			running = true;
		
		if (finished == true)
			throw new Exception("Parser has already finished execution.");
		
		log("Starting SblogCzParser.\n");
		
		ex.bd.blogTitle = "sblog_import";
		ex.bd.hostingUrl = "http://sblog.cz";
		
		// listFiles returns null when source is not a readable directory, and the sort below then
		// throws.
		File[] pages = new File(source).listFiles((dir, name) -> name.endsWith(".html"));
		// Sorting Files compares their paths, so posts are added in file-name order.
		Arrays.sort(pages);
		for (File page : pages) 
		{
			log("Processing page " + page.getName());
			Document doc = BlogCzParser.parseWebPage(page.toURI().toURL());
			
			ItemData post = new ItemData();
			post.title = (String) xp.evaluate("/html/head/title", doc, XPathConstants.STRING);
			log("\ttitle = " + post.title);
			post.content = BlogCzParser.nodeToString((Node) xp.evaluate("/html/body", doc, XPathConstants.NODE));
			// Cuts from the first '>' (the end of the opening body tag) up to "</body>":
			// "<body><p>x</p></body>" leaves "<p>x</p>".
			post.content = post.content.substring(post.content.indexOf('>') + 1, post.content.lastIndexOf("</body>")); // remove outer <body> and </body>
			// Drops the 5-character ".html" suffix, so "post-1.html" gives the slug "post-1".
			post.slug = page.getName().substring(0, page.getName().length() - 5);
			post.guid = page.getName();
			
			// Keyed by file name, which is unique within the directory.
			ex.bd.items.put(post.guid, post);
		}
		
		log("Exporting to WXR file.");
		log("\tdestination = " + destination);
		ex.Export(new BufferedWriter(new FileWriter(destination, StandardCharsets.UTF_8)));
		
		log("SblogCzParser has finished");
		
		running = false;
		finished = true;
	}

	private void log(String message)
	{
		logstream.append(message + "\n");
	}
	
	@Override
	public boolean isFinished() 
	{
		return finished;
	}

	@Override
	public void Gui() {
		// not supported
	}

	@Override
	public String getName() {
		return "SblogCzParser";
	}

	@Override
	public boolean hasGui() {
		// not supported
		return false;
	}

	@Override
	public String getDescription() 
	{
		return "SblogCzParser - parses sblog.cz downloaded blog data offline (because sblog.cz service " +
				"is goint go be terminated very soon)\n\n" +
				"\tsource = path to the blog data directory\n" +
				"\tdestination = path to the .wxr file that should be (over)written.";
	}
}
