package game;

import com.fenbebex.kingoflands.GameController;
import java.lang.ref.WeakReference;
import java.util.Vector;
import libs.framework.IntList;
import libs.framework.Painter;

public final class Unit {
   public Vector<Unit> enemies;
   public Vector<Point> childOffsets;
   public Vector<Integer> childScales;
   public Point[] blockedTiles;
   public int blockedCount;
   public FormationPlanner route;
   public boolean canMove;
   public boolean dirty;
   public boolean hidden;
   public boolean canCharge;
   public boolean attacked;
   public boolean actionPending;
   public boolean disabled;
   public boolean alive;
   public byte[] pathBuffer;
   public int actionCount;
   public byte[] pathDirections;
   public byte historyCount;
   public int pathCost;
   public Vector<Point> pathCopies;
   public int state;
   public int actionDelay;
   public byte team;
   public byte kind;
   public int moveRange;
   public int attackCount2;
   public Animation currentSprite;
   public int mode;
   int maskA;
   int maskB;
   public int stunned;
   public int abilityId;
   public boolean charged;
   public Animation currentAction;
   public Animation attackSprite;
   public Animation deathSprite;
   public WeakReference<Animation> imageRef;
   private Vector<Point> directionOffsets;
   private boolean initialized;
   boolean goLeft;
   public byte index;
   public int facing;
   public int ability;
   public boolean dirty2;
   public Unit target;
   public final short maxHp;
   public final short baseAttack;
   public final short attackPower;
   public final short attackRange2;
   public final short armor;
   public final short magic;
   public final short baseCost;
   public Point lastPos;
   Point neighborScratch;
   Point attackTarget;
   public Point destination;
   public Point nextStep;
   public Point scratchPos;
   public byte[] defenseTable;
   public Point position;
   private Point scratchA;
   private Point checkPoint;
   public boolean blinking;
   public int attackCount;
   public int health;
   private GameController game;
   public TileMap board;
   public Level army;
   public int status;
   public IntList enemyPositions;
   public IntList enemyIds;
   public byte colorIndex;
   public boolean dead;
   public boolean captured;
   public boolean paused;
   public boolean mirrored;

   /**
    * Moves destination one tile for codes 12 to 15, which map to direction bits 2, 1, 4 and 8, and
    * updates the path toward it. Any other code leaves direction 0 and changes nothing.
    */
   public final void setFrame(int code) {
      Point target = new Point(this.destination);
      byte direction = 0;
      switch (code) {
         case 12:
            direction = 2;
            break;
         case 13:
            direction = 1;
            break;
         case 14:
            direction = 4;
            break;
         case 15:
            direction = 8;
      }

      computeMoveVector(target, direction);
      // In mode 1, the step must stay within moveRange by stepCost, except for kinds 20 and 21.
      // Every mode requires an in-bounds tile.
      if ((this.mode != 1 || this.board.stepCost(this, this.destination, target) <= this.moveRange || this.kind == 21 || this.kind == 20)
         && this.board.inBounds(target)
         && direction != 0) {
         this.board.clearVisible(16368, this.destination.x, this.destination.y);
         if (this.mode != 1) {
            this.redrawPath();
            this.historyCount = 0;
            this.pathCost = 0;
            this.moveTo(target);
         } else {
            // Mode 1 puts target back to the current destination, so the copy below leaves
            // destination as it was.
            target.copyFrom(this.destination);
         }

         this.destination.copyFrom(target);
         this.board.camera.copyFrom(this.destination);
         // position is borrowed to walk the stored path and must be restored from savedPos
         // afterwards, both after the break and after the normal loop end.
         Point savedPos = new Point(this.position);
         if (this.mode != 1) {
            // If the new tile already lies on the path (the last step excepted), the path is
            // rebuilt straight to it rather than doubling back over itself.
            for (int i = 0; i < this.historyCount - 1; i++) {
               this.getStep(i);
               this.position.copyFrom(this.nextStep);
               if (this.position.equalsPoint(target)) {
                  this.position.copyFrom(savedPos);
                  this.redrawPath();
                  this.historyCount = 0;
                  this.pathCost = 0;
                  this.moveTo(target);
                  break;
               }
            }
         }

         this.position.copyFrom(savedPos);
         if (this.mode != 1) {
            // Stepping onto another team's unit also discards the built path and routes afresh to
            // that tile.
            Unit blocker = this.board.unitOn(target);
            if (blocker != null && blocker.team != this.team) {
               this.redrawPath();
               this.historyCount = 0;
               this.pathCost = 0;
               this.moveTo(target);
            }
         }

         // mapState takes the last step's direction while the path is usable: within moveRange in
         // mode 0, or at most 38 copies in mode 1. Otherwise it is 5.
         if (this.historyCount > 0 && this.mode == 0 && this.pathCost <= this.moveRange) {
            this.board.mapState = toDirection(this.pathDirections[this.historyCount - 1]);
         } else if (this.historyCount > 0 && this.mode == 1 && this.pathCopies.size() <= 38) {
            this.board.mapState = toDirection(this.pathDirections[this.historyCount - 1]);
         } else {
            this.board.mapState = 5;
         }
      }
   }

