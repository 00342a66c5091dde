package com.minetra.adminclient;

import javax.swing.AbstractAction;

/**
 * The base of the admin client's actions, which its buttons and menu items show.
 */
public abstract class MinetraAction extends AbstractAction {
    /**
     * Creates a new <code>MinetraAction</code> with the given name.
     */
    public MinetraAction(String name) {
        super(name);
    }
}
