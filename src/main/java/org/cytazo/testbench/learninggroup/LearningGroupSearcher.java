/*
 * Stores learning groups as folders under the application's classes path, not only in the search
 * index. Each group has a folder whose page settings link it to the shared class pages, a
 * data/group.xml file with its properties and courses, and one subfolder per course. Loading reads
 * group.xml, fills the course list from the classmodules table and the extra test plans from
 * classactivities, and caches the result per catalog. Saving writes folder settings, XML and the
 * index entry. Deleting moves the folder to an archive path and clears the cache. reIndexAll
 * rebuilds the index by loading every group folder.
 */
package org.cytazo.testbench.learninggroup;

import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.entermediadb.elasticsearch.SearchHitData;
import org.entermediadb.elasticsearch.searchers.BaseElasticSearcher;
import org.cytazo.testbench.Course;
import org.cytazo.testbench.TestBench;
import org.cytazo.testbench.TestPlan;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.OpenEditException;
import org.openedit.WebPageRequest;
import org.openedit.cache.CacheManager;
import org.openedit.hittracker.HitTracker;
import org.openedit.page.Page;
import org.openedit.page.PageProperty;
import org.openedit.page.PageSettings;
import org.openedit.page.manage.PageManager;
import org.openedit.users.User;
import org.openedit.util.IntCounter;
import org.openedit.util.XmlUtil;

public class LearningGroupSearcher extends BaseElasticSearcher {

	public CacheManager getCacheManager() {
		return fieldCacheManager;
	}

	public void setCacheManager(CacheManager inCacheManager) {
		fieldCacheManager = inCacheManager;
	}

	public void setXmlUtil(XmlUtil inXmlUtil) {
		fieldXmlUtil = inXmlUtil;
	}

	public DateFormat getDateFormat() {
		// A copy for each caller, as a SimpleDateFormat may not be shared between threads
		return (DateFormat) fieldDateFormat.clone();
	}

	public void setDateFormat(DateFormat inDateFormat) {
		fieldDateFormat = inDateFormat;
	}

	private static final Log log = LogFactory.getLog(LearningGroupSearcher.class);
	protected PageManager fieldPageManager;
	protected TestBench fieldTestBench;
	protected ModuleManager fieldModuleManager;
	protected IntCounter fieldIntCounter;
	protected CacheManager fieldCacheManager;
	protected XmlUtil fieldXmlUtil;
	/**
	 * Day/month/year pattern with 24-hour time, used for the course start and end attributes in
	 * group.xml; getDateFormat hands out copies of it.
	 */
	protected DateFormat fieldDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

	public PageManager getPageManager() {
		return fieldPageManager;
	}

	public void setPageManager(PageManager inPageManager) {
		fieldPageManager = inPageManager;
	}

	@Override
	public ModuleManager getModuleManager() {
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager) {
		fieldModuleManager = inModuleManager;
	}

	public void setTestBench(TestBench inTestBench) {
		fieldTestBench = inTestBench;
	}

	public TestBench getTestBench() {
		if (fieldTestBench == null) {
			// Looked up lazily from the module manager under this searcher's catalog id, so the
			// module manager must be set first.
			fieldTestBench = (TestBench) getModuleManager().getBean(getCatalogId(), "testBench");
			
		}

		return fieldTestBench;
	}


	@Override
	public void clearIndex() {
		//Groups are kept in folders
	}

	@Override
	public void delete(Data inData, User inUser) {
		log.info(inData.getClass());

		super.delete(inData, inUser);
		// A search hit is reloaded as a full group from its folder before that folder is moved. A
		// null result means no group.xml exists, and nothing is moved.
		if( inData instanceof SearchHitData)
		{
			super.delete(inData, inUser);
			inData = loadLearningGroup(inData.getId() );
		}
		if( inData == null)
		{
			return;
		}
		if (inData instanceof LearningGroup) {
			String path = getPathToLearningGroup(inData.getId());
			//move it to archive
			Page finalpath = getPageManager().getPage("/" + getTestBench().getCatalogId()  + "/archive/classes/" + inData.getId());
			Page page =  getPageManager().getPage(path);
			getPageManager().movePage(page, finalpath);
			
			// Clears every cached group of this catalog, not only the deleted one.
			getCacheManager().clear(getCatalogId() + "learninggroup");
		}
	}