   /**
    * Draws one frame with its bottom on the tile's bottom and its width centred on the tile.
    * Nothing is drawn when health is 0 or below.
    */
   public final void drawAt(Painter painter, int screenX, int screenY) {
      float frameWidth = 64.0F;
      if (this.health > 0) {
         Animation anim = this.getCurrentSprite();
         int frameIdx = this.getFrameIndex();
         if (anim != null) {
            if (this.state != 1 && this.state == 1) {
            }

            if (this.kind == 8 && this.isSiege()) {
            }

            float frameHeight = anim.getFrameHeight();
            // Frame widths in unscaled pixels: 96 for a siege unit of kind 8, 88 for other siege
            // units, 72 for kind 8 in state 1 or 3, and 64 otherwise.
            if (this.isSiege()) {
               if (this.kind == 8) {
                  frameWidth = 96.0F;
               } else {
                  frameWidth = 88.0F;
               }
            } else if (this.kind == 8) {
               if (this.state == 1 || this.state == 3) {
                  frameWidth = 72.0F;
               }
            } else if (this.state != 1 && this.state == 3) {
            }

            float scaledW = GameController.toScaled(frameWidth);
            // Extra width is split evenly on both sides. With scaledW 88 and tileSize 64, the
            // frame would start 12 pixels left of the tile.
            float centerOffsetX = (scaledW - GameController.tileSize) / 2.0F;
            float centerOffsetY = frameHeight - GameController.tileSize;
            if (anim.mirrored) {
               painter.saveState();
               painter.setClipRect(screenX - centerOffsetX, screenY - centerOffsetY, scaledW, frameHeight);
               painter.useDefaultPaint();
               painter.drawBitmapMirrored(
                  anim.sheet, screenX - centerOffsetX, screenY - centerOffsetY, scaledW, frameHeight, frameIdx * scaledW
               );
               painter.restoreState();
            } else {
               painter.saveState();
               painter.setClipRect(screenX - centerOffsetX, screenY - centerOffsetY, scaledW, frameHeight);
               painter.useDefaultPaint();
               // The whole sheet is shifted left by frameIdx frames, and the clip rectangle keeps
               // only the wanted frame. The mirrored path passes the source offset instead.
               painter.drawBitmapAligned(anim.sheet, screenX - scaledW * frameIdx - centerOffsetX, screenY - centerOffsetY, 0);
               painter.restoreState();
            }
         }
      }
   }

