/*
 * Carries two finishing choices that PdfUtil reads: flatten turns filled fields into page content,
 * and lock marks each filled field read-only. Both default to false.
 */
package org.cytazo.pdf;

/**
 * How a filled PDF form is finished: flattened, and its fields locked.
 */
public class PDFInstructions
{
	protected boolean fieldFlatten;
	protected boolean fieldLock;

	public boolean isFlatten()
	{
		return fieldFlatten;
	}

	public void setFlatten(boolean inFlatten)
	{
		fieldFlatten = inFlatten;
	}

	public boolean isLock()
	{
		return fieldLock;
	}

	public void setLock(boolean inLock)
	{
		fieldLock = inLock;
	}
}
