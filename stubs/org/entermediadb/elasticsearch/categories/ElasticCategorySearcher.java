// Stands in for the host: a searcher of category trees.
package org.entermediadb.elasticsearch.categories;

import java.util.ArrayList;

import org.entermediadb.asset.Category;
import org.entermediadb.elasticsearch.searchers.BaseElasticSearcher;
import org.openedit.Data;

public class ElasticCategorySearcher extends BaseElasticSearcher
{
	public Data createNewData()
	{
		return new Category();
	}

	public Category getCategory(String inId)
	{
		return (Category) searchById(inId);
	}

	public void saveCategory(Category inCategory)
	{
		saveData(inCategory, null);
	}

	public void deleteCategoryTree(Category inCategory)
	{
		for (Object child : new ArrayList(inCategory.getChildren()))
		{
			deleteCategoryTree((Category) child);
		}
		if (inCategory.getParentCategory() != null)
		{
			inCategory.getParentCategory().getChildren().remove(inCategory);
		}
		delete(inCategory, null);
	}

	/** Finds or makes each category of a path of names such as "documents/101". */
	public Category createCategoryPath(String inPath)
	{
		Category parent = null;
		for (String name : inPath.split("/"))
		{
			Category found = null;
			for (Data data : fieldRecords.values())
			{
				Category category = (Category) data;
				if (category.getParentCategory() == parent && name.equals(category.getName()))
				{
					found = category;
				}
			}
			if (found == null)
			{
				found = new Category();
				found.setName(name);
				found.setParentCategory(parent);
				if (parent != null)
				{
					parent.addChild(found);
				}
				saveCategory(found);
			}
			parent = found;
		}
		return parent;
	}
}
