/** Sends enemies of one type into a level while its area is in view. */
final class Spawner {
   public Rect area;
   public int enemyType;
   public int deathAnim;
   public int facing;
   public int interval;
   /** 0: enters from the view's edge; 1: appears at the area's position. */
   public int mode;
   public long nextSpawn;

   /** Ready to spawn from the level's start. */
   Spawner(Rect area, int enemyType, int interval, int mode, int facing, int deathAnim) {
      this.area = area;
      this.enemyType = enemyType;
      this.interval = interval;
      this.mode = mode;
      this.facing = facing;
      this.deathAnim = deathAnim;
      this.nextSpawn = -interval;
   }
}
