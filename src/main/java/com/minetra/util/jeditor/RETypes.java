package com.minetra.util.jeditor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * The token types of an editor: each has a name, a regular expression and a color. The
 * expressions are joined into one pattern, type t being group t+1, so an expression must not hold
 * capturing groups of its own (use (?:...)). A type without a color is recognised but not colored.
 */
public class RETypes  {

	public void addToken(String name, String regex, Color color)  {
		names.add(name);
		regexes.add(regex);
		colors.add(color);
		pattern = null;
	}

	public int getTypeCount()  {
		return names.size();
	}

	public String getName(int type)  {
		return names.get(type);
	}

	public Color getColor(int type)  {
		return colors.get(type);
	}

	public Matcher getMatcher(String input)  {
		if (pattern == null)  {
			StringBuilder all = new StringBuilder();
			for (String regex : regexes)  {
				if (all.length() > 0)
					all.append('|');
				all.append('(').append(regex).append(')');
			}
			pattern = Pattern.compile(all.toString());
		}
		return pattern.matcher(input);
	}

	/**
	 * Adds to the document a style for each colored type, named after the type.
	 */
	public void setStyles(StyledDocument document)  {
		for (int i = 0; i < names.size(); i++)  {
			if (colors.get(i) != null)  {
				Style style = document.addStyle(names.get(i), document.getStyle("default"));
				StyleConstants.setForeground(style, colors.get(i));
			}
		}
	}

	private final List<String> names = new ArrayList<String>();
	private final List<String> regexes = new ArrayList<String>();
	private final List<Color> colors = new ArrayList<Color>();
	private Pattern pattern;
}