   public final void draw(Painter painter) {
      // A paused unit in state 0 is not drawn at all.
      if (!this.paused || this.state != 0) {
         Point where = this.scratchA;
         this.board.tileToScreenInto(this.position, where);
         if (this.state == 0) {
            // units near the camera are drawn even when their tile lies off screen
            boolean nearCamera = TileMap.manhattan(this.position, this.board.camera) <= this.getMaxCost() + 2;
            if (!nearCamera
               && (where.x + GameController.tileSize < 0
                  || where.x > painter.getWidth()
                  || where.y + GameController.tileSize < 0
                  || where.y > painter.getHeight())) {
               return;
            }
         }

         // childOffsets and childScales are read with the same index as enemies and must be at
         // least as long.
         if (this.enemies != null) {
            for (int i = 0; i < this.enemies.size(); i++) {
               this.drawProjectile(
                  painter, this.childOffsets.elementAt(i), this.enemies.elementAt(i).position, this.childScales.elementAt(i).intValue()
               );
            }
         }

         if (this.state != 2 && this.state != 13) {
            if (this.state == 14) {
               // The effect over the target starts 200 ticks in and lasts 350. target must be set
               // whenever state is 14.
               if (this.actionDelay >= 200 && this.actionDelay < 550) {
                  Point effectPos = this.checkPoint;
                  effectPos.setXY(this.target.position.x, this.target.position.y - 1);
                  this.board.tileToScreenInto(effectPos, where);
                  painter.setClipRect(0.0F, 0.0F, GameController.screenWidth, GameController.screenHeight);
                  GameController.drawSprite(painter, where.x, where.y, this.getSprite(9), this.actionDelay - 200, 350);
               }

               this.drawEffect(painter, this.actionDelay);
            } else if (this.state != 10 && this.state != 11) {
               if (this.state != 8 && this.state != 24) {
                  if (this.state == 15) {
                     this.drawProjectile(painter, this.position, this.board.camera, this.actionDelay);
                  } else if (this.state == 0 && !this.dead) {
                     // A dirty, captured unit of a team other than the active one is not drawn,
                     // not even its label.
                     if (this.dirty && this.captured && this.team != this.army.activeTeam) {
                        return;
                     }

                     painter.setClipRect(0.0F, 0.0F, GameController.screenWidth, GameController.screenHeight);
                     this.board.tileToScreenInto(this.position, where);
                     String text = "" + this.percentOf(this.health);
                     this.game.fonts[this.colorIndex]
                        .drawString(
                           painter,
                           text,
                           where.x + GameController.tileSize - 1,
                           where.y + GameController.tileSize - this.game.fonts[this.colorIndex].getHeight(),
                           8
                        );
                     // blinking is one-shot: it is cleared, and drawing stops after the label,
                     // skipping the final clip reset.
                     if (this.blinking) {
                        this.blinking = false;
                        return;
                     }

                     if (!this.mirrored) {
                        this.game.cursorSprite.getOffsetX();
                     }
                  } else if (this.state == 1 || this.state == 3) {
                     painter.setClipRect(0.0F, 0.0F, GameController.screenWidth, GameController.screenHeight);
                     this.board.tileToScreenInto(this.position, where);
                     Point ofs = this.checkPoint;
                     this.computeDrawOffset(ofs);
                     Point.add(where, ofs, where);
                     this.drawAt(painter, where.x, where.y);
                  } else if (this.state == 7) {
                     GameScreen screen = this.getOwner();
                     if (!this.canCharge
                        && !screen.busy
                        && !((this.abilityId == 23 || this.abilityId == 21) && TileMap.manhattan(this.board.camera, this.position) < this.getAttackRange())) {
                        for (int i = 0; i < this.directionOffsets.size(); i++) {
                           painter.setClipRect(0.0F, 0.0F, GameController.screenWidth, GameController.screenWidth);
                           Point ofs = this.directionOffsets.elementAt(i);
                           Point drawPos = this.checkPoint;
                           drawPos.setXY(ofs.x + this.board.camera.x, ofs.y + this.board.camera.y);
                           this.drawUnit(painter, drawPos, this.currentSprite);
                        }
                     }
                  } else if (this.state == 5) {
                     if (this.abilityId == 26) {
                        Point ofs = this.checkPoint;
                        ofs.setXY(this.board.camera.x, this.board.camera.y);
                        switch (this.ability) {
                           case 1:
                              ofs.setXY(this.board.camera.x, this.board.camera.y - 4);
                              break;
                           case 2:
                              ofs.setXY(this.board.camera.x, this.board.camera.y - 2);
                              break;
                           case 4:
                              ofs.setXY(this.board.camera.x + 1, this.board.camera.y - 3);
                              break;
                           case 5:
                              ofs.setXY(this.board.camera.x + 1, this.board.camera.y - 4);
                              break;
                           case 6:
                              ofs.setXY(this.board.camera.x + 1, this.board.camera.y - 2);
                              break;
                           case 8:
                              ofs.setXY(this.board.camera.x - 1, this.board.camera.y - 3);
                              break;
                           case 9:
                              ofs.setXY(this.board.camera.x - 1, this.board.camera.y - 4);
                              break;
                           case 10:
                              ofs.setXY(this.board.camera.x - 1, this.board.camera.y - 2);
                              break;
                           default:
                              ofs.setXY(this.board.camera.x, this.board.camera.y - 3);
                        }

                        this.drawUnit(painter, ofs, this.getSprite(30));
                     } else if (this.abilityId == 24) {
                        Point drawPos = this.checkPoint;
                        drawPos.setXY(this.position.x, this.position.y);
                        Animation anim = this.getSprite(28);
                        // Only case 4 mirrors, so the flag is cleared first for every other case.
                        anim.mirrored = false;
                        int dir = 0;
                        switch (this.ability) {
                           case 1:
                              drawPos.setXY(this.position.x - 1, this.position.y - 3);
                              dir = Animation.FACE_UP;
                              break;
                           case 2:
                              drawPos.setXY(this.position.x - 1, this.position.y + 1);
                              dir = Animation.FACE_DOWN;
                              break;
                           case 4:
                              drawPos.setXY(this.position.x + 1, this.position.y - 1);
                              anim.mirrored = true;
                              break;
                           case 8:
                              drawPos.setXY(this.position.x - 3, this.position.y - 1);
                        }

                        anim.setLayer(dir);
                        this.drawUnit(painter, drawPos, anim);
                     } else if (this.abilityId == 27) {
                        // Only the first entry of directionOffsets is used, so it must not be
                        // empty.
                        Point ofs = this.directionOffsets.elementAt(0);
                        this.checkPoint.setXY(ofs.x + this.board.camera.x, ofs.y + this.board.camera.y);
                        int delay = this.actionDelay;
                        if (this.actionDelay <= 550) {
                           this.board.tileToScreenInto(this.board.camera, where);
                           painter.setClipRect(0.0F, 0.0F, GameController.screenWidth, GameController.screenHeight);
                           int offx = -GameController.tileSize / 2;
                           int offy = -GameController.tileSize / 2;
                           GameController.drawSprite(painter, offx + where.x, where.y + offy, this.getSprite(7), delay, 550);
                        }
                     } else {
                        for (int i = 0; i < this.directionOffsets.size(); i++) {
                           painter.setClipRect(0.0F, 0.0F, GameController.screenWidth, GameController.screenWidth);
                           Point ofs = this.directionOffsets.elementAt(i);
                           Point drawPos = this.checkPoint;
                           drawPos.setXY(ofs.x + this.board.camera.x, ofs.y + this.board.camera.y);
                           this.drawUnitFrame(painter, drawPos, this.attackSprite, 33);
                        }
                     }
                  } else if (this.state == 19) {
                     Point drawPos = this.checkPoint;
                     drawPos.setXY(this.position.x - 2, this.position.y - 2);
                     int delay = this.actionDelay;
                     if (this.mirrored) {
                        // Mirrored units play this animation backwards. drawUnit takes no delay
                        // argument, so actionDelay is inverted around the call and restored right
                        // after.
                        this.actionDelay = 550 - this.actionDelay;
                     }

                     this.drawUnit(painter, drawPos, this.imageRef.get());
                     this.actionDelay = delay;
                  } else if (this.state == 22) {
                     Point drawPos = this.checkPoint;
                     drawPos.setXY(this.board.camera.x - 2, this.board.camera.y - 2);
                     this.drawUnit(painter, drawPos, this.imageRef.get());
                  } else if (this.state != 23) {
                     if (this.state != 18 && this.state != 20 && this.state != 21) {
                        if (this.state == 16) {
                           this.drawUnit(painter, this.position, this.imageRef.get());
                        } else if (this.state == 9) {
                           // In state 9, imageRef is replaced with a fresh reference on every
                           // draw.
                           this.imageRef = new WeakReference<>(this.getSprite(2));
                           this.drawUnit(painter, this.position, this.imageRef.get());
                        } else if (this.state == 17) {
                           this.drawUnit(painter, this.board.camera, this.imageRef.get());
                        }
                     } else if (this.imageRef != null) {
                        this.drawUnitFrame(painter, this.board.camera, this.imageRef.get(), 33);
                        this.board.markVisible(1, this.position.x - 1, this.position.y);
                        this.board.markVisible(1, this.position.x - 1, this.position.y - 1);
                        this.board.markVisible(1, this.position.x, this.position.y - 1);
                     }
                  } else {
                     Point drawPos = this.checkPoint;
                     drawPos.setXY(this.board.camera.x - 2, this.board.camera.y - 3);
                     this.drawUnit(painter, drawPos, this.imageRef.get());
                  }
               } else if (this.attackCount2 == 0 && this.state == 8) {
                  // With zero damage in state 8, the delay is pushed past drawEffect's 0 to 350
                  // window so nothing is shown.
                  this.actionDelay = 550;
               } else {
                  this.drawEffect(painter, this.actionDelay);
               }
            } else {
               this.drawProjectile(painter, this.position, this.board.camera, this.actionDelay);
            }
         } else {
            if (this.actionDelay >= 200 && this.actionDelay < 550) {
               Point startScreen = new Point();
               this.board.tileToScreenInto(this.position, startScreen);
               Point ofs = new Point();
               this.computeDrawOffset(ofs);
               Point.add(startScreen, ofs, startScreen);
            }

            if (this.state == 13 && !this.board.nearEnemyZone(this)) {
               this.drawEffect(painter, this.actionDelay);
            }
         }

         painter.setClipRect(0.0F, 0.0F, GameController.screenWidth, GameController.screenHeight);
      }
   }

