/*
 * Exercises the Swing dictionary end to end. Before each test, main builds the window on the event
 * thread, the visible ArabicDictionary frame is picked from all frames, and find pulls its search
 * field and results pane out of the component tree. Each test then types into the field or clicks
 * items of the first menu and reads the window back.
 */
package org.evmelin.ardict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Each test starts the program through main and works its window on the event thread.
public class ArabicDictionaryTest {
  private JFrame frame;
  private JTextField search;
  private JEditorPane entries;

  @Before
  public void start() throws Exception {
    SwingUtilities.invokeAndWait(() -> ArabicDictionary.main(new String[0]));
    // If several visible ArabicDictionary frames exist, the last one listed wins; if none does,
    // frame stays null and the next line throws.
    for (Frame f : Frame.getFrames())
      if (f instanceof ArabicDictionary && f.isVisible()) frame = (JFrame)f;
    search = find(frame.getContentPane(), JTextField.class);
    entries = find(frame.getContentPane(), JEditorPane.class);
  }

  @After
  public void close() throws Exception {
    SwingUtilities.invokeAndWait(() -> frame.dispose());
  }

  /**
   * Depth-first in component order, testing each child before descending, so the first match found
   * is returned; null means no match anywhere below parent.
   */
  private static <T> T find(Container parent, Class<T> type) {
    for (Component c : parent.getComponents()) {
      if (type.isInstance(c)) return type.cast(c);
      if (c instanceof Container) {
        T found = find((Container)c, type);
        if (found != null) return found;
      }
    }
    return null;
  }

  private JMenuItem menuItem(String text) {
    // Relies on Settings being the first menu, which mainOpensTheWindow checks.
    JMenu settings = frame.getJMenuBar().getMenu(0);
    for (int i = 0; i < settings.getItemCount(); ++i)
      if (settings.getItem(i).getText().equals(text)) return settings.getItem(i);
    throw new AssertionError("no menu item " + text);
  }

  // types the text and waits for the search to replace the results; returns their text
  private String lookUp(String text) throws Exception {
    // The one-element array lets the event-thread lambda hand a value back to the test thread once
    // invokeAndWait returns.
    String[] html = new String[1];
    SwingUtilities.invokeAndWait(() -> { html[0] = entries.getText(); search.setText(text); });
    String before = html[0];
    // Polls every 50 ms for up to 5000 ms, so each lookUp must show different results from the one
    // before or the test fails.
    for (long end = System.currentTimeMillis() + 5000; before.equals(html[0]); Thread.sleep(50)) {
      assertTrue("no results for " + text, System.currentTimeMillis() < end);
      SwingUtilities.invokeAndWait(() -> html[0] = entries.getText());
    }
    // Plain document text rather than HTML, so the contains checks see words without markup.
    return entries.getDocument().getText(0, entries.getDocument().getLength());
  }

  @Test
  public void mainOpensTheWindow() {
    assertTrue(frame.isVisible());
    assertEquals("Arabic Dictionary", frame.getTitle());
    assertEquals("Settings", frame.getJMenuBar().getMenu(0).getText());
  }

  @Test
  public void arabicSearchMatchesPrefixesAndAlifForms() throws Exception {
    // A two-letter prefix matches both entries; the longer query below keeps book and drops to
    // write.
    String kt = lookUp("\u0643\u062a");
    assertTrue(kt.contains("to write") && kt.contains("book"));
    String kit = lookUp("\u0643\u0650\u062a");
    assertTrue(kit.contains("book"));
    assertFalse(kit.contains("to write"));
    assertTrue(lookUp("\u0627\u0643").contains("to eat"));
    assertFalse(lookUp("\u0643").contains("book"));
  }

  @Test
  public void englishSearchMatchesWholeWordsPrefixesAndSubstrings() throws Exception {
    String write = lookUp("write");
    assertTrue(write.contains("to write"));
    assertFalse(write.contains("writer"));
    // A final dot turns the query into a substring search, which is the rule the help text states.
    String rit = lookUp("rit.");
    assertTrue(rit.contains("to write") && rit.contains("writer"));
    assertFalse(lookUp("WRITE").contains("writer"));
    // A trailing hyphen makes a prefix search, reaching writer as well.
    String prefix = lookUp("write-");
    assertTrue(prefix.contains("to write") && prefix.contains("writer"));
    // A bare fragment matches only whole words, so wr finds nothing containing write.
    assertFalse(lookUp("wr").contains("write"));
  }

  @Test
  public void enterSelectsTheSearchText() throws Exception {
    SwingUtilities.invokeAndWait(() -> { search.setText("book"); search.postActionEvent(); });
    assertEquals("book", search.getSelectedText());
  }

  @Test
  public void settingsResizeTheText() throws Exception {
    SwingUtilities.invokeAndWait(() -> menuItem("Larger text").doClick());
    // 36 × 1.2 = 43.2, so Larger text scales the starting size of 36 by 1.2; the looser tolerance
    // below allows for rounding on the way back.
    assertEquals(43.2f, search.getFont().getSize2D(), 0.01f);
    SwingUtilities.invokeAndWait(() -> menuItem("Smaller text").doClick());
    assertEquals(36f, search.getFont().getSize2D(), 0.5f);
  }

  @Test
  public void helpShowsTheRules() throws Exception {
    // invokeLater, because a modal dialog would hold invokeAndWait until closed; the test thread
    // polls for the dialog instead.
    SwingUtilities.invokeLater(() -> menuItem("Help").doClick());
    JDialog dialog = null;
    for (long end = System.currentTimeMillis() + 5000; dialog == null; Thread.sleep(50)) {
      assertTrue("no help dialog", System.currentTimeMillis() < end);
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isVisible()) dialog = (JDialog)w;
    }
    String text = (String)find(dialog.getContentPane(), JOptionPane.class).getMessage();
    // Disposed before asserting, so a failed check leaves no dialog open.
    dialog.dispose();
    assertTrue(text.contains("with a final dot (.) it searches for every occurrence"));
  }
}
