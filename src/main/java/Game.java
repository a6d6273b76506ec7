/*
 * Starts the game once: creates the two 128x160 images and the font, loads both sprite sets and
 * floor 0 from resources, puts the hero and camera on tile (4,4) and shows World. World's key
 * handling and painting then work through these public statics. drawPanel and drawText paint a
 * panel or a text item over the map.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it loads floor 0, puts the hero on it and shows World. Game state is kept in public
 * statics, which TileMap reads while drawing.
 */
public final class Game extends MIDlet {

    public static TileMap map;
    public static World world;
    public static byte playerX,playerY;
    /**
     * 128x160 drawing surface, and the map without hero as drawView last saved it for floor
     * drawFloor and camera (viewX,viewY).
     */
    public static Image backBuffer,cachedView;
    public static byte drawFloor,viewX,viewY;
    public static byte stage;
    public static Renderer sprites;
    public static byte cellIndex,textPage,charsPerLine;
    public static Font font;

    protected void startApp() {
        // startApp can run again after a pause, and returning here keeps the floor, hero and event
        // state instead of reloading them.
        if(world!=null)return;
        backBuffer=Image.createImage(128,160);
        cachedView=Image.createImage(128,160);
        font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
        // nextItem pages dialogue by this value, so a page holds 2 x 8 = 16 characters.
        charsPerLine=8;
        try {
            TileMap.renderer=new Renderer("map",9);
            sprites=new Renderer("hero",16);
            map=new TileMap();
            map.load(getClass().getResourceAsStream("/floor0.bin"),(byte)0);
        } catch(IOException e) {
            // startApp cannot throw IOException, so a missing image or floor resource stops the
            // MIDlet with an unchecked exception.
            throw new RuntimeException(e.toString());
        }
        // 起始位置
        playerX=map.cameraX=4;
        playerY=map.cameraY=4;
        // No floor is cached yet, so the first frame redraws every tile.
        drawFloor=-1;
        world=new World();
        Display.getDisplay(this).setCurrent(world);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * A panel with corners (x1,y1) and (x2,y2): filled when fill is set, then outlined.
     */
    public static void drawPanel(Graphics g,int x1,int y1,int x2,int y2,boolean fill) {
        if(fill) {
            g.setColor(0x202050);
            g.fillRect(x1,y1,x2-x1,y2-y1);
        }
        // fillRect covers x1..x2-1 while drawRect outlines x1..x2 inclusive, so the outline drawn
        // after the fill sets both edges white.
        g.setColor(0xFFFFFF);
        g.drawRect(x1,y1,x2-x1,y2-y1);
    }

    /**
     * A text item over the map: a panel in the middle of the screen with the text centred in it.
     */
    public static void drawText(Graphics g,String text) {
        // Gives a 4-pixel margin on each side: text 40 wide gives w=48 and a panel from x 40 to
        // 88.
        int w=font.stringWidth(text)+8, h=font.getHeight()+8;
        drawPanel(g,(128-w)>>1,(160-h)>>1,(128+w)>>1,(160+h)>>1,true);
        g.setColor(0xFFFFFF);
        g.drawString(text,64,((160-h)>>1)+4,Graphics.TOP|Graphics.HCENTER);
    }
}
