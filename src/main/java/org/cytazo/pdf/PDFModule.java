/*
 * Web actions that turn page templates into PDFs and mine uploaded PDF assets for searchable data.
 * generatePDF fills an input PDF from an XML map, and htmlToPdf renders a page to HTML and
 * converts it with iText's XML worker into a file at a checked output path. extractPDFPageText and
 * extractBookmarks read an asset's original PDF with PDFBox. They store one "pdftext" record per
 * page and a "pdfbookmark" category tree whose root id is kept on the asset. loadPDF runs both the
 * first time an asset has no page records, then uses the records for paging and closest-bookmark
 * lookup; loadBookmarkJson serves the tree. extractData stores full text and page metadata on the
 * asset itself.
 */
package org.cytazo.pdf;

import com.itextpdf.text.Document;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.tool.xml.XMLWorker;
import com.itextpdf.tool.xml.XMLWorkerHelper;
import com.itextpdf.tool.xml.css.CssFile;
import com.itextpdf.tool.xml.css.StyleAttrCSSResolver;
import com.itextpdf.tool.xml.html.Tags;
import com.itextpdf.tool.xml.parser.XMLParser;
import com.itextpdf.tool.xml.pipeline.css.CSSResolver;
import com.itextpdf.tool.xml.pipeline.css.CssResolverPipeline;
import com.itextpdf.tool.xml.pipeline.end.PdfWriterPipeline;
import com.itextpdf.tool.xml.pipeline.html.HtmlPipeline;
import com.itextpdf.tool.xml.pipeline.html.HtmlPipelineContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.io.RandomAccessFile;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.text.PDFTextStripper;
import org.dom4j.Element;
import org.entermediadb.asset.Asset;
import org.entermediadb.asset.Category;
import org.entermediadb.asset.MediaArchive;
import org.entermediadb.asset.scanner.Parse;
import org.entermediadb.asset.scanner.PdfParser;
import org.entermediadb.elasticsearch.categories.ElasticCategorySearcher;
import org.cytazo.testbench.Question;
import org.cytazo.testbench.TestBench;
import org.cytazo.testbench.TestPlan;
import org.cytazo.testbench.modules.BaseTestingModule;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.openedit.Data;
import org.openedit.WebPageRequest;
import org.openedit.data.Searcher;
import org.openedit.generators.Output;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;
import org.openedit.page.Page;
import org.openedit.repository.ContentItem;
import org.openedit.repository.filesystem.FileItem;
import org.openedit.util.FileUtils;
import org.openedit.util.OutputFiller;
import org.openedit.util.PathUtilities;
import org.openedit.util.RequestUtils;
import org.openedit.util.URLUtilities;
import org.openedit.util.XmlUtil;

public class PDFModule extends BaseTestingModule
{
	/**
	 * Injected through the setter; generatePDF needs it to build the nested request that renders
	 * the map template, so it must be set before that branch runs.
	 */
	protected RequestUtils	fieldRequestUtils;

	public RequestUtils getRequestUtils()
	{
		return fieldRequestUtils;
	}

	public void setRequestUtils(RequestUtils inRequestUtils)
	{
		fieldRequestUtils = inRequestUtils;
	}

	/**
	 * Exposes a new QRUtil, given this module's root and page manager, to templates as the "pdf"
	 * page value.
	 */
	public void loadPdfUtil(WebPageRequest inReq)
	{
		QRUtil pdf = new QRUtil();
		pdf.setRoot(getRoot());
		pdf.setPageManager(getPageManager());
		inReq.putPageValue("pdf", pdf);
	}