	@Override
	public void saveAllData(Collection<Data> inAll, User inUser) {
		for (Iterator iterator = inAll.iterator(); iterator.hasNext();) {
			Data data = (Data) iterator.next();
			saveData(data);
		}
	}

	@Override
	public void saveData(Data inData, User inUser) {
		// Data that is not a LearningGroup is ignored.
		if (inData instanceof LearningGroup) {
			LearningGroup group = (LearningGroup) inData;
			ArrayList toindex = new ArrayList();
			toindex.add(inData);
			// The group is indexed here and again at the end of saveLearningGroup.
			updateIndex(toindex,null);
			//Make sure there is a folder made with the right settings filled in
			addLearningGroup(group,false);
			// Course folders are made after the group folder, since they live inside it.
			configureCourses(group,false);
			saveLearningGroup(group);
		}
	}

	/**
	 * For each entry, makes /app/classes/<group>/courses/<course>/ with settings that fall back to
	 * /app/courses/<course> and that name the course home. With force, the settings of existing
	 * folders are rewritten; without it, an existing folder is left alone.
	 */
	public void configureCourses(LearningGroup inGroup, boolean force ) 
	{
		TestBench bench = getTestBench();
		for (Iterator iterator = inGroup.getCourses().iterator(); iterator.hasNext();)
		{
			CourseEntry entry = (CourseEntry) iterator.next();
			Page groupfolder = getPageManager().getPage("/" + bench.getApplicationId() +"/classes/" + inGroup.getId() +"/courses/" + entry.getId() +"/" );
			if( !groupfolder.exists() || force) 
			{
				if( !groupfolder.exists())
				{
					getPageManager().putPage(groupfolder);
				}
				PageSettings settings = groupfolder.getPageSettings();
				if( !settings.exists() || force)
				{
					PageProperty property = new PageProperty("fallbackdirectory");
					property.setValue("/" + getTestBench().getApplicationId() + "/courses/" + entry.getId()  );
					PageProperty coursehome = new PageProperty("coursehome");
					coursehome.setValue("/classes/" + inGroup.getId() +"/courses/" + entry.getId() );
					groupfolder.getPageSettings().putProperty(property);
					groupfolder.getPageSettings().putProperty(coursehome);
					
					getPageManager().getPageSettingsManager().saveSetting(groupfolder.getPageSettings());
				}
			}
		}


	}

	public void saveLearningGroup(LearningGroup inLearningGroup) {
		TestBench bench = getTestBench();

		Page groupfolder = getPageManager().getPage("/" + getTestBench().getApplicationId() +"/classes/" + inLearningGroup.getId() +"/" );
		// A missing group folder is created first, with its settings.
		if( !groupfolder.exists() ) 
		{
			addLearningGroup(inLearningGroup,false);
		}	

		Element root = DocumentHelper.createElement("group");
		root.addAttribute("id", inLearningGroup.getId());
		// Every key in the group's property map with a non-null value is written; because get
		// falls back to the template, a key whose own value is null takes the template's value.
		for (Iterator iterator = inLearningGroup.getProperties().keySet().iterator(); iterator.hasNext();) {
			String prop = (String) iterator.next();
			String value = inLearningGroup.get(prop);
			if (value != null) {
				Element child = root.addElement("property");
				child.addAttribute("id", prop);
				child.setText(value);
			}
		}
		for (Iterator iterator = inLearningGroup.getCourses().iterator(); iterator.hasNext();)
		{
			
			CourseEntry entry = (CourseEntry) iterator.next();
			// Null entries in the course list are skipped rather than written.
			if( entry == null ) 
			{
				continue;
			}
			Element child = root.addElement("course");
			child.addAttribute("id", entry.getId() );
			if( entry.getStartDate() != null) 
			{
				String formatteddate = getDateFormat().format(entry.getStartDate());
				child.addAttribute("startdate", formatteddate );
			}
			if( entry.getEndDate() != null) 
			{
				String formatteddate = getDateFormat().format(entry.getEndDate());
				child.addAttribute("enddate", formatteddate );
			}
		}
		// The XML goes under the group's source path when one is set, otherwise under its id.
		String path = inLearningGroup.getSourcePath();
		if( path == null )
		{
			path = inLearningGroup.getId();
		}
		Page grouppage = getPageManager().getPage("/" + getTestBench().getApplicationId() + "/classes/" + path + "/data/group.xml");
		OutputStream out = getPageManager().saveToStream(grouppage);
		getXmlUtil().saveXml(root, out, grouppage.getCharacterEncoding());
		
		ArrayList groups = new ArrayList();
		groups.add(inLearningGroup);
		updateIndex(groups, null);
		
		bench.createPodFolder(inLearningGroup);
		
	}

