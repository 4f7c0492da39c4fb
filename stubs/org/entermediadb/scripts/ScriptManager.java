// Stands in for the host: runs the host's scripts; nothing here calls it.
package org.entermediadb.scripts;

public class ScriptManager
{
}
