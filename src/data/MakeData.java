// MakeData: the build-time generator of the game's placeholder data files (i, l, p, g0..g12, s, b0),
// in their plainest working form. Run with JDK 17: java src/data/MakeData.java <outputDir>
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Fills three shared tables (bytes, shorts, ints) while writing the string, palette, image-group
 * and sound files, then writes those tables as file i. That happens last because every other step
 * writes entries into them.
 */
public class MakeData {
    /**
     * The three tables are written whole, in this order, into file i, so their sizes fix its
     * length: 3894 + 2 * 4173 + 4 * 112 = 12688 bytes.
     */
    static byte[] bytes = new byte[3894];
    static short[] shorts = new short[4173];
    static int[] ints = new int[112];
    /**
     * Set from args[0] in main; save resolves every output name against it.
     */
    static File dir;

    // palette 0 (RGB565), entries 1..15; entry 0 is transparent
    // 1 black, 2 white, 3 grey, 4 dark grey, 5 yellow, 6 red, 7 green, 8 blue, 9 navy, 10 orange,
    // 11 cyan, 12 magenta, 13 brown, 14 dark green, 15 purple
    static final int[] PALETTE = {0x0000, 0xFFFF, 0xAD55, 0x52AA, 0xFFE0, 0xF800, 0x07E0, 0x001F, 0x0010,
        0xFC00, 0x07FF, 0xF81F, 0x8200, 0x0400, 0x8010};
    /**
     * Filled by images() for entries 1..15 only; index 0 stays null, which is why a fill colour of
     * 0 is skipped rather than looked up.
     */
    static Color[] colors = new Color[16];
    /**
     * Every image from newImage shares this 16-entry model, so raster samples are palette indices
     * and a new image starts all index 0, the transparent entry.
     */
    static IndexColorModel model;

    // images: first id, last id, width, height, fill colour (0 = none), border colour
    static final int[][] IMAGES = {
        {0, 0, 13, 13, 6, 1}, {1, 1, 64, 32, 10, 5}, {2, 2, 16, 8, 5, 1}, {3, 4, 12, 16, 5, 1},
        {5, 5, 16, 8, 5, 1}, {6, 6, 4, 14, 7, 2}, {7, 20, 44, 44, 10, 5}, {21, 34, 44, 44, 4, 2},
        {35, 48, 52, 48, 10, 5}, {49, 62, 52, 48, 4, 2}, {63, 63, 52, 52, 0, 2}, {64, 64, 44, 44, 8, 2},
        {65, 65, 52, 52, 0, 5}, {66, 66, 32, 32, 4, 4}, {67, 67, 6, 6, 2, 3}, {68, 68, 31, 6, 2, 3},
        {69, 76, 6, 6, 5, 10}, {77, 84, 6, 6, 3, 2}, {85, 92, 24, 24, 4, 2}, {93, 93, 240, 260, 9, 3},
        {94, 103, 48, 48, 5, 10}, {104, 104, 48, 48, 3, 4}, {105, 105, 64, 64, 13, 5}, {106, 106, 1, 1, 1, 1},
        {107, 107, 8, 30, 4, 3}, {108, 108, 21, 30, 4, 4},
        // the glyph images 109..578 are made by fonts() before this row
        {1186, 1189, 200, 120, 8, 2}, {1190, 1190, 16, 16, 5, 1}, {1191, 1191, 32, 40, 13, 13},
        {1192, 1193, 31, 40, 13, 5}, {1194, 1194, 4, 10, 7, 7}, {1195, 1195, 3, 10, 7, 14},
        {1196, 1196, 21, 16, 4, 4}, {1197, 1197, 4, 16, 4, 3}, {1198, 1202, 13, 13, 6, 10},
        {1203, 1203, 240, 260, 14, 3}, {1204, 1204, 240, 260, 15, 3}, {1205, 1205, 240, 260, 13, 3},
        {1206, 1206, 240, 260, 4, 3}, {1207, 1228, 160, 120, 11, 1}};