	/**
	 * Creates the group folder when it is missing, or with force rewrites its settings: a
	 * fallbackdirectory to the shared class pages, the classid, and a layouttype when the group
	 * has a deliverytype. Returns a new load from disk, which is null if no group.xml exists yet.
	 */
	public LearningGroup addLearningGroup(LearningGroup learningGroup,boolean force) {
		TestBench bench = getTestBench();

		Page groupfolder = getPageManager().getPage("/" + bench.getApplicationId() +"/classes/" + learningGroup.getId() +"/" );
		if( !groupfolder.exists() || force) 
		{
		
			if( !groupfolder.exists())
			{
				getPageManager().putPage(groupfolder);
			}
			PageSettings settings = groupfolder.getPageSettings();
			if( !settings.exists() || force)
			{
				PageProperty property = new PageProperty("fallbackdirectory");
				// Stored as the literal ${applicationid} text; this code does not substitute it.
				property.setValue("/${applicationid}/class" );
				
				PageProperty classid = new PageProperty("classid");
				classid.setValue(learningGroup.getId());

				groupfolder.getPageSettings().putProperty(property);
				groupfolder.getPageSettings().putProperty(classid);
				if( learningGroup.get("deliverytype") != null )
				{
					PageProperty deliverytype = new PageProperty("layouttype");
					deliverytype.setValue(learningGroup.get("deliverytype"));
					groupfolder.getPageSettings().putProperty(deliverytype);
				}
				getPageManager().getPageSettingsManager().saveSetting(groupfolder.getPageSettings());
			}
		}
		 
		return loadLearningGroup(learningGroup.getId());
	}

	public LearningGroup loadLearningGroup(String inLearningGroupid) {
		if (inLearningGroupid == null) {
			return null;
		}

		LearningGroup group = (LearningGroup) getCacheManager().get(getCatalogId() + "learninggroup", inLearningGroupid);
		TestBench bench = getTestBench();
		String groupfolder = getPathToLearningGroup(inLearningGroupid);
		groupfolder = groupfolder + "/data/group.xml";
		Page grouppage = getPageManager().getPage(groupfolder);
		// No group.xml means no group, so null is returned without touching the cache.
		if (!grouppage.exists()) {
			return null;
		}
		Element root = null;
		try {
			root = getXmlUtil().getXml(grouppage.getReader(), "UTF-8");
		} catch (Exception ex) {
			// Parse failures become an OpenEditException that names the group id.
			throw new OpenEditException("Could not load question " + inLearningGroupid, ex);
		}

		group = new LearningGroup();
		group.setName( root.attributeValue("name") );
		group.setId(inLearningGroupid);

		for (Iterator iterator = root.elementIterator("property"); iterator.hasNext();) {
			Element prop = (Element) iterator.next();
			String id = prop.attributeValue("id");

			// Property elements without an id are logged and skipped.
			if (id == null) {
				log.error("Data error: " + inLearningGroupid);
				continue;
			}

			group.setProperty(id, prop.getText());
		}

		String templateid = group.get("classtemplate");
		HitTracker plans = null;
		Data template = null;

		// With a non-blank classtemplate, course modules come from rows that match either the
		// template or this group, and the template becomes the group's fallback. Otherwise only
		// rows for this group are used. Both queries sort rows by order.
		if (templateid != null && templateid.trim().length() != 0)
		{
			template = bench.getData("classtemplate", templateid);

			plans = getSearcherManager().getSearcher(getCatalogId(), "classmodules").query().or().sort("order").match("classtemplate", templateid).match("learninggroup", inLearningGroupid)
					.search();
			group.setTemplate(template);
		} else {
			plans = getSearcherManager().getSearcher(getCatalogId(), "classmodules").query().sort("order").match("learninggroup", inLearningGroupid).search();
		}

		if (plans != null) {
			for (Iterator iterator = plans.iterator(); iterator.hasNext();) {
				Data hit = (Data) iterator.next();
				String id = hit.get("course"); 
				Course course = getTestBench().getCourseSearcher().loadCourse(id);
				// Rows whose course cannot be loaded are skipped, and addCourse drops repeated
				// course ids, so a course listed for both the template and the group appears once,
				// at its first position.
				if (course != null) {
					CourseEntry entry = new CourseEntry();
					entry.setId( id );
					entry.setCourse(course);
					group.addCourse(entry);
				}
			}
		}
		HitTracker extraplans = getSearcherManager().getSearcher(getCatalogId(), "classactivities").query().sort("order").match("learninggroup", inLearningGroupid).search();

		for (Iterator iterator = extraplans.iterator(); iterator.hasNext();) {
			Data hit = (Data) iterator.next();
			TestPlan plan = getTestBench().getTestPlan(hit.get("testplan"));
			if (plan != null) {
				// Extra plans are added directly to the list, so repeats are kept, unlike with
				// addTestPlan.
				group.getTestPlans().add(plan);
			}
		}

		// Each load makes sure the per-course folders exist before the group is cached.
		configureCourses(group,false);
		// Cached under the catalog id followed by learninggroup, the same key that delete,
		// reIndexAll and clear empty.
		getCacheManager().put(getCatalogId() + "learninggroup", group.getId(), group);
		return group;

	}

