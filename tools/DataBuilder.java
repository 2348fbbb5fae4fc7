/*
 * DataBuilder - writes every resource file the game reads into one directory (the jar root).
 * The Maven build runs it before packaging:   java tools/DataBuilder.java <outputDir>
 * JDK only. Formats follow the game's own readers (big-endian DataInputStream), named by class:line below.
 *
 * Art is placeholder only: flat-colour rectangles, PNGs generated here as indexed colour (PLTE) so
 * palettes can be patched; a 3x5 digit pattern makes the number strips readable, and fi.dat's
 * glyphs are drawn from the font of fonts-wqy-zenhei. Content is just enough to reach every job of the
 * README's "Where the jobs are", which says where each one is on the two maps.
 */
import java.io.*;
import java.util.*;
import java.util.zip.*;

public class DataBuilder {

    static File out;
    static final int PLAYER = 0;                 // id of the hero (WorldScreen.player.id): camera follow target
    static final int RIGHT = 0, LEFT = 1, DOWN = 2, UP = 3;   // Actor facings

    public static void main(String[] args) throws IOException {
        // args[0] is required. The result of mkdirs is ignored, so an existing directory is reused
        // and its files are overwritten.
        out = new File(args[0]);
        out.mkdirs();
        images();
        sprites();
        tables();
        maps();
        // fi.dat comes after the other files: without the WenQuanYi font, font() throws here and
        // only fi.dat and 1.mid are left unwritten.
        write("fi.dat", font());
        write("1.mid", midi());
    }

    // ------------------------------------------------------------------ byte writing helpers

