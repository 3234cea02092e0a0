/*
 * Runs the game as an endless loop on its own thread, driving a state machine held in the canvas's
 * fields. mode picks the phase: intro sequences at -2, -1 and 0, the menu at 1, a level at 2, and
 * end sequences at 100 and 3. Within a phase, screen or stage picks the step, and scrollStep
 * counts that step's passes down before the next step starts with a fresh count. Each pass reads
 * input through processKeys, changes state on the canvas, its player and its gameState, and
 * requests a repaint. Moving between menu and level loads images, runs transition and clears
 * input. The highest level reached is kept in a record store under the key "gameLevel".
 */
package PrilaLia;

import javax.microedition.lcdui.Display;

//Main game loop, drives every screen of the canvas
public class GameLoopThread extends Thread {
  /**
   * Every piece of state the loop reads or changes lives on this canvas or on its player and
   * gameState objects.
   */
  private PenguinCanvas canvas = null;
  private boolean running = false;
  /**
   * Used only when Exit is chosen, to clear the current displayable.
   */
  private Display display = null;
  /**
   * Holds the "gameLevel" entry: it is read when Options opens and written when mode 3 moves on to
   * the next level.
   */
  private RecordStoreHelper saveStore = null;
  /**
   * Set on screen 5 by the left soft key while ready is true. Screen 10 reads it after the
   * scroll-out to resume the level that was left.
   */
  boolean advancing = false;
  
  /**
   * Only stores the display and canvas and creates the record store helper. Nothing runs until the
   * thread is started and run is entered.
   */
  public GameLoopThread(Display display, PenguinCanvas plc) {
    this.display = display;
    canvas = plc;
    saveStore = new RecordStoreHelper();
  }
  
  /**
   * Sleeps the calling thread, which is this loop thread when called from run. Any exception, such
   * as an interrupt, ends the pause early and the caller carries on.
   */
  protected void pause(long time) {
    try {
      Thread.currentThread().sleep(time);
    } catch(Exception ex) {};
  }
  
  //Loading animation shown between menu and game
  public void transition() {
    // Plays 14 frames 100 ms apart, so each switch between menu and level costs about 1.4 s.
    // loadingFrame runs 1 to 14 for the drawing code.
    canvas.loadingFrame = 0;
    // loading stays true after the animation ends; each caller clears it only once the new mode
    // and screen are set.
    canvas.loading = true;
    
    // loadingFrame is raised before each repaint, so the first frame drawn already shows 1.
    for (int i=0;i<14;i++) {
      canvas.loadingFrame++;
      pause(100);
      canvas.repaint();
    }
    // Keys pressed during the animation are dropped here so they cannot act on the screen that
    // follows.
    canvas.resetFlags();
    canvas.clearKeyQueue();
  }
  
