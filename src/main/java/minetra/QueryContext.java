package minetra;

import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.error.MinetraException;

import java.net.URL;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;

/**
 * Holds the runtime state of a query evaluation: the context node,
 * variable bindings, extension functions and the modifications
 * accumulated during evaluation.
 */
  
public final class QueryContext implements Cloneable 
{

    /**
     * Static context settings
     */
     
    private StaticContextSettings staticContext;
    
    /**
     * The current namespace scope.
     */
    
    private NamespaceBindings.Scope scope;
        
    /**
     * Holds the node that is implicitly bound to this context.
     */
    
    private DomNode contextNode;
    
    /**
     * Binds names to external iterators
     */
    
    private final Map<ExpandedName, Iterator> boundIterators;
    
    /**
     * Maps URLs to documents.
     */
    
    private Map<URL, MinetraDocumentIf> documentCache = new HashMap<URL, MinetraDocumentIf>();
    
    /**
     * The temporary document, created through the session on first use.
     */
    
    private MinetraDocument temporaryDocument;
    
    /**
     * Contains a value for each multi variable in the compiled expression
     */
     
    private Sequence[] variableValues;

    /**
     * Contains one entry for each declared variable.
     */
     
    private DeclaredVariable[] declaredVars;
    
    /**
     * Sort keys of the current query context
     */
     
    private List<CompiledFunction> sortKeys;
    
    /**
     * List of update operations accumulated during query evaluation
     */
     
    private List<Executable> modifications = new ArrayList<Executable>();
    
    
    /**
     * Calendar created once and then reused
     */
    
    public GregorianCalendar calendar = null;
    
    /**
     * holds named external functions
     */
    private final Map<ExpandedName, com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf> extensionFunctions;
    
    /**
     * Holds a reference to the parent context, or null if none
     */
    private QueryContext parentContext;
    
    /**
     * Contains the line number where execution entered this context.
     * Used for location reporting.
     */
    private int lineNumber;
    
    /**
     * Contains the function call qname that created this querycontext
     * Used for location reporting.
     */
    private ExpandedName callName;
    
    /**
     * Maps namespaces to sub contexts.
     */
    
    private Map<String, QueryContext> subContexts;
    
    /**
     * Pending sort key info, cleared when taken
     */
    
    private SortKeyState pendingInfo;
            
    /**
     * Creates a new query context.
     * 
     * @param context the node that is implicitly bound
     * @param boundIterators bindings for external iterators
     * @param temporaryDocument the temporary document, or null to create it on demand
     * @param numMultiVars number of variable bindings
     * @param sortKeys sort keys of the expression
     * @param declarations declarations for declared variables
     * @param extFunctions bindings for custom external functions
     * @param staticContext configuration for static typing
     */
     
    public QueryContext(DomNode context, Map<ExpandedName, Iterator> boundIterators, 
            MinetraDocument temporaryDocument, 
            int numMultiVars, List<CompiledFunction> sortKeys,
            List<Pair<NameBinding, ExpressionBase>> declarations, 
            Map<ExpandedName, com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf> extFunctions, 
            StaticContextSettings staticContext) 
    {
        this.contextNode = context;
        this.boundIterators = boundIterators;
        this.temporaryDocument = temporaryDocument;
        // All variable slots start as null until setVariable fills them.
        this.variableValues = new Sequence[numMultiVars];
        
        // declarations must not be null; an empty list gives no declared variables.
        int numDeclaredVars = declarations.size();
        this.extensionFunctions = extFunctions;
        
        this.declaredVars = new DeclaredVariable[numDeclaredVars];
        
        for (int i = 0; i < numDeclaredVars; ++i) 
        {
            // Each declared variable is bound to this context, not to any later sub context.
            this.declaredVars[i] = new DeclaredVariable(declarations.get(i).second, this);
        }
        
        this.sortKeys = sortKeys;
        this.staticContext = staticContext;
    }
    
    /**
     * Creates a shallow copy of this object suitable for evaluating a new scope
     */
     
    public QueryContext createSubContext(int numMultiVars, int line, ExpandedName name) {
        // Object.clone is shallow. The sub context shares the parent's maps, declared variables,
        // sort keys and modifications list, so modifications added there land in the parent's
        // list. Only the variable array, parent link, line and name are new.
        try {
            QueryContext newContext = (QueryContext)clone();
            newContext.variableValues = new Sequence[numMultiVars];
            newContext.parentContext = this;
            newContext.lineNumber = line;
            newContext.callName = name;
            
            return newContext;
        }
        catch (CloneNotSupportedException cnse) {
            // Should not occur
            throw new MinetraException(MinetraException.XQUERY_INTERNAL_ERROR);
        }
    }
    
    /**
     * Returns the bound session
     */
                                        
    public AbstractSession getSession() 
    {
        return contextNode.getSession();
    }

    /**
     * Returns a bound iterator, or null
     */
     
    public Iterator getBoundIterator(ExpandedName q) 
    {
        return (Iterator)boundIterators.get(q);
    }
        
    /**
     * Returns the document node containing the implicit context object
     */
    
    public AbstractNodeDocument getContextDocument() 
    {
        // A context node of type 201 is its own document and is returned as a LibraryImpl.
        if (contextNode.getNodeType() == 201)
        {
          return (LibraryImpl)contextNode;
        }
        else
        {
          return contextNode.getContainingDocument();
        }
    }
    
    /**
     * Returns the bound context node
     */
                                        
    public DomNode getContextNode() 
    {
        return contextNode;
    }

    /**
     * Returns the temporary document, creating it through the session on
     * first use
     */
     
