/*
 * Loads one floor's map from a packed binary stream and draws it as an isometric view on a 128 by
 * 160 pixel screen, together with the walking character and any message tied to the current cell.
 * load must run first: it fills the tile grid and the object, actor, item, group and text tables
 * that isPassable, drawView and drawCell later read. drawView renders into Game.backBuffer,
 * reusing Game.cachedView when the camera has moved at most one tile since that snapshot was
 * taken. It then overlays the character, repaints objects that should cover it, and copies the
 * buffer to the screen. drawCell looks up the current cell's item and either draws the map with a
 * dialogue or text box over it, or replaces the map with a full-screen message wrapped by
 * wrapText.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * All tables are public arrays replaced by load. cameraX, cameraY and animFrame are never set by
 * load, and extraIdA, extraIdB and extraGroup keep their previous values when the extra-group byte
 * is zero or negative.
 */
public final class TileMap {

    /**
     * Map size in cells, read as signed bytes, so at most 127 per axis; a negative value makes the
     * array allocation in load throw NegativeArraySizeException.
     */
    public byte width;      // X
    public byte height;     // Y
    /**
     * Indexed [x][y] with 4-bit values 0 to 15. isPassable treats values below 7 as walkable,
     * while drawView draws sprite value & 7 and skips cells whose low three bits are 7, so 9 is
     * blocked yet drawn as sprite 1, and 15 is blocked and invisible.
     */
    public byte[][] tileGrid;

    public byte objectCount;
    /**
     * Parallel arrays of length objectCount: tile position, renderer sprite index, and a flag
     * where only positive values make the object drawn and occluding.
     */
    public byte[] objX,objY,objSprite,objActive;

    /**
     * Tile that projects to the screen anchor in drawView; it is compared with Game.viewX and
     * Game.viewY to decide whether the cached view can be reused.
     */
    public byte cameraX;     // 起始點X
    public byte cameraY;     // 起始點Y

    /**
     * Number of groups; npcPrimary, cellItems and npcKind all get this length, and drawCell
     * indexes cellItems by Game.world.currentIndex.
     */
    public byte npcCount;
    private byte actorCount;
    private byte itemCount;
    private byte textCount;
    /**
     * Per group, a byte list whose length comes from the stream; load stores it without
     * interpreting it.
     */
    public byte[][] npcPrimary;
    /**
     * Per group, the item id of each cell; an entry indexes itemKind, itemParam and, for dialogue,
     * itemTextIndex.
     */
    public byte[][] cellItems;

    public byte[] npcKind;
    /**
     * actorKind and actorParam have actorCount entries, with actorParam staying 0 for kind 1; each
     * flag array has its own stream-given length.
     */
    public byte[] actorKind,actorParam,actorFlagA,actorFlagB,actorFlagC;
    /**
     * Same layout as the actor columns; itemParam stays 0 for kinds 1 and 0x10, and itemTextIndex
     * picks the text entry for kind 6 dialogue.
     */
    public byte[] itemKind,itemParam,itemTextIndex,itemFlagB,itemFlagC;
    /**
     * All text entries joined by '|' separators; entry k is textData.substring(textStart[k],
     * textEnd[k]+1), the end bound being inclusive.
     */
    public String textData;
    public short[] textStart;
    public short[] textEnd;
    /**
     * After load, the low nibble of the stream byte, the number of pairs in extraIdA and extraIdB;
     * extraGroup holds the high nibble.
     */
    public byte extraCount;
    public byte extraGroup;
    public byte[] extraIdA;
    public byte[] extraIdB;
    /**
     * Animation counter advanced by each drawView call that draws the character; the animated
     * branches reset it to 0 at the end of each cycle.
     */
    public byte animFrame;
    /**
     * Static, so shared by every map, and must be assigned before drawView runs; tile values and
     * objSprite entries are its sprite indices.
     */
    public static Renderer renderer;
    /**
     * Floor number given to load; drawView compares it with Game.drawFloor, so a floor change
     * forces a full redraw and a new snapshot.
     */
    private byte floor;
    /**
     * Diagnostic strings holding the last measured duration in milliseconds of each drawing stage;
     * drawBufTiming and drawTiledTiming change only on the path that reuses the snapshot.
     */
    public static String drawBufTiming="0";
    public static String drawTiledTiming="0";
    public static String drawObjectTiming="0";
    public static String saveBufferTiming="0";
    public static String drawPeopleTiming="0";
    public static String drawScreenTiming="0";