  /**
   * Never returns. Each pass handles one mode branch, and a mode with no branch only advances
   * demoBlink.
   */
  public void run() {
    while (true) {
      // demoBlink cycles through 0 to 99: when it reaches 100 it is set back to 0 in the same
      // pass.
      canvas.demoBlink++;
      if (canvas.demoBlink == 100) canvas.demoBlink = 0;
      // This branch blocks for 20 frames 100 ms apart, about 2 s, in a single pass. Keys are
      // processed only once at its start, so presses during the frames are not read here.
      if (canvas.mode == -2) {
        canvas.processKeys();
        pause (20);
        for (int i=0;i<20;i++) {
          pause(100);    
          canvas.introFrame++;
          canvas.repaint();
        }
        
        // introFrame goes back to 0 so that the next intro phase counts its own frames from zero.
        canvas.mode = -1;
        canvas.introFrame = 0;
      }                
      else if (canvas.mode == -1) {
        // Same as mode -2 but with 10 frames, about 1 s, before moving to mode 0.
        canvas.processKeys();
        pause (20);
        for (int i=0;i<10;i++) {
          pause(100);    
          canvas.introFrame++;
          canvas.repaint();
        }
        
        canvas.mode = 0;
        canvas.introFrame = 0;
      }                                    
      else if (canvas.mode == 0) {
        // Unlike the earlier intro phases, this one shows one frame per pass. introFrame goes 1, 2
        // … 12 with a repaint each time, and on the 13th pass (introFrame 13) the menu takes over,
        // so the phase lasts about 1.3 s plus transition.
        canvas.processKeys();
        pause(100);
        canvas.introFrame++;
        if (canvas.introFrame > 12) {
          // Menu images are loaded before the transition, so they are ready when mode 1 first
          // draws.
          canvas.loadMenuImages();
          transition();
          canvas.mode = 1;
          canvas.screen = 0;
          // Screen 0 lasts 9 passes: scrollStep counts 8 down to 0 and the next pass moves on.
          // Screens 0 to 4 and 6 to 9 all follow this pattern, each lasting scrollStep plus one
          // passes.
          canvas.scrollStep = 8;
          canvas.resetFlags();
          canvas.clearKeyQueue();
          // loading is cleared only after mode, screen and scrollStep are set, as on every other
          // return to the menu.
          canvas.loading = false;
        } else {
          canvas.repaint();
        }
      } 
      
      else if (canvas.mode == 1) { //Menu system mode
        // A menu pass takes at least 10 ms; screen timings below are counted in passes, not in
        // milliseconds.
        pause(10);
        
        // Every menu pass reads keys here; screens 5 and 10 read them again and then clear the
        // queue.
        canvas.processKeys();
        
        canvas.repaint();
        
        // Screens 0 to 4 form a fixed scroll-in with no input handling: screen 0 takes 9 passes,
        // screens 1 to 3 take 5 each, and screen 4 takes 2. That is 26 passes before the menu on
        // screen 5 becomes active.
        if(canvas.screen == 0) {
          if (canvas.scrollStep > 0) {
            canvas.scrollStep--;
          } else {
            canvas.screen=1;
            canvas.scrollStep = 4;
          }
        } else
        if(canvas.screen == 1) {
          if (canvas.scrollStep > 0) {
            canvas.scrollStep--;
          } else {
            canvas.scrollStep = 4;
            canvas.screen=2;
          }
        } else
        if(canvas.screen == 2) {
          if (canvas.scrollStep > 0) {
            canvas.scrollStep--;
          } else {
            canvas.scrollStep = 4;
            canvas.screen=3;
          }
        } else        
        if(canvas.screen == 3) {
          if (canvas.scrollStep > 0) {
            canvas.scrollStep--;
          } else {
            // Screen 4 starts at 1, so it lasts only 2 passes.
            canvas.scrollStep = 1;
            canvas.screen=4;
          }
        }        
        else
        if(canvas.screen == 4) {
          if (canvas.scrollStep > 0) {
            canvas.scrollStep--;
          } else {
            canvas.scrollStep = 4;
            canvas.screen=5;
            // The start sound plays once, on the pass that enters screen 5. Keys pressed during
            // the scroll-in are cleared so they cannot pick a menu entry.
            SoundPlayer.playStart();
            canvas.resetFlags();    
            canvas.clearKeyQueue();
          }
        }
        else
        if(canvas.screen == 5) {
          
          // On screen 5, left and right cycle menuIndex through 0 to 5 with wrap: from 0, left
          // gives 5, and from 5, right gives 0.
          canvas.processKeys();
          canvas.clearKeyQueue();
                              
          // The keys are tested in the order left, right, select, left soft. Only the first key
          // found set is acted on in a pass.
          if (canvas.leftPressed) {
            if (canvas.menuIndex>0) 
              canvas.menuIndex--; else
              canvas.menuIndex=5;
              
            canvas.leftPressed = false;
            
          } else if (canvas.rightPressed) {
            if (canvas.menuIndex<5) 
              canvas.menuIndex++; else
              canvas.menuIndex=0;
              
            canvas.rightPressed = false;
            
          } else if (canvas.rightSoftPressed || canvas.firePressed) { //Options menu select
            // Select only prepares the chosen entry, mostly by setting subState to 1. The entry
            // itself acts on screen 10, after screens 6 to 9 scroll out.
            switch (canvas.menuIndex) {
              case 0:
                // Entry 0 clears ready, so a later left soft press on screen 5 cannot resume a
                // level. The new game itself starts on screen 10, where menuIndex 0 is acted on at
                // once.
                canvas.ready = false;
                break;
              case 1: //Options
                // selectedLevel restarts at 1 each time Options is chosen, so the level picker
                // always opens on the first level.
                canvas.selectedLevel = 1;
                if (canvas.subState == 0) {
                  canvas.subState = 1;
                  canvas.highlightRow = 0; //Volume
                  // With no saved record, the level choice is limited to 1.
                  if (saveStore.hasRecords()) {
                    // maxLevel becomes the highest level stored by mode 3, and it is the upper
                    // wrap point for the level picker on screen 10.
                    canvas.gameState.maxLevel = saveStore.getIntByKey("gameLevel");
                  } else {
                    //Highest level possibly reached
                    canvas.gameState.maxLevel = 1;
                  }
                  // The volume row starts from the player's current volume. Screen 10 then moves
                  // it between 0 and 6.
                  canvas.volumeLevel = SoundPlayer.getVolume();
                }
                break;
              case 2:
                if (canvas.subState == 0) {
                  canvas.subState = 1;
                  canvas.rulesPage = 0;
                }                  
                break;              
              case 3:
                if (canvas.subState == 0) {
                  canvas.subState = 1;
                  canvas.creditsPage = 0;
                }                  
                break;              
              case 4:
                if (canvas.subState == 0) {
                  // Scores are loaded each time the high score view opens. rulesPage is reused as
                  // its page index, which screen 10 keeps at 0 or 1.
                  canvas.scoreStore.loadStages(); //Lookup highscores
                  canvas.subState = 1;
                  canvas.rulesPage = 0;
                }                  
                break;              
              default:
                break;
            }
            
            // Clearing the flags here stops the same select press from being seen again once
            // screen 10 is reached.
            canvas.resetFlags();
            
            canvas.screen=6;
            canvas.scrollStep = 4;            
            
          } else if (canvas.leftSoftPressed) { //Main menu select
            // ready is set true only when a level is left with the right soft key. This press
            // therefore resumes that level, through advancing, once screens 6 to 9 have scrolled
            // out.
            if (canvas.ready) {
              advancing = true;
              canvas.ready = false;
              canvas.screen=6;
              canvas.scrollStep = 4;
            }
            canvas.leftSoftPressed = false;
          }
        } else
        if(canvas.screen == 6) {
          // Screens 6 to 9 form the scroll-out, 5 passes each, so 20 passes pass between a choice
          // on screen 5 and its effect on screen 10.
          if (canvas.scrollStep > 0) {
            canvas.scrollStep--;
          } else {
            canvas.scrollStep = 4;
            canvas.screen=7;
          }
        } else
        if(canvas.screen == 7) {
          if (canvas.scrollStep > 0) {
            canvas.scrollStep--;
          } else {
            canvas.scrollStep = 4;
            canvas.screen=8;
          }
        } else        
        if(canvas.screen == 8) {
          if (canvas.scrollStep > 0) {
            canvas.scrollStep--;
          } else {
            canvas.scrollStep = 4;
            canvas.screen=9;
          }
        }        
        else
        if(canvas.screen == 9) {
          if (canvas.scrollStep > 0) {
            canvas.scrollStep--;
          } else {
            // Screen 10 does not count scrollStep down, so the 8 set here is left as it is until
            // another step sets it.
            canvas.scrollStep = 8;
            canvas.screen=10;
            canvas.resetFlags();    
            canvas.clearKeyQueue();
          }
        }                      
        else
        if(canvas.screen == 10) {
          //Menu (after intro)
          canvas.processKeys();
          // Each screen 10 pass reads keys once and then empties the queue, so only the key flags
          // already set decide what happens in this pass.
          canvas.clearKeyQueue();
          // Resume is checked before menuIndex, so a paused level resumes whatever entry is
          // highlighted. raceRunning is set so mode 2 continues play instead of opening its result
          // screen.
          if (advancing) { //Picked Ready to advance
              SoundPlayer.stop();
              advancing = false;
              canvas.raceRunning = true;
              // Unlike the new game and level select paths, this does not reset gameState or
              // player, so the level carries on from where it was left.
              pause(500);
              canvas.loadGameImages();
              transition();

              canvas.mode = 2;
              canvas.resetFlags();
              canvas.clearKeyQueue();
              canvas.loading = false;
              canvas.subState = 0;  
              canvas.menuIndex = 0;
          } else if (canvas.menuIndex == 5) { //Exit
            //Exit the game

            SoundPlayer.stop();
            // Exit acts on the first screen 10 pass with menuIndex 5, without a further key,
            // because the choice was already made on screen 5.
            PrilaLia.getInstance().destroyApp(true);
            display.setCurrent(null);
          } else if (canvas.menuIndex == 0) { //New game
            SoundPlayer.stop();
            canvas.loadGameImages();
            transition();  
            
            // A new game starts at gameState.lastLevel, not at 1. currentLevel is set before
            // gameState.reset and player.reset run, in the same order as the level select path
            // further down.
            canvas.gameState.currentLevel = canvas.gameState.lastLevel;
            canvas.gameState.reset();
            canvas.player.reset();
            canvas.returnToMain();
            
            canvas.mode = 2;
            canvas.resetFlags();
            canvas.clearKeyQueue();
            // showResult with scrollStep 16 makes mode 2 open with a 17-pass result screen,
            // skippable by any key, before play begins.
            canvas.scrollStep = 16;
            // With raceRunning false and showResult true, mode 2 takes its result branch first
            // instead of play.
            canvas.raceRunning = false;
            canvas.showResult = true;
            // rulesPage is shared by the rules and high score views, so it is zeroed here for the
            // next time either one opens.
            canvas.rulesPage = 0;
            canvas.loading = false;
            canvas.subState = 0;  
            canvas.menuIndex = 0;
          } else if (canvas.leftPressed) {
            
            // Left and right matter only in the Options view. Row 0 changes the volume within 0 to
            // 6 and stops at the ends. Row 1 changes the level and wraps: with maxLevel 3, level 1
            // goes left to 3, and level 3 goes right to 1.
            if (canvas.subState == 1) {
              if (canvas.menuIndex == 1) {
                if (canvas.highlightRow == 0) {
                  if (canvas.volumeLevel > 0) {
                    canvas.volumeLevel--;
                    // The new volume is played at once, so each step can be heard.
                    SoundPlayer.playLevel(canvas.volumeLevel);
                  }
                } else {
                  //Level
                  if (canvas.selectedLevel > 1) {
                    canvas.selectedLevel--;
                  } else {
                    //Wrap
                    canvas.selectedLevel = canvas.gameState.maxLevel;
                  }
                }
              }
            }
              
            // The flag is cleared whether or not it changed anything, so a single press acts only
            // once.
            canvas.leftPressed = false;
          } else if (canvas.rightPressed) {
            
            if (canvas.subState == 1) {
              if (canvas.menuIndex == 1) {
                if (canvas.highlightRow == 0) {
                  if (canvas.volumeLevel < 6) {
                    canvas.volumeLevel++;
                    SoundPlayer.playLevel(canvas.volumeLevel);
                  }
                } else {
                  //Level
                  if (canvas.selectedLevel < canvas.gameState.maxLevel) {
                    canvas.selectedLevel++;
                  } else {
                    //Wrap
                    canvas.selectedLevel = 1;
                  }
                }
              }
            }
              
            canvas.rightPressed = false;
          } else if (canvas.upPressed) {
              if (canvas.subState == 1) {
                // Up lowers the page and down raises it, with limits per view: rules use pages 0
                // to 8, credits 0 to 4, high scores 0 to 1. In Options, up and down both just
                // toggle highlightRow between 0 and 1.
                switch (canvas.menuIndex) {
                  case 1: //Options
                    if (canvas.highlightRow == 0) {
                      canvas.highlightRow = 1;
                    } else {
                      canvas.highlightRow = 0;
                    }
                    break;
                  case 2:
                    if (canvas.rulesPage > 0) {
                      canvas.rulesPage--;
                      canvas.repaint();
                      // serviceRepaints makes the rules page finish painting before the loop
                      // continues; the credits and high score paths do not force this.
                      canvas.serviceRepaints();
                    }
                    break;                  
                  case 3:
                    if (canvas.creditsPage > 0) 
                      canvas.creditsPage--;
                    break;                                    
                  case 4: //Highscores
                    if (canvas.rulesPage > 0) {
                      canvas.rulesPage--;
                      canvas.repaint();
                    }
                    break;                                  
                } 
              }
              
            canvas.upPressed = false;              
          } else if (canvas.downPressed) {
            if (canvas.subState == 1) {
              switch (canvas.menuIndex) {
                case 1: //Options
                  if (canvas.highlightRow == 0) {
                    canvas.highlightRow = 1;
                  } else {
                    canvas.highlightRow = 0;
                  }
                  break;                  
                case 2:
                  if (canvas.rulesPage < 8) {
                    canvas.rulesPage++;
                  }
                  break;                  
                case 3:
                  if (canvas.creditsPage<4) canvas.creditsPage++;
                  break;                                    
                case 4: //Highscores
                  if (canvas.rulesPage < 1) {
                    canvas.rulesPage++;
                  }
                  break;                                  
              } 
            }          
            canvas.downPressed = false;              
          } else if (canvas.leftSoftPressed) {
            // Closing a sub-screen replays the menu from screen 0 with scrollStep 8, the same as
            // entering from the intro.
            if (canvas.subState == 1) {
              canvas.subState = 0;
              canvas.screen=0;
              canvas.scrollStep = 8;
            }
            canvas.leftSoftPressed = false;
          } else if (canvas.rightSoftPressed || canvas.firePressed) {
            // Select inside Options either closes it (row 0, volume) or starts a level (row 1).
            // Select on rules, credits or high scores closes the view. Closing replays the menu
            // from screen 0.
            switch (canvas.menuIndex) {
              case 1: //Options
                if (canvas.subState == 1) {
                  if (canvas.highlightRow == 0) {
                    canvas.subState = 0;
                    canvas.screen=0;
                    canvas.scrollStep = 8;
                  } else if (canvas.highlightRow == 1) {
                    
                    SoundPlayer.stop();
                    // This path mirrors the new game path, except that currentLevel comes from the
                    // picker's selectedLevel instead of lastLevel.
                    pause(500);
                    canvas.loadGameImages();
                    transition();  
            
                    //Start at the selected level
                    canvas.gameState.currentLevel = canvas.selectedLevel;
                    canvas.gameState.reset();
                    canvas.player.reset();
                    canvas.returnToMain();
            
                    canvas.mode = 2;
                    canvas.resetFlags();
                    canvas.clearKeyQueue();
                    canvas.raceRunning = false;
                    canvas.showResult = true;
                    canvas.scrollStep = 16;
                    canvas.loading = false;
                    canvas.subState = 0;
                    canvas.screen=0;
                    canvas.menuIndex = 0;                    
                  }
                }
                break;
              case 2:
                if (canvas.subState == 1) {
                  canvas.subState = 0;
                  canvas.screen=0;
                  canvas.scrollStep = 8;
                }                  
                // A repaint is requested even when subState was already 0 and nothing changed.
                canvas.repaint();
                break;
              case 3:
                if (canvas.subState == 1) {
                  canvas.subState = 0;
                  canvas.screen=0;
                  canvas.scrollStep = 8;
                }                                    
                canvas.repaint();
                break;
              case 4: //Highscores
                if (canvas.subState == 1) {
                  canvas.subState = 0;
                  canvas.screen=0;
                  canvas.scrollStep = 8;
                }                                    
                canvas.repaint();
                break;
              default:
                break;
            }
            // Both select flags are cleared together, so fire and the right soft key cannot act
            // twice in one press.
            canvas.rightSoftPressed = false;
            canvas.firePressed = false;
          }
        }
        
        // frameCounter counts 0 to 9999 and wraps. 9999 and 0 are both multiples of 3, so at the wrap
        // flipWater toggles on two passes in a row.
        if(canvas.player.frameCounter<9999)
          canvas.player.frameCounter++; else canvas.player.frameCounter=0;
                        
        // Hazards and water also animate behind the menu. At frameCounter 30, spawnHazards,
        // decayHazards and the water flip all run; at 15, only the water flip runs.
        if(canvas.player.frameCounter%10==0) canvas.player.spawnHazards();
        if(canvas.player.frameCounter%2==0) canvas.player.decayHazards();
        if(canvas.player.frameCounter%3==0) {
          if (canvas.flipWater) {
            canvas.flipWater = false;
                        
          } else canvas.flipWater = true;
        }
      } 
      else if (canvas.mode == 2) { //In level mode
        pause(10); //Update 100fps max

        // A level pass reads keys but does not clear the queue here; the flags are cleared one by
        // one as they are handled or by resetFlags.
        canvas.processKeys();
        
        // blinkState counts down to 0 and stays there. Stage 4 of the card sequence sets it to
        // 5.
        if (canvas.blinkState > 0) canvas.blinkState--;
        
        // frameCounter lives on the player and wraps at 9999 exactly as in the menu. It is not
        // reset on entering a level, so timings keyed to it start from whatever value the menu
        // left.
        if(canvas.player.frameCounter<9999)
          canvas.player.frameCounter++; else canvas.player.frameCounter=0;
          
          // flipWater and steadyFrame flip every third pass. Both are flipped in the same branch,
          // so if they start out unequal they stay unequal.
          if(canvas.player.frameCounter%3==0) {
          if (canvas.flipWater) {
            canvas.flipWater = false;
                        
          } else canvas.flipWater = true;
          
          // steadyFrame toggles together with flipWater every third tick, so the two alternate in
          // step.
          if (canvas.steadyFrame) {
            canvas.steadyFrame = false;
          } else canvas.steadyFrame = true;
        }
          
        // The result screen counts scrollStep down, and any key jumps it to 0. It then sets
        // showMessage with messageType 1; because it is not 2, the message stages below end by
        // setting raceRunning and starting play.
        if (canvas.showResult) {
          if (canvas.scrollStep > 0) {
            canvas.scrollStep--;
            
            // A key press is honoured only while scrollStep is above 0. It sets scrollStep to 0,
            // so the next pass ends the result screen. With scrollStep 16, a key on the 5th pass
            // makes the 6th pass the last.
            if (canvas.keyHit) {
              canvas.scrollStep = 0;
              canvas.keyHit = false;
            }
            
          } else {
            canvas.raceRunning = false;
            canvas.showResult = false;
            canvas.player.showMessage = true;
            canvas.player.messageType = 1;
            canvas.stage = 0;
            
            canvas.resetFlags();
            canvas.clearKeyQueue();
            // The message switch further down runs in this same pass. Because showMessage is now
            // true, stage 0 already counts from 4 to 3 before the pass ends.
            canvas.scrollStep = 4;
          }
        } else 
        if (canvas.raceRunning) {
          // Sprites update on every running pass, including passes spent in push-back before a
          // card or message stops the level.
          canvas.gameState.updateSprites();
          
          //Back to the menu
          if (canvas.rightSoftPressed) {
            // The right soft key leaves for the menu only when no message is shown. It sets ready,
            // so left soft on menu screen 5 can later resume this level. continue skips the rest
            // of the pass, including the end check and the repaint.
            if (!canvas.player.showMessage) {              
              canvas.raceRunning = false;
              pause(500);
              canvas.loadMenuImages();
              transition();
              
              canvas.mode = 1;
              
              //Reinit menu screens
              canvas.resetFlags();
              canvas.clearKeyQueue();
              canvas.screen = 0;
              canvas.menuIndex = 0;
              canvas.highlightRow = 0;
              
              canvas.scrollStep = 8;
              canvas.ready = true;
              canvas.rightSoftPressed = false;
              canvas.leftSoftPressed = false;
              canvas.loading = false;
              continue;
            }
          }                     
          
          // The give-up flags are reset even when xPos is 64 or less, so an early press is dropped
          // rather than kept for later.
          if (canvas.giveUpPressed) { //Forfeit wait
            // Giving up applies only past x 64.
            if(canvas.player.xPos>64) {
              canvas.player.die(4); //Back to the last checkpoint
            }
            canvas.resetFlags();
            canvas.clearKeyQueue();
          }
          
          // Player input is handled only while no push-back is running and no message or card is
          // shown.
          if (!canvas.player.pushedBack && !canvas.gameState.redCard && 
                !canvas.gameState.yellowCard && !canvas.player.showMessage) { //Normal mode
            
            // The camera and enemies keep updating each normal pass, even after xPos reaches the
            // map end and movement stops.
            canvas.player.moveCamera();
            canvas.gameState.updateEnemies();
            
            // Movement stops once xPos reaches mapSize*16; for example, mapSize 5 stops
            // it at 80.
            if (canvas.player.xPos<canvas.gameState.mapSize*16) {
              
              // Idle handling runs only with no horizontal key held and no jump in progress.
              if (!canvas.leftPressed && !canvas.rightPressed && !canvas.player.jumping) {
                // While idle, the player settles every third pass but decelerates every pass.
                if(canvas.player.frameCounter%3==0) canvas.player.settle();
                canvas.player.decelerate();              
              }            
            
              // Only one direction is handled per pass, in the order right, left, down, up. While
              // jumping, none of them acts, but each handled flag is still cleared, so presses
              // made mid-jump are lost.
              if (canvas.rightPressed) {
                if (!canvas.player.jumping) {
                  canvas.flashRight = true;
                  // Facing left, right bounces off while moving. Otherwise the press only
                  // switches direction, without stepping.
                  if (canvas.player.facingLeft) {
                    //Still moving left
                    if (canvas.player.speed>0) { 
                      canvas.player.bounceOff();
                    } else { //Turn round to face right
                      canvas.player.turning = true;
                      canvas.player.facingLeft = false;
                    }
                  } else {
                    canvas.player.accelerate();
                  }
                }
                
                canvas.rightPressed = false;
              } else if (canvas.leftPressed) {
                if (!canvas.player.jumping) {                
                
                  canvas.flashLeft = true;
                  if (canvas.player.facingLeft) {
                    canvas.player.accelerate();
                  } else {
                    // Facing right, left bounces off while moving. Off a board it turns round
                    // and speeds up in the same press; on a board at rest it does
                    // nothing.
                    if (canvas.player.speed>0) {
                      //Still moving right
                      canvas.player.bounceOff();
                    } else if (!canvas.player.boosted) { 
                      //Not on a board: turn round to face left                    
                      canvas.player.turning = true;
                      canvas.player.facingLeft = true;
                      canvas.player.accelerate();
                    }
                  }
                }
                
                canvas.leftPressed = false;
              } else if (canvas.downPressed) {
                if (!canvas.player.jumping) {
                  canvas.flashDown = true;                
                  canvas.player.crouch();
                }
                
                canvas.downPressed = false;
              } else if (canvas.upPressed) { //Jump
                if (!canvas.player.jumping) {
                  canvas.flashUp = true;
                  canvas.player.beginJump();
                }
                
                canvas.upPressed = false;
              }
              
              // Motion is applied after input, so a jump started by beginJump in this pass already
              // gets its first updateJump here.
              if (canvas.player.jumping) {
                canvas.player.updateJump();
              } else {
                canvas.player.updateMotion(); //Normal movement (climbing/falling)
              }
              
              // scrollCamera runs each pass while turning is set; turning is set here whenever the
              // penguin turns round.
              if (canvas.player.turning) { //Camera turns round
                canvas.player.scrollCamera();
              }
            
              // The clock gains one every 8 ticks. It goes back to 0 once it reaches 99999, so it
              // never exceeds 99999.
              if (canvas.gameState.raceTime<99999) {
                // One clock unit is added per 8 passes: 80 passes add 10.
                if(canvas.player.frameCounter%8==0) {
                  canvas.gameState.raceTime++;
                }
              } else {
                //Clock overflow                
                canvas.gameState.raceTime = 0;
              }             
            
              // Hazards spawn every 10th pass as in the menu, but they decay only while speed is
              // 0, unlike the menu's every second pass.
              if (canvas.player.frameCounter%10==0) {
                canvas.player.spawnHazards();
              }
                        
              // frameCounter%1 is always 0, so only speed decides: the clouds drift only while speed
              // is zero.
              if (canvas.player.frameCounter%1==0) {
                //Clouds drift while standing
                if (canvas.player.speed==0) {
                  canvas.player.decayHazards();
                }
              }
            }            
          } else {
            if (canvas.player.pushedBack) {
              canvas.repaint();
              
              // The push-back lasts momentum more passes. When it ends, the drift restarts from
              // startDrift and input is cleared.
              if (canvas.player.momentum > 0) {
                // For example, with momentum 3 the counter runs 3, 2, 1, 0, and the push-back ends
                // on the fifth pass.
                canvas.player.momentum--;                
              } else {
                canvas.player.pushedBack = false;                
                canvas.player.blockedRight = false;
                canvas.player.blockedLeft = false;
                
                // drift goes back to its starting value, and input is cleared so keys held during
                // the push-back do not act at once.
                canvas.gameState.drift = canvas.gameState.startDrift;
                
                //Reset timing
                canvas.resetFlags();
                canvas.clearKeyQueue();
              }
              
              // Jumps and falls keep moving during a push-back, so the penguin is not left hanging
              // mid-air.
              if (canvas.player.jumping)
                canvas.player.updateJump();
              else
                canvas.player.updateMotion(); //Normal movement (climbing/falling)            
            }
            
            // A red or yellow card ends raceRunning and starts stage 0 of the card sequence
            // below with scrollStep 4.
            if (canvas.gameState.redCard || canvas.gameState.yellowCard) {
              canvas.raceRunning = false;
              canvas.stage = 0;
              canvas.scrollStep = 4;
            }
            
            // Once this clears raceRunning, the branch is not entered again, so later passes leave
            // stage and scrollStep to the message switch below.
            if (canvas.player.showMessage) {
              canvas.raceRunning = false;              
              
              canvas.stage = 0;
              canvas.scrollStep = 4;
            }
          }
        }
        
        // reachedEnd is checked on every level pass, running or not. The rest of this pass still
        // runs, including the message and card switches and the repaint, before mode 100 takes
        // over.
        if (canvas.gameState.reachedEnd) {
          canvas.mode = 100;
          canvas.stage = 0;
          canvas.scrollStep = 8;
          canvas.raceRunning = false;
        }
        
        // Stage 0 lasts 5 passes, stage 1 up to 9 (skippable by a key unless messageType is 2), and
        // stage 2 lasts 5. Then messageType 2 returns to the menu, and any other resumes play
        // with raceRunning set.
        if (canvas.player.showMessage) {
          // Trace with the counts set here: stage 0 runs 4, 3, 2, 1, 0 (5 passes), stage 1 runs
          // from 8, and stage 2 from 4. Stages 1 and 2 clear input on entry so earlier keys cannot
          // skip them.
          switch (canvas.stage) {
            case 0:
              if (canvas.scrollStep > 0) {
                canvas.scrollStep--;              
              } else {
                canvas.stage = 1;
                canvas.scrollStep = 8;
                canvas.resetFlags();    
                canvas.clearKeyQueue();
              }
              break;
            case 1:
              if (canvas.scrollStep > 0) {
                canvas.scrollStep--;
              
                // Messages of type 2 cannot be skipped; they always run their full 9 passes in
                // stage 1.
                if (canvas.player.messageType != 2) {
                  if (canvas.keyHit) {
                    canvas.scrollStep = 0;
                    canvas.keyHit = false;
                  }
                }
              } else {
                canvas.stage = 2;
                canvas.scrollStep = 4;                
                canvas.resetFlags();    
                canvas.clearKeyQueue();
              }
              break;
            case 2:
              if (canvas.scrollStep > 0) {
                canvas.scrollStep--;              
              } else {
                // Type 2 ends the level and returns to the menu. It also clears redCard, and
                // continue skips the card switch and the repaint for this pass.
                if (canvas.player.messageType == 2) { 
                  pause(500);
                  canvas.loadMenuImages();
                  transition();
              
                  canvas.mode = 1;
              
                  //Reinit menu screens
                  canvas.gameState.redCard = false;
                  canvas.stage = 0;
                  canvas.screen = 0;
                  canvas.menuIndex = 0;
                  canvas.highlightRow = 0;
                  
                  canvas.resetFlags();
                  canvas.clearKeyQueue();
                  canvas.scrollStep = 8;
                  canvas.loading = false;                  
                  continue;
                } else {
                  // Other message types resume play. Because stage returns to 0, the next message
                  // or card sequence starts from the beginning.
                  canvas.raceRunning = true;              
                  canvas.player.showMessage = false;
                  
                  canvas.scrollStep = 4;
                  canvas.stage = 0;
                  canvas.resetFlags();
                  canvas.clearKeyQueue();
                }
              }
              break;
          }
        }
        
        if (canvas.gameState.redCard || canvas.gameState.yellowCard) {
          // Stage 0 drops the penguin for 4 passes, and stages 1 to 3 are timed screens. Stage 3
          // lasts 13 passes on a red card and 9 on a yellow one, skippable by a key. Stage 4 sends
          // the penguin back to the last checkpoint on a yellow card. Stage 5 returns to the menu
          // after a red card or resumes play after a yellow one.
          switch (canvas.stage) {
            case 0:
              if (canvas.scrollStep > 0) {
                canvas.scrollStep--;
              
                canvas.player.applyAction(); //Make the penguin fall all the way down the hole
              } else {
                canvas.stage = 1;
                canvas.scrollStep = 4;                
                canvas.resetFlags();    
                canvas.clearKeyQueue();
              }
              break;
            case 1:
              if (canvas.scrollStep > 0) {
                canvas.scrollStep--;              
              } else {
                canvas.stage = 2;
                // Stage 1 lasts 5 passes and stage 2 lasts 3 (scrollStep 2). Stage 2 moves on
                // without clearing input, so a key pressed then can still skip stage 3 on its
                // first pass.
                canvas.scrollStep = 2;
                canvas.resetFlags();
                canvas.clearKeyQueue();
              }
              break;
            case 2:
              if (canvas.scrollStep > 0) {
                canvas.scrollStep--;
              } else {
                canvas.stage = 3;
                if (canvas.gameState.redCard) {
                  canvas.scrollStep = 12;
                } else {
                  canvas.scrollStep = 8;
                }
              }
              break;
            case 3:
              if (canvas.scrollStep > 0) {
                canvas.scrollStep--;
              
                // A key can skip only stage 3; the other card stages always run their full count.
                if (canvas.keyHit) {
                  canvas.scrollStep = 0;
                  canvas.keyHit = false;
                }
              } else {
                canvas.stage = 4;
                canvas.scrollStep = 4;
                canvas.resetFlags();    
                canvas.clearKeyQueue();
              }
              break;
            case 4:
              if (canvas.scrollStep > 0) {
                canvas.scrollStep--;
              } else {
                if (canvas.gameState.yellowCard) {                
                  // Only a yellow card is counted, and only once, on the pass that leaves stage 4.
                  canvas.gameState.cardsUsed++; //One more yellow card used

                  canvas.resetFlags();
                  canvas.clearKeyQueue();

                  canvas.player.blinkCount = 2;
                
                  canvas.player.facingLeft = false;
                  //Back to the last checkpoint
                  canvas.player.resetAtCheckpoint(canvas.player.xPos);

                  // The while loop below blocks this thread until advanceCamera returns true. It
                  // pauses about 1 ms and forces a full paint each step, so no other part of the
                  // loop runs while the camera pans back.
                  canvas.repaint();
                  //Keep redrawing until the camera has panned back
                  while (!canvas.player.advanceCamera()) {
                    pause(1);
                    
                    canvas.repaint();
                  
                    canvas.serviceRepaints();
                  }
                }
                
                // This runs for both cards. Stage 5 starts with yPos 96, and blinkState 5 is
                // counted down by the top of the level branch over the next 5 passes.
                canvas.resetFlags();
                canvas.clearKeyQueue();
                canvas.stage = 5;
                canvas.scrollStep = 4;
                canvas.player.yPos = 96; //Back on the ground
                canvas.blinkState = 5; 
              }
              break;
            case 5:
              // On a red card, stage 5 waits 5 passes and then returns to the menu, clearing
              // redCard. continue skips the repaint for that pass.
              if (canvas.gameState.redCard) {
                if (canvas.scrollStep > 0) {
                  canvas.scrollStep--;
                               
                } else {
                  pause(500);
                  canvas.loadMenuImages();
                  transition();
              
                  canvas.mode = 1;
              
                  //Reinit menu screens
                  canvas.gameState.redCard = false;
                  canvas.stage = 0;
                  canvas.screen = 0;
                  canvas.menuIndex = 0;
                  canvas.highlightRow = 0;
                  
                  canvas.resetFlags();
                  canvas.clearKeyQueue();
                  canvas.scrollStep = 8;
                  canvas.loading = false;                  
                  continue;
                }
              } else {
                // blinkCount 2 keeps the yellow card screen for 3 more passes before play resumes
                // with raceRunning set.
                if (canvas.player.blinkCount > 0) {
                  canvas.player.blinkCount--;
                } else {
                  // Only yellowCard is cleared here, and stage returns to 0 so the next card
                  // starts its sequence from the beginning.
                  canvas.gameState.yellowCard = false;
                                                                              
                  canvas.raceRunning = true;
                    
                  canvas.stage = 0;
                  canvas.screen = 0;
                  canvas.resetFlags();
                  canvas.clearKeyQueue();
                }              
              }              
              break;
          }          
        }
                
        // Every level pass that does not end in continue requests a paint and waits for it to
        // finish, so each state change is drawn before the next pause.
        canvas.repaint();
        canvas.serviceRepaints();
      } 
      else  if (canvas.mode == 100) { 
        // The end sequence runs slower, about 160 ms per pass. Stages 0 to 3 last 9, 17, 17 and 9
        // passes, 52 in all, which is roughly 8.3 s before the menu.
        pause(160);
        
        canvas.processKeys();
        // Keys are read and then discarded on every pass, so none of these stages can be skipped.
        canvas.clearKeyQueue();
        
        if(canvas.stage == 0) {
          if (canvas.scrollStep > 0) {
            canvas.scrollStep--;
          } else {
            canvas.scrollStep=16;
            canvas.stage=1;
          }
        } else
        if(canvas.stage == 1) {
          if (canvas.scrollStep > 0) {
            canvas.scrollStep--;
          } else {
            canvas.scrollStep=16;
            canvas.stage=2;           
          }
        } else
        if(canvas.stage == 2) {
          if (canvas.scrollStep > 0) {
            canvas.scrollStep--;
          } else {
            canvas.scrollStep=8;
            canvas.stage=3;
          }
        } else
        if(canvas.stage == 3) {
          if (canvas.scrollStep > 0) {
            canvas.scrollStep--;
          } else {
            // Stage 4 returns to the menu on its next pass without counting scrollStep.
            if (canvas.gameState.lastTrackDone) { //Can advance
              // Both branches end at the menu. With lastTrackDone set, it comes one pass later
              // through stage 4 and without the 500 ms pause; otherwise it comes at once after the
              // pause.
              canvas.stage=4;
              canvas.scrollStep=16;              
            } else {
              pause(500);
              canvas.loadMenuImages();
              transition();
              
              canvas.mode = 1;
              
              //Reinit menu screens
              canvas.stage = 0;
              canvas.screen = 0;
              canvas.menuIndex = 0;
              canvas.highlightRow = 0;

              canvas.resetFlags();
              canvas.clearKeyQueue();
              canvas.scrollStep = 8;
              canvas.loading = false;
              continue;
            }
          }                    
        } else
        if(canvas.stage == 4) {
          // Stage 4 leaves scrollStep as stage 3 set it (16) rather than resetting it to 8 as the
          // other returns to the menu do.
          canvas.loadMenuImages();
          transition();
          
          canvas.mode = 1;
              
          //Reinit menu screens
          canvas.screen = 0;
          canvas.menuIndex = 0;
          canvas.highlightRow = 0;
          
          canvas.resetFlags();
          canvas.clearKeyQueue();
          canvas.loading = false;
          continue;
        } 

        
        
        canvas.repaint();        
      }            
      else  if (canvas.mode == 3) {
        // Stages 0 to 3 use the same timing as mode 100: 52 passes at about 160 ms each, with keys
        // discarded.
        pause(160); 
        
        canvas.processKeys();
        canvas.clearKeyQueue();
        
        if(canvas.stage == 0) {
          if (canvas.scrollStep > 0) {
            canvas.scrollStep--;
          } else {
            canvas.scrollStep=16;
            canvas.stage=1;
          }
        } else
        if(canvas.stage == 1) {
          if (canvas.scrollStep > 0) {
            canvas.scrollStep--;
          } else {
            canvas.scrollStep=16;
            canvas.stage=2;
          }
        } else
        if(canvas.stage == 2) {
          if (canvas.scrollStep > 0) {
            canvas.scrollStep--;
          } else {
            canvas.scrollStep=8;
            canvas.stage=3;
          }
        } else
        if(canvas.stage == 3) {
          if (canvas.scrollStep > 0) {
            canvas.scrollStep--;
          } else {
            
            // With lastTrackDone set, stage 4 counts 17 more passes and then saves the score and
            // returns to the menu. Otherwise the score is saved here and play moves on within mode
            // 2.
            if (canvas.gameState.lastTrackDone) { //Can advance
              canvas.stage=4;
              canvas.scrollStep=16;
            } else {
            
              //Writes new entries only
              if(canvas.gameState.raceTime<canvas.scoreStore.stageScores[canvas.gameState.currentLevel-1]
                  || canvas.scoreStore.stageScores[canvas.gameState.currentLevel-1]==0) {
                // A stored 0 counts as an empty slot, so any time is saved. Otherwise only a lower
                // time is saved: with 500 stored, 480 is saved and 520 is not. The slot index is
                // currentLevel minus 1, read before restart runs.
                canvas.scoreStore.saveScore(canvas.gameState.raceTime, 
                  canvas.scoreStore.stageNames[canvas.gameState.currentLevel-1]);
              }
              
              // Setting showResult with scrollStep 16 makes the next level open with the same
              // skippable result screen as a new game.
              canvas.mode = 2;
              canvas.raceRunning = false;
              
              // restart runs before the save, so the stored gameLevel is the level about to be
              // played. It is only ever raised.
              canvas.gameState.restart(); //Progression
              //Fetch level from record store
              if (saveStore.hasRecords()) {
                // Example: with 3 stored, reaching level 4 saves 4, while replaying and finishing
                // level 2 leaves 3 in place. With no record yet, addEntry creates the first one
                // instead.
                int highestLevel = saveStore.getIntByKey("gameLevel");
                
                if (canvas.gameState.currentLevel > highestLevel) {
                  //New level reached
                  saveStore.saveEntry(canvas.gameState.currentLevel, "gameLevel");
                }
              } else {
                //First savable level reached
                saveStore.addEntry(canvas.gameState.currentLevel, "gameLevel");
              }
              
              canvas.player.reset();
              canvas.returnToMain();
              canvas.resetFlags();
              canvas.clearKeyQueue();
              
              //Show result
              canvas.showResult = true;
              canvas.scrollStep = 16;
              canvas.stage = 0;
            }
          }
        } else
        if(canvas.stage == 4 && canvas.gameState.lastTrackDone) {
          // Stage 4 is handled only while lastTrackDone holds. It lasts 17 passes, then saves the
          // score under the same rule as stage 3.
          if (canvas.scrollStep > 0) {
            canvas.scrollStep--;
          } else {
            //Writes new entries only
            if(canvas.gameState.raceTime<canvas.scoreStore.stageScores[canvas.gameState.currentLevel-1]
              || canvas.scoreStore.stageScores[canvas.gameState.currentLevel-1]==0) {
              canvas.scoreStore.saveScore(canvas.gameState.raceTime, 
                canvas.scoreStore.stageNames[canvas.gameState.currentLevel-1]);
            }
          
            // lastTrackDone is cleared here, so stage 3 takes the other path next time unless it is
            // set again.
            canvas.gameState.lastTrackDone = false;
            // The menu is rebuilt from screen 0 with scrollStep 8, matching the other returns from
            // a level.
            canvas.stage = 0;
            canvas.scrollStep = 8;
            canvas.loadMenuImages();
            transition();
              
            canvas.mode = 1;
              
            //Reinit menu screens
            canvas.screen = 0;
            canvas.menuIndex = 0;
            canvas.highlightRow = 0;
          
            canvas.resetFlags();
            canvas.clearKeyQueue();
            canvas.loading = false;
            continue;                    
          }
        } 
        
        // Unlike mode 2, these end sequences only request a repaint and do not wait for it to
        // finish.
        canvas.repaint();        
      }
    }
  }
}
