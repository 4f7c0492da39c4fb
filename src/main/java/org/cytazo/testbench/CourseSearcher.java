/*
 * Loads a course by id, casting the searchById result to Course.
 */
package org.cytazo.testbench;

import org.entermediadb.elasticsearch.searchers.BaseElasticSearcher;

/**
 * The "course" searcher.
 */
public class CourseSearcher extends BaseElasticSearcher
{
	public Course loadCourse(String inId)
	{
		return (Course) searchById(inId);
	}
}