    /**
     * Reads the sections in fixed order: size, packed tiles, objects, actors, items, groups, text,
     * extra group. Every count is one signed byte except the text size; a truncated stream ends in
     * EOFException from DataInputStream, leaving the fields partly replaced.
     */
    public void load(InputStream stream,byte floor) throws IOException {
        this.floor=floor;
        DataInputStream in = new DataInputStream(stream);

        width = in.readByte();
        height = in.readByte();

        tileGrid=new byte[width][height];
        // 每格 4 位元，兩格一個位元組
        byte[] packedGrid=new byte[(width * height + 1)>>1];
        in.readFully(packedGrid);
        // mark is the byte being consumed and toggle says whether its high nibble comes next.
        // toggle is not reset per row, so rows are not byte-aligned: with width 3 the second row
        // starts in the low nibble of byte 1.
        int mark=0, toggle=1;
        // Cells are stored row by row, y outer and x inner, even though tileGrid is indexed
        // [x][y].
        for(byte j=0;j<height;++j){
            for(byte i=0;i<width;++i){
                // The byte is sign-extended before shifting, hence >>> plus the 0xf mask; 0xA5
                // yields 10 then 5.
                tileGrid[i][j]=toggle!=0?(byte)((packedGrid[mark]>>>4)&0xf):(byte)(packedGrid[mark]&0xf);
                toggle=toggle==0?1:0;
                // Move to the next byte only after its low nibble has been used.
                if(toggle!=0)++mark;
            }
        }

        // 物件
        objectCount = in.readByte();
        // Each object takes four bytes: x, y, sprite, active.
        objX = new byte[objectCount];
        objY = new byte[objectCount];
        objSprite = new byte[objectCount];
        objActive = new byte[objectCount];
        for (int i = 0; i < objectCount; i++) {
            objX[i] = in.readByte();
            objY[i] = in.readByte();
            objSprite[i] = in.readByte();
            objActive[i] = in.readByte();
        }

        // 角色記錄
        actorCount = in.readByte();
        // The three flag lengths come before any actor record. Actors at or beyond a length carry
        // no byte for that array, and entries beyond actorCount are never read and stay 0.
        byte actorFlagACount = in.readByte();
        byte actorFlagBCount = in.readByte();
        byte actorFlagCCount = in.readByte();
        actorKind=new byte[actorCount];
        actorParam=new byte[actorCount];
        actorFlagA = new byte[actorFlagACount];
        actorFlagB = new byte[actorFlagBCount];
        actorFlagC = new byte[actorFlagCCount];
        for(byte i=0;i<actorCount;++i){
            actorKind[i]=in.readByte();
            if (actorKind[i] != 1) { // 非1才會存在這部分
                actorParam[i] = in.readByte();
            }
            // Flag bytes are interleaved in each actor's record, after its kind and optional
            // parameter, not stored as separate blocks.
            if(i<actorFlagACount){
                actorFlagA[i]=in.readByte();
            }
            if(i<actorFlagBCount){
                actorFlagB[i]=in.readByte();
            }
            if(i<actorFlagCCount){
                actorFlagC[i]=in.readByte();
            }
        }

        // 事件項目
        itemCount = in.readByte();
        // itemTextIndex gets its own length, like the two flag columns that follow.
        byte itemTextCount = in.readByte();
        byte itemFlagBCount = in.readByte();
        byte itemFlagCCount = in.readByte();
        itemKind=new byte[itemCount];
        itemParam=new byte[itemCount];
        itemTextIndex=new byte[itemTextCount];
        itemFlagB = new byte[itemFlagBCount];
        itemFlagC = new byte[itemFlagCCount];
        for(byte i=0;i<itemCount;++i){
            itemKind[i]=in.readByte();
            // Kinds 1 and 0x10 carry no parameter byte.
            if (itemKind[i] != 1 && itemKind[i] != 0x10) {
                itemParam[i] = in.readByte();
            }
            if(i<itemTextCount){
                itemTextIndex[i]=in.readByte();
            }
            if(i<itemFlagBCount){
                itemFlagB[i]=in.readByte();
            }
            if(i<itemFlagCCount){
                itemFlagC[i]=in.readByte();
            }
        }

        // 子群
        npcCount = in.readByte();
        // Each group record is its kind, a counted list for npcPrimary, then a counted list of
        // cell item ids.
        npcPrimary=new byte[npcCount][];
        cellItems=new byte[npcCount][];
        npcKind=new byte[npcCount];
        for(byte i=0;i<npcCount;++i){
            npcKind[i]=in.readByte();
            byte primaryCount = in.readByte();
            npcPrimary[i]=new byte[primaryCount];
            for(byte j=0;j<primaryCount;++j){
                npcPrimary[i][j]=in.readByte();
            }
            byte cellItemCount = in.readByte();
            cellItems[i] = new byte[cellItemCount];
            for (byte j = 0; j < cellItemCount; ++j) {
                cellItems[i][j] = in.readByte();
            }
        }

        // 文字事件表
        textCount = in.readByte();
        // Big-endian unsigned 16-bit byte count, so up to 65535; it must be even because
        // characters are read in pairs.
        int size = (in.readUnsignedByte() << 8) + in.readUnsignedByte();
        // One slot more than textCount: the text may contain at most textCount separators,
        // otherwise the index arrays overflow.
        textStart=new short[textCount+1];
        textEnd=new short[textCount+1];
        byte[] textBytes=new byte[size];
        in.readFully(textBytes);
        StringBuffer buff=new StringBuffer();
        // Each pair is a big-endian UTF-16 code unit. The high byte is signed, but the char cast
        // keeps only the low 16 bits, so 0x80 0x41 still gives 0x8041; the low byte is masked to
        // avoid sign extension.
        for(int i=0;i<size;i+=2){
            buff.append((char)((textBytes[i]<<8)+(textBytes[i+1]&0xff)));
        }
        textData=new String(buff);
        // start is the index of the last separator seen; -1 makes the first entry begin at 0.
        byte entry=0;
        short start=-1;
        for(short i=0; i<size>>1;++i) {
            // For "AB|C" the separator at 2 gives entry 0 the bounds 0..1 and sets start to 2, and
            // the closing step gives entry 1 the bounds 3..3. Adjacent separators give an empty
            // entry whose end is one below its start.
            if(buff.charAt(i)=='|'){
                textStart[entry]=(short)(start+1);
                textEnd[entry]=(short)(i-1);
                ++entry; start=i;
            }
        }
        // The text after the last separator, or the whole text when there is none, becomes the
        // final entry.
        textStart[entry]=(short)(start+1);
        textEnd[entry]=(short)((size>>1)-1);

        // 補充 group
        extraCount = in.readByte();
        // A zero or negative byte means no extra data: nothing more is read.
        if(extraCount>0) {
            // Group and count share the byte's nibbles: 0x23 gives group 2 and 3 id pairs, six
            // further bytes.
            extraGroup = (byte) (extraCount >> 4);
            extraCount = (byte) (extraCount & 0xF);
            extraIdA = new byte[extraCount];
            extraIdB = new byte[extraCount];
            for (byte i = 0; i < extraCount; ++i) {
                extraIdA[i] = in.readByte();
                extraIdB[i] = in.readByte();
            }
        }
    }

