/*
 * Checks the PDF module's actions against a three-page guide written before each test: filling
 * forms, rendering HTML, extracting metadata, page text and bookmarks, loading a document for a
 * plan or question, searching, bookmark JSON and linking questions to pages. Each test starts a
 * host over its own folder, so the guide is imported as the asset guide.pdf. Most tests run an
 * extraction first, because later steps read the pdftext records and pdfbookmark categories it
 * writes.
 */
package org.cytazo.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.cytazo.HostTestCase;
import org.cytazo.testbench.Question;
import org.cytazo.testbench.TestBench;
import org.cytazo.testbench.TestPlan;
import org.dom4j.DocumentHelper;
import org.entermediadb.asset.Asset;
import org.entermediadb.asset.Category;
import org.entermediadb.asset.MediaArchive;
import org.entermediadb.elasticsearch.categories.ElasticCategorySearcher;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Before;
import org.junit.Test;
import org.openedit.Data;
import org.openedit.WebPageRequest;
import org.openedit.data.BaseData;
import org.openedit.hittracker.HitTracker;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfAction;
import com.itextpdf.text.pdf.PdfDestination;
import com.itextpdf.text.pdf.PdfFormField;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfOutline;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.TextField;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

public class PDFModuleTest extends HostTestCase
{
	/**
	 * Page texts in order, so TEXTS[page - 1] is the text of that page.
	 */
	protected static final String[] TEXTS = { "Welcome to the guide.", "Second page: safety rules.", "Third page: review." };
	protected PDFModule fieldPdf;
	protected MediaArchive fieldArchive;
	protected TestBench fieldBench;

	@Before
	public void setUp() throws Exception
	{
		// Written before start, so createHost imports it as the asset guide.pdf.
		makePdf(file("WEB-INF/data/lms/catalog/originals/guide.pdf"));
		start();
		fieldPdf = (PDFModule) bean("PDFModule");
		fieldArchive = (MediaArchive) bean("mediaArchive");
		fieldBench = (TestBench) bean("testBench");
	}

