package game;

/**
 * Animation state for one sprite, driven by the definition at Sprite.spriteDefs[resourceIndex].
 */
class Sprite2{
  int resourceIndex;         // resource index
  int rsP;        // sheet piece index
  int requestedSeq;        // animation direction
  int frameDuration;        // display time

  int tick;        // current display time
  int frameIndex;       // animation index
  int activeSeq;       // current animation direction
  int rsID;
  int flags;       // flags
  byte dz;

  short rsIXO[] = new short[6];       // animation offsets
  byte frameParts[][];                       // animation pieces

  byte extra[] = new byte[4];            // disposition info

  /**
   * Loads display frame p1: [0] = piece count, 4 bytes per piece, then a flag byte and 4
   * disposition bytes. Restarts the display counter.
   */
  void loadFrame(int p1){
    byte rp[] = Sprite.spriteDefs[resourceIndex].frameData[p1];
    frameDuration  = Sprite.spriteDefs[resourceIndex].animTimes[activeSeq][frameIndex+1];
    tick  = 0;
    flags|=2;

    int len = rp[0];    
    frameParts  = new byte[len][];
    for(int page=0;page<len;page++){
      frameParts[page]  = new byte[4];
      for(int k=0;k<4;k++){
        frameParts[page][k] = rp[1+page*4+k];
      }
    }

    // A non-zero flag byte means disposition data follows, marked by bit 4 in flags.
    if( rp[1+4*len]!=0 ){
      flags|=4;
      for(int k=0;k<4;k++){
        extra[k] = rp[1+4*len+1+k];
      }
    }

    rsP  = p1;
  }

  void setSequence(int i1,int i2){
    resourceIndex  = i1;
    requestedSeq = i2;
    resetSequence(true);
  }

  void resetSequence( boolean v2 ){
    SpriteDef p   = Sprite.spriteDefs[resourceIndex];
    if( requestedSeq>=p.animCount ){ return; }

    byte rs[] = p.animTimes[requestedSeq];
    int  sc = p.sequenceCount;

    flags  = 0;
    if( v2 && ( (p.flags&1)!=0 ) ){
      flags  |= 1;
      dz = (byte)((rs[0]&0xf0)>>4);
      for(int k=0;k<6;k++){
        // Only entries present in rs are set; the rest keep earlier values.
        if( k<rs.length-1 ){
          int tick = rs[1+k];          
          if(tick<0){
            tick=-tick;
            // Ticks are scaled by 32 with the sign kept, so -3 gives -96.
            rsIXO[k] = (short)(-(tick<<5));
          }else{
            rsIXO[k] = (short)((tick<<5));
          }
        }
      }
    }

    frameIndex  = 0;
    activeSeq  = requestedSeq;

    if ( sc > 0 ){
      loadFrame(p.animSeqs[requestedSeq][1]&0xff);
    }else{
      // -1 makes draw() draw nothing.
      rsP = -1;
    }
  }

  void advance( boolean v2 ){
    tick++;

    // A direction change restarts the animation through resetSequence().
    if(requestedSeq!=activeSeq){
      resetSequence(v2);
    }
    else if( tick == frameDuration ){
      byte rp[] = Sprite.spriteDefs[resourceIndex].animSeqs[requestedSeq];
      frameIndex++;
      // Wraps to the first frame after the count stored in rp[0].
      if(frameIndex==(rp[0]&0xff)){ frameIndex=0; }        
      if((rp[0]&0xff)>0){ loadFrame(rp[frameIndex+1]&0xff); }
    }
  }

  void draw(int x,int y,boolean vf){
    if( rsP < 0)         { return; }
    SpriteDef p   = Sprite.spriteDefs[resourceIndex];
    byte rs[] = p.frameData[rsP];
    // Types below 24 draw from the game image cache; others draw from the title image.
    if( p.typeId<24 ){
      MainCanvas.drawFrame( NightclubGame.imageCache[p.typeId], x, y, rs, p.frameBoxes, false,vf );
    }else{
      MainCanvas.drawFrame( GameScreen.titleImage, x, y, rs, p.frameBoxes, false,vf );
    }
  }
}
