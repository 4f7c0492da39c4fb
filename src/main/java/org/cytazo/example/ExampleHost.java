/*
 * Builds a small host for one catalog and drives its beans from the console. createHost registers
 * the searchers and the page manager, media archive, test bench, PDF and question editor beans
 * under CATALOG_ID, then imports the originals folder; createRequest must come after it, since it
 * reads the pageManager bean back. main turns each input line into a fresh request, calls the
 * named action by reflection, prints the response bytes to standard output, and prints only the
 * page values the action added, plus any redirect, to standard error.
 */
package org.cytazo.example;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.cytazo.pdf.PDFModule;
import org.cytazo.testbench.CategoryArchive;
import org.cytazo.testbench.CourseSearcher;
import org.cytazo.testbench.QuestionArchive;
import org.cytazo.testbench.TestBench;
import org.cytazo.testbench.edit.QuestionEditor;
import org.cytazo.testbench.extractors.ImageMagickMetadataExtractor;
import org.cytazo.testbench.learninggroup.LearningGroupSearcher;
import org.entermediadb.asset.Asset;
import org.entermediadb.asset.MediaArchive;
import org.entermediadb.elasticsearch.categories.ElasticCategorySearcher;
import org.openedit.ModuleManager;
import org.openedit.WebPageRequest;
import org.openedit.cache.CacheManager;
import org.openedit.data.SearcherManager;
import org.openedit.page.manage.PageManager;
import org.openedit.users.User;
import org.openedit.util.Exec;
import org.openedit.util.RequestUtils;
import org.openedit.util.URLUtilities;

/**
 * The start: does the host's part over a web root folder, then reads requests from standard input,
 * one a line: <bean>.<action> <page path> [name=value ...]. The response body goes to standard
 * output, the page values the action set to standard error.
 */
public class ExampleHost
{
	/**
	 * Every bean and searcher is registered under this key, and createHost builds the originals
	 * folder path from it, so changing it also moves WEB-INF/data/lms/catalog/originals.
	 */
	public static final String CATALOG_ID = "lms/catalog";
	/**
	 * TestBench puts this first in a pod folder path, e.g. /lms/classes/<group id>/pod/.
	 */
	public static final String APPLICATION_ID = "lms";

	/**
	 * Wires the beans over the web root, then imports each file under
	 * /WEB-INF/data/<catalogId>/originals/ as an asset, its name as its id, and runs the metadata
	 * extractor on it.
	 */
	public static ModuleManager createHost(File inRoot)
	{
		ModuleManager modules = new ModuleManager();
		PageManager pages = new PageManager(inRoot);
		CacheManager cache = new CacheManager();
		SearcherManager searchers = new SearcherManager();
		LearningGroupSearcher groups = new LearningGroupSearcher();
		groups.setPageManager(pages);
		groups.setCacheManager(cache);
		groups.setModuleManager(modules);
		searchers.setSearcher(CATALOG_ID, "learninggroup", groups);
		searchers.setSearcher(CATALOG_ID, "pdfbookmark", new ElasticCategorySearcher());
		searchers.setSearcher(CATALOG_ID, "course", new CourseSearcher());
		searchers.setSearcher(CATALOG_ID, "question", new QuestionArchive());
		searchers.setSearcher(CATALOG_ID, "category", new CategoryArchive());
		modules.addBean(CATALOG_ID, "pageManager", pages);

		MediaArchive archive = new MediaArchive();
		archive.setCatalogId(CATALOG_ID);
		archive.setSearcherManager(searchers);
		archive.setPageManager(pages);
		archive.setCacheManager(cache);
		modules.addBean(CATALOG_ID, "mediaArchive", archive);

		TestBench bench = new TestBench();
		bench.setCatalogId(CATALOG_ID);
		bench.setApplicationId(APPLICATION_ID);
		bench.setSearcherManager(searchers);
		bench.setPageManager(pages);
		modules.addBean(CATALOG_ID, "testBench", bench);

		PDFModule pdf = new PDFModule();
		pdf.setRoot(inRoot);
		pdf.setPageManager(pages);
		pdf.setModuleManager(modules);
		pdf.setRequestUtils(new RequestUtils());
		modules.addBean(CATALOG_ID, "PDFModule", pdf);

		QuestionEditor editor = new QuestionEditor();
		editor.setTestBench(bench);
		editor.setPageManager(pages);
		modules.addBean(CATALOG_ID, "questionEditor", editor);

		ImageMagickMetadataExtractor extractor = new ImageMagickMetadataExtractor();
		extractor.setExec(new Exec());
		// listFiles returns null when the folder is missing, which leaves the host with no assets;
		// the filter skips subfolders.
		File[] originals = new File(inRoot, "WEB-INF/data/" + CATALOG_ID + "/originals").listFiles(File::isFile);
		if (originals != null)
		{
			// Sorting by path makes the import order the same on every run.
			Arrays.sort(originals);
			for (File file : originals)
			{
				Asset asset = new Asset();
				asset.setId(file.getName());
				asset.setName(file.getName());
				asset.setSourcePath(file.getName());
				archive.saveAsset(asset);
				// Extraction runs after the save, on the content the archive gives for the file
				// name stored as the source path.
				extractor.extractData(archive, archive.getOriginalContent(asset), asset);
			}
		}
		return modules;
	}

