import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One level: its tile map and draw layers, props, areas, spawners, enemies and shots, and the camera.
 * Level n loads the tileset animation 93+3(n-1) (a strip of tile frames), the map /lvl/94+3(n-1) (a row of
 * characters a line, KINDS) and the objects /lvl/95+3(n-1) ("keyword numbers..." a line, in tiles, see load).
 */
final class Level {
   /** The map's characters by tile kind: empty, solid, one-way platform, back, middle and front decoration. */
   private static final String KINDS = ".#=-~^";
   /**
    * The order fixes each keyword's list and its case in load.
    */
   private static final String[] KEYS = {"title", "sky", "scroll", "entrance", "trigger", "climb", "spawn", "static", "spikes", "box", "pickup", "elevator", "respawn"};
   public SideScrollingState state;
   public String title = "";
   public int scrollType;
   /** The view's edge it may not scroll back over: left (type 0), right (type 2) or top (type 1). */
   public int scrollLimit;
   public int scrollX;
   public int scrollY;
   public int depth;
   public Zone[] entrances;
   public Zone bossTrigger;
   public Zone[] climbZones;
   public Spawner[] spawners;
   public Prop[] statics;
   public Prop[][] spikeRows;
   public Prop[] containers;
   public Pickup[] pickups = new Pickup[8];
   public Projectile[] enemies = new Projectile[10];
   public Prop elevator;
   public Vector actors = new Vector();
   private final int tileSize;
   private Animation tiles;
   private String[] map;
   private int width;
   private Zone[] triggers;
   private Rect respawn;
   private int sky;
   private boolean scrolling;

   public Level(Rect viewport, int tileSize, SideScrollingState state) {
      this.tileSize = tileSize;
      this.state = state;
   }

