package org.cytazo.testbench;

import org.openedit.data.BaseData;

/**
 * A question category.
 */
public class Category extends BaseData
{
}