	/**
	 * Streams a filled PDF to the response. The XML map comes from the "xmlmap" page value when
	 * present; otherwise the page's "mapfile" template is rendered into memory under a separate
	 * request for the action path and parsed as XML. The input PDF and map then go to PdfUtil
	 * together with the flatten and lock flags.
	 */
	public void generatePDF(WebPageRequest inReq) throws Exception
	{
		PdfUtil pdf = new PdfUtil();
		XmlUtil util = new XmlUtil();
		pdf.setRoot(getRoot());
		pdf.setPageManager(getPageManager());

		// The language picks the language variant of the "inputpdf" and "mapfile" page properties
		// and falls back to the request locale.
		String language = inReq.findValue("language");
		if (language == null)
		{
			language = inReq.getLocale();
		}

		// Boolean.parseBoolean gives false for null or any text other than "true" in any case, so
		// both flags default to off.
		boolean flatten = Boolean.parseBoolean(inReq.findValue("flatten"));
		boolean lock = Boolean.parseBoolean(inReq.findValue("lock"));

		PDFInstructions instructions = new PDFInstructions();
		instructions.setFlatten(flatten);
		instructions.setLock(lock);

		// The action path wins over the request URL and is the page the nested request is built
		// for.
		String path = inReq.findValue("actionpath");
		if (path == null)
		{
			path = inReq.getPathUrl();
		}
		Element root = (Element) inReq.getPageValue("xmlmap");
		String inputfile = inReq.getPage().getProperty("inputpdf", language);
		Page page = getPageManager().getPage(inputfile);
		// If the page property names no existing file, the "inputpdf" value found on the request
		// or page is used as the source instead.
		if (page == null || !page.exists())
		{
			inputfile = inReq.findValue("inputpdf");
			page = getPageManager().getPage(inputfile);
		}
		if (root == null)
		{
			String mapfile = inReq.getPage().getProperty("mapfile", language);

			URLUtilities urlUtil = (URLUtilities) inReq.getPageValue("url_util");

			WebPageRequest req = getRequestUtils().createPageRequest(getPageManager().getPage(path), inReq.getRequest(), inReq.getResponse(), inReq.getUser(), urlUtil);
			// The map template receives the relative home prefix as "home" so it can build
			// site-relative links.
			req.putProtectedPageValue("home", urlUtil.relativeHomePrefix());

			ByteArrayOutputStream scapture = new ByteArrayOutputStream();
			// The page's character encoding is used for writing here and again for parsing at the
			// XML step, so the captured bytes are read back in the encoding they were written in.
			Writer capture = new OutputStreamWriter(scapture, page.getCharacterEncoding());

			Output out = new Output(capture, scapture);
			Page map = getPageManager().getPage(mapfile);
			map.generate(req, out);
			ByteArrayInputStream in = new ByteArrayInputStream(scapture.toByteArray());

			root = util.getXml(in, page.getCharacterEncoding());
			
		}

		// The result goes straight to the response output stream; nothing is kept on disk.
		pdf.generatePDF(page.getInputStream(), inReq.getOutputStream(), root, instructions);

	}

	/**
	 * Renders the page named by the "inputfile" property into a single HTML string, then parses it
	 * through a CSS, HTML and PDF-writer pipeline into a file at the "output" path. The output
	 * path is checked before any file or folder is created. The path is put back as the "output"
	 * page value and, when "redirect" is true, the browser is sent there.
	 */
	public void htmlToPdf(WebPageRequest inReq) throws Exception
	{
		String language = inReq.findValue("language");
		if (language == null)
		{
			language = inReq.getLocale();
		}

		boolean flatten = Boolean.parseBoolean(inReq.findValue("flatten"));
		boolean lock = Boolean.parseBoolean(inReq.findValue("lock"));

		PDFInstructions instructions = new PDFInstructions();
		instructions.setFlatten(flatten);
		instructions.setLock(lock);

		String path = inReq.findValue("actionpath");
		if (path == null)
		{
			path = inReq.getPathUrl();
		}
		String inputfile = inReq.getPage().getProperty("inputfile", language);
		Page page = getPageManager().getPage(inputfile);

		String cssfile = inReq.getPage().getProperty("cssfile", language);
		Page csspage = getPageManager().getPage(cssfile);

		ByteArrayOutputStream scapture = new ByteArrayOutputStream();
		Writer capture = new OutputStreamWriter(scapture, page.getCharacterEncoding());

		Output out = new Output(capture, scapture);
		page.generate(inReq, out);
		// The whole rendered page is held in memory as one string before conversion starts.
		String output = scapture.toString();

		
		// A request parameter named "output" takes precedence over an "output" page or
		// configuration value.
		String outputfilename = inReq.getRequestParameter("output");
		if (outputfilename == null)
		{
			outputfilename = inReq.findValue("output");
		}
		
		// Examples: "docs/../WEB-INF/a.pdf" fails on the ".." segment, "docs/a.html" fails the
		// suffix test, and "docs/report.PDF" passes. A null output name skips the check entirely.
		if (outputfilename != null && (hasParentSegment(outputfilename) || !isPdfOutsideWebInf(outputfilename)))
		{
			throw new IllegalArgumentException("Invalid output path: " + outputfilename);
		}
		
		Page outputfile = getPageManager().getPage(outputfilename);
		
		// The parent folder is created on disk first, because FileOutputStream cannot open a file
		// in a directory that does not exist.
		Page folder = getPageManager().getPage(outputfile.getParentPath());
		File file = new File(folder.getContentItem().getAbsolutePath());
		file.mkdirs();
		
		Document document = new Document();
		// A writer that listens to the document and directs a PDF stream to the output file
		PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(outputfile.getContentItem().getAbsolutePath()));

