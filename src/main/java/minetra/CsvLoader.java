package minetra;

import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.MinetraCSVFileLoaderIf;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

/**
 * Writes each CSV line as a row under rootElement. If escape equals enclose, parseEscapedLine is
 * used, otherwise parseEnclosedLine.
 */
public class CsvLoader extends ResultSetXmlLoader implements MinetraCSVFileLoaderIf {
	
	private InputStream input;
	private char separator = ',';
	private char escape;
	/**
	 * escape and enclose both default to the zero char, so unless one is set they are equal and
	 * parseEscapedLine is used.
	 */
	private char enclose;
	private boolean headersIncl = true;
	
	public CsvLoader(InputStream input) {
		super();
		this.input = input;
	}

	public void loadCSVData() {
		// document and rootElement must be set before loading.
		if(document == null || rootElement == null) {
			throw new IllegalArgumentException("Target document or element is null");
		}
		parseStream(input, separator, escape, enclose, headersIncl);
	}

	public void setSeparator(char separator) {
		this.separator = separator;
	}

	public void setEscape(char escape) {
		this.escape = escape;
	}

	public void setEnclose(char enclose) {
		this.enclose = enclose;
	}
	
	public void setHeadersIncl(boolean headersIncl) {
		this.headersIncl = headersIncl;
	}

	private boolean columnNameOrDefault(String columnValue, int index) {
		// Copies the name array on every call, so a header of n columns does about n²/2 copies.
		// Names are appended in reading order.
		String[] columnNames = getColumnNames();
		int length = columnNames == null ? 0 : columnNames.length;
		String[] newNames = new String[length + 1];
		for(int t=0; t<length; t++) {
			newNames[t] = columnNames[t];
		}
		newNames[length] = columnValue;
		this.columnNames = newNames;
		return true;
	}

	private boolean addValue(String columnValue, int index, boolean headers,
			Element elem) {
		// while processing the header row, the value is taken
		// as the next column name
		if(headers && !ignoreHeader) {
			// With ignoreHeader, header values fall through and are written like data. parseStream
			// removes that row afterwards.
			return columnNameOrDefault(columnValue, index);
		}
		
		// check if the column is ignored
		if(!isIgnoredColumn(index)) {
			// if it is stored as an attribute add the attribute, otherwise
			// add an element with text value. 
			if(isColumnAsAttribute(index)) {
				elem.setAttribute(getColumnName(index), columnValue);
			} else {
				appendText(appendElement(elem, getColumnName(index)), columnValue);
			}
			return true;
		}
		
		// Ignored columns add nothing to the row.
		return false;
	}

	// appends one escape char for every pair of escape chars found
	private String unescape(String columnValue, int numEsc, char escape, boolean closed) {
			
		// Escape runs collapse by pairs, e.g. 4 gives two chars and 3 gives one. A closed empty
		// value drops one pair first, so 2 gives "" and 4 gives one char.
		if(closed && columnValue.length() == 0 && numEsc % 2 == 0) {
			numEsc -=2;
		}
		
		if(numEsc % 2 != 0) {
			numEsc--;
		}
		
		if(numEsc > 0) {
			int num = numEsc/2;
			for(int k=0; k<num; k++) {
				columnValue = columnValue + escape;
			}
		}
		
		return columnValue;
	}

	/*
	  Line is only read once - there are no multi-line values allowed
	*/
	public void parseEnclosedLine(String line, char separator, char escape, char enclose, boolean headersIncl,
			boolean processHeaders) {
		
		StringBuffer tokenBuf = new StringBuffer();
		tokenBuf.append(escape);
		tokenBuf.append(enclose);
		tokenBuf.append(separator);
		String useTokens = new String(tokenBuf);
		// With returnDelims true, each separator, escape or enclose char comes back as its own
		// one-char token, so charAt(0) tells delimiters from text runs.
		StringTokenizer tokenizer = new StringTokenizer(line,useTokens, true);

		// A row is appended for every line, including the header line.
		Element row = appendElement(rootElement, getRowName());
		int columnIndex = 1;
		// is value enclosed, i.e. does it start with an enclosing char
		boolean enclOpen = false;
		// is value closed, i.e. does it end with an enclosing char
		boolean enclClose = false;
		// an escaping char was encountered; a directly following enclosing
		// or escaping char is taken literally
		boolean escaped = false;
		// only true if enclosing char has been encountered, used to decide if value
		// should be added when its at the enclosing char
		boolean enclosed = false;
		String columnValue = "";
		
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			char firstChar = token.charAt(0);
			// An escape followed by anything other than an enclose or escape char is dropped from
			// the value.
			if(escaped && (firstChar == enclose || firstChar == escape)) {
				//encountered an enclosing or escaping char, escaped it by adding it
				columnValue += token;
				escaped = false;
				continue;
			} else if (firstChar == escape) {
				escaped = true;    // encountered an unescaped escape char
				continue;
			} else if (firstChar == enclose){
				if(!enclosed) {
					enclosed = true;
				}
				if(enclOpen) {
					// encountered enclosing char that closes value
					enclOpen = false;
					enclClose = true;
				} else {
					// encountered enclosing char that open value
					enclOpen = true;
				}
				continue;
			} else if (firstChar == separator) {
				escaped = false;
				if(enclOpen) {
					// encountered separator char while still inside an enclosed
					// value, add to columnValue and continue
					columnValue += token;
					continue;
				} else if(!enclClose && enclosed) {
					// value was enclosed, but didn't get closed properly,
					// skip the separator
					continue;
				} else {
					// encountered separator char at end of value
					enclClose = false;
					enclosed = false;
					addValue(columnValue, columnIndex, processHeaders, row);
					columnValue = "";
					columnIndex++;
					continue;
				}
			} else {
				// encountered regular char, just add it
				escaped = false;
				columnValue += token;
				continue;
			}
		}

