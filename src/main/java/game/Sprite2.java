package game;

/**
 * Animation state for one sprite, driven by the definition at Sprite.spriteDefs[resourceIndex].
 */
class Sprite2{
  int resourceIndex;         // resource index
  int currentFrame;        // frameData index shown, -1 for none
  int requestedSeq;        // animation direction
  int frameDuration;        // display time

  int tick;        // current display time
  int frameIndex;       // animation index
  int activeSeq;       // current animation direction
  int rsID;
  int flags;       // flags
  byte dz;

  short offsets[] = new short[6];       // animation offsets
  byte frameParts[][];                       // animation pieces

  byte extra[] = new byte[4];            // disposition info

  /**
   * Loads frameData[frame]: [0] = piece count, 4 bytes per piece, then a flag byte and 4
   * disposition bytes. Restarts the display counter.
   */
  void loadFrame(int frame){
    byte data[] = Sprite.spriteDefs[resourceIndex].frameData[frame];
    frameDuration  = Sprite.spriteDefs[resourceIndex].animTimes[activeSeq][frameIndex+1];
    tick  = 0;
    flags|=2;

    int len = data[0];    
    frameParts  = new byte[len][];
    for(int page=0;page<len;page++){
      frameParts[page]  = new byte[4];
      for(int k=0;k<4;k++){
        frameParts[page][k] = data[1+page*4+k];
      }
    }

    // A non-zero flag byte means disposition data follows, marked by bit 4 in flags.
    if( data[1+4*len]!=0 ){
      flags|=4;
      for(int k=0;k<4;k++){
        extra[k] = data[1+4*len+1+k];
      }
    }

    currentFrame  = frame;
  }

  void setSequence(int defIndex,int seq){
    resourceIndex  = defIndex;
    requestedSeq = seq;
    resetSequence(true);
  }

  void resetSequence( boolean withOffsets ){
    SpriteDef def   = Sprite.spriteDefs[resourceIndex];
    if( requestedSeq>=def.animCount ){ return; }

    byte times[] = def.animTimes[requestedSeq];
    int  sequences = def.sequenceCount;

    flags  = 0;
    if( withOffsets && ( (def.flags&1)!=0 ) ){
      flags  |= 1;
      dz = (byte)((times[0]&0xf0)>>4);
      for(int k=0;k<6;k++){
        // Only entries present in times are set; the rest keep earlier values.
        if( k<times.length-1 ){
          int value = times[1+k];          
          if(value<0){
            value=-value;
            // Ticks are scaled by 32 with the sign kept, so -3 gives -96.
            offsets[k] = (short)(-(value<<5));
          }else{
            offsets[k] = (short)((value<<5));
          }
        }
      }
    }

    frameIndex  = 0;
    activeSeq  = requestedSeq;

    if ( sequences > 0 ){
      loadFrame(def.animSeqs[requestedSeq][1]&0xff);
    }else{
      // -1 makes draw() draw nothing.
      currentFrame = -1;
    }
  }

  void advance( boolean withOffsets ){
    tick++;

    // A direction change restarts the animation through resetSequence().
    if(requestedSeq!=activeSeq){
      resetSequence(withOffsets);
    }
    else if( tick == frameDuration ){
      byte frames[] = Sprite.spriteDefs[resourceIndex].animSeqs[requestedSeq];
      frameIndex++;
      // Wraps to the first frame after the count stored in frames[0].
      if(frameIndex==(frames[0]&0xff)){ frameIndex=0; }        
      if((frames[0]&0xff)>0){ loadFrame(frames[frameIndex+1]&0xff); }
    }
  }

  void draw(int x,int y,boolean flipVertical){
    if( currentFrame < 0)         { return; }
    SpriteDef def   = Sprite.spriteDefs[resourceIndex];
    byte data[] = def.frameData[currentFrame];
    // Types below 24 draw from the game image cache; others draw from the title image.
    if( def.typeId<24 ){
      MainCanvas.drawFrame( NightclubGame.imageCache[def.typeId], x, y, data, def.frameBoxes, false,flipVertical );
    }else{
      MainCanvas.drawFrame( GameScreen.titleImage, x, y, data, def.frameBoxes, false,flipVertical );
    }
  }
}
