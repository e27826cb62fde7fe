/*
 * Feeds licence replies to AuthInfoParser and action documents to ActionInfoParser, checking which
 * fields land in SessionInfo and ActionInfo and which content entries are dropped. It also checks
 * that incomplete input gives null.
 */
package app.event;

import static org.junit.Assert.*;

import app.data.ActionInfo;
import app.data.ContentInfo;
import app.data.SessionInfo;
import app.crypto.DrmChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The licence server's reply and the external call's action, as the launcher parses them. */
@RunWith(RobolectricTestRunner.class)
public class ReplyParsersTest {

	/**
	 * The service name and domain, appended to every licence reply below.
	 */
	private static final String SITE = "<service_name>Academy</service_name><service_domain>academy.example</service_domain>";

	@Test
	public void licenceReplyAcceptedRefusedOrIncomplete() {
		SessionInfo accepted = new AuthInfoParser().parse("<response><error>0</error><company_name>Co</company_name>" + SITE
				+ "<app_event>http://event.example/ev</app_event><enable>y</enable><mp3_enable>Y</mp3_enable></response>");
		assertEquals(0, accepted.getAuthResult());
		assertEquals("academy.example", accepted.getServiceDomain());
		assertEquals("http://event.example/ev", accepted.getEventUrl());
		// A lower-case y for enable and an upper-case Y for mp3_enable both read as true.
		assertTrue(accepted.isEnable());
		assertTrue(accepted.isMp3Enable());

		SessionInfo refused = new AuthInfoParser().parse("<response><error>1</error><message>refused</message>" + SITE
				+ "<enable>n</enable></response>");
		assertEquals(1, refused.getAuthResult());
		assertFalse(refused.isEnable());
		// With no mp3_enable element, the flag reads false.
		assertFalse(refused.isMp3Enable());

		// Each of these lacks elements present in the replies above, and the parser returns null
		// instead of a partial SessionInfo.
		assertNull(new AuthInfoParser().parse("<response><error>1</error>" + SITE + "</response>"));
		assertNull(new AuthInfoParser().parse("<response><error>0</error><service_name>x</service_name><enable>y</enable></response>"));
	}

	@Test
	public void streamingActionWithContentsIndexesAndFolders() {
		ActionInfo action = new ActionInfoParser().parseActionXml("<axis-app><action-type>streaming</action-type>"
				+ "<user-id>user01</user-id><spk-id>k9</spk-id><watermark-text>user01</watermark-text>"
				+ "<content><id>c1</id><url>http://cdn.example/a.mp4</url><title>Lesson 1</title>"
				+ "<mirroring-enable>true</mirroring-enable><category>Math/Algebra</category><limit-term>90</limit-term>"
				+ "<position>42</position><user-param>p=1</user-param><range-playback>10:70</range-playback>"
				+ "<indexes-playback><index><index-time>0</index-time><index-title>Intro</index-title></index>"
				+ "<index><index-time>65</index-time><index-title>Part 2</index-title></index></indexes-playback></content>"
				+ "<content><id>c2</id><title>No url</title></content>"
				+ "<content><id>c3</id><url>http://cdn.example/b.mp3</url><title>Lesson 2</title></content>"
				+ "<folders><category path=\"Math/Algebra\" thumbnail=\"http://cdn.example/t.png\"/></folders></axis-app>",
				"http://academy.example", null);

		assertEquals("streaming", action.getActionType());
		assertTrue(action.isSecurity());
		assertEquals("user01", action.getWatermarkText());
		// Three content elements give two contents: c2, the one without a url, is left out.
		assertEquals(2, action.getContents().size());
		ContentInfo first = action.getContents().get(0);
		assertEquals("c1", first.getId());
		assertEquals("user01", first.getRUserId());
		assertEquals("k9", first.getSpkId());
		// The spk-id is copied into the content and also into the static DrmChecker.spkId.
		assertEquals("k9", DrmChecker.spkId);
		// The title comes back with "::1" appended.
		assertEquals("Lesson 1::1", first.getRTitle());
		// The text "true" is stored as "1".
		assertEquals("1", first.getMirroringEnable());
		assertEquals(90, first.getLimitTerm());
		assertEquals(42, first.getSvcLastPlayPosition());
		// The user-param value is kept in the field that getUserAgent reads.
		assertEquals("p=1", first.getUserAgent());
		assertEquals("10", first.getKind());
		// The range-playback value "10:70" is split at the colon into kind "10" and detail "70".
		assertEquals("70", first.getDetail());
		assertEquals(2, first.getIndexList().size());
		// An index-time of 65 becomes the second index's offset.
		assertEquals(65, first.getIndexList().get(1).getOffset());
		assertEquals("Part 2", first.getIndexList().get(1).getName());
		assertEquals("c3", action.getContents().get(1).getId());
		// A content without a position element reports -1.
		assertEquals(-1, action.getContents().get(1).getSvcLastPlayPosition());
		assertEquals("http://cdn.example/t.png", action.getCategoryInfos().get(0).getThumbnailUrl());

		// Without an action-type the whole action parses to null, even when a user-id is present.
		assertNull(new ActionInfoParser().parseActionXml("<axis-app><user-id>u</user-id></axis-app>", null, null));
	}

	@Test
	public void paddedOrEmptyNumbersAndAnEmptyQueryDoNotStopTheParse() {
		// The newlines around the error number are trimmed before it is read as 1, while an empty
		// error element makes the reply null.
		assertEquals(1, new AuthInfoParser().parse("<response><error>\n1\n</error>" + SITE + "<enable>n</enable></response>").getAuthResult());
		assertNull(new AuthInfoParser().parse("<response><error></error>" + SITE + "<enable>y</enable></response>"));

		ContentInfo content = new ActionInfoParser().parseActionXml("<axis-app><action-type>streaming</action-type><user-id>u</user-id>"
				+ "<content><id>c1</id><url>http://cdn.example/a.mp4?</url><title>T</title><indexes-playback><index>"
				+ "<index-time></index-time><index-title>Intro</index-title></index></indexes-playback></content></axis-app>",
				"http://academy.example", null).getContents().get(0);
		// An empty index-time neither drops the index nor stops the parse.
		assertEquals("Intro", content.getIndexList().get(0).getName());
		// A url ending in a bare question mark comes back unchanged as the encoded URL.
		assertEquals("http://cdn.example/a.mp4?", content.getEncodedUrl());
	}
}
