package game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The chapter's grid of 8x8 tiles. A tile holds its zone: 0 is not walkable and 1..6 are the
 * walkable zones, indexed into unlockFlags by zone - 1.
 */
public class TileMap
{
	public static final int tileWidth = 8;
	public static final int tileHeight = 8;
	public static int mapWidth = 0;
	public static int mapHeight = 0;
	public static byte[][] tiles = null;
	/**
	 * One 8x8 cell per zone code, side by side.
	 */
	public static Image tileSheet = null;
	public static int cameraX = 0;
	public static int cameraY = 0;

	/**
	 * Layout of /map<chapter>.bin: a short width and a short height in tiles, then one zone byte
	 * per tile, row by row.
	 */
	public void loadMap(int chapter)
	{
		InputStream inputStream = getClass().getResourceAsStream("/map" + chapter + ".bin");
		try {
			mapWidth = MainCanvas.readShort(inputStream);
			mapHeight = MainCanvas.readShort(inputStream);
			tiles = new byte[mapHeight][];
			for (int ty = 0; ty < mapHeight; ty++) {
				tiles[ty] = MainCanvas.readBytes(inputStream, mapWidth);
			}
			inputStream.close();
			if (tileSheet == null) {
				tileSheet = Image.createImage("/tiles.png");
			}
		} catch (IOException ioException) {
			ioException.printStackTrace();
		}
	}

	/**
	 * The zone of tile (tx, ty), or -1 outside the map.
	 */
	public static int getTile(int tx, int ty)
	{
		if (tx < 0 || ty < 0 || tx >= mapWidth || ty >= mapHeight) {
			return -1;
		}
		return tiles[ty][tx];
	}

	/**
	 * Centres the sprite on the screen, held inside the map's edges.
	 */
	public void follow(Sprite sprite)
	{
		cameraX = Math.max(0, Math.min(sprite.posX - MainCanvas.screenWidth / 2, mapWidth * tileWidth - MainCanvas.screenWidth));
		cameraY = Math.max(0, Math.min(sprite.posY - MainCanvas.screenHeight / 2, mapHeight * tileHeight - MainCanvas.screenHeight));
	}

	public static void resetCamera()
	{
		cameraX = 0;
		cameraY = 0;
	}

	public static void render(Graphics graphics)
	{
		for (int ty = cameraY / tileHeight; ty <= (cameraY + MainCanvas.screenHeight) / tileHeight && ty < mapHeight; ty++) {
			for (int tx = cameraX / tileWidth; tx <= (cameraX + MainCanvas.screenWidth) / tileWidth && tx < mapWidth; tx++) {
				MainCanvas.drawClipped(graphics, tileSheet, tx * tileWidth - cameraX, ty * tileHeight - cameraY,
						tiles[ty][tx] * tileWidth, 0, tileWidth, tileHeight);
			}
		}
	}
}
