package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One tile type of a map. LevelMap.readHeader fills it from the map file ("/<id>.m", per type):
 *   UTF   name        image "<name>.png" (in /m0..3.pak or at the root), "" = none
 *   u8    frameCount  frames of this type; global frame numbers run on from the previous type
 *   short tileWidth   (unused, cells are 24 wide)
 *   short tileHeight  cell height, > 24 = tall tile drawn again over the actors
 *   s8    index       low nibble flip (1, 2), high nibble rotation (1 = 90, 2 = 180, 4 = 270), 0 = none
 *   UTF   label       palette "/<label>.pl", "" = none
 *   u8    n; n x { s8 frame; s8 value }   (rawData triples frame, value, offset 0)
 * The image holds the frames left to right, top to bottom, each 24 x tileHeight
 * (stored rotated for rotations 1 and 4).
 */
public final class TileSprite {
	public LevelMap tileset = null;
	public int offsetX = 0;
	public String name = null;
	public int frameCount = 0;
	public int tileWidth = 24;
	public int tileHeight = 24;
	public int index = 0;
	public int transform = 0;
	public String label = null;
	public byte[] rawData = null;
	public Image image = null;
	public int columns = 0;
	public int rows = 0;

	public TileSprite(LevelMap map) {
		this.tileset = map;
	}

	// draws frame with its bottom-left corner at (x, y)
	public final void drawFrame(Graphics g, int frame, int n, int x, int y) {
		if(this.image == null || frame < 0 || frame >= this.columns * this.rows) {
			return;
		}
		int col = frame % this.columns;
		int row = frame / this.columns;
		int rotation = this.index >> 4 & 15;
		if(rotation == 1 || rotation == 4) {
			GameUtil.drawRegion(g, this.image, row * this.tileHeight, col * 24, this.tileHeight, 24, this.transform, x, y, Graphics.BOTTOM | Graphics.LEFT);
		} else {
			GameUtil.drawRegion(g, this.image, col * 24, row * this.tileHeight, 24, this.tileHeight, this.transform, x, y, Graphics.BOTTOM | Graphics.LEFT);
		}
	}
}
