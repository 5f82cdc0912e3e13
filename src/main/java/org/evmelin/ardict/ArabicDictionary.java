/*
 * A Swing dictionary window for looking up Arabic words by prefix and English words by whole word,
 * word prefix or substring. The constructor loads a tab-separated word list and a binary
 * first-letter index from the classpath. Each edit to the search field cancels the running lookup
 * and starts a new delayed WordFinder. The worker searches the shared dictionary and index off the
 * event thread and renders the matches as an HTML table. FontedDocument supplies the two font
 * fields, so resizing them restyles the results.
 */
package org.evmelin.ardict;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTMLDocument;

public class ArabicDictionary extends JFrame {
  private static final long serialVersionUID = 1L;

  private JTextField search;
  private JEditorPane entries;
  private Font arabic_font;
  private Font english_font;
  /**
   * Each element is one tab-split line of the word list; formatMatches reads element 0 as the
   * English gloss and element 1 as the Arabic word.
   */
  private List<String[]> dictionary;
  /**
   * Maps an Arabic first letter to the 0-based dictionary positions of the entries listed for it
   * in the index file; findArabicWords scans only these positions.
   */
  private Map<Character,List<Integer>> index;
  /**
   * Holds the most recent lookup so the next edit can cancel it; it is only replaced from document
   * listener callbacks.
   */
  private SwingWorker<String,Void> worker;

  /**
   * Debounced lookup: waits, searches and formats off the event thread, and publishes the HTML
   * only if no newer edit has cancelled it.
   */
  private class WordFinder extends SwingWorker<String,Void> {
    long wait;
    String search_str;
    public WordFinder(String search_str, long wait) {
      this.search_str = search_str;
      this.wait = wait;
    }
    @Override
    protected String doInBackground() {
      // The delay lets quick keystrokes pile up; cancel(true) interrupts this sleep, and the
      // isCancelled check below then skips the search.
      try { Thread.sleep(wait); } catch (InterruptedException e) {}
      if (isCancelled()) return "";
      List<Integer> indices = findWords(search_str);
      if (isCancelled()) return "";
      return formatMatches(indices);
    }
    @Override
    protected void done() {
      // done() runs on the event thread even after cancellation, so this check stops a stale
      // result from overwriting a newer one.
      if (isCancelled()) return;
      try {
        entries.setText(get());
        // Queued after setText so the scroll to the origin runs once the new content is in place,
        // leaving the view at the top of the results.
        SwingUtilities.invokeLater(new Scroller()); // scroll to start
      } catch (InterruptedException | ExecutionException e) {}
    }
  };

