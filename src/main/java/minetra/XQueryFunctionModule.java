/*
 * Runs a compiled XQuery module body in a fresh private context on each call. iterate builds that
 * context, giving each imported module a sub-context bound under its namespace, and then evaluates
 * the body. Results of non-modifying modules are returned lazily. For modifying modules, marked
 * through setModifying before iterate, the results are drained and the pending modifications are
 * executed before the caller sees anything.
 */
package minetra;

import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** A compiled XQuery module that is evaluated in its own private context. */
public class XQueryFunctionModule {
	private final ExpressionBase body;
	private final int varCount;
	private final List<Pair<NameBinding, ExpressionBase>> parameters;
	private final List<CompiledFunction> variables;
	private Map<String, XQueryFunctionModule> importedModules;
	private final String moduleNamespace, functionNamespace; 
	private final StaticContextSettings staticContext;
	/**
	 * Defaults to false, so results come back lazily unless setModifying(true) was called.
	 */
	private boolean modifying  = false;
	
	public XQueryFunctionModule(String moduleNamespace, String functionNamespace, ExpressionBase body, int varCount, List<Pair<NameBinding, ExpressionBase>> parameters, List<CompiledFunction> variables, Map<String, XQueryFunctionModule> importedModules, StaticContextSettings staticContext) {
		this.moduleNamespace = moduleNamespace;
		this.functionNamespace = functionNamespace;
		this.body = body;
		this.varCount = varCount;
		this.parameters = parameters;
		this.variables = variables;
		this.importedModules = importedModules;
		this.staticContext = staticContext;
	}
	
	public Iterator<? extends MinetraXQueryValueIf> iterate(DomNode context, Map<ExpandedName, Iterator> params, Map<ExpandedName, MinetraXQueryExtensionFunctionIf> extFuncs, MinetraDocument creationDoc) {
		QueryContext privateContext = createPrivateContext(context, params, extFuncs, creationDoc);
		SequenceResult result = body.evaluate(privateContext, true);
		if (!modifying)
			return new QueryResultIterator(result);
		else {
			// collect all values first, then apply the pending modifications
			ArrayList<XPathValue> values = new ArrayList<XPathValue>();
			XPathValue val = null;
			// All values are read before any modification runs, so the body is fully evaluated
			// before any update is applied.
			while ((val = result.nextValue()) != null)
				values.add(val);
			// Modifications run in the order the context lists them, only after evaluation has
			// finished.
			List<Executable> mods = privateContext.getModifications();
			for (Executable mod : mods)
				mod.execute();
			return values.iterator();
		}
    }

	private QueryContext createPrivateContext(DomNode context, Map<ExpandedName, Iterator> params, Map<ExpandedName, MinetraXQueryExtensionFunctionIf> extFuncs, MinetraDocument creationDoc) {
		QueryContext privateContext = new QueryContext(context, params, creationDoc, varCount, variables, parameters, extFuncs, staticContext);
		// Each import gets a new context built from the same node, parameters, extension functions
		// and creation document. A module imported by several modules gets a separate context in
		// each.
		if (importedModules != null)
			for (String ns : importedModules.keySet())
				privateContext.bindSubContext(ns, importedModules.get(ns).createPrivateContext(context, params, extFuncs, creationDoc));
		return privateContext;
	}
	
	public List<Pair<NameBinding, ExpressionBase>> getParameters() {
		return parameters;
	}

	public String getModuleNamespace() {
		return moduleNamespace;
	}

	public String getFunctionNamespace() {
		return functionNamespace;
	}

	public void setModifying(boolean modifying) {
		this.modifying = modifying;
	}

	public boolean isModifying() {
		return modifying;
	}
}
