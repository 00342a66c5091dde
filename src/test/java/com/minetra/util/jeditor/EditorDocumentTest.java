package com.minetra.util.jeditor;

import static org.junit.Assert.assertEquals;

import java.awt.Color;

import javax.swing.text.StyleConstants;

import org.junit.Test;

public class EditorDocumentTest {

	private static Color colorAt(EditorDocument document, int offset) {
		return StyleConstants.getForeground(document.getCharacterElement(offset).getAttributes());
	}

	@Test
	public void marksTokensByTheirTypes() throws Exception {
		RETypes types = new RETypes();
		types.addToken("comment", "<!--.*?-->", Color.GREEN);
		types.addToken("tag", "</?[a-z]+>", Color.BLUE);
		types.addToken("entity", "&[a-z]+;", null);
		EditorDocument document = new EditorDocument(types);

		document.insertString(0, "<a>x &amp; <!--c--></a>", null);

		assertEquals(Color.BLUE, colorAt(document, 0));
		assertEquals(Color.BLACK, colorAt(document, 3));
		assertEquals(Color.BLACK, colorAt(document, 5));
		assertEquals(Color.GREEN, colorAt(document, 11));
		assertEquals(Color.BLUE, colorAt(document, 19));

		// an edit marks the tokens again
		document.remove(0, 3);
		assertEquals(Color.BLACK, colorAt(document, 0));
	}

	@Test
	public void anEditKeepsTheMarkOfATagAtTheEndOfTheRangeItMarksAgain() throws Exception {
		RETypes types = new RETypes();
		types.addToken("tag", "</?[a-z]+>", Color.BLUE);
		EditorDocument document = new EditorDocument(types);
		document.insertString(0, new String(new char[500]).replace("\0", "<ab>"), null);
		document.insertString(0, "<ab>", null);
		// the range ends about 1000 characters after the edit, inside the tag at 1004
		assertEquals(Color.BLUE, colorAt(document, 1004));
	}
}
