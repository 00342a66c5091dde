package com.minetra.adminclient.dialogs;

import com.minetra.core.interfaces.MinetraGroupListIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The base of the dialogs on the user groups of the session's database: a name field.
 */
public abstract class MinetraGroupDialog extends MinetraDialog {
    protected JTextField nameField = new JTextField(20);
    private MinetraSessionIf session;

    public MinetraGroupDialog(String title, MinetraSessionIf session) {
        super(title);
        this.session = session;
    }

    public JPanel buildFieldsPanel() {
        JPanel panel = new JPanel();
        panel.add(new JLabel("Name"));
        panel.add(nameField);
        return panel;
    }

    /**
     * The group list of the session's database.
     */
    public MinetraGroupListIf getGroupList() {
        return session.getDatabase().getGroupList();
    }

    /**
     * Tells whether a group of the given name exists in the session's database.
     */
    public boolean checkNameExists(String name) {
        return getGroupList().hasGroup(name);
    }

    /**
     * A group needs a name.
     */
    public boolean fieldsAreValid() {
        return nameField.getText().length() > 0;
    }
}