    // 判斷座標是否可以通過
    public boolean isPassable(int x,int y) {
        // Out-of-range coordinates count as blocked, so neighbours can be probed without a
        // separate bounds check.
        if(x<0||y<0||x>=width||y>=height)return false;
        // Only tile values 0 to 6 are walkable.
        return tileGrid[x][y]<7;
    }

    /**
     * Needs Game.backBuffer, renderer and Game.sprites to exist; it reads and updates the shared
     * snapshot state Game.cachedView, Game.viewX, Game.viewY and Game.drawFloor, and (x,y) with
     * direction place the character.
     */
    private void drawView(Graphics g,int direction,int x,int y) {
        byte baseX=0, baseY=0;
        int atPlayer=0;
        // On the player's tile the map uses the plain anchor (49,64). Otherwise an odd direction
        // shifts it half a tile step: 3 gives (57,60), 5 gives (57,68), 1 gives (41,60), 7 gives
        // (41,68); any other direction keeps (49,64).
        if(Game.playerX==x&&Game.playerY==y) {
            baseX=49;
            baseY=64;
            atPlayer=1;
        }else{
            baseX=49;
            if(direction==3||direction==5)
                baseX+=8;
            if(direction==1||direction==7)
                baseX-=8;
            baseY=64;
            if(direction==3||direction==1)
                baseY-=4;
            if(direction==5||direction==7)
                baseY+=4;
        }



        // 繪製區塊
        long dbt0=System.currentTimeMillis();
        // The back buffer is cleared first, and each layer below is painted over the previous one.
        Graphics gs=Game.backBuffer.getGraphics();
        gs.setColor(0);
        gs.fillRect(0,0,128,160);
        // Full redraw when there is no snapshot, the floor changed, or the camera is more than one
        // step from the snapshot in Manhattan distance, e.g. a move of (1,1); a single orthogonal
        // step reuses the snapshot.
        if(Game.cachedView==null||Game.drawFloor!=floor||Math.abs(Game.viewX-cameraX)+Math.abs(Game.viewY-cameraY)>1){
            // Isometric projection: cell (i,j) lands at baseX+16(i-cameraX)-16(j-cameraY),
            // baseY+8(i-cameraX)+8(j-cameraY), so cell (cameraX+1, cameraY) sits at (65,72) with
            // the plain anchor.
            for(byte i=0;i<width;++i) {
                for(byte j=0;j<height;++j){
                    if((tileGrid[i][j]&7)!=7)
                        renderer.drawSprite(gs, (tileGrid[i][j]&7),
                                baseX+((i-cameraX)<<4)-((j-cameraY)<<4),
                                baseY+((i-cameraX)<<3)+((j-cameraY)<<3));
                }
            }
            // Objects are painted after all tiles so they cover them.
            for(byte i=0;i<objectCount;++i){
                if(objActive[i]>0) {
                    renderer.drawSprite(gs, objSprite[i],
                            baseX+((objX[i]-cameraX)<<4)-((objY[i]-cameraY)<<4),
                            baseY+((objX[i]-cameraX)<<3)+((objY[i]-cameraY)<<3));
                }
            }
        } else {
            int drawn=0;
            // Offset of the snapshot relative to the current camera by the same projection: viewX
            // = cameraX+1 places it at (16,8), viewY = cameraY-1 at (16,-8).
            byte shiftX=(byte)(((Game.viewX-cameraX)<<4)-((Game.viewY-cameraY)<<4));
            byte shiftY=(byte)(((Game.viewX-cameraX)<<3)+((Game.viewY-cameraY)<<3));
            // The snapshot was taken at the plain anchor, so off the player tile it gets the same
            // half-step nudge as baseX and baseY.
            if(atPlayer==0){
                shiftX=(byte)(shiftX-(direction==1?8:0)-(direction==7?8:0)+(direction==3?8:0)+(direction==5?8:0));
                shiftY=(byte)(shiftY-(direction==1?4:0)+(direction==7?4:0)-(direction==3?4:0)+(direction==5?4:0));
            }
            // 清除 backbuffer
            gs.setColor(0);
            gs.fillRect(0,0,128,160);
            // Reusing the snapshot avoids repainting every tile; only the strip it leaves
            // uncovered is filled in below.
            gs.drawImage(Game.cachedView,shiftX,shiftY,Graphics.TOP|Graphics.LEFT);
            drawBufTiming="drawBufG: "+(System.currentTimeMillis()-dbt0);
            dbt0=System.currentTimeMillis();
            // With zero shift the snapshot covers the whole screen and no tile is repainted.
            if(shiftX!=0||shiftY!=0) {
                for(byte i=0;i<width;++i) {
                    for(byte j=0;j<height;++j){
                        if((tileGrid[i][j]&7)!=7) {
                            short tdx=(short)(baseX+((i-cameraX)<<4)-((j-cameraY)<<4));
                            short tdy=(short)(baseY+((i-cameraX)<<3)+((j-cameraY)<<3));
                            // Each test skips tiles anchored inside the area the shifted snapshot
                            // already supplies for that move; after viewX > cameraX the snapshot
                            // sits at (16,8), so tiles anchored at x >= 16 and y >= 8 are not
                            // repainted. 89 and 134 bound the opposite edges.
                            if((Game.viewX>cameraX)&&(tdx>=16)&&(tdy>=8))
                                continue;
                            if((Game.viewY<cameraY)&&(tdx>=16)&&(tdy<134))
                                continue;
                            if((Game.viewX<cameraX)&&(tdx<89)&&(tdy<134))
                                continue;
                            if((Game.viewY>cameraY)&&(tdx<89)&&(tdy>=8))
                                continue;
                            renderer.drawSprite(gs, (tileGrid[i][j]&7),tdx,tdy);
                        }
                    }
                }
            }
            drawTiledTiming="drawTiled: "+(System.currentTimeMillis()-dbt0);
            dbt0=System.currentTimeMillis();
            // Objects are reconsidered only when camera or floor differ from the snapshot;
            // otherwise the snapshot already contains them.
            if(Game.viewX!=cameraX||Game.viewY!=cameraY||Game.drawFloor!=floor) {
                for(byte i=0;i<objectCount;++i){

                    if(objActive[i]>0) {
                        short tdx=(short)(baseX+((objX[i]-cameraX)<<4)-((objY[i]-cameraY)<<4));
                        short tdy=(short)(baseY+((objX[i]-cameraX)<<3)+((objY[i]-cameraY)<<3));
                        // Until the first object is painted, objects that renderer.spriteInRect
                        // reports inside the area the snapshot covers for this move are skipped.
                        if(drawn==0){
                            if(((Game.viewX>cameraX)&&renderer.spriteInRect( objSprite[i], tdx, tdy, 16, 8, 127, 159))||
                                    ((Game.viewY<cameraY)&&renderer.spriteInRect( objSprite[i], tdx, tdy, 16, 0, 127, 143))||
                                    ((Game.viewX<cameraX)&&renderer.spriteInRect( objSprite[i], tdx, tdy, 0, 0, 97, 143))||
                                    ((Game.viewY>cameraY)&&renderer.spriteInRect( objSprite[i], tdx, tdy, 0, 8, 97, 159)))
                                continue;
                        }
                        // Once one object is painted, every later active object is painted too,
                        // keeping later objects above earlier ones in list order.
                        drawn=1;
                        renderer.drawSprite(gs, objSprite[i],tdx,tdy);
                    }
                }
            }
        }
        // The snapshot is refreshed only on the player tile after a camera or floor change. It is
        // taken before the character is drawn, so it holds just tiles and objects, and the view
        // fields are updated so the next call compares against it.
        if(atPlayer!=0&&(Game.viewX!=cameraX||Game.viewY!=cameraY||Game.drawFloor!=floor)) {
            Game.drawFloor=floor;
            Game.viewX=cameraX;
            Game.viewY=cameraY;
            // Shows the map layer at once, before it is copied into the cache.
            g.drawImage(Game.backBuffer,0,0,Graphics.TOP|Graphics.LEFT);
            drawObjectTiming="drawObject: "+(System.currentTimeMillis()-dbt0);
            dbt0=System.currentTimeMillis();
            Game.cachedView.getGraphics().drawImage(Game.backBuffer,0,0,Graphics.TOP|Graphics.LEFT);
            saveBufferTiming="Save SB: "+(System.currentTimeMillis()-dbt0);
            dbt0=System.currentTimeMillis();
        }


        {
            // ySpec stays 0, so the 64-ySpec and 64+ySpec positions equal 64.
            int ySpec=0;
            // 繪製主角
            if((x>=0)&&(y>=0)&&(x<width)&&(y<height)) {
                // A position outside the map draws no character and leaves animFrame unchanged.
                ++animFrame;
                // The stage above 2 and the stage at most 1 use the same frame cycles and differ
                // only in pixel nudges; stage 2 draws sprite number direction without animation,
                // and nothing on that path resets animFrame.
                if(Game.stage > 2){
                    // Directions 0-1, 2-3, 4-5 and 6-7 select sprite groups starting at 0, 4, 8
                    // and 12; direction 8 or above draws nothing, a negative one uses the first
                    // group.
                    if(direction<2) {
                        // Standing: animFrame 1 shows the base sprite, 2 and 3 show base+1, and 4
                        // shows the base sprite and resets, a four-call cycle base, base+1,
                        // base+1, base.
                        if(atPlayer!=0) {
                            if(animFrame<2)
                                Game.sprites.drawSprite(gs,0,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        64+((x-cameraX)<<3)+((y-cameraY)<<3));
                            else if(animFrame<4)
                                Game.sprites.drawSprite(gs,1,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        64-ySpec+((x-cameraX)<<3)+((y-cameraY)<<3));
                            else {
                                animFrame=0;
                                Game.sprites.drawSprite(gs,0,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        64+((x-cameraX)<<3)+((y-cameraY)<<3));
                            }
                        } else {
                            // Walking: animFrame 1 shows base+2, 2 and 3 base+3, 4 and 5 base+1,
                            // and 6 shows base+2 and resets, a six-call cycle.
                            if(animFrame<2)
                                Game.sprites.drawSprite(gs,2,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        66+((x-cameraX)<<3)+((y-cameraY)<<3));
                            else if(animFrame<4)
                                Game.sprites.drawSprite(gs,3,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        64+((x-cameraX)<<3)+((y-cameraY)<<3));
                            else if(animFrame<6)
                                Game.sprites.drawSprite(gs,1,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        64+ySpec+((x-cameraX)<<3)+((y-cameraY)<<3));
                            else {
                                Game.sprites.drawSprite(gs,2,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        66+((x-cameraX)<<3)+((y-cameraY)<<3));
                                animFrame=0;
                            }
                        }

                    } else if(direction<4) {
                        if(atPlayer!=0) {
                            if(animFrame<2)
                                Game.sprites.drawSprite(gs,4,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        64+((x-cameraX)<<3)+((y-cameraY)<<3));
                            else if(animFrame<4)
                                Game.sprites.drawSprite(gs,5,
                                        48+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        64-ySpec+((x-cameraX)<<3)+((y-cameraY)<<3));
                            else {
                                animFrame=0;
                                Game.sprites.drawSprite(gs,4,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        64+((x-cameraX)<<3)+((y-cameraY)<<3));
                            }
                        } else {
                            if(animFrame<2)
                                Game.sprites.drawSprite(gs,6,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        64+((x-cameraX)<<3)+((y-cameraY)<<3));
                            else if(animFrame<4)
                                Game.sprites.drawSprite(gs,7,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        62+((x-cameraX)<<3)+((y-cameraY)<<3));
                            else if(animFrame<6)
                                Game.sprites.drawSprite(gs,5,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        64+ySpec+((x-cameraX)<<3)+((y-cameraY)<<3));
                            else {
                                Game.sprites.drawSprite(gs,6,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        64+((x-cameraX)<<3)+((y-cameraY)<<3));
                                animFrame=0;
                            }
                        }
                    } else if(direction<6) {
                        if(atPlayer!=0) {
                            if(animFrame<2)
                                Game.sprites.drawSprite(gs,8,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        64+((x-cameraX)<<3)+((y-cameraY)<<3));
                            else if(animFrame<4)
                                Game.sprites.drawSprite(gs,9,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        64-ySpec+((x-cameraX)<<3)+((y-cameraY)<<3));
                            else {
                                animFrame=0;
                                Game.sprites.drawSprite(gs,8,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        64+((x-cameraX)<<3)+((y-cameraY)<<3));
                            }
                        } else {
                            if(animFrame<2)
                                Game.sprites.drawSprite(gs,10,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        64+((x-cameraX)<<3)+((y-cameraY)<<3));
                            else if(animFrame<4)
                                Game.sprites.drawSprite(gs,11,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        64+((x-cameraX)<<3)+((y-cameraY)<<3));
                            else if(animFrame<6)
                                Game.sprites.drawSprite(gs,9,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        64+ySpec+((x-cameraX)<<3)+((y-cameraY)<<3));
                            else {
                                Game.sprites.drawSprite(gs,10,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        64+((x-cameraX)<<3)+((y-cameraY)<<3));
                                animFrame=0;
                            }
                        }

                    } else if(direction<8) {
                        if(atPlayer!=0) {
                            if(animFrame<2)
                                Game.sprites.drawSprite(gs,12,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        64+((x-cameraX)<<3)+((y-cameraY)<<3));
                            else if(animFrame<4)
                                Game.sprites.drawSprite(gs,13,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        64-ySpec+((x-cameraX)<<3)+((y-cameraY)<<3));
                            else {
                                animFrame=0;
                                Game.sprites.drawSprite(gs,12,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        64+((x-cameraX)<<3)+((y-cameraY)<<3));
                            }
                        } else {
                            // In this group the base+2 and base+1 walking frames are drawn at x 51
                            // instead of 49.
                            if(animFrame<2)
                                Game.sprites.drawSprite(gs,14,
                                        51+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        66+((x-cameraX)<<3)+((y-cameraY)<<3));
                            else if(animFrame<4)
                                Game.sprites.drawSprite(gs,15,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        64+((x-cameraX)<<3)+((y-cameraY)<<3));
                            else if(animFrame<6)
                                Game.sprites.drawSprite(gs,13,
                                        51+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        64-ySpec+((x-cameraX)<<3)+((y-cameraY)<<3));
                            else {
                                Game.sprites.drawSprite(gs,14,
                                        51+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        66+((x-cameraX)<<3)+((y-cameraY)<<3));
                                animFrame=0;
                            }
                        }

                    }
                } else if(Game.stage == 2) {
                    Game.sprites.drawSprite(gs,direction,
                            49+((x-cameraX)<<4)-((y-cameraY)<<4),
                            64+((x-cameraX)<<3)+((y-cameraY)<<3));
                } else {
                    if(direction<2) {
                        if(atPlayer!=0) {
                            // Same cycles as the stage above 2, but standing base frames sit one
                            // pixel lower, at y 65.
                            if(animFrame<2)
                                Game.sprites.drawSprite(gs,0,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        65+((x-cameraX)<<3)+((y-cameraY)<<3));
                            else if(animFrame<4)
                                Game.sprites.drawSprite(gs,1,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        64-ySpec+((x-cameraX)<<3)+((y-cameraY)<<3));
                            else {
                                animFrame=0;
                                Game.sprites.drawSprite(gs,0,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        65+((x-cameraX)<<3)+((y-cameraY)<<3));
                            }
                        } else {
                            if(animFrame<2)
                                Game.sprites.drawSprite(gs,2,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        66+((x-cameraX)<<3)+((y-cameraY)<<3));
                            else if(animFrame<4)
                                Game.sprites.drawSprite(gs,3,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        64+((x-cameraX)<<3)+((y-cameraY)<<3));
                            else if(animFrame<6)
                                Game.sprites.drawSprite(gs,1,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        64+ySpec+((x-cameraX)<<3)+((y-cameraY)<<3));
                            else {
                                Game.sprites.drawSprite(gs,2,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        66+((x-cameraX)<<3)+((y-cameraY)<<3));
                                animFrame=0;
                            }
                        }

                    } else if(direction<4) {
                        if(atPlayer!=0) {
                            if(animFrame<2)
                                Game.sprites.drawSprite(gs,4,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        65+((x-cameraX)<<3)+((y-cameraY)<<3));
                            else if(animFrame<4)
                                Game.sprites.drawSprite(gs,5,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        64-ySpec+((x-cameraX)<<3)+((y-cameraY)<<3));
                            else {
                                animFrame=0;
                                Game.sprites.drawSprite(gs,4,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        65+((x-cameraX)<<3)+((y-cameraY)<<3));
                            }
                        } else {
                            if(animFrame<2)
                                Game.sprites.drawSprite(gs,6,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        64+((x-cameraX)<<3)+((y-cameraY)<<3));
                            else if(animFrame<4)
                                Game.sprites.drawSprite(gs,7,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        62+((x-cameraX)<<3)+((y-cameraY)<<3));
                            else if(animFrame<6)
                                Game.sprites.drawSprite(gs,5,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        64+ySpec+((x-cameraX)<<3)+((y-cameraY)<<3));
                            else {
                                Game.sprites.drawSprite(gs,6,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        64+((x-cameraX)<<3)+((y-cameraY)<<3));
                                animFrame=0;
                            }
                        }
                    } else if(direction<6) {
                        if(atPlayer!=0) {
                            if(animFrame<2)
                                Game.sprites.drawSprite(gs,8,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        65+((x-cameraX)<<3)+((y-cameraY)<<3));
                            else if(animFrame<4)
                                Game.sprites.drawSprite(gs,9,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        64-ySpec+((x-cameraX)<<3)+((y-cameraY)<<3));
                            else {
                                animFrame=0;
                                Game.sprites.drawSprite(gs,8,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        65+((x-cameraX)<<3)+((y-cameraY)<<3));
                            }
                        } else {
                            if(animFrame<2)
                                Game.sprites.drawSprite(gs,10,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        64+((x-cameraX)<<3)+((y-cameraY)<<3));
                            else if(animFrame<4)
                                Game.sprites.drawSprite(gs,11,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        64+((x-cameraX)<<3)+((y-cameraY)<<3));
                            else if(animFrame<6)
                                Game.sprites.drawSprite(gs,9,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        64+ySpec+((x-cameraX)<<3)+((y-cameraY)<<3));
                            else {
                                Game.sprites.drawSprite(gs,10,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        64+((x-cameraX)<<3)+((y-cameraY)<<3));
                                animFrame=0;
                            }
                        }

                    } else if(direction<8) {
                        if(atPlayer!=0) {
                            if(animFrame<2)
                                Game.sprites.drawSprite(gs,12,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        65+((x-cameraX)<<3)+((y-cameraY)<<3));
                            else if(animFrame<4)
                                Game.sprites.drawSprite(gs,13,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        64-ySpec+((x-cameraX)<<3)+((y-cameraY)<<3));
                            else {
                                animFrame=0;
                                Game.sprites.drawSprite(gs,12,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        65+((x-cameraX)<<3)+((y-cameraY)<<3));
                            }
                        } else {
                            if(animFrame<2)
                                Game.sprites.drawSprite(gs,14,
                                        51+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        66+((x-cameraX)<<3)+((y-cameraY)<<3));
                            else if(animFrame<4)
                                Game.sprites.drawSprite(gs,15,
                                        49+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        64+((x-cameraX)<<3)+((y-cameraY)<<3));
                            else if(animFrame<6)
                                Game.sprites.drawSprite(gs,13,
                                        51+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        64-ySpec+((x-cameraX)<<3)+((y-cameraY)<<3));
                            else {
                                Game.sprites.drawSprite(gs,14,
                                        51+((x-cameraX)<<4)-((y-cameraY)<<4),
                                        66+((x-cameraX)<<3)+((y-cameraY)<<3));
                                animFrame=0;
                            }
                        }

                    }
                }
            }
        }
        // 重繪擋在主角前面的物件
        gs.setClip(53, 47, 22, 30);
        // The clip limits repainting to the fixed box x 53-74, y 47-76 around the anchor, so only
        // the part of an object overlapping that area is redrawn.
        for(byte i=0;i<objectCount;++i){
            if(objActive[i]>0) {
                // An object stays only if the character's or the player's tile is at or before it
                // on both axes, so it projects lower on screen. With both at (2,2), an object at
                // (3,2) stays and one at (1,3) is skipped.
                if((x>objX[i]||y>objY[i])&&(Game.playerX>objX[i]||Game.playerY>objY[i]))
                    continue;
                // An object on the character's or the player's own tile is not repainted over the
                // character.
                if(x==objX[i]&&y==objY[i])
                    continue;
                if(Game.playerX==objX[i]&&Game.playerY==objY[i])
                    continue;
                // The character's rectangle follows (x,y) by the same projection while the clip
                // stays fixed, so an off-anchor position only changes which objects qualify.
                if(renderer.spriteHitsRect(objSprite[i],
                        baseX+((objX[i]-cameraX)<<4)-((objY[i]-cameraY)<<4),
                        baseY+((objX[i]-cameraX)<<3)+((objY[i]-cameraY)<<3),
                        53+((x-cameraX)<<4)-((y-cameraY)<<4),
                        47+((x-cameraX)<<3)+((y-cameraY)<<3),
                        74+((x-cameraX)<<4)-((y-cameraY)<<4),
                        76+((x-cameraX)<<3)+((y-cameraY)<<3))) {
                    renderer.drawSprite(gs,objSprite[i],
                            baseX+((objX[i]-cameraX)<<4)-((objY[i]-cameraY)<<4),
                            baseY+((objX[i]-cameraX)<<3)+((objY[i]-cameraY)<<3));
                }
            }

        }
        // Restore the full-screen clip so later drawing into the back buffer is not cut off.
        gs.setClip(0, 0, 128, 160);
        drawPeopleTiming="draw People: "+(System.currentTimeMillis()-dbt0);
        dbt0=System.currentTimeMillis();
        // Final copy of the frame, character and front objects included.
        g.drawImage(Game.backBuffer,0,0,Graphics.TOP|Graphics.LEFT);
        drawScreenTiming="draw Screen: "+(System.currentTimeMillis()-dbt0);
    }

