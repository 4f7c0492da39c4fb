// Stands in for the host: its search-engine searcher, here the in-memory one.
package org.entermediadb.elasticsearch.searchers;

import org.openedit.data.Searcher;

public class BaseElasticSearcher extends Searcher
{
}
