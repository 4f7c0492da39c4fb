// Stands in for the host: an imported file's record.
package org.entermediadb.asset;

import org.openedit.data.BaseData;

public class Asset extends BaseData
{
}
