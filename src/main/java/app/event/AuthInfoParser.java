/*
 * Builds a SessionInfo from an XML authentication reply whose root element must be named response.
 * parse checks the input, gets a DOM from XmlDocumentParser and copies the reply's elements into
 * SessionInfo setters in a fixed order. The error, service_name, service_domain and enable
 * elements are required: without them parse returns null with a code in errorCode. The icon,
 * launcher image and app_event urls only set a code when missing, and the rest are optional.
 */
package app.event;

import app.data.SessionInfo;
import app.device.LogHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AuthInfoParser
{
	//log
	private String tag = "AuthInfoCtrl";

	//private variables for returned values
	private int		errorCode = 0;
	/**
	 * Holds the most recent input string, stored before it is checked.
	 */
	private String  xmlData = null;

	public SessionInfo parse(String xmlData)
	{
		SessionInfo sessionInfo = null;

		LogHelper.logErrorSkipped(true, tag, "parseAuthXml: " + xmlData);

		this.xmlData = xmlData;

		// Null or empty input, a missing DOM and a wrong root give codes 4, 5 and 6, as in
		// AppEventParser. A parser error passes XmlDocumentParser's own code through.
		if (xmlData == null || xmlData.length() <= 0) {
			LogHelper.logErrorSkipped(true, tag, "parseAuthXml >>> ERR: ERR_STR_XML");
			errorCode = 4;
			return null;
		}
		
		XmlDocumentParser parser = new XmlDocumentParser();
		Document doc = parser.parse(xmlData);
		if (parser.getErrorCode() != 0) {
			errorCode = parser.getErrorCode();
			LogHelper.logErrorSkipped(true, tag, "parseAuthXml >>> ERR: PARSE(" + errorCode + ")");
			return null;
		} else if (doc == null) {
			LogHelper.logErrorSkipped(true, tag, "parseAuthXml >>> ERR: ERR_NO_DOM");
			errorCode = 5;
			return null;
		}
		
		Element root = doc.getDocumentElement();
		// Compared ignoring case.
		if (!root.getNodeName().equalsIgnoreCase("response")) {
			LogHelper.logErrorSkipped(true, tag, "parseAuthXml >>> ERR: ERR_NO_ROOT");
			errorCode = 6;
			return null;
		}
		
		sessionInfo = new SessionInfo();

		NodeList tmpList = null;

		// The error element must occur exactly once anywhere under the root. Its trimmed text
		// becomes the auth result, and a non-integer such as "x" returns null with code 7.
		tmpList = root.getElementsByTagName("error");
		if (tmpList.getLength() == 1 )	{
			try {
				sessionInfo.setAuthResult(Integer.parseInt(tmpList.item(0).getTextContent().trim()));
			} catch (NumberFormatException e) {
				errorCode = 7;
				return null;
			}
		} else {
			LogHelper.logErrorSkipped(true, tag, "parseAuthXml >>> ERR: ERR_NO_ERROR_RESPONSE");
			errorCode = 7;
			return null;
		}

		// These four elements are optional: zero or several matches leave the SessionInfo field
		// unset and record no error code.
		tmpList = root.getElementsByTagName("message");
		if (tmpList.getLength() == 1) {
			sessionInfo.setMessage(tmpList.item(0).getTextContent());
		}

		tmpList = root.getElementsByTagName("message_type");
		if (tmpList.getLength() == 1) {
			sessionInfo.setMessageType(tmpList.item(0).getTextContent());
		}

		tmpList = root.getElementsByTagName("updated_date");
		if (tmpList.getLength() == 1) {
			sessionInfo.setUpdatedDate(tmpList.item(0).getTextContent());
		}

		tmpList = root.getElementsByTagName("company_name");
		if (tmpList.getLength() == 1) {
			sessionInfo.setCompanyName(tmpList.item(0).getTextContent());
		}

		// A missing or repeated service_name or service_domain returns null with code 8 or 9.
		tmpList = root.getElementsByTagName("service_name");
		if (tmpList.getLength() == 1) {
			sessionInfo.setServiceName(tmpList.item(0).getTextContent());
		} else {
			LogHelper.logErrorSkipped(true, tag, "parseAuthXml >>> ERR: ERR_NO_SERVICE_NAME");
			errorCode = 8;
			return null;
		}

		tmpList = root.getElementsByTagName("service_domain");
		if (tmpList.getLength() == 1) {
			sessionInfo.setServiceDomain(tmpList.item(0).getTextContent());
		} else {
			LogHelper.logErrorSkipped(true, tag, "parseAuthXml >>> ERR: ERR_NO_SERVICE_DOMAIN");
			errorCode = 9;
			return null;
		}

		// The three url elements from here only record codes 10, 11 and 12. Each later miss
		// overwrites the earlier code, so a reply missing both the icon and the launcher image
		// ends with 11.
		tmpList = root.getElementsByTagName("service_icon");
		if (tmpList.getLength() == 1) {
			sessionInfo.setServiceIcon(tmpList.item(0).getTextContent());
		} else {
			LogHelper.logErrorSkipped(true, tag, "parseAuthXml >>> ERR: ERR_NO_URL_SERVICE_ICON");
			errorCode = 10;
		}

		tmpList = root.getElementsByTagName("launcher_image");
		if (tmpList.getLength() == 1) {
			sessionInfo.setLauncherImage(tmpList.item(0).getTextContent());
		} else {
			LogHelper.logErrorSkipped(true, tag, "parseAuthXml >>> ERR: ERR_NO_URL_LAUNCHER_IMAGE");
			errorCode = 11;
		}

		tmpList = root.getElementsByTagName("app_event");
		if (tmpList.getLength() == 1) {
			sessionInfo.setEventUrl(tmpList.item(0).getTextContent());
		} else {
			LogHelper.logErrorSkipped(true, tag, "parseAuthXml >>> ERR: ERR_NO_URL_APP_EVENT");
			errorCode = 12;
		}

		tmpList = root.getElementsByTagName("scms_url");
		if (tmpList.getLength() == 1) {
			sessionInfo.setScmsUrl(tmpList.item(0).getTextContent());
		}

		// The enable element is required, with code 13 otherwise. Its text gives true only for y
		// in either case, so "yes" or empty text gives false. mp3_enable is read only inside this
		// branch and falls back to false when it is missing, repeated or empty.
		tmpList = root.getElementsByTagName("enable");
		if ((tmpList.getLength() == 1)) {
			String data = tmpList.item(0).getTextContent();
			if (data != null && data.length() > 0) {
				sessionInfo.setEnable(data.equalsIgnoreCase("y"));
			} else {
				sessionInfo.setEnable(false);
			}

			tmpList = root.getElementsByTagName("mp3_enable");
			if ((tmpList.getLength() == 1)) {
				data = tmpList.item(0).getTextContent();
				if (data != null && data.length() > 0) {
					sessionInfo.setMp3Enable(data.equalsIgnoreCase("y"));
				} else {
					sessionInfo.setMp3Enable(false);
				}
			} else {
				sessionInfo.setMp3Enable(false);
			}			
		} else {
			LogHelper.logErrorSkipped(true, tag, "parseAuthXml >>> ERR: ERR_LICENSE_DISABLED");
			errorCode = 13;
			return null;
		}

		// A non-null result can still come with code 10, 11 or 12 left in errorCode.
		return sessionInfo;
	}
}
