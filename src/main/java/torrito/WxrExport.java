/*
 * Builds a WordPress WXR 1.1 export document and writes it as XML text. Callers fill the public
 * BlogData in bd with the blog header fields and the author, category, tag and item maps, then
 * call Export. Export builds a DOM tree of rss and channel: the header elements first, then
 * authors, categories, tags and items in that order. It then serializes the tree, indented and
 * without an XML declaration, to the given writer. Every author, category, tag, item and comment
 * gets its numeric id from a static counter in its own class, taken when it is constructed. Items
 * refer to categories and tags by their map keys.
 */
package torrito;

import java.io.BufferedWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WxrExport {
	/**
	 * Plain mutable holder that Export reads. For authors and items only the map values are
	 * written, while category and tag keys are also looked up from each item's name lists.
	 */
	public static class BlogData {
		//<channel>
		public String blogTitle; //<title>
		public String description; //<description>
		public Date exportTime; //<pubDate>
		public String blogUrl; //<link>, <wp:base_blog_url>
		public String hostingUrl; //<wp:base_site_url>
		public String language; //<language>
		
		//<wp:author>
		public static class AuthorData {
			public int id = 0;
			public String login = "";
			public String email = "";
			public String displayName = "";
			public String firstName = "";
			public String lastName = "";
			
			/**
			 * Takes the next value of the shared static counter as the id. The counter is never
			 * reset, so ids keep rising across every BlogData created in the same JVM.
			 */
			public AuthorData(final String login, final String email,
					final String displayName, final String firstName,
					final String lastName) {
				super();
				this.login = login;
				this.email = email;
				this.displayName = displayName;
				this.firstName = firstName;
				this.lastName = lastName;
				this.id = ++AuthorData.last_id;
			}
			
			/**
			 * Leaves every string field empty, but still uses up an id from the counter.
			 */
			public AuthorData() {
				id = ++AuthorData.last_id;
			}
			
			/**
			 * Pre-incremented before use, so the first author gets id 1 and 0 is never handed out.
			 */
			private static int last_id = 0;
		}
		public Map<String, AuthorData> authors;
		
		//<wp:category>
		public static class CategoryData {
			public int id;
			public String name;
			public String nicename;
			/**
			 * Written verbatim into wp:category_parent, so it is expected to be text such as a
			 * parent nicename and is never resolved to an id.
			 */
			public String parent;
			
			public CategoryData(final String name, final String nicename,
					final String parent) {
				super();
				this.name = name;
				this.nicename = nicename;
				this.parent = parent;
				this.id = ++CategoryData.last_id;
			}
			
			private static int last_id = 0;
		}
		/**
		 * Keyed by category name. appendItemList looks names from ItemData.categories up here only
		 * to fetch the nicename.
		 */
		public Map<String, CategoryData> categories;
		
		public static class TagData {
			public int id;
			public String name;
			public String nicename;
			
			public TagData(String name, String nicename) {
				super();
				this.name = name;
				this.nicename = nicename;
				this.id = ++TagData.last_id;
			}

			private static int last_id = 0;
		}
		/**
		 * Keyed by tag name and used in the same way as categories: each item's tag names are
		 * looked up here for their nicenames.
		 */
		public Map<String, TagData> tags;
		
		//<item>
		public static class ItemData {
			public int id;
			/**
			 * Written as wp:post_parent. The default 0 means the item has no parent.
			 */
			public int parent;
			public int menu_order;
			public String title;
			public String link;
			public String author;
			public String guid;
			public String content;
			public String excerpt;
			public String password;
			public String slug;
			/**
			 * Emitted only when non-empty, so it must stay non-null. A null here makes the isEmpty
			 * check in appendItemList throw.
			 */
			public String attachmentUrl;
			public Date date;
			public CommentStatus commentStatus;
			public CommentStatus pingStatus;
			public PostType type;
			public PostStatus status;
			public boolean sticky;
			
			/**
			 * These enums override toString to give the exact lowercase value written into the
			 * XML. Renaming a constant leaves the output unchanged, but editing a toString changes
			 * it.
			 */
			public enum CommentStatus {
				OPEN {
					@Override
					public String toString() {
						return "open";
					}
				};
			}
			
			public enum PostType {
				POST {
					@Override
					public String toString() {
						return "post";
					}
				},
				PAGE {
					@Override
					public String toString() {
						return "page";
					}
				},
				ATTACHMENT {
					@Override
					public String toString() {
						return "attachment";
					}
					
				};
			}
			
			public enum PostStatus {
				PUBLISH {
					@Override public String toString() {return "publish";}
				},
				PENDING {
					@Override public String toString() {return "pending";}
				},
				DRAFT {
					@Override public String toString() {return "draft";}
				},
				/**
				 * The output value is hyphenated ("auto-draft") even though the constant name is
				 * not.
				 */
				AUTODRAFT {
					@Override public String toString() {return "auto-draft";}
				},
				FUTURE {
					@Override public String toString() {return "future";}
				},
				PRIVATE {
					@Override public String toString() {return "private";}
				},
				INHERIT {
					@Override public String toString() {return "inherit";}
				},
				TRASH {
					@Override public String toString() {return "trash";}
				};
			}
	
			public List<String> categories;
			public List<String> tags;
			
			/**
			 * A non-static inner class, so creating one needs an owning ItemData instance, as in
			 * item.new MetaData().
			 */
			public class MetaData {
				public String key;
				public String value;
			}
			/**
			 * Each entry becomes one wp:postmeta element: the key as plain text, the value as
			 * CDATA.
			 */
			public List<MetaData> postMeta;

			/**
			 * Comment ids come from their own counter, independent of item ids. Two comments on
			 * different items never share an id.
			 */
			public static class CommentData {
				public int id;
				public int parent;
				public int user_id;
				public String author;
				public String email;
				public String url;
				public String ip;
				public String content;
				public Date date;
				public CommentType type;
				/**
				 * Written as "1" when approved and "0" otherwise.
				 */
				public boolean approved;
				
				public CommentData() {
					id = ++CommentData.last_id;
					parent = 0;
					user_id = 0;
					author = "";
					email = "";
					url = "";
					ip = "";
					content = "";
					date = new Date();
					type = CommentType.NORMAL;
					approved = true;
				}
				
				private static int last_id = 0;
				
				public enum CommentType {
					NORMAL {
						@Override
						public String toString() {
							return "normal";
						}
					},
					PINGBACK {
						@Override
						public String toString() {
							return "pingback";
						}
					};
				}
			}
			public List<CommentData> comments;
			
			/**
			 * Gives every field a non-null default because Export calls toString or format on them
			 * without checks. For example, a null status throws a NullPointerException during
			 * export.
			 */
			public ItemData() {
				id = ++ItemData.last_id;
				parent = 0;
				menu_order = 0;
				title = "";
				link = "";
				author = "";
				guid = "";
				content = "";
				excerpt = "";
				password = "";
				slug = "";
				attachmentUrl = "";
				date = new Date();
				commentStatus = CommentStatus.OPEN;
				pingStatus = CommentStatus.OPEN;
				type = PostType.POST;
				status = PostStatus.PUBLISH;
				sticky = false;
				
				categories = new ArrayList<>();
				tags = new ArrayList<>();
				postMeta = new ArrayList<>();
				comments = new ArrayList<>();
			}
			
			private static int last_id = 0;
		}
		/**
		 * The keys are never written. Each item's own id field becomes its wp:post_id.
		 */
		public Map<String, ItemData> items;
		
		public BlogData() {
			super();
			this.blogTitle = "";
			this.description = "";
			this.exportTime = new Date();
			this.blogUrl = "";
			this.hostingUrl = "";
			this.language = "cs";
			this.authors = new HashMap<String, WxrExport.BlogData.AuthorData>();
			this.categories = new HashMap<String, WxrExport.BlogData.CategoryData>();
			this.tags = new HashMap<String, WxrExport.BlogData.TagData>();
			this.items = new HashMap<String, WxrExport.BlogData.ItemData>();
		}
	};
	/**
	 * State that Export reads. It must be fully populated before Export is called.
	 */
	public BlogData bd;
	
	public WxrExport() {
		bd = new BlogData();
	}
	
	/**
	 * Formats the same instant as "EEE, dd MMM yyyy HH:mm:ss Z" for pubDate. Locale.US keeps day
	 * and month names in English whatever the default locale.
	 */
	private static SimpleDateFormat Rfc822DateFormat = new SimpleDateFormat("EEE', 'dd' 'MMM' 'yyyy' 'HH:mm:ss' 'Z", Locale.US);
	/**
	 * Uses the JVM default time zone, so wp:post_date is local time. PostDateGmtFormat has the
	 * same pattern but the static block pins it to GMT, so the two outputs differ by the local UTC
	 * offset.
	 */
	private static SimpleDateFormat PostDateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.US);
	private static SimpleDateFormat PostDateGmtFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.US);
	static { PostDateGmtFormat.setTimeZone(TimeZone.getTimeZone("GMT")); }
	
	/**
	 * Builds the whole DOM in memory, then serializes it. The writer is not closed here, so the
	 * caller still owns it. Authors, categories and tags are appended before items, which matches
	 * the order the channel lists them.
	 */
	public void Export(BufferedWriter output) throws ParserConfigurationException, TransformerFactoryConfigurationError, TransformerException {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

		Element rss = doc.createElement("rss");
		doc.appendChild(rss);
		rss.setAttribute("version", "2.0");
		// The namespace prefixes are declared as plain attributes, and the elements below are
		// created with prefixed names via createElement rather than createElementNS. The "wp:",
		// "dc:" and similar prefixes therefore reach the output as literal name text.
		rss.setAttribute("xmlns:excerpt", "http://wordpress.org/export/1.1/excerpt/");
		rss.setAttribute("xmlns:content", "http://purl.org/rss/1.0/modules/content/");
		rss.setAttribute("xmlns:wfw", "http://wellformedweb.org/CommentAPI/");
		rss.setAttribute("xmlns:dc", "http://purl.org/dc/elements/1.1/");
		rss.setAttribute("xmlns:wp", "http://wordpress.org/export/1.1/");
		
		Element channel = doc.createElement("channel");
		rss.appendChild(channel);
		
		Element title = doc.createElement("title");
		channel.appendChild(title);
		title.appendChild(doc.createTextNode(bd.blogTitle));
		
		Element description = doc.createElement("description");
		channel.appendChild(description);
		description.appendChild(doc.createTextNode(bd.description));
		
		Element pubdate = doc.createElement("pubDate");
		channel.appendChild(pubdate);
		pubdate.appendChild(doc.createTextNode(Rfc822DateFormat.format(bd.exportTime)));

		Element link = doc.createElement("link");
		channel.appendChild(link);
		link.appendChild(doc.createTextNode(bd.blogUrl));

		Element language = doc.createElement("language");
		channel.appendChild(language);
		language.appendChild(doc.createTextNode(bd.language));
		
		// Fixed at 1.1 to match the export/1.1 namespace URIs declared on the rss element.
		Element wxrVer = doc.createElement("wp:wxr_version");
		channel.appendChild(wxrVer);
		wxrVer.appendChild(doc.createTextNode("1.1"));
		
		Element baseSiteUrl = doc.createElement("wp:base_site_url");
		channel.appendChild(baseSiteUrl);
		baseSiteUrl.appendChild(doc.createTextNode(bd.hostingUrl));
		
		Element baseBlogUrl = doc.createElement("wp:base_blog_url");
		channel.appendChild(baseBlogUrl);
		baseBlogUrl.appendChild(doc.createTextNode(bd.blogUrl));
		
		appendAuthorList(channel, doc);
		appendCategoryList(channel, doc);
		appendTagList(channel, doc);
		appendItemList(channel, doc);
		
		// Uses the default transformer settings apart from the three properties below, so the
		// output encoding is whatever the transformer uses by default.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty("omit-xml-declaration", "yes");
		transformer.setOutputProperty("method", "xml");
		transformer.setOutputProperty("indent", "yes");
		
		transformer.transform(new DOMSource(doc), new StreamResult(output));
	}
	
	/**
	 * Iterates a HashMap, so wp:tag elements come out in hash order, not the order the tags were
	 * added. The name goes in as CDATA, while the slug is escaped plain text.
	 */
	private void appendTagList(Element channel, Document doc) {
		for (BlogData.TagData tagdata : bd.tags.values()) {
			Element tag = doc.createElement("wp:tag");
			channel.appendChild(tag);
			
			Element termid = doc.createElement("wp:term_id");
			tag.appendChild(termid);
			termid.appendChild(doc.createTextNode(Integer.toString(tagdata.id)));
			
			Element slug = doc.createElement("wp:tag_slug");
			tag.appendChild(slug);
			slug.appendChild(doc.createTextNode(tagdata.nicename));
			
			Element name = doc.createElement("wp:tag_name");
			tag.appendChild(name);
			name.appendChild(doc.createCDATASection(tagdata.name));
		}
	}

	/**
	 * Same pattern as tags, with the parent copied verbatim. Order again follows HashMap
	 * iteration.
	 */
	private void appendCategoryList(final Element channel, final Document doc) {
		for (BlogData.CategoryData catdata : bd.categories.values()) {
			Element cat = doc.createElement("wp:category");
			channel.appendChild(cat);
			
			Element termid = doc.createElement("wp:term_id");
			cat.appendChild(termid);
			termid.appendChild(doc.createTextNode(Integer.toString(catdata.id)));
			
			Element nicename = doc.createElement("wp:category_nicename");
			cat.appendChild(nicename);
			nicename.appendChild(doc.createTextNode(catdata.nicename));
			
			Element parent = doc.createElement("wp:category_parent");
			cat.appendChild(parent);
			parent.appendChild(doc.createTextNode(catdata.parent));
			
			Element name = doc.createElement("wp:cat_name");
			cat.appendChild(name);
			name.appendChild(doc.createCDATASection(catdata.name));
		}
	}

	/**
	 * Writes login and email as escaped text and the three name fields as CDATA. The map key is
	 * not used.
	 */
	private void appendAuthorList(Element channel, Document doc) {
		for (BlogData.AuthorData autdata : bd.authors.values()) {
			Element aut = doc.createElement("wp:author");
			channel.appendChild(aut);
			
			Element autid = doc.createElement("wp:author_id");
			aut.appendChild(autid);
			autid.appendChild(doc.createTextNode(Integer.toString(autdata.id)));
			
			Element login = doc.createElement("wp:author_login");
			aut.appendChild(login);
			login.appendChild(doc.createTextNode(autdata.login));
			
			Element email = doc.createElement("wp:author_email");
			aut.appendChild(email);
			email.appendChild(doc.createTextNode(autdata.email));
			
			Element displayName = doc.createElement("wp:author_display_name");
			aut.appendChild(displayName);
			displayName.appendChild(doc.createCDATASection(autdata.displayName));
			
			Element firstName = doc.createElement("wp:author_first_name");
			aut.appendChild(firstName);
			firstName.appendChild(doc.createCDATASection(autdata.firstName));
			
			Element lastName = doc.createElement("wp:author_last_name");
			aut.appendChild(lastName);
			lastName.appendChild(doc.createCDATASection(autdata.lastName));
		}
	}
	
	/**
	 * For each item, the element order is: title, link, pubDate, creator, guid, an empty
	 * description, content, excerpt, the wp:* post fields, then categories, tags, post meta and
	 * comments.
	 */
	private void appendItemList(Element channel, Document doc) {
		for (BlogData.ItemData itd : bd.items.values()) {
			Element item = doc.createElement("item");
			channel.appendChild(item);
			
			appendChild(item, "title", itd.title, doc);
			appendChild(item, "link", itd.link, doc);
			appendChild(item, "pubDate", Rfc822DateFormat.format(itd.date), doc);
			appendChild(item, "dc:creator", itd.author, doc);
			
			Element guid = doc.createElement("guid");
			item.appendChild(guid);
			guid.setAttribute("isPermalink", "false");
			guid.appendChild(doc.createTextNode(itd.guid));
			
			// Kept present but empty; the item text goes into content:encoded instead.
			item.appendChild(doc.createElement("description")); //empty
			
			Element content = doc.createElement("content:encoded");
			item.appendChild(content);
			content.appendChild(doc.createCDATASection(itd.content));
			
			Element excerpt = doc.createElement("excerpt:encoded");
			item.appendChild(excerpt);
			excerpt.appendChild(doc.createCDATASection(itd.excerpt));
			
			appendChild(item, "wp:post_id", Integer.toString(itd.id), doc);
			// Writes the same Date twice: first in local time, then in GMT on the next line.
			appendChild(item, "wp:post_date", PostDateFormat.format(itd.date), doc);
			appendChild(item, "wp:post_date_gmt", PostDateGmtFormat.format(itd.date), doc);
			appendChild(item, "wp:comment_status", itd.commentStatus.toString(), doc);
			appendChild(item, "wp:ping_status", itd.pingStatus.toString(), doc);
			appendChild(item, "wp:post_name", itd.slug, doc);
			appendChild(item, "wp:status", itd.status.toString(), doc);
			appendChild(item, "wp:post_parent", Integer.toString(itd.parent), doc);
			appendChild(item, "wp:menu_order", Integer.toString(itd.menu_order), doc);
			appendChild(item, "wp:post_type", itd.type.toString(), doc);
			appendChild(item, "wp:post_password", itd.password, doc);
			appendChild(item, "wp:is_sticky", itd.sticky ? "1" : "0", doc);
			if (!itd.attachmentUrl.isEmpty())
				appendChild(item, "wp:attachment_url", itd.attachmentUrl, doc);
			
			// Writes a category element, falling back to the name itself when it is not registered
			// in bd.categories. For example, an unregistered "News" yields nicename="News" with
			// CDATA "News".
			for (String catName : itd.categories) {
				BlogData.CategoryData catdata = bd.categories.get(catName);
				String catNiceName = catName;
				if (catdata != null)
					catNiceName = catdata.nicename;
				Element cat = doc.createElement("category");
				item.appendChild(cat);
				cat.setAttribute("domain", "category");
				cat.setAttribute("nicename", catNiceName);
				cat.appendChild(doc.createCDATASection(catName));
			}
			
			for (String tagName : itd.tags) {
				BlogData.TagData tagData = bd.tags.get(tagName);
				String tagNiceName = tagName;
				if (tagData != null)
					tagNiceName = tagData.nicename;
				// Tags are also written as category elements and are told apart only by
				// domain="tag".
				Element tag = doc.createElement("category");
				item.appendChild(tag);
				tag.setAttribute("domain", "tag");
				tag.setAttribute("nicename", tagNiceName);
				tag.appendChild(doc.createCDATASection(tagName));
			}
			
			for (BlogData.ItemData.MetaData metaData : itd.postMeta) {
				Element postMeta = doc.createElement("wp:postmeta");
				item.appendChild(postMeta);
				appendChild(postMeta, "wp:meta_key", metaData.key, doc);
				appendChildCdata(postMeta, "wp:meta_value", metaData.value, doc);
			}
			
			// Each comment repeats the local and GMT date pair used for posts. Author and content
			// go in as CDATA; the other fields go in as escaped text.
			for (BlogData.ItemData.CommentData commentData : itd.comments) {
				Element comment = doc.createElement("wp:comment");
				item.appendChild(comment);
				appendChild(comment, "wp:comment_id", Integer.toString(commentData.id), doc);
				appendChildCdata(comment, "wp:comment_author", commentData.author, doc);
				appendChild(comment, "wp:comment_author_email", commentData.email, doc);
				appendChild(comment, "wp:comment_author_url", commentData.url, doc);
				appendChild(comment, "wp:comment_author_IP", commentData.ip, doc);
				appendChild(comment, "wp:comment_date", PostDateFormat.format(commentData.date), doc);
				appendChild(comment, "wp:comment_date_gmt", PostDateGmtFormat.format(commentData.date), doc);
				appendChildCdata(comment, "wp:comment_content", commentData.content, doc);
				appendChild(comment, "wp:comment_approved", commentData.approved ? "1" : "0", doc);
				appendChild(comment, "wp:comment_type", commentData.type.toString(), doc);
				appendChild(comment, "wp:comment_parent", Integer.toString(commentData.parent), doc);
				appendChild(comment, "wp:comment_user_id", Integer.toString(commentData.user_id), doc);
			}
		}
	}

	/**
	 * Adds an element holding a text node, so the serializer escapes markup characters in the
	 * value.
	 */
	private void appendChild(Element parent, String name, String value, Document doc) {
		Element child = doc.createElement(name);
		parent.appendChild(child);
		child.appendChild(doc.createTextNode(value));
	}
	
	/**
	 * Same as appendChild but wraps the value in a CDATA section, used for free-form text such as
	 * names, content and meta values.
	 */
	private void appendChildCdata(Element parent, String name, String value, Document doc) {
		Element child = doc.createElement(name);
		parent.appendChild(child);
		child.appendChild(doc.createCDATASection(value));
	}
}
