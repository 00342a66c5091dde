/*
 * Keeps a Swing styled document syntax-colored while it is edited. Each insert or remove
 * re-tokenizes a region around the change with RETokenizer and applies the style named after each
 * token's type; RETypes installs those styles in the constructor. setTextSettingMode switches
 * inserts from a window around the edit to incremental highlighting from the last insert to the
 * end.
 */
package com.minetra.util.jeditor;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

public class EditorDocument extends DefaultStyledDocument  {
	/**
	 * The default style gets Courier New at size 12; highlightRange resets every range to this
	 * style before coloring it.
	 */
	public EditorDocument(RETypes types)  {
		Style	defstyle = getStyle("default");
		StyleConstants.setFontFamily(defstyle, "Courier New");
		StyleConstants.setFontSize(defstyle, 12);

		this.types = types;
		types.setStyles(this);
	}	

	public void setHighlightAllowed(boolean highlight)  {
		this.highlightAllowed = highlight;
	}	

	/**
	 * True starts a setText pass: settextPos becomes 0, so each insert highlights from the
	 * previous end of text to the new end instead of a window around the offset.
	 */
	public void setTextSettingMode(boolean currentlyCallingSettext)  {
		if (currentlyCallingSettext)
			settextPos = 0;
		else
			settextPos = -1;
	}

	public void insertString(int offset, String str, AttributeSet a) throws BadLocationException  {
		super.insertString(offset, str, a);
		// Normal edits recolor 1000 chars on either side; e.g. inserting 5 chars at 200 requests
		// -800..1205, which highlightRange clamps to 0 and the document length.
		if (settextPos == -1)
			highlightRange(offset - 1000, offset + str.length() + 1000);
		else  {
			highlightRange(settextPos, getLength());
			settextPos = getLength();
		}
	}

	public void remove(int offset, int len) throws BadLocationException  {
		super.remove(offset, len);
		highlightRange(offset - 1000, offset + len + 1000);
	}

	private int findTagBoundary(String str, int pos, boolean forward)  {
		int maxlen = getLength();
		// Walks back to a '<' or forward past a '>' so tokenizing starts and ends at tag edges. It
		// stops at 0 or the document length if none is found.
		while (pos > 0 && pos < maxlen)  {
			if (forward && str.charAt(pos) == '>')
				return pos + 1;
			if (! forward && str.charAt(pos) == '<')
				return pos;
			if (forward)
				pos += 1;
			else
				pos -= 1;
		} // while
		return pos;
	}


	private void highlightRange(int startpos, int endpos)  {
		// With highlighting disabled, edits leave existing attributes untouched.
		if (! highlightAllowed)  
			return;
		try  {
			int maxlen = getLength();
			if (startpos < 0)  
				startpos = 0;
			if (endpos > maxlen)  
				endpos = maxlen;

			// Find the start and end of the tag we are in
			String	allstr = getText(0, maxlen);
			// Ends already at the document edges are kept; others are widened so a tag is never
			// split between re-tokenized and untouched text.
			if (startpos != 0)
				startpos = findTagBoundary(allstr, startpos, false);
			if (endpos != maxlen)
				endpos = findTagBoundary(allstr, endpos, true);

			String	str = getText(startpos, endpos - startpos);

			// Reset all attributes in the range to "non-colored"
			setCharacterAttributes(startpos, endpos - startpos, getStyle("default"), true);

			// Tokenize and highlight the range
			RETokenizer tokenizer = new RETokenizer(types, str);
			RETokenizer.Token token;
			int ntypes = types.getTypeCount();

			while ((token = tokenizer.nextToken()) != null)  {
				int start = token.getPos();
				String type = token.getType();
				String text = token.getText();
				int len = text.length();

				// A type is colored only if it has a color, using the style of the same name;
				// token positions are relative to str, hence startpos + start.
				for (int i=0; i<ntypes; i++)  {
					String typname = types.getName(i);
					if (type.equals(typname) && types.getColor(i) != null)  {
						setCharacterAttributes(startpos + start, len, getStyle(typname), false);
					} // if
				} // for
			} // while

		} catch (Exception exc)  {
			// Any failure, such as a bad location, is only printed, so the edit itself still
			// completes.
			exc.printStackTrace();
		} // try
	}

	private RETypes types;
	private boolean highlightAllowed = true;
	/**
	 * -1 means normal editing; otherwise it is the offset up to which text inserted during setText
	 * has been highlighted.
	 */
	private int settextPos = -1;
}
