/*
 * Simulates one side-scrolling player on a map of 16-pixel tile columns. It keeps the player's
 * pixel position, a numeric state code and a set of motion flags, and it writes shared LevelData
 * fields such as scrollX, drift, moveCount, platforms and the card flags. updateMotion and
 * updateJump move the player and then run handleCollisions. handleCollisions probes tiles,
 * enemies, snowball sprites and platforms near the player, and it may stop the player with
 * handleWall or end the attempt with die, which records an action code that applyAction later uses
 * to place the player. Player moves and camera moves also step the wrapping counter
 * level.moveCount and slide the five hazard slots against the direction of motion.
 */
package PrilaLia;

import java.util.Random;

/**
 * Every method here reads or writes the LevelData given to the constructor, so that level must be
 * non-null before any other call, reset included.
 */
public class Player {

   /**
    * State codes: 0 idle, 1 and 2 the alternating moving frames, 3 crouch, 4 rising, 5 falling, 6
    * bounce. Boosted play uses the same code plus 8, so 0 becomes 8, 4 becomes 12 and 6 becomes
    * 14.
    */
   int state ; 
   int spareCounter ; 
   /**
    * Horizontal pixel position; the tile column under the player is xPos / 16.
    */
   int xPos ; 
   /**
    * Vertical pixel position; jumps subtract from it, so smaller values are higher.
    */
   int yPos ; 
   /**
    * Set by handleCollisions: (xPos + 23) / 16 when moving right, (xPos - 1) / 16 when facing left
    * or pushed back.
    */
   int tileColumn ; 
   int tileRow; 
   /**
    * Landing height: 96 on plain ground and 85 on tiles of type 2.
    */
   int groundLevel ; 
   int speed ; 
   /**
    * Vertical pixels moved per frame during a jump; it shrinks by accel while rising and grows by
    * accel while falling.
    */
   int stepSize ; 
   int maxSpeed; 
   /**
    * Lower bound on speed while boosted. decelerate and bounceOff never take a boosted speed below
    * it.
    */
   int speedThreshold ; 
   /**
    * Starting stepSize for a standing jump. runStep is used instead when the jump starts from a
    * crouch.
    */
   int walkStep ; 
   int runStep ; 
   /**
    * Per-frame change of stepSize, acting as gravity in fall and updateGlide.
    */
   int accel ; 
   boolean boosted ; 
   boolean crouching ; 
   boolean jumping ; 
   boolean facingLeft ; 
   /**
    * scrollCamera pans only while this is set, and clears it once the view reaches its target.
    */
   boolean turning ; 
   boolean blockedLeft ; 
   boolean blockedRight ; 
   /**
    * Set by handleWall on a boosted wall hit. While it is set, moveRight pushes the player left by
    * momentum instead of moving right.
    */
   boolean pushedBack ; 
   /**
    * Row in level.platforms that the player rides. It is valid only while onPlatform holds.
    */
   int platformIndex ; 
   /**
    * Extra depth below groundLevel that a jump must reach to land while on a platform. In this
    * class it is only ever set to 0.
    */
   int hangTime ; 
   /**
    * Ride counter that updatePlatformRide raises while the player stands still on a platform. A
    * jump clears it, and values above 0 or 2 enable the platform failure checks.
    */
   int bounceCount ; 
   boolean spareFlag ; 
   boolean onPlatform ; 
   /**
    * Only its parity is read here, to slow bounceCount growth on type 3 platforms.
    */
   int frameCounter ; 
   /**
    * Size of the leftward push after a boosted wall hit. It is reduced in moveRight and cleared
    * when the push ends.
    */
   int momentum ; 
   byte animState ; 
   /**
    * Counts right-moving wall hits; idleCount counts hits while facing left or pushed back. Both
    * feed the stuck message in handleWall.
    */
   int stepCount ; 
   int idleCount ; 
   LevelData level ; 
   /**
    * Action code stored by die and read by applyAction.
    */
   byte nextAction ; 
   byte blinkCount ; 
   int spareInt ; 
   boolean showMessage ; 
   protected int jumpVelocity; 
   protected int slideLimit ; 
   /**
    * 0 after repeated wall hits in handleWall, 2 when checkFloesLost succeeds.
    */
   protected int messageType ; 
   protected boolean stunned ; 
   protected boolean dead ; 
   /**
    * Five hazard slots of {kind, x, extra}. A kind of 0 marks the slot as free, and clearing a
    * slot zeroes all three values.
    */
   protected int[][] hazards ; 
   Random random ; 

	/**
	 * Every field is set explicitly. yPos is then set to the ground height 96, so a new player
	 * stands on the ground at x 0 in idle state 0.
	 */
	public Player(LevelData level) {
		this.state = 0 ; 
		this.spareCounter = 0 ; 
		this.xPos = 0 ; 
		this.yPos = 0 ; 
		this.tileColumn = 0 ; 
		this.tileRow = 0; 
		this.groundLevel = 96 ; 
		this.speed = 0 ; 
		this.stepSize = 0 ; 
		this.maxSpeed = 16; 
		this.speedThreshold = 0 ; 
		this.walkStep = 5 ; 
		this.runStep = 8 ; 
		this.accel = 1 ; 
		this.boosted = false ; 
		this.crouching = false ; 
		this.jumping = false ; 
		this.facingLeft = false ; 
		this.turning = false ; 
		this.blockedLeft = false ; 
		this.blockedRight = false ; 
		this.pushedBack = false ; 
		this.platformIndex = 0 ; 
		this.hangTime = 0 ; 
		this.bounceCount = 0 ; 
		this.spareFlag = false ; 
		this.onPlatform = false ; 
		this.frameCounter = 0 ; 
		this.momentum = 0 ; 
		this.animState = 0 ; 
		this.stepCount = 0 ; 
		this.idleCount = 0 ; 
		this.level = null ; 
		this.nextAction = 0 ; 
		this.blinkCount = 0 ; 
		this.spareInt = 0 ; 
		this.showMessage = false ; 
		this.jumpVelocity = 31; 
		this.slideLimit = 49 ; 
		this.messageType = 0 ; 
		this.stunned = false ; 
		this.dead = false ; 
		this.hazards = new int[5][3]; 
		this.random = new Random(); 
		this.level = level; 
		this.yPos = this.groundLevel; 
	} 

