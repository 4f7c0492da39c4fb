/*
 * Tests learning groups through the "learninggroup" searcher of the started host's test bench. It
 * covers how courses and test plans are composed, settings that fall back to a template, and
 * passing decided from "lrsactivities" records plus a page property. It also covers saving,
 * loading, editing, deleting and reindexing of group folders under lms/classes. setUp saves course
 * c1 with plan p1 and course c2 with plan p2. The helpers save every record they make through the
 * bench's searchers, so each test's records meet the searchers the code under test reads from.
 */
package org.cytazo.testbench.learninggroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.cytazo.HostTestCase;
import org.cytazo.testbench.Course;
import org.cytazo.testbench.TestBench;
import org.cytazo.testbench.TestPlan;
import org.junit.Before;
import org.junit.Test;
import org.openedit.Data;
import org.openedit.WebPageRequest;
import org.openedit.data.BaseData;
import org.openedit.page.Page;
import org.openedit.page.PageProperty;
import org.openedit.page.manage.PageManager;
import org.openedit.users.User;

public class LearningGroupTest extends HostTestCase
{
	protected TestBench fieldBench;
	protected LearningGroupSearcher fieldSearcher;
	/**
	 * Course c1 with its single plan p1, saved in setUp.
	 */
	protected Course fieldFirst;
	/**
	 * Course c2 with its single plan p2, saved in setUp.
	 */
	protected Course fieldSecond;

	@Before
	public void setUp() throws Exception
	{
		start();
		fieldBench = (TestBench) bean("testBench");
		fieldSearcher = (LearningGroupSearcher) fieldBench.getSearcher("learninggroup");
		fieldFirst = course("c1", "p1");
		fieldSecond = course("c2", "p2");
	}

	/**
	 * The plan is saved before the course that lists it, so both are findable when a group reads
	 * them.
	 */
	protected Course course(String inId, String inPlanId)
	{
		Course course = new Course();
		course.setId(inId);
		course.getTestPlans().add(plan(inPlanId));
		fieldBench.getCourseSearcher().saveData(course);
		return course;
	}

	protected TestPlan plan(String inId)
	{
		TestPlan plan = new TestPlan();
		plan.setId(inId);
		fieldBench.getSearcher("testplan").saveData(plan);
		return plan;
	}

	/**
	 * The entry takes the course's id as its own; courseIds reads course ids back through this.
	 */
	protected CourseEntry entry(Course inCourse)
	{
		CourseEntry entry = new CourseEntry();
		entry.setId(inCourse.getId());
		entry.setCourse(inCourse);
		return entry;
	}

	/**
	 * Entries are added one at a time through addCourse, so the group's rule for repeated courses
	 * applies here too.
	 */
	protected LearningGroup group(String inId, Course... inCourses)
	{
		LearningGroup group = new LearningGroup();
		group.setId(inId);
		for (Course course : inCourses)
		{
			group.addCourse(entry(course));
		}
		return group;
	}

	/**
	 * inValues are name, value pairs, so an odd count throws at the missing value. A null id
	 * leaves the record's id to the searcher's save.
	 */
	protected void record(String inType, String inId, String... inValues)
	{
		Data data = fieldBench.getSearcher(inType).createNewData();
		data.setId(inId);
		for (int i = 0; i < inValues.length; i += 2)
		{
			data.setValue(inValues[i], inValues[i + 1]);
		}
		fieldBench.getSearcher(inType).saveData(data);
	}

	/**
	 * getCourses gives a raw list, hence the cast of each element.
	 */
	protected List<String> courseIds(LearningGroup inGroup)
	{
		List<String> ids = new ArrayList<String>();
		for (Object entry : inGroup.getCourses())
		{
			ids.add(((CourseEntry) entry).getId());
		}
		return ids;
	}

	protected PageManager pages()
	{
		return (PageManager) bean("pageManager");
	}

