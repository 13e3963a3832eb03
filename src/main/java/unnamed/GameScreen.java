/*
 * Runs a 176 by 204 canvas that shows, in turn, a loading image, a splash with a title, a main
 * menu of image buttons with a blinking badge, an invite-a-friend form, and an exit screen.
 * Background work is handed to TaskThread with an id that runTask switches on: startGame loads
 * preferences (task 1), which chains through showMenu to task 3, where the screen waits for the
 * splash and loads images, and onReady then activates the menu and starts the blink loop (task
 * 11). Keys go from keyReleased to handleKey, which either fires onButtonAction or moves focus
 * through menuView, while focusChanged keeps selectedIndex in step. The flags showExitScreen,
 * loading, timedOut, ready, splashShown and inviting decide what paint draws, in that order of
 * precedence.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import room.GLWorld;

/**
 * Acts as its own listener for dialogs (onDialogResult), widgets (widgetEvent, focusChanged),
 * packets (onPacket) and text box commands (commandAction).
 */
public final class GameScreen extends Canvas implements GameController, DialogListener, WidgetListener, PacketListener, CommandListener {

    /**
     * Static, so every instance uses the world passed to the most recent constructor.
     */
    private static GLWorld world = null;

    private Image splashImage = null;
    private Image titleImage = null;
    private Image loadingImage = null;
    private HandView menuView = null;
    private Button[] buttons = null;
    private Image[][] mainButtonImages = null;
    private Image[][] sideButtonImages = null;
    private boolean active = false;
    /**
     * Task 3 waits for this to turn true; onReady, showNextScreen and the task 3 timeout set it.
     */
    private boolean ready = false;
    /**
     * While this or timedOut is set, paint shows only the centred loading image and handleKey
     * ignores menu keys.
     */
    private boolean loading = false;
    private boolean timedOut = false;
    /**
     * Static and fixed to 6 by loadResources; the index layout of buttons (main column, then two
     * side buttons, then two toggle pairs) is computed from it.
     */
    private static int mainButtonCount;
    private boolean splashShown;
    private int titleX;
    private int titleY;
    /**
     * Mirrors the focused button through focusChanged; both members of a toggle pair map to the
     * pair's first index.
     */
    private byte selectedIndex;
    private Image softKeyImage = null;
    private int softKeyWidth;
    private int softKeyHeight;
    private int blinkAreaHeight;
    /**
     * Static sheet of images loaded once and shared by every instance until releaseResources
     * clears it.
     */
    private static Image[] resourceImages = null;
    private Image[][] firstToggleImages = null;
    private Image[][] secondToggleImages = null;
    /**
     * When set, paint draws only the exit image and handleKey reacts only to keys 21 and 22.
     */
    public boolean showExitScreen;
    /**
     * Also the run flag of the task 11 loop: clearing it ends that thread at its next check.
     */
    private boolean animating;
    /**
     * Cycles 0 to 5 in the task 11 loop; paint shows the badge on frames 4 and 5.
     */
    private byte blinkFrame;
    private StringBuffer phoneNumber;
    private int inputY;
    private TextBox phoneInput;
    private boolean inviting;
    private Command okCommand;
    private Command backCommand;
    private Command returnCommand;
    private Image exitImage;
    /**
     * Code of the last key pressed on this canvas, cleared once its release has been handled.
     */
    private int pressedKey;

    /**
     * The constructor replaces the static world, which affects every existing instance as well.
     */
    public GameScreen(GLWorld world, int mode){
        animating = false;
        phoneNumber = new StringBuffer();
        phoneInput = null;
        okCommand = null;
        backCommand = null;
        returnCommand = null;
        exitImage = null;
        GameScreen.world = world;
        Style.setup(this, true);
        // When mode is 0 no resources are loaded here. Any other value loads them, and
        // loadResources also activates the menu when mode is 2.
        if(mode == 0)
            animating = false;
        else {
            selectedIndex = 0;
            loadResources(mode);
        }
    }

    public final void startGame(){
        // The progress note appears only on a first run, before preferences are initialised, and
        // only while another displayable is current.
        if(!Preferences.isInitialized() && world.display.getCurrent() != this)
            ImageSlicer.showProgress("第一次进入游戏，正在初始化…");
        loading = true;
        (new TaskThread(this, 1, null)).start();
    }

    public final void showMenu(){
        ImageSlicer.loadingPanel.hide();
        (new TaskThread(this, 3, null)).start();
    }