   /**
    * Object lines (positions in tiles; a prop's x y is the tile its bottom-left stands in):
    * title TEXT | sky RRGGBB | scroll TYPE | entrance ID X Y TARGETLEVEL TARGETENTRANCE (a 1x2 area) |
    * trigger TYPE X Y W H | climb X Y W H | spawn X Y W H ENEMY INTERVAL MODE FACING DEATHANIM | static X Y |
    * spikes TYPE X Y COUNT | box MODE X Y WEAPON | pickup X Y WEAPON | elevator X Y TOPY | respawn X Y.
    * The player starts at the respawn point unless an entrance has the saved spawn id.
    */
   public final void load(int tileset, int mapId, int objects) {
      final int ts = this.tileSize;
      this.tiles = Engine.getAnimation(tileset);
      this.map = Engine.readLines("/lvl/" + mapId);
      this.depth = this.map.length;
      // The width is the first row's. kindAt reads any shorter row's missing tiles as empty.
      this.width = this.map[0].length();
      Vector[] lists = new Vector[KEYS.length];
      for(int i = 0; i < lists.length; ++i) {
         lists[i] = new Vector();
      }

      String[] lines = Engine.readLines("/lvl/" + objects);
      for(int i = 0; i < lines.length; ++i) {
         String line = lines[i].trim();
         int space = line.indexOf(' ');
         int key = -1;
         // A line with no space after a keyword, or an unknown keyword, is skipped.
         for(int k = 0; space > 0 && k < KEYS.length; ++k) {
            if(KEYS[k].equals(line.substring(0, space))) {
               key = k;
            }
         }

         if(key < 0) {
            continue;
         }

         String rest = line.substring(space + 1).trim();
         if(key == 0) {
            this.title = rest;
            continue;
         } else if(key == 1) {
            this.sky = Integer.parseInt(rest, 16);
            continue;
         }

         // At most 12 numbers a line; runs of spaces are skipped by the end > start test.
         int[] n = new int[12];
         int count = 0;
         int start = 0;
         for(int end = 0; end <= rest.length(); ++end) {
            if(end == rest.length() || rest.charAt(end) == ' ') {
               if(end > start) {
                  n[count++] = Integer.parseInt(rest.substring(start, end));
               }
               start = end + 1;
            }
         }

         Object item = null;
         switch(key) {
         case 2:
            this.scrollType = n[0];
            break;
         case 3:
            item = new Zone(n[0], 0, new Rect(n[1] * ts, n[2] * ts, ts, 2 * ts), n[3], n[4]);
            break;
         case 4:
         case 5:
            // A trigger line has TYPE before X Y W H (offset 1). A climb line has none (offset 0),
            // so its type is 0.
            int offset = 5 - key;
            Zone zone = new Zone(0, offset * n[0], new Rect(n[offset] * ts, n[offset + 1] * ts, n[offset + 2] * ts, n[offset + 3] * ts), 0, 0);
            // Trigger types 0 to 8 mark the boss; the last such line wins.
            if(key == 4 && zone.type <= 8) {
               this.bossTrigger = zone;
            }
            item = zone;
            break;
         case 6:
            item = new Spawner(new Rect(n[0] * ts, n[1] * ts, n[2] * ts, n[3] * ts), n[4], n[5], n[6], n[7], n[8]);
            break;
         case 7:
            item = this.prop(40, n[0], n[1], 0, 0);
            break;
         case 8:
            Prop[] row = new Prop[n[3]];
            for(int k = 0; k < row.length; ++k) {
               row[k] = this.prop(41 + n[0], n[1] + k, n[2], n[0], 0);
            }
            item = row;
            break;
         case 9:
            item = this.prop(43 + n[0], n[1], n[2], n[0], n[3]);
            break;
         case 10:
            Pickup pickup = new Pickup((byte)0, n[2], 236);
            pickup.setPosition(n[0] * ts, (n[1] + 1) * ts - pickup.bounds.height);
            item = pickup;
            break;
         case 11:
            this.elevator = this.prop(46, n[0], n[1], 0, 0);
            // TOPY is a tile row. With y 10 and TOPY 4, the elevator rises 6 tiles above its
            // start.
            this.elevator.topY = this.elevator.bounds.y - (n[1] - n[2]) * ts;
            break;
         default:
            // A player-sized box: with 16-pixel tiles, 14 by 30.
            this.respawn = new Rect(n[0] * ts, n[1] * ts, ts * 7 / 8, ts * 15 / 8);
         }

         if(item != null) {
            lists[key].addElement(item);
         }
      }

      this.entrances = new Zone[lists[3].size()];
      lists[3].copyInto(this.entrances);
      this.triggers = new Zone[lists[4].size()];
      lists[4].copyInto(this.triggers);
      this.climbZones = new Zone[lists[5].size()];
      lists[5].copyInto(this.climbZones);
      this.spawners = new Spawner[lists[6].size()];
      lists[6].copyInto(this.spawners);
      this.statics = new Prop[lists[7].size()];
      lists[7].copyInto(this.statics);
      this.spikeRows = new Prop[lists[8].size()][];
      lists[8].copyInto(this.spikeRows);
      this.containers = new Prop[lists[9].size()];
      lists[9].copyInto(this.containers);
      // Only the first eight pickups are kept.
      for(int i = 0; i < lists[10].size() && i < this.pickups.length; ++i) {
         this.pickups[i] = (Pickup)lists[10].elementAt(i);
      }

      // The limit starts at the map's left edge (type 0), bottom (type 1) or right edge (type 2).
      this.scrollLimit = this.scrollType == 0 ? 0 : this.scrollType == 1 ? this.depth * ts : this.width * ts;
      for(int i = 0; i < this.entrances.length; ++i) {
         // A matching entrance leaves the player and the camera as they are.
         if(this.entrances[i].id == this.state.game.saveGame.spawnId) {
            return;
         }
      }

      Rect start = this.getRespawnPoint();
      this.state.getPlayer().setPosition(start.x, start.y);
      this.setCamera(start.x + start.width / 2, start.y + start.height / 2);
   }

   /** A prop whose bottom-left stands in the tile (x, y). */
   private Prop prop(int animationId, int x, int y, int type, int contents) {
      return new Prop(animationId, x * this.tileSize, (y + 1) * this.tileSize - Engine.getAnimation(animationId).getHeight(), type, contents);
   }

