/*
 * Holds one learning group: its own properties, an optional template whose values fill any
 * property the group lacks, an ordered list of CourseEntry items, and a list of extra test plans.
 * Both lists are created empty when first read, so the getters never return null. Passing first
 * checks a permission on the group's classes folder, then checks each course in order. It records
 * a passed learning event only when no passed statement exists yet. The order of the courses also
 * drives findNextCourse.
 */
package org.cytazo.testbench.learninggroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.cytazo.testbench.Course;
import org.cytazo.testbench.TestBench;
import org.cytazo.testbench.TestPlan;
import org.openedit.Data;
import org.openedit.WebPageRequest;
import org.openedit.data.BaseData;
import org.openedit.data.Searcher;
import org.openedit.users.User;

public class LearningGroup extends BaseData 
{
	protected List fieldCourses;
	protected List fieldTestPlans;
	/**
	 * Fallback source for get and getValue when the group has no value of its own; the searcher
	 * sets it from the classtemplate property.
	 */
	protected Data fieldTemplate;

	public Data getTemplate() {
		return fieldTemplate;
	}

	public void setTemplate(Data inTemplate) {
		fieldTemplate = inTemplate;
	}

	public List getTestPlans()
	{
		if( fieldTestPlans == null)
		{
			fieldTestPlans = new ArrayList();
		}
		return fieldTestPlans;
	}
	/**
	 * With includeCourses set, builds a new list of the group's own plans followed by each
	 * course's plans in course order, so adding to the result does not change the group. Without
	 * it, the group's own list is returned.
	 */
	public List getTestPlans( boolean includeCourses)
	{
		if( fieldTestPlans == null)
		{
			fieldTestPlans = new ArrayList();
		}
		if( includeCourses )
		{
			ArrayList finallist = new ArrayList();
			finallist.addAll( fieldTestPlans );
			for ( Iterator iterator = getCourses().iterator(); iterator.hasNext();)
			{
				CourseEntry courseEntry = (CourseEntry) iterator.next();
				finallist.addAll( courseEntry.getCourse().getTestPlans() );				
			}
			return finallist;			
		}
		
		return fieldTestPlans;
	}

	public void setTestPlans(List inTestPlans)
	{
		fieldTestPlans = inTestPlans;
	}

	protected String fieldId;
	@Override
	public String getId()
	{
		return fieldId;
	}

	@Override
	public void setId(String inId)
	{
		fieldId = inId;
	}

	public void setCourses(List inCourses)
	{
		fieldCourses = inCourses;
	}
	
	public List getCourses()
	{
		if (fieldCourses == null)
		{
			fieldCourses = new ArrayList();
		}
		return fieldCourses;
	}
	
	public boolean containsCourse(Course course)
	{
		for ( Iterator iterator = getCourses().iterator(); iterator.hasNext(); )
		{
			CourseEntry entry = (CourseEntry) iterator.next();
			// Matches the entry id against the course id, so presence is decided by id alone.
			if( entry.getId().equals( course.getId() ))
			{
				return true;
			}
		}
		return false;
	}
	
	
	public void addCourse(CourseEntry inEntry)
	{
		
		// An entry whose course id is already listed is dropped, which keeps the first entry and
		// its position.
		if( !containsCourse(inEntry.getCourse() ))
		{		
			getCourses().add(inEntry);
		}
	}	
	

	
	public void addTestPlan(TestPlan inTestPlan)
	{
		// Repeats are detected with the plans' equals, whereas courses are compared by id.
		if( !getTestPlans().contains(inTestPlan) )
		{
			getTestPlans().add(inTestPlan);
		}
	}
	
	

	public boolean hasPassed(WebPageRequest inReq, User inUser, TestBench inBench)
	{
		// Example: application id app and group g1 give app/classes/g1/ as the path whose pass
		// permission is checked.
		String path = inBench.getApplicationId() +"/classes/" + this.getId() +"/";
		boolean cando = inReq.getPageStreamer().canDo("pass",path);
		if( !cando)
		{
			return false;
		}
		
		// Every course must report passed; the first one that does not ends the check with false.
		for ( Iterator iterator = getCourses().iterator(); iterator.hasNext();)
		{
			Course course = ((CourseEntry) iterator.next()).getCourse();
			if( !course.hasPassed(inReq, this, inUser, inBench) )
			{
				return false;
			}
		
		}
		Searcher statementSearcher = inBench.getSearcher("lrsactivities");
		// Looks for an existing lrsactivities statement with a passed verb for this user and
		// group, so the passed event is fired only when none is found.
		Data statement = statementSearcher.query().exact("userid",inUser.getId()).contains("verbid","passed").exact("learninggroup",getId()).searchOne();
		if( statement == null)
		{
			inBench.fireLearningEvent(inUser, "passed", this,"learninggroup");
			
		}
		return true;

	}
	
	public boolean useLaunchRules()
	{
		return getBoolean("timelinerules");		
	}
	/**
	 * Returns the cap property as an int, or -1 when neither the group nor its template sets it; a
	 * cap of 25 gives 25.
	 */
	public int getCap() {
		String cap = get("cap");
		if( cap != null) {
			return Integer.valueOf(cap);
		}
		return -1;
	}
	public boolean isCapped() {
		return Boolean.parseBoolean( get("capped") );
	}

	
	public Course findNextCourse(Course inCourse){

		for ( Iterator iterator = getCourses().iterator(); iterator.hasNext(); )
		{
			CourseEntry entry = (CourseEntry) iterator.next();
			Course course = entry.getCourse();
			// Returns the course of the entry right after the match, or null when the match is
			// last or nothing matches.
			if( inCourse.getId().equals( course.getId() ))
			{
				if( iterator.hasNext() ) {
					CourseEntry nextentry = (CourseEntry) iterator.next();
					return nextentry.getCourse();
				}
				return null;
			}
		}
		return null;
	}
	@Override
	public String get(String inId) {
		// The group's own value wins, and the template is asked only when the group has none; a
		// group without cap whose template has cap 30 reads 30.
		String val = super.get(inId);
		if( val != null ) {
			return val;
		}
		if( getTemplate() != null) {
			return getTemplate().get(inId);
		}
		return super.get(inId);
	}
	@Override
	public Object getValue(String inId) {
		Object val = super.getValue(inId);
		if( val != null ) {
			return val;
		}
		if( getTemplate() != null) {
			return getTemplate().getValue(inId);
		}
		return super.getValue(inId);
	}

}
