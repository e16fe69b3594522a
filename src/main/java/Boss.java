import javax.microedition.lcdui.Graphics;

/**
 * A level's end boss at the far end of its arena: a body and two weak points (targets), a firing pattern per
 * type (0 a wall with two guns, 4 a hovering ship, 5 a walker, 6 a turret pair, 7 the alien heart) and a
 * break-up once both targets are destroyed.
 */
final class Boss {
   /** Body art of types 0, 4, 5, 6 (none), 7; art of their targets (type 6: closed turret, 228 open). */
   private static final int[] BODY = {221, 223, 225, 0, 229};
   private static final int[] PART = {222, 224, 226, 227, 230};
   private static final int[] HIT_POINTS = {12, 12, 12, 10, 16};
   public Player player;
   public boolean dissolved;
   private final int type;
   private final int index;
   private final Level level;
   private final SideScrollingState state;
   private final Rect body = new Rect();
   private final Rect[] targets = {new Rect(), new Rect()};
   /** x, y of each target as seen on a boss facing left, relative to the body's top left. */
   private final int[] offsets = new int[4];
   private final int[] hitPoints = new int[2];
   private final long[] hitTime = {-1000L, -1000L};
   /** x, y, dx, dy of each piece of the break-up. */
   private final int[] debris = new int[48];
   /** -1 when the boss faces left (the player comes from the left), 1 when it faces right. */
   private final int dir;
   private final int left;
   private final int right;
   private final int floor;
   private boolean active;
   private int speedX = 1;
   private int step;
   private long activeTime;
   private long nextShot;
   private long defeatTime;

   public Boss(int type, Player player, Level level, SideScrollingState state, Rect area) {
      this.type = type;
      // Type 0 uses index 0 and types 4 to 7 use 1 to 4, so type 6 maps to 3, the bodiless entry
      // in BODY.
      this.index = type == 0 ? 0 : type - 3;
      this.player = player;
      this.level = level;
      this.state = state;
      final int tile = level.getTileSize();
      this.dir = level.scrollType == 2 ? 1 : -1;
      this.left = area.x;
      final int mapWidth = level.getWidthInTiles() * tile;
      // The right edge is clipped to the map's width, but only when the map has a width.
      this.right = mapWidth > 0 && area.x + area.width > mapWidth ? mapWidth : area.x + area.width;
      // the floor: the first solid or platform tile below the player's middle, in the middle of the arena
      final int bottom = level.getHeightInTiles() * tile;
      // The search starts at the player's middle and steps down a tile at a time at the arena's
      // middle column.
      int y = player.getHitBox().y + player.getHitBox().height / 2;
      while(y < bottom && level.getTileType((this.left + this.right) / 2, y) == 0) {
         y += tile;
      }

      // Rounds down to the tile's top; with 16-pixel tiles, y 173 gives 160. If nothing is found
      // before the map's bottom, the arena's bottom is used.
      this.floor = y < bottom ? y / tile * tile : area.y + area.height;
      // Type 6 has no body, so its width and height stay 0. The zero width is what touches, paint
      // and the break-up hull test.
      if(this.index != 3) {
         this.body.width = Engine.getAnimation(BODY[this.index]).getWidth();
         this.body.height = Engine.getAnimation(BODY[this.index]).getHeight();
      }

      final Animation part = Engine.getAnimation(PART[this.index]);
      final int w = part.getWidth();
      final int h = part.getHeight();
      final int bw = this.body.width;
      final int bh = this.body.height;
      for(int k = 0; k < 2; ++k) {
         this.targets[k].width = w;
         this.targets[k].height = h;
         this.hitPoints[k] = HIT_POINTS[this.index];
      }

      // Type 6 has a body height of 0, so its body point lies on the floor itself.
      this.body.y = this.floor - bh;
      switch(type) {
      case 0:
         this.setOffsets(4 - w, bh - 70, 4 - w, bh - 28);
         break;
      case 4:
         this.body.x = (this.left + this.right - bw) / 2;
         this.setOffsets(4, bh - 2, bw - 4 - w, bh - 2);
         break;
      case 5:
         this.setOffsets((bw - w) / 2, 2 - h, 4 - w, bh - 26);
         break;
      case 6:
         // no body: two turrets, one on the floor at the far end, one hanging over the middle of the arena
         this.setOffsets(-w - tile, -h, (this.left - this.right - w) / 2, -6 * tile);
         break;
      default:
         this.setOffsets(-w / 2, 8, -w / 2, bh - 24);
         break;
      }

      // Gives the targets a position before the first update; triangle(0, ...) is 0.
      this.place(0L);
   }

   private void setOffsets(int x0, int y0, int x1, int y1) {
      this.offsets[0] = x0;
      this.offsets[1] = y0;
      this.offsets[2] = x1;
      this.offsets[3] = y1;
   }

