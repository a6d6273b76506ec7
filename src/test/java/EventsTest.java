/*
 * Drives World's event paging on floor 0 through real key codes, and checks what paint draws for a
 * text item and a message item. Both tests share the static game state started by StartTest.start.
 * The paint test sets its own group and item and restores them afterwards.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class EventsTest {

    @BeforeClass
    public static void start() throws Exception {
        StartTest.start();
    }

    private static String press(int action) {
        Game.world.keyPressed(Game.world.getKeyCode(action));
        // Group, item and page as one string, so each press is checked in one assertion.
        return Game.world.currentIndex+" "+Game.cellIndex+" "+Game.textPage;
    }

    @Test
    public void fireTurnsPagesThenItemsThenGroups() {
        // group, item, page: 布雷兹's one-page line, then 墨菲斯特's two pages
        assertEquals("0 1 0",press(Canvas.FIRE));
        assertEquals("0 1 1",press(Canvas.FIRE));
        assertEquals("1 0 0",press(Canvas.FIRE));
        // Arrow keys are ignored while an item shows, so the hero stays at x 4.
        assertEquals("1 0 0",press(Canvas.LEFT));
        assertEquals(4,Game.playerX);
        assertEquals("1 1 0",press(Canvas.FIRE));
        assertEquals("-1 0 0",press(Canvas.FIRE));
        // With no item showing, the same key now walks the hero one tile.
        press(Canvas.LEFT);
        assertEquals(3,Game.playerX);
    }

    @Test
    public void textShowsOverTheMapAndMessageInsteadOfIt() {
        byte group=Game.world.currentIndex, item=Game.cellIndex;
        Image screen=Image.createImage(128,160);
        Graphics g=screen.getGraphics();
        Game.world.currentIndex=1;

        Game.cellIndex=0;                   // kind 7: drawText's panel in the middle of the map
        Game.world.paint(g);
        assertEquals(StartTest.pixel(Game.backBuffer,64,20),StartTest.pixel(screen,64,20));
        int w=Game.font.stringWidth("得到了钥匙")+8;
        // Row 80 lies inside the panel for any font height, since the panel spans (160-h)>>1 to
        // (160+h)>>1. Its left column is outline white, and two pixels in is the fill colour.
        assertEquals(0xFFFFFF,StartTest.pixel(screen,(128-w)>>1,80));
        assertEquals(0x202050,StartTest.pixel(screen,((128-w)>>1)+2,80));

        Game.cellIndex=1;                   // kind 8: white frame, grey panel, no map drawn
        Graphics b=Game.backBuffer.getGraphics();
        b.setColor(0x123456);
        b.fillRect(0,0,128,160);
        Game.world.paint(g);
        // backBuffer still holds the colour filled just before, which shows the map was not
        // redrawn for this item.
        assertEquals(0x123456,StartTest.pixel(Game.backBuffer,64,80));
        assertEquals(0xFFFFFF,StartTest.pixel(screen,1,1));
        assertEquals(0x7F7F7F,StartTest.pixel(screen,120,150));

        Game.world.currentIndex=group;
        Game.cellIndex=item;
    }
}