    /**
     * Game.world.currentIndex -1 means no group: only the map is drawn. Otherwise the item of cell
     * Game.cellIndex picks the overlay, and kinds other than 6, 7 and 8 add none.
     */
    public void drawCell(Graphics g,int direction,int x,int y) {
        if (Game.world.currentIndex == -1||itemKind[cellItems[Game.world.currentIndex][Game.cellIndex]] != 8) {
            drawView(g, direction, x, y);
        }
        if (Game.world.currentIndex == -1) return;
        byte itemId,textId;
        String text;
        int msgY;
        // itemId is assigned inside the switch expression and reused by each case.
        switch (itemKind[itemId = cellItems[Game.world.currentIndex][Game.cellIndex]]) {
            case 6: // 對話訊息
                msgY=100;
                // The entry is chosen through itemTextIndex, so itemId must be below that array's
                // stream-given length.
                text=textData.substring(textStart[textId = itemTextIndex[itemId]],textEnd[textId]+1);
                // Parameters 1 and 2 put one of two fixed speaker names first; each ends with the
                // separator character the page-0 recolouring looks for.
                if(itemParam[itemId]==1)
                    text=new StringBuffer(text).insert(0, "\u5e03\u96f7\u5179\uff1a").toString();
                if(itemParam[itemId]==2)
                    text=new StringBuffer(text).insert(0, "墨菲斯特\uff1a").toString();
                Game.drawPanel(g,0,msgY+1,126,158,true);
                // A page holds two lines of charsPerLine characters. With charsPerLine 7 and 20
                // characters, page 1 runs from 14 to min(28,20) = 20, six characters on one line;
                // textPage must keep the start within the text or substring throws.
                int sp=Game.textPage*Game.charsPerLine*2,ep;
                String pageText=text.substring(sp,(ep=sp+(Game.charsPerLine<<1))<text.length()?ep:text.length());
                g.setColor(0xFF2400);
                {
                    if(pageText.length()<=Game.charsPerLine)
                        g.drawString(pageText
                             ,(128-(Game.charsPerLine*Game.font.charWidth('中')))>>1
                             ,msgY+((160-msgY-(Game.font.getHeight()*2)-(Game.font.getHeight()>>2))>>1)
                                ,Graphics.TOP|Graphics.LEFT);
                    else {
                        g.drawString(pageText.substring(0,Game.charsPerLine)
                             ,(128-(Game.charsPerLine*Game.font.charWidth('中')))>>1
                             ,msgY+((160-msgY-(Game.font.getHeight()*2)-(Game.font.getHeight()>>2))>>1)
                                ,Graphics.TOP|Graphics.LEFT);
                        g.drawString(pageText.substring(Game.charsPerLine,pageText.length())
                             ,(128-(Game.charsPerLine*Game.font.charWidth('中')))>>1
                             ,msgY+((160-msgY-(Game.font.getHeight()*2)-(Game.font.getHeight()>>2))>>1)+Game.font.getHeight()+(Game.font.getHeight()>>2)
                                ,Graphics.TOP|Graphics.LEFT);
                    }
                }
                // On the first page the prefix up to and including the first separator is
                // repainted in grey over the red text; with no separator indexOf gives -1 and an
                // empty string is drawn.
                if(Game.textPage==0) {
                    g.setColor(0xD3D2D1);
                    g.drawString(pageText.substring(0,pageText.indexOf("\uff1a")+1)
                         ,(128-(Game.charsPerLine*Game.font.charWidth('中')))>>1
                         ,msgY+((160-msgY-(Game.font.getHeight()*2)-(Game.font.getHeight()>>2))>>1)
                            ,Graphics.TOP|Graphics.LEFT);
                }
                break;
            case 7: // 顯示文字
                // Kind 7 takes its entry from itemParam, not itemTextIndex, and leaves layout to
                // Game.drawText.
                Game.drawText(g,textData.substring(textStart[textId = itemParam[itemId]],textEnd[textId]+1));
                break;
            case 8: // 全螢幕提示訊息
                // Kind 8 also takes its entry from itemParam; the map was not drawn, so this box
                // fills the whole screen.
                text=textData.substring(textStart[textId = itemParam[itemId]],textEnd[textId]+1);
//    字串超過116像素就換行
                g.setColor(0xffffff);
                // A white frame 4 pixels wide around a grey 120 by 152 panel.
                g.fillRect(
                        0,0
                        ,128,160);
                g.setColor(0x7F7F7F);
                g.fillRect(
                        4,4
                        ,120,152);
                g.setColor(0xFFFFFF);
                // Lines start at x 5 and are at most 116 pixels wide, so they end by x 121, inside
                // the grey panel that ends at x 123; '\n' in the entry forces a break.
                String str[]=wrapText(text
                        ,116,Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),'\n');
                for(int i=0;i<str.length;i++) {
                    // Rows are spaced by the small font's height, starting at y 6.
                    g.drawString(str[i], 5, 6+i*Font.getFont(Font.FACE_PROPORTIONAL
                         , Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight(), Graphics.TOP|Graphics.LEFT);
                }
                break;
        }
    }