    public final void runTask(int id, Object arg)
    {
        // Runs on the thread started by TaskThread, so each case may block or sleep without
        // holding up key handling.
        switch(id){
        case 1:
            ImageSlicer.settings = new Preferences();
            ImageSlicer.settings.load();
            // spin until the settings report that loading has finished
            boolean flag = true;
            do{
                if(!flag)
                    break;
                // Preferences.loaded is a static flag set outside this loop; until it turns true
                // the loop keeps re-checking without sleeping.
                if(Preferences.loaded){
                    showMenu();
                    flag = false;
                }
            } while(true);
            break;

        case 3:
            int j = 0;
            loading = true;
            world.display.setCurrent(this);
            synchronized(this){
                // after about a second without the splash being ready, stop waiting and show the timeout state
                while(ready == false) {
                    // j reaches 11 on the twelfth pass, so the timeout fires after about 1.1 s of
                    // 100 ms waits; setting ready then ends the loop after that pass's wait.
                    if(j++ > 10){
                        loading = false;
                        timedOut = true;
                        ready = true;
                        repaint();
                    }
                    try {
                        wait(100L);
                    } 
                    catch(InterruptedException _ex) { }
                }
            }
            // On a first launch this loads only the splash and title; otherwise it builds the menu
            // buttons but leaves them hidden, since mode is not 2. Setting splashShown afterwards
            // makes paint show the splash once ready is true.
            loadResources(1);
            loading = false;
            timedOut = false;
            splashShown = true;
            repaint();
            ImageSlicer.loadingPanel.hide();
            ImageSlicer.playSound(0);
            break;

        case 5:
            // Task 5 fetches a game account: it connects if needed and returns to the lobby when
            // the request cannot be sent, otherwise it reads the reply on this thread.
            ImageSlicer.showProgress("正在获取游戏帐号…");
            if(world.connection == null){
                world.connect();
            }
            Packet packet = new Packet(132);
            if(!world.connection.send(packet, -1)){
                goBack();
                break;
            }
            world.connection.readPacket(packet);
            break;

        case 7:
            ImageSlicer.showProgress("正在连接服务器…");
            // Without a match a notice with dialog id 1 is shown, and onDialogResult answers it by
            // showing a waiting screen.
            if(ImageSlicer.settings.getMatch() == null){
                MessageBox dialog = new MessageBox();
                dialog.showNotice("警告", "您尚未参加任何比赛，请先到‘比赛列表’中选择想要参加的比赛。", this, 1);
                ImageSlicer.loadingPanel.hide();
            } else {
                ImageSlicer.showProgress("正在登录比赛...");
                world.login(false, true);
            }
            break;

        case 8:
            ImageSlicer.showProgress("正在连接服务器…");
            (new ServerRequest(world)).execute();
            break;

        case 9:
            ImageSlicer.showProgress("正在发送邀请好友信息…");
            // sendInvite returns false when there is no connection or the send fails; a sent
            // packet's reply arrives later through onPacket.
            if(!sendInvite()){
                MessageBox dialog = new MessageBox();
                dialog.showText("发送失败", "邀请发送失败", this, 2, "返回", 1);
            }
            break;

        case 11:
            // Each pass advances blinkFrame and sleeps 200 ms, so a full cycle of six frames takes
            // 1.2 s and the badge shows for 400 ms of it. Without the badge only the top strip is
            // repainted.
            while(animating) {
                blinkFrame++;
                if(blinkFrame > 5)
                    blinkFrame = 0;
                if(!ImageSlicer.settings.showBadge){
                    repaint(0, 0, 176, blinkAreaHeight + Style.topMargin);
                    serviceRepaints();
                } else {
                    repaint();
                    serviceRepaints();
                }
                try {
                    Thread.sleep(200L);
                }
                catch(InterruptedException _ex) { }
            }
            break;

        case 999:
            (new ServerRequest(world)).execute();
            break;

        default:
            break;
        }
    }