    // the six sound clips (slots 0..5 = sounds 4..9): notes in Hz, 150 ms each
    static final int[][] TUNES = {{523, 659, 784, 1047}, {392, 523, 659, 523}, {440, 554, 659, 554},
        {659, 784, 1047}, {330, 262}, {523, 392, 523}};
    // sound id -> data slot, -1 = silent
    static final int[] SOUND_SLOT = {-1, -1, -1, -1, 0, 1, 2, 3, 4, 5, -1, -1, 3, 4, 4, 5, -1, -1, 3};

    /**
     * Copied unchanged into shorts[0..39] at the start of main; fonts() writes from shorts[40] on,
     * so the two never overlap.
     */
    static final short[] KEYS = {9, 60, 8, 66, 7, 62, 6, 64, 5, 63, 4, 58, 127, 3, 2, 73, 9, 68, 8, 69, 5, 4, 72,
        3, 2, 73, 127, 127, 127, 127, 127, 127, 127, 127, 7, 70, 6, 71, 127, 127};
    // menu records (shortTable 2674..2744), offsets of menus 0..15, items 0..28 (type, value, flag, label)
    static final short[] MENUS = {0, 0, 8, 1, 2, 6, 23, 3, 8, 5, -1, 0, 93, 4, 10, 2, 3, 11, 1, 14, 1, 88,
        0, 12, 2, 4, 7, 1, 13, 1, 87, 1, 22, 1, 94, 5, 11, 2, 16, 17, 5, 84, 2, 22, 21, 2, 76, 0, 2, 78, 0,
        5, 85, 3, 18, 19, 20, 5, 86, 3, 25, 26, 27, 2, 97, 0, 0, 0, 0, 0, 0,
        0, 18, 11, 18, 22, 27, 31, 35, 40, 45, 48, 18, 51, 57, 63, 18,
        0, 0, 2, 0, 3, 0, 0, 11, 1, 4, 0, 12, 1, 5, 0, 13, 4, 0, 0, 15, 2, 1, 0, 7, 3, 0, 0, 76,
        2, 1, 0, 16, 1, 3, 0, 14, 2, 1, 0, 20, 2, 0, 0, 17, 3, 1, 0, 19, 2, 0, 0, 21, 2, 0, 0, 95,
        2, 0, 0, 96, 1, 6, 0, 22, 3, 0, 0, 27, 3, 0, 0, 28, 3, 0, 0, 23, 3, 0, 0, 24, 3, 0, 0, 25,
        3, 0, 0, 26, 3, 0, 0, 79, 3, 0, 0, 78, 0, 0, 2, 0, 3, 0, 0, 81, 3, 0, 0, 82, 3, 0, 0, 83, 0, 0, 2, 0};

    /**
     * Splits into 29 strings, ids 0..28; the trophy texts in strings() start at 29 to follow them.
     */
    static final String TEXTS = "Quiz|Yes|No|%1?|Select|Back|Change|Exit|Back|On|Off|Play|Options|Help|About|"
        + "Sound|Reset data|Resume|Loading|Quit game|Enable sound|Back|More games|Short game|Medium game|"
        + "Long game|Survival|Continue|New game";
    /**
     * Splits into ids 59..120; the empty entry at 97 is kept only because strings() passes limit
     * -1 to split.
     */
    static final String TEXTS2 = "Enter name|Menu|OK|Ann|Bob|Cat|Dan|Eve|Fay|Gus|Hal|Ivy|Jay|Kim|Lou|Max|Ned|"
        + "High scores|Skip|Trophies|Party|Version 1.0|2 players|3 players|4 players|Game type|Game length|"
        + "Players|Answer each question before the time runs out. The faster you answer, the more points "
        + "you get.\n\nParty: two to four players take turns. After every five rounds a table shows the "
        + "scores.\n\nSurvival: one player has three lives and loses one for every wrong answer.|"
        + "A trivia quiz game with placeholder data.|Start|Your name|Player names|Delete all data?|"
        + "Pause|More games text.|Yes|No||Spare 98|Spare 99|%1. %2 %3\n|Spare 101|Spare 102|Edit|Spare 104|"
        + "One player,|three lives.|2-4 players,|take turns.|Final results|Correct!|Wrong!|After round %1|"
        + "The answer was|Look at the picture!|Get ready!|Round %1|Game over|Spare 118|Spare 119|Time's up!";