	/** Three pages titled "Guide"; bookmarks Introduction (1) with Safety (2), and Review (3); fields name and score. */
	protected void makePdf(File inFile) throws Exception
	{
		inFile.getParentFile().mkdirs();
		Document document = new Document();
		PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(inFile));
		document.addTitle("Guide");
		document.open();
		for (String text : TEXTS)
		{
			document.newPage();
			document.add(new Paragraph(text));
		}
		// Both fields are added after the last page is started, so their widgets sit on page 3.
		writer.addAnnotation(new TextField(writer, new Rectangle(100, 600, 300, 620), "name").getTextField());
		writer.addAnnotation(new TextField(writer, new Rectangle(100, 560, 300, 580), "score").getTextField());
		// Page numbers in gotoLocalPage count from 1, and Safety is nested under Introduction.
		PdfOutline intro = new PdfOutline(writer.getRootOutline(), PdfAction.gotoLocalPage(1, new PdfDestination(PdfDestination.FIT), writer), "Introduction");
		new PdfOutline(intro, PdfAction.gotoLocalPage(2, new PdfDestination(PdfDestination.FIT), writer), "Safety");
		new PdfOutline(writer.getRootOutline(), PdfAction.gotoLocalPage(3, new PdfDestination(PdfDestination.FIT), writer), "Review");
		document.close();
	}

	protected WebPageRequest guide(String... inParameters)
	{
		WebPageRequest req = request("/index.html", inParameters);
		// Set after the given parameters, so every guide request names guide.pdf on /index.html.
		req.setRequestParameter("assetid", "guide.pdf");
		return req;
	}

	protected TestPlan plan(String... inValues)
	{
		TestPlan plan = new TestPlan();
		plan.setId("plan1");
		plan.setValue("document", "guide.pdf");
		for (int i = 0; i < inValues.length; i += 2)
		{
			plan.setValue(inValues[i], inValues[i + 1]);
		}
		// Saved under id plan1 with document guide.pdf; extra values come as name, value pairs.
		fieldBench.getSearcher("testplan").saveData(plan);
		return plan;
	}

	/** Counts this process's open file handles on the file. */
	protected int openHandles(File inFile) throws Exception
	{
		int count = 0;
		// Each /proc/self/fd entry links to a file this process holds open. Comparing canonical
		// paths counts the entries for inFile, so 0 means the PDF was closed.
		for (File handle : new File("/proc/self/fd").listFiles())
		{
			if (inFile.getCanonicalPath().equals(handle.getCanonicalPath()))
			{
				count++;
			}
		}
		return count;
	}

	protected byte[] response(WebPageRequest inReq)
	{
		// The cast relies on the request buffering its output in memory.
		return ((ByteArrayOutputStream) inReq.getOutputStream()).toByteArray();
	}

	@Test
	public void loadPdfUtilGivesTheQRUtil()
	{
		WebPageRequest req = request("/index.html");
		fieldPdf.loadPdfUtil(req);
		QRUtil util = (QRUtil) req.getPageValue("pdf");
		assertEquals(fieldFolder.getRoot(), util.getRoot());
		assertSame(fieldPdf.getPageManager(), util.getPageManager());
	}

	@Test
	public void generatePdfFillsTheFormFromTheMapLockedOrFlattened() throws Exception
	{
		// The page properties of form.xconf give the input PDF and the map file for /form.html.
		write("form.xconf", "<page><property name=\"inputpdf\">/WEB-INF/data/lms/catalog/originals/guide.pdf</property><property name=\"mapfile\">/map.xml</property></page>");
		write("map.xml", "<map><group><field id=\"name\">Ada</field></group></map>");
		WebPageRequest req = request("/form.html", "lock", "true");
		fieldPdf.generatePDF(req);
		AcroFields fields = new PdfReader(response(req)).getAcroFields();
		assertEquals("Ada", fields.getField("name"));
		// Only the read-only bit of the merged Ff flags is compared, so other flags on the field
		// do not matter.
		assertEquals(PdfFormField.FF_READ_ONLY, fields.getFieldItem("name").getMerged(0).getAsNumber(PdfName.FF).intValue() & PdfFormField.FF_READ_ONLY);

		req = request("/form.html", "flatten", "true");
		// A map put in the xmlmap page value is expected to be used in place of the mapfile,
		// filling score with 97.
		req.putPageValue("xmlmap", DocumentHelper.parseText("<map><field id=\"score\">97</field></map>").getRootElement());
		fieldPdf.generatePDF(req);
		PdfReader flat = new PdfReader(response(req));
		// Flattening must leave no fields, and 97 is looked for on page 3, where the fields were
		// placed.
		assertTrue(flat.getAcroFields().getFields().isEmpty());
		assertTrue(PdfTextExtractor.getTextFromPage(flat, 3).contains("97"));
	}

	@Test
	public void htmlToPdfRendersTheInputWithItsCssAndRefusesParentPathsAndFilesThatAreNoReport() throws Exception
	{
		write("report.xconf", "<page><property name=\"inputfile\">/report.xhtml</property><property name=\"cssfile\">/report.css</property></page>");
		write("report.xhtml", "<html><body><p class=\"a\">Course report</p></body></html>");
		write("report.css", ".a { color: red; }");
		// output names where the PDF is written under the root, and redirect=true is expected to
		// make that path the redirect.
		WebPageRequest req = request("/report.html", "output", "/reports/r.pdf", "redirect", "true");
		fieldPdf.htmlToPdf(req);
		assertEquals("/reports/r.pdf", req.getPageValue("output"));
		assertEquals("/reports/r.pdf", req.getRedirectUrl());
		assertTrue(PdfTextExtractor.getTextFromPage(new PdfReader(file("reports/r.pdf").getPath()), 1).contains("Course report"));
		// A path climbing out with .., the page's own xconf, and a file that is no report must all
		// be refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> fieldPdf.htmlToPdf(request("/report.html", "output", "/reports/../../r.pdf")));
		assertThrows(IllegalArgumentException.class, () -> fieldPdf.htmlToPdf(request("/report.html", "output", "/report.xconf")));
		assertThrows(IllegalArgumentException.class, () -> fieldPdf.htmlToPdf(request("/report.html", "output", "/WEB-INF/data/lms/catalog/originals/guide.pdf")));
		// The refused write must leave report.xconf as it was.
		assertTrue(Files.readString(file("report.xconf").toPath()).contains("inputfile"));
	}

	@Test
	public void extractionReadsPagesSizeTitleAndTextUnlessTooLarge() throws Exception
	{
		Data setting = new BaseData();
		setting.setId("maxpdfsize");
		setting.setValue("value", "100");
		// A maxpdfsize of 100 is small enough that the guide is refused: extractData returns false
		// and sets no pages.
		fieldArchive.getSearcher("catalogsettings").saveData(setting);
		Asset asset = fieldArchive.getAsset("guide.pdf");
		assertFalse(fieldPdf.extractData(fieldArchive, fieldArchive.getOriginalContent(asset), asset));
		assertNull(asset.get("pages"));

		// The same setting object is changed in place to 100000 before the second run.
		setting.setValue("value", "100000");
		fieldPdf.testPDFExtracrtion(guide());
		// 595 by 842 is the A4 page size in points that a new iText Document uses; the order of
		// the properties is also part of what is compared.
		assertEquals("{name=guide.pdf, sourcepath=guide.pdf, fileformat=pdf, hasfulltext=true, width=595, height=842, pages=3, assettitle=Guide}", asset.getProperties().toString());
		assertTrue(Files.readString(file("WEB-INF/data/lms/catalog/assets/guide.pdf/fulltext.txt").toPath()).contains(TEXTS[1]));
	}

	@Test
	public void pageTextIsOneRecordAPageCountedFromOne() throws Exception
	{
		fieldPdf.extractPDFPageText(guide());
		// No open handles after the call means the original PDF was closed.
		assertEquals(0, openHandles(file("WEB-INF/data/lms/catalog/originals/guide.pdf")));
		HitTracker pages = fieldArchive.getSearcher("pdftext").query().exact("assetid", "guide.pdf").sort("pagenumber").search();
		// Expects one pdftext record per page, numbered from 1, each holding its page's text.
		assertEquals(3, pages.size());
		for (int page = 1; page <= 3; page++)
		{
			Data record = fieldArchive.getSearcher("pdftext").query().exact("pagenumber", String.valueOf(page)).searchOne();
			assertEquals(TEXTS[page - 1], record.get("pagetext").trim());
		}
	}

	@Test
	public void bookmarksBecomeACategoryTreeWithTheirPages() throws Exception
	{
		fieldPdf.extractBookmarks(guide());
		assertEquals(0, openHandles(file("WEB-INF/data/lms/catalog/originals/guide.pdf")));
		ElasticCategorySearcher searcher = (ElasticCategorySearcher) fieldArchive.getSearcher("pdfbookmark");
		// The asset's pdfbookmarkroot holds the root category id, and the root hangs under a
		// category named documents.
		Category root = searcher.getCategory(fieldArchive.getAsset("guide.pdf").get("pdfbookmarkroot"));
		assertEquals("documents", root.getParentCategory().getName());
		Category intro = (Category) root.getChildren().get(0);
		Category safety = (Category) intro.getChildren().get(0);
		Category review = (Category) root.getChildren().get(1);
		// Page numbers are compared as Integers, since List.of boxes 1, 2 and 3.
		assertEquals(List.of("Introduction", 1, "Safety", 2, "Review", 3), List.of(intro.getName(), intro.getValue("pagenumber"), safety.getName(), safety.getValue("pagenumber"), review.getName(), review.getValue("pagenumber")));
	}

	@Test
	public void loadPdfFindsTheAssetByPlanOrQuestionAndExtractsIt() throws Exception
	{
		// startingpage 2 of plan1 is expected to choose page 2, and Safety is the bookmark that
		// starts on it.
		plan("startingpage", "2");
		WebPageRequest req = request("/index.html", "planid", "plan1");
		fieldPdf.loadPDF(req);
		assertEquals("guide.pdf", ((Asset) req.getPageValue("pdf")).getId());
		assertEquals(3, ((HitTracker) req.getPageValue("pdfpages")).size());
		assertEquals("2", req.getPageValue("pagenumber"));
		assertEquals("Safety", ((Data) req.getPageValue("bestbookmark")).getName());

		Question question = new Question();
		question.setId("q1");
		question.setValue("media", "guide.pdf");
		fieldBench.saveQuestions(List.of(question));
		fieldPdf.loadPDF(request("/index.html", "questionid", "q1"));
		// Loading by question must record exactly one viewed statement carrying q1 in its question
		// field.
		assertEquals(1, fieldBench.getSearcher("lrsactivities").query().exact("verbid", "viewed").exact("question", "q1").search().size());
		// Pointing the question's pdftext at the page 3 record makes the next load open at page 3.
		question.setValue("pdftext", fieldArchive.getSearcher("pdftext").query().exact("pagenumber", "3").searchOne().getId());
		req = request("/index.html", "questionid", "q1");
		fieldPdf.loadPDF(req);
		assertEquals("3", req.getPageValue("pagenumber"));

		req = guide();
		// A request without a user must still load all three pages.
		req.setUser(null);
		fieldPdf.loadPDF(req);
		assertEquals(3, ((HitTracker) req.getPageValue("pdfpages")).size());
	}

	protected int hitsPage(String... inParameters)
	{
		WebPageRequest req = request("/index.html", inParameters);
		req.setRequestParameter("assetid", "long.pdf");
		fieldPdf.loadPDF(req);
		// Returns which page of hits the pdfpages tracker is on for the requested long.pdf page.
		return ((HitTracker) req.getPageValue("pdfpages")).getPage();
	}

	@Test
	public void theHitsPageHoldsTheAskedPageAndIncrementTurnsIt() throws Exception
	{
		Document document = new Document();
		PdfWriter.getInstance(document, new FileOutputStream(file("WEB-INF/data/lms/catalog/originals/long.pdf")));
		document.open();
		for (int page = 1; page <= 16; page++)
		{
			document.newPage();
			document.add(new Paragraph("Page " + page));
		}
		document.close();
		// long.pdf is written after start, so it is saved as an asset by hand.
		Asset asset = new Asset();
		asset.setId("long.pdf");
		asset.setSourcePath("long.pdf");
		fieldArchive.saveAsset(asset);
		// Pages 15 and 16 fall on hits pages 1 and 2, so 15 pages fit on one hits page; increment
		// moves the hits page for page 1 from 1 to 2.
		assertEquals(List.of(1, 2, 2), List.of(hitsPage("pagenumber", "15"), hitsPage("pagenumber", "16"), hitsPage("pagenumber", "1", "increment", "true")));
	}

	@Test
	public void theClosestBookmarkStartsOnOrBeforeThePage() throws Exception
	{
		fieldPdf.extractBookmarks(guide());
		Asset asset = fieldArchive.getAsset("guide.pdf");
		assertEquals("Introduction", fieldPdf.findClosestBookmark(fieldArchive, asset, 1).getName());
		// Page 2 must pick Safety, which starts on it, over Introduction, which starts before it.
		assertEquals("Safety", fieldPdf.findClosestBookmark(fieldArchive, asset, 2).getName());
	}

	@Test
	public void searchFindsThePlanKeywordsOrTheFieldTermsInThePages() throws Exception
	{
		fieldPdf.extractPDFPageText(guide());
		// The keyword safety matches only page 2, "Second page: safety rules."
		plan("documentkeywords", "safety");
		WebPageRequest req = request("/index.html", "planid", "plan1");
		fieldPdf.searchPDF(req);
		assertEquals("2", req.getPageValue("pagenumber"));

		// field and field.value name the field to search and its term; REVIEW in capitals is
		// expected to find page 3, "Third page: review."
		req = guide("field", "pagetext", "pagetext.value", "REVIEW");
		fieldPdf.searchPDF(req);
		assertEquals("3", req.getPageValue("pagenumber"));
	}

	@Test
	public void bookmarkJsonShowsTheNodeItsChildrenAndTheOpenPath() throws Exception
	{
		WebPageRequest req = guide("pagenumber", "2");
		fieldPdf.loadBookmarkJson(req);
		// Before bookmarks are extracted, there is no JSON at all.
		assertNull(req.getPageValue("json"));

		fieldPdf.extractBookmarks(guide());
		req = guide("pagenumber", "2");
		fieldPdf.loadBookmarkJson(req);
		JSONObject root = (JSONObject) JSONValue.parse((String) req.getPageValue("json"));
		assertEquals("guide.pdf", root.get("text"));
		JSONObject intro = (JSONObject) ((JSONArray) root.get("children")).get(0);
		JSONObject review = (JSONObject) ((JSONArray) root.get("children")).get(1);
		// Introduction is opened because page 2 lies under it through Safety. Its children value
		// is only true, not a list, and li_attr carries the page number as a string.
		assertEquals("{\"opened\":true}", intro.get("state").toString());
		assertEquals("{\"pagenumber\":\"1\"}", intro.get("li_attr").toString());
		assertEquals(true, intro.get("children"));
		assertEquals("{\"opened\":false}", review.get("state").toString());

		// Asking with Introduction's id returns its children, and Safety is selected because it
		// starts on page 2.
		req = guide("pagenumber", "2", "id", (String) intro.get("id"));
		fieldPdf.loadBookmarkJson(req);
		JSONObject safety = (JSONObject) ((JSONArray) ((JSONObject) JSONValue.parse((String) req.getPageValue("json"))).get("children")).get(0);
		assertEquals("Safety", safety.get("text"));
		assertEquals(true, ((JSONObject) safety.get("state")).get("selected"));
	}

	@Test
	public void autoLinkJoinsEachReferenceToThePageStartingWithIt() throws Exception
	{
		fieldPdf.extractPDFPageText(guide());
		Question linked = new Question();
		linked.setId("q1");
		// The lowercase reference is expected to match page 2, whose text starts with "Second
		// page".
		linked.setValue("reference", "second page");
		Question unknown = new Question();
		unknown.setId("q2");
		unknown.setValue("reference", "Nowhere");
		// The third question has no reference and must be left out of the count.
		fieldBench.saveQuestions(List.of(linked, unknown, new Question()));
		WebPageRequest req = guide();
		fieldPdf.autoLinkQuestions(req);
		assertEquals(1, req.getPageValue("count"));
		// The linked question's pdftext holds the id of the page 2 record.
		assertEquals(2, fieldArchive.getSearcher("pdftext").searchById(linked.get("pdftext")).getValue("pagenumber"));
		assertNull(unknown.get("pdftext"));
	}
}
