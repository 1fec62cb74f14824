/*
 * Runs game script commands against the battle screen, its map scene, the hero and the camera, all
 * reached through static BattleScreen fields. callExternal maps each lower-cased command name to a
 * handler. Blocking commands register this object with EventBus, record the expected event type
 * and key in pending, then poll done every 30 ms until handle sets it. addTask queues pairs of
 * function name and arguments, and run executes them one after another on a worker thread through
 * the inherited callFunction. loadScriptCached reads a script resource, feeds it to the runner
 * line by line and can keep the result in ResourceCache.
 */
package game;

import java.util.Vector;

/**
 * EventBus registration is tied to the inherited flags bitmask. Each blocking wait sets its own
 * bit. The object is added as a listener when the first bit is set and removed when the last bit
 * is cleared.
 */
public final class GameScript extends ScriptRunner implements Runnable {
   /**
    * Holds the event the current blocking call is waiting for. Its type is the wait kind (1, 2, 4,
    * 8, 16, 32, 64 or 256), and some kinds also carry a key parameter. Its type is set back to -1
    * after each wait, so handle matches no event once the wait is over.
    */
   private Params pending = new Params();
   /**
    * Written by handle when an event arrives and read by the polling loops on the script thread.
    * Being volatile lets the loops see the change without any other synchronization.
    */
   private volatile boolean done = false;
   /**
    * Read and written only while holding this object's monitor, in addTask and at the end of run.
    * It is true while a worker thread has been started and has not yet finished.
    */
   private boolean running = false;
   // Pairs of function name and argument vector waiting to be run.
   private Vector queue = new Vector();

   /**
    * Instances are created only by loadScriptCached.
    */
   private GameScript() {
   }

