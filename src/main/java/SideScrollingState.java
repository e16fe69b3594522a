/*
 * Runs one side-scrolling level: initLevel loads the level, player, camera, music and save data,
 * and then update() and draw() are called every frame. update() moves the player, shots, enemies,
 * containers, pickups, spike rows, elevator and boss, and resolves the collisions between them.
 * draw() paints the level from back to front and then the HUD. While subState is set, it takes
 * over drawing, updating and keys; it can be a pause menu, a menu screen, or the scripted
 * Transition that cutscenes use, and closeSubState hands control back. Key events keep dirX, dirY
 * and keysHeld, which getDirection turns into player actions. endLevel starts a one-second timer,
 * after which update writes the exit level and entrance into the saved game and asks Game to load
 * "level". Every timing in the class reads Engine timer 1.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The Game passed to the constructor is both the observer and the owner of the saved game,
 * preferences and shared player reference.
 */
public final class SideScrollingState implements Observer, Screen, Controllable {
	
	/**
	 * This state is reponsible for everything that happens during the sidescrolling levels.
	 * It is also responsible for handling/ initializing the pause menu.
	 * Using the game level, player, camera, and particles, the level is drawn. 
	 * From the current state, the level is updated
	 * KeyPressed and KeyReleased events are dealt with
	 */
	public Game game;
	/**
	 * Owns every entity array. The arrays have a fixed length, so an entity is removed by nulling
	 * its slot and each loop skips null slots.
	 */
	public Level level;
	/**
	 * Camera target in level pixels: the centre of the player's bounds, recomputed after
	 * player.update() in every update.
	 */
	int[] center = new int[2];
	/**
	 * Set to the same player centre as center each frame.
	 */
	int[] prevCenter = new int[2];
	/**
	 * Set when the runtime reports under 600000 bytes. It lowers the on-screen enemy cap and
	 * forces the level music to restart.
	 */
	protected boolean lowMemory;
	/**
	 * True for the first 2000 ms of the level. The title is drawn and gameplay updates are
	 * skipped.
	 */
	protected boolean introActive;
	/**
	 * Set by endLevel. Gameplay stops, and update switches state once stateTimer is 1000 ms old.
	 */
	protected boolean levelEnding;
	
	/**
	 * -1 means no timed phase. While it holds a time, keyReleased swallows every key and
	 * keyPressed swallows gameplay keys.
	 */
	protected long stateTimer = -1; // used for the intro and the level ending
	protected ParticleSystem particles;
	protected Player player;
	/**
	 * Time of the last shot. A new shot needs more than saveGame.stats.fireDelay ms since then.
	 */
	protected long lastFireTime;
	/**
	 * Set by a fire key press and cleared by each shot. Without autoFire, this allows one shot per
	 * press.
	 */
	protected boolean fireReady;
	protected int levelNum;
	/**
	 * Entrance id the next level spawns at. It is written to game.saveGame.spawnId when the level
	 * ends.
	 */
	protected int exitEntrance;
	/**
	 * One-based level number to load next. It also decides the progress stage recorded on exit.
	 */
	protected int exitLevel;
	/**
	 * -1 until an inactive boss is updated, after which it is 1. Once it is 1, entrances no longer
	 * end the level.
	 */
	protected int bossPresent;
	/**
	 * Set by endLevel so that keyPressed ignores gameplay keys for the rest of the level.
	 */
	protected boolean transitionLocked;
	/**
	 * 0 while the player is alive. Otherwise it is the timer-1 time of death, and update respawns
	 * once more than 10 ms have passed.
	 */
	protected long deathTime;
	/**
	 * Blink phase for the climb markers. Markers are drawn only while it is false.
	 */
	protected boolean blinkOn;
	/**
	 * Time of the last blink toggle, which happens every 200 ms.
	 */
	protected long blinkTime;
	/**
	 * Level x positions of up to five climb-zone markers. The first -1 ends the list.
	 */
	protected int[] markers;
	/**
	 * Same object as game.saveGame, assigned in initLevel, so changes here also change the Game's
	 * copy.
	 */
	protected LevelState saveGame;
	/**
	 * True while the constructor runs initLevel. resume() sleeps in 50 ms steps until it clears.
	 */
	protected boolean loading = true;
	/**
	 * keyPressed forwards keys to a subState only while this is false.
	 */
	protected boolean gamePaused = false;
	/**
	 * When non-null, it receives draw, update and key events instead of the level.
	 */
	private Screen subState = null;
	/**
	 * Set for the length of setState, so that draw and update return at once during a switch.
	 */
	private boolean changing = false; 
	
	/**
	 * Frame of the weapon-swap animation in the ammo box. 0 means idle; swapWeapon starts it at 1
	 * and drawAmmo advances it.
	 */
	public int animFrame;
	/**
	 * Time of the last animFrame step. Steps happen every 150 ms.
	 */
	public long animTime;
	public Boss boss;
	
	/**
	 * Horizontal input direction: -1, 0 or 1.
	 */
	public int dirX;
	/**
	 * Vertical input direction: -1, 0 or 1.
	 */
	public int dirY;
	
	/**
	 * The running cutscene, if any. It can equal subState, or stay set underneath a pause menu so
	 * it can be restored later.
	 */
	private Transition transition = null;
	/**
	 * Time of the last action-9 press. A second fire press within 300 ms sends action 10 instead.
	 */
	protected long lastActionTime;
	/**
	 * Held state of the four diagonal keys: index 0 for code 8, 1 for 10, 2 for 14 and 3 for 16.
	 */
	protected boolean []keysHeld;
	/**
	 * Return the current direction as a value between 0 and 8
	 */
	public final int getDirection() {
		// Codes: 0 = no input, 1 = dirY>0, 2 = dirY<0, 3 = dirX<0, 4 = dirX>0, 5 = left and
		// dirY>0, 6 = left and dirY<0, 7 = right and dirY>0, 8 = right and dirY<0. Example:
		// dirX=1, dirY=-1 gives 8.
		int d = 0;
		if (dirX == 0 && dirY == 0)
			d = 0;
		else if (dirX > 0)
			if (dirY > 0)
				d = 7;
			else if (dirY < 0)
				d = 8;
			else
				d = 4;
		else if (dirX < 0)
			if (dirY > 0)
				d = 5;
			else if (dirY < 0)
				d = 6;
			else
				d = 3;
		else if (dirY > 0)
			d = 1;
		else
			d = 2;
		return d;
	}
	
	/**
	 * Set the Game observer.
	 */
	public final void setGame(Observer observer) {
		// The cast throws ClassCastException for any observer that is not a Game.
		game = (Game)observer;
	}
	
	/**
	 * Must run before any other method that touches player, level, markers or particles, because
	 * it creates them. num is one-based.
	 */
	private void initLevel(int num, int giveItem) {
		// With every slot at -1, no marker is drawn until update gathers the first set.
		markers = new int[5];
		for(int i=0; i<markers.length; ++i)
			markers[i] = -1;
		
		animFrame = 0;
		animTime = 0;
		dirX = 0;
		dirY = 0;
		
		// Converts to a zero-based index, which picks the assets and the music. Example: num=3
		// gives levelNum 2 and offset 6, so assets 99, 100 and 101 are loaded.
		num--;
		exitEntrance = -1;
		exitLevel = -1;
		bossPresent = -1;
		
		deathTime = 0;
		boss = null;
		blinkOn = true;
		levelEnding = false;
		
		// Load the level geometry and related data
		int offset = num*3; 
		// Timer 1 is initialised if it reads 0 or -1. Otherwise it is resumed and reset, so level
		// timings start fresh.
		if (Engine.getTime(1) == 0) {
			Engine.initTimers();
		}
		if (Engine.getTime(1) == -1) {
			Engine.initTimers();
		} else {
			Engine.resumeTimer(1);
			Engine.resetTimer(1);
		}
		
		// Tile size in pixels is the height of animation 93. Player, level and most distances
		// below are scaled by it.
		int tileSize = Engine.getAnimation(93).getHeight();
		player = new Player(tileSize, this);
		fireReady = false;
		lastFireTime = 0;
		// Game shares this Player instance.
		game.player = this.player;
		level = new Level(Engine.getViewport(), tileSize, this);
		levelNum = num;
		// Each level uses three consecutive resource ids, starting at 93 + 3 × levelNum.
		level.load(93+offset, 94+offset, 95+offset);
		
		// A spawnId of -1 keeps the player's default position. Otherwise the player is placed at
		// the entrance with that id, and the camera centres on the player. If no entrance matches,
		// the default position stays.
		if(!(game.saveGame.spawnId == -1)) {
			for(int i=0; i<level.entrances.length; ++i) {
				if((level.entrances[i] != null) && (level.entrances[i].id == game.saveGame.spawnId)) {
					player.setPosition(level.entrances[i].area.x, level.entrances[i].area.y);
					//Set up the camera
					center[0] = player.bounds.x + player.bounds.width / 2; // x center
					center[1] = player.bounds.y + player.bounds.height / 2; // y center
					prevCenter[0] = center[0];
					prevCenter[1] = center[1];
					
					level.setCamera(center[0], center[1]);
					break;
				}
			}
		}
		
		transitionLocked = false;
		
		// Grab current progress and save it
		boolean success = false;
		// The progress is saved to record 0 as of the start of the level, before anything in it
		// happens.
		saveGame = game.saveGame;
		try {
			// Any exception is logged, and success stays false so the message below is printed.
			success = RecordStore.write(0, saveGame.toBytes());
		} catch (Exception e) {
			System.out.println("Error serializing saved game in SideScrollingState.initLevel: " + e);
		}
		
		// Grab current preferences and write them, too
		Preferences prefs = game.prefs;
		// A language id of 0 is stored as 1.
		if(prefs.languageId == 0)
			prefs.languageId = 1;
		
		try {
			RecordStore.write(1, prefs.toBytes());
			
		} catch (Exception e) {
			System.out.println("Error serializing saved prefs in SideScrollingState.initLevel: " + e);
		}
		
		if (success == false) {
			System.out.println("Error: SavedGame was not written to RMS");
		}
		
		// Overwritten a few lines below by the value derived from level.scrollType.
		player.facingRight = saveGame.facingRight;
		
		// Particles
		particles = new ParticleSystem();
		
		//Check if we have low memory
		lowMemory = false;
		// 600000 bytes of total memory is the threshold for the low-memory limits.
		if(Runtime.getRuntime().totalMemory() < 600000) {
			lowMemory = true;
		}
		
		// the player starts on an entrance
		game.onEntrance = true; 
		
		// Probes 8 pixels below the player's bounds. Starting on a type-24 trigger makes the
		// player fixed.
		Rect bounds = new Rect(player.bounds);
		bounds.y += 8;
		if(level.checkTrigger(bounds, (byte)24)) {
			player.fixed = true;
		}
		
		// Facing left only in scrollType 2 levels; every other scroll type faces right.
		player.facingRight = (level.scrollType != 2);
		
		//Check if the player starts inside the boss trigger
		if(level.bossTrigger != null && Level.intersects(player.getHitBox(), level.bossTrigger.area) && boss == null) {
			// Spawning inside the boss trigger creates the boss at once, instead of waiting for
			// update's trigger check.
			boss = new Boss(level.bossTrigger.type, player, level, this, level.bossTrigger.area);
		}
		
		//Set the appropriate music
		if(Engine.getSoundMode() != 0) {
			// A sound mode of 0 skips all music changes.
			int currentTrack = game.musicTrack;
			// One MIDI resource per levelNum, indexed 0 to 15.
			int MIDI_IDS[] = new int[]{147, 147, 148, 149, 149, 144, 150, 151, 144, 152, 152, 144, 153, 153, 153, 146};
			try {
				  // Waits 50 ms before any track change.
				  Thread.sleep(50);
			  } catch (Exception e)  {}
			
			//If the new music isn't the same or silence, then change it
			if((MIDI_IDS[levelNum] != currentTrack && MIDI_IDS[levelNum] != -1) || lowMemory) {
				Engine.playSound(MIDI_IDS[levelNum], -1, false);
				game.musicTrack = MIDI_IDS[levelNum];
			}
		}
		
		//Do level specific stuff here
		switch(levelNum) {
		// Level index 0 opens with cutscene 9, the descent into the level.
		case 0:
			startTransition(9);
			break;
		
		// Level index 11 is redrawn on screens 320 pixels wide.
		case 11:
			if(Engine.getWidth() == 320) { //Redraw on 320 pixel phones
				level.redraw();
			}
			break;
		}
		
		// Re-enables drawing, which the level-exit path in update turned off before switching
		// state.
		Display.drawEnabled = true;
	}
	
