/*
 * Base SAX handler holding the parse mode and an optional text buffer. Character data is collected
 * only while a subclass has set builder to a StringBuilder, and subclasses override
 * buildCharacters to change how the chunks are joined.
 */
package com.mitabex.epub.handler;

import com.mitabex.epub.EpubParser;
import com.mitabex.util.NamoUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EpubSAXHandler extends DefaultHandler {
  protected EpubParser.ParseMode mode;
  protected StringBuilder builder;

  public EpubSAXHandler(EpubParser.ParseMode mode) {
      super();
      this.mode = mode;
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
      super.characters(ch, start, length);

      // A parser may split one text node over several calls, so chunks accumulate until the
      // subclass reads and clears the builder.
      if (builder != null) {
          buildCharacters(ch, start, length);
      }
  }

  void buildCharacters(char[] ch, int start, int length) {
      builder.append(ch, start, length);
  }

  protected String trim(Attributes attributes, String qName) {
      return NamoUtil.getTrimmedValue(attributes, qName);
  }

  protected enum Status {
      NONE, IN, OUT
  }
}