   private void drawProjectile(Painter painter, Point fromTile, Point toTile, int animNum) {
      Point bulletStart = new Point();
      Point bulletEnd = new Point();
      Point bulletPos = new Point();
      this.board.tileToScreenInto(fromTile, bulletStart);
      this.board.tileToScreenInto(toTile, bulletEnd);
      // From here on, screen coordinates carry 8 fraction bits so each step along the line keeps
      // its precision. They are shifted back right before drawing.
      bulletStart.x <<= 8;
      bulletStart.y <<= 8;
      bulletEnd.x <<= 8;
      bulletEnd.y <<= 8;
      Point bulletDir = new Point(bulletEnd.x - bulletStart.x, bulletEnd.y - bulletStart.y);
      // Only animNum values 200 to 549 move the projectile, spread over 350 ticks from start tile
      // to end tile. Outside that window nothing is drawn.
      if (animNum >= 200 && animNum < 550) {
         bulletPos.x = bulletDir.x * (animNum - 200) / 350;
         bulletPos.y = bulletDir.y * (animNum - 200) / 350;
         // parabolic arc height, in 8-bit fixed point
         int travel = animNum - 200;
         travel <<= 8;
         travel /= 350;
         int radius = 512;
         int radian = travel << 8;
         radian /= radius;
         // travel runs from 0 to 255 across the window (349 * 256 / 350 = 255) and radian is
         // travel / 2. So normalized = travel/2 - travel²/512 is 0 at both ends and peaks at 32
         // when travel is 128.
         int normalized = radian - travel * travel / radius;
         // Arc height scales with horizontal distance only. At the peak it is 32/256, one eighth,
         // of |dx|: a 256 pixel shot rises 32 pixels, and a purely vertical shot gets no arc at
         // all.
         int arcHeight = normalized * Math.abs(bulletDir.x) >> 8;
         // Attack type 18 always flies flat.
         if (this.getAttackType(this.attackCount) == 18) {
            arcHeight = 0;
         }

         bulletPos.x += bulletStart.x;
         bulletPos.y += bulletStart.y;
         bulletPos.x >>= 8;
         bulletPos.y -= arcHeight;
         bulletPos.y >>= 8;
         if (this.state == 10) {
            this.game.highlightAt(bulletPos.x, bulletPos.y, this.currentAction.getWidth(), this.currentAction.getFrameHeight());
            painter.setViewport(bulletPos.x, bulletPos.y, this.currentAction.getWidth(), this.currentAction.getFrameHeight(), true);
            GameController.drawSprite(painter, bulletPos.x, bulletPos.y, this.currentAction, animNum, 183);
         } else {
            Point bulletPos1 = new Point();
            bulletPos.x = bulletDir.x * (animNum - 200) / 350;
            bulletPos.y = bulletDir.y * (animNum - 200) / 350;
            travel = animNum - 200;
            travel <<= 8;
            travel /= 350;
            radius = 512;
            radian = travel << 8;
            radian /= radius;
            normalized = radian - travel * travel / radius;
            arcHeight = normalized * Math.abs(bulletDir.x) >> 8;
            if (this.getAttackType(this.attackCount) == 18) {
               arcHeight = 0;
            }

            bulletPos.x += bulletStart.x;
            bulletPos.y += bulletStart.y;
            bulletPos.y -= arcHeight;
            bulletPos1.x = bulletDir.x * (animNum - 200 + 16) / 350;
            bulletPos1.y = bulletDir.y * (animNum - 200 + 16) / 350;
            travel = animNum - 200 + 16;
            travel <<= 8;
            travel /= 350;
            radius = 512;
            radian = travel << 8;
            radian /= radius;
            normalized = radian - travel * travel / radius;
            arcHeight = normalized * Math.abs(bulletDir.x) >> 8;
            if (this.getAttackType(this.attackCount) == 18) {
               arcHeight = 0;
            }

            bulletPos1.x += bulletStart.x;
            bulletPos1.y += bulletStart.y;
            bulletPos1.y -= arcHeight;
            // The sprite is turned toward the end point from its current position. dx2 and dy2 are
            // whole pixels once the fraction bits are dropped.
            float dx2 = bulletEnd.x - bulletPos.x >> 8;
            float dy2 = bulletEnd.y - bulletPos.y >> 8;
            int frame;
            if (dx2 != 0.0F && dy2 != 0.0F) {
               frame = Math.abs((int)Math.toDegrees(Math.atan(dx2 / dy2)));
               // atan alone yields only -90 to 90 degrees, so these branches place the angle in
               // its quadrant, with different values for a mirrored sprite.
               if (dy2 > 0.0F) {
                  if (dx2 < 0.0F) {
                     if (this.currentAction.mirrored) {
                        frame -= 90;
                     } else {
                        frame += 90;
                     }
                  } else {
                     frame = 90 - frame;
                  }
               } else if (dx2 < 0.0F) {
                  frame = this.currentAction.mirrored ? 90 - frame : 270 - frame;
               } else {
                  frame += 270;
               }
            } else {
               // Axis-aligned and zero vectors get fixed angles here, because the atan formula
               // divides by dy2.
               frame = 0;
               if (dx2 == 0.0F && dy2 == 0.0F) {
                  frame = 0;
               } else if (dx2 == 0.0F) {
                  if (dy2 < 0.0F) {
                     frame = this.currentAction.mirrored ? 90 : -90;
                  } else {
                     frame = this.currentAction.mirrored ? -90 : 90;
                  }
               } else if (dy2 == 0.0F) {
                  if (dx2 > 0.0F) {
                     frame = 0;
                  } else if (this.currentAction.mirrored) {
                     frame = 0;
                  } else {
                     frame = 180;
                  }
               }
            }

            this.game.highlightAt(bulletPos.x >> 8, bulletPos.y >> 8, this.currentAction.getFrameHeight(), this.currentAction.getFrameHeight());
            painter.setViewport(bulletPos.x >> 8, bulletPos.y >> 8, this.currentAction.getWidth(), this.currentAction.getFrameHeight(), true);
            this.currentAction.setLayer(frame);
            this.currentAction.drawFrame(painter, (float)(bulletPos.x >> 8), (float)(bulletPos.y >> 8), 0);
         }
      }
   }

