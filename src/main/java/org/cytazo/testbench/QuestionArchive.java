/*
 * Derives the next free question number from the ids already held in fieldRecords.
 */
package org.cytazo.testbench;

import org.entermediadb.elasticsearch.searchers.BaseElasticSearcher;
import org.openedit.Data;

/**
 * The "question" searcher, which also numbers new questions.
 */
public class QuestionArchive extends BaseElasticSearcher
{
	/**
	 * One past the highest numeric question id, "1" when there is none.
	 */
	public String nextQuestionNumber()
	{
		int highest = 0;
		for (Data question : fieldRecords.values())
		{
			// Ids that are not all digits are skipped, e.g. 3, 12 and q1 give 13.
			if (question.getId().matches("\\d+"))
			{
				highest = Math.max(highest, Integer.parseInt(question.getId()));
			}
		}
		return String.valueOf(highest + 1);
	}
}
