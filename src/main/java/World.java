import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The Canvas that Game shows: the floor around the hero, with the event item that is showing.
 */
public final class World extends Canvas {

    /**
     * The NPC group whose item is showing, -1 for none.
     */
    public byte currentIndex=-1;
    public byte direction;

    // The camera stands on the hero's tile, so the floor is drawn around the hero.
    protected void paint(Graphics g) {
        Game.map.drawCell(g,direction,Game.map.cameraX,Game.map.cameraY);
    }
}
