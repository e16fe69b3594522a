/** Sends enemies of one type into a level while its area is in view. */
final class Spawner {
   public Rect area;
   public int enemyType;
   public int deathAnim;
   public int facing;
   public int interval;
   public int mode;
   public long nextSpawn;
}
