// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: draws a flipped image
// through MIDP 2's Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
    private final Graphics graphics;

    DirectGraphics(Graphics graphics)
    {
        this.graphics = graphics;
    }

    /** manipulation: 8192 flips horizontally, 16384 vertically, both turn the image 180 degrees. */
    public void drawImage(Image image, int x, int y, int anchor, int manipulation)
    {
        int transform;
        switch (manipulation & (8192 | 16384))
        {
            case 8192:
                transform = Sprite.TRANS_MIRROR;
                break;
            case 16384:
                transform = Sprite.TRANS_MIRROR_ROT180;
                break;
            case 8192 | 16384:
                transform = Sprite.TRANS_ROT180;
                break;
            default:
                transform = Sprite.TRANS_NONE;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
}
