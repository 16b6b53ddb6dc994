/*
 * Moves, animates and draws one game character and keeps its combat numbers. Position, state and
 * facing live in stateData. Placed actors stamp a marker into the shared MainCanvas.objectLayer
 * grid at their tile, so isBlocked and findPath treat other actors as obstacles. updateState runs
 * one tick of behaviour: a key-steered player, a wanderer roaming near home, or a chaser that runs
 * a bounded A* search and takes one step. tryMove and chaseTarget choose nextX/nextY, and
 * stepTowards performs the step. draw advances the animation for the current state and may switch
 * state itself when a one-shot animation ends.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Actor 
{
	public static Random random = new Random();
	
	public int lastDamage;
	public int frameTick;
	public static byte[] itemCounts = new byte[3]; 
	
	public static final String[] potionNames = new String[] {"止血草",
                                          "红色药水",
                                          "红色药剂"};
	
	/**
	 * Layout as used here: [0] kind, [1] behaviour state, [2] and [3] pixel x and y, and [4]
	 * facing (0 up, 1 right, 2 down, 3 left), which is also the animation row. [5] is the marker
	 * index in initFromData and the goal column in state 3, and [6] is the goal row.
	 */
	public int stateData[];
	
	/**
	 * Indices 0/1 are the current and maximum of the first bar and 2/3 of the second, as drawHpBar
	 * draws them. 4 is returned by getAttack and 5 by getDefense. The player layout has 17 slots
	 * and others have 15 (see initStats).
	 */
	public int stats[];
	
	public int facing;
	public Vector openList;
	public Vector closedList;
	public Vector path;
	
	public int pathX;
	public int pathY;	
	
	public int offsetX;
	public int offsetY;
	
	public int frame;
	public int subFrame;
	
	public static byte[][][] playerHitFrames = new byte[][][] 
	{
		{{1}, {1,1,8,4,6}},
		{{2}, {6,9,9}},
		{{2},{5,5,4,4,4,4}}
	};	
	
	public static byte[][][] enemyHitFrames = new byte[][][] 
	{
		{{2}, {6}},
		{{2}, {6}},
		{{2}},
		{{2}},
		{{2}},
		{{2},{2}},
		{{2}},
		{{2}},
		{{2}},
		{{2},{2}},
		{{2}},
		{{2}},
		{{2},{2}}
	};
	
	public int prevState;
	public int savedValue;
	public int savedCount;
	public int savedFlag;
	/**
	 * Allocated as 3x2 by setState when entering state 6 with MainCanvas.selection 30; draw scans
	 * column 0 for the value 2.
	 */
	public int [][]targets;
	
	public int homeX;
	public int homeY;
	
	public int moveDir;
	
	public int nextX;
	public int nextY;	
	
	/**
	 * Pixels moved per step; initFromData lowers it to 3 for wanderers.
	 */
	public int stepSize= 5;
	
	/**
	 * Tile where the current search starts; buildPath stops once it appends this tile.
	 */
	public int startRow;
	public int startCol;
	public int neighborX;
	public int neighborY;	
	
	/**
	 * Set by containsNode to the index of its match and read straight after that call in findPath.
	 */
	public int foundIndex;
	/**
	 * Goal tile of the search. targetX holds the row and targetY the column, matching PathNode,
	 * where x is a row.
	 */
	public int targetX;
	public int targetY;	
	
	public final void initFromData(int[] data, int type)
	{
		stateData = new int[data.length];
		
		for (int i=0; i<stateData.length; i++)
		{	
			stateData[i] = data[i];
		}
		
		// Kinds below 3 start with facing and the path fields set to -1.
		if (stateData[0] < 3)
		{		
			facing = pathX = pathY  = -1;
		}
		
		frame = 0;
		
		// Pixels map to 16-pixel tiles, e.g. x 56 is column 3.
		int col = stateData[2] / 16;
		int row = stateData[3] / 16;
		
		// Only actors with state below 224 and type 0 claim a cell. A marker below -2 encodes an
		// actor index as -marker-2 (index 3 is -5). When the player (kind 0) lands on another
		// actor's marker, that actor's MainCanvas.actors slot is dropped before the player's
		// marker overwrites the cell. -128 is excluded because kinds 8 and 26 use it as their
		// empty value.
		if (data[1] < 224 && type == 0)
		{ 
			if (data[0] == 0 && MainCanvas.objectLayer[row][col] < -2 && MainCanvas.objectLayer[row][col] != -128)
				MainCanvas.actors[-MainCanvas.objectLayer[row][col] - 2] = null;
				
			MainCanvas.objectLayer[row][col] = (byte)(-stateData[5] - 2);
		}
		
		// For these kinds, homeX/homeY record the spawn pixel position. isBlocked keeps them
		// within 100 pixels of it.
		if (MainCanvas.chapter > 0 && MainCanvas.tileKinds[stateData[0]] == 2)
		{
			homeX = stateData[2];
			homeY = stateData[3];
			stepSize = 3;
		}
		
		// Reused by every state-3 update, which clears them instead of reallocating.
		openList = new Vector();
		closedList = new Vector();
		path = new Vector();
	}
	

	/**
	 * Replaces stateData with just kind and state, so the position and facing slots are gone until
	 * initFromData allocates the full array again.
	 */
	public final void setKindAndState(int kind, int state)
	{
		stateData = new int[2];
		stateData[0] = kind;
		stateData[1] = state;
	}
	

	/**
	 * data[0] and data[1] are tile column and row (255 in data[0] keeps the current position),
	 * data[2] is the facing, data[3] the kind and data[4] the marker index.
	 */
	public final void applyPlacement(int[] data)
	{
	
		// The old cell is cleared only if it lies inside the grid and still holds this actor's
		// marker, so another occupant is not erased.
		int col = stateData[2] / 16;
		int row;
		
		if ((row = stateData[3] / 16) < MainCanvas.objectLayer.length && col < MainCanvas.objectLayer[0].length)
		{
			if (MainCanvas.objectLayer[row][col] == -data[4] - 2)	MainCanvas.objectLayer[row][col] = -1;
		}
		
		if (data[0] != 255)
		{
			// Tile to pixel centre: column 3 gives (3<<4)+8 = 56.
			stateData[2] = (data[0] << 4) + 8;
			stateData[3] = (data[1] << 4) + 8;
		}
		
		stateData[4] = data[2];
		stateData[0] = data[3];
		   col = stateData[2] / 16;
		   row = stateData[3] / 16;
		
		MainCanvas.objectLayer[row][col] = (byte)(-data[4] - 2);
	}
	
	
	/**
	 * Kind 0, or playType 2, gets the 17-slot layout; every other kind gets 15 slots scaled from
	 * level. Enemy example at level 10: bd = 25+5+5 = 35, half 17, tenth 3, so stats[0..1] = 88,
	 * stats[2..3] = 9, stats[4] = 17 and stats[5] = 8.
	 */
	public final void initStats(int level, int playType)
	{
		if (stateData[0] != 0 && playType != 2)
		{
			stats = new int[15];
			int bd = level * level / 4 + level / 2 + 5;
			int half = bd * 50 / 100;
			int tenth = bd * 10 / 100;
			stats[0] = stats[1] = half * 5 + 3;
			stats[2] = stats[3] = tenth * 3;
			stats[4] = (half + 10) - level;
			stats[5] = half >>> 1;
			stats[6] = tenth << 1;
			stats[7] = 70 + level / 5;
			stats[8] = 5 + level / 5;
			stats[9] = -14 - level / 2 + level * level / 4;
			
			// Reads the player's stats[11], so actors[0] must be initialised first. With player
			// stats[11] at 1, a level-10 enemy gets 400/10 = 40.
			stats[10] = 40 * level / (MainCanvas.actors[0].stats[11] + 9); 
			stats[11] = (level - 5) * 2;
			stats[12] = 3;
			// level/9 - 1, capped at 2: level 10 gives 0 and level 27 gives 2.
			stats[13] = (level /= 9) - 1;
			
			if (stats[13] > 2)	stats[13] = 2;
			stats[14] = 0;
		} else 
		{
			// The existing array is kept, so slots 13 to 16 survive a re-initialisation with
			// playType other than 0.
			if (stats == null)
			{
				stats = new int[17];
			}
			
			// Example at level 10: blood = 10+20+7 = 37, half 18, part 5. That gives 90 for
			// stats[0..1], 20 for stats[2..3], and 18 and 9 for stats[4] and stats[5].
			int blood = level + (level * level) / 5 + 7;
			int half = blood * 50 / 100;
			int part = blood * 15 / 100;
			stats[0] = stats[1] = half * 5;
			stats[2] = stats[3] = part * 4;
			stats[4] = half;
			stats[5] = half >>> 1;
			stats[6] = (part << 1) - 2;
			stats[7] = 80 + level / 6;
			stats[8] = 8 + level / 5;
			stats[9] = 0;
			// stats[11] is level - 9, and stats[10] is the threshold for stats[9] tested by
			// checkLevelUp: level 10 gives 1 and 15.
			stats[11] = level - 9;
			stats[10] = 15 * stats[11] * stats[11];
			stats[12] = 0;
			
			if (playType == 0)
			{
				stats[13] = 0;
				stats[15] = 1;
				stats[14] = 0 + stateData[0] * 15;
				stats[16] = 0 + stateData[0] * 20;
			}
		}
	}	
	

	/**
	 * For the player, initStats stores the passed level minus 9, so adding 10 first leaves
	 * stats[11] one higher and resets stats[9] to 0. Example: stats[11] 1 becomes initStats(11),
	 * so stats[11] is 2 and the new threshold is 60.
	 */
	public final void checkLevelUp()
	{
		if (stats[9] >= stats[10])
		{
			stats[11] += 10;
			initStats(stats[11], 1);
		}
	}
	
	/**
	 * Returns false without change when already full; otherwise adds, clamps at stats[1] and
	 * returns true, so callers can tell whether anything was restored.
	 */
	public final boolean regenHp(int amount)
	{
		if (stats[0] < stats[1])
		{
			stats[0] += amount;
			if (stats[0] > stats[1])	stats[0] = stats[1];
			return true;
		}
		return false;
	}	
	
	public final boolean regenMp(int amount)
	{
		if (stats[2] < stats[3])
		{
			stats[2] += amount;
			if (stats[2] > stats[3])	stats[2] = stats[3];
			return true;
		}
		return false;
	}
	
	/**
	 * lastDamage and frameTick feed the timer in draw, which clears lastDamage after 10 draws on
	 * screen 8. HP is floored at 0.
	 */
	public final void takeDamage(int damage)
	{
		lastDamage = damage;	
		frameTick = 0;
		stats[0] -= damage;
		if (stats[0] < 0)	stats[0] = 0;
	}	
	
	public final void drainMp(int amount)
	{
		stats[2] -= amount;
		if (stats[2] < 0)	stats[2] = 0;
	}
	
	public final int getAttack()
	{
		return stats[4];
	}



	public final int getDefense()
	{
		return stats[5];
	}
	
	// tries the largest step first and shrinks it until a free spot is found
	private void tryMove(int direction, int tileWidth, int tileHeight)
	{
		// Direction 1 is left, 2 right, 3 up and 4 down. Horizontal probes test a point 5 pixels
		// further on; vertical ones test the candidate itself. With stepSize 5 the offsets 5, 4,
		// 3, 2, 1 are tried. If all are blocked, nextX/nextY keep the last try and the state is
		// unchanged.
		switch (direction)
		{
			case 1:
				for (int i= stepSize; i > 0; i--)
				{
					nextX = stateData[2] - i;
					nextY = stateData[3];
					if (!isBlocked(nextX - 5, nextY, tileWidth, tileHeight))
					{
						// Entering state 1 through setState saves the current state in prevState,
						// so the walk step can return to it.
						setState(1, -1);
						return;
					}	
				}
			break;
			
			case 2:
				for (int i=stepSize; i > 0; i--)
				{
					nextX = stateData[2] + i;
					nextY = stateData[3];
					if (!isBlocked(nextX + 5, nextY, tileWidth, tileHeight))
					{
						setState(1, -1);
						return;
					}
				}
			break;
			
			case 3:
				for (int i=stepSize; i > 0; i--)
				{					
					nextX = stateData[2];
					nextY = stateData[3] - i;
					if (!isBlocked(nextX, nextY, tileWidth, tileHeight))
					{
						setState(1, -1);
						return;
					}
				}
			break;
			
			case 4:
				for (int i=stepSize; i > 0; i--)
				{	
					nextX = stateData[2];
					nextY = stateData[3] + i;
					if (!isBlocked(nextX, nextY, tileWidth, tileHeight))
					{
						setState(1, -1);
						return;
					}
				}
			break;
		}
	}
	
	/**
	 * Loops while a pass changes stateData[1], so a state entered during the pass (such as 1 after
	 * a move is chosen) runs in the same call. Cases that clear again end the call after one step.
	 * Always returns 0.
	 */
	public final int updateState(int keyCode, int tileWidth, int tileHeight)
	{
		boolean again = true;
		while (again)
		{	
			int saved = stateData[1];
			
			// Wanderers are the kinds whose tileKinds entry is 2, outside chapter 0.
			if (MainCanvas.chapter > 0 && MainCanvas.tileKinds[stateData[0]] == 2)
			{	
				switch (stateData[1])
				{
					case 1:
						subFrame++;
						if (subFrame == 2)				frame++;
						if (frame == 4) 				frame = 0;
						// Both outcomes return to state 0, but only the blocked case goes through
						// setState, which resets frame and subFrame.
						if (stepTowards(nextX, nextY, tileWidth, tileHeight))
						{
							again = false;
							stateData[1] = 0;
						} else 
						{
							again = false;
							setState(0, -1);
						}
					break;
				
					case 0:
						// lastDamage doubles as the wander timer here. A direction is picked when
						// it is 0 and kept until the counter reaches 9 and resets, which is 9
						// updates per direction.
						if (this.stateData[0] != 26 &&MainCanvas.chapter != 10)
						{
							// wander: pick a random direction and keep it for a few updates
							if (lastDamage == 0)
							{
								// nextInt() & 3 is 0..3, so moveDir is 1..4.
								moveDir = (random.nextInt() & 3);
								moveDir += 1;
								lastDamage = 1;
							} else
							{
								lastDamage++;
								if (lastDamage == 9) 
									lastDamage = 0;
							}
				
							if (moveDir <= 4)
								tryMove(moveDir, tileWidth, tileHeight);
							}
					break;
				}	
				
				if (saved == this.stateData[1])	again = false;
			} else 
			{
				switch (this.stateData[1]) 
				{
					case 0:
					
						// Keys 1-4 (left, right, up, down) first turn the actor, which moves only
						// when it already faces that way. keyCode 0 idles, except in chapter 12,
						// where the actor keeps trying to move up.
						if (0 == this.stateData[0] || (MainCanvas.chapter == 4 && 1 == this.stateData[0]))
						{
							switch (keyCode)
							{
					
								case 0:
									if (MainCanvas.chapter == 12)	tryMove(3, tileWidth, tileHeight);
									else 
									{
										setState(0, -1);
									}
								break;
								

								case 1:
									if(this.stateData[4]!=3){this.stateData[4] =3;break;}
									tryMove(1, tileWidth, tileHeight);
								break;
								case 2:
									if (this.stateData[4] != 1){this.stateData[4] = 1;break;}
									tryMove(2, tileWidth, tileHeight);
								
								break;

								case 3:
									if (this.stateData[4] != 0){this.stateData[4] = 0;break;}
									tryMove(3, tileWidth, tileHeight);

								break;
								
								case 4:
									if(this.stateData[4]!=2){this.stateData[4] =2;break;}
									tryMove(4, tileWidth, tileHeight);
									
								break;
							}					
						}
						
						// When no move started, state 0 is re-entered through setState so the
						// animation counters restart.
						if (this.stateData[1] != 1)	setState(0, -1);
					break;
				
					case 1:	
						// The walking frame wraps at the length of the facing row. One step is
						// taken, then the state saved when state 1 was entered is restored.
						frame++;
						if (frame == MainCanvas.animFrames[this.stateData[0]][this.stateData[4]].length)	frame = 0;


						
						stepTowards(nextX, nextY, tileWidth, tileHeight);
						again = false;
						keyCode = 0;
						stateData[1] = prevState;
						
					break;				
				
					case 3:
						// Chase replans every update from the current tile toward column
						// stateData[5], row stateData[6].
						this.openList.removeAllElements();
						this.closedList.removeAllElements();
						this.path.removeAllElements();
						startRow = this.stateData[3] / tileHeight;
						startCol = this.stateData[2] / tileWidth;
						
						this.targetY = this.stateData[5];
						this.targetX = this.stateData[6];
						
						PathNode originPathNode = new PathNode(this.startRow, this.startCol, this.startRow, this.startCol, 0);
						this.openList.addElement(originPathNode);
						
						if (findPath())
						{
							// path runs from goal to start, so size()-2 is the first tile after
							// the start. chaseTarget takes column then row, hence node.y before
							// node.x.
							PathNode node = (PathNode) this.path.elementAt(this.path.size() - 2);
							chaseTarget(startCol,startRow,node.y, node.x);
							// State 1 runs in this same call, then returns to 3 through prevState.
							setState(1, -1);
						}
						
						// Standing on the goal tile ends the chase in state 0.
						if (this.stateData[2] / tileWidth == this.stateData[5] && this.stateData[3] / tileHeight == this.stateData[6])	setState(0, -1);				
					break;
				}
				
				if (saved == this.stateData[1])	again = false;
			}
		}
		
		return 0;
	}	
	
	/**
	 * Sets nextX/nextY one stepSize toward the target tile. The column is corrected first, and the
	 * row only once the column matches. Inputs are tiles and results are pixels; if both match,
	 * nextX/nextY are left unchanged.
	 */
	private void chaseTarget(int currentX, int currentY, int targetX, int targetY)
	{
		if (currentX != targetX)
		{
			if (currentX > targetX)	nextX = this.stateData[2] - stepSize;
			else 
			{
				nextX = this.stateData[2] + stepSize;
			}
			
			nextY = this.stateData[3];
		} else if (currentY != targetY)
		{
			if (currentY > targetY)	nextY = this.stateData[3] - stepSize;
			else 
			{
				nextY = this.stateData[3] + stepSize;
			}
	
			nextX = this.stateData[2];
		} 
	}
	
	/**
	 * nextInt() % 100 lies in -99..99, and folding the sign gives 0..99. So percent 30 succeeds
	 * for 0..29, and 100 or more always succeeds.
	 */
	public static boolean rollPercent(int percent)
	{
		int x = random.nextInt() % 100;
		if (x < 0)	x = -x;
		return (x < percent);
	}
	
	/**
	 * Moves stepSize along one axis toward the target, vertical before horizontal, clamped so it
	 * never overshoots: y 40 toward 43 with stepSize 5 lands on 43. Returns true on arrival.
	 * Returns false when the probe at nextX/nextY is blocked (no move) or the target is still
	 * ahead.
	 */
	private boolean stepTowards(int targetX, int targetY, int tileWidth, int tileHeight)
	{
		if (isBlocked(nextX, nextY, tileWidth, tileHeight))	return false;
		
		// The marker travels with the actor. It is lifted from the old cell, which gets this
		// kind's empty value (-128 for kinds 8 and 26, -1 otherwise), and is written to the new
		// cell.
		byte marker = MainCanvas.objectLayer[this.stateData[3] / tileHeight][this.stateData[2] / tileWidth];
		
		if (this.stateData[0] == 8 || this.stateData[0] == 26)	MainCanvas.objectLayer[this.stateData[3] / tileHeight][this.stateData[2] / tileWidth] = -128;
		else 
		{
			MainCanvas.objectLayer[this.stateData[3] / tileHeight][this.stateData[2] / tileWidth] = -1;
		}
		
		if (this.stateData[3] < targetY)
		{
			this.stateData[4] = 2;
			this.stateData[3] += stepSize;
			if (this.stateData[3] > targetY) this.stateData[3] = targetY;
		} else if (this.stateData[3] > targetY)
		{
			this.stateData[4] = 0;
			this.stateData[3] -= stepSize;
			if (this.stateData[3] < targetY) this.stateData[3] = targetY;
		} else if (this.stateData[2] < targetX)
		{
			this.stateData[4] = 1;
			this.stateData[2] += stepSize;
			if (this.stateData[2] > targetX) this.stateData[2] = targetX;
		} else 
		{
			this.stateData[4] = 3;
			this.stateData[2] -= stepSize;
			if (this.stateData[2] < targetX) this.stateData[2] = targetX;
		}
		
		MainCanvas.objectLayer[this.stateData[3] / tileHeight][this.stateData[2] / tileWidth] = marker;
		
		if (targetX == this.stateData[2] && targetY == this.stateData[3])	return true;
		
		return false;
	}
	
	/**
	 * Returns true when the pixel point cannot be entered. Apart from the map margins, a cell is
	 * free only if it is empty for this kind or holds the same value as the actor's current cell,
	 * so an actor never blocks itself.
	 */
	private boolean isBlocked(int x, int y, int tileWidth, int tileHeight)
	{
		if (MainCanvas.tileKinds[this.stateData[0]] == 2)
			if (Math.abs(x - homeX) > 100 || Math.abs(y - homeY) > 100)
				return true;
		
		// Kind 8 treats any point with y below 11 as free and skips the cell checks.
		if (this.stateData[0] == 8)
			if (y < 11)	return false;
		
		if (y < 11 || x < 6 || y > MainCanvas.mapPixelH - 1 || x > MainCanvas.mapPixelW - 6)	return true;
		
		int row = y / tileHeight;
		int col = x / tileWidth;
		
		if (this.stateData[0] != 8 && this.stateData[0] != 26)
		{
			// in chapter 6 the player pushes movable blocks in the pressed direction
			if (MainCanvas.chapter == 6 && this.stateData[0] == 0)	  
				if (MainCanvas.objectLayer[row][col] == 1)
				{
					// A block moves only into an empty (-1) neighbour. After a push the cell reads
					// -1, so the checks below let the player step into it in the same call.
					if (MainCanvas.keyCode == 2)
					{
						if (MainCanvas.objectLayer[row][col + 1] == -1)
						{
							MainCanvas.objectLayer[row][col + 1] = 1;
							MainCanvas.objectLayer[row][col] = -1;
						} 
					} else if (MainCanvas.keyCode == 1)
					{
						if (MainCanvas.objectLayer[row][col - 1] == -1)
						{
							MainCanvas.objectLayer[row][col - 1] = 1;
							MainCanvas.objectLayer[row][col] = -1;
						}
					} else if (MainCanvas.keyCode == 4)
					{
						if (MainCanvas.objectLayer[row + 1][col] == -1)
						{
							MainCanvas.objectLayer[row + 1][col] = 1;
							MainCanvas.objectLayer[row][col] = -1;
						}
					} else if (MainCanvas.keyCode == 3)
					{
						if (MainCanvas.objectLayer[row - 1][col] == -1)
						{
							MainCanvas.objectLayer[row - 1][col] = 1;
							MainCanvas.objectLayer[row][col] = -1;
						}
					}
				}
			
			// Kinds 25 and up may also cross cells holding -2.
			if (this.stateData[0] < 25)
			{
				if (MainCanvas.objectLayer[row][col] != -1 && MainCanvas.objectLayer[row][col] != MainCanvas.objectLayer[this.stateData[3] / tileHeight][this.stateData[2] / tileWidth])
					return true;
			} else 
			{
				if (MainCanvas.objectLayer[row][col] != -1 && MainCanvas.objectLayer[row][col] != MainCanvas.objectLayer[this.stateData[3] / tileHeight][this.stateData[2] / tileWidth] && MainCanvas.objectLayer[row][col] != -2)
					return true;
			}
		} else if (MainCanvas.objectLayer[row][col] != -128 && MainCanvas.objectLayer[row][col] != MainCanvas.objectLayer[this.stateData[3] / tileHeight][this.stateData[2] / tileWidth])	return true;
		
		return false;
	}	
	
	/**
	 * Must run once per frame: it advances frames and ends one-shot animations by changing state.
	 * In states below 5, camX/camY are a camera origin turned into screen coordinates; from 5 on
	 * they are already the screen position.
	 */
	public final void draw(Graphics g, int camX, int camY)
	{
		int row = 0;
		
		if (this.stateData[1] < 5)
		{
			// Screen position is world position minus camera plus 64.
			camX = this.stateData[2] - camX + 64;
			camY = this.stateData[3] - camY + 64;
		}
		
		switch (this.stateData[1])
		{
			case 0:
			case 2:
				row = this.stateData[4];
			break;
						
			case 1:
			case 3:
				row = this.stateData[4];
			break;
			
			// Row 4 plays once, advancing on every second draw, then the actor returns to state 0.
			// Kind 28 holds its first frame for 8 draws.
			case 4:
				row = 4;
				subFrame++;
				if (this.stateData[0] == 28 && subFrame < 9) break;
				if (subFrame % 2 == 1)        	frame++;
				if (frame > MainCanvas.animFrames[this.stateData[0]][4].length - 1)
				{
					this.stateData[1] = 0;
					frame = 0;
					row = 0;
				}
			break;
			
			case 6:
			{
				// The player uses row 4 in state 6, or loops row 7 while any targets entry has 2
				// in column 0.
				if (this.stateData[0] == 0)
				{
					row = 4;					
					int k;
					
					for (k=0; k < targets.length; k++)	if (targets[k][0] == 2)	break;
					
					if (k != targets.length)
					{
						row = 7;
						subFrame++;
						if (subFrame > MainCanvas.animFrames[this.stateData[0]][7].length - 1)	subFrame = 0;
						frame = subFrame;
						break;
					}
				}
				
				// Two-frame idle. With i = 4 (player), frame 1 shows on subFrames 4-7 and frame 0
				// on 8 and 1-3; other kinds use i = 5.
				subFrame++;
				int i;
				
				if (this.stateData[0] == 0)	 i = 4;
				else  i = 5;
							
				if (subFrame == i)			frame = 1;
				if (subFrame == i << 1)		subFrame = frame = 0;
			}
			break;
			
			case 7:
				// States 7, 8 and 12 play their row once and fall back to state 6; state 8 also
				// jitters the image by 0..3 pixels on each axis.
				row = MainCanvas.selection;
				frame++;
				if (frame > MainCanvas.animFrames[this.stateData[0]][row].length - 1)	setState(6, -1);
			break;
			
			case 8:
				row = MainCanvas.counter;
				camX += (random.nextInt() & 3);
				camY += (random.nextInt() & 3);
				frame++;
				if (frame > MainCanvas.animFrames[this.stateData[0]][row].length - 1)	setState(6, -1);
			break;
			
			case 12:
				row = 11;
				frame++;
				if (frame > MainCanvas.animFrames[this.stateData[0]][row].length - 1)	setState(6, -1);
			break;
			
			case 14:
				// Only kind 0 is drawn in states 14 and 15. State 14 moves to 15 on its second
				// draw, and 15 holds frame 4.
				if (this.stateData[0] == 0)
				{
					row = 16;
					frame++;
					if (frame > 1) this.stateData[1] = 15;
				} else 
					return;
			break;
			
			case 15:
				if (this.stateData[0] == 0)
				{
					row = 16;
					frame = 4;
				} else 
					return;
			break;
		}
		
		// Clamps to the row's last frame so short rows never index past their end.
		if (frame > MainCanvas.animFrames[this.stateData[0]][row].length - 1) frame = MainCanvas.animFrames[this.stateData[0]][row].length - 1;
		
		MainCanvas.drawAnimFrame(g, MainCanvas.tileImages, camX, camY, this.stateData[0], row, this.frame, MainCanvas.animFrames);
		
		if (lastDamage != 0 && MainCanvas.screen == 8)
		{
			frameTick++;
			if (frameTick > 10) lastDamage = 0;
		}
	}
	
	
	/**
	 * prevState is what state 1 returns to. Entering state 1 keeps frame and subFrame so the
	 * walking cycle continues across steps; any other state restarts them, and state 15 starts at
	 * -1.
	 */
	public final void setState(int newState, int animScript)
	{
		prevState = this.stateData[1];
		this.stateData[1] = newState;
		
		if (newState == 6)
		{
			if (MainCanvas.selection == 30)
			{
				targets = new int[3][2];
			}
		}
		
		if (newState != 1)
		{
			subFrame = frame = 0;
			if (newState == 15)	frame = -1;
		}
	}
	
	public final void setOffset(int offsetX, int offsetY)
	{
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}
	
	/**
	 * Option 0 draws two 40-pixel bars scaled by current over maximum: red for stats[0]/stats[1]
	 * and blue for stats[2]/stats[3]. For example, 45 of 90 fills 20 pixels. The maxima must be
	 * non-zero.
	 */
	public final void drawHpBar(Graphics g, int option)
	{
		if (option == 0)
		{
			MainCanvas.drawBox(g, 0, 88, 128, 40);
			g.setColor(0);
			g.fillRect(16, 116, 40, 4);
			g.setColor(0xff0000);
			g.fillRect(16, 116, stats[0] * 40 / stats[1], 4);
			g.setColor(0);
			g.fillRect(72, 116, 40, 4);
			g.setColor(255);
			g.fillRect(72, 116, stats[2] * 40 / stats[3], 4);
		}
	}
	

	
	// walks the parent links back from the goal node to the start node
	private void buildPath()
	{
		boolean searching = true;
		
		// findPath adds the goal last to closedList. Each pass finds the closed node matching the
		// current parent and appends it, stopping after the start tile, so path is ordered goal to
		// start.
		PathNode node =  (PathNode) this.closedList.elementAt(this.closedList.size() - 1);
		int parentX = node.parentX;
		int parentY = node.parentY;
		
		this.path.addElement(node);

		while (searching == true)
			for (int j=this.closedList.size() - 1; j >= 0; j--)
			{	
				node =(PathNode)this.closedList.elementAt(j);
				if (node.y == parentY && node.x == parentX)
				{
					this.path.addElement(node);
					parentX = node.parentX;
					parentY = node.parentY;
					
					if (node.x == this.startRow && node.y == this.startCol) searching = false;
					
					break;
				}
			}
	}
	
	// A* search, limited to 40 expanded nodes
	private boolean findPath()
	{
		int ptr = 0;
		
		// Each pass takes the cheapest open node (kept at the end by insertSorted) and tries its
		// four neighbours. Returns false when the open list empties or after 40 expansions,
		// leaving the actor in place this update.
		while (++ptr <= 40)
		{
			int lastIndex = this.openList.size() - 1;
			
			if (lastIndex < 0)
			{
				return false;
			}
			
			PathNode node = (PathNode)this.openList.elementAt(lastIndex);
			
			this.openList.removeElement(node);
			this.closedList.addElement(node);
			
			// Neighbours in order: column-1, column+1, row+1, row-1 (x is the row). Kind 26 never
			// tries row-1; on that pass the row+1 neighbour is checked again.
			for (int i=0; i < 4; i++)
			{
				if (i == 0)
				{
					this.neighborX = node.x;
					this.neighborY = node.y - 1;
				} else if (i == 1)
				{
					this.neighborX = node.x;
					this.neighborY = node.y + 1;
				} else if (i == 2)
				{
					this.neighborX = node.x + 1;
					this.neighborY = node.y;
				} else if (i == 3 && this.stateData[0] != 26)
				{
					this.neighborX = node.x - 1;
					this.neighborY = node.y;
				}
		
				// The goal is tested before isBlocked, so a goal cell that isBlocked would reject,
				// such as one holding another actor's marker, is still accepted.
				if (this.neighborX == this.targetX && this.neighborY == this.targetY)
				{
					PathNode neighbor = new PathNode(this.neighborX, this.neighborY, node.x, node.y, node.cost + 1);
					this.closedList.addElement(neighbor);
					buildPath();
					return true;
				}
				
				// isBlocked takes pixels, so the column becomes x and the row becomes y, at 16
				// pixels per tile.
				if (!containsNode(this.closedList, this.neighborX, this.neighborY) && !isBlocked(this.neighborY * 16, this.neighborX * 16, 16, 16))
				{
					if (containsNode(this.openList, this.neighborX, this.neighborY))
					{
						PathNode neighbor = (PathNode)this.openList.elementAt(this.foundIndex);
						// A cheaper route to an open node rewires its parent and passes the new
						// cost on to its open children.
						if (node.cost + 1 < neighbor.cost)
						{
							neighbor.cost = node.cost + 1;
							neighbor.parentX = node.x;
							neighbor.parentY = node.y;
							updateOpenNode(neighbor);
						}
					} else 
					{
						PathNode neighbor = new PathNode(this.neighborX, this.neighborY, node.x, node.y, node.cost + 1);
						insertSorted(neighbor);
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Copies node.cost into every open node whose parent is node, then recurses into each of
	 * those.
	 */
	private void updateOpenNode(PathNode node)
	{	
		for (int l =this.openList.size() - 1; l >= 0; l--)
		{
			PathNode neighbor =(PathNode)this.openList.elementAt(l);
			if (neighbor.parentX == node.x && neighbor.parentY == node.y)
			{
				neighbor.cost = node.cost;
				updateOpenNode(neighbor);
			}
		}
	}
	
	// keeps the open list sorted so that the cheapest node is at the end
	private void insertSorted(PathNode node)
	{
		// Scans from the end past nodes with a lower score and inserts after the first whose score
		// is equal or higher, so scores run descending. Scores [9,7,5] plus a new 6 give
		// [9,7,6,5]. A tie lands nearer the end, so it is taken first.
		int cost = heuristic(node);	
		int index = this.openList.size() - 1;
	
		for (; index >= 0; index--)
		{
			PathNode other = (PathNode)this.openList.elementAt(index);
			
			if (cost > heuristic(other))
			{
				continue;
			} else 
			{
				break;
			}
		}
		
		this.openList.insertElementAt(node, index + 1);
	}
	
	private int heuristic(PathNode node)
	{
		// Score is the steps so far plus the Manhattan distance to the goal tile.
		return Math.abs(node.cost) + Math.abs(node.x - this.targetX) + Math.abs(node.y - this.targetY);
	}
	
	private boolean containsNode(Vector vector, int x, int y)
	{
		boolean found = false;
		
		// Searches from the end; on a hit, the position is recorded in foundIndex.
		for (int i = vector.size() - 1; i >= 0; i--)
		{	
			PathNode node = (PathNode)vector.elementAt(i);
			if (node.x == x && node.y == y)
			{
				found = true;
				foundIndex = i;
				break;
			}
		}
		return found;
	}
}
