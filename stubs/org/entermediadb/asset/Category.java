// Stands in for the host: a node of a category tree, with its parent and children.
package org.entermediadb.asset;

import java.util.ArrayList;
import java.util.List;

import org.openedit.data.BaseData;

public class Category extends BaseData
{
	protected Category fieldParentCategory;
	protected List fieldChildren = new ArrayList();

	public Category getParentCategory()
	{
		return fieldParentCategory;
	}

	public void setParentCategory(Category inParentCategory)
	{
		fieldParentCategory = inParentCategory;
	}

	public List getChildren()
	{
		return fieldChildren;
	}

	public void addChild(Category inChild)
	{
		fieldChildren.add(inChild);
	}

	public boolean hasChildren()
	{
		return !fieldChildren.isEmpty();
	}

	/** True for the category itself and each category above it. */
	public boolean isAncestorOf(Category inCategory)
	{
		for (Category category = inCategory; category != null; category = category.getParentCategory())
		{
			if (category == this)
			{
				return true;
			}
		}
		return false;
	}
}
