// Stands in for the host: a counter; nothing here counts with it.
package org.openedit.util;

public class IntCounter
{
}
