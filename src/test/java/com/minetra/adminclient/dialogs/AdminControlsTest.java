package com.minetra.adminclient.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.minetra.adminclient.MinetraAction;
import com.minetra.adminclient.MinetraButton;
import com.minetra.adminclient.MinetraMenu;
import com.minetra.adminclient.MinetraMenuItem;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import minetra.TestFederation;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSParser;

/**
 * The README's admin example on a display (CI runs the tests under xvfb-run), in the session of a
 * database user connected behind the licence check (LicenceFreeLogin): the menu opens
 * CreateGroupDialog, whose OK adds the group and refuses a name that exists; the frame's button
 * opens the parser's configuration dialog, whose check boxes set the parser's parameters.
 */
public class AdminControlsTest {

  private static MinetraDriverIf driver;
  private static MinetraSessionIf session;
  private static JFrame frame;

  @BeforeClass
  public static void open() throws Exception {
    Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
    driver = TestFederation.open(TestFederation.create());
    TestFederation.createDatabase(driver, "db");
    session = TestFederation.user(driver, "Administrator", "adminpw", "db");
  }

  @AfterClass
  public static void close() throws Exception {
    if (driver != null) {
      if (frame != null) {
        SwingUtilities.invokeAndWait(() -> frame.dispose());
      }
      session.rollback();
      session.terminate();
      driver.close();
    }
  }

  private static <T extends Component> List<T> find(Container c, Class<T> type, List<T> found) {
    for (Component child : c.getComponents()) {
      if (type.isInstance(child)) {
        found.add(type.cast(child));
      }
      if (child instanceof Container) {
        find((Container) child, type, found);
      }
    }
    return found;
  }

  private static void click(Container c, String text) {
    for (AbstractButton b : find(c, AbstractButton.class, new ArrayList<AbstractButton>())) {
      if (text.equals(b.getText())) {
        b.doClick();
        return;
      }
    }
    throw new AssertionError("no button " + text);
  }

  @Test(timeout = 60000)
  public void theExampleAddsAGroupOnceAndSetsTheParser() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      final CreateGroupDialog createGroup = new CreateGroupDialog(session);
      createGroup.buildDialog();
      DOMImplementationLS ls = (DOMImplementationLS) session.getTemporaryDOMImplementation();
      LSParser parser = ls.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null);
      final MinetraDomBuilderConfigurationDialog parserSettings = new MinetraDomBuilderConfigurationDialog(parser);
      parserSettings.buildDialog();
      MinetraMenu menu = new MinetraMenu("Database", 'D');
      MinetraMenuItem addGroup = new MinetraMenuItem(new MinetraAction("Add group...") {
        public void actionPerformed(ActionEvent e) { createGroup.setVisible(true); }
      });
      menu.add(addGroup);
      frame = new JFrame("Admin");
      JMenuBar bar = new JMenuBar();
      bar.add(menu);
      frame.setJMenuBar(bar);
      frame.getContentPane().add(new MinetraButton("Parser settings", 'P', new MinetraAction("Parser settings") {
        public void actionPerformed(ActionEvent e) { parserSettings.setVisible(true); }
      }), BorderLayout.NORTH);
      frame.pack();
      frame.setVisible(true);

      addGroup.doClick();
      assertTrue(createGroup.isShowing());
      createGroup.nameField.setText("staff");
      click(createGroup.getContentPane(), "OK");
      assertFalse(createGroup.isShowing());
      assertEquals("staff", createGroup.getCreatedGroup().getName());
      assertTrue(session.getDatabase().getGroupList().hasGroup("staff"));

      assertEquals('P', find(frame.getContentPane(), MinetraButton.class, new ArrayList<MinetraButton>()).get(0).getMnemonic());
      click(frame.getContentPane(), "Parser settings");
      assertTrue(parserSettings.isShowing());
      DOMConfiguration config = parser.getDomConfig();
      JCheckBox box = find(parserSettings.getContentPane(), JCheckBox.class, new ArrayList<JCheckBox>())
          .stream().filter(JCheckBox::isEnabled).findFirst().get();
      box.doClick();
      assertEquals(box.isSelected(), config.getParameter(box.getText()));
      parserSettings.dispose();
    });
  }

  @Test(timeout = 60000)
  public void aParameterThatSetsOthersShowsTheirNewValues() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      DOMImplementationLS ls = (DOMImplementationLS) session.getTemporaryDOMImplementation();
      LSParser parser = ls.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null);
      MinetraDomBuilderConfigurationDialog parserSettings = new MinetraDomBuilderConfigurationDialog(parser);
      parserSettings.buildDialog();
      click(parserSettings.getContentPane(), "infoset");
      assertEquals(Boolean.TRUE, parser.getDomConfig().getParameter("infoset"));
      for (JCheckBox box : find(parserSettings.getContentPane(), JCheckBox.class, new ArrayList<JCheckBox>())) {
        assertEquals(box.getText(), parser.getDomConfig().getParameter(box.getText()), box.isSelected());
      }
      parserSettings.dispose();
    });
  }

  @Test(timeout = 60000)
  public void aGroupNameThatExistsIsRefused() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      session.getDatabase().getGroupList().addGroup("readers");
      CreateGroupDialog createGroup = new CreateGroupDialog(session);
      createGroup.buildDialog();
      createGroup.setVisible(true);
      createGroup.nameField.setText("readers");
      click(createGroup.getContentPane(), "OK");
      assertTrue(createGroup.isShowing());
      assertNull(createGroup.getCreatedGroup());
      createGroup.dispose();
    });
  }
}
