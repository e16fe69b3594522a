import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A scripted scene over a level: timed tracks (ms from its start on the level clock) of actor moves, camera pans and
 * sprites, each interpolated linearly from its start point to its end point. It draws the whole level picture and
 * closes itself (state.setState("")) once its last track has ended. Keys do nothing in it.
 */
final class Transition implements Screen {
   private final SideScrollingState state;
   private final Level level;
   private final long start;
   /**
    * Per track: kind (0 actor, 1 camera, 2 sprite), start, end, x0, y0, x1, y1, then for an actor its action, facing
    * (1 right) and animate (1), for a sprite its animation id, ticks a frame, first and last frame and flipped (1).
    */
   private final Vector tracks = new Vector();
   private final Vector actors = new Vector();
   private int end;

   public Transition(SideScrollingState state, Level level, String title, String text, boolean skippable, BitmapFont font, boolean fade) {
      this.state = state;
      this.level = level;
      this.start = Engine.getTime(1);
   }

   public final void addActorMove(int start, int end, int from, int to, int x0, int y0, int x1, int y1, Entity actor, int action, boolean visible, boolean facingRight, boolean animate) {
      this.add(new int[]{0, start, end, x0, y0, x1, y1, action, facingRight ? 1 : 0, 0, 0, animate ? 1 : 0}, actor);
   }

   public final void addCameraPan(int start, int end, int from, int to, int x0, int y0, int x1, int y1) {
      this.add(new int[]{1, start, end, x0, y0, x1, y1, 0, 0, 0, 0, 0}, null);
   }

   public final void addSprite(int start, int end, int from, int to, int x0, int y0, int x1, int y1, int animationId, int ticks, int firstFrame, int lastFrame, boolean flipped) {
      this.add(new int[]{2, start, end, x0, y0, x1, y1, animationId, Math.max(1, ticks), firstFrame, lastFrame, flipped ? 1 : 0}, null);
   }

   private void add(int[] track, Entity actor) {
      this.tracks.addElement(track);
      this.actors.addElement(actor);
      this.end = Math.max(this.end, track[2]);
   }

   /** Places the actors and the camera of every started track (later tracks win); closes the scene after the last. */
   public final void update() {
      final int time = this.time();
      for(int i = 0; i < this.tracks.size(); ++i) {
         final int[] track = (int[])this.tracks.elementAt(i);
         if(time >= track[1]) {
            final int x = at(track, 3, time);
            final int y = at(track, 4, time);
            if(track[0] == 0) {
               final Entity actor = (Entity)this.actors.elementAt(i);
               actor.setPosition(x, y);
               actor.facingRight = track[8] == 1;
               if(actor instanceof Player) {
                  ((Player)actor).act(track[7], track[11] == 1);
               }
            } else if(track[0] == 1) {
               this.level.setCamera(x, y);
            }
         }
      }

      if(time >= this.end) {
         this.state.setState("");
      }
   }

   public final void draw(Graphics graphics) {
      final Level level = this.level;
      level.drawBackground(graphics);
      level.drawTiles(graphics);
      this.drawAll(graphics, level.statics);
      for(int i = 0; i < level.spikeRows.length; ++i) {
         if(level.spikeRows[i] != null) {
            this.drawAll(graphics, level.spikeRows[i]);
         }
      }
      this.drawAll(graphics, level.containers);
      this.drawAll(graphics, level.pickups);
      for(int i = 0; i < level.enemies.length; ++i) {
         if(level.enemies[i] != null && !level.enemies[i].dying) {
            level.drawEntity(graphics, level.enemies[i], true);
         }
      }
      if(this.state.boss != null && this.state.boss.dissolved) {
         this.state.boss.drawDissolve(graphics);
      }
      if(level.elevator != null) {
         level.drawEntity(graphics, level.elevator, true);
      }
      level.drawEntity(graphics, this.state.getPlayer(), true);

      final int time = this.time();
      for(int i = 0; i < this.tracks.size(); ++i) {
         final int[] track = (int[])this.tracks.elementAt(i);
         if(track[0] == 2 && time >= track[1] && time < track[2]) {
            Engine.getAnimation(track[7]).draw(graphics, at(track, 3, time) + level.scrollX, at(track, 4, time) + level.scrollY, track[9] + time / (50 * track[8]) % (track[10] - track[9] + 1), Graphics.TOP | Graphics.LEFT, track[11] == 1);
         }
      }
      level.drawMidground(graphics);
      level.drawForeground(graphics);
   }

   public final void resume() {
   }

   public final void pause() {
   }

   public final void onHide() {
   }

   public final boolean keyPressed(int key) {
      return true;
   }

   public final boolean keyReleased(int key) {
      return true;
   }

   private int time() {
      return (int)(Engine.getTime(1) - this.start);
   }

   private void drawAll(Graphics graphics, Entity[] entities) {
      for(int i = 0; i < entities.length; ++i) {
         if(entities[i] != null) {
            this.level.drawEntity(graphics, entities[i], true);
         }
      }
   }

   /** The coordinate at index i (x0 3, y0 4; the end point two further) of the track at the time. */
   private static int at(int[] track, int i, int time) {
      return time >= track[2] ? track[i + 2] : track[i] + (track[i + 2] - track[i]) * (time - track[1]) / (track[2] - track[1]);
   }
}
