package com.minetra.adminclient;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.SwingConstants;

/**
* A <code>Font</code> displaying <code>Action</code> <code>JButton</code>.
* 
*/
public class MinetraButton extends JButton {
    /**
    * Creates a new <code>MinetraButton</code>.
    */
    public MinetraButton(Action myAction) {
        Font theFont = new Font("Dialog", Font.PLAIN, 9);
        setFont(theFont);
        // Equal minimum and maximum keep the button at 45x45 in layouts that honour both.
        setMaximumSize(new Dimension(45, 45));
        setMinimumSize(new Dimension(45, 45));

        setAction(myAction);
        setVerticalTextPosition(SwingConstants.BOTTOM);
        setHorizontalTextPosition(SwingConstants.CENTER);
    }
    /**
    * Creates a new <code>MinetraButton</code>.
    * 
    * @param text the <code>JButton</code> text
    * @param mnemonic the mnemonic
    * @param myAction the <code>Action</code> for this <code>JButton</code>
    * @see MinetraAction
    */
    public MinetraButton(String text, char mnemonic, Action myAction) {
        super(text);

        // The text taken from the Action replaces the one set above; the mnemonic is set after
        // setAction, which would clear it.
        setAction(myAction);
        setMnemonic(mnemonic);
    }
}
