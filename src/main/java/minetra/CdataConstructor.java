package minetra;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;

/**
 * The <code>CdataConstructor</code> class evaluates a "&lt;![CDATA[...]]&gt;" expression.
 */
public class CdataConstructor extends ExpressionBase
{
	/**
	 * Create a new <code>CdataConstructor</code> with the specified text.
	 */
	public CdataConstructor(ParseLocation info, String text)
	{
		super(info);
		m_cdataText = text;
	}
	
	/**
	 * Return the static result type of this expression.
	 */
	public SequenceTypeInfo resultType()
	{
		return new SequenceTypeInfo((short) 350, (short) 0);
	}
	
	/**
	 * Evaluate the <code>CdataConstructor</code> for the specified context.
	 * @param context the context providing information on the current position and context.
	 * @param ordered whether an ordered result is requested
	 */
	public SequenceResult evaluate(QueryContext context, boolean ordered)
	{
		// Nothing is built here; the CDATA node is created when the result's value is read.
		return new CdataConstructorResult(context);
	}
	
	/**
	 * Return the text of the specified <code>CdataConstructor</code>.
	 */
	public static String getText(CdataConstructor cdata)
	{
		return cdata.m_cdataText;
	}
	
	private String m_cdataText;
	
	private class CdataConstructorResult extends SingleItemResult
	{
		private CdataConstructorResult(QueryContext context)
		{
			super(context);
		}
		
		/**
		 * Return the current value of the sequence
		 */
		public XPathValue getValue()
		{
			Document doc = context.getDocument();
			// Each read creates a new CDATA node in the context document.
			CDATASection cdata = doc.createCDATASection(getText(CdataConstructor.this));
			// The cast requires the document's CDATA nodes to also implement XPathValue.
			return(XPathValue) cdata;
		}
		
		/**
		 *  Always true.
		 */
		public boolean isOrdered()
		{
			return true;
		}
	}
}