   /** Moves the body (the ship and the walker move while active) and puts the targets on it. */
   private void place(long time) {
      final int bw = this.body.width;
      if(this.type == 4) {
         if(this.active) {
            this.body.x += this.speedX;
            if(this.body.x < this.left + 4) {
               this.speedX = 1;
            } else if(this.body.x + bw > this.right - 4) {
               this.speedX = -1;
            }
         }

         // The ship hovers seven tiles above the floor and bobs 0 to 8 pixels every 1.6 seconds.
         this.body.y = this.floor - 7 * this.level.getTileSize() + triangle(time, 1600, 8);
      } else {
         // The walker paces the arena less its own width and four tiles. With no room left (range
         // 0 or less) it stays at the far end.
         final int range = this.right - this.left - bw - 4 * this.level.getTileSize();
         // Counting from activeTime makes the walk start at the far end.
         final int x = this.type == 5 && this.active && range > 0 ? triangle(time - this.activeTime, 6000, range) : 0;
         this.body.x = this.dir < 0 ? this.right - bw - x : this.left + x;
      }

      for(int k = 0; k < 2; ++k) {
         final Rect t = this.targets[k];
         // Facing right mirrors the offset from the body's right edge. With bw 100, offset 10 and
         // width 20, x is body.x + 70.
         t.x = this.body.x + (this.dir < 0 ? this.offsets[2 * k] : bw - this.offsets[2 * k] - t.width);
         t.y = this.body.y + this.offsets[2 * k + 1];
      }
   }

   /** Goes from 0 up to size and back down once a period. */
   private static int triangle(long time, int period, int size) {
      final int p = (int)(time % period);
      // With period 1600 and size 8, p 400 gives 4 and p 800 gives 8. time must not be negative,
      // or p is negative.
      return (p < period / 2 ? p : period - p) * size * 2 / period;
   }

   /** Starts the fight once the player is inside the arena, the view shows the boss's end and the camera rests. */
   public final void updateTriggers() {
      final Rect hitBox = this.player.getHitBox();
      final Rect view = this.level.getView();
      final int x = hitBox.x + hitBox.width / 2;
      // Facing left, the view must reach the arena's right edge; facing right, its left edge.
      if(!this.active && x > this.left && x < this.right && (this.dir < 0 ? view.x + view.width >= this.right : view.x <= this.left) && !this.level.isScrolling()) {
         this.active = true;
         this.activeTime = Engine.getTime(1);
         // The first volley comes one second after the fight starts.
         this.nextShot = this.activeTime + 1000L;
      }
   }

   public final void update() {
      final long now = Engine.getTime(1);
      // A defeated boss no longer moves or fires, and every update clears the enemy shots again.
      if(this.dissolved) {
         this.finish();
         return;
      }

      this.place(now);
      if(!this.active || now < this.nextShot) {
         return;
      }

      // The volleys quicken once one target is down.
      final boolean both = this.hitPoints[0] > 0 && this.hitPoints[1] > 0;
      int k = this.step & 1;
      int delay = 700;
      switch(this.type) {
      case 0:
         // the guns take turns at aimed shots, every fourth a spread of three
         this.aim(this.alive(k), this.step % 4 == 3 ? 1 : 0, 0);
         delay = both ? 700 : 450;
         break;
      case 4:
         // bombs (they can be shot down) and aimed shots from the pods in turn
         k = this.alive(this.step >> 1 & 1);
         if((this.step & 1) == 0) {
            // The bomb keeps the ship's sideways speed.
            this.shoot(k, this.speedX, 0, false, 14);
         } else {
            this.aim(k, 0, 0);
         }
         delay = 600;
         break;
      case 5:
         // the gun fires straight ahead, every third shot comes aimed from the head
         k = this.alive(this.step % 3 == 2 ? 0 : 1);
         if(k == 1) {
            this.shoot(1, this.dir * 5, 0, true, 0);
         } else {
            this.aim(0, 0, 0);
         }
         break;
      case 6:
         // the open turret fires a spread of shots that can be shot down
         k = this.isOpen(0) && this.hitPoints[0] > 0 ? 0 : 1;
         this.aim(k, 1, 14);
         delay = 800;
         break;
      default:
         // each beat lobs bouncing spores, every third also a shot that can be shot down
         k = this.alive(k);
         this.shoot(k, this.dir * Engine.random(2, 4), -Engine.random(5, 9), false, 0);
         this.shoot(k, this.dir * Engine.random(1, 3), -Engine.random(7, 10), false, 0);
         if(this.step % 3 == 2) {
            this.aim(this.alive(1 - k), 0, 14);
         }
         delay = both ? 900 : 600;
         break;
      }

      ++this.step;
      this.nextShot = now + delay;
   }

