/** An area of a level: an entrance, the boss trigger, a climb zone or a trigger area. */
final class Zone {
   public int id;
   public int type;
   public Rect area;
   public int targetLevel;
   public int targetEntrance;

   Zone(int id, int type, Rect area, int targetLevel, int targetEntrance) {
      this.id = id;
      this.type = type;
      this.area = area;
      this.targetLevel = targetLevel;
      this.targetEntrance = targetEntrance;
   }
}
