/*
 * Loads each numbered image once and places sprites on a shared grid cell. It also tests a
 * sprite's drawn area against a pixel rectangle, either fully inside or overlapping.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A numbered set of sprites, loaded from /name0.png, /name1.png and so on. Every sprite drawn at
 * (x,y) has its bottom centre at (x+16,y+16), so a 32x16 floor tile has its top-left on (x,y) and
 * a taller sprite stands on that cell. Rectangle bounds are inclusive screen pixels.
 */
public class Renderer {

    private Image[] images;

    public Renderer(String name,int count) throws IOException {
        // Sprite numbers run 0..count-1, and drawSprite and both rectangle tests index this array
        // directly.
        images=new Image[count];
        for(int i=0;i<count;++i)
            images[i]=Image.createImage("/"+name+i+".png");
    }

    public void drawSprite(Graphics g,int sprite,int x,int y) {
        g.drawImage(images[sprite],x+16,y+16,Graphics.BOTTOM|Graphics.HCENTER);
    }

    // 圖塊完全在矩形內
    public boolean spriteInRect(int sprite,int x,int y,int x1,int y1,int x2,int y2) {
        // For sprite 0, 32x16, at (0,0): l=16-16=0 and t=16-16=0, so it spans 0..31 by 0..15. The
        // bottom edge is always y+15, whatever the height.
        int l=x+16-(images[sprite].getWidth()>>1), t=y+16-images[sprite].getHeight();
        return l>=x1&&t>=y1&&l+images[sprite].getWidth()-1<=x2&&y+15<=y2;
    }

    // 圖塊與矩形重疊
    public boolean spriteHitsRect(int sprite,int x,int y,int x1,int y1,int x2,int y2) {
        int l=x+16-(images[sprite].getWidth()>>1), t=y+16-images[sprite].getHeight();
        return l<=x2&&t<=y2&&l+images[sprite].getWidth()-1>=x1&&y+15>=y1;
    }
}
