/*
 * Stores one course of a learning group with its start and end dates. The setters check nothing,
 * so any value may be null and the end may come before the start.
 */
package org.cytazo.testbench.learninggroup;

import java.util.Date;

import org.cytazo.testbench.Course;

/**
 * A course of a learning group, under the course's id, with the dates it runs.
 */
public class CourseEntry
{
	protected String fieldId;
	/**
	 * The loaded course, kept next to the id it was stored under.
	 */
	protected Course fieldCourse;
	protected Date fieldStartDate;
	protected Date fieldEndDate;

	public String getId()
	{
		return fieldId;
	}

	public void setId(String inId)
	{
		fieldId = inId;
	}

	public Course getCourse()
	{
		return fieldCourse;
	}

	public void setCourse(Course inCourse)
	{
		fieldCourse = inCourse;
	}

	public Date getStartDate()
	{
		return fieldStartDate;
	}

	public void setStartDate(Date inStartDate)
	{
		fieldStartDate = inStartDate;
	}

	public Date getEndDate()
	{
		return fieldEndDate;
	}

	public void setEndDate(Date inEndDate)
	{
		fieldEndDate = inEndDate;
	}
}
