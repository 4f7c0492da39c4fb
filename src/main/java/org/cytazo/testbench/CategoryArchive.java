/*
 * Looks categories up by id, casting whatever searchById returns to Category.
 */
package org.cytazo.testbench;

import org.entermediadb.elasticsearch.searchers.BaseElasticSearcher;

/**
 * The "category" searcher of question categories.
 */
public class CategoryArchive extends BaseElasticSearcher
{
	public Category getCategory(String inId)
	{
		return (Category) searchById(inId);
	}
}
