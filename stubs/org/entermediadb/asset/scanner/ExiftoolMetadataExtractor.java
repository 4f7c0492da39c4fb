// Stands in for the host: its exiftool extractor, of which only the name is used here.
package org.entermediadb.asset.scanner;

public abstract class ExiftoolMetadataExtractor extends MetadataExtractor
{
}
