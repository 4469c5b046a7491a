/*
 * Models one game object: its position, motion and flags, plus an animator (Sprite2) that plays
 * sequences from the shared spriteDefs table, which defineSprite fills from packed bytes. init or
 * loadState must run before update, collision or frame queries, because they create the animator
 * and the four-byte hitBox and attackBox arrays. Each update adds moveDx and moveDy, advances the
 * animator and, when it raises flag bits, copies the frame's hit and attack rectangles into the
 * boxes, mirrored according to flipBits. collidesWith and attacks then test these boxes through
 * overlapsRect.
 */
package game;

public class Sprite
{
	/**
	 * Indexed by defIndex or the animator's resourceIndex; valid slots are 0 to 27, and
	 * defineSprite parses each slot only once.
	 */
	public static SpriteDef[] spriteDefs = new SpriteDef[28];
	public short posX = 0;
	public short posY = 0;
	public short velocityX = 0;
	public short velocityY = 0;
	public int counter = 0;
	public boolean visible = false;
	public boolean enabled = true;
	public short amount = 0;
	public short maxY = 200;
	public boolean flipped = false;
	public boolean paused = false;
	public boolean flippedVertically = false;
	public byte flipFlags = 0;
	public byte animId = 0;
	public byte maxFrame = 0;
	public short frameTimer = 0;
	public byte state = 0;
	public byte pendingAnim = -1;
	public short frameKey = -1;
	public int defIndex = -1;
	public int cacheKey = -1;
	public byte bufferFlag = -1;
	public short currentAnim = -1;
	public byte lastFrame = -1;
	public int itemId = -1;
	public short nextAnim = -1;
	public short frameCount = 0;
	public short hitOffsetX = 0;
	public short hitOffsetY = 0;
	public short shiftX = 0;
	public short scale = 0;
	public short extra = 0;
	public boolean active = false;
	public boolean dead = false;
	public boolean collidable = true;
	public Sprite2 animator = null;
	/**
	 * Bit 1 mirrors the boxes horizontally and bit 4 mirrors them vertically when update and
	 * applyData copy them.
	 */
	short flipBits;
	/**
	 * Holds left, top, right and bottom offsets from posX and posY, so the width is hitBox[2] -
	 * hitBox[0].
	 */
	byte[] hitBox = null;
	/**
	 * Same layout as hitBox, but only update fills it, from animator.extra; it stays all zero
	 * until a frame raises flag 4.
	 */
	byte[] attackBox = null;
	int moveDx = 0;
	int moveDy = 0;
	public Sprite next;
	public byte layer = 0;
	public boolean returning = false;
	public byte group = -1;
	public int anchor = 0;
	public int loopCount = 0;
	public int zone = 1;
	public int copyNumber = 1;

	public void init(int anim)
	{
		// The byte cast keeps only the low 8 bits, so anim 200 becomes -56 in frameKey and
		// nextAnim, while setSequence still receives 200.
		frameKey = (short) (byte) anim;
		nextAnim = (short) (byte) anim;
		animator = new Sprite2();
		hitBox = new byte[4];
		attackBox = new byte[4];
		animator.setSequence(defIndex, anim);

		// flag 2: the current frame carries a hit box
		if ((animator.flags & 2) != 0)
		{
			// Only the horizontal bit of flipFlags is checked here; a frame box with left -3 and
			// right 5 becomes left -5 and right 3, so left stays the smaller edge.
			if ((flipFlags & 1) != 0)
			{
				hitBox[0] = (byte) -animator.frameParts[0][2];
				hitBox[2] = (byte) -animator.frameParts[0][0];
			}
			else
			{
				hitBox[0] = animator.frameParts[0][0];
				hitBox[2] = animator.frameParts[0][2];
			}

			hitBox[1] = animator.frameParts[0][1];
			hitBox[3] = animator.frameParts[0][3];
		}
	}

