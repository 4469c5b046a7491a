package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Full-screen canvas that owns the single runner thread. run() and paint() hand frames to each
 * other through canDraw, and every other class reaches the shared state through these statics.
 */
public class MainCanvas extends FullCanvas implements Runnable
{
    // VARIABLES

    // screen 
    public static final int
            screenWidth = 176,
            screenHeight = 208;

    // key constants
    static final int
            KEY_UP = 0x001,
            KEY_DOWN = 0x002,
            KEY_LEFT = 0x004,
            KEY_RIGHT = 0x008,
            KEY_SOFT_LEFT = 0x010,
            KEY_SOFT_RIGHT = 0x020,
            KEY_1 = 0x100,
            KEY_2 = 0x200,
            KEY_3 = 0x400,
            KEY_4 = 0x800,
            KEY_5 = 0x1000,
            KEY_6 = 0x2000,
            KEY_7 = 0x4000,
            KEY_8 = 0x8000,
            KEY_9 = 0x10000,
            KEY_0 = 0x20000,
            KEY_STAR = 0x40000,
            KEY_POUND = 0x80000,
            KEY_SELECT = 0x100000;

    // refs

    private static MainCanvas
            instance = null;
    /**
     * Only one of stage and level is meant to be non-null at a time; run() swaps them and nulls
     * the old one before building the new one.
     */
    private static GameScreen
            stage = null;
    private static NightclubGame
            level = null;

    // keys
    public static int
            keysDown = 0;
    /**
     * Edge masks rebuilt by updateKeys() once per paint; a bit in keysPressed lasts one frame
     * only.
     */
    public static long
            prevKeysDown = 0L,
            keysPressed = 0L,
            keysReleased = 0L;

    // util stuff

    private static Random
            random = null;
    /**
     * Frame budget is 1000 / fps in integer division, so 12 gives 83 ms per frame.
     */
    private static byte
            fps = 12;
    private static long
            frameCount = 0L,
            frameStartTime = -1L;
    /**
     * Intro countdown: paint() decrements it once per painted frame. Images appear at 70, 50 and
     * 14, and run() leaves the intro loop at 0.
     */
    private static byte
            introPhase = 70;

    public static byte
            startDelay = 3;
    public static volatile boolean
            paused = false,
            cheatEnabled = false;
    private static boolean
            sceneReady = false,
            canDraw = false;

    // gfx
    public static Graphics
            currentGraphics = null;
    public static DirectGraphics
            directGraphics = null;

    // mem monitoring
    private static long
            totalMemory = 0L;

    //stripes
    public static int[] backgroundPoints = new int[320]; // stripe points, 20 pairs per stripe

    //aud
    public static int
            currentTrack = -1;

    //paint dat stripes
    public static int[] bandColors =
    {
        16579584, 16632627, 16619520, 16540928, 16384000, 13172987, 26366, 51707, 6485504
    };

    // track data
    private static byte[][] midiData = new byte[6][]; // 0x0-0x5
    static int
            trackCount = 6;

    //midi player
    static Player player;

    //  midi sizes (bytes)
    private static int[] trackSizes =
    {
        3077, 4982, 8543, 5208, 6056, 7208
    };

    // music file paths
    private static String[] trackPaths =
    {
        "/1.MID", "/2.MID",
        "/3.MID", "/4.MID",
        "/5.MID", "/6.MID"
    };

    // fading
    public static boolean fading;
    /**
     * One entry per screen column. A step value has its level in the top 4 bits and color in the
     * low 12 bits; it is non-null only inside fadeTransition().
     */
    private static short[] fadeRow;

    // METHODS

    // MainCanvas constructor
    public MainCanvas()
    {
        // Set before the thread starts, because static helpers such as fadeTransition() repaint
        // through it.
        instance = this;
        initState(); // init canvas and its data

        // init memory monitoring
        totalMemory = Runtime.getRuntime().totalMemory();

        // Started last, so run() only sees fully initialised state.
        new Thread(this).start(); // run Runnable
    }

    // canvas init method
    private void initState()
    {
        stage = null;
        level = null;

        frameCount = 0L;

        sceneReady = false;
        canDraw = false;

        // Must exist before initStripes(), which draws from it.
        random = new Random();

        //  stripes
        initStripes();

        GameScreen.loadScores();
    }