	/**
	 * A request for a page, as the host makes it: the catalog, the link helper and the signed-in user.
	 */
	public static WebPageRequest createRequest(ModuleManager inModules, String inPath)
	{
		PageManager pages = (PageManager) inModules.getBean(CATALOG_ID, "pageManager");
		WebPageRequest req = new WebPageRequest(pages.getPage(inPath));
		// BaseTestingModule finds the catalog's beans through this value, so every action run by
		// main or the tests resolves to CATALOG_ID.
		req.putPageValue("catalogid", CATALOG_ID);
		req.putPageValue("url_util", new URLUtilities());
		User user = new User();
		// Every request acts as the user "admin", so any learning statements it causes carry that
		// user id.
		user.setId("admin");
		req.setUser(user);
		return req;
	}

	public static void main(String[] inArgs) throws Exception
	{
		ModuleManager modules = createHost(new File(inArgs[0]));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine())
		{
			// Example: "PDFModule.loadPDF /index.html assetid=guide.pdf" splits into the action,
			// the page path and one parameter.
			String[] parts = line.trim().split("\\s+");
			// Blank lines, lines with only an action, and lines whose first token starts with #
			// are skipped.
			if (parts.length < 2 || parts[0].startsWith("#"))
			{
				continue;
			}
			WebPageRequest req = createRequest(modules, parts[1]);
			for (int i = 2; i < parts.length; i++)
			{
				// Splitting at the first = only keeps any later = signs in the value, e.g. a=b=c
				// gives a and b=c.
				String[] pair = parts[i].split("=", 2);
				req.setRequestParameter(pair[0], pair[1]);
			}
			// A copy of the keys createRequest set, taken before the action runs, so that only the
			// values the action adds are printed later.
			Set<String> hostvalues = new HashSet<String>(req.getPageValues().keySet());
			// The bean name is everything before the last dot and the method everything after it,
			// so "PDFModule.loadPDF" calls loadPDF(WebPageRequest) on the PDFModule bean.
			Object bean = modules.getBean(CATALOG_ID, parts[0].substring(0, parts[0].lastIndexOf('.')));
			try
			{
				bean.getClass().getMethod(parts[0].substring(parts[0].lastIndexOf('.') + 1), WebPageRequest.class).invoke(bean, req);
			}
			catch (InvocationTargetException ex)
			{
				// An exception thrown by the action prints its own stack trace, and the loop still
				// writes whatever output and values the request holds.
				ex.getCause().printStackTrace();
			}
			// The cast relies on the request buffering its output in a ByteArrayOutputStream.
			System.out.write(((ByteArrayOutputStream) req.getOutputStream()).toByteArray());
			System.out.flush();
			for (Map.Entry<String, Object> value : req.getPageValues().entrySet())
			{
				if (!hostvalues.contains(value.getKey()))
				{
					System.err.println(value.getKey() + "=" + value.getValue());
				}
			}
			if (req.getRedirectUrl() != null)
			{
				System.err.println("redirect=" + req.getRedirectUrl());
			}
		}
	}
}
