/*
 * Gives each test a fresh temporary web root, a host built over it, and helpers to make requests
 * and write files there. Files the host must import have to be written before start.
 */
package org.cytazo;

import java.io.File;
import java.nio.file.Files;

import org.cytazo.example.ExampleHost;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.openedit.ModuleManager;
import org.openedit.WebPageRequest;

/**
 * Starts the example host over a web root of the test's own.
 */
public abstract class HostTestCase
{
	@Rule
	public TemporaryFolder fieldFolder = new TemporaryFolder();
	protected ModuleManager fieldModules;

	protected void start() throws Exception
	{
		fieldModules = ExampleHost.createHost(fieldFolder.getRoot());
	}

	protected Object bean(String inName)
	{
		return fieldModules.getBean(ExampleHost.CATALOG_ID, inName);
	}

	protected WebPageRequest request(String inPath, String... inParameters)
	{
		WebPageRequest req = ExampleHost.createRequest(fieldModules, inPath);
		// Parameters come as name, value pairs, so an odd count fails on the last index.
		for (int i = 0; i < inParameters.length; i += 2)
		{
			req.setRequestParameter(inParameters[i], inParameters[i + 1]);
		}
		return req;
	}

	protected File file(String inPath)
	{
		return new File(fieldFolder.getRoot(), inPath);
	}

	protected File write(String inPath, String inText) throws Exception
	{
		// Parent folders are created first, so nested paths such as reports/r.pdf can be written.
		file(inPath).getParentFile().mkdirs();
		return Files.writeString(file(inPath).toPath(), inText).toFile();
	}
}
