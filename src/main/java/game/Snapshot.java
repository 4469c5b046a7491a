package game;

/**
 * Plain record of one game object's state.
 */
public class Snapshot {
    public short spriteIndex=-1;// sprite index
    public int kind=-1;         //type of obj
    public int positionX=0;            //position
    public int positionY=0;
    public int speedX=0;          //speed
    public int speedY=0;
    public int health=0;                //strength
    public int score=0;
    public int lives=0;
    public int timer=0;               //gen.Purpose vars
    public int stateTime=0;
    public int stateId=0;
    public int animFrame=0;           //animationFrameIndex
    public int direction=0;
    public int scale=1;               //physical scale
    public int flipFlags=0;           //defines effects
    public boolean active=false;             //active
    /**
     * Filled by saveState() in field order from positionX to stateId.
     */
    public int[] saved=new int[10];         //backup
    public byte group=-1;
    /**
     * Overwrites all 10 slots. spriteIndex, kind, animFrame, direction, scale, flipFlags, active
     * and group are not saved.
     */
    public void saveState(){
        saved[0]=positionX;
        saved[1]=positionY;
        saved[2]=speedX;
        saved[3]=speedY;
        saved[4]=health;
        saved[5]=score;
        saved[6]=lives;
        saved[7]=timer;
        saved[8]=stateTime;
        saved[9]=stateId;
    }
}