    // reset keys
    public static void resetKeys()
    {
        // All four are cleared together so the next updateKeys() cannot report a stale press or
        // release edge.
        keysPressed = keysReleased = prevKeysDown = keysDown = 0;
    }

    // check if key was just pressed

   public static boolean wasPressed(int key, boolean type)
    {
        // Only the mask is tested; the type argument is not consulted.
        return (keysPressed & key) != 0;
    }

    // check if key is held
    public static boolean isHeld(int key, boolean type)
    {
        return (keysDown & key) != 0;
    }

    // update canvas keys
    public static void updateKeys()
    {

        // Bits down now but not at the last update. For example, prev 0x20 and now 0x28 gives
        // pressed 0x08.
        keysPressed = ~prevKeysDown & keysDown;
        keysReleased = prevKeysDown & ~keysDown;

        // Must follow both edge computations, or no press or release would ever be seen.
        prevKeysDown = keysDown;
    }

    // overrided method launched on key pressed
    protected void keyPressed(int key)
    {
        keysDown |= keyMask(key);
    }
    // overrided method launched on key auto-repeat

    protected void keyRepeated(int key)
    {
        // Auto-repeat re-sets an already-set bit, so holding a key does not create new press
        // edges.
        keysDown |= keyMask(key);
    }

    // overrided method launched on key released
    protected void keyReleased(int key)
    {

        keysDown &= ~keyMask(key);
    }

    // get key flag for a key code
    private long keyMask(int key)
    {
        // Maps device key codes to mask bits. Both -5 and 32 give KEY_SELECT; unknown codes give
        // 0, which leaves keysDown unchanged.
        switch (key)
        {
            case -7:
                return KEY_SOFT_RIGHT;

            case -6:
                return KEY_SOFT_LEFT;

            case -5:
                return KEY_SELECT;

            case -4:
                return KEY_RIGHT;

            case -3:
                return KEY_LEFT;

            case -2:
                return KEY_DOWN;

            case -1:
                return KEY_UP;

            case 48:
                return KEY_0;

            case 49:
                return KEY_1;

            case 50:
                return KEY_2;

            case 51:
                return KEY_3;

            case 52:
                return KEY_4;

            case 53:
                return KEY_5;

            case 54:
                return KEY_6;

            case 55:
                return KEY_7;

            case 56:
                return KEY_8;

            case 57:
                return KEY_9;

            case 42:
                return KEY_STAR;

            case 35:
                return KEY_POUND;

            case 32:
                return KEY_SELECT;

            default:
                return 0;
        }
    }