	/**
	 * Returns the player to the map start on the ground with motion and push flags cleared. Only
	 * the starting state depends on level.drift.
	 */
	public void reset() {
		xPos = 0; 
		groundLevel = 96; 
		yPos = groundLevel; 
		tileColumn = 0; 
		tileRow = 0; 
		crouching = false; 
		jumping = false; 
		facingLeft = false; 
		turning = false; 
		pushedBack = false; 
		blockedLeft = false; 
		blockedRight = false; 
		showMessage = false; 
		stunned = false; 
		momentum = 0; 
		animState = 0; 
		speed = 0; 
		spareInt = 0; 
		dead = false; 
		// A positive level.drift starts the player boosted in state 8.
		if (level.drift > 0) { 
			state = 8; 
			boosted = true; 
		} else { 
			state = 0; 
			boosted = false; 
		} 
	} 

	/* ── Motion & Animation ── */
	public void settle() {
		// Turns bounce states 6 and 14 back into moving frames 1 and 9, and turns idle 0 into 1
		// when speed is above 0.
		if (state == 6) 
			state = 1; 
		else if (state == 14) 
			state = 9; 
		else if (state == 0 && speed > 0) 
			state = 1; 
	} 

	/**
	 * Each free slot draws a kind from random.nextInt(); a draw of 0 leaves the slot free. A
	 * filled slot starts at x 130 with a random extra value from 0 to 49.
	 */
	public void spawnHazards() {
		int count = 0; 
		for (int slot = 0; slot < 5; slot++) { 
			if (hazards[slot][0] == 0) { 
				int kind = Math.abs(random.nextInt()) % 3; 
				if (kind != 0) { 
					hazards[slot][0] = kind; 
					hazards[slot][1] = 130; 
					hazards[slot][2] = Math.abs(random.nextInt()) % 50; 
				} 
			} 
		} 
	} 

	/**
	 * Only runs while the player is standing. Each active hazard slides left one pixel per call,
	 * and a slot is freed on the call after its x reaches -32.
	 */
	public void decayHazards() {
		if (speed == 0) { 
			for (int slot = 0; slot < 5; slot++) { 
				if (hazards[slot][0] != 0) { 
					if (hazards[slot][1] > -32) { 
						hazards[slot][1]--; 
					} else { 
						hazards[slot][0] = 0; 
						hazards[slot][1] = 0; 
						hazards[slot][2] = 0; 
					} 
				} 
			} 
		} 
	} 

	/**
	 * A jump from a platform detaches the player and clears the ride counters. The starting step
	 * is 8 from a crouch and 5 otherwise; with accel 1, a step of 5 rises 5+4+3+2+1 = 15 pixels
	 * before fall switches to state 5.
	 */
	public void beginJump() {
		if (onPlatform) { 
			onPlatform = false; 
			bounceCount = 0; 
			hangTime = 0; 
		} 
		if (crouching) { 
			stepSize = runStep; 
		} else { 
			stepSize = walkStep; 
		} 
		if (boosted) { 
			state = 12; 
		} else { 
			state = 4; 
		} 
		jumping = true; 
	} 

	/**
	 * Horizontal and vertical motion finish before handleCollisions, so its probes see the frame's
	 * final position.
	 */
	public void updateJump() {
		if (facingLeft) { 
			moveLeft(); 
		} else { 
			moveRight(); 
		} 
		updateJumpArc(); 
		handleCollisions(); 
	} 

	/**
	 * While moving, each call flips the animation between states 1 and 2 (9 and 10 when boosted).
	 * Crouching freezes the state, and a boosted speed at or below speedThreshold counts as
	 * standing.
	 */
	public void updateMotion() {
		if (!boosted) { 
			if (speed <= 0) { 
				if (!crouching) { 
					state = 0; 
				} 
			} else { 
				if (!crouching) { 
					switch (state) { 
					case 0: state = 1; 
						break; 
					case 1: state = 2; 
						break; 
					case 2: state = 1; 
						break; 
					default: break; 
					} 
				} 
			} 
		} else { 
			if (speed <= speedThreshold) { 
				if (!crouching) { 
					state = 8; 
				} 
			} else { 
				if (!crouching) { 
					switch (state) { 
					case 8: state = 9; 
						break; 
					case 9: state = 10; 
						break; 
					case 10: state = 9; 
						break; 
					default: break; 
					} 
				} 
			} 
		} 
		// Horizontal motion and the collision check run every call, whatever the state branch
		// chose.
		if (facingLeft) { 
			moveLeft(); 
		} else { 
			moveRight(); 
		} 
		handleCollisions(); 
	} 

	/**
	 * Moving left clears blockedRight. xPos is checked against 16 before the move, so xPos 20 at
	 * speed 8 still ends at 12, and at 16 or less any speed is dropped to 0.
	 */
	public void moveLeft() {
		blockedRight = false; 
		if (!blockedLeft) { 
			if (xPos > 16) { 
				xPos -= speed; 
				// The view follows only when the player is within 80 pixels of its left edge and
				// scrollX is above 16.
				if (xPos - level.scrollX <= 80 && level.scrollX > 16) 
					level.scrollX -= speed; 
				if (speed > 0) { 
					if (speed < 2) { 
						// Each step left counts level.moveCount down and slides active hazards one
						// pixel right, freeing a slot once its x reaches 130. When the counter is
						// already at 0 nothing slides, and the counter is set back to 128 (at
						// speed 1) or raised by 128.
						if (level.moveCount > 0) { 
							level.moveCount--; 
							for (int slot = 0; slot < 5; slot++) { 
								if (hazards[slot][0] != 0) { 
									if (hazards[slot][1] < 130) { 
										hazards[slot][1]++; 
									} else { 
										hazards[slot][0] = 0; 
										hazards[slot][1] = 0; 
										hazards[slot][2] = 0; 
									} 
								} 
							} 
						} else 
							level.moveCount = 128; 
					} else { 
						if (level.moveCount > 0) { 
							level.moveCount--; 
							for (int slot = 0; slot < 5; slot++) { 
								if (hazards[slot][0] != 0) { 
									if (hazards[slot][1] < 130) { 
										hazards[slot][1]++; 
									} else { 
										hazards[slot][0] = 0; 
										hazards[slot][1] = 0; 
										hazards[slot][2] = 0; 
									} 
								} 
							} 
						} else 
							level.moveCount += 128; 
					} 
				} 
			} else if (speed > 0) 
				speed = 0; 
		} 
	} 

