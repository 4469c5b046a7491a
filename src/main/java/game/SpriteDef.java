/*
 * Plain data record for one sprite definition, filled by Sprite.defineSprite.
 */
package game;

class SpriteDef
{
	byte typeId;
	short frameCount;
	byte sequenceCount;
	byte animCount;
	byte flags;
	short[][] frameBoxes;
	byte[][] frameData;
	byte[][] animSeqs;
	byte[][] animTimes;
}
