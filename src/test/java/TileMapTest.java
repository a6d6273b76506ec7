/*
 * Loads a hand-made floor record from memory as floor 1 and checks the arrays each section fills.
 * It also checks that a record cut short fails on read, and how isPassable treats tiles and
 * coordinates off the grid. Each test loads its own TileMap, so none shares state with the
 * emulator tests.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class TileMapTest {

    // A 3x2 floor with every section of the record.
    private static final byte[] RECORD=bytes(3,2, 0x94,0x7F,0x60,
            1, 2,1,5,1,
            2,1,0,0, 1,9, 3,4,
            3,1,2,0, 0x10,7,8, 1,6, 6,2,
            1, 5,1,4, 2,0,2,
            3, 0,10, 0,0xFF,0,'b',0,'|',0,'|',0,'c',
            0x21, 5,6);

    private static byte[] bytes(int... v) {
        // Takes ints so that unsigned values can be written plainly. The cast keeps the low 8
        // bits, so 0xFF becomes -1.
        byte[] b=new byte[v.length];
        for(int i=0;i<v.length;++i)b[i]=(byte)v[i];
        return b;
    }

    private static TileMap load(byte[] record) throws IOException {
        TileMap m=new TileMap();
        m.load(new ByteArrayInputStream(record),(byte)1);
        return m;
    }

    @Test
    public void loadReadsEverySection() throws IOException {
        TileMap m=load(RECORD);
        // high nibble first, row by row, into [x][y]
        assertArrayEquals(bytes(9,15),m.tileGrid[0]);
        assertArrayEquals(bytes(4,6),m.tileGrid[1]);
        assertArrayEquals(bytes(7,0),m.tileGrid[2]);
        assertArrayEquals(bytes(5),m.objSprite);
        // actor kind 1 and item kinds 0x10 and 1 carry no parameter byte
        assertArrayEquals(bytes(0,4),m.actorParam);
        assertArrayEquals(bytes(9),m.actorFlagA);
        assertEquals(0,m.actorFlagB.length);
        assertArrayEquals(bytes(0,0,2),m.itemParam);
        assertArrayEquals(bytes(7),m.itemTextIndex);
        assertArrayEquals(bytes(8,6),m.itemFlagB);
        assertArrayEquals(bytes(0,2),m.cellItems[0]);
        assertEquals("\u00ffb||c",m.textData);
        // textEnd is inclusive, so each string is substring(start,end+1). An empty text has its
        // end one below its start.
        assertEquals("\u00ffb",m.textData.substring(m.textStart[0],m.textEnd[0]+1));
        assertEquals("",m.textData.substring(m.textStart[1],m.textEnd[1]+1));
        assertEquals("c",m.textData.substring(m.textStart[2],m.textEnd[2]+1));
        // the count's high nibble is the group
        assertEquals(2,m.extraGroup);
        assertEquals(1,m.extraCount);
        assertArrayEquals(bytes(6),m.extraIdB);
    }

    @Test(expected=EOFException.class)
    public void shortRecordEndsInEOFException() throws IOException {
        // Dropping only the final byte is enough: load reads the record to its end and reports the
        // shortage as EOFException rather than returning a partial map.
        load(Arrays.copyOf(RECORD,RECORD.length-1));
    }

    @Test
    public void passability() throws IOException {
        TileMap m=load(RECORD);
        assertTrue(m.isPassable(1,1));     // 6
        assertFalse(m.isPassable(2,0));    // 7
        assertFalse(m.isPassable(0,0));    // 9
        // Off-grid coordinates on every side (x -1 or 3 with width 3, and y 2 with height 2)
        // answer false instead of throwing.
        assertFalse(m.isPassable(-1,0));
        assertFalse(m.isPassable(3,0));
        assertFalse(m.isPassable(0,2));
    }
}