	public void moveRight() {
		// The push branch moves left instead of right. For example, momentum 15 (from a wall hit
		// at speed 8) moves 23 pixels, then decays 15, 11, 8, 6, 4, 3 while scrollX is above 16,
		// and stays at 3 (6 pixels a frame) until handleWall ends the push.
		if (pushedBack) { 
			if (!blockedLeft) { 
				if (xPos > 16) { 
					if (momentum < 4) { 
						xPos -= momentum * 2; 
					} else { 
						xPos -= momentum + 8; 
					} 
					if (level.moveCount > 0) { 
						level.moveCount--; 
						for (int slot = 0; slot < 5; slot++) { 
							if (hazards[slot][0] != 0) { 
								if (hazards[slot][1] < 130) { 
									hazards[slot][1]++; 
								} else { 
									hazards[slot][0] = 0; 
									hazards[slot][1] = 0; 
									hazards[slot][2] = 0; 
								} 
							} 
						} 
					} else 
						level.moveCount = 128; 
				} 
				if (level.scrollX > 16) { 
					if (momentum < 4) { 
						level.scrollX -= momentum * 2; 
					} else { 
						level.scrollX -= momentum + 8; 
						momentum = momentum * 3 / 4; 
					} 
				} 
			} 
		} else { 
			// Moving right clears blockedLeft. The map-end bound is checked before adding speed,
			// so xPos can pass mapSize * 16 - 16 by up to speed - 1 pixels.
			blockedLeft = false; 
			if (!blockedRight) { 
				if (xPos < level.mapSize * 16 - 16) { 
					xPos += speed; 
					if (speed > 0) { 
						if (speed < 2) { 
							// At speed 1, hazards slide left only while moveCount is below 128,
							// and moveCount wraps from 128 to 0. At speed 2 or more they slide on
							// every call, and the counter wraps by subtracting 128.
							if (level.moveCount < 128) { 
								level.moveCount++; 
								for (int slot = 0; slot < 5; slot++) { 
									if (hazards[slot][0] != 0) { 
										if (hazards[slot][1] > -32) { 
											hazards[slot][1]--; 
										} else { 
											hazards[slot][0] = 0; 
											hazards[slot][1] = 0; 
											hazards[slot][2] = 0; 
										} 
									} 
								} 
							} else 
								level.moveCount = 0; 
						} else { 
							for (int slot = 0; slot < 5; slot++) { 
								if (hazards[slot][0] != 0) { 
									if (hazards[slot][1] > -32) { 
										hazards[slot][1]--; 
									} else { 
										hazards[slot][0] = 0; 
										hazards[slot][1] = 0; 
										hazards[slot][2] = 0; 
									} 
								} 
							} 
							if (level.moveCount < 128) { 
								level.moveCount++; 
							} else 
								level.moveCount -= 128; 
						} 
					} 
				} 
				// The camera follows once the player is more than 16 pixels into the view, up to a
				// scrollX of mapSize * 16 - 128. This check does not depend on the map-end bound
				// above.
				if (xPos - level.scrollX > 16 && level.scrollX < level.mapSize * 16 - 128) 
					level.scrollX += speed; 
			} 
		} 
	} 

	public void updateJumpArc() {
		// Rising subtracts the current step, then fall shrinks it. Falling adds the step and
		// clamps at groundLevel; the platform and non-platform branches run the same steps.
		if (state == 4 || state == 12) { 
			yPos -= stepSize; 
			fall(); 
		} else if (state == 5 || state == 13) { 
			if (onPlatform) { 
				if (yPos < groundLevel) { 
					yPos += stepSize; 
					if (yPos > groundLevel) { 
						yPos = groundLevel; 
					} 
					updateGlide(); 
				} 
			} else { 
				if (yPos < groundLevel) { 
					yPos += stepSize; 
					if (yPos > groundLevel) { 
						yPos = groundLevel; 
					} 
					updateGlide(); 
				} 
			} 
		} 
	} 

	public void crouch() {
		crouching = true; 
		if (!boosted) 
			state = 3; 
		else 
			state = 11; 
	} 

	/**
	 * Accelerating first stands the player up from a crouch, returning to idle state 0 or 8.
	 */
	public void accelerate() {
		if (crouching) { 
			crouching = false; 
			if (!boosted) 
				state = 0; 
			else 
				state = 8; 
		} 
		if (!blockedRight) 
			if (!blockedLeft) 
				if (!boosted) { 
					// Unboosted speed caps at maxSpeed / 2 = 8; boosted speed stops once speed +
					// drift reaches 16, e.g. 14 at drift 1. blockedRight or blockedLeft blocks any
					// gain.
					if (speed < maxSpeed / 2) { 
						speed++; 
					} 
				} else if (speed + level.drift < maxSpeed) { 
					speed++; 
				} 
	} 

	public void decelerate() {
		// Both crouch branches apply one rule: speed drops by 1 per call, down to 0 when unboosted
		// or to speedThreshold when boosted.
		if (!crouching) { 
			if (!boosted) { 
				if (speed > 0) 
					speed--; 
			} else if (speed > speedThreshold) 
				speed--; 
		} else if (!boosted) { 
			if (speed > 0) 
				speed--; 
		} else if (speed > speedThreshold) 
			speed--; 
	} 

	/**
	 * A bounce costs 2 speed, clamped at 0, so speed 1 becomes 0. It enters bounce state 6 or 14
	 * only if the player was moving above the floor; otherwise the player goes idle.
	 */
	public void bounceOff() {
		crouching = false; 
		if (!boosted) { 
			if (speed > 0) { 
				state = 6; 
				speed -= 2; 
				if (speed < 0) { 
					speed = 0; 
				} 
			} else 
				state = 0; 
		} else if (speed > speedThreshold) { 
			state = 14; 
			speed -= 2; 
			if (speed < 0) { 
				speed = 0; 
			} 
		} else 
			state = 8; 
	} 