    // canvas runner thread
    public void run()
    {

        // Each pass paints one intro frame and sleeps 50 ms, so 70 phases take at least 3.5 s.
        while (introPhase != 0) // loop until intro screen is finished
        {
            // paint() spins while canDraw is true, so it is cleared before the repaint request and
            // set again afterwards.
            canDraw = false;

            repaint(); // schedule timer task to paint canvas
            serviceRepaints(); // actually paint canvas

            try
            {
                Thread.sleep(50L); // wait 50 ms
            }
            catch (InterruptedException e)
            {
            }

            canDraw = true;
        }

        boolean hasStage = true, hasGame = false, running = true;

        // init title screen
        stage = new GameScreen();
        sceneReady = true;

        // game loop
        while (running)
        {

            // title screen
            while (hasStage)
            {
                // store current time in ms to read ellapsed time between frames
                frameStartTime = System.currentTimeMillis();

                // skip frame if stage doesnt exist
                if (stage == null)
                {
                    // With no stage the pass restarts at once, with no repaint and no wait.
                    continue;
                }

                // if title screen closed
                if (!stage.running)
                {
                    // Exit ends both loops, and run() then destroys the MIDlet.
                    if (stage.exitRequested) // exit flag set?
                    {
                        running = false;
                        hasStage = false;
                    }
                    else    // stage change
                    {
                        // nullify draw flag
                        sceneReady = false;

                        // nullify title screen and launch gc thread
                        stage = null;
                        // The title screen is released and collected before the game is allocated,
                        // so both never need heap at once.
                        System.gc();

                        // init a new NightclubGame with menu
                        level = new NightclubGame();
                        hasStage = false;
                        hasGame = true;

                        // Raised only after level is built; until then paint() returns before
                        // drawing any scene.
                        sceneReady = true;
                    }
                }
                canDraw = false;

                // repaint and call serviceRepaints only when not fading
                if (!fading)
                {
                    repaint();
                    serviceRepaints();
                }

                // enable canvas drawing
                canDraw = true;

                // force garbage collector if we're low on memory
                if (Runtime.getRuntime().freeMemory() <= 0L || totalMemory / Runtime.getRuntime().freeMemory() >= 10L)
                {
                    // Collects when free memory is at or below a tenth of the starting total. For
                    // example, total 2,000,000 and free 150,000 gives 13. The <= 0 test also keeps
                    // the division from hitting zero.
                    System.gc();
                }
                //wait the amount of miliseconds needed to make up a 'singleframe' of exactly 1000/fps miliseconds

                waitFrame((1000 / fps) - (System.currentTimeMillis() - frameStartTime));
            }

            // game screen
            while (hasGame){
                // skip frame while paused
                if (paused) continue;

                // store current time in ms to read ellapsed time between frames
                frameStartTime = System.currentTimeMillis();

                if (level != null && !level.isRunning) // level exists but stopped?
                {
                    // A stopped level with locked input ends the program; otherwise the player
                    // returns to a fresh title screen.
                    if (level.isInputLocked) // game has ended
                    {

                        running = false;
                        hasStage = false;
                        hasGame = false;
                    }
                    else   // return to title screen
                    {

                        level = null;
                        System.gc();
                        stage = new GameScreen();

                        hasGame = false;
                        hasStage = true;
                    }
                }

                canDraw = false;

                // repaint and call serviceRepaints only when not fading
                if (!fading)
                {

                    repaint();
                    serviceRepaints();
                }

                // enable canvas drawing
                canDraw = true;

                // force garbage collector if we're low on memory
                if (Runtime.getRuntime().freeMemory() <= 0L || totalMemory / Runtime.getRuntime().freeMemory() >= 10L)
                {
                    System.gc(); // launch garbage collector
                }

                // handle speed gap between frames to synchronize all in order to make up a framerate

                waitFrame((1000 / fps) - (System.currentTimeMillis() - frameStartTime));
             }
        }

        // disable drawing
        canDraw = false;

        // exit midlet
        GameMIDlet.instance.destroyApp(true);
    }



    // overrided method

    public void paint(Graphics g)
    {
        // read yer keys...
        updateKeys();

        // store reference to current graphics object
        currentGraphics = g;
        // drawFrame() and drawSprites() draw through these statics, so they are refreshed before
        // any drawing in this call.
        directGraphics = DirectUtils.getDirectGraphics(currentGraphics);

        // wait until the runner thread has requested this repaint
        while (canDraw)
        {}

        Image iLogo;

        // show intro image 1
        if (introPhase == 70)
        {
            // The first fill uses whatever color g already holds; the white fill then covers it.
            currentGraphics.fillRect(0, 0, screenWidth, screenHeight);
            currentGraphics.setColor(0xffffff);
            currentGraphics.fillRect(0, 0, screenWidth, screenHeight);

            iLogo = null;

            try
            {
                // On failure iLogo stays null and is passed to drawImage as is.
                iLogo = Image.createImage("/mt.png");
            }
            catch (Exception ex)
            {
            }

            currentGraphics.drawImage(iLogo, screenWidth / 2,screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);

            iLogo = null;
            System.gc();
        }
        
         // show intro image 2
        if (introPhase == 50)
        {
            currentGraphics.fillRect(0, 0, screenWidth, screenHeight);
            currentGraphics.setColor(0xffffff);
            currentGraphics.fillRect(0,0, screenWidth, screenHeight);

            iLogo = null;

            try
            {
                iLogo = Image.createImage("/box.png");
            }
            catch (Exception ex)
            {
            }

            currentGraphics.drawImage(iLogo,screenWidth / 2,screenHeight / 2,Graphics.VCENTER | Graphics.HCENTER);

            iLogo = null;
            System.gc();
        }
        
         // render splash logo
        if(introPhase == 14)
           drawSplash(currentGraphics);
        
        // count down intro frames
        if (introPhase != 0)
        {
            
            // While the intro runs, paint() returns here and draws no scene.
            introPhase--;

            if (introPhase == 0)
            {
                // intro finished
            }
            return;
        }
       
        
        // skip until a scene is ready
        if (!sceneReady)
            return;
           
        // paint stage by calling its own overrided paint method

        if(stage!=null)stage.paint(currentGraphics);

        // paint level by calling its own render method
        if(level!=null)level.render(currentGraphics);

        // reset clip while fading
        if (fading)
            resetClip();

        // decrease start delay
        if (startDelay > 0)
            startDelay--;

       // reset frame counter if it's high enough to overflow
        if (frameCount++ == Long.MAX_VALUE)
            frameCount = 0L;
    }