  public ArabicDictionary() throws FontFormatException, IOException, URISyntaxException {
    InputStream is = getClass().getResourceAsStream("/ScheherazadeRegOT.ttf");
    // The embedded TrueType font is scaled to 36 points and used for the search field and for the
    // Arabic table cells.
    arabic_font = Font.createFont(Font.TRUETYPE_FONT,is).deriveFont(36f);
    is.close();
    english_font = new Font("SansSerif", Font.PLAIN, 16);

    setTitle("Arabic Dictionary");
    setDefaultCloseOperation(EXIT_ON_CLOSE);
    setSize(400,400);
    setLocationRelativeTo(null);

    JMenuBar menu = new JMenuBar();
    JMenu options = new JMenu("Settings");
    menu.add(options);
    JMenuItem help = new JMenuItem("Help");
    JMenuItem smaller = new JMenuItem("Smaller text");
    JMenuItem larger = new JMenuItem("Larger text");
    options.add(help);
    help.addActionListener(new MenuListener());
    options.add(smaller);
    smaller.addActionListener(new MenuListener());
    options.add(larger);
    larger.addActionListener(new MenuListener());
    setJMenuBar(menu);

    setLayout(new BorderLayout());

    search = new JTextField();
    search.setFont(arabic_font);
    search.addActionListener(new SearchListener());
    search.getDocument().addDocumentListener(new SearchDocListener());
    entries = new JEditorPane("text/html","");
    entries.setDocument(new FontedDocument());
    entries.setEditable(false);

    add(search, BorderLayout.PAGE_START);
    add(new JScrollPane(entries), BorderLayout.CENTER);

    dictionary = new ArrayList<String[]>();
    BufferedReader br = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/buckwalter-sorted.txt"), StandardCharsets.UTF_8));
    String line;
    while ((line = br.readLine()) != null) {
      String[] words = line.split("\t");
      dictionary.add(words);
    }
    br.close();

    // index file: a Buckwalter character followed by 1-based 16-bit little-endian entry numbers, ended by 0
    index = new HashMap<Character,List<Integer>>();
    byte[] one_char = new byte[1];
    byte[] one_int16 = new byte[2];
    BufferedInputStream bis = new BufferedInputStream(getClass().getResourceAsStream("/buckwalter-sorted.idx"));
    while (bis.read(one_char) > 0) {
      // Masking with 0xFF keeps bytes of 128 and above from turning into negative chars.
      char c = (char)(one_char[0] & 0xFF);
      List<Integer> list = new ArrayList<Integer>();
      while (true) {
        bis.read(one_int16);
        int low = one_int16[0] & 0xFF;
        int high = one_int16[1] & 0xFF;
        // Little-endian: bytes low=0x05, high=0x01 give 1*256+5 = 261, stored below as dictionary
        // position 260.
        int i = high*256 + low;
        if (i == 0) break;
        list.add(i-1);
      }
      // The key is converted to Arabic so that it compares directly with the first character the
      // user types.
      index.put(buckwalterToArabic(c), list);
    }
    bis.close();
  }

  /**
   * Maps a Buckwalter character to the Arabic character at the same position in the parallel
   * string; characters not in the table are returned unchanged.
   */
  private static char buckwalterToArabic(char bw) {
    final String arabic    = "\u0627\u0628\u062a\u062b\u062c\u062d\u062e\u062f\u0630\u0631\u0632\u0633\u0634\u0635\u0636\u0637\u0638\u0639\u063a\u0641\u0642\u0643\u0644\u0645\u0646\u0647\u0648\u064a\u0621\u0625\u0623\u0624\u0626\u0622\u0671\u0670\u0649\u064e\u064f\u0650\u064b\u064c\u064d\u0651\u0652\u0629\u0640";
    final String buckwalter = "AbtvjHxd*rzs$SDTZEgfqklmnhwy'IOW}|{`YauiFNK~op_";
    int index = buckwalter.indexOf(bw);
    if (index >= 0)
      return arabic.charAt(index);
    return bw;
  }

  private static boolean isDiacritic(char c) {
    final String diacritics = "\u0670\u064e\u064f\u0650\u064b\u064c\u064d\u0651\u0652";
    if (diacritics.indexOf(c) >= 0)
      return true;
    return false;
  }

  private static boolean isAlif(char c) {
    final String alifs = "\u0627\u0625\u0623\u0622\u0671";
    if (alifs.indexOf(c) >= 0)
      return true;
    return false;
  }

  private static boolean isArabic(char c) {
    final String arabic = "\u0627\u0628\u062a\u062b\u062c\u062d\u062e\u062f\u0630\u0631\u0632\u0633\u0634\u0635\u0636\u0637\u0638\u0639\u063a\u0641\u0642\u0643\u0644\u0645\u0646\u0647\u0648\u064a\u0621\u0625\u0623\u0624\u0626\u0622\u0671\u0670\u0649\u064e\u064f\u0650\u064b\u064c\u064d\u0651\u0652\u0629\u0640";
    if (arabic.indexOf(c) >= 0)
      return true;
    return false;
  }