	/**
	 * Landing ends the jump once yPos reaches groundLevel, or groundLevel + hangTime on a
	 * platform, and puts the player in state 2 or 10. Crouching does not change the outcome; both
	 * halves run the same steps.
	 */
	public void updateGlide() {
		if (!crouching) { 
			if (!onPlatform) { 
				if (yPos < groundLevel) { 
					// Still above the landing height, so the fall speeds up by accel each frame; a
					// fall from a 15-pixel apex lands after steps of 1 to 5.
					stepSize += accel; 
				} else { 
					jumping = false; 
					crouching = false; 
					stepSize = 0; 
					if (!boosted) 
						state = 2; 
					else 
						state = 10; 
				} 
			} else if (yPos < groundLevel + hangTime) { 
				stepSize += accel; 
			} else { 
				jumping = false; 
				crouching = false; 
				stepSize = 0; 
				if (!boosted) 
					state = 2; 
				else 
					state = 10; 
			} 
		} else if (!onPlatform) { 
			if (yPos < groundLevel) { 
				stepSize += accel; 
			} else { 
				jumping = false; 
				crouching = false; 
				stepSize = 0; 
				if (!boosted) 
					state = 2; 
				else 
					state = 10; 
			} 
		} else if (yPos < groundLevel + hangTime) { 
			stepSize += accel; 
		} else { 
			jumping = false; 
			crouching = false; 
			stepSize = 0; 
			if (!boosted) 
				state = 2; 
			else 
				state = 10; 
		} 
	} 

	/**
	 * Called each rising frame after yPos moves. Once stepSize reaches 0, the apex frame switches
	 * to falling state 5 or 13.
	 */
	public void fall() {
		if (stepSize > 0) { 
			stepSize -= accel; 
		} else if (!boosted) { 
			state = 5; 
		} else 
			state = 13; 
	} 

	/* ── Collision ── */
	public void handleWall(int column) {
		// A wall hit also stops any automatic drift. The moving-right branch restores nothing,
		// while a pushed-back hit that reaches the wall restores drift from level.startDrift.
		animState = 5; 
		level.drift = 0; 
		if (!facingLeft && !pushedBack) { 
			stepCount++; 
			// Puts the player's right probe point xPos + 23 on the wall tile's left edge. For
			// column 10 and xPos 140, delta is 3, so xPos becomes 137 and scrollX moves by the
			// same 3, keeping the view steady.
			int delta = xPos - (column * 16 - 23); 
			xPos -= delta; 
			level.scrollX -= delta; 
			if (boosted) { 
				// A boosted hit converts speed into a push back: speed 8 gives momentum 3 + 12 =
				// 15.
				momentum = 3 + speed * 3 / 2; 
				pushedBack = true; 
			} 
			speed = 0; 
		} else { 
			speed = 0; 
			idleCount++; 
			int delta; 
			// While facingLeft or pushedBack the player is placed past the wall instead: column * 16 +
			// 14 for tile type 2, + 10 otherwise.
			if (level.tiles[column][1] == 2) 
				delta = column * 16 + 14; 
			else 
				delta = column * 16 + 10; 
			// Moving by the difference rather than assigning keeps scrollX in step with xPos.
			int adjust = delta - xPos; 
			xPos += adjust; 
			level.scrollX += adjust; 
			if (pushedBack) { 
				pushedBack = false; 
				momentum = 0; 
				level.drift = level.startDrift; 
				blockedRight = false; 
				blockedLeft = false; 
			} 
		} 
		// Repeated hits show the stuck message: both counters must exceed 5 when boosted, 3 otherwise.
		// Any clear tile passed in handleCollisions resets them.
		if (boosted) { 
			if (idleCount > 5 && stepCount > 5) { 
				showMessage = true; 
				messageType = 0; 
				stepCount = 0; 
				idleCount = 0; 
			} 
		} else if (idleCount > 3 && stepCount > 3) { 
			showMessage = true; 
			messageType = 0; 
			stepCount = 0; 
			idleCount = 0; 
		} 
		SoundPlayer.playClick(); 
	} 

	/**
	 * Only used when moving right over a clear tile. It pulls xPos back so that xPos - 12 sits on
	 * a tile boundary: xPos 45 gives fix 32 + 12 - 45 = -1, so fix always lies between -15 and 0.
	 */
	public void snapToTile() {
		if (!facingLeft) 
			if ((xPos - 12) / 16 > 0 && level.tiles[(xPos - 12) / 16][1] != -1) 
				if ((xPos + 30) / 16 < level.mapSize - 1) 
					if (level.tiles[(xPos + 30) / 16][1] == 0) { 
						int fix = (xPos - 12) / 16 * 16 + 12 - xPos; 
						xPos += fix; 
						level.scrollX += fix; 
					} 
	} 

	/**
	 * The action is kept in nextAction for applyAction. level.cardsAllowed is indexed by currentLevel
	 * - 1, so currentLevel must be at least 1; below the last allowed card the fault is a yellow
	 * card, otherwise a red one.
	 */
	public void die(int action) {
		// The win sound and a full stop of motion, drift and ride state happen on every call,
		// whatever the action.
		SoundPlayer.playWin(); 
		level.drift = 0; 
		nextAction = (byte) action; 
		blockedRight = false; 
		blockedLeft = false; 
		speed = 0; 
		pushedBack = false; 
		momentum = 0; 
		crouching = false; 
		idleCount = 0; 
		stepCount = 0; 
		onPlatform = false; 
		// cardsUsed is compared with cardsAllowed - 1; with 3 allowed, 0 or 1 used gives a yellow
		// card and 2 or more a red one.
		if (level.cardsUsed < level.cardsAllowed[level.currentLevel - 1] - 1) 
			level.yellowCard = true; 
		else 
			level.redCard = true; 
		// Codes 0 (type 5 tiles) and 1 (platforms) put the player back at height 96. Codes 2
		// (snowballs) and 3 (enemies) keep yPos.
		if (nextAction < 2) 
			yPos = 96; 
	} 

