package game;

/**
 * Animation state for one sprite, driven by the definition at Sprite.spriteDefs[ii].
 */
class Sprite2{
  int ii;         // resource index
  int rsP;        // sheet piece index
  int rsD;        // animation direction
  int rsT;        // display time

  int rsC;        // current display time
  int rsAI;       // animation index
  int rsDI;       // current animation direction
  int rsID;
  int rsIF;       // flags
  byte dz;

  short rsIXO[] = new short[6];       // animation offsets
  byte rsA[][];                       // animation pieces

  byte fd[] = new byte[4];            // disposition info

  /**
   * Loads display frame p1: [0] = piece count, 4 bytes per piece, then a flag byte and 4
   * disposition bytes. Restarts the display counter.
   */
  void vis(int p1){
    byte rp[] = Sprite.spriteDefs[ii].vid[p1];
    rsT  = Sprite.spriteDefs[ii].rsT[rsDI][rsAI+1];
    rsC  = 0;
    rsIF|=2;

    int len = rp[0];    
    rsA  = new byte[len][];
    for(int page=0;page<len;page++){
      rsA[page]  = new byte[4];
      for(int k=0;k<4;k++){
        rsA[page][k] = rp[1+page*4+k];
      }
    }

    // A non-zero flag byte means disposition data follows, marked by bit 4 in rsIF.
    if( rp[1+4*len]!=0 ){
      rsIF|=4;
      for(int k=0;k<4;k++){
        fd[k] = rp[1+4*len+1+k];
      }
    }

    rsP  = p1;
  }

  void spr(int i1,int i2){
    ii  = i1;
    rsD = i2;
    sh(true);
  }

  void sh( boolean v2 ){
    SpriteDef p   = Sprite.spriteDefs[ii];
    if( rsD>=p.rstL ){ return; }

    byte rs[] = p.rsT[rsD];
    int  sc = p.rsTLn;

    rsIF  = 0;
    if( v2 && ( (p.rsIF&1)!=0 ) ){
      rsIF  |= 1;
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

    rsAI  = 0;
    rsDI  = rsD;

    if ( sc > 0 ){
      vis(p.ra[rsD][1]&0xff);
    }else{
      // -1 makes ds() draw nothing.
      rsP = -1;
    }
  }

  void ua( boolean v2 ){
    rsC++;

    // A direction change restarts the animation through sh().
    if(rsD!=rsDI){
      sh(v2);
    }
    else if( rsC == rsT ){
      byte rp[] = Sprite.spriteDefs[ii].ra[rsD];
      rsAI++;
      // Wraps to the first frame after the count stored in rp[0].
      if(rsAI==(rp[0]&0xff)){ rsAI=0; }        
      if((rp[0]&0xff)>0){ vis(rp[rsAI+1]&0xff); }
    }
  }

  void ds(int x,int y,boolean vf){
    if( rsP < 0)         { return; }
    SpriteDef p   = Sprite.spriteDefs[ii];
    byte rs[] = p.vid[rsP];
    // Types below 24 draw from the game image cache; others draw from the title image.
    if( p.typeId<24 ){
      MainCanvas.drawFrame( NightclubGame.imageCache[p.typeId], x, y, rs, p.frameBoxes, false,vf );
    }else{
      MainCanvas.drawFrame( GameScreen.titleImage, x, y, rs, p.frameBoxes, false,vf );
    }
  }
}
