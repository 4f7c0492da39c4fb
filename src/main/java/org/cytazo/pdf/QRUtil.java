package org.cytazo.pdf;

/**
 * The PDF helper that pages get as "pdf".
 */
public class QRUtil extends PdfUtil
{
}