   /** Target k when it still stands, otherwise the other one. */
   private int alive(int k) {
      // Only meaningful while one target stands. Update returns before firing once both are down.
      return this.hitPoints[k] > 0 ? k : 1 - k;
   }

   /** Type 6: the turrets open in turn (the last one stays open); the others are always open. */
   private boolean isOpen(int k) {
      // Turret 0 is open for the first 1.5 seconds after activation, then turret 1, and so on.
      return this.type != 6 || this.hitPoints[1 - k] <= 0 || (Engine.getTime(1) - this.activeTime) / 1500L % 2L == k;
   }

   /** Shots from the middle of target k at the player, spread more or less up and down. */
   private void aim(int k, int spread, int kind) {
      final Rect t = this.targets[k];
      final Rect p = this.player.getHitBox();
      final int dx = p.x + p.width / 2 - t.x - t.width / 2;
      final int dy = p.y + p.height / 2 - t.y - t.height / 2;
      final int ax = Math.abs(dx);
      final int ay = Math.abs(dy);
      // A distance estimate, the larger axis plus half the smaller. dx 30 and dy 40 give 56. The
      // +1 keeps the divisor above zero when the player is at the target's middle.
      final int length = (ax > ay ? ax + ay / 2 : ay + ax / 2) + 1;
      final int speed = this.level.getTileSize() / 4;
      for(int i = -spread; i <= spread; ++i) {
         // Each shot's speed is about a quarter tile per update; the spread adds 2 to dy per step.
         this.shoot(k, dx * speed / length, dy * speed / length + i * 2, true, kind);
      }
   }

   /** One enemy shot from the middle of target k: floating bullets, falling bombs (type 4) or bouncing spores. */
   private void shoot(int k, int dx, int dy, boolean floating, int kind) {
      final int id = floating ? 231 : this.type == 4 ? 232 : 233;
      final Animation a = Engine.getAnimation(id);
      final Rect t = this.targets[k];
      this.state.addEntity(new Actor(t.x + (t.width - a.getWidth()) / 2, t.y + (t.height - a.getHeight()) / 2, 100, false, dx, dy, false, floating, dx > 0, floating ? 3000 : this.type == 4 ? 900 : 2500, false, 0, id, (byte)kind, kind == 14, 1, this.state, 0, this.type == 7, false));
   }

   /** Hurts the player touching the body or a target; a body on the ground also pushes the player out. */
   public final void attack(Player player) {
      final Rect hitBox = player.getHitBox();
      // Destroyed targets come back zero-wide from getTarget and the type 6 body is zero-wide, so
      // neither hurts.
      if(touches(hitBox, this.body) || touches(hitBox, this.getTarget(0)) || touches(hitBox, this.getTarget(1))) {
         player.hit();
         if(this.type != 4 && touches(hitBox, this.body)) {
            // Puts the player's edge against the body's near side. The hovering ship is left out.
            player.bounds.x += this.dir < 0 ? this.body.x - hitBox.x - hitBox.width : this.body.x + this.body.width - hitBox.x;
         }
      }
   }

   private static boolean touches(Rect a, Rect b) {
      // The width test is needed: intersects alone counts a zero-wide rectangle lying strictly
      // inside a.
      return b.width > 0 && Level.intersects(a, b);
   }

   /** Takes hit points from target k (a closed turret takes none); the last target to break defeats the boss. */
   public final void damage(int amount, int k) {
      // Hits are ignored after defeat, on a destroyed target and on a closed turret.
      if(this.dissolved || this.hitPoints[k] <= 0 || !this.isOpen(k)) {
         return;
      }

      final long now = Engine.getTime(1);
      // Drives the 80 ms white flash in paint.
      this.hitTime[k] = now;
      this.hitPoints[k] -= amount;
      if(this.hitPoints[k] > 0) {
         return;
      }

      final Rect t = this.targets[k];
      this.state.getParticles().explode(t.x + t.width / 2, t.y + t.height / 2);
      // Each target is worth 500; the defeat adds 5000, or 20000 for the heart.
      this.state.game.saveGame.stats.score += 500;
      if(this.hitPoints[1 - k] > 0) {
         return;
      }

      this.dissolved = true;
      this.defeatTime = now;
      this.state.game.saveGame.stats.score += this.type == 7 ? 20000 : 5000;
      // The break-up covers the bounding box of both targets and the body, if it has one.
      final Rect hull = new Rect(this.targets[0]);
      for(int i = 1; i < 3; ++i) {
         final Rect r = i == 2 ? this.body : this.targets[1];
         if(r.width > 0) {
            // The far edges must be taken before hull.x and hull.y move, since the width is
            // measured from the old corner.
            final int x1 = Math.max(hull.x + hull.width, r.x + r.width);
            final int y1 = Math.max(hull.y + hull.height, r.y + r.height);
            hull.x = Math.min(hull.x, r.x);
            hull.y = Math.min(hull.y, r.y);
            hull.width = x1 - hull.x;
            hull.height = y1 - hull.y;
         }
      }

      this.state.getParticles().explode(hull.x + hull.width / 2, hull.y + hull.height / 2);
      // Twelve pieces of four values each. Each is thrown sideways and upward from a random point
      // in the hull.
      for(int i = 0; i < this.debris.length; i += 4) {
         this.debris[i] = Engine.random(hull.x, hull.x + hull.width);
         this.debris[i + 1] = Engine.random(hull.y, hull.y + hull.height);
         this.debris[i + 2] = Engine.random(-6, 6);
         this.debris[i + 3] = Engine.random(-10, -2);
      }
   }