		// The last value is added unless an enclosed value is still open at the end of the line,
		// in which case it is dropped. An empty line still adds one empty value.
		if (enclClose || !enclosed) {
			addValue(columnValue, columnIndex, processHeaders, row);
		}
	}

	/*
	  Parses a single line whose values are quoted with the escape char
	 */
	public void parseEscapedLine(String line, char separator, char escape, boolean headersIncl, boolean processHeaders) {
		// builds string tokenizer for line
		StringBuffer tokenBuf = new StringBuffer();
		tokenBuf.append(escape);
		tokenBuf.append(separator);
		String useTokens = new String(tokenBuf);
		StringTokenizer tokenizer = new StringTokenizer(line,useTokens, true);
		
		Element row = appendElement(rootElement, getRowName());
		int columnIndex = 1;
		// number of found escaping char on value
		int numEsc = 0;
		// overall number of found escaping char
		int totEsc = 0;
		String columnValue = "";
		
		// totEsc parity tracks whether a quoted value is open. A separator seen after an odd total
		// is kept as text.
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			char firstChar = token.charAt(0);
			// Escape chars are only counted here. The run is folded into the value at the next
			// separator or text token.
			if(firstChar == escape) {
				numEsc++;
			} else if(firstChar == separator) {
				if(numEsc > 0) {
					columnValue = unescape(columnValue, numEsc, escape, true);
					totEsc += numEsc;
				}

				if(totEsc % 2 == 0) {
					addValue(columnValue, columnIndex, processHeaders, row);
					columnValue = "";
					columnIndex++;
				} else {
					columnValue += token;
				}
				numEsc = 0;
			} else {
				if(numEsc > 0) {
					columnValue = unescape(columnValue, numEsc, escape, false);
					totEsc += numEsc;
					numEsc = 0;
				}
				columnValue += token;
			}
		}
		
		// nothing comes after the last separator char,
		// but the last value has to be added
		if(numEsc > 0) {
			// totEsc is not updated here because no parity check follows. The last value is added
			// even when the quote count is odd.
			columnValue = unescape(columnValue, numEsc, escape, true);
		}
		addValue(columnValue, columnIndex, processHeaders, row);
	}
	

	private void parseStream(InputStream inputStream, char separator, char escape, char enclose,
			boolean headersIncl) {
		
		// Checked before any reading, so nothing is written when the combination is rejected.
		if(!headersIncl && ignoreHeader) {
			// a header row can only be ignored if the input includes one
			throw new MinetraException(MinetraException.INVALID_INPUT_ERROR);
		}
		
		try {
			// Without a charset, InputStreamReader uses the platform default encoding.
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			try {
			
				String line;
				// Only the first line is treated as the header.
				boolean processHeaders = headersIncl;
				while( (line = reader.readLine()) != null) {
					if(escape == enclose) {
						parseEscapedLine(line, separator, escape, headersIncl, processHeaders);
					} else {
						parseEnclosedLine(line, separator, escape, enclose, headersIncl, processHeaders);
					}
					if(processHeaders) {
						// Removes the header row, which was just appended as rootElement's last child.
						rootElement.removeChild(rootElement.getLastChild());
						processHeaders = false;
					}
				}
			} finally {
			    // Closing the reader also closes the input stream passed to the constructor.
			    reader.close();
			}
		} catch (IOException ex) {
			throw new MinetraException(MinetraException.IO_ERROR, ex);
		}
	}
	
}
