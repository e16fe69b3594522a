/** An area of a level: an entrance, the boss trigger, a climb zone or a trigger area. */
final class Zone {
   public int id;
   public int type;
   public Rect area;
   public int targetLevel;
   public int targetEntrance;
}
