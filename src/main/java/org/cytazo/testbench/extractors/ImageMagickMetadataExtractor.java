/*
 * Runs the ImageMagick identify command with -verbose on an asset's file through the configured
 * Exec and logs the text it prints, storing nothing on the asset. The Exec must be set before
 * extractData is called. The method returns false only when identify reports a failed run.
 */
package org.cytazo.testbench.extractors;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.Asset;
import org.entermediadb.asset.MediaArchive;
import org.entermediadb.asset.scanner.ExiftoolMetadataExtractor;
import org.entermediadb.asset.scanner.MetadataExtractor;
import org.entermediadb.scripts.ScriptManager;
import org.openedit.repository.ContentItem;
import org.openedit.util.Exec;
import org.openedit.util.ExecResult;

/**
 * Runs ImageMagick identify on an asset file and logs the metadata it reports
 * 
 *
 */
public class ImageMagickMetadataExtractor extends MetadataExtractor
{
	protected Exec fieldExec;

	private static final Log log = LogFactory.getLog(ExiftoolMetadataExtractor.class);

	protected ScriptManager fieldScriptManager;

	public ScriptManager getScriptManager()
	{
		return fieldScriptManager;
	}

	public void setScriptManager(ScriptManager inScriptManager)
	{
		fieldScriptManager = inScriptManager;
	}

	public Exec getExec()
	{
		return fieldExec;
	}

	public void setExec(Exec inExec)
	{
		fieldExec = inExec;
	}

	public boolean extractData(MediaArchive inArchive, ContentItem inFile, Asset inAsset)
	{
		try
		{
			ArrayList<String> convertlist = new ArrayList<String>();
			// The -verbose flag comes before the file path, so identify prints its detailed
			// listing for that file.
			convertlist.add("-verbose");
			
			convertlist.add(inFile.getAbsolutePath());
			ExecResult result = getExec().runExec("identify", convertlist, true);
			// A failed run is logged at info level with its standard error and reported as false.
			if (!result.isRunOk())
			{
				String error = result.getStandardError();
				log.info("error " + error);
				return false;
			}
			
			String imageinfo = result.getStandardOut();
			
			log.info("extracted: " + imageinfo);

		}
		catch (Exception ex)
		{
			// Exceptions are logged with the asset's source path, and the method then falls
			// through to return true.
			log.error("Could not read metada from asset: " + inAsset.getSourcePath() + ex, ex);
		}
		return true;

		
	}


}
