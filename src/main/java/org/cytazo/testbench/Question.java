/*
 * Keeps a question's catalog id among its data values. Keywords and categories live in plain lists
 * on the object, which start empty and accept duplicates.
 */
package org.cytazo.testbench;

import java.util.ArrayList;
import java.util.List;

import org.openedit.data.BaseData;

/**
 * A record of the "question" searcher, with its keywords and categories.
 */
public class Question extends BaseData
{
	protected List fieldKeywords = new ArrayList();
	protected List fieldCategories = new ArrayList();

	public String getCatalogId()
	{
		return get("catalogid");
	}

	public void setCatalogId(String inCatalogId)
	{
		setValue("catalogid", inCatalogId);
	}

	public List getKeywords()
	{
		return fieldKeywords;
	}

	public List getCategories()
	{
		return fieldCategories;
	}

	public void addCategory(Category inCategory)
	{
		getCategories().add(inCategory);
	}
}
