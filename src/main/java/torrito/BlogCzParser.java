/*
 * Imports a blog hosted on blog.cz into a WXR file. Init builds the site's base URL from the blog
 * name, and Run then works through a fixed sequence: it fetches the front page for metadata, walks
 * the archive page, each month page and that month's paginated follow-ups to collect post links,
 * and parses every post, its comments and its embedded images into items of one shared WxrExport.
 * It then derives the category list from those items and writes the export. Each page is fetched
 * over HTTP, cleaned into a DOM by Tidy and queried with XPath expressions tied to blog.cz's
 * markup. The initialized, running and finished flags make Init come first and only once, and let
 * Run complete at most once.
 */
package torrito;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.tidy.Tidy;

import torrito.WxrExport.BlogData.AuthorData;
import torrito.WxrExport.BlogData.CategoryData;
import torrito.WxrExport.BlogData.ItemData;
import torrito.WxrExport.BlogData.ItemData.PostStatus;
import torrito.WxrExport.BlogData.ItemData.PostType;

/**
 * The main class which implements the importing parser functionality for the blog.cz blog hosting service.
 *
 */
public class BlogCzParser implements Torrito 
{
	/**
	 * Holds the full base URL, not the bare name; every relative link is appended to it.
	 */
	String              source;
	/**
	 * The bare blog name, reused as the single author's login and as each post's author.
	 */
	String              blogName;
	String              destination;
	PrintStream         logstream;
	boolean             initialized = false;
	boolean             running     = false;
	boolean             finished    = false;
	
	/**
	 * Created anew in Run; all later steps read and fill its bd data, so they only work after Run
	 * has set it.
	 */
	WxrExport           ex;
	/**
	 * One evaluator shared by the three evalXpath helpers.
	 */
	XPath               xp          = XPathFactory.newInstance().newXPath();

	@Override
	public void Gui() {
	}

	@Override
	public void Init(String source, String destination, OutputStream logstream) throws Exception 
	{
		if (initialized == true)
			throw new Exception("Already initialized.");
		
		this.source = "http://" + source + ".blog.cz";
		this.blogName = source;
		this.destination = destination;
		this.logstream = new PrintStream(logstream, true);
		
		initialized = true;
		
		log("BlogCzParser initialized:\n\tsrc: \"" + source + "\"\n\tdst: \"" + destination + "\"");
	}

	/**
	 * Returns whether the processing job finished or not.
	 */
	@Override
	public boolean isFinished() {
		return finished;
	}
	
	/**
	 * Returns the name of this parser (the name of this class - {@link BlogCzParser}).
	 */
	@Override
	public String getName() 
	{
		return "BlogCzParser";
	}

	/**
	 * Returns a short description of what this parser does, what source and destination data it will need etc.
	 */
	@Override
	public String getDescription() 
	{
		return "BlogCzParser - parses blogs from blog.cz.\n\n" +
				"\tsource = name of the blog to import, eg. for (http://NAME.blog.cz) you input only NAME.\n" +
				"\tdestination = path to the .wxr file that should be (over)written.";
	}

	@Override
	public boolean hasGui() 
	{
		return false;		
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
		
		log("Starting BlogCzParser.\n");
		
		// A fresh export means the blog data starts empty for this run.
		ex = new WxrExport();
		// Order matters: metadata registers the author, parseContent fills items and categories,
		// and only then is everything written out.
		retrieveBlogMetadata();
		parseContent();
		writeToWxr();
		
		log("BlogCzParser has finished");
			
		running = false;
		finished = true;
	}
	
	private void log(String message) {
		logstream.append(message + "\n");
	}

	/**
	 * Reads a webpage referenced by relative link, returning it as an XML {@link Document}, which
	 * can be now accessed through XPath using regular DOM access rules. It can also be converted to
	 * various formats using {@link javax.xml.transform.Transformer}.
	 */
	@SuppressWarnings("deprecation")
	private Document readWebPage(String relativeUrl) throws IOException 
	{
		log("Reading web page: " + relativeUrl);
		
		// The relative URL is appended verbatim, so hrefs taken from the pages are expected to be
		// site-relative paths.
		return parseWebPage(new URL(source + relativeUrl));
	}

	/**
	 * Parses a web page (a URL of a blog page or of a saved .html file) with Tidy into an XML {@link Document}.
	 */
	static Document parseWebPage(URL url) throws IOException 
	{
		Tidy tidy = new Tidy();
	    tidy.setQuiet(true);
	    tidy.setShowWarnings(false);
	    // Tidy repairs malformed HTML into a DOM. The stream is always decoded as UTF-8, and null
	    // means Tidy writes no cleaned output copy.
	    return tidy.parseDOM(new InputStreamReader(url.openStream(), "UTF-8"), null);
	}