    public MinetraDocument getTemporaryDocument() {
        // Created on the first call through the context node's session. Later calls return the
        // same document.
        if (temporaryDocument == null) {
            temporaryDocument = (MinetraDocument) getSession().createTemporaryDocument();
        }
        
        return temporaryDocument;
    }
    
    /**
     * Sets the specified variable value
     */
    
    public void setVariable(int n, Sequence value) 
    {
        // A negative index is ignored rather than stored.
        if (n >= 0) 
          variableValues[n] = value;
    }

    /*
     * The names under which some expressions reach other members of this class.
     */

    /** The document that constructed nodes are created in: the temporary document. */
    public MinetraDocument getDocument() {
        return getTemporaryDocument();
    }

    public MinetraDocument getCreationDocument() {
        return getTemporaryDocument();
    }

    public void bind(int n, Sequence value) {
        setVariable(n, value);
    }

    public void bindSlot(int n, Sequence value) {
        setVariable(n, value);
    }

    public DeclaredVariable getDeclaredVariables(int n) {
        return getDeclaredVar(n);
    }

    public Iterator lookupExternalVariable(ExpandedName q) {
        return getBoundIterator(q);
    }

    public void setSortKeyState(SortKeyState info) {
        setPendingInfo(info);
    }

    /**
     * Returns the value of the specified variable
     */
     
    public Sequence getVariable(int n) 
    {
        return variableValues[n];
    }
    
    /**
     * Returns a declared variable object
     */
    
    public DeclaredVariable getDeclaredVar(int n) 
    {
        return declaredVars[n];
    }
    
    /**
     * Returns all sort keys for the current scope
     */
     
    public List<CompiledFunction> getSortKeys() 
    {
        return sortKeys;
    }

    /**
     * Sets the namespace scope for the current execution context.
     * 
     * @param scope the current namespace scope object
     */
    
    public void setScope(NamespaceBindings.Scope scope) 
    {
        this.scope = scope;
    }
    
    /**
     * Returns the current namespace scope.
     */
    
    public NamespaceBindings.Scope getScope() 
    {
        return scope;
    }
    
    /**
     * Returns the static context settings
     */
     
    public StaticContextSettings getStaticContext() 
    {
        return staticContext;
    }
    
    /**
     * Returns the calendar, creating it on first use with the given offset
     * (if offset == null, offset = Z)
     * @param offset the offset as xs:dayTimeDuration
     * @return The corresponding GregorianCalendar
     */

    public GregorianCalendar getCalendar(String offset) 
    {
        // The offset is used only when the calendar is first built. Later calls return the cached
        // calendar whatever offset they pass.
        if (calendar == null) 
        {
            calendar = new GregorianCalendar();
            calendar.setTimeZone(new SimpleTimeZone(0, "UTC"));
            
            if(offset != null) {
                DayTimeDuration timeZoneValue = new DayTimeDuration(offset);
               
                // The raw offset is in milliseconds: PT5H30M gives (5 * 60 + 30) * 60 * 1000 =
                // 19,800,000.
                calendar.setTimeZone(new SimpleTimeZone(1000 * 60 *
                    (timeZoneValue.getHours() * 60 +
                     timeZoneValue.getMinutes()), "UTC"));
            }
        }

        return calendar;
    }
        
    /**
     * Builds and returns a description of the function call location.
     */
     
    public String getLocation()
    {
      // Builds one line per enclosing call, innermost first, and the root context adds nothing.
      // For example: "\nline 7: f\nline 2: g".
      if (parentContext == null) 
      {
        return "";
      }
      else 
      {
        return "\nline " + lineNumber + ": " + callName + parentContext.getLocation();
      }
    }
    
    /**
     * Returns the map from URLs to documents.
     */
    
    public Map<URL, MinetraDocumentIf> getDocumentCache() 
    {
        return documentCache;
    }
    
    /**
     * Binds the specified query context to the specified namespace
     */
     
    public void bindSubContext(String ns, QueryContext context) {
        // The map is created on the first binding. Binding the same namespace again replaces the
        // earlier context.
        if (this.subContexts == null) {
            subContexts = new HashMap<String, QueryContext>();
        }
    
        subContexts.put(ns, context);
    }
    
    /**
     * Returns the subcontext for a namespace, or null
     */
     
    public QueryContext getSubContext(String ns) {
        if (subContexts != null) {
            return subContexts.get(ns);
        }
        
        return null;
    }
    
    /**
     * Returns the extension function corresponding to the specified name
     * @param name a qname containing the function's signature
     * @return the corresponding function definition, or null if not bound
     */
    
    public com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf getExtensionFunction(ExpandedName name) {
        return extensionFunctions.get(name);
    }

    /**
     * Modifications are kept in insertion order.
     */
    public void addModification(Executable modification) 
    {
        modifications.add(modification);
    }
    
    /**
     * Returns all accumulated modifications, including those of all
     * sub contexts.
     */
     
    public List<Executable> getModifications()
    {
        // Sub context modifications are appended to a copy of this context's own list. Without
        // sub contexts the own list is returned directly.
        List<Executable> result = modifications;
        if (subContexts != null) {
            result = new ArrayList<Executable>(modifications);
            Iterator subIter = subContexts.values().iterator();

            while(subIter.hasNext()) {
                result.addAll(((QueryContext)subIter.next()).getModifications());
            }
        }
        
        return result;
    }
    
    /**
     * Returns the pending info and clears it, so a second call returns null until setPendingInfo
     * runs again.
     */
    public SortKeyState takePendingInfo() {
        SortKeyState retval;
        retval = pendingInfo;
        pendingInfo = null;
        return retval;
    }
    
    public void setPendingInfo(SortKeyState info) {
        pendingInfo = info;
    }
}
