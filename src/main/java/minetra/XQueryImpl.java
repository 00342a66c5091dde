/*
 * Compiles an XQuery expression once in the constructor and runs it any number of times with
 * execute or executeOn. A run uses the constructor's context node or one given per call. External
 * variables and extension functions are kept in two maps keyed by ExpandedName. Before each run,
 * boundVariables turns every stored Collection into a fresh Iterator, while a stored Iterator is
 * passed on as the same object. The typed setVariable overloads box primitives and forward to the
 * Object form, which wraps a single value in a one-element set. The document given at construction
 * or set later is passed to every run.
 */
package minetra;

import com.rc.retroweaver.runtime.Autobox;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryParam;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class XQueryImpl implements MinetraXQueryQueryIf
{
    private final XQueryFunctionModule module;
    private final String expr;
    private final DomNode contextNode;
    /**
     * Setting a name a second time replaces the earlier sequence. A value set as an Iterator is
     * kept as it is; other values are kept as a Collection, read anew by every execute.
     */
    private final HashMap<ExpandedName, Object> variables =
            new HashMap<ExpandedName, Object>();
    private final HashMap<ExpandedName, MinetraXQueryExtensionFunctionIf> functions =
            new HashMap<ExpandedName, MinetraXQueryExtensionFunctionIf>();
    private MinetraDocument document;

    /** @deprecated */
    @Deprecated
    public XQueryImpl(String expr, DomNode contextNode, MinetraXQueryParam[] params, MinetraDocument doc)
    {
        // Delegating first compiles the expression, so parameters are stored only after
        // compilation succeeds.
        this(expr, contextNode, doc);
        // Null params is allowed. Each param is stored under an empty first ExpandedName part.
        if(params != null)
            for(final MinetraXQueryParam param : params)
                variables.put(new ExpandedName("", param.getUri(), param.getLocalName()), param.getSequence());
    }

    public XQueryImpl(String expr, DomNode contextNode, MinetraDocument doc) {
    	this.expr = expr;
        this.contextNode = contextNode;
        this.document = doc;
        // Compilation happens here, so a bad expression fails at construction. Module imports are
        // resolved through a ModuleImportResolver built from the context node.
        module = QueryCompiler.compile(this.expr,
                new ModuleImportResolver(this.contextNode));
    }

    public Iterator<? extends MinetraXQueryValueIf> execute() {
        return module.iterate(contextNode, boundVariables(), functions, document);
    }
    
    public Iterator<? extends MinetraXQueryValueIf> executeOn(MinetraNodeIf node) {
        // The cast requires the node to be a DomNode; any other kind throws ClassCastException.
        DomNode newContext = (DomNode) node;
        return module.iterate(newContext, boundVariables(), functions, document);
    }

    private HashMap<ExpandedName, Iterator> boundVariables() {
        HashMap<ExpandedName, Iterator> bound = new HashMap<ExpandedName, Iterator>();
        for (Map.Entry<ExpandedName, Object> e : variables.entrySet())
            bound.put(e.getKey(), e.getValue() instanceof Collection ? ((Collection) e.getValue()).iterator() : (Iterator) e.getValue());
        return bound;
    }

    public void setFunction(String localname, MinetraXQueryExtensionFunctionIf function) {
        // Functions set by local name alone go under the XPath functions namespace URI, with an
        // empty first part.
        functions.put(new ExpandedName("", "http://www.w3.org/2003/05/xpath-functions", localname), function);
    }

    public void setFunction(String uri, String localname, MinetraXQueryExtensionFunctionIf function) {
        // Here the first ExpandedName part comes from the module, while variables always use "".
        functions.put(new ExpandedName(module.getFunctionNamespace(), uri, localname), function);
    }

    public void setVariable(String localname, Iterator sequence) {
        // A null uri goes into the ExpandedName as it is.
        setVariable(null, localname, sequence);
    }

    public void setVariable( String uri, String localname, Iterator sequence )
    {
        variables.put(new ExpandedName("", uri, localname), sequence);
    }

    public void setVariable(String localname, Object value) {
        setVariable(null, localname, value);
    }

    public void setVariable( String uri, String localname, Object value )
    {
        // An Iterator passed as an Object is stored unchanged, as in the Iterator overload. Any
        // other value, null included, becomes a one-element Collection.
        variables.put(new ExpandedName("", uri, localname), value instanceof Iterator ? value : Collections
                .singleton(value));
    }

    public void setVariable(String localname, Object[] sequence) {
        setVariable(null, localname, sequence);
    }

    public void setVariable( String uri, String localname, Object[] sequence )
    {
        // Arrays.asList wraps the array without copying it, so changes made to the array before
        // an execute are seen.
        variables.put(new ExpandedName("", uri, localname), Arrays.asList(sequence));
    }

    public void setVariable(String localname, int value) {
        setVariable(null, localname, value);
    }

    public void setVariable( String uri, String localname, int value )
    {
        // Each primitive overload boxes its value and takes the Object path, so the value ends up
        // stored as a one-element Collection.
        setVariable(uri, localname, Autobox.valueOf(value));
    }

    public void setVariable(String localname, boolean value) {
        setVariable(null, localname, value);
    }

    public void setVariable(String uri, String localname, boolean value) {
        setVariable(uri, localname, Autobox.valueOf(value));
    }

    public void setVariable(String localname, double value) {
        setVariable(null, localname, value);
    }

    public void setVariable(String uri, String localname, double value) {
        setVariable(uri, localname, new Double(value));
    }

    public void setVariable(String localname, float value) {
        setVariable(null, localname, value);
    }

    public void setVariable(String uri, String localname, float value) {
        setVariable(uri, localname, new Float(value));
    }

    public void setVariable(String localname, long value) {
        setVariable(null, localname, value);
    }

    public void setVariable(String uri, String localname, long value) {
        setVariable(uri, localname, new Long(value));
    }
    
    public void setCreationDocument(MinetraDocumentIf doc) {
        // The document must be an MinetraDocument, or the cast throws.
        this.document = (MinetraDocument) doc;
    }
}

// end of file
