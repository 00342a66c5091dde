package com.minetra.adminclient;

import java.awt.Font;

import javax.swing.JMenuItem;

/**
 * A <code>Font</code> displaying <code>JMenuItem</code>.
 * 
 */
public class MinetraMenuItem extends JMenuItem {
    /**
     * Creates a new <code>MinetraMenuItem</code>.
     * 
     * @param myAction the <code>Action</code> for this
     *          <code>JMenuItem</code>
     * @see com.minetra.adminclient.MinetraAction
     */
    public MinetraMenuItem(MinetraAction myAction) {
        super(myAction);
        // The font is set after the Action has configured the item; 11-point, as in MinetraMenu.
        Font theFont = new Font("Dialog", Font.PLAIN, 11);
        setFont(theFont);
    }
}