    // waits a certain amount of miliseconds
    public void waitFrame(long wait)
    {
        // force gc if we're low on memory
        if (Runtime.getRuntime().freeMemory() > 0L && totalMemory / Runtime.getRuntime().freeMemory() < 10L)
        {
            // A negative wait means the frame overran its budget, so there is no sleep. When
            // memory is low the call collects garbage instead of sleeping.
            if (wait > 0L) // compare given arg value
            {
                try
                {
                    Thread.sleep(wait); // sleep this amount of miliseconds
                }
                catch (InterruptedException ex)
                {
                }
            }
        }
        else
        {
            System.gc();
        }
    }

   

    // overrided method lauched when midlet display is shown
    protected void showNotify()
    {
        // unpause
        paused = false;
        super.showNotify();
    }

    // overrided method launched when midlet display is hidden

    protected void hideNotify()
    {
        // pause
        paused = true;

        // if game is running, stop music and reset its menu state
        if (level != null)
        {
            // Hiding the canvas stops music and forces the game into its menu state, so it resumes
            // there.
            stopTrack();
            level.needsShopInit = false;
            level.isShopOpen = true;
            level.menuButtons.removeAllElements();
            level.screenMode = 1;
            level.menuSelection = 4;
        }

        super.hideNotify();
    }





    // start playing a music track

    public static void playTrack(int track)
    {
         // With sound off nothing is loaded or played.
         if(GameScreen.soundOn == 0) return;
        // check if another track is already loaded and stop and close it if needed
        if (player != null)
        {
            stopTrack();
        }

        try {
     
            InputStream in = GameMIDlet.instance.getClass().
                    getResourceAsStream(trackPaths[track]);
            // Buffer length comes from trackSizes, not from the resource. A single read() fills as
            // many bytes as it returns, and any exception, including a missing resource, is
            // swallowed with no playback.
            midiData[track] = new byte[trackSizes[track]];

            in.read(midiData[track]);
            in.close();

            // create midi player
            player = Manager.createPlayer(new ByteArrayInputStream(
                    midiData[track]), "audio/midi");

            //prefetch and loop it

            player.prefetch();
            // Replays the track up to Integer.MAX_VALUE times.
            player.setLoopCount(Integer.MAX_VALUE);
            player.start();
         }
        catch (Exception e){}
     }

    // stop midi player
    static void stopTrack()
    {
        try {
            // A player in any state is stopped, closed and dropped.
            if (player != null)
            {
           
                player.stop();
                player.close();
                player = null;
            }
        } catch (Exception ex){}

    } 
    /**
     * Copies a w x h window of source, starting at (sx, sy), to (x, y). The window is trimmed at
     * the right and bottom screen edges, and the caller's clip is restored. Values go through
     * short.
     */
    public static void drawClipped(Graphics g, Image source,int x, int y, int sx, int sy, int w, int h)
 {
 
     

        short clipX             = (short) g.getClipX();
        short clipY             = (short) g.getClipY();
        short clipWidth         = (short) g.getClipWidth();
        short clipHeight        = (short) g.getClipHeight();

        short xx                = (short) x;
        short yy                = (short) y;
        short ww                = (short) w;
        short hh                = (short) h;

        if ((x + ww) > screenWidth)
        {
            // For example, x = 170 and w = 14 trims the width to 6.
            ww = (short) (screenWidth - x);
        }

        if ((y + hh) > screenHeight)
        {
            hh = (short) (screenHeight - y);
        }
        
        g.setClip(xx, yy, ww, hh);
        // Offsetting by (sx, sy) puts source pixel (sx, sy) at (x, y).
        g.drawImage(source, x-sx, y-sy, 0);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
     }
 
 
 