	public void applyAction() {
		// Codes outside 0 to 4 leave the position unchanged.
		switch (nextAction) {
		case 0: 
			// The first of xPos, xPos + 2 and xPos + 5 over a type 5 tile decides the column, and
			// the player goes 4 pixels into it. If none matches, col stays 0 and xPos becomes 4.
			int col = 0; 
			if (level.tiles[xPos / 16][1] == 5) 
				col = xPos / 16 * 16; 
			else if (level.tiles[(xPos + 2) / 16][1] == 5) 
				col = (xPos + 2) / 16 * 16; 
			else if (level.tiles[(xPos + 5) / 16][1] == 5) 
				col = (xPos + 5) / 16 * 16; 
			xPos = col + 4; 
			yPos += 4; 
			break; 
		case 1: 
			// Inside a tile whose column 0 is not -1, the player moves to the start of the next
			// tile. Otherwise, if the tile at xPos + 23 matches, xPos + 23 is set to that tile's
			// left edge; for tile 10 that gives xPos 137.
			if (level.tiles[xPos / 16][0] != -1) { 
				xPos = xPos / 16 * 16 + 16; 
				break; 
			} 
			if ((xPos + 23) / 16 < level.mapSize) 
				if (level.tiles[(xPos + 23) / 16][0] != -1) { 
					xPos = (xPos + 23) / 16 * 16 - 23; 
					yPos += 4; 
					break; 
				} 
			yPos += 4; 
			break; 
		// Codes 2 to 4 sink the player 16 pixels; code 2 also steps it one pixel left.
		case 2: 
			xPos--; 
			yPos += 16; 
			break; 
		case 3: 
			yPos += 16; 
			break; 
		case 4: 
			yPos += 16; 
			break; 
		} 
	} 

	/**
	 * Searches checkpoints from slot 7 down for the first entry left of the player's tile, skipping
	 * -1; if none qualifies xPos is kept.
	 */
	public void resetAtCheckpoint(int checkpoint) {
		int slot; 
		for (slot = 7; slot >= 0; slot--) 
			if (level.checkpoints[level.currentLevel - 1][slot] != -1) { 
				if (xPos / 16 > level.checkpoints[level.currentLevel - 1][slot]) { 
					xPos = level.checkpoints[level.currentLevel - 1][slot] * 16; 
					break; 
				} 
			} 
		// Whether or not a checkpoint matched, any jump ends and the player stands on ground 96 in
		// idle state 0 or 8.
		jumping = false; 
		groundLevel = 96; 
		yPos = groundLevel; 
		if (boosted) 
			state = 8; 
		else 
			state = 0; 
	} 

	public boolean advanceCamera() {
		boolean blocked; 
		// Pans left 16 pixels, clamped at 0, while the camera is less than 16 pixels behind the
		// player; otherwise restores the default drift and reports blocked.
		if (level.scrollX - xPos > -16) { 
			level.scrollX -= 16; 
			// The counter and hazard updates match a leftward player step in moveLeft.
			if (level.moveCount > 0) { 
				level.moveCount--; 
				for (int slot = 0; slot < 5; slot++) { 
					if (hazards[slot][0] != 0) { 
						if (hazards[slot][1] < 130) { 
							hazards[slot][1]++; 
						} else { 
							hazards[slot][0] = 0; 
							hazards[slot][1] = 0; 
							hazards[slot][2] = 0; 
						} 
					} 
				} 
			} else 
				level.moveCount += 128; 
			if (level.scrollX < 0) 
				level.scrollX = 0; 
			blocked = false; 
		} else { 
			level.drift = level.startDrift; 
			blocked = true; 
		} 
		return blocked; 
	} 

	public boolean isBlockedByOther(int index) {
		// Only rows 0 to platformCount - 2 are valid; any other index returns false. For example,
		// a platform at x 100 is blocked by an active one at x 120 to 132.
		if (index >= 0) 
			if (index < level.platformCount - 1) { 
				for (int other = 0; other < level.platformCount - 1; other++) { 
					if (other != index) 
						if (level.platforms[other][0] != 0) 
							if (level.platforms[other][2] >= level.platforms[index][2] + 20) 
								if (level.platforms[other][2] <= level.platforms[index][2] + 32) 
									return true; 
				} 
				return false; 
			} 
		return false; 
	} 

	public void landOnPlatform() {
		int platform = 0; 
		// Stops at the first platform the player overlaps. For a platform at x 100, an active one
		// catches xPos 85 to 127, and any platform catches 100 to 112.
		while (platform < level.platformCount - 1) { 
			// outside both the wide range of an active platform and the narrow range of any platform
			if ((level.platforms[platform][0] == 0 || xPos < level.platforms[platform][2] - 15 || xPos > level.platforms[platform][2] + 27) 
					&& (xPos < level.platforms[platform][2] || xPos > level.platforms[platform][2] + 12)) { 
				onPlatform = false; 
				if (!boosted) { 
					level.drift = 0; 
				} 
				platform++; 
				continue; 
			} 
			// Code 99 marks a platform that has already failed, and landing on it ends the
			// attempt.
			if (level.platforms[platform][0] == 99) { 
				die(1); 
			} else if (!onPlatform) { 
				onPlatform = true; 
				// A fresh landing sets the standing height to 96, clears the hang time and records
				// the row. An unboosted player starts drifting at 1 pixel per frame.
				if (yPos != 96) { 
					yPos = 96; 
				} 
				hangTime = 0; 
				platformIndex = platform; 
				if (!boosted) { 
					level.drift = 1; 
				} 
			} 
			break; 
		} 
		// With no platform under the player, over a tile whose column 0 is -1, the attempt ends.
		if (!onPlatform) 
			die(1); 
	} 

