package torrito;

import java.io.OutputStream;
import java.io.PrintStream;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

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
		
		/* TODO: parsing logic here */
		ex.bd.blogTitle = "sblog_import";
		ex.bd.hostingUrl = "http://sblog.cz";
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