	/**
	 * The context may be a whole Document or a single Node; parsePost passes a comment node for
	 * relative expressions.
	 */
	private NodeList evalXpathNodeList(String expr, Object document) throws XPathExpressionException {
		return (NodeList) (xp.evaluate(expr, document, XPathConstants.NODESET));
	}
	
	/**
	 * With NODE the result is null when nothing matches, and callers dereference it directly.
	 */
	private Node evalXpathNode(String expr, Object document) throws XPathExpressionException {
		return (Node) (xp.evaluate(expr, document, XPathConstants.NODE));
	}
	
	/**
	 * With STRING a missing match yields an empty string rather than null.
	 */
	private String evalXpathString(String expr, Object document) throws XPathExpressionException {
		return (String) (xp.evaluate(expr, document, XPathConstants.STRING));
	}
	
	private void retrieveBlogMetadata() throws IOException, XPathExpressionException 
	{
		log("Parsing blog metadata...");
		
		Document doc = readWebPage("");
		
		// The meta description serves as both description and title; a page without it leaves both
		// empty.
		ex.bd.description = evalXpathString("/html/head/meta[@name=\"description\"]/@content", doc);
		ex.bd.blogTitle = ex.bd.description;
		log("\ttitle = " + ex.bd.description);
		
		ex.bd.blogUrl = source;
		log("\turl = " + source);
		
		ex.bd.hostingUrl = "http://blog.cz";
		log("\thostingUrl = " + ex.bd.hostingUrl);
		
		AuthorData author = new AuthorData();
		author.login = blogName;
		// Keyed by blog name, which matches the author value parsePost puts on every post.
		ex.bd.authors.put(blogName, author);
		
		log("Blog metadata parsing finished");
	}
	
	private void parseContent() throws XPathExpressionException, IOException, DOMException, TransformerFactoryConfigurationError, TransformerException 
	{
		log("Parsing blog content...");
		
		String[] postUrls = parseArchives();
		
		log("Parsing blog posts...");
		for (String postUrl : postUrls) {
			parsePost(postUrl);
		}
		
		log("Creating category list...");
		// Runs after all posts are parsed, because categories are collected from the finished
		// items.
		createCategoryList();
		
		log("Finished parsing blog content.");
	}
	
	/**
	 * Parses through the blog.cz blog page hierarchically and extracts posts links
	 * which are returned to {@link #parseContent()} for further processing.
	 */
	private String[] parseArchives() throws XPathExpressionException, IOException 
	{
		log("Reading blog archives and searching for post links...");
		
		String[] monthArchivePageLinks = retrieveMonthArchivePageLinks();
		log("Searching through month archive pages...");
		List<String> postLinks = new ArrayList<String>();
		for (String monthArchivePageLink : monthArchivePageLinks) {
			parseMonthArchivePage(monthArchivePageLink, postLinks, true);
		}
		
		log("Retrieved " + postLinks.size() + " post links.");
		return postLinks.toArray(new String[0]);		
	}

	/**
	 * Retrieves all month archive page links, which are necessary for proper parsing.
	 */
	private String[] retrieveMonthArchivePageLinks() throws IOException, XPathExpressionException 
	{
		log("Searching for month archive page links.");
		Document doc = readWebPage("/archiv");
		// Every link inside the archive div is treated as one month archive page.
		NodeList nl = evalXpathNodeList("//div[@id=\"archive\"]//a/@href", doc);
		List<String> links = new ArrayList<String>();
		for (int i = 0; i < nl.getLength(); i++) 
		{
			links.add(nl.item(i).getNodeValue());			
		}
		
		log("Successfully retrieved " + nl.getLength() + " month archive page links.");
		return links.toArray(new String[0]);
	}

	/**
	 * Search throught the individual month archive pages for links which we can parse 
	 * and also check whether the month page contains more pages, which has to be also
	 * explored for links. <br>
	 * The result of this function is adding new found post links to postLinks list.
	 */
	private void parseMonthArchivePage(String monthArchivePageLink, List<String> postLinks, boolean isFirstPage) throws IOException, XPathExpressionException 
	{
		Document doc = readWebPage(monthArchivePageLink);
		NodeList nl = evalXpathNodeList("//h3/a/@href", doc);
		// Some month pages list posts under h2 lists instead of h3 headings.
		if (nl.getLength() == 0) {
			// try alternative XPath expression for post links
			nl = evalXpathNodeList("//h2/ul/li/a/@href", doc);
		}
		
		for (int i = 0; i < nl.getLength(); i++) 
		{
			String val = nl.item(i).getNodeValue();
			postLinks.add(val);
			log("Found post link: " + val);
		}
		
		// parse next archive page if exists
		if (isFirstPage == true) 
		{
			Set<String> next = new HashSet<String>();
			NodeList np = evalXpathNodeList("//div[@class=\"paginator2\"]/a/@href", doc);
			for (int i = 0; i < np.getLength(); i++) {
				next.add(np.item(i).getNodeValue());
			}
			if (next.isEmpty() == false)
			{
				log("Found next " + next.size() + " archive pages for this month. Reading further...");
				for (String nextUrl : next) {
					parseMonthArchivePage(nextUrl, postLinks, false);
				}
			}
		}
	}
	