   /**
    * Draws the rising damage number, or the heal number in state 24. Only delays from 0 to 350
    * draw anything.
    */
   private void drawEffect(Painter painter, int delay) {
      painter.setClipRect(0.0F, 0.0F, GameController.screenWidth, GameController.screenHeight);
      int shift = delay;
      if (delay >= 0 && delay <= 350) {
         Point drawPos = new Point();
         this.board.tileToScreenInto(this.position, drawPos);
         Point ofs = new Point();
         this.computeDrawOffset(ofs);
         Point.add(drawPos, ofs, drawPos);
         painter.setClipRect(0.0F, 0.0F, GameController.screenWidth, GameController.screenHeight);
         if (this.deathSprite != null && this.state != 24) {
            // The frame advances linearly with delay: at delay 175 it is rows / 2. State 24 never
            // shows the death sprite.
            this.deathSprite.drawFrame(painter, (float)drawPos.x, (float)drawPos.y, this.deathSprite.rows * shift / 350);
         }

         this.board.tileToScreenInto(this.position, drawPos);
         // The number rises 18 pixels over the 350 ticks, starting half a tile up. At shift 175 it
         // sits 9 pixels plus half a tile above the tile top.
         int offset = shift * 18 / 350 + GameController.tileSize / 2;
         int textX = drawPos.x + GameController.tileSize / 2 - 5;
         int textY = drawPos.y - offset;
         int healAmount = this.attackCount2;
         // (health * 100 >> 8) is 0 only for health 1 or 2 (200 >> 8 = 0, 300 >> 8 = 1). In that
         // case the number shown is one less than attackCount2.
         if (healAmount == (this.health * 100 >> 8) + this.attackCount2 && this.health > 0) {
            healAmount--;
         }

         this.game.highlightAt(drawPos.x, drawPos.y - offset, GameController.toScaled(30.0F), GameController.toScaled(40.0F));
         painter.setViewport(drawPos.x, drawPos.y - offset, GameController.toScaled(30.0F), GameController.toScaled(40.0F), true);
         this.game.highlightAt(drawPos.x, drawPos.y, GameController.tileSize, GameController.tileSize);
         if (this.state == 24) {
            String text = "+" + healAmount;
            painter.drawText(this.game.labelFont, text, textX, drawPos.y - offset);
         } else {
            String text = "" + healAmount;
            painter.setColor2(-65536);
            painter.drawText(this.game.titleHighlightFont, text, textX, drawPos.y - offset);
         }

         // The 10 by 8 pixel area at the text origin is handed to markRect after drawing.
         this.board.markRect(textX, textY, textX + 10, textY + 8);
      }
   }

