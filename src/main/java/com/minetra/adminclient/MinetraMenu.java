package com.minetra.adminclient;

import java.awt.Font;

import javax.swing.JMenu;

/**
 * A <code>Font</code> displaying <code>JMenu</code>.
 * 
 */
public class MinetraMenu extends JMenu {
    /**
     * Creates a new <code>MinetraMenu</code>.
     */
    public MinetraMenu(String text, char mnemonic) {
        setText(text);
        // 11-point, the same as MinetraMenuItem.
        Font theFont = new Font("Dialog", Font.PLAIN, 11);
        setFont(theFont);
        setMnemonic(mnemonic);
    }
}
