/*
 * MakeData: writes the game's data files into src/main/resources/data/ (formats: GameAssets, Animation):
 *   boot.irf     4 bitmap fonts (white glyph strips rendered from the DejaVu TrueType fonts, antialiasing off),
 *                5 placeholder images (HUD panel, About logo, speed/throttle/thrust bars), 2 small WAV sounds
 *   lang.irf     the string table, one entry per language: "en" read from tools/lang_en.txt (key=value lines)
 *   splash       the 2-frame start animation (placeholder images)
 *   textures.irf, effects.irf, arena.irf, cars.irf   placeholder 3D data: textures and figures are opaque bytes
 *                to the renderer stand-in; the numbers (sizes, grip, colours, masses, powers) are used by the game.
 * Every .irf is a ResourceArchive: int count, count x (UTF name, int length), then the entries' bytes in order.
 * All numbers are big-endian (DataOutputStream); "blob" = int length + bytes.
 *
 * Run from the repository root with JDK 11 or newer:   java tools/MakeData.java
 * With the argument "preview" it also writes each font strip and a sample line, magnified, to /tmp/font<N>.png.
 * Needs the DejaVu fonts in /usr/share/fonts/truetype/dejavu (Debian package fonts-dejavu-core).
 */

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class MakeData {
    static final String OUT = "src/main/resources/data/";
    static final String FONT_DIR = "/usr/share/fonts/truetype/dejavu/";
    static boolean preview;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        preview = args.length > 0 && args[0].equals("preview");
        new File(OUT).mkdirs();

        // boot.irf: fonts (file, size, cell height, baseline row, one width for digits), images, sounds
        ByteArrayOutputStream boot = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(boot);
        font(d, 0, "DejaVuSans-Bold.ttf", 11f, 12, 9, false);   // large
        font(d, 1, "DejaVuSans.ttf", 7f, 8, 6, false);          // small: table cells, long text lines
        font(d, 2, "DejaVuSans-Bold.ttf", 9f, 10, 8, false);    // menus (rows are 10 px high)
        font(d, 3, "DejaVuSans-Bold.ttf", 10f, 11, 9, true);    // HUD timer (digits of one width)
        blob(d, png(240, 34, 0x2F6896));   // HUD panel background
        blob(d, png(96, 32, 0xDC7C00));    // About logo
        blob(d, png(63, 5, 0x20C020));     // speed bar
        blob(d, png(34, 9, 0xD02020));     // throttle / damage bar
        blob(d, png(15, 28, 0xE0D020));    // thrust bar
        sound(d, -1, 330, 400);            // music, loops forever
        sound(d, 1, 880, 150);             // effect, plays once
        archive("boot.irf", "0", boot.toByteArray());

        // lang.irf: "en" from tools/lang_en.txt
        Map<String, String> table = new LinkedHashMap<>();
        for (String line : Files.readAllLines(Paths.get("tools/lang_en.txt"), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            int eq = line.indexOf('=');
            if (eq <= 0) throw new IOException("bad line in lang_en.txt: " + line);
            if (table.put(line.substring(0, eq).trim(), line.substring(eq + 1)) != null)
                throw new IOException("duplicate key in lang_en.txt: " + line);
        }
        ByteArrayOutputStream lang = new ByteArrayOutputStream();
        d = new DataOutputStream(lang);
        d.writeUTF("lang");
        d.writeUTF("English");
        d.writeInt(table.size());
        for (Map.Entry<String, String> e : table.entrySet()) {
            d.writeUTF(e.getKey());
            d.writeUTF(e.getValue());
        }
        archive("lang.irf", "en", lang.toByteArray());

        // splash: byte repeatable, byte count, count x (short ms, image blob)
        ByteArrayOutputStream splash = new ByteArrayOutputStream();
        d = new DataOutputStream(splash);
        d.writeByte(1);
        d.writeByte(2);
        d.writeShort(1500);
        blob(d, png(120, 60, 0x1A2A5A));
        d.writeShort(1500);
        blob(d, png(120, 60, 0x5A1A1A));
        Files.write(Paths.get(OUT + "splash"), splash.toByteArray());

        // textures.irf: 7 textures (16x16 8-bit BMPs, never decoded by the stand-in)
        ByteArrayOutputStream tex = new ByteArrayOutputStream();
        d = new DataOutputStream(tex);
        int[] texColors = {0xC8A060, 0x808080, 0xC03030, 0x3030C0, 0x30A030, 0xC0C030, 0x202020};
        for (int c : texColors) blob(d, bmp(c));
        archive("textures.irf", "0", tex.toByteArray());

        // effects.irf: 3 sprite templates: byte frames, short rate*1000, width*1000, height*1000,
        // short originX, originY, sheetWidth, sheetHeight
        ByteArrayOutputStream fx = new ByteArrayOutputStream();
        d = new DataOutputStream(fx);
        for (int i = 0; i < 3; i++) {
            d.writeByte(4);
            d.writeShort(8000);
            d.writeShort(1000);
            d.writeShort(1000);
            d.writeShort(0);
            d.writeShort(0);
            d.writeShort(64);
            d.writeShort(16);
        }
        archive("effects.irf", "0", fx.toByteArray());

        // arena.irf: short radius*100, ground figure, byte count, count x (byte grip %, short r, g, b, figure)
        ByteArrayOutputStream arena = new ByteArrayOutputStream();
        d = new DataOutputStream(arena);
        d.writeShort(3500);
        blob(d, figure("ground"));
        int[] grip = {100, 85, 70, 115};
        int[][] ground = {{210, 180, 120}, {70, 150, 60}, {200, 230, 250}, {100, 75, 45}}; // sand, grass, ice, mud
        d.writeByte(4);
        for (int i = 0; i < 4; i++) {
            d.writeByte(grip[i]);
            for (int c : ground[i]) d.writeShort(c);
            blob(d, figure("arena" + i));
        }
        archive("arena.irf", "0", arena.toByteArray());

        // cars.irf: short wheel radius*1000, wheel figure, 5 x (short mass kg, short power hp,
        // 7 shorts *1000, byte bodyCount, bodies, byte damage levels, 4 x levels wheel figures)
        ByteArrayOutputStream cars = new ByteArrayOutputStream();
        d = new DataOutputStream(cars);
        d.writeShort(300);
        blob(d, figure("wheel"));
        int[] mass = {1450, 1550, 1700, 1900, 2050};
        int[] power = {230, 265, 310, 370, 440};
        for (int i = 0; i < 5; i++) {
            d.writeShort(mass[i]);
            d.writeShort(power[i]);
            int grow = 20 * i; // bigger cars are a little wider and longer
            int[] dims = {800 + grow, 1800 + grow, 500, 1300 + grow / 2, 1300 + grow / 2, 700 + grow, 700 + grow};
            for (int v : dims) d.writeShort(v);
            d.writeByte(4);
            for (int b = 0; b < 4; b++) blob(d, figure("car" + i + "body" + b));
            d.writeByte(2);
            for (int w = 0; w < 8; w++) blob(d, figure("car" + i + "wheel" + w));
        }
        archive("cars.irf", "0", cars.toByteArray());
        System.out.println("written to " + OUT);
    }

    // One font of one range 32..126: byte ranges, byte flag (1 = white strip, tinted when drawn),
    // short first, last, cell width, cell height, one advance byte per char, PNG strip blob.
    static void font(DataOutputStream d, int id, String file, float size, int h, int baseline, boolean tabular)
            throws Exception {
        Font f = Font.createFont(Font.TRUETYPE_FONT, new File(FONT_DIR + file)).deriveFont(size);
        int first = 32, last = 126, n = last - first + 1;
        BufferedImage[] glyph = new BufferedImage[n];
        int[] advance = new int[n];
        int w = 1;
        for (int i = 0; i < n; i++) {
            String s = String.valueOf((char) (first + i));
            BufferedImage g = new BufferedImage(4 * h, 3 * h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D gr = g.createGraphics();
            gr.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            gr.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            gr.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
            gr.setFont(f);
            gr.setColor(Color.WHITE);
            gr.drawString(s, h, h + baseline);
            int real = gr.getFontMetrics().stringWidth(s);
            gr.dispose();
            // the glyph's ink, moved to the left edge of its cell (compact text); ink outside the cell's rows is cut off
            int minX = g.getWidth(), maxX = -1, cut = 0;
            for (int y = 0; y < g.getHeight(); y++)
                for (int x = 0; x < g.getWidth(); x++)
                    if (g.getRGB(x, y) >>> 24 != 0) {
                        minX = Math.min(minX, x);
                        maxX = Math.max(maxX, x);
                        if (y < h || y >= 2 * h) cut++;
                    }
            if (preview && cut > 0) System.out.println("font " + id + ": '" + s + "' loses " + cut + " px");
            if (maxX < 0) {
                advance[i] = Math.max(real, 2);
                continue;
            }
            glyph[i] = g.getSubimage(minX, h, maxX - minX + 1, h);
            advance[i] = Math.max(real - (minX - h), glyph[i].getWidth() + 1); // at least 1 px to the next glyph
            w = Math.max(w, glyph[i].getWidth());
        }
        // tabular: digits get one width, centred in it, so a running timer keeps its width
        int digit = 0;
        int[] shift = new int[n];
        for (int c = '0'; c <= '9'; c++) digit = Math.max(digit, advance[c - first]);
        for (int i = '0' - first; tabular && i <= '9' - first; i++) {
            shift[i] = (digit - 1 - glyph[i].getWidth()) / 2;
            advance[i] = digit;
            w = Math.max(w, shift[i] + glyph[i].getWidth());
        }
        BufferedImage strip = new BufferedImage(n * w, h, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < n; i++)
            if (glyph[i] != null)
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < glyph[i].getWidth(); x++)
                        if (glyph[i].getRGB(x, y) >>> 24 != 0) strip.setRGB(i * w + shift[i] + x, y, 0xFFFFFFFF);
        d.writeByte(1);
        d.writeByte(1);
        d.writeShort(first);
        d.writeShort(last);
        d.writeShort(w);
        d.writeShort(h);
        for (int a : advance) d.writeByte(a);
        blob(d, png(strip));
        System.out.println("font " + id + ": " + file + " " + size + ", cell " + w + "x" + h);
        if (preview) preview(id, strip, advance, w, h);
    }

    // Magnified strip plus sample lines drawn with the advances, on the menu blue, to /tmp/font<id>.png.
    static void preview(int id, BufferedImage strip, int[] advance, int w, int h) throws IOException {
        String[] lines = {"SILVER DEADMAN CAMPER RACER 12:34;56", "THE QUICK BROWN FOX JUMPS OVER",
            "THE LAZY DOG! 0123456789 ?.,:;'\"", "the quick brown fox jumps gyp", "#$%&()*+-/<=>@[\\]^_`{|}~"};
        int z = 5, cols = 32, width = Math.max(cols * (w + 1), 200);
        BufferedImage img = new BufferedImage(width * z, (lines.length * (h + 2) + 3 * (h + 1)) * z, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x2F6896));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        int y = 0;
        for (String line : lines) {
            int x = 1;
            for (char c : line.toCharArray()) {
                int i = c - 32;
                g.drawImage(strip.getSubimage(i * w, 0, w, h), x * z, y * z, w * z, h * z, null);
                x += advance[i];
            }
            y += h + 2;
        }
        for (int i = 0; i < advance.length; i++) {
            int cx = (i % cols) * (w + 1), cy = y + (i / cols) * (h + 1);
            g.setColor(Color.BLACK);
            g.fillRect(cx * z, cy * z, w * z, h * z);
            g.drawImage(strip.getSubimage(i * w, 0, w, h), cx * z, cy * z, w * z, h * z, null);
        }
        ImageIO.write(img, "png", new File("/tmp/font" + id + ".png"));
    }

    static void blob(DataOutputStream d, byte[] data) throws IOException {
        d.writeInt(data.length);
        d.write(data);
    }

    static byte[] png(int width, int height, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        g.dispose();
        return png(img);
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // byte format (2 = audio/x-wav), byte loop count, blob: 8 kHz 8-bit mono PCM WAV, a quiet sine tone
    static void sound(DataOutputStream d, int loops, int hz, int ms) throws IOException {
        int n = 8 * ms;
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        wav.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        le(wav, 36 + n, 4);
        wav.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        le(wav, 16, 4);
        le(wav, 1, 2);      // PCM
        le(wav, 1, 2);      // mono
        le(wav, 8000, 4);   // sample rate
        le(wav, 8000, 4);   // bytes per second
        le(wav, 1, 2);      // block align
        le(wav, 8, 2);      // bits per sample
        wav.write("data".getBytes(StandardCharsets.US_ASCII));
        le(wav, n, 4);
        for (int i = 0; i < n; i++) {
            double fade = Math.min(1.0, Math.min(i, n - 1 - i) / 400.0);
            wav.write(128 + (int) Math.round(20 * fade * Math.sin(2 * Math.PI * hz * i / 8000.0)));
        }
        d.writeByte(2);
        d.writeByte(loops);
        blob(d, wav.toByteArray());
    }

    static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) out.write(value >>> (8 * i));
    }

    // 16x16 8-bit BMP: a checker of the colour and a darker shade
    static byte[] bmp(int rgb) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size = 14 + 40 + 256 * 4 + 256;
        out.write('B');
        out.write('M');
        le(out, size, 4);
        le(out, 0, 4);
        le(out, 14 + 40 + 256 * 4, 4);
        le(out, 40, 4);
        le(out, 16, 4);
        le(out, 16, 4);
        le(out, 1, 2);
        le(out, 8, 2);
        le(out, 0, 4);
        le(out, 256, 4);
        le(out, 2835, 4);
        le(out, 2835, 4);
        le(out, 256, 4);
        le(out, 0, 4);
        for (int i = 0; i < 256; i++) {
            int c = i == 0 ? rgb : i == 1 ? (rgb >> 1) & 0x7F7F7F : 0;
            le(out, c, 4); // B, G, R, 0
        }
        for (int i = 0; i < 256; i++) out.write(((i >> 4) + (i & 15)) / 4 % 2);
        return out.toByteArray();
    }

    // A figure for the renderer stand-in: 32 opaque bytes (its name, zero padded)
    static byte[] figure(String name) {
        byte[] data = new byte[32];
        byte[] text = name.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, data, 0, Math.min(text.length, data.length));
        return data;
    }

    // ResourceArchive with a single entry
    static void archive(String file, String name, byte[] data) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + file))) {
            out.writeInt(1);
            out.writeUTF(name);
            out.writeInt(data.length);
            out.write(data);
        }
    }
}