    /**
     * The checks run in order of precedence: exit screen, then loading or timed out, then splash,
     * then the invite form or the menu.
     */
    public final void paint(Graphics graphics){
        if(showExitScreen){     
            // With no exit image nothing is drawn, not even the white fill, so the previous
            // contents stay. Each soft button is 58 pixels wide, at x 2 and x 116, ending at x
            // 174.
            if(exitImage != null){        
                graphics.drawImage(exitImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                ImageSlicer.drawButton(graphics, "进入", 2, 204 - Style.lineHeight - 1, 58, Style.lineHeight);
                ImageSlicer.drawButton(graphics, "退出", 116, 204 - Style.lineHeight - 1, 58, Style.lineHeight);
            }
            return;
        }
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, 176, 204);
        if(loading || timedOut){
            // Centred: a 100 by 50 image lands at (38, 77).
            graphics.drawImage(loadingImage, (176 - loadingImage.getWidth()) / 2, (204 - loadingImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if(ready && splashShown)
        {
            graphics.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(titleImage, titleX, titleY, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if(!splashShown){
            ImageSlicer.loadingPanel.draw(graphics, 0, 0, 176, 204);
            if(inviting){
                ImageSlicer.drawBackground(graphics);
                ImageSlicer.drawTitle(graphics, "邀请好友");
                graphics.setColor(0);
                graphics.drawString("好友的手机号码：", 2, 32, Graphics.TOP | Graphics.LEFT);
                ImageSlicer.drawText(graphics, "", phoneNumber.length() >= 1 ? phoneNumber.toString() : "", 2, inputY);
                ImageSlicer.drawFrame(graphics, 2, inputY - 1, 172, Style.lineHeight - 1);
                ImageSlicer.drawButton(graphics, "邀请", 2, 204 - Style.lineHeight - 1, 58, Style.lineHeight);
                ImageSlicer.drawButton(graphics, "返回", 116, 204 - Style.lineHeight - 1, 58, Style.lineHeight);
                return;
            }
            if(!world.firstLaunch){
                menuView.paint(graphics);
                // The clip keeps the badge left of the side column while the first side button is
                // visible, and is reset to the full screen afterwards. The badge sits at button
                // 1's x and button 0's y, which setActive makes the top row when the badge is on.
                if(ImageSlicer.settings.showBadge && blinkFrame >= 4){
                    if(buttons[mainButtonCount].visible)
                        graphics.setClip(0, 0, buttons[mainButtonCount].getX(), 204);
                    graphics.drawImage(resourceImages[10], buttons[1].getX(), buttons[0].getY(), Graphics.TOP | Graphics.LEFT);
                    if(buttons[mainButtonCount].visible)
                        graphics.setClip(0, 0, 176, 204);
                }
				
                graphics.setColor(0);
                // softKeyImage holds three equal slices; the first always goes bottom-left, and
                // the second goes bottom-right while focus is in the side or toggle column, the
                // only places where handleKey gives key 22 an action.
                ImageSlicer.drawRegion(1, (204 - softKeyHeight) - 1, softKeyWidth, softKeyHeight, softKeyImage, 0, 0, graphics, true);				
                if(selectedIndex >= mainButtonCount)
                    ImageSlicer.drawRegion((176 - softKeyWidth) - 1, (204 - softKeyHeight) - 1, 
                                softKeyWidth, softKeyHeight, softKeyImage, softKeyWidth, 0, graphics, true);
								
            }
        }
    }

    /**
     * Keys act on release; a press only marks the key. Repeats only scroll the menu while it is
     * active.
     */
    public final void keyReleased(int keyCode){
        // a release whose press went to another screen (a list or text box) is not this screen's
        if(keyCode != pressedKey)
            return;
        pressedKey = 0;
        handleKey(ImageSlicer.mapKey(keyCode));
    }

    public final void keyPressed(int keyCode)
  {
      pressedKey = keyCode;
  }

  /**
   * Repeats go straight to menuView, bypassing handleKey, so they play no sound and skip its
   * hand-set wrap rules.
   */
  public final void keyRepeated(int keyCode)
  {
      if(showExitScreen)
      {
          return;
      }
      if(active)
      {
          menuView.handleKey(ImageSlicer.mapKey(keyCode));
      }
  }


  public final void pointerPressed(int x, int y)
  {
  }

  public final void showNotify(){
      // Restarts the blink loop when the menu comes back into view; startAnimation ignores the
      // call if the loop is already running.
      if(!splashShown && !loading && !timedOut)
          startAnimation();
      ImageSlicer.loadingPanel.hide();
      repaint();
      serviceRepaints();
  }

  public final void focusChanged(Object source, boolean focused){
      // A button that matches none of the checks leaves selectedIndex unchanged. Both members of a
      // toggle pair give the pair's first index, which onButtonAction treats the same as the other
      // member.
      if(focused){
          if(source instanceof Button){
              if(source == buttons[1])
                 selectedIndex = 1;
              else if(source == buttons[0])
                 selectedIndex = 0;
              else if(source == buttons[2])
                 selectedIndex = 2;
              else if(source == buttons[3])
                 selectedIndex = 3;
              else if(source == buttons[4])
                 selectedIndex = 4;
              else
              if(source == buttons[mainButtonCount - 1])
                 selectedIndex = (byte)(mainButtonCount - 1);
              else
              if(source == buttons[mainButtonCount])
                 selectedIndex = (byte)mainButtonCount;
              else
              if(source == buttons[mainButtonCount + 1])
                 selectedIndex = (byte)(mainButtonCount + 1);
              else
              if(source == buttons[mainButtonCount + 2] || source == buttons[mainButtonCount + 3])
                 selectedIndex = (byte)(mainButtonCount + 2);
              else
              if(source == buttons[mainButtonCount + 4] || source == buttons[mainButtonCount + 5])
                 selectedIndex = (byte)(mainButtonCount + 4);
          }
      }
  }

  public final void widgetEvent(Object source, int event){
      onButtonAction(source, event);
  }

  /**
   * The back event is ignored. A left or right key code still goes through the column-switching
   * step at the end.
   */
  public final void onButtonAction(Object source, int event){
      if(Widget.EVENT_BACK == event)      
          return;
      if(source instanceof Button){
          Button button = (Button)source;
          if(button == buttons[1]){
              // Button 1 needs an account: with none stored, task 5 fetches one before the lobby
              // can open.
              hideSideButtons();
              if(ImageSlicer.settings.getAccount() == null || ImageSlicer.settings.getAccount().length() < 1){
                  ImageSlicer.showProgress("正在获取游戏帐号…");
                  TaskThread task = new TaskThread(this, 5, null);
                  task.start();
              } else {
                  world.showLobby();
              }
          } else if(button == buttons[0])
              setSubmenuVisible(!buttons[buttons.length - 1].visible 
						|| !buttons[buttons.length - 2].visible);
          else if(button == buttons[2]){
              showInviteInput();
              hideSideButtons();
          } else if(button == buttons[3]){
              setTogglesVisible(true);
              button.repaint();
          } else if(button == buttons[4]){
              String helpText = "四位玩家进行游戏，以自己为主，不和其他玩家配合。以四个花色的7为基准接牌，无牌可接时需要扣牌，最后扣牌点数最少或没有扣牌的玩家获胜。\n\n\n说明：星河手机游戏是在线类游戏，游戏过程中产生的数据流量费用由移动运营商向用户收取，并不包含在星河无线游戏服务费用之内。\n\n星河客服电话：\n010-55501234。\n\n星河客服信箱：\nsupport@games.example。\n游戏版本：" + world.getAppProperty("MIDlet-Version") + " ";
              MessageBox dialog = new MessageBox();
              dialog.showText("帮助", helpText, this, 3, "返回", 1);
              hideSideButtons();
          } else if(button == buttons[mainButtonCount - 1]){
              // Clearing animating first stops the blink thread before the game exits.
              animating = false;
              world.exitGame();
          } else if(button == buttons[mainButtonCount]){
              (new TaskThread(this, 7, null)).start();
          } else if(button == buttons[mainButtonCount + 1]){
              (new TaskThread(this, 8, null)).start();
          } else if(button == buttons[mainButtonCount + 2] || button == buttons[mainButtonCount + 3]){
              // setTogglesVisible(true) swaps which member of each pair shows and moves focus to
              // the first pair, so setFocus afterwards returns focus to the visible member of the
              // pair just pressed. With 12 buttons, firstOption turning true focuses index 8.
              Preferences.firstOption = !Preferences.firstOption;
              setTogglesVisible(true);
              menuView.setFocus(buttons.length - (Preferences.firstOption ? 4 : 3));
              button.repaint();
          } else if(button == buttons[mainButtonCount + 4] || button == buttons[mainButtonCount + 5]){
              // With 12 buttons, secondOption turning true hides index 11 and focuses index 10.
              ImageSlicer.settings.secondOption = !ImageSlicer.settings.secondOption;
              setTogglesVisible(true);
              menuView.setFocus(buttons.length - (ImageSlicer.settings.secondOption ? 2 : 1));
              button.repaint();
          }
      }
      // Left or right from a side button returns focus to button 0 and closes the side buttons;
      // from a toggle it returns to button 3 and hides the toggles.
      if(Widget.KEY_LEFT == event || Widget.KEY_RIGHT == event)
          if(menuView.focusIndex == mainButtonCount || menuView.focusIndex == mainButtonCount + 1)
          {
              menuView.setFocus(0);
              setSubmenuVisible(false);
          } else if(menuView.focusIndex > mainButtonCount + 1 && menuView.focusIndex < buttons.length){
              if(buttons[3].isSelectable())
                  menuView.focusChild(buttons[3]);
              setTogglesVisible(false);
          }
  }

  /**
   * Every button's visibility follows flag, then the side and toggle buttons are hidden again at
   * the end, so activating shows only the main column.
   */
  public final void setActive(boolean flag){
      active = flag;
      for(int i = 0; i < buttons.length; i++)
          buttons[i].visible = flag;
      
      if(flag)
          menuView.layout();
      if(flag){
          int y;
          if(!ImageSlicer.settings.showBadge){
              y = buttons[0].getY();
              // Without the badge, button 1 must be on top. For example, with button 0 at y 30,
              // button 1 at y 54 and rows 24 pixels high, button 1 moves to 30, button 0 to 54,
              // and the side buttons to 54 and 78 so they stay beside button 0.
              if(y < buttons[1].getY()){
                  buttons[0].setPosition(buttons[0].getX(), buttons[1].getY());
                  buttons[1].setPosition(buttons[1].getX(), y);
                  buttons[mainButtonCount].setPosition(buttons[mainButtonCount].getX(), buttons[0].getY());
                  buttons[mainButtonCount + 1].setPosition(buttons[mainButtonCount + 1].getX(), buttons[0].getY() + buttons[mainButtonCount].getHeight());
              }
          } else {
              y = buttons[0].getY();
              // With the badge, the swap is undone when button 0 sits below button 1, and the side
              // buttons follow button 0 again.
              if(y > buttons[1].getY()){
                  buttons[0].setPosition(buttons[0].getX(), buttons[1].getY());
                  buttons[1].setPosition(buttons[1].getX(), y);
                  buttons[mainButtonCount].setPosition(buttons[mainButtonCount].getX(), buttons[0].getY());
                  buttons[mainButtonCount + 1].setPosition(buttons[mainButtonCount + 1].getX(), buttons[0].getY() + buttons[mainButtonCount].getHeight());
              }
          }
      }
      // Focus goes to whichever of buttons 0 and 1 is now the top row.
      menuView.focusChild(buttons[!ImageSlicer.settings.showBadge ? 1 : 0]);
      setSubmenuVisible(false);
      setTogglesVisible(false);
      repaint();
  }

  private void setSubmenuVisible(boolean flag){
      // Indices length - 6 and length - 5 are the two side buttons. While they are shown, focus
      // moves to the first one and the main column below them is disabled.
      buttons[buttons.length - 6].visible = flag;
      buttons[buttons.length - 5].visible = flag;
      if(flag){
          menuView.setFocus(buttons.length - 6);
          setTogglesVisible(false);
      }
      repaint();
      // setSubmenuVisible and setTogglesVisible call each other only to close, with false, so the
      // calls cannot recurse further.
      for(int i = 0; i < buttons.length - 6; i++)
          buttons[i].enabled = !flag;

  }

  private void setTogglesVisible(boolean flag){
      // All four toggles are shown, then the member of each pair that does not match its option is
      // hidden. For example, firstOption true hides length - 3 and focuses length - 4, and
      // secondOption true hides length - 1, leaving length - 2. The closing
      // setSubmenuVisible(false) also re-enables the main column.
      for(int i = buttons.length - 4; i < buttons.length; i++)
          buttons[i].visible = flag;

      if(flag){
          buttons[buttons.length - (Preferences.firstOption ? 3 : 4)].visible = false;
          menuView.setFocus(buttons.length - (Preferences.firstOption ? 4 : 3));
          buttons[buttons.length - (ImageSlicer.settings.secondOption ? 1 : 2)].visible = false;
          setSubmenuVisible(false);
      }
      repaint();
  }

  public final void onDialogResult(int button, int id){
      // The ids match those passed to MessageBox in this class: 1 for the missing-match notice, 2
      // for invite results, 3 for help; id 5 ends the app on NO and moves on to showNextScreen on
      // YES.
      switch(id){
      case 1:
          ImageSlicer.showWaiting("正在连接服务器…", this);
          return;
      
      case 2:
          // Both invite outcomes use id 2, so the loading panel is hidden here whichever dialog
          // was shown.
          ImageSlicer.loadingPanel.hide();
          if(button == MessageBox.NO) {
              world.display.setCurrent(this);
              return;
          }
          break;
      
      case 3:
          if(button == MessageBox.NO){
              world.display.setCurrent(this);
              return;
          }
          break;
      
      case 5:
          if(button == MessageBox.NO){
              world.notifyDestroyed();
              return;
          }
          if(button == MessageBox.YES){
              System.gc();
              Thread.yield();
              showNextScreen();
          }
          break;

      default:
          break;
      }
  }

  private void hideSideButtons(){
      // Hides the side buttons and toggles (every index from mainButtonCount up) without changing
      // focus or enabled flags.
      for(int i = mainButtonCount; i < buttons.length; i++)
          buttons[i].visible = false;

  }

  /**
   * resourceImages is static, so clearing it makes the next loadResources reload the sheet. The
   * images already handed to MessageBox and ImageSlicer keep their references, since those are
   * assigned only when null. phoneNumber is created only by the constructor, so it is not rebuilt
   * later.
   */
  public final void releaseResources(){
      animating = false;
      loadingImage = null;
      for(int i = 0; i < mainButtonImages.length; i++)
          mainButtonImages[i] = null;

      mainButtonImages = null;
      for(int i = 0; i < sideButtonImages.length; i++)
          sideButtonImages[i] = null;

      sideButtonImages = null;
      for(int i = 0; i < firstToggleImages.length; i++)
          firstToggleImages[i] = null;

      firstToggleImages = null;
      for(int i = 0; i < secondToggleImages.length; i++)
          secondToggleImages[i] = null;

      secondToggleImages = null;
      titleImage = null;
      for(int i = 0; i < resourceImages.length; i++)
          resourceImages[i] = null;

      resourceImages = null;
      splashImage = null;
      if(buttons != null && menuView != null){
          for(int i = 0; i < buttons.length; i++){
              menuView.remove(buttons[i]);
              buttons[i] = null;
          }

      }
      phoneInput = null;
      okCommand = null;
      backCommand = null;
      returnCommand = null;
      menuView = null;
      phoneNumber = null;
  }
  public final void enterGame()
  {
      // Below 80,000 free bytes the app ends instead of showing the exit screen.
      if(Runtime.getRuntime().freeMemory() < 80000L){       
          world.notifyDestroyed();
          return;
      }
      // The exit image is decoded once, from settings bytes longer than 20, and reused on later
      // calls.
      if(ImageSlicer.settings.exitImageData != null && ImageSlicer.settings.exitImageData.length > 20 && exitImage == null){
          exitImage = Image.createImage(ImageSlicer.settings.exitImageData, 0, ImageSlicer.settings.exitImageData.length);
      }      
      // Clearing every other state flag makes paint and handleKey deal only with the exit screen.
      loading = false;
      timedOut = false;
      ready = false;
      splashShown = false;
      showExitScreen = true;
      animating = false;
      
      world.display.setCurrent(this);
      repaint();
      serviceRepaints();
  }

  private void goBack(){
      ImageSlicer.loadingPanel.hide();
      world.showLobby();
  }

  /**
   * key comes from ImageSlicer.mapKey, so 21 and 22 here are mapped values, not raw key codes.
   */
  private void handleKey(int key){
	  if(showExitScreen)
      {
          if(key == 22)
          {
              world.notifyDestroyed();
              return;
          }
          if(key == 21)
          {
              Style.openUrl(ImageSlicer.app, ImageSlicer.decodeString(ImageSlicer.settings.exitUrlData, 0, ImageSlicer.settings.exitUrlData.length));
              world.notifyDestroyed();
              return;
          }
      } else{
          // A sound plays unless the key is KEY_NUM5, 21 or ACTION_FIRE while selectedIndex is 5;
          // pressing the last main button that way stays silent.
          if(key != Canvas.KEY_NUM5 && key != 21 && key != Widget.ACTION_FIRE || selectedIndex != 5)
              ImageSlicer.playSound(1); 
          // On the splash, any key moves on through showNextScreen.
          if(ready && splashShown){
              showNextScreen();
              return;
          }
          if(!splashShown){
              if(inviting){
                  switch(key){
                  case Widget.ACTION_FIRE:
                  case Canvas.KEY_NUM5:
                      // A fresh TextBox, with at most 20 characters and the PHONENUMBER
                      // constraint, is built on every press. Its prefilled text is also copied
                      // into phoneNumber, so the form shows it until commandAction replaces it.
                      phoneInput = null;
                      if(phoneInput == null){
                          phoneInput = new TextBox("", "", 20, TextField.PHONENUMBER);
                          phoneInput.addCommand(okCommand);
                          phoneInput.addCommand(backCommand);
                          phoneInput.setCommandListener(this);
                      }
                      if(phoneNumber.length() > 0)
                          phoneNumber.delete(0, phoneNumber.length());
                      phoneInput.setString("13");
                      phoneNumber.append(phoneInput.getString());
                      ImageSlicer.app.display.setCurrent(phoneInput);
                      break;

                  case 21:
                      // Exactly 11 digits are needed. A failed parse in commandAction leaves "0",
                      // which fails this check.
                      if(phoneNumber.length() == 11){
                          TaskThread task = new TaskThread(this, 9, null);
                          task.start();
                      } else {
                          new MessageBox().showAlert("提示", "请您检查输入的手机号码。");
                      }
                      break;

                  case 22:
                      inviting = false;
                      break;

                  default:
                      break;
                  }
                  repaint();
                  serviceRepaints();
                  return;
              }
              if(timedOut || loading)
                  return;
              // Key 21 fires the selected button in either column. Key 22 acts only outside the
              // main column: it sends a left key to menuView and then returns focus to button 0
              // from a side button, or to button 3 from a toggle.
              if(selectedIndex <= mainButtonCount - 1){
                  if(key == 21)
                      onButtonAction(buttons[selectedIndex], 0);
              } else if(selectedIndex > mainButtonCount - 1)
                  if(key == 21)
                      onButtonAction(buttons[selectedIndex], 0);
                  else if(key == 22){
                      // Saved before menuView.handleKey, which may move focus and so change
                      // selectedIndex through focusChanged.
                      byte previousIndex = selectedIndex;
                      menuView.handleKey(Widget.KEY_LEFT);
                      if(previousIndex < mainButtonCount + 2){
                          if(buttons[0].isSelectable())
                              menuView.focusChild(buttons[0]);
                      } else if(buttons[3].isSelectable())
                          menuView.focusChild(buttons[3]);
                  }
              // Without the badge, button 1 sits above button 0, so index order no longer matches
              // screen order. Moves between the top buttons are set by hand, including the wrap
              // between button 1 and the last button.
              if(!ImageSlicer.settings.showBadge){
                  // Rows from the top are 1, 0, 2, 3, 4 and 5. Down from 0 goes to 2, or 3 when 2
                  // is hidden; up from 1 wraps to 5; down from 5 wraps to 1; up from 2 goes to 0,
                  // or 1 when 0 is hidden.
                  if(key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM8 || key == Widget.KEY_UP || key == Widget.KEY_DOWN){
                      if(buttons[0].hasFocus()){
                          menuView.focusChild(buttons[key != Canvas.KEY_NUM2 && key != Widget.KEY_UP ? 
                                      buttons[2].visible ? 2 : 3
                                      : 1]);
                          return;
                      }
                      if(buttons[1].hasFocus()){
                          menuView.focusChild(buttons[key != Canvas.KEY_NUM2 && key != Widget.KEY_UP ? 
                                      buttons[0].visible ? 0 : 
                                      buttons[2].visible ? 2 : 3
                                      : mainButtonCount - 1]);
                          return;
                      }
                      if(buttons[mainButtonCount - 1].hasFocus() 
                          && (key == Canvas.KEY_NUM8 || key == Widget.KEY_DOWN)){
                          menuView.focusChild(buttons[1]);
                          return;
                      }
                      if(buttons[2].hasFocus() 
                          && (key == Canvas.KEY_NUM2 || key == Widget.KEY_UP)){
                          menuView.focusChild(buttons[buttons[0].visible ? 0 : 1]);
                          return;
                      }
                  }
                  if(timedOut || loading)
                      return;
                  // Inside the side column, up from the first side button wraps to the second and
                  // down from the second wraps to the first. Among the toggles, up from the first
                  // pair goes to the visible member of the second pair and down from the second
                  // pair goes back to the first. Every other key goes to menuView.
                  if(key == Widget.KEY_UP){
                      if(buttons[mainButtonCount].hasFocus()){
                          menuView.focusChild(buttons[mainButtonCount + 1]);
                          return;
                      }
                      if(buttons[mainButtonCount + 2].hasFocus() || buttons[mainButtonCount + 3].hasFocus()){
                          if(buttons[mainButtonCount + 4].visible){
                              menuView.focusChild(buttons[mainButtonCount + 4]);
                              return;
                          }
                          if(buttons[mainButtonCount + 5].visible){
                              menuView.focusChild(buttons[mainButtonCount + 5]);
                              return;
                          }
                      }
                  }
                  if(key == Widget.KEY_DOWN){
                      if(buttons[mainButtonCount + 1].hasFocus()){
                          menuView.focusChild(buttons[mainButtonCount]);
                          return;
                      }
                      if(buttons[mainButtonCount + 4].hasFocus() || buttons[mainButtonCount + 5].hasFocus()){
                          if(buttons[mainButtonCount + 2].visible){
                              menuView.focusChild(buttons[mainButtonCount + 2]);
                              return;
                          }
                          if(buttons[mainButtonCount + 3].visible){
                              menuView.focusChild(buttons[mainButtonCount + 3]);
                              return;
                          }
                      }
                  }
                  menuView.handleKey(key);
              } else {
                  if(timedOut || loading)
                      return;
                  // Same column wrap rules as in the no-badge branch; with the badge the index
                  // order already matches screen order, so the top buttons need no hand-set moves.
                  if(key == Widget.KEY_UP){
                      if(buttons[mainButtonCount].hasFocus()){
                          menuView.focusChild(buttons[mainButtonCount + 1]);
                          return;
                      }
                      if(buttons[mainButtonCount + 2].hasFocus() || buttons[mainButtonCount + 3].hasFocus()){
                          if(buttons[mainButtonCount + 4].visible){
                              menuView.focusChild(buttons[mainButtonCount + 4]);
                              return;
                          }
                          if(buttons[mainButtonCount + 5].visible){
                              menuView.focusChild(buttons[mainButtonCount + 5]);
                              return;
                          }
                      }
                  }
                  if(key == Widget.KEY_DOWN){
                      if(buttons[mainButtonCount + 1].hasFocus()){
                          menuView.focusChild(buttons[mainButtonCount]);
                          return;
                      }
                      if(buttons[mainButtonCount + 4].hasFocus() || buttons[mainButtonCount + 5].hasFocus()){
                          if(buttons[mainButtonCount + 2].visible){
                              menuView.focusChild(buttons[mainButtonCount + 2]);
                              return;
                          }
                          if(buttons[mainButtonCount + 3].visible){
                              menuView.focusChild(buttons[mainButtonCount + 3]);
                              return;
                          }
                      }
                  }
                  menuView.handleKey(key);
              }
              return;
          }
      }
  }

  private void showNextScreen(){
      // Account data under 11 bytes while the login count is below 4 sends the room screen to
      // state 9. Otherwise, session data under 16 bytes gives state 0, and only with both present
      // is the room screen started directly.
      if((ImageSlicer.settings.accountData == null || ImageSlicer.settings.accountData.length < 11) && ImageSlicer.settings.loginCount < 4){
          world.roomScreen.state = 9;
          world.roomScreen.show();
          ready = true;
      } else if(ImageSlicer.settings.sessionData == null || ImageSlicer.settings.sessionData.length < 16){
          world.roomScreen.state = 0;
          world.roomScreen.show();
          ready = true;
      } else {
          world.roomScreen.start();
      }
  }

  public final void onStringEvent(int i, String text){
  }

  public final void onLongEvent(long value){
  }

  public final boolean onPacket(int id, Packet packet)  {
      // Only the invite reply id is handled; false is returned for every packet.
      switch(id){
      case -2097151940: 
          onInviteResponse(packet);
          break;
      default:
          break;
      }
      return false;
  }

  public final void onReady(){
      // Clearing splashShown with ready set sends paint to the menu branch; setActive shows the
      // main column before the blink loop starts.
      ready = true;
      splashShown = false;
      loadingImage = null;
      world.roomScreen.state = -1;
      ImageSlicer.loadingPanel.hide();
      setActive(true);
      startAnimation();
      world.display.setCurrent(this);
  }

  public final void onIdle(){
  }

  public final void onLongValue(int i, long value){
  }

  private void startAnimation(){
      // The flag is set before the thread starts, so a second call made in the meantime returns
      // here and no second loop is started.
      if(animating)
          return;
      animating = true;
      (new TaskThread(this, 11, null)).start();
  }

  public final void hideNotify()
  {
      // The blink thread notices within one 200 ms sleep and ends.
      animating = false;
  }

  private void showInviteInput(){
      inviting = true;
      // The commands are created once and attached again to each new TextBox built in handleKey.
      if(okCommand == null)
          okCommand = new Command("确定", Command.OK, 2);
      if(backCommand == null)
          backCommand = new Command("返回", Command.CANCEL, 1);
      // The input row sits one line below the prompt, which is drawn at y 32.
      inputY = 32 + Style.lineHeight;
      repaint();
      serviceRepaints();
  }

  public final void commandAction(Command command, Displayable displayable){
      // Any command from the text box first empties phoneNumber, so cancelling leaves it empty and
      // the form's 11-digit check fails.
      if(displayable == phoneInput) {
          if(phoneNumber.length() > 0)
              phoneNumber.delete(0, phoneNumber.length());
          if(command == okCommand){
              long number = 0L;
              try {
                  // Parsing as a long drops leading zeros, so "0123" is stored as "123"; any text
                  // that is not a number leaves 0, stored as "0".
                  number = Long.parseLong(phoneInput.getString().trim());
              }
              catch(Exception _ex) { }
              phoneNumber.append(String.valueOf(number));
          }
          ImageSlicer.app.display.setCurrent(this);
      }
      if(command == returnCommand)
          world.display.setCurrent(this);
  }

  private boolean sendInvite(){
          // The number's bytes are written from offset 26, so 11 digits end at offset 37, inside
          // the 48-byte packet. The packet is built before the connection check.
          Packet packet = new Packet(48);
          packet.putInt(0, 50331708);
          packet.putInt(4, 40);
          packet.putInt(8, 2030032);
          packet.putInt(12, 682);
          packet.putShort(16, (short) 46);
          packet.putShort(18, (short) 2);
          packet.putInt(20, 20017);
          packet.putShort(24, (short) 0);
          packet.putBytes(26, phoneNumber.toString().getBytes(), phoneNumber.toString().getBytes().length);
          if(!ImageSlicer.isConnected())
              return false;
          // Routing the connection's packets to this screen lets the reply reach onPacket and
          // onInviteResponse.
          world.connection.listener = this;
          if(!world.connection.send(packet, -1))
              return false;
      return true;
  }

  private void onInviteResponse(Packet packet){
      MessageBox dialog = new MessageBox();
      // An int of 1 at offset 8 means failure. The loading panel is hidden when dialog id 2 is
      // answered, not here.
      if(packet.getInt(8) == 1)
          dialog.showText("提示", "邀请失败，请检查被输入的邀请好友号码。", this, 2, "返回", 1);
      else {
          // the number comes back as ASCII digits, terminated by a zero byte
          String number = "";
          // Reading stops at byte 32 or at the first byte that is zero or negative; for example,
          // bytes 49, 50, 0 give "12".
          for(int i = 12; i < 32 && packet.getByte(i) > 0; i++)
              number = number + String.valueOf(packet.getByte(i) - 48);

          // The digits are checked against the text at offset 32 to choose between the success and
          // failure dialogs.
          if(Style.matches(packet.getString(32, 140), number))
              dialog.showText("发送成功", "邀请发送成功。", this, 2, "返回", 1);
          else
              dialog.showText("发送失败", "邀请发送失败。", this, 2, "返回", 1);
          ImageSlicer.loadingPanel.hide();
      }
  }

  private void loadResources(int mode){
      // A first launch loads only the loading image, title and splash, then clears firstLaunch, so
      // the next call builds the menu instead.
      if(world.firstLaunch){
          loadingImage = ImageSlicer.loadImage(getClass().getResourceAsStream("/splashres.png"), 2);
          titleImage = ImageSlicer.loadImage(getClass().getResourceAsStream("/splashres.png"), 0);
          try
          {
              splashImage = Image.createImage("/splash.png");
          } 
          catch(Exception _ex) { }
          // The shift binds looser than the minus, so the title is centred: a 100 by 40 title
          // lands at (38, 154), 10 pixels above the bottom.
          titleX = (176 - titleImage.getWidth() >> 1);
          titleY = (204 - titleImage.getHeight() - 10);
          world.firstLaunch = false;
          return;
      }
      int buttonWidth;
      int buttonHeight;
      try {
          // Set before slicing, because the sheet widths and the buttons array are both computed
          // from it.
          mainButtonCount = 6;
          if(resourceImages == null)
              resourceImages = ImageSlicer.loadImages(getClass().getResourceAsStream("/splashres.png"));
          if(MessageBox.buttonImage == null)
              MessageBox.buttonImage = resourceImages[3];
          if(MessageBox.buttonFocusImage == null)
              MessageBox.buttonFocusImage = resourceImages[4];
          if(ImageSlicer.scrollBarImage == null)
              ImageSlicer.scrollBarImage = resourceImages[13];
          if(ImageSlicer.arrowImage == null)
              ImageSlicer.arrowImage = resourceImages[12];
          if(ImageSlicer.cornerImage == null)
              ImageSlicer.cornerImage = resourceImages[11];
          if(ImageSlicer.headerImage == null)
              ImageSlicer.headerImage = resourceImages[14];
          Image image = resourceImages[6];
          // The main sheet is cut into mainButtonCount columns and 2 rows; slices [j][0] and
          // [j][1] go to one button.
          buttonWidth = image.getWidth() / mainButtonCount;
          buttonHeight = image.getHeight();
          mainButtonImages = ImageSlicer.sliceGrid(image, buttonWidth, buttonHeight, mainButtonCount, 2, resourceImages[5]);
          Image image1 = resourceImages[1];
          // The side sheet is cut 2 by 2, and both toggle sheets are cut with the side sheet's
          // cell size.
          int cellWidth = image1.getWidth() / 2;
          int cellHeight = image1.getHeight() / 2;
          sideButtonImages = ImageSlicer.sliceGrid(image1, cellWidth, cellHeight, 2, 2);
          firstToggleImages = ImageSlicer.sliceGrid(resourceImages[8], cellWidth, cellHeight, 2, 2);
          secondToggleImages = ImageSlicer.sliceGrid(resourceImages[9], cellWidth, cellHeight, 2, 2);
          softKeyImage = resourceImages[7];
          softKeyWidth = softKeyImage.getWidth() / 3;
          softKeyHeight = softKeyImage.getHeight();
      }
      catch(Exception _ex) {
          // Any failure returns before menuView and buttons are built.
          return;
      }
      menuView = new HandView(this);
      menuView.setFlags(Widget.MANAGE_FOCUS_VERTICAL);
      Rect rect = new Rect(0, 0);
      // Centres the main column: with 80 by 24 buttons, x is 48, the column starts at y 30, and
      // the six rows sit at 30, 54, ... 150.
      rect.x = (176 - buttonWidth) / 2;
      rect.y = (204 - buttonHeight * mainButtonCount) / 2;
      rect.width = buttonWidth;
      rect.height = buttonHeight;
      // 12 buttons: 0 to 5 main, 6 and 7 side, 8 to 11 two toggle pairs. Appending in this order
      // keeps menuView's focus index equal to the array index.
      buttons = new Button[mainButtonCount + 2 + 4];
      for(int j = 0; j < mainButtonCount; j++){
          buttons[j] = new Button(rect);
          // Buttons 0 and 1 take slices 1 and 0, so after setActive's swap without the badge the
          // top row shows slice 0.
          buttons[j].setImages(mainButtonImages[j < 2 ? 1 - j : j][0], mainButtonImages[j < 2 ? 1 - j : j][1], null, null);
          buttons[j].visible = false;
          menuView.append(buttons[j]);
          rect.y += buttonHeight;
      }

      // the side column overlaps the main column by 3 pixels and is kept on screen
      rect.x = rect.x + buttonWidth - 3;
      // For example, x 48 and width 80 give 125, and 125 + 80 = 205 exceeds 176, so x becomes 96.
      if(rect.x + buttonWidth > 176)
          rect.x = 176 - buttonWidth;
      rect.y = buttons[0].getY();
      for(int j = mainButtonCount; j < buttons.length - 4; j++){
          buttons[j] = new Button(rect);
          buttons[j].setImages(sideButtonImages[j - mainButtonCount][0], sideButtonImages[j - mainButtonCount][1], null, null);
          buttons[j].visible = false;
          menuView.append(buttons[j]);
          rect.y += buttonHeight;
      }

      // The first toggle pair sits on button 3's row and the second one row lower; both members of
      // a pair share one position, so only the visible member is seen.
      rect.y = buttons[3].getY();
      for(int j = mainButtonCount + 2; j < buttons.length; j++)
      {
          if(j == mainButtonCount + 4)
              rect.y += buttonHeight;
          buttons[j] = new Button(rect);
          if(j < mainButtonCount + 4)
              buttons[j].setImages(firstToggleImages[j - mainButtonCount - 2][0], firstToggleImages[j - mainButtonCount - 2][1], null, null);
          else
              buttons[j].setImages(secondToggleImages[j - mainButtonCount - 4][0], secondToggleImages[j - mainButtonCount - 4][1], null, null);
          buttons[j].visible = false;
          menuView.append(buttons[j]);
      }
      // Tells menuView which raw key code is FIRE on this device.
      menuView.fireKey = getKeyCode(Canvas.FIRE);
      menuView.setListener(this);
      menuView.layout();
      // Only mode 2 shows the menu at once; other modes wait for setActive, which onReady calls.
      if(mode == 2)
          setActive(true);
  }
}
