/*
 * Paints the floor through TileMap.drawCell and turns keys into either event paging or hero steps.
 * While currentIndex is not -1, keys only advance through the NPC groups' items, with
 * Game.cellIndex and Game.textPage as the position. Once the last group ends, arrow keys move the
 * hero and camera, and the map checks passability.
 */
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
    /**
     * The facing passed to drawCell: 0 until the first arrow key, then 1, 3, 5 or 7.
     */
    public byte direction;

    // The floor's NPC groups play in order as it opens.
    public World() {
        // A floor with no NPC groups leaves currentIndex at -1, so walking starts at once.
        if(Game.map.npcCount>0) {
            currentIndex=0;
            Game.cellIndex=0;
            Game.textPage=0;
        }
    }

    // The camera stands on the hero's tile, so the floor is drawn around the hero.
    protected void paint(Graphics g) {
        Game.map.drawCell(g,direction,Game.map.cameraX,Game.map.cameraY);
    }

    /**
     * LEFT, UP, RIGHT and DOWN step -x, -y, +x and +y with the directions 1, 3, 5 and 7. A step
     * onto a passable tile draws two frames: first the camera is on the target while the hero
     * still stands on the old tile (the mid-step frame), then the hero stands on the target. A
     * blocked step only turns the hero. While an item shows, only FIRE counts.
     */
    protected void keyPressed(int keyCode) {
        if(currentIndex!=-1) {
            if(getGameAction(keyCode)==FIRE)nextItem();
            return;
        }
        TileMap m=Game.map;
        int dx=0, dy=0;
        switch(getGameAction(keyCode)) {
            case LEFT: dx=-1; direction=1; break;
            case UP: dy=-1; direction=3; break;
            case RIGHT: dx=1; direction=5; break;
            case DOWN: dy=1; direction=7; break;
            default: return;
        }
        if(m.isPassable(Game.playerX+dx,Game.playerY+dy)) {
            m.cameraX=(byte)(Game.playerX+dx);
            m.cameraY=(byte)(Game.playerY+dy);
            repaint();
            // serviceRepaints paints now, before the hero's position changes. Without it the two
            // repaint requests could merge, and the mid-step frame would never show.
            serviceRepaints();
            Game.playerX=m.cameraX;
            Game.playerY=m.cameraY;
        }
        // Runs even for a blocked step, so the new facing is drawn.
        repaint();
        serviceRepaints();
    }

    /**
     * Turns a dialogue to its next page (2 x charsPerLine characters a page); otherwise shows the
     * group's next item, after its last item the next group, and after the last group none.
     */
    private void nextItem() {
        TileMap m=Game.map;
        byte id=m.cellItems[currentIndex][Game.cellIndex];
        if(m.itemKind[id]==6) {
            byte t=m.itemTextIndex[id];
            // drawCell shows a dialogue with its speaker's prefix: 布雷兹： or 墨菲斯特：
            if((Game.textPage+1)*Game.charsPerLine*2
                    <m.textEnd[t]-m.textStart[t]+1+(m.itemParam[id]==1?4:m.itemParam[id]==2?5:0)) {
                ++Game.textPage;
                repaint();
                return;
            }
        }
        Game.textPage=0;
        if(++Game.cellIndex>=m.cellItems[currentIndex].length) {
            Game.cellIndex=0;
            // Past the last group nothing shows, and keyPressed goes back to walking.
            if(++currentIndex>=m.npcCount)currentIndex=-1;
        }
        repaint();
    }
}
