/*
 * Walks the hero on floor 0 after playing its opening NPC groups through with FIRE. Every hero
 * draw is recorded to check the two-frame step, blocked steps and the map edge. Keys go straight
 * to keyPressed on the test thread.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

public class WalkTest {

    @BeforeClass
    public static void start() throws Exception {
        StartTest.start();
        // floor 0 opens with its NPC groups; FIRE plays them through
        for(int i=0;i<20&&Game.world.currentIndex!=-1;++i)press(Canvas.FIRE,1);
        assertEquals(-1,Game.world.currentIndex);
    }

    private static void press(int action,int times) {
        for(int i=0;i<times;++i)Game.world.keyPressed(Game.world.getKeyCode(action));
    }

    private static String at() {
        return Game.playerX+","+Game.playerY+" camera "+Game.map.cameraX+","+Game.map.cameraY;
    }

    @Test
    public void keysWalkTheHeroOntoPassableTiles() throws Exception {
        // where the hero stands, and where the camera is, each time the hero is drawn
        final Vector frames=new Vector();
        // Each hero draw goes through Game.sprites, so this subclass logs the position and camera
        // at every frame.
        Game.sprites=new Renderer("hero",16) {
            public void drawSprite(Graphics g,int sprite,int x,int y) {
                frames.addElement(at()+" drawn at x "+x);
                super.drawSprite(g,sprite,x,y);
            }
        };
        assertEquals("4,4 camera 4,4",at());
        press(Canvas.UP,1);                 // (4,3) is 9
        assertEquals("4,4 camera 4,4",at());
        assertEquals(3,Game.world.direction);

        frames.removeAllElements();
        press(Canvas.LEFT,1);
        assertEquals("4,4 camera 3,4 drawn at x 49",frames.firstElement());
        assertEquals("3,4 camera 3,4 drawn at x 49",frames.lastElement());
        assertEquals(2,frames.size());
        assertEquals(1,Game.world.direction);
        assertEquals(3,Game.viewX);
        assertEquals(4,Game.viewY);

        // From 3,4, five steps would reach 8,4, which is impassable, so the hero stops at 7,4
        // after four steps.
        press(Canvas.RIGHT,5);              // (8,4) is 7
        assertEquals("7,4 camera 7,4",at());
        // Seven steps reach 0,4; the eighth would leave the map and only turns the hero.
        press(Canvas.LEFT,8);               // off the map past (0,4)
        assertEquals("0,4 camera 0,4",at());
        press(Canvas.DOWN,1);
        assertEquals("0,5 camera 0,5",at());
        assertEquals(7,Game.world.direction);
    }
}