    /** A DataOutputStream over a byte array, with chainable short-hands. */
    static class B extends DataOutputStream {
        B() { super(new ByteArrayOutputStream()); }
        /**
         * writeByte keeps the low 8 bits, so -1 and 255 write the same byte and callers need no
         * masking (c >> 16 below).
         */
        B b(int... v) throws IOException { for (int x : v) writeByte(x); return this; }
        /**
         * writeShort keeps the low 16 bits: -1 writes FF FF.
         */
        B s(int... v) throws IOException { for (int x : v) writeShort(x); return this; }
        B i(int v) throws IOException { writeInt(v); return this; }
        B z(boolean v) throws IOException { writeBoolean(v); return this; }
        /**
         * Modified UTF-8 behind a 2-byte length; a string over 65535 encoded bytes throws
         * UTFDataFormatException.
         */
        B u(String... v) throws IOException { for (String x : v) writeUTF(x); return this; }
        B raw(byte[]... v) throws IOException { for (byte[] x : v) write(x); return this; }
        /**
         * Here out is the stream inherited from FilterOutputStream, not DataBuilder.out, the
         * output directory.
         */
        byte[] get() { return ((ByteArrayOutputStream) out).toByteArray(); }
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) { f.write(data); }
    }

    /** DataPack (.pak, ref.dat): short n; n x (UTF name, int size); the n blobs. */
    static byte[] pack(Map<String, byte[]> entries) throws IOException {
        // Count as a short, then names with sizes, then the blobs in the same order; both loops
        // walk the same map, so sizes and blobs match.
        B b = new B().s(entries.size());
        for (Map.Entry<String, byte[]> e : entries.entrySet()) b.u(e.getKey()).i(e.getValue().length);
        for (byte[] d : entries.values()) b.raw(d);
        return b.get();
    }

    // ------------------------------------------------------------------ PNG (indexed colour)

    /** An indexed-colour picture: fill rectangles, palette grows in order of first use. */
    static class Pic {
        /**
         * px holds one palette index per pixel as a byte, so a picture may use at most 256
         * colours, the limit of an 8-bit indexed PNG.
         */
        int w, h; byte[] px; List<Integer> pal = new ArrayList<>();   // ARGB
        Pic(int w, int h, int argb) { this.w = w; this.h = h; px = new byte[w * h]; fill(0, 0, w, h, argb); }
        Pic fill(int x, int y, int fw, int fh, int argb) {
            // argb 0 stays fully transparent (the background of number strips and sheets);
            // 0x58B040 becomes 0xFF58B040, while 0x80000000 keeps its half alpha. No other colour
            // with alpha 0 can be asked for.
            if ((argb >>> 24) == 0 && argb != 0) argb |= 0xFF000000;      // plain RGB means opaque
            int c = pal.indexOf(argb);
            if (c < 0) { c = pal.size(); pal.add(argb); }
            // No clipping: a column past w spills into the next row and a row past h throws, so
            // rectangles must lie inside the picture.
            for (int j = y; j < y + fh; j++) for (int k = x; k < x + fw; k++) px[j * w + k] = (byte) c;
            return this;
        }
        /** A glyph from 5 octal rows of 3 bits (see DIGITS), scaled by n, at (x, y). */
        Pic glyph(String rows, int x, int y, int n, int argb) {
            // Bit 2 of each octal digit is the left column: "75557" (0) has full top and bottom
            // rows and both sides in between.
            for (int r = 0; r < 5; r++) for (int c = 0; c < 3; c++)
                if (((rows.charAt(r) - '0') >> (2 - c) & 1) != 0) fill(x + c * n, y + r * n, n, n, argb);
            return this;
        }
        byte[] png() throws IOException {
            B d = new B();
            // Each scanline starts with filter type 0 (none), then one index byte per pixel.
            for (int y = 0; y < h; y++) { d.b(0); d.write(px, y * w, w); }
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            // DeflaterOutputStream writes the zlib stream that IDAT requires; closing it finishes
            // that stream before z is read.
            try (DeflaterOutputStream dz = new DeflaterOutputStream(z)) { dz.write(d.get()); }
            B plte = new B(), trns = new B();
            boolean alpha = false;
            // tRNS carries each entry's alpha and is written only when some entry is not fully
            // opaque.
            for (int c : pal) { plte.b(c >> 16, c >> 8, c); trns.b(c >>> 24); alpha |= (c >>> 24) != 255; }
            B png = new B().raw(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
            // Bit depth 8, colour type 3 (indexed), then compression, filter and interlace 0.
            chunk(png, "IHDR", new B().i(w).i(h).b(8, 3, 0, 0, 0).get());
            chunk(png, "PLTE", plte.get());
            if (alpha) chunk(png, "tRNS", trns.get());
            chunk(png, "IDAT", z.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.get();
        }
    }

    static void chunk(B png, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        // The CRC covers the chunk type and the data, not the length.
        crc.update(type.getBytes("ISO-8859-1"));
        crc.update(data);
        png.i(data.length).raw(type.getBytes("ISO-8859-1"), data).i((int) crc.getValue());
    }

    /** A flat w x h picture of one colour. */
    static byte[] png(int w, int h, int argb) throws IOException { return new Pic(w, h, argb).png(); }

    /** Raw PLTE payload (.pl files and .f palette variants): R,G,B per entry. */
    static byte[] palette(int... rgb) throws IOException {
        B b = new B();
        for (int c : rgb) b.b(c >> 16, c >> 8, c);
        return b.get();
    }

    // 3x5 digit patterns, one octal digit per row: 0-9 / + -  (the 13 cells of num.png)
    static final String[] DIGITS = {"75557", "26227", "71747", "71717", "55711", "74717", "74757", "71111",
            "75757", "75717", "11244", "02720", "00700"};

    /** A 13-cell number strip (0-9 / + -), each cell (3n+2) x (5n+2). */
    static byte[] numberStrip(int n, int argb) throws IOException {
        int cw = 3 * n + 2, ch = 5 * n + 2;
        // Background 0 becomes palette entry 0, fully transparent, so only the digit pixels show.
        Pic p = new Pic(13 * cw, ch, 0);
        for (int i = 0; i < 13; i++) p.glyph(DIGITS[i], i * cw + 1, 1, n, argb);
        return p.png();
    }

    // ------------------------------------------------------------------ images: c.pak, battle.pak, menu.pak, root PNGs

    static void images() throws IOException {
        Map<String, byte[]> c = new LinkedHashMap<>();            // SplashScreen:51-75
        c.put("border.png", png(8, 8, 0xC8A040));
        c.put("num.png", numberStrip(1, 0xFFFFFF));                // 13 cells 5x7
        c.put("num_big.png", numberStrip(2, 0xFFE040));            // 13 cells 8x12, floating damage
        c.put("arrow0.png", png(6, 9, 0xFFD000));
        c.put("me.png", png(12, 12, 0x4080FF));
        c.put("in.png", png(12, 12, 0x40C040));
        c.put("r.png", png(12, 12, 0xC04040));
        c.put("o.png", png(12, 12, 0xC0C040));
        c.put("select.png", new Pic(30, 10, 0xFFFFFF).fill(10, 0, 10, 10, 0xFFFF80).fill(20, 0, 10, 10, 0xFFC000).png());
        c.put("hp.png", png(10, 6, 0xE03030));
        c.put("mp.png", png(10, 6, 0x3060E0));
        c.put("exp.png", png(10, 6, 0x30C030));
        c.put("level.png", png(12, 8, 0x80FF80));
        c.put("battle.png", png(8, 8, 0xFF8000));
        c.put("dialog1.png", png(16, 16, 0xF0F0D0));
        c.put("bigarrow.png", png(10, 14, 0xFFD000));
        for (int i = 1; i <= 6; i++) c.put("alert_b" + i + ".png", png(8, 8, 0x806040 + i * 0x101010));
        write("c.pak", pack(c));

        Map<String, byte[]> b = new LinkedHashMap<>();            // Battle:120-138, BattleItemWheel:24-35
        b.put("arrow1.png", png(8, 8, 0xFFFF00));
        b.put("bg_battle.png", png(16, 16, 0x203050));
        b.put("crit.png", png(8, 8, 0xFF0000));
        b.put("aphla.png", png(16, 16, 0x80000000));              // half-transparent cover
        // The mask drops a carry into the alpha byte: for i = 8, 0x404040 + 0xC08040 = 0x0100C080,
        // kept as 0x00C080 and made opaque by fill.
        for (int i = 0; i < 9; i++) b.put("zt_" + i + ".png", png(8, 8, (0x404040 + i * 0x181008) & 0xFFFFFF));
        b.put("weak.png", new Pic(16, 8, 0x30D030).fill(8, 0, 8, 8, 0xD03030).png());
        int[] cmd = {0xE0A020, 0x30B0E0, 0xE04040, 0x40C040, 0xA060E0};   // 商店 物品 指令 捕捉 逃跑
        for (int i = 0; i < 5; i++) {
            b.put("b_i_" + i + ".png", png(16, 16, cmd[i]));
            b.put("b_" + i + ".png", png(24, 10, cmd[i] & 0x7F7F7F));
        }
        b.put("b_menu0.png", png(36, 40, 0x304060));              // left half of the wheel, height = radius
        b.put("b_menu1.png", png(36, 40, 0x405070));
        b.put("b_hl_0.png", png(20, 20, 0xFFFFFF));
        b.put("b_hl_1.png", png(20, 20, 0xFFFF80));
        write("battle.pak", pack(b));

        Map<String, byte[]> m = new LinkedHashMap<>();            // PetPanel:354-360
        String[] icons = {"atk", "def", "hp2", "mp2", "spd", "inte"};
        // The same carry happens for i = 5: 0x602020 + 0xA0C850 = 0x0100E870, masked to 0x00E870.
        for (int i = 0; i < icons.length; i++) m.put(icons[i] + ".png", png(10, 10, (0x602020 + i * 0x202810) & 0xFFFFFF));
        write("menu.pak", pack(m));

        write("logo1.png", png(96, 32, 0xE07020));                // SplashScreen:29 (optional logo)
        write("bg_1.png", new Pic(176, 159, 0x70A0D0).fill(0, 100, 176, 59, 0x60A040).png());   // battle backdrop
        write("bg_pets.png", png(45, 100, 0x305030));             // left half of the portrait backdrop
        write("bg_menu.png", png(60, 20, 0x806030));
        write("menu_char.png", png(60, 20, 0x4060A0));
        write("menu_item.png", png(60, 20, 0x40A060));
        write("menu_pic.png", png(60, 20, 0xA06040));
        write("menu_pets.png", png(60, 20, 0xA040A0));
        write("item.png", new Pic(64, 16, 0xE05050).fill(16, 0, 16, 16, 0x5080E0)      // tabs 恢复 捕捉 特殊 徽章
                .fill(32, 0, 16, 16, 0xC0C040).fill(48, 0, 16, 16, 0xE0A020).png());
        write("star.png", png(10, 10, 0xFFE000));
        write("cloud_1.png", png(48, 20, 0xC0F0F0F0));
        write("cloud_2.png", png(32, 14, 0xC0F0F0F0));
        // map tiles (LevelMap:760): cells 24 wide; t_ground has 3 frames: grass, path, flowers
        write("t_ground.png", new Pic(72, 24, 0x58B040).fill(24, 0, 24, 24, 0xC8A870).fill(48, 0, 24, 24, 0x50A038)
                .fill(56, 8, 8, 8, 0xF070A0).png());
        write("t_wall.png", new Pic(24, 24, 0x707078).fill(0, 20, 24, 4, 0x484850).png());
        write("t_tree.png", new Pic(24, 48, 0x206020).fill(9, 32, 6, 16, 0x704020).png());   // tall tile
        // The four triples replace t_ground's palette in order of first use: grass, path, flower
        // grass, petals.
        write("autumn.pl", palette(0xC09030, 0xB08860, 0xB07828, 0xE04020));  // map 2 recolours t_ground
    }

    // ------------------------------------------------------------------ sprites: .s and .f entries of ref.dat

    static Map<String, byte[]> ref = new LinkedHashMap<>();

    /**
     * One sheet "<name>.f": int 0; u8 n; n x (id,x,y,w,h,dx,dy); int pngLen; png; int palLen;
     * [s8 k; k x (s8 variant, short len, RGB triples)]. Frames are laid out left to right;
     * frame i = {w, h, rgb}. Variant 1 (if given) replaces the frame colours in palette order.
     */
    static void sheet(String name, int[][] frames, int[] variant1) throws IOException {
        // The first call for a name wins; a later call's frames and variant are ignored, so sets
        // that share a sheet must agree on it.
        if (ref.containsKey(name + ".f")) return;                   // sheets are shared: written once
        int w = 0, h = 1;
        for (int[] f : frames) { w += f[0]; h = Math.max(h, f[1]); }
        // Background 0 is palette entry 0; distinct frame colours follow in frame order, which is
        // the order variant1 is lined up with.
        Pic p = new Pic(w, h, 0);
        B b = new B().i(0).b(frames.length);
        int x = 0;
        for (int i = 0; i < frames.length; i++) {
            p.fill(x, 0, frames[i][0], frames[i][1], frames[i][2]);
            // Each field is one byte, so x and the frame sizes must stay below 256.
            b.b(i, x, 0, frames[i][0], frames[i][1], 0, 0);
            x += frames[i][0];
        }
        byte[] png = p.png();
        b.i(png.length).raw(png);
        if (variant1 == null) b.i(0);
        else {
            byte[] pal = palette(prepend(0, variant1));          // palette entry 0 is the transparent fill
            // palLen counts k, the variant byte and the short length: 3 colours plus entry 0 give
            // 12 palette bytes and palLen 16.
            b.i(4 + pal.length).b(1, 1).s(pal.length).raw(pal);
        }
        ref.put(name + ".f", b.get());
    }

    static int[] prepend(int v, int[] a) { int[] r = new int[a.length + 1]; r[0] = v; System.arraycopy(a, 0, r, 1, a.length); return r; }

    /**
     * One sprite set "<name>.s" on one sheet: u8 1; s8 key 0; UTF sheet; u8 layouts; each
     * u8 parts + parts (s8 sheetKey, s8 frame, short x, short y, s8 transform) [SpriteLayout];
     * u8 anims; each AnimationPlayer record (u8 type, short n, s8 keys, keys, n x (layout, delay, dx, dy)).
     * layouts[k] = parts {frame, x, y}; anims[k] = {type, delay, keyFrame or -1, layout...}.
     */
    static void set(String name, String sheet, int[][][] layouts, int[][] anims) throws IOException {
        // One sheet under key 0; every part below uses key 0 and transform 0.
        B b = new B().b(1, 0).u(sheet).b(layouts.length);
        for (int[][] l : layouts) {
            b.b(l.length);
            for (int[] part : l) b.b(0, part[0]).s(part[1], part[2]).b(0);
        }
        b.b(anims.length);
        for (int[] a : anims) {
            // The frame count is a.length - 3; with no key frame a single 0 is written, otherwise
            // 1 and the key frame index.
            b.b(a[0]).s(a.length - 3);
            if (a[2] < 0) b.b(0); else b.b(1, a[2]);
            // Every frame takes the anim's delay a[1] and no offset.
            for (int k = 3; k < a.length; k++) b.b(a[k], a[1], 0, 0);
        }
        ref.put(name + ".s", b.get());
    }

    /** Frames of a figure sheet: 0 body, 1 lighter body (hurt / step), 2 dark mark (eyes, facing). */
    static int[][] figure(int w, int h, int rgb) { return new int[][]{{w, h, rgb}, {w, h, lighter(rgb)}, {4, 4, 0x202020}}; }

    /**
     * Halves each channel's distance to white; the mask clears bits shifted in from the next
     * channel. For 0x2050E0: 0xDFAF1F >> 1 = 0x6FD78F, masked to 0x6F570F, sum 0x8FA7EF.
     */
    static int lighter(int rgb) { return rgb + ((0xFFFFFF - rgb) >> 1 & 0x7F7F7F); }

    /** Layout: body frame f with its bottom at the origin (the feet), shifted by dx,dy, plus a mark at mx,my from its centre. */
    static int[][] pose(int w, int h, int f, int dx, int dy, int mx, int my) {
        return new int[][]{{f, dx, dy - h / 2}, {2, dx + mx, dy - h / 2 + my}};
    }

    /** A walking figure: anims 0-2 stand up/side/down, 3-5 walk (AnimatedActor:66-94); the mark shows the facing. */
    static void walker(String name, String sheetName, int w, int h, int rgb, int[] variant1) throws IOException {
        sheet(sheetName, figure(w, h, rgb), variant1);
        // For 18x22 figures mx = 7 and my = 9. An anim such as {0, 8, -1, 0} is type 0, delay 8,
        // no key frame, layout 0; the walks alternate two layouts at delay 3.
        int mx = w / 2 - 2, my = h / 2 - 2;                         // side art faces left
        set(name, sheetName, new int[][][]{
                pose(w, h, 0, 0, 0, 0, -my), pose(w, h, 0, 0, 0, -mx, -my / 2), pose(w, h, 0, 0, 0, 0, my / 2),
                pose(w, h, 1, 0, -2, 0, -my), pose(w, h, 1, 0, -2, -mx, -my / 2), pose(w, h, 1, 0, -2, 0, my / 2)},
            new int[][]{{0, 8, -1, 0}, {1, 8, -1, 1}, {2, 8, -1, 2},
                        {3, 3, -1, 0, 3}, {4, 3, -1, 1, 4}, {5, 3, -1, 2, 5}});
    }

    /** A battle figure: 0 idle, 1 run-in / command, 2 attack (key frame 2 = the hit), 3 run-back / defeat, 4 hurt / win. */
    static void fighter(String name, String sheetName, int w, int h, int rgb, boolean variants) throws IOException {
        // The attack anim {2, 3, 2, 0, 2, 2, 2, 0} has key frame 2, the third listed frame: layout
        // 2, the body shifted 8 px left. The variant follows palette order: body, lighter body,
        // mark.
        sheet(sheetName, figure(w, h, rgb), variants ? new int[]{lighter(rgb) ^ 0x604000, 0xFFFFFF, 0x202020} : null);
        set(name, sheetName, new int[][][]{
                pose(w, h, 0, 0, 0, -w / 3, -h / 4), pose(w, h, 0, 0, -2, -w / 3, -h / 4),
                pose(w, h, 0, -8, 0, -w / 3, -h / 4), pose(w, h, 1, 0, 0, -w / 3, -h / 4)},
            new int[][]{{0, 6, -1, 0, 1}, {1, 3, -1, 0, 1, 0}, {2, 3, 2, 0, 2, 2, 2, 0}, {3, 3, -1, 0, 1, 0},
                        {4, 3, -1, 3, 0, 3, 0}});
    }

    /** An effect / icon: a square that grows; every listed type plays it, key frame 1 = the hit. */
    static void effect(String name, int size, int rgb, int... types) throws IOException {
        sheet(name, new int[][]{{size / 2, size / 2, rgb}, {size, size, lighter(rgb)}, {4, 4, 0x202020}}, null);
        int[][] anims = new int[types.length][];
        // Type t, delay 3, key frame 1, layouts 0, 1, 0: the hit lands on the large square.
        for (int i = 0; i < types.length; i++) anims[i] = new int[]{types[i], 3, 1, 0, 1, 0};
        set(name, name, new int[][][]{{{0, 0, -size / 4}}, {{1, 0, -size / 2}}}, anims);
    }

    static void sprites() throws IOException {
        // start-up sets (SplashScreen:44-48, GameData:82)
        effect("a_r128", 12, 0xFFFFFF, 0, 1, 2, 3);               // emotes over NPCs (MapEntity:324-335, op 65)
        effect("a_talk", 8, 0xFFFFFF, 0);                         // talking marker
        walker("a_compass", "f_compass", 10, 10, 0xFFFF00, null);       // challenge compass: 0 up, 1 side, 2 down
        // the hero on the map and in battle (Battle:283 spriteName + "s")
        walker("a_r1", "f_r1", 18, 22, 0x2050E0, null);
        fighter("a_r1s", "f_r1s", 20, 30, 0x2050E0, false);
        // NPCs a_r2..a_r10 with portraits a_head_2..10 (savedId from "a_rN", SavedLevel:860-866)
        int[] npc = {0, 0, 0xE0C020, 0x30A0A0, 0xF0F0F0, 0xC03030, 0x9040C0, 0xF080B0, 0x806040, 0x404040, 0x60C0A0};
        for (int n = 2; n <= 10; n++) {
            walker("a_r" + n, "f_r" + n, 18, 22, npc[n], null);
            // f_rN already exists from walker, so sheet() returns early and the portrait uses the
            // walking figure's frames.
            fighter("a_head_" + n, "f_r" + n, 18, 22, npc[n], false);      // portrait on the same sheet (anim 0)
        }
        // f_r1 was written for a_r1, so a_head_1 shares the hero's walking sheet, not f_r1s.
        fighter("a_head_1", "f_r1", 18, 22, 0x2050E0, false);
        walker("a_mon", "f_foe9", 20, 18, 0xE0A020, new int[]{0xE03020, 0xF08070, 0x202020});   // map monster; variant 1 = red challenger
        walker("a_gate", "f_gate", 22, 22, 0x60E0FF, null);             // portal
        sheet("f_chest", new int[][]{{20, 14, 0xA06020}, {20, 14, 0xFFD040}, {4, 4, 0x202020}}, null);
        set("a_chest", "f_chest", new int[][][]{pose(20, 14, 0, 0, 0, 0, -2), pose(20, 14, 1, 0, 0, 0, -5)},
            new int[][]{{0, 8, -1, 0}, {2, 8, -1, 1}});           // 0 closed, 2 open (MapEntity:180-190)
        // species battle sets a_b1..a_b5 on sheets f_foe1..5 (palette variants for temperament / rank)
        int[] beast = {0, 0xF06020, 0xFF2000, 0x3080F0, 0x40B040, 0x908070};
        for (int n = 1; n <= 5; n++) fighter("a_b" + n, "f_foe" + n, 30, 28, beast[n], true);
        fighter("a_unknow", "f_unknow", 30, 28, 0x303030, false);  // unknown species in the recipe panel
        // battle effects (Battle:126-127,1365,2165,2295,2386,1533)
        effect("a_m7", 24, 0xE0E0E0, 0, 1);                       // 0 summon puff, 1 faint overlay (both needed)
        effect("a_m6", 16, 0xFFFF60, 0);                          // hit spark; effect of skills 10 and 2001
        effect("a_m3", 20, 0xFF4040, 0);                          // critical
        effect("a_m4", 20, 0x8080FF, 0);                          // spell cast
        effect("a_m5", 16, 0x60FF60, 0);                          // item use
        effect("a_m52", 16, 0xFF80FF, 0);                         // capture
        effect("a_m11", 24, 0xFF6000, 0);                         // skill 11 fire ball
        effect("a_m12", 24, 0x80FFA0, 0);                         // skill 12 heal
        // Written once all sets are in ref; a sheet or set added after this line would miss
        // ref.dat.
        write("ref.dat", pack(ref));
    }

    // ------------------------------------------------------------------ tables: i.dat, monster.dat, mg, mr, ig, smr, rs, c

    static void tables() throws IOException {
        // i.dat records (Ability.read): s8 kind; short id; UTF name; UTF description; short price; extra
        List<Object[]> items = new ArrayList<>();
        items.add(item(103, 1, "回复药", "恢复一只神兽50点生命", 20,    // kind 1 StatEffect; 103 and 105 are in the battle shop too
                new B().b(1).s(50).b(0).s(0).b(0, 0, 0, 0).z(true)));
        items.add(item(104, 1, "复活药", "复活一只神兽,恢复一半生命", 50,  // Use items: revives (status 64), +50% HP
                new B().b(1).s(0).b(50).s(0).b(0, 64, 0, 0).z(true)));
        items.add(item(106, 1, "回复散", "恢复全部神兽30点生命", 40,       // Use items: scope 2 (全部)
                new B().b(2).s(30).b(0).s(0).b(0, 0, 0, 0).z(true)));
        items.add(item(105, 2, "捕兽网", "捕捉野生神兽", 30, new B().b(60))); // kind 2 EvadeEffect, 60% (Capture)
        items.add(item(3, 4, "旧钥匙", "村长丢失的钥匙", 0, new B()));       // kind 4 special (Quest item)
        items.add(item(4, 6, "力量徽章", "捕+5 攻+10 防+5 速+5", 80, new B().b(5, 10, 5, 5)));  // kind 6 badge (Equip)
        items.add(item(5, 5, "信物", "隐藏的道具", 0, new B()));             // kind 5 hidden
        items.add(item(741, 4, "购买金钱", "用短信购买金钱", 0, new B()));    // first shop row (ShopPanel:16-19)
        // kind 3 skills (Skill.readExtra): s8 element; u8 effectId (sprite a_m<id>); short mp; s8 targetSide
        // (1 foes); s8 targetScope (2 all); s8 attackType (1 melee); s8 actionId; short power; short status;
        // s8 statusChance%; s8 statusTurns; s8 flags (1 magic, 2 whole field)
        items.add(item(10, 3, "撞击", "普通的攻击", 0, new B().b(0, 6).s(0).b(1, 1, 1, 2).s(100, 0).b(0, 0, 0)));
        items.add(item(11, 3, "火球", "火属性法术,可能灼伤", 0, new B().b(8, 11).s(5).b(1, 1, 2, 2).s(150, 2).b(30, 2, 1)));
        items.add(item(12, 3, "治愈", "恢复己方全体生命", 0, new B().b(0, 12).s(6).b(2, 2, 2, 2).s(30, 0).b(0, 0, 1)));
        items.add(item(2001, 3, "乱击", "混乱时的攻击", 0, new B().b(0, 6).s(0).b(1, 1, 1, 2).s(80, 0).b(0, 0, 0)));
        B idx = new B().i(items.size()), data = new B();
        // Each index entry is an id and an offset from the start of the record area; the int
        // written before that area is its total length.
        for (Object[] it : items) { idx.s((Integer) it[0]).i(data.size()); data.raw((byte[]) it[1]); }
        write("i.dat", idx.i(data.size()).raw(data.get()).get());

        // monster.dat: short n; n x (short id, int offset) (skipped); int len (skipped); n species records
        // (SpiritData.readFrom): short id; UTF name; UTF sprite; UTF description; s8 element; s8 stars; s8 rank;
        // s8 capture rate; s8 statusId; short exp given; short baseHp, baseMp, baseAtk, baseDef, baseSpd,
        // exp to level 2; s8 growHp..growSpd (%); s8 evolve level; short evolves into; 7 x short skill (levels 0,5..30)
        Object[][] species = {
            // id, name, description, element, stars, capture | hp mp atk def spd | expGiven, expNeeded, evolveAt, into
            {1, "小火狐", "火属性幼兽,6级进化为烈焰狐", 8, 1, 0, 40, 20, 12, 8, 10, 12, 30, 6, 2},   // start beast, evolves
            {2, "烈焰狐", "小火狐进化而成", 8, 2, 0, 70, 30, 22, 14, 16, 20, 40, 0, 0},
            {3, "水蛙", "水边常见的神兽", 4, 1, 30, 36, 16, 10, 10, 8, 30, 15, 0, 0},            // wild; 3 + 4 fuse
            {4, "木精", "林中的精灵", 2, 1, 30, 32, 22, 9, 9, 12, 30, 15, 0, 0},                 // wild
            {5, "岩龟", "水蛙与木精合成的神兽", 16, 3, 10, 80, 20, 16, 24, 6, 40, 40, 0, 0}};   // fusion result
        B sp = new B().s(species.length);
        for (Object[] s : species) sp.s((Integer) s[0]).i(0);
        B recs = new B();
        for (Object[] s : species) {
            int id = (Integer) s[0];
            // The sprite is a_b<id>, and only a_b1..a_b5 are built, so a new species id needs its
            // own fighter set. Rank and statusId are written as 0.
            recs.s(id).u((String) s[1], "a_b" + id, (String) s[2]).b((Integer) s[3], (Integer) s[4], 0, (Integer) s[5], 0);
            // Exp given comes before the base stats in the record, unlike its place in the table
            // row.
            recs.s((Integer) s[11]);
            for (int k = 6; k <= 10; k++) recs.s((Integer) s[k]);
            recs.s((Integer) s[12]).b(100, 50, 50, 50, 50, (Integer) s[13]).s((Integer) s[14]);   // growth %: a foe survives a hit (battle round, capture)
            // Seven skills for levels 0, 5 .. 30: 10 first, then 11 and 12 in turn, with species 1
            // and 2 starting on 11.
            recs.s(10, id <= 2 ? 11 : 12, 11, 12, 11, 12, 11);
        }
        write("monster.dat", sp.i(recs.size()).raw(recs.get()).get());

        // mg.dat battle groups, 11 bytes: id, (mr table, chance%) x 3, reward item, reward chance%, u16 value
        write("mg.dat", new B().b(4)
            .b(1, 1, 100, 1, 50, 0, 0, 103, 50).s(10)              // 1: scripted battle (fighter NPC)
            .b(2, 2, 100, 0, 0, 0, 0, 105, 30).s(5)                // 2: roaming monster on map 2
            .b(3, 3, 100, 0, 0, 0, 0, 4, 100).s(20)              // 3: timed challenge monster
            .b(4, 4, 100, 0, 0, 0, 0, 0, 0).s(50).get());        // 4: must-win battle (bandit: scripted battle, lose)
        // mr.dat tables: s8 id; s8 n; n x (u8 species, s8 level, s8 weight)
        write("mr.dat", new B().b(4).b(1, 2, 3, 2, 1, 4, 2, 1).b(2, 2, 3, 3, 1, 4, 3, 1).b(3, 1, 5, 4, 1).b(4, 1, 5, 5, 1).get());
        // ig.dat item groups: s8 id; u8 n; n x (u16 item, u16 weight)  (GameData.randomItem)
        write("ig.dat", new B().b(1).b(1, 2).s(103, 3, 105, 1).get());
        // smr.dat: 3 recipe tiers, each s8 n; n x (short first, short second, short offspring)
        write("smr.dat", new B().b(1).s(3, 4, 5).b(0).b(0).get());  // tier 1: 水蛙 + 木精 -> 岩龟
        // rs.dat timed challenge (CharacterProfile.read): s8; UTF sprite; UTF name; s8 bg; u8 group;
        // u8 map; u8 seconds between rolls; u8 chance%; u8 seconds shown; s8 n; n x (u8 x, u8 y)
        write("rs.dat", new B().b(1).b(0).u("a_mon", "金甲兽").b(1, 3, 2, 5, 100, 60).b(2, 6, 2, 7, 6).get());
        // c.dat companions for op 35 (ItemData.load): s8 n; n x (short id, UTF name, UTF sprite, s8 head)
        write("c.dat", new B().b(1).s(20).u("小莲", "a_r7").b(7).get());
    }

    static Object[] item(int id, int kind, String name, String desc, int price, B extra) throws IOException {
        // Kind comes before the id, and the id is also written in the i.dat index.
        return new Object[]{id, new B().b(kind).s(id).u(name, desc).s(price).raw(extra.get()).get()};
    }

    // ------------------------------------------------------------------ script nodes (SavedLevel.readNode)

    static byte[] kids(byte[]... n) throws IOException { return new B().s(n.length).raw(n).get(); }
    /**
     * Every node starts with its op code; kids writes a short count, then the child nodes back to
     * back.
     */
    static byte[] say(int who, String text) throws IOException { return new B().b(1).u(text).b(who, 0, 0).get(); }
    static byte[] choice(String prompt, byte[]... options) throws IOException { return new B().b(2).u(prompt).b(options.length).raw(options).get(); }
    static byte[] option(String text, byte[]... body) throws IOException { return new B().b(3).u(text).raw(kids(body)).get(); }
    static byte[] seq(byte[]... body) throws IOException { return new B().b(4).raw(kids(body)).get(); }
    static byte[] walk(int who, int dir, int tiles, int face) throws IOException { return new B().b(5).s(who).b(dir).s(tiles).b(face).s(4).get(); }
    static byte[] face(int who, int dir) throws IOException { return new B().b(6, who, dir).get(); }
    static byte[] panTo(int x, int y) throws IOException { return new B().b(7, 0x11).s(x, y).get(); }
    static byte[] panBack() throws IOException { return new B().b(7, 0x12).s(PLAYER).b(1).get(); }
    static byte[] teleport(int map, int x, int y) throws IOException { return new B().b(9).s(map).b(0).s(x, y).get(); }
    static byte[] playAnim(int who, int anim) throws IOException { return new B().b(10).s(who, anim).b(-1).s(anim).z(true).z(true).s(0).get(); }
    static byte[] setVar(int v, int value) throws IOException { return new B().b(12, v, value, 2).get(); }
    /** op 16: if var v (==, >, <) value then body. cmp: 0 >, 1 ==, 2 < */
    static byte[] ifVar(int v, int cmp, int value, byte[]... body) throws IOException { return new B().b(16, 0, v, cmp).s(value).raw(kids(body)).get(); }
    static byte[] then(byte[]... body) throws IOException { return new B().b(19).raw(kids(body)).get(); }
    static byte[] orElse(byte[]... body) throws IOException { return new B().b(20).raw(kids(body)).get(); }
    static byte[] end() throws IOException { return new B().b(24).get(); }
    static byte[] toast(String text) throws IOException { return new B().b(26).u(text).b(0).get(); }
    /** op 31: battle of group g, backdrop 1, flags (1 can flee, 2 loss not fatal, 4 capture), music 1 */
    static byte[] battle(int g, int flags, byte[] win, byte[] lose) throws IOException { return new B().b(31, g).u("").z(false).b(1, flags, 1).raw(kids(win, lose)).get(); }
    static byte[] music(int id) throws IOException { return new B().b(34, id, -1).get(); }
    static byte[] companion(int id, int mode) throws IOException { return new B().b(35, id, mode).get(); }
    static byte[] giveBeast(int species, int level) throws IOException { return new B().b(36).s(species).b(level).s(35).get(); }   // growth 35, as the script battles' foes (scripted battle, battle round, win)
    static byte[] give(int item, int n, int chestKind) throws IOException { return new B().b(38).s(item, n).b(chestKind).get(); }
    static byte[] shop(int... ids) throws IOException { B b = new B().b(40).s(ids.length); for (int i : ids) b.s(i); return b.get(); }
    static byte[] follow(boolean on) throws IOException { return new B().b(42).z(on).get(); }
    static byte[] paidGate(String text, byte[] yes, byte[] no) throws IOException { return new B().b(49).u(text).b(8).raw(kids(yes, no)).get(); }
    static byte[] op(int code) throws IOException { return new B().b(code).get(); }   // 51/52 blackout, 58 shake off, 70 save
    static byte[] wait(int ticks) throws IOException { return new B().b(53).s(ticks).get(); }
    static byte[] shake(int frames, int pause, int amount) throws IOException { return new B().b(57, frames, pause, amount).get(); }
    static byte[] addQuest(int id, String title, String text) throws IOException { return new B().b(78, id).z(true).u(title, text).get(); }
    static byte[] endQuest(int id) throws IOException { return new B().b(79, id).get(); }
    static byte[] misc(int sub) throws IOException { return new B().b(80, sub).get(); }

    // ------------------------------------------------------------------ maps /1.m and /2.m

    /**
     * A map object (MapEntity.load): short id; UTF name; UTF sprite; s8 head; u8 x, y; s8 group; s8 ranges
     * right, left, up, down; s8 bits (1 visible, 2 walk-through, 4 active, 32 wanders); s8 wander x, y;
     * s8 emote (1 = "!" above); s8 facing; boolean false; s8 entityType (1 NPC, 2 map monster, 3 chest) + its fields.
     */
    static B obj(int id, String name, String sprite, int x, int y, int group, int range, int bits, int wander, int emote, int facing, int entityType) throws IOException {
        // All four ranges get the same value, and so do wander x and wander y.
        return new B().s(id).u(name, sprite).b(0, x, y, group, range, range, range, range, bits, wander, wander, emote, facing).z(false).b(entityType);
    }
    static byte[] npc(int id, String name, String sprite, int x, int y, int facing) throws IOException {
        // Emote 1 goes only to an NPC whose name is the elder's, as used in maps().
        return obj(id, name, sprite, x, y, 0, 0, 1 | 4, 0, name.equals("村长") ? 1 : 0, facing, 1).get();
    }
    /** Walk-through, touched as well as talked to (group 2, range 0: stepping on it). */
    static byte[] portal(int id, int x, int y) throws IOException {
        return obj(id, "传送门", "a_gate", x, y, 2, 0, 1 | 2 | 4, 0, 0, DOWN, 1).get();
    }
    /** shortA -1, shortB 0, not opened: anim 0 closed (2 = open). */
    static byte[] chest(int id, String name, int x, int y) throws IOException {
        return obj(id, name, "a_chest", x, y, 0, 0, 1 | 4, 0, 0, DOWN, 3).s(-1, 0).z(false).get();
    }
    /** Wanders 2 tiles from home, battle on contact: flags = backdrop 1 | respawn 10 s << 8 | battle flags 7 << 16. */
    static byte[] monster(int id, String name, int x, int y, int battleGroup) throws IOException {
        // 1 | 10 << 8 | 7 << 16 = 0x070A01 (461313): backdrop 1, respawn 10, battle flags 7. Three
        // empty strings end the record.
        return obj(id, name, "a_mon", x, y, 2, 1, 1 | 2 | 4 | 32, 2, 0, LEFT, 2).i(1 | 10 << 8 | 7 << 16).b(battleGroup).u("", "", "").get();
    }

    /**
     * /<id>.m: UTF name; s8; s8 clouds (0 = on); int scriptLen; int 0; scripts (u8 n; n x (s8 id, int size);
     * blocks); header (s8 layers; u8 cols, rows; u8 tile types; types; layers x rows x cols frames; collision
     * bits); short n objects. Grid letters: '#' wall, '.' grass, '=' path, '*' flowers, 'T' tree (layer 1).
     */
    static byte[] map(String name, boolean clouds, String palette, String[] grid, byte[][] scripts, byte[]... objects) throws IOException {
        int count = 0;
        // The index in scripts is the script id. Null slots are skipped, and the size list and the
        // blocks walk the same order, so each size lines up with its block.
        for (byte[] s : scripts) if (s != null) count++;
        B sc = new B().b(count);
        for (int i = 0; i < scripts.length; i++) if (scripts[i] != null) sc.b(i).i(scripts[i].length);
        for (byte[] s : scripts) if (s != null) sc.raw(s);
        byte[] sb = sc.get();
        int rows = grid.length, cols = grid[0].length();
        // A clouds byte of 0 means on. Then come 2 layers, cols and rows (one byte each, so at
        // most 255) and 3 tile types.
        B m = new B().u(name).b(0, clouds ? 0 : 1).i(sb.length).i(0).raw(sb).b(2, cols, rows, 3);
        // tile types: UTF png; u8 frames; short w, h; s8 transform; UTF palette; u8 0 (frames 0-2, 3, 4)
        m.u("t_ground").b(3).s(24, 24).b(0).u(palette).b(0);
        m.u("t_wall").b(1).s(24, 24).b(0).u("").b(0);
        m.u("t_tree").b(1).s(24, 48).b(0).u("").b(0);
        // One collision bit per cell, rounded up: 12 x 12 cells take 18 bytes and 10 x 10 take 13.
        byte[] coll = new byte[(rows * cols + 7) / 8];
        for (int layer = 0; layer < 2; layer++)
            for (int r = 0; r < rows; r++)
                for (int c = 0; c < cols; c++) {
                    char ch = grid[r].charAt(c);
                    // '.' gives 0, '=' 1, '*' 2, '#' 3, and 'T' 4 % 4 = 0 (grass). Any other
                    // letter gives -1 % 4 = -1, written as 255.
                    if (layer == 0) m.b(".=*#T".indexOf(ch) % 4);            // a tree stands on grass
                    else m.b(ch == 'T' ? 4 : 255);
                    // Cell r * cols + c sets bit (index % 8), lowest bit first; the second layer
                    // pass sets the same bits again.
                    if (ch == '#' || ch == 'T') coll[(r * cols + c) / 8] |= 1 << ((r * cols + c) % 8);
                }
        m.raw(coll).s(objects.length).raw(objects);
        return m.get();
    }

    static void maps() throws IOException {
        // Start map "新手村". Objects (id = script id; script 0 runs on entering the map):
        // 1 elder: talk, choice, quest; 2 merchant: shop; 3 clerk: save; 4 fighter: scripted battle;
        // 5 breeder: synthesis; 6/7 chests gold / key; 8 paid chest; 9 brother: follower;
        // 10 old man: cutscene; 11 stranger: op 49 gate; 12 portal to map 2; 13 villager: wanders row 1 (Walk)
        String[] village = {
            "############",
            "#..........#",
            "#..........#",
            "#..........#",
            "#.T......T.#",
            "#..........#",
            "#==========#",
            "#....=.....#",
            "#....=...*.#",
            "#.T..=.....#",
            "#....=.....#",
            "############"};
        // Fourteen slots for script ids 0-13: one per object id plus the entry script 0.
        byte[][] s = new byte[14][];
        // Var 0 is 0 only on the first entry and is set to 1 before the gifts, so they come once.
        s[0] = seq(music(1),                                       // entry: music; first time: the beast, a welcome, items
            ifVar(0, 1, 0, setVar(0, 1), giveBeast(1, 4), misc(17),    // 80/17: a lost map battle returns here (lose)
                  say(255, "欢迎来到新手村!按5键与村民交谈,左软键打开菜单。"),
                  give(103, 2, 0), give(105, 3, 0), give(4, 1, 0)));   // potions, nets, a badge to start with
        // Var 1 is 0 when the quest was never asked, 1 when taken and 2 when done. Var 2 is set by
        // the key chest, so the reward needs the key found first. Item -1 gives gold, as in the
        // gold chest.
        s[1] = seq(                                                // elder: dialogue, choice, variables, quest 1
            ifVar(1, 1, 2, say(1, "谢谢你找回了钥匙!"), end()),
            ifVar(1, 1, 1, ifVar(2, 1, 1, endQuest(1), setVar(1, 2), say(1, "这正是我的钥匙!给你100金。"), give(-1, 100, 0), end()),
                           say(1, "钥匙在村子东边的宝箱里。"), end()),
            say(1, "年轻人,我丢了一把旧钥匙。"),
            choice("帮我找回钥匙吗?",
                option("好的", setVar(1, 1), addQuest(1, "找回钥匙", "村长的旧钥匙在村子东边的宝箱里,找到后交给村长。"), say(1, "拜托你了!")),
                option("没空", say(1, "唉,那算了。"))));
        s[2] = seq(say(2, "要买点什么吗?"), shop(103, 104, 106, 105, 4)); // merchant: shop (741 is added by ShopPanel)
        s[3] = choice("旅途记录", option("记录进度", op(70)),             // clerk: save menu / quick save
                option("快速存档", misc(17), misc(19)), option("离开"));
        s[4] = seq(say(4, "来比试一下吧!"), battle(1, 7,              // fighter: scripted battle
                then(say(4, "你赢了,真厉害!"), setVar(3, 1)), orElse(say(4, "再去练练吧。"))));
        s[5] = seq(say(5, "我能把两只神兽合成为新的神兽。"), misc(3), misc(6));  // breeder: synthesis
        // Var 4 keeps the gold chest empty after one opening; anim 2 shows it open.
        s[6] = seq(ifVar(4, 1, 1, toast("宝箱是空的"), end()),             // chest: gold
                playAnim(6, 2), give(-1, 50, 0), setVar(4, 1));
        s[7] = seq(ifVar(2, 1, 1, toast("宝箱是空的"), end()),             // chest: item (the quest key)
                playAnim(7, 2), give(3, 1, 0), setVar(2, 1));
        s[8] = seq(give(4, 1, 1));                                     // paid chest (chestKind 1)
        s[9] = seq(ifVar(5, 1, 1, choice("让妹妹回来吗?",               // brother: follower joins / walks back (80/18) and leaves (followers)
                        option("是", misc(18), companion(20, 1), follow(false), setVar(5, 0), say(9, "小莲,回家吧。")), option("否")), end()),
                choice("让我妹妹小莲跟着你吗?", option("好", companion(20, 0), follow(true), setVar(5, 1),
                        say(9, "小莲会跟在你身后。")), option("不用")));
        s[10] = seq(say(10, "你听,远处有声音……"), panTo(9, 9), shake(8, 6, 3), wait(20), op(58),   // cutscene
                op(51), wait(15), op(52), walk(10, DOWN, 1, UP), walk(10, UP, 1, DOWN), panBack(), say(10, "大概是我听错了。"));
        s[11] = paidGate("开启完整版", then(say(11, "完整版已开启。")), orElse(say(11, "以后再说吧。")));   // op 49
        // Lands at (2,7), next to map 2's return portal at (1,7).
        s[12] = teleport(2, 2, 7);                                     // portal to the wild
        s[13] = say(13, "今天天气真好。");                              // villager (walk)
        // The villager is written field by field: home (8,1), bits 1 | 4 | 32 and wander 2, the
        // box StartJobs.villagerWanders checks.
        write("1.m", map("新手村", true, "", village, s,
            npc(1, "村长", "a_r2", 3, 2, DOWN), npc(2, "商人", "a_r3", 5, 2, DOWN), npc(3, "记录员", "a_r4", 7, 2, DOWN),
            npc(4, "武者", "a_r5", 3, 5, DOWN), npc(5, "合成师", "a_r6", 6, 5, DOWN), chest(6, "宝箱", 8, 7),
            chest(7, "宝箱", 10, 7), chest(8, "珍贵宝箱", 10, 9), npc(9, "小莲的哥哥", "a_r8", 3, 8, RIGHT),
            npc(10, "老人", "a_r9", 8, 4, LEFT), npc(11, "神秘人", "a_r7", 9, 2, DOWN), portal(12, 5, 10),
            new B().s(13).u("村民", "a_r10").b(0, 8, 1, 0, 0, 0, 0, 0, 1 | 4 | 32, 2, 0, 0, DOWN).z(false).b(1).get()));  // wanders (6..10, 1)

        // Second map "野外": 1 portal back; 2 roaming monster (battle group 2); 3 hunter; rs.dat adds the challenge
        String[] wild = {
            "##########",
            "#........#",
            "#...T....#",
            "#........#",
            "#..====..#",
            "#........#",
            "#.....T..#",
            "#........#",
            "#........#",
            "##########"};
        // Slot 2 stays null because the roaming monster has no script; map() skips null slots.
        byte[][] w = new byte[5][];
        w[0] = ifVar(6, 1, 0, setVar(6, 1), say(255, "野外有神兽出没,碰到它就会战斗。"));
        // Lands at (5,9), one tile above the village portal at (5,10).
        w[1] = teleport(1, 5, 9);
        w[3] = say(3, "稀有的金甲兽偶尔出现,要在时限内找到它!");
        w[4] = choice("山贼头目:留下买路钱!", option("决一死战", battle(4, 0,   // must-win: no flight, a loss ends the game (lose)
                then(say(4, "好汉饶命!")), orElse())), option("快逃"));
        write("2.m", map("野外", false, "autumn", wild, w,
            portal(1, 1, 7), monster(2, "野生神兽", 5, 2, 2), npc(3, "猎人", "a_r5", 7, 4, LEFT),
            npc(4, "山贼头目", "a_r9", 8, 8, LEFT)));
    }

    // ------------------------------------------------------------------ fi.dat and music

    /** GlyphFont (GlyphFont:37-71): short n; n x (char, 12 bytes for '!'..'\u0080' (6 px rows), else 24). */
    static byte[] font() throws IOException {
        String half = "0123456789:()", full = "属性等级成长亲密编号进化无法土火水木金神优良中差";
        B b = new B().s(half.length() + full.length());
        java.awt.Font face = new java.awt.Font("WenQuanYi Zen Hei Sharp", java.awt.Font.PLAIN, 12);
        // Font falls back to another family when the named one is missing, so the family name is
        // checked here.
        if (!face.getFamily().equals("WenQuanYi Zen Hei Sharp")) throw new IOException("fi.dat needs the font of fonts-wqy-zenhei");
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(12, 12, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setFont(face);
        // The baseline is the top of the full-width string's visual bounds, so tall glyphs start
        // at row 0.
        int base = (int) Math.round(-face.createGlyphVector(g.getFontRenderContext(), full).getVisualBounds().getY());
        String all = half + full;
        for (int i = 0; i < all.length(); i++) {                       // each character drawn from the font, 6 or 12 px wide
            int w = i < half.length() ? 6 : 12;
            g.setColor(java.awt.Color.BLACK);
            g.fillRect(0, 0, 12, 12);
            g.setColor(java.awt.Color.WHITE);
            g.drawString(all.substring(i, i + 1), 0, base);
            b.writeChar(all.charAt(i));
            for (int y = 0; y < 12; y++) {
                int row = 0;
                // A pixel is lit when its blue channel is at least 128; bit 15 is column 0.
                // Half-width glyphs keep the top byte (6 columns), 12 bytes each; full-width
                // glyphs keep 16 bits, of which 12 are used, 24 bytes each.
                for (int x = 0; x < w; x++) if ((img.getRGB(x, y) & 0xFF) >= 128) row |= 0x8000 >> x;
                if (w == 6) b.b(row >> 8); else b.s(row);
            }
        }
        return b.get();
    }

    /** A short format-0 MIDI tune (GameData.playMusic "/<id>.mid"). */
    static byte[] midi() throws IOException {
        // Delta 0, then a program change on channel 0 to program 0.
        B t = new B().b(0, 0xC0, 0);                                   // piano
        int[] tune = {60, 64, 67, 72, 67, 64, 60, 55};
        // Note on at velocity 80, then note off 48 ticks later. At 96 ticks per quarter each note
        // is an eighth, so the tune lasts 384 ticks.
        for (int n : tune) t.b(0, 0x90, n, 80, 48, 0x80, n, 0);
        t.b(0, 0xFF, 0x2F, 0);
        byte[] track = t.get();
        // Format 0, one track, 96 ticks per quarter note.
        return new B().raw("MThd".getBytes()).i(6).s(0, 1, 96).raw("MTrk".getBytes()).i(track.length).raw(track).get();
    }
}