    /**
     * Splits text at every breakChar and wherever the next character would make the line wider than
     * maxWidth. A leading or doubled breakChar gives an empty line, a trailing one gives none, and
     * empty text gives an empty array. The first character of a line is always kept, even if it
     * alone exceeds maxWidth.
     */
    private static String[] wrapText(String text, int maxWidth, Font font, char breakChar) {
        Vector lines = new Vector();
        int begin = 0;
        int length = text.length();
        while (begin < length) {
            // A break character at the start of a line gives an empty line and is consumed.
            if (text.charAt(begin) == breakChar) {
                lines.addElement("");
                begin++;
            } else {
                boolean found = false;
                // i starts at 1 so the first character is always kept; the loop ends without a
                // break when the rest of the text fits.
                for (int i = 1; begin + i < length; i++) {
                    if (text.charAt(begin + i) == breakChar) {
                        lines.addElement(text.substring(begin, begin + i));
                        // Skip past the break character so it belongs to neither line.
                        begin += i + 1;
                        found = true;
                        break;
                    }
                    // Measures i+1 characters from begin; once that exceeds maxWidth the first i
                    // form the line. With 6-pixel characters and maxWidth 116, 20 characters
                    // measure 120, so a 19-character line of 114 pixels is cut.
                    if (font.charsWidth(text.toCharArray(), begin, i + 1) > maxWidth) {
                        lines.addElement(text.substring(begin, begin + i));
                        // The overflowing character starts the next line.
                        begin += i;
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // No break and no overflow: the remainder is the last line.
                    lines.addElement(text.substring(begin));
                    break;
                }
            }
        }
        String[] result = new String[lines.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }
}
