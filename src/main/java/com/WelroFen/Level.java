package com.WelroFen;

/**
 * The Level class is a class that contains a list of all this level's entities,
 * also holding collision testing.
 */
public final class Level {
	/**
	 *
	 * Current objects loaded on this level.
	 */
	public static GameObject[] objects;

	/**
	 *
	 * Current players loaded on this level.
	 */
	public static PlayerActor[] players;

	/**
	 *
	 * Which player is selected, using above array.
	 */
	public static int activeIndex;

	/**
	 *
	 * Number of objects added to this level.
	 */
	public static int objectCount;

	/**
	 *
	 * Array of triggers loaded on this level
	 */
	public static short[][] triggers;

	/**
	 *
	 * Number of triggers added to the trigger array.
	 */
	public static int triggerCount;

	/**
	 *
	 * Whether the extra button state must be restored on the next scan.
	 */
	public static boolean refreshing = false;

	/**
	 * Find a player by their variant id.
	 *
	 * @param id The variant id of the player to find.
	 * @return The player found or null if failed.
	 */
	public static PlayerActor getActivePlayer(int id){
		// Returns the first non-null player with that variant. players must already be allocated.
		PlayerActor found = null;
		
		for(int i = 0; i < players.length; i++){
			if(players[i] != null){
				if(players[i].getVariant() == id){
					found = players[i];
					break;
				}
			}
		}
		
		return found;
	}

	/**
	 * Resets our static fields.
	 */
	public static void reset() {
		objects = null;
		players = null;
		activeIndex = 0;
		objectCount = 0;
		triggers = null;
		triggerCount = 0;
		refreshing = false;
	}

	/**
	 * Allocate our arrays.
	 *
	 * @param actorAmount The amount of actors to allocate for
	 * @param triggerListAmount The amount of pairs to allocate for
	 */
	public static void allocate(int actorAmount, int triggerListAmount) {
		// Clearing first also restarts the Actor counter before the new arrays exist.
		clearLevel();
		objects = new GameObject[actorAmount];
		// There are always three player slots, whatever actorAmount is. cycleActivePlayer steps
		// modulo this size.
		players = new PlayerActor[3];
		activeIndex = 0;
		triggers = new short[triggerListAmount][];
	}

	/**
	 * Adds a player to this level's player array.
	 *
	 * @param index Array index to set at
	 * @param entity Player to add
	 */
	public static void setPlayer(int index, PlayerActor entity) {
		players[index] = entity;
	}

