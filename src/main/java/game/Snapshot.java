package game;

/**
 * Plain record of one game object's state.
 */
public class Snapshot {
    public short spriteIndex=-1;// sprite index
    public int kind=-1;         //type of obj
    public int wage=0;            //daily wage
    public int positionY=0;
    public int speedX=0;          //speed
    public int speedY=0;
    public int health=0;                //strength
    public int score=0;
    public int lives=0;
    public int timer=0;               //gen.Purpose vars
    public int stateTime=0;
    public int appeal=0;              //seventh supply kind
    public int animFrame=0;           //animationFrameIndex
    public int direction=0;
    public int copyNumber=1;          //copy of the same item or member, from 1
    public int flipFlags=0;           //defines effects
    public boolean active=false;             //active
    /**
     * Filled by saveStats() in field order from wage to appeal.
     */
    public int[] stats=new int[10];         //backup
    public byte group=-1;
    public int itemId=0;
    public int price=0;
    public int income=0;
    /**
     * Overwrites all 10 slots. spriteIndex, kind, animFrame, direction, copyNumber, flipFlags,
     * active and group are not saved.
     */
    public void saveStats(){
        stats[0]=wage;
        stats[1]=positionY;
        stats[2]=speedX;
        stats[3]=speedY;
        stats[4]=health;
        stats[5]=score;
        stats[6]=lives;
        stats[7]=timer;
        stats[8]=stateTime;
        stats[9]=appeal;
    }
}
