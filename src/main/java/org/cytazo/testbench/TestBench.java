/*
 * Gives the catalog's actions one place to reach their searchers. Every lookup goes through the
 * SearcherManager under the bean's catalog id, so setCatalogId and setSearcherManager must both
 * run before any getter. The typed getters cast what the searcher returns, questions are saved in
 * bulk without a user, learning statements are written to lrsactivities, and pod folders are made
 * under the application id.
 */
package org.cytazo.testbench;

import java.util.List;

import org.cytazo.testbench.learninggroup.LearningGroup;
import org.openedit.Data;
import org.openedit.data.Searcher;
import org.openedit.data.SearcherManager;
import org.openedit.page.Page;
import org.openedit.page.manage.PageManager;
import org.openedit.users.User;

/**
 * The "testBench" bean of a catalog: its questions, categories, test plans, courses and learning
 * statements.
 */
public class TestBench
{
	protected String fieldCatalogId;
	protected String fieldApplicationId;
	protected SearcherManager fieldSearcherManager;
	protected PageManager fieldPageManager;

	public String getCatalogId()
	{
		return fieldCatalogId;
	}

	public void setCatalogId(String inCatalogId)
	{
		fieldCatalogId = inCatalogId;
	}

	public String getApplicationId()
	{
		return fieldApplicationId;
	}

	public void setApplicationId(String inApplicationId)
	{
		fieldApplicationId = inApplicationId;
	}

	public void setSearcherManager(SearcherManager inSearcherManager)
	{
		fieldSearcherManager = inSearcherManager;
	}

	public void setPageManager(PageManager inPageManager)
	{
		fieldPageManager = inPageManager;
	}

	public Searcher getSearcher(String inType)
	{
		return fieldSearcherManager.getSearcher(getCatalogId(), inType);
	}

	public Data getData(String inType, String inId)
	{
		return getSearcher(inType).searchById(inId);
	}

	public QuestionArchive getQuestionArchive()
	{
		return (QuestionArchive) getSearcher("question");
	}

	public QuestionArchive getQuestionSearcher()
	{
		return getQuestionArchive();
	}

	public CategoryArchive getCategoryArchive()
	{
		return (CategoryArchive) getSearcher("category");
	}

	public CourseSearcher getCourseSearcher()
	{
		return (CourseSearcher) getSearcher("course");
	}

	public Question getQuestion(String inId)
	{
		return (Question) getData("question", inId);
	}

	public void saveQuestions(List inQuestions)
	{
		// The null is the user passed to saveAllData, so bulk saves name no user.
		getQuestionSearcher().saveAllData(inQuestions, null);
	}

	public TestPlan getTestPlan(String inId)
	{
		return (TestPlan) getData("testplan", inId);
	}

	public Course getCourse(String inId)
	{
		return getCourseSearcher().loadCourse(inId);
	}

	/**
	 * Saves a statement in "lrsactivities": the user, the verb and the data's id under the field
	 * named by the type. Nothing is recorded without a user or data.
	 */
	public void fireLearningEvent(User inUser, String inVerb, Data inData, String inType)
	{
		// A missing user or data returns quietly with nothing saved, so callers may pass the user
		// of a request that has none.
		if (inUser == null || inData == null)
		{
			return;
		}
		Searcher statements = getSearcher("lrsactivities");
		Data statement = statements.createNewData();
		statement.setValue("userid", inUser.getId());
		statement.setValue("verbid", inVerb);
		// The type names the field: user admin, verb viewed, data q1 and type question give
		// userid=admin, verbid=viewed, question=q1. Course.hasPassed reads the field testplan.
		statement.setValue(inType, inData.getId());
		statements.saveData(statement, inUser);
	}

	/**
	 * Makes the group's pod folder, /<applicationId>/classes/<id>/pod/, when it is missing.
	 */
	public void createPodFolder(LearningGroup inGroup)
	{
		// With application lms and group g1 the path is /lms/classes/g1/pod/; an existing folder
		// is left as it is.
		Page pod = fieldPageManager.getPage("/" + getApplicationId() + "/classes/" + inGroup.getId() + "/pod/");
		if (!pod.exists())
		{
			fieldPageManager.putPage(pod);
		}
	}
}