	/**
	 * id is the one-based level number. giveItem is passed through to initLevel.
	 */
	public SideScrollingState(Game game, int id, int giveItem) {
		if(this.game == null)
			this.game = game;
		
		// The back label is hidden while loading and restored at the end of the constructor.
		Engine.setBackLabel(null);
		lastActionTime = 0;
		
		//Initialize all keys to false
		keysHeld = new boolean[4];
		// No diagonal key is treated as held at the start.
		for(int i=0; i < 4; ++i) {
			keysHeld[i] = false;
		}
		
		// resume() waits on this flag, so it brackets initLevel.
		loading = true;
		initLevel(id, giveItem);
		loading = false;
		
		// Starts the 2000 ms title phase. Because stateTimer is set, key input is also swallowed
		// during it.
		introActive = true;
		stateTimer = Engine.getTime(1);
		
		changing = false;
		// Sets the back label to localized string 58.
		Engine.setBackLabel(Localization.getInstance().getString(58));
	}
	
	/**
	 * Painting order, from back to front: background, tiles, statics, spikes, containers, pickups,
	 * enemies behind the boss, boss, enemies in front, elevator, actors, player, particles,
	 * midground, markers, foreground, HUD, title.
	 */
	public final void draw(Graphics g) {
		// Skips drawing while setState is swapping subStates.
		if(changing ) 
			return;
		// A subState replaces the whole level image. During the intro cutscene the title is drawn
		// over it as well.
		if(subState != null) {
			subState.draw(g);
			//Draw the level title if the intro is active
			if(introActive && subState == transition) {
				Engine.getFont(0).drawString(g, level.title, Engine.getWidth()/2, Engine.getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
			}
			return;
		}
		
		level.drawBackground(g); // draws background under everything else
		level.drawTiles(g); 
		
		// Every entity list below is culled against this view rectangle, in level pixels.
		final Rect view = level.getView();
		int i;
		// draw the statics
		for(int k=0; k < level.statics.length; ++k) {
			// Statics are drawn when their bounds intersect the view.
			if(level.statics[k] == null) 
				continue;
			if(Level.intersects(level.statics[k].bounds,view))
				level.drawEntity(g, level.statics[k], true);
		}
		
		// spikeRows is a jagged array, and both the rows and the entries in a row can be null.
		for(i=0; i < level.spikeRows.length; ++i) {
			if(level.spikeRows[i] == null)
				continue;
			for(int k=0; k < level.spikeRows[i].length; ++k) {
				if(level.spikeRows[i][k] == null)
					continue;
				if(Level.intersects(level.spikeRows[i][k].bounds, view)) 
					level.drawEntity(g, level.spikeRows[i][k], true);
			}
		}
		// In scrollType 1, containers must intersect the view. Otherwise horizontal overlap is
		// enough, so containers above or below the view are still drawn.
		for(i = 0; i < level.containers.length; ++i) {
			if(level.containers[i] == null)
				continue;
			// Containers are drawn under the same culling rule that update uses to activate them.
			if((level.scrollType == 1) && Level.intersects(level.containers[i].bounds,view))
				level.drawEntity(g,level.containers[i],true);
			else if(Level.overlapsHorizontally(level.containers[i].bounds, view))
				level.drawEntity(g, level.containers[i], true);
		}
		
		// Pickups are drawn when they intersect the view.
		for(i = 0; i < level.pickups.length; ++i) 
		{
			if(level.pickups[i] == null)
				continue;
			if(Level.intersects(level.pickups[i].bounds, view)) 
				level.drawEntity(g, level.pickups[i], true);
		}
		
		// Enemies are drawn in two passes split by inFront. Dying enemies are skipped; their
		// explosion comes from particles.
		for(i=0; i < level.enemies.length; ++i) {
			if(level.enemies[i] == null || level.enemies[i].dying)
				continue;
			if(Level.intersects(level.enemies[i].bounds, view)) {
				// First pass: enemies behind the boss.
				if(level.enemies[i].inFront == false)
					level.drawEntity(g, level.enemies[i], true);
			}
		}
		
		// draw the boss
		if(boss != null)
			if(boss.dissolved == false)
				boss.draw(g);
			else
				boss.drawDissolve(g);
		
		// draw all enemies that are in front of the boss
		for(i=0; i < level.enemies.length; ++i) {
			// Second pass: enemies flagged inFront.
			if(level.enemies[i] == null || level.enemies[i].dying)
				continue;
			if(Level.intersects(level.enemies[i].bounds, view)) {
				if(level.enemies[i].inFront)
					level.drawEntity(g, level.enemies[i], true);
			}
		}
		
		// The elevator is drawn after the enemies.
		if(level.elevator != null && Level.intersects(level.elevator.bounds, view))
			level.drawEntity(g, level.elevator, true);
		
		// Actors are held in a Vector and iterated with an Enumeration.
		for(final Enumeration e = level.actors.elements(); e.hasMoreElements();) {
			final Actor a = (Actor)e.nextElement();
			if(Level.intersects(a.bounds, view))
				level.drawEntity(g, a, true);
		}
		// The player is drawn last among the entities and is never culled.
		level.drawEntity(g, player, true);
		// Particles are offset by the level scroll.
		particles.draw(g,level.scrollX,level.scrollY);
		
		
		// The midground is drawn over the player.
		level.drawMidground(g); // draws midground over player and stuff
		
		// The blink phase toggles every 200 ms. The markers show during the off phase only, one
		// frame in two.
		if(markers.length > 0) {
			// blinkTime and blinkOn are advanced here on each drawn frame.
			if((Engine.getTime(1)-blinkTime) > 200) {
				blinkOn = !blinkOn;
				blinkTime = Engine.getTime(1);
			}
			int x;
			// Drawing stops at the first -1 slot.
			for(i=0; i<markers.length && !blinkOn; ++i) {
				if((x = markers[i]) == -1)
					break;
				// A marker's x is moved to screen space by adding scrollX. Its y is fixed at half
				// a tile from the top of the screen.
				Engine.getAnimation(259).draw(g,x+level.scrollX, level.getTileSize()/2, 0, Graphics.TOP | Graphics.HCENTER);
			}
		}
		// The foreground is drawn over all gameplay elements.
		level.drawForeground(g); // draws foreground over all the gameplay elements
		drawHud(g);
		
		// The title is drawn on top of everything while the intro runs.
		if(introActive) {
			Engine.getFont(0).drawString(g, level.title, Engine.getWidth()/2, Engine.getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}
	
	/**
	 * Per-frame logic. After a subState update, the intro timeout or the level exit, the order is:
	 * death check, physics and landing, climb markers, firing, boss, triggers, pits, spawning,
	 * actor collisions, enemy contact, entrances, spike rows, pickups, elevator, containers, actor
	 * cleanup, enemies, player and camera.
	 */
	public final void update() {
		if(changing) 
			return;
	
		// A subState freezes the level entirely; only the subState updates.
		if(subState != null) {
			subState.update();
		} else {
			// Captured once per frame for the fire-delay check.
			long time = Engine.getTime(1);
			// The intro ends 2000 ms after construction.
			if(introActive && stateTimer!=-1 && (Engine.getTime(1)-stateTimer) >= 2000) {
				introActive = false;
				stateTimer = -1;
			}
			
			// Runs 1000 ms after endLevel.
			if(levelEnding && (stateTimer!=-1 && (Engine.getTime(1)-stateTimer) >= 1000)) {
				// Progress stage thresholds: the stage is the last index whose value is at most
				// exitLevel. Example: exitLevel 8 gives stage 4, and exitLevel 2 gives stage 0.
				final int levelCompare[] = {1, 3, 4, 7, 8, 10, 13};
				int levelStat = 0;
				for(int i=0; i < levelCompare.length; ++i) {
					if(exitLevel >= levelCompare[i])
						levelStat = i;
				}
				
				
				// saveGame.progress only ever increases.
				if(levelStat > saveGame.progress) {
					saveGame.progress = levelStat;
				}
				
				// Drawing is turned off and a final repaint is forced before the state switch;
				// initLevel turns drawing back on.
				Display.drawEnabled = false;
				Display.instance.repaint();
				Display.instance.serviceRepaints();
				// These values feed the next level's initLevel: the level number and the spawn
				// entrance.
				game.saveGame.levelId = exitLevel;
				game.saveGame.spawnId = exitEntrance;
				game.onEntrance = true;
				
				// The return is needed because this state has just been replaced.
				game.setState("level");
				
				return;
			}
			
			//Update stuff
			if(!introActive && !levelEnding) {
				
				// The respawn happens once more than 10 ms have passed since death. The rest of
				// the frame is skipped.
				if((deathTime > 0) && ((Engine.getTime(1) - deathTime) > 10)) {
					respawnPlayer();
					return;
				}
				// View in level pixels, shared by the culling and spawning below.
				final Rect view = level.getView();
				// Climbing and wall-sliding players skip movement and landing checks, and only
				// look for a climb zone to grab.
				if(!player.isClimbing() && !player.isWallSliding()) {
					
					// level scrolls, handle terrain collisions, update moving elements.
					level.moveEntity(player, false, level.elevator != null, false); 
					// A positive velocityY means falling. Landing is only tested while falling.
					if(player.velocityY > 0) {
						// JUMPING OR FALLING
						final Rect feet = new Rect(player.bounds);
						// feet is the bottom tile-high band of the player's bounds.
						feet.y = feet.y+feet.height-level.getTileSize();
						feet.height = level.getTileSize();
						// The elevator is only handled when the level has one.
						if(level.elevator != null) {
							// start the elevator moving
							if(level.elevator.state == 0 && level.elevator.bounds.y > level.elevator.topY) {
								// An idle elevator below its top position starts rising at half a
								// tile per step once the player falls.
								level.elevator.state = 1;
								level.elevator.velocityY = -level.getTileSize() / 2;
							}
							// Landing snaps the player onto the elevator's top and stops the fall.
							if(Level.intersects(feet, level.elevator.bounds)) {
								// landing on the elevator clears downward velocity
								player.bounds.y = level.elevator.bounds.y - player.bounds.height;
								player.velocityY = 0;
								player.land();
							}
						}
						// check collision against the spike rows
						for(int i=0; i < level.spikeRows.length; ++i) {
							// Spike rows act as platforms. The band tested is one tile tall,
							// starting a quarter tile below the spike's top.
							if(level.spikeRows[i] == null) 
								continue;
							for(int k=0; k < level.spikeRows[i].length; ++k) {
								if(level.spikeRows[i][k] == null) 
									continue;
								
								// The band is a copy, so the spike's own bounds are unchanged.
								final Rect top = new Rect(level.spikeRows[i][k].bounds);
								top.height = level.getTileSize();
								top.y += top.height/4;
							
								// On landing, the player stands on the band's top.
								if(Level.intersects(feet,top)) {
									// collision. set player y pos to top of static and clear velocity
									player.bounds.y = top.y - player.bounds.height;
									
									player.velocityY = 0;
									player.land();
									
									// A type-1 row's timer starts on the first landing only
									// (triggerTime -1). The break leaves only the inner loop.
									if(level.spikeRows[i][0] != null) {
										// start the row's timer on the first landing
										if(level.spikeRows[i][0].type == 1 && level.spikeRows[i][0].triggerTime == -1) {
											// Starts the row's repeating 1000 ms cycle, which
											// update handles further below.
											level.spikeRows[i][0].trigger(Engine.getTime(1));
											break;
										}
									}
								}
							}
						}
						
						// collision against the statics
						for(int i=0; i < level.statics.length; ++i) {
							// Statics are also landing surfaces.
							if(level.statics[i] == null) 
								continue;
							// The tested band is one tile tall and starts one tile below the
							// static's top.
							final Rect top = new Rect(level.statics[i].bounds);
							top.height = level.getTileSize();
							top.y += top.height;
							// Same snap-and-land handling as for the spikes.
							if(Level.intersects(feet,top)) {
								// collision. set player y pos to top of static and clear velocity
								
								player.bounds.y = top.y - player.bounds.height;
								player.velocityY = 0;
								player.land();
							}
						}
					}
				} else {
					// The first climb zone the grab box touches is grabbed at its top y, and the
					// frame ends there.
					for(int i=0; i<level.climbZones.length; ++i) {
						if(level.climbZones[i] == null)
							continue;
						// Grabbing returns early, so nothing else updates on this frame.
						if(Level.intersects(level.climbZones[i].area,player.getGrabBox())) {
							player.grab(level.climbZones[i].area.y);
							return;
						}
					}
				}
				
				// Searches the strip from lookUp pixels above the player's top up to the top of
				// the view for climb zones.
				final Rect markerArea = new Rect();
				markerArea.x = view.x;
				markerArea.width = view.width;
				markerArea.y = player.bounds.y - player.lookUp;
				// markerArea.height is view.y - (player.bounds.y - player.lookUp).
				markerArea.height = view.y - markerArea.y;
				
				// Gather markers
				int count = 0;
				// Each marker's x is the zone edge nearest the player's centre, or the centre
				// itself when inside. Example: zone x=100 width 32 gives 100 for centre 80, 132
				// for centre 150 and 110 for centre 110.
				for(int i=0; i < level.climbZones.length; ++i) {
					if(level.climbZones[i] == null)
						continue;
					final Rect target = level.climbZones[i].area;
					
					if(Level.intersects(target,markerArea)) {
						// Only has to gather the x value
						if((player.bounds.x+player.bounds.width / 2 < target.x)) {
							// Gathering stops once all five slots are full.
							if(count >= markers.length)
								break;
							markers[count++] = target.x;
						} else if((player.bounds.x+player.bounds.width / 2 > target.x + target.width)) {
							if(count >= markers.length)
								break;
							markers[count++] = target.x + target.width;
						} else {
							if(count >= markers.length)
								break;
							markers[count++] = player.bounds.x+player.bounds.width / 2;
						}
					}
				}
				
				// Unused slots are reset to -1 so old markers disappear.
				for(int i=count; i<markers.length; ++i)
					markers[i] = -1;
					
				// With autoFire, holding fire is enough; otherwise each shot needs a new press.
				boolean canShoot = saveGame.stats.autoFire || fireReady;
				// Shots also need fireDelay ms since the last one. Example: a delay of 250 and a
				// last shot at 1000 allow the next shot after 1250.
				if(player.isFiring() && canShoot && (time-lastFireTime) > saveGame.stats.fireDelay) {
					fireReady = false;
					lastFireTime = time;
					fireWeapon();
				}
				
				// An active boss is updated, checked for defeat and allowed to attack.
				if((boss!=null) && (boss.isActive())) {
					boss.update(); 
					
					// While the player is dead or dying, the frame only records deathTime and
					// stops.
					if(!(player.dead || player.deathStart!=0)) {
						
						// A defeated boss is only resolved once the level has stopped scrolling.
						if(boss.isDefeated()) {
							// only dissolve if not waiting for level to scroll
							if(!level.isScrolling()) {
								// Each boss type ends the level in its own way; the first argument
								// of endLevel is the one-based next level.
								switch(boss.getType()) {
								// Type 0 exits to level 7.
								case 0:
									endLevel(7, 1);
									return;
								// Type 4 does not return, so the rest of the frame still runs
								// after the cutscene starts.
								case 4:
									boss.finish();
									endLevel(3, 1);
									startTransition(8);
									break;
									
								// Type 5 exits to level 10.
								case 5:
									endLevel(10, 1);
									return;
								// Type 6 exits to level 13 and plays cutscene 10.
								case 6:
									endLevel(13, 1);
									startTransition(10);
									return;
								// Type 7 only plays cutscene 3.
								case 7:
									startTransition(3);
									return;
								default:
									break;
								}
							}
						} else if(!player.dead) {
							//Damage the player if necesary
							boss.attack(player);
							// A fatal boss hit records deathTime and ends the frame.
							if(player.dead) {
								deathTime = Engine.getTime(1);
								return;
							}
						}
					} else {
						// Reached when the player is dead or dying while the boss is active.
						deathTime = Engine.getTime(1);
						return;
					}
						
				} else if(boss != null && !player.dead) {
					// A present but inactive boss blocks entrance exits and watches its triggers.
					bossPresent = 1;
					boss.updateTriggers(); //Update the triggers if the boss is still alive
					boss.update(); //Update the boss position
				}
				
				// Handle loading transitions
				if(!(player.isBusy() || (player.isHurt() && !Display.cheatMode))
					&& player.deathStart == 0 && level.bossTrigger != null
					&& Level.intersects(player.getHitBox(),level.bossTrigger.area)) {
					// Only reached when the player is idle, unhurt (or in cheat mode), not dying
					// and inside the boss trigger.
					switch(level.bossTrigger.type) {
					// Types 0, 4, 5, 6 and 7 create the boss once.
					case 0:
					case 4:
					case 5:
					case 6:
					case 7:
						if(boss == null) {
							boss = new Boss(level.bossTrigger.type, player, level, this, level.bossTrigger.area);
						}
						break;
					// Types 1 and 2 lift the player two tiles above the trigger, exit to the level
					// after this one and play the cutscene of the same type.
					case 1:
					case 2:
						// The lift places the player for the cutscene.
						player.bounds.y = level.bossTrigger.area.y - level.getTileSize() * 2;
						endLevel(9999, 1);
						startTransition(level.bossTrigger.type);
						return;
					// Types 3 and 8 exit the same way but leave the player in place.
					case 3:
					case 8:
						endLevel(9999, 1);
						startTransition(level.bossTrigger.type);
						return;
					default:
						break;
					}
				}
				
				// Falling below the level's last row, or into a pit, counts as a hit and starts
				// the death timer.
				if(!player.dead && ((player.bounds.y>level.getHeightInTiles()*level.getTileSize()) 
					|| level.isPit(player.bounds.y+player.bounds.height))) {
					// player.hit() is called here, and deathTime is set in the same step.
					player.hit();
					deathTime = Engine.getTime(1);
				} else if(player.dead) {
					// Any other death gets its time recorded once.
					if(deathTime==0) {
						deathTime = Engine.getTime(1);
					}
				}
				
				// Spawning runs before the actor collision pass.
				spawnEnemies(); 
				
				// The view widened by five tiles on each side. Friendly shots outside it are
				// removed.
				final Rect extendedView = new Rect(view.x - level.getTileSize()*5, 
										view.y, 
										view.width+level.getTileSize()*10, view.height);
				
				Rect box;
				Actor a;
				// Actor pass: friendly actors hit the boss, containers and enemies; hostile actors
				// hit statics, shots and the player. The loop stops as soon as the player dies.
				for (int i=0; i<level.actors.size() && !player.dead; ++i) {
					a = (Actor)level.actors.elementAt(i);
					box = new Rect(a.getHitBox());
					// Only actors with a non-zero hit-box width collide.
					if (box.width > 0 && a.friendly) {
						// A shot outside extendedView is removed.
						if (!Level.intersects(box, extendedView)) {
							a.remove();
						}
						// An active boss has two targets, and each one touched takes the shot's
						// damage.
						if((boss!=null) && (boss.isActive())) {
							for(int k=0; k<2; ++k) {
								// Defeated bosses take no further damage.
								if(!boss.isDefeated() && Level.intersects(box, boss.getTarget(k))) {
									int damage = a.getDamage();
									boss.damage(damage, k);
									a.remove();
								}
							}
						}
						// A shot breaks a container in mode other than 2, or any variant-1
						// container. The container's contents drop as a pickup centred on it.
						for(int k=0; k<level.containers.length; ++k) {
							Pickup p;
							// Either condition on the container's mode or variant is enough to
							// break it.
							if(level.containers[k] != null && Level.intersects(box, level.containers[k].bounds) 
								&& (level.containers[k].getMode() != 2 || level.containers[k].variant == 1)) {
								
								// The pickup uses animation 236 and is centred on the container's
								// tile.
								p = new Pickup((byte)0, level.containers[k].getContents(), 236);
								p.bounds.x = level.containers[k].bounds.x - Engine.getAnimation(236).getWidth()/2 + level.getTileSize()/2;
								p.bounds.y = level.containers[k].bounds.y;
								// The pickup goes into the first free slot. If all slots are full,
								// it is not stored.
								for(int x=0; x<level.pickups.length; ++x) {
									if(level.pickups[x] == null) {
										level.pickups[x] = p;
										break;
									}
								}
								
								// A burst marks the break, and then the container's slot is
								// cleared.
								particles.burst(p.bounds.x + Engine.getAnimation(236).getWidth()/2, level.containers[k].bounds.y,false);
								level.containers[k] = null;
							}
						}
						// Enemy hits are skipped for intangible enemies and harmless shots.
						for (int j=0; j<level.enemies.length; ++j) {
							// Both the enemy and the shot must pass the checks below for a hit to
							// count.
							if (level.enemies[j] != null && Level.intersects(box, level.enemies[j].getHitBox()) && level.enemies[j].isIntangible() == false && a.isHarmless() == false) {
								int damage = a.getDamage();
								
								// Piercing shots, and shots against harmless enemies, deal damage
								// without using up a hit.
								if(a.isPiercing() || level.enemies[j].isHarmless())
								{
									level.enemies[j].damage(damage);
									continue;
								}
								
								// Otherwise each hit uses one of the shot's hits. At 0 the shot is
								// removed at once, with spores for type 12 and shards for type 11.
								a.hits--;
								if(a.hits <= 0)
								{
									if(a.getType() == 12)
										spawnSpores(a.bounds.x, a.bounds.y, true);
									else if(a.getType() == 11)
										spawnShards(a.bounds.x, a.bounds.y);
									
									// i-- keeps the outer index on the next actor after the
									// removal.
									level.actors.removeElementAt(i);
									i--;
								}
								level.enemies[j].damage(damage);
								// A spent shot damages this enemy, then stops.
								if (a.hits <= 0) break;
							}
						}
					} else if (box.width > 0 && !a.friendly) {
						// Hostile type-12 actors destroy any statics they touch, each with a
						// splash, and are removed if they hit at least one.
						if(!a.friendly && a.getType() == 12) {
							boolean hitStatic = false;
							if(level.statics != null) {
								for(int j=0; j < level.statics.length; ++j) {
									if(level.statics[j] != null && Level.intersects(box, level.statics[j].getHitBox()) && a.isHarmless() == false) {
										final Rect hitBox = new Rect(level.statics[j].getHitBox()); 
										particles.splash(hitBox.x+hitBox.width/2,hitBox.y ); 
										level.statics[j] = null;
										hitStatic = true;
									}
								}
							}
							if(hitStatic) {
								a.remove();
							}
						} else if(!a.friendly && a.getType() == 14) {
							// Hostile type-14 actors can be shot down by friendly shots while
							// vulnerable. Non-piercing shots are used up by this.
							for(int j=0; j<level.actors.size()&& !player.dead; ++j) {
								final Actor shot = (Actor)level.actors.elementAt(j);
								// Only friendly shots count against type-14 actors.
								if(shot.friendly && a.isVulnerable() && Level.intersects(a.bounds, shot.bounds)) {
									particles.burst(a.getHitBox().x+a.getHitBox().width/2, a.getHitBox().y, true);
									
									a.remove();
									if(!shot.isPiercing())
										shot.remove();
								}
							}
						}
						
						// A harmful hostile actor that touches the player deals a hit. A fatal hit
						// records deathTime and ends the frame.
						if(!a.isHarmless() && Level.intersects(player.getHitBox(),a.getHitBox())) {
							player.hit();
							if(player.dead) {
								deathTime = Engine.getTime(1);
								return;
							}
						}
					}
				}
				
				// test for player->moving hazards
				final Rect playerbox = new Rect(player.getHitBox());
				// Contact with any live, harmful, tangible enemy hits the player.
				for(int i=0; i<level.enemies.length && !player.dead; ++i) {
					if(level.enemies[i] == null)
						continue;
					
					// The enemy must be alive, harmful and tangible for contact to count.
					if(!level.enemies[i].isDead() && !level.enemies[i].isHarmless() && !level.enemies[i].isIntangible()) {
						if(Level.intersects(playerbox, level.enemies[i].bounds)) {
							player.hit();
							if(player.dead) {
								deathTime = Engine.getTime(1);
								return;
							}
						}
					}
				}
				
				// Entrances end the level only after the player has stepped off the spawn entrance
				// and onto another one.
				boolean atEntrance = false;
				// The loop stops as soon as the player dies.
				for(int i=0; i<level.entrances.length && !player.dead; ++i) {
					if(level.entrances[i] == null) 
						continue;
					if(Level.intersects(level.entrances[i].area, player.bounds)) {
						atEntrance = true;
						
						// Target 0 and target 9998 never exit. A present boss blocks every exit,
						// and a running stateTimer prevents a second endLevel.
						if(!game.onEntrance && level.entrances[i].targetLevel > 0 && bossPresent == -1&& level.entrances[i].targetLevel != 9998) {
							if(stateTimer == -1)
								endLevel(level.entrances[i].targetLevel, level.entrances[i].targetEntrance);
							return;
						}
					}
				}
				// Standing on no entrance clears onEntrance, which arms all entrances.
				if(!atEntrance) {
					if(game.onEntrance)
						game.onEntrance = false;
				}

				// Update the spike rows
				for(int i=0; i < level.spikeRows.length; ++i) {
					// A type-1 first spike makes the row cycle every 1000 ms. Other rows crumble
					// one spike at a time.
					if(level.spikeRows[i] == null)
						continue;
					
					// The row's first spike decides how the whole row behaves.
					if(level.spikeRows[i][0] != null && level.spikeRows[i][0].type == 1) {
						// Restarts the row's cycle once 1000 ms have passed since the last
						// trigger.
						if((level.spikeRows[i][0].triggerTime != -1) && (Engine.getTime(1)-level.spikeRows[i][0].triggerTime) >= 1000) {
							level.spikeRows[i][0].trigger(Engine.getTime(1));
							level.spikeRows[i][0].setFrame(0); //Loop	
						}
					} else {
						// In a crumbling row, a type-0 spike bursts 250 ms after its trigger, is
						// removed, and triggers the next spike.
						for(int k=0; k<level.spikeRows[i].length; ++k) {
							if(level.spikeRows[i][k] == null)
								continue;
							// triggerTime -1 means the spike has not been triggered yet.
							if(level.spikeRows[i][k].type == 0 && (Engine.getTime(1)-level.spikeRows[i][k].triggerTime) >= 250 && level.spikeRows[i][k].triggerTime != -1) {
								try {
									particles.burst(level.spikeRows[i][k].getHitBox().x + level.spikeRows[i][k].getHitBox().width /2, level.spikeRows[i][k].getHitBox().y, true);
									
									level.spikeRows[i][k] = null;
									
									//Trigger the next one
									if(k != (level.spikeRows[i]).length-1) {
										// The break lets only one spike per row crumble each
										// frame. Removing the last spike clears the whole row.
										level.spikeRows[i][k+1].trigger(Engine.getTime(1));
										level.spikeRows[i][k+1].setFrame(0);
										break;
									} else {
										// The row is removed once its last spike is gone.
										level.spikeRows[i] = null;
										break;
									}
								} catch(Exception e)  {
									e.printStackTrace();
								}
								
							}
						}
					}
				}
				
				// Pickups are skipped entirely while the player is busy.
				for(int i=0; i<level.pickups.length && !player.isBusy(); ++i) {
					if(level.pickups[i] == null)
						continue;
					
					// if the player overlaps with a pickup, collect it
					Pickup p = level.pickups[i];
					// Touching a pickup passes its type to collectPickup and empties the slot.
					if(Level.intersects(player.bounds,p.bounds)) {
						collectPickup((byte)p.getType());
						level.pickups[i] = null;
						continue;
					}
					
					// Unfixed pickups move through moveEntity.
					if((!p.fixed)) {
						level.moveEntity(p, false, false, true);
					}
				}
				
				// update the level's animation attributes
				if(level.elevator != null && level.elevator.state != 0) {
					// The elevator is updated once its state is no longer 0.
					level.elevator.update();
				}
				
				// A container can be updated more than once in the same frame by the branches
				// below.
				for(int i=0; i < level.containers.length; ++i) {		
					if(level.containers[i] == null)
						continue;
					// With an elevator, every container updates. In scrollType 1, only containers
					// inside the view update here.
					if(level.elevator != null) 
						level.containers[i].update(); 
					else 
						if(level.scrollType == 1 && Level.intersects(level.containers[i].bounds,view))
							level.containers[i].update(); 
					
					// The first time a mode-1 container overlaps the view horizontally but lies
					// outside it vertically, it moves to view.y plus its animation height. Its
					// base y is reset to match.
					if(Level.overlapsHorizontally(level.containers[i].bounds, view)) {
						// This only applies to mode-1 containers that have not been activated yet.
						if((level.containers[i].getMode() == 1) && (!level.containers[i].activated) && !Level.overlapsVertically(level.containers[i].bounds,view)) {
							level.containers[i].bounds.y = view.y + level.containers[i].getAnimation().getHeight();
							level.containers[i].setBaseY(level.containers[i].bounds.y);
						}
						level.containers[i].update();
						level.containers[i].activated = true;
					}
				}
				
				
				// Finished actors are removed, with spores or shards for types 12 and 11. All
				// other actors are moved and updated.
				for (int i=0; i<level.actors.size(); ++i) {
					a = (Actor)level.actors.elementAt(i);
					// isFinished decides when an actor is removed here.
					if (a.isFinished()) {
						// dispose of dead actor
						if(a.getType() == 12)
							spawnSpores(a.bounds.x, a.bounds.y, !a.isFloating());
						else if(a.getType() == 11)
							spawnShards(a.bounds.x, a.bounds.y);
						
						// Removing at i shifts later actors down, so i-- makes the next pass
						// revisit this index.
						level.actors.removeElementAt(i);
						// The loop ends as soon as the actor list is empty.
						if (level.actors.isEmpty()) break;
						i--;
						
					} else {
						// Unfixed actors move through moveEntity. Floating actors pass false as
						// the second argument.
						if(!a.fixed) level.moveEntity(a,!a.isFloating(),false,true);
						a.update();
					}
				} 
				
				
				// Each non-null enemy ticks every frame, even when it is off screen.
				for(int i=0; i<level.enemies.length; ++i) {
					if(level.enemies[i] == null)
						continue;
					// tick() runs before any death, dying or movement checks.
					level.enemies[i].tick();
					// An enemy below the last row of the level is killed with overwhelming damage.
					if(!level.enemies[i].isDead() && level.enemies[i].bounds.y>level.getHeightInTiles()*level.getTileSize()) {
						level.enemies[i].damage(999999);
						level.enemies[i].kill();
					}
					// A dead enemy that explodes is marked dying once, and the explosion plays at
					// its centre.
					if(level.enemies[i].isDead()) {
						if(!level.enemies[i].dying && level.enemies[i].explodes) {
							level.enemies[i].dying = true;
							particles.explode(level.enemies[i].bounds.x + level.enemies[i].bounds.width / 2, level.enemies[i].bounds.y + level.enemies[i].bounds.height / 2);
						}
					}
					
					// A dying enemy's slot is cleared once its animation stops.
					if(level.enemies[i].dying) {
						if(!level.enemies[i].animating)
							level.enemies[i] = null;
					} else if(Level.intersects(level.enemies[i].bounds,view)) {
						// Enemies in the view move and update.
						level.moveEntity(level.enemies[i], !level.enemies[i].isFloating(), false, true);
						level.enemies[i].update();
					} else if(!level.enemies[i].wasVisible && level.enemies[i].getHitBox().x < view.x) {
						// Off-screen enemies are also updated while they have never been visible
						// and sit left of the view.
						level.moveEntity(level.enemies[i], !level.enemies[i].isFloating(), false, true);
						level.enemies[i].update();
					}
				}
				// The camera follows the player's new position.
				player.update();
				prevCenter[0] = player.bounds.x + player.bounds.width / 2;
				prevCenter[1] = player.bounds.y + player.bounds.height / 2;
				center[0] = prevCenter[0];
				center[1] = prevCenter[1];
				level.setCamera(center[0], center[1]); // must be AFTER player update
				particles.update();
			} //Intro/Exit game ends
		}
	} 
	
	/**
	 * Called when the state becomes visible again.
	 */
	public final void resume() {
		
		// A non-cutscene subState handles resume itself.
		if(subState != null && transition == null) {
			subState.resume();
		} else {
			// Otherwise the cutscene is resumed if it is showing, the keys are reset, and timer 1
			// is paused; closeSubState resumes the timer later.
			if(subState == transition && subState != null) {
				transition.resume();
			}
			
			// Resets the held keys and the direction.
			resetKeys();
			// Timer 1 stays paused until closeSubState resumes it.
			Engine.pauseTimer(1);
			
			// Blocks the calling thread in 50 ms steps until the constructor's initLevel has
			// finished.
			while(this.loading)
			{
				try
				{
					Thread.sleep(50);
				}
				catch(Exception e) { }
			}
		}
	}
	
	/**
	 * Play or a cutscene is covered by a new PauseMenu. The transition field still holds the
	 * cutscene, so it can be restored later.
	 */
	public final void pause() {
		// Any other subState is forwarded the pause call without being replaced.
		if (subState == null || subState == transition) {
			resetKeys();
			subState = new PauseMenu(this, player.dead);
		}
		
		// The new or existing subState is always told to pause.
		if(subState != null)
			subState.pause();
	}
	
	/**
	 * Returns true when the key has been consumed.
	 */
	public final boolean keyPressed(int keyCode) {		
		// Code 7 opens the pause menu over play or a cutscene. The cutscene is resumed first,
		// timer 1 is paused and the held keys are cleared.
		if(keyCode == 7 && (subState == null || (subState != null && (subState instanceof Transition)))) {
			if(transition != null)
				transition.resume();
			Engine.pauseTimer(1);
			resetKeys();
			subState = new PauseMenu(this, player.dead);
			return true;
		}
		
		// A running cutscene consumes every other key.
		if(subState != null && subState == transition) {
			return true;
		}
		
		// During the intro or the level exit, gameplay keys are consumed but ignored.
		if((stateTimer != -1) && subState == null) 
			return true;	
		
		// Menus get the key while gamePaused is false.
		if(subState != null && !gamePaused) {
			return subState.keyPressed(keyCode);
		} else {
			// Input is ignored once the level is ending or the player is dead.
			if(transitionLocked || player.dead)
				return false;
			
			boolean isMovement = false;
			
			// In cheat mode, code 9 cycles the weapon from 0 to 10 before its movement handling
			// runs below.
			if(Display.cheatMode && keyCode == 9) {
				saveGame.stats.weapon++;
				if(saveGame.stats.weapon >= 11)
					saveGame.stats.weapon = 0;
				updateFireDelay();
			}
			// Straight directions: 0 and 9 set dirY=1, 1 and 15 set dirY=-1, 2 and 11 set dirX=-1,
			// 3 and 13 set dirX=1. Vertical presses are ignored while any diagonal is held.
			switch(keyCode) {
			// Codes 0 and 9 set dirY to 1.
			case 0:
			case 9:
				if(dirY <= 0 && !keysHeld[0] && !keysHeld[1] 
				    && !keysHeld[2] && !keysHeld[3]
				) {
					dirY = 1;
					isMovement = true;
				}
				break;
				
			// Codes 1 and 15 set dirY to -1.
			case 1:
			case 15:
				if(dirY >= 0 && !keysHeld[0] && !keysHeld[1] 
				    && !keysHeld[2] && !keysHeld[3]
				) {
					dirY = -1;
					isMovement = true;
				}
				break;
				
			// Pressing the opposite horizontal direction also clears dirY. Example: (1,1) becomes
			// (-1,0).
			case 2:
			case 11:
				if(dirX >= 0) {
					if(dirX > 0)
						dirY = 0;
					dirX = -1;
					isMovement = true;
				}
				break;
				
			case 3:
			case 13:
				if(dirX <= 0) {
					if(dirX < 0)
						dirY = 0;
					dirX = 1;
					isMovement = true;
				}
				break;
				
			// Code 19 sends action 12, code 17 sends action 10 and code 18 swaps weapons; none of
			// them change direction.
			case 19:
				player.setAction(12);
				break;							
			case 17:
				player.setAction(10);
				break;
			case 18:
				swapWeapon();
				break;
			// Diagonals: code 8 sets (-1,1), 10 sets (1,1), 14 sets (-1,-1) and 16 sets (1,-1).
			// Each marks its keysHeld slot even when the direction is unchanged.
			case 8:
				keysHeld[0] = true;
				if(dirX < 0 && dirY > 0)
					break; // don't allow stacked directions
				
				dirX = -1;
				dirY = 1;
				isMovement = true;
				break;
				
			case 10:
				keysHeld[1] = true;
				if(dirX > 0 && dirY > 0)
					break; // don't allow stacked directions
				
				dirX = 1;
				dirY = 1;
				isMovement = true;
				break;
				
			case 14:
				keysHeld[2] = true;
				if(dirX < 0 && dirY < 0)
					break; // don't allow stacked directions
				
				dirX = -1;
				dirY = -1;				
				isMovement = true;
				break;
				
			case 16:
				keysHeld[3] = true;
				if(dirX > 0 && dirY < 0)
					break; // don't allow stacked directions
				
				dirX = 1;
				dirY = -1;
				isMovement = true;
				break;
				
			// Fire. It arms fireReady and always returns true.
			case 4:
			case 12:
				fireReady = true;
				// With direction 2 alone (dirY<0, dirX 0), fire sends action 12.
				if(getDirection() == 2) {
					player.setAction(12);
					break;
				}
				// A second press within 300 ms sends action 10. Otherwise action 9 is sent unless
				// the player is falling with anim 0 or 1, and the press time is stored.
				if((Engine.getTime(1)-lastActionTime) < 300) {
					player.setAction(10);
				} else if(!((player.velocityY > 0) && (((player.anim == 1) || (player.anim == 0)))))
						{
					player.setAction(9);
					lastActionTime  = Engine.getTime(1);
				}
				return true;
				
			}
			
			// A changed direction is sent to the player as the getDirection code.
			if(isMovement) {
				player.setAction(getDirection());
			}
			return false;
		}
	}
	
	/**
	 * Clears a direction only when no other held key still needs it, so releasing one of two
	 * overlapping keys keeps the other's direction.
	 */
	public final boolean keyReleased(int keyCode) {
		//if we are starting or ending the level, don't let the user do anything
		if(stateTimer != -1) 
		{
			// This also blocks subStates from getting releases while the timer runs.
			return true;
		}    
		
		// A subState gets releases before any gameplay handling.
		if(subState != null)
			return subState.keyReleased(keyCode);
		
		boolean isMovement = false;
		// Straight-key releases below keep their axis while a diagonal key still holds it.
		switch(keyCode) {
		case 1:
		case 15:
			// dirY<0 stays while code 14 or 16 is held.
			if(dirY < 0 && !(keysHeld[2] || keysHeld[3])) {
				dirY = 0;
				isMovement = true;
			}
			break;
		case 2:
		case 11:
			// Releasing left keeps dirX while diagonal 8 or 14 is held.
			if(dirX < 0) // don't allow stacked directions
				if(!keysHeld[0] && !keysHeld[2]) {
					dirX = 0;
					isMovement = true;
				}
			break;
		case 0:
		case 9:
			// Releasing dirY>0 keeps dirY while diagonal 8 or 10 is held.
			if(dirY > 0) // don't allow stacked directions
				if(!keysHeld[0] && !keysHeld[1]) {
					dirY = 0;
					isMovement = true;
				}
			
			break;
		case 3:
		case 13:
			if(dirX > 0) // don't allow stacked directions
				if(!keysHeld[1] && !keysHeld[3]) {
					dirX = 0;
					isMovement = true;
				}
			
			break;
			
		// Releasing a diagonal clears both axes only when the direction still matches that
		// diagonal.
		case 8:
			keysHeld[0] = false;
			if(dirX < 0 && dirY > 0) {
				dirX = dirY = 0;
				isMovement = true;
			}
			break;
			
		case 10:
			keysHeld[1] = false;
			if(dirX > 0 && dirY > 0) {
				dirX = dirY = 0;
				isMovement = true;
			}
			break;
			
		case 14:
			keysHeld[2] = false;
			if(dirX < 0 && dirY < 0) {
				dirX = dirY = 0;
				isMovement = true;
			}
			break;
			
		case 16:
			keysHeld[3] = false;
			if(dirX > 0 && dirY < 0) {
				dirX = dirY = 0;
				isMovement = true;
			}
			break;
		}
		
		if(isMovement) {
			player.setAction(getDirection());
		}
		return false;
	}
	
	/**
	 * Clears every held key and stops the player. Requires player to be non-null.
	 */
	private void resetKeys() {
		for(int i=0; i < keysHeld.length; ++i)
			keysHeld[i] = false;
		dirX = dirY = 0;
		// With both axes at 0, getDirection gives 0, so the player gets action 0.
		player.setAction(getDirection());
	}
	
	/**
	 * Appends the actor to level.actors.
	 */
	public final int addEntity(Actor actor) {
		// A null actor is not added, and -1 is returned.
		if (actor == null) return -1;
		if(actor != null)
			level.actors.addElement(actor);
		return level.actors.size() - 1; // slot where the actor was inserted	
	}
	
	/**
	 * Places a Projectile enemy at triggerArea when that area is on screen. It returns false when
	 * the cap is reached, the area is off screen, or no enemy slot is free.
	 */
	public final boolean spawnEnemy(int enemyId, int maxHP, int projSpeed, Rect triggerArea, byte deathAnim, byte faceDir, boolean bounce, 
		boolean bulletProof, boolean force) {
		
		//If we have spawned more than X number of enemies, then just stop
		final Rect view = level.getView();
		
		// Unless force is set, spawning stops when more than 3 enemies (low memory) or more than 5
		// are already in view.
		if(!force) {
		int count = 0;
		for(int i=0; i < level.enemies.length; ++i) {
			if(level.enemies[i] == null) 
				continue;
			if(Level.intersects(level.enemies[i].getHitBox(),view)) {
				count++;
			}
		}
		
		// On low memory, the spawn is refused when more than 3 enemies are in view.
		if(lowMemory && count > 3) {
			return false;}
		if(count > 5) {
			return false;
		}
		}
		
		
		// The enemy faces toward the player: the flag passed is true when the trigger lies left of
		// the player.
		if(Level.intersects(triggerArea, view)) {
			// the projectile enemy may need to know about the player, so hand a reference
			// to the player into its constructor

			Projectile p = new Projectile(enemyId, triggerArea.x, triggerArea.y, triggerArea.x < player.bounds.x, true, 
					player, this, deathAnim, faceDir, 0, bounce, bulletProof);
						
			// The enemy goes into the first free slot.
			for(int i=0; i < level.enemies.length; ++i) {
				if(level.enemies[i] == null) {
					level.enemies[i] = p;
					return true;
				}
			}
		}
		// Reached when the area is off screen or every slot is taken.
		return false;
	}

	/**
	 * Kills every enemy whose bounds intersect rect, without any damage amount.
	 */
	public final void damageEnemiesIn(Rect rect) {
		Rect t = new Rect();
		for (int i=0; i<level.enemies.length; ++i) {
			if (level.enemies[i] != null) {
				t = new Rect(level.enemies[i].bounds);
				if (Level.intersects(t, rect)) {
					// kill() is called directly for each enemy hit.
					level.enemies[i].kill();
					
					// The explosion is placed at the enemy's top-left corner, using the particles
					// of level.state.
					level.state.getParticles().explode(t.x,t.y);
				}
			}
		}
	}
		
	public final Rect getView() {
		return level.getView();
	}
	
	public final ParticleSystem getParticles() {
		return particles;
	}
	
	/**
	 * Draws the ammo box (animation 240) at x,y, plus icons and digit frames for the alternate
	 * weapon (slot 0) and the current weapon (slot 1).
	 */
	private void drawAmmo(Graphics g, int x, int y, int anchor) {
			final Animation a = Engine.getAnimation(240);
			final int frames = a.getFrameCount();
			
			// put icons on a staggered line
			final int crossIcons[] = {243, 241};
			// These weapon ids pick the digit frame as id - 1.
			final int crossDigits[] = {saveGame.stats.altWeapon, saveGame.stats.weapon};
			final int icx[] = {x+1+9, x+10+11};
			final int icy[] = {y+1, y+3};
			final int idx[] = {x+5+11, x+32+2};
			final int idy[] = {y+5, y+7};
			
			// draw at x,y. ammo crosses and digits are drawn to the right, staggered.
			// the display animates after a weapon swap.
			if(animFrame > 0) {
				// During a swap, the frame advances every 150 ms. After the last frame it returns
				// to 0.
				if((Engine.getTime(1)-animTime) > 150) {
					animTime = Engine.getTime(1);
					++animFrame;
				}
				// Reaching the frame count resets animFrame and animTime to 0.
				if(animFrame == frames) {
					animTime = 0;
					animFrame = 0;
				}
			}
			
			// Draws the box frame matching animFrame.
			Engine.getAnimation(240).draw(g,x,y,animFrame,anchor);
			
			// cross draw pass
			
			if(animFrame == 0) {
				// Icons and digits are only drawn when no swap animation is running.
				for(int i=0; i<2; ++i) {
					// Weapon ids below 11 get an icon. Even ids use the slot's cross icon; odd ids
					// in slot 1 use 242. Id 0 in slot 1 shows 242 with no digit. Example: current
					// 4 and alt 3 give icon 241 with digit frame 3, and digit frame 2 with no
					// icon.
					if(crossDigits[i] != 0) {
						if(crossDigits[i] < 11) {
							if(crossDigits[i]%2 == 0) {
								Engine.getAnimation(crossIcons[i]).draw(g,icx[i],icy[i],0,Graphics.TOP|Graphics.LEFT);
							} else if(i == 1) {
								Engine.getAnimation(242).draw(g,icx[i],icy[i],0,Graphics.TOP|Graphics.LEFT);
							}
						}
						// Digit frame id - 1, so the id must be at least 1 here.
						Engine.getAnimation(239).draw(g,idx[i],idy[i],crossDigits[i]-1,Graphics.TOP|Graphics.LEFT);
					} else {
						if(i == 1)
							Engine.getAnimation(242).draw(g,icx[i],icy[i],0,Graphics.TOP|Graphics.LEFT);
					}
				}
			}
	}
	
	/**
	 * Layout: small screens (height 160 or less) use font 1 at the top-left corner. Larger screens
	 * use font 0, label font 238, and offsets of a quarter and a half tile.
	 */
	private void drawHud(Graphics g) {
		int stretch = 0;
		final int large = 1;
		final int small = 0;
		// stretch is 1 on these small screens and picks every layout value below.
		if(Engine.getHeight() <= 160) {
			stretch = 1;
		}
		final int fontId = stretch == 0 ? small : large;
		final int labelFont = stretch == 0 ? 238 : 1;
		final int tileSize = level.getTileSize();
		
		// HUD origin: a quarter tile in and half a tile down on large screens, or (0, 2) on small
		// ones.
		final int x = stretch == 0 ? tileSize / 4 : 0;
		final int y = stretch == 0 ? tileSize / 2 : 2;
		
		// The ammo box sits 6.5 or 5 character widths from the left. Example: a 6-pixel character
		// gives 39 or 30.
		final int ammoX = stretch == 0 ? Engine.getFont(fontId).getCharWidth()*13/2 : Engine.getFont(fontId).getCharWidth()*10/2;
		final int ammoY = stretch == 0 ? y - tileSize/2 + tileSize / 4: 0;
		
		// Lives are zero-padded to two digits: 7 becomes "07" and 12 stays "12".
		final String lives = (saveGame.stats.lives < 10 ? "0" + saveGame.stats.lives : "" + saveGame.stats.lives);
		drawAmmo(g, ammoX, ammoY, Graphics.TOP | Graphics.LEFT);
		
		// The lives label is drawn 16 pixels below the HUD origin.
		Engine.getFont(labelFont).drawString(g, "1PX" + lives, x, y + 16, Graphics.TOP | Graphics.LEFT);
		
		//draw the score label and the score
		final BitmapFont font = Engine.getFont(fontId);
		// The score label (localized string 59) and the score are right-aligned at the screen
		// edge, one font height apart.
		font.drawString(g, Localization.getInstance().getString(59), Engine.getWidth(), y, Graphics.TOP | Graphics.RIGHT);
		Engine.getFont(fontId).drawString(g,"" + saveGame.stats.score, 
			Engine.getWidth(), Engine.getFont(fontId).getHeight()+y, Graphics.TOP | Graphics.RIGHT);
	}
	
	public final Player getPlayer() {
		return player;
	}
	
	/**
	 * Costs a life (except in cheat mode) and replaces the Player at a safe spot. It switches to
	 * the death state when lives drop below 0.
	 */
	private void respawnPlayer() {
		// In cheat mode no life is lost.
		if(!Display.cheatMode)
			saveGame.stats.lives--;			
		
		// Lives below 0 switch to "gs_Death".
		if(saveGame.stats.lives < 0) {
			
			game.setState("gs_Death");
	
		} else {
			// see what the player's last valid position was. if it is not usable,
			// respawn at the level's respawn point
			Rect h = player.getLastSafePosition();
			// The last safe spot is rejected when it is over a pit, below the level depth, unset
			// (-1,-1), or behind the scroll limit (left of it in scrollType 0, right of it in
			// scrollType 2). The level's respawn point is used then.
			if(level.isPit(h.y+h.height) || h.y+h.height > level.depth*level.getTileSize()|| h.x == -1 && h.y == -1 ||
					(level.scrollType == 0 && h.x < level.scrollLimit) ||
					(level.scrollType == 2 && h.x + h.width > level.scrollLimit)) {
				h = getRespawnRect();
			}
			// In elevator levels, the player always respawns three tiles above the elevator, at
			// the last safe x.
			if(level.elevator != null) {
				h = new Rect(level.elevator.bounds);
				h.y -= level.getTileSize()*3; // respawn player above the platform
				h.x = player.getLastSafePosition().x; // keep the player's x position
			}
			
			// The weapon resets to 0 with its 250 ms delay, the same value updateFireDelay uses.
			saveGame.stats.weapon = 0;
			saveGame.stats.fireDelay = 250;
			// A fresh Player replaces the old one, so every enemy and the boss are pointed at it.
			player = new Player(level.getTileSize(), this);
			// Each non-null enemy is given the new Player as its target.
			for (int i=0; i<level.enemies.length; ++i) { //Point the enemies at the new player
				if (level.enemies[i] != null) 
					level.enemies[i].setTarget(player);
			}
			if(boss!=null)
				boss.player = player;
			player.setPosition(h.x,h.y);
			player.respawn();
			deathTime = 0;
			player.setAction(9);
			resetKeys();
		}
	}
	
	/**
	 * Starts the 1000 ms exit phase that update finishes. target is the one-based next level, and
	 * id is the entrance to spawn at.
	 */
	private void endLevel(int target, int id) {
		levelEnding = true;
		stateTimer = Engine.getTime(1);
		transitionLocked = true;
		player.halt();
		// Live shots and particles are discarded so nothing keeps running during the exit.
		level.actors = new Vector();
		particles = new ParticleSystem();
	
		exitEntrance = id;
		// initLevel received levelNum + 1, so 9999 means the level after that one. Example:
		// levelNum 4 gives exitLevel 6.
		if(target == 9999) {
			target = levelNum + 2;
		}
		exitLevel = target;
	}	
	
	/**
	 * Spawns the current weapon's shots at the player's shot vector. The vector's x,y are the
	 * muzzle position, and width,height are the velocity.
	 */
	private void fireWeapon() {
		player.startShot();
		
		
		// The rectangle is copied, so scaling width and height below does not change the player's
		// vector.
		Rect g = new Rect(player.getShotVector());
		
		//Set up the table of animation values
		final int anims[][] = new int[][] {{188, 188, 188, 188, 188},
											{189, 189, 189, 189, 189},
											{213, 214, 215, 216, 213},
											{204, 205, 206, 207, 208},
											{195, 196, 197, 198, 199},
											{218, 218, 218, 218, 218},
											{190, 191, 192, 193, 194},
											{217, 217, 217, 217, 217},
											{217, 217, 217, 217, 217},
											{200, 201, 202, 203, 200},
											{209, 210, 211, 212, 209}};
		
		//spawn the correct projectile based on the direction
		
		int direction = -1;
		// Column index: 0 for straight with negative height, 4 for straight with positive height,
		// 2 for horizontal, 1 for diagonal with negative height, 3 for diagonal with positive
		// height.
		if(g.width == 0) {
			if(g.height < 0)
				direction = 0;
			else if(g.height > 0)
				direction = 4;
		} else if(g.width != 0) {
			if(g.height == 0)
				direction = 2;
			else if(g.height < 0)
				direction = 1;
			else if(g.height > 0)
				direction = 3;
		}
		

		// Row is the weapon id (0 to 10) and column is the direction.
		int bulletImage = anims[saveGame.stats.weapon][direction]; 
		
		// The shot's flip follows facing, reversed while wall sliding.
		boolean flip = player.facingRight;
		if(player.isWallSliding())
			flip = !flip;
				
		// Most weapons spawn one shot centred on the muzzle. They differ in velocity scaling, the
		// byte type (12 spores, 11 shards, 6) and one other numeric argument.
		switch(saveGame.stats.weapon) {
		// Weapon 0 shots are 1.5 times faster. Example: a velocity of 8 becomes 12.
		case 0:
			g.width = g.width * 3 / 2;
			g.height = g.height * 3 /2;
			addEntity(new Actor(g.x-Engine.getAnimation(bulletImage).getWidth()/2, g.y-Engine.getAnimation(bulletImage).getHeight()/2, 0, 
				false, g.width, g.height, true, true, 
			flip, 2000, false, 0, bulletImage, (byte)0, false, 1, this, 0, false, false));
			return;
			
		case 1:
			addEntity(new Actor(g.x-Engine.getAnimation(bulletImage).getWidth()/2, g.y-Engine.getAnimation(bulletImage).getHeight()/2, 0, false, g.width, g.height, true, true, flip, 2000, 
				false, 0, bulletImage, (byte)0, false, 1, this, 0, false, false));
			return;
		case 2:
			addEntity(new Actor(g.x-Engine.getAnimation(bulletImage).getWidth()/2, g.y-Engine.getAnimation(bulletImage).getHeight()/2, 0, false, g.width, g.height, true, true, flip, 2000, 
				false, 0, bulletImage, (byte)0, false, 2, this, 0, false, false));
			return;
		case 3:
			addEntity(new Actor(g.x-Engine.getAnimation(bulletImage).getWidth()/2, g.y-Engine.getAnimation(bulletImage).getHeight()/2, 0, false, g.width, g.height, true, true, 
				flip, 1000, false, 0, bulletImage, (byte)12, false, 4, this, 0, false, false)); 
			return;
		case 4:
			addEntity(new Actor(g.x-Engine.getAnimation(bulletImage).getWidth()/2, g.y-Engine.getAnimation(bulletImage).getHeight()/2, 0, false, g.width, g.height, true, true, 
				flip, 2000, false, 0, bulletImage, (byte)12, false, 8, this, 0, false, false)); 
			return;
		// Weapon 5 is slowed to 3/4 speed. It starts at the muzzle on the facing side instead of
		// centred.
		case 5:
			g.width = g.width * 3 / 4;
			g.height = g.height * 3 / 4;
			addEntity(new Actor(g.x+(flip ? 0 : -Engine.getAnimation(bulletImage).getWidth()), g.y, 50, true, g.width, g.height, 
				true, true,
				flip, 2000, false, 0, bulletImage, (byte)6, false, 2, this, 0, false, false));
			return;
		case 6:
			addEntity(new Actor(g.x-Engine.getAnimation(bulletImage).getWidth()/2, g.y-Engine.getAnimation(bulletImage).getHeight()/2, 0, false, g.width, g.height, true, true, 
				flip, 2000, false, 0, bulletImage, (byte)11, false, 6, this, 0, false, false));
			return;
			
		////SPREAD SHOTS
		case 7:
		// Spread weapons: one straight shot plus two shots offset by ±half a tile on the axis
		// across the aim. Weapon 8 adds two more at ±a quarter tile. Example: tile 16 and a
		// horizontal (10,0) shot give (10,8) and (10,-8), plus (10,4) and (10,-4).
		case 8:
			addEntity(new Actor(g.x-Engine.getAnimation(bulletImage).getWidth()/2, g.y-Engine.getAnimation(bulletImage).getHeight()/2, 200, false, g.width, g.height, true, true, 
				flip, 2000, false, 0, bulletImage, (byte)0, false, 1, this, 0, false, false));
				// A horizontal shot spreads on y; every other aim spreads on x.
				int spreadX=0;
				int spreadY=0;
				if(g.width >= 0)
					spreadX = level.getTileSize()/2;
				else
					spreadX = -level.getTileSize()/2;
				// A zero height means a horizontal shot, so the offset moves to y.
				if(g.height == 0) {
					spreadX = 0;
					spreadY = level.getTileSize()/2;
				}
												
				addEntity(new Actor(g.x-Engine.getAnimation(bulletImage).getWidth()/2, g.y-Engine.getAnimation(bulletImage).getHeight()/2, 200, 
				false, g.width+spreadX, g.height+spreadY, true, true, 
				flip, 2000, false, 0, bulletImage, (byte)0, false, 1, this, 0, false, false));
				spreadX = 0;
				spreadY = 0;
				if(g.width >= 0)
					spreadX = -level.getTileSize()/2;
				else
					spreadX = level.getTileSize()/2;
				if(g.height == 0) {
					spreadX = 0;
					spreadY = -level.getTileSize()/2;
				}
				addEntity(new Actor(g.x-Engine.getAnimation(bulletImage).getWidth()/2, g.y-Engine.getAnimation(bulletImage).getHeight()/2, 200, 
					false, g.width+spreadX, g.height+spreadY, true, true, 
					flip, 2000, false, 0, bulletImage, (byte)0, false, 1, this, 0, false, false));
				//4 Way spread
				if(saveGame.stats.weapon == 8) {
					// The extra quarter-tile pair for weapon 8.
					spreadX = 0;
					spreadY = 0;
					if(g.width >= 0)
						spreadX = level.getTileSize()/4;
					else
						spreadX = -level.getTileSize()/4;
					if(g.height == 0) {
						spreadX = 0;
						spreadY = level.getTileSize()/4;
					}	
					addEntity(new Actor(g.x-Engine.getAnimation(bulletImage).getWidth()/2, g.y-Engine.getAnimation(bulletImage).getHeight()/2, 200, 
						false, g.width+spreadX, g.height+spreadY, true, true, 
						flip, 2000, false, 0, bulletImage, (byte)0, false, 1, this, 0, false, false));	
					
					spreadX = 0;
					spreadY = 0;
					if(g.width >= 0)
						spreadX = -level.getTileSize()/4;
					else
						spreadX = level.getTileSize()/4;
					if(g.height == 0) {
						spreadX = 0;
						spreadY = -level.getTileSize()/4;
					}
					
					addEntity(new Actor(g.x-Engine.getAnimation(bulletImage).getWidth()/2, g.y-Engine.getAnimation(bulletImage).getHeight()/2, 200, 
						false, g.width+spreadX, g.height+spreadY, true, true, 
						flip, 2000, false, 0, bulletImage, (byte)0, false, 1, this, 0, false, false));	
					return;
				}
				
			break;
			
			// Weapons 9 and 10 pass true as the last argument.
			case 9:
				addEntity(new Actor(g.x-Engine.getAnimation(bulletImage).getWidth()/2, g.y-Engine.getAnimation(bulletImage).getHeight()/2, 0, false, g.width, g.height, true, true, 
					flip, 2000, false, 0, bulletImage, (byte)0, false, 2, this, 0, false, true));
					return;
			// Weapon 10 differs from 9 only in the numeric argument before this.
			case 10:
				addEntity(new Actor(g.x-Engine.getAnimation(bulletImage).getWidth()/2, g.y-Engine.getAnimation(bulletImage).getHeight()/2, 0, false, g.width, g.height, true, true, 
					flip, 2000, false, 0, bulletImage, (byte)0, false, 3, this, 0, false, true));
				break;
			default:
				break;
		}
	}
	
	/**
	 * Spawn enemies from the level's spawners that are in view
	 */
	private void spawnEnemies() {
		// Counts the enemies in view. The same caps as spawnEnemy apply: more than 3 on low
		// memory, or more than 5.
		int count = 0;
		final Rect view = new Rect(level.getView());
		
		for(int i=0; i < level.enemies.length; ++i) {
			if(level.enemies[i] == null) 
				continue;
			
			if(Level.intersects(level.enemies[i].getHitBox(),view)) {
				count++;
			}
		}
		
		//Set limits on number of enemies
		if(lowMemory && count > 3) {
			// On low memory, spawning stops when more than 3 enemies are in view.
			return;
		}
		if(count > 5) {
			return;
		}
		
		Rect g;
		// Each spawner is skipped at random, and must also be due and intersect the view.
		for(int i=0; i<level.spawners.length; ++i) {
			//Skip randomly
			if(Engine.random(0, 10) > 4)
				continue;
			
			// Null spawner slots are skipped.
			if(level.spawners[i] == null)
				continue;
			// A spawner is due interval ms after its nextSpawn time.
			if((Engine.getTime(1)-level.spawners[i].nextSpawn) >= level.spawners[i].interval) {
				g = new Rect(level.spawners[i].area);
				// The spawner's area must intersect the view.
				if(Level.intersects(g,view)) {
					int x = g.x;
					
					//Spawn from offscreen
					switch(level.spawners[i].mode) {
						// Mode 0 spawns at the screen edge the area crosses. If it crosses both,
						// the left edge is used in scrollType 2 and the right edge otherwise. If
						// it crosses neither, the method returns and the remaining spawners wait
						// for the next frame.
						case 0:
							boolean left = g.x < view.x;
							boolean right = g.x + g.width > view.x +view.width;
							boolean fromLeft;
							// The area crossing both edges means the side comes from the scroll
							// type.
							if(left && right) {
								fromLeft = level.scrollType == 2;
							} else {
								// An area fully inside the view ends the whole method.
								if(!left && !right)
									return;
								fromLeft = left;
							}
							
							// On the left, the enemy pokes one tile into view. On the right, it
							// starts one tile inside the right edge.
							if(fromLeft)
								x = view.x-Engine.getAnimation(level.spawners[i].enemyType).getWidth()+level.getTileSize();
							else
								x = view.x+view.width-level.getTileSize();
							break;
						default:
							break;
					}
					
					// The enemy faces the player, exactly as in spawnEnemy.
					Projectile p = new Projectile(level.spawners[i].enemyType, x, g.y, x < player.bounds.x, 
						true, player, this, (byte)level.spawners[i].deathAnim, (byte)level.spawners[i].facing, 0, false, false);
					// The enemy goes into the first free slot. If there is none, it is not stored
					// but the spawner's timer still advances.
					for(int j=0; j<level.enemies.length; ++j) {
						if(level.enemies[j] == null) {
							level.enemies[j] = p;
							break;
						}
					}
					
					// The next spawn waits interval ms plus a random delay of up to 2000 ms.
					level.spawners[i].nextSpawn = Engine.getTime(1)+Engine.random(0,2000);
				}	
			}
		}
	}
	
	/**
	 * Does nothing while the swap animation runs or while the player's anim is 8.
	 */
	private void swapWeapon() {
		// swap the primary and secondary weapon and animate the ammo display
		if(animFrame > 0)
			return;
		// Anim 8 blocks swapping.
		if(player.anim == 8)
			return;
		// Starts the ammo-box animation, which drawAmmo advances.
		animTime = Engine.getTime(1);
		animFrame++;
		
		byte swap = saveGame.stats.weapon;
		saveGame.stats.weapon = saveGame.stats.altWeapon;
		saveGame.stats.altWeapon = swap;
		updateFireDelay();		
	}

	/**
	 * Scatters 10 glowing or 5 plain spore actors with animation 220, in a two-tile square centred
	 * on x,y.
	 */
	private void spawnSpores(int x, int y, boolean glow) {
		Rect r = new Rect();
		r.x = x - level.getTileSize();
		r.width = level.getTileSize()*2;
		r.y = y - level.getTileSize();
		r.height = level.getTileSize()*2;
		
		// glow doubles the count: 10 spores instead of 5.
		for(int i=0; i<(glow ? 10 : 5); ++i) {
			// Lifetime is random between 300 and 700, doubled while weapon 4 is equipped. Velocity
			// is a random -2 to 2 times tile/16, so -2 to 2 pixels with 16-pixel tiles.
			int life = Engine.random(300, 700)*(saveGame.stats.weapon == 4 ? 2 : 1); 
			addEntity(new Actor(Engine.random(r.x, r.x+r.width), 
					Engine.random(r.y, r.y+r.height), 
					life/3, false, Engine.random(-2,2)*level.getTileSize()/16, Engine.random(-2,2)*level.getTileSize()/16, true, glow, true, life, false, 0, 220, 
					(byte)0, false, 1, this, 0, false, false));
		}
	}
			
	
	/**
	 * Four shards fly out diagonally at half a tile per step: two upward using animation 191 and
	 * two downward using 193.
	 */
	private void spawnShards(int x, int y) {
			int shardWidth = Engine.getAnimation(191).getWidth();
			int shardHeight = Engine.getAnimation(191).getHeight();
			
			// Each shard is offset from x,y by its own animation's size.
			addEntity(new Actor(x+shardWidth,y-shardHeight,100,false,level.getTileSize()/2,-level.getTileSize()/2,true,true,true,300, false, 0,191,(byte)0, false, 2, this, 0, false, false));
			addEntity(new Actor(x-shardWidth,y-shardHeight,100,false,-level.getTileSize()/2,-level.getTileSize()/2,true,true,false,300, false, 0,191,(byte)0, false, 2, this, 0, false, false));
			shardWidth = Engine.getAnimation(193).getWidth();
			shardHeight = Engine.getAnimation(193).getHeight();
			addEntity(new Actor(x+shardWidth,y+shardHeight,100,false,level.getTileSize()/2,level.getTileSize()/2,true,true,true,300, false, 0,193,(byte)0, false, 2, this, 0, false, false));
			addEntity(new Actor(x-shardWidth,y+shardHeight,100,false,-level.getTileSize()/2,level.getTileSize()/2,true,true,false,300, false, 0,193,(byte)0, false, 2, this, 0, false, false));
	}	

	/**
	 * Sets the ms between shots for the current weapon. Narrow screens (128 pixels or less) get
	 * longer delays for weapons 1, 2, 7 and 8. Unknown ids leave the delay unchanged.
	 */
	private void updateFireDelay() {
		// small only changes the delays for weapons 1, 2, 7 and 8.
		final boolean small = Engine.getWidth() <= 128;
		switch(saveGame.stats.weapon) {
		case 0:
			saveGame.stats.fireDelay = 250;
			break;
		case 1:
			saveGame.stats.fireDelay = small ? 200 : 100;
			break;
		case 2:
			saveGame.stats.fireDelay = small ? 250 : 100;
			break;
		case 3:
			saveGame.stats.fireDelay = 600;
			break;
		case 4:
			saveGame.stats.fireDelay = 500;
			break;
		case 5:
			saveGame.stats.fireDelay = 1000;
			break;
		case 6:
			saveGame.stats.fireDelay = 700;
			break;
		case 7:
			saveGame.stats.fireDelay = small ? 500 : 300;	
			break;
		case 8:
			saveGame.stats.fireDelay = small ? 500 : 300;
			break;
		case 9:
			saveGame.stats.fireDelay = 250;
			break;
		case 10:
			saveGame.stats.fireDelay = 250;
			break;
		default:
			break;
		}
	}

	/**
	 * Type 0 restores the player. Picking up the current weapon upgrades it to the next id,
	 * picking up the id just below it changes nothing, and any other id switches weapons. Example:
	 * holding 3 and picking up 3 gives 4, and picking up 2 keeps 3.
	 */
	private void collectPickup(byte weapon) {
			// Type 0 is a restore pickup and changes no weapon.
			if(weapon == 0) {
				player.restore();
				return;
			}
			
			// Holding the same weapon upgrades it to the next id.
			if(saveGame.stats.weapon == weapon) {
				saveGame.stats.weapon++;
				updateFireDelay();
			} else if(weapon == saveGame.stats.weapon-1) {
				// keep the current weapon
			} else {
				saveGame.stats.weapon = weapon;
				updateFireDelay();
			}
	}
	
	/**
	 * Converts the level's respawn point so the player's feet land on it. The y is lifted by the
	 * hit-box height.
	 */
	private Rect getRespawnRect() {
		Rect point = level.getRespawnPoint();
		// The returned rectangle itself is modified.
		point.y -= player.getHitBox().height;
		
		return point;
	}
	
	/**
	 * Lookups are delegated to the Game.
	 */
	public final Object get(String str) {
		return game.get(str);
	}
	
	/**
	 * Exit is delegated to the Game.
	 */
	public final void exit() {
		game.exit();
	}
	
	/**
	 * Resumes timer 1. Closing the cutscene forgets it. Closing a menu while a cutscene is pending
	 * pauses that cutscene and makes it the subState again; otherwise play resumes.
	 */
	public final void closeSubState() {
		// Undoes the pause done when the menu opened.
		Engine.resumeTimer(1);
		if(subState != null) {
			if(transition == subState)
				transition = null;
			
			// Only a PauseMenu pauses the pending cutscene.
			if(subState instanceof PauseMenu && transition != null) {
				transition.pause();
			}
			
			// With no pending cutscene, play resumes and the back label is restored.
			if(transition == null || (transition != null && subState == transition)) {
				subState.onHide();
				subState = null;		
				Engine.setBackLabel(Localization.getInstance().getString(58));
			} else {
				// The closed menu is hidden and the pending cutscene is shown again.
				subState.onHide();
				subState = null;
				subState = transition;
				Engine.setBackLabel(Localization.getInstance().getString(58));
			}
		}
	}

	/**
	 * Nothing is needed when this state is hidden.
	 */
	public final void onHide() {
	
	}
	
	/**
	 * Routes a state name either to a subState of this level or to Game. changing blocks draw and
	 * update during the switch.
	 */
	public final void setState(String name) {
		changing = true;
		// An empty name means closing the current subState. After the last level (index 15) it
		// moves on to "gs_Epilogue".
		if(name == "") {
			closeSubState();
			// The recursive call forwards "gs_Epilogue" to Game, because the subState is already
			// closed.
			if(levelNum == 15)
				setState("gs_Epilogue");
			changing = false;
			return;
		}
		
		// Leaving a menu screen other than 16 for "gs_Menu" or "gs_Splash" returns to the pause
		// menu instead.
		String prevState = "";
		if(subState != null) {
			// This only applies when the target is "gs_Menu" or "gs_Splash".
			if(name == "gs_Menu" || name == "gs_Splash") {
				if(subState instanceof MenuScreen) {
					if(MenuScreen.screenId != 16)
						prevState = "gs_MultiState";
				}
			}
		}

		if(subState != null) {
			subState.onHide();
			subState = null;
		}
		

		// Help, options and the two quit confirmations open MenuScreens inside the level.
		// "ss_PauseMenu" reopens the pause menu.
		if(prevState.equals("gs_MultiState") && (name == "gs_Menu" || name == "gs_Splash")) {
			subState = new PauseMenu(this, player.dead);
		} else if(name == "gs_Help") {
			subState = new MenuScreen(this, 1, 0);
		} else if(name == "gs_Options") {
			game.returnToMenu = false;
			subState = new MenuScreen(this, 3, 0);
		} else if(name == "gs_QuitConfirm") {
			subState = new MenuScreen(this, 16, 1); //Quit confirm screen
		} else if(name == "gs_MoreGamesQuitConfirm") {
			subState = new MenuScreen(this, 19, 1); //Quit confirm screen
		} else if(name == "ss_PauseMenu") {
			resetKeys();
			subState = new PauseMenu(this, player.dead);
		}
		
		// A name with no subState here is handed to Game.
		if(subState == null) {
			changing = false;
			game.setState(name);
		}
		changing = false;
	}
	
	/**
	 * Replaces any subState with a scripted Transition and locks the player's controls. Times are
	 * ms from the cutscene's start. Unknown types only close the subState and lock controls.
	 */
	private void startTransition(int type) {
		if(subState != null) {
			subState.onHide();
			subState = null;
		}
		// The player's anim before the lock decides whether a cutscene starts with a fall: anims 0
		// and 1 count as standing.
		int oldDir = player.anim;
		player.lockControls(); // lock controls
		
		final int tsize = level.getTileSize();
		
		// Each case builds its own Transition and script.
		switch(type) {
		// Type 1 walks the player 8 tiles right over 4 s.
		case 1: {
			subState = transition = new Transition(this, level,"","", false,
					(level.getTileSize() == 16) ? Engine.getFont(0) : Engine.getFont(1), false);
			int px = player.getHitBox().x;
			int py = player.getHitBox().y;
			// A single move: 8 tiles right over 4000 ms.
			transition.addActorMove(0, 4000, 0, 2, px,py,px+8*tsize,py, player, 4, true, true, true);
			return;
		}
			
		// Type 2 holds the player for 750 ms, then raises them 20 tiles by the 3000 ms mark.
		case 2: {
			subState = transition = new Transition(this, level,"","", false,
					(level.getTileSize() == 16) ? Engine.getFont(0) : Engine.getFont(1), false);
			int px = player.getHitBox().x;
			int py = player.getHitBox().y;
			int sTime = 750;
			transition.addActorMove(0, sTime, 0, 2, px,py,px,py, player, 11, true, player.facingRight, true);
			// The rise runs from 750 ms to 3000 ms.
			transition.addActorMove(sTime, sTime*4, 0, 2, px,py,px,py-20*tsize, player, 11, true, player.facingRight, true);
			return;
		}
			
		// Type 3: the camera pans while the player falls (unless standing) and then runs to the
		// view's centre. A sprite then lowers, waits and rises, carrying the player upward.
		case 3: {
			Rect view = level.getView();
			subState = transition = new Transition(this, level,"","", false,
					(level.getTileSize() == 16) ? Engine.getFont(0) : Engine.getFont(1), false); 
			
			final int triHeight = Engine.getAnimation(234).getHeight();
			final int zoomX = level.getView().x+level.getView().width/2;
			final int zoomY = level.getView().y+level.getView().height/2;
			
			final int endX = view.x + view.width / 2 + player.getHitBox().width;
			final int endY = level.getHeightInTiles()*tsize -view.height / 2;
			
			int playerX = player.getHitBox().x;
			int playerY = player.getHitBox().y;
			
			final int sx = view.x + view.width / 2 + player.getHitBox().width;
			final int sy = (level.getHeightInTiles()-1)*tsize - player.getHitBox().height;
			
			// The run time is set at 5 tiles per second, with a minimum of 200 ms. Example: tile
			// 16 and 160 pixels give 2000 ms.
			int ztime = Math.abs(sx - playerX)*1000 / (tsize*5);
			if(ztime <= 200)
				ztime = 200;
			
			// The fall time is set at 7 tiles per second, with the same 200 ms minimum.
			int walkTime = Math.abs(sy - playerY)*1000/ (tsize*7);
			if(walkTime <= 200)
				walkTime = 200;
			// Anims 17 and 3 are used when the player starts right of centre, 16 and 4 otherwise.
			// Two moves with the same path play both anims together.
			int runAnim = playerX > view.x + view.width / 2 ? 17 : 16;
			int runAnim2 = runAnim == 17 ? 3 : 4;
			int time;
			// A player in the air falls first, then runs.
			if(oldDir != 0 && oldDir != 1) {
				// fall to the bridge, then run along it
				transition.addCameraPan(0, walkTime, 0, 2, zoomX, zoomY, zoomX, endY);
				transition.addCameraPan(walkTime, walkTime+ztime, 0, 2, zoomX, endY, endX, endY);
				transition.addActorMove(0, walkTime, 0, 2, playerX, playerY, playerX, sy, player, 9, true, true, true);
				transition.addActorMove(walkTime, walkTime+ztime, 0, 2, playerX, sy, sx, sy, player, runAnim, true, runAnim == 16, true);
				transition.addActorMove(walkTime, walkTime+ztime, 0, 2, playerX, sy, sx, sy, player, runAnim2, true, runAnim == 16, true);
				time = walkTime + ztime;
			} else {
				transition.addCameraPan(0, ztime, 0, 2, zoomX, zoomY, endX, zoomY);
				transition.addActorMove(0, ztime, 0, 2, playerX, sy, sx, sy, player, runAnim, true, runAnim == 16, true);
				transition.addActorMove(0, ztime, 0, 2, playerX, sy, sx, sy, player, runAnim2, true, runAnim == 16, true);
				time = ztime;
			}
			
			// The sprite's mark sits four tiles left of the run's end and three tiles above the
			// top of the final view.
			final int markX = sx - tsize*4;
			final int markY = endY - view.height / 2 - tsize*3;
			
			// Over three 2000 ms stages, the sprite drops a tile, holds, then rises a tile.
			transition.addSprite(time, time+2000, 0, 3, markX, markY, markX, markY + tsize, 234, 1, 0, 1, false);
			transition.addActorMove(time, time+2000, 0, 2, sx, sy, sx, sy, player, 0, true, player.facingRight, true);
				
			transition.addSprite(time+2000, time+4000, 0, 3, markX, markY + tsize, markX, markY + tsize, 234, 1, 0, 1, false);
			transition.addActorMove(time+2000, time+4000, 0, 2, sx, sy, sx, sy, player, 14, true, player.facingRight, false);				
			
			// In the last stage, the player rises with the sprite, using anim 15.
			transition.addSprite(time+4000, time+6000, 0, 3, markX, markY + tsize, markX, markY, 234, 1, 0, 1, false);
			transition.addActorMove(time+4000, time+6000, 0, 2, sx, markY + tsize + triHeight, 
				sx, markY + triHeight, player, 15, true, player.facingRight, true);
			
			return;
		}
			
		// Type 8 is a five-hop arc. The player may first walk to the view's centre at 4.5 tiles
		// per second if standing left of it.
		case 8: {
			subState = transition = new Transition(this, level,"","", false,
				(level.getTileSize() == 16) ? Engine.getFont(0) : Engine.getFont(1), false); 
			
			// Each hop moves 3 × speed pixels right.
			final int inc = player.speed * 3;
			// The rise per hop is twice the step. Example: speed 4 gives step 12 and rise -24, so
			// the y values run y0, -24, -48, -24, +24, +96 relative to y0.
			final int height = -(inc * 8) / 4;
			
			int x0 = player.getHitBox().x;
			int y0 = player.getHitBox().y;
			int x1 = x0 + inc;
			int y1 = y0 + height;
			int x2 = x1 + inc;
			int y2 = y1 + height;
			int x3 = x2 + inc;
			int y3 = y2 - height;
			int x4 = x3 + inc;
			int y4 = y3 - height * 2;
			int x5 = x4 + inc;
			int y5 = y4 - height * 3;
			int walkTime = 0;
			int centerX;
			int dist;
			// walk to the middle of the screen first if standing
			if((oldDir == 0 || oldDir == 1) && (dist = (centerX = level.getView().x + level.getView().width / 2) - player.getHitBox().x) > 0) {
				// The walk takes dist / (4.5 tiles) seconds, and the hops are shifted to start
				// from the centre.
				walkTime = dist * 1000 / (tsize * 9 / 2);
				transition.addActorMove(0, walkTime, 0, 2, x0, y0, centerX, y0, player, 4, true, true, true);
				x0 = centerX;
				x1 = centerX + inc;
				x2 = x1 + inc;
				x3 = x2 + inc;
				x4 = x3 + inc;
				x5 = x4 + inc;
			}
			// Each hop takes 500 ms and uses anim 9.
			transition.addActorMove(walkTime, walkTime+500, 0, 2, x0, y0, x1, y1, player, 9, true, true, true);
			transition.addActorMove(walkTime+500, walkTime+1000, 0, 2, x1, y1, x2, y2, player, 9, true, true, true);
			transition.addActorMove(walkTime+1000, walkTime+1500, 0, 2, x2, y2, x3, y3, player, 9, true, true, true);
			transition.addActorMove(walkTime+1500, walkTime+2000, 0, 2, x3, y3, x4, y4, player, 9, true, true, true);
			transition.addActorMove(walkTime+2000, walkTime+2500, 0, 2, x4, y4, x5, y5, player, 9, true, true, true);
			return;
		}
			
		// Type 9: sprite 234 slides up while the player settles two tiles down to stopAscent with
		// anim 15. The sprite then returns, and the player drops to their own y with anim 12.
		case 9: {
			Engine.getAnimation(234);
			subState = transition = new Transition(this, level,"","", false,
				(level.getTileSize() == 16) ? Engine.getFont(0) : Engine.getFont(1), false); 
			
			Rect view = level.getView();
			int playerX = player.getHitBox().x;
			int playerY = player.getHitBox().y;
			
			// stopAscent is just under five tiles below the top of the view.
			int stopAscent = view.y+tsize*5-tsize/4;
			int zoomLeft = player.getHitBox().x-tsize*4;
			int zoomRight = player.getHitBox().x;
			int zoomBottom = view.y - tsize*2;
			int zoomTop = view.y;
			
			// The descent runs at 5.5 tiles per second. Example: tile 16 and 176 pixels give 2000
			// ms.
			int time = (playerY-stopAscent)*1000 / (tsize*11/2);
			
			transition.addSprite(0, 2000, 0, 3,zoomLeft,zoomBottom,zoomLeft,zoomTop, 234, 1, 0, 1, false);
			transition.addActorMove(0, 2000, 0, 2,playerX,stopAscent-tsize*2,playerX,stopAscent, player, 15, true, true, true);
			transition.addSprite(2000, 2000+time, 0, 3,zoomLeft,zoomTop,zoomLeft,zoomBottom, 234, 1, 0, 1, false);
			transition.addActorMove(2000, 2000+time, 0, 2,zoomRight,stopAscent,zoomRight,playerY, player, 12, true, true, true);
			break;
		}
			
		// Type 10: a player in the air falls to two tiles above the bottom at 5.5 tiles per
		// second. The player then runs at 4.5 tiles per second to four tiles before the right end,
		// with the camera following.
		case 10: {
			Rect view = level.getView();
			int zoomX = view.x + view.width / 2;
			int zoomY = view.y + view.height / 2;
			int endX = (level.getWidthInTiles() - 4) * tsize;
			int endY = level.getHeightInTiles() * tsize + view.height / 2 - Engine.getHeight();
			int playerX = player.getHitBox().x;
			int playerY = player.getHitBox().y;
			// floorY puts the player's hit box two tiles above the bottom row.
			int floorY = level.getHeightInTiles() * tsize - tsize * 2 - player.getHitBox().height;
			// fallTime and runTime use the position from before the anim-3 adjustment below.
			int fallTime = (floorY - playerY) * 1000 / (tsize * 11 / 2);
			int runTime = (endX - playerX) * 1000 / (tsize * 9 / 2);
			subState = transition = new Transition(this, level, "","", false,
					(level.getTileSize() == 16) ? Engine.getFont(0) : Engine.getFont(1), false);
			// Anim 3 is treated as standing, two tiles higher.
			if(oldDir == 3) {
				playerY -= tsize * 2;
				oldDir = 0;
			}
			// Players in the air fall first, then run.
			if(oldDir != 0 && oldDir != 1) {
				// fall to the floor, then run to the right
				transition.addCameraPan(0, fallTime, 0, 2, zoomX, zoomY, zoomX, endY);
				transition.addActorMove(0, fallTime, 0, 2, playerX, playerY, playerX, floorY, player, 9, true, true, true);
				transition.addCameraPan(fallTime, fallTime+runTime, 0, 2, zoomX, endY, endX, endY);
				transition.addActorMove(fallTime, fallTime+runTime, 0, 2, playerX, floorY, endX, floorY, player, 16, true, true, true);
				transition.addActorMove(fallTime, fallTime+runTime, 0, 2, playerX, floorY, endX, floorY, player, 4, true, true, true);
				return;
			}
			// Standing players only run, with the camera panning alongside.
			transition.addCameraPan(0, runTime, 0, 2, zoomX, zoomY, endX, zoomY);
			transition.addActorMove(0, runTime, 0, 2, playerX, playerY, endX, playerY, player, 4, true, true, true);
			return;
		}
		default:
			break;
		}
	}
	
	/**
	 * Zero-based, unlike the number passed to the constructor.
	 */
	public final int getLevelNum() {
		return levelNum;
	}
	/**
	 * Shows the subState and boss for logging.
	 */
	public final String toString() {
		return "(sidescrolling, subState " + subState + ", boss " + boss + ")";
	}
	
}
