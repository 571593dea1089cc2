import static org.junit.Assert.*;

import java.io.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class ArchiveAndFontTest {

    @Before
    public void setUp() throws Exception {
        TestGame.start();
    }

    private static byte[] bytes(DataInputStream in) throws IOException {
        byte[] data = new byte[in.available()]; // an entry is a byte array stream
        in.readFully(data);
        return data;
    }

    @Test
    public void archivesOpenTheirEntriesByIndexAndByName() throws Exception {
        for (String file : new String[] { "boot", "arena", "cars", "textures", "effects", "lang" }) {
            ResourceArchive archive = new ResourceArchive("/data/" + file + ".irf");
            assertTrue(file, archive.entryNames.length > 0);
            for (int i = 0; i < archive.entryNames.length; i++) {
                byte[] byIndex = bytes(archive.openEntryAt(i));
                assertTrue(file + " entry " + i + " is empty", byIndex.length > 0);
                assertArrayEquals(file, byIndex, bytes(archive.openEntry(archive.entryNames[i])));
            }
        }
        assertEquals("lang", new ResourceArchive("/data/lang.irf").openEntry("en").readUTF());
        try {
            new ResourceArchive("/data/boot.irf").openEntry("no such entry");
            fail("an unknown entry name must throw");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void widthsAddUpOverInclusiveClampedRanges() {
        TextFont font = GameAssets.getFont(2);
        String s = "Arena 2: W_i.";
        int sum = 0;
        for (int i = 0; i < s.length(); i++) {
            sum += font.charWidth(s.charAt(i));
        }
        assertEquals(sum, font.stringWidth(s));
        // end is inclusive: chars 2..4
        assertEquals(font.stringWidth(s.substring(2, 5)), font.substringWidth(s, 2, 4));
        assertEquals(font.stringWidth(s.substring(6)), font.substringWidth(s, 6, 99));
        assertEquals(font.stringWidth(s.substring(0, 3)), font.substringWidth(s, -4, 2));
        assertEquals(0, font.substringWidth(s, 5, 4));
        assertEquals(font.stringWidth(s.substring(2, 5)), font.substringWidth(new StringBuffer(s), 2, 4));
    }

    @Test
    public void drawStringPaintsInTheCurrentColourInsideItsBox() {
        TextFont font = GameAssets.getFont(2);
        String s = "WAM1";
        int x = 5, y = 3, w = 60, h = 30;
        Image image = Image.createImage(w, h); // white
        Graphics g = image.getGraphics();
        g.setColor(0x00FF00);
        font.drawString(g, x, y, s);
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        int right = -1;
        for (int py = 0; py < h; py++) {
            for (int px = 0; px < w; px++) {
                int c = pixels[py * w + px] & 0xFFFFFF;
                if (c != 0xFFFFFF) {
                    assertEquals("pixel " + px + "," + py, 0x00FF00, c);
                    assertTrue("x " + px, px >= x && px < x + font.stringWidth(s));
                    assertTrue("y " + py, py >= y && py < y + font.getHeight());
                    right = Math.max(right, px);
                }
            }
        }
        assertTrue("the last char is drawn after the others", right >= x + font.substringWidth(s, 0, s.length() - 2));
    }
}