	public void updatePlatformRide() {
		if (platformIndex >= 0) 
			if (platformIndex < level.platformCount - 1) { 
				if (level.platforms[platformIndex][0] == 99) { 
					if (!jumping) { 
						die(1); 
					} else { 
						onPlatform = false; 
						if (!boosted) { 
							level.drift = 0; 
						} 
					} 
					return; 
				} 
				// Leaving the wide range from x - 15 to x + 27 drops the ride and looks for
				// another platform to land on, or ends the attempt.
				if (xPos < level.platforms[platformIndex][2] - 15) { 
					onPlatform = false; 
					landOnPlatform(); 
					return; 
				} 
				if (xPos > level.platforms[platformIndex][2] + 27) { 
					onPlatform = false; 
					landOnPlatform(); 
					return; 
				} 
				int other = 0; 
				// While the ride counter is above 0, any active platform later in the table whose
				// x is at or below this one's x + 30 makes both fail: both get code 99 with column
				// 1 set to 3.
				while (other < level.platformCount - 1) { 
					if (level.platforms[other][0] != 0) { 
						if (other > platformIndex) { 
							if (bounceCount > 0) { 
								if (level.platforms[platformIndex][2] + 30 >= level.platforms[other][2]) { 
									if (!boosted) { 
										level.drift = 0; 
									} 
									level.platforms[platformIndex][0] = 99; 
									level.platforms[platformIndex][1] = 3; 
									level.platforms[other][0] = 99; 
									level.platforms[other][1] = 3; 
									die(1); 
									break; 
								} 
							} 
						} 
					} 
					other++; 
				} 
				// A tile ahead of the platform at x + 30 whose column 0 is not -1 sinks it once
				// bounceCount passes 2; tiles within the map's first and last two columns are not
				// checked.
				if ((level.platforms[platformIndex][2] + 30) / 16 > 0) 
					if ((level.platforms[platformIndex][2] + 30) / 16 < level.mapSize - 2) 
						if (level.tiles[(level.platforms[platformIndex][2] + 30) / 16][0] != -1) 
							if (bounceCount > 2) { 
								die(1); 
								if (!boosted) { 
									level.drift = 0; 
								} 
								level.platforms[platformIndex][0] = 99; 
								level.platforms[platformIndex][1] = 3; 
							} 
				if (!jumping) { 
					// Standing on type 3 raises the counter every other frame, up to 10. Type 4
					// raises it every frame, and on the eleventh frame at 10 it sinks and ends the
					// attempt.
					if (level.platforms[platformIndex][0] == 3) { 
						if (bounceCount < 10) 
							if (frameCounter % 2 == 0) 
								bounceCount++; 
					} else if (level.platforms[platformIndex][0] == 4) { 
						if (bounceCount < 10) { 
							bounceCount++; 
						} else { 
							level.platforms[platformIndex][0] = 99; 
							level.platforms[platformIndex][1] = 3; 
							die(1); 
						} 
					} 
				} else { 
					bounceCount = 0; 
					hangTime = 0; 
				} 
				// The platform drifts by level.drift and also by speed, unless another platform
				// is 20 to 32 pixels ahead or the tile in front has column 0 other than -1.
				level.platforms[platformIndex][2] += level.drift; 
				if (!isBlockedByOther(platformIndex)) 
					if (!facingLeft) 
						if ((level.platforms[platformIndex][2] + speed + 22) / 16 > 0) 
							if ((level.platforms[platformIndex][2] + speed + 22) / 16 < level.mapSize - 1) 
								if (level.tiles[(level.platforms[platformIndex][2] + speed + 22) / 16][0] == -1) 
									level.platforms[platformIndex][2] += speed; 
			} 
	} 

	public boolean checkFloesLost() {
		// count starts at 10, so the result is false unless the player's tile is within two
		// columns before a zone start for the current level; then zero type 3 or 4 platforms in
		// the zone span completes it with messageType 2.
		int count = 10; 
		for (int zone = 0; zone < level.zones.length; zone++) { 
			if (level.currentLevel == level.zones[zone][0]) { 
				if (xPos / 16 >= level.zones[zone][1] - 2) { 
					if (xPos / 16 <= level.zones[zone][1]) { 
						count = 0; 
						// A matching zone restarts the count, so the last matching zone decides.
						// Type 3 and 4 platforms count when their x lies between zone start * 16
						// and zone end * 16, inclusive.
						for (int platform = 0; platform < level.platformCount - 1; platform++) { 
							if (level.platforms[platform][0] == 3) 
								if (level.platforms[platform][2] >= level.zones[zone][1] * 16) 
									if (level.platforms[platform][2] <= level.zones[zone][2] * 16) 
										count++; 
							if (level.platforms[platform][0] == 4) 
								if (level.platforms[platform][2] >= level.zones[zone][1] * 16) 
									if (level.platforms[platform][2] <= level.zones[zone][2] * 16) 
										count++; 
						} 
					} 
				} 
			} 
		} 
		if (count < 1) { 
			showMessage = true; 
			messageType = 2; 
			return true; 
		} 
		return false; 
	} 

