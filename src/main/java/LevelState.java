/*
 * Holds the saved run and converts it to and from bytes with Data streams. load and toBytes handle
 * the same fields in the same order, so a field added to one must go into the other at the same
 * place. autoFire, scrollX, scrollY and timer are not written, and load leaves their current
 * values alone. clear and resetGame replace the stats for a new level or a new game.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Record 0: the run being played (player, character, level and entrance, stages reached) and its stats. */
final class LevelState {
   /**
    * Three characters, padded with spaces.
    */
   public String playerName = "A  ";
   public int character;
   public int mode;
   public int levelId = 1;
   public int spawnId = -1;
   public boolean facingRight = true;
   public int progress;
   public Stats stats = new Stats();

   /** Lives, score and weapons of the run. */
   static final class Stats {
      public int lives = 6;
      public long score;
      public byte weapon;
      public byte altWeapon;
      public int fireDelay = 250;
      public boolean autoFire = true;
      public int stage;
      public int checkpoint;
      public int scrollX;
      public int scrollY;
      public int timer;
   }

   /** Fresh lives and weapons for the level being played; the score, stage and progress stay. */
   public final void clear() {
      // Lives go back to 6, weapons to 0 and fireDelay to 250, while score, stage and checkpoint
      // carry over.
      Stats fresh = new Stats();
      fresh.score = this.stats.score;
      fresh.stage = this.stats.stage;
      fresh.checkpoint = this.stats.checkpoint;
      this.stats = fresh;
   }

   /** A new game from the first level. */
   public final void resetGame() {
      this.stats = new Stats();
      this.levelId = 1;
      this.spawnId = -1;
      this.progress = 0;
   }

   public final void load(byte[] data) throws IOException {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      // readUTF consumes the two-byte length that writeUTF put in front of the name.
      this.playerName = in.readUTF();
      this.character = in.readInt();
      this.mode = in.readInt();
      this.levelId = in.readInt();
      this.spawnId = in.readInt();
      this.facingRight = in.readBoolean();
      this.progress = in.readInt();
      // Writes into the existing stats object rather than a new one, which is why fields missing
      // from the bytes keep their values.
      this.stats.lives = in.readInt();
      this.stats.score = in.readLong();
      this.stats.weapon = in.readByte();
      this.stats.altWeapon = in.readByte();
      this.stats.fireDelay = in.readInt();
      this.stats.stage = in.readInt();
      this.stats.checkpoint = in.readInt();
   }

   public final byte[] toBytes() throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeUTF(this.playerName);
      out.writeInt(this.character);
      out.writeInt(this.mode);
      out.writeInt(this.levelId);
      out.writeInt(this.spawnId);
      out.writeBoolean(this.facingRight);
      out.writeInt(this.progress);
      out.writeInt(this.stats.lives);
      out.writeLong(this.stats.score);
      out.writeByte(this.stats.weapon);
      out.writeByte(this.stats.altWeapon);
      out.writeInt(this.stats.fireDelay);
      out.writeInt(this.stats.stage);
      out.writeInt(this.stats.checkpoint);
      // With the default name, the result is 52 bytes: 5 for the name, 1 for the boolean, 2 for
      // the weapons, 8 for the score and 36 for nine ints.
      return bytes.toByteArray();
   }
}
