/*
 * Turns an XML app-event reply, whose root must be axis-app, into an AppEvent. parse checks the
 * input and has XmlDocumentParser build a DOM. It then reads the error, message, push_id, type and
 * root-level url elements, the id and url of each content element and the values under
 * limit-function. Fatal problems return null and leave a numeric code in errorCode. Missing
 * optional elements also set that code, but the filled AppEvent is still returned. Each call
 * writes xmlData and errorCode, so concurrent calls on one instance share them.
 */
package app.event;

import app.device.LogHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AppEventParser {
	
	// log
	private boolean debug = false;
	private String tag = "AppEventResponseParser";

	// private variables for returned values
	private int    errorCode = 0;

	/**
	 * Holds the string given to the most recent parse call, stored before it is checked, so it can
	 * be null or empty.
	 */
	private String xmlData = null;

	/**
	 * A non-static inner class, so each instance belongs to an AppEventParser; parse creates one
	 * only after the root check passes. Its errorCode is the number read from the reply's error
	 * element, separate from the parser's own failure code.
	 */
	public class AppEvent {
		// private variables for return values
		private int errorCode = 0;
		private String message = null;
		private String contentId = null;
		private String contentUrl = null;
		private String pushId = null;
		private String type = null;
		private String url = null;
		/**
		 * The three limit values keep these defaults unless a matching limit-function child is
		 * parsed; hiddenSpeedRate starts at -1 rather than 0.
		 */
		private int forceBasePlayer = 0; //function-limit
		
		private float  maxSpeedRate = 0; //function-limit
		
		private int hiddenSpeedRate = -1; //function-limit
	
		// getter & setter
		public String getContentId() {
			return contentId;
		}
	
		public String getContentUrl() {
			return contentUrl;
		}
	
		public int getErrorCode() {
			return errorCode;
		}
		
		public int getForceBasePlayer() {
			return forceBasePlayer;
		}
	
		public int getHiddenSpeedRate() {
			return hiddenSpeedRate;
		}
			
		public float getMaxSpeedRate() {
			return maxSpeedRate;
		}
	
		public String getMessage() {
			return message;
		}
	
		public String getPushId() {
			return pushId;
		}
	
		public String getType() {
			return type;
		}
	
		public String getUrl() {
			return url;
		}
	
		public void setContentId(String contentId) {
			this.contentId = contentId;
		}
	
		public void setContentUrl(String contentUrl) {
			this.contentUrl = contentUrl;
		}
	
		public void setErrorCode(int errorCode) {
			this.errorCode = errorCode;
		}
		
		public void setForceBasePlayer(int forceBasePlayer) {
			this.forceBasePlayer = forceBasePlayer;
		}
	
		public void setHiddenSpeedRate(int hiddenSpeedRate) {
            this.hiddenSpeedRate = hiddenSpeedRate;
        }
				
		public void setMaxSpeedRate(float maxSpeedRate) {
			this.maxSpeedRate = maxSpeedRate;
		}		
		
		public void setMessage(String message) {
			this.message = message;
		}
	
		public void setPushId(String pushId) {
			this.pushId = pushId;
		}
	
		public void setType(String type) {
			this.type = type;
		}
	
		public void setUrl(String url) {
			this.url = url;
		}
	}

	public AppEvent parse(String xmlData)
	{
		AppEvent body = null;

		LogHelper.logErrorSkipped(debug, tag, "parseXml: " + xmlData);
	
		this.xmlData = xmlData;
	
		// Null or empty input fails with code 4 before any XML parsing is tried.
		if (xmlData == null || xmlData.length() <= 0) {
			LogHelper.logErrorSkipped(debug, tag, "parseXml >>> error: ERR_STR_XML");
			errorCode = 4;
			return null;
		}

		XmlDocumentParser parser = new XmlDocumentParser();
		Document doc = parser.parse(xmlData);
		// A non-zero code from XmlDocumentParser is copied as it is, so errorCode can hold that
		// class's codes as well as the values 4 to 9 set here.
		if (parser.getErrorCode() != 0)	{
			errorCode = parser.getErrorCode();
			LogHelper.logErrorSkipped(debug, tag, "parseXml >>> error: PARSER(" + errorCode + ")");
			return null;
		} else if (doc == null) {
			LogHelper.logErrorSkipped(debug, tag, "parseXml >>> error: ERR_NO_DOM");
			errorCode = 5;
			return null;
		}
		
		Element root = doc.getDocumentElement();
		// The name check ignores case, so AXIS-APP passes too.
		if (!root.getNodeName().equalsIgnoreCase("axis-app")) {
			LogHelper.logErrorSkipped(debug, tag, "parseXml >>> error: ERR_NO_ROOT");
			errorCode = 6;
			return null;
		}
		
		body = new AppEvent();

		NodeList tmpList = null;

		// getElementsByTagName searches the whole subtree, so exactly one error element anywhere
		// under the root is required. Zero, two, empty text or a non-integer such as "abc" returns
		// null with code 7. The text is trimmed first, so " 0 " gives 0.
		tmpList = root.getElementsByTagName("error");
		if (tmpList.getLength() == 1) {
			String data = tmpList.item(0).getTextContent();
			if (data == null || data.length() <= 0) {
				LogHelper.logErrorSkipped(debug, tag, "parseXml >>> error: " + data + ", not valid data");
				errorCode = 7;
				return null;
			}
			
			try {
				body.setErrorCode(Integer.parseInt(data.trim()));
			} catch (NumberFormatException e) {
				errorCode = 7;
				return null;
			}
		} else {
			LogHelper.logErrorSkipped(debug, tag, "parseXml >>> error: no valid data");
			errorCode = 7;
			return null;
		}

		// From here on, a missing or repeated element sets code 7 but parsing goes on, and the
		// event is returned with that field left null.
		tmpList = root.getElementsByTagName("message");
		if (tmpList.getLength() == 1) {
			body.setMessage(tmpList.item(0).getTextContent());
		} else {
			LogHelper.logErrorSkipped(debug, tag, "parseXml >>> error: no Message data:");
			errorCode = 7;
		}

		tmpList = root.getElementsByTagName("push_id");
		if (tmpList.getLength() == 1) {
			body.setPushId(tmpList.item(0).getTextContent());
		} else {
			errorCode = 7;
		}

		tmpList = root.getElementsByTagName("type");
		if (tmpList.getLength() == 1) {
			body.setType(tmpList.item(0).getTextContent());
		} else {
			errorCode = 7;
		}

		// Only a url directly under the root counts; each content element has its own url.
		tmpList = root.getElementsByTagName("url");
		Node url = null;
		int urlCount = 0;
		// For example, one url under the root plus one in each of two content elements gives a
		// list of three but urlCount 1.
		for (int i = 0; i < tmpList.getLength(); i++) {
			if (tmpList.item(i).getParentNode() == root) {
				url = tmpList.item(i);
				urlCount++;
			}
		}
		if (urlCount == 1) {
			body.setUrl(url.getTextContent());
		} else {
			errorCode = 7;
		}
		
		tmpList = root.getElementsByTagName("content");
		if (tmpList.getLength() <= 0) {
			LogHelper.logErrorSkipped(debug, tag, "parseXml >>> error: ERR_NO_CONTENT");
		}
		
		// Every content element writes into the same two fields, so later ones overwrite earlier
		// values. One without an id sets code 8 and skips its url. One with an id but no url still
		// replaces the id and sets code 9, leaving the previous contentUrl in place.
		for	(int i = 0; i < tmpList.getLength(); i++) {
			// single item
			LogHelper.logErrorSkipped(debug, tag, "Contents idx(" + i + ")");
				
			Element	child = null;
			if (tmpList.item(i).getNodeType() == Element.ELEMENT_NODE) {
				child = (Element)tmpList.item(i);
			}

			if (child != null) 	{
				// contents -> id
				NodeList item = child.getElementsByTagName("id");
				if (item.getLength() == 1) 	{
					body.setContentId(item.item(0).getTextContent());
				} else {
					LogHelper.logErrorSkipped(debug, tag, "parseXml >>> error: ERR_NO_CONTENT_ID");
					errorCode = 8;
					continue;
				}
				
				// contents -> url
				item = child.getElementsByTagName("url");
				if (item.getLength() == 1) 	{
					body.setContentUrl(item.item(0).getTextContent());
				} else {
					LogHelper.logErrorSkipped(debug, tag, "parseXml >>> error: ERR_NO_CONTENT_URL");
					errorCode = 9;
					continue;
				}
			}
		}
		
		tmpList = root.getElementsByTagName("limit-function");
		if (tmpList.getLength() <= 0) {
			LogHelper.logErrorSkipped(debug, tag, "parseXml >>> error: ERR_NO_LIMIT_FUNCTION");
		}
		
		// As with content, several limit-function elements each overwrite the same three fields. A
		// child that is missing or repeated leaves the earlier or default value.
		for	(int i = 0; i < tmpList.getLength(); i++) {
			// single item
			LogHelper.logErrorSkipped(debug, tag, "parseXml >>> function limit items");
				
			Element	child = null;
			if (tmpList.item(i).getNodeType() == Element.ELEMENT_NODE) {
				child = (Element)tmpList.item(i);
			}

			if (child != null) 	{
				// function limit -> force-baseplayer
				NodeList item = child.getElementsByTagName("force-baseplayer");
				if (item.getLength() == 1) 	{
					String data = item.item(0).getTextContent();
					// Only a one-character value is parsed, so "1" gives 1, while "10" or empty
					// text is ignored and 0 stays.
					if (data != null && 1 == data.length())
						body.setForceBasePlayer(Integer.parseInt(data));
				}
				// function limit -> max-speedrate
				item = child.getElementsByTagName("max-speedrate");
				if (item.getLength() == 1) {
					String data = item.item(0).getTextContent();
					// Any non-empty text goes to Float.parseFloat, for example "1.5" gives 1.5f.
					if (data != null && data.length() > 0)
						body.setMaxSpeedRate(Float.parseFloat(data));
				}
				// function limit -> hidden-speedrate
				item = child.getElementsByTagName("hidden-speedrate");
				if (item.getLength() == 1) {
					String data = item.item(0).getTextContent();
					if (data != null && data.length() > 0)
						body.setHiddenSpeedRate(Integer.parseInt(data));
				}
			}
		}
		// Reaching here means the root and error checks passed; errorCode may still hold 7, 8 or 9
		// from an optional element.
		return body;
	}
}
