package com.minetra.adminclient.dialogs;

import com.minetra.adminclient.MinetraAction;
import com.minetra.adminclient.MinetraButton;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * The base of the admin client's dialogs: the fields that a subclass builds, above an OK and a
 * Cancel button. OK runs performAction when the fields are valid, and closes the dialog when it
 * succeeds.
 */
public abstract class MinetraDialog extends JDialog {
    /**
     * Creates a new <code>MinetraDialog</code> with the given title.
     */
    public MinetraDialog(String title) {
        setTitle(title);
    }

    /**
     * Builds the fields and the buttons; call it before showing the dialog.
     */
    public void buildDialog() {
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(buildFieldsPanel(), BorderLayout.CENTER);
        JPanel buttons = new JPanel();
        buttons.add(new MinetraButton("OK", 'O', new MinetraAction("OK") {
            public void actionPerformed(ActionEvent e) {
                ok();
            }
        }));
        buttons.add(new MinetraButton("Cancel", 'C', new MinetraAction("Cancel") {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        }));
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
    }

    /**
     * What the OK button does: performAction when the fields are valid; the dialog closes when it
     * succeeds.
     */
    public void ok() {
        if (fieldsAreValid() && performAction()) {
            dispose();
        }
    }

    public abstract JPanel buildFieldsPanel();

    /**
     * Validates the fields; by default they are.
     */
    public boolean fieldsAreValid() {
        return true;
    }

    /**
     * Does what the dialog is for; true on success. By default there is nothing to do.
     */
    public boolean performAction() {
        return true;
    }
}
