/*
 * Tests of HttpUtils' text helpers: cutting a value out of a URL, rejecting comment text with
 * special characters, checking mobile numbers and URL-encoding request bodies.
 */
package http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The text rules that the pages, the forms and the request bodies rest on. */
public class HttpUtilsTest {
	@Test
	public void getstrTakesTheTextAfterTheFirstStartUpToTheNextEnd() {
		assertEquals("45", HttpUtils.getstr("a?ID=45&p=2&q", "?ID=", "&"));
		// The end is looked for only after the start, so the leading "]" is ignored and "b" comes
		// back; a missing start or a missing end gives "".
		assertEquals("b", HttpUtils.getstr("x]a[b]c[d]", "[", "]"));
		assertEquals("", HttpUtils.getstr("abc", "[", "]"));
		assertEquals("", HttpUtils.getstr("a[bc", "[", "]"));
	}

	@Test
	public void commentTextMayHoldNoCharacterThatBreaksTheBodyOrThePage() {
		for (String bad : new String[] {"|", "<", ">", "&", "'", "\"", "\\"}) {
			assertTrue(bad, HttpUtils.isExCharx("好店" + bad + "一家"));
		}
		assertFalse(HttpUtils.isExCharx("好店，值得一来! (5/5)"));
	}

	@Test
	public void mobileNumbersAreElevenDigitsFrom13To19() {
		assertTrue(HttpUtils.isMobile("13800138000"));
		assertTrue(HttpUtils.isMobile("19912345678"));
		assertFalse(HttpUtils.isMobile("12800138000"));
		assertFalse(HttpUtils.isMobile("1380013800a"));
		assertFalse(HttpUtils.isMobile("138001380001"));
	}

	@Test
	public void bodiesAreUtf8UrlEncoded() {
		// Encoding is form-style UTF-8: "|" becomes %7C, a space becomes "+", and each Chinese
		// character becomes its three UTF-8 bytes, such as %E5%A5%BD.
		assertEquals("13800138000%7C%E5%A5%BD+%E5%BA%97%7C", HttpUtils.toURLEncoded("13800138000|好 店|"));
	}
}
