/*
 * Stand-in for the DOM abstract-schema interface of the same name (org.w3c.dom.as), which no
 * registry serves: the members that the engine implements and calls.
 */
package org.w3c.dom.as;

public interface DocumentAS {

    ASModel getActiveASModel();

    void setActiveASModel(ASModel activeASModel);

    ASObjectList getBoundASModels();

    void setBoundASModels(ASObjectList boundASModels);

    ASModel getInternalAS();

    void setInternalAS(ASModel as);

    void addAS(ASModel as);

    void removeAS(ASModel as);

    void validate();
}