   public final boolean hasAbility2(int ability) {
      boolean result = true;
      // both ability bit masks are computed once and cached
      if (!this.initialized) {
         this.maskB = 0;
         this.maskA = 0;
         // Nothing resets initialized, so later changes to defenseTable or the attack types never
         // reach the masks.
         this.initialized = true;

         // Only ids 0 to 29 ever get a bit, so 30 and 31 always read as absent. Java masks int
         // shift counts to five bits, so id 32 would read bit 0.
         for (int i = 0; i < 30; i++) {
            if (this.inRange(i, 0)) {
               this.maskA |= 1 << i;
            }

            if (this.inRange(i, 1)) {
               this.maskB |= 1 << i;
            }
         }
      }

      // Ability 1 bypasses the cached masks because inRange answers true for it whenever hidden is
      // set, and hidden can change after the masks are built.
      if (1 == ability) {
         result = this.inRange(ability, this.attackCount);
      } else if (this.attackCount == 0) {
         if ((this.maskA >> ability & 1) <= 0) {
            result = false;
         }
      } else if ((this.maskB >> ability & 1) <= 0) {
         result = false;
      }

      return result;
   }

   /**
    * True when the id is in the first two defenseTable entries or belongs to either attack type.
    * mode only changes which attack type is asked first, not the result. defenseTable needs at
    * least two entries.
    */
   private boolean inRange(int ability, int mode) {
      if (1 == ability && this.hidden) {
         return true;
      } else {
         boolean isAttack;
         if (this.defenseTable[0] != ability && this.defenseTable[1] != ability) {
            isAttack = false;
         } else {
            isAttack = true;
         }

         if (mode == 0) {
            return isAttack
               || this.attackTypeHasAbility(this.getAttackType(0), ability)
               || this.attackTypeHasAbility(this.getAttackType(1), ability);
         } else {
            return isAttack
               || this.attackTypeHasAbility(this.getAttackType(1), ability)
               || this.attackTypeHasAbility(this.getAttackType(0), ability);
         }
      }
   }

