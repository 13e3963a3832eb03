/*
 * Runs the 176 by 204 pixel table screen of a four-seat card game in which cards are laid in suit
 * sequences on four stacks. On its first call, startGame loads the sprite sheets into static
 * fields and builds a widget tree: a HandView holding the action panel, the card row and the menu
 * row. Each paint then draws the table, seat frames, stacks, timer, names, folded cards, widgets
 * and popups from the GameState this canvas creates and shares. Key and widget events converge on
 * onButtonClicked, which drives GameState. onTick and resetTimer share a 30-second turn countdown
 * guarded by tickLock.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import room.GLWorld;

public final class TableCanvas extends Canvas implements GameController, WidgetListener, CommandListener {
	/**
	 * Filled once by loadImages from gameres.png. The indices used are 0 stack sliver, 1 card cell
	 * sheet, 2 chat icon, 3 table, 4 action buttons, 5 selection frame, 6 menu icons, 7 menu tile,
	 * 8 card back, 9 card faces, 10 seat marks and 11 popup.
	 */
	public static Image[] gameImages;
	/**
	 * Static, so images and widgets are built by the first startGame call only; later calls just
	 * reset the round.
	 */
	private static boolean initialized = false;
	private static final int[] keyCodes = { 10, 11, 12, 13 };
	/**
	 * Size of one hand card cell, taken as a fourteenth of the width and a quarter of the height
	 * of sheet 1.
	 */
	public static int cellWidth;
	public static int cellHeight;
	private static int cardWidth;
	private static int cardHeight;

	private static int menuButtonWidth;
	private static int menuButtonHeight;
	private static int tileWidth;
	private static int tileHeight;
	private static int actionButtonWidth;
	private static int actionButtonHeight;
	private static int faceWidth;
	public GameHost roomScreen;
	public HandView handView;
	public FocusGroup menuRow;
	public FocusGroup actionPanel;
	public Button[] menuButtons;
	public Button[] actionButtons;
	public CardGrid cardRow;
	public boolean popupOpen = false;
	public ChatWindow chatWindow;
	public boolean chatOpen;
	public int blinkTick;
	public boolean chatAlert;
	/**
	 * Indexes timerPositions in drawTimer and repaintRegion(31). startGame sets it to 1, and the
	 * value 1 also enables the card-selection handling in onButtonClicked and keyReleased.
	 */
	public int phase;
	private GLWorld world;
	private Display display;
	private Image[] handFrames;
	private Rect[] seatPositions;
	private Rect[] nameSpots;
	private Image[][] menuIcons;
	private Image[] tileImages;
	private Image[][] actionImages;
	private Image[] markImages;
	private Image popupImage;
	private Image chatIcon;

	private GameState gameState;
	private Image stackImage;
	private Image[][] cardImages;
	private Image backImage;
	private Image selectImage;
	private Image tableImage;
	private Command okCommand = null;
	private Command cancelCommand = null;
	private Form exitForm;
	private ChoiceGroup exitChoice = null;
	private Form settingsForm;
	private ChoiceGroup settingsChoice;
	public boolean roundActive;
	public Rect[] timerPositions;
	/**
	 * Counts down from 30 in onTick. drawTimer treats exactly 30 as "not running" and draws
	 * nothing.
	 */
	private int secondsLeft;
	/**
	 * Zero means no tick has been seen since the last resetTimer. The next onTick then only
	 * records a baseline.
	 */
	private long lastTickTime = 0L;
	private long leftoverMillis = 0L;
	/**
	 * Guards lastTickTime, leftoverMillis and secondsLeft, which onTick and resetTimer change
	 * together.
	 */
	private Object tickLock;
	private String timerText;

	public TableCanvas(GLWorld world, GameHost host) {
		this.world = world;
		// Display.getDisplay needs the MIDlet, so GLWorld is passed both to the constructor and to
		// it here.
		display = Display.getDisplay(world);
		roomScreen = host;
		gameState = new GameState(this);
		tickLock = new Object();
		timerPositions = new Rect[4];
		Style.setup(this, true);
	}

	/**
	 * Uses the host's room image when present, otherwise roomres.png. cardWidth is a quarter of
	 * that sheet's width, while handFrames cuts it into five frames: for a 200-pixel-wide sheet
	 * cardWidth is 50 but each frame is 40.
	 */
	private final void loadImages() throws IOException {
		Image cardSheet = roomScreen.roomImage != null ? roomScreen.roomImage : ImageSlicer
				.loadImage(this.getClass().getResourceAsStream("/roomres.png"), 4);

		cardWidth = cardSheet.getWidth() / 4;
		cardHeight = cardSheet.getHeight();
		handFrames = ImageSlicer.sliceRow(cardSheet, cardSheet.getWidth() / 5, cardSheet.getHeight(), 5, 0);
		gameImages = ImageSlicer.loadImages(this.getClass().getResourceAsStream("/gameres.png"));
		Image cellSheet = gameImages[1];
		cellWidth = cellSheet.getWidth() / 14;
		cellHeight = cellSheet.getHeight() / 4;
		// Each tile is painted onto the same green that paint uses for the background, so any
		// transparent pixels of the tile match the table.
		tileImages = new Image[2];
		Image tileSheet = gameImages[7];
		tileWidth = tileSheet.getWidth() / 2;
		tileHeight = tileSheet.getHeight();
		for (int i = 0; i < 2; i++) {
			tileImages[i] = Image.createImage(tileWidth, tileHeight);
			Graphics g = tileImages[i].getGraphics();
			g.setColor(0x66C473);
			g.fillRect(0, 0, tileWidth, tileHeight);
			// Shifting the sheet left by i tile widths puts tile i into the new image.
			g.drawImage(tileSheet, -i * tileWidth, 0, Graphics.TOP | Graphics.LEFT);
		}

		Image buttonSheet = gameImages[6];
		menuButtonWidth = buttonSheet.getWidth() / 6;
		menuButtonHeight = buttonSheet.getHeight() / 2;
		// Six columns by two rows. The first index (0 to 5) selects the icon for menu buttons 1 to
		// 6, and the second index picks the row passed to setImages.
		menuIcons = ImageSlicer.sliceGrid(buttonSheet, menuButtonWidth,
				menuButtonHeight, 6, 2);
		Image actionSheet = gameImages[4];
		actionButtonWidth = actionSheet.getWidth() / 4;
		actionButtonHeight = actionSheet.getHeight() / 3;
		// Four columns by three rows. actionImages[i] supplies the three images of action button
		// i.
		actionImages = ImageSlicer.sliceGrid(actionSheet, actionButtonWidth,
				actionButtonHeight, 4, 3);
		Image markSheet = gameImages[10];
		markImages = ImageSlicer.sliceRow(markSheet, markSheet.getWidth() / 2,
				markSheet.getHeight(), 2, 0);

		chatIcon = gameImages[2];
		popupImage = gameImages[11];
		stackImage = gameImages[0];

		Image faceSheet = gameImages[9];
		faceWidth = faceSheet.getWidth() / 13;
		// Thirteen ranks across and four suits down, so drawFolded draws card code c from
		// cardImages[c % 13][c / 13].
		cardImages = ImageSlicer.sliceGrid(faceSheet, faceWidth,
				faceSheet.getHeight() / 4, 13, 4);
		backImage = gameImages[8];
		selectImage = gameImages[5];
		tableImage = gameImages[3];
		System.gc();
	}

	/**
	 * Returns false when image loading threw, but construction still continues. Every call resets
	 * the round and the timer and moves focus according to watching or started.
	 */
	public final boolean startGame() {
		Rect bounds;
		int x;
		boolean initStatus = true;

		if (!initialized) {
			try {
				loadImages();
			} catch (Exception e) {
				initStatus = false;
			}
			bounds = new Rect(0, 0);
			handView = new HandView(this);

			bounds.set(0, 0, 176, 2 * cellHeight);
			// Thirteen cells spanning the full width and two cell rows in height. This leaves room
			// for the two-row layout that layoutHand uses for hands over nine cards.
			cardRow = new CardGrid(bounds, 13);
			cardRow.itemCount = 13;
			cardRow.looping = false;
			cardRow.setListener(this);
			// GameState and the grid share the same Card objects from here on, so GameState's
			// changes to handCards show up in the grid.
			gameState.handCards = cardRow.cards;
			x = 0;
			// Cards start hidden and side by side at x = i * cellWidth. layoutHand moves them to
			// their real positions later.
			for (int i = 0; i < gameState.handCards.length; i++) {
				bounds.set(x, 0, cellWidth, cellHeight);
				gameState.handCards[i].setCard(54, bounds, true);
				gameState.handCards[i].visible = false;
				gameState.handCards[i].setListener(this);
				cardRow.append(gameState.handCards[i]);
				x += cellWidth;
			}
			// Each of the four stacks keeps two end cards. drawStacks treats the codes of [0] and
			// [1] as the range laid so far.
			gameState.stacks = new Card[4][2];

			for (int i = 0; i < 8; i++) {
				gameState.stacks[i / 2][i % 2] = new Card(this);
			}
			// setup menuButtons
			bounds.set(0, 204 - menuButtonHeight, 176, menuButtonHeight);
			menuRow = new FocusGroup(bounds);
			menuRow.looping = false;
			menuRow.setListener(this);
			menuButtons = new Button[7];

			bounds.x = 0;
			bounds.y = 204 - tileHeight;
			bounds.width = tileWidth;
			bounds.height = tileHeight;
			// Button 0 is the collapsed menu tile at the bottom left. setMenuEnabled shows either
			// it or buttons 1 to 6, never both.
			menuButtons[0] = new Button(bounds);
			menuButtons[0].setImages(tileImages[1], tileImages[0], tileImages[1], null);
			menuRow.append(menuButtons[0]);
			menuButtons[0].visible = true;
			menuButtons[0].focusable = true;
			// Icons 1 to 6 sit edge to edge from x = 0, so the menu strip is six menuButtonWidth
			// wide.
			for (int i = 1; i < menuButtons.length; i++) {
				bounds.x = (i - 1) * menuButtonWidth;
				bounds.y = 204 - menuButtonHeight;
				bounds.width = menuButtonWidth;
				bounds.height = menuButtonHeight;
				menuButtons[i] = new Button(bounds);
				menuButtons[i].setImages(menuIcons[i - 1][0], menuIcons[i - 1][1],
						null, null);
				menuButtons[i].visible = true;
				menuRow.append(menuButtons[i]);
			}
			// setup actionButtons
			bounds.set(0, 0, 176, 204);
			// The panel's bounds span the whole screen; each button gets its own bounds below and
			// starts hidden.
			actionPanel = new FocusGroup(bounds);
			actionPanel.looping = false;
			actionPanel.setListener(this);
			actionButtons = new Button[4];

			for (int i = 0; i < actionButtons.length; i++) {
				actionButtons[i] = new Button();
				actionButtons[i].setImages(actionImages[i][0], actionImages[i][1], null,
						actionImages[i][2]);
				actionButtons[i].visible = false;
				actionPanel.append(actionButtons[i]);
			}

			// Puts the action row just above the bottom seat frame and two card rows, with a
			// 1-pixel gap. For example, cardHeight 40, cellHeight 30 and actionButtonHeight 20
			// give 204 - 40 - 60 - 20 - 1 = 83.
			int actionRow = 204 - cardHeight - 2 * cellHeight
					- actionButtonHeight - 1;

			bounds.set((176 - actionButtonWidth) / 2, actionRow,
					actionButtonWidth, actionButtonHeight);
			actionButtons[0].setBoundsFrom(bounds); // start

			// Play and fold share the same slot left of the centre line at 88. updateActionButtons
			// shows at most one of them, and hint sits immediately right of the centre.
			x = 88 - actionButtonWidth;
			bounds.set(x, actionRow, actionButtonWidth, actionButtonHeight);
			actionButtons[1].setBoundsFrom(bounds); // play
			actionButtons[2].setBoundsFrom(bounds); // fold
			bounds.set(x + actionButtonWidth, actionRow, actionButtonWidth,
					actionButtonHeight);
			actionButtons[3].setBoundsFrom(bounds); // hint
			// setup seat positions
			seatPositions = new Rect[4];
			seatPositions[0] = new Rect(176 - cardWidth, (204 - cardHeight) / 2);
			seatPositions[1] = new Rect((176 - cardWidth) / 2, 204 - cardHeight);
			seatPositions[2] = new Rect(0, (204 - cardHeight) / 2);
			seatPositions[3] = new Rect((176 - cardWidth) / 2, 0);

			// place timers relative to seat positions
			timerPositions[0] = new Rect(seatPositions[0].x + 2,
					seatPositions[0].y - Style.fontHeight, Style.fontHeight, Style.fontHeight + 2);
			timerPositions[1] = new Rect(seatPositions[1].x + cardWidth
					+ Style.font.stringWidth("00"), seatPositions[1].y,
					Style.fontHeight, Style.fontHeight + 2);
			timerPositions[2] = new Rect(seatPositions[2].x + 2,
					seatPositions[2].y - Style.fontHeight, Style.fontHeight, Style.fontHeight + 2);
			timerPositions[3] = new Rect(seatPositions[3].x + cardWidth
					+ Style.font.stringWidth("00"), seatPositions[3].y,
					Style.fontHeight, Style.fontHeight + 2);

			// establish positions of seat names
			nameSpots = new Rect[4];
			// Names go below the frame for side seats and to the right of it for top and bottom
			// seats.
			nameSpots[0] = new Rect(seatPositions[0].x + 2,
					seatPositions[0].y + cardHeight);
			nameSpots[1] = new Rect(seatPositions[1].x + cardWidth,
					seatPositions[1].y);
			nameSpots[2] = new Rect(seatPositions[2].x + 2,
					seatPositions[2].y + cardHeight);
			nameSpots[3] = new Rect(seatPositions[3].x + cardWidth,
					seatPositions[3].y);

			// Children are added in the order action panel, card row, menu row.
			handView.append(actionPanel);
			handView.append(cardRow);
			handView.append(menuRow);

			// Both commands have type OK, so commandAction tells them apart only by identity.
			okCommand = new Command("确定", Command.OK, 1);
			cancelCommand = new Command("取消", Command.OK, 2);
			initialized = true;
		}
		roundActive = true;
		resetTimer();
		phase = 1;

		// Index 1 is the bottom seat, which the code treats as the local player (folded cards,
		// allowWatch, the user-info flag).
		gameState.players[1].roundPoints = 0;
		// reset table
		cardRow.itemCount = 0;
		disableCards();
		gameState.resetStacks();
		gameState.exitRequests = 0;
		gameState.roundFlag = false;
		chatAlert = false;

		actionButtons[1].visible = false; // play
		actionButtons[2].visible = false; // fold
		actionButtons[3].visible = false; // hint

		gameState.resetRound();
		popupOpen = false;

		// After hiding the menu, watchers get focus on the menu row and players not yet started
		// get the start button. A started player's focus is left unchanged.
		setMenuEnabled(false);
		if (gameState.watching) {
			actionButtons[0].visible = false;
			handView.focusChild(menuRow);
		} else if (!gameState.started) {
			actionButtons[0].visible = true; // start
			actionButtons[0].focusable = true;
			handView.focusChild(actionPanel);
			actionPanel.focusFirst();
		}
		return initStatus;
	}

	/**
	 * Seats outside 1 to 4 are rejected before the table is reset. Holding the gameState monitor
	 * keeps join and reset together against other code locking gameState.
	 */
	public final boolean joinGame(Move data) {
		synchronized (gameState) {
			int seat;
			if ((seat = gameState.join(data)) <= 0 || seat > 4) {
				return false;
			}
			if (!startGame()) {
				return false;
			}
		}
		roomScreen.game = gameState;
		initChat();
		return true;
	}

	/**
	 * Later draws overlay earlier ones: background and table, seat frames with status marks,
	 * stacks, timer, names, folded cards, widgets, chat icon and finally the popup.
	 */
	public final void paint(Graphics g) {
		g.setFont(Style.font);
		g.setColor(0x66C473);
		g.fillRect(0, 0, 176, 204);
		// Centres the table image on the screen centre 88, 102.
		g.drawImage(tableImage, 88, 102, Graphics.HCENTER | Graphics.VCENTER);

		for (int i = 0; i < 4; i++) {
			g.drawImage(handFrames[gameState.players[i].avatarIndex % 2],
					seatPositions[i].x, seatPositions[i].y, Graphics.TOP | Graphics.LEFT);
			// Status 2 shows mark 0 and status 5 shows mark 1, both aligned to the bottom of the
			// frame by mark 0's height.
			if (gameState.players[i].status == 2)
				g.drawImage(markImages[0], seatPositions[i].x,
						seatPositions[i].y + cardHeight - markImages[0].getHeight(),
						Graphics.TOP | Graphics.LEFT);
			else if (gameState.players[i].status == 5)
				g.drawImage(markImages[1], seatPositions[i].x,
						seatPositions[i].y + cardHeight - markImages[0].getHeight(),
						Graphics.TOP | Graphics.LEFT);
		}

		drawStacks(g);
		if (roundActive) {
			drawTimer(g);
		}
		drawNames(g);
		drawFolded(g);
		if (handView != null) {
			handView.paint(g);
		}

		// blinkTick rises once per second while the alert is on, so the icon shows for one second
		// and hides for the next.
		if (chatAlert && blinkTick % 2 == 0) {
			g.drawImage(chatIcon, 174, 2, Graphics.TOP | Graphics.RIGHT);
		}
		if (popupOpen) {
			drawPopup(g);
		}
	}

	/**
	 * Listener id 2 routes the answer to the leave branch of onDialogResult.
	 */
	public final void confirmExit() {
		new MessageBox().showConfirm("提示", "你是否要退出旁观，返回大厅？", this, 2);
	}

	private final void showExitForm() {
		exitForm = new Form("退出提示");
		exitForm.addCommand(okCommand);
		exitForm.addCommand(cancelCommand);
		exitForm.setCommandListener(this);
		String[] items = { "请求退出", "托管退出" };
		exitChoice = new ChoiceGroup(null, Choice.EXCLUSIVE, items, null);
		for (int i = exitForm.size() - 1; i >= 0; i--) {
			exitForm.delete(i);
		}
		String label;
		// With three or more exit requests already made, the choice is not appended. Only
		// auto-exit text is shown, and OK then takes the auto-exit path in commandAction.
		if (gameState.exitRequests < 3) {
			label = "‘请求退出’将向其他玩家发出退出请求，大家都同意后才能退出游戏；‘托管退出’可以直接退出游戏，系统将为您自动出牌。";
		} else {
			label = "很抱歉，您不能再请求退出了，但可以选择托管退出。选择后退出游戏，系统将为您自动出牌。您确定要托管退出吗？";
		}
		if (gameState.exitRequests < 3) {
			exitForm.append(exitChoice);
		}
		exitForm.append(label);
		display.setCurrent(exitForm);
	}

	public final void commandAction(Command command, Displayable screen) {
		playTap();
		if (command == okCommand) {
			// A request is sent only with fewer than three prior requests and the first option
			// selected. Any other OK on this form auto-exits.
			if (screen == exitForm) {
				if (gameState.exitRequests < 3
						&& exitChoice.getSelectedIndex() == 0) {
					gameState.requestExit();
					MessageBox msgBox = new MessageBox();
					msgBox.showInfo("游戏提示", "退出请求已经发送。", this);
				} else {
					gameState.autoExit();
					ImageSlicer.showStatus("正在发送托管退出消息。");
				}
			} else if (screen == settingsForm) {
				applySettings();
				display.setCurrent(this);
			}
			return;
		} else if (command == cancelCommand) {
			display.setCurrent(this);
			return;
		}
	}

	/**
	 * Listener ids: 2 confirms leaving, 5 leaves whatever the button, 4 confirms auto-exit, 3
	 * answers another player's exit request and 1 ends the round. The id 20060814 is shared by the
	 * user-info and help dialogs.
	 */
	public final void onDialogResult(int buttonId, int listenerId) {
		if (listenerId == 2) {
			if (buttonId == MessageBox.NO) {
				display.setCurrent(this);
			} else if (buttonId == MessageBox.YES) {
				// Stays at the table when gameState.leave reports failure. A CLOSED result ends
				// the round without calling leave.
				if (gameState.leave(false)) {
					endRound(true);
				} else {
					display.setCurrent(this);
				}
			} else if (buttonId == MessageBox.CLOSED) {
				endRound(true);
			}
			return;
		} else if (listenerId == 5) {
			if (gameState.leave(false)) {
				endRound(true);
			} else {
				display.setCurrent(this);
			}
			return;
		} else if (listenerId == 4) {
			if (buttonId == MessageBox.NO) {
				display.setCurrent(this);
			} else if (buttonId == MessageBox.YES) {
				gameState.autoExit();
				ImageSlicer.showStatus("正在发送托管退出消息。");
			}
			return;
		} else if (listenerId == 3) {
			// Starts false, so a closed dialog or any button other than YES is sent as a refusal.
			boolean agree = false;
			if (buttonId == MessageBox.NO) {
				agree = false;
			} else if (buttonId == MessageBox.YES) {
				agree = true;
			}
			gameState.replyExit(agree);
			display.setCurrent(this);
			return;
		} else if (listenerId == 1) {
			endRound(true);
			return;
		} else if (listenerId == 20060814) {
			// Only NO returns to the table. Other buttons leave the display as it is.
			if (buttonId == MessageBox.NO) {
				display.setCurrent(this);
			}
			return;
		}
	}

	public final void focusChanged(Object source, boolean focused) {
	}

	/**
	 * Notifies the host before finishing the state, then stops timer drawing and shows the room
	 * screen again.
	 */
	public final void endRound(boolean leaving) {
		roomScreen.onReturn();
		gameState.finish(leaving);
		roundActive = false;
		display.setCurrent(roomScreen);
		System.gc();
	}

	public final void widgetEvent(Object source, int action) {
		onButtonClicked(source, action);
	}

	/**
	 * Dispatches by source identity. Menu and action buttons come first, then up and down moves
	 * leaving the menu row or action panel, then card toggles. The card check is a separate if,
	 * not part of the else chain.
	 */
	public final void onButtonClicked(Object source, int action) {
		if (source instanceof Button) {
			if (source == menuButtons[0]) { // menu
				setMenuEnabled(true);
			} else if (source == menuButtons[1]) { // return
				setMenuEnabled(false);
			} else if (source == menuButtons[2]) { // chat
				showChat();
			} else if (source == menuButtons[3]) { // settings
				showSettings();
			} else if (source == menuButtons[4]) { // user
				// Lists right, left, top and bottom seats (indices 0, 2, 3, 1). Only the local
				// player's info is formatted with the flag set, and only when not watching.
				StringBuffer sb = new StringBuffer();
				sb.append("右：")
						.append('\n')
						.append(ImageSlicer.formatUserInfo(
								gameState.players[0].info, false))
						.append("\n\n左：").append('\n')
						.append(ImageSlicer.formatUserInfo(
								gameState.players[2].info, false))
						.append("\n\n上：").append('\n')
						.append(ImageSlicer.formatUserInfo(
								gameState.players[3].info, false))
						.append("\n\n下：").append('\n')
						.append(ImageSlicer.formatUserInfo(
								gameState.players[1].info, !gameState.watching));
				MessageBox msgBox = new MessageBox();
				msgBox.showText("用户信息", sb.append(" ").toString(), this, 20060814,
						"返回", 1);
			} else if (source == menuButtons[5]) {
				StringBuffer text = new StringBuffer();
				text.append("打法规则:")
						.append("\n")
						.append("1 发牌完毕后，持黑桃7的玩家先出牌，且第一张牌必须出黑桃7，之后按顺时针方向顺序进行。")
						.append("\n")
						.append("2 每个玩家必须跟出与桌面上已有的牌花色相同、点数相邻的牌张，这样的牌张称为活牌；另外，所有花色的7都是活牌。当一名玩家手上有活牌时，他必须出牌。")
						.append("\n")
						.append("3 当玩家手上没有活牌而又轮到他出牌时，他就必须扣下手中任意一张牌，这张牌由他自己选择。（应选择点数小的牌，因为分数按牌的点数大小计算）")
						.append("\n\n")
						.append("功能选项：")
						.append("\n")
						.append("返回：关闭系统菜单，返回游戏界面。")
						.append("\n")
						.append("聊天室：可以同参与游戏的玩家聊天。")
						.append("\n")
						.append("设置：游戏的功能设置。")
						.append("\n")
						.append("用户: 查看用户信息。")
						.append("\n")
						.append("帮助：游戏的使用方法。")
						.append("\n")
						.append("退出：返回到游戏大厅，游戏将会退出。")
						.append("\n")
						.append("快捷键：")
						.append("\n　0：开始")
						.append("\n　2：出牌/扣牌")
						.append("\n　3：提示")
						.append("\n　5：确定")
						.append("\n　6：进入聊天室")
						.append("\n　9：游戏帮助")
						.append("\n　*：声音开关")
						.append("\n　#：聊天开关 ");
				text.append("\n\n示例客服电话：\n000-00000000。\n\n")
						.append("示例客服信箱：\nsupport@mail.example。\n\n")
						.append("示例手机游戏主页：\nhttp://games.example。");
				MessageBox msgBox = new MessageBox();
				msgBox.showText("帮助", text.toString(), this, 20060814, "返回 ",
						1);
			} else if (source == menuButtons[6]) { // exit
				// Watchers get a leave confirmation, and players below the required number of
				// rounds get an alert. Otherwise, mid-hand players see the exit form and others a
				// leave confirmation. Focus is moved only after those last two cases.
				if (gameState.watching) {
					confirmExit();
					return;
				} else if (!gameState.canExit()) {
					MessageBox msgBox = new MessageBox();
					msgBox.showAlert("退出提示", "您还没有玩够比赛的盘数,现在不能退出.");
					return;
				} else {
					if (gameState.playing && !isHandDone()) {
						showExitForm();
					} else {
						MessageBox msgBox = new MessageBox();
						msgBox.showConfirm("提示", "正在等待游戏开始，您确定要退出吗？", this, 2);
					}
				}
				if (actionButtons[0].visible) {
					actionPanel.requestFocus();
				} else {
					cardRow.requestFocus();
				}
			}

			if (source == actionButtons[0]) { // start game
				// A sent ready makes the start button unfocusable, which also makes the 0-key
				// shortcut in keyReleased skip it.
				if (gameState.sendReady()) {
					actionButtons[0].focusable = false;
				}
			} else if (source == actionButtons[1]) { // play
				// Set before the attempt and left set even if playSelected fails. While true,
				// menu-row moves are ignored and paint draws the popup; startGame clears it.
				popupOpen = true;
				if (gameState.playSelected()) {
					actionButtons[1].visible = false;
					actionButtons[3].visible = false;
					cardRow.requestFocus();
				}
			} else if (source == actionButtons[2]) {
				popupOpen = true; // fold
				if (gameState.playSelected()) {
					actionButtons[2].visible = false;
					actionButtons[3].visible = false;
					cardRow.requestFocus();
				}
			} else if (source == actionButtons[3]) { // hint
				gameState.showHint();
			}
		} else if (source == menuRow) {
			if (CardGrid.KEY_UP == action) {
				// Ignored while the popup is open or when watching. Otherwise the menu closes and
				// focus goes to the previous child when not playing, or to the bottom hand row
				// when playing.
				if (popupOpen || gameState.watching) {
					return;
				}
				if (!gameState.playing) {
					setMenuEnabled(false);
					handView.focusPrevious();
				} else {
					setMenuEnabled(false);
					focusBottomRow();
				}
			} else if (CardGrid.KEY_DOWN == action) {
				// An action counts as available when start or fold is visible, or play is visible
				// and selectable. A down move then sends ACTION_BACK into the hand view instead of
				// jumping to the cards.
				boolean hasAction = actionButtons[0].visible
						|| actionButtons[2].visible
						|| (actionButtons[1].visible && actionButtons[1]
								.isSelectable());
				if (hasAction) {
					setMenuEnabled(false);
					handView.handleKey(Widget.ACTION_BACK);
				} else {
					if (popupOpen || gameState.watching) {
						return;
					}
					setMenuEnabled(false);
					focusTopRow();
				}
			}
		} else if (source == actionPanel) {
			if (CardGrid.KEY_UP == action) {
				handView.focusNext();
			} else if (CardGrid.KEY_DOWN == action) {
				// When not playing, the move goes to the next child with the first menu button
				// focused. When playing, it goes to the middle of the top hand row.
				if (!gameState.playing) {
					handView.focusNext();
					menuRow.setFocus(0);
				} else {
					focusTopRow();
				}
			}
		}
		// Outside phase 1 the selection is only refreshed. In phase 1, two or more selected cards
		// first collapse to the focused one. A highlighted, selected card then makes fold
		// focusable, and fold gets focus when foldFocus is 1. Otherwise play is made unfocusable
		// and the selection refreshed, or made focusable for a newly selected card, depending on
		// fold mode.
		if (source instanceof Card) {
			if (phase != 1)
				gameState.refreshSelection();
			else {
				if (hasMultipleSelected())
					flipSelectedCards();

				if (!((Card) source).highlighted || !((Card) source).selected
						|| actionButtons[2].focusable) {
					if (!gameState.foldMode) {
						if (!((Card) source).selected
								|| actionButtons[1].focusable) {
							actionButtons[1].focusable = false;
							gameState.refreshSelection();
						} else {
							actionButtons[1].focusable = true;
						}
					} else {
						actionButtons[2].focusable = false;
					}
				} else {
					actionButtons[2].focusable = true;
					if (gameState.foldFocus == 1)
						actionPanel.setFocus(2);

				}
				repaintRegion(32);
			}
		}
	}

	/**
	 * Watchers get no tap sound.
	 */
	public final void playTap() {
		if (!gameState.watching) {
			ImageSlicer.playSound(0);
		}
	}

	/**
	 * Status 1 raises the blinking chat alert unless the chat is open; status 2 records that the
	 * chat closed.
	 */
	public final void onStatusChange(int status) {
		if (status == 1) {
			if (!chatOpen) {
				chatAlert = true;
				repaintRegion(33);
			}
		} else if (status == 2) {
			chatOpen = false;
		}
	}

	/**
	 * Presses go to the widget tree, while keyReleased handles the shortcut keys separately, so
	 * one key can act through both paths.
	 */
	public final void keyPressed(int code) {
		code = ImageSlicer.mapKey(code);
		handView.handleKey(code);
	}

	public final void pointerReleased(int x, int y) { // not implemented
	}

	public final void keyReleased(int code) {
		// The shortcuts in this switch run for watchers too. The phase 1 block below re-checks the
		// button flags, so a start that succeeded here has left the start button unfocusable and
		// is not fired twice.
		switch (code = ImageSlicer.mapKey(code)) {
		case Canvas.KEY_NUM6:
			onButtonClicked(menuButtons[2], 0);
			break;

		case Canvas.KEY_NUM9:
			onButtonClicked(menuButtons[5], 0); // help
			break;

		case Canvas.KEY_POUND:
			playTap();
			// Turning chat off also clears any pending alert, and the host is told the new
			// setting.
			ImageSlicer.settings.chatEnabled = !ImageSlicer.settings.chatEnabled;
			boolean chatEnabled = ImageSlicer.settings.chatEnabled;
			if (!chatEnabled) {
				chatAlert = false;
			}
			roomScreen.setChatEnabled(chatEnabled);
			break;

		case Canvas.KEY_STAR:
			Preferences.soundEnabled = !Preferences.soundEnabled;
			playTap();
			break;

		case 21:
			// Opens the menu when the collapsed tile is showing and closes it otherwise.
			setMenuEnabled(menuButtons[0].visible);
			break;

		case Canvas.KEY_NUM2:
			if (actionButtons[1].visible && actionButtons[1].focusable) {
				onButtonClicked(actionButtons[1], 0);
			} else if (actionButtons[2].visible && actionButtons[2].focusable) {
				onButtonClicked(actionButtons[2], 0);
			}
			break;

		case Canvas.KEY_NUM3:
			if (actionButtons[3].visible && actionButtons[3].focusable) {
				onButtonClicked(actionButtons[3], 0);
			}
			break;

		case Canvas.KEY_NUM0:
			if (actionButtons[0].visible && actionButtons[0].focusable) {
				onButtonClicked(actionButtons[0], 0);
			}
			break;
		}
		if (gameState.watching) {
			return;
		}
		if (phase == 1) {
			playTap();
			switch (code) {
			case Canvas.KEY_NUM0:
				if (actionButtons[0].focusable && actionButtons[0].visible) {
					actionPanel.focusChild(actionButtons[0]);
					onButtonClicked(actionButtons[0], Widget.EVENT_FIRE);
				}
				break;

			case Canvas.KEY_NUM2:
				if (actionButtons[1].focusable && actionButtons[1].visible) {
					gameState.playSelected();
				} else if (actionButtons[2].focusable
						&& actionButtons[2].visible) {
					gameState.playSelected();
				}
				break;
			}
		}
	}

	/**
	 * Passes x, y, width and height to repaint. Ids: 0 and unknown ids the full screen, 2 the card
	 * rows, 32 the action row, 31 the current timer, 33 the chat icon, 10 to 13 one seat each. For
	 * cellWidth 12, id 2 covers x from 40 with width 120.
	 */
	public final void repaintRegion(int id) {
		int x1 = 0, y1 = 0, x2 = 0, y2 = 0;
		switch (id) {
		case 1:
			x1 = cardWidth;
			y1 = cardHeight + 5;
			x2 = 80;
			y2 = 68;
			break;

		case 2:
			x1 = (176 - 8 * cellWidth) / 2;
			y1 = 204 - cardHeight - 2 * cellHeight;
			x2 = 10 * cellWidth;
			y2 = 2 * cellHeight;
			break;

		case 32:
			x2 = 2 * actionButtonWidth;
			y2 = actionButtonHeight;
			x1 = (176 - x2) / 2;
			y1 = 204 - 3 * cellHeight - cardHeight - 25;
			break;

		case 31:
			x1 = timerPositions[phase].x;
			y1 = timerPositions[phase].y;
			x2 = 20;
			y2 = 20;
			break;

		case 33:
			x1 = 174;
			y1 = 2;
			x2 = 20;
			y2 = 20;
			break;

		case 10:
			x1 = seatPositions[0].x;
			y1 = seatPositions[0].y;
			x2 = seatPositions[0].width;
			y2 = seatPositions[0].height + Style.fontHeight;
			break;

		case 11:
			x1 = seatPositions[1].x;
			y1 = seatPositions[1].y;
			x2 = seatPositions[1].width + 30;
			y2 = seatPositions[1].height;
			break;

		case 12:
			x1 = seatPositions[2].x;
			y1 = seatPositions[2].y;
			x2 = seatPositions[2].width;
			y2 = seatPositions[2].height + Style.fontHeight;
			break;

		case 13:
			x1 = seatPositions[3].x;
			y1 = seatPositions[3].y;
			x2 = seatPositions[3].width + 30;
			y2 = seatPositions[3].height;
			break;

		case 0:
		default:
			x1 = 0;
			y1 = 0;
			x2 = 176;
			y2 = 204;
			break;
		}
		repaint(x1, y1, x2, y2);
	}

	/**
	 * Up to nine cards are centred in one row, stepping cellWidth - 1 so neighbours overlap by a
	 * pixel. Longer hands put count - 7 cards on an upper row and the last seven below. For 13
	 * cards with cellWidth 13, the step is 12, the upper six start at x = 52 and the lower seven
	 * at x = 46.
	 */
	public final void layoutHand(int count) {
		if (count == 0) {
			return;
		}
		int startX, startY;
		if (count > 9) {
			startX = (176 - (count - 7) * (cellWidth - 1)) / 2;
			startY = 204 - cardHeight - 2 * cellHeight;
		} else {
			startX = (176 - count * (cellWidth - 1)) / 2;
			startY = 204 - cardHeight - 1 * cellHeight;
		}
		int x = startX, y = startY;
		for (int i = 0; i < count; i++) {
			// the last seven cards of a long hand go to a second row
			if (i == count - 7 && i != 0 && count > 9) {
				x = (176 - 7 * (cellWidth - 1)) / 2;
				y = startY + cellHeight - 1;
			}
			gameState.handCards[i].setPosition(x, y);
			x += cellWidth - 1;
		}
	}

	public final void drawStacks(Graphics g) {
		// offset spaces the stack slivers; paddingDiff is the gap below the top end card, two
		// fifths of a cell height.
		final int offset = 3, paddingDiff = 2 * cellHeight / 5;
		int x, y;
		for (int i = 0; i < 4; i++) {
			// Stacks whose lower end code is -1 are skipped entirely.
			if (gameState.stacks[i][0].code == -1) {
				continue;
			}
			int cards = gameState.stacks[i][1].code
					- gameState.stacks[i][0].code + 1;
			// Four columns cellWidth wide with 10-pixel gaps, centred as a group. For cellWidth 20
			// the group is 110 wide and the columns start at 33, 63, 93 and 123.
			x = i * (cellWidth + 10) + (176 - 4 * cellWidth - 30) / 2;
			if (cards == 1) {
				// Centres the stack vertically between the top seat frame (ending at cardHeight)
				// and the action row. The height used is one card for a single card, or the sliver
				// pile plus a card for longer stacks.
				y = (actionButtons[0].getY() - cardHeight - cellHeight) / 2
						+ cardHeight;
			} else {
				y = (actionButtons[0].getY() - cardHeight - (paddingDiff
						+ (cards - 2) * offset + cellHeight))
						/ 2 + cardHeight;
			}
			gameState.stacks[i][1].setPosition(x, y);
			gameState.stacks[i][1].paint(g);
			// Card [1] is drawn first, then cards - 2 slivers 3 pixels apart, then card [0] on
			// top. For five cards, slivers sit at y + paddingDiff, +3 and +6, and card [0] at y +
			// paddingDiff + 9.
			for (int j = 0; j < cards - 2; j++) {
				g.drawImage(stackImage, x, y + paddingDiff + j * offset, Graphics.TOP | Graphics.LEFT);
			}
			if (cards > 1) {
				gameState.stacks[i][0].setPosition(x, y + (cards - 2)
						* offset + paddingDiff);
				gameState.stacks[i][0].paint(g);
			}
			// The selection frame sits one pixel up and left of whichever end matches the last
			// played code.
			if (gameState.lastPlayed == gameState.stacks[i][1].code) {
				g.drawImage(selectImage, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
			} else if (gameState.lastPlayed == gameState.stacks[i][0].code) {
				g.drawImage(selectImage, x - 1, y + (cards - 2)
						* offset + paddingDiff - 1, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public final void drawNames(Graphics g) {
		// Draws the seat names in blue.
		g.setColor(0xFF);
		for (int i = 0; i < 4; i++) {
			g.drawString(gameState.players[i].name, nameSpots[i].x,
					nameSpots[i].y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void drawFolded(Graphics g) {
		int cards;
		if ((cards = gameState.players[1].foldedCount) == 0) {
			return;
		}
		final int yPosition = seatPositions[1].y;
		// Folded cards are laid leftwards from the bottom frame, clamped to start right of the
		// menu tile. A card that would overlap the frame sends the rest to the right edge. With
		// faceWidth 10, frame x 60, tileWidth 20 and seven cards, they go at 20 to 50 and then at
		// 146, 156 and 166.
		int xPosition = seatPositions[1].x - cards
				* faceWidth;
		if (xPosition < tileWidth)
			xPosition = tileWidth;
		for (int i = 0; i < cards; i++) {
			int card = gameState.foldedCards[i];
			if (xPosition + faceWidth > seatPositions[1].x
					&& xPosition <= seatPositions[1].x) {
				xPosition = 176 - (cards - i) * faceWidth;
			}
			// Code -8 is drawn face down, as is every card when the viewer is watching and the
			// player disallows watching.
			if (card == -8 || gameState.watching
					&& gameState.players[1].allowWatch == 0) { // hide
				g.drawImage(backImage, xPosition, yPosition, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(cardImages[card % 13][card / 13],
						xPosition, yPosition, Graphics.TOP | Graphics.LEFT);
			}
			xPosition += faceWidth;
		}
	}

	public final void drawPopup(Graphics g) {
		// Centres the popup horizontally at the action row.
		g.drawImage(popupImage, 88, actionButtons[0].getY(),
				Graphics.TOP | Graphics.HCENTER);
	}

	public final void setReadyEnabled(boolean enabled) {
		actionButtons[0].visible = enabled; // start
		repaintRegion(32);
	}

	/**
	 * Play and fold are exclusive by fold mode, and hint shows on the local turn. At turn start
	 * play and fold stay unfocusable until a card selection enables them. When it is not the local
	 * turn, focusability is left as it was.
	 */
	public final void updateActionButtons(boolean myTurn,
			boolean foldMode) {
		actionButtons[1].visible = !foldMode && myTurn;
		actionButtons[2].visible = foldMode && myTurn;
		actionButtons[3].visible = myTurn;
		if (myTurn && !gameState.watching) {
			actionButtons[3].requestFocus();
		}
		if (myTurn) {
			actionButtons[1].focusable = false;
			actionButtons[2].focusable = false;
			actionButtons[3].focusable = true;
		}
	}

	/**
	 * The form is built once. The fourth option is removed each time and re-added only for
	 * players, so watchers see three options. Option 1 shows "block chat", hence the inverted
	 * chatEnabled.
	 */
	private final void showSettings() {
		String[] options = { "开启声音提示", "屏蔽聊天消息", "匹配后自动举手", "允许旁观" };
		if (null == settingsForm) {
			settingsForm = new Form("游戏设置");
			settingsChoice = new ChoiceGroup(null, Choice.MULTIPLE, options, null);
			settingsForm.append(settingsChoice);
			settingsForm.addCommand(cancelCommand);
			settingsForm.addCommand(okCommand);
			settingsForm.setCommandListener(this);
		}
		if (settingsChoice.size() > options.length - 1) {
			settingsChoice.delete(options.length - 1);
		}
		if (!gameState.watching) {
			settingsChoice.append("允许旁观", null);
			settingsChoice.setSelectedIndex(options.length - 1,
					ImageSlicer.settings.allowWatch);
		}
		settingsChoice.setSelectedIndex(0, Preferences.soundEnabled);
		settingsChoice.setSelectedIndex(1, !ImageSlicer.settings.chatEnabled);
		settingsChoice.setSelectedIndex(2, ImageSlicer.settings.autoRaise);
		display.setCurrent(settingsForm);
	}

	/**
	 * Sound and auto-raise are stored and saved first. A changed chat setting is pushed to the
	 * host and sets the alert to the new value. A changed allow-watch setting updates the local
	 * seat and GameState.
	 */
	private final void applySettings() {
		Preferences.soundEnabled = settingsChoice
				.isSelected(0);
		ImageSlicer.settings.autoRaise = settingsChoice
				.isSelected(2);
		ImageSlicer.settings.save(true);

		boolean chatEnabled = !settingsChoice.isSelected(1);
		if (ImageSlicer.settings.chatEnabled != chatEnabled) {
			ImageSlicer.settings.chatEnabled = chatEnabled;
			roomScreen.setChatEnabled(chatEnabled);
			chatAlert = chatEnabled;
		}

		if (!gameState.watching) {
			if (settingsChoice.size() > 2) {
				boolean obs = settingsChoice
						.isSelected(3);
				if (ImageSlicer.settings.allowWatch != obs) {
					ImageSlicer.settings.allowWatch = obs;
					if (!gameState.watching) {
						gameState.players[1].allowWatch = obs ? 1 : 0;
						gameState.setWatchable(obs);
					}
				}
			}
		}
	}

	/**
	 * Creates the chat window only when chat is enabled and none exists yet; showChat creates it
	 * lazily otherwise.
	 */
	private final void initChat() {
		if (ImageSlicer.settings.chatEnabled && chatWindow == null) {
			chatWindow = new ChatWindow(this, ImageSlicer.session.room, roomScreen);
		}
	}

	/**
	 * Hides all 13 cells regardless of the current hand size.
	 */
	public final void disableCards() {
		for (int i = 0; i < 13; i++) {
			gameState.handCards[i].visible = false;
		}
	}

	/**
	 * Sub-second time is carried in leftoverMillis. For example, 700 ms left over plus 1800 ms
	 * elapsed gives 2500, which is two whole seconds with 500 carried. secondsLeft is reduced by
	 * the full count before the loop, so advanceTimer runs twice but resets at most once per tick.
	 */
	public final void onTick(long timestamp) {
		synchronized (tickLock) {
			if (0L == lastTickTime) {
				lastTickTime = timestamp;
			}
			final long elapsed = timestamp - lastTickTime;
			lastTickTime = timestamp;
			long total = elapsed + leftoverMillis;
			if (total < 1000L) {
				leftoverMillis = total;
				return;
			}
			final int seconds = (int) (total / 1000L);
			leftoverMillis = total % 1000L;

			secondsLeft -= seconds;
			for (int i = 0; i < seconds; i++) {
				advanceTimer();
			}
		}
	}

	/**
	 * At zero or below the countdown restarts at 30 before GameState handles the timeout.
	 * blinkTick advances only while the chat alert is on, and the timer area is repainted only
	 * during a round.
	 */
	private final void advanceTimer() {
		if (secondsLeft <= 0) {
			secondsLeft = 30;
			gameState.onTimeout();
		}
		if (chatAlert) {
			blinkTick++;
			repaintRegion(33);
		}
		if (roundActive) {
			repaintRegion(31);
		}
	}

	/**
	 * Clearing lastTickTime makes the next onTick a baseline, so the time spent before the reset
	 * is not counted.
	 */
	public final void resetTimer() {
		synchronized (tickLock) {
			lastTickTime = 0L;
			leftoverMillis = 0L;
			secondsLeft = 30;
		}
	}

	/**
	 * Values under ten are zero-padded, so 7 is drawn as "07", at the timer position selected by
	 * phase.
	 */
	public final void drawTimer(Graphics g) {
		if (secondsLeft == 30) { // hide a full timer
			return;
		}
		g.setColor(0xff0000);
		if (secondsLeft < 10) {
			timerText = new StringBuffer().append('0').append(secondsLeft).toString();
		} else {
			timerText = Integer.toString(secondsLeft);
		}
		g.drawString(timerText, timerPositions[phase].x,
				timerPositions[phase].y, Graphics.TOP | Graphics.LEFT);
	}

	private final void focusBottomRow() {
		int count;
		if ((count = cardRow.itemCount) > 9) {
			// With more than nine cards the lower row holds the last seven, indices count - 7 to
			// count - 1, and count - 4 is its middle.
			gameState.handCards[count - 4].requestFocus();
		} else {
			gameState.handCards[count / 2].requestFocus();
		}
	}

	private final void focusTopRow() {
		int count;
		if ((count = cardRow.itemCount) > 9) {
			// The upper row holds indices 0 to count - 8, so (count - 7) / 2 lands at or next to
			// its middle.
			gameState.handCards[(count - 7) / 2].requestFocus();
		} else {
			gameState.handCards[count / 2].requestFocus();
		}
	}

	/**
	 * The hand counts as done only when no action button is visible and the card row is empty.
	 */
	private final boolean isHandDone() {
		boolean myTurn = actionButtons[0].visible
				|| actionButtons[1].visible
				|| actionButtons[2].visible
				|| actionButtons[3].visible;
		if (myTurn || cardRow.itemCount != 0) {
			return false;
		}
		return true;
	}

	public final void showNotice(String text) {
		MessageBox msgBox = new MessageBox();
		// Uses listener id 2, so the answer is handled by the leave branch of onDialogResult.
		msgBox.showNotice("提示", text, this, 2);
	}

	private final boolean hasMultipleSelected() {
		int count = 0;
		for (int i = 0; i < 13; i++) {
			if (gameState.handCards[i].selected) {
				count++;
			}
			// Returns as soon as a second selected card is found.
			if (count >= 2) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Leaves only the focused card selected, selecting it if it was not already.
	 */
	private final void flipSelectedCards() {
		for (int i = 0; i < 13; i++) {
			if (gameState.handCards[i].isFocused()) {
				gameState.handCards[i].setSelected(true);
			} else if (gameState.handCards[i].selected) {
				gameState.handCards[i].setSelected(false);
			}
		}
	}

	/**
	 * Shows either the collapsed tile or the six icons, moves focus to the first one visible, and
	 * repaints the whole screen.
	 */
	private final void setMenuEnabled(boolean enabled) {
		menuButtons[0].visible = !enabled;
		for (int i = 1; i < menuButtons.length; i++) {
			menuButtons[i].visible = enabled;
		}
		if (enabled) {
			menuButtons[1].requestFocus();
		} else {
			menuButtons[0].requestFocus();
		}
		this.repaint();
	}

	/**
	 * Opening the chat clears the alert and creates the window on first use. With chat disabled in
	 * settings, only an alert is shown.
	 */
	private final void showChat() {
		if (ImageSlicer.settings.chatEnabled) {
			chatOpen = true;
			chatAlert = false;
			repaintRegion(33);
			if (null == chatWindow) {
				chatWindow = new ChatWindow(this, ImageSlicer.session.room,
						roomScreen);
			}
			chatWindow.show(true);
		} else {
			MessageBox msgBox = new MessageBox();
			msgBox.showAlert("聊天提示", "聊天功能已被屏蔽，请在游戏设置中开启聊天功能。");
		}
	}
}
