package org.cytazo.testbench;

import org.openedit.data.BaseData;

/**
 * A record of "testplan": its document, startingpage and documentkeywords among its values.
 */
public class TestPlan extends BaseData
{
}
