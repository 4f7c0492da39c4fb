// Stands in for the host: a signed-in user.
package org.openedit.users;

public class User
{
	protected String fieldId;

	public String getId()
	{
		return fieldId;
	}

	public void setId(String inId)
	{
		fieldId = inId;
	}
}
