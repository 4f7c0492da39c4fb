// Stands in for the host: reads a PDF's text, pages, title and first page size with PDFBox.
package org.entermediadb.asset.scanner;

import java.io.InputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;

public class PdfParser
{
	public Parse parse(InputStream inIn) throws Exception
	{
		try (PDDocument document = PDDocument.load(inIn))
		{
			Parse results = new Parse();
			results.setText(new PDFTextStripper().getText(document));
			results.setPages(document.getNumberOfPages());
			results.setTitle(document.getDocumentInformation().getTitle());
			PDRectangle box = document.getPage(0).getMediaBox();
			results.put("width", String.valueOf(Math.round(box.getWidth())));
			results.put("height", String.valueOf(Math.round(box.getHeight())));
			return results;
		}
	}
}
