/*
 * Writes a copy of an input PDF with its form fields filled from an XML element tree. generatePDF
 * opens a PdfStamper, fill walks the tree depth first, and the flattening choice is set just
 * before close writes the output.
 */
package org.cytazo.pdf;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import org.dom4j.Element;
import org.openedit.page.manage.PageManager;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfFormField;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

/**
 * Fills the form fields of a PDF from an XML map.
 */
public class PdfUtil
{
	protected File fieldRoot;
	protected PageManager fieldPageManager;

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

	/**
	 * Each element of the map with an "id" fills the form field of that name with its text.
	 */
	public void generatePDF(InputStream inPdf, OutputStream inOut, Element inMap, PDFInstructions inInstructions) throws Exception
	{
		PdfStamper stamper = new PdfStamper(new PdfReader(inPdf), inOut);
		fill(stamper.getAcroFields(), inMap, inInstructions);
		stamper.setFormFlattening(inInstructions.isFlatten());
		// close writes the stamped copy to inOut, so flattening has to be set before it.
		stamper.close();
	}

	protected void fill(AcroFields inForm, Element inElement, PDFInstructions inInstructions) throws Exception
	{
		// Elements without an id fill nothing but are still walked, so <map><group><field
		// id="name">Ada</field></group></map> sets name to Ada.
		String id = inElement.attributeValue("id");
		if (id != null)
		{
			inForm.setField(id, inElement.getText());
			if (inInstructions.isLock())
			{
				// Only the fields named in the map get the read-only flag; all other fields stay
				// editable.
				inForm.setFieldProperty(id, "setfflags", PdfFormField.FF_READ_ONLY, null);
			}
		}
		for (Iterator iterator = inElement.elementIterator(); iterator.hasNext();)
		{
			fill(inForm, (Element) iterator.next(), inInstructions);
		}
	}
}
