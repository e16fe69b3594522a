/**
 * The game's text from the resource /lang: a line "@Name" starts a language, then a line "ID text" a string
 * ("\n" in the text breaks the line). Ids 97, 98 and 99 are the more-games URL, text, and text in demo mode.
 */
final class Localization {
   public static String[] languageNames;
   private static Localization instance;
   public boolean[] availableLanguages;
   private String[][] strings;
   private int current;

   private Localization() {
      String[] lines = Engine.readLines("/lang");
      java.util.Vector names = new java.util.Vector();
      java.util.Vector tables = new java.util.Vector();
      String[] table = null;
      for(int i = 0; i < lines.length; ++i) {
         String line = lines[i];
         if(line.startsWith("@")) {
            names.addElement(line.substring(1));
            table = new String[100];
            tables.addElement(table);
         } else if(table != null && line.length() > 0) {
            int space = line.indexOf(' ');
            table[Integer.parseInt(line.substring(0, space))] = unescape(line.substring(space + 1));
         }
      }

      languageNames = new String[names.size()];
      names.copyInto(languageNames);
      this.strings = new String[tables.size()][];
      tables.copyInto(this.strings);
      this.availableLanguages = new boolean[languageNames.length];
      for(int i = 0; i < this.availableLanguages.length; ++i) {
         this.availableLanguages[i] = true;
      }
   }

   private static String unescape(String text) {
      StringBuffer out = new StringBuffer();
      for(int i = 0; i < text.length(); ++i) {
         if(text.charAt(i) == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n') {
            out.append('\n');
            ++i;
         } else {
            out.append(text.charAt(i));
         }
      }
      return out.toString();
   }

   public static Localization getInstance() {
      if(instance == null) {
         instance = new Localization();
      }

      return instance;
   }

   /** Makes the language the one that getString reads. */
   public final void load(String resource, String unused, int language) {
      this.current = language;
   }

   public final String getString(int id) {
      String text = this.strings[this.current][id];
      return text == null ? this.strings[0][id] : text;
   }

   public final String getMoreGamesText(int language, boolean demo) {
      return this.strings[language][demo ? 99 : 98];
   }

   public final String getMoreGamesUrl(int language) {
      return this.strings[language][97];
   }
}
