// Stands in for the host: runs a command on this machine.
package org.openedit.util;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class Exec
{
	public ExecResult runExec(String inCommand, List<String> inArgs, boolean inSaveOutput) throws Exception
	{
		List<String> command = new ArrayList<String>();
		command.add(inCommand);
		command.addAll(inArgs);
		File errors = File.createTempFile("exec", ".err");
		try
		{
			Process process = new ProcessBuilder(command).redirectError(errors).start();
			String out = new String(process.getInputStream().readAllBytes());
			ExecResult result = new ExecResult();
			result.setRunOk(process.waitFor() == 0);
			result.setStandardOut(inSaveOutput ? out : null);
			result.setStandardError(new String(Files.readAllBytes(errors.toPath())));
			return result;
		}
		finally
		{
			errors.delete();
		}
	}
}
