import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** One level: its tile map, props, areas, spawners, enemies and shots, and the camera. */
final class Level {
   public SideScrollingState state;
   public String title = "";
   public int scrollType;
   public int scrollLimit;
   public int scrollX;
   public int scrollY;
   public int depth;
   public Zone[] entrances = new Zone[0];
   public Zone bossTrigger;
   public Zone[] climbZones = new Zone[0];
   public Spawner[] spawners = new Spawner[0];
   public Prop[] statics = new Prop[0];
   public Prop[][] spikeRows = new Prop[0][];
   public Prop[] containers = new Prop[0];
   public Pickup[] pickups = new Pickup[8];
   public Projectile[] enemies = new Projectile[10];
   public Prop elevator;
   public Vector actors = new Vector();

   public Level(Rect viewport, int tileSize, SideScrollingState state) {
      this.state = state;
   }

   public final void load(int tileset, int map, int objects) {
   }

   public static boolean intersects(Rect a, Rect b) {
      return a.x < b.x + b.width && b.x < a.x + a.width && a.y < b.y + b.height && b.y < a.y + a.height;
   }

   public static boolean overlapsHorizontally(Rect a, Rect b) {
      return a.x < b.x + b.width && b.x < a.x + a.width;
   }

   public static boolean overlapsVertically(Rect a, Rect b) {
      return a.y < b.y + b.height && b.y < a.y + a.height;
   }

   public final void setCamera(int x, int y) {
   }

   public final boolean checkTrigger(Rect area, byte type) {
      return false;
   }

   public final Rect getView() {
      return new Rect(-this.scrollX, -this.scrollY, Engine.getWidth(), Engine.getHeight());
   }

   public final void drawBackground(Graphics graphics) {
   }

   public final void drawTiles(Graphics graphics) {
   }

   public final void drawMidground(Graphics graphics) {
   }

   public final void drawForeground(Graphics graphics) {
   }

   public final void drawEntity(Graphics graphics, Entity entity, boolean inView) {
   }

   public final int getTileSize() {
      return 16;
   }

   public final void moveEntity(Entity entity, boolean gravity, boolean elevator, boolean simple) {
   }

   public final boolean isPit(int y) {
      return false;
   }

   public final int getHeightInTiles() {
      return 0;
   }

   public final int getWidthInTiles() {
      return 0;
   }

   public final Rect getRespawnPoint() {
      return new Rect();
   }

   public final boolean isScrolling() {
      return false;
   }

   public final void redraw() {
   }
}