	/**
	 * Order matters here: reaching the map end returns first, then a cleared zone, and only then
	 * snowballs, snowmen and tiles are tested. The facingLeft or pushedBack branch probes just ahead of
	 * the left edge (xPos + 6, + 8), the other branch ahead of the right edge (xPos + 18 to + 23).
	 */
	public void handleCollisions() {
		// Reaching the map end sets reachedEnd; at currentLevel 9 or above it also sets
		// lastTrackDone.
		if (xPos >= level.mapSize * 16 - 16) { 
			if (level.currentLevel < 9) { 
				level.reachedEnd = true; 
			} else { 
				level.reachedEnd = true; 
				level.lastTrackDone = true; 
			} 
			SoundPlayer.playLose(); 
			return; 
		} 
		if (checkFloesLost()) { 
			SoundPlayer.playWin(); 
			return; 
		} 
		checkSnowballs(); 
		if (!facingLeft && !pushedBack) { 
			tileColumn = (xPos + 23) / 16; 
			tileRow = yPos / 8; 
			for (int slot = 0; slot < level.slotCount; slot++) { 
				if (level.enemies[slot][0] != -1) { 
					// Enemy x is the tile column in column 1 plus 128 columns per unit in column
					// 2, times 16, so 5 and 1 give 2128. Contact covers xPos from x - 18 to x + 11
					// and yPos from y + 4 to y + 35, and only the first hit is acted on.
					int enemyX = (level.enemies[slot][1] + level.enemies[slot][2] * 128) * 16; 
					int enemyY = level.enemies[slot][3] * 8; 
					if (xPos >= enemyX - 18) { 
						if (xPos <= enemyX + 11) { 
							if (yPos >= enemyY + 4) { 
								if (yPos <= enemyY + 35) { 
									die(3); 
									break; 
								} 
							} 
						} 
					} 
				} 
			} 
			// A tile whose column 0 is -1 hands control to the platform logic and ends the check,
			// and resets the wall counters so handleWall cannot show the stuck message there.
			if ((xPos + 10) / 16 < level.mapSize) 
				if (level.tiles[(xPos + 10) / 16][0] == -1) { 
					idleCount = 0; 
					stepCount = 0; 
					if (groundLevel != 96) 
						groundLevel = 96; 
					if (!onPlatform) { 
						if (!jumping) 
							landOnPlatform(); 
					} else 
						updatePlatformRide(); 
					return; 
				} 
			// Solid ground cancels the platform drift unless the player is boosted.
			if (!boosted) 
				if (level.drift > 0) 
					level.drift = 0; 
			// Type 0 tiles are passed only above groundLevel - 19 (76 on plain ground), and type 1
			// tiles above groundLevel - 12 (84). Lower, the tile counts as a wall and blocks
			// moving right.
			if ((xPos + 20) / 16 < level.mapSize) 
				if (level.tiles[(xPos + 20) / 16][1] == 0) 
					if (yPos < groundLevel - 19) { 
						snapToTile(); 
						idleCount = 0; 
						stepCount = 0; 
						stunned = false; 
						return; 
					} else { 
						handleWall((xPos + 20) / 16); 
						blockedRight = true; 
						return; 
					} 
			if ((xPos + 20) / 16 < level.mapSize) 
				if (level.tiles[(xPos + 20) / 16][1] == 1) 
					if (yPos < groundLevel - 12) { 
						snapToTile(); 
						idleCount = 0; 
						stepCount = 0; 
						stunned = false; 
						return; 
					} else { 
						handleWall((xPos + 20) / 16); 
						blockedRight = true; 
						return; 
					} 
			// Walking off a raised type 2 tile onto a different tile drops the ground back to 96.
			// Unless the player is already in the air, it starts a fall in state 5 or 13.
			if (groundLevel != 96) { 
				if ((xPos / 16 - 1) > 0) { 
					if ((xPos / 16) < level.mapSize) 
						if (level.tiles[(xPos / 16 - 1)][1] == 2) 
							if (level.tiles[(xPos / 16)][1] != 2) { 
								groundLevel = 96; 
								if (!jumping) { 
									jumping = true; 
									if (boosted) { 
										state = 13; 
									} else 
										state = 5; 
								} 
								return; 
							} 
				} 
			} 
			// Type 2 tiles are passable below height 88. A falling player between 80 and 87 lands
			// on them at the raised ground 85 and goes idle; lower, the tile acts as a wall.
			if ((xPos + 18) / 16 < level.mapSize) 
				if (level.tiles[(xPos + 18) / 16][1] == 2) 
					if (yPos < 88) { 
						if ((state == 5) || (state == 13)) 
							if (groundLevel != 85) 
								if (yPos >= 80) { 
									groundLevel = 85; 
									yPos = groundLevel; 
									if (jumping) { 
										jumping = false; 
									} 
									if (boosted) { 
										state = 8; 
									} else 
										state = 0; 
								} 
						idleCount = 0; 
						stepCount = 0; 
						return; 
					} else { 
						handleWall((xPos + 18) / 16); 
						blockedRight = true; 
						return; 
					} 
			// Type 5 tiles at xPos, xPos + 5 or xPos + 2 call die(0) unless the player is more
			// than 3 pixels above ground. This check only runs for tileColumn 2 to mapSize - 2.
			if (tileColumn < level.mapSize - 1) 
				if (tileColumn > 1) 
					if ((level.tiles[xPos / 16][1] == 5) || (level.tiles[(xPos + 5) / 16][1] == 5) || (level.tiles[(xPos + 2) / 16][1] == 5)) 
						if (yPos < groundLevel - 3) 
							return; 
						else { 
							die(0); 
							return; 
						} 
			// No raised tile under the player any more, so a leftover ground of 85 resets to 96
			// and the player falls.
			if (groundLevel != 96) { 
				groundLevel = 96; 
				if (!jumping) { 
					jumping = true; 
					if (boosted) { 
						state = 13; 
						return; 
					} 
					state = 5; 
				} 
				return; 
			} 
		} else { 
			for (int slot = 0; slot < level.slotCount; slot++) { 
				if (level.enemies[slot][0] != -1) { 
					int enemyX = (level.enemies[slot][1] + level.enemies[slot][2] * 128) * 16; 
					int enemyY = level.enemies[slot][3] * 8; 
					if (xPos >= enemyX - 18) { 
						if (xPos <= enemyX + 11) { 
							if (yPos >= enemyY + 4) { 
								if (yPos <= enemyY + 35) { 
									die(3); 
									break; 
								} 
							} 
						} 
					} 
				} 
			} 
			// Facing left uses probe points near the left edge. Unlike the right-moving branch, a
			// clear type 0 or 1 tile here does not snap the position or clear stunned.
			tileColumn = (xPos - 1) / 16; 
			tileRow = yPos / 8; 
			if ((xPos + 10) / 16 < level.mapSize) 
				if (level.tiles[(xPos + 10) / 16][0] == -1) { 
					idleCount = 0; 
					stepCount = 0; 
					if (groundLevel != 96) 
						groundLevel = 96; 
					if (!onPlatform) { 
						if (!jumping) 
							landOnPlatform(); 
					} else 
						updatePlatformRide(); 
					return; 
				} 
			if (!boosted) 
				if (level.drift > 0) 
					level.drift = 0; 
			if ((xPos + 6) / 16 < level.mapSize) 
				if (level.tiles[(xPos + 6) / 16][1] == 0) 
					if (yPos < groundLevel - 19) { 
						idleCount = 0; 
						stepCount = 0; 
						return; 
					} else { 
						handleWall((xPos + 6) / 16); 
						blockedLeft = true; 
						return; 
					} 
			if ((xPos + 6) / 16 < level.mapSize) 
				if (level.tiles[(xPos + 6) / 16][1] == 1) 
					if (yPos < groundLevel - 12) { 
						idleCount = 0; 
						stepCount = 0; 
						return; 
					} else { 
						handleWall((xPos + 6) / 16); 
						blockedLeft = true; 
						return; 
					} 
			if (groundLevel != 96) 
				if (tileColumn > 0) { 
					// The raised-ground check looks one tile to the right of (xPos + 16) / 16,
					// which is behind a player moving left.
					if (((xPos + 16) / 16) < level.mapSize - 1) 
						if (level.tiles[((xPos + 16) / 16) + 1][1] == 2) 
							if (level.tiles[((xPos + 16) / 16)][1] != 2) { 
								groundLevel = 96; 
								if (!jumping) { 
									jumping = true; 
									if (boosted) { 
										state = 13; 
										return; 
									} 
									state = 5; 
								} 
								return; 
							} 
				} 
			if ((xPos + 8) / 16 < level.mapSize) 
				if (level.tiles[(xPos + 8) / 16][1] == 2) 
					if (yPos < 88) { 
						if ((state == 5) || (state == 13)) 
							if (groundLevel != 85) 
								if (yPos >= 80) { 
									groundLevel = 85; 
									yPos = groundLevel; 
									if (jumping) { 
										jumping = false; 
									} 
									if (boosted) { 
										state = 8; 
									} else 
										state = 0; 
								} 
						idleCount = 0; 
						stepCount = 0; 
						return; 
					} else { 
						handleWall((xPos + 8) / 16); 
						blockedLeft = true; 
						return; 
					} 
			if (tileColumn < level.mapSize - 1) 
				if (tileColumn > 1) 
					if ((level.tiles[xPos / 16][1] == 5) || (level.tiles[(xPos + 2) / 16][1] == 5) || (level.tiles[(xPos + 5) / 16][1] == 5)) 
						if (yPos < groundLevel - 3) 
							return; 
						else { 
							die(0); 
							return; 
						} 
			if (groundLevel != 96) { 
				groundLevel = 96; 
				if (!jumping) { 
					jumping = true; 
					if (boosted) { 
						state = 13; 
						return; 
					} 
					state = 5; 
				} 
			} 
		} 
	} 

