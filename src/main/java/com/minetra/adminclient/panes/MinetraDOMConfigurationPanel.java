package com.minetra.adminclient.panes;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMStringList;

/**
 * Panels that show the parameters of a DOM configuration and change them.
 */
public class MinetraDOMConfigurationPanel {

    /**
     * A check box for each boolean parameter of the configuration: it shows the parameter's value
     * and sets it when it is clicked. A parameter that can't be set shows disabled.
     */
    public static JPanel getBuilderPanel(final DOMConfiguration config) {
        DOMStringList names = config.getParameterNames();
        final JPanel panel = new JPanel(new GridLayout(0, 2));
        for (int i = 0; i < names.getLength(); i++) {
            final String name = names.item(i);
            Object value = config.getParameter(name);
            if (value instanceof Boolean) {
                final JCheckBox box = new JCheckBox(name, ((Boolean) value).booleanValue());
                box.setEnabled(config.canSetParameter(name, Boolean.valueOf(!box.isSelected())));
                box.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        config.setParameter(name, Boolean.valueOf(box.isSelected()));
                        // A parameter may set others, so every box shows its parameter's value again.
                        Component[] boxes = panel.getComponents();
                        for (int j = 0; j < boxes.length; j++) {
                            JCheckBox other = (JCheckBox) boxes[j];
                            other.setSelected(((Boolean) config.getParameter(other.getText())).booleanValue());
                        }
                    }
                });
                panel.add(box);
            }
        }
        return panel;
    }
}