   public static boolean intersects(Rect a, Rect b) {
      // Strict tests, so rectangles only touching edges do not overlap.
      return a.x < b.x + b.width && b.x < a.x + a.width && a.y < b.y + b.height && b.y < a.y + a.height;
   }

   public static boolean overlapsHorizontally(Rect a, Rect b) {
      return a.x < b.x + b.width && b.x < a.x + a.width;
   }

   public static boolean overlapsVertically(Rect a, Rect b) {
      return a.y < b.y + b.height && b.y < a.y + a.height;
   }

   /** Centres the view on the point, inside the map and never back over the scroll limit. */
   public final void setCamera(int x, int y) {
      int w = Engine.getWidth();
      int h = Engine.getHeight();
      // On a map narrower or lower than the screen, the max keeps the view at 0.
      int left = Math.max(0, Math.min(x - w / 2, this.width * this.tileSize - w));
      int top = Math.max(0, Math.min(y - h / 2, this.depth * this.tileSize - h));
      if(this.scrollType == 0) {
         // Type 0 only ratchets right, type 2's right edge only moves left, and the rest only move
         // up.
         left = this.scrollLimit = Math.max(left, this.scrollLimit);
      } else if(this.scrollType == 2) {
         this.scrollLimit = Math.min(left + w, this.scrollLimit);
         left = this.scrollLimit - w;
      } else {
         top = this.scrollLimit = Math.min(top, this.scrollLimit);
      }

      // Compared with the last view before it is replaced; scrollX and scrollY are the view's
      // corner negated.
      this.scrolling = left != -this.scrollX || top != -this.scrollY;
      this.scrollX = -left;
      this.scrollY = -top;
   }

   /** True when a trigger area of the type overlaps the area. */
   public final boolean checkTrigger(Rect area, byte type) {
      for(int i = 0; i < this.triggers.length; ++i) {
         if(this.triggers[i].type == type && intersects(this.triggers[i].area, area)) {
            return true;
         }
      }

      return false;
   }

   public final Rect getView() {
      return new Rect(-this.scrollX, -this.scrollY, Engine.getWidth(), Engine.getHeight());
   }

   public final void drawBackground(Graphics graphics) {
      graphics.setColor(this.sky);
      graphics.fillRect(0, 0, Engine.getWidth(), Engine.getHeight());
   }

   /** Solid tiles, platforms and the back decoration, under the entities. */
   public final void drawTiles(Graphics graphics) {
      this.drawLayer(graphics, 0);
   }

   /** The middle decoration, over the entities. */
   public final void drawMidground(Graphics graphics) {
      this.drawLayer(graphics, 1);
   }

   /** The front decoration, over everything but the HUD. */
   public final void drawForeground(Graphics graphics) {
      this.drawLayer(graphics, 2);
   }