   /**
    * Same window as drawClipped() but flipped horizontally; the clip is left set to the window on
    * return.
    */
   public static void drawMirrored(Graphics g, Image source,int x, int y, int sx, int sy, int w, int h)
 {

        int ww                = w;
        int hh                = h;

        if ((x + ww) > screenWidth)
        {
            ww = (short) (screenWidth - x);
        }

        if ((y + hh) > screenHeight)
        {
            hh = (short) (screenHeight - y);
        }
        
         g.setClip(x, y, ww, hh);

// Flipping mirrors source columns, so source column sx+w-1 must land at x. For example, width 100,
// sx 10 and w 20 give x2 = x - 70.
int x2=x-(source.getWidth()-sx-w);
  DirectGraphics dg=DirectUtils.getDirectGraphics(g);
    dg.drawImage(source, x2, y-sy, 0, 8192); // flip horizontally

 }
 /*
  * @param input=text to draw
  * @param charset=supported characters, in the order they appear in the font image
  * @param sprite=font image
  * @param lowRes=pixels added to the 14px character size
  */

      public static void drawText(Graphics g, int x, int y, String input, String charset, Image sprite, int lowRes)
 {
     int grow;
     // Each glyph is a square cell of 14+lowRes pixels. Character i is drawn at x+i*grow from
     // source column charset-index*grow; a character missing from charset gives index -1.
     grow=14+lowRes;
     for (int i=0; i<input.length(); i++)
     {
         
         MainCanvas.drawClipped(g, sprite, x+i*grow, y, // g,sprite,x,y
                 charset.indexOf(String.valueOf(input.charAt(i)))*grow,0,       //char sx, sy
                 grow, grow);              //char w, h

     }
 }

     // returns a randomly generated number within a specified range

    public static int randomRange(int min, int max)
    {
       // Result lies in min..max inclusive. For example, min 3 and max 7 take n % 5 + 3.
       int  n = random.nextInt();
        if (n < 0) n = -n;
        n %= (max - min + 1);
        n += min;

        return n;


      
    }

    // empty hooks for the MIDlet's startApp, destroyApp and pauseApp

     
    public static void appStarted()
    {
    }

    
    public static void appDestroyed()
    {
    }
   
    public static void appPaused()
    {
    }
  // minimum life's comforts: stream read functions.
   public static int readInt(InputStream is) throws IOException{
        try{
        // Big-endian: bytes 00 00 01 02 give 258. Any exception returns -1.
        int ch4 = is.read();
        int ch3 = is.read();
        int ch2 = is.read();
        int ch1 = is.read();
        return ((ch4 & 0xff) << 24)| ((ch3 & 0xff) << 16) | ((ch2 & 0xff) << 8) | (ch1 & 0xff);}
        catch(Exception ex){                 ex.printStackTrace(); }
        return -1;
    }
    
   public static short readShort(InputStream is) throws IOException{
        // Big-endian 16-bit read; Java evaluates the left read() first.
        try{ return(short)(((is.read() & 0xff) << 8) + ((is.read() & 0xff)));}
        catch(Exception ex){ ex.printStackTrace(); }
        return -1;
    }

    public static short readByte(InputStream is) throws IOException{
        // The signed byte is widened, so 0xFF gives -1.
        return (short)readBytes(is,1)[0];
    }
   
