/*
 * Checks that StringCipher round trips under one licence code and not under another, how
 * AppEventParser reads an axis-app reply, and that XmlDocumentParser refuses a DOCTYPE.
 */
package app.event;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cipher and the event-reply parsing that the external call and the event server share. */
@RunWith(RobolectricTestRunner.class)
public class EventProtocolTest {

	@Test
	public void cipherRoundTripNeedsTheSameLicenceCode() {
		String sealed = StringCipher.encrypt("<action><type>streaming</type></action>", "LIC-1234");
		assertNotNull(sealed);
		assertEquals("<action><type>streaming</type></action>", StringCipher.decrypt(sealed, "LIC-1234"));
		// Decrypting with a different code must not give the plain text back.
		assertNotEquals("<action><type>streaming</type></action>", StringCipher.decrypt(sealed, "LIC-9999"));
	}

	@Test
	public void appEventReplyIsParsed() {
		AppEventParser parser = new AppEventParser();
		// The nested limit-function values are read as numbers: force-baseplayer and
		// hidden-speedrate as ints, max-speedrate as a float.
		AppEventParser.AppEvent event = parser.parse("<axis-app><error>2</error><message>unregistered</message>"
				+ "<push_id>7</push_id><type>notice</type><url>http://x/p</url>"
				+ "<limit-function><force-baseplayer>1</force-baseplayer><max-speedrate>1.5</max-speedrate>"
				+ "<hidden-speedrate>3</hidden-speedrate></limit-function></axis-app>");
		assertEquals(2, event.getErrorCode());
		assertEquals("unregistered", event.getMessage());
		assertEquals("7", event.getPushId());
		assertEquals("notice", event.getType());
		assertEquals("http://x/p", event.getUrl());
		assertEquals(1, event.getForceBasePlayer());
		assertEquals(1.5f, event.getMaxSpeedRate(), 0f);
		assertEquals(3, event.getHiddenSpeedRate());

		// A reply without an error element, or with a root other than axis-app, parses to null.
		assertNull(new AppEventParser().parse("<axis-app><message>no code</message></axis-app>"));
		assertNull(new AppEventParser().parse("<other><error>0</error></other>"));
	}

	@Test
	public void pushUrlBesideAContentUrl() {
		AppEventParser.AppEvent event = new AppEventParser().parse("<axis-app><error>0</error><url>http://x/p</url>"
				+ "<content><id>c1</id><url>http://x/c1.mp4</url></content></axis-app>");
		// The url directly under axis-app is the push URL, while the one inside content is kept
		// apart as the content URL.
		assertEquals("http://x/p", event.getUrl());
		assertEquals("http://x/c1.mp4", event.getContentUrl());
	}

	@Test
	public void doctypeIsRefused() {
		XmlDocumentParser parser = new XmlDocumentParser();
		assertNull(parser.parse("<?xml version=\"1.0\"?><!DOCTYPE a [<!ENTITY x \"y\">]><a>&x;</a>"));
		// Error code 2 marks the refused document, and the next successful parse resets it to 0,
		// so the code reflects only the latest parse.
		assertEquals(2, parser.getErrorCode());
		assertNotNull(parser.parse("<a>b</a>"));
		assertEquals(0, parser.getErrorCode());
	}
}
