/*
 * Plays a frame sequence loaded by read. Each entry names a layout in sheet.links, how many ticks
 * it stays, and an x/y offset per tick. advance is called once per tick: it adds the offsets into
 * dx/dy and steps, loops or ends the sequence. The paint methods then draw the current layout
 * shifted by that running offset, mirrored on request. read must run and sheet must be set before
 * painting or measuring; otherwise those calls return early or report 0.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class AnimationPlayer {
		/**
		 * Read as the first byte of the stream and only handed back through getIndex.
		 */
		private int index;

		/**
		 * -1 repeats forever, and read sets -1. Any other value plays the sequence loopCount + 1
		 * times before advance sets frame to -1. For example, 0 plays once and 2 plays three
		 * times.
		 */
		private int loopCount;

		private byte[] xOffsets;

		private byte[] yOffsets;

		private byte[] delays;

		private short[] keyFrames;

		/**
		 * Running sum of the offsets that advance adds. These fields are private and only the
		 * constructor zeroes them, so movement carries across loops.
		 */
		private int dx;

		private int dy;

		public SpriteSet sheet;

		/**
		 * Index into sheet.links for each frame; its length is the frame count read from the
		 * stream.
		 */
		private byte[] frameOrder;

		/**
		 * Position in frameOrder; -1 marks a finished sequence.
		 */
		private int frame;

		private int frameTime;

		private int loopsDone;

		private boolean mirrored;

		public int width;

		public int height;

		public AnimationPlayer() {
			index = -1;
			loopCount = 0;
			xOffsets = null;
			yOffsets = null;
			delays = null;
			keyFrames = null;
			dx = 0;
			dy = 0;
			sheet = null;
			frameOrder = null;
			frame = 0;
			frameTime = 0;
			loopsDone = 0;
			mirrored = false;
			width = 0;
			height = 0;
		}

		/**
		 * The current frame's offset is added on every tick the frame is shown, not once per
		 * frame. With a delay of 3, frameTime counts 1, 2, 3 and the frame changes on the third
		 * call. Delays of 0 and 1 both change frame on every call.
		 */
		public final void advance() {
			if (frameOrder == null || frame < 0 || frame >= frameOrder.length)
				return;

			dx += xOffsets[frame];
			dy += yOffsets[frame];

			frameTime++;
			if (frameTime >= unnamed.GameUtil.toUnsigned((int) delays[frame])) {
				frameTime = 0;
				frame++;
			}

			// Once past the last entry, playback either stops by marking frame -1 or wraps to 0
			// and counts one more finished loop.
			if (frame >= frameOrder.length)
				if (loopCount != -1 && loopsDone >= loopCount)
					frame = -1;
				else {
					frame = 0;
					loopsDone++;
				}
		}

		public final void paint(final Graphics graphics, final int x,
				final int y) {
			paint(graphics, x, y, mirrored);
		}

		public final void paintBottom(final Graphics graphics, final int x,
				final int y) {
			paintAligned(graphics, x, y, mirrored, 33);
		}

		public final void paint(final Graphics graphics, final int x,
				final int y, final boolean flag) {
			paintAligned(graphics, x, y, flag, 33);
		}

		/**
		 * The anchor bits are MIDP Graphics constants: LEFT 4, RIGHT 8, TOP 16, VCENTER 2. Each
		 * one shifts the point toward the bottom centre; for example, LEFT with width 20 adds 10
		 * to x. The anchor 33 used by the other paint methods sets none of the tested bits, so the
		 * point passes through unchanged.
		 */
		public final void paintAligned(final Graphics graphics, final int x,
				final int y, final boolean flag, int anchor) {
			if (sheet == null || sheet.links == null || frameOrder == null)
				return;

			// Mirroring flips only the horizontal part of the running offset.
			int dX = flag ? (-dx) : dx;
			int dY = dy;
			SpriteLayout rect;
			// A finished or out-of-range frame keeps drawing the last entry of the sequence.
			if (frame >= 0 && frame < frameOrder.length)
				rect = sheet.links[frameOrder[frame]];
			else
				rect = sheet.links[frameOrder[frameOrder.length - 1]];

			dX = x + dX;
			dY = y + dY;
			if ((anchor & 4) != 0)
				dX += width / 2;
			else if ((anchor & 8) != 0)
				dX -= width / 2;
			if ((anchor & 0x10) != 0)
				dY += height;
			else if ((anchor & 2) != 0)
				dY += height / 2;

			rect.draw(graphics, dX, dY, flag, sheet);
		}

		/**
		 * Stream layout: an index byte, a frame-count short, a key-count byte followed by that
		 * many key bytes, then four bytes per frame (layout index, delay, x offset, y offset). An
		 * IOException is printed and leaves whatever arrays were already created.
		 */
		public final void read(final DataInputStream dataInputStream) {
			try {
				index = unnamed.GameUtil.toUnsigned((int) dataInputStream.readByte());
				short frameCount = dataInputStream.readShort();
				loopCount = -1;
				delays = new byte[frameCount];
				xOffsets = new byte[frameCount];
				yOffsets = new byte[frameCount];
				frameOrder = new byte[frameCount];
				byte keyCount;
				if ((keyCount = dataInputStream.readByte()) > 0) {
					keyFrames = new short[keyCount];
					for (int i = 0; i < keyCount; ++i) {
						final short key = unnamed.GameUtil
								.toUnsigned(dataInputStream.readByte());
						keyFrames[i] = key;
					}
				}
				for (int i = 0; i < frameCount; ++i) {
					frameOrder[i] = dataInputStream.readByte();
					delays[i] = dataInputStream.readByte();
					xOffsets[i] = dataInputStream.readByte();
					yOffsets[i] = dataInputStream.readByte();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		public final int getFrame() {
			return frame;
		}

		public final void setFrame(final int n) {
			frame = n;
		}

		public final void setLoopCount(final int loopCount) {
			this.loopCount = loopCount;
		}

		public final int getLoopCount() {
			return loopCount;
		}

		public final int getIndex() {
			return index;
		}

		/**
		 * The copy shares the frame arrays and sheet with this player but gets its own playback
		 * position and offset.
		 */
		public final AnimationPlayer copy() {
			final AnimationPlayer animationPlayer = new AnimationPlayer();
			animationPlayer.index = index;
			animationPlayer.loopCount = loopCount;
			animationPlayer.delays = delays;
			animationPlayer.dx = dx;
			animationPlayer.dy = dy;
			animationPlayer.frame = frame;
			animationPlayer.xOffsets = xOffsets;
			animationPlayer.yOffsets = yOffsets;
			animationPlayer.loopsDone = loopsDone;
			animationPlayer.frameTime = frameTime;
			animationPlayer.mirrored = mirrored;
			animationPlayer.frameOrder = frameOrder;
			animationPlayer.keyFrames = keyFrames;
			animationPlayer.sheet = sheet;
			return animationPlayer;
		}

		public final void setMirrored(final boolean mirrored) {
			this.mirrored = mirrored;
		}

		/**
		 * True for any negative loop count, including the -1 set by read, and also after advance
		 * has ended playback.
		 */
		public final boolean isFinished() {
			return loopCount < 0 || frame == -1;
		}

		public final boolean isMirrored() {
			return mirrored;
		}

		/**
		 * Compares the position in the sequence, not the layout index, against the key list.
		 */
		public final boolean hasKeyFrame() {
			if (keyFrames == null || keyFrames.length == 0)
				return false;

			for (int i = 0; i < keyFrames.length; i++)
				if (keyFrames[i] == frame)
					return true;
			return false;
		}

		/**
		 * Returns the widest layout over all frames, measured against sheet, or 0 when nothing is
		 * loaded.
		 */
		public final int getMaxWidth() {
			if (sheet == null || frameOrder == null || sheet.links == null)
				return 0;

			int n = 0;
			for (int i = 0; i < frameOrder.length; ++i) {
				final SpriteLayout spriteLayout = sheet.links[frameOrder[i]];
				final int nh;
				if ((nh = spriteLayout.getWidth(sheet)) > n)
					n = nh;
			}
			return n;
		}

		public final int getMaxHeight() {
			if (sheet == null || sheet.links == null || frameOrder == null)
				return 0;

			int n = 0;
			for (int i = 0; i < frameOrder.length; ++i) {
				final int nh;
				if ((nh = sheet.links[frameOrder[i]].getHeight(sheet)) > n)
					n = nh;
			}
			return n;
		}

		/**
		 * Reports 1 when the stream carried no key list.
		 */
		public final int getKeyFrameCount() {
			if (keyFrames == null)
				return 1;
			return keyFrames.length;
		}
	}