	public void checkSnowballs() {
		// Sprites with code above 1 are live; a hit marks the sprite -2 and calls die(2). A
		// crouching player is 2 pixels wider on the left but only 20 pixels tall instead of 30.
		for (int slot = 0; slot < level.activeSlots; slot++) { 
			if (level.activeSprites[slot][0] > 1) { 
				int pickupX = level.activeSprites[slot][1]; 
				int pickupY = level.activeSprites[slot][2]; 
				if (!crouching) { 
					if (xPos >= pickupX - 18) { 
						if (xPos <= pickupX + 10) { 
							if (yPos >= pickupY + 1) { 
								if (yPos <= pickupY + 30) { 
									level.activeSprites[slot][0] = -2; 
									die(2); 
								} 
							} 
						} 
					} 
				} else if (xPos >= pickupX - 20) { 
					if (xPos <= pickupX + 10) { 
						if (yPos >= pickupY + 1) { 
							if (yPos <= pickupY + 20) { 
								level.activeSprites[slot][0] = -2; 
								die(2); 
							} 
						} 
					} 
				} 
			} 
		} 
	} 

	/**
	 * Auto-advance by level.drift; at 2 or more hazards shift by drift / 2, e.g. 2 per frame
	 * at drift 4.
	 */
	public void moveCamera() {
		// The player advances by drift only before the map end; the camera advances by drift
		// independently, up to mapSize * 16 - 128.
		if (xPos < level.mapSize * 16 - 16) { 
			xPos += level.drift; 
			if (level.drift > 0) 
				if (level.drift < 2) { 
					// At drift 1 the counter and hazards match a speed-1 moveRight. At larger
					// drift, hazards move only while moveCount is below 128, and 128 wraps to 0
					// without moving them; drift 3 moves them 1 pixel.
					if (level.moveCount < 128) { 
						level.moveCount++; 
						for (int slot = 0; slot < 5; slot++) { 
							if (hazards[slot][0] != 0) { 
								if (hazards[slot][1] > -32) { 
									hazards[slot][1]--; 
								} else { 
									hazards[slot][0] = 0; 
									hazards[slot][1] = 0; 
									hazards[slot][2] = 0; 
								} 
							} 
						} 
					} else 
						level.moveCount = 0; 
				} else { 
					if (level.moveCount < 128) { 
						level.moveCount++; 
						for (int slot = 0; slot < 5; slot++) { 
							if (hazards[slot][0] != 0) { 
								if (hazards[slot][1] > -32) { 
									hazards[slot][1] -= level.drift / 2; 
								} else { 
									hazards[slot][0] = 0; 
									hazards[slot][1] = 0; 
									hazards[slot][2] = 0; 
								} 
							} 
						} 
					} else 
						level.moveCount -= 128; 
				} 
		} 
		if (level.scrollX < level.mapSize * 16 - 128) 
			level.scrollX += level.drift; 
	} 

	/* ── Scrolling ── */
	public void scrollCamera() {
		// Only acts while turning: facingLeft pans left 16 per frame until the player is more than
		// 80 pixels into the view, otherwise right 16 up to mapSize * 16 - 128; turning clears
		// when the target is reached.
		if (turning) { 
			if (facingLeft) { 
				if (xPos - level.scrollX <= 80) { 
					if (level.scrollX > 0) { 
						// Pans are clamped to the map: 0 on the left and mapSize * 16 - 128 on the
						// right. The counter and hazards follow the same rules as leftward and
						// rightward player steps.
						level.scrollX -= 16; 
						if (level.scrollX < 0) 
							level.scrollX = 0; 
						if (level.moveCount > 0) { 
							level.moveCount--; 
							for (int slot = 0; slot < 5; slot++) { 
								if (hazards[slot][0] != 0) { 
									if (hazards[slot][1] < 130) { 
										hazards[slot][1]++; 
									} else { 
										hazards[slot][0] = 0; 
										hazards[slot][1] = 0; 
										hazards[slot][2] = 0; 
									} 
								} 
							} 
						} else 
							level.moveCount += 128; 
					} 
				} else 
					turning = false; 
			} else if (xPos - level.scrollX > 16) { 
				if (level.scrollX < level.mapSize * 16 - 128) { 
					if (level.moveCount < 128) { 
						level.moveCount++; 
						for (int slot = 0; slot < 5; slot++) { 
							if (hazards[slot][0] != 0) { 
								if (hazards[slot][1] > -32) { 
									hazards[slot][1]--; 
								} else { 
									hazards[slot][0] = 0; 
									hazards[slot][1] = 0; 
									hazards[slot][2] = 0; 
								} 
							} 
						} 
					} else 
						level.moveCount -= 128; 
					level.scrollX += 16; 
					if (level.scrollX > level.mapSize * 16 - 128) 
						level.scrollX = level.mapSize * 16 - 128; 
				} 
			} else 
				turning = false; 
		} 
	} 

}