	private void parsePost(String postUrl) throws IOException, XPathExpressionException, DOMException, TransformerFactoryConfigurationError, TransformerException 
	{
		log("Processing post " + postUrl);
		
		Document doc = readWebPage(postUrl);
		
		ItemData post = new ItemData();
		post.author = blogName;
		// The guid keeps the relative URL, link makes it absolute, and slug drops the leading
		// character, so "/a/b" gives the slug "a/b".
		post.guid = postUrl;
		post.link = source + postUrl;
		post.slug = postUrl.substring(1);
		
		// The heading's first child is the title text. The following sibling text holds the date
		// before the first "|", and an optional next sibling <a> names the category.
		Node node = evalXpathNode("//div[@class=\"article\"]/h2", doc);
		post.title = node.getFirstChild().getNodeValue();
		log("\ttitle = " + post.title);
		node = node.getNextSibling();
		post.date = parseDate(node.getNodeValue().split("\\|")[0].trim());
		log("\tdate = " + post.date);
		node = node.getNextSibling();
		if (node.getNodeName().equals("a")) // category link
		{
			String category = node.getFirstChild().getNodeValue();
			post.categories.add(category);
			log("\t category = '" + category + "'");
		}
		
		post.content = nodeToString(evalXpathNode("//div[@class=\"articleText\"]", doc));
		/* TODO: parse iframe sources etc. */
		post.content = post.content.substring(25, post.content.length() - 6); // remove outer <div> and </div>

		log("Processing comments...");
		// Each direct div child of the comments container is one comment.
		NodeList commentNodes = evalXpathNodeList("//div[@id='komentare']/div", doc);
		int commentCount = commentNodes.getLength();
		for (int i = 0; i < commentCount; i++) 
		{
			Node cn = commentNodes.item(i);
			ItemData.CommentData comment = new ItemData.CommentData();
			
			log("Processing comment:");
			
			Node info = evalXpathNode("div[@class=\"commentHeader\"]/strong", cn);
			comment.author = info.getFirstChild().getNodeValue();
			log("\tauthor = " + comment.author);			
			
			info = info.getNextSibling(); // |
					
			// The header alternates " | " text nodes with links. The E-mail and Web links are
			// recognized by their label, and any other link is skipped. The loop ends at the first
			// text node that is not exactly " | ", and that node carries the date after its first
			// pipe.
			while (info.getNodeValue().equals(" | ") == true)
			{
				info = info.getNextSibling(); // <a>
				if (info.hasChildNodes())
				{
					if (info.getFirstChild().getNodeValue().equals("E-mail"))
					{
						comment.email = parseEmail(info.getAttributes().getNamedItem("href").getNodeValue());
						log("\temail = " + comment.email);
					}
					else if (info.getFirstChild().getNodeValue().equals("Web"))
					{
						comment.url = info.getAttributes().getNamedItem("href").getNodeValue();
						log("\turl = " + comment.url);
					}
				}
				info = info.getNextSibling(); // |
			}
						
			// Element [1] is the text after the first "|"; a text node without a pipe would throw
			// here.
			comment.date = parseDate(info.getNodeValue().split("\\|")[1].trim());
			log("\tdate = " + comment.date.toString());
			
			// The serialized content includes the enclosing <p> element itself.
			comment.content = nodeToString(evalXpathNode("div[@class='commentText']/p", cn));
			
			post.comments.add(comment);
		}
		// Posts are keyed by their relative URL, so a link collected twice overwrites the earlier
		// item.
		this.ex.bd.items.put(postUrl, post);
		
		log("Processing attachments...");
		// Each image inside the article becomes an attachment item keyed by its src. An image used
		// in several posts is therefore stored once, with the parent of the last post processed.
		NodeList imgNodes = evalXpathNodeList("//div[@class=\"articleText\"]//img/@src", doc);
		for (int i = 0; i < imgNodes.getLength(); i++)
		{
			String imgSrc = imgNodes.item(i).getNodeValue();
			ItemData att = new ItemData();
			att.title = "imported from blog.cz (" + att.id + ")";
			att.link = imgSrc;
			att.author = post.author;
			att.guid = imgSrc;
			att.parent = post.id;
			// INHERIT plus ATTACHMENT follows the WXR convention that an attachment takes its
			// status from its parent post.
			att.status = PostStatus.INHERIT;
			att.type = PostType.ATTACHMENT;
			att.attachmentUrl = imgSrc;
			
			ex.bd.items.put(imgSrc, att);
			
			log("Attached image " + imgSrc);
		}
		
		log("Post " + postUrl + " processed.");
		
		/* TODO: visit found attachment links? */
	}