	/**
	 * Recreates what reset nulled before applyData uses it, so a cleared sprite can be reused.
	 */
	public void loadState(int[] data)
	{
		animator = new Sprite2();
		hitBox = new byte[4];
		attackBox = new byte[4];
		applyData(data);
	}

	/**
	 * Reads data[0] as the definition slot, data[1] as the animation, data[3] and data[4] as the
	 * position and the last element as maxFrame; data[2] is not read, so the array needs at least
	 * five elements.
	 */
	private void applyData(int[] data)
	{
		defIndex = data[0];
		currentAnim = (short) data[1];
		frameKey = (short) data[1];
		posX = (short) data[3];
		posY = (short) data[4];
		short anim = (short) data[1];
		maxFrame = (byte) data[data.length - 1];
		// Cleared first so a flag left over from an earlier frame cannot trigger the copy below
		// unless setSequence raises it again.
		animator.flags = 0;
		animator.setSequence(defIndex, anim);

		if ((animator.flags & 2) != 0)
		{
			if ((flipBits & 1) != 0)
			{
				hitBox[0] = (byte) -animator.frameParts[0][2];
				hitBox[2] = (byte) -animator.frameParts[0][0];
			}
			else
			{
				hitBox[0] = animator.frameParts[0][0];
				hitBox[2] = animator.frameParts[0][2];
			}

			// Vertical mirroring swaps and negates top and bottom: top -10 and bottom 0 become top
			// 0 and bottom 10.
			if ((flipBits & 4) != 0)
			{
				hitBox[1] = (byte) -animator.frameParts[0][3];
				hitBox[3] = (byte) -animator.frameParts[0][1];
			}
			else
			{
				hitBox[1] = animator.frameParts[0][1];
				hitBox[3] = animator.frameParts[0][3];
			}
		}

		moveDx = 0;
		moveDy = 0;
	}

	/**
	 * Marks the sprite as unused with -1 values; because animator and hitBox become null, update,
	 * collision and frame queries throw NullPointerException until loadState runs. attackBox is
	 * kept.
	 */
	public void reset()
	{
		posX = -1;
		posY = -1;
		defIndex = -1;
		animator = null;
		hitBox = null;
	}
	
	/**
	 * The compound assignment wraps in short range: posX 32767 moved by 1 becomes -32768.
	 */
	public void move(int dx, int dy)
	{
		posX += dx;
		posY += dy;
	}

	public void setPosition(int x, int y)
	{
		posX = (short) x;
		posY = (short) y;
	}

	boolean collidesWith(Sprite other)
	{
		if (other == null)
		{
			return false;
		}
		else
		{
			// The other sprite's box becomes an absolute rectangle. A box of zero width never
			// collides, and only this sprite's hitOffsetX and hitOffsetY are added.
			return other.hitBox[2] - other.hitBox[0] != 0 ? this.overlapsRect(other.posX + other.hitBox[0], other.posY + other.hitBox[1], other.hitBox[2] - other.hitBox[0], other.hitBox[3] - other.hitBox[1]) : false;
		}
	}

	/**
	 * Uses strict comparisons, so touching edges count as overlap: a right edge at 10 against a
	 * rectangle starting at x 10 returns true.
	 */
	boolean overlapsRect(int x, int y, int w, int h)
	{
        if (posX + hitBox[2] + hitOffsetX < x) {
            return false;
        }

        if (x + w < posX + hitBox[0] + hitOffsetX) {
            return false;
        }

        if (y + h < posY + hitBox[1] + hitOffsetY) {
            return false;
        }

        return posY + hitBox[3] + hitOffsetY >= y;
	}

	public boolean attacks(Sprite other)
	{
		// The rectangle starts at this sprite's attack box and is checked against the other
		// sprite's hit box.
		return other.overlapsRect(posX + attackBox[0], posY + attackBox[1], Math.abs(attackBox[2] - attackBox[0]), Math.abs(attackBox[3] - attackBox[1]));
	}