    /**
     * Reads up to bytes bytes in chunks of at most 1024. At end of stream the rest stays zero; a
     * read exception returns null.
     */
    public static byte[] readBytes(InputStream is,int bytes){
      byte[] data = new byte[bytes];
      byte[] tmp = null;
      int numRead = 0;
      for( int i=0;i<data.length;i+=numRead ){
        int readRequest = 1024;
        // For example, 2500 bytes are read as 1024, 1024 and 452.
        if(i+1024<data.length){ tmp = new byte[readRequest]; }
        else{ tmp = new byte[data.length-i]; }
        numRead=0;
        try{ numRead = is.read(tmp); }
        catch(Exception ex){ return null; }
        if(numRead<=0){break;}
        System.arraycopy(tmp,0,data,i,numRead);
      }
      tmp = null;
      return data;
    }

  
public static void drawSprites(int[]objects,int f0,int f1, int[]p,boolean mirrA,boolean flip)
    {
        int clipY = 0;
        
                {	
                
                    
                    try {

                        for(int g=0;g<p.length;g+=7){
                              final int start    =g;
                              int atrib = p[start+4];
                              int l = p[start+0];
                              int t = p[start+1];
                              int w = p[start+2];
                              int h = p[start+3];
                              
                                // Attribute bit 0 toggles mirroring and bit 1 toggles flipping.
                                boolean mirrA2=((atrib&1)!=0)?(!mirrA):mirrA;
                                boolean flip2=((atrib&2)!=0)?(!flip):flip;
                                int wD=f0; //world distance
                                int hD=f1;
                                int wPlus;
                                int hPlus;
                                wPlus=(mirrA)?-p[start+5]:p[start+5];
                                hPlus=(flip)?-p[start+6]:p[start+6];
                                
                                wD=wD+wPlus-(mirrA2?w:0);//it'll be used as x
                                hD=hD+hPlus-(flip2?h:0);//it'll be used as y
      
                            // Only pieces overlapping the 176 x 208 screen below clipY get a clip.
                            if (hD+h >= clipY && hD < screenHeight && wD+w >= 0 && wD < screenWidth)  {



                                if (hD < clipY) //clipping
                                {
                                    currentGraphics.setClip(wD,clipY,w,h-clipY+hD);
                                    currentGraphics.clipRect(wD,clipY,w,h-clipY+hD);
                                }
                                else
                                {
                                    currentGraphics.setClip(wD,hD,w,h);
                                    currentGraphics.clipRect(wD,hD,w,h);
                                }
                                
                            }
                            
                             }


                         }
                        
                        catch(Exception e){}
                    }	
 
    }    
 /**
  * Frame layout: [0] = n, then 4n bytes, one byte, 4 bytes, the piece count at 1+4n+5, and 4-byte
  * pieces (index, attrib, dx, dy) from 1+4n+6. For example, n = 2 puts the count at 14 and the
  * first piece at 15.
  */
 public static void drawFrame(Image source, int x, int y, byte[]frame, short[][]boxes,
       boolean mirrX, boolean mirrY)
 {
  
 if (source==null)return;

        int clipY=0;


    boolean mirr;
    byte atrib;
    int sx, sy, offset, piece, w, h, xx, yy, trans;
    byte pieceCount=frame[1+4*frame[0]+1+4];
          for (int c=0;c<pieceCount;c++) {

                offset=1+4*frame[0]+1+1+4+c*4+0;
                atrib=frame[offset+1];

                piece = frame[offset+0];
                if(piece<0){
                    // Piece index is read unsigned, 0..255.
                    piece+=256;
                }
                 sx=boxes[piece][0];                   //source x
                 sy=boxes[piece][1];
                 w=boxes[piece][2];
                 h=boxes[piece][3];


                // Here bit 1 toggles horizontal and bit 0 vertical, the reverse of drawSprites().
                mirr=  (atrib&2)!=0?(!mirrX):mirrX;

                trans=0;
                
            boolean flipV;
            flipV=(atrib&1)!=0?(!mirrY):mirrY;
            // Mirroring reflects the piece offset about x, and the piece width is subtracted
            // below.
            xx=mirrX?(x-frame[offset+0+2]):(x+(frame[offset+0+2]));
            yy=mirrY?(y-frame[offset+1+2]):(y+(frame[offset+1+2]));

            if(mirr)
            {
                trans|=8192;
                //codes: 8192 = flip horizontal, 16384 = flip vertical
            xx-=w;
       
            // DirectGraphics flips the whole image, so the window moves to the mirrored column.
            // For example, width 128, sx 10 and w 16 give 102.
            sx=source.getWidth()-sx-w;
            }
            if(flipV)
            {
            yy-=h;
            trans|=16384;
            sy=source.getHeight()-sy-h;
         
            }

            // skip pieces outside the screen
            if (xx + w < 0 || xx >= screenWidth || yy + h < clipY || yy >= screenHeight)
            {
            continue;
            }
            // Trims the part above clipY and advances sy by the same amount, so the picture stays
            // aligned.
            if (yy < clipY)
            {
            int diff  =clipY-yy;
            sy  +=diff;
            h  -=diff;
            yy=clipY;
            }
            currentGraphics.setClip(xx,yy,w,h);
            currentGraphics.clipRect(xx,yy,w,h);

              if(trans==0){
              // 20 is Graphics.TOP | Graphics.LEFT.
              currentGraphics.drawImage(source,xx-sx,yy-sy, 20);
               }
             else
             {
                directGraphics.drawImage(source,xx-sx,yy-sy, 20,trans);
                 }
         }

 }
      
 
    public static final short readShortAt(byte[] uncompressed,int offset)
    {
        
        short short1;
        // Big-endian with unsigned bytes: 0x01, 0xFF give 511. Values above 0x7FFF wrap negative.
        short1=(short)uncompressed[offset++];
                 
        if(short1<0)
                          {
                             short1+=256;
                         }
        short1=(short)((short)(short1<<8)+uncompressed[offset]);
         if(uncompressed[offset]<0){
              short1+=256;
              }
         return short1;
    }   