		// The iText document must be open before the worker writes elements, and it is closed
		// after parsing so the PDF is finished in the output file.
		document.open();
		
		// The resolver applies inline style attributes, plus the rules from the stylesheet named
		// by the "cssfile" property.
		CSSResolver cssResolver = new StyleAttrCSSResolver();
		CssFile cssFile = XMLWorkerHelper.getCSS(new FileInputStream(csspage.getContentItem().getAbsolutePath()));
		cssResolver.addCss(cssFile);
		// HTML
		HtmlPipelineContext htmlContext = new HtmlPipelineContext(null);
		// The tag factory maps the standard HTML tags to iText elements.
		htmlContext.setTagFactory(Tags.getHtmlTagProcessorFactory());

		PdfWriterPipeline pdf = new PdfWriterPipeline(document, writer);
		HtmlPipeline html = new HtmlPipeline(htmlContext, pdf);
		// Each stage's constructor takes the next stage, so parsed content flows from CSS
		// resolution to HTML handling to the PDF writer.
		CssResolverPipeline css = new CssResolverPipeline(cssResolver, html);

		// XML Worker
		XMLWorker worker = new XMLWorker(css, true);
		XMLParser p = new XMLParser(worker);
		
		p.parse(new StringReader(output));
		document.close();
		
		boolean redirect = Boolean.parseBoolean(inReq.findValue("redirect"));
		if (redirect)
		{
			inReq.redirect(outputfilename);
		}

