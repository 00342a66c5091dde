package minetra;

import com.rc.retroweaver.runtime.Autobox;

import java.util.Stack;
import java.util.Vector;

/**
 * Keeps track of the scope of visibility of variable declaration.
 */
public class VariableScope {

    /**
     * Each pushScope records the variable count. popScope truncates back to it, dropping
     * everything declared since; popping an empty stack throws EmptyStackException.
     */
    private Stack<Integer> scopeStack = new Stack<Integer>();
    private Vector<NameBinding> variables = new Vector<NameBinding>();

    public void pushScope() {
        scopeStack.push(Autobox.valueOf(variables.size()));
    }

    public void popScope() {
        int oldsize = ((Integer) scopeStack.pop()).intValue();
        variables.setSize(oldsize);
    }

    public NameBinding declareVariable(ExpandedName name, boolean isUnit, boolean isDeclared) {
        NameBinding var = new NameBinding(name, isUnit, isDeclared);
        variables.add(var);
        return var;
    }

    public NameBinding declareVariable(ExpandedName name, boolean isUnit) {
        return declareVariable(name, isUnit, false);
    }

    public void copyVariable(NameBinding var) {
        NameBinding newVar = new NameBinding(var.name, var.isUnit, var.isDeclared, true);
        // The copy remembers the original's index in cachedIndex.
        newVar.cachedIndex = var.index;
        variables.add(newVar);
    }

    /**
     * Finds the innermost declaration of the given name.
     * @param name the qualified name of the variable to use
     * @return the matching binding, or null if there is none
     */
    public NameBinding findVariable(ExpandedName name) {
        // Searching from the end makes inner declarations shadow outer ones. Each successful
        // lookup counts as a use.
        for (int i = variables.size() - 1; i >= 0; i--) {
            NameBinding binding = (NameBinding) variables.get(i);
            if (name.equals(binding.name)) {
                binding.slot++; // count this reference
                return binding;
            }
        }
        return null;
    }
}