	/**
	 * Asking for the animation that is already playing runs a normal update, so calling this on
	 * every tick both keeps the animation and advances it.
	 */
	public void setAnim(int anim)
	{
		if (currentAnim != anim)
		{
			animator.requestedSeq = anim;
			animator.resetSequence(true);
			currentAnim = (short) anim;
		}
		else
		{
			this.update();
		}
	}

	/**
	 * frameTimer restarts only when the id changes, so repeating the same id keeps its timing.
	 */
	public void setAnimId(int id)
	{
		if (animId == id)
		{
			return;
		}

		animId = (byte) id;
		frameTimer = 0;
	}

	public boolean isLastFrame()
	{
		// animSeqs[seq][0] holds the frame count, so with 4 frames and a duration of 3 this is
		// true only at frameIndex 3 and tick 2.
		return animator.frameIndex == spriteDefs[animator.resourceIndex].animSeqs[animator.activeSeq][0] - 1 && animator.tick == animator.frameDuration - 1;
	}

	public void selectFrame(int frame)
	{
		animator.frameIndex = frame;
		// Frame entries follow the count byte at index 0, hence frameIndex + 1.
		animator.loadFrame(spriteDefs[defIndex].animSeqs[animator.activeSeq][animator.frameIndex + 1]);
	}

	public int getFrameCount()
	{
		return spriteDefs[animator.resourceIndex].animSeqs[animator.activeSeq][0];
	}

	public int getFrame()
	{
		return animator.frameIndex;
	}

	// Parses a packed sprite definition (frame boxes, frame data, animation sequences) into the given slot
	static void defineSprite(byte[] data, int type, int index)
	{
		if (data == null)
		{
			return;
		}

		int slot = index;

		// A slot that is already filled is not parsed again; it only gets flags bit 2.
		if (spriteDefs[slot] != null)
		{
			SpriteDef existing = spriteDefs[slot];
			existing.flags = (byte) (existing.flags | 2);
			return;
		}

		spriteDefs[slot] = new SpriteDef();
		SpriteDef def = spriteDefs[slot];
		def.typeId = (byte) type;
		// Parsing starts at data[2]. Counts are masked with 255 and read as unsigned, so a byte of
		// -1 yields 255 frames.
		def.frameCount = (short) data[2];
		int frames = def.frameCount & 255;
		def.frameBoxes = new short[frames][];
		int pos = 3;

		for (int f = 0; f < frames; ++f)
		{
			def.frameBoxes[f] = new short[4];

			def.frameBoxes[f][0] = MainCanvas.readShortAt(data, pos);
			def.frameBoxes[f][1] = MainCanvas.readShortAt(data, pos + 2);
			def.frameBoxes[f][2] = MainCanvas.readShortAt(data, pos + 4);
			def.frameBoxes[f][3] = MainCanvas.readShortAt(data, pos + 6);
			// Each frame box takes 8 bytes, four shorts read through MainCanvas.readShortAt.
			pos += 8;
		}

		def.sequenceCount = data[pos];
		++pos;
		int sequences = def.sequenceCount & 255;
		def.frameData = new byte[sequences][];

		for (int s = 0; s < sequences; ++s)
		{
			int pad = 0;
			// A sequence is a count byte, 4 bytes per entry, a marker, an optional 4-byte block, a
			// length byte n, then 4n bytes.
			byte count = data[pos];
			int size;

			// a zero marker means the optional 4-byte block is absent and gets padded in
			if (data[pos + 1 + 4 * count] == 0)
			{
				// With count 2, a zero marker and n 1, size is 15 and the array is 19: the first
				// 10 bytes are copied, then 5 bytes land at offset 14, leaving offsets 10 to 13
				// zero, so both branches store the same layout.
				size = 1 + 4 * count + 1 + 1 + 4 * (data[pos + 1 + 4 * count + 1] & 255);
				def.frameData[s] = new byte[size + 4];
				System.arraycopy(data, pos, def.frameData[s], 0, 1 + 4 * count + 1);
				System.arraycopy(data, pos + 1 + 4 * count + 1, def.frameData[s], 1 + 4 * count + 1 + 4, size - (1 + 4 * count + 1));
			}
			else
			{
				// With count 2 and n 1, size is 1+8+1+4+1+4 = 19, copied unchanged.
				size = 1 + 4 * count + 1 + 4 + 1 + 4 * (data[pos + 1 + 4 * count + 1 + 4] & 255);
				def.frameData[s] = new byte[size];
				System.arraycopy(data, pos, def.frameData[s], 0, size);
			}

			pos += size;
		}

		def.animCount = data[pos];
		++pos;
		int count = def.animCount & 255;
		def.animSeqs = new byte[count][];
		def.animTimes = new byte[count][];

		for (int a = 0; a < count; ++a)
		{
			// Each animation is a count byte followed by that many pairs; animSeqs takes the first
			// byte of each pair and animTimes the second, both prefixed by the count.
			int len = 1 + (data[pos + 0] & 255);
			def.animSeqs[a] = new byte[len];
			def.animSeqs[a][0] = (byte) data[pos + 0];
			int offA = 1;

			for (int j = 1; j <= data[pos + 0]; offA += 2)
			{
				def.animSeqs[a][j] = (byte) data[pos + offA];
				++j;
			}

			def.animTimes[a] = new byte[len];
			def.animTimes[a][0] = (byte) data[pos + 0];
			int offB = 2;

			for (int k = 1; k <= data[pos + 0]; offB += 2)
			{
				def.animTimes[a][k] = (byte) data[pos + offB];
				++k;
			}

			if (a < count - 1)
			{
				// Skips the count byte and two bytes per frame: len 4 (3 frames) moves 7 bytes.
				// The last animation needs no advance.
				pos += 2 * len - 1;
			}
		}
	}