	@Test
	public void composeKeepsTheFirstEntryOfACourseAndEachPlanOnce()
	{
		LearningGroup group = group("g1", fieldFirst, fieldSecond);
		CourseEntry repeat = entry(fieldFirst);
		repeat.setStartDate(new Date());
		group.addCourse(repeat);
		// The repeated entry for c1 is dropped and the order stays c1, c2.
		assertEquals(List.of("c1", "c2"), courseIds(group));
		// The first entry is the one kept, as its start date is still null, not the date set on
		// the repeat.
		assertNull(((CourseEntry) group.getCourses().get(0)).getStartDate());
		assertTrue(group.containsCourse(fieldSecond));

		TestPlan own = plan("p9");
		group.addTestPlan(own);
		group.addTestPlan(own);
		// The plan added twice appears once. The group's own plans come first, then each course's
		// plans in course order.
		assertEquals(List.of(own, fieldFirst.getTestPlans().get(0), fieldSecond.getTestPlans().get(0)), group.getTestPlans(true));
		assertSame(fieldSecond, group.findNextCourse(fieldFirst));
		// There is no course after the last one, c2.
		assertNull(group.findNextCourse(fieldSecond));
	}

	@Test
	public void settingsFallBackToTheTemplate()
	{
		LearningGroup group = new LearningGroup();
		// Without a template or a value of its own, the cap is -1.
		assertEquals(-1, group.getCap());
		assertFalse(group.isCapped());
		BaseData template = new BaseData();
		template.setProperty("cap", "30");
		// "TRUE" in upper case must still count as true for isCapped.
		template.setProperty("capped", "TRUE");
		template.setProperty("timelinerules", "true");
		group.setTemplate(template);
		assertEquals(30, group.getCap());
		group.setProperty("cap", "12");
		// The group's own 12 overrides the template's 30.
		assertEquals(12, group.getCap());
		assertTrue(group.isCapped());
		assertTrue(group.useLaunchRules());
		// getValue also falls back to the template and returns its text unchanged, "TRUE" rather
		// than "true".
		assertEquals("TRUE", group.getValue("capped"));
	}

	@Test
	public void passingNeedsThePermissionAndEveryPlanAndIsRecordedOnce()
	{
		LearningGroup group = group("g1", fieldFirst, fieldSecond);
		// Saved first so the group has its folder /lms/classes/g1/, where the "pass" property is
		// read below.
		fieldSearcher.saveData(group, null);
		User user = new User();
		user.setId("ann");
		WebPageRequest req = request("/index.html");
		record("lrsactivities", null, "userid", "ann", "verbid", "passed", "testplan", "p1");
		// Only p1 is passed and the folder has no "pass" property, so the result is false.
		assertFalse(group.hasPassed(req, user, fieldBench));

		Page folder = pages().getPage("/lms/classes/g1/");
		PageProperty pass = new PageProperty("pass");
		pass.setValue("true");
		folder.getPageSettings().putProperty(pass);
		// In the stub request, canDo reads the named property of the page at the path and parses
		// it as a boolean. This is how "pass" set to "true" grants the permission.
		pages().saveSetting(folder.getPageSettings());
		// The permission alone is not enough while p2 is not yet passed.
		assertFalse(group.hasPassed(req, user, fieldBench));

		record("lrsactivities", null, "userid", "ann", "verbid", "passed", "testplan", "p2");
		assertTrue(group.hasPassed(req, user, fieldBench));
		assertTrue(group.hasPassed(req, user, fieldBench));
		// Both calls returned true, but only one "lrsactivities" record names learninggroup g1.
		// Passing is recorded once, and the earlier failed checks recorded nothing.
		assertEquals(1, fieldBench.getSearcher("lrsactivities").query().exact("learninggroup", "g1").search().size());
	}

	@Test
	public void savingWritesTheFoldersGroupXmlAndPodAndIndexes() throws Exception
	{
		LearningGroup group = group("g1", fieldFirst);
		group.setName("Spring");
		group.setProperty("deliverytype", "online");
		((CourseEntry) group.getCourses().get(0)).setStartDate(Date.from(LocalDateTime.of(2026, 2, 1, 14, 30).atZone(ZoneId.systemDefault()).toInstant()));
		fieldSearcher.saveAllData(List.of(group), null);
		Page folder = pages().getPage("/lms/classes/g1/");
		// The placeholder ${applicationid} must stay unexpanded in the saved property.
		assertEquals("/${applicationid}/class", folder.getProperty("fallbackdirectory"));
		assertEquals("g1", folder.getProperty("classid"));
		// The group's "deliverytype" value is written as the folder's "layouttype".
		assertEquals("online", folder.getProperty("layouttype"));
		Page course = pages().getPage("/lms/classes/g1/courses/c1/");
		assertEquals("/lms/courses/c1", course.getProperty("fallbackdirectory"));
		// Each course gets a folder under the group that falls back to that course's own folder.
		assertEquals("/classes/g1/courses/c1", course.getProperty("coursehome"));
		String xml = Files.readString(file("lms/classes/g1/data/group.xml").toPath());
		assertTrue(xml, xml.contains("<course id=\"c1\" startdate=\"01/02/2026 14:30\"/>") && xml.contains(">Spring<"));
		assertTrue(file("lms/classes/g1/pod").isDirectory());
		// After saving, the index hands back the same instance.
		assertSame(group, fieldSearcher.query().exact("id", "g1").searchOne());
	}

