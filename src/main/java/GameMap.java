/*
 * Loads one stage's binary map into the shared GameState, moves the camera each frame, steps and
 * draws three object layers, and loads or frees the stage's text and image resources. Every type
 * reached here is held through the one GameState reference. loadMap fills objectTables, tileFlags,
 * enemies, objects, itemLists and events, and sets maxScrollX, which updateCamera later uses as
 * the right-hand limit. loadResources runs one step per call, chosen by counters[0]. Step 4 fills
 * images[1], step 5 measures it into spriteWidths and spriteHeights, and the draw methods need
 * both. releaseResources clears the per-stage data so the next loadMap can start over.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class GameMap
{
	/**
	 * Set once in the constructor; every read and write of game state in this class goes through
	 * it.
	 */
	GameState game;
	/**
	 * Held only while loadMap reads; set back to null after a successful close.
	 */
	private InputStream mapStream;
	/**
	 * Set by loadMap to the map's pixel width minus the 320-pixel view width. With 40 tiles of 16
	 * pixels that is 640 - 320 = 320; a locked camera stops there.
	 */
	private int maxScrollX;
	/**
	 * Recomputed from playerPos[1] on every updateCamera call; the vertical scroll target is
	 * derived from it.
	 */
	private int anchorY;
	/**
	 * Set to 8 on every unpaused camera update, which puts the horizontal follow threshold at
	 * scrollX + 168.
	 */
	private int marginX;
	private int scrollOffset;
	/**
	 * Added to an object's frame number to index images[1], spriteWidths and spriteHeights. Each
	 * draw method sets it from the stage type before its loop.
	 */
	private int frameOffset;
	/**
	 * Reset to 0 by loadMap.
	 */
	int tickCount;
	int phase;
	/**
	 * scrollY as it was before the latest updateCamera call, so callers can compare old and new.
	 */
	int lastScrollY;
	// byte offsets of the single images packed in /renwu.bin
	private int[] imageOffsets;
	int extraValue;
	int extraCount;
	int extraState;
	/**
	 * Length of the pack entry being read; loadImagePack resets it to 0 on success and on failure.
	 */
	private int chunkLength;
	/**
	 * Next free slot in the target array while a pack loads. It is reset to 0 afterwards, so the
	 * next pack again starts filling at slot 0.
	 */
	private int imageIndex;
	
	public GameMap(GameState game)
	{
		// Indexed by 2 plus a character id in loadResources step 6. Index 8 serves id 7 and index
		// 26 serves characterImages[0].
		imageOffsets = new int[] {
				-1, -1, 0, -1, -1, 6487, 8998, 13494, 21516, -1, 26632, 29571, 32754, 
				36555, 41304, 47366, 49458, 60227, 70438, 76385, 87913, 94357, 95310, 
				96126, 97176, 98265, 99583
				};
		this.game = game;
	}
	
	/**
	 * Moves scrollY toward a target tied to playerPos[1] by a fixed step, clamps it to the map,
	 * then sets scrollX from playerPos[2] under the lock rules and adds any shake. Mode 1 and
	 * every other mode use different vertical targets.
	 */
	public final void updateCamera(int mode)
	{
		// Saved before any change, including when paused.
		this.lastScrollY = this.game.scrollY;
		// In mode 1 the target is anchorY - 60, which is playerPos[1] - 56. Otherwise the target
		// is anchorY - 180, which is playerPos[1] + screenHeight - 184.
		if (mode == 1)
			this.anchorY = this.game.playerPos[1] + 4;
		else
			this.anchorY = this.game.playerPos[1] + this.game.screenHeight - 4;
		// While paused, scrollY is not moved, but renderScrollY is still copied from it below.
		if (!this.game.paused)
		{
			if (mode == 1)
			{
				// Example: playerPos[1] = 200 gives anchorY 204 and target 144. A scrollY of 130
				// goes to 139, and on the next call 148 is pinned back to 144, so the step never
				// overshoots.
				if (this.game.scrollY < this.anchorY - 60)
				{
					// The step is 12 pixels while playerPos[3] is 9 and 9 pixels otherwise; the
					// same rule appears in all four branches.
					if (this.game.playerPos[3] == 9)
						this.game.scrollY += 12;
					else
						this.game.scrollY += 9;
					if (this.game.scrollY >= this.anchorY - 60)
						this.game.scrollY = this.anchorY - 60;
				}
				else if (this.game.scrollY > this.anchorY - 60)
				{
					if (this.game.playerPos[3] == 9)
						this.game.scrollY -= 12;
					else
						this.game.scrollY -= 9;
					if (this.game.scrollY <= this.anchorY - 60)
						this.game.scrollY = this.anchorY - 60;
				}
			}
			else if (this.game.scrollY > this.anchorY - 180)
			{
				if (this.game.playerPos[3] == 9)
					this.game.scrollY -= 12;
				else
					this.game.scrollY -= 9;
				if (this.game.scrollY <= this.anchorY - 180)
					this.game.scrollY = this.anchorY - 180;
			}
			else if (this.game.scrollY < this.anchorY - 180)
			{
				if (this.game.playerPos[3] == 9)
					this.game.scrollY += 12;
				else
					this.game.scrollY += 9;
				if (this.game.scrollY >= this.anchorY - 180)
					this.game.scrollY = this.anchorY - 180;
			}
			// Only the first matching clamp applies. Snapping to the top (mode 1, anchorY < 60) or
			// to the bottom (other modes, anchorY within 60 of mapHeightPx) happens only when
			// scrollY already lies inside the map range.
			if (this.game.scrollY < 0)
				this.game.scrollY = 0;
			else if (this.game.scrollY > this.game.mapHeightPx - this.game.screenHeight)
				this.game.scrollY = this.game.mapHeightPx - this.game.screenHeight;
			else if (mode == 1 && this.anchorY < 60)
				this.game.scrollY = 0;
			else if (mode == 0 && this.anchorY > this.game.mapHeightPx - 60)
				this.game.scrollY = this.game.mapHeightPx - this.game.screenHeight;
			// Rechecked because mapHeightPx - screenHeight is negative when the map is shorter
			// than the screen, and the bottom clamp above would then set a negative scroll.
			if (this.game.scrollY < 0)
				this.game.scrollY = 0;
		}
		// The render copy is taken after the vertical clamps but before scrollX is touched.
		this.game.renderScrollY = this.game.scrollY;
		if (!this.game.paused)
		{
			this.marginX = 8;
			this.scrollOffset = 0;
			// With no lock, scrollX jumps at once, with no easing, to keep the player exactly 168
			// past it. Example: scrollX 300 and playerPos[2] 400 gives 400 < 468, so scrollX
			// becomes 232.
			if (this.game.playerPos[2] < this.game.scrollX + 160 + this.marginX && !this.game.cameraLock)
			{
				this.game.scrollX = this.game.playerPos[2] - 160 - this.marginX;
			}
			else if (this.game.playerPos[2] > this.game.scrollX + 160 + this.marginX
					&& this.maxScrollX != this.game.scrollX
					&& (this.game.followPlayer && this.game.scrollBudget - this.game.counters[2] * 5 < 0
							|| !this.game.followPlayer))
			{
				// The lock is set when the player is beyond the threshold and scrollX is not
				// already at maxScrollX. It also needs followPlayer to be off, or scrollBudget -
				// counters[2] * 5 to be negative.
				this.game.cameraLock = true;
			}
			// Example: with scrollBudget 20, counters[2] = 4 gives 0 and releases the lock, while
			// counters[2] = 5 gives -5 and keeps it.
			if (this.game.followPlayer && 
					this.game.scrollBudget - (this.game.counters[2] * 5) >= 0 &&
					this.game.cameraLock)
				this.game.cameraLock = false;
			// While locked, scrollX tracks the player the same way. Without followPlayer the lock
			// lasts only this one call, and reaching maxScrollX pins scrollX there and also
			// releases the lock.
			if (this.game.cameraLock)
			{
				this.game.scrollX = this.game.playerPos[2] - 160 - this.marginX;
				if (!this.game.followPlayer)
					this.game.cameraLock = false;
				if (this.game.scrollX > this.maxScrollX)
				{
					this.game.scrollX = this.maxScrollX;
					this.game.cameraLock = false;
				}
			}
			// Keeps playerPos[2] at least 45 past scrollX. This can only lower scrollX, so it
			// overrides the earlier placement when the player is close to the edge.
			if (this.game.playerPos[2] - 45 < this.game.scrollX)
				this.game.scrollX = this.game.playerPos[2] - 45;
			if (this.game.scrollX < 0)
				this.game.scrollX = 0;
			// Shake is added after all clamping, so it can move scrollX past the limits for one
			// frame. counters[47] is the index into shakeOffsets and is reset to 0 when the shake
			// ends.
			if (this.game.cameraShaking)
			{
				this.game.scrollX += this.game.shakeOffsets[this.game.counters[47]];
				this.game.counters[47]++;
				if (this.game.counters[47] >= this.game.shakeOffsets.length)
				{
					this.game.counters[47] = 0;
					this.game.cameraShaking = false;
				}
			}
		}
	}
	
	/**
	 * Advances the frame in objectTables[table][index][0] while it lies in [first, last]. Past
	 * last it wraps to first; with mode 2 it goes instead to a negative wait of -16 to -27 frames.
	 * Modes 1 and 2 advance only while counters[70] is 0.
	 */
	private void stepAnimation(int first, int last, int table, int index, int mode)
	{
		// A frame that is neither in [first, last] nor negative is left alone. Several calls with
		// different ranges on one object therefore advance only the range that holds the frame.
		if (this.game.objectTables[table][index][0] >= first && this.game.objectTables[table][index][0] <= last)
		{
			// Mode 0 advances on every call; modes 1 and 2 hold the frame while counters[70] is
			// nonzero.
			if (mode == 0 || mode >= 1 && this.game.counters[70] == 0)
			{
				this.game.objectTables[table][index][0]++;
				if (this.game.objectTables[table][index][0] > last)
				{
					if (mode == 2)
					{
						// negative frame: random pause before the animation restarts
						this.game.objectTables[table][index][0] = (short)(-16 - this.game.randomInt(12));
						return;
					}
					this.game.objectTables[table][index][0] = (short)first;
					return;
				}
			}
		}
		else if (this.game.objectTables[table][index][0] < 0)
		{
			// A negative wait counts up by one per call, not per draw. When drawObjects steps two
			// ranges on one object, both calls count the wait, so it ends twice as fast.
			this.game.objectTables[table][index][0]++;
			// The restart frame is fixed at 13, which is the start of the only range stepped with
			// mode 2 in this class.
			if (this.game.objectTables[table][index][0] >= 0)
				this.game.objectTables[table][index][0] = 13;
		}
	}
	
	/**
	 * Draws layer 0 or 1 of objectTables. Each entry holds [0] frame, [1] and [2] position and [3]
	 * overlay index, as filled by loadMap. Nothing is drawn when the layer was never loaded.
	 */
	public final void drawObjects(int layer)
	{
		if (null != this.game.objectTables[layer])
		{
			this.frameOffset = 0;
			// Only layer 1 gets an offset: 2 for stage types 1 and 6, 3 for types 2 and 5, 1 for
			// type 3, 8 for type 4, and 0 for any other type.
			if (layer == 1)
			{
				if (this.game.stageTypes[this.game.stageIndex] != 1
						&& this.game.stageTypes[this.game.stageIndex] != 6)
				{
					if (this.game.stageTypes[this.game.stageIndex] != 2
							&& this.game.stageTypes[this.game.stageIndex] != 5)
					{
						if (this.game.stageTypes[this.game.stageIndex] == 3)
							this.frameOffset = 1;
						else if (this.game.stageTypes[this.game.stageIndex] == 4)
							this.frameOffset = 8;
					}
					else
						this.frameOffset = 3;
				}
				else
					this.frameOffset = 2;
			}
			// Each object is animated before the visibility test, so off-screen objects keep
			// animating too.
			for (int n = 0; n < this.game.objectTables[layer].length; n++)
			{
				// The ranges stepped depend on stage type and layer. Layer 0 animates only in type
				// 4, and type 4 is the only type that uses the mode-2 random pause.
				if (this.game.stageTypes[this.game.stageIndex] == 4)
				{
					if (layer == 1)
					{
						this.stepAnimation(8, 12, layer, n, 1);
						this.stepAnimation(13, 17, layer, n, 2);
					}
					else if (layer == 0)
						this.stepAnimation(3, 7, layer, n, 1);
				}
				else if (this.game.stageTypes[this.game.stageIndex] == 6)
				{
					if (layer == 1)
					{
						this.stepAnimation(9, 12, layer, n, 1);
						this.stepAnimation(14, 16, layer, n, 1);
					}
				}
				else if (this.game.stageTypes[this.game.stageIndex] == 1)
				{
					if (layer == 1)
						this.stepAnimation(9, 10, layer, n, 1);
				}
				else if (this.game.stageTypes[this.game.stageIndex] == 3)
				{
					if (layer == 1)
					{
						this.stepAnimation(9, 12, layer, n, 1);
						this.stepAnimation(14, 18, layer, n, 1);
					}
				}
				else if (this.game.stageTypes[this.game.stageIndex] == 5)
				{
					if (layer == 1)
						this.stepAnimation(12, 16, layer, n, 1);
				}
				else if (this.game.stageTypes[this.game.stageIndex] == 2 && layer == 1)
				{
					this.stepAnimation(13, 14, layer, n, 1);
					this.stepAnimation(15, 17, layer, n, 1);
					this.stepAnimation(19, 23, layer, n, 1);
				}
				// A negative frame is a pause and is not drawn. [1] must overlap scrollY to
				// scrollY + screenHeight using spriteWidths as its extent. [2] is the far edge: it
				// must lie past scrollX, and [2] minus spriteHeights must fall before scrollX +
				// 320.
				if (this.game.objectTables[layer][n][0] > -1
						&& this.game.objectTables[layer][n][1] < this.game.scrollY + this.game.screenHeight
						&& this.game.objectTables[layer][n][1]
								+ this.game.spriteWidths[this.game.objectTables[layer][n][0] + this.frameOffset] > this.game.scrollY
						&& this.game.objectTables[layer][n][2] > this.game.scrollX
						&& this.game.objectTables[layer][n][2]
								- this.game.spriteHeights[this.game.objectTables[layer][n][0] + this.frameOffset] < this.game.scrollX + 320)
				{
					// A nonzero [3] picks an overlayImages entry that is drawn together with the
					// sprite; 0 draws the plain image.
					if (this.game.objectTables[layer][n][3] != 0)
					{
						// The position passed is [2] minus the sprite height, the same near edge
						// used in the visibility test. Example: [2] = 500 with height 40 is drawn
						// from 460.
						this.game.canvas.drawSpriteWithOverlay
						(
								this.game.images[1][this.game.objectTables[layer][n][0] + this.frameOffset],
								this.game.objectTables[layer][n][1],
								this.game.objectTables[layer][n][2]
										- this.game.spriteHeights[this.game.objectTables[layer][n][0] + this.frameOffset],
								0,
								this.game.overlayImages[this.game.objectTables[layer][n][3]],
								-this.game.scrollY,
								-this.game.scrollX
						);
					}
					else
					{
						this.game.canvas.drawImageAt
						(
								this.game.images[1][this.game.objectTables[layer][n][0] + this.frameOffset],
								this.game.objectTables[layer][n][1],
								this.game.objectTables[layer][n][2]
										- this.game.spriteHeights[this.game.objectTables[layer][n][0] + this.frameOffset],
								0,
								-this.game.scrollY,
								-this.game.scrollX
						);
					}
				}
			}
		}
	}
	
	/**
	 * Draws layer 2, the decorations. The visibility test is similar to drawObjects but uses
	 * inclusive bounds on [1] and has no negative-frame check. Positions are passed without
	 * subtracting the height, and the fourth argument is 36 instead of 0.
	 */
	public final void drawDecorations()
	{
		if (null != this.game.objectTables[2])
		{
			this.frameOffset = 0;
			// The offset is 20 for stage type 3, 26 for type 4, 19 for type 6, and 0 otherwise.
			if (this.game.stageTypes[this.game.stageIndex] == 3)
				this.frameOffset = 20;
			else if (this.game.stageTypes[this.game.stageIndex] == 4)
				this.frameOffset = 26;
			else if (this.game.stageTypes[this.game.stageIndex] == 6)
				this.frameOffset = 19;
			for (int n = 0; n < this.game.objectTables[2].length; n++)
			{
				// Decorations animate only in stage type 6, cycling frames 0 and 1 while
				// counters[70] is 0.
				if (this.game.stageTypes[this.game.stageIndex] == 6)
					this.stepAnimation(0, 1, 2, n, 1);
				if (this.game.objectTables[2][n][1] <= this.game.scrollY + this.game.screenHeight
						&& this.game.objectTables[2][n][1]
								+ this.game.spriteWidths[this.game.objectTables[2][n][0] + this.frameOffset] >= this.game.scrollY
						&& this.game.objectTables[2][n][2] > this.game.scrollX
						&& this.game.objectTables[2][n][2]
								- this.game.spriteHeights[this.game.objectTables[2][n][0] + this.frameOffset] < this.game.scrollX + 320)
				{
					if (this.game.objectTables[2][n][3] != 0)
					{
						this.game.canvas.drawSpriteWithOverlay
						(
								this.game.images[1][this.game.objectTables[2][n][0] + this.frameOffset],
								this.game.objectTables[2][n][1],
								this.game.objectTables[2][n][2],
								36,
								this.game.overlayImages[this.game.objectTables[2][n][3]],
								-this.game.scrollY,
								-this.game.scrollX
						);
					}
					else
					{
						this.game.canvas.drawImageAt
						(
								this.game.images[1][this.game.objectTables[2][n][0] + this.frameOffset],
								this.game.objectTables[2][n][1],
								this.game.objectTables[2][n][2],
								36,
								-this.game.scrollY,
								-this.game.scrollX
						);
					}
				}
			}
		}
	}
	
	/**
	 * Reads /map<stageIndex+1>.map, or /map33.map in chapter 4, into the game tables, then places
	 * camera and player and resets per-stage state. The header holds two shorts for pixel height
	 * and width, a short section count and an int that is skipped. Each section is then a short
	 * count followed by that many records.
	 */
	public final void loadMap()
	{
		try
		{
			// Record slots: [0] and [1] are coordinates, [2] the type byte, [3] a flag and [4] an
			// extra code. [3] and [4] are cleared for each record because not every record carries
			// them.
			short[] record = new short[5];
			if (this.game.saveData.chapter != 4)
				this.mapStream = this
						.getClass()
						.getResourceAsStream(
								new StringBuffer()
										.append("/map")
										.append(this.game.stageIndex + 1)
										.append(".map").toString());
			else
				this.mapStream = this.getClass().getResourceAsStream("/map33.map");
			DataInputStream stream = new DataInputStream(this.mapStream);
			// Pixel sizes become tile counts by integer division. With tileSize 16, 640 gives 40.
			this.game.mapHeightTiles = stream.readShort() / this.game.tileSize;
			this.game.mapWidthTiles = stream.readShort() / this.game.tileSize;
			// Read as a short but kept as a byte.
			byte sectionCount = (byte)stream.readShort();
			// This four-byte header field is read only to move past it.
			stream.readInt();
			// Marking [0] as -1 flags every tile that section 3 does not set; [1] stays 0.
			this.game.tileFlags = new short[this.game.mapHeightTiles][this.game.mapWidthTiles][2];
			for (int row = 0; row < this.game.mapHeightTiles; row++)
			{
				for (int col = 0; col < this.game.mapWidthTiles; col++)
					this.game.tileFlags[row][col][0] = -1;
			}
			// Sections 0 to 2 fill objectTables, 3 the tile flags, 4 enemies, 5 objects, 6
			// itemLists and 7 events. Records in any other section number are read and dropped.
			for (int section = 0; section < sectionCount; section++)
			{
				short count = stream.readShort();
				// An empty section allocates nothing, so that field keeps its previous value. Two
				// sections differ: 6 gets an empty 15-slot itemLists, and 4 always gets a new
				// enemies array, even with length 0.
				if (count == 0 && section != 4)
				{
					if (section == 6)
						this.game.itemLists = new int[15][];
				}
				else if (section <= 2)
					this.game.objectTables[section] = new short[count][4];
				else if (section == 4)
					this.game.enemies = new short[count][11];
				else if (section == 5)
					this.game.objects = new int[count][36];
				else if (section == 6)
					this.game.itemLists = new int[count + 36][];
				else if (section == 7)
					this.game.events = new int[count][16];
				for (int n = 0; n < count; n++)
				{
					short value = stream.readShort();
					record[3] = 0;
					record[4] = 0;
					// a negative lead value carries a flag (-7..-1) and/or an extra code before the coordinates
					if (value < 0)
					{
						// Example: a lead of -5 sets flag 2. If the next short is -30, the code
						// becomes 30 and the coordinate follows; otherwise that short is the
						// coordinate. A lead of -40 gives code 40 and no flag, and a lead of 120
						// is the coordinate itself.
						if (value >= -7)
						{
							record[3] = (short)(value + 7);
							short next = stream.readShort();
							if (next < 0)
							{
								record[4] = (short)Math.abs(next);
								record[0] = stream.readShort();
							}
							else
								record[0] = next;
						}
						else
						{
							record[4] = (short)Math.abs(value);
							record[0] = stream.readShort();
						}
					}
					else
						record[0] = value;
					// Every record ends with a second coordinate short and a signed type byte.
					record[1] = stream.readShort();
					record[2] = stream.readByte();
					if (section <= 2)
					{
						// The type byte becomes the starting frame, and the flag becomes the
						// overlay index that the draw methods read.
						this.game.objectTables[section][n][0] = record[2];
						this.game.objectTables[section][n][1] = record[0];
						this.game.objectTables[section][n][2] = record[1];
						this.game.objectTables[section][n][3] = record[3];
					}
					else if (section == 3)
					{
						// Section 3 sets tile [record[0]/tileSize][record[1]/tileSize - 1].
						// Example with tileSize 16: record[1] = 32 gives column 1. Records whose
						// column falls outside the map are skipped.
						if (record[1] / this.game.tileSize - 1 < this.game.mapWidthTiles
								&& record[1] / this.game.tileSize - 1 >= 0)
						{
							this.game.tileFlags
									[record[0] / this.game.tileSize]
									[record[1] / this.game.tileSize - 1][0] =
							record[2];
							this.game.tileFlags
									[record[0] / this.game.tileSize]
									[record[1] / this.game.tileSize - 1][1] =
							record[3];
						}
					}
					else if (section == 4)
					{
						// Enemy columns: [0] type, [1] from record[0], [2] from record[1] minus an
						// offset, [3] from the enemyTypes lookup, [4] flag, [5] code modulo 100.
						// Example: code 150 stores 50.
						this.game.enemies[n][0] = record[2];
						this.game.enemies[n][1] = record[0];
						this.game.enemies[n][3] = this.game.enemyTypes[record[2]];
						// [6] is set by several rules in sequence, and later rules override: 3 for
						// types 13 and 14, 1 if still 0, 2 for type 9, and then the type 16/17
						// cases below.
						if (this.game.enemies[n][0] == 13 || this.game.enemies[n][0] == 14)
							this.game.enemies[n][6] = 3;
						// Types 11 to 14 that carry a flag use a fixed offset of 16 instead of the
						// enemyOffsets entry.
						if (this.game.enemies[n][0] >= 11 && this.game.enemies[n][0] <= 14 && record[3] != 0)
							this.game.enemies[n][2] = (short)(record[1] - 16);
						else
							this.game.enemies[n][2] =
									(short)(record[1] - this.game.enemyOffsets[this.game.enemies[n][3]]);
						this.game.enemies[n][4] = record[3];
						this.game.enemies[n][5] = (short)(record[4] % 100);
						this.game.enemies[n][7] = 0;
						this.game.enemies[n][9] = 1;
						// [8] copies [2] for types 0 and 1 and copies [1] for types 2 and 3; for
						// other types it stays 0.
						if (this.game.enemies[n][0] != 0 && this.game.enemies[n][0] != 1)
						{
							if (this.game.enemies[n][0] == 2 || this.game.enemies[n][0] == 3)
								this.game.enemies[n][8] = this.game.enemies[n][1];
						}
						else
						{
							this.game.enemies[n][8] = this.game.enemies[n][2];
						}
						if (this.game.enemies[n][6] == 0)
							this.game.enemies[n][6] = 1;
						if (this.game.enemies[n][0] == 9)
							this.game.enemies[n][6] = 2;
						// Type 15 always gets [7] = 15. Flag 3 or 5 switches [3] to 19 and
						// rewrites the flag to 0 or 2.
						if (this.game.enemies[n][0] == 15)
						{
							this.game.enemies[n][7] = 15;
							if (this.game.enemies[n][4] == 3)
							{
								this.game.enemies[n][3] = 19;
								this.game.enemies[n][4] = 0;
							}
							else if (this.game.enemies[n][4] == 5)
							{
								this.game.enemies[n][3] = 19;
								this.game.enemies[n][4] = 2;
							}
						}
						// [9] starts at 1 and becomes 3 for type 6. Types 20 and 21 with a flag
						// get 100 and the flag cleared. Types 16 and 17 with a flag get the flag
						// cleared and [6] = 3, and type 16 also gets [9] = 4. Type 16 without a
						// flag gets [6] and [9] set to 0.
						if (this.game.enemies[n][0] != 17 && this.game.enemies[n][0] != 16)
						{
							if (this.game.enemies[n][0] != 20 && this.game.enemies[n][0] != 21)
							{
								if (this.game.enemies[n][0] == 6)
									this.game.enemies[n][9] = 3;
							}
							else if (this.game.enemies[n][4] != 0)
							{
								this.game.enemies[n][9] = 100;
								this.game.enemies[n][4] = 0;
							}
						}
						else if (this.game.enemies[n][4] != 0)
						{
							this.game.enemies[n][4] = 0;
							this.game.enemies[n][6] = 3;
							if (this.game.enemies[n][0] == 16)
								this.game.enemies[n][9] = 4;
						}
						else if (this.game.enemies[n][0] == 16)
						{
							this.game.enemies[n][6] = 0;
							this.game.enemies[n][9] = 0;
						}
					}
					else if (section == 5)
					{
						// Objects keep record[0] in both [1] and [11].
						this.game.objects[n][0] = record[2];
						this.game.objects[n][1] = record[0];
						this.game.objects[n][2] = record[1];
						this.game.objects[n][11] = record[0];
						// [12] is 1 unless the code is exactly 99, in which case it is -1 and a
						// nonzero flag also sets [4] to 1. Type 8 later forces [12] to 0.
						if (record[4] != 99)
						{
							this.game.objects[n][12] = 1;
						}
						else
						{
							this.game.objects[n][12] = -1;
							if (record[3] != 0)
								this.game.objects[n][4] = 1;
						}
						// Type 16 takes the map's pixel height as its [1].
						if (this.game.objects[n][0] == 16)
							this.game.objects[n][1] = this.game.mapHeightTiles * this.game.tileSize;
						// Example: a typeScores entry of 12 gives 120. In stage type 5, type 3
						// gets 620, and stageIndex 36 overrides every object with 1300.
						this.game.objects[n][13] = this.game.typeScores[this.game.objects[n][0]] * 10;
						if (this.game.stageTypes[this.game.stageIndex] == 5 && this.game.objects[n][0] == 3)
						{
							this.game.objects[n][13] =
									this.game.typeScores[this.game.objects[n][0]] * 10 + 500;
						}
						if (this.game.stageIndex == 36)
							this.game.objects[n][13] = 1300;
						this.game.objects[n][20] = this.game.typeDrops[this.game.objects[n][0]];
						this.game.objects[n][21] = this.game.typeAnims[this.game.objects[n][0]];
						this.game.objects[n][23] = -1;
						this.game.objects[n][26] = -1;
						if (this.game.objects[n][0] == 8)
							this.game.objects[n][12] = 0;
						// [23] and [26] start at -1, and types 14 and above get [10] = 1.
						if (this.game.objects[n][0] >= 14)
							this.game.objects[n][10] = 1;
					}
					else if (section == 6)
					{
						// Each item is an eight-int array: type, two coordinates, 1 in [3], the
						// flag in [5], and other slots 0.
						this.game.itemLists[n] = new int[8];
						this.game.itemLists[n][0] = record[2];
						this.game.itemLists[n][1] = record[0];
						this.game.itemLists[n][2] = record[1];
						this.game.itemLists[n][3] = 1;
						this.game.itemLists[n][5] = record[3];
					}
					else if (section == 7)
					{
						// The event id is the raw type plus 21, so type 4 becomes 25. [10] keeps
						// the raw type, [14] repeats the first coordinate, and [15] = 1 enables
						// the event unless a rule below clears it.
						this.game.events[n][0] = record[2] + 21;
						this.game.events[n][1] = record[0];
						this.game.events[n][2] = record[1];
						this.game.events[n][10] = record[2];
						this.game.events[n][14] = record[0];
						this.game.events[n][15] = 1;
						// Type 4 events are shown on stage 32 only once questData[42][1] reaches
						// 3, and on other stages only before it does.
						if (this.game.events[n][10] == 4)
						{
							if (this.game.stageIndex + 1 == 32 && this.game.quests.questData[42][1] < 3)
								this.game.events[n][15] = 0;
							if (this.game.stageIndex + 1 != 32 && this.game.quests.questData[42][1] >= 3)
								this.game.events[n][15] = 0;
						}
						// stageIndex 31 is stage 32. There, type 2 events stay disabled while
						// questData[27][1] is below 3.
						if (this.game.events[n][10] == 2 && this.game.stageIndex == 31
								&& this.game.quests.questData[27][1] < 3)
							this.game.events[n][15] = 0;
						// Types 0, 2 and 4 get [4] = 1, but type 2 returns to 0 in hard mode.
						if (this.game.events[n][10] == 4 || this.game.events[n][10] == 0
								|| this.game.events[n][10] == 2)
							this.game.events[n][4] = 1;
						if (this.game.events[n][10] == 2 && this.game.hardMode == 1)
							this.game.events[n][4] = 0;
					}
				}
			}
			// If any read throws, everything after the catch still runs, using the tables filled
			// before the failure.
			stream.close();
			this.mapStream = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Hard mode clears stageState before the promotions near the end.
		if (this.game.hardMode == 1)
			this.game.stageState = 0;
		// The camera starts at the right edge of the map, equal to maxScrollX. Example: 40 tiles
		// of 16 gives 320.
		this.game.scrollX = this.game.mapWidthTiles * this.game.tileSize - 320;
		this.maxScrollX = this.game.mapWidthTiles * this.game.tileSize - 320;
		this.game.scrollY = 0;
		this.game.renderScrollY = 0;
		this.game.stageFlag = 0;
		this.game.cameraOffset = 0;
		// updateCamera clamps scrollY against this pixel height.
		this.game.mapHeightPx = this.game.mapHeightTiles * this.game.tileSize;
		// counters[0] is kept because it drives the loadResources step sequence.
		for (int i = 0; i < this.game.counters.length; i++)
		{
			if (i != 0)
				this.game.counters[i] = 0;
		}
		for (int i = 0; i < this.game.mapCounters.length; i++)
			this.game.mapCounters[i] = 0;
		// playerPos is created only when it is null, as releaseResources leaves it. The default x
		// is the map width minus two tiles, and the stage rules below may override it.
		if (null == this.game.playerPos)
		{
			this.game.playerPos = new int[11];
			this.game.playerPos[1] = 16;
			this.game.playerPos[2] = this.game.scrollX + 320 - (this.game.tileSize << 1);
			this.game.playerPos[3] = 0;
			this.game.playerPos[4] = 1;
			this.game.playerPos[0] = 0;
			this.game.playerPos[5] = 0;
			this.game.playerPos[8] = 0;
		}
		// Stage 32 starts four tiles from the right, sets stageFlag, and starts sound 1 when
		// soundMode is 1.
		if (this.game.stageIndex + 1 == 32)
		{
			this.game.playerPos[2] =
					this.game.mapWidthTiles * this.game.tileSize - (this.game.tileSize << 2);
			this.game.stageFlag = 1;
			if (this.game.soundMode == 1)
			{
				this.game.sound.prepare(1);
				this.game.sound.play();
			}
		}
		// start position of the player per stage
		if (this.game.stageIndex + 1 != 1 && this.game.stageIndex + 1 != 4 && this.game.stageIndex + 1 != 28
				&& this.game.stageIndex + 1 != 34 && this.game.stageIndex + 1 != 36)
		{
			// Start x from the right edge: stages 1, 4, 28, 34 and 36 use 3 tiles, 3 and 11 use 9,
			// 5, 16 and 19 use 8, 8, 13 and 27 use 10, 23 uses 4, and 29 uses 2. Stage 19 also
			// starts event 9.
			if (this.game.stageIndex + 1 != 3 && this.game.stageIndex + 1 != 11)
			{
				if (this.game.stageIndex + 1 != 5 && this.game.stageIndex + 1 != 16 && this.game.stageIndex + 1 != 19)
				{
					if (this.game.stageIndex + 1 != 8 && this.game.stageIndex + 1 != 27
							&& this.game.stageIndex + 1 != 13)
					{
						if (this.game.stageIndex + 1 == 23)
						{
							this.game.playerPos[2] =
									this.game.mapWidthTiles * this.game.tileSize - (this.game.tileSize << 2);
						}
						else if (this.game.stageIndex + 1 != 15 && this.game.stageIndex + 1 != 29)
						{
							// Stage 20 starts at 3 by 6 tiles and stage 15 at 7 tiles from the
							// left; both reset scrollX to 0. Stage 33 starts 16 tiles from the
							// left. Stage 37 starts 4 tiles from the right and switches to scene
							// 11. Any other stage keeps the earlier x.
							if (this.game.stageIndex + 1 == 20)
							{
								this.game.playerPos[1] = this.game.tileSize * 3;
								this.game.playerPos[2] = this.game.tileSize * 6;
								this.game.scrollX = 0;
							}
							else if (this.game.stageIndex + 1 == 33)
							{
								this.game.playerPos[2] = this.game.tileSize << 4;
							}
							else if (this.game.stageIndex + 1 == 37)
							{
								this.game.playerPos[2] =
										this.game.mapWidthTiles * this.game.tileSize - (this.game.tileSize << 2);
								this.game.sceneId = 11;
								this.game.changeScene(0);
							}
						}
						else if (this.game.stageIndex + 1 == 15)
						{
							this.game.playerPos[2] = this.game.tileSize * 7;
							this.game.scrollX = 0;
						}
						else
						{
							this.game.playerPos[2] =
									this.game.mapWidthTiles * this.game.tileSize - (this.game.tileSize << 1);
						}
					}
					else
					{
						this.game.playerPos[2] =
								this.game.mapWidthTiles * this.game.tileSize - this.game.tileSize * 10;
					}
				}
				else
				{
					this.game.playerPos[2] =
							this.game.mapWidthTiles * this.game.tileSize - (this.game.tileSize << 3);
					if (this.game.stageIndex + 1 == 19)
						this.game.startEvent(9, 1);
				}
			}
			else
			{
				this.game.playerPos[2] =
						this.game.mapWidthTiles * this.game.tileSize - this.game.tileSize * 9;
			}
		}
		else
		{
			this.game.playerPos[2] =
					this.game.mapWidthTiles * this.game.tileSize - this.game.tileSize * 3;
		}
		// These six stages override the chain above: 4 tiles from the right edge and y at 3.5
		// tiles (56 with tileSize 16). They also set showsStory and start an event or scene per
		// stage.
		if (this.game.stageIndex + 1 == 6 || this.game.stageIndex + 1 == 12 || this.game.stageIndex + 1 == 18
				|| this.game.stageIndex + 1 == 24 || this.game.stageIndex + 1 == 30 || this.game.stageIndex + 1 == 35)
		{
			this.game.playerPos[2] =
					this.game.mapWidthTiles * this.game.tileSize - (this.game.tileSize << 2);
			this.game.playerPos[1] =
					3 * this.game.tileSize + this.game.tileSize / 2;
			this.game.showsStory = true;
			if (this.game.stageIndex + 1 == 6)
			{
				if (this.game.saveData.chapter == 0)
					this.game.startEvent(6, 0);
			}
			else if (this.game.stageIndex + 1 == 12)
			{
				if (this.game.saveData.chapter == 0)
					this.game.startEvent(7, 3);
			}
			else if (this.game.stageIndex + 1 == 35)
			{
				this.game.startEvent(7, 1);
			}
			else if (this.game.stageIndex + 1 == 18)
			{
				// Stage 18 starts its event only in chapter 0 and with fewer than 4 stages
				// cleared.
				if (this.game.saveData.chapter == 0 && this.game.clearedStages < 4)
					this.game.startEvent(8, 0);
			}
			else if (this.game.stageIndex + 1 == 24)
			{
				if (this.game.saveData.chapter == 0)
					this.game.startEvent(9, 0);
			}
			else if (this.game.stageIndex + 1 == 30)
			{
				this.game.sceneId = 7;
				this.game.changeScene(0);
			}
		}
		// Stage types up to 5 call spawnLayer with 2 and type 6 with 3; any higher type spawns
		// nothing here.
		if (this.game.stageTypes[this.game.stageIndex] <= 5)
			this.game.spawnLayer(0, 2);
		else if (this.game.stageTypes[this.game.stageIndex] == 6)
			this.game.spawnLayer(0, 3);
		this.game.eventTimer = 0;
		this.game.clearEffects();
		// effects is cleared using the length of timers, so it must be at least as long.
		for (int i = 0; i < this.game.timers.length; i++)
		{
			this.game.timers[i] = 0;
			this.game.effects[i] = null;
		}
		this.game.fadeCounter = 0;
		this.game.shakeCounter = 0;
		this.game.pendingSound = 0;
		// With three or more stages cleared, a stageState of 1 becomes 3. Stage 30 turns state 4
		// into 2.
		if (this.game.clearedStages >= 3 && this.game.stageState == 1)
			this.game.stageState = 3;
		if (this.game.stageIndex + 1 == 30 && this.game.stageState == 4)
			this.game.stageState = 2;
		// Taken after all position overrides, so it records the final start y.
		this.game.playerStartY = this.game.playerPos[1];
		this.game.nextEvent = 0;
		this.game.waveCount = 0;
		this.game.targetIndex = -1;
		this.game.lockedIndex = 0;
		this.phase = 0;
		this.tickCount = 0;
		this.lastScrollY = 0;
		this.game.selectedIndex = -1;
		this.game.transitionCounter = 0;
		this.game.menuTimer = 0;
		this.game.sceneMode = 0;
	}
	
	/**
	 * Appends ".bin" and fills the array from slot 0 in pack order; the array needs at least as
	 * many slots as the pack has entries.
	 */
	public final void loadImages(Image[] images, String name)
	{
		this.loadImagePack(images, new StringBuffer().append(name).append(".bin").toString(),
				0);
	}
	
	// the pack is a sequence of (4-byte big-endian length, image bytes) entries
	private void loadImagePack(Image[] images, String path, int unused)
	{
		try
		{
			InputStream stream = this.getClass().getResourceAsStream(path);
			// Big-endian length. Example: bytes 00 00 1A 2B give 6699. At end of stream each read
			// returns -1, the four masked bytes give 0xFFFFFFFF, which is -1, and the loop stops
			// because the length is not positive.
			this.chunkLength = (stream.read() & 255) << 24;
			this.chunkLength |= (stream.read() & 255) << 16;
			this.chunkLength |= (stream.read() & 255) << 8;
			this.chunkLength |= stream.read() & 255;
			while (this.chunkLength > 0)
			{
				byte[] data = new byte[this.chunkLength];
				new DataInputStream(stream).readFully(data);
				// More entries than slots throws out of bounds. The catch below keeps the images
				// already stored and resets the counters.
				images[this.imageIndex] = Image.createImage(data, 0, data.length);
				++this.imageIndex;
				this.chunkLength = (stream.read() & 255) << 24;
				this.chunkLength |= (stream.read() & 255) << 16;
				this.chunkLength |= (stream.read() & 255) << 8;
				this.chunkLength |= stream.read() & 255;
			}
			stream.close();
			// Resetting here and in the catch lets the next pack start again at slot 0.
			this.imageIndex = 0;
			this.chunkLength = 0;
			// Requested after each pack because every entry allocated its own byte array.
			System.gc();
		}
		catch (Exception e)
		{
			this.imageIndex = 0;
			this.chunkLength = 0;
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens name.bin anew on each call, skips offset bytes and decodes the single length-prefixed
	 * entry found there. Returns null if anything throws.
	 */
	private Image loadImageAt(String name, long offset)
	{
		try
		{
			InputStream stream =
					this.getClass().getResourceAsStream
					(
							new StringBuffer().append(name).append(".bin")
									.toString()
					);
			stream.skip(offset);
			// The length is assembled as an int, so a first byte of 0x80 or higher gives a negative
			// value.
			int length = (stream.read() & 255) << 24
					| (stream.read() & 255) << 16
					| (stream.read() & 255) << 8
					| stream.read() & 255;
			byte[] data = new byte[length];
			new DataInputStream(stream).readFully(data);
			stream.close();
			Image image = Image.createImage(data, 0, data.length);
			System.gc();
			Thread.yield();
			return image;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Tries prefix/0.png through prefix/13.png into img[0] to img[13]. A failed slot is logged and
	 * left unchanged while the rest keep loading, and the two int parameters are not read.
	 */
	public static void loadPngSequence(int unused0, int unused1, Image[] img, String prefix)
	{
		for (int n = 0; n < 14; n++)
		{
			try
			{
				img[n] = Image.createImage
				(
						new StringBuffer().append(prefix).append("/")
								.append(n).append(".png").toString()
				);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Appends ".xml" and decodes that resource path with Image.createImage; on failure it prints
	 * the name and returns null.
	 */
	public static Image loadImage(String name)
	{
		try
		{
			return Image.createImage
					(
							new StringBuffer().append(name).append(".xml").toString()
					);
		}
		catch (Exception e)
		{
			System.out.println(new StringBuffer().append(name).append("  装载错误！").toString()); // "loading error!"
			return null;
		}
	}
	
	// loads one group of resources per call, selected by counters[0]
	public final void loadResources()
	{
		// Step 2 loads text: rw0 or rw1 depending on hardMode, one file per character slot of the
		// stage, sui and sui1, and the stage-30 jian files. Because of the null checks, data that
		// releaseResources leaves in place (textData[0], sui, sui1, jianAttack) is read only once.
		if (this.game.counters[0] == 2)
		{
			if (null == this.game.textData[0])
			{
				if (this.game.hardMode != 1)
				{
					this.game.textData[0] =
							new TextFileReader(this.getClass()
									.getResourceAsStream("/rw0.txt"))
									.readAll();
				}
				else
				{
					this.game.textData[0] =
							new TextFileReader(this.getClass()
									.getResourceAsStream("/rw1.txt"))
									.readAll();
				}
			}
			// Character ids up to 18 load rw<id+2>.txt, except id 7, which uses rw8.txt. Ids from
			// 19 take extraNpcTexts[id - 19].
			if (this.game.characterSlots[this.game.stageIndex].length > 0)
			{
				for (int n = 0; n < this.game.characterSlots[this.game.stageIndex].length; n++)
				{
					if (this.game.characterSlots[this.game.stageIndex][n] <= 18)
					{
						if (this.game.characterSlots[this.game.stageIndex][n] != 7)
						{
							this.game.textData[2
									+ this.game.characterSlots[this.game.stageIndex][n]] =
									new TextFileReader(this.getClass()
											.getResourceAsStream
											(
													new StringBuffer().append("/rw")
															.append(
																	2 +
																			this.game.characterSlots[this.game.stageIndex][n]
															)
															.append(".txt")
															.toString()
											))
											.readAll();
						}
						else
						{
							this.game.textData[2
									+ this.game.characterSlots[this.game.stageIndex][n]] =
									new TextFileReader(this.getClass()
											.getResourceAsStream("/rw8.txt"))
											.readAll();
						}
					}
					else
					{
						this.game.textData[2
								+ this.game.characterSlots[this.game.stageIndex][n]] =
								this.game.extraNpcTexts[this.game.characterSlots[this.game.stageIndex][n] - 19];
					}
				}
			}
			if (null == this.game.textSui)
			{
				this.game.textSui = new TextFileReader
						(
								this.getClass().getResourceAsStream("/sui.txt")
						)
						.readAll();
			}
			if (null == this.game.textSui1)
			{
				this.game.textSui1 = new TextFileReader
						(
								this.getClass().getResourceAsStream("/sui1.txt")
						)
						.readAll();
			}
			if (null == this.game.jianClick && this.game.stageIndex + 1 == 30)
			{
				this.game.jianClick = new TextFileReader(this.getClass()
						.getResourceAsStream("/jianclick.txt"))
						.readLines(0);
			}
			if (null == this.game.jianZ && this.game.stageIndex + 1 == 30)
			{
				this.game.jianZ =
						new TextFileReader(this.getClass()
								.getResourceAsStream("/jianZ.txt"))
								.readSection();
			}
			if (null == this.game.jianA && this.game.stageIndex + 1 == 30)
			{
				this.game.jianA =
						new TextFileReader(this.getClass()
								.getResourceAsStream("/jianA.txt"))
								.readAll();
			}
			if (null == this.game.jianAttack && this.game.stageIndex + 1 == 30)
			{
				this.game.jianAttack =
						new TextFileReader(this.getClass()
								.getResourceAsStream("/jianAttack.txt"))
								.readAll();
			}
		}
		else if (this.game.counters[0] == 3)
		{
			// Step 3 loads click, attack and isattack rectangles for each character id up to 18.
			// Ids 1 and 2 share the rwclick2 data but still load their own attack files. Ids from
			// 19 copy an extraClickRects entry and get no attack data here.
			if (this.game.characterSlots[this.game.stageIndex].length > 0)
			{
				for (int n = 0; n < this.game.characterSlots[this.game.stageIndex].length; n++)
				{
					if (this.game.characterSlots[this.game.stageIndex][n] <= 18)
					{
						if (this.game.characterSlots[this.game.stageIndex][n] != 7)
						{
							if (2 + this.game.characterSlots[this.game.stageIndex][n] != 3
									&& 2 + this.game.characterSlots[this.game.stageIndex][n] != 4)
							{
								this.game.clickRects[2 + this.game.characterSlots[this.game.stageIndex][n]] =
										new TextFileReader(this.getClass()
												.getResourceAsStream(new StringBuffer().append("/rwclick")
														.append(2 + this.game.characterSlots[this.game.stageIndex][n])
														.append(".txt").toString()))
												.readLines(0);
							}
							else
							{
								// slots 3 and 4 share the data of slot 2
								if (null == this.game.clickRects[2])
								{
									this.game.clickRects[2] =
											new TextFileReader(this.getClass()
													.getResourceAsStream("/rwclick2.txt"))
													.readLines(0);
								}
								this.game.clickRects[3] = this.game.clickRects[2];
								this.game.clickRects[4] = this.game.clickRects[2];
							}
							this.game.attackRects[2 + this.game.characterSlots[this.game.stageIndex][n]] =
									new TextFileReader(this.getClass()
											.getResourceAsStream(new StringBuffer().append("/attack")
													.append(2 + this.game.characterSlots[this.game.stageIndex][n])
													.append(".txt").toString()))
											.readLines(0);
							this.game.isAttackRects[2 + this.game.characterSlots[this.game.stageIndex][n]] =
									new TextFileReader(this.getClass()
											.getResourceAsStream(new StringBuffer().append("/isattack")
													.append(2 + this.game.characterSlots[this.game.stageIndex][n])
													.append(".txt").toString()))
											.readLines(0);
						}
						else
						{
							this.game.clickRects[2 + this.game.characterSlots[this.game.stageIndex][n]] =
									new TextFileReader(this.getClass()
											.getResourceAsStream("/rwclick8.txt"))
											.readLines(0);
							this.game.attackRects[2 + this.game.characterSlots[this.game.stageIndex][n]] =
									new TextFileReader(this.getClass()
											.getResourceAsStream("/attack8.txt"))
											.readLines(0);
							this.game.isAttackRects[2 + this.game.characterSlots[this.game.stageIndex][n]] =
									new TextFileReader(this.getClass()
											.getResourceAsStream("/isattack8.txt"))
											.readLines(0);
						}
					}
					else
					{
						this.game.clickRects[2 + this.game.characterSlots[this.game.stageIndex][n]] =
								this.game.extraClickRects[this.game.characterSlots[this.game.stageIndex][n] - 19];
					}
				}
			}
			// Character image 0 comes from entry 26 of the renwu pack and is loaded only once.
			if (null == this.game.characterImages[0])
				this.game.characterImages[0] = this.loadImageAt("/renwu", this.imageOffsets[26]);
			if (null == this.game.txImage)
				this.game.txImage = loadImage("/tx");
		}
		else if (this.game.counters[0] == 4)
		{
			// Step 4 loads the stage type's /b pack into images[1] and /f pack into images[0],
			// sized from bodyCounts and frontCounts at index type - 1. releaseResources nulls
			// both, so they reload for every stage.
			if (null == this.game.images)
				this.game.images = new Image[3][];
			if (null == this.game.images[0])
			{
				this.game.images[1] = new Image
						[this.game.bodyCounts[this.game.stageTypes[this.game.stageIndex] - 1]];
				this.loadImages(this.game.images[1], new StringBuffer()
						.append("/b")
						.append(this.game.stageTypes[this.game.stageIndex])
						.toString());
				this.game.images[0] = new Image
						[this.game.frontCounts[this.game.stageTypes[this.game.stageIndex] - 1]];
				this.loadImages(this.game.images[0], new StringBuffer()
						.append("/f")
						.append(this.game.stageTypes[this.game.stageIndex])
						.toString());
			}
		}
		else if (this.game.counters[0] == 5)
		{
			// Step 5 needs every slot of images[1] filled: a null slot throws when measured. The
			// draw methods index these arrays by frame plus frameOffset.
			this.game.spriteWidths = null;
			this.game.spriteHeights = null;
			this.game.spriteWidths = new short[this.game.images[1].length];
			this.game.spriteHeights = new short[this.game.images[1].length];
			for (int n = 0; n < this.game.spriteWidths.length; n++)
			{
				this.game.spriteWidths[n] = (short)
						this.game.images[1][n].getWidth();
				this.game.spriteHeights[n] = (short)
						this.game.images[1][n].getHeight();
			}
			if (null == this.game.images[2])
			{
				// bianMap goes into images[2], which releaseResources keeps, so it is loaded once.
				this.game.images[2] = new Image[30];
				this.loadImages(this.game.images[2], "/bianMap");
			}
		}
		else if (this.game.counters[0] == 6)
		{
			// The ids used here are not bounded by 18, unlike steps 2 and 3, so an id of 25 or
			// more reads imageOffsets past its 27 entries.
			if (this.game.characterSlots[this.game.stageIndex].length > 0)
			{
				for (int n = 0; n < this.game.characterSlots[this.game.stageIndex].length; n++)
				{
					// Step 6 loads one renwu image per character slot. Ids 1 and 2 share the image
					// at entry 2, and id 7 reads entry 8 instead of 9, in line with the rw8 and
					// rwclick8 files used for it in steps 2 and 3.
					if (2 + this.game.characterSlots[this.game.stageIndex][n] != 3
							&& 2 + this.game.characterSlots[this.game.stageIndex][n] != 4)
					{
						if (this.game.characterSlots[this.game.stageIndex][n] != 7)
						{
							this.game.characterImages[2
									+ this.game.characterSlots[this.game.stageIndex][n]] =
									this.loadImageAt("/renwu",
											this.imageOffsets
													[2 +
															this.game.characterSlots[this.game.stageIndex][n]]
									);
						}
						else
						{
							this.game.characterImages[2
									+ this.game.characterSlots[this.game.stageIndex][n]] =
									this.loadImageAt("/renwu", this.imageOffsets[8]);
						}
					}
					else
					{
						if (null == this.game.characterImages[2])
							this.game.characterImages[2] =
							this.loadImageAt("/renwu", this.imageOffsets[2]);
						this.game.characterImages[3] = this.game.characterImages[2];
						this.game.characterImages[4] = this.game.characterImages[2];
					}
				}
			}
		}
		else if (this.game.counters[0] == 7)
		{
			// Steps 7 to 9 load packs or images once each; releaseResources does not clear them.
			if (null == this.game.qtImages)
			{
				this.game.qtImages = new Image[18];
				this.loadImages(this.game.qtImages, "/qt");
			}
			if (null == this.game.numberImages)
			{
				this.game.numberImages = new Image[19];
				this.loadImages(this.game.numberImages, "/num");
			}
		}
		else if (this.game.counters[0] == 8)
		{
			if (null == this.game.itemImages)
			{
				this.game.itemImages = new Image[32];
				this.loadImages(this.game.itemImages, "/daoju");
			}
			if (null == this.game.npcImages)
			{
				this.game.npcImages = new Image[5];
				this.loadImages(this.game.npcImages, "/npc");
			}
		}
		else if (this.game.counters[0] == 9)
		{
			if (null == this.game.bannerImages)
			{
				this.game.bannerImages = new Image[3];
				this.game.bannerImages[0] = loadImage("/addsj");
				this.game.bannerImages[1] = loadImage("/addxue");
				// This slot goes through loadImage, so it reads /num.xml; numberImages comes from
				// /num.bin.
				this.game.bannerImages[2] = loadImage("/num");
			}
		}
		else if (this.game.counters[0] == 10)
		{
			if (null == this.game.headImages)
			{
				this.game.headImages = new Image[7];
				for (int n = 0; n < 7; n++)
				{
					// Worked out: stage 32 loads all heads except 5, stage 30 loads 5 and 6, stage
					// 35 loads 2, 4, 5 and 6, and any other stage loads 4 and 6. A failed head
					// leaves its slot null.
					if (n != 5 && this.game.stageIndex + 1 == 32
							|| (n == 4 || n == 6) && this.game.stageIndex + 1 != 30
							|| n >= 5 && this.game.stageIndex + 1 == 30
							|| (n == 2 || n == 5) && this.game.stageIndex + 1 == 35)
					{
						try
						{
							this.game.headImages[n] =
									Image.createImage
									(
											new StringBuffer()
													.append("/head/")
													.append(n)
													.append(".png")
													.toString()
									);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
			// Both UI panels are loaded once and then kept.
			if (null == this.game.menu.playPanel)
				this.game.menu.playPanel = this.game.menu.uiLoader.loadWidget("/ui/play.uid");
			if (null == this.game.menu.statusPanel)
				this.game.menu.statusPanel = this.game.menu.uiLoader.loadWidget("/ui/status.uid");
		}
		else if (this.game.counters[0] == 11)
		{
			if (null == this.game.baoImage)
				this.game.baoImage = loadImage("/bao");
			if (null == this.game.teacherImage)
				this.game.teacherImage = loadImage("/teacher");
			if (null == this.game.jianImage)
				this.game.jianImage = loadImage("/jian");
			this.game.canvas.flush();
		}
		else if (this.game.counters[0] == 15)
		{
			// Step 15 ends the sequence by resetting counters[0]. stageIndex 33 resets the chapter
			// to 0, and chapters 1 to 6 advance by one, so 6 becomes 7. Otherwise, hard mode at
			// stageIndex 34 sends nextScene to 3 instead of 13.
			this.game.nextScene = 13;
			if (this.game.stageIndex == 33)
			{
				this.game.saveData.setChapter(0);
			}
			else if (this.game.saveData.chapter >= 1 && this.game.saveData.chapter <= 6)
			{
				this.game.saveData.setChapter(this.game.saveData.chapter + 1);
			}
			else if (this.game.hardMode == 1 && this.game.stageIndex == 34)
			{
				this.game.nextScene = 3;
			}
			this.game.counters[0] = 0;
			System.gc();
			Thread.yield();
		}
	}
	
	/**
	 * Frees per-stage data and resets the stage flags so the next loadMap starts fresh. images[2],
	 * textData[0], sui, sui1, jianAttack and the packs from steps 7 to 9 stay loaded.
	 */
	public final void releaseResources()
	{
		this.game.stageCounter = 0;
		if (null != this.game.images)
		{
			this.game.images[0] = null;
			this.game.images[1] = null;
		}
		this.game.headImages = null;
		this.game.adImages = null;
		this.game.attributeTexts = null;
		this.game.helpTexts = null;
		this.game.itemNameList = null;
		this.game.listDetailImages = null;
		this.game.menu.numberSlots = null;
		// Nulling playerPos makes the next loadMap create it again with default values.
		this.game.playerPos = null;
		this.game.objects = null;
		this.game.events = null;
		this.game.itemLists = null;
		this.game.tileFlags = null;
		this.game.tileCache = null;
		this.game.stageLinks = null;
		this.game.stageTimer = null;
		this.game.stageExtras = null;
		this.game.jianA = null;
		this.game.jianZ = null;
		this.game.jianClick = null;
		for (int n = 0; n < 3; n++)
			this.game.objectTables[n] = null;
		if (null != this.game.textData)
		{
			// Assumes clickRects and characterImages are at least as long as textData. attackRects
			// may be shorter and is checked.
			for (int n = 2; n < this.game.textData.length; n++)
			{
				this.game.textData[n] = null;
				this.game.clickRects[n] = null;
				if (n < this.game.attackRects.length)
				{
					this.game.attackRects[n] = null;
					this.game.isAttackRects[n] = null;
				}
				this.game.characterImages[n] = null;
			}
		}
		this.game.enemies = null;
		this.game.followPlayer = false;
		this.game.canJump = false;
		this.game.paused = false;
		this.game.inBattle = false;
		this.game.isBoss = false;
		this.game.hasItem = false;
		this.game.dialogVisible = false;
		this.game.menuVisible = false;
		this.game.cameraLock = false;
		this.game.bossDefeated = false;
		this.game.doorOpen = false;
		// canSave is the only flag here set to true; all the others are cleared.
		this.game.canSave = true;
		this.game.showsStory = false;
		this.game.soundOn = false;
		this.game.tutorialDone = false;
		this.game.rainOn = false;
		this.game.windOn = false;
		this.game.flashOn = false;
		this.game.fogOn = false;
		this.game.lightsOn = false;
		this.game.musicOn = false;
		this.game.pauseRequested = false;
		this.game.freezeEnemies = false;
		this.game.skipIntro = false;
		this.game.cameraShaking = false;
		this.game.hurtFlash = false;
		this.game.ghostMode = false;
		this.game.inShop = false;
		this.game.isNight = false;
		System.gc();
		Thread.yield();
	}
}
