/*
 * Holds one tile-based level. It parses the level resource into layered tile data, a collision
 * bitmask and a list of map entities. Each frame it renders the level through a screen-sized ring
 * buffer that redraws only the strips exposed by camera movement. After the tiles, actors are
 * drawn row by row, tall tiles are redrawn over actors whose cells they cover, and clouds and a
 * timed-challenge HUD go on top. update advances entities, drifts clouds and runs a random timed
 * spawn of a challenge entity. The class also answers passability queries, finds grid paths by
 * best-first search, and saves and restores entity state as bytes. loadLevel has to run before
 * loadTileImages and paint, which rely on the arrays readHeader builds.
 */
package unnamed;

import game.GameCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelMap {
   /**
    * Map entities in draw and update order, or null when there are none. Every add or remove
    * replaces this with a new array, so a reference to the old array does not see the change.
    */
   public MapEntity[] objects = null;
   private boolean hasClouds = false;
   /**
    * One row per cloud: image index, world x, world y.
    */
   private int[][] cloudPos = null;
   private Image[] cloudImages = null;
   public int levelId = -1;
   public String levelName = null;
   /**
    * Number of tile layers; tileData holds 2 * rowCount * colCount bytes per layer.
    */
   private int layerCount = 1;
   private int rowCount = 0;
   private int colCount = 0;
   public int cameraX = 0;
   public int cameraY = 0;
   /**
    * Camera position at the previous paint. The -999 start value, together with firstFrame, forces
    * a full redraw on the first paint.
    */
   private int lastCameraX = -999;
   private int lastCameraY = -999;
   /**
    * When true, the next paint redraws the whole buffer instead of scrolling it. loadTileImages
    * sets it again after images change.
    */
   private boolean firstFrame = true;
   /**
    * Seam of the ring buffer: buffer column scrollX shows the screen's left edge and buffer row
    * scrollY its top edge. They stay within 0..width and 0..height.
    */
   private int scrollX = 0;
   private int scrollY = 0;
   /**
    * Static, so this one screen-sized image is shared by every LevelMap instance. bufferGraphics
    * draws into it.
    */
   private static Image buffer = Image.createImage(GameCanvas.width, GameCanvas.height);
   private static Graphics bufferGraphics = buffer.getGraphics();
   // one bit per cell, set where an actor was drawn this frame
   private byte[] visited = null;
   // two bytes per cell and layer: tile type index and frame
   private byte[] tileData = null;
   private TileSprite[] tileTypes = null;
   /**
    * Bytes of the level resource, kept after loadLevel so that loadObjectFromArchive can read them
    * again.
    */
   private byte[] rawData = null;
   // one bit per cell, set where the cell is blocked
   private byte[] collision = null;
   /**
    * Pixel margins that centre a map smaller than the screen; readHeader sets them, and they are
    * zero for larger maps.
    */
   public int offsetX = 0;
   public int offsetY = 0;
   /**
    * Mode 1 jitters the canvas translation, and mode 2 fills the screen using shakeAmount. Any
    * other non-zero mode only suppresses drawing. The effect runs in cycles of shakeDuration
    * effect frames followed by shakeFrames normal frames.
    */
   public int shakeMode = 0;
   public int shakeFrames = 0;
   private int shakeCounter = 0;
   public int shakeDuration = 0;
   private int shakePhase = 0;
   public int shakeAmount = 0;
   /**
    * Spawn profile from loadSpawnInfo; while it is null, update runs no timed challenge.
    */
   private CharacterProfile spawn = null;
   /**
    * Entity spawned for the current challenge, or null. It is added to objects when spawned or
    * restored.
    */
   public MapEntity challenger = null;
   /**
    * Ticks until the next spawn roll. Profile seconds are turned into ticks by multiplying by 20.
    */
   private int challengeDelay = 0;
   /**
    * Ticks left before the current challenge is cleared.
    */
   private int challengeTime = 0;
   /**
    * HUD line announcing the challenge; timerLabel is its digits segment, rewritten every tick.
    */
   private RichText timerText = null;
   private TextSegment timerLabel = null;

   /**
    * Only records the id; nothing is read until loadLevel.
    */
   public LevelMap(int levelId) {
      new Vector();
      this.levelId = levelId;
   }

   /**
    * Calls advance on every follower when following is enabled, then on the player, then on each
    * map object, walking each list from its last element.
    */
   public final void pauseAll() {
      if(WorldScreen.instance.followEnabled && WorldScreen.instance.followers != null) {
         int index = WorldScreen.instance.followers.length - 1;

         while(true) {
            if(index < 0) {
               break;
            }

            WorldScreen.instance.followers[index].advance();
            --index;
         }
      }

      if(WorldScreen.instance.player != null) {
         WorldScreen.instance.player.advance();
      }

      int index;
      if(this.objects != null) {
         index = this.objects.length - 1;

         while(index >= 0) {
            this.objects[index].advance();
            --index;
         }
      }

   }

   /**
    * Draws one frame. A frame on which the shake effect runs returns before drawing anything else.
    * A blackout calls fillScreen with 0. Otherwise the ring buffer is updated and copied out, then
    * tall-tile overlays and actors are drawn row by row, then clouds and the challenge HUD.
    */
   public final void paint(Graphics g) {
      if(this.shakeMode != 0) {
         boolean shaking = false;
         // Effect phase: count shakePhase up to shakeDuration, then arm the pause counter. Pause
         // phase: count shakeCounter up to shakeFrames, then reset shakePhase so the effect
         // repeats.
         if(this.shakePhase < this.shakeDuration) {
            shaking = true;
            ++this.shakePhase;
            int mode = this.shakeMode;
            Graphics canvasGraphics = GameCanvas.graphics;
            switch(mode) {
            case 1:
               // Undo any earlier translation first so offsets do not pile up, then translate by
               // fresh shakeOffset values.
               int shiftX = -canvasGraphics.getTranslateX();
               int shiftY = -canvasGraphics.getTranslateY();
               canvasGraphics.translate(shiftX, shiftY);
               shiftX = GameUtil.shakeOffset(this.shakeAmount);
               shiftY = GameUtil.shakeOffset(this.shakeAmount);
               canvasGraphics.translate(shiftX, shiftY);
               break;
            case 2:
               GameCanvas.fillScreen(canvasGraphics, this.shakeAmount);
            }

            // Last effect frame: reset the pause counter so the normal-frame interval starts next
            // frame. This frame still returns early.
            if(this.shakePhase >= this.shakeDuration) {
               this.shakeCounter = 0;
            }
         } else if(this.shakeCounter < this.shakeFrames) {
            ++this.shakeCounter;
            if(this.shakeCounter >= this.shakeFrames) {
               this.shakePhase = 0;
            }
         }

         // No map is drawn on a frame where the effect ran.
         if(shaking) {
            return;
         }
      }

      if(GameData.blackout) {
         GameCanvas.fillScreen(g, 0);
      } else {
         if(buffer != null) {
            int width = buffer.getWidth();
            int height = buffer.getHeight();
            int deltaX = this.cameraX - this.lastCameraX;
            int deltaY = this.cameraY - this.lastCameraY;
            // Scroll only when a previous frame exists and the camera moved less than one buffer
            // size on each axis; otherwise repaint everything.
            if(!this.firstFrame && Math.abs(deltaX) < width && Math.abs(deltaY) < height) {
               // the buffer is a wrapping ring: only the newly exposed strips are redrawn
               int savedX = this.cameraX;
               int savedY = this.cameraY;
               int rowShift;
               int colShift;
               // Moving right past the buffer's right edge: fill the step up to the edge, then
               // wrap the seam to 0 and leave the rest as a remainder. Example: width 240, scrollX
               // 230, deltaX 20 gives step 10. The camera is pulled back by 10 while those 10
               // columns are drawn, and scrollX ends at 10 with a 10-column remainder.
               if(deltaX > 0 && this.scrollX + deltaX > width) {
                  int step = width - this.scrollX;
                  this.scrollX = width;
                  this.cameraX -= deltaX - step;
                  rowShift = this.scrollHorizontal(deltaY, height, step);
                  colShift = deltaX - step;
                  this.scrollX = 0;
               } else if(deltaX < 0 && this.scrollX + deltaX < 0) {
                  int step = -this.scrollX;
                  this.scrollX = 0;
                  this.cameraX -= deltaX - step;
                  rowShift = this.scrollHorizontal(deltaY, height, step);
                  colShift = deltaX - step;
                  this.scrollX = width;
               } else {
                  this.scrollX += deltaX;
                  rowShift = this.scrollHorizontal(deltaY, height, deltaX);
                  colShift = 0;
               }

               this.scrollX += colShift;
               this.scrollY += rowShift;
               this.cameraX = savedX;
               this.cameraY = savedY;
               // Draw whatever horizontal and vertical remainder the wrap branches left, at the
               // final seam position.
               this.redrawEdges(this.scrollX, this.scrollY, colShift, rowShift, this.cameraX, this.cameraY);
               // Copy the ring to the screen in four pieces split at the seam. Anchors 40, 36, 24
               // and 20 are the MIDP Graphics BOTTOM|RIGHT, BOTTOM|LEFT, TOP|RIGHT and TOP|LEFT
               // combinations. So, for example, the buffer's top-left piece lands in the screen's
               // bottom-right corner, which undoes the wrap.
               GameUtil.drawRegion(g, buffer, 0, 0, this.scrollX, this.scrollY, 0, GameCanvas.width, GameCanvas.height, 40);
               GameUtil.drawRegion(g, buffer, this.scrollX, 0, GameCanvas.width - this.scrollX, this.scrollY, 0, 0, GameCanvas.height, 36);
               GameUtil.drawRegion(g, buffer, 0, this.scrollY, this.scrollX, GameCanvas.height - this.scrollY, 0, GameCanvas.width, 0, 24);
               GameUtil.drawRegion(g, buffer, this.scrollX, this.scrollY, GameCanvas.width - this.scrollX, GameCanvas.height - this.scrollY, 0, 0, 0, 20);
            } else {
               // Full repaint: clear the buffer, draw every layer for the whole view and reset the
               // seam to the origin.
               Graphics bufferG = buffer.getGraphics();
               bufferG.setColor(0);
               bufferG.fillRect(0, 0, width, height);
               this.drawTileLayer(bufferG, this.cameraX, this.cameraY, width, height, 0, 0);
               this.scrollX = 0;
               this.scrollY = 0;
               g.drawImage(buffer, 0, 0, 20);
               this.firstFrame = false;
            }

            this.lastCameraX = this.cameraX;
            this.lastCameraY = this.cameraY;

            // Clear the actor-coverage bits before this frame's actors mark them.
            for(int i = 0; i < this.visited.length; ++i) {
               this.visited[i] = 0;
            }

            // The overlay pass covers the visible cells plus eight extra rows below the screen. It
            // uses layer 1 when the map has two or more layers, else layer 0; with layerCount 1,
            // min(1, 0) = 0 gives layerBase 0.
            int startCol = Math.max(0, this.cameraX / 24);
            int startRow = Math.max(0, this.cameraY / 24);
            int endCol = Math.min(this.colCount, startCol + GameCanvas.width / 24 + 1);
            int endRow = Math.min(this.rowCount, startRow + GameCanvas.height / 24 + 8);
            int layerBase = Math.min(1, this.layerCount - 1) * 2 * this.rowCount * this.colCount;
            // drawY is the on-screen bottom edge of the current row, matching the y that
            // drawTileLayer passes for tiles.
            int drawY = startRow * 24 - this.cameraY + 24 + this.offsetY;

            for(int row = startRow; row < endRow; ++row) {
               int drawX = startCol * 24 - this.cameraX + this.offsetX;

               for(int col = startCol; col < endCol; ++col) {
                  int cell = layerBase + (row * this.colCount + col << 1);
                  int type = GameUtil.toUnsigned((int)this.tileData[cell]);
                  // Only tiles taller than one cell can hide actors. Type 255 marks an empty cell,
                  // and types beyond the tile table are skipped.
                  if(type != 255 && type < this.tileTypes.length && this.tileTypes[type].tileHeight > 24) {
                     byte frame = this.tileData[cell + 1];
                     if(this.tileTypes[type].image != null) {
                        // a tall tile is drawn again over the actors standing in the cells it covers
                        int remaining = this.tileTypes[type].tileHeight;
                        int above = 1;
                        boolean covered = false;

                        // Check each row the tile reaches upward from its cell, stopping at the
                        // first row an actor marked. A 72-pixel tile checks the two rows above
                        // (remaining 72, then 48).
                        while(remaining > 24) {
                           int aboveRow = row - above;
                           boolean marked = false;
                           if(col >= 0 && col < this.colCount && aboveRow >= 0 && aboveRow < this.rowCount) {
                              int byteIndex = (aboveRow * this.colCount + col) / 8;
                              int bit = (aboveRow * this.colCount + col) % 8;
                              if(byteIndex >= 0 && byteIndex < this.visited.length) {
                                 marked = (this.visited[byteIndex] & 1 << bit) != 0;
                              }
                           }

                           if(marked) {
                              covered = true;
                              break;
                           }

                           remaining -= 24;
                           ++above;
                        }

                        if(covered) {
                           TileSprite sprite = this.tileTypes[type];
                           byte frameOffset = 0;
                           // rawData holds triples whose first byte is a frame. The third byte of
                           // the first matching triple is added to the frame, and 0 is used when
                           // none matches.
                           if(sprite.rawData != null && sprite.rawData.length >= 3) {
                              int k = 0;

                              while(true) {
                                 if(k >= sprite.rawData.length) {
                                    frameOffset = 0;
                                    break;
                                 }

                                 if(sprite.rawData[k] == frame) {
                                    frameOffset = sprite.rawData[k + 2];
                                    break;
                                 }

                                 k += 3;
                              }
                           }

                           // Redraw the tall tile over the actors, then mark its own cell so a
                           // tall tile in a later row that reaches this row is redrawn too.
                           this.tileTypes[type].drawFrame(g, frame + frameOffset, 1, drawX, drawY);
                           this.markVisited(col, row);
                        }
                     }
                  }

                  drawX += 24;
               }

               // Actors on a row are drawn after that row's tiles, so actors on lower rows overlap
               // those above. Objects come first, then followers, then the player.
               int camX = this.cameraX;
               int camY = this.cameraY;
               WorldScreen world = WorldScreen.instance;
               if(this.objects != null) {
                  for(int i = this.objects.length - 1; i >= 0; --i) {
                     MapEntity entity = this.objects[i];
                     // An object is drawn only when it is visible and getPlayer returns non-null.
                     if(entity != null && entity.visible && ((entity.getPlayer() != null) & (entity.getTileY() == row))) {
                        this.drawActor(g, entity, camX, camY);
                     }
                  }
               }

               if(world.followEnabled && world.followers != null) {
                  for(int i = world.followers.length - 1; i >= 0; --i) {
                     AnimatedActor follower = world.followers[i];
                     if(follower != null && follower.getTileY() == row) {
                        this.drawActor(g, follower, camX, camY);
                     }
                  }
               }

               ItemData worldPlayer;
               if(world.player != null && (worldPlayer = world.player) != null && worldPlayer.getTileY() == row) {
                  this.drawActor(g, worldPlayer, camX, camY);
               }

               drawY += 24;
            }
         }

         // Clouds are drawn above the map and actors, offset by the camera.
         if(this.cloudPos != null && this.cloudImages != null) {
            for(int i = 0; i < this.cloudPos.length; ++i) {
               if(this.cloudPos[i][0] >= 0 && this.cloudPos[i][0] < this.cloudImages.length) {
                  Image cloud = this.cloudImages[this.cloudPos[i][0]];
                  if(cloud != null) {
                     g.drawImage(cloud, this.cloudPos[i][1] - this.cameraX, this.cloudPos[i][2] - this.cameraY, 20);
                  }
               }
            }
         }

         // The challenge HUD shows only while the challenger is undefeated and time remains.
         if(challenger != null && !challenger.defeated && challengeTime > 0 && timerText != null) {
            timerText.draw(g, GameCanvas.centerX, 20, 17);
            // compassBobTick cycles from 0 to 9. During ticks 0 to 4 the compass is drawn shifted
            // by compassBobX and compassBobY, so it bobs every five frames.
            GameData.compassBobTick = (GameData.compassBobTick + 1) % 10;
            GameData.compassLayer.paint(g, GameData.compassLayer.x + (GameData.compassBobTick < 5?GameData.compassBobX:0), GameData.compassLayer.y + (GameData.compassBobTick < 5?GameData.compassBobY:0));
         }
      }

   }

   /**
    * Sets the coverage bit of a cell at index row * colCount + col. With 20 columns, cell (5, 3)
    * is bit 65, which is byte 8, bit 1. Cells outside the map are ignored.
    */
   private void markVisited(int col, int row) {
      if(col >= 0 && col < this.colCount && row >= 0 && row < this.rowCount) {
         int byteIndex = (row * this.colCount + col) / 8;
         int bit = (row * this.colCount + col) % 8;
         if(byteIndex >= 0 && byteIndex < this.visited.length) {
            this.visited[byteIndex] |= (byte)(1 << bit);
         }

      }
   }

   /**
    * Paints the actor at its screen position: x shifted by half a cell and y by one cell, plus the
    * map margins. It then marks the cells the actor may cover: four columns starting one cell left
    * of x, and rows from y down through spriteHeight. Example: x 48, y 96, spriteHeight 48 marks
    * columns 1 to 4 and rows 4 to 6.
    */
   private void drawActor(Graphics g, AnimatedActor actor, int camX, int camY) {
      actor.paint(g, actor.x - camX + 24 / 2 + this.offsetX, actor.y - camY + 24 + this.offsetY);
      Actor target = actor;
      if(target != null) {
         int left = target.x - 24;
         int top = target.y;
         int extent = target.spriteHeight;

         for(int dy = 0; dy <= extent; dy += 24) {
            for(int dx = 0; dx <= 72; dx += 24) {
               this.markVisited((left + dx) / 24, (top + dy) / 24);
            }
         }
      }

   }

   /**
    * Applies the vertical part of a scroll and draws, through redrawEdges, a column strip colShift
    * wide. It returns the vertical distance still to draw, deltaY minus the step taken, which is
    * non-zero only when the seam wrapped. Example: height 320, scrollY 300, deltaY 40 draws a
    * 20-row step and returns 20. cameraY is moved temporarily, and paint restores it.
    */
   private int scrollHorizontal(int deltaY, int height, int colShift) {
      int step = 0;
      if(deltaY > 0 && scrollY + deltaY > height) {
         step = height - scrollY;
         scrollY = height;
         // Pull the camera back by the part beyond the edge, so this strip is drawn for the
         // position at the edge.
         cameraY -= deltaY - step;
         redrawEdges(scrollX, scrollY, colShift, step, cameraX, cameraY);
         scrollY = 0;
      } else if(deltaY < 0 && scrollY + deltaY < 0) {
         step = -scrollY;
         scrollY = 0;
         cameraY -= deltaY - step;
         redrawEdges(scrollX, scrollY, colShift, step, cameraX, cameraY);
         scrollY = height;
      } else {
         step = deltaY;
         scrollY += deltaY;
         redrawEdges(scrollX, scrollY, colShift, deltaY, cameraX, cameraY);
      }

      step = deltaY - step;
      return step;
   }

   /**
    * Repaints the buffer strips newly exposed once the seam sits at (ringX, ringY). A positive
    * shift brings in world content at the far side of the view, a negative one at the near side.
    * Because the ring also wraps on the other axis, each strip is drawn in two pieces. The part
    * from the seam to the buffer's end shows world content starting at the camera; the part before
    * the seam shows content one buffer length further on.
    */
   private void redrawEdges(int ringX, int ringY, int colShift, int rowShift, int camX, int camY) {
      int width = buffer.getWidth();
      int height = buffer.getHeight();
      if(colShift != 0) {
         if(colShift > 0) {
            bufferGraphics.setColor(0);
            // Clear the strip before drawing tiles into it, so areas the tiles leave undrawn do
            // not show old buffer content.
            bufferGraphics.fillRect(ringX - colShift, 0, colShift, height);
            this.drawTileLayer(bufferGraphics, camX + width - colShift, camY, colShift, height - ringY, ringX - colShift, ringY);
            this.drawTileLayer(bufferGraphics, camX + width - colShift, camY + height - ringY, colShift, ringY, ringX - colShift, 0);
         } else {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(ringX, 0, -colShift, height);
            this.drawTileLayer(bufferGraphics, camX, camY, -colShift, height - ringY, ringX, ringY);
            this.drawTileLayer(bufferGraphics, camX, camY + height - ringY, -colShift, ringY, ringX, 0);
         }
      }

      if(rowShift != 0) {
         if(rowShift > 0) {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, ringY - rowShift, width, rowShift);
            this.drawTileLayer(bufferGraphics, camX, camY + height - rowShift, width - ringX, rowShift, ringX, ringY - rowShift);
            this.drawTileLayer(bufferGraphics, camX + width - ringX, camY + height - rowShift, ringX, rowShift, 0, ringY - rowShift);
         } else {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, ringY, width, -rowShift);
            this.drawTileLayer(bufferGraphics, camX, camY, width - ringX, -rowShift, ringX, ringY);
            this.drawTileLayer(bufferGraphics, camX + width - ringX, camY, ringX, -rowShift, 0, ringY);
         }
      }

   }

   /**
    * Draws every layer of the world rectangle at (worldX, worldY), sized width by height, into the
    * destination rectangle at (destX, destY), clipped to that rectangle. The previous clip is
    * restored afterwards. A zero width or height draws nothing.
    */
   private void drawTileLayer(Graphics g, int worldX, int worldY, int width, int height, int destX, int destY) {
      if(width != 0 && height != 0) {
         int[] savedClip = GameUtil.saveClip(g);
         g.clipRect(destX, destY, width, height);
         int startCol = worldX / 24;
         int startRow = worldY / 24;
         int endX = worldX + width;
         // Extend the scan 216 pixels (nine rows) below the area. Tiles anchored below it that are
         // taller than one cell then still draw their upper part inside the clip.
         int endY = worldY + height + 216;
         int layer = 0;

         while(true) {
            if(layer >= this.layerCount) {
               GameUtil.restoreClip(g, savedClip);
               break;
            }

            int layerBase = layer * 2 * this.colCount * this.rowCount;

            for(int y = startRow * 24; y < endY; y += 24) {
               for(int x = startCol * 24; x < endX; x += 24) {
                  int col = x / 24;
                  int row = y / 24;
                  if(col >= 0 && col < this.colCount && row >= 0 && row < this.rowCount) {
                     int cell = layerBase + (row * this.colCount + col << 1);
                     int type = GameUtil.toUnsigned((int)this.tileData[cell]);
                     byte frame = this.tileData[cell + 1];
                     if(type != 255 && type < this.tileTypes.length) {
                        int drawX = x - worldX + destX + this.offsetX;
                        // The y passed is the cell's bottom edge in the destination, plus the
                        // vertical margin.
                        int drawY = y - worldY + destY + 24 + this.offsetY;
                        this.tileTypes[type].drawFrame(g, frame, 1, drawX, drawY);
                     }
                  }
               }
            }

            ++layer;
         }
      }

   }

   /**
    * Puts the target at the screen centre, using x plus half a cell and y minus half a cell. Each
    * axis is then clamped with 0 and the map size minus the screen size as bounds. Example: 30
    * columns on a 240-wide screen allow cameraX up to 720 - 240 = 480.
    */
   public final void centerOn(Actor target) {
      if(target != null) {
         int targetX = target.x + 24 / 2;
         targetX -= GameCanvas.centerX;
         int maxCamera = this.colCount * 24 - GameCanvas.width;
         byte minCamera = 0;
         this.cameraX = GameUtil.clamp(targetX, maxCamera, minCamera);
         int targetY = target.y - 24 / 2;
         targetY -= GameCanvas.centerY;
         maxCamera = this.rowCount * 24 - GameCanvas.height;
         minCamera = 0;
         this.cameraY = GameUtil.clamp(targetY, maxCamera, minCamera);
      }
   }

   /**
    * Follows GameData.cameraTarget only in camera mode 1; other modes leave the camera unchanged.
    */
   public final void centerOnTarget() {
      switch(GameData.cameraMode) {
      case 1:
         this.centerOn(GameData.cameraTarget);
         return;
      default:
      }
   }

   public final int pixelWidth() {
      return this.colCount * 24;
   }

   public final int pixelHeight() {
      return this.rowCount * 24;
   }

   /**
    * One game tick: update each object, advance all actors, drift clouds, then run the challenge
    * timer. Without a challenger, challengeDelay counts down, and at zero a roll decides whether
    * to spawn. With a challenger, challengeTime counts down and the challenge is cleared when it
    * reaches zero.
    */
   public final void update() {
      if(this.objects != null && this.objects.length != 0) {
         for(int i = 0; i < this.objects.length; ++i) {
            this.objects[i].update();
         }
      }

      this.pauseAll();
      this.updateClouds();
      if(this.spawn != null) {
         if(this.challenger != null) {
            if(this.challengeTime <= 0) {
               this.clearChallenge();
            } else {
               --this.challengeTime;
               this.updateTimerHud();
            }
         } else {
            if(this.challengeDelay > 0) {
               --this.challengeDelay;
               return;
            }

            // A roll at or below spawn.chance spawns. The next roll waits intervalSeconds * 20
            // ticks whether or not this one spawned.
            int roll = GameUtil.randomInt(100);
            this.challengeDelay = this.spawn.intervalSeconds * 20;
            if(roll <= this.spawn.chance) {
               this.challengeTime = this.spawn.durationSeconds * 20;
               CharacterProfile profile = this.spawn;
               MapEntity entity;
               (entity = new MapEntity()).modelName = profile.name;
               entity.entityType = 4;
               // Fixed id -3; addObject skips the entity if an object with this id is already
               // present.
               entity.id = -3;
               int spot = GameUtil.randomInt(profile.pairs.length);
               entity.x = profile.pairs[spot][0] * 24;
               entity.y = profile.pairs[spot][1] * 24;
               entity.homeX = entity.getTileX();
               entity.homeY = entity.getTileY();
               entity.group = 2;
               entity.rangeDown = 1;
               entity.rangeUp = 1;
               entity.rangeRight = 1;
               entity.rangeLeft = 1;
               entity.visible = true;
               entity.defeated = false;
               entity.active = true;
               entity.passable = true;
               entity.monsterGroup = profile.monsterGroup;
               entity.label = profile.description;
               entity.state = 0;
               entity.looping = true;
               entity.frameIndex = 0;
               entity.timeout = 0;
               entity.setSubtype(profile.type);
               entity.setTier((byte)7);
               entity.loadModel();
               entity.setAnimation(0);
               this.challenger = entity;
               this.addObject(this.challenger);
               // HUD text: the label, a notice, a three-character placeholder, then a unit suffix.
               // timerLabel is taken while the placeholder is still the last segment, before the
               // suffix is added, and updateTimerHud fills in the seconds at once.
               this.timerText = new RichText();
               this.timerText.addText(this.challenger.label, 0, 108287);
               this.timerText.addText("出现!剩余时间", 0, 16747795);
               this.timerText.addText("000", 0, 16776961);
               this.timerLabel = this.timerText.getItem(this.timerText.getCount() - 1);
               this.updateTimerHud();
               this.timerText.addText("秒", 0, 16747795);
            }

         }
      }
   }

   /**
    * Writes the whole seconds left, challengeTime / 20, so 410 ticks shows 20. It then places the
    * compass. If the challenger is more than half a screen away vertically, the compass sits on
    * the top or bottom edge with x following the challenger. Otherwise, if it is more than half a
    * screen away horizontally, the compass sits on the left or right edge. Otherwise it moves off
    * screen.
    */
   private void updateTimerHud() {
      if(this.timerLabel != null) {
         if(this.challengeTime > 0) {
            this.timerLabel.values[0] = (new StringBuffer()).append("").append(this.challengeTime / 20).toString();
            // the compass points toward the challenge entity when it is off screen
            if(Math.abs(this.challenger.y - WorldScreen.instance.player.y) > GameCanvas.centerY) {
               // x is the challenger's screen x, clamped with bounds set half the compass width in
               // from each edge.
               GameData.compassLayer.x = GameUtil.clamp(this.challenger.x - this.cameraX, GameCanvas.width - GameData.compassLayer.spriteWidth / 2, GameData.compassLayer.spriteWidth / 2);
               GameData.compassBobX = 0;
               if(this.challenger.y < WorldScreen.instance.player.y) {
                  // Challenger above the player: pin the compass to the top, use facing 3 and bob
                  // by +5 in y.
                  GameData.compassLayer.y = GameData.compassLayer.spriteHeight;
                  GameData.compassLayer.setFacing(3);
                  GameData.compassLayer.playForState(false);
                  GameData.compassBobY = 5;
               } else {
                  GameData.compassLayer.y = GameCanvas.height;
                  GameData.compassLayer.setFacing(2);
                  GameData.compassLayer.playForState(false);
                  GameData.compassBobY = -5;
               }
            } else {
               if(Math.abs(this.challenger.x - WorldScreen.instance.player.x) > GameCanvas.centerX) {
                  GameData.compassLayer.y = GameUtil.clamp(this.challenger.y - this.cameraY, GameCanvas.height, GameData.compassLayer.spriteHeight);
                  GameData.compassBobY = 0;
                  if(this.challenger.x < WorldScreen.instance.player.x) {
                     // Challenger to the left: pin to the left edge, use facing 1 and bob by +5 in
                     // x.
                     GameData.compassLayer.x = GameData.compassLayer.spriteWidth / 2;
                     GameData.compassLayer.setFacing(1);
                     GameData.compassLayer.playForState(false);
                     GameData.compassBobX = 5;
                  } else {
                     GameData.compassLayer.x = GameCanvas.width - GameData.compassLayer.spriteWidth / 2;
                     GameData.compassLayer.setFacing(0);
                     GameData.compassLayer.playForState(false);
                     GameData.compassBobX = -5;
                  }
               } else {
                  Actor compass = GameData.compassLayer;
                  // Challenger within half a screen on both axes: park the compass at -100, -100.
                  GameData.compassLayer.y = -100;
                  compass.x = -100;
               }
            }
         }

      }
   }

   /**
    * Appends an entity unless one with the same id is already present, copying into an array one
    * element longer. A null entity is ignored.
    */
   private void addObject(MapEntity entity) {
      if(entity != null) {
         MapEntity existing = this.objectById(entity.id);
         byte present = 0;
         if(existing != null) {
            present = 1;
         }

         if(present == 0) {
            if(this.objects == null) {
               this.objects = new MapEntity[]{entity};
            } else {
               MapEntity[] grown = new MapEntity[this.objects.length + 1];
               System.arraycopy(this.objects, 0, grown, 0, this.objects.length);
               grown[grown.length - 1] = entity;
               this.objects = grown;
            }
         }

      }
   }

   /**
    * Removes the given entity by identity, copying the others in order into an array one shorter.
    * Removing the only element sets objects to null. If the entity is not found, the array stays
    * as it is.
    */
   public final void removeObject(MapEntity entity) {
      if(entity != null && this.objects.length != 0) {
         byte found = 0;
         int index = 0;

         while(true) {
            if(index < this.objects.length) {
               if(this.objects[index] != entity) {
                  ++index;
                  continue;
               }

               found = 1;
            }

            if(found != 0) {
               if(this.objects.length == 1) {
                  this.objects = null;
                  return;
               }

               MapEntity[] shrunk = new MapEntity[this.objects.length - 1];
               if(index > 0) {
                  System.arraycopy(this.objects, 0, shrunk, 0, index);
               }

               if(index < this.objects.length - 1) {
                  System.arraycopy(this.objects, index + 1, shrunk, index, this.objects.length - 1 - index);
               }

               this.objects = shrunk;
            }

            return;
         }
      }
   }

   /**
    * Moves each cloud one pixel right per call. When its x relative to the camera exceeds the
    * screen width plus its image width, resetCloud places it again.
    */
   public final void updateClouds() {
      if(this.cloudPos != null) {
         for(int i = 0; i < this.cloudPos.length; ++i) {
            if(this.cloudPos[i][0] >= 0 && this.cloudPos[i][0] < this.cloudImages.length) {
               Image cloud = this.cloudImages[this.cloudPos[i][0]];
               if(cloud != null) {
                  if(this.cloudPos[i][1] - this.cameraX > GameCanvas.width + cloud.getWidth()) {
                     this.resetCloud(i);
                  } else {
                     ++this.cloudPos[i][1];
                  }
               }
            }
         }

      }
   }

   /**
    * Picks one of the two cloud images at random and places the cloud left of the view, by the
    * image width plus randomInt(centerX). Each cloud's y falls within its own horizontal band,
    * relative to the camera. With 3 clouds on a 320-high screen the bands are 106 pixels, so cloud
    * 1 gets y from randomRange(106, 212 minus its height).
    */
   private void resetCloud(int index) {
      if(this.cloudPos != null) {
         if(index >= 0 && index < this.cloudPos.length) {
            int imageIndex = GameUtil.randomInt(2);
            this.cloudPos[index][0] = imageIndex;
            Image cloud;
            // If the chosen image is missing, the cloud keeps its old position but takes the new
            // image index.
            if((cloud = this.cloudImages[imageIndex]) == null) {
               return;
            }

            this.cloudPos[index][1] = this.cameraX - cloud.getWidth() - GameUtil.randomInt(GameCanvas.centerX);
            int low = GameCanvas.height / this.cloudPos.length * index;
            int high = GameCanvas.height / this.cloudPos.length * (index + 1) - cloud.getHeight();
            this.cloudPos[index][2] = this.cameraY + GameUtil.randomRange(low, high);
         }

      }
   }

   /**
    * Reads "/<levelId>.m" once and caches it in rawData. It parses the level name and a cloud
    * flag, skips an indexed block, then reads the tile header and the objects. An exception is
    * printed and can leave the map partly loaded.
    */
   public final void loadLevel() {
      ByteArrayInputStream input = null;
      DataInputStream data = null;

      try {
         if(this.rawData == null) {
            this.rawData = GameUtil.readResource((new StringBuffer()).append("/").append(this.levelId).append(".m").toString());
         }

         if(this.rawData == null) {
            return;
         }

         input = new ByteArrayInputStream(this.rawData);
         data = new DataInputStream(input);
         this.levelName = data.readUTF();
         data.readByte();
         // A zero byte turns clouds on; initClouds checks this flag.
         this.hasClouds = data.readByte() == 0;
         // The first int is the length of the block skipped here. loadObjectFromArchive reads the
         // same leading fields and then walks that block's table.
         int skipLength = data.readInt();
         data.readInt();
         data.skip(skipLength);
         readHeader(data);
         this.objects = readObjects(data);
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         GameUtil.closeQuietly(input);
         GameUtil.closeQuietly(data);
      }

   }

   /**
    * Gives an image to each tile type that still lacks one. It tries the packs /m0.pak to /m3.pak
    * in turn and stops at the first pass in which every type already had an image. A type with an
    * empty name gets no image. It then works out each image's frame grid and sets firstFrame, so
    * the next paint redraws the whole buffer.
    */
   public final void loadTileImages() {
      for(int packIndex = 0; packIndex < 4; ++packIndex) {
         DataPack pack = DataPack.open((new StringBuffer()).append("/m").append(packIndex).append(".pak").toString());
         boolean allLoaded = true;

         for(int t = 0; t < this.tileTypes.length; ++t) {
            if(this.tileTypes[t].image == null) {
               allLoaded = false;
               TileSprite sprite = this.tileTypes[t];
               LevelMap tileset = sprite.tileset;
               String name = sprite.name;
               String label = sprite.label;
               Image image;
               if(name != null && name.length() != 0) {
                  // reuse an image already loaded for a tile type with the same name and palette
                  Image cached = null;
                  if(tileset.tileTypes != null && name.trim().length() != 0) {
                     for(int i = 0; i < tileset.tileTypes.length; ++i) {
                        TileSprite other = tileset.tileTypes[i];
                        if(other != null && other.name != null && other.image != null && other.name.equals(name)) {
                           String otherLabel = other.label;
                           // Labels match when both are blank or both are equal; a blank label
                           // never matches a non-blank one.
                           if((label == null || label.trim().length() == 0) && (otherLabel == null || otherLabel.trim().length() == 0) || label != null && otherLabel != null && otherLabel.equals(label)) {
                              cached = other.image;
                              break;
                           }
                        }
                     }
                  }

                  if(cached != null) {
                     image = cached;
                  } else if(label != null && label.trim().length() != 0) {
                     if(pack != null) {
                        byte[] bytes = pack.getBytes((new StringBuffer()).append(name).append(".png").toString());
                        if(bytes == null) {
                           image = null;
                        } else {
                           byte[] copy = new byte[bytes.length];
                           System.arraycopy(bytes, 0, copy, 0, bytes.length);
                           image = GameUtil.decodeImage(copy, GameUtil.readResource((new StringBuffer()).append("/").append(label).append(".pl").toString()));
                        }
                     } else {
                        image = GameUtil.loadPalettedImage((new StringBuffer()).append("/").append(name).append(".png").toString(), (new StringBuffer()).append("/").append(label).append(".pl").toString());
                     }
                  } else if(pack != null) {
                     image = pack.getImage((new StringBuffer()).append(name).append(".png").toString());
                  } else {
                     image = GameUtil.loadImage((new StringBuffer()).append("/").append(name).append(".png").toString());
                  }
               } else {
                  image = null;
               }

               sprite.image = image;
               if(sprite.image != null) {
                  int orientation;
                  // In readHeader, rotation codes 1 and 4 give transforms 4 to 7. For those,
                  // columns are counted from the image height and rows from its width.
                  if((orientation = sprite.index >> 4 & 15) != 1 && orientation != 4) {
                     sprite.columns = sprite.image.getWidth() / 24;
                     sprite.rows = sprite.image.getHeight() / sprite.tileHeight;
                  } else {
                     sprite.columns = sprite.image.getHeight() / 24;
                     sprite.rows = sprite.image.getWidth() / sprite.tileHeight;
                  }
               }
            }
         }

         if(allLoaded) {
            break;
         }
      }

      this.firstFrame = true;
   }

   /**
    * Parses the tile section: layer count, column and row counts, tile types, one byte per cell
    * and layer, then the collision bitmask. Tile types are numbered with a running frame base, so
    * a cell byte can name a frame across all types.
    */
   private void readHeader(DataInputStream stream) throws IOException {
      if(stream != null) {
         this.layerCount = stream.readByte();
         this.colCount = GameUtil.toUnsigned((int)stream.readByte());
         this.rowCount = GameUtil.toUnsigned((int)stream.readByte());
         // Centre a map smaller than the screen: 8 columns on 240 pixels give (240 - 192) / 2 =
         // 24. Larger maps get 0.
         this.offsetX = Math.max(0, (GameCanvas.width - this.colCount * 24) / 2);
         this.offsetY = Math.max(0, (GameCanvas.height - this.rowCount * 24) / 2);
         this.tileTypes = new TileSprite[GameUtil.toUnsigned((int)stream.readByte())];
         int firstFrame = 0;

         for(int t = 0; t < this.tileTypes.length; ++t) {
            this.tileTypes[t] = new TileSprite(this);
            // offsetX here is the first global frame number of this type: the sum of the
            // frameCounts of the types before it.
            this.tileTypes[t].offsetX = firstFrame;
            TileSprite sprite = this.tileTypes[t];
            sprite.name = stream.readUTF();
            sprite.frameCount = GameUtil.toUnsigned((int)stream.readByte());
            sprite.tileWidth = stream.readShort();
            sprite.tileHeight = stream.readShort();
            sprite.index = stream.readByte();
            // The low nibble picks a flip and the high nibble a rotation of 1, 2 or 4. The pair
            // becomes a single transform code, and any other rotation value counts as none.
            int flip = sprite.index & 15;
            int rotation = sprite.index >> 4 & 15;
            int transform;
            switch(flip) {
            case 1:
               switch(rotation) {
               case 1:
                  transform = 4;
                  break;
               case 2:
                  transform = 2;
                  break;
               case 4:
                  transform = 7;
                  break;
               default:
                  transform = 1;
               }
               break;
            case 2:
               switch(rotation) {
               case 1:
                  transform = 7;
                  break;
               case 2:
                  transform = 1;
                  break;
               case 4:
                  transform = 4;
                  break;
               default:
                  transform = 2;
               }
               break;
            default:
               switch(rotation) {
               case 1:
                  transform = 5;
                  break;
               case 2:
                  transform = 3;
                  break;
               case 4:
                  transform = 6;
                  break;
               default:
                  transform = 0;
               }
            }

            sprite.transform = transform;
            sprite.label = stream.readUTF();
            int mappingCount = GameUtil.toUnsigned((int)stream.readByte());
            if(mappingCount > 0) {
               // Stored as triples: two bytes from the stream and a third set to 0, which paint
               // reads as a frame offset.
               sprite.rawData = new byte[mappingCount * 3];

               for(int i = 0; i < mappingCount; ++i) {
                  sprite.rawData[i * 3] = stream.readByte();
                  sprite.rawData[i * 3 + 1] = stream.readByte();
                  sprite.rawData[i * 3 + 2] = 0;
               }
            }

            firstFrame = firstFrame + this.tileTypes[t].frameCount;
         }

         this.tileData = new byte[(this.rowCount * this.colCount << 1) * this.layerCount];

         for(int layer = 0; layer < this.layerCount; ++layer) {
            int layerBase = layer * this.rowCount * this.colCount << 1;

            for(int row = 0; row < this.rowCount; ++row) {
               for(int col = 0; col < this.colCount; ++col) {
                  byte globalFrame = stream.readByte();
                  // map the global frame number to a tile type and a frame within it
                  byte[] entry = null;
                  int unsignedFrame;
                  // Example: type 0 with 10 frames and type 1 with 5 gives type 1 the base 10, so
                  // global frame 12 becomes type 1, frame 2. A 255, or a number no type covers,
                  // stores -1, -1, which reads back as type 255 and is skipped when drawing.
                  if((unsignedFrame = GameUtil.toUnsigned((int)globalFrame)) != 255) {
                     for(int i = 0; i < this.tileTypes.length; ++i) {
                        if(unsignedFrame >= this.tileTypes[i].offsetX && unsignedFrame < this.tileTypes[i].offsetX + this.tileTypes[i].frameCount) {
                           int localFrame = unsignedFrame - this.tileTypes[i].offsetX;
                           entry = new byte[]{(byte)i, GameUtil.toByte(localFrame)};
                           break;
                        }
                     }
                  }

                  if(entry == null) {
                     entry = new byte[]{-1, -1};
                  }

                  this.tileData[layerBase + (row * this.colCount + col << 1)] = entry[0];
                  this.tileData[layerBase + (row * this.colCount + col << 1) + 1] = entry[1];
               }
            }
         }

         // Collision bits are packed eight cells per byte, rounding up, so 21 cells need 3 bytes.
         // visited uses the same layout.
         this.collision = new byte[this.rowCount * this.colCount / 8 + (this.rowCount * this.colCount % 8 != 0?1:0)];

         for(int i = 0; i < this.collision.length; ++i) {
            this.collision[i] = stream.readByte();
         }

         this.visited = new byte[this.collision.length];
      }

   }

   /**
    * Reads a short count and then that many entities. Returns null when the stream has nothing
    * left or the count is zero or negative.
    */
   private static MapEntity[] readObjects(DataInputStream stream) throws IOException {
      if(stream != null && stream.available() != 0) {
         short count;
         if((count = stream.readShort()) <= 0) {
            return null;
         } else {
            MapEntity[] loaded = new MapEntity[count];

            for(int i = 0; i < count; ++i) {
               loaded[i] = new MapEntity();
               loaded[i].load(stream);
            }

            return loaded;
         }
      } else {
         return null;
      }
   }

   /**
    * Tests the cell given by the first two values of the actor's getTileDirections; a null actor
    * is not passable.
    */
   public final boolean canOccupy(Actor actor) {
      if(actor == null) {
         return false;
      } else {
         int[] tile = actor.getTileDirections();
         return this.isPassable(tile[0], tile[1]);
      }
   }

   public final boolean isPassable(int[] tile) {
      return this.isPassable(tile[0], tile[1]);
   }

   /**
    * A cell is passable when it lies inside the map, the first object on it is missing or
    * passable, and its collision bit is clear. Objects are found whether active or not.
    */
   public final boolean isPassable(int col, int row) {
      if(col >= 0 && row >= 0 && row < this.rowCount && col < this.colCount) {
         ItemData blocker = this.findObjectAt(col, row, false);
         if(blocker != null && !blocker.passable) {
            return false;
         } else {
            int byteIndex = (row * this.colCount + col) / 8;
            int bit = (row * this.colCount + col) % 8;
            if(byteIndex >= 0 && byteIndex < this.collision.length) {
               return (this.collision[byteIndex] & 1 << bit) == 0;
            } else {
               return true;
            }
         }
      } else {
         return false;
      }
   }

   public final MapEntity objectAt(int col, int row) {
      return this.findObjectAt(col, row, false);
   }

   /**
    * Returns the first object in array order whose tile is (col, row). With activeOnly set,
    * inactive objects are skipped.
    */
   public final MapEntity findObjectAt(int col, int row, boolean activeOnly) {
      if(this.objects != null && this.objects.length > 0) {
         for(int i = 0; i < this.objects.length; ++i) {
            MapEntity entity;
            if((entity = this.objects[i]).getTileX() == col && entity.getTileY() == row && (!activeOnly || entity.active)) {
               return entity;
            }
         }

         return null;
      } else {
         return null;
      }
   }

   /**
    * When the level has clouds, loads two cloud images and places three clouds. Then, for objects
    * that are visible, or of type 2 and active, it reloads the model and calls playWith with the
    * object's saved frame, loop count, stop frame and paused flag.
    */
   public final void initClouds() {
      if(this.hasClouds) {
         this.cloudImages = new Image[2];

         for(int i = 0; i < this.cloudImages.length; ++i) {
            this.cloudImages[i] = GameUtil.loadImage((new StringBuffer()).append("/cloud_").append(i + 1).append(".png").toString());
         }

         this.cloudPos = new int[3][3];

         for(int i = 0; i < this.cloudPos.length; ++i) {
            this.resetCloud(i);
         }
      }

      if(this.objects != null) {
         for(int i = 0; i < this.objects.length; ++i) {
            MapEntity entity;
            if((entity = this.objects[i]).visible || entity.entityType == 2 && entity.active) {
               entity.loadModel();
               entity.playWith(entity.frameIndex, entity.loopCount, entity.stopFrame, entity.paused);
            }
         }
      }

   }

   /**
    * Looks the id up among objects through WorldScreen.findEntityById.
    */
   public final MapEntity objectById(int id) {
      Actor found;
      return (found = WorldScreen.findEntityById(this.objects, id)) != null?(MapEntity)found:null;
   }

   /**
    * The player takes precedence over an object with the same id.
    */
   public final ItemData itemAt(int id) {
      return WorldScreen.instance.player != null && WorldScreen.instance.player.id == id?WorldScreen.instance.player:this.objectById(id);
   }

   /**
    * Builds a straight step list with no obstacle checks: 0 is +x, 1 is -x, 2 is +y, 3 is -y. Each
    * step moves along the axis with more distance left, x on ties, so the length equals the
    * Manhattan distance. Example: (0,0) to (2,1) gives 0, 0, 2. Equal points give null.
    */
   public static byte[] directionsBetween(int fromX, int fromY, int toX, int toY) {
      if(fromX == toX && fromY == toY) {
         return null;
      } else {
         int x = fromX;
         int y = fromY;
         int count = 0;
         byte[] directions = new byte[GameUtil.absDiff(fromX, toX) + GameUtil.absDiff(fromY, toY)];

         while(x != toX || y != toY) {
            if(GameUtil.absDiff(x, toX) >= GameUtil.absDiff(y, toY)) {
               byte direction;
               if(toX > x) {
                  direction = 0;
               } else {
                  direction = 1;
               }

               directions[count] = direction;
               byte step;
               if(toX > x) {
                  step = 1;
               } else {
                  step = -1;
               }

               x += step;
            } else {
               byte direction;
               if(toY > y) {
                  direction = 2;
               } else {
                  direction = 3;
               }

               directions[count] = direction;
               // direction is reused here as the y step.
               if(toY > y) {
                  direction = 1;
               } else {
                  direction = -1;
               }

               y += direction;
            }

            ++count;
         }

         return directions;
      }
   }

   /**
    * Best-first search over passable cells. Each round expands the node last moved to closed, then
    * moves the cheapest open node to closed, until the goal is closed. Returns the moves from
    * start to goal, or null when start equals goal or no route exists. The goal must itself be
    * passable, so a cell holding a blocking object is never reached.
    */
   public final byte[] findPath(int startX, int startY, int goalX, int goalY) {
      if(startX == goalX && startY == goalY) {
         return null;
      } else {
         Vector open = new Vector();
         Vector closed = new Vector();
         // node layout: x, y, cost, direction taken to reach it
         int[] node = new int[]{startX, startY, GameUtil.distance(startX, startY, goalX, goalY), 4};
         closed.addElement(node);

         do {
            int nodeX = node[0];
            int nodeY = node[1];
            // Each neighbour stores the direction that leads back to the node it came from. The
            // cell above stores 2, which stepFrom turns into y + 1.
            this.expandNode(nodeX, nodeY - 1, startX, startY, goalX, goalY, open, closed, 2);
            this.expandNode(nodeX, nodeY + 1, startX, startY, goalX, goalY, open, closed, 3);
            this.expandNode(nodeX - 1, nodeY, startX, startY, goalX, goalY, open, closed, 0);
            this.expandNode(nodeX + 1, nodeY, startX, startY, goalX, goalY, open, closed, 1);
            if((node = cheapestNode(open)) == null) {
               return null;
            }

            open.removeElement(node);
            closed.addElement(node);
         } while(node[0] != goalX || node[1] != goalY);

         return this.buildPath(closed, node, startX, startY);
      }
   }

   /**
    * Adds a passable cell not yet in either list, costed as its distance from the start plus its
    * distance to the goal.
    */
   private void expandNode(int x, int y, int startX, int startY, int goalX, int goalY, Vector open, Vector closed, int direction) {
      if(!this.isPassable(x, y)) {
         return;
      }

      if(findNode(x, y, open) != null) {
         return;
      }

      if(findNode(x, y, closed) != null) {
         return;
      }

      open.addElement(new int[]{x, y, GameUtil.distance(x, y, startX, startY) + GameUtil.distance(x, y, goalX, goalY), direction});
   }

   /**
    * The lowest cost wins, and on ties the earliest added node is kept. Null for an empty list.
    */
   private static int[] cheapestNode(Vector nodes) {
      if(nodes.size() == 0) {
         return null;
      } else {
         int[] best = (int[])nodes.elementAt(0);

         for(int i = 1; i < nodes.size(); ++i) {
            int[] candidate;
            if((candidate = (int[])nodes.elementAt(i))[2] < best[2]) {
               best = candidate;
            }
         }

         return best;
      }
   }

   /**
    * Walks back from the goal through the closed list using each node's stored direction,
    * recording the opposite direction as the forward move, then reverses the list. Example: start
    * (0,0) and goal (1,0) stored with direction 1. stepFrom gives (0,0), the start, so the path
    * holds only Actor.opposite(1). A missing node gives null.
    */
   private byte[] buildPath(Vector closed, int[] goal, int startX, int startY) {
      if(goal == null) {
         return null;
      } else if(goal[0] == startX && goal[1] == startY) {
         return null;
      } else {
         int[] position = stepFrom(goal[0], goal[1], goal[3]);
         Vector steps;
         (steps = new Vector()).addElement(new Integer(Actor.opposite(goal[3])));

         while(position[0] != startX || position[1] != startY) {
            int[] node;
            if((node = findNode(position[0], position[1], closed)) == null) {
               return null;
            }

            position = stepFrom(node[0], node[1], node[3]);
            steps.addElement(new Integer(Actor.opposite(node[3])));
         }

         byte[] path = new byte[steps.size()];

         for(int i = 0; i < path.length; ++i) {
            path[i] = ((Integer)steps.elementAt(path.length - 1 - i)).byteValue();
         }

         return path;
      }
   }

   /**
    * Linear search by coordinates; returns null if none matches.
    */
   private static int[] findNode(int x, int y, Vector nodes) {
      for(int i = 0; i < nodes.size(); ++i) {
         int[] node;
         if((node = (int[])nodes.elementAt(i))[0] == x && node[1] == y) {
            return node;
         }
      }

      return null;
   }

   /**
    * Direction 0 leads to x + 1, 1 to x - 1, 2 to y + 1 and 3 to y - 1; any other code gives null.
    */
   private static int[] stepFrom(int x, int y, int direction) {
      switch(direction) {
      case 0:
         return new int[]{x + 1, y};
      case 1:
         return new int[]{x - 1, y};
      case 2:
         return new int[]{x, y + 1};
      case 3:
         return new int[]{x, y - 1};
      default:
         return null;
      }
   }

   /**
    * Reads one indexed block from the cached level bytes. After the name, two bytes and two ints,
    * a count byte precedes a table of (id byte, size int) entries. The sizes of entries before the
    * matching id are summed and skipped once the table ends. Returns null when rawData is missing,
    * the table is empty, the id is absent or reading fails.
    */
   public final SavedLevel loadObjectFromArchive(int index, WorldScreen screen) {
      ByteArrayInputStream input = null;
      DataInputStream data = null;

      try {
         if(this.rawData == null) {
            return null;
         }

         input = new ByteArrayInputStream(this.rawData);
         data = new DataInputStream(input);
         data.readUTF();
         data.readByte();
         data.readByte();
         // These 8 bytes are the two ints that loadLevel reads, the first being the block length.
         data.skip(8L);
         int count;
         if((count = GameUtil.toUnsigned((int)data.readByte())) <= 0) {
            return null;
         }

         // table of (id, size) entries precedes the script blocks
         int offset = 0;
         boolean found = false;

         for(int i = 0; i < count; ++i) {
            byte id = data.readByte();
            int size = data.readInt();
            if(!found) {
               // Only the first entry with a matching id counts. The rest of the table is still
               // read, so the stream ends at the first block.
               if(index == id) {
                  found = true;
               } else {
                  offset += size;
               }
            }
         }

         if(!found) {
            return null;
         }

         data.skip(offset);
         SavedLevel node = SavedLevel.readNode(data, null);
         // The screen goes into a static field of SavedLevel after the node is read.
         SavedLevel.gameState = screen;
         return node;
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      } finally {
         GameUtil.closeQuietly(data);
         GameUtil.closeQuietly(input);
      }
   }

   /**
    * Delegates to GameUtil.moveToward and applies both coordinates it returns.
    */
   public final void moveCameraToward(int targetX, int targetY) {
      int[] moved = GameUtil.moveToward(this.cameraX, this.cameraY, targetX, targetY);
      this.cameraX = moved[0];
      this.cameraY = moved[1];
   }

   /**
    * Each axis is moved with GameUtil.approach only when it differs from its target.
    */
   public final void smoothCamera(int targetX, int targetY, int speed) {
      if(targetX != this.cameraX) {
         this.cameraX = GameUtil.approach(this.cameraX, targetX, speed);
      }

      if(targetY != this.cameraY) {
         this.cameraY = GameUtil.approach(this.cameraY, targetY, speed);
      }

   }

   /**
    * Saves per-level state: the level id, then a flag byte, followed, when a challenge is active,
    * by the challenger's fields and both challenge counters. Next come an object count byte and,
    * for each object, its id and toStateBytes. Returns null if writing fails. deserialize reads
    * the same layout.
    */
   public final byte[] serialize() {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(output);

      try {
         data.writeByte(GameUtil.toByte(this.levelId));
         if(this.challenger == null) {
            data.writeByte(0);
         } else {
            data.writeByte(1);
            MapEntity entity = this.challenger;
            data.writeByte(entity.entityType);
            data.writeByte(entity.id);
            data.writeShort(entity.homeX);
            data.writeShort(entity.homeY);
            data.writeByte(entity.rangeDown);
            data.writeByte(entity.rangeUp);
            data.writeByte(entity.rangeRight);
            data.writeByte(entity.rangeLeft);
            data.writeShort(entity.monsterGroup);
            data.writeUTF(entity.label);
            data.writeByte(entity.state);
            data.writeBoolean(entity.looping);
            data.writeByte(entity.frameIndex);
            data.writeInt(entity.timeout);
            data.writeByte(entity.getSubtype());
            data.writeByte(entity.getTier());
            data.writeInt(this.challengeDelay);
            data.writeInt(this.challengeTime);
         }

         int count;
         if(this.objects == null) {
            count = 0;
         } else {
            count = this.objects.length;
         }

         // The count takes one byte, and deserialize reads it back unsigned.
         data.writeByte(count);
         if(count > 0) {
            for(int i = 0; i < this.objects.length; ++i) {
               MapEntity entity = this.objects[i];
               data.writeByte(entity.id);
               data.write(entity.toStateBytes());
            }
         }

         return output.toByteArray();
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      } finally {
         GameUtil.closeQuietly(output);
         GameUtil.closeQuietly(data);
      }
   }

   /**
    * Restores state written by serialize. A saved challenger is recreated, added to objects and
    * given a new HUD line, as on a spawn, so its own entry in the object list is found by id. Each
    * listed id then updates the matching object through readUpdate.
    */
   public final void deserialize(byte[] bytes) {
      if(bytes != null) {
         ByteArrayInputStream input = new ByteArrayInputStream(bytes);
         DataInputStream data = new DataInputStream(input);

         try {
            // The saved level id is read and ignored.
            data.readByte();
            if(data.readByte() != 0) {
               this.challenger = MapEntity.readNew(data);
               this.challengeDelay = data.readInt();
               this.challengeTime = data.readInt();
               this.addObject(this.challenger);
               this.timerText = new RichText();
               this.timerText.addText(this.challenger.label, 0, 108287);
               this.timerText.addText("出现!剩余时间", 0, 16747795);
               this.timerText.addText("000", 0, 16776961);
               this.timerLabel = this.timerText.getItem(this.timerText.getCount() - 1);
               this.updateTimerHud();
               this.timerText.addText("秒", 0, 16747795);
            }

            short count;
            if((count = GameUtil.toUnsigned(data.readByte())) < 0) {
               return;
            } else {
               for(int i = 0; i < count; ++i) {
                  MapEntity entity;
                  if((entity = this.objectById(data.readByte())) != null) {
                     entity.readUpdate(data);
                  }
               }

            }
         } catch (IOException e) {
            e.printStackTrace();
         } finally {
            GameUtil.closeQuietly(input);
            GameUtil.closeQuietly(data);
         }

      }
   }

   /**
    * Drops every tile type's image; loadTileImages can load them again.
    */
   public final void clearTileImages() {
      if(this.tileTypes != null) {
         for(int i = this.tileTypes.length - 1; i >= 0; --i) {
            TileSprite sprite;
            (sprite = this.tileTypes[i]).image = null;
         }

      }
   }

   /**
    * Drops cloud images when the level has clouds and calls unload on each object. Tile images are
    * left for clearTileImages.
    */
   public final void unloadImages() {
      if(this.hasClouds) {
         this.cloudImages = null;
      }

      if(this.objects != null) {
         for(int i = this.objects.length - 1; i >= 0; --i) {
            this.objects[i].unload();
         }
      }

   }

   /**
    * Removes the challenger from objects and drops it and its HUD text. challengeDelay, set at the
    * last roll, then resumes counting in update.
    */
   public final void clearChallenge() {
      this.removeObject(this.challenger);
      this.challenger = null;
      this.timerText = null;
      this.timerLabel = null;
   }

   /**
    * Takes the first profile of the level's group as the spawn rule and starts its delay at
    * intervalSeconds * 20 ticks. Without profiles, spawn stays null and no challenge appears.
    */
   public final void loadSpawnInfo() {
      CharacterProfile[] profiles;
      if((profiles = GameData.loadGroup(this.levelId)) != null && profiles.length > 0) {
         this.spawn = profiles[0];
         this.challengeDelay = 20 * this.spawn.intervalSeconds;
         return;
      }
   }
}
