/*
 * Holds a course's test plans and checks whether a user passed them against the learning
 * statements.
 */
package org.cytazo.testbench;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.cytazo.testbench.learninggroup.LearningGroup;
import org.openedit.WebPageRequest;
import org.openedit.data.BaseData;
import org.openedit.users.User;

/**
 * A course: the test plans a learner must pass.
 */
public class Course extends BaseData
{
	protected List fieldTestPlans = new ArrayList();

	public List getTestPlans()
	{
		return fieldTestPlans;
	}

	/**
	 * True when every test plan has a "passed" statement of the user.
	 */
	public boolean hasPassed(WebPageRequest inReq, LearningGroup inGroup, User inUser, TestBench inBench)
	{
		for (Iterator iterator = getTestPlans().iterator(); iterator.hasNext();)
		{
			TestPlan plan = (TestPlan) iterator.next();
			// Runs one query per plan for a statement by this user whose verbid contains "passed"
			// and whose testplan is the plan's id. The first plan without one ends the loop, and a
			// course with no plans counts as passed.
			if (inBench.getSearcher("lrsactivities").query().exact("userid", inUser.getId()).contains("verbid", "passed").exact("testplan", plan.getId()).searchOne() == null)
			{
				return false;
			}
		}
		return true;
	}
}