   final boolean isHovered(int x, int y) {
      return this.hasCell(x, y, true);
   }

   /**
    * With includeMiddle set, a unit with no blocked tiles never matches. enemyPositions and
    * enemyIds are read as parallel lists: x is compared with the first and y with the second, at
    * the same index.
    */
   final boolean hasCell(int x, int y, boolean includeMiddle) {
      if (includeMiddle && this.blockedCount == 0) {
         return false;
      } else {
         for (int i = 0; i < this.enemyPositions.size(); i++) {
            if (x == this.enemyPositions.get(i)) {
               if (y == this.enemyIds.get(i)) {
                  return true;
               }
            }
         }

         return false;
      }
   }

   final boolean isOnPathAt(Point p) {
      return this.hasCell(p.x, p.y, true);
   }

   final boolean isCellMarked(int x, int y) {
      if (this.blockedTiles != null) {
         // Only the first blockedCount entries are checked.
         for (int i = 0; i < this.blockedCount; i++) {
            if (x == this.blockedTiles[i].x && y == this.blockedTiles[i].y) {
               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   private boolean hasPath() {
      return this.route != null && this.route.routeActive;
   }

   private int getRouteMode() {
      return this.route == null ? 0 : (int)this.route.mode;
   }

   public final boolean isEngaged() {
      return this.captured;
   }

   public final void setEngaged(boolean on) {
      if (this.board != null) {
         // scratchPos keeps the position from when the unit first became captured. Repeated calls
         // with true do not overwrite it.
         if (!this.captured) {
            this.scratchPos.copyFrom(this.position);
         }

         // captured must change before setStatus, since setStatus(0) is refused while captured.
         this.captured = on;
         if (this.captured) {
            this.setStatus(2);
         } else {
            // Releasing a unit also clears canMove.
            this.canMove = false;
            this.setStatus(0);
         }

         this.redrawTiles();
      }
   }

   /**
    * Tries attack mode 0, then mode 1, by switching attackCount before calling getAttackRange and
    * getMaxCost. attackCount is restored on every path. A tile counts as reachable when
    * getAttackRange <= distance <= getMaxCost in either mode.
    */
   private boolean canReach(Point tile) {
      boolean ret = true;
      int curAmode = this.attackCount;
      int d = TileMap.manhattan(this.position, tile);
      this.attackCount = 0;
      if (this.getAttackRange() <= d && this.getMaxCost() >= d) {
         this.attackCount = curAmode;
      } else {
         this.attackCount = 1;
         if (this.getAttackRange() <= d && this.getMaxCost() >= d) {
            this.attackCount = curAmode;
         } else {
            ret = false;
            this.attackCount = curAmode;
         }
      }

      return ret;
   }

   private boolean canAttackUnit(Unit enemy) {
      int maxRange = this.getMaxCost();
      int minRange = this.getAttackRange();
      int dist = this.distanceTo(enemy);
      boolean can = this.board.inBounds(enemy.position)
         && enemy.team != this.team
         && dist <= maxRange
         && dist >= minRange
         && !enemy.captured
         && enemy.stunned <= 0
         && !enemy.dead;
      // Kinds 24 and 25 can never target kinds 9 or 26, whatever the distance.
      if ((this.kind == 25 || this.kind == 24) && (enemy.kind == 9 || enemy.kind == 26)) {
         can = false;
      }

      return can;
   }

   /**
    * Accepts only 0 and 2; any other value is ignored. 0 is refused while captured.
    */
   private void setStatus(int x) {
      if (x == 0) {
         if (!this.captured) {
            this.status = x;
         }
      } else if (x == 2) {
         this.status = x;
      }
   }

   /**
    * Scores allies adjacent to target. Each scores 30 when its direction to target shares this
    * unit's bit pair (12 or 3), and 15 otherwise; two allies with one matching give 45. A null
    * target, or a direction of 0 or less, scores 0.
    */
   public final int threatScore(Unit target, Vector units) {
      if (target == null) {
         return 0;
      } else {
         int score = 0;
         int dir = TileMap.directionBetween(this.position, target.position);
         int dirMask = (dir & 12) != 0 ? 12 : 3;
         if (dir <= 0) {
            return 0;
         } else {
            for (int i = 0; i < units.size(); i++) {
               // units must hold only Unit or null. Null entries and this unit itself are skipped.
               Unit u = (Unit)units.elementAt(i);
               if (u != this) {
                  if (u != null) {
                     if (u.team == this.team) {
                        if (u.distanceTo(target) == 1) {
                           if ((TileMap.directionBetween(u.position, target.position) & dirMask) != 0) {
                              score += 30;
                           } else {
                              score += 15;
                           }
                        }
                     }
                  }
               }
            }

            return score;
         }
      }
   }
}
