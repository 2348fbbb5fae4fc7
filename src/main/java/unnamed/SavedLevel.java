/*
 * Reads an event script from a binary stream into a tree of nodes, then runs that tree one frame
 * at a time against the shared world state. readNode reads a type byte and then the fields for
 * that type, recursing for sub-nodes and linking each node to its parent. tick dispatches on the
 * same type to move actors, steer the camera, show dialogs and menus, start battles, or change
 * flags, items and quests, or to run child nodes in sequence, in parallel or by branch. Each node
 * keeps its own progress in step, childIndex and state, and reports completion through isDone,
 * which lets containers move on to their next child. The static gameState must be assigned before
 * any node is ticked, because many types read or change it without a null check.
 */
package unnamed;

import game.GameCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A single script node whose meaning depends on type. The shared slots arg1 to arg6, kind, level,
 * text, label and target hold different things for each type, as filled by readNode or buildPath
 * and read back by tick.
 */
public final class SavedLevel
{
    /**
     * Opcode read from the stream. It selects both the fields readNode reads and the branch tick
     * takes; types without a branch in tick finish on their first tick.
     */
    private int type = -1;
    /**
     * Per-type payload: a SpeechBubble for type 1, the moved actor for types 5, 10, 32 and 64, an
     * int[] of shop ids for type 40, a Marquee for type 82, the chosen branch's node array for
     * type 2, and an overlay actor for types 39 and 65.
     */
    private Object target = null;
    /**
     * Generic integer slots whose meaning depends on type; -1 marks a slot the stream did not
     * fill. Several types also overwrite them during tick as scratch values, for example type 5
     * stores its frame total in arg2 and type 54 its turn count in arg1.
     */
    private int arg1 = -1;
    private int arg2 = -1;
    private int arg3 = -1;
    private int arg4 = -1;
    private int arg5 = -1;
    private int arg6 = -1;
    /**
     * kind and level are two more per-type slots. For several types kind is an actor id looked up
     * with itemAt, and level is a facing, a flag index or a count.
     */
    private int kind = -1;
    private int level = -1;
    /**
     * Progress counter for this node's own run. 0 means the first-tick setup has not happened yet;
     * several types also use it to count frames or turns.
     */
    private int step = 0;
    /**
     * Sub-nodes read with this node as their parent; null when the stream gave a count of zero or
     * less through readChildren.
     */
    private SavedLevel[] children = null;
    /**
     * Index of the child that tickSequence or tickChoice runs next. It only grows until reset puts
     * it back to 0.
     */
    private int childIndex = 0;
    /**
     * text and label carry per-type strings: dialog lines, speaker names, menu titles, model or
     * image names.
     */
    private String text = null;
    private String label = null;
    /**
     * 2 while pending or running and 1 once finished; isDone only tests for 1. Types 9, 24 and 28
     * can set it on an ancestor to cut that ancestor short.
     */
    private int state = 2;
    /**
     * Set by readNode on every node it returns, and walked upward by findRoot and findAncestor.
     * Nodes made by buildPath have no parent.
     */
    private SavedLevel parent = null;
    /**
     * World state shared by every node. It must be assigned before tick runs, since many branches
     * dereference it directly.
     */
    public static WorldScreen gameState = null;
    /**
     * Shift amounts for the type 14 flag byte. 1 << BIT_1 equals 2 and marks a second byte of
     * arg2, BIT_2 a third byte and BIT_3 a fourth; bit 4 is read back in tick as the hasExtraData
     * value.
     */
    private static byte BIT_0 = 0;
    private static byte BIT_1 = 1;
    private static byte BIT_2 = 2;
    private static byte BIT_3 = 3;
    private static byte BIT_4 = 4;
    /**
     * Option labels for the type 70 dialog. tick compares the selected text with the same literal
     * as the first entry to decide whether to save, so the two must stay identical.
     */
    private static String[] saveReturnOptions = new String[] {"保存", "返回"};
    /**
     * Labels for the type 40 dialog. tick matches the selection against the first two strings as
     * literals, so changing one here without the matching literal in tick stops that option from
     * doing anything.
     */
    private static String[] buyOrSellOptions = new String[] {"购买", "卖出", "离开"};
    /**
     * Private: nodes come only from readNode and buildPath, which fill in the remaining fields
     * after this sets type.
     */
    private SavedLevel(int type)
    {
        this.type = type;
    }