  /**
   * Returns true for an empty string too, which lets isPrefixFrom succeed when the entry is used
   * up and only diacritics or nothing remain in the prefix.
   */
  private static boolean isJustDiacritics(String str) {
    for (char c : str.toCharArray())
      if (! isDiacritic(c))
        return false;
    return true;
  }

  /**
   * Check whether str begins with prefix.
   * Tashkeel is ignored if not present in prefix,
   * but handled if present.
   * Alif ignores hamza.
   * pi and si are the current indexes in prefix and str
   */
  private static boolean isPrefixFrom(String prefix, String str, int pi, int si) {
    // Example: a prefix "kb" against an entry "k", diacritic, "b" matches k, skips the diacritic
    // in the entry because the prefix holds a letter there, then matches b and reaches this end.
    if (prefix.length() == pi)
      return true; // done successfully
    if (str.length() == si)
      return isJustDiacritics(prefix); // respects diacritics
    if (prefix.charAt(pi) == str.charAt(si) ||
        (prefix.charAt(pi) == '\u0627' && isAlif(str.charAt(si))))
      return isPrefixFrom(prefix, str, pi+1, si+1);
    else if (! isDiacritic(prefix.charAt(pi)) && isDiacritic(str.charAt(si)))
      return isPrefixFrom(prefix, str, pi, si+1);
    return false;
  }

  private static boolean isPrefix(String prefix, String str) {
    return isPrefixFrom(prefix, str, 0, 0);
  }

  /**
   * Example: "cat." matches "scatter", "cat-" matches "catalog" but not "scatter", and "cat"
   * matches "a cat" but not "catalog"; each match ignores case.
   */
  private static boolean isMatching(String substr, String str) {
    if (substr.endsWith(".")) {
      String real_substr = substr.substring(0, substr.length()-1);
      return str.toLowerCase().contains(real_substr.toLowerCase());
    } else if (substr.endsWith("-")) {
      String real_substr = substr.substring(0, substr.length()-1);
      return str.matches("(?i).*\\b"+real_substr+".*");
    } else
      return str.matches("(?i).*\\b"+substr+"\\b.*");
  }

  // return list of indices into the dictionary
  private List<Integer> findArabicWords(String str) {
    // Narrowing by first letter avoids testing every entry; an exact first character is needed to
    // find a list at all.
    List<Integer> starters = index.get(str.charAt(0));
    List<Integer> result = new ArrayList<Integer>();
    // A single character yields no results, matching the two-character minimum in the help text.
    if (str.length() == 1 || starters == null) return result;
    for (int i : starters)
      if (isPrefix(str, dictionary.get(i)[1]))
        result.add(i);
    return result;
  }

  // return list of indices into the dictionary
  private List<Integer> findEnglishWords(String str) {
    List<Integer> result = new ArrayList<Integer>();
    // The length counts a trailing "." or "-", so "ab." passes this check.
    if (str.length() < 3) return result;
    for (int i = 0; i < dictionary.size(); ++i)
      if (isMatching(str, dictionary.get(i)[0]))
        result.add(i);
    return result;
  }

  private List<Integer> findWords(String str) {
    if (str.length() == 0)
      return new ArrayList<Integer>();
    // Only the first character decides the language, so any input that starts with a non-Arabic
    // character is searched as English.
    if (isArabic(str.charAt(0)))
      return findArabicWords(str);
    else
      return findEnglishWords(str);
  }

  /**
   * Entries are inserted into the HTML as they stand; the arabic and english classes map to font
   * families that FontedDocument turns into the two font fields.
   */
  private String formatMatches(List<Integer> indices) {
    String header = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\n" +
                    "<html><head>\n" +
                    "<style type=\"text/css\"><!--\n" +
                    "table { width: \"90%\" }\n" +
                    ".english { font-family: \"EnglishFont\"; text-align: \"left\" }\n" +
                    ".arabic  { font-family: \"ArabicFont\"; text-align: \"right\" }\n" +
                    "--></style></head>\n" +
                    "<body><table>\n";
    StringBuilder result = new StringBuilder(header);
    for (int i : indices) {
      result.append("<tr><td class=\"english\">");
      result.append(dictionary.get(i)[0]);
      result.append("</td><td class=\"arabic\">");
      result.append(dictionary.get(i)[1]);
      result.append("</td></tr>\n");
    }
    result.append("</table></body></html>");
    return result.toString();
  }

