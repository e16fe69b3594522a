/*
 * Saves and restores the settings and highscores as one byte array. load reads three ints and then
 * ten name-score pairs in exactly the order toBytes writes them, so the two must change together.
 * A new instance holds default tables until load replaces them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Record 1: the language (id + 1, 0 for none chosen), the sound mode, and two highscore tables of five, one a game mode. */
final class Preferences {
   public int languageId;
   public int soundMode = 1;
   public int progress;
   public HighscoreEntry[] highscores = new HighscoreEntry[10];

   public Preferences() {
      for(int i = 0; i < this.highscores.length; ++i) {
         // i % 5 restarts each table of five, so each table runs 5000, 4000, 3000, 2000, 1000.
         this.highscores[i] = new HighscoreEntry("---", (5 - i % 5) * 1000L);
      }
   }

   public final void load(byte[] data) throws IOException {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      this.languageId = in.readInt();
      this.soundMode = in.readInt();
      this.progress = in.readInt();
      for(int i = 0; i < this.highscores.length; ++i) {
         // Java evaluates arguments left to right, so the name is read before its score, as
         // written.
         this.highscores[i] = new HighscoreEntry(in.readUTF(), in.readLong());
      }
   }

   public final byte[] toBytes() throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(this.languageId);
      out.writeInt(this.soundMode);
      out.writeInt(this.progress);
      for(int i = 0; i < this.highscores.length; ++i) {
         out.writeUTF(this.highscores[i].name);
         out.writeLong(this.highscores[i].score);
      }
      return bytes.toByteArray();
   }
}
