package com.minetra.adminclient.dialogs;

import com.minetra.core.interfaces.MinetraGroupIf;
import com.minetra.core.interfaces.MinetraGroupListIf;
import com.minetra.core.interfaces.MinetraSessionIf;

/**
 * This dialog takes the required information to create a new group.
 * 
 * This creates a new group.
 * 
 */
public class CreateGroupDialog extends MinetraGroupDialog {
    /**
     * Stays null until performAction runs.
     */
    private MinetraGroupIf createdGroup;

    /**
     * Creates a new instance of <code>CreateGroupDialog</code>.
     * @param mySession the <code>MinetraSessionIf</code> we're in
     * 
     */
    public CreateGroupDialog(MinetraSessionIf mySession) {
        super("Add a group", mySession);
    }
    /**
     * Adds a new group to the <code>MinetraGroupListIf</code> and makes it
     * accessible via <code>getCreatedGroup</code>.
     * @return <code>true</code>
     * 
     * @see #getCreatedGroup
     * 
     */
    public boolean performAction() {
        MinetraGroupListIf intern = getGroupList();
        // The name is not rechecked here and true is always returned, so rejecting duplicate names
        // relies on fieldsAreValid.
        createdGroup = intern.addGroup(nameField.getText());
        return true;
    }
    /**
     * Returns the group created by performAction().
     * 
     * @return an <code>MinetraGroupIf</code>, or <code>null</code> if not
     *         created
     * @see com.minetra.adminclient.dialogs.CreateGroupDialog#performAction
     */
    public MinetraGroupIf getCreatedGroup() {
        return createdGroup;
    }
    /**
     * Validates the fields.
     * @return <code>true</code> if the fields are valid
     */
    public boolean fieldsAreValid() {
        // A name already in use fails at once; otherwise the base class checks decide.
        if(!checkNameExists(nameField.getText())) {
            return super.fieldsAreValid();
        }
        else {
            return false;
        }
    }
}