    /**
     * Running state of put(): slot is the next free image slot, advanced by one per image plus one
     * per transform code. group is the group file being filled; it starts at -1 so the first put
     * always opens a group.
     */
    static int slot, group = -1;
    /**
     * Buffer of the open group; it is saved as g<group> only when put() moves on to a different
     * group.
     */
    static ByteArrayOutputStream groupBytes;
    static DataOutputStream groupOut;

    public static void main(String[] args) throws IOException {
        // Headless mode lets AWT fonts and image drawing run without a display.
        System.setProperty("java.awt.headless", "true");
        dir = new File(args[0]);
        dir.mkdirs();
        System.arraycopy(KEYS, 0, shorts, 0, KEYS.length);
        System.arraycopy(MENUS, 0, shorts, 2674, MENUS.length);
        strings();
        images();
        sounds();
        // 67 bytes cycling through 0..21, e.g. byte 45 = 45 % 22 = 1.
        byte[] b0 = new byte[67];
        for (int k = 0; k < 67; k++) {
            b0[k] = (byte) (k % 22);
        }
        save("b0", b0);
        // DataOutputStream writes each short and int big-endian, right after the raw bytes.
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytesOut);
        out.write(bytes);
        for (short s : shorts) {
            out.writeShort(s);
        }
        for (int i : ints) {
            out.writeInt(i);
        }
        save("i", bytesOut.toByteArray());
    }

    static void save(String name, byte[] data) throws IOException {
        Files.write(new File(dir, name).toPath(), data);
    }

    /**
     * Builds 2646 strings, writes each with writeUTF (a 2-byte length, then modified UTF-8),
     * records each string's byte offset, and stores in ints[0..54] the offset of each group's
     * first string.
     */
    static void strings() throws IOException {
        String[] texts = new String[2646];
        String[] fixed = TEXTS.split("\\|");
        System.arraycopy(fixed, 0, texts, 0, fixed.length);
        // Each trophy takes three strings ten apart; e.g. t = 0 fills 29, 39 and 49.
        for (int t = 0; t < 10; t++) {
            texts[29 + t] = "Trophy " + (t + 1);
            texts[39 + t] = "Locked trophy " + (t + 1);
            texts[49 + t] = "You won trophy " + (t + 1);
        }
        fixed = TEXTS2.split("\\|", -1);
        System.arraycopy(fixed, 0, texts, 59, fixed.length);
        // Five strings per question: the text, the right sum e + 3, then three wrong numbers. 505
        // * 5 = 2525 strings end at 121 + 2524 = 2645, the last index. Questions 438 and up are
        // the picture ones.
        for (int e = 0; e < 505; e++) {
            texts[121 + 5 * e] = (e < 438 ? "Question " : "Picture question ") + e + ": what is " + e + " + 3?";
            texts[122 + 5 * e] = "" + (e + 3);
            texts[123 + 5 * e] = "" + (e + 2);
            texts[124 + 5 * e] = "" + (e + 4);
            texts[125 + 5 * e] = "" + (e + 13);
        }
        // group 0 = strings 0..120, groups 1..3 empty, group 4+k = questions 10k..10k+9
        shorts[1355] = shorts[1356] = shorts[1357] = 121;
        // Each group holds 50 strings (ten questions), e.g. k = 1 starts at 171; k = 50 starts at
        // 2621, and shorts[1409] = 2646 closes that last, shorter group.
        for (int k = 0; k <= 50; k++) {
            shorts[1358 + k] = (short) (121 + 50 * k);
        }
        shorts[1409] = 2646;
        int[] offsets = new int[2646];
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytesOut);
        for (int id = 0; id < 2646; id++) {
            offsets[id] = out.size();
            out.writeUTF(texts[id]);
        }
        // shorts[1354], the start of group 0, is never written, so it reads 0. Groups 1..3 all
        // start at 121 and so get the same offset as group 4.
        for (int g = 0; g < 55; g++) {
            ints[g] = offsets[shorts[1354 + g]];
        }
        save("l", bytesOut.toByteArray());
    }

    /**
     * Writes palette file p (bytes 1 and 16, then 15 RGB565 shorts) and expands each colour to
     * 8-bit channels. Then it draws every IMAGES row as a rectangle with an optional centred label
     * and passes each image to put().
     */
    static void images() throws IOException {
        byte[] r = new byte[16], g = new byte[16], b = new byte[16];
        ByteArrayOutputStream pal = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(pal);
        out.writeByte(1);
        out.writeByte(16);
        for (int i = 1; i < 16; i++) {
            int c = PALETTE[i - 1], r5 = c >> 11 & 31, g6 = c >> 5 & 63, b5 = c & 31;
            out.writeShort(c);
            // Bit replication widens the channels, e.g. grey 0xAD55 has r5 = 21 -> 168 + 5 = 173
            // (0xAD), g6 = 42 -> 168 + 2 = 170 (0xAA) and b5 = 21 -> 173.
            r[i] = (byte) ((r5 << 3) + (r5 >> 2));
            g[i] = (byte) ((g6 << 2) + (g6 >> 4));
            b[i] = (byte) ((b5 << 3) + (b5 >> 2));
            colors[i] = new Color(r[i] & 255, g[i] & 255, b[i] & 255);
        }
        save("p", pal.toByteArray());
        // 8-bit pixels, 16 entries, entry 0 transparent.
        model = new IndexColorModel(8, 16, r, g, b, 0);
        Font labelFont = new Font("DejaVu Sans", Font.BOLD, 10);
        for (int[] row : IMAGES) {
            // Glyph ids 109..578 must be put between id 108 and id 1186. put() saves a group's
            // file when the group changes, so adding them later would reopen group 0 with an empty
            // buffer and overwrite g0.
            if (row[0] == 1186) {
                fonts();
            }
            for (int id = row[0]; id <= row[1]; id++) {
                // Even ids 86, 88, 90 and 92 are the pressed twins of 85, 87, 89 and 91. They
                // share a label through (id - 85) / 2 but are drawn with fill 5 and border 1.
                boolean pressed = id >= 85 && id <= 92 && id % 2 == 0;
                BufferedImage image = newImage(row[2], row[3]);
                Graphics2D gr = image.createGraphics();
                if (row[4] != 0) {
                    gr.setColor(colors[pressed ? 5 : row[4]]);
                    gr.fillRect(0, 0, row[2], row[3]);
                }
                gr.setColor(colors[pressed ? 1 : row[5]]);
                // Width and height minus one keep the outline inside the image.
                gr.drawRect(0, 0, row[2] - 1, row[3] - 1);
                if (id == 67 || id == 68) {
                    // the panel's corner and edge: a black outer line, so that their turned copies differ
                    gr.setColor(colors[1]);
                    gr.drawLine(0, 0, row[2] - 1, 0);
                    gr.drawLine(0, 0, 0, id == 67 ? row[3] - 1 : 0);
                }
                String label = id == 1 ? "QUIZ" : id == 3 ? "<" : id == 4 ? ">"
                    : id >= 85 && id <= 92 ? new String[] {"<", "X", "OK", "M"}[(id - 85) / 2] : "";
                gr.setFont(labelFont);
                FontMetrics fm = gr.getFontMetrics();
                // x centres the label's width; baseline (h + ascent - descent) / 2 centres its
                // glyph box vertically. An empty label draws nothing.
                gr.drawString(label, (row[2] - fm.stringWidth(label)) / 2, (row[3] + fm.getAscent() - fm.getDescent()) / 2);
                // Each transform code reserves one more slot right after the image's own slot.
                put(id, image, id == 67 ? new int[] {4, 5, 2} : id == 68 ? new int[] {2, 1, 3}
                    : id == 1190 || id == 1195 || id == 1197 ? new int[] {4} : new int[0]);
            }
        }
        // id -1 maps to group 13. This saves the last group, g12 (1228 gives 7 + 21 / 4 = 12), and
        // leaves the total slot count in shorts[1423].
        put(-1, null, null);
    }

    static BufferedImage newImage(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, model);
    }

    // the five bitmap fonts 3..7 (k = 0..4): characters 32..126, glyph images 109 + 94k + j - 1
    static void fonts() throws IOException {
        // Fill colour of font k's glyphs; every glyph's shadow uses colour 1.
        int[] colour = {2, 5, 10, 2, 5};
        for (int k = 0; k < 5; k++) {
            Font font = new Font("DejaVu Sans", k < 2 ? Font.PLAIN : Font.BOLD, k < 2 ? 9 : 12);
            // Metrics come from an indexed graphics context so that they match the one the glyphs
            // are drawn on.
            FontMetrics fm = newImage(1, 1).createGraphics().getFontMetrics(font);
            // The extra row and the + 1 in each width leave room for the shadow drawn one pixel
            // down and right.
            int height = fm.getAscent() + fm.getDescent() + 1;
            // Each of these entries gets the start of font k's 95-character block, e.g. 190 for k
            // = 2.
            shorts[40 + k] = shorts[46 + k] = shorts[52 + k] = shorts[58 + k] = shorts[2877 + k] = (short) (95 * k);
            bytes[3870 + k] = (byte) height;
            for (int j = 0; j < 95; j++) {
                char c = (char) (32 + j);
                int width = fm.charWidth(c) + 1;
                shorts[64 + 95 * k + j] = (short) c;
                bytes[95 * k + j] = (byte) width;
                // j = 0 (space) gets a width and a character code but no image, so each font has
                // 94 glyphs. E.g. font 0 'A' (j = 33) is id 141; font 4 '~' is 109 + 376 + 93 =
                // 578.
                if (j > 0) {
                    BufferedImage image = newImage(width, height);
                    Graphics2D gr = image.createGraphics();
                    gr.setFont(font);
                    gr.setColor(colors[1]);
                    gr.drawString("" + c, 1, fm.getAscent() + 1);
                    gr.setColor(colors[colour[k]]);
                    gr.drawString("" + c, 0, fm.getAscent());
                    int id = 109 + 94 * k + j - 1;
                    // Stores id + 1, so the space's entry stays 0.
                    shorts[2883 + 95 * k + j] = (short) (id + 1);
                    put(id, image, new int[0]);
                }
            }
        }
        // 475 = 5 * 95 ends the last font's block.
        shorts[45] = shorts[51] = shorts[57] = shorts[63] = shorts[2882] = 475;
    }

    // appends an image (palette 0) and its transform list to its group file; id -1 ends the last group
    static void put(int id, BufferedImage image, int[] transforms) throws IOException {
        // Ids 0..1185 go to group 0, 1186..1189 to 1, 1190..1202 to 2, and 1203..1206 to 3..6 one
        // each. From 1207 on there are four per group, e.g. 1215 goes to 7 + 8 / 4 = 9.
        int g = id < 0 ? 13 : id < 1186 ? 0 : id < 1190 ? 1 : id < 1203 ? 2 : id < 1207 ? id - 1200 : 7 + (id - 1207) / 4;
        // Ids must arrive grouped in rising group order; on each change the start slot of the new
        // group goes to shorts[1410 + g].
        if (g != group) {
            if (groupBytes != null) {
                save("g" + group, groupBytes.toByteArray());
            }
            group = g;
            shorts[1410 + g] = (short) slot;
            groupBytes = new ByteArrayOutputStream();
            groupOut = new DataOutputStream(groupBytes);
        }
        if (id < 0) {
            return;
        }
        shorts[1424 + id] = (short) slot;
        // E.g. id 67 with three codes takes slots s..s+3, and the next image starts at s + 4.
        slot += 1 + transforms.length;
        // Record layout: width, height, a zero byte, one palette index per pixel row by row, then
        // the transform count and codes.
        groupOut.writeShort(image.getWidth());
        groupOut.writeShort(image.getHeight());
        groupOut.writeByte(0);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                groupOut.writeByte(image.getRaster().getSample(x, y, 0));
            }
        }
        groupOut.writeByte(transforms.length);
        for (int t : transforms) {
            groupOut.writeByte(t);
        }
    }

    // PCM WAV clips, 8000 Hz, 8-bit mono: sounds 4..9 in slots 0..5; 12, 13, 14, 15, 18 share their data
    static void sounds() throws IOException {
        // Each clip is a complete WAV file; all are concatenated into s, with each one's offset
        // and size kept per slot.
        ByteArrayOutputStream clips = new ByteArrayOutputStream();
        int[] offset = new int[6], size = new int[6];
        for (int n = 0; n < 6; n++) {
            // 1200 samples is 150 ms at 8000 Hz, so a four-note tune has 4800 samples.
            int samples = TUNES[n].length * 1200;
            offset[n] = clips.size();
            ByteArrayOutputStream wav = new ByteArrayOutputStream();
            wav.write("RIFF".getBytes());
            // RIFF size is the data length plus the 36 header bytes after this field.
            little(wav, 36 + samples, 4);
            wav.write("WAVEfmt ".getBytes());
            // fmt chunk: 16 bytes, PCM format 1, one channel, 8000 Hz, 8000 bytes per second,
            // 1-byte blocks, 8 bits per sample.
            little(wav, 16, 4);
            little(wav, 1, 2);
            little(wav, 1, 2);
            little(wav, 8000, 4);
            little(wav, 8000, 4);
            little(wav, 1, 2);
            little(wav, 8, 2);
            wav.write("data".getBytes());
            little(wav, samples, 4);
            for (int i = 0; i < samples; i++) {
                // The amplitude fades linearly within each note, e.g. 48 at its first sample and
                // 24 halfway.
                int level = 48 * (1200 - i % 1200) / 1200;
                // i * f * 2 / 8000 counts half-periods, so the parity gives a square wave around
                // the 8-bit midpoint 128. At 523 Hz each half lasts about 7.6 samples.
                wav.write(i * TUNES[n][i / 1200] * 2 / 8000 % 2 == 0 ? 128 + level : 128 - level);
            }
            size[n] = wav.size();
            wav.writeTo(clips);
        }
        shorts[2653] = 6;
        shorts[2654] = 4;
        // One entry per sound id 0..18; silent ids get zeros. E.g. sound 13 uses slot 4 and gets 2
        // * 150 = 300 in ints[87].
        for (int i = 0; i < SOUND_SLOT.length; i++) {
            int k = SOUND_SLOT[i];
            bytes[3875 + i] = (byte) (k < 0 ? 0 : 3);
            shorts[2655 + i] = (short) Math.max(k, 0);
            ints[55 + i] = k < 0 ? 0 : offset[k];
            ints[93 + i] = k < 0 ? 0 : size[k];
            ints[74 + i] = i >= 4 && i <= 6 ? 8000 : i == 7 || i == 18 ? 2000 : k < 0 ? 1000 : TUNES[k].length * 150;
        }
        save("s", clips.toByteArray());
    }

    /**
     * Writes the low count bytes little-endian, e.g. 8000 = 0x1F40 as 0x40, 0x1F, 0, 0.
     */
    static void little(ByteArrayOutputStream out, int value, int count) {
        for (int i = 0; i < count; i++) {
            out.write(value >> 8 * i);
        }
    }
}
