/*
 * Map object loaded either from level data or from a compact record, which roams inside a box
 * around its home tile and, when of type 2, walks toward the player. update is a throttled
 * stepper: it starts a 24-unit step, advances it 3 per call and, when the step ends, lets a type-2
 * entity trigger WorldScreen.interact. advance drives the overlay animation and the respawn timer
 * of defeated type-2 entities, and onRefresh puts them back at home. Live state round-trips
 * through toStateBytes and readUpdate, and flags packs subtype, timeout, tier and a special bit.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class MapEntity extends ItemData {
    public int rangeRight = 0;
    public int rangeLeft = 0;
    public int rangeUp = 0;
    public int rangeDown = 0;
    public int state = 0;
    public byte hitRangeX = 0;
    public byte hitRangeY = 0;
    public int homeX = 0;
    public int homeY = 0;
    public int group = -1;
    public byte entityType = 1;
    public int flags = 0;
    public int monsterGroup = 0;
    public boolean defeated = false;
    public String nameText = null;
    public String descText = null;
    public String extraText = null;
    public short shortA = -1;
    public short shortB = 0;
    public boolean hasSpecial = false;
    public boolean active = false;
    public byte mode = 0;
    private AnimationPlayer animation = null;
    public int timeout = 15;
    /**
     * Counts advance calls since defeat; onRefresh resets it.
     */
    private int timer = 0;
    public boolean hasExtraData = false;
    public int extraA = 0;
    public int extraB = 0;
    public int extraC = 0;
    /**
     * Movement left in the current step; while positive, update only keeps moving.
     */
    private int cooldown = 0;
    /**
     * Earliest System.currentTimeMillis at which update may pick a new step.
     */
    private long nextActionTime = 0;

    public MapEntity() {
        kind = 1;
    }

    public final void update() {
        // Only entities in state 1, with a nonzero roaming box and marked active, ever move.
        if (state != 1 || (hitRangeX == 0 && hitRangeY == 0) || !active) {
            return;
        }
        // A step of 24 at 3 per call finishes after 8 calls. playForState(false) then ends the
        // walk animation, and a type-2 entity checks for contact with the player.
        if (cooldown > 0) {
            move(facing, 3);
            cooldown -= 3;
            if (cooldown <= 0) {
                playForState(false);
                if (entityType == 2) {
                    onTriggered();
                }
            }
            return;
        }
        if (cooldown > 0 || nextActionTime >= System.currentTimeMillis()) {
            return;
        }

        LevelMap levelMap = WorldScreen.instance.level;

        // Wander unless this is a visible, active, undefeated type-2 entity and the player's tile
        // lies inside its home box.
        if (entityType != 2 || !visible || !active || defeated || !isNearHome(WorldScreen.instance.player.getTileX(), WorldScreen.instance.player.getTileY())) {
            // wander: try the four directions starting from a random one
            nextActionTime = System.currentTimeMillis() + 3000 + GameUtil.randomInt(-2000);

            // (offset + i) % 4 visits each direction once from a random start, e.g. offset 2 tries
            // 2, 3, 0, 1. The first passable tile still inside the home box wins; if none does,
            // the last tried facing stays and no step starts.
            int randomOffset = GameUtil.randomInt(4);
            for (int i = 0; i < 4; i++) {
                int tryDir = (randomOffset + i) % 4;
                setFacing(tryDir);
                int[] pos = getTileDirections();
                int nx = pos[0];
                int ny = pos[1];
                if (levelMap.isPassable(nx, ny) && isNearHome(nx, ny)) {
                    playForState(true);
                    cooldown = 24;
                    break;
                }
            }
            return;
        }

        // player is within the home area: step towards the player
        nextActionTime = System.currentTimeMillis() + GameUtil.randomInt(1500);

        // A result of 4 is treated as no step; any other value becomes the facing for a 24-unit
        // step.
        int path = Actor.findDirection(this, WorldScreen.instance.player, levelMap);

        if (path != 4) {
            setFacing(path);
            playForState(true);
            cooldown = 24;
        }
    }

    public final void load(DataInputStream in) throws IOException {
        id = in.readShort();
        label = in.readUTF();
        modelName = in.readUTF();
        savedId = in.readByte();

        // A number after the first 'r' in modelName replaces the stored savedId, e.g. 'npc_r7'
        // gives 7. If the rest does not parse, the byte read above is kept.
        if (modelName != null) {
            int pos = modelName.indexOf("r");
            if (pos >= 0) {
                try {
                    savedId = Integer.parseInt(modelName.substring(pos + 1));
                } catch (Exception ignored) {
                }
            }
        }

        // Tile bytes are kept in units of 24, so tile 5 becomes 120.
        x = (GameUtil.toUnsigned(in.readByte()) * 24);
        y = (GameUtil.toUnsigned(in.readByte()) * 24);
        group = in.readByte();
        rangeRight = in.readByte();
        rangeLeft = in.readByte();
        rangeUp = in.readByte();
        rangeDown = in.readByte();

        // Bit 0 visible, bit 1 passable, bit 2 active, bit 3 an explicit frame index follows, bit
        // 4 looping, bit 5 the state (0 or 1).
        byte packed = in.readByte();
        visible = (packed & 1) != 0;
        passable = (packed & 2) != 0;
        active = (packed & 4) != 0;
        boolean hasFacing = (packed & 8) != 0;
        looping = (packed & 16) != 0;
        state = (packed & 32) >> 5;

        hitRangeX = in.readByte();
        hitRangeY = in.readByte();
        // Taken after x and y are set. This spawn position is the centre of isNearHome's box and
        // the point onRefresh returns to.
        homeX = getTileX();
        homeY = getTileY();
        mode = in.readByte();

        if (hasFacing) {
            frameIndex = in.readByte();
        } else {
            setFacing(in.readByte());
        }

        // Without an explicit frame, facings 0 and 1 give frame 1, facing 2 gives 2, facing 3
        // gives 0 and anything else -3. Facing 0 also starts paused.
        if (looping && !hasFacing) {
            frameIndex = 0;
        } else if (!hasFacing) {
            switch (facing) {
                case 1:
                case 0:
                    frameIndex = 4 - 3;
                    break;
                case 2:
                    frameIndex = 5 - 3;
                    break;
                case 3:
                    frameIndex = 3 - 3;
                    break;
                default:
                    frameIndex = 0 - 3;
                    break;
            }
            paused = facing == 0;
        }

        hasExtraData = in.readBoolean();
        if (hasExtraData) {
            extraA = in.readByte();
            extraB = GameUtil.toUnsigned(in.readByte());
            extraC = in.readByte();
        }

        entityType = in.readByte();
        if (entityType == 2) {
            flags = in.readInt();
            // Bits 8 to 15 of flags hold the respawn timeout that advance uses.
            timeout = GameUtil.toUnsigned((flags >> 8) & 255);
            monsterGroup = GameUtil.toUnsigned(in.readByte());
            nameText = in.readUTF();
            descText = in.readUTF();
            extraText = in.readUTF();
        } else if (entityType == 3) {
            shortA = in.readShort();
            shortB = in.readShort();
            hasSpecial = in.readBoolean();
            looping = true;
            // Type 3 always loops, starting on frame 2 when hasSpecial is set.
            if (hasSpecial) {
                frameIndex = 2;
            } else {
                frameIndex = 0;
            }
        }
    }

    /**
     * Compact layout with its own field order. homeX and homeY are read directly here, and x and y
     * are left unset.
     */
    public static MapEntity readNew(DataInputStream in) throws IOException {
        MapEntity rl = new MapEntity();

        rl.entityType = in.readByte();
        rl.id = in.readByte();
        rl.homeX = in.readShort();
        rl.homeY = in.readShort();
        rl.rangeDown = in.readByte();
        rl.rangeUp = in.readByte();
        rl.rangeRight = in.readByte();
        rl.rangeLeft = in.readByte();
        rl.monsterGroup = in.readShort();
        rl.label = in.readUTF();
        rl.state = in.readByte();
        rl.looping = in.readBoolean();
        rl.frameIndex = in.readByte();
        rl.timeout = in.readInt();
        // flags starts at 0 on a new entity, so these ORs act as sets: subtype 5 and tier 3 give
        // 0x030005.
        rl.setSubtype(in.readByte());
        rl.setTier(in.readByte());
        rl.cooldown = 0;

        return rl;
    }

    /**
     * Writes the mutable state in the order readUpdate reads it; returns null if writing fails.
     */
    public final byte[] toStateBytes() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);

        try {
            out.writeShort(getTileX());
            out.writeShort(getTileY());

            // After the shifts, visible sits in bit 2, passable in bit 1 and active in bit 0,
            // which is the layout readUpdate decodes.
            byte packed = 0;
            packed = (byte) (packed << 1);
            packed |= visible ? 1 : 0;
            packed = (byte) (packed << 1);
            packed |= passable ? 1 : 0;
            packed = (byte) (packed << 1);
            packed |= active ? 1 : 0;
            out.writeByte(packed);

            out.writeByte(facing);
            out.writeByte(getPlayer() == null ? -1 : currentAnim);
            out.writeByte(group);
            out.writeUTF(modelName);
            out.writeByte(getLoopCount());
            out.writeBoolean(isMirrored());
            out.writeByte(savedId);
            out.writeByte(mode);

            // defeated is present only for types 2 and 4, so writer and reader must agree on
            // entityType or every later field shifts.
            if (entityType == 2 || entityType == 4) out.writeBoolean(defeated);

            out.writeBoolean(hasExtraData);
            out.writeByte(extraA);
            out.writeByte(extraB);
            out.writeByte(extraC);

            return baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            GameUtil.closeQuietly(baos);
            GameUtil.closeQuietly(out);
        }
        return null;
    }

    public final void readUpdate(DataInputStream in) {
        try {
            // Resetting cooldown drops any step in progress, so the entity stays on the restored
            // tile.
            x = in.readShort() * 24;
            y = in.readShort() * 24;
            cooldown = 0;

            byte packed = in.readByte();
            visible = (packed & 4) != 0;
            passable = (packed & 2) != 0;
            active = (packed & 1) != 0;

            setFacing(in.readByte());
            frameIndex = in.readByte();
            group = in.readByte();
            modelName = in.readUTF();
            stopFrame = in.readByte();
            paused = in.readBoolean();
            savedId = in.readByte();
            mode = in.readByte();

            if (entityType == 2 || entityType == 4)
                defeated = in.readBoolean();

            hasExtraData = in.readBoolean();
            extraA = GameUtil.toUnsigned(in.readByte());
            extraB = GameUtil.toUnsigned(in.readByte());
            extraC = GameUtil.toUnsigned(in.readByte());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final boolean hasSpecialFlag() {
        if (((flags >> 24) & 2) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public final int getTier() {
        return (flags >> 16) & 255;
    }

    public final void setTier(byte index) {
        // ORs into bits 16-23 without clearing them first; getTier reads the same byte.
        flags |= (index & 255) << 16;
    }

    public final int getSubtype() {
        return flags & 255;
    }

    public final void setSubtype(byte index) {
        flags |= index & 255;
    }

    public final void paint(Graphics g, int screenX, int screenY) {
        super.paint(g, screenX, screenY);

        if (animation != null) {
            // The overlay animation is drawn 60 pixels above the entity's own anchor.
            animation.paint(g, screenX, screenY - 60);
        }
    }

    public final void loadAnimation() {
        animation = null;
        // Mode 1 plays sequence 1 of a_r128 and mode 2 sequence 0; any other mode leaves no
        // overlay.
        switch (mode) {
            case 1:
                animation = SpriteSet.createAnimation("a_r128", 1, -1, false);
                return;
            case 2:
                animation = SpriteSet.createAnimation("a_r128", 0, -1, false);
            default:
                return;
        }
    }

    public final void loadModel() {
        super.loadModel();
        loadAnimation();

        if (entityType == 4 && model != null) {
            model.setFrame(model.getFrameValue(3), 1, 3);
        }
    }

    public final void advance() {
        super.advance();

        if (animation != null) {
            animation.advance();
        }

        if (entityType == 2) {
            if (defeated) {
                timer += 1;
                // Respawns once timer exceeds timeout*20, e.g. timeout 15 after 301 calls. A
                // timeout of 0 never respawns.
                if (timeout > 0 && timer > timeout * 20) {
                    onRefresh();
                }
            }
        }
    }

    final void onTriggered() {
        MapEntity rl = (MapEntity) this;
        if (!active || rl.group != 2) {
            return;
        }

        Actor player = WorldScreen.instance.player;
        // Pixel box test that uses rangeLeft tiles when the entity is at or left of the player and
        // rangeRight when at or right of it, with rangeDown and rangeUp likewise for y; each tile
        // is 24 units.
        if ((((rl.x <= player.x && Math.abs(rl.x - player.x) <= rl.rangeLeft * 24) || (rl.x >= player.x && Math.abs(rl.x - player.x) <= rl.rangeRight * 24)) && ((rl.y <= player.y && Math.abs(rl.y - player.y) <= rl.rangeDown * 24) || (rl.y >= player.y && Math.abs(rl.y - player.y) <= rl.rangeUp * 24)))) {
            WorldScreen.instance.interact(rl);
        }
    }

    private void onRefresh() {
        defeated = false;
        visible = true;
        active = true;
        passable = true;
        x = (homeX * 24);
        y = (homeY * 24);
        timer = 0;

        // The model is reloaded only when it has been released.
        if (model == null) {
            loadModel();
            playForState(false);
        }
    }

    private boolean isNearHome(int x, int y) {
        // Inclusive box: with hitRangeX 2 and homeX 10, x from 8 to 12 counts as near.
        if (Math.abs(x - homeX) <= hitRangeX && Math.abs(y - homeY) <= hitRangeY) {
            return true;
        }
        return false;
    }
}
