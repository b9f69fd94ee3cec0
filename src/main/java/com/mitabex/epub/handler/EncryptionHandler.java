/*
 * Reads the OCF encryption document into a DOM tree and looks at each EncryptedData element. When
 * the first EncryptionMethod of that element names the embedding algorithm, it takes the trimmed
 * URI of the element's first CipherReference and records it in the list held by the Encryption
 * model. Entries that lack a method, lack a reference or have an empty URI are skipped without
 * error. Any failure, from building the parser to a bad cast, surfaces as an EpubParseException.
 */
package com.mitabex.epub.handler;

import android.text.TextUtils;

import com.mitabex.epub.EpubException;
import com.mitabex.epub.EpubParser;
import com.mitabex.epub.model.OcfAbstractContainer;

import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EncryptionHandler extends EpubDOMHandler {

  private static final String FONT_ALGORITHM =
      "http://www.idpf.org/2008/embedding";

  /**
   * List obtained from the model; each matching URI is appended, so calling parse twice on the
   * same input adds every entry again.
   */
  private List<OcfAbstractContainer.Encryption.FontObfuscation> fontObfuscations;

  public EncryptionHandler(EpubParser.ParseMode mode,
                           OcfAbstractContainer.Encryption encryption) {
      super(mode);
      this.fontObfuscations = encryption.getFontObfuscations();
  }

  /**
   * Collects the URIs of fonts obfuscated with the IDPF font algorithm.
   * 
   * @param is
   * @throws EpubException
   */
  public void parse(InputStream is) throws EpubException {
      try {
          DocumentBuilderFactory dbf =
              DocumentBuilderFactory.newInstance();
          // Features go on the factory before newDocumentBuilder so the builder uses them;
          // setFeature skips any the implementation does not support.
          setFeature(dbf, "http://xml.org/sax/features/external-general-entities", false);
          setFeature(dbf, "http://xml.org/sax/features/external-parameter-entities", false);
          setFeature(dbf, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
          DocumentBuilder db = dbf.newDocumentBuilder();
          Document doc = db.parse(is);

          // The factory is left namespace-unaware, so elements match on the tag name as written; a
          // prefixed name such as enc:EncryptedData would not match.
          NodeList encryptedDataList =
              doc.getElementsByTagName("EncryptedData");
          Element encryptedData;

          NodeList encryptionMethods;
          Element encryptionMethod;

          NodeList cipherReferences;
          Element cipherReference;

          String uri;

          for (int i = 0; i < encryptedDataList.getLength(); i++) {
              encryptedData = (Element) encryptedDataList.item(i);

              encryptionMethods =
                  encryptedData
                  .getElementsByTagName("EncryptionMethod");
              // Only the first EncryptionMethod under this element is considered; the others are
              // never read.
              if (encryptionMethods.getLength() == 0) {
                  continue;
              }

              encryptionMethod = (Element) encryptionMethods.item(0);

              // trim returns null for a missing Algorithm attribute, and equals(null) is false, so
              // such entries are skipped.
              if ("http://www.idpf.org/2008/embedding".equals(trim(encryptionMethod, "Algorithm"))) {
                  cipherReferences =
                      encryptedData
                      .getElementsByTagName("CipherReference");
                  if (cipherReferences.getLength() == 0) {
                      continue;
                  }

                  cipherReference = (Element) cipherReferences.item(0);
                  uri = trim(cipherReference, "URI");

                  // TextUtils.isEmpty is true for both null and "", which covers a missing URI
                  // attribute and an empty one.
                  if (!TextUtils.isEmpty(uri)) {
                      fontObfuscations
                      .add(new OcfAbstractContainer.Encryption.FontObfuscation(uri));
                  }
              }
          }
      } catch (Exception e) {
          throw new EpubException.EpubParseException(
              "An Error has occurred when parsing Encryption.");
      }
  }
}