	private String parseEmail(String nodeValue) 
	{
		return nodeValue
				.replace(" (V) ", "@")
				.replace("%20(V)%20", "@")
				.replace("mailto:", "");
	}

	/**
	 * Translates date formats and custom keywords find in the blog.cz output
	 * to Date objects.
	 */
	private Date parseDate(String dateInput)
	{
		// Genitive Czech month names, including the surrounding spaces, become "N.". For example,
		// "12. května " followed by a year turns into "12.5." followed by the year, which matches
		// the d.M.y pattern.
		String dateString = dateInput
			.replace(" ledna ", "1.")
			.replace(" února ", "2.")
			.replace(" března ", "3.")
			.replace(" dubna ", "4.")
			.replace(" května ", "5.")
			.replace(" června ", "6.")
			.replace(" července ", "7.")
			.replace(" srpna ", "8.")
			.replace(" září ", "9.")
			.replace(" října ", "10.")
			.replace(" listopadu ", "11.")
			.replace(" prosince ", "12.");	
		
		// A single "y" formats the full year, so these replacements parse back with the same
		// pattern.
		DateFormat dr = new SimpleDateFormat("d.M.y");
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		// "Dnes" (today) and "Včera" (yesterday) are replaced by concrete dates before parsing.
		dateString = dateString.replace("Dnes", dr.format(new Date())).replace("Včera", dr.format(yesterday.getTime()));
		
		// prev_dow[0] is the last Sunday before today, prev_dow[6] is the last Saturday ("Dnes" stands for today)
		int dow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		Calendar[] prev_dow = new Calendar[7];
		for (int i = 0, k = 1; i < 7; i++, k++)
			{ prev_dow[i] = Calendar.getInstance(); prev_dow[i].add(Calendar.DAY_OF_WEEK, -dow + k - (k >= dow ? 7 : 0)); }
			
		dateString = dateString.replace("Pondělí", dr.format(prev_dow[1].getTime()));
		dateString = dateString.replace("Úterý", dr.format(prev_dow[2].getTime()));
		dateString = dateString.replace("Středa", dr.format(prev_dow[3].getTime()));
		dateString = dateString.replace("Čtvrtek", dr.format(prev_dow[4].getTime()));
		dateString = dateString.replace("Pátek", dr.format(prev_dow[5].getTime()));
		dateString = dateString.replace("Sobota", dr.format(prev_dow[6].getTime()));
		dateString = dateString.replace("Neděle", dr.format(prev_dow[0].getTime()));
		
		Date date;
		// Expects a string like "12.5.<year> v 14:30", with the literal "v" between date and time.
		// A string that does not parse falls back to the current time.
		DateFormat formatter = new SimpleDateFormat("d.M.y 'v' HH:mm", new Locale("cs", "CZ"));
		try {
			date = formatter.parse(dateString);
		} catch (ParseException e) {
			log("date parsing error - using current date.");
			date = new Date();
		}
		
		return date;
	}

	/**
	 * Serializes the node, including its own tag, as HTML without an XML declaration. BlogCzParser
	 * and SblogCzParser share it.
	 */
	static String nodeToString(Node n) throws TransformerFactoryConfigurationError, TransformerException
	{
		StringWriter sw = new StringWriter();
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty("omit-xml-declaration", "yes");
		t.setOutputProperty("method", "html");
		t.transform(new DOMSource(n), new StreamResult(sw));
		return sw.toString();
	}

	/**
	 * Puts every category that a post names once into the blog's category list.
	 */
	private void createCategoryList() 
	{
		for (ItemData item : ex.bd.items.values()) 
		{
			for (String category : item.categories) 
			{
				if (ex.bd.categories.containsKey(category) == false) 
				{
					// NFD splits letters from accents, \p{M} removes the accents, and runs of
					// other characters become one hyphen. "Cestování a Život" becomes
					// "cestovani-a-zivot", and leading punctuation yields a leading hyphen.
					String nicename = Normalizer.normalize(category, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase().replaceAll("[^a-z0-9]+", "-");
					ex.bd.categories.put(category, new CategoryData(category, nicename, ""));
					log("\tcategory = '" + category + "' (" + nicename + ")");
				}
			}
		}
	}
	
	private void writeToWxr() throws IOException, ParserConfigurationException, TransformerFactoryConfigurationError, TransformerException
	{
		log("Exporting to WXR file.");
		log("\tdestination = " + destination);
		// The file is written as UTF-8 and replaces any existing file at the destination.
		ex.Export(new BufferedWriter(new FileWriter(destination, StandardCharsets.UTF_8)));
		log("Export finished.");
	}
}