	private String getPathToLearningGroup(String inLearningGroupid) {
		return "/" + getTestBench().getApplicationId() + "/classes/" + inLearningGroupid;
	}

	public XmlUtil getXmlUtil() {
		if (fieldXmlUtil == null) {
			fieldXmlUtil = new XmlUtil();
		}
		return fieldXmlUtil;
	}

	@Override
	public Data createNewData() {
		return new LearningGroup();
	}

	private String extractId(String inLearningGrouppath) {
		// Takes the text after the last slash, so /app/classes/g1 gives g1.
		return inLearningGrouppath.substring(inLearningGrouppath.lastIndexOf("/") + 1, inLearningGrouppath.length());
	}

	@Override
	public Data searchById(String inId)
	{
		return loadLearningGroup(inId);
	}

	@Override
	public void saveDetails(WebPageRequest inReq, String[] inFields, Data inData, String inId)
	{
		LearningGroup lg = (LearningGroup) inData;
		// Course ids are read from course.value, or from course.values when the first is absent.
		String[] courses = inReq.getRequestParameters("course.value");
		if( courses == null )
		{
			courses = inReq.getRequestParameters("course.values");
		}
		if( courses != null)
		{
			// When ids are sent, the course list is replaced rather than merged; when none are
			// sent, the existing courses stay.
			lg.setCourses(null);
		}
		if( courses != null) 
		{
			
			for (String id : courses)
			{
				// Unknown ids are skipped, and addCourse drops repeats.
				Course course = getTestBench().getCourse(id);
				if( course != null) {
					CourseEntry entry = new CourseEntry();
					entry.setCourse(course);
					entry.setId(course.getId());
					lg.addCourse(entry);
				}
			}
		}
		super.saveDetails(inReq, inFields, inData, inId);
	}

	@Override
	public void reIndexAll()  {
		// The cache is emptied first, so each group is read again from its group.xml.
		getCacheManager().clear(getCatalogId() + "learninggroup");
		List paths = getPageManager().getChildrenPaths("/" + getTestBench().getApplicationId() + "/classes/",true);
		List allgroups = new ArrayList();
		for(Iterator iterator = paths.iterator(); iterator.hasNext();)
		{
			String grouppath = (String) iterator.next();
			Page p = getPageManager().getPage(grouppath);
			// Only folders are treated as groups, with the folder name as the group id; folders
			// without group.xml are left out.
			if( p.isFolder() ) {
				String id = extractId(grouppath);
				LearningGroup group = loadLearningGroup(id);
				if (group != null)
				{
					allgroups.add(group);
				}	
	
			}
		}
		updateIndex(allgroups,null);

	}
	public void reindexInternal() throws OpenEditException {
		reIndexAll();
	}

	@Override
	public void addChildQuery(WebPageRequest inReq) throws OpenEditException
	{
		super.addChildQuery(inReq);
	}
	
	/**
	 * Empties the cached groups for this catalog only; the index is left unchanged.
	 */
	public void clear() {
		getCacheManager().clear(getCatalogId() + "learninggroup");
		
	}

	
}