   /**
    * Little-endian, the lowest byte at offset: 02 01 00 00 gives 258. This is the opposite order
    * from readInt().
    */
   static int readIntAt(byte[]uncompressed,int offset)
    {
       int value=0;
        for(int i=3;i>=0;i--){
            value<<=8;
            value+=uncompressed[i+offset];
            if(uncompressed[i+offset]<0){
              value+=256;
              }

        }
        return value;
    }
    
          /**
           * Blocks the caller and repaints once per level step; speed must be non-zero. For
           * example, speed 5 gives levels 0, 5, 10, 15, and speed -5 gives 15, 10, 5, 0.
           */
          public static void fadeTransition(int color, int speed)
        {
           fadeRow = new short[screenWidth];
        fading = true; // draw fading
        for (short l = (short) ((speed > 0) ? 0 : 15); l <= 15 && l >= 0; l += speed)
        {
        // color must fit in the low 12 bits, or it overlaps the level.
        short clr12 = (short) ((l << 12) | color);
         for (int x = 0; x < screenWidth; x++)
         {
         fadeRow[x] = clr12;
         }
        // The runner loops skip their own repaints while fading is true, so only these repaints
        // run.
        instance.repaint();
        instance.serviceRepaints();
        }
        fading = false;
        fadeRow = null;
        System.gc();
             
        }

private static void resetClip()
{
         
        if (fading)
        {
            //noclip
            currentGraphics.setClip(0, 0, screenWidth, screenHeight);
            
            for(int eraser=0;eraser<screenHeight;eraser++){
            }

        }
    } 
/**
 * Fills all 320 entries as 8 bands x 20 rows x (left, right). Each value is band*20 + (x-10)^2 +
 * random 0..49; for example, band 2 and x = 4 give 76 plus the random part.
 */
private static final void initStripes()
    {
        //store stripe points

        int index = 0;
        for (int band=0; band<8; band++) //this indicates the stripe (8 in total)
        {
            for (int x=0; x<20; x++) //this indicates coordinate
            {
                int safeX = x-10;
                if (safeX<0) safeX=-safeX;

                int A = band*20;
                int safeY = safeX*safeX;
                int C1 = Math.abs((random.nextInt())%50);
                int C2 = Math.abs((random.nextInt())%50);
                backgroundPoints[index++] = A+safeY+C1; //actual left point
                backgroundPoints[index++] = A+safeY+C2; //actual right point
            }
        }
    }
/**
 * Reads pairs in the same order initStripes() wrote them. numStripes must stay at or below 8, the
 * number of bands filled. All bands share rows 94..113, and later bands overdraw earlier ones.
 */
private final void drawStripes(Graphics g, int numStripes, int stripeTiltA)
    {
        int band;
        int index=0;
        for (band=0; band<numStripes; band++) //this indicates the stripe
        {
            g.setColor(bandColors[band]);
            for (int x=0; x<20; x++)
            {
                int A1 = backgroundPoints[index++]-stripeTiltA*10; //actual left point
                int A2 = screenWidth-backgroundPoints[index++]+stripeTiltA*10; //actual right point
                // A row is skipped when its left end is not left of its right end.
                if (A1<A2) g.drawLine(A1, 94+x, A2, 94+x);
            }
        }
    }
    
     private final void drawSplash(Graphics g)
    {
        Image i=null;
        try {
                     // On failure i stays null and is passed to drawImage as is.
                     i = Image.createImage("/logo.png");
                  } catch (Exception e){}
        
        // clear
        g.setClip(0,0,screenWidth,screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        
        

        // draw logo
        {
            
            g.drawImage(i,screenWidth / 2,screenHeight / 2, g.VCENTER | g.HCENTER);

            i = null;
            System.gc();
        }
    }
}