		inReq.putPageValue("output", outputfilename);
	}

	
	/**
	 * Splits on both forward and back slashes, so "a\\..\\b.pdf" is caught as well as
	 * "a/../b.pdf". Trimming also catches " .. ". A name like "a/..b.pdf" passes because its
	 * segment is "..b.pdf", not "..".
	 */
	private boolean hasParentSegment(String inPath)
	{
		String[] segments = inPath.split("[/\\\\]");
		for (int i = 0; i < segments.length; i++)
		{
			if ("..".equals(segments[i].trim()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The output is a PDF, and never one under WEB-INF, where the site keeps its configuration and data.
	 */
	private boolean isPdfOutsideWebInf(String inPath)
	{
		// The segment comparison ignores case, so "web-inf/x.pdf" is rejected too. The suffix test
		// lowercases the whole path, so "out.PDF" counts as a PDF.
		String[] segments = inPath.split("[/\\\\]");
		for (int i = 0; i < segments.length; i++)
		{
			if ("WEB-INF".equalsIgnoreCase(segments[i].trim()))
			{
				return false;
			}
		}
		return inPath.toLowerCase().endsWith(".pdf");
	}

	/**
	 * Runs extractData on the request's asset and its original file; the boolean result is
	 * discarded.
	 */
	public void testPDFExtracrtion(WebPageRequest inReq)
	{
		MediaArchive archive = getMediaArchive(inReq);
		Asset asset = getAsset(inReq);
		ContentItem item = archive.getOriginalContent(asset);
		extractData(archive,item,asset);
	}
	
	/**
	 * Returns true only when the file is treated as a PDF and parsing finishes; other types,
	 * oversize files and failures return false. The type comes from the file extension and falls
	 * back to the asset's "fileformat" when there is no extension or it is "data".
	 */
	public boolean extractData(MediaArchive inArchive, ContentItem inFile, Asset inAsset)
	{
		String type = PathUtilities.extractPageType(inFile.getPath());
		if (type == null || "data".equals(type.toLowerCase()))
		{
			type = inAsset.get("fileformat");
		}
		if (type != null)
		{
			
			type = type.toLowerCase();
			// The detected format is recorded only when the asset has none, so an existing value
			// is never overwritten.
			if (inAsset.get("fileformat") == null){
				inAsset.setProperty("fileformat",type);
			}
			
			if (type.equals("pdf"))
			{
				PdfParser parser = new PdfParser();
				InputStream in = null;
				try
				{
					// The default limit is 100,000,000 bytes, and the catalog setting "maxpdfsize"
					// replaces it. A 150,000,000-byte file with no setting is skipped. A
					// non-numeric setting makes Long.valueOf throw, which the catch below turns
					// into false.
					long	maxsize = 100000000;
					String sizeval = inArchive.getCatalogSettingValue("maxpdfsize");
					if( sizeval != null )
					{
						maxsize = Long.valueOf(sizeval);
					}
					if( inFile.getLength() > maxsize)
					{
						log.info("PDF was too large to extract metadata. Consider increasing max size: " + sizeval);
						return false;
					}
					in = inFile.getInputStream();
					Parse results = parser.parse(in);
							
					String fulltext = results.getText();
					if (fulltext != null && fulltext.length() > 0)
					{
						// Full text goes to fulltext.txt under the catalog's WEB-INF data folder
						// for the asset's source path. For file-system items the parent folders
						// are created first, so the write has a directory to land in.
						ContentItem item = getPageManager().getRepository().getStub("/WEB-INF/data/" + inArchive.getCatalogId() + "/assets/" + inAsset.getSourcePath() + "/fulltext.txt");
						if( item instanceof FileItem)
						{
							((FileItem)item).getFile().getParentFile().mkdirs();
						}
						PrintWriter output = new PrintWriter(item.getOutputStream());
						filler.fill(new StringReader(fulltext), output);
						filler.close(output);
						inAsset.setProperty("hasfulltext", "true");
					}
		
					// Width and height are filled from the parse only when the asset's value reads
					// as 0; values already set are kept.
					if (inAsset.getInt("width") == 0)
					{
						String val = results.get("width");
						inAsset.setProperty("width", val);
					}
					
					if (inAsset.getInt("height") == 0)
					{
						String val = results.get("height");
						inAsset.setProperty("height", val);
					}
		
					// The page count is always overwritten from the parse, unlike width, height
					// and title.
					String pages = String.valueOf(results.getPages());
					inAsset.setProperty("pages", pages);
					log.info("PDF pages: " + pages);
					// A title is taken only when the asset has none and the parsed title is under
					// 300 characters.
					if (inAsset.get("assettitle") == null)
					{
						String title = results.getTitle();
						if (title != null)
						{
							if (title.length() < 300)
							{
								inAsset.setProperty("assettitle", title);
							}
						}
					}

				}

				catch (Exception ex)
				{
					// Any failure is logged and reported as false. The finally block runs on every
					// exit, including the size-limit return, where no stream has been opened yet.
					log.info("cant process",ex);
					return false;
				}
				finally
				{
					FileUtils.safeClose(in);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Resolves which asset and page to show. The request's assetid and pagenumber are overridden
	 * by the test plan's "document" and "startingpage". A question's "pdftext" reference then
	 * replaces the asset, but sets the page only if none is known yet. The question's "media" is
	 * used only when no asset id remains. Page records are fetched 15 per results page.
	 */
	public void loadPDF(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		String assetid = inReq.findValue("assetid");
		String pagenumber = inReq.findValue("pagenumber");
		String planid = inReq.findValue("planid");

		if (planid != null)
		{
			TestPlan testplan = bench.getTestPlan(planid);
			if (testplan.get("document") != null)
			{
				assetid = testplan.get("document");
			}
			if (testplan.get("startingpage") != null)
			{
				pagenumber = testplan.get("startingpage");
			}
		}
		
		Question q = null;
		String questionid = inReq.findValue("questionid");
		if (questionid != null)
		{
			q = bench.getQuestion(questionid);
			if(q.get("pdftext") != null)
			{
				Data reference = bench.getData("pdftext", q.get("pdftext"));
					
				// The reference's asset replaces any earlier choice, including one taken from the
				// test plan.
				assetid = reference.get("assetid");
				if(pagenumber == null){
					pagenumber = reference.get("pagenumber");
				}
			}

			if (assetid == null)
			{
				assetid = q.get("media");
			}
		}
		

		MediaArchive archive = getMediaArchive(inReq);
		Asset asset = archive.getAsset(assetid);
		inReq.putPageValue("pdf", asset);
		Searcher pdftextSearcher = archive.getSearcher("pdftext");

		if (asset != null)
		{
			HitTracker allhits = pdftextSearcher.query().exact("assetid", asset.getId()).named("pdfpages").sort("pagenumber").search(inReq, 15);
			// With no page records yet, page text and bookmarks are extracted once. The assetid
			// request parameter is set first because both extraction methods read it through
			// findValue. On failure the trace is printed and the possibly empty hits are used.
			if (allhits.size() == 0)
			{
				try
				{
					inReq.setRequestParameter("assetid", asset.getId());
					extractPDFPageText(inReq);
					extractBookmarks(inReq);
					allhits = pdftextSearcher.query().exact("assetid", asset.getId()).named("pdfpages").sort("pagenumber").search(inReq, 15);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			if (pagenumber != null)
			{
				// The 1-based page number becomes the zero-based hit index, for example page 32
				// becomes index 31. The results are moved to the results page holding that index.
				// A non-numeric pagenumber makes parseInt throw.
				Integer page = Integer.parseInt(pagenumber);
				int location = allhits.getPageForIndexLocation(page - 1);
				allhits.setPage(location);
				inReq.putPageValue("pagenumber", pagenumber);
				
				Data bookmark = findClosestBookmark(archive, asset, page);
				inReq.putPageValue("bestbookmark", bookmark);
				log.info("Best bookmark was: " + bookmark);
				
			}
			String increment = inReq.findValue("increment");
			// When "increment" is true, the view advances one results page after any positioning
			// by page number.
			if (Boolean.parseBoolean(increment))
			{
				int page = allhits.nextPage();
				allhits.setPage(page);
			}
		}
		// The event is fired even when no asset was found, and q is null when no questionid was
		// given.
		bench.fireLearningEvent(inReq.getUser(), "viewed", q, "question");
	}
	
	/**
	 * Runs in two modes. With a planid, it searches the plan's document for the plan's
	 * "documentkeywords". Otherwise, with an assetid and "field" parameters, it runs the standard
	 * search terms, restricted to that asset when it exists. A single hit's page number is stored
	 * both as a page value and as a request parameter, so later actions that read "pagenumber"
	 * jump to that page.
	 */
	public void searchPDF(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		MediaArchive archive = getMediaArchive(inReq);
		Searcher pdftextSearcher = archive.getSearcher("pdftext");
		
		String planid = inReq.findValue("planid");
		if (planid != null)
		{
			String assetid = inReq.findValue("assetid");
			
			TestPlan testplan = bench.getTestPlan(planid);
			
			if (testplan.get("document") != null)
			{
				assetid = testplan.get("document");
			}
			// The asset must exist, because its id is read directly when building the query below.
			Asset asset = archive.getAsset(assetid);
			inReq.putPageValue("pdf", asset);
			String searchterm = testplan.get("documentkeywords");
			inReq.putPageValue("searchterm", searchterm);
			HitTracker searchresults = pdftextSearcher.query().exact("assetid", asset.getId()).named("hits").sort("pagenumber").contains("pagetext",searchterm ).search(inReq, 15);
			if (searchresults.size() == 1)
			{
				Data hit = (Data) searchresults.first();
				inReq.putPageValue("pagenumber", hit.get("pagenumber"));
				inReq.setRequestParameter("pagenumber", hit.get("pagenumber"));

			}
		}
		else
		{
			String assetid = inReq.findValue("assetid");
			if (assetid != null )
			{
				Asset asset = archive.getAsset(assetid);
				String[] field = inReq.getRequestParameters("field");
				if (field != null )
				{
					SearchQuery q = pdftextSearcher.addStandardSearchTerms(inReq);
					if (asset != null)
					{
						q.addExact("assetid", asset.getId());
					}
					// Sorting by asset and then page keeps each document's hits together and in
					// reading order.
					q.addSortBy("assetid");
					q.addSortBy("pagenumber");
					HitTracker searchresults = pdftextSearcher.cachedSearch(inReq, q);
					if (searchresults.size() == 1)
					{
						Data hit = (Data) searchresults.first();
						inReq.putPageValue("pagenumber", hit.get("pagenumber"));
						inReq.setRequestParameter("pagenumber", hit.get("pagenumber"));

					}
				}

			}
		}
	}
	
	/**
	 * Returns the last bookmark, in page order, whose page is not after inPage. For bookmark pages
	 * [1,5,9] and inPage 7, closest moves to 1, then 5, and the loop stops at 9, so the result is
	 * 5. If the first bookmark is already at or past inPage, that first one is returned. Results
	 * are cached per asset and page under "bookmarks". Null results return early and are never
	 * cached.
	 */
	public Data findClosestBookmark(MediaArchive inArchive, Asset inAsset, Integer inPage)
	{
		Data bestbookmark = (Data) inArchive.getCacheManager().get("bookmarks", inAsset.getId() + "/" + inPage);
		if (bestbookmark != null)
		{
			return bestbookmark;
		}
		ElasticCategorySearcher searcher = (ElasticCategorySearcher) inArchive.getSearcher("pdfbookmark");
		
		// Entries without a page number are skipped in the loop; this includes the tree root saved
		// by extractBookmarks, which carries an assetid but no pagenumber.
		HitTracker allhits = searcher.query().match("id", "*").exact("assetid", inAsset.getId()).sort("pagenumber").search();
		allhits.enableBulkOperations();
		Data closest = (Data)allhits.first();
		if( closest == null)
		{
			return null;

		}
		for (Iterator iterator = allhits.iterator(); iterator.hasNext();)
		{
			Data hit = (Data) iterator.next();
			
			Integer page = (Integer)hit.getValue("pagenumber");
			if( page == null)
			{
				continue;
			}
			
			Integer current = (Integer) closest.getValue("pagenumber");
			// The loop stops once the current choice already reaches the requested page, so later
			// bookmarks cannot replace it.
			if( current >= inPage )
			{
				break;
			}
			Integer next = (Integer)hit.getValue("pagenumber");
			if( next > inPage )
			{
				break;
			}
			closest = hit;
			log.info("Set closest to " + closest.get("pagenumber"));
		}
		
		inArchive.getCacheManager().put("bookmarks", inAsset.getId() + "/" + inPage, closest);
		return closest;
	}
	
	/**
	 * Builds one level of a lazily loaded tree as JSON. The level is the node named by "id", or
	 * the asset's bookmark root when id is absent or "#", together with its direct children. A
	 * child gets "children": true when it has children of its own, so the client can ask for them
	 * later. "li_attr" carries each node's page number. When a page is given, nodes on the way to
	 * the closest bookmark are marked opened, and the bookmark itself is marked selected.
	 */
	public void loadBookmarkJson(WebPageRequest inReq)
	{
		String assetid = inReq.findValue("assetid");
		MediaArchive archive = getMediaArchive(inReq);
		Asset asset = archive.getAsset(assetid);
		ElasticCategorySearcher searcher = (ElasticCategorySearcher) archive.getSearcher("pdfbookmark");
		searcher.setSort("pagenumber");
		String catid = inReq.getRequestParameter("id");
		Category bookroot = null;
		if (catid != null && !"#".equals(catid))
		{

			bookroot = (Category) searcher.query().match("id", catid).searchOne();
		}
		else
		{
			String bookmarkroot = asset.get("pdfbookmarkroot");
			if (bookmarkroot != null)
			{
				bookroot = searcher.getCategory(bookmarkroot);
			}
			
		}
		// Bookmarks that were never extracted give no tree
		if (bookroot == null)
		{
			return;
		}
		String pagenumber = inReq.findValue("pagenumber");

		JSONObject root = new JSONObject();
		// Example: requesting page 8 where the closest bookmark is a child of the root gives the
		// root opened and that child both opened and selected.
		root.put("id", bookroot.getId());
		root.put("text", bookroot.getName());
		
		JSONObject attrib = new JSONObject();
		attrib.put("pagenumber", bookroot.get("pagenumber"));
		root.put("li_attr", attrib);

		Data bookmark = null;
		if (pagenumber != null)
		{
			Integer page = Integer.parseInt(pagenumber);
			bookmark = findClosestBookmark(archive, asset, page);
			inReq.putPageValue("bestbookmark", bookmark);
			log.info("Best bookmark was: " + bookmark);
			// With no bookmark for the asset, its root is the one selected
			if (bookmark == null)
			{
				bookmark = bookroot;
			}
			// When a page is given, bookmark is non-null from here on because of the fallback
			// above, so the child loop can read its id as well.
			Category cat = searcher.getCategory(bookmark.getId());

			JSONObject state = new JSONObject();
			if (bookroot.isAncestorOf(cat))
			{
				state.put("opened", true);
			}
			else
			{
				state.put("opened", false);
			}
			if (bookroot.getId().equals(cat.getId()))
			{
				state.put("opened", true);
				state.put("selected", true);
			}
			root.put("state", state);

		}

		if (bookroot.hasChildren())
		{
			// The true placeholder is replaced at once by the children array, because put
			// overwrites the key.
			root.put("children", true);
			JSONArray children = new JSONArray();
			root.put("children", children);
			for (Iterator iterator = bookroot.getChildren().iterator(); iterator.hasNext();)
			{
				Category child = (Category) iterator.next();
				JSONObject data = new JSONObject();
				data.put("id", child.getId());
				data.put("text", child.getName());
				if (child.hasChildren())
				{
					data.put("children", true);
				}
				if (pagenumber != null)
				{
					Category cat = searcher.getCategory(bookmark.getId());

					JSONObject state = new JSONObject();
					if (child.isAncestorOf(cat))
					{
						state.put("opened", true);
					}
					else
					{
						state.put("opened", false);
					}
					if (child.getId().equals(cat.getId()))
					{
						state.put("opened", true);
						state.put("selected", true);
					}
					
					data.put("state", state);

				}
				
				JSONObject attribs = new JSONObject();
				attribs.put("pagenumber", child.get("pagenumber"));
				data.put("li_attr", attribs);

				children.add(data);
			}
		}
		inReq.putPageValue("json", root.toJSONString());

	}
	/**
	 * Parses the asset's original file and creates one "pdftext" record per page holding that
	 * page's text. Pages that already have a record are skipped, so a rerun only fills gaps. The
	 * page count comes from the PDF itself, not from the asset's "pages" value. Records are saved
	 * in batches once more than 1000 are pending, and the remainder is saved at the end.
	 */
	public void extractPDFPageText(WebPageRequest inReq) throws Exception
	{
		String assetid = inReq.findValue("assetid");
		MediaArchive archive = getMediaArchive(inReq);
		Asset asset = archive.getAsset(assetid);
		ContentItem item = archive.getOriginalContent(asset);

		Searcher pdftextSearcher = archive.getSearcher("pdftext");

		int pages  = asset.getInt("pages");
		
		ArrayList datatosave = new ArrayList();
		
		RandomAccessFile source = new RandomAccessFile(new File(item.getAbsolutePath()), "r");
		PDFParser parser = new PDFParser(source);
		parser.parse();
		PDFTextStripper pdfStripper = new PDFTextStripper();
		COSDocument cosDoc = parser.getDocument();
		PDDocument pdDoc = new PDDocument(cosDoc, source);
		pages = pdDoc.getNumberOfPages();

		for (int i = 1; i <= pages; i++)
		{	
			if (asset != null)
			{
				// The lookup by page and asset is what keeps a rerun from adding a second record
				// for the same page.
				Data current = pdftextSearcher.query().exact("pagenumber", String.valueOf(i)).exact("assetid", assetid).searchOne();
				if (current == null)
				{
					current = (Data) pdftextSearcher.createNewData();
					current.setValue("assetid", assetid);
					current.setValue("pagenumber", i);
					current.setValue("name", asset.getName() + " : " + i);

					// Start and end pages are 1-based and inclusive, so setting both to i extracts
					// exactly one page.
					pdfStripper.setStartPage(i);
					pdfStripper.setEndPage(i);

					String parsedText = pdfStripper.getText(pdDoc);
					log.info("Parsed page" + i + "of PDF " + asset.getName());

					current.setValue("pagetext", parsedText);
					datatosave.add(current);
				}

			}
			// The batch is flushed when it holds more than 1000 records, which means batches of
			// 1001, keeping memory bounded for long documents.
			if (datatosave.size() > 1000)
			{
				pdftextSearcher.saveAllData(datatosave, inReq.getUser());
				datatosave.clear();
			}

		}

		pdftextSearcher.saveAllData(datatosave, inReq.getUser());
		pdDoc.close();

	}

	/**
	 * For every question that has a "reference", finds the first "pdftext" record whose
	 * description starts with that reference. The record's id is stored as the question's
	 * "pdftext", which loadPDF follows to pick the asset and page. The number of questions linked
	 * is put as the "count" page value.
	 */
	public void autoLinkQuestions(WebPageRequest inReq) throws Exception
	{
		String assetid = inReq.findValue("assetid");
		MediaArchive archive = getMediaArchive(inReq);
		TestBench tb = getTestBench(inReq);

		Searcher pdftextSearcher = archive.getSearcher("pdftext");
		Searcher questionsearcher = archive.getSearcher("question");
		int count = 0;
		HitTracker tolink = questionsearcher.query().exists("reference").search();
		for (Iterator iterator = tolink.iterator(); iterator.hasNext();)
		{
			Data question = (Data) iterator.next();
			String reference = question.get("reference");
			
			Data pagewithtext = pdftextSearcher.query().startsWith("description", reference).searchOne();
			if (pagewithtext != null)
			{
				Question real = tb.getQuestion(question.getId());
				real.setValue("pdftext", pagewithtext.getId());
				questionsearcher.saveData(real);
				count++;
			}
		}
		ArrayList datatosave = new ArrayList();
		inReq.putPageValue("count", count);
		pdftextSearcher.saveAllData(datatosave, inReq.getUser());

	}

	/**
	 * Rebuilds the asset's bookmark tree from scratch. The previous tree, if any, is deleted. A
	 * new root is created at "documents/<assetid>", named after the asset, and its id is saved on
	 * the asset as "pdfbookmarkroot", which loadBookmarkJson reads. The PDF outline is then walked
	 * recursively. A PDF without an outline leaves just the root.
	 */
	public void extractBookmarks(WebPageRequest inReq) throws Exception
	{

		String assetid = inReq.findValue("assetid");
		MediaArchive archive = getMediaArchive(inReq);

		Asset asset = archive.getAsset(assetid);
		ContentItem item = archive.getOriginalContent(asset);

		RandomAccessFile source = new RandomAccessFile(new File(item.getAbsolutePath()), "r");
		PDFParser parser = new PDFParser(source);
		parser.parse();

		COSDocument cosDoc = parser.getDocument();
		PDDocument pdDoc = new PDDocument(cosDoc, source);
		PDDocumentOutline bookmark = pdDoc.getDocumentCatalog().getDocumentOutline();

		ElasticCategorySearcher searcher = (ElasticCategorySearcher) archive.getSearcher("pdfbookmark");
		String bookmarkroot = asset.get("pdfbookmarkroot");
		Category bookroot = null;
		if (bookmarkroot != null)
		{
			bookroot = searcher.getCategory(bookmarkroot);
			searcher.deleteCategoryTree(bookroot);
		}
		bookroot = searcher.createCategoryPath("documents/" + assetid);
		bookroot.setName(asset.getName());

		asset.setValue("pdfbookmarkroot", bookroot.getId());
		// The asset is saved before the outline walk, so its link to the new root persists even if
		// the walk fails.
		archive.saveAsset(asset);
		bookroot.setValue("assetid", assetid);
		bookroot.setValue("isroot", true);
		searcher.saveData(bookroot);

		if (bookmark != null)
		{
			printBookmark(asset, searcher, bookroot, pdDoc, bookmark, "");
		}
		pdDoc.close();

	}

	/**
	 * Walks the outline depth first. Each sibling under the given node becomes a child category of
	 * root. Its target page is resolved from a page or named destination, or from a GoTo action.
	 * Only entries with a resolved page are named and saved. Entries without a page are still used
	 * as the parent when recursing into their own children. The indentation only affects console
	 * output.
	 */
	public void printBookmark(Asset inAsset, ElasticCategorySearcher searcher, Category root, PDDocument document, PDOutlineNode bookmark, String indentation) throws Exception
	{

		PDOutlineItem current = bookmark.getFirstChild();

		while (current != null)
		{

			Category nextchild = (Category) searcher.createNewData();
			nextchild.setParentCategory(root);
			nextchild.setValue("assetid", inAsset.getId());
			
			
			root.addChild(nextchild);

			// -1 means no page was found. A destination that points at zero-based page 4 yields
			// page number 5.
			int destinationpage = -1;
			if (current.getDestination() instanceof PDPageDestination)
			{
				PDPageDestination pd = (PDPageDestination) current.getDestination();
				// page numbers start at 0
				int page = pd.retrievePageNumber() + 1;
				System.out.println(indentation + "Destination page: " + page);
				destinationpage = page;

			}
			else if (current.getDestination() instanceof PDNamedDestination)
			{
				PDPageDestination pd = document.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) current.getDestination());
				if (pd != null)
				{
					// page numbers start at 0
					int page = pd.retrievePageNumber() + 1;
					System.out.println(indentation + "Destination page: " + page);
					destinationpage = page;
				}
			}

			else if (current.getDestination() != null)
			{
				System.out.println(indentation + "Destination class: " + current.getDestination().getClass().getSimpleName());
			}

			// The action is checked after the destination, so when both resolve to a page, the
			// GoTo action's page is the one kept.
			if (current.getAction() instanceof PDActionGoTo)
			{
				PDActionGoTo gta = (PDActionGoTo) current.getAction();
				if (gta.getDestination() instanceof PDPageDestination)
				{
					PDPageDestination pd = (PDPageDestination) gta.getDestination();
					// page numbers start at 0
					int page = pd.retrievePageNumber() + 1;
					System.out.println(indentation + "Destination page: " + page);
					destinationpage = page;
				}
				else if (gta.getDestination() instanceof PDNamedDestination)
				{
					PDPageDestination pd = document.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) gta.getDestination());
					if (pd != null)
					{
						// page numbers start at 0
						int page = pd.retrievePageNumber() + 1;
						System.out.println(indentation + "Destination page: " + page);
						destinationpage = page;
					}
				}
				else
				{
					System.out.println(indentation + "Destination class: " + gta.getDestination().getClass().getSimpleName());
				}
			}
			else if (current.getAction() != null)
			{
				System.out.println(indentation + "Action class: " + current.getAction().getClass().getSimpleName());
			}

			if( destinationpage != -1)
			{
				nextchild.setValue("pagenumber", destinationpage);
				nextchild.setName( current.getTitle());
				searcher.saveCategory(nextchild);
			}
			System.out.println(indentation + current.getTitle());

			printBookmark(inAsset, searcher, nextchild, document, current, indentation + "    ");
			// The recursion finishes the whole subtree of the current entry before moving on to
			// its next sibling.
			current = current.getNextSibling();
		}
	}

	/**
	 * Text copier shared by extractData for writing the full-text file; one instance is created
	 * per module.
	 */
	OutputFiller	filler	= new OutputFiller();

	private static final Log	log	= LogFactory.getLog(PDFModule.class);
}