   /** Draws the visible tiles of a layer: a platform shows its top quarter, back decoration its middle, the others their lower half. */
   private void drawLayer(Graphics g, int layer) {
      final int ts = this.tileSize;
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      for(int row = Math.max(0, -this.scrollY / ts); row < this.depth && row * ts + this.scrollY < Engine.getHeight(); ++row) {
         for(int column = Math.max(0, -this.scrollX / ts); column < this.width && column * ts + this.scrollX < Engine.getWidth(); ++column) {
            int kind = this.kindAt(column, row);
            // Kinds 1 to 3 go in layer 0, kind 4 in layer 1 and kind 5 in layer 2; unknown
            // characters (-1) and empty ones are skipped.
            if(kind > 0 && Math.max(0, kind - 3) == layer) {
               int x = column * ts + this.scrollX;
               int y = row * ts + this.scrollY;
               int inset = kind == 3 ? ts / 4 : 0;
               // Solid tiles show whole, platforms their top quarter, back decoration the middle
               // half (a quarter inset on each side), and the rest their lower half.
               g.clipRect(x + inset, kind > 3 ? y + ts / 2 : y + inset, ts - 2 * inset, kind == 1 ? ts : kind == 2 ? ts / 4 : ts / 2);
               this.tiles.draw(g, x, y, kind - 1, Graphics.TOP | Graphics.LEFT);
               // clipRect only narrows, so the previous clip must be put back for each tile.
               g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
         }
      }
   }

   private int kindAt(int column, int row) {
      // An unknown character gives -1, which getTileType treats as empty.
      return column < this.map[row].length() ? KINDS.indexOf(this.map[row].charAt(column)) : 0;
   }

   /** Draws the entity's frame at its box (art wider than the box centred on it and bottom-aligned), mirrored when it faces left. */
   public final void drawEntity(Graphics graphics, Entity entity, boolean inView) {
      Animation animation = entity.getAnimation();
      if(animation == null) {
         return;
      }

      Rect box = entity.bounds;
      int x = box.x + this.scrollX;
      int y = box.y + this.scrollY;
      if(animation.getWidth() > box.width) {
         x -= (animation.getWidth() - box.width) / 2;
         y += box.height - animation.getHeight();
      }

      animation.draw(graphics, x, y, entity.frame, Graphics.TOP | Graphics.LEFT, !entity.facingRight);
   }

   public final int getTileSize() {
      return this.tileSize;
   }

   /** At a world pixel: 0 empty, 1 solid, 2 one-way platform; outside the map 0, beyond its left and right edges 1. */
   public final int getTileType(int x, int y) {
      // The map's sides act as walls. Above and below it is open, so an entity can jump out of the
      // top and fall out of the bottom.
      if(x < 0 || x >= this.width * this.tileSize) {
         return 1;
      } else if(y < 0 || y >= this.depth * this.tileSize) {
         return 0;
      }

      int kind = this.kindAt(x / this.tileSize, y / this.tileSize);
      return kind == 1 || kind == 2 ? kind : 0;
   }

   /** The strongest tile type along a row of pixels: 1 solid over 2 platform over 0. */
   private int rowType(int left, int right, int y) {
      int type = 0;
      // One sample a tile plus the right end, so no column of a wide box is missed; a solid tile
      // ends the search.
      for(int x = left; ; x += this.tileSize) {
         int t = this.getTileType(Math.min(x, right), y);
         if(t == 1) {
            return 1;
         }
         type |= t;
         if(x >= right) {
            return type;
         }
      }
   }

   /** The tile (row or column) holding the pixel coordinate, also left of or above the map. */
   private int cell(int p) {
      // Division truncates toward zero, so p is shifted by 1024 tiles to round down for negatives.
      // With 16-pixel tiles, p -1 gives -1.
      return (p + 1024 * this.tileSize) / this.tileSize - 1024;
   }

   /**
    * Moves the entity by its velocity (after gravity when asked) with tile collision. The player (not simple) also stays
    * in the map and behind the scroll limit, rides the elevator and sets off the spike row it stands on.
    */
   public final void moveEntity(Entity entity, boolean gravity, boolean elevator, boolean simple) {
      final int ts = this.tileSize;
      Rect b = entity.bounds;
      if(gravity) {
         // Capped below a tile a step, so a fall never passes over a whole row.
         entity.velocityY = Math.min(entity.velocityY + ts / 8, ts - 1);
      }

      if(entity.velocityX != 0) {
         b.x += entity.velocityX;
         int edge = entity.velocityX > 0 ? b.x + b.width - 1 : b.x;
         boolean blocked = false;
         for(int y = b.y; ; y += ts) {
            // Samples the leading edge every tile and at the bottom pixel.
            blocked |= this.getTileType(edge, Math.min(y, b.y + b.height - 1)) == 1;
            if(y >= b.y + b.height - 1) {
               break;
            }
         }

         if(blocked) {
            // Snaps the box against the near side of the blocking tile's column.
            b.x = entity.velocityX > 0 ? this.cell(edge) * ts - b.width : (this.cell(edge) + 1) * ts;
            entity.velocityX = 0;
         }
      }

      if(!simple) {
         // The player stays in the map and behind a sideways scroll limit.
         b.x = Math.max(this.scrollType == 0 ? this.scrollLimit : 0, Math.min(b.x, (this.scrollType == 2 ? this.scrollLimit : this.width * ts) - b.width));
      }

      if(entity.velocityY < 0) {
         b.y += entity.velocityY;
         if(this.rowType(b.x, b.x + b.width - 1, b.y) == 1) {
            b.y = (this.cell(b.y) + 1) * ts;
            entity.velocityY = 0;
         }
      } else if(entity.velocityY > 0) {
         // The feet before this step: a one-way platform catches only a box that was at or above
         // its top.
         int bottom = b.y + b.height;
         b.y += entity.velocityY;
         int row = this.cell(b.y + b.height - 1);
         int type = this.rowType(b.x, b.x + b.width - 1, row * ts);
         // Simple entities always land on platforms; the player falls through while dropping. A
         // non-simple entity must be a Player.
         if(type == 1 || type == 2 && bottom <= row * ts && (simple || !((Player)entity).dropping)) {
            b.y = row * ts - b.height;
            entity.velocityY = 0;
            entity.land();
         }
      }

      Prop lift = this.elevator;
      int feet = b.y + b.height;
      // The feet must be within half a tile below the elevator's top.
      if(elevator && lift != null && overlapsHorizontally(b, lift.bounds) && feet >= lift.bounds.y && feet <= lift.bounds.y + ts / 2) {
         b.y += lift.velocityY;
      }

      if(!simple) {
         this.updateSpikeRows(b);
      }
   }

   /** Animates the triggered spike rows (a type-1 row by its head's time) and sets off the type-0 segment the player stands on. */
   private void updateSpikeRows(Rect player) {
      long time = Engine.getTime(1);
      for(int i = 0; i < this.spikeRows.length; ++i) {
         Prop[] row = this.spikeRows[i];
         Prop first = null;
         Prop standing = null;
         for(int k = 0; row != null && k < row.length; ++k) {
            Prop p = row[k];
            if(p == null) {
               continue;
            }

            first = first == null ? p : first;
            int feet = player.y + player.height;
            standing = standing == null && overlapsHorizontally(player, p.bounds) && feet >= p.bounds.y && feet <= p.bounds.y + this.tileSize / 2 ? p : standing;
            // A type-1 row animates as one from its head's trigger time; type-0 segments each have
            // their own.
            long start = p.type == 1 ? row[0].triggerTime : p.triggerTime;
            if(start != -1L) {
               int frames = p.getAnimation().getFrameCount();
               // The animation runs over 1000 ms for type 1 and 250 ms otherwise, then holds its
               // last frame.
               p.frame = (int)Math.min(frames - 1, (time - start) * frames / (p.type == 1 ? 1000 : 250));
            }
         }

         // Only the first segment stood on, only in a type-0 row, and only once.
         if(standing != null && first.type == 0 && standing.triggerTime == -1L) {
            standing.trigger(time);
         }
      }
   }

   /** True when the feet are below the top of the map's last row (or, scrolling up, fell out of the view). */
   public final boolean isPit(int y) {
      return y > (this.depth - 1) * this.tileSize || this.scrollType == 1 && y + this.scrollY > Engine.getHeight() + this.tileSize;
   }

   public final int getHeightInTiles() {
      return this.depth;
   }

   public final int getWidthInTiles() {
      return this.width;
   }

   /** A player-sized box at the respawn point. */
   public final Rect getRespawnPoint() {
      return new Rect(this.respawn);
   }

   /** True while the last setCamera moved the view. */
   public final boolean isScrolling() {
      return this.scrolling;
   }

   /** Fits the view to the screen's size again. */
   public final void redraw() {
      // Passes the view's current middle, so setCamera clamps it again for the new screen size.
      this.setCamera(Engine.getWidth() / 2 - this.scrollX, Engine.getHeight() / 2 - this.scrollY);
   }
}
