// Stands in for the host: a record as a search hit holds it.
package org.entermediadb.elasticsearch;

import org.openedit.data.BaseData;

public class SearchHitData extends BaseData
{
}