	@Test
	public void loadingReadsGroupXmlTheTemplateModulesAndActivities()
	{
		LearningGroup saved = group("g1");
		saved.setName("Spring");
		// The group names template t1, whose record below supplies the cap and a module.
		saved.setProperty("classtemplate", "t1");
		fieldSearcher.saveData(saved, null);
		record("classtemplate", "t1", "cap", "30");
		// Template t1 supplies module c2 with order 2; the group itself supplies c1 with order 1.
		record("classmodules", null, "classtemplate", "t1", "course", "c2", "order", "2");
		record("classmodules", null, "learninggroup", "g1", "course", "c1", "order", "1");
		// Course "gone" was never saved, so the loaded group is expected to leave it out.
		record("classmodules", null, "learninggroup", "g1", "course", "gone", "order", "3");
		record("classactivities", null, "learninggroup", "g1", "testplan", "p1");

		LearningGroup loaded = (LearningGroup) fieldSearcher.searchById("g1");
		// Loading builds a new object from the saved files rather than returning the instance that
		// was saved.
		assertNotSame(saved, loaded);
		assertEquals("Spring", loaded.getName());
		assertEquals(30, loaded.getCap());
		// Modules are ordered by their order values, 1 then 2, which gives c1 then c2.
		assertEquals(List.of("c1", "c2"), courseIds(loaded));
		// Only p1, from the "classactivities" record. c2's plan p2 is not included although c2 is
		// a module.
		assertEquals(fieldFirst.getTestPlans(), loaded.getTestPlans());
		assertNull(fieldSearcher.searchById("nothing"));
	}

	@Test
	public void editingReplacesTheCoursesInRequestOrderAndSaves()
	{
		LearningGroup group = group("g1", fieldFirst);
		WebPageRequest req = request("/index.html", "name.value", "Autumn");
		req.setRequestParameter("course.values", "c2", "unknown", "c1");
		// "course.values" names c2, an unknown id, then c1. The unknown id is dropped, the order
		// is kept, and the old course list is replaced.
		fieldSearcher.saveDetails(req, new String[] { "name" }, group, "g1");
		assertEquals(List.of("c2", "c1"), courseIds(group));
		// The saved name comes from the "name.value" parameter, because "name" is one of the
		// fields passed in.
		assertEquals("Autumn", ((LearningGroup) fieldSearcher.searchById("g1")).getName());
	}

	@Test
	public void deletingUnindexesAndArchivesTheFolder()
	{
		LearningGroup group = group("g1", fieldFirst);
		fieldSearcher.saveData(group, null);
		fieldSearcher.delete(group, null);
		assertNull(fieldSearcher.query().exact("id", "g1").searchOne());
		assertFalse(file("lms/classes/g1").exists());
		// The folder is moved into the catalog archive with its group.xml and pod intact.
		assertTrue(file("lms/catalog/archive/classes/g1/data/group.xml").exists());
		assertTrue(file("lms/catalog/archive/classes/g1/pod").isDirectory());
	}

	@Test
	public void reindexRebuildsTheIndexFromTheGroupFolders() throws Exception
	{
		fieldSearcher.saveData(group("g1", fieldFirst), null);
		// A folder with no group.xml, which the reindex is expected to skip.
		file("lms/classes/empty").mkdirs();
		start();
		LearningGroupSearcher searcher = (LearningGroupSearcher) ((TestBench) bean("testBench")).getSearcher("learninggroup");
		// After the second start the new searcher's index is empty, though g1's folder is still on
		// disk.
		assertNull(searcher.query().exact("id", "g1").searchOne());
		searcher.reIndexAll();
		// Exactly one record after reindexing: g1, not the empty folder.
		assertEquals(1, searcher.query().match("id", "*").search().size());
		assertEquals("g1", searcher.query().match("id", "*").searchOne().getId());
	}
}