  private void changeFontSizeBy(float factor) {
    // Both fonts scale from their integer point sizes, so 36 points made larger gives 43.2 points,
    // and repeated steps compound.
    arabic_font = arabic_font.deriveFont(arabic_font.getSize() * factor);
    english_font = english_font.deriveFont(english_font.getSize() * factor);
    search.setFont(arabic_font);
    // The shared font fields are read by FontedDocument only when the view is rebuilt, so the pane
    // is refreshed to pick up the new sizes.
    entries.updateUI();
  }

  private class FontedDocument extends HTMLDocument {
    private static final long serialVersionUID = 1L;

    /**
     * Any family other than ArabicFont, including none, gets the English font, so text outside the
     * styled cells also uses it.
     */
    public Font getFont(AttributeSet attr) {
      Object family = attr.getAttribute(StyleConstants.FontFamily);
      if (family != null && family.equals("ArabicFont"))
        return arabic_font;
      else
        return english_font;
    }
  }

  private class SearchListener implements ActionListener {
    public void actionPerformed(ActionEvent event) {
      // Pressing Enter selects the whole query, so the next typed text replaces it.
      search.setSelectionStart(0);
      search.setSelectionEnd(search.getText().length());
    }
  }

  private class MenuListener implements ActionListener {
    public void actionPerformed(ActionEvent event) {
      // The items are told apart by their label text; anything other than the two size items shows
      // the help dialog.
      JMenuItem item = (JMenuItem)event.getSource();
      if (item.getText().equals("Smaller text"))
        changeFontSizeBy(1/1.2f);
      else if (item.getText().equals("Larger text"))
        changeFontSizeBy(1.2f);
      else {
        String text =
            "Arabic-English / English-Arabic Dictionary\n" +
            "           by Jane Doe, 2013\n" +
            "\n" +
            "(based on the \"Buckwalter Arabic Wordlist\"\n" +
            " acquired from the Perseus Digital Library)\n" +
            "\n" +
            "Arabic => English:\n" +
            "- searches for words starting with the given text\n" +
            "  (at least 2 characters)\n" +
            "- alif (\u0627) also stands for \u0623/\u0625/\u0622/\u0671 (but you can be specific)\n" +
            "- tashkeel can be omitted (but counts if given)\n" +
            "- verbs are given in dictionary form (past tense)\n" +
            "\n" +
            "English => Arabic:\n" +
            "- searches for whole words (at least 3 characters)\n" +
            "- case insensitive\n" +
            "- with a final hyphen (-) it treats the word as a prefix\n" +
            "- with a final dot (.) it searches for every occurrence";
        JOptionPane.showMessageDialog(null, text);
      }
    }
  }

  private class SearchDocListener implements DocumentListener {
    public void changed() {
      // Cancelling before starting the replacement leaves at most one uncancelled worker, which is
      // the one whose done() updates the results.
      if (worker != null) worker.cancel(true);
      worker = new WordFinder(search.getText(), 300);
      worker.execute();
    }

    public void changedUpdate(DocumentEvent event) { changed(); }
    public void insertUpdate(DocumentEvent event) { changed(); }
    public void removeUpdate(DocumentEvent event) { changed(); }
  }

  private class Scroller implements Runnable {
    public void run() { entries.scrollRectToVisible(new Rectangle()); }
  }

  public static void main(String[] args) {
    // Font loading or reading the bundled files can throw here; the failure is printed and no
    // window is shown.
    try {
      JFrame frame = new ArabicDictionary();
      frame.setVisible(true);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
