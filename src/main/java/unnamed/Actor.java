/*
 * Holds a map actor's pixel position and facing, and converts between pixels and 24-pixel tiles.
 * Facing codes are 0 for +x, 1 for -x, 2 for +y and 3 for -y, with 4 meaning none; move,
 * neighbourTiles, opposite and keyToFacing all use this same mapping. findDirection combines tile
 * coordinates with LevelMap.isPassable to choose one step toward another actor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Actor {
	private static byte upKey = 1;
	private static byte downKey = 2;
	/**
	 * The order nextFacing uses to rotate through facings.
	 */
	private static byte[] keyCycle = {3, 0, 2, 1};
	public short id = -1;

    public byte kind = -1;

    public int x = 0;
    public int y = 0;

    // Cached pixel dimensions of the actor's visual; subclasses fill these on load
    public int spriteWidth = 0;
    public int spriteHeight = 0;

    public String label = null;
    /**
     * Starts at 4, which neighbourTiles treats as the actor's own tile.
     */
    protected int facing = 4;

    public boolean visible = true;

    public int speed = 4;

    public Actor(byte kind){
        this.kind = kind;
    }

    public final int[] getTileDirections() {
        return this.neighbourTiles(this.facing);
    }

    /**
     * Returns the tile one step in direction dir; any other value, such as 4, yields the current
     * tile. Example: x 50, y 10 and dir 0 give {3, 0}.
     */
    private int[] neighbourTiles(int dir) {
        int[] coords = new int[2];
        int v;
        switch(dir) {
            case 0:
                v = this.x / 24 + 1;
                break;
            case 1:
                v = x / 24 - 1;
                break;
            default:
                v = this.x / 24;
        }
        coords[0] = v;
        switch(dir) {
            case 2:
                v = this.y / 24 + 1;
                break;
            case 3:
                v = this.y / 24 - 1;
                break;
            default:
                v = this.y / 24;
        }
        coords[1] = v;

        return coords;
    }

    public final int getTileX() {
        return this.x / 24;
    }

    public final int getTileY() {
        return this.y / 24;
    }
    
    public final void move(int dir, int amount) {
        switch(dir) {
            case 0:
            	this.x += amount;
                break;
            case 1:
            	this.x -= amount;
            	break;
            case 2:
            	this.y += amount;
            	break;
            case 3:
            	this.y -= amount;
        }

    }

    public final void setFacing(int v) {
        // Values outside 0..3, including 4, are ignored and the old facing is kept.
        if(v >= 0 && v <= 3) {
            this.facing = v;
        }
    }

    public final int getFacing() {
        return this.facing;
    }

    // The actual drawing function, for which each individual class extending Actor creates their own method
	public abstract void paint(Graphics g, int px, int py);

	// Returns the opposite facing
	public static byte opposite(int facing) {
        switch(facing) {
            case 0:
                return 1;
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 2;
            default:
                return 4;
        }
    }
	

	/**
	 * Finds the index of facing in keyCycle, then steps forward for upKey or back for downKey,
	 * wrapping at the ends. Example: facing 0 is at index 1, so key 1 gives 2 and key 2 gives 3.
	 * Any other key returns 4.
	 */
	public static int nextFacing(int facing, int key) {
		int i;
		for(i = 0; i < keyCycle.length && facing != keyCycle[i]; i++) {
			// nothing
		}
		
		if(i >= keyCycle.length) {
			// actor is not facing anywhere
			return 4;
		}
		
		if(key == upKey) {
			return keyCycle[(i + 1) % keyCycle.length];
		} else if(key == downKey) {
			return keyCycle[(i - 1 + keyCycle.length) % keyCycle.length];
		}
		
		return 4;
	}

	public static int distance(Actor a1, Actor a2) {
		if(a1 == null || a2 == null) return 0;
		return GameUtil.distance(a1.x, a1.y, a2.x, a2.y);
    }

	// Returns 4 if the key is not a direction key
	public static int keyToFacing(int key) {
		switch(key) {
			case 50: // up
				return 3;
			case 52: // left
				return 1;
			case 54: // right
				return 0;
			case 56: // down
				return 2;
			default: 
				return 4;
		}
	}

	/**
	 * Takes one greedy step, trying x first and then y, and moves only onto a passable
	 * neighbouring tile. Returns 4 when the tiles already match or every wanted step is blocked.
	 */
	public static int findDirection(Actor src, Actor dst, LevelMap dungeon) {
		if (src.x / 24 > dst.x / 24 && dungeon.isPassable(src.neighbourTiles(1)))
			return 1;
		else if (src.x / 24 < dst.x / 24 && dungeon.isPassable(src.neighbourTiles(0)))
			return 0;
		else if (src.y / 24 > dst.y / 24 && dungeon.isPassable(src.neighbourTiles(3)))
			return 3;
		else if (src.y / 24 < dst.y / 24 && dungeon.isPassable(src.neighbourTiles(2)))
			return 2;
		else return 4;
	}
}