   /**
    * Commands match without regard to case, so "ShowDlg" and "showdlg" reach the same handler.
    * Commands with no result, and names that match nothing, return Integer 0. getactorcount and
    * strtoint return an Integer. getvariable, getattribute, getattributebyname and inttostr return
    * a String. A null command throws NullPointerException from toLowerCase.
    */
   public final Object callExternal(String command, Vector args) {
      String name;
      if((name = command.toLowerCase()).equals("println")) {
         this.printLine(args);
      } else if(name.equals("continuegame")) {
         continueGame(args);
      } else if(name.equals("breakgame")) {
         breakGame(args);
      } else if(name.equals("showdlg")) {
         this.showDlg(args);
      } else if(name.equals("showmessage")) {
         this.showMessage(args);
      } else if(name.equals("setactorview")) {
         this.setActorView(args);
      } else if(name.equals("setview")) {
         this.setView(args);
      } else if(name.equals("playcartoon")) {
         this.playCartoon(args);
      } else if(name.equals("showeffect")) {
         showEffect(args);
      } else if(name.equals("showeffect_waitend")) {
         this.showEffectWaitEnd(args);
      } else if(name.equals("showactoreffect")) {
         showActorEffect(args);
      } else if(name.equals("showactoreffect_waitend")) {
         this.showActorEffectWaitEnd(args);
      } else if(name.equals("showverse")) {
         showVerse(args);
      } else if(name.equals("showverse_waitend")) {
         this.showVerseWaitEnd(args);
      } else if(name.equals("playcg")) {
         this.playCg(args);
      } else if(name.equals("moveto")) {
         moveTo(args);
      } else if(name.equals("moveto_waitend")) {
         this.moveToWaitEnd(args);
      } else if(name.equals("playsound")) {
         playSound(args);
      } else if(name.equals("starttime")) {
         startTime(args);
      } else if(name.equals("worldchange")) {
         worldChange(args);
      } else {
         if(name.equals("getactorcount")) {
            // The count is the size of the map scene's monster list.
            return new Integer(getActorCount());
         }

         if(name.equals("deleteactor")) {
            deleteActor(args);
         } else {
            if(name.equals("getvariable")) {
               return new String(getVariable(args));
            }

            if(name.equals("setvariable")) {
               setVariable(args);
            } else if(name.equals("setenemydied")) {
               // setenemydied ignores its arguments and only refreshes the monster states.
               BattleScreen.instance.updateMonsterStates();
            } else if(name.equals("setrandomvariable")) {
               setRandomVariable(args);
            } else if(name.equals("setattribute")) {
               setAttribute(args);
            } else {
               if(name.equals("getattribute")) {
                  return new String(getAttribute(args));
               }

               if(name.equals("monsterdistribute")) {
                  BattleScreen.instance.placeMonster(args);
               } else if(name.equals("monsterdistributeex")) {
                  BattleScreen.instance.scatterMonsters(args);
               } else {
                  if(name.equals("strtoint")) {
                     return new Integer(strToInt(args));
                  }

                  if(name.equals("inttostr")) {
                     return new String(intToStr(args));
                  }

                  if(name.equals("waittime")) {
                     // Sleeps for the number of milliseconds given in the first argument, or 0 if
                     // it does not parse. With no arguments there is no pause at all.
                     if(args != null && args.size() > 0) {
                        UiUtil.sleep(UiUtil.parseIntOr(UiUtil.getStringAt(args, 0), 0));
                     }
                  } else if(name.equals("upgrade")) {
                     // The default is one level. For example, "upgrade" with argument "3" calls
                     // levelUpTimes(3), and an argument that does not parse falls back to 1. args
                     // must not be null here, because size() is called on it.
                     int level = 1;
                     if(args.size() > 0) {
                        level = UiUtil.parseIntOr(UiUtil.getStringAt(args, 0), 1);
                     }

                     BattleScreen.hero.levelUpTimes(level);
                  } else if(name.equals("pass")) {
                     pass(args);
                  } else if(name.equals("dropobject")) {
                     dropObject(args);
                  } else if(name.equals("useobject")) {
                     useObject(args);
                  } else if(name.equals("setaction")) {
                     setAction(args);
                  } else if(name.equals("setdirection")) {
                     setDirection(args);
                  } else if(name.equals("setactorstateflag")) {
                     setActorStateFlag(args);
                  } else if(name.equals("setactordie")) {
                     setActorDie(args);
                  } else {
                     if(name.equals("getattributebyname")) {
                        return new String(getAttributeByName(args));
                     }

                     if(name.equals("end")) {
                        // "end" switches the battle screen to state 6.
                        BattleScreen.instance.setState(6);
                     } else if(name.equals("fillcolor")) {
                        if(args.size() > 0) {
                           // A colour text that does not parse stores -1. With no arguments the
                           // current flashColor is left unchanged.
                           BattleScreen.instance.flashColor = UiUtil.parseIntOr(UiUtil.getStringAt(args, 0), -1);
                        }
                     } else {
                        if(name.equals("showhelp")) {
                           // The screen is put into state 7 before the blocking wait. The method
                           // returns here, without falling through to the shared return.
                           BattleScreen.instance.setState(7);
                           this.showHelpAndWait();
                           return new Integer(0);
                        }

                        // "openshop" is accepted and performs no action, so it returns 0 like an
                        // unknown name.
                        if(!name.equals("openshop")) {
                           if(name.equals("passlevel")) {
                              this.passLevel();
                           } else if(name.equals("lostlevel")) {
                              this.lostLevel();
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      return new Integer(0);
   }

   private final void printLine(Vector args) {
      // Joins every argument with no separator. For example, arguments "a", "b" and "c" print
      // "abc".
      String line = "";

      for(int i = 0; i < args.size(); ++i) {
         line = line + UiUtil.getStringAt(args, i);
      }

      System.out.println(line);
   }

   // Blocks until a matching event marks the pending wait as done.
   private final void waitForDone() {
      // done is reset as the loop starts, so only an event handled after this point ends the wait.
      // The loop checks the flag every 30 ms.
      for(this.done = false; !this.done; UiUtil.sleep(30L)) {
         ;
      }

      // Resetting the pending type makes handle ignore later events until the next wait records a
      // new type.
      this.pending.type = -1;
      this.pending.clear();
   }

   /**
    * The help wait sets no key. Any type-256 event ends it, through handle's final branch that
    * matches on type alone.
    */
   private final void showHelpAndWait() {
      this.enterWait(256);
      this.pending.type = 256;
      this.pending.clear();
      this.waitForDone();
      this.exitWait(256);
   }

   /**
    * flags is checked before the bit is set, so a listener is added only when no other wait is
    * active. Nested waits of different kinds share one registration.
    */
   private final void enterWait(int flag) {
      if(this.flags == 0) {
         EventBus.addListener(this);
      }

      this.setFlag(flag);
   }

   /**
    * The bit is cleared first, so the listener is removed only after the last active wait has
    * ended.
    */
   private final void exitWait(int flag) {
      this.clearFlag(flag);
      if(this.flags == 0) {
         EventBus.removeListener(this);
      }

   }

   /**
    * The arguments are dialog id, style and text. An id that does not parse becomes the -2
    * sentinel; that case, or a missing text, is logged and returns false without waiting. The
    * style defaults to -1. On success the call blocks until a type-1 event arrives whose "old" key
    * is "4". showMessage uses "5" and playCg uses "3", so a completion from one of these screens
    * cannot end another's wait.
    */
   private final boolean showDlg(Vector args) {
      String idText = UiUtil.getStringAt(args, 0);
      String styleText = UiUtil.getStringAt(args, 1);
      String text = UiUtil.getStringAt(args, 2);
      int id = UiUtil.parseIntOr(idText, -2);
      int style = UiUtil.parseIntOr(styleText, -1);
      if(id != -2 && text != null) {
         this.enterWait(1);
         this.pending.type = 1;
         this.pending.clear();
         this.pending.setParam("old", "4");
         // The flag is cleared before the dialog starts, not after. A completion arriving during
         // showMessage must not be wiped out.
         this.done = false;
         BattleScreen.instance.showMessage(id, style, text);

         while(!this.done) {
            UiUtil.sleep(30L);
         }

         // Resetting the pending state before exitWait means an event arriving during
         // deregistration no longer matches.
         this.pending.type = -1;
         this.pending.clear();
         this.exitWait(1);
         return true;
      } else {
         DebugLog.log("showDlg error");
         return false;
      }
   }

   /**
    * The arguments are id, title, text and mode. The mode defaults to 0. The id and text are
    * required, and without them the call logs and returns false. Otherwise it shows a choice box
    * and blocks until the type-1 event whose "old" key is "5".
    */
   private final boolean showMessage(Vector args) {
      String idText = UiUtil.getStringAt(args, 0);
      String title = UiUtil.getStringAt(args, 1);
      String text = UiUtil.getStringAt(args, 2);
      String modeText = UiUtil.getStringAt(args, 3);
      int mode = UiUtil.parseIntOr(modeText, 0);
      int id;
      if((id = UiUtil.parseIntOr(idText, -2)) != -2 && text != null) {
         this.enterWait(1);
         this.pending.type = 1;
         this.pending.clear();
         this.pending.setParam("old", "5");
         this.done = false;
         BattleScreen.instance.showChoice(id, title, text, mode);

         while(!this.done) {
            UiUtil.sleep(30L);
         }

         this.pending.type = -1;
         this.pending.clear();
         this.exitWait(1);
         return true;
      } else {
         DebugLog.log("showMessage error");
         return false;
      }
   }

   /**
    * The arguments are world, x, y, width and height, with defaults 1, 0, 0, 3 and 4. Only a
    * missing world text is rejected; a world text that does not parse still enters world 1. For
    * example, the single argument "2" calls enterMap(2, 0, 0, 3, 4).
    */
   public static final void worldChange(Vector args) {
      String worldText = UiUtil.getStringAt(args, 0);
      String xText = UiUtil.getStringAt(args, 1);
      String yText = UiUtil.getStringAt(args, 2);
      String widthText = UiUtil.getStringAt(args, 3);
      String heightText = UiUtil.getStringAt(args, 4);
      int world = UiUtil.parseIntOr(worldText, 1);
      int x = UiUtil.parseIntOr(xText, 0);
      int y = UiUtil.parseIntOr(yText, 0);
      int width = UiUtil.parseIntOr(widthText, 3);
      int height = UiUtil.parseIntOr(heightText, 4);
      if(worldText == null) {
         DebugLog.log("Worldchange error");
      } else {
         BattleScreen.instance.enterMap(world, x, y, width, height);
      }
   }

   /**
    * A missing or unparsable index becomes -1 and is logged. Otherwise the effect is added with a
    * null first argument, and the call blocks until any type-8 event arrives, since no key is
    * recorded.
    */
   public final void playCartoon(Vector args) {
      int index = UiUtil.parseIntOr(UiUtil.getStringAt(args, 0), -1);
      // The index is printed to standard output before validation, even when it is -1.
      System.out.println("playCartoon idx=" + index);
      if(index == -1) {
         DebugLog.log("playCartoon error");
      } else {
         this.enterWait(8);
         this.pending.type = 8;
         this.pending.clear();
         this.done = false;
         BattleScreen.instance.mapScene.addEffect(null, index);

         while(!this.done) {
            UiUtil.sleep(30L);
         }

         this.pending.type = -1;
         this.pending.clear();
         this.exitWait(8);
      }
   }

   public static final void showEffect(Vector args) {
      int index;
      // A missing, unparsable or negative index is skipped without a log entry.
      if((index = UiUtil.parseIntOr(UiUtil.getStringAt(args, 0), -1)) >= 0) {
         BattleScreen.instance.showEffect(index);
      }

   }

   /**
    * The key "idx" is the parsed index turned back into decimal text. For example, the argument
    * "07" is stored as "7", so the completion event must carry "7". Negative or missing indexes
    * return at once without waiting.
    */
   public final void showEffectWaitEnd(Vector args) {
      int index;
      if((index = UiUtil.parseIntOr(UiUtil.getStringAt(args, 0), -1)) >= 0) {
         this.enterWait(4);
         this.pending.type = 4;
         this.pending.clear();
         this.pending.setParam("idx", "" + index);
         this.done = false;
         BattleScreen.instance.showEffect(index);

         while(!this.done) {
            UiUtil.sleep(30L);
         }

         this.pending.type = -1;
         this.pending.clear();
         this.exitWait(4);
      }
   }

   /**
    * Non-blocking form of showActorEffectWaitEnd. It returns as soon as createObject returns.
    */
   public static final void showActorEffect(Vector args) {
      String actorText = UiUtil.getStringAt(args, 0);
      String effectText = UiUtil.getStringAt(args, 1);
      String xText = UiUtil.getStringAt(args, 2);
      String yText = UiUtil.getStringAt(args, 3);
      String countText = UiUtil.getStringAt(args, 4);
      String delayText = UiUtil.getStringAt(args, 5);
      // Every missing field becomes -1 and is passed on unchecked. What -1 means is left to
      // createObject.
      int actor = UiUtil.parseIntOr(actorText, -1);
      int effect = UiUtil.parseIntOr(effectText, -1);
      int x = UiUtil.parseIntOr(xText, -1);
      int y = UiUtil.parseIntOr(yText, -1);
      int count = UiUtil.parseIntOr(countText, -1);
      int delay = UiUtil.parseIntOr(delayText, -1);
      BattleScreen.instance.mapScene.createObject(actor, effect, x, y, count, delay);
   }

   /**
    * The arguments are not validated here; each field that does not parse becomes -1. The wait key
    * "id" is the raw actor text, not its parsed value. A completion event therefore has to carry
    * that exact text, for example "5" and not "05".
    */
   public final void showActorEffectWaitEnd(Vector args) {
      String actorText = UiUtil.getStringAt(args, 0);
      String effectText = UiUtil.getStringAt(args, 1);
      String xText = UiUtil.getStringAt(args, 2);
      String yText = UiUtil.getStringAt(args, 3);
      String countText = UiUtil.getStringAt(args, 4);
      String delayText = UiUtil.getStringAt(args, 5);
      this.enterWait(16);
      this.pending.type = 16;
      this.pending.clear();
      this.pending.setParam("id", actorText);
      this.done = false;
      BattleScreen.instance.mapScene.createObject(UiUtil.parseIntOr(actorText, -1), UiUtil.parseIntOr(effectText, -1), UiUtil.parseIntOr(xText, -1), UiUtil.parseIntOr(yText, -1), UiUtil.parseIntOr(countText, -1), UiUtil.parseIntOr(delayText, -1));

      while(!this.done) {
         UiUtil.sleep(30L);
      }

      this.pending.type = -1;
      this.pending.clear();
      this.exitWait(16);
   }

   public static final void showVerse(Vector args) {
      String indexText = UiUtil.getStringAt(args, 0);
      String text = UiUtil.getStringAt(args, 1);
      int index;
      // A missing or unparsable index, or a missing text, is logged and shows nothing.
      if((index = UiUtil.parseIntOr(indexText, -1)) != -1 && text != null) {
         BattleScreen.instance.showStory(index, text);
      } else {
         DebugLog.log("ShowVerse error");
      }
   }

   /**
    * Same checks as showVerse. The type-32 wait records no key, so any type-32 event ends it.
    */
   public final void showVerseWaitEnd(Vector args) {
      String indexText = UiUtil.getStringAt(args, 0);
      String text = UiUtil.getStringAt(args, 1);
      int index;
      if((index = UiUtil.parseIntOr(indexText, -1)) != -1 && text != null) {
         this.enterWait(32);
         this.pending.type = 32;
         this.pending.clear();
         this.done = false;
         BattleScreen.instance.showStory(index, text);

         while(!this.done) {
            UiUtil.sleep(30L);
         }

         this.pending.type = -1;
         this.pending.clear();
         this.exitWait(32);
      } else {
         DebugLog.log("ShowVerse error");
      }
   }

   /**
    * The arguments are an index, defaulting to 0, and a required file name. The banner wait ends
    * on the type-1 event whose "old" key is "3".
    */
   private final void playCg(Vector args) {
      String indexText = UiUtil.getStringAt(args, 0);
      String fileName = UiUtil.getStringAt(args, 1);
      int index = UiUtil.parseIntOr(indexText, 0);
      if(fileName == null) {
         DebugLog.log("playCg error");
      } else {
         this.enterWait(1);
         this.pending.type = 1;
         this.pending.clear();
         this.pending.setParam("old", "3");
         this.done = false;
         BattleScreen.instance.showBanner(index, fileName);

         while(!this.done) {
            UiUtil.sleep(30L);
         }

         this.pending.type = -1;
         this.pending.clear();
         this.exitWait(1);
      }
   }

   /**
    * An id of 0, whether missing or unparsable, is logged and returns false. An id that no map
    * object has returns false without logging or waiting. Only a found actor starts the camera and
    * blocks until a type-64 event.
    */
   private final boolean setActorView(Vector args) {
      String actorText = UiUtil.getStringAt(args, 0);
      String speedText = UiUtil.getStringAt(args, 1);
      int actorId = UiUtil.parseIntOr(actorText, 0);
      int speed = UiUtil.parseIntOr(speedText, 0);
      if(actorId == 0) {
         DebugLog.log("setActorView error");
         return false;
      } else {
         Widget actor;
         if((actor = BattleScreen.instance.mapScene.findObject(actorId)) == null) {
            return false;
         } else {
            // The view origin is chosen so that the actor sits at the centre of the screen. For
            // example, an actor at (400, 300) on a 240 by 320 screen gives a view origin of (280,
            // 140).
            int viewX = actor.getX() - GameConfig.screenWidth / 2;
            int viewY = actor.getY() - GameConfig.screenHeight / 2;
            this.enterWait(64);
            this.pending.type = 64;
            this.pending.clear();
            this.done = false;
            BattleScreen.camera.glideToAndFollow(actorId, viewX, viewY, speed);

            while(!this.done) {
               UiUtil.sleep(30L);
            }

            this.pending.type = -1;
            this.pending.clear();
            this.exitWait(64);
            return true;
         }
      }
   }

   /**
    * The target point is centred in the same way as in setActorView. Missing coordinates become 0,
    * so the view origin becomes minus half the screen size. Unlike setActorView, the camera only
    * glides and does not follow an actor afterwards. The call still blocks until a type-64 event.
    */
   private final void setView(Vector args) {
      String xText = UiUtil.getStringAt(args, 0);
      String yText = UiUtil.getStringAt(args, 1);
      String speedText = UiUtil.getStringAt(args, 2);
      int viewX = UiUtil.parseIntOr(xText, 0) - GameConfig.screenWidth / 2;
      int viewY = UiUtil.parseIntOr(yText, 0) - GameConfig.screenHeight / 2;
      int speed = UiUtil.parseIntOr(speedText, 0);
      this.enterWait(64);
      this.pending.type = 64;
      this.pending.clear();
      this.done = false;
      BattleScreen.camera.glideTo(viewX, viewY, speed);

      while(!this.done) {
         UiUtil.sleep(30L);
      }

      this.pending.type = -1;
      this.pending.clear();
      this.exitWait(64);
   }

   public static final void setAttribute(Vector args) {
      String actorText = UiUtil.getStringAt(args, 0);
      String key = UiUtil.getStringAt(args, 1);
      String value = UiUtil.getStringAt(args, 2);
      int actorId;
      // Id 0, whether missing or unparsable, or a missing key or value, is logged. An id that
      // matches no map object is ignored without logging.
      if((actorId = UiUtil.parseIntOr(actorText, 0)) != 0 && key != null && value != null) {
         // Id 1 addresses the hero instead of a map actor.
         if(actorId == 1) {
            BattleScreen.hero.setAttribute(key, value);
         } else {
            Widget actor;
            if((actor = BattleScreen.instance.mapScene.findObject(actorId)) != null) {
               actor.setAttribute(key, value);
            }

         }
      } else {
         DebugLog.log("setAttribute error");
      }
   }

   /**
    * Id 1 reads from the hero, and other ids read from the map object with that id. An unknown
    * actor returns "" without logging. Invalid input logs and also returns "", so callers cannot
    * tell the two cases apart.
    */
   public static final String getAttribute(Vector args) {
      String actorText = UiUtil.getStringAt(args, 0);
      String key = UiUtil.getStringAt(args, 1);
      int actorId;
      if((actorId = UiUtil.parseIntOr(actorText, 0)) != 0 && key != null) {
         if(actorId == 1) {
            return BattleScreen.hero.getProperty(key);
         } else {
            Widget actor;
            return (actor = BattleScreen.instance.mapScene.findObject(actorId)) != null?actor.getProperty(key):"";
         }
      } else {
         DebugLog.log("getAttribute error");
         return "";
      }
   }

   public static final String getAttributeByName(Vector args) {
      String actorName = UiUtil.getStringAt(args, 0);
      String key = UiUtil.getStringAt(args, 1);
      // A null or empty name, or a missing key, is logged. A name that matches no object returns
      // "".
      if(actorName != null && !actorName.equals("") && key != null) {
         Widget actor;
         return (actor = BattleScreen.instance.mapScene.findObjectByName(actorName)) != null?actor.getProperty(key):"";
      } else {
         DebugLog.log("getAttribute error");
         return "";
      }
   }

   /**
    * Reads the arguments with elementAt, not getStringAt, so an empty vector throws
    * ArrayIndexOutOfBoundsException. One argument plays once. A second argument that does not
    * parse gives a loop count of -1, not 1.
    */
   public static final void playSound(Vector args) {
      String soundName = (String)args.elementAt(0);
      int loopCount = 1;
      if(args.size() > 1) {
         loopCount = UiUtil.parseIntOr((String)args.elementAt(1), -1);
      }

      SoundPlayer.play(soundName, loopCount);
   }

   public static final void deleteActor(Vector args) {
      int actorId;
      // Id 0, whether missing or unparsable, is logged. Otherwise the object is only marked for
      // removal in the map scene.
      if((actorId = UiUtil.parseIntOr(UiUtil.getStringAt(args, 0), 0)) == 0) {
         DebugLog.log("deleteActor error");
      } else {
         BattleScreen.instance.mapScene.markObjectRemoved(actorId);
      }
   }

   /**
    * Non-blocking move. Missing coordinates become 0. A missing or unparsable id returns silently.
    * The lookup result is cast to MapObject, so an object of another type would throw
    * ClassCastException.
    */
   public static final void moveTo(Vector args) {
      String actorText = UiUtil.getStringAt(args, 0);
      String xText = UiUtil.getStringAt(args, 1);
      String yText = UiUtil.getStringAt(args, 2);
      int actorId = UiUtil.parseIntOr(actorText, -1);
      int x = UiUtil.parseIntOr(xText, 0);
      int y = UiUtil.parseIntOr(yText, 0);
      if(actorId == -1) {
         return;
      }

      MapObject actor;
      // The actor is looked up with findAndShowObject(id, true), not findObject. A null result
      // skips the move.
      if((actor = (MapObject)BattleScreen.instance.mapScene.findAndShowObject(actorId, true)) != null) {
         actor.walkTo(x, y);
      }

   }

   /**
    * Returns without waiting when the id is invalid or no actor is found, so a missing actor never
    * blocks the script. Otherwise it waits for a type-2 event whose "src" key equals the raw actor
    * text.
    */
   public final void moveToWaitEnd(Vector args) {
      String actorText = UiUtil.getStringAt(args, 0);
      String xText = UiUtil.getStringAt(args, 1);
      String yText = UiUtil.getStringAt(args, 2);
      int actorId = UiUtil.parseIntOr(actorText, -1);
      int x = UiUtil.parseIntOr(xText, 0);
      int y = UiUtil.parseIntOr(yText, 0);
      if(actorId == -1) {
         return;
      }

      MapObject actor;
      if((actor = (MapObject)BattleScreen.instance.mapScene.findAndShowObject(actorId, true)) == null) {
         return;
      }

      this.enterWait(2);
      this.pending.type = 2;
      this.pending.clear();
      this.pending.setParam("src", actorText);
      this.done = false;
      // The wait state is in place before walkTo starts, so an arrival event sent during walkTo
      // already matches the pending wait.
      actor.walkTo(x, y);

      while(!this.done) {
         UiUtil.sleep(30L);
      }

      this.pending.type = -1;
      this.pending.clear();
      this.exitWait(2);
   }

   /**
    * The arguments are timer, time and step. A negative, missing or unparsable timer index is
    * logged. The time defaults to 0 and the step to 1.
    */
   public static final void startTime(Vector args) {
      String timerText = UiUtil.getStringAt(args, 0);
      String timeText = UiUtil.getStringAt(args, 1);
      String stepText = UiUtil.getStringAt(args, 2);
      int timer = UiUtil.parseIntOr(timerText, -1);
      int time = UiUtil.parseIntOr(timeText, 0);
      int step = UiUtil.parseIntOr(stepText, 1);
      if(timer < 0) {
         DebugLog.log("startTime error");
      } else {
         BattleScreen.instance.mapScene.startTimer(timer, time, step);
      }
   }

   /**
    * "firstLevel" and "drawhp" are read straight from BattleScreen. The boolean is rendered as
    * "true" or "false". Any other key goes to task.getField, and any exception there is printed
    * and turned into "".
    */
   public static final String getVariable(Vector args) {
      String key;
      if((key = UiUtil.getStringAt(args, 0)) == null) {
         DebugLog.log("getVariable error");
         return "";
      } else if(key.equals("firstLevel")) {
         return BattleScreen.firstLevel + "";
      } else if(key.equals("drawhp")) {
         return BattleScreen.instance.showHud + "";
      } else {
         try {
            return BattleScreen.instance.task.getField(key);
         } catch (Exception e) {
            System.out.println(e.toString());
            return "";
         }
      }
   }

   public static final void setVariable(Vector args) {
      String key = UiUtil.getStringAt(args, 0);
      String value = UiUtil.getStringAt(args, 1);
      if(key != null && value != null) {
         if(key.equals("firstLevel")) {
            // A value that does not parse keeps the current firstLevel.
            BattleScreen.firstLevel = UiUtil.parseIntOr(value, BattleScreen.firstLevel);
         } else if(key.equals("drawhp")) {
            // drawhp is on for any positive number. isHeroFirst below is on only for exactly 1.
            // getVariable has no isHeroFirst case, so reading that key goes to task.getField.
            BattleScreen.instance.showHud = UiUtil.parseIntOr(value, 0) > 0;
         } else if(key.equals("isHeroFirst")) {
            BattleScreen.instance.heroFirst = UiUtil.parseIntOr(value, 0) == 1;
         } else {
            BattleScreen.instance.task.setField(key, value);
         }
      } else {
         DebugLog.log("setvariable error");
      }
   }

   /**
    * The argument order is key, max, min. For example, ("hp", "10", "3") stores randomRange(3, 10)
    * as text. Because -1 is the parse sentinel, -1 cannot be used as a bound. A max below the min
    * is logged and stores nothing.
    */
   public static final void setRandomVariable(Vector args) {
      String key = UiUtil.getStringAt(args, 0);
      String maxText = UiUtil.getStringAt(args, 1);
      String minText = UiUtil.getStringAt(args, 2);
      if(key != null && maxText != null && minText != null) {
         int max = UiUtil.parseIntOr(maxText, -1);
         int min = UiUtil.parseIntOr(minText, -1);
         if(max != -1 && min != -1 && max >= min) {
            int value = UiUtil.randomRange(min, max);
            BattleScreen.instance.task.setField(key, value + "");
         } else {
            DebugLog.log("SetRandomvariable error");
         }
      } else {
         DebugLog.log("SetRandomvariable error");
      }
   }

   public static final int getActorCount() {
      return BattleScreen.instance.mapScene.getMonsters().size();
   }

   /**
    * With an argument, only that actor is disabled; an argument that does not parse returns after
    * the hero reset. Without arguments, every object of kind 3 is disabled. Each object is guarded
    * by its own catch, so one failure does not stop the rest.
    */
   public static final void breakGame(Vector args) {
      // The hero is interrupted first, in both the single-actor and global cases.
      if(BattleScreen.hero != null) {
         BattleScreen.hero.resetState();
      }

      if(args.size() > 0) {
         int actorId;
         if((actorId = UiUtil.parseIntOr(UiUtil.getStringAt(args, 0), -1)) == -1) {
            return;
         }

         ((MapObject)BattleScreen.instance.mapScene.findObject(actorId)).enabled = false;
      } else {
         Vector actors = BattleScreen.instance.mapScene.getAllObjects(3);
         MapObject actor;
         for(int i = 0; actors != null && i < actors.size(); ++i) {
            try {
               actor = (MapObject)actors.elementAt(i);
               actor.enabled = false;
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         // After the actors, the hero is paused, input is locked and the camera is stopped.
         // continueGame undoes these in the opposite order.
         BattleScreen.hero.enabled = false;
         BattleScreen.hero.locked = true;
         BattleScreen.camera.stop();
         BattleScreen.instance.paused = true;
      }
   }

   /**
    * Reads the first argument with elementAt and a String cast, so an empty vector takes the
    * global branch, while args itself must not be null. The single-actor case re-enables only that
    * actor and leaves the hero, camera and pause state as they are.
    */
   public static final void continueGame(Vector args) {
      if(args.size() > 0) {
         int actorId;
         if((actorId = UiUtil.parseIntOr((String)args.elementAt(0), -1)) == -1) {
            return;
         }

         ((MapObject)BattleScreen.instance.mapScene.findObject(actorId)).enabled = true;
      } else {
         // The camera follows the hero again before mode 1 is restored and the actors
         // resume.
         BattleScreen.camera.snapTo(BattleScreen.hero);
         BattleScreen.instance.setState(1);
         Vector actors = BattleScreen.instance.mapScene.getAllObjects(3);
         MapObject actor;
         for(int i = 0; actors != null && i < actors.size(); ++i) {
            actor = (MapObject)actors.elementAt(i);
            actor.enabled = true;
         }

         BattleScreen.hero.enabled = true;
         BattleScreen.hero.locked = false;
         BattleScreen.instance.paused = false;
      }
   }

   public static final int strToInt(Vector args) {
      // Returns -1 for missing or unparsable text, so a literal "-1" cannot be told apart from an
      // error.
      return UiUtil.parseIntOr(UiUtil.getStringAt(args, 0), -1);
   }

   /**
    * Returns the first argument's text unchanged, with no numeric conversion, or "" when it is
    * missing.
    */
   public static final String intToStr(Vector args) {
      String text;
      if((text = UiUtil.getStringAt(args, 0)) == null) {
         text = "";
      }

      return text;
   }

   public static final void pass(Vector args) {
      // Only the exact number 1 counts as passed; anything else, including a missing argument, is
      // a loss.
      boolean passed = UiUtil.parseIntOr(UiUtil.getStringAt(args, 0), 0) == 1;
      BattleScreen.instance.stagePassed = passed;
      BattleScreen.instance.updateMonsterStates();
      // The 6000 ms pause runs between updateMonsterStates and showResult. It
      // blocks the script thread for that time.
      UiUtil.sleep(6000L);
      BattleScreen.instance.showResult(passed);
   }

   /**
    * The arguments are type, id, count, flag, x and y, with the drop position defaulting to (100,
    * 100). A negative or missing type or count drops nothing. Type 8 drops a count with no item.
    * Type 5 builds a Consumable from the drug table, and type 3 builds an Equipment from the
    * equipment table. Any other type returns without dropping anything. Every path returns "".
    */
   public static final String dropObject(Vector args) {
      String typeText = UiUtil.getStringAt(args, 0);
      String idText = UiUtil.getStringAt(args, 1);
      String countText = UiUtil.getStringAt(args, 2);
      String flagText = UiUtil.getStringAt(args, 3);
      String xText = UiUtil.getStringAt(args, 4);
      String yText = UiUtil.getStringAt(args, 5);
      UiUtil.parseIntOr(flagText, 0);
      int dropX = UiUtil.parseIntOr(xText, 100);
      int dropY = UiUtil.parseIntOr(yText, 100);
      int type = UiUtil.parseIntOr(typeText, -1);
      int count = UiUtil.parseIntOr(countText, -1);
      if(type >= 0 && count >= 0) {
         if(type == 8) {
            dropItem(type, count, null, dropX, dropY);
            return "";
         } else {
            String tablePath = "";
            Item item = null;
            if(type == 5) {
               tablePath = ConfigTables.drugTablePath;
               item = new Consumable();
            } else if(type == 3) {
               tablePath = ConfigTables.equipTablePath;
               item = new Equipment();
            }

            if(item == null) {
               return "";
            } else {
               Vector rows;
               // The table is filtered by id and by type. Row 0 holds the field names and row 1
               // the first match, so at least two rows are needed before anything is dropped.
               if((rows = UiUtil.loadIndexedTable(tablePath, new String[][]{{"id", "1", "=", idText, "", ""}, {"type", "", "=", typeText, "", ""}}, 1)) != null && rows.size() > 1) {
                  String[] fieldNames = (String[])rows.elementAt(0);
                  String[] values = (String[])rows.elementAt(1);

                  // For example, field names [id, fieldNameEx1, atk] with values [12, "power",
                  // "5"] set id=12 and then power=5. The pair consumes the last column, so the
                  // name "atk" is never used as a key.
                  for(int i = 0; i < values.length; ++i) {
                     // An extended field stores its name and value in two consecutive columns.
                     if(fieldNames[i].startsWith("fieldNameEx")) {
                        String fieldName = values[i];
                        ++i;
                        item.setAttribute(fieldName, values[i]);
                     } else {
                        item.setAttribute(fieldNames[i], values[i]);
                     }
                  }

                  dropItem(type, count, item, dropX, dropY);
                  return "";
               } else {
                  return "";
               }
            }
         }
      } else {
         return "";
      }
   }

   /**
    * Wraps the type, count and optional item in a new ItemSlot and passes it to the battle screen
    * at the given position.
    */
   public static final void dropItem(int type, int count, Item item, int dropX, int dropY) {
      ItemSlot drop;
      (drop = new ItemSlot()).type = type;
      drop.count = count;
      drop.item = item;
      BattleScreen.instance.addDrop(drop, dropX, dropY);
   }

   public static final void useObject(Vector args) {
      String typeText = UiUtil.getStringAt(args, 0);
      String itemId = UiUtil.getStringAt(args, 1);
      String countText = UiUtil.getStringAt(args, 2);
      int type = UiUtil.parseIntOr(typeText, -1);
      int count = UiUtil.parseIntOr(countText, -1);
      // For type 8 the count is added to the hero's money and then clamped at 0. For example,
      // money 30 with count -50 leaves 0, and a missing count subtracts 1.
      if(type == 8) {
         BattleScreen.hero.money += count;
         if(BattleScreen.hero.money < 0) {
            BattleScreen.hero.money = 0;
         }
      } else {
         // Missing values reach addToBag as -1.
         BattleScreen.hero.addToBag(type, itemId, count);
      }

   }

   /**
    * The arguments are actor, action, loop and hold; loop defaults to 1, and hold is true only for
    * exactly 1. Any exception from the first attempt, including a ClassCastException when the
    * object is not a MapObject, prints a stack trace and falls back to Sprite.selectAction. A
    * failure in the fallback is swallowed.
    */
   public static final void setAction(Vector args) {
      String actorText = UiUtil.getStringAt(args, 0);
      String actionText = UiUtil.getStringAt(args, 1);
      String loopText = UiUtil.getStringAt(args, 2);
      String holdText = UiUtil.getStringAt(args, 3);
      int actorId = UiUtil.parseIntOr(actorText, -1);
      int action = UiUtil.parseIntOr(actionText, -1);
      int loop = UiUtil.parseIntOr(loopText, 1);
      int hold = UiUtil.parseIntOr(holdText, 0);
      if(action != -1 && actorId != -1) {
         try {
            ((MapObject)BattleScreen.instance.mapScene.findObject(actorId)).showEffect(action, loop, hold == 1, 0);
         } catch (Exception e) {
            e.printStackTrace();

            try {
               ((Sprite)BattleScreen.instance.mapScene.findObject(actorId)).selectAction(action);
            } catch (Exception ignored) {
               ;
            }
         }

      }
   }

   public static final void setDirection(Vector args) {
      String actorText = UiUtil.getStringAt(args, 0);
      String directionText = UiUtil.getStringAt(args, 1);
      int actorId = UiUtil.parseIntOr(actorText, -1);
      int direction = UiUtil.parseIntOr(directionText, -1);
      // Invalid ids or directions are skipped. Any lookup, cast or call failure is swallowed
      // without a log entry.
      if(direction != -1 && actorId != -1) {
         try {
            ((MapObject)BattleScreen.instance.mapScene.findObject(actorId)).setDirection(direction);
         } catch (Exception ignored) {
            ;
         }

      }
   }

   public static final void setActorDie(Vector args) {
      int actorId;
      if((actorId = UiUtil.parseIntOr(UiUtil.getStringAt(args, 0), -1)) == -1) {
         return;
      }

      // Failures such as a missing actor or an object of another type are swallowed silently.
      try {
         ((MapObject)BattleScreen.instance.mapScene.findObject(actorId)).setDead();
      } catch (Exception ignored) {
         ;
      }
   }

   public static final void setActorStateFlag(Vector args) {
      String actorText = UiUtil.getStringAt(args, 0);
      String spriteName = UiUtil.getStringAt(args, 1);
      String indexText = UiUtil.getStringAt(args, 2);
      String enabledText = UiUtil.getStringAt(args, 3);
      int actorId;
      if((actorId = UiUtil.parseIntOr(actorText, -1)) == -1) {
         return;
      }

      // The index defaults to -1. enabled is true only for the exact text "1". enabledText is read
      // outside the try block, so a missing fourth argument is not caught by it.
      int index = UiUtil.parseIntOr(indexText, -1);
      boolean enabled = enabledText.equals("1");

      try {
         ((MapObject)BattleScreen.instance.mapScene.findObject(actorId)).addOrRemoveSprite(spriteName, index, enabled);
      } catch (Exception ignored) {
         ;
      }
   }

   public final void passLevel() {
      // Reports the level result to the shared game progress object. Returns immediately with no
      // wait.
      BattleScreen.gameProgress.onLevelPassed();
   }

   public final void lostLevel() {
      BattleScreen.gameProgress.onLevelLost();
   }

   public final void run() {
      // The loop drains the queue while it holds a whole pair (addTask may be halfway through
      // adding one). addTask starts a new worker only when running is false.
      while(this.queue.size() > 1) {
         try {
            // Both elements of the pair are read before either is removed. Removing index 0 twice
            // then drops the name and its argument vector together.
            String functionName = (String)this.queue.elementAt(0);
            Vector args = (Vector)this.queue.elementAt(1);
            this.queue.removeElementAt(0);
            this.queue.removeElementAt(0);
            // callFunction comes from ScriptRunner. A blocking command inside it holds this
            // worker, so tasks queued meanwhile wait until it returns. An exception is printed and
            // the loop moves on to the next pair.
            this.callFunction(functionName, args);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      // Cleared only after the queue is empty, under addTask's lock: a task added after the last
      // size check gets a new worker.
      synchronized(this) {
         this.running = this.queue.size() > 0;
         if(this.running) {
            // A pair that arrived after the last size check is handled by a fresh thread. running
            // stays true, so addTask does not start a second worker.
            new Thread(this).start();
         }
      }
   }

   public static final GameScript loadScript(String path) {
      // Always reads the resource anew, without consulting or filling the cache.
      return loadScriptCached(path, false);
   }

   public static final GameScript loadScriptCached(String path, boolean useCache) {
      ScriptHolder cached;
      // The cache stores the script inside a ScriptHolder's script field.
      if(useCache && (cached = (ScriptHolder)ResourceCache.getInstance().getResource(path)) != null) {
         return cached.script;
      } else {
         byte[] data;
         // Missing or empty data returns null. A decoding failure is logged and leaves source as
         // the empty string, so a script object is still returned.
         if((data = ResourceLoader.get().readBytes(4, path)) != null && data.length > 0) {
            GameScript script = new GameScript();
            String source = "";

            try {
               source = new String(data, "utf-8");
            } catch (Exception e) {
               DebugLog.log("Script:Code" + e.getMessage());
            }

            // Lines are fed to addLine in file order, split only on '\n'.
            Vector lines = UiUtil.splitString(source, '\n');

            for(int i = 0; i < lines.size(); ++i) {
               script.addLine((String)lines.elementAt(i));
            }

            // Only a script that was built is cached. Later cached loads of the same path return
            // this same instance, which is then shared between callers.
            if(useCache) {
               ScriptHolder holder;
               (holder = new ScriptHolder()).script = script;
               ResourceCache.getInstance().addResource(path, holder);
            }

            return script;
         } else {
            return null;
         }
      }
   }

   /**
    * Synchronized so that a name and its arguments enter the queue as adjacent elements. It also
    * decides under the same lock as run whether a worker is already active. The name is appended
    * before the arguments, which is the order run reads them in.
    */
   public final synchronized void addTask(String functionName, Vector args) {
      this.queue.addElement(functionName);
      this.queue.addElement(args);
      if(!this.running) {
         this.running = true;
         new Thread(this).start();
      }

   }

   // Marks the pending wait as done when an event of the same type and key arrives.
   public final void handle(Params event) {
      // Events of any other type are ignored. Types 1, 2, 16 and 4 also need an equal key: "old",
      // "src", "id" and "idx" respectively. The key is read from the event first, so those events
      // must carry it. Types 8, 32, 64 and 256 end the wait on type alone.
      if(this.pending.type == event.type) {
         if(event.type == 1) {
            if(event.getParam("old").equals(this.pending.getParam("old"))) {
               this.done = true;
            }
         } else if(event.type == 2) {
            if(event.getParam("src").equals(this.pending.getParam("src"))) {
               this.done = true;
            }
         } else if(event.type == 16) {
            if(event.getParam("id").equals(this.pending.getParam("id"))) {
               this.done = true;
            }
         } else if(event.type == 4) {
            if(event.getParam("idx").equals(this.pending.getParam("idx"))) {
               this.done = true;
            }
         } else if(event.type == this.pending.type) {
            this.done = true;
         }
      }

   }

   public final String toString() {
      // Returns the fixed text "script" for every instance.
      return "script";
   }
}