    // Reads one script node (and its sub-nodes) from the stream; unknown types yield null.
    public static SavedLevel readNode(DataInputStream in, SavedLevel parent)
    {
        // A null stream yields null without reading anything. Every other path reads exactly the
        // bytes its type needs, so the stream stays aligned for the next sibling; a wrong field
        // size in any case would misread every later node.
        if (in == null) return null;
        try
        {
            // The type byte comes first, and the fields after it depend on it. An unknown value
            // returns null, which the caller stores as a child; the runners skip null children.
            byte flag = in.readByte();
            SavedLevel node = null;
            switch (flag)
            {
                // Choice node: a menu title, then a one-byte option count and that many option
                // nodes. tickChoice uses each option's text as its menu line and the option's
                // children as the branch body. A count of 0, or a negative byte, leaves children
                // null, which tickChoice treats as an empty menu.
                case 2:
                {
                    node = new SavedLevel(2);
                    node.text = in.readUTF();
                    byte k = in.readByte();
                    SavedLevel[] arr = null;
                    if (k > 0)
                    {
                        arr = new SavedLevel[k];
                        for (int idx = 0; idx < k; ++idx)
                        {
                            arr[idx] = readNode(in, node);
                        }
                    }
                    node.children = arr;
                    break;
                }
                // Plain container: the children are read through readChildren with a short count,
                // and this node is their parent.
                case 4:
                {
                    node = new SavedLevel(4);
                    node.children = readChildren(in, node);
                    break;
                }
                case 52:
                {
                    node = new SavedLevel(52);
                    break;
                }
                case 19:
                {
                    node = new SavedLevel(19);
                    node.children = readChildren(in, node);
                    break;
                }
                case 20:
                {
                    node = new SavedLevel(20);
                    node.children = readChildren(in, node);
                    break;
                }
                // Facing change: kind is the actor id and level the facing that tick passes to
                // setFacing.
                case 6:
                {
                    byte v1 = in.readByte();
                    byte k = in.readByte();
                    node = new SavedLevel(6);
                    node.kind = v1;
                    node.level = k;
                    break;
                }
                // Camera follow: kind is the id of the actor that tick hands to
                // GameData.cameraTarget.
                case 8:
                {
                    byte k = in.readByte();
                    node = new SavedLevel(8);
                    node.kind = k;
                    break;
                }
                // Camera move. kind packs two nibbles: the high one picks snap (3), stepped (1) or
                // smooth (2) motion, and the low one picks the target, 1 for a tile given as two
                // shorts in arg1/arg2 and 2 for an actor id in arg6 plus a follow flag in level.
                // The speed byte in arg5 is present only for smooth motion. Example: kind 0x21
                // reads arg5 first and then the two tile shorts.
                case 7:
                {
                    node = new SavedLevel(7);
                    node.kind = in.readByte();
                    if ((node.kind >> 4 & 15) == 2)
                    {
                        node.arg5 = in.readByte();
                    }
                    switch (node.kind & 15)
                    {
                        case 1:
                        {
                            node.arg1 = in.readShort();
                            node.arg2 = in.readShort();
                            break;
                        }
                        case 2:
                        {
                            node.arg6 = (int)in.readShort();
                            node.level = in.readByte();
                            break;
                        }
                    }
                    break;
                }
                // Teleport. arg1 is the target level id, and arg2 picks the destination form: 0
                // reads a tile pair into arg3/arg4, and any other value reads an unsigned object
                // id into arg5.
                case 9:
                {
                    node = new SavedLevel(9);
                    node.arg1 = in.readShort();
                    node.arg2 = (int)in.readByte();
                    if (node.arg2 == 0)
                    {
                        node.arg3 = (int)in.readShort();
                        node.arg4 = (int)in.readShort();
                        break;
                    }
                    node.arg5 = GameUtil.toUnsigned(in.readByte());
                    break;
                }
                // Reads a short, a byte, a short and a byte into arg5, kind, arg6 and level; tick
                // finishes this type on its first tick without touching them.
                case 15:
                {
                    node = new SavedLevel(15);
                    node.arg5 = (int)in.readShort();
                    node.kind = in.readByte();
                    node.arg6 = (int)in.readShort();
                    node.level = in.readByte();
                    break;
                }
                // Entity update with a variable layout. After the fixed fields, arg3 == 1 adds two
                // bytes that form arg1, low byte first; then come a model name and a byte that
                // becomes bits 8 to 15 of kind. The last flag byte res is kept whole in the low
                // byte of arg2, and its bits 1, 2 and 3 each announce one more byte placed at bits
                // 8, 16 and 24. Example: res 0x06 reads two more bytes b and c, giving arg2 = 0x06
                // | b<<8 | c<<16.
                case 14:
                {
                    node = new SavedLevel(14);
                    node.arg5 = (int)in.readShort();
                    node.kind = in.readByte();
                    node.arg6 = (int)in.readShort();
                    node.arg4 = (int)in.readShort();
                    node.level = in.readByte();
                    node.arg3 = (int)in.readByte();
                    if (node.arg3 == 1)
                    {
                        node.arg1 = in.readByte() & 255;
                        // The high byte is not masked, so a negative byte makes arg1 negative;
                        // tick only reads the two low bytes back through byte casts.
                        node.arg1 |= in.readByte() << 8;
                    }
                    node.text = in.readUTF();
                    node.kind |= in.readByte() << 8;
                    byte res = in.readByte();
                    node.arg2 = 0;
                    node.arg2 |= res & 255;
                    if ((res & 1 << BIT_1) != 0)
                    {
                        byte val = in.readByte();
                        node.arg2 |= (val & 255) << 8;
                    }
                    if ((res & 1 << BIT_2) != 0)
                    {
                        node.arg2 |= (in.readByte() & 255) << 16;
                    }
                    if ((res & 1 << BIT_3) != 0)
                    {
                        // The top byte needs no mask, because shifting by 24 pushes the
                        // sign-extension bits out of the int.
                        node.arg2 |= in.readByte() << 24;
                    }
                    break;
                }
                // Flag write: kind is the unsigned flag index, level the value, and arg1 the write
                // mode that tick switches on.
                case 12:
                {
                    node = new SavedLevel(12);
                    node.kind = GameUtil.toUnsigned((int)in.readByte());
                    node.level = in.readByte();
                    node.arg1 = (int)in.readByte();
                    break;
                }
                // Flag condition. kind 1 is followed by a short in arg5 and an unsigned index in
                // level, kind 0 by the index alone, and other kinds by neither. Then come an
                // operator byte in arg3, a short threshold in arg1, and the children that run when
                // the test passes.
                case 16:
                {
                    byte k = in.readByte();
                    node = new SavedLevel(16);
                    node.kind = (int)k;
                    byte b4 = k;
                    SavedLevel sl = node;
                    switch (b4)
                    {
                        case 1:
                        {
                            sl.arg5 = (int)in.readShort();
                            sl.level = GameUtil.toUnsigned(in.readByte());
                            break;
                        }
                        case 0:
                        {
                            sl.level = GameUtil.toUnsigned(in.readByte());
                            break;
                        }
                    }
                    sl.arg3 = (int)in.readByte();
                    sl.arg1 = (int)in.readShort();
                    sl.children = readChildren(in, sl);
                    node = sl;
                    break;
                }
                // Animation play: actor id, animation, a second value passed to playAt, a
                // follow-up animation in arg4, a mirror flag in arg1, and a flag in arg2 whose
                // value 1 skips the follow-up. A short child count and the children are read
                // inline.
                case 10:
                {
                    node = new SavedLevel(10);
                    node.arg5 = (int)in.readShort();
                    node.arg6 = (int)in.readShort();
                    node.kind = (int)in.readByte();
                    node.arg4 = (int)in.readShort();
                    node.arg1 = (in.readBoolean() ? 1 : 0);
                    node.arg2 = (in.readBoolean() ? 1 : 0);
                    int count = in.readShort();
                    if (count > 0)
                    {
                        node.children = new SavedLevel[count];
                        for (int idx = 0; idx < count; ++idx)
                        {
                            node.children[idx] = readNode(in, node);
                        }
                    }
                    break;
                }
                // One byte of kind and an unsigned one-byte child count, so up to 255 children.
                // tick has no branch for this type, so it finishes on its first tick.
                case 25:
                {
                    node = new SavedLevel(25);
                    node.kind = (int)in.readByte();
                    int count2 = GameUtil.toUnsigned((int)in.readByte());
                    if (count2 > 0)
                    {
                        node.children = new SavedLevel[count2];
                        for (int idx2 = 0; idx2 < count2; ++idx2)
                        {
                            node.children[idx2] = readNode(in, node);
                        }
                    }
                    break;
                }
                // Dialog line. arg6 is the unsigned speaker id and arg5 a flag byte: bit 0 means a
                // name follows in label, and bit 1 means a portrait id follows in kind; when a bit
                // is clear, tick fills that value from the speaker. arg3 is the portrait
                // animation.
                case 1:
                {
                    node = new SavedLevel(1);
                    node.text = in.readUTF();
                    node.arg6 = GameUtil.toUnsigned((int)in.readByte());
                    node.arg5 = (int)in.readByte();
                    if ((node.arg5 & 1) != 0)
                    {
                        node.label = in.readUTF();
                    }
                    if ((node.arg5 & 2) != 0)
                    {
                        node.kind = (int)in.readByte();
                    }
                    node.arg3 = (int)in.readByte();
                    break;
                }
                case 24:
                {
                    node = new SavedLevel(24);
                    break;
                }
                case 68:
                {
                    node = new SavedLevel(68);
                    break;
                }
                // Walk to a tile: actor id in arg5, tile x in arg6 and tile y in arg1. Then comes
                // a packed byte with the final facing in the low nibble (kind) and the follower
                // flag in the high nibble (arg2), and last the speed in level. Example: 0x13 gives
                // facing 3 and arg2 1.
                case 32:
                {
                    node = new SavedLevel(32);
                    node.arg5 = (int)in.readShort();
                    node.arg6 = (int)in.readShort();
                    node.arg1 = (int)in.readShort();
                    byte v2 = in.readByte();
                    node.kind = (int)v2 & 15;
                    node.arg2 = (v2 >> 4) & 15;
                    node.level = (int)in.readByte();
                    break;
                }
                // Unknown type byte: nothing more is read, and the caller gets null.
                default:
                {
                    return null;
                }
                // Walk steps: actor id, direction in kind, step count in arg1, then a packed byte
                // with the final facing in the low nibble (level) and the follower flag in the
                // high nibble (arg3), and the speed in arg6. Example: 0x12 gives level 2 and arg3
                // 1.
                case 5:
                {
                    node = new SavedLevel(5);
                    node.arg5 = (int)in.readShort();
                    node.kind = (int)in.readByte();
                    node.arg1 = (int)in.readShort();
                    byte b4 = in.readByte();
                    node.level = b4 & 15;
                    node.arg3 = (b4 & 240) >> 4;
                    node.arg6 = (int)in.readShort();
                    break;
                }
                // Parallel group. Unlike readChildren, a count of 0 still allocates an empty
                // array; only a negative count leaves children null.
                case 17:
                {
                    node = new SavedLevel(17);
                    short count3 = in.readShort();
                    if (count3 >= 0)
                    {
                        node.children = new SavedLevel[count3];
                        for (int idx3 = 0; idx3 < count3; ++idx3)
                        {
                            node.children[idx3] = readNode(in, node);
                        }
                    }
                    break;
                }
                // Same layout as type 17, but tick runs these children one after another rather
                // than together.
                case 18:
                {
                    node = new SavedLevel(18);
                    short count4 = in.readShort();
                    if (count4 >= 0)
                    {
                        node.children = new SavedLevel[count4];
                        for (int idx4 = 0; idx4 < count4; ++idx4)
                        {
                            node.children[idx4] = readNode(in, node);
                        }
                    }
                    break;
                }
                // Loop body. tick restarts it each time its children finish, until something marks
                // it done.
                case 76:
                {
                    node = new SavedLevel(76);
                    node.children = readChildren(in, node);
                    break;
                }
                // Overlay sprite: model name, animation, a second playAt value, x in arg6, y in
                // arg1, and a coordinate mode in arg3 (0 for map coordinates, 1 for screen
                // coordinates).
                case 39:
                {
                    node = new SavedLevel(39);
                    node.text = in.readUTF();
                    node.kind = (int)in.readByte();
                    node.level = in.readByte();
                    node.arg6 = (int)in.readShort();
                    node.arg1 = (int)in.readShort();
                    node.arg3 = (int)in.readByte();
                    break;
                }
                case 51:
                {
                    node = new SavedLevel(51);
                    break;
                }
                case 50:
                {
                    node = new SavedLevel(50);
                    break;
                }
                case 46:
                {
                    node = new SavedLevel(46);
                    break;
                }
                // Shop check with branches: a name and a byte are read, but kind ends up as 8
                // whatever the byte was. tick passes name and kind to the ShopScreen checks.
                case 49:
                {
                    node = new SavedLevel(49);
                    node.text = in.readUTF();
                    node.kind = (int)in.readByte();
                    node.kind = 8;
                    node.children = readChildren(in, node);
                    break;
                }
                case 47:
                {
                    node = new SavedLevel(47);
                    break;
                }
                // Marquee: an image name, then a byte count of lines, each a message with two
                // shorts passed to addLine. The built Marquee waits in target until tick shows it.
                // A count of zero or less reads no lines.
                case 82:
                {
                    node = new SavedLevel(82);
                    node.text = in.readUTF();
                    Marquee g = new Marquee(null);
                    byte cnt = in.readByte();
                    for (int idx = 0; idx < cnt; ++idx)
                    {
                        String msg = in.readUTF();
                        short d1 = in.readShort();
                        short d2 = in.readShort();
                        g.addLine(msg, d1, d2);
                    }
                    node.target = g;
                    break;
                }
                // Grant a beast: the three values are passed straight to addNewBeast.
                case 36:
                {
                    node = new SavedLevel(36);
                    node.arg5 = (int)in.readShort();
                    node.kind = (int)in.readByte();
                    node.arg6 = (int)in.readShort();
                    break;
                }
                // Wait: arg5 is the number of extra ticks before the node ends.
                case 53:
                {
                    node = new SavedLevel(53);
                    node.arg5 = (int)in.readShort();
                    break;
                }
                case 73:
                {
                    node = new SavedLevel(73);
                    node.arg1 = (int)in.readShort();
                    node.arg2 = (int)in.readByte();
                    node.arg3 = (int)in.readByte();
                    break;
                }
                // Random branch: arg1 is the threshold compared with randomInt(100), followed by
                // the branch children.
                case 72:
                {
                    node = new SavedLevel(72);
                    node.arg1 = (int)in.readByte();
                    node.children = readChildren(in, node);
                    break;
                }
                // Item exchange: give up arg6 of item arg5 and receive arg4 of item arg1.
                case 69:
                {
                    node = new SavedLevel(69);
                    node.arg5 = (int)in.readShort();
                    node.arg6 = (int)in.readShort();
                    node.arg1 = (int)in.readShort();
                    node.arg4 = (int)in.readShort();
                    break;
                }
                // Music: kind and level are passed to GameData.playMusic together with the current
                // volume index.
                case 34:
                {
                    node = new SavedLevel(34);
                    node.kind = (int)in.readByte();
                    node.level = in.readByte();
                    break;
                }
                // Follower change: kind is the follower id, and level the action, 0 to add and 1
                // to remove.
                case 35:
                {
                    node = new SavedLevel(35);
                    node.kind = (int)in.readByte();
                    node.level = in.readByte();
                    break;
                }
                case 63:
                {
                    node = new SavedLevel(63);
                    node.kind = (int)in.readByte();
                    node.arg1 = in.readBoolean() ? 1 : 0;
                    break;
                }
                case 71:
                {
                    node = new SavedLevel(71);
                    node.kind = (int)in.readByte();
                    break;
                }
                // Text plus an inline short child count. tickChoice reads nodes like this as menu
                // options; reached directly by tick, this type has no branch and finishes at once.
                case 3:
                {
                    node = new SavedLevel(3);
                    node.text = in.readUTF();
                    short count5 = in.readShort();
                    if (count5 > 0)
                    {
                        node.children = new SavedLevel[count5];
                        for (int idx5 = 0; idx5 < count5; ++idx5)
                        {
                            node.children[idx5] = readNode(in, node);
                        }
                    }
                    break;
                }
                // Shop stock: a short count and that many item ids, kept in target as an int[].
                // With a count of 0, target stays null and the buy option then opens nothing.
                case 40:
                {
                    node = new SavedLevel(40);
                    short count6 = in.readShort();
                    if (count6 > 0)
                    {
                        int[] np = new int[count6];
                        for (int idx6 = 0; idx6 < count6; ++idx6)
                        {
                            np[idx6] = (int)in.readShort();
                        }
                        node.target = np;
                    }
                    break;
                }
                // Item check with branches: arg5 is the item id and arg6 the amount tested.
                case 43:
                {
                    node = new SavedLevel(43);
                    node.arg5 = (int)in.readShort();
                    node.arg6 = (int)in.readShort();
                    node.children = readChildren(in, node);
                    break;
                }
                // Follow switch: kind 1 turns following on, and 0 turns it off.
                case 42:
                {
                    node = new SavedLevel(42);
                    node.kind = (byte)(in.readBoolean() ? 1 : 0);
                    break;
                }
                case 48:
                {
                    node = new SavedLevel(48);
                    node.arg5 = (int)in.readShort();
                    node.text = in.readUTF();
                    node.label = in.readUTF();
                    break;
                }
                case 58:
                {
                    node = new SavedLevel(58);
                    break;
                }
                case 56:
                {
                    node = new SavedLevel(56);
                    break;
                }
                // Walk beside another actor: mover id, anchor id, final facing, speed, side and
                // distance in tiles. Then comes a packed byte with the hide flag in the low nibble
                // (arg4) and the follower flag in the high nibble (arg2).
                case 64:
                {
                    node = new SavedLevel(64);
                    node.kind = (int)in.readByte();
                    node.level = (int)in.readByte();
                    node.arg3 = (int)in.readByte();
                    node.arg5 = (int)in.readByte();
                    node.arg6 = (int)in.readByte();
                    node.arg1 = (int)in.readByte();
                    byte b4 = in.readByte();
                    node.arg4 = b4 & 15;
                    node.arg2 = (b4 >> 4) & 15;
                    break;
                }
                case 67:
                {
                    node = new SavedLevel(67);
                    node.arg5 = (int)in.readShort();
                    break;
                }
                // Hand over: arg1 is the mode, arg2 an id, arg3 negative selects the pet menu, and
                // arg4 is an amount; the branch children follow.
                case 77:
                {
                    node = new SavedLevel(77);
                    node.arg1 = (int)in.readByte();
                    node.arg2 = (int)in.readShort();
                    node.arg3 = (int)in.readShort();
                    node.arg4 = (int)in.readShort();
                    node.children = readChildren(in, node);
                    break;
                }
                // Condition with branches: arg1 chooses the test, arg2 and arg3 are the species
                // and minimum level for checkCount, arg5 the comparison operator, and arg6 the
                // threshold or the checkCount mode.
                case 81:
                {
                    node = new SavedLevel(81);
                    node.arg1 = (int)in.readByte();
                    node.arg2 = (int)in.readShort();
                    node.arg3 = (int)in.readShort();
                    node.arg4 = (int)in.readShort();
                    node.arg5 = (int)in.readByte();
                    node.arg6 = (int)in.readShort();
                    node.children = readChildren(in, node);
                    break;
                }
                // Text screen: text and a style byte, where 0 is a toast, 1 a text box and 2
                // scrolling text.
                case 26:
                {
                    node = new SavedLevel(26);
                    node.text = in.readUTF();
                    node.kind = (int)in.readByte();
                    break;
                }
                case 74:
                {
                    node = new SavedLevel(74);
                    break;
                }
                case 80:
                {
                    node = new SavedLevel(80);
                    node.arg1 = (int)in.readByte();
                    break;
                }
                case 79:
                {
                    node = new SavedLevel(79);
                    node.arg1 = GameUtil.toUnsigned((int)in.readByte());
                    break;
                }
                case 38:
                {
                    node = new SavedLevel(38);
                    node.arg5 = (int)in.readShort();
                    node.arg6 = (int)in.readShort();
                    node.kind = in.readByte();
                    break;
                }
                // New quest: unsigned id, tracked flag, title and description.
                case 78:
                {
                    node = new SavedLevel(78);
                    node.arg1 = GameUtil.toUnsigned((int)in.readByte());
                    node.arg2 = (in.readBoolean() ? 1 : 0);
                    node.text = in.readUTF();
                    node.label = in.readUTF();
                    break;
                }
                // Shake start: kind, level and a four-byte amount, copied to the level's shake
                // fields by tick.
                case 55:
                {
                    node = new SavedLevel(55);
                    node.kind = (int)in.readByte();
                    node.level = (int)in.readByte();
                    node.arg1 = (int)in.readInt();
                    break;
                }
                case 45:
                {
                    node = new SavedLevel(45);
                    break;
                }
                case 44:
                {
                    node = new SavedLevel(44);
                    break;
                }
                case 75:
                {
                    node = new SavedLevel(75);
                    break;
                }
                // Battle. arg1 is the unsigned enemy group id and text a name passed to Battle. A
                // true boolean adds an escort group id (arg5) and a label, and it also becomes bit
                // 0 of arg4; three more bytes then fill bits 8 to 15, 16 to 23 and 24 to 31, which
                // runBattle unpacks. The branch children follow.
                case 31:
                {
                    node = new SavedLevel(31);
                    node.arg1 = GameUtil.toUnsigned((int)in.readByte());
                    node.text = in.readUTF();
                    node.arg4 = (in.readBoolean() ? 1 : 0);
                    if (node.arg4 == 1)
                    {
                        node.arg5 = GameUtil.toUnsigned((int)in.readByte());
                        node.label = in.readUTF();
                    }
                    node.arg4 |= (in.readByte() & 255) << 8;
                    node.arg4 |= (in.readByte() & 255) << 16;
                    node.arg4 |= in.readByte() << 24;
                    node.children = readChildren(in, node);
                    break;
                }
                // Picture text: text, an image or sprite name in label, and a mode in arg1; mode 1
                // adds a sprite index and a loop count.
                case 62:
                {
                    node = new SavedLevel(62);
                    node.text = in.readUTF();
                    node.label = in.readUTF();
                    node.arg1 = (int)in.readByte();
                    if (node.arg1 == 1)
                    {
                        node.arg2 = (int)in.readByte();
                        node.arg3 = (int)in.readByte();
                    }
                    break;
                }
                // Sub-script from the level archive: kind is the index passed to
                // loadObjectFromArchive.
                case 37:
                {
                    node = new SavedLevel(37);
                    node.kind = (int)in.readByte();
                    break;
                }
                case 66:
                {
                    node = new SavedLevel(66);
                    node.children = readChildren(in, node);
                    break;
                }
                case 27:
                {
                    node = new SavedLevel(27);
                    node.children = readChildren(in, node);
                    break;
                }
                // Spin actor: actor id, turn direction, a count that tick multiplies by 4 to get
                // the number of facing changes, and the delay in ticks between changes.
                case 54:
                {
                    node = new SavedLevel(54);
                    node.kind = (int)in.readByte();
                    node.level = in.readByte();
                    node.arg3 = (int)in.readByte();
                    node.arg5 = (int)in.readByte();
                    break;
                }
                // Shake start with a one-byte amount in arg3.
                case 57:
                {
                    node = new SavedLevel(57);
                    node.kind = (int)in.readByte();
                    node.level = (int)in.readByte();
                    node.arg3 = (int)in.readByte();
                    break;
                }
                // Effect above an actor: unsigned actor id and the animation index for the effect.
                case 65:
                {
                    node = new SavedLevel(65);
                    node.kind = GameUtil.toUnsigned((int)in.readByte());
                    node.level = (int)in.readByte();
                    break;
                }
                // Blink actor: actor id, number of blinks in level, and ticks per blink in arg3.
                case 60:
                {
                    node = new SavedLevel(60);
                    node.kind = (int)in.readByte();
                    node.level = (int)in.readByte();
                    node.arg3 = (int)in.readByte();
                    break;
                }
                case 70:
                {
                    node = new SavedLevel(70);
                    break;
                }
                case 28:
                {
                    node = new SavedLevel(28);
                    break;
                }
            }
            // Every node returned is linked to its parent; findRoot and findAncestor depend on
            // this link.
            node.parent = parent;
            return node;
        }
        catch (Exception e)
        {
            // Any exception, including a truncated stream, is printed and turns into null; the
            // partly read node is dropped.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A node counts as finished only when state is 1; the initial value 2 counts as unfinished.
     */
    public final boolean isDone()
    {
        if (this.state == 1)
        {
            return true;
        }
        return false;
    }

    /**
     * Puts this node and every descendant back to their starting progress, so a type 76 loop can
     * run them again. Only state, step and childIndex are restored; target and the arg fields keep
     * whatever earlier ticks wrote into them.
     */
    private void reset()
    {
        this.state = 2;
        this.childIndex = 0;
        this.step = 0;
        if (this.children != null)
        {
            for (int k = 0; k < this.children.length; ++k)
            {
                if (this.children[k] != null) this.children[k].reset();
            }
        }
    }

    /**
     * Reads a signed short count and then that many nodes, all with the given parent. A count of
     * zero or less yields null rather than an empty array, and an IOException on the count also
     * yields null.
     */
    private static SavedLevel[] readChildren(DataInputStream in, SavedLevel parent)
    {
        try
        {
            int count = in.readShort();
            if (count <= 0)
            {
                return null;
            }
            SavedLevel[] arr = new SavedLevel[count];
            for (int idx = 0; idx < count; ++idx)
            {
                arr[idx] = readNode(in, parent);
            }
            return arr;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    // Turns a list of step directions into walk nodes, one per run of equal directions.
    private static SavedLevel[] buildPath(byte[] steps, Actor actor, int speed, boolean flag)
    {
        // No steps or no actor gives null, which callers store as children; tickSequence then
        // reports done at once.
        if (steps == null || steps.length == 0 || actor == null)
        {
            return null;
        }
        Vector vec = new Vector();
        for (int idx = 0; idx < steps.length; ++idx)
        {
            byte v = steps[idx];
            // Counts how many of the following entries repeat this direction and moves idx past
            // them, so each run becomes one node. Example: steps {2,2,2,0} give a node with
            // direction 2 and count 3, then one with direction 0 and count 1.
            short count = 1;
            while (idx + 1 < steps.length && (int)v == (int)steps[idx + 1])
            {
                ++count;
                ++idx;
            }
            // A parentless type 5 node, filled like a stored one: direction in kind, final facing
            // equal to that direction, walking speed in arg6 and the follower flag in arg3.
            SavedLevel node = new SavedLevel(5);
            node.arg5 = (int)actor.id;
            node.kind = (int)v;
            node.arg1 = (int)count;
            node.level = (int)v;
            node.arg6 = speed;
            node.arg3 = flag ? 1 : 0;
            vec.addElement(node);
        }
        if (vec.isEmpty())
        {
            return null;
        }
        SavedLevel[] arr = new SavedLevel[vec.size()];
        vec.copyInto(arr);
        return arr;
    }

    /**
     * Climbs parent links to the topmost node. Types 9 and 24 mark that node done to end the whole
     * script.
     */
    private SavedLevel findRoot()
    {
        SavedLevel cur;
        for (cur = this; cur.parent != null; cur = cur.parent)
        {
        }
        return cur;
    }

    // Advances this node by one frame; state becomes 1 once the node has finished.
    public final void tick(int key)
    {
        // Finished nodes ignore further ticks, so containers may keep calling tick on a done child
        // without side effects.
        if (this.isDone())
        {
            return;
        }
        SavedLevel sl = this;
        switch (sl.type)
        {
            // Types without a branch here finish on their first tick.
            default:
            {
                sl.state = 1;
                break;
            }
            case 1:
            {
                // First tick only: resolve the speaker, build and show the bubble, and place the
                // talk marker.
                if (sl.step == 0)
                {
                    ItemData speaker = WorldScreen.instance.level.itemAt(sl.arg6);
                    // With bit 0 clear, the name comes from the speaker, or is empty when no item
                    // has that id.
                    if ((sl.arg5 & 1) == 0)
                    {
                        sl.label = speaker == null ? "" : speaker.label;
                    }
                    if ((sl.arg5 & 2) == 0)
                    {
                        // With bit 1 clear, the portrait id comes from the speaker; -1 means no
                        // portrait.
                        sl.kind = speaker == null ? -1 : speaker.savedId;
                    }
                    AnimationPlayer portrait = null;
                    if (sl.kind >= 0)
                    {
                        // Portrait resource names are a_head_ plus the id, so kind 5 loads
                        // a_head_5 with animation arg3.
                        portrait = SpriteSet.createAnimation(new StringBuffer().append("a_head_").append(sl.kind).toString(), sl.arg3, -1, false);
                    }
                    // Bits 0 and 1 were used above, so only the remaining flag bits reach the
                    // bubble.
                    SpeechBubble bubble;
                    (bubble = new SpeechBubble(sl.label, sl.text, portrait, sl.arg5 & ~3)).show();
                    gameState.dialogs.addElement(bubble);
                    sl.target = bubble;
                    ++sl.step;
                    if (speaker != null)
                    {
                        gameState.overlays.addElement(GameData.talkMarker);
                        GameData.talkMarker.playAt(0, 0);
                        GameData.talkMarker.queueFrame(1, -1);
                        // The marker goes in screen space: the speaker's map position minus the
                        // camera, plus the level's draw offset, then 12 px right and 36 px up.
                        GameData.talkMarker.x = speaker.x - WorldScreen.instance.level.cameraX + 12 + WorldScreen.instance.level.offsetX;
                        GameData.talkMarker.y = speaker.y - 36 - WorldScreen.instance.level.cameraY + WorldScreen.instance.level.offsetY;
                    }
                }
                // Runs on every tick of the dialog, even when no speaker was found, so
                // GameData.talkMarker must already exist.
                GameData.talkMarker.advance();
                SpeechBubble bubble;
                // The bubble decides completion from the key and the fire state; when it finishes,
                // it is closed and removed together with the marker.
                if ((bubble = (SpeechBubble)sl.target).update(key, GameCanvas.isFirePressed()))
                {
                    bubble.close();
                    sl.state = 1;
                    gameState.dialogs.removeElement(sl.target);
                    gameState.overlays.removeElement(GameData.talkMarker);
                }
                break;
            }
            case 2:
            {
                // Choice nodes go through tickChoice, which sets their state itself.
                tickChoice(key);
                break;
            }
            case 4:
            case 18:
            case 19:
            case 20:
            {
                // Sequence types run their children one per tick through tickSequence and finish
                // once it reports the end.
                if (tickSequence(key))
                {
                    sl.state = 1;
                }
                break;
            }
            case 5:
            {
                // Setup on the first tick: a missing actor ends the node at once.
                if (sl.step == 0)
                {
                    ItemData idata;
                    if ((idata = WorldScreen.instance.level.itemAt(sl.arg5)) == null)
                    {
                        sl.state = 1;
                        return;
                    }
                    sl.target = idata;
                    // A speed of 0 is replaced by 4, which also keeps the division below from
                    // dividing by zero.
                    if (sl.arg6 == 0)
                    {
                        sl.arg6 = 4;
                    }
                    // Frame count: tiles times 24 pixels, divided by pixels per frame. Example:
                    // arg1 3 at speed 4 gives 18 frames, and at speed 6 gives 12.
                    sl.arg2 = sl.arg1 * 24 / sl.arg6;
                    idata.setFacing(sl.level);
                    // Actors with looping animations keep their current one; the others call
                    // playForState(true) here and playForState(false) on arrival.
                    if (!idata.looping)
                    {
                        idata.playForState(true);
                    }
                }
                final ItemData idata;
                (idata = (ItemData)sl.target).move(sl.kind, sl.arg6);
                ++sl.step;
                // Followers trail the mover only when it is the player and the follower flag is
                // set.
                if (idata == WorldScreen.instance.player && sl.arg3 == 1)
                {
                    WorldScreen.instance.updateFollowers(sl.arg6);
                    // At each whole tile, for example every 6 steps at speed 4, the current
                    // facings are stored as lastFacing.
                    if (sl.step * sl.arg6 % 24 == 0)
                    {
                        WorldScreen.instance.player.lastFacing = WorldScreen.instance.player.getFacing();
                        if (WorldScreen.instance.followers != null)
                        {
                            for (int k = 0; k < WorldScreen.instance.followers.length; ++k)
                            {
                                WorldScreen.instance.followers[k].lastFacing = WorldScreen.instance.followers[k].getFacing();
                            }
                        }
                    }
                }
                // Done after arg2 steps; a non-looping actor is then turned to level and set with
                // playForState(false).
                if (sl.step >= sl.arg2)
                {
                    sl.state = 1;
                    if (!idata.looping)
                    {
                        idata.setFacing(sl.level);
                        idata.playForState(false);
                    }
                }
                break;
            }
            case 17:
            {
                // Parallel group: every child is ticked each frame through tickAll.
                tickAll(key);
                break;
            }
            case 6:
            {
                final ItemData actor;
                // A missing actor is ignored; the node finishes either way.
                if ((actor = WorldScreen.instance.level.itemAt(sl.kind)) != null)
                {
                    actor.setFacing(sl.level);
                    actor.playForState(false);
                }
                sl.state = 1;
                break;
            }
            case 7:
            {
                // First tick: turn the target into a camera position in pixels and clamp it to the
                // map.
                if (sl.step == 0)
                {
                    LevelMap map = WorldScreen.instance.level;
                    // Low nibble 2 targets an actor: the camera is centred on the actor's position
                    // shifted 12 px right and 12 px up. Without the actor, the target is the
                    // current camera position.
                    if ((sl.kind & 0xF) == 2)
                    {
                        final Actor obj;
                        if ((obj = map.itemAt(sl.arg6)) != null)
                        {
                            sl.arg1 = obj.x + 12 - GameCanvas.centerX;
                            sl.arg2 = obj.y - 12 - GameCanvas.centerY;
                        }
                        else
                        {
                            sl.arg1 = map.cameraX;
                            sl.arg2 = map.cameraY;
                        }
                    }
                    else
                    {
                        // Any other low nibble treats arg1/arg2 as a tile: tile 5 becomes 5*24+12
                        // = 132 px, and subtracting the screen centre puts the middle of the tile
                        // at the centre of the view.
                        sl.arg1 = sl.arg1 * 24 + 12 - GameCanvas.centerX;
                        sl.arg2 = sl.arg2 * 24 + 12 - GameCanvas.centerY;
                    }
                    GameData.cameraMode = 2;
                    // Each coordinate is clamped between 0 and the map size minus the screen size,
                    // so the target view does not run past the map edge.
                    sl.arg1 = GameUtil.clamp(sl.arg1, map.pixelWidth() - GameCanvas.width, 0);
                    sl.arg2 = GameUtil.clamp(sl.arg2, map.pixelHeight() - GameCanvas.height, 0);
                    ++sl.step;
                }
                LevelMap map2 = WorldScreen.instance.level;
                // The high nibble picks the motion: 3 jumps at once, 1 uses moveCameraToward, and
                // 2 uses smoothCamera with arg5. Any other value leaves the camera still, and the
                // node then finishes only if the camera already sits at the target.
                switch (sl.kind >> 4 & 15)
                {
                    case 3:
                    {
                        map2.cameraX = sl.arg1;
                        map2.cameraY = sl.arg2;
                        break;
                    }
                    case 1:
                    {
                        map2.moveCameraToward(sl.arg1, sl.arg2);
                        break;
                    }
                    case 2:
                    {
                        map2.smoothCamera(sl.arg1, sl.arg2, sl.arg5);
                        break;
                    }
                }
                // Done when both axes match. For an actor target with level 1, the camera then
                // locks onto that actor.
                if (map2.cameraY == sl.arg2 && map2.cameraX == sl.arg1)
                {
                    if ((sl.kind & 0xF) == 0x2)
                    {
                        if (sl.level == 1)
                        {
                            ItemData localItemData;
                            if ((localItemData = map2.itemAt(sl.arg6)) != null)
                            {
                                GameData.cameraMode = 1;
                                GameData.cameraTarget = localItemData;
                            }
                        }
                    }
                    sl.state = 1;
                    break;
                }
                break;
            }
            case 8:
            {
                // Finishes at once; a found actor becomes the camera's follow target.
                sl.state = 1;
                final ItemData itemData2;
                if ((itemData2 = WorldScreen.instance.level.itemAt(sl.kind)) != null)
                {
                    GameData.cameraMode = 1;
                    GameData.cameraTarget = itemData2;
                    break;
                }
                break;
            }
            case 9:
            {
                // A level id other than -1 and other than the current level stores the spawn point
                // and ends the whole script by marking the root done.
                if (sl.arg1 != -1 && sl.arg1 != WorldScreen.instance.level.levelId)
                {
                    if (sl.arg2 == 0)
                    {
                        WorldScreen.instance.setSpawnPoint(sl.arg1, sl.arg3, sl.arg4);
                    }
                    else
                    {
                        WorldScreen.instance.setPortalSpawn(sl.arg1, sl.arg5);
                    }
                    final SavedLevel root;
                    (root = sl.findRoot()).state = 1;
                }
                else if (sl.arg2 == 0)
                {
                    // Same level: the player is placed directly, converting tiles to pixels by
                    // multiplying by 24.
                    gameState.player.x = sl.arg3 * 24;
                    gameState.player.y = sl.arg4 * 24;
                }
                else
                {
                    final Actor target2;
                    // Portal form within the same level: the player moves onto the object's tile;
                    // a missing object leaves the player in place.
                    if ((target2 = WorldScreen.instance.level.objectById(sl.arg5)) != null)
                    {
                        gameState.player.x = target2.getTileX() * 24;
                        gameState.player.y = target2.getTileY() * 24;
                    }
                }
                sl.state = 1;
                break;
            }
            case 10:
            {
                // Step 0 starts the animation, step 1 waits for it, and later steps do nothing.
                switch (sl.step)
                {
                    case 0:
                    {
                        ItemData target3;
                        // Without the actor, or without its model, the node ends at once.
                        if ((target3 = WorldScreen.instance.level.itemAt(sl.arg5)) == null || target3.model == null)
                        {
                            sl.state = 1;
                            return;
                        }
                        sl.target = target3;
                        target3.playAt(sl.arg6, sl.kind);
                        if (target3.getPlayer() == null)
                        {
                            sl.state = 1;
                            return;
                        }
                        if (sl.arg1 == 1)
                        {
                            target3.getPlayer().setMirrored(true);
                        }
                        else
                        {
                            target3.getPlayer().setMirrored(false);
                        }
                        ++sl.step;
                        // kind -1 means no wait: the node ends right after the animation is
                        // started.
                        if (sl.kind == -1)
                        {
                            sl.state = 1;
                            return;
                        }
                        break;
                    }
                    case 1:
                    {
                        break;
                    }
                    default:
                    {
                        return;
                    }
                }
                final ItemData itemData;
                // When the animation reports ready, the node ends. Unless arg2 is 1, animation
                // arg4 then plays if the actor has no player or its loop count is not -1.
                if ((itemData = (ItemData)sl.target).isReady())
                {
                    sl.state = 1;
                    ++sl.step;
                    if (sl.arg2 != 1 && (itemData.getPlayer() == null || itemData.getLoopCount() != -1))
                    {
                        itemData.playAt(sl.arg4, -1);
                    }
                }
                break;
            }
            case 12:
            {
                // Mode 1 stores GameUtil.flagValue(level), mode 2 stores level as a raw byte, and
                // any other mode writes nothing; the node ends either way.
                switch (sl.arg1)
                {
                    case 1:
                    {
                        gameState.setFlagByte(sl.kind, GameUtil.flagValue(sl.level));
                        break;
                    }
                    case 2:
                    {
                        gameState.setFlagByte(sl.kind, (byte)sl.level);
                        break;
                    }
                }
                sl.state = 1;
                break;
            }
            case 14:
            {
                // Finishes at once, and every change is applied in this single tick.
                sl.state = 1;
                final MapEntity entity;
                if ((entity = WorldScreen.instance.level.objectById(sl.arg5)) != null)
                {
                    // The low three bits of kind carry visible, passable and active.
                    entity.visible = ((sl.kind & 1) != 0);
                    entity.passable = ((sl.kind >> 1 & 1) != 0);
                    entity.active = ((sl.kind >> 2 & 1) != 0);
                    // A non-empty model name that differs from the current one unloads the old
                    // model first; an entity with no model name keeps its model unchanged.
                    if (sl.text != null && !sl.text.equals("") && entity.modelName != null && !entity.modelName.equals(sl.text))
                    {
                        entity.unload();
                        entity.modelName = sl.text;
                    }
                    // Visible entities get their model loaded if it is missing, and hidden ones
                    // are unloaded.
                    if (entity.visible)
                    {
                        if (entity.model == null)
                        {
                            entity.loadModel();
                            if (entity.looping)
                            {
                                entity.setAnimation(0);
                            }
                            else
                            {
                                entity.playForState(false);
                            }
                        }
                    }
                    else if (!entity.visible)
                    {
                        entity.unload();
                    }
                    // -1 coordinates keep the current position; otherwise the tile values become
                    // pixels and also the home tile.
                    if (sl.arg6 != -1)
                    {
                        entity.x = sl.arg6 * 24;
                        entity.homeX = entity.x / 24;
                    }
                    if (sl.arg4 != -1)
                    {
                        entity.y = sl.arg4 * 24;
                        entity.homeY = entity.y / 24;
                    }
                    // Facing 4 leaves the facing as it is.
                    if (sl.level != 4)
                    {
                        entity.setFacing(sl.level);
                    }
                    // State 2 means no change; state 1 also sets the hit range from the two bytes
                    // of arg1.
                    if (sl.arg3 != 2)
                    {
                        entity.state = sl.arg3;
                        if (sl.arg3 == 1)
                        {
                            entity.hitRangeX = (byte)sl.arg1;
                            entity.hitRangeY = (byte)(sl.arg1 >> 8);
                        }
                    }
                    byte mg;
                    // Bits 8 to 15 of kind hold a mode; a negative byte, such as -1, leaves the
                    // mode and animation alone.
                    if ((mg = (byte)(sl.kind >> 8)) >= 0)
                    {
                        entity.mode = mg;
                        entity.loadAnimation();
                    }
                    // Each flag bit in the low byte of arg2 enables one update: bit 0 sets
                    // hasExtraData from bit 4, and bits 1 to 3 copy the extra bytes that readNode
                    // stored above the low byte.
                    if ((sl.arg2 & 1) != 0)
                    {
                        entity.hasExtraData = ((sl.arg2 & 1 << BIT_4) != 0);
                    }
                    if ((sl.arg2 & 1 << BIT_1) != 0)
                    {
                        entity.extraA = GameUtil.toUnsigned(sl.arg2 >> 8 & 255);
                    }
                    if ((sl.arg2 & 1 << BIT_2) != 0)
                    {
                        entity.extraB = GameUtil.toUnsigned(sl.arg2 >> 16 & 255);
                    }
                    if ((sl.arg2 & 1 << BIT_3) != 0)
                    {
                        entity.extraC = GameUtil.toUnsigned(sl.arg2 >>> 24);
                    }
                    break;
                }
                break;
            }
            case 15:
            {
                sl.state = 1;
                break;
            }
            case 16:
            {
                // Step 0 evaluates the condition once, and step 1 runs the children as a sequence.
                switch (sl.step)
                {
                    case 0:
                    {
                        int flagValue = -1;
                        // With kind 0, the value tested is the flag byte at index level.
                        switch (sl.kind)
                        {
                            case 0:
                            {
                                flagValue = gameState.getFlagByte(sl.level);
                                break;
                            }
                            case 1:
                            {
                                sl.state = 1;
                                break;
                            }
                        }
                        final int value = flagValue;
                        final int op = sl.arg3;
                        final int threshold = sl.arg1;
                        boolean b;
                        // Operators: 0 is greater, 1 is equal, 2 is less, and anything else fails.
                        // Example: flag 3 with threshold 2 and op 0 passes, so the children run;
                        // op 2 fails and the node ends.
                        switch (op)
                        {
                            default:
                            {
                                b = false;
                                break;
                            }
                            case 0:
                            {
                                b = value > threshold;
                                break;
                            }
                            case 1:
                            {
                                b = value == threshold;
                                break;
                            }
                            case 2:
                            {
                                b = value < threshold;
                                break;
                            }
                        }
                        if (b)
                        {
                            sl.step = 1;
                            break;
                        }
                        sl.state = 1;
                        break;
                    }
                    case 1:
                    {
                        boolean flag;
                        if ((flag = tickSequence(key)))
                        {
                            sl.state = 1;
                        }
                        break;
                    }
                }
                break;
            }
            case 24:
            {
                // Ends the whole script by marking the root done, as well as this node.
                final SavedLevel root;
                (root = sl.findRoot()).state = 1;
                sl.state = 1;
                break;
            }
            case 26:
            {
                // Style 0 shows a toast, 1 a text box and 2 scrolling text; other values show
                // nothing.
                switch (sl.kind)
                {
                    case 0:
                    {
                        new MessageToast(sl.text, -1L).run();
                        break;
                    }
                    case 1:
                    {
                        new TextBox(sl.text).run();
                        break;
                    }
                    case 2:
                    {
                        new ScrollText(sl.text).run();
                        break;
                    }
                }
                sl.state = 1;
                break;
            }
            case 27:
            {
                // Runs its children as a sequence; a type 28 node inside a type 16 node inside it
                // can end it early.
                boolean flag2;
                if ((flag2 = tickSequence(key)))
                {
                    sl.state = 1;
                }
                break;
            }
            case 28:
            {
                // Break: a type 16 ancestor is marked done, and then a type 27 ancestor as well;
                // without a type 16 ancestor, the nearest type 76 loop is ended instead. The
                // marked ancestors stop on their next tick, because tick returns early for
                // finished nodes.
                sl.state = 1;
                final SavedLevel ancestor;
                if ((ancestor = sl.findAncestor(16)) != null)
                {
                    ancestor.state = 1;
                    final SavedLevel ancestor2;
                    if ((ancestor2 = sl.findAncestor(27)) != null)
                    {
                        ancestor2.state = 1;
                    }
                }
                else
                {
                    final SavedLevel ancestor3;
                    if ((ancestor3 = sl.findAncestor(76)) != null)
                    {
                        ancestor3.state = 1;
                    }
                }
                break;
            }
            case 29:
            {
                sl.state = 1;
                break;
            }
            case 31:
            {
                // runBattle fights once on the first tick and then runs the outcome branch.
                runBattle(key);
                break;
            }
            case 32:
            {
                // Step 0 plans a route, and step 1 walks it with the generated type 5 children.
                switch (sl.step)
                {
                    case 0:
                    {
                        LevelMap map3;
                        final ItemData itemData3;
                        if ((itemData3 = (map3 = WorldScreen.instance.level).itemAt(sl.arg5)) == null)
                        {
                            sl.state = 1;
                        }
                        else
                        {
                            byte[] path;
                            // Passable actors take the direct direction list; the others use the
                            // map's pathfinder.
                            if (itemData3.passable)
                            {
                                path = LevelMap.directionsBetween(itemData3.getTileX(), itemData3.getTileY(), sl.arg6, sl.arg1);
                            }
                            else
                            {
                                path = map3.findPath(itemData3.getTileX(), itemData3.getTileY(), sl.arg6, sl.arg1);
                            }
                            // No route: the actor is placed on the goal tile at once, turned to
                            // kind, and the node ends.
                            if (path == null)
                            {
                                itemData3.x = sl.arg6 * 24;
                                itemData3.y = sl.arg1 * 24;
                                itemData3.setFacing(sl.kind);
                                itemData3.playForState(false);
                                sl.state = 1;
                            }
                            else
                            {
                                sl.target = itemData3;
                                // The route becomes walk nodes at speed level, with followers
                                // trailing when arg2 is 1.
                                sl.children = buildPath(path, itemData3, sl.level, sl.arg2 == 1);
                            }
                        }
                        if (sl.isDone())
                        {
                            return;
                        }
                        ++sl.step;
                        break;
                    }
                    case 1:
                    {
                        break;
                    }
                    default:
                    {
                        return;
                    }
                }
                // After the last walk node, the actor is turned to its final facing.
                if (sl.tickSequence(key))
                {
                    ((AnimatedActor)sl.target).setFacing(sl.kind);
                    ((AnimatedActor)sl.target).playForState(false);
                    sl.state = 1;
                }
                break;
            }
            case 34:
            {
                // Starts the music and ends the node in the same tick.
                GameData.playMusic(sl.kind, sl.level, GameData.volumeIndex);
                sl.state = 1;
                break;
            }
            case 35:
            {
                sl.dispatchAction();
                break;
            }
            case 36:
            {
                // Adds the beast and ends the node in the same tick.
                gameState.addNewBeast(sl.arg5, sl.kind, sl.arg6);
                sl.state = 1;
                break;
            }
            case 37:
            {
                final SavedLevel savedLevel3 = sl;
                // The loaded node is run as this node's only child; a failed load ends the node.
                if (savedLevel3.step == 0)
                {
                    ++savedLevel3.step;
                    final SavedLevel loaded;
                    if ((loaded = WorldScreen.instance.level.loadObjectFromArchive(savedLevel3.kind, gameState)) == null)
                    {
                        savedLevel3.state = 1;
                        return;
                    }
                    savedLevel3.children = new SavedLevel[] { loaded };
                }
                if (!savedLevel3.tickSequence(key))
                {
                    return;
                }
                savedLevel3.state = 1;
                break;
            }
            case 38:
            {
                final SavedLevel savedLevel4 = sl;
                // When WorldScreen.instance.mode is false, a kind 1 node with a non-empty purchase
                // list needs ShopScreen.purchaseItem(4) to return true; otherwise a notice is
                // shown and nothing is given.
                if (!WorldScreen.instance.mode)
                {
                    if (savedLevel4.kind == 1 && ShopScreen.purchasedIds.size() > 0 && !ShopScreen.purchaseItem(4))
                    {
                        new MessageToast(TextUtil.identity("宝箱里的物品，都是非常宝贵的，大部分是商店中买不到的！")).run();
                        savedLevel4.state = 1;
                        return;
                    }
                }
                final StringBuffer toastText = new StringBuffer();
                // arg5 -1 gives arg6 gold. Any other arg5 is an item id and arg6 the count, and
                // the toast lists the item name and count; an unknown id gives nothing.
                if (savedLevel4.arg5 == -1)
                {
                    gameState.addGold(savedLevel4.arg6);
                    toastText.append(new StringBuffer().append("得到金钱").append(savedLevel4.arg6).toString());
                }
                else
                {
                    final Ability foundItem;
                    if ((foundItem = GameData.findById(savedLevel4.arg5)) == null)
                    {
                        toastText.append("无");
                    }
                    else
                    {
                        gameState.addItemStack(foundItem, savedLevel4.arg6);
                        toastText.append("得到");
                        toastText.append(foundItem.label);
                        toastText.append(savedLevel4.arg6);
                        toastText.append("个");
                    }
                }
                // The result toast stays for 3000 ms.
                new MessageToast(toastText.toString(), 3000L).run();
                savedLevel4.state = 1;
                break;
            }
            case 39:
            {
                final SavedLevel savedLevel5 = sl;
                // The first tick builds the sprite overlay; later ticks advance it until it is
                // ready, then remove it.
                if (savedLevel5.step == 0)
                {
                    final AnimatedActor spriteActor;
                    (spriteActor = new AnimatedActor(savedLevel5.text)).loadModel();
                    spriteActor.loadModel();
                    spriteActor.playAt(savedLevel5.kind, savedLevel5.level);
                    if (spriteActor.getPlayer() == null)
                    {
                        savedLevel5.state = 1;
                        return;
                    }
                    savedLevel5.target = spriteActor;
                    gameState.overlays.addElement(spriteActor);
                    spriteActor.visible = true;
                    // Mode 0 converts map coordinates to screen coordinates through the camera and
                    // draw offset; mode 1 uses them as given.
                    if (savedLevel5.arg3 == 0)
                    {
                        final LevelMap currentLevel;
                        if ((currentLevel = WorldScreen.instance.level) == null)
                        {
                            savedLevel5.state = 1;
                            return;
                        }
                        spriteActor.x = savedLevel5.arg6 - currentLevel.cameraX + currentLevel.offsetX;
                        spriteActor.y = savedLevel5.arg1 - currentLevel.cameraY + currentLevel.offsetY;
                    }
                    else if (savedLevel5.arg3 == 1)
                    {
                        spriteActor.x = savedLevel5.arg6;
                        spriteActor.y = savedLevel5.arg1;
                    }
                    ++savedLevel5.step;
                }
                else
                {
                    final AnimatedActor spriteActor2;
                    (spriteActor2 = (AnimatedActor)savedLevel5.target).advance();
                    if (spriteActor2.isReady())
                    {
                        savedLevel5.state = 1;
                        gameState.overlays.removeElement(spriteActor2);
                        savedLevel5.target = null;
                    }
                }
                break;
            }
            case 40:
            {
                SavedLevel savedLevel6 = sl;
                // Marked done before the dialog runs, so the dialog shows once per run of this
                // node.
                savedLevel6.state = 1;
                OptionDialog optionDialog;
                (optionDialog = new OptionDialog(buyOrSellOptions, 4, 1, true)).run();
                // Result 0 with the buy label opens the shop for the ids in target, and the sell
                // label opens the sell page; the third option does nothing.
                if (optionDialog.getResult() == 0)
                {
                    final String selected;
                    if ((selected = optionDialog.getSelectedText()).equals("购买"))
                    {
                        if (savedLevel6.target != null)
                        {
                            ShopPanel shopPanel;
                            (shopPanel = new ShopPanel((int[])savedLevel6.target)).fromMap = false;
                            new Window(shopPanel, GameCanvas.left, GameCanvas.top, GameCanvas.panelWidth, GameCanvas.panelHeight).run();
                        }
                    }
                    else if (selected.equals("卖出"))
                    {
                        SellPage sellPage = new SellPage();
                        new Window(sellPage, GameCanvas.left, GameCanvas.top, GameCanvas.panelWidth, GameCanvas.panelHeight).run();
                    }
                }
                break;
            }
            case 41:
            {
                sl.state = 1;
                break;
            }
            case 42:
            {
                // applyFollow switches following and ends the node.
                sl.applyFollow();
                break;
            }
            case 43:
            {
                final SavedLevel savedLevel12 = sl;
                // checkItemCount is asked once, with the amount negated; a result of 0 picks the
                // type 19 branch, and anything else the type 20 branch.
                if (savedLevel12.step == 0)
                {
                    savedLevel12.arg1 = gameState.checkItemCount(savedLevel12.arg5, -savedLevel12.arg6);
                    ++savedLevel12.step;
                }
                if (sl.tickConditional(sl.arg1 == 0, key))
                {
                    sl.state = 1;
                    break;
                }
                break;
            }
            case 46:
            {
                // Asks the game loop to exit and ends the node.
                gameState.exitRequested = true;
                sl.state = 1;
                break;
            }
            case 48:
            {
                sl.state = 1;
                break;
            }
            case 49:
            {
                final SavedLevel savedLevel13 = sl;
                if (savedLevel13.step == 0)
                {
                    // The check runs once, with the world suspended around it; a match on either
                    // check stores 1 in arg2 and selects the type 19 branch.
                    WorldScreen.instance.suspend();
                    if (ShopScreen.checkFlag(savedLevel13.kind) || ShopScreen.checkName(savedLevel13.text, savedLevel13.kind))
                    {
                        savedLevel13.arg2 = 1;
                    }
                    WorldScreen.instance.resume();
                    savedLevel13.step = 1;
                }
                if (sl.tickConditional(sl.arg2 == 1, key))
                {
                    sl.state = 1;
                    break;
                }
                break;
            }
            case 50:
            {
                sl.state = 1;
                break;
            }
            case 51:
            {
                sl.state = 1;
                // Type 51 turns blackout on and type 52 turns it off, each in a single tick.
                GameData.blackout = true;
                break;
            }
            case 52:
            {
                sl.state = 1;
                GameData.blackout = false;
                break;
            }
            case 53:
            {
                // step counts ticks: with arg5 3 the node ends on the fourth tick, and with 0 on
                // the first.
                if (sl.step >= sl.arg5)
                {
                    sl.state = 1;
                    break;
                }
                ++sl.step;
                break;
            }
            case 54:
            {
                final SavedLevel savedLevel14 = sl;
                // The actor is looked up every tick. The first-tick checks end the node when the
                // actor is missing or arg3 is not positive.
                final ItemData actor = WorldScreen.instance.level.itemAt(savedLevel14.kind);
                if (savedLevel14.step == 0)
                {
                    if (savedLevel14.arg3 <= 0)
                    {
                        savedLevel14.state = 1;
                        return;
                    }
                    if (actor == null)
                    {
                        savedLevel14.state = 1;
                        return;
                    }
                    // arg1 becomes the total number of facing changes, four per count, so arg3 2
                    // gives 8. arg6 is the countdown between changes.
                    savedLevel14.arg1 = savedLevel14.arg3 << 2;
                    savedLevel14.arg6 = 0;
                }
                // A change happens when the countdown reaches 0, and then the countdown restarts
                // at arg5; with arg5 3, a change comes every fourth tick.
                if (savedLevel14.arg6 <= 0)
                {
                    actor.setFacing(Actor.nextFacing(actor.getFacing(), savedLevel14.level));
                    actor.playForState(false);
                    savedLevel14.arg6 = savedLevel14.arg5;
                    ++savedLevel14.step;
                }
                else
                {
                    --savedLevel14.arg6;
                }
                if (savedLevel14.step >= savedLevel14.arg1)
                {
                    savedLevel14.state = 1;
                }
                break;
            }
            case 55:
            {
                sl.state = 1;
                // Shake values go to the level only if one is loaded; the node ends either way.
                if (SavedLevel.gameState.level != null)
                {
                    SavedLevel.gameState.level.shakeMode = 2;
                    SavedLevel.gameState.level.shakeFrames = sl.kind;
                    SavedLevel.gameState.level.shakeDuration = sl.level;
                    SavedLevel.gameState.level.shakeAmount = sl.arg1;
                    break;
                }
                break;
            }
            case 56:
            {
                sl.state = 1;
                if (SavedLevel.gameState.level != null)
                {
                    SavedLevel.gameState.level.shakeMode = 0;
                    break;
                }
                break;
            }
            case 57:
            {
                sl.state = 1;
                if (SavedLevel.gameState.level != null)
                {
                    SavedLevel.gameState.level.shakeMode = 1;
                    SavedLevel.gameState.level.shakeFrames = sl.kind;
                    SavedLevel.gameState.level.shakeDuration = sl.level;
                    SavedLevel.gameState.level.shakeAmount = sl.arg3;
                    break;
                }
                break;
            }
            case 58:
            {
                sl.state = 1;
                if (SavedLevel.gameState.level != null)
                {
                    SavedLevel.gameState.level.shakeMode = 0;
                    // Resets the shared Graphics translation to the origin by translating by its
                    // negation.
                    GameCanvas.graphics.translate(-GameCanvas.graphics.getTranslateX(), -GameCanvas.graphics.getTranslateY());
                    break;
                }
                break;
            }
            case 60:
            {
                // The actor is looked up again every tick. arg1 saves its original animation, arg5
                // counts ticks within a blink, and arg6 counts blinks.
                AnimatedActor spriteActor2 = WorldScreen.instance.level.itemAt(sl.kind);
                final SavedLevel savedLevel15 = sl;
                if (savedLevel15.step == 0)
                {
                    spriteActor2 = WorldScreen.instance.level.itemAt(savedLevel15.kind);
                    if (spriteActor2 == null)
                    {
                        savedLevel15.state = 1;
                        return;
                    }
                    savedLevel15.arg1 = spriteActor2.currentAnim;
                    ++savedLevel15.step;
                    savedLevel15.arg5 = 0;
                    savedLevel15.arg6 = 0;
                }
                // Every arg3 ticks the animation is switched and one blink is counted; after level
                // blinks, the saved animation is restored and the node ends. Example: level 2 and
                // arg3 5 restore on the eleventh tick.
                if (savedLevel15.arg6 < savedLevel15.level)
                {
                    ++savedLevel15.arg5;
                    if (savedLevel15.arg5 >= savedLevel15.arg3)
                    {
                        savedLevel15.arg5 = 0;
                        if (spriteActor2.getPlayer() == null)
                        {
                            spriteActor2.setAnimation(savedLevel15.arg1);
                        }
                        else
                        {
                            spriteActor2.setAnimation(-1);
                        }
                        ++savedLevel15.arg6;
                    }
                    return;
                }
                spriteActor2.setAnimation(savedLevel15.arg1);
                savedLevel15.state = 1;
                break;
            }
            case 61:
            {
                sl.state = 1;
                break;
            }
            case 62:
            {
                final SavedLevel savedLevel16 = sl;
                // Mode 0 shows text with a png named by label, and mode 1 shows text with a sprite
                // from the SpriteSet named by label, set to loop arg3 times; other modes show
                // nothing.
                switch (sl.arg1)
                {
                    case 0:
                    {
                        final Image displayImage = GameUtil.loadImage(new StringBuffer().append("/").append(savedLevel16.label).append(".png").toString());
                        new TextBox(savedLevel16.arg1, savedLevel16.text, displayImage).run();
                        break;
                    }
                    case 1:
                    {
                        final SpriteSet set;
                        AnimationPlayer sprite = null;
                        if ((set = SpriteSet.load(savedLevel16.label)) != null && (sprite = set.getSprite(savedLevel16.arg2, false)) != null)
                        {
                            sprite.setLoopCount(savedLevel16.arg3);
                        }
                        new TextBox(savedLevel16.text, sprite).run();
                        break;
                    }
                }
                sl.state = 1;
                break;
            }
            case 63:
            {
                sl.state = 1;
                break;
            }
            case 64:
            {
                final SavedLevel savedLevel17 = sl;
                // First tick: find the mover and the anchor, compute a tile arg1 tiles from the
                // anchor on side arg6, plan a route and build walk nodes.
                if (savedLevel17.step == 0)
                {
                    LevelMap map4;
                    final ItemData itemData4 = (map4 = WorldScreen.instance.level).itemAt(savedLevel17.kind);
                    final Actor actor2 = map4.itemAt(savedLevel17.level);
                    if (itemData4 == null || actor2 == null)
                    {
                        sl.state = 1;
                        return;
                    }
                    savedLevel17.target = itemData4;
                    int tileX = actor2.getTileX();
                    int tileY = actor2.getTileY();
                    // Side 0 adds to x, 1 subtracts from x, 2 adds to y and 3 subtracts from y;
                    // other values target the anchor's own tile. Example: anchor at (4,7), side 3
                    // and distance 2 give (4,5).
                    switch (savedLevel17.arg6)
                    {
                        case 1:
                        {
                            tileX -= sl.arg1;
                            break;
                        }
                        case 0:
                        {
                            tileX += sl.arg1;
                            break;
                        }
                        case 3:
                        {
                            tileY -= sl.arg1;
                            break;
                        }
                        case 2:
                        {
                            tileY += sl.arg1;
                            break;
                        }
                    }
                    byte[] path2;
                    if (itemData4.passable)
                    {
                        path2 = LevelMap.directionsBetween(itemData4.getTileX(), itemData4.getTileY(), tileX, tileY);
                    }
                    else
                    {
                        path2 = map4.findPath(itemData4.getTileX(), itemData4.getTileY(), tileX, tileY);
                    }
                    // No route: place the mover, face it, hide it if asked, and end the node.
                    if (path2 == null)
                    {
                        itemData4.x = tileX * 24;
                        itemData4.y = tileY * 24;
                        itemData4.setFacing(savedLevel17.arg3);
                        itemData4.playForState(false);
                        // Hide flag 1 makes the mover invisible; a kind 1 mover is also made
                        // passable and inactive as a MapEntity.
                        if (savedLevel17.arg4 == 1)
                        {
                            itemData4.visible = false;
                            if (itemData4.kind == 1)
                            {
                                ((MapEntity)itemData4).passable = true;
                                ((MapEntity)itemData4).active = false;
                            }
                        }
                        sl.state = 1;
                        return;
                    }
                    savedLevel17.children = buildPath(path2, itemData4, savedLevel17.arg5, savedLevel17.arg2 == 1);
                    ++savedLevel17.step;
                }
                else if (sl.tickSequence(key))
                {
                    // Later ticks walk the route and, at its end, apply the same facing and hiding
                    // as the no-route case.
                    AnimatedActor mover;
                    (mover = (AnimatedActor)sl.target).setFacing(sl.arg3);
                    mover.playForState(false);
                    if (sl.arg4 == 1)
                    {
                        mover.visible = false;
                        if (mover.kind == 1)
                        {
                            ((MapEntity)mover).passable = true;
                            ((MapEntity)mover).active = false;
                        }
                    }
                    sl.state = 1;
                }
                break;
            }
            case 65:
            {
                final SavedLevel savedLevel18 = sl;
                // The first tick adds an a_r128 effect overlay 12 px right of the actor and 48 px
                // above it, in screen coordinates. Every tick advances it, and once it is ready it
                // is removed.
                if (savedLevel18.step == 0)
                {
                    final Actor actor3;
                    if ((actor3 = WorldScreen.instance.level.itemAt(savedLevel18.kind)) == null)
                    {
                        sl.state = 1;
                        return;
                    }
                    final AnimatedActor fx;
                    (fx = new AnimatedActor("a_r128")).loadModel();
                    if (fx.model == null)
                    {
                        sl.state = 1;
                        return;
                    }
                    gameState.overlays.addElement(fx);
                    savedLevel18.target = fx;
                    fx.playAt(sl.level, 0);
                    fx.x = actor3.x - WorldScreen.instance.level.cameraX + 12 + WorldScreen.instance.level.offsetX;
                    fx.y = actor3.y - 48 - WorldScreen.instance.level.cameraY + WorldScreen.instance.level.offsetY;
                    ++savedLevel18.step;
                }
                final AnimatedActor fx2;
                (fx2 = (AnimatedActor)savedLevel18.target).advance();
                if (fx2.isReady())
                {
                    sl.state = 1;
                    gameState.overlays.removeElement(sl.target);
                    sl.target = null;
                }
                break;
            }
            case 66:
            {
                sl.state = 1;
                break;
            }
            case 67:
            {
                sl.state = 1;
                break;
            }
            case 68:
            {
                sl.state = 1;
                break;
            }
            case 69:
            {
                // Marked done first, so a failed check ends the node without retrying. Both the
                // removal (negative amount) and the addition are checked before either is applied,
                // so a failure changes nothing.
                sl.state = 1;
                final int result;
                if ((result = gameState.checkItemCount(sl.arg5, -sl.arg6)) < 0)
                {
                    new MessageToast(WorldScreen.errorMessage(result), 2000L).run();
                    return;
                }
                final int result2;
                if ((result2 = gameState.checkItemCount(sl.arg1, sl.arg4)) < 0)
                {
                    new MessageToast(WorldScreen.errorMessage(result2), 2000L).run();
                    return;
                }
                gameState.removeItemById(sl.arg5, sl.arg6);
                gameState.addItemById(sl.arg1, sl.arg4);
                break;
            }
            case 70:
            {
                // Marked done first; the game is saved only when the dialog returns 0 with the
                // first label selected.
                sl.state = 1;
                final OptionDialog optionDialog2;
                (optionDialog2 = new OptionDialog(SavedLevel.saveReturnOptions, 4, 1, true)).run();
                final String option;
                if (optionDialog2.getResult() == 0 && (option = optionDialog2.getSelectedText()).equals("保存"))
                {
                    GameData.saveGame(gameState);
                    new MessageToast("存档成功", 2000L).run();
                }
                break;
            }
            case 71:
            {
                sl.state = 1;
                break;
            }
            case 72:
            {
                final SavedLevel savedLevel21 = sl;
                // The draw happens once, on the first tick; later ticks only run the chosen
                // branch. With arg1 30, the type 19 branch is chosen when randomInt(100) returns
                // less than 30.
                if (savedLevel21.step == 0)
                {
                    savedLevel21.arg2 = ((GameUtil.randomInt(100) < savedLevel21.arg1) ? 1 : 0);
                    savedLevel21.step = 1;
                }
                if (sl.tickConditional(sl.arg2 == 1, key))
                {
                    sl.state = 1;
                    break;
                }
                break;
            }
            case 73:
            {
                sl.state = 1;
                break;
            }
            case 74:
            {
                sl.state = 1;
                break;
            }
            case 75:
            {
                // Counts one more event on WorldScreen and ends the node.
                WorldScreen.instance.eventCounter++;
                sl.state = 1;
                break;
            }
            case 76:
            {
                // When the children finish while this node is still unfinished, it resets them and
                // itself to run again, so it repeats until something marks it done, such as a type
                // 28 node inside it.
                final SavedLevel savedLevel23 = sl;
                if (tickSequence(key) && !savedLevel23.isDone())
                {
                    savedLevel23.reset();
                }
                break;
            }
            case 77:
            {
                final SavedLevel savedLevel24 = sl;
                // First tick: mode 1 either lets the player pick a pet (arg3 negative) or hands
                // over through WorldScreen, and a result of 0 selects the type 19 branch. For
                // other modes arg5 keeps its unread -1, so the type 20 branch runs.
                if (savedLevel24.step == 0)
                {
                    switch (savedLevel24.arg1)
                    {
                        case 1:
                        {
                            if (savedLevel24.arg3 < 0)
                            {
                                savedLevel24.arg5 = savedLevel24.runMenu();
                                break;
                            }
                            savedLevel24.arg5 = WorldScreen.instance.handOverItem(savedLevel24.arg2, savedLevel24.arg4);
                            break;
                        }
                    }
                    ++savedLevel24.step;
                }
                if (sl.tickConditional(sl.arg5 == 0, key))
                {
                    sl.state = 1;
                    break;
                }
                break;
            }
            case 78:
            {
                sl.state = 1;
                // Registers a quest record built from the node and announces its title in a toast.
                final ItemLabel itemLabel;
                (itemLabel = new ItemLabel()).id = sl.arg1;
                itemLabel.title = sl.text;
                itemLabel.description = sl.label;
                itemLabel.tracked = (sl.arg2 == 1);
                gameState.addEvent(itemLabel);
                new MessageToast(new StringBuffer().append(TextUtil.identity("增加新任务:")).append("\n#00cc33").append(itemLabel.title).append("#").toString()).run();
                break;
            }
            case 79:
            {
                sl.state = 1;
                final ItemLabel removed;
                // Removing an id with no matching quest shows nothing.
                if ((removed = gameState.removeEvent(sl.arg1)) != null)
                {
                    new MessageToast(new StringBuffer().append(TextUtil.identity("任务")).append(":#00cc33").append(removed.title).append("#").append(TextUtil.identity("完成")).toString()).run();
                    break;
                }
                break;
            }
            case 80:
            {
                // Single-tick actions chosen by arg1; only action 18 can span several ticks,
                // because the check after the switch leaves it running.
                switch (sl.arg1)
                {
                    case 1:
                    {
                        gameState.clearAllFlags();
                        break;
                    }
                    case 3:
                    {
                        gameState.setFlagBit(1, true);
                        new MessageToast(TextUtil.identity("一星合成配方开启！")).run();
                        break;
                    }
                    case 4:
                    {
                        gameState.setFlagBit(2, true);
                        new MessageToast(TextUtil.identity("二星合成配方开启！")).run();
                        break;
                    }
                    case 5:
                    {
                        gameState.setFlagBit(3, true);
                        new MessageToast(TextUtil.identity("三星合成配方开启！")).run();
                        break;
                    }
                    case 6:
                    {
                        final SynthesisScreen synth = new SynthesisScreen();
                        new Window(synth).run();
                        break;
                    }
                    case 7:
                    {
                        gameState.healBeasts();
                        break;
                    }
                    case 17:
                    {
                        gameState.setRespawnPoint(gameState.level.levelId, gameState.player.getTileX(), gameState.player.getTileY());
                        break;
                    }
                    case 18:
                    {
                        final SavedLevel savedLevel25 = sl;
                        // Each tick moves every follower 2 px toward the player, first along x and
                        // then along y, turning it when its direction changes: facing 0 or 1
                        // toward larger or smaller x, and 2 or 3 toward larger or smaller y. A
                        // follower already on the player gets playForState(false). When all of
                        // them are on the player, following is switched off and the node ends;
                        // with no followers it ends at once.
                        if (gameState.followers == null)
                        {
                            savedLevel25.state = 1;
                            return;
                        }
                        final Actor player = gameState.player;
                        int allArrived = 1;
                        for (int idx = 0; idx < gameState.followers.length; ++idx)
                        {
                            final AnimatedActor follower;
                            if ((follower = gameState.followers[idx]).x != player.x)
                            {
                                allArrived = 0;
                                final int newFacing = follower.x < player.x ? 0 : 1;
                                if (follower.getFacing() != newFacing)
                                {
                                    follower.setFacing(newFacing);
                                    follower.playForState(true);
                                }
                                follower.x = GameUtil.approach(follower.x, player.x, 2);
                            }
                            else if (follower.y != player.y)
                            {
                                allArrived = 0;
                                final int newFacing = follower.y < player.y ? 2 : 3;
                                if (follower.getFacing() != newFacing)
                                {
                                    follower.setFacing(newFacing);
                                    follower.playForState(true);
                                }
                                follower.y = GameUtil.approach(follower.y, player.y, 2);
                            }
                            else
                            {
                                follower.playForState(false);
                            }
                        }
                        if (allArrived != 0)
                        {
                            gameState.followEnabled = false;
                            savedLevel25.state = 1;
                            break;
                        }
                        break;
                    }
                    case 19:
                    {
                        GameData.saveGame(gameState);
                        new MessageToast(TextUtil.identity("存档成功."), 2000L).run();
                        break;
                    }
                }
                if (sl.arg1 != 18)
                {
                    sl.state = 1;
                }
                break;
            }
            case 81:
            {
                final SavedLevel savedLevel26 = sl;
                // The test runs once; kind 0 selects the type 19 branch and kind 1 the type 20
                // branch. Test 1 uses checkCount, tests 2 to 4 compare one of the player's three
                // stats against arg6 with operator arg5 (0 greater, 1 equal, 2 less), and test 5
                // always takes the type 20 branch. An unknown test leaves kind at -1, which also
                // takes the type 20 branch.
                if (savedLevel26.step == 0)
                {
                    switch (savedLevel26.arg1)
                    {
                        case 1:
                        {
                            final boolean checkResult = checkCount(sl.arg2, sl.arg3, sl.arg6);
                            savedLevel26.kind = checkResult ? 0 : 1;
                            break;
                        }
                        case 2:
                        {
                            final int op = sl.arg5;
                            final int threshold = sl.arg6;
                            final int stat = WorldScreen.instance.player.getFirstStat();
                            boolean matchResult;
                            switch (op)
                            {
                                case 0:
                                {
                                    matchResult = stat > threshold;
                                    break;
                                }
                                case 1:
                                {
                                    matchResult = stat == threshold;
                                    break;
                                }
                                case 2:
                                {
                                    matchResult = stat < threshold;
                                    break;
                                }
                                default:
                                {
                                    matchResult = false;
                                    break;
                                }
                            }
                            savedLevel26.kind = matchResult ? 0 : 1;
                            break;
                        }
                        case 3:
                        {
                            final int op = sl.arg5;
                            final int threshold = sl.arg6;
                            final int stat = WorldScreen.instance.player.getSecondStat();
                            boolean matchResult;
                            switch (op)
                            {
                                case 0:
                                {
                                    matchResult = stat > threshold;
                                    break;
                                }
                                case 1:
                                {
                                    matchResult = stat == threshold;
                                    break;
                                }
                                case 2:
                                {
                                    matchResult = stat < threshold;
                                    break;
                                }
                                default:
                                {
                                    matchResult = false;
                                    break;
                                }
                            }
                            savedLevel26.kind = matchResult ? 0 : 1;
                            break;
                        }
                        case 4:
                        {
                            final int op = sl.arg5;
                            final int threshold = sl.arg6;
                            final int stat = WorldScreen.instance.player.getThirdStat();
                            boolean matchResult;
                            switch (op)
                            {
                                case 0:
                                {
                                    matchResult = stat > threshold;
                                    break;
                                }
                                case 1:
                                {
                                    matchResult = stat == threshold;
                                    break;
                                }
                                case 2:
                                {
                                    matchResult = stat < threshold;
                                    break;
                                }
                                default:
                                {
                                    matchResult = false;
                                    break;
                                }
                            }
                            savedLevel26.kind = matchResult ? 0 : 1;
                            break;
                        }
                        case 5:
                        {
                            savedLevel26.kind = 1;
                            break;
                        }
                    }
                    ++savedLevel26.step;
                }
                if (sl.tickConditional(sl.kind == 0, key))
                {
                    sl.state = 1;
                    break;
                }
                break;
            }
            case 82:
            {
                // Runs the prepared marquee once, with its icon loaded from a png named by text,
                // then drops the reference.
                final SavedLevel savedLevel28 = sl;
                sl.state = 1;
                final Image image = GameUtil.loadImage(new StringBuffer().append("/").append(savedLevel28.text).append(".png").toString());
                final Marquee marquee = (Marquee)savedLevel28.target;
                final Screen controller = marquee;
                marquee.setIcon(image);
                controller.run();
                savedLevel28.target = null;
                break;
            }
        }
    }

    /**
     * Beast condition by mode. A positive mode asks whether the party has room (no array or fewer
     * than 6 beasts), a negative mode asks whether any beast has the species id and at least
     * minLevel, and 0 always passes.
     */
    private static boolean checkCount(final int speciesId, final int minLevel, final int mode)
    {
        if (mode > 0)
        {
            if (gameState.beasts == null || gameState.beasts.length < 6)
            {
                return true;
            }
            return false;
        }
        if (mode < 0)
        {
            if (gameState.beasts == null)
            {
                return false;
            }
            for (int i = 0; i < gameState.beasts.length; ++i)
            {
                Monster monster;
                if ((monster = gameState.beasts[i]).id == speciesId && monster.getLevel() >= minLevel)
                {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    // Lets the player pick a pet; returns 0 if the chosen one matched and was removed, else -1.
    private int runMenu()
    {
        int removed = -1;
        final PetMenu petMenu = new PetMenu(gameState.beasts);
        final Window window = new Window(petMenu);
        window.portrait = GameUtil.loadImage("/bg_menu.png");
        window.show();
        // Blocking loop: it polls a key, repaints the window and sleeps 30 ms until the player
        // cancels or picks a pet, so no other node ticks meanwhile.
        while (true)
        {
            final int key;
            switch (key = GameCanvas.pollKey())
            {
                // Key code -7 closes the menu without removing anything.
                case -7:
                {
                    removed = -1;
                    window.hide();
                    return removed;
                }
                default:
                {
                    window.handleKey(key, key);
                    break;
                }
                // Key code 53 with a pet selected closes the menu, and the pet is removed only if
                // its id equals arg2. Without a selection the loop goes on.
                case 53:
                {
                    Monster selected;
                    if ((selected = petMenu.getSelected()) != null)
                    {
                        if (selected.id == this.arg2)
                        {
                            gameState.removeBeast(selected);
                            removed = 0;
                            window.hide();
                            return removed;
                        }
                        removed = -1;
                        window.hide();
                        return removed;
                    }
                    break;
                }
            }
            window.paintAtPos(GameCanvas.graphics);
            GameCanvas.canvas.flush();
            GameUtil.sleep(30L);
        }
    }

    /**
     * Parallel runner: each tick it ticks every non-null child, then ends once none is left
     * unfinished, and with no children it ends at once. After finishing, step 1 makes further
     * calls do nothing.
     */
    private void tickAll(final int n)
    {
        final SavedLevel savedLevel = this;
        switch (savedLevel.step)
        {
            case 0:
            {
                if (savedLevel.children == null || savedLevel.children.length == 0)
                {
                    savedLevel.state = 1;
                    return;
                }
                for (int i = 0; i < savedLevel.children.length; ++i)
                {
                    if (savedLevel.children[i] != null) savedLevel.children[i].tick(n);
                }
                for (int j = 0; j < savedLevel.children.length; ++j)
                {
                    if (savedLevel.children[j] != null && !savedLevel.children[j].isDone())
                    {
                        return;
                    }
                }
                savedLevel.state = 1;
                ++savedLevel.step;
                break;
            }
        }
    }

    // Runs the first child of type 19 when the condition holds, or of type 20 when it does not.
    private boolean tickConditional(final boolean b, final int n)
    {
        final SavedLevel savedLevel = this;
        // No children counts as finished. Only the first child that matches the outcome runs; if
        // no child matches, the call reports finished at once.
        if (savedLevel.children == null)
        {
            return true;
        }
        for (int i = 0; i < savedLevel.children.length; ++i)
        {
            if (savedLevel.children[i] == null)
            {
                continue;
            }
            if (savedLevel.children[i].type == 19 && b)
            {
                savedLevel.children[i].tick(n);
                return savedLevel.children[i].isDone();
            }
            if (savedLevel.children[i].type == 20 && !b)
            {
                savedLevel.children[i].tick(n);
                return savedLevel.children[i].isDone();
            }
        }
        return true;
    }

    /**
     * Switches following on when kind is 1 and off otherwise. Switching on moves every follower
     * onto the player's position with the player's facing.
     */
    private void applyFollow()
    {
        SavedLevel savedLevel = this;
        savedLevel.state = 1;
        gameState.followEnabled = (savedLevel.kind == 1);
        if (gameState.followEnabled && gameState.followers != null)
        {
            for (int i = gameState.followers.length - 1; i >= 0; --i)
            {
                final AnimatedActor follower;
                (follower = gameState.followers[i]).x = gameState.player.x;
                follower.y = gameState.player.y;
                follower.setFacing(gameState.player.getFacing());
                follower.playForState(false);
            }
        }
    }

    /**
     * Ends at once. Action 1 removes the follower kind, action 0 searches the loaded catalog and
     * adds the first entry whose id equals kind, and other actions do nothing.
     */
    private void dispatchAction()
    {
        SavedLevel savedLevel = this;
        savedLevel.state = 1;
        switch (savedLevel.level)
        {
            case 1:
            {
                gameState.removeFollower(savedLevel.kind);
                break;
            }
            case 0:
            {
                final ItemData[] catalog = GameData.loadCatalog();
                int i = 0;
                while (i < catalog.length)
                {
                    if (catalog[i].id == savedLevel.kind)
                    {
                        gameState.addFollower(catalog[i]);
                        return;
                    }
                    else
                    {
                        ++i;
                    }
                }
                break;
            }
        }
    }

    /**
     * The first tick builds and runs the whole battle and stores the outcome in level; later ticks
     * run the branch for it, type 19 when battleState was 1 and type 20 otherwise.
     */
    private void runBattle(final int n)
    {
        final SavedLevel savedLevel2 = this;
        if (savedLevel2.step == 0)
        {
            final Object[] group;
            Monster[] enemyGroup;
            // With no group or no enemy array, the node ends without a battle.
            if ((group = GameData.createMonsterGroup(savedLevel2.arg1)) == null || (enemyGroup = (Monster[])group[0]) == null)
            {
                savedLevel2.state = 1;
                return;
            }
            // Every enemy is reset to level 35 before the fight, and escort monsters below get the
            // same.
            for (int n2 = 0; n2 < enemyGroup.length; ++n2)
            {
                if (enemyGroup[n2] != null)
                {
                    enemyGroup[n2].resetToLevel(35);
                }
            }
            // The group's second element holds the drop item id, the drop chance out of 100 and
            // the gold reward; the item is rolled only when its id is positive.
            final int[] array2 = (int[])group[1];
            Ability item = null;
            if (array2[0] > 0 && GameUtil.randomInt(100) < array2[1])
            {
                item = GameData.findById(array2[0]);
            }
            final Object[] group2;
            Monster[] escortGroup;
            if ((group2 = GameData.createMonsterGroup(savedLevel2.arg5)) != null)
            {
                escortGroup = (Monster[])group2[0];
            }
            else
            {
                escortGroup = null;
            }
            if (escortGroup != null)
            {
                for (int n3 = 0; n3 < escortGroup.length; ++n3)
                {
                    if (escortGroup[n3] != null)
                    {
                        escortGroup[n3].resetToLevel(35);
                    }
                }
            }
            // Flags live in bits 16 to 18 of arg4, and bits 8 to 15 and 24 to 31 are two more
            // numbers passed to Battle. Example: arg4 0x02050A01 gives 10 and 2, with bits 0x1 and
            // 0x4 set in the flag byte 5 and bit 0x2 clear.
            final boolean canEscape = (savedLevel2.arg4 >> 16 & 0xFF & 0x1) != 0x0;
            final boolean escapeAllowed = (savedLevel2.arg4 >> 16 & 0xFF & 0x2) != 0x0;
            final boolean captureAllowed = (savedLevel2.arg4 >> 16 & 0xFF & 0x4) != 0x0;
            long nowTime = System.currentTimeMillis();
            final Battle battle;
            (battle = new Battle(enemyGroup, savedLevel2.text, null, savedLevel2.arg4 >> 8 & 0xFF, savedLevel2.arg4 >>> 24, canEscape, escapeAllowed, escortGroup, savedLevel2.label, item, captureAllowed, nowTime)).goldReward = array2[2];
            battle.run();
            // With flag bit 0x2 clear, a battleState of 2 shows a message and requests exit
            // instead of running a branch.
            if (!escapeAllowed && battle.battleState == 2)
            {
                new TextBox("出来混，迟早要还的。神仙也有玩完的一天，重新读取进度吧。").run();
                gameState.exitRequested = true;
                savedLevel2.state = 1;
                return;
            }
            savedLevel2.level = (battle.battleState == 1 ? 1 : 0);
            ++savedLevel2.step;
            return;
        }
        if (tickConditional(savedLevel2.level == 1, n))
        {
            savedLevel2.state = 1;
        }
    }

    /**
     * Finds the nearest ancestor of the given type, starting from the parent so the node itself
     * never matches; null when there is none.
     */
    private SavedLevel findAncestor(final int n)
    {
        for (SavedLevel savedLevel = this.parent; savedLevel != null; savedLevel = savedLevel.parent)
        {
            if (savedLevel.type == n)
            {
                return savedLevel;
            }
        }
        return null;
    }

    // Shows the child texts as a menu, then runs the chosen child's sub-nodes in order.
    private void tickChoice(final int n)
    {
        switch (this.step)
        {
            case 0:
            {
                // The menu blocks in run(). Each option's text becomes a line, and the selection
                // picks whose children to run.
                if (this.children != null && this.children.length > 0)
                {
                    String[] ss = new String[this.children.length];
                    for (int i = 0; i < this.children.length; ++i)
                    {
                        ss[i] = this.children[i].text;
                    }
                    OptionDialog dialog;
                    (dialog = new OptionDialog(this.text, ss, 4, 0, false)).run();
                    int choice = dialog.getSelectedIndex();
                    // An out-of-range selection leaves target unchanged; if target is null, the
                    // node ends.
                    if (this.children != null && this.children.length > 0 && (choice >= 0 && choice < this.children.length))
                    {
                        this.target = this.children[choice].children;
                    }
                    ++this.step;
                    if (this.target == null)
                    {
                        this.state = 1;
                        return;
                    }
                    break;
                }
                this.state = 1;
                return;
            }
            case 1:
            {
                // Runs the chosen nodes one per tick, skipping null entries, and ends after the
                // last one finishes.
                SavedLevel[] chosen = (SavedLevel[])this.target;
                if (this.childIndex >= 0 && this.childIndex < chosen.length)
                {
                    SavedLevel current;
                    if ((current = chosen[this.childIndex]) == null)
                    {
                        ++this.childIndex;
                        return;
                    }
                    current.tick(n);
                    if (current.isDone())
                    {
                        ++this.childIndex;
                        if (this.childIndex >= chosen.length)
                        {
                            this.state = 1;
                        }
                    }
                    break;
                }
                this.state = 1;
                return;
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * Advances the child at childIndex by one tick and moves on when that child finishes,
     * returning true once every child is done; null or empty children count as done. A null child
     * costs one tick and is skipped. The next child starts on the following tick, so a chain of
     * instant nodes takes one tick each.
     */
    private boolean tickSequence(final int n)
    {
        final SavedLevel savedLevel;
        if ((savedLevel = this).children == null || savedLevel.children.length == 0 || savedLevel.childIndex >= savedLevel.children.length)
        {
            return true;
        }
        final SavedLevel current;
        if ((current = savedLevel.children[savedLevel.childIndex]) == null)
        {
            ++savedLevel.childIndex;
            return false;
        }
        current.tick(n);
        if (current.isDone())
        {
            ++savedLevel.childIndex;
            if (savedLevel.childIndex >= savedLevel.children.length)
            {
                return true;
            }
        }
        return false;
    }
}