   /** Ends its activity at once: its shots (all enemy shots) leave the level. */
   public final void finish() {
      // Going backwards keeps removals from skipping elements. Every non-friendly actor goes, not
      // only this boss's.
      for(int i = this.level.actors.size() - 1; i >= 0; --i) {
         if(!((Actor)this.level.actors.elementAt(i)).friendly) {
            this.level.actors.removeElementAt(i);
         }
      }
   }

   /** The world rectangle of target k; an empty one off the map once it is destroyed. */
   public final Rect getTarget(int k) {
      // A copy, so callers cannot move the target.
      return this.hitPoints[k] > 0 ? new Rect(this.targets[k]) : new Rect(-9999, -9999, 0, 0);
   }

   public final int getType() {
      return this.type;
   }

   public final boolean isActive() {
      return this.active;
   }

   public final boolean isDefeated() {
      return this.dissolved;
   }

   public final void draw(Graphics graphics) {
      this.paint(graphics, 0, false);
   }

   /** The break-up, for about a second: the boss flickers and sinks (the ship falls), pieces fly apart. */
   public final void drawDissolve(Graphics graphics) {
      final int t = (int)(Engine.getTime(1) - this.defeatTime);
      if(t >= 1200) {
         return;
      }

      // The boss shows in alternate 80 ms slices for 800 ms. The clip hides what sinks below the
      // floor; sink reaches 20 at 400 ms and 80 at 800 ms.
      if(t < 800 && t / 80 % 2 == 0) {
         graphics.setClip(0, 0, Engine.getWidth(), this.floor + this.level.scrollY);
         this.paint(graphics, t * t / 8000, true);
         graphics.setClip(0, 0, Engine.getWidth(), Engine.getHeight());
      }

      // Shrinks from 6 pixels to 2 by the last slice (t 1000 to 1199).
      final int size = 6 - t / 250;
      for(int i = 0; i < this.debris.length; i += 4) {
         graphics.setColor(i % 8 == 0 ? 0xffe040 : 0xff6020);
         // Each piece moves dx or dy every 50 ms, with a fall of t²/2500 added; at 1000 ms that is
         // 400 pixels.
         graphics.fillRect(this.debris[i] + this.debris[i + 2] * t / 50 + this.level.scrollX, this.debris[i + 1] + this.debris[i + 3] * t / 50 + t * t / 2500 + this.level.scrollY, size, size);
      }
   }

   /** The body and the targets (all of them, or the standing ones), lowered by sink pixels; hit targets flash. */
   private void paint(Graphics graphics, int sink, boolean all) {
      final long now = Engine.getTime(1);
      final int offsetX = this.level.scrollX;
      final int offsetY = this.level.scrollY + sink;
      // The heart animates at 450 ms a frame, the others at 200.
      final int frame = (int)(now / (this.type == 7 ? 450L : 200L));
      final int anchor = Graphics.TOP | Graphics.LEFT;
      if(this.body.width > 0) {
         Engine.getAnimation(BODY[this.index]).draw(graphics, this.body.x + offsetX, this.body.y + offsetY, frame, anchor, this.dir < 0);
      }

      for(int k = 0; k < 2; ++k) {
         final Rect t = this.targets[k];
         if(all || this.hitPoints[k] > 0) {
            // Only the hanging turret, above the floor, gets a 4-pixel grey line from the top of
            // the screen.
            if(this.type == 6 && t.y < this.floor - t.height) {
               graphics.setColor(0x606060);
               graphics.fillRect(t.x + t.width / 2 - 2 + offsetX, 0, 4, t.y + offsetY);
            }

            // Open-turret art 228 is used only once the fight has started.
            Engine.getAnimation(this.type == 6 && this.isOpen(k) && this.active ? 228 : PART[this.index]).draw(graphics, t.x + offsetX, t.y + offsetY, frame, anchor, this.dir < 0);
            if(now - this.hitTime[k] < 80L) {
               graphics.setColor(0xffffff);
               graphics.fillRect(t.x + offsetX, t.y + offsetY, t.width, t.height);
            }
         }
      }
   }
}
