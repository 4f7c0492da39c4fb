/*
 * Starts the host over two prepared files in the lms/catalog originals folder: a 4x3 PNG and a
 * text file. It then checks the messages that reach the logger named after the exiftool extractor
 * class. The PNG must yield an "extracted: " report with its geometry, and the text file an "error
 * " line that names it.
 */
package org.cytazo.testbench.extractors;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.cytazo.HostTestCase;
import org.junit.Test;

public class ImageMagickMetadataExtractorTest extends HostTestCase
{
	@Test
	public void importLogsTheReportOfAnImageAndTheErrorOfAText() throws Exception
	{
		// The files must exist before start() so that the import run at start-up finds them.
		String originals = "WEB-INF/data/lms/catalog/originals/";
		file(originals).mkdirs();
		// 4 by 3 pixels is what the check for "Geometry: 4x3" below relies on.
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", file(originals + "dot.png"));
		write(originals + "notes.txt", "no image here");
		List<String> logged = new ArrayList<String>();
		Logger logger = Logger.getLogger("org.entermediadb.asset.scanner.ExiftoolMetadataExtractor");
		Handler handler = new Handler()
		{
			public void publish(LogRecord inRecord)
			{
				logged.add(inRecord.getMessage());
			}

			public void flush()
			{
			}

			public void close()
			{
			}
		};
		logger.addHandler(handler);
		try
		{
			start();
		}
		finally
		{
			// The handler is removed in finally, so it stops collecting even when start() throws.
			logger.removeHandler(handler);
		}
		// The whole message list is the failure text, so a failing run shows what was actually
		// logged.
		assertTrue(logged.toString(), logged.stream().anyMatch(m -> m.startsWith("extracted: ") && m.contains("Geometry: 4x3")));
		assertTrue(logged.toString(), logged.stream().anyMatch(m -> m.startsWith("error ") && m.contains("notes.txt")));
	}
}