	public void update()
	{
		posX += moveDx;
		posY += moveDy;
		// Cleared before advance so the checks below see only the bits set for this step.
		animator.flags = 0;
		animator.advance(true);

		if ((animator.flags & 2) != 0)
		{
			if ((flipBits & 1) != 0)
			{
				hitBox[0] = (byte) -animator.frameParts[0][2];
				hitBox[2] = (byte) -animator.frameParts[0][0];
			}
			else
			{
				hitBox[0] = animator.frameParts[0][0];
				hitBox[2] = animator.frameParts[0][2];
			}

			if ((flipBits & 4) != 0)
			{
				hitBox[1] = (byte) -animator.frameParts[0][3];
				hitBox[3] = (byte) -animator.frameParts[0][1];
			}
			else
			{
				hitBox[1] = animator.frameParts[0][1];
				hitBox[3] = animator.frameParts[0][3];
			}
		}

		// flag 4: the current frame carries an attack box
		if ((animator.flags & 4) != 0)
		{
			// Mirrored like the hit box, but the source is animator.extra instead of frameParts.
			if ((flipBits & 1) != 0)
			{
				attackBox[0] = (byte) (-(int) animator.extra[2]);
				attackBox[2] = (byte) (-(int) animator.extra[0]);
			}
			else
			{
				attackBox[0] = animator.extra[0];
				attackBox[2] = animator.extra[2];
			}

			if ((flipBits & 4) != 0)
			{
				attackBox[1] = (byte) (-(int) animator.extra[3]);
				attackBox[3] = (byte) (-(int) animator.extra[1]);
			}
			else
			{
				attackBox[1] = animator.extra[1];
				attackBox[3] = animator.extra[3];
			}
		}
	}

	void draw(int x, int y)
	{
		if (!enabled)
		{
			return;
		}

		// Only flippedVertically is passed to the animator; flipBits affects the boxes, not
		// drawing.
		animator.draw(x, y, flippedVertically);
	}

	/**
	 * Calling this again replaces the link, and passing null ends the chain.
	 */
	void attach(Sprite next)
	{
		this.next = next;
	}
}
