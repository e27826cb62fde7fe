/*
 * Parses an XML string into a DOM Document and reports failures through an error code rather than
 * by throwing. Callers call parse and then read getErrorCode, which parse resets to 0 at the start
 * of each call.
 */
package app.event;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import app.device.LogHelper;

public class XmlDocumentParser {
    private int errorCode = 0;

    public int getErrorCode() {
        return this.errorCode;
    }

    /**
     * Error codes are 5 for null or empty input, 1 if no DocumentBuilder can be made, 2 for
     * malformed XML, 3 for an I/O failure and 4 for a DOM error. Each caught parse failure returns
     * null.
     */
    public Document parse(String xmlstr) {
        this.errorCode = 0;
        Document doc = null;
        if (xmlstr == null || xmlstr.length() <= 0) {
            this.errorCode = 5;
        } else {
            DocumentBuilder builder;
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // Reject DOCTYPE declarations where the parser supports it
            try {
                docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            try {
                builder = docBuilderFactory.newDocumentBuilder();
            } catch (ParserConfigurationException e) {
                this.errorCode = 1;
                builder = null;
                LogHelper.logExceptionSkipped(true, "XmlCtrl", e);
            }
            try {
                // UTF-8 byte order mark, stripped before parsing
                byte[] remove_bytes = new byte[]{-17, -69, -65};
                String strFilter = new String(remove_bytes);
                // Before parsing, the marker is removed wherever it occurs and surrounding
                // whitespace is trimmed. getBytes, like the String constructor above, uses the
                // platform default charset.
                return builder.parse(new ByteArrayInputStream(xmlstr.replace(strFilter, "").trim().getBytes()));
            } catch (SAXException e) {
                this.errorCode = 2;
                doc = null;
                LogHelper.logExceptionSkipped(true, "XmlCtrl", e);
                return doc;
            } catch (IOException e) {
                this.errorCode = 3;
                doc = null;
                LogHelper.logExceptionSkipped(true, "XmlCtrl", e);
                return doc;
            } catch (DOMException e) {
                this.errorCode = 4;
                doc = null;
                LogHelper.logExceptionSkipped(true, "XmlCtrl", e);
                return doc;
            }
        }
        return doc;
    }
}
