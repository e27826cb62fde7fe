/*
 * Turns an XML string whose root element is "axis-app" into an ActionInfo that holds the action
 * type, a security flag, the user id, watermark settings, a list of content entries with optional
 * playback indexes, and folder categories. XmlDocumentParser builds the DOM. Each tag is then
 * looked up under the root with getElementsByTagName, which matches descendants at any depth, so a
 * tag counts as present only when exactly one copy of that name appears anywhere below the element
 * searched. Failures are recorded in the errorCode field. Early failures return null, while
 * content and folder problems only set the code and the partly filled action is still returned.
 * The spk-id value is also written to the static DrmChecker.spkId, which other code can read.
 */
package app.event;

import android.text.TextUtils;

import app.crypto.DrmChecker;
import app.data.ActionInfo;
import app.data.IndexEntry;
import app.device.LogHelper;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 액션 정보를 파싱
 */
public class ActionInfoParser {


    /**
     * Holds the code of the most recent failure: 4 for null or empty input, the parser's own code,
     * 5 for no DOM, 6 for a wrong root, 7 for a missing or repeated action-type, 9 for no content,
     * 10, 11 and 12 for a content entry without id, url or title, and 15 for no folders. It starts
     * at 0 and is never set back to 0 by the parse, so a reused instance keeps an earlier code
     * after a later successful call.
     */
    private int errorCode = 0;
    private String xml = null;

