package com.minetra.adminclient.dialogs;

import com.minetra.adminclient.panes.MinetraDOMConfigurationPanel;

import javax.swing.JPanel;

import org.w3c.dom.ls.LSParser;

/*
 * Configures the DOM Parser.
 */

public class MinetraDomBuilderConfigurationDialog extends MinetraDialog {
    private LSParser parser;

    /**
     * Creates a new <code>MinetraDomBuilderConfigurationDialog</code>.
     * @param builder the <code>LSParser</code> associated with this
     *                dialog
     */

    public MinetraDomBuilderConfigurationDialog(LSParser builder) {
        super("Configure DOM Builder");
        this.parser = builder;
    }
    /**
     * Returns the panel that has the fields shown
     * @return a <code>JPanel</code>
     */

    public JPanel buildFieldsPanel() {
        // The panel is built from this parser's DOMConfiguration, so the parser must be non-null
        // by the time the fields are built.
        return MinetraDOMConfigurationPanel.getBuilderPanel(parser.getDomConfig());
    }
}
