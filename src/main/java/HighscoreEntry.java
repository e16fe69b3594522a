/** One line of a highscore table. */
final class HighscoreEntry {
   public String name;
   public long score;

   public HighscoreEntry(String name, long score) {
      this.name = name;
      this.score = score;
   }

   public HighscoreEntry(HighscoreEntry other) {
      this(other.name, other.score);
   }
}
