/*
 * SAX handler for the OCF container document that turns each rootfile element into a Rootfile and
 * appends it to the list taken from the container model passed in, so results land in that model
 * as parsing goes. Parsing stops with an unchecked exception wrapping an EpubException in three
 * cases: a rootfile with a missing or blank full-path, a wrong media-type in strict mode, or a
 * document with no rootfile at all.
 */
package com.mitabex.epub.handler;

import com.mitabex.epub.EpubException;
import com.mitabex.epub.EpubParser;
import com.mitabex.epub.model.OcfAbstractContainer;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ContainerHandler extends EpubSAXHandler {
	private List<OcfAbstractContainer.Container.Rootfile> rootfiles;

	public ContainerHandler(EpubParser.ParseMode mode, OcfAbstractContainer.Container container) {
		super(mode);
		// Rootfiles are added to whatever list getRootfiles returns when the handler is built.
		this.rootfiles = container.getRootfiles();
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();

		// Checked only once the whole document is read, so rootfile elements anywhere in it count.
		if (rootfiles.isEmpty()) {
			message("'rootfiles' must include at least one 'rootfile' element.");
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		if ("rootfile".equals(localName)) {
			String mediaType = trim(attributes, "media-type");

			if (mode == EpubParser.ParseMode.STRICT
					&& !OcfAbstractContainer.Container.Rootfile.MEDIA_TYPE.equals(mediaType)) {
				message("'media-type' of 'rootfile' must be '"
						+ OcfAbstractContainer.Container.Rootfile.MEDIA_TYPE + "'");

			}

			String fullPath = trim(attributes, "full-path");
			if (fullPath == null || "".equals(fullPath)) {
				message("'rootfile' must have a 'full-path' attributes.");
			}

			OcfAbstractContainer.Container.Rootfile rootfile = new OcfAbstractContainer.Container.Rootfile(fullPath);
			// The index is the list size before adding, so the first rootfile gets 0 and the
			// second gets 1.
			rootfile.setIndex(rootfiles.size());
			rootfiles.add(rootfile);
		}
	}

	private void message(String msg) {
		// An unchecked wrapper lets the error pass out of SAX callbacks that only declare
		// SAXException.
		throw new EpubException.EpubRuntimeException(new EpubException(msg));
	}
}
