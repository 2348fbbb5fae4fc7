/*
 * A quest record with an id, a title, a description and a tracked flag, saved and restored by
 * write and read in a fixed field order, and drawn as one list row showing only the title.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// 任务记录: 编号、名称、说明; 也是任务列表的一行
public final class ItemLabel implements Renderable {

    public int id = 0;
    public String title = "";
    public String description = "";
    public boolean tracked = false;

    public ItemLabel() {
    }

    /**
     * Fields are read in the exact order that write emits them (int, UTF, UTF, boolean), so a
     * change to one method must be made in the other.
     */
    public static ItemLabel read(DataInputStream in) throws IOException {
        ItemLabel label = new ItemLabel();
        label.id = in.readInt();
        label.title = in.readUTF();
        label.description = in.readUTF();
        label.tracked = in.readBoolean();
        return label;
    }

    public final void write(DataOutputStream out) throws IOException {
        out.writeInt(this.id);
        out.writeUTF(this.title);
        out.writeUTF(this.description);
        out.writeBoolean(this.tracked);
    }

    public final int getHeight() {
        return GameUtil.lineHeight;
    }

    public final void render(Graphics g, int x, int y, int width, boolean selected) {
        if (selected) {
            g.setColor(0xF9DD89);
        } else {
            g.setColor(0);
        }
        // Anchor 20 is Graphics.TOP | Graphics.LEFT; the row is lineHeight tall, matching
        // getHeight.
        g.drawString(this.title, x + 4, y, 20);
    }
}
