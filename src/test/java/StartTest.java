/*
 * Boots the real MIDlet in the headless emulator and checks the first screen: floor 0's size, the
 * hero on a passable tile under the camera, and the drawing cache recorded for that camera. It
 * also checks Renderer's rectangle tests against known sprite sizes. pixel reads a single RGB
 * value for these comparisons.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

public class StartTest {

    @BeforeClass
    public static void start() throws InterruptedException {
        Headless.main(new String[]{"--appclassloader","system","Game"});
        // Display.setCurrent shows World on the emulator's event thread
        for(int i=0;i<100&&!Game.world.isShown();++i)Thread.sleep(20);
        Game.world.serviceRepaints();
    }

    static int pixel(Image im,int x,int y) {
        int[] p=new int[1];
        im.getRGB(p,0,1,x,y,1,1);
        // The mask drops the alpha byte, so pixels compare as plain 0xRRGGBB.
        return p[0]&0xFFFFFF;
    }

    @Test
    public void gameShowsFloor0AroundTheHero() throws Exception {
        TileMap m=Game.map;
        assertEquals(10,m.width);
        assertEquals(3,m.objectCount);
        assertTrue(Game.world.isShown());
        assertTrue(m.isPassable(Game.playerX,Game.playerY));
        assertEquals(Game.playerX,m.cameraX);
        assertEquals(Game.playerY,m.cameraY);

        Game.world.paint(Image.createImage(128,160).getGraphics());
        // the right end of the hero's own tile, beside the hero
        int tile=pixel(Image.createImage("/map"+m.tileGrid[Game.playerX][Game.playerY]+".png"),0,0);
        assertEquals(tile,pixel(Game.backBuffer,78,66));
        // After a paint, the cache belongs to floor 0 at the camera's tile.
        assertEquals(0,Game.drawFloor);
        assertEquals(m.cameraX,Game.viewX);
        assertEquals(m.cameraY,Game.viewY);
    }

    @Test
    public void spriteRectangles() {
        Renderer r=TileMap.renderer;
        // a 32x16 tile drawn at (0,0) covers 0..31 by 0..15; a 32x32 object stands 16 higher
        assertTrue(r.spriteInRect(0,0,0,0,0,31,15));
        assertFalse(r.spriteInRect(0,0,0,1,0,31,15));
        assertFalse(r.spriteInRect(7,0,0,0,0,31,15));
        assertTrue(r.spriteInRect(7,0,0,0,-16,31,15));
        assertTrue(r.spriteHitsRect(0,0,0,31,15,40,40));
        // Tile 0's right edge is x 31, so a rectangle starting at x 32 misses it.
        assertFalse(r.spriteHitsRect(0,0,0,32,0,40,40));
        assertTrue(r.spriteHitsRect(7,0,0,0,-16,0,-16));
        assertFalse(r.spriteHitsRect(7,0,0,0,-20,40,-17));
    }
}
