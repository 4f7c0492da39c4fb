// Stands in for the host: a counter kept in a file; nothing here counts with it.
package org.openedit.util;

public class IntCounter
{
}