	/**
	 * Renders all active actors.
	 *
	 * @param graphics gfx.Graphics
	 */
	public static void renderAll(gfx.Graphics graphics) {
		// Draw order layers the sprites: facing-0 players, then facing-0 objects, then facing-1
		// objects, then facing-1 players on top. Players in move mode 3 and objects with any other
		// facing value are never drawn.
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null && players[i].getFacing() == 0) {
				if (Camera.isSpriteVisible(players[i])
						&& players[i].getMoveMode() != 3) {
					players[i].draw(graphics);
				}
			}
		}

		for (int i = 0; i < objects.length; i++) {
			if (objects[i] != null && objects[i].getFacing() == 0) {
				if (Camera.isSpriteVisible(objects[i])) {
					objects[i].draw(graphics);
				}
			}
		}

		for (int i = 0; i < objects.length; i++) {
			if (objects[i] != null && objects[i].getFacing() == 1) {
				if (Camera.isSpriteVisible(objects[i])) {
					objects[i].draw(graphics);
				}
			}
		}

		for (int i = 0; i < players.length; i++) {
			if (players[i] != null && players[i].getFacing() == 1) {
				if (Camera.isSpriteVisible(players[i])
						&& players[i].getMoveMode() != 3) {
					players[i].draw(graphics);
				}
			}
		}
	}

	/**
	 * Adds an GameObject to our list of active not autorun yet non playable entities.
	 *
	 * @param entity GameObject to add
	 * @return boolean, success / fail
	 */
	public static boolean addObject(GameObject entity) {
		// Appends at objectCount, which removals never lower. Slots freed by removeObject are
		// therefore not reused here, and the array fills after objects.length adds in total.
		if (objectCount == objects.length) {
			return false;
		}

		objects[objectCount] = entity;
		objectCount++;
		return true;
	}

	/**
	 * Adds an GameObject to this level's entity array at a specific location. If
	 * the index is out of range or already taken, return false.
	 *
	 * @param entity GameObject to add
	 * @param index Array index to set at
	 * @return boolean, success / fail
	 */
	public static boolean setObjectAt(GameObject entity, int index) {
		if (index < 0 || index >= objects.length) {
			return false;
		}

		// Fills only an empty slot and leaves objectCount unchanged.
		if (objects[index] != null) {
			return false;
		}

		objects[index] = entity;
		return true;
	}

	/**
	 * Adds a trigger to the next free place of this level's trigger array.
	 *
	 * @param elements Trigger to add
	 * @return boolean, success / fail
	 */
	public static boolean addTrigger(short[] elements) {
		// As with objects, triggerCount never drops, so freed trigger slots are not reused by this
		// method.
		if (triggerCount == triggers.length) {
			return false;
		}

		triggers[triggerCount] = elements;
		triggerCount++;
		return true;
	}

	/**
	 * Get the player at the given index.
	 *
	 * @return Player or NULL
	 */
	public static GameObject getObject(int index) {
		// Reads the players array, not objects.
		return players[index];
	}

	/**
	 * Destructor method.
	 */
	public static void releaseAll() {
		clearLevel();
	}

	/**
	 * Remove an GameObject from this level's entity array if by same reference.
	 *
	 * @param entity GameObject to remove
	 * @return boolean, success / fail
	 */
	public static boolean removeObject(GameObject entity) {
		for (int i = 0; i < objects.length; i++) {
			// Compares references and clears only the first match. objectCount is not decremented.
			if (entity == objects[i]) {
				objects[i] = null;
				return true;
			}
		}

		return false;
	}

	/**
	 *
	 *
	 * Remove a trigger from the trigger array if by same reference.
	 *
	 * @param elements Trigger to remove
	 * @return Boolean, success/fail
	 */
	public static boolean removeTrigger(short[] elements) {
		for (int i = 0; i < triggers.length; i++) {
			if (elements == triggers[i]) {
				triggers[i] = null;
				return true;
			}
		}

		return false;
	}

	/**
	 *
	 *
	 * Scan the entity array for a specific entity and return index or -1.
	 *
	 * @param entity GameObject to find
	 * @return int, index or -1
	 */
	public static int indexOfObject(GameObject entity) {
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] == entity) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Get the current selected player.
	 *
	 * @return Controlled player
	 */
	public static PlayerActor getActivePlayer() {
		return players[activeIndex];
	}

	/**
	 * Set the current "in control" player via the internal index.
	 *
	 * @param index The index in the players array to swap to
	 */
	public static void setActiveIndex(int index) {
		// No range check, so the index must name one of the three player slots.
		activeIndex = index;
		GameLoop.updateIcon();
	}

	/**
	 * Remove an GameObject from this level's entity array if by index.
	 *
	 * @param index Array index to remove
	 * @return boolean, success / fail
	 */
	public static boolean removeObjectAt(int index) {
		if (index < 0 || index >= objects.length) {
			return false;
		}

		if (objects[index] == null) {
			return false;
		}

		objects[index] = null;
		return true;
	}

	/**
	 * Get the list of players in this level.
	 *
	 * @return PlayerActor[]
	 */
	public static PlayerActor[] getPlayers() {
		return players;
	}

	/**
	 * Get the index of the currently in control player.
	 *
	 * @return Index in the players array
	 */
	public static int getActiveIndex() {
		return activeIndex;
	}

	/**
	 *
	 *
	 * Remove a trigger from the trigger array if by index.
	 *
	 * @param index Trigger index to remove
	 * @return Boolean, success/fail
	 */
	public static boolean removeTriggerAt(int index) {
		if (index < 0 || index >= triggers.length) {
			return false;
		}

		if (triggers[index] == null) {
			return false;
		}

		triggers[index] = null;
		return true;
	}

	/**
	 * Find an actor by their slot.
	 *
	 * @param slot The slot of the actor to find.
	 * @return The actor found or null if failed.
	 */
	public static GameObject findObjectBySlot(int slot) {
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] != null) {
				if (objects[i].slot == slot)
					return objects[i];
			}
		}

		return null;
	}

	/**
	 * Cycles to the next available player and sets it to the active player.
	 */
	public static void cycleActivePlayer() {
		// Switches only while the active player is on layer 0. Steps round the three slots,
		// skipping empty ones and move mode 3. It lands back on the current player if no other
		// slot qualifies.
		if (getActivePlayer().getLayer() == 0) {
			do {
				activeIndex = (activeIndex + 1) % 3;
			} while (players[activeIndex] == null
					|| players[activeIndex].getMoveMode() == 3);

			Camera.focusOnSprite(getActivePlayer(), false);
			GameLoop.updateIcon();
		}
	}

	/**
	 * Reset entities list.
	 */
	public static void clearLevel() {
		// Unlike reset, this also restarts the Actor counter.
		objects = null;
		objectCount = 0;
		players = null;
		activeIndex = 0;
		triggers = null;
		triggerCount = 0;
		Actor.resetCounter();
		System.gc();
	}

	/**
	 * Find a trigger by its code (element 5 of a six element trigger).
	 *
	 * @param code The trigger code.
	 * @return The trigger array found or null if failed.
	 */
	public static short[] findTriggerByCode(int code) {
		for (int i = 0; i < triggers.length; i++) {
			// Only six-element triggers carry a code, at index 5.
			if (triggers[i] != null && triggers[i].length == 6
					&& triggers[i][5] == code) {
				return triggers[i];
			}
		}

		return null;
	}
	
	/**
	 *
	 *
	 * Scans through the level's trigger array for any matching values.
	 */
	public static void processTriggers() {
		// Every actor refreshes before the collision test, so the positions read below are
		// current.
		for (int i = 0; i < Level.players.length; i++) {
			if (Level.players[i] != null) {
				if (Level.players[i].getMoveMode() != 3)
					Level.players[i].refresh();
			}
		}

		for (int i = 0; i < Level.objects.length; i++) {
			if (Level.objects[i] != null) {
				Level.objects[i].refresh();
			}
		}

		PlayerActor player = getActivePlayer();

		int playerXPos = player.getWorldX();
		// tileY is the bottom edge, so the box's top is tileY minus height.
		int playerYPos = player.getTileY() - player.getHeight();
		int playerWidth = player.getWidth();
		int playerHeight = player.getHeight();

		// These are cleared on every pass, so they stay set only while an overlapping trigger sets
		// them again in this pass.
		player.setScript(null);
		GameLoop.pendingPhase = false;
		GameLoop.showOverlay = false;

		// showOverlay was just cleared, so this runs whenever case 31 set refreshing on an earlier
		// pass. It hides the extra button again.
		if (refreshing && !GameLoop.showOverlay) {
			refreshing = false;
			GameScreen.getInstance().extraButtonVisible = false;
			GameScreen.getInstance().clearTouchRegions();
			GameScreen.getInstance().drawSoftkeys();
		}

		for (int i = 0; i < triggers.length; i++) {
			if (triggers[i] != null) {
				// Trigger layout: [0] is the type, [1] is the row mapped to Y, [2] is the column
				// mapped to X, and [3] and [4] are arguments. Each trigger covers one tile.
				if (GameUtil
						.overlapsRect(playerXPos, playerYPos, playerWidth,
								playerHeight,
						// Blocky collision detection.
								GameScreen.toFixed10(triggers[i][2]),
								GameScreen.toFixed10(triggers[i][1]),
								GameUtil.tileSize, GameUtil.tileSize)) {
					switch (triggers[i][0]) {
						case 17:
							GameLoop.stopPhase(triggers[i][3] + 2);
							// removeTriggerAt only nulls the slot, so the loop index stays valid.
							// Cases that remove fire once; the others fire on every overlapping
							// pass.
							removeTriggerAt(i);
							break;

						case 18:
							GameLoop.stopPhase(triggers[i][4]);
							break;

						case 19:
							if (!GameLoop.hasFlag(16)) {
								if (ScriptedSequence.start(triggers[i])) {
									player.releaseGrab();

									if (player.getMoveMode() != 1
											&& player.getLayer() != 25) {
										player.setLayer(0);
									}
								}
							}
							break;

						case 22:
							GameLoop.pendingPhase = true;
							// Type 22 always sets the script, and the check below may set it
							// again.
							player.setScript(triggers[i]);
							// Falls through to the position check of case 20

						case 20:
							// Type 20 sets the script only for variant 512 standing before column
							// [4] with direction 0, or beyond it with direction 1.
							if (player.getVariant() == 512
									&& ((GameScreen.fixedToIntRound(player.tileX) < triggers[i][4] && player
											.kind == 0)
											|| (GameScreen
													.fixedToIntRound(player.tileX) > triggers[i][4] && player
													.kind == 1))) {
								GameLoop.pendingPhase = true;
								player.setScript(triggers[i]);
							}
							break;

						// Add object trigger
						case 23:
							addObject(new Actor(triggers[i][3],
									triggers[i][4], triggers[i][1],
									triggers[i][2], -1, -1));

							// Types 72 and 77 queue events for the newly appended object and the
							// active player, then start playback.
							if (triggers[i][3] == 72 || triggers[i][3] == 77)
							{
								EventQueue.pushDefault(1,
										objectCount - 1, -1, false);
								EventQueue.pushDefault(0,
										getActiveIndex(), 0, false);
								EventQueue.startPlayback();
							}
							removeTriggerAt(i);
							break;

						case 24:
							if (player.getMoveMode() == 1) {
								player.setMoveMode(0);
							}

							GameLoop.finishRecording();
							break;

						// Set scene trigger
						case 25:
							GameMenu.enterScene(triggers[i][3]);
							removeTriggerAt(i);
							break;

						case 26:
							EventQueue.pushPacketDefault(triggers[i][3],
									triggers[i][4], -80, false);
							EventQueue.pushDefault(0,
									getActiveIndex(), 0, false);
							EventQueue.startPlayback();
							removeTriggerAt(i);
							break;

						case 27:
							// A trigger later in the array overwrites a script set earlier in the
							// same pass.
							player.setScript(triggers[i]);
							break;

						case 28:
							MapRenderer.lockMapCount = 5;
							GameLoop.getLevel().setThreshold(triggers[i][3]);
							LevelMap.dualMode = false;
							removeTriggerAt(i);
							break;

						case 29:
							getActivePlayer().handleAction(triggers[i][3]);
							break;

						// Set slot change
						case 30:
							GameLoop.setSlot(triggers[i][3]);
							break;

						case 31:
							GameLoop.showOverlay = true;
							refreshing = true;
							GameScreen.getInstance().extraButtonVisible = true;
							GameScreen.getInstance().clearTouchRegions();
							GameScreen.getInstance().drawSoftkeys();
							player.setScript(triggers[i]);
							break;

						case 32: // Set mode trigger
							// Trigger [4] names the actor's slot and [3] carries the mode byte.
							Actor actor = (Actor) findObjectBySlot(triggers[i][4]);
							actor.toggleMode((byte) triggers[i][3]);
							break;

						case 33:
							Camera.focusOnTile(triggers[i][1], triggers[i][2],
									false);
							player.forceRun = true;
							((Actor) findObjectBySlot(triggers[i][4]))
									.setLayer(30);
							GameLoop.setShake(true, 50, 0);
							removeTriggerAt(i);
							break;

						case 34:
							Walker.arrangePending();
							removeTriggerAt(i);
							break;

						// Set frame trigger
						case 35:
							GameLoop.bottomSprite
									.setFrame(GameLoop.bottomSprite.getFrame() + 2,
									-1);
							removeTriggerAt(i);
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 *
	 *
	 * Recenter the Camera onto the given player to focus on.
	 */
	public static void recenterCamera() {
		// Call in screen buffer by setting as dirty
		MapRenderer.needsRedraw = true;

		PlayerActor player = getActivePlayer();
		player.setPixelX(player.getRespawnX());
		player.setPixelY(player.getRespawnY());
		player.respawn();
	}

	/**
	 * Get the list of entities in this level.
	 *
	 * @return GameObject[]
	 */
	public static GameObject[] getObjects() {
		return objects;
	}
}
