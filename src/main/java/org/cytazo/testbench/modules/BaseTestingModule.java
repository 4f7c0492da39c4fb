/*
 * Base for actions that work on one catalog per request. Each lookup reads the request's catalogid
 * value and asks the module manager for that catalog's bean, so beans must be registered under the
 * same id the request carries.
 */
package org.cytazo.testbench.modules;

import java.io.File;

import org.cytazo.testbench.TestBench;
import org.entermediadb.asset.Asset;
import org.entermediadb.asset.MediaArchive;
import org.openedit.ModuleManager;
import org.openedit.WebPageRequest;
import org.openedit.page.manage.PageManager;

/**
 * A module of the test bench: finds the catalog's media archive, test bench and asset for a
 * request, by its "catalogid" and "assetid".
 */
public class BaseTestingModule
{
	protected File fieldRoot;
	protected PageManager fieldPageManager;
	protected ModuleManager fieldModuleManager;

	public File getRoot()
	{
		return fieldRoot;
	}

	public void setRoot(File inRoot)
	{
		fieldRoot = inRoot;
	}

	public PageManager getPageManager()
	{
		return fieldPageManager;
	}

	public void setPageManager(PageManager inPageManager)
	{
		fieldPageManager = inPageManager;
	}

	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}

	public MediaArchive getMediaArchive(WebPageRequest inReq)
	{
		return (MediaArchive) getModuleManager().getBean(inReq.findValue("catalogid"), "mediaArchive");
	}

	public TestBench getTestBench(WebPageRequest inReq)
	{
		return (TestBench) getModuleManager().getBean(inReq.findValue("catalogid"), "testBench");
	}

	public Asset getAsset(WebPageRequest inReq)
	{
		// The asset comes from the request's assetid value through the same catalog's media
		// archive, e.g. catalogid lms/catalog with assetid guide.pdf.
		return getMediaArchive(inReq).getAsset(inReq.findValue("assetid"));
	}
}