    /**
     * parse frame XML
     * @param xml String
     */
    public ActionInfo parseActionXml(String xml, String referer, String referTime){
        Document dom = null;

        LogHelper.logErrorSkipped(true, "ActionInfoCtrl", "parseActionXml(,,): " + xml);

        this.xml = xml;

        // A null or zero-length string skips every step below and falls through to the end, which
        // sets code 4 and returns null.
        if(xml != null && xml.length() > 0) {

            XmlDocumentParser parser = new XmlDocumentParser();
            dom = parser.parse(xml);

            // A nonzero parser error is checked before the null-DOM test, so the parser's own code
            // takes priority over code 5.
            if(parser.getErrorCode() != 0){
                errorCode = parser.getErrorCode();
                LogHelper.logErrorSkipped(true, "ActionInfoCtrl", "parseActionXml >>> error: PARSER(" + errorCode + ")");
                return null;
            }

            if(dom == null) {
                LogHelper.logErrorSkipped(true, "ActionInfoCtrl", "parseActionXml >>> error: ERR_NO_DOM");
                errorCode = 5;
                return null;
            }

            Element root = dom.getDocumentElement();		// frame root node 가져오기 root.

            // The comparison ignores case, so "AXIS-APP" is accepted too.
            if(root.getNodeName().equalsIgnoreCase("axis-app") == false)	{
                LogHelper.logErrorSkipped(true, "ActionInfoCtrl", "parseActionXml >>> error: ERR_NO_ROOT");
                errorCode = 6;
                return null;
            }

            ActionInfo action = new ActionInfo();
            NodeList list;

            // root
            list = root.getElementsByTagName("action-type");
            // The action type is the only root-level tag that is required. Zero copies, or two
            // copies anywhere in the tree, both give code 7 and a null result.
            if(list.getLength() == 1) {
                String _type = list.item(0).getTextContent().trim();
                action.setActionType(_type);
            }
            else{
                LogHelper.logErrorSkipped(true, "ActionInfoCtrl", "parseActionXml >>> error: ERR_NO_TYPE");
                errorCode = 7;
                return null;
            }

            // security
            list = root.getElementsByTagName("security");
            // Security defaults to true. Only the text "false", in any letter case, turns it off.
            // For example, "no", an empty value, a missing tag or a repeated tag all leave it
            // true.
            if(list.getLength() == 1){
                String _security = list.item(0).getTextContent().trim();
                if(_security != null && _security.length() > 0) {
                    action.setSecurity(!_security.equalsIgnoreCase("false"));
                }else{
                    action.setSecurity(true);
                }
            }
            else{
                action.setSecurity(true);
            }

            // user-id
            list = root.getElementsByTagName("user-id");
            // When this tag is absent the user id stays at whatever ActionInfo starts with. That
            // value later forms the key of every content entry.
            if(list.getLength() == 1) {
                String userId = list.item(0).getTextContent().trim();
                action.setUserId(userId);
            }

            // watermark-text
            list = root.getElementsByTagName("watermark-text");
            // Each watermark value is stored as trimmed text with no check of its color, size or
            // alignment format. A tag that is missing or repeated leaves the setting untouched.
            if(list.getLength() == 1) {
                String wmText = list.item(0).getTextContent().trim();
                action.setWatermarkText(wmText);
                LogHelper.logErrorSkipped(true, "ActionInfoCtrl", "wmText: " + wmText);
            }

            // watermark-textcolor
            list = root.getElementsByTagName("watermark-textcolor");
            if(list.getLength() == 1) {
                String wmTextColor = list.item(0).getTextContent().trim();
                action.setWatermarkTextColor(wmTextColor);
                LogHelper.logErrorSkipped(true, "ActionInfoCtrl", "wmTextColor: " + wmTextColor);
            }

            // watermark-textsize
            list = root.getElementsByTagName("watermark-textsize");
            if(list.getLength() == 1) {
                String wmTextSize = list.item(0).getTextContent().trim();
                action.setWatermarkTextSize(wmTextSize);
                LogHelper.logErrorSkipped(true, "ActionInfoCtrl", "wmTextSize: " + wmTextSize);
            }

            // watermark-horzalign
            list = root.getElementsByTagName("watermark-horzalign");
            if(list.getLength() == 1) {
                String wmHorzAlign = list.item(0).getTextContent().trim();
                action.setWatermarkHorzAlign(wmHorzAlign);
                LogHelper.logErrorSkipped(true, "ActionInfoCtrl", "wmHorzAlign: "+wmHorzAlign);
            }

            // watermark-vertalign
            list = root.getElementsByTagName("watermark-vertalign");
            if(list.getLength() == 1) {
                String wmVertAlign = list.item(0).getTextContent().trim();
                action.setWatermarkVertAlign(wmVertAlign);
                LogHelper.logErrorSkipped(true, "ActionInfoCtrl", "wmVertAlign: "+wmVertAlign);
            }

            // watermark-image
            list = root.getElementsByTagName("watermark-image");
            if(list.getLength() == 1) {
                String wmImage = list.item(0).getTextContent().trim();
                action.setWatermarkImage(wmImage);
                LogHelper.logErrorSkipped(true, "ActionInfoCtrl", "wmImage: "+wmImage);
            }
            // spk-id
            String spk_id = null;
            list = root.getElementsByTagName("spk-id");
            // The static field is written only when the tag is present, so a later XML without
            // spk-id leaves the previous value in DrmChecker.spkId.
            if(list.getLength() == 1) {
                spk_id = list.item(0).getTextContent().trim();
                DrmChecker.spkId = spk_id;
            }
            LogHelper.logErrorSkipped(true, "ActionInfoCtrl", "spk-id: "+spk_id);

            // Contents
            list = root.getElementsByTagName("content");
            // A document with no content is not rejected. Code 9 is set, the loop below runs zero
            // times, and folders are still parsed. A later missing-folders error then replaces the
            // code with 15.
            if(list.getLength() <= 0) {
                LogHelper.logErrorSkipped(true, "ActionInfoCtrl", "parseActionXml >>> error: ERR_NO_CONTENT");
                errorCode = 9;
            }

            // Each content element is handled on its own. A missing or repeated id, url or title
            // skips only that entry with code 10, 11 or 12, so the last such failure is the code
            // that remains, and the valid entries after it are still added.
            for(int cIdx = 0; cIdx < list.getLength(); cIdx++){

                LogHelper.logErrorSkipped(true, "ActionInfoCtrl", "Contents idx("+cIdx+")");

                Element el = null;
                if(list.item(cIdx).getNodeType() == Node.ELEMENT_NODE) {
                    el = (Element) list.item(cIdx);
                }

                if(el == null) continue;

                // ------------------- CONTENTS
                String cId = null;
                String cUrl = null;
                String mirroring = null;
                String cTitle = null;
                String cTitleSD = null;
                String cOption = null;
                String cSDUrl = null;
                String cCategory = null;
                String cLimitDate = null;
                long lmtTerm = 0L;
                // A missing position is -1, while a missing limit-term is 0. These defaults let
                // whatever reads the entry tell "not given" apart from a real value.
                long cPosition = -1;
                String ccUrl = null;
                String userParam = null;
                String rangePlayback = null;

                NodeList tmpList = null;

                // id
                tmpList = el.getElementsByTagName("id");
                // The tag name must match exactly, so "user-id" and "url-sd" are not counted as
                // "id" or "url". Nested elements with the same name inside the content would be
                // counted, though.
                if(tmpList.getLength() == 1) {
                    cId = tmpList.item(0).getTextContent().trim();
                }
                else{
                    LogHelper.logErrorSkipped(true, "ActionInfoCtrl", "parseActionXml >>> error: ERR_NO_CONTENT_ID");
                    errorCode = 10;
                    continue;
                }

                // url
                tmpList = el.getElementsByTagName("url");
                if(tmpList.getLength() == 1) {
                    cUrl = tmpList.item(0).getTextContent().trim();
                }
                else{
                    LogHelper.logErrorSkipped(true, "ActionInfoCtrl", "parseActionXml >>> error: ERR_NO_CONTENT_URL");
                    errorCode = 11;
                    continue;
                }

                // mirroring
                tmpList = el.getElementsByTagName("mirroring-enable");
                if(tmpList.getLength() == 1) {
                    mirroring = tmpList.item(0).getTextContent().trim();
                }

                // title
                tmpList = el.getElementsByTagName("title");
                if(tmpList.getLength() == 1) {
                    cTitle = tmpList.item(0).getTextContent().trim();
                }
                else{
                    LogHelper.logErrorSkipped(true, "ActionInfoCtrl", "parseActionXml >>> error: ERR_NO_CONTENT_TITLE");
                    errorCode = 12;
                    continue;
                }

                // title-sd
                tmpList = el.getElementsByTagName("title-sd");
                if(tmpList.getLength() == 1) {
                    cTitleSD = tmpList.item(0).getTextContent().trim();
                }

                // option
                tmpList = el.getElementsByTagName("option");
                if(tmpList.getLength() == 1) {
                    cOption = tmpList.item(0).getTextContent().trim();
                }

                // url-sd
                tmpList = el.getElementsByTagName("url-sd");
                if(tmpList.getLength() == 1) {
                    cSDUrl = tmpList.item(0).getTextContent().trim();
                }

                // category
                tmpList = el.getElementsByTagName("category");
                if(tmpList.getLength() == 1) {
                    cCategory = tmpList.item(0).getTextContent().trim();
                }

                // limit-date
                tmpList = el.getElementsByTagName("limit-date");
                if(tmpList.getLength() == 1) {
                    cLimitDate = tmpList.item(0).getTextContent().trim();
                }

                // limit-term
                tmpList = el.getElementsByTagName("limit-term");
                // The value is converted only when exactly one limit-term exists. Long.parseLong
                // throws NumberFormatException on empty or non-numeric text, and this method does
                // not catch it.
                if(tmpList != null && tmpList.getLength() > 0) {
                    String cLimitTerm = tmpList.item(0).getTextContent().trim();
                    if(cLimitTerm != null && tmpList.getLength() == 1){
                        lmtTerm = Long.parseLong(cLimitTerm);
                    }
                }

                // position
                tmpList = el.getElementsByTagName("position");
                if(tmpList != null && tmpList.getLength() > 0){
                    String position = tmpList.item(0).getTextContent().trim();
                    // Empty text keeps the default of -1. For example, "1500" becomes 1500, but
                    // text such as "abc" makes Long.parseLong throw out of the whole parse.
                    if(position != null && !position.isEmpty() && tmpList.getLength() == 1){
                        cPosition = Long.parseLong(position);
                    }
                }

                // cc
                tmpList = el.getElementsByTagName("cc");
                if(tmpList.getLength() == 1){
                    ccUrl = tmpList.item(0).getTextContent().trim();
                }

                // user-param
                tmpList = el.getElementsByTagName("user-param");
                if(tmpList.getLength() == 1){
                    userParam = tmpList.item(0).getTextContent().trim();
                }

                // range-playback
                tmpList = el.getElementsByTagName("range-playback");
                if(tmpList.getLength() == 1){
                    rangePlayback = tmpList.item(0).getTextContent().trim();
                }

                List<IndexEntry> indexes = null;
                // indexes-playback
                NodeList indexNodeList = el.getElementsByTagName("indexes-playback");
                // Only the first indexes-playback element is used. When it exists the list is
                // non-null even if it has no index entries, whereas with no such element null is
                // passed on, so the two cases stay distinct.
                if(indexNodeList.getLength() > 0) {
                    indexes = new ArrayList<>();

                    Element subEl = null;
                    if (indexNodeList.item(0).getNodeType() == Node.ELEMENT_NODE) {
                        subEl = (Element) indexNodeList.item(0);
                    }

                    if (subEl != null) {
                        NodeList indexList = subEl.getElementsByTagName("index");
                        for (int iIdx = 0; iIdx < indexList.getLength(); iIdx++) {
                            Element indexEl = null;
                            if (indexList.item(iIdx).getNodeType() == Node.ELEMENT_NODE) {
                                indexEl = (Element) indexList.item(iIdx);
                            }

                            if (indexEl == null)
                                continue;

                            IndexEntry indexEntry = new IndexEntry();

                            // index-time
                            NodeList indexTimeList = indexEl.getElementsByTagName("index-time");
                            if (indexTimeList.getLength() == 1) {
                                String iTime = indexTimeList.item(0).getTextContent().trim();
                                // isDigitsOnly rejects signs and decimal points, so "-5" or "1.5"
                                // leave the offset unset, while "12000" becomes 12000. A digit
                                // string longer than a long can hold still makes parseLong throw.
                                if (!iTime.isEmpty() && TextUtils.isDigitsOnly(iTime)) {
                                    indexEntry.setOffset(Long.parseLong(iTime));
                                }
                            }

                            // index-title
                            NodeList indexTitleList = indexEl.getElementsByTagName("index-title");
                            if (indexTitleList.getLength() == 1) {
                                indexEntry.setName(indexTitleList.item(0).getTextContent().trim());
                            }

                            // An entry is added even when neither its time nor its title was
                            // found. The list therefore keeps one entry per index element, in
                            // document order.
                            indexes.add(indexEntry);
                        }
                    }
                }

                // the user id, followed by the spk-id when present
                String cKey = spk_id != null ? action.getUserId() + "::" + spk_id : action.getUserId();

                // The mirroring flag is carried inside the title. For example, the value "true" in
                // any case turns "Lecture" into "Lecture::1"; any other value leaves the title as
                // it is.
                if(mirroring != null && mirroring.equalsIgnoreCase("true")){
                    cTitle = cTitle + "::" + 1;
                }

                //HEADER:Referer + "::" + ccUrl
                String cReferer = (ccUrl != null ? referer + "::" + ccUrl : referer);
                // The referer gets "::" plus the cc URL only when a cc tag was found. For example,
                // referer "R" with cc "C" gives "R::C"; without cc the referer passes through
                // unchanged, even if it is null.
                LogHelper.logErrorSkipped(true, "ActionInfoCtrl", "ccUrl: " +ccUrl);
                LogHelper.logErrorSkipped(true, "ActionInfoCtrl", "referer: " +referer);

                LogHelper.logErrorSkipped(true, "ActionInfoCtrl", "user_param: " +userParam);

                // The arguments are positional, so their order must match the addContent
                // parameters exactly. The key and referer built just above are passed here in
                // place of the raw user id and referer.
                action.addContent(cId, cKey, cUrl, cTitle, cCategory, cLimitDate, cReferer, lmtTerm, cPosition, cSDUrl, cOption, cTitleSD, userParam, rangePlayback, indexes);
            }

            // folders
            list = root.getElementsByTagName("folders");
            // Missing folders set code 15 but do not stop the method, so the action built so far
            // is still returned.
            if(list.getLength() <= 0) {
                errorCode = 15;
            }
            else {

                Element el = null;
                // Only the first folders element is read. Any later ones are ignored.
                if(list.item(0).getNodeType() == Node.ELEMENT_NODE) {
                    el = (Element) list.item(0);
                }

                if(el != null) {

                    NodeList categoryList = el.getElementsByTagName("category");

                    // The list holds every category element anywhere under folders, nested ones
                    // included. Each is added flat, in document order. An absent path or thumbnail
                    // attribute gives an empty string from getAttribute, and that empty value is
                    // still added.
                    for(int tempIdx = 0; tempIdx < categoryList.getLength(); tempIdx++){
                        if( categoryList.item(tempIdx).getNodeType()!= Node.ELEMENT_NODE
                                || !categoryList.item(tempIdx).getNodeName().equalsIgnoreCase("category")) continue;

                        Element categoryEl = (Element)categoryList.item(tempIdx);

                        // path
                        String categoryPath = categoryEl.getAttribute("path").trim();
                        String thumbnail = categoryEl.getAttribute("thumbnail").trim();
                        // add path
                        action.addCategory(categoryPath, thumbnail, null);
                    }
                }
            }
            // A non-null result does not mean the XML was complete. Codes 9 through 15 can be set
            // at this point, so a caller must read errorCode to tell a partial action from a full
            // one.
            return action;
        }

        // --------------------------------------------------------------------

        LogHelper.logErrorSkipped(true, "ActionInfoCtrl", "parseActionXml >>> error: ERR_STR_XML");
        // This is reached only when the input was null or empty. Every other path returned inside
        // the branch above.
        errorCode = 4;
        return null;
    }


}
