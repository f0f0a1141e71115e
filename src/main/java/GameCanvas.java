/*
 * Runs a full-screen 176 by 220 canvas as a state machine on its own thread: a loop ticks about
 * every 50 ms, calls the update step chosen by screenState, and repaints only when that step sets
 * repaintNeeded, after which paint calls the matching draw step. setScreen is where screens
 * change: it frees what the old screen held, resets the list layout and key state, sets the soft
 * key labels, and leaves subState at 0 so the next update builds the new screen before paint draws
 * it. Key events from the system thread become bit masks, and updateKeyState turns them once per
 * frame into presses that steps read through wasPressed. Most screens share one list engine
 * (initMenuLists, navigateList, drawList) and one hue-shifted background made by
 * loadHueBackgrounds. Background work goes through ResourceLoader, whose static result the waiting
 * screens poll while a pulsing heart message is shown.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{	
	/**
	 * Current screen id, used by updateScreen and paint: 0 to 2 splash pictures, 3 main menu, 4
	 * exit question, 10 to 13 and 40, 41 section and item lists, 14 picture screen, 15 text view,
	 * 16 to 18 IAP screens, 20 to 23 recipients, saved numbers, phone book and sending, 30 and 31
	 * input forms, 50 postcard viewer, 51 message editor, 60 demo screen. Setting it to -1 ends
	 * the run loop.
	 */
	public static byte screenState = 0;
	/**
	 * Screen that was active before the last setScreen call; updateSmsEdit and updateDemo read it
	 * to decide where the right soft key returns.
	 */
	public static byte prevScreenState = 0;
	/**
	 * Step inside the current screen. setScreen resets it to 0, each update step treats 0 as the
	 * one-time build of its screen, and paint draws no screen content while it is still 0.
	 */
	public static byte subState = 0;
	
	/**
	 * Per-instance flag checked by the run loop; while it or suspended is true the loop only
	 * yields, with no update or repaint.
	 */
	public boolean paused = false;
	/**
	 * When true, the key handlers and paint return at once, so key events that arrive meanwhile
	 * are dropped, not queued.
	 */
	public static boolean suspended = false;
	
	/**
	 * Per-frame repaint request. run clears it before calling updateScreen and repaints only if
	 * some step set it, so a frame in which nothing changed costs no drawing.
	 */
	public static boolean repaintNeeded = false;
	
	public static SMSMIX_InLove midlet;
	
	// Форма для ввода текста/номера
	public static InputForm sendScreen = null;
	
	public static GameCanvas instance = null;		// сылка на единственный объект данного класса
	/**
	 * Steps create it only when it is null and drop the reference after ResourceLoader.stop();
	 * progress is read from the static ResourceLoader.result, not from this object.
	 */
	public static ResourceLoader loadTask = null; 	// текущая фоновая задача (загрузка, отправка)
	
	// Анимационное меню
	public static Image menuBackImage;
	/**
	 * One image per cell of the main menu grid, with matching size arrays; loaded when screen 3 is
	 * built and released by setScreen when screen 3 is left.
	 */
	public static Image[] menuItemImages;
	public static int[] menuItemWidths = null;
	public static int[] menuItemHeights = null;
	/**
	 * Selected main menu cell, 0 to 8. setScreen does not reset it, so returning to the menu
	 * reopens on the last chosen cell.
	 */
	public static byte menuIndex = 0;
	
	// Надписи софт-клавиш
	public static TextItem[] softKeyItems;
	/**
	 * True when a left label is set; drawHueBackground then keeps the normal bottom-left
	 * background piece instead of its alternate.
	 */
	public static boolean hasLeftSoftKey = false;	
	
	// Быстрый переход по списку цифровыми клавишами
	public static boolean quickNavActive = false;
	/**
	 * x, y pairs, one per menu cell: item i is drawn at (pos[2i], pos[2i+1]), so the 18 values
	 * give nine items in a 3 by 3 grid with columns at x 6, 61, 116 and rows at y 36, 91, 146.
	 */
	public static final short[] menuItemPositions=
 			{ 	6, 36, 61, 36, 
 				116, 36, 6, 91, 
 				61, 91, 116, 91, 
 				6, 146, 61, 146, 
 				116, 146};
	/**
	 * Shared ARGB scratch buffer: a 176 by 8 fade strip on the splash screens and a copy of the
	 * selected cell's pixels on the main menu. setScreen and clearTimedMessage drop it, and
	 * setTimedMessage loads heart pixels only while it is null.
	 */
	public static int[] pixelBuffer;
	public static Image backgroundImage = null;
	/**
	 * Milliseconds gathered by the current animation; the splash timing and fadePixels both use
	 * it, and setScreen resets it.
	 */
	public static int elapsedTime = 0;
	/**
	 * ARGB value whose top byte is the alpha of the splash overlay; fillBackground copies it into
	 * every pixel of the strip.
	 */
	public static int fadeAlpha = 0xff000000;
	
/*** Пользовательское меню, списки  ***/	
	// Разрешен ли быстрый переход по цифрам в текущем списке
	public static boolean listActive = false;	
	// Время с последнего нажатия цифры
	public static int quickNavTimer = 0;

	
	// Символы цифровых клавиш для быстрого перехода
	public static final String[] quickNavTables = 
	{
		" 0+",
		"1,.",
		"абвгabc2",
		"деёжзdef3",
		"ийклghi4",
		"мноп" + "jkl5",
		"рсту" + "mno6",
		"фхцч" + "pqrs7",
		"шщъы" + "tuv8",
		"ьэюя" + "wxyz9"
	};
	/**
	 * Digit group 0 to 9 that indexes quickNavTables for the jump-to-letter feature.
	 */
	public static byte quickNavGroup = 0;
	/**
	 * Length of the current group's string; readQuickNavKey refreshes it on every press.
	 */
	public static byte quickNavCharCount = 0;
	/**
	 * Position of the chosen character inside the group string, advanced by repeated presses of
	 * the same digit.
	 */
	public static byte quickNavCharIndex = 0;
	/**
	 * Three-line popup text: previous, current and next candidate character.
	 */
	public static TextItem quickNavPopup = null;
	
	// Параметры картинки flash.png
	public static Image flashImage;
	public static Image flashButtonImage;
	/**
	 * Milliseconds spent on screen 14; for an unregistered user the demo screen opens after 30
	 * seconds.
	 */
	public static int flashElapsed = 0;
	
	// Иконки строк списков
	public static Image iconsImage;
	/**
	 * Size of one icon cell. iconsImage holds 11 equal cells side by side, so iconWidth is an
	 * eleventh of its width; row icons use cells 0 to 4 and list icons cells 5 to 10.
	 */
	public static int iconWidth = 0;
	public static int iconHeight = 0;
	
	// Индикатор страницы вида <n/m>
	public static TextItem pageIndicator;			

	// Диалоговое окошко
	public static TextItem messageBox;
	
	// Текст отправляемого сообщения
	public static String smsText = "";
	
	// Списки получателей, сохранённых номеров и телефонной книги
	public static TextItem[] contacts;	
	/**
	 * Three parallel TextItems built by splitContacts, one line per entry: [0] and [1] are the
	 * text columns shown and compared, [2] the icon letter that drawRowIcons maps to a cell.
	 * contacts holds the chosen recipients, phoneEntries the saved numbers, bookEntries the phone
	 * book.
	 */
	public static TextItem[] phoneEntries;
	public static TextItem[] bookEntries;
	
	// Последний выбранный элемент списка телефонной книги
	public static int bookIndex = 0;								
	
	// Индексы рубрики открыток, группы SMS, открытки и сообщения, а также их количество
	public static short sectionIndex = 0;
	public static short groupIndex = 0;
	/**
	 * itemIndex is the open postcard inside sectionIndex and messageIndex the open message inside
	 * groupIndex; itemCount and messageCount bound the left and right paging in the viewer and the
	 * editor.
	 */
	public static short itemIndex = 0;
	public static short messageIndex = 0;
	public static short itemCount = 0;
	public static short messageCount = 0;
	
	// Отмеченные строки списка (рисуются другой иконкой)
	public static boolean[] selectedFlags = null;
	
	// Загруженная открытка
	public static Image loadedImage = null;
	
	public static int scrollPos = 0;			// Смещение для MessageBox 
	public static int visibleRows = 0;			// Количество видимых строк для MessageBox 
	
	// Горизонтальный сдвиг рамки открытки
	public static final int anchorOffset = 0;
	
	// выбранный пользователем способ отправки 
	public static byte sendMode = 0;			// 	1 - текст
												//	2 - текст со ссылкой
												//	3 - MMS (без поддержки MMS - текст со ссылкой)
	public static TextItem smsPreview = null;	// текст окошка с просмотром отправляемого сообщения
	
	// набор пунктов экрана отправки
												//	0 - SMS, можно добавить открытку
												//	1 - SMS с добавленной открыткой
												//	2 - текст открытки
												//	3 - простое сообщение
	public static byte sendKind = 0;
	
	// открытка выбирается для добавления к сообщению
	public static boolean attachingCard = false;
	/**
	 * Index into colorTable and hueShifts. It takes menuIndex when a menu item is chosen, or 5 for
	 * the exit question, and list screens also read it to know which menu path led to them.
	 */
	public static byte sectionChoice = 0;

	// Поддерживаются ли телефонная книга и MMS?
	public static boolean hasPhonebook = true;
	/**
	 * Set from DeviceSupport.isMmsSupported each time the editor is built; it adds an MMS row to
	 * the options, which moves the later row numbers the editor switches on.
	 */
	public static boolean hasMms = false;
	// Последняя успешно загруженная открытка
	public static short lastSectionIndex = -1;	
	/**
	 * Section and item of the postcard last loaded with success, or -1 for none. The viewer
	 * compares them with sectionIndex and itemIndex to tell whether the shown image belongs to the
	 * current card.
	 */
	public static short lastItemIndex = -1;			
	
////////////////////////////////////////////////////////////////////////////////////////////////////

	/** Координаты и размеры пользовательского меню и списков */
	public static int menuX = 15;
	/**
	 * Defaults restored by resetMenuLayout on every screen change; initMenuLists moves menuTop
	 * down and shrinks menuHeight by the title rows.
	 */
	public static int menuTop = 42;
	public static int menuWidth = 146;
	public static int menuHeight = 152;
	/**
	 * Left inset of scroll row text inside the list column, also taken off menuWidth when deciding
	 * whether a title has to scroll; the editor sets it to 0.
	 */
	public static int menuPadding = 7;
	
	/**
	 * Parts of the current list: topItems is the title above menuTop, staticItems the fixed rows
	 * addressed by negative indices, scrollItems the scroll rows from 0 up, and scrollItemsAlt an
	 * optional alternate text for the selected scroll row. topCount, staticCount and scrollCount
	 * are their line counts.
	 */
	public static TextItem topItems;
	public static TextItem scrollItems, scrollItemsAlt;
	public static TextItem staticItems;
	public static int topCount = 0;
	public static int scrollCount = 0;
	public static int staticCount = 0;

	/** Высота строки в списке  */ 
	public static int rowHeight = 0;
	/**
	 * Height of one title row, never less than iconHeight plus the padding passed to
	 * initMenuLists.
	 */
	public static int topRowHeight = 0;
	
	/** Параметры выделения текущей строки списка */
	public static int selectedRow = 0;
	/**
	 * First scroll row shown and how many scroll rows fit; navigateList keeps the selection near
	 * the middle of that window.
	 */
	public static int firstVisibleRow = 0;
	public static int visibleRowCount = 0;

	/** Временные переменные для прокрутки заголовка строки */
	public static int scrollTick = 0;
	/**
	 * Horizontal title scroll: scrollTick holds leftover milliseconds, scrollOffset the pixel
	 * shift, scrollLimit the width of the selected alternate text at which the shift wraps.
	 */
	public static int scrollLimit = 0;
	public static int scrollOffset = 0;
	
	/**
	 * Eight background pieces as ARGB arrays, with their sizes and screen positions.
	 * loadHueBackgrounds builds them once and releaseHueBackgrounds drops them when the main menu
	 * opens.
	 */
	public static int[][] hueImages;
	public static int[] hueWidths, hueHeights;
	public static int[] hueX, hueY;
	
	public static Image cornerImage = null;		/** Картинка скруглённых углов рамки */
	/**
	 * Side of one corner square; the corners image holds four corners in a 2 by 2 layout, so the
	 * side is half its width.
	 */
	public static int cornerSize = 0;
	
	/** Цвет выделения и сдвиг оттенка фона для каждой секции */
	public final static int[] colorTable = { 13249104, 5068709, 13249104, 5068709, 10897572, 10897572, 10897572, 5068709, 13249089 };
	/**
	 * Both tables are indexed by sectionChoice, which is a menu index 0 to 8 (5 for the exit
	 * question), so each must keep nine entries. hueShifts are in degrees, for loadHueBackgrounds;
	 * for example 0x163 = 355 moves hues 5 degrees back.
	 */
	public final static short[] hueShifts = { 0x163, 0xf0, 0x163, 0xf0, 0x140, 0x140, 0x140, 0xf0, 0x0 };
	
	/* Компоненты цвета для перекраски фона */
	public static int hue, saturation, brightness;
	/**
	 * Registers shared by rgbToHsv and hsvToRgb, which read and write these statics instead of
	 * taking arguments or returning values.
	 */
	public static int red, green, blue;
	
	/** Параметры сердечка  */
	public static int heartWidth = 0, heartHeight = 0;
	/**
	 * Top of the heart in the timed message; setTimedMessage sets it so the heart is centred on
	 * the requested y.
	 */
	public static int heartY = 0;
	public static Image heartImage;
	/**
	 * ARGB copy of heart_a whose alpha byte fadePixels rewrites each frame so it pulses over the
	 * plain heart image.
	 */
	public static int[] heartPixels;
	public static TextItem heartText;
	public static boolean heartVisible = false;

	// Переменные для контроля клавиатуры
	private static int keysPressed = 0;
	/**
	 * Key bit masks from keyMask: keysHeld is the key down now, keysPrevHeld its value at the last
	 * frame, keysPressed the keys that went down this frame, keysReleased keys let go before
	 * updateKeyState saw their press.
	 */
	private static int keysHeld = 0;
	private static int keysPrevHeld = 0;
	private static int keysReleased = 0;

////////////////////////////////////////////////////////////////////////////////////////////////////

	public GameCanvas(SMSMIX_InLove midlet)
	{
		// Full screen mode gives the whole 176 by 220 area that every drawing step assumes.
		setFullScreenMode(true);
		GameCanvas.midlet = midlet;
		// The static instance lets static steps reach the canvas, as setScreen does when it builds
		// an InputForm.
		instance = this;
		screenState = 0;
		
		(new Thread(this)).start();
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
	/* Работа с клавиатурой */
	private static int keyMask(int keyCode)
	{
		// Maps a key code to one bit: directions 1, 2, 4, 8 for up, down, left, right, soft keys
		// 16 and 32, centre 128, digits 1 to 9 at 256 shifted left by digit minus one, and 0 at
		// 131072. Masks used elsewhere are sums, for example 4240 = 4096 + 128 + 16 is key 5,
		// centre or left soft key, and 144 = 128 + 16 is centre or left soft key. Unknown codes
		// give 0 and do nothing.
		switch (keyCode)
		{
			case -7:			// правая софт-клавиша
				return 32;
			case -6:			// левая софт-клавиша
				return 16;
			case -5:			// центральная клавиша
				return 128;
			case -4:			// вправо
				return 8;
			case -3:			// влево
				return 4;
			case -2:			// вниз
				return 2;
			case -1:			// вверх
				return 1;
			case 48:
				return 131072;		
			case 49:
				return 256;		
			case 50:
				return 512;		
			case 51:
				return 1024;		
			case 52:
				return 2048;		
			case 53:
				return 4096;		
			case 54:
				return 8192;		
			case 55:
				return 16384;		
			case 56:
				return 32768;		
			case 57:
				return 65536;		
			default:
				return 0;
		}
	}
////////////////////////////////////////////////////////////////////////////////////////////////////
	public final void keyPressed(int keyCode)
	{		 
		if (suspended)
			return;

		// The new key replaces the held mask instead of joining it, so only the latest key counts
		// as held.
		keysHeld = keyMask(keyCode);
		// Нажатие при удерживаемой софт-клавише сбрасывает состояние клавиш
		if ((keysHeld & (keysPrevHeld & 0x30)) != 0)
		{
			// Reached when the key just pressed is a soft key (mask 0x30) still recorded as held
			// at the last frame. Clearing keysPrevHeld makes the next updateKeyState see a new
			// press, so a quick second tap of the same soft key is not lost.
			keysPressed = 0;
			keysPrevHeld = 0;
		}
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
	public final void keyReleased(int keyCode)
	{
		if (suspended)
			return;

		int mask = keyMask(keyCode);

		// Нажатие уже обработано - снимаем клавишу
		if ( ( keysPrevHeld & mask ) != 0 )
		{
			// Its press was already seen by updateKeyState, so the key can leave keysHeld now.
			keysHeld &= ~mask;
		}
		// Иначе сброс после обработки нажатия
		else
		{
			// The press has not been seen yet, so clearing keysHeld waits until after the next
			// frame has read it; a tap shorter than one frame still counts once.
			keysReleased |= mask;
		}
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
	private static boolean wasPressed(int mask)
	{
		if ((keysPressed & mask) != 0)
			return true;
		else return false;
	}
////////////////////////////////////////////////////////////////////////////////////////////////////
	private static boolean isHeld(int mask)
	{
		if ((keysHeld & mask) != 0)
			return true;
		else return false;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
	private static void updateKeyState()
	{
		// Edge detection: a key counts as pressed only in the frame where it is held and was not
		// held before. It has to run once per frame, which is why the run loop calls it on frames
		// without a repaint and paint calls it on frames with one.
		keysPressed = ~keysPrevHeld & keysHeld;
		keysPrevHeld = keysHeld;
	}

 
////////////////////////////////////////////////////////////////////////////////////////////////////
	public final void run()
	{
		// Инициализация основных параметров
		screenState = 0;
		subState = 0;
		// lastTime marks the start of the previous pass, so frameTime is the full frame length,
		// sleep included.
		long lastTime = System.currentTimeMillis();
		long wakeTime = 0;
		long frameTime;

		// Основной цикл
		while (screenState != -1)
		{
			// Время выполнения кадра
			frameTime = System.currentTimeMillis() - lastTime;
			lastTime = System.currentTimeMillis();

			// Если приложение на паузе
			if (paused || suspended)
			{
				// lastTime is still updated on every pass, so the first frame after resuming does
				// not count the whole pause as elapsed time.
				Thread.yield();
				continue;
			}

			repaintNeeded = false;
			// Update comes before drawing: steps only ask for a repaint, and the drawing below
			// uses the state they left.
			updateScreen((int) frameTime);

			if (repaintNeeded)
			{
				repaintNeeded = false;
				// serviceRepaints waits until paint has run, so the key state update inside paint
				// is done before this frame ends.
				repaint();
				serviceRepaints();
			}
			else 
			{
				// Without a repaint, key edges advance here, and a release recorded since the last
				// frame now clears the held key.
				updateKeyState();
				if (keysReleased != 0)
					keysHeld = 0;
				keysReleased = 0;
			}

			// Отдаем процессорное время другим потокам
			Thread.yield();

			// Интервал между кадрами
			try
			{
				// Pads each frame to at least 50 ms, about 20 frames per second: a frame that took
				// 30 ms sleeps 20 ms, a slower one does not sleep.
				frameTime = System.currentTimeMillis() - lastTime;
				if (frameTime < 50L)
					Thread.sleep(50L - frameTime);
			}
			catch (Exception ex)
			{}
		}

		Thread.yield();
		// Reached once a step sets screenState to -1, as the exit question and updateCheckLicense
		// do.
		midlet.destroyApp(true);
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
	// Отмена перерисовки в данном кадре
	public static void cancelRepaint()
	{
		repaintNeeded = false;
	}
	
////////////////////////////////////////////////////////////////////////////////////////////////////
	// Установить текст "софт-клавиш"
	private static void setSoftKeys(String key1, String key2)
	{
		// A null or empty label leaves that key blank. hasLeftSoftKey also decides which bottom
		// background piece drawHueBackground uses.
		if (softKeyItems == null)
			softKeyItems = new TextItem[ 2 ];

		// softKeyItems keeps its two slots across screens; only the labels in them are replaced.
		softKeyItems[0] = softKeyItems[1] = null;

		hasLeftSoftKey = false;
		
		// Левая "софт-клавиша"
		if (key1 != null && !key1.equals(""))
		{
			softKeyItems[0] = new TextItem(key1, 0, 0x7fff, (byte) 1);
			hasLeftSoftKey = true;
		}

		// Правая "софт-клавиша"
		if (key2 != null && !key2.equals(""))
		{
			softKeyItems[1] = new TextItem(key2, 0, 0x7fff, (byte) 1);
		}
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
	private static void drawSoftKeys(Graphics graphics)
	{
		if (softKeyItems == null)
			return;

		// The left label is centred at x 30 and the right one at x 146, both on y 207 near the
		// bottom edge.
		if (softKeyItems[0] != null)
		{
			// Левая "софт-клавиша"
			graphics.setClip(0, 0, 176, 220);
			softKeyItems[0].draw(graphics, 30, 207, 0, Graphics.HCENTER);
		}

		if (softKeyItems[1] != null)
		{
			// Правая "софт-клавиша"
			graphics.setClip(0, 0, 176, 220);
			softKeyItems[1].draw(graphics, 146, 207, 0, Graphics.HCENTER);
		}
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
	// Установить новый экран
	public static void setScreen( byte id )
	{								
		/** Очистка старого экрана */
		switch (screenState)
		{
			case 0:			
			case 1:
			case 2:	
				{
					backgroundImage = null;
					break;
				}
			
			case 3:
				{
					menuBackImage = null;
					menuItemImages = (Image[]) TextItem.releaseArray(menuItemImages);					
					pixelBuffer = null;
					break;
				}
			
			case 10:
			case 11:
			case 12:
			case 13:
			case 40:
			case 41:
				{
					selectedFlags = null;
					break;				 
				}
							
			case 14:
				{
					flashImage = null;
					flashButtonImage = null;
					break;
				}
				
			case 20:
			case 21:
			case 22:					
				{
					quickNavPopup = null;
					break;
				}
						
			case 23:
				{
					loadTask = null;					
					pixelBuffer = null;
					break;
				}
				
			case 30: 
			case 31:
				{
					sendScreen = null;
					break;
				}
				
			case 50:
				{
					pixelBuffer = null;
					loadTask = null;
					loadedImage = null;
					break;
				}
				
			case 51:
				{
					smsPreview =  null;
					break;
				}
				
			case 60:
				{
					loadTask = null;
					break;
				}
					
			default:
				break;
		}

		// The list layout is reset on every change, so a screen that shows a list has to build it
		// again through initMenuLists.
		resetMenuLayout();
		
		// Any code that runs after setScreen in the same step sees no presses, so the key that
		// caused the change does nothing more.
		keysPressed = 0;
		quickNavActive = false;
		listActive = false;
		elapsedTime = 0;
		// messageBox belongs to one screen; steps that show a dialog build it again at subState 0.
		messageBox = null;

		// Установка нового экрана
		prevScreenState = screenState;
		screenState = id;
		subState = 0;

		/** Установка параметров нового экрана */
		switch (screenState)
		{
			// главное меню
			case 3:											
				setSoftKeys("Выбрать", "Выход");
				
				// The background pieces are freed when the main menu opens. Because
				// loadHueBackgrounds returns early while they exist, this is the only point after
				// which the next section's hueShifts value can take effect.
				releaseHueBackgrounds();			
				break;
				
			// диалоговое окошко вопроса
			case 4:										
				setSoftKeys("Да", "Нет");
				break;				
//////////////////////////////////////////////////
			case 10:
			case 11:
				
				// While a postcard is being picked for a message, the right key returns to the
				// editor instead of the main menu.
				if ( attachingCard )
					setSoftKeys("Открыть", "Назад");
				else
					setSoftKeys("Открыть", "Меню");
				break;
//////////////////////////////////////////////////
			case 12:
				setSoftKeys("Просмотр", "Меню");
				break;
//////////////////////////////////////////////////
			case 13:			
			case 41:
				setSoftKeys("Далее", "Назад");
				break;
//////////////////////////////////////////////////
			case 14:
				setSoftKeys(null, null);
				break;
//////////////////////////////////////////////////
			case 15:
				setSoftKeys(null, "Назад");
				break;
//////////////////////////////////////////////////
			case 16:
			case 18:
				setSoftKeys(null, null);
				break;
//////////////////////////////////////////////////
			case 17:
				setSoftKeys(null, "Меню");
				break;
//////////////////////////////////////////////////
			case 20:
				setSoftKeys("Добавить", "Назад");
				break;
//////////////////////////////////////////////////
			case 21:
				setSoftKeys("Выбрать", "Назад");
				break;
//////////////////////////////////////////////////
			case 22:
				setSoftKeys("Добавить", "Назад");
				break;
//////////////////////////////////////////////////
			case 23:
				setSoftKeys(null, "Отмена");
				break;
//////////////////////////////////////////////////				
			case 30:
				// Screens 30 and 31 hand input to InputForm; 30 starts it with the current draft
				// in smsText.
				sendScreen = new InputForm(instance, 1);
				InputForm.setText(smsText);
				break;
				
			case 31:
				sendScreen = new InputForm(instance, 2);
				break;
//////////////////////////////////////////////////				
			case 40:
				setSoftKeys("Просмотр", "Назад");						
				break;
//////////////////////////////////////////////////				
			case 50:
				setSoftKeys(null, "Назад");
				break;
//////////////////////////////////////////////////				
			case 51:
				setSoftKeys("Отправить", "Отмена");
				break;
//////////////////////////////////////////////////				
			case 60:
				setSoftKeys("Купить", "Назад");	
				break;
//////////////////////////////////////////////////				
			default:
				break;
		}

		// Collects what the cleanup above let go before the new screen starts loading.
		System.gc();
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
	public final void paint(Graphics graphics)
	{
		if (suspended)
			return;
		
		// Frames that repaint advance key edges here instead of in the run loop, so edges advance
		// once per frame either way.
		updateKeyState();

		// subState 0 means the update step has not built the screen yet, so its fields may still
		// be null.
		if (subState != 0)
		{
			// Отрисовка текущего экрана
			switch (screenState)
			{
				case 0:
				case 1:
				case 2:
					drawSplash(graphics);
					break;

				case 3:
					drawMenu(graphics);
					break;

				case 4:
					drawExitConfirm(graphics);
					break;
					
				case 10:
				case 11:
				case 12:
				case 13:
				case 40:
				case 41:				
					drawSmsList(graphics);
					break;
					
				case 14:
					drawFlash(graphics);
					break;
											
				case 15:
					drawTextView(graphics);
					break;
					
				case 16:
				case 17:
				case 18:
					drawBuy(graphics);
					break;
					
				case 20:
					drawRecipients(graphics);
					break;
					
				case 21:
					drawPhoneList(graphics);
					break;
	
				case 22:
					drawBookContacts(graphics);
					break;
						
				case 23:
					drawResult(graphics);
					break;
	
				case 50:
					drawOpenImage(graphics);
					break;
	
				case 51:
					drawSmsEdit(graphics);
					break;
					
				case 60:
					drawDemo(graphics);
					break;
							
				default:
					break;
			}

			// Общая часть для всех состояний
			drawSoftKeys(graphics);
		}
		
		// The timed heart message is an overlay drawn over any screen, even one not built yet.
		if (heartVisible)
			drawHeart(graphics);

		// Сброс клавиш нажатия
		if (keysReleased != 0)
			keysHeld = 0;
		keysReleased = 0;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
	private static void updateScreen(int frameTime){
		// The heart fade sets the repaint flag first; a screen step below may set it to true or
		// back to false.
		if (heartVisible)
			repaintNeeded = updateHeartFade(frameTime);
		
		// Обновление текущего экрана
		switch (screenState)
		{
			case 0:
			case 1:
			case 2:
				updateSplash(frameTime);
				break;

			case 3:
				updateMenu(frameTime);
				break;

			case 4:
				updateExitConfirm();
				break;
				
			case 10:
			case 11:
			case 12:
			case 13:
			case 40:
			case 41:
				updateSmsList(frameTime);
				break;
				
			case 14:
				updateFlash(frameTime);
				break;
				
			case 15:
				updateTextView();
				break;
			
			case 16:
				updateCheckData();
				break;
				
			case 17:
				updateBuy(frameTime);
				break;
				
			case 18:
				updateCheckLicense();
				break;
				
			case 20:
				updateRecipients(frameTime);
				break;
				
			case 21:
				updatePhoneList(frameTime);
				break;
				
			case 22:
				updateBookContacts(frameTime);
				break;
					
			case 23:
				updateSending();
				break;

			case 50:
				updateOpenAttachment();
				break;

			case 51:
				updateSmsEdit(frameTime);
				break;
				
			case 60:
				updateDemo();
				break;
						
			default:
				break;
		}

		// Presses are used once: whatever the screen step did not use is dropped here.
		keysPressed = 0;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
	private static void updateSplash(int frameTime)
	{ 

		elapsedTime += frameTime;
		
		// Пропускаем анимацию
		if (wasPressed(4240) && subState != 0 && subState != 4)
			subState = 4;

		String title = ""; 
		
		// Sequence: 0 loads the picture, 1 fades it in, 2 holds it, 3 fades it out, 4 opens the
		// next splash or the main menu.
		switch (subState)
		{
			// Загрузка картинки заставки
			case 0:
				{
					Image image;

					if (screenState == 0)
					{
						title = "logo";
						
						// Only the first splash creates the shared ResourceReader, marks its first
						// load stage and starts License, so this happens once at start.
						if ( SMSMIX_InLove.resourceReader == null )
							SMSMIX_InLove.resourceReader = new ResourceReader(midlet);
						
						SMSMIX_InLove.resourceReader.loadStage = 1; 
						License.start(midlet);
						
						if ( pixelBuffer == null )											// Буфер затемнения 176 x 8
							pixelBuffer = new int[176 * 8];
					}
					else if (screenState == 1)
						title = "smsmix";
					else
						title = "splash";
					
					image = loadImage(title);
					backgroundImage = image;
					
					// Starts fully covered by an opaque overlay; fading in lowers the overlay
					// alpha to 0.
					fadeAlpha = 0xff000000;
					fillBackground();
					
					elapsedTime = 0;
					subState = 1;
				}
				break;

			// Плавное появление и исчезание заставки
			case 1:
			case 3:
				{
					if (elapsedTime >= 50)
					{
						elapsedTime -= 50;
						// Each 50 ms step moves the alpha byte by 0x0f. Since 255 = 17 × 15,
						// exactly 17 steps take 0xff000000 to 0 and back, so the equality test
						// below is met after 850 ms; a step size that does not divide 255 would
						// never meet it.
						fadeAlpha += (subState == 3 ? 1 : -1) * 0x0f000000;
						
						fillBackground();
						if (fadeAlpha == (subState == 3 ? 0xff000000 : 0))
							subState++;
					}
				}
				break;

			// Показ заставки
			case 2:
				{
					// The picture stays fully visible for 2 s; the overlay is made transparent and
					// is not drawn in this step.
					if (elapsedTime >= 2000)
					{
						fadeAlpha = 0x000000;
						fillBackground();
						
						elapsedTime = 0;
						subState++;
					}
				}
				break;

			// Переход на следующий экран
			case 4:
				{
					switch (screenState)
					{
						case 0:
							setScreen((byte) 1);
							break;

						case 1:
							setScreen((byte) 2);
							break;

						case 2:
							{
								// Переход в главное меню
								pixelBuffer = null;
								// The icon strip is loaded before the menu so that list screens
								// can size rows from iconHeight.
								iconsImage = loadImage( "icons" );
								if ( iconsImage != null )
								{
									iconWidth = iconsImage.getWidth() / 11;
									iconHeight = iconsImage.getHeight();
								}								
								
								setScreen( (byte) 3 );
							}
							break;

						default:
							break;
					}
				}
				break;
				
			default:
				break;
		}
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
	private static void fillBackground()
	{
		// Заполнение буфера цветом затемнения с обоих концов
		for (int i = 0, j = pixelBuffer.length - 1; i < j; i += 2, j -= 2)
		{
			// Fills two entries from each end per pass; for the 1408-entry strip the loop runs 352
			// times and the halves meet exactly in the middle.
			int color = fadeAlpha | 0x000000;

			pixelBuffer[i] = color;
			pixelBuffer[i + 1] = color;
			pixelBuffer[j] = color;
			pixelBuffer[j - 1] = color;
		}
		
		// Any change to the overlay needs a repaint to show.
		repaintNeeded = true;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
	private static void drawSplash(Graphics graphics)
	{
		// In the switch step only a black screen is drawn, so nothing of the old picture shows
		// while the next screen is set up.
		if (subState == 4)
		{
			drawBackgroundImage(graphics, 0x000000, null);
		}
		else
		{
			int color = (screenState == 0 ? 0xffffff : 0x000000);
			// The first splash has a white backdrop, the others black. The 176 by 8 overlay strip
			// is then drawn 28 times, at y 0, 8, up to 216, to cover all 220 rows, the last strip
			// being clipped.
			drawBackgroundImage(graphics, color, backgroundImage);
		}

		// Затемнение поверх картинки полосами по 8 строк
		if (subState != 4 && subState != 2 && pixelBuffer != null)
			for (int i = 0; i <= 220; i += 8)
				graphics.drawRGB(pixelBuffer, 0, 176, 0, i, 176, 8, true);
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
	private static void updateMenu(int frameTime)
	{ 
		boolean change = false;

		// Первая итерация - загрузка картинок для анимации и фона
		
		if (subState == 0)
		{			
			// All menu images load in the first frame, and the step returns right after so the
			// first drawing has everything in place.
			menuBackImage = loadImage("menu_back");
			
			menuItemImages = new Image[menuItemPositions.length / 2];	// 9 пунктов
			menuItemWidths = new int[menuItemPositions.length / 2];
			menuItemHeights = new int[menuItemPositions.length / 2];
			
			for (int i = 0; i < menuItemPositions.length / 2; i++)
			{
				String imagePath = "menu_item_" + i;
				
				menuItemImages[i] = loadImage(imagePath);
				menuItemWidths[i] = menuItemImages[i].getWidth();
				menuItemHeights[i] = menuItemImages[i].getHeight();
			}
						
			elapsedTime = 0;
			// Copies the selected cell's pixels into pixelBuffer and starts its pulse.
			updateMenuSelection(frameTime, menuIndex, true);
			
			// Opening the menu resets the send flow, so later screens start without a pending card
			// or send mode.
			sendMode = 0; 	
			attachingCard = false;

			subState++;
			repaintNeeded = true;
			
			return;
		}

		// Перемещение по сетке пунктов 3 x 3
		if (subState == 1)
		{
			// 2052 is key 4 or left; stepping left from item 0 wraps to item 8.
			if (wasPressed(2052))				// влево или 4
			{
				menuIndex--;
				if (menuIndex < 0)
					menuIndex = (byte) ((menuItemPositions.length >> 1) - 1);
				change = true;
			}
			else if (wasPressed(8200))			// вправо или 6
			{
				menuIndex++;
				if (menuIndex >= menuItemPositions.length >> 1)
					menuIndex = 0;
				change = true;
			}
			else if (wasPressed(513))			// вверх или 2
			{
				// Up moves one grid row; a negative result is wrapped by adding 9, so item 1
				// becomes 7, the same column in the bottom row.
				menuIndex -= 3;
				if (menuIndex < 0)
					menuIndex = (byte) ((menuItemPositions.length >> 1) + menuIndex);
				change = true;
			}
			else if (wasPressed(32770))			// вниз или 8
			{
				// Down wraps with modulo 9, so item 7 gives 10 % 9 = 1, the same column in the top
				// row.
				menuIndex += 3;
				if (menuIndex >= menuItemPositions.length >> 1)
					menuIndex = (byte) (menuIndex % (menuItemPositions.length >> 1));
				change = true;
			}
			// выход по правой софт-клавише
			else if ( wasPressed( 32 ))
			{
				// 5 selects the exit question's entries in hueShifts and colorTable.
				sectionChoice = 5;
				setScreen((byte) 4);	
				return;
			}
			// выбор пункта
			else if ( wasPressed( 4240 ) )
			{
				// Item n opens screen 10 + n, and sectionChoice keeps n for that screen's hue and
				// highlight colour.
				sectionChoice = menuIndex;
				
				switch ( menuIndex )
				{
					case 0:
						setScreen( (byte) 10 );
						return;
						
					case 1:
						setScreen( (byte) 11 );
						return;
					
					case 2:
						setScreen( (byte) 12 );
						return;
						
					case 3:
						setScreen( (byte) 13 );
						return;
					
					case 4:
						setScreen( (byte) 14 );
						return;												
						
					case 5:
						setScreen( (byte) 15 );
						return;
						
					case 6:		
						setScreen( (byte) 16 );
						return;
						
					case 7:
						setScreen( (byte) 17 );
						return;
						
					case 8:
						setScreen( (byte) 18 );
						return;
						
					default:
						break;
				}
			}
			

			if (change)
			{
				// A new selection restarts the pulse from transparent and copies the new item's
				// pixels; otherwise the current copy keeps pulsing.
				elapsedTime = 0;
				updateMenuSelection(frameTime, menuIndex, true);
				repaintNeeded = true;
			}
			else
				updateMenuSelection(frameTime, menuIndex, false);
		}
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
	private static void updateMenuSelection(int frameTime, int index, boolean change)
	{
		// pixelBuffer is resized and refilled only on a change; every frame after that fadePixels
		// rewrites just its alpha bytes.
		int width = menuItemWidths[index];
		int height = menuItemHeights[index];
		
		if (menuItemImages[index] == null)
			return;

		if (change)
		{
			pixelBuffer = null;
			pixelBuffer = new int[width * height];
			menuItemImages[index].getRGB(pixelBuffer, 0, width, 0, 0, width, height);
		}

		// fadePixels returns true whenever it has pixels, so the menu repaints every frame while
		// the pulse runs.
		repaintNeeded = fadePixels(frameTime, pixelBuffer, width, height);
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
	private static void drawMenu(Graphics graphics)
	{
		graphics.setClip(0, 0, 176, 220);
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 176, 220);

		// Фон меню по центру экрана
		drawBackgroundImage(graphics, 0, menuBackImage);
		
		// Рисование выбранного пункта
		graphics.setClip(0, 0, 176, 220);
		// The selected item is drawn from pixelBuffer with alpha processing, so the pulse fades it
		// in and out over the plain background.
		if (menuItemImages != null && menuItemImages[menuIndex] != null)
			graphics.drawRGB( pixelBuffer, 0, menuItemWidths[ menuIndex ], 
									menuItemPositions[ 2 * menuIndex ], menuItemPositions[ 2* menuIndex + 1 ], 
									menuItemWidths[ menuIndex ], menuItemHeights[ menuIndex ], true);
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
	private static void updateExitConfirm()
	{
		// Генерация диалогового окна
		if (subState == 0)
		{
			// The pieces take this screen's hue shift only if they are not already loaded.
			loadHueBackgrounds( hueShifts[ sectionChoice ] );
			messageBox = new TextItem("Вы действительно хотите выйти?", 
										1, 146, (byte) 0);

			repaintNeeded = true;
			subState++;
			return;
		}

		// Ожидание ввода
		if (wasPressed(32))
		{
			// The right soft key answers no and returns to the menu.
			setScreen((byte) 3);
			return;
		}
		
		// 4240 (key 5, centre or left soft key) answers yes: setting -1 directly, without
		// setScreen, stops the run loop after this frame, which then calls destroyApp.
		if (wasPressed(4240))
			screenState = -1;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
	private static void drawExitConfirm(Graphics graphics)
	{
		// The dialog is centred vertically at (220 - line height * lines) / 2, with
		// TextItem.lineHeights[1] used as the line height.
		drawHueBackground(graphics, false);
		
		// Рисование сообщения в окошке
		messageBox.draw(graphics, 88, (220 - TextItem.lineHeights[1] * messageBox.lineCount) >> 1, 
					0, messageBox.lineCount - 1, Graphics.HCENTER);
	}


////////////////////////////////////////////////////////////////////////////////////////////////////
	private static void updateTextView()
	{
		// Генерация окна текста
		if (subState == 0)
		{
			loadHueBackgrounds( hueShifts[ sectionChoice ] );
			String text;
			
			// The text shown comes from ResourceReader.readPrompt.
			text = SMSMIX_InLove.resourceReader.readPrompt();

			messageBox = new TextItem(text, 1, 146, (byte) 0);
		
			scrollPos = 0;
			// Lines that fit in the 152 px area: with 16 px lines, 152 / 16 = 9.
			visibleRows = 152 / messageBox.getHeight();
			
			subState++;
			repaintNeeded = true;
			return;
		}

		// A repaint is assumed and withdrawn at the end when no handled key was pressed.
		repaintNeeded = true;

		// Скроллирование вверх или вниз
		if (wasPressed(513))
		{
			scrollPos--;
			if (scrollPos < 0)
			{
				scrollPos = 0;
				return;
			}
		}
		else if (wasPressed(32770))
		{
			scrollPos++;
			// Clamps at the last full page; Math.max keeps 0 when the text is shorter than a page,
			// for example 5 lines with 9 visible.
			if (scrollPos > messageBox.lineCount - visibleRows)
			{
				scrollPos = Math.max(0, messageBox.lineCount - visibleRows);
				return;
			}
		}

		// Ожидание ввода
		else if (wasPressed(32))
		{
			setScreen((byte) 3);
			return;
		}
		else
			repaintNeeded = false;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
	private static void drawTextView(Graphics graphics)
	{
		drawHueBackground(graphics, false);
		
		// Рисование текста в окошке
		messageBox.draw(graphics, 15, 42, scrollPos, 
			Math.min(scrollPos + visibleRows, messageBox.lineCount) - 1, Graphics.LEFT);
		// The scrollbar at x 169 spans the drawn lines and is hidden when everything fits.
		drawScrollbar(graphics, messageBox.lineCount, scrollPos, visibleRows, 169, 42, visibleRows * messageBox.getHeight());
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
	private static void updateRecipients(int frameTime)
	{
		// При входе - построить список
		if (subState == 0)
		{
			loadHueBackgrounds( hueShifts[ sectionChoice ] );
			// Recipients live in a static triple created once, so the list survives leaving and
			// re-entering this screen.
			if ( contacts == null )
				contacts = splitContacts( "" );
			
			 // Two fixed rows, send (-2) and add recipient (-1), sit above the recipients, and the
			 // selection starts on add.
			 initMenuLists( 
			 	new TextItem(	"СПИСОК ПОЛУЧАТЕЛЕЙ", 1, 176, (byte) 3),
				new TextItem(	"Отправить\nДобавить получателя\n", 1, 146, (byte) 3), 
				contacts[ 0 ], contacts[ 1 ], 152, 4, -1);
			 listActive = true;
			
			subState++;
			return;
		}
		
		if ( subState == 1 )
		{		
			if ( navigateList( frameTime ) )
			{				
				// Soft key labels follow the selected row; send appears only when there is at
				// least one recipient.
				switch ( selectedRow )
				{
					case -2:
						if ( contacts[ 1 ].lineCount >= 1 )
							setSoftKeys( "Отправить", "Назад" );
						else
							setSoftKeys( null, "Назад" );						
						break;
						
					case -1:
						setSoftKeys( "Добавить", "Назад" );												
						break;
						
					default:
						setSoftKeys( "Удалить", "Назад" );												
						break;
				}
				return;
			}
			
			// The right soft key returns to the message editor.
			if ( wasPressed( 32 ) )
			{
				setScreen( (byte) 51 );
			}
			
			else if ( wasPressed( 144 ) )
			// отправка, если список получателей не пустой
			{
				// 144 is centre or left soft key.
				switch ( selectedRow )
				{
					case -2:
						if ( contacts[ 1 ].lineCount >= 1 )
						{
							setScreen( (byte) 23 );							
						}
						break;
						
					case -1:
						setScreen( (byte) 21 );
						break;
						
					default:
						// The list is rebuilt after a delete because initMenuLists keeps the line
						// counts it saw; the selection goes back to -1, matching the add label set
						// next.
						deleteContact( contacts, selectedRow );
						 initMenuLists( 
								 	new TextItem(	"СПИСОК ПОЛУЧАТЕЛЕЙ", 1, 176, (byte) 3),
									new TextItem(	"Отправить\nДобавить получателя\n", 1, 146, (byte) 3), 
									contacts[ 0 ], contacts[ 1 ], 152, 4, -1);
						setSoftKeys( "Добавить", "Назад" );
						repaintNeeded = true;
						break;
				}
			}
		}
	}


////////////////////////////////////////////////////////////////////////////////////////////////////
	private static void drawRecipients(Graphics graphics)
	{
		// Icons come from the third column of the triple and are drawn at x 4 beside each visible
		// row.
		drawList(graphics);
				
		// рисование соответствующей иконки 
		if ( scrollItems != null )
			drawRowIcons(graphics, contacts[ 2 ], 4);			
	}


////////////////////////////////////////////////////////////////////////////////////////////////////
	private static void updatePhoneList(int frameTime)
	{
		// При входе - построить список
		if (subState == 0)
		{
			loadHueBackgrounds( hueShifts[ sectionChoice ] );
			if ( phoneEntries == null )
			{
				String[] phones = null;
				try
				{
					// Saved numbers are read once and kept; a read failure leaves an empty list.
					phones = RecordStorage.loadPhoneNumbers();
				}
				catch ( Exception err )
				{
					System.out.println( "ERROR!!! Can't to read cashed phones" );
					phones = new String[ 0 ];
				}
	    	
				// The stored strings are joined with no separator, and splitContacts reads the
				// result as name, number and icon lines, so the line breaks come from the stored
				// strings themselves.
				String phoneList = "";					
				for ( int i = 0; i < phones.length; i++ )					
					phoneList += phones[ i ];
				
				phoneEntries = splitContacts( phoneList );
			}
			
			String menuTitle	= "ДОБАВИТЬ ПОЛУЧАТЕЛЯ";
			String menuHint		= "Ввести номер\n";
			
			// Phone book support decides the fixed rows: with it, -2 is enter number and -1 is
			// from the phone book; without it only -1 exists and means enter number. The cases
			// below follow that layout.
			hasPhonebook = DeviceSupport.isPhonebookSupported();
			if ( hasPhonebook )
			{
				menuHint	+= "Из телефонной книги\n";
			}
			
			initMenuLists( 
					new TextItem( menuTitle, 1, 176, (byte) 3 ),
					new TextItem( menuHint, 1, 146, (byte) 3 ), 
					phoneEntries[ 0 ], phoneEntries[ 1 ],
					152, 4, -1);
			 listActive = true;			
			subState++;
			return;
		}
		
		// Ожидание ввода
		if ( subState == 1 )
		{
			if ( navigateList( frameTime ) )
			{				
				switch ( selectedRow )
				{
					case -2:
						{
							if ( hasPhonebook )
								setSoftKeys( "Ввести", "Назад" );												
						}
						break;
						
					case -1:
						{
							if ( hasPhonebook )
								setSoftKeys( "Выбрать", "Назад" );				
							else
								setSoftKeys( "Ввести", "Назад" );				
						}
						break;
					
					default:
						setSoftKeys( "Добавить", "Назад" );								
						break;
				}
				return;
			}

			// Назад в предыдущее меню
			else if ( wasPressed( 32 ) )
			{
				setScreen((byte) 20);
			}
			
			// Выбор номера и добавление его в список получателей					
			else if ( wasPressed( 144 ) )
			{
				switch ( selectedRow )
				{
					case -2:
						{
							if ( hasPhonebook )
								setScreen((byte) 31);
						}
						break;
						
					case -1:
						{
							if ( hasPhonebook )
								setScreen( (byte) 22 );
							else
								setScreen( (byte) 31 );
						}
						break;
						
					default:
						{
							// Scroll row n is line n in all three columns, so the picked entry is
							// copied as one contact; addContact skips a number already in the
							// list.
							String name = phoneEntries[ 0 ].getLine( selectedRow );
							String number = phoneEntries[ 1 ].getLine( selectedRow );							
							String icon = phoneEntries[ 2 ].getLine( selectedRow );								
							if ( contacts == null )
								contacts = splitContacts( "" );
												
							addContact( contacts, name, number, icon, true);
							
							setScreen( (byte) 20 );
						}
						break;
				}
			}			
		}
	}


////////////////////////////////////////////////////////////////////////////////////////////////////
	private static void drawPhoneList(Graphics graphics)
	{
		drawList(graphics);
				
		// рисование соответствующей иконки 
		if ( scrollItems != null )
			drawRowIcons(graphics, phoneEntries[ 2 ], 4);
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
	private static void updateBookContacts(int frameTime)
	{
		// При входе - построить список
		if (subState == 0)
		{
			loadHueBackgrounds( hueShifts[ sectionChoice ] );
			// The phone book is read only once: the first visit starts ResourceLoader task 4 under
			// a pulsing loading message and waits in subState 3.
			if ( bookEntries == null )
			{
				setSoftKeys( null, "Отмена" );
				
				setTimedMessage( 110, "Загрузка контактов." );			
				 
				if ( loadTask == null )
					loadTask = new ResourceLoader( (byte) 4 );
				
				subState = 3;
				repaintNeeded = true;
				return;
			}
			
			 // Reopens on bookIndex, the row picked last time.
			 initMenuLists( 
					 	new TextItem(	"ДОБАВИТЬ ИЗ КНИГИ", 1, 176, (byte) 3),
						null, 
						bookEntries[ 0 ], bookEntries[ 1 ], 152, 4, bookIndex);
			 listActive = true;			
			subState++;
			
			return;
		}
		
		// Ожидание ввода
		if ( subState == 1 )
		{			
			if ( navigateList( frameTime ) )
				return;

			// Назад в предыдущее меню
			if ( wasPressed( 32 ) )
			{
				setScreen((byte) 20);
				return;
			}
			else
			// Выбор из телефонной книги и добавление его в список получателей					
			if ( wasPressed( 144 ) )
			{
				String name = bookEntries[ 0 ].getLine( selectedRow );
				String number = bookEntries[ 1 ].getLine( selectedRow );							
				String icon = bookEntries[ 2 ].getLine( selectedRow );								
				
				addContact( contacts, name, number, icon, true);
				// Remembers the row so the next visit starts there.
				bookIndex = selectedRow;
				
				setScreen( (byte) 20 );
				return;
			}			
		}
		
		else if ( subState == 2 )
		{
			if ( wasPressed( 32 ) )
				setScreen((byte) 20);
		}
		
		// ожидание загрузки телефонной книги
		else if ( subState == 3 )
		{
			if ( wasPressed( 32 ) )
			{
				// Cancel stops the loader and goes back to the recipient list.
				ResourceLoader.stop();
				loadTask = null;
				clearTimedMessage();
				setScreen( (byte) 20);
			}
			else
			if ( ResourceLoader.result != 0 )
			{
				// Result 1 builds the list from bookEntries; any other nonzero result shows the
				// no-contacts message in subState 2.
				if ( ResourceLoader.result == 1 )
				{
					setSoftKeys( "Добавить", "Назад" );
					initMenuLists( 
							new TextItem(	"ДОБАВИТЬ ИЗ КНИГИ", 1, 176, (byte) 3),
							null, 
							bookEntries[ 0 ], bookEntries[ 1 ], 152, 4, bookIndex);
					listActive = true;							
					subState = 1;
				}
				else
				{
					setSoftKeys( null, "Назад" );					
					
					String text = "Доступные телефонные контакты не найдены.\n" +
							"Для возврата в предыдущее меню нажмите \"Назад\".";
					messageBox = new TextItem( text, 1, 146, (byte) 0 );
					subState = 2;
				}
				// The task is stopped and the message cleared whether loading worked or not.
				ResourceLoader.stop();
				loadTask = null;
				clearTimedMessage();
			}
		}
	}


////////////////////////////////////////////////////////////////////////////////////////////////////
	private static void drawBookContacts(Graphics graphics)
	{
		// subState 1 draws the list, 2 the message, 3 only the background under the loading heart.
		if ( subState == 1 )
		{
			drawList(graphics);
					
			// рисование соответствующей иконки 
			if ( scrollItems != null )
			{
				drawRowIcons(graphics, bookEntries[ 2 ], 4);
				return;
			}
		}
		else
		{
			if ( subState == 2 )
			{
				drawHueBackground(graphics, false);
				messageBox.draw(graphics, 88, (220 - TextItem.lineHeights[1] * messageBox.lineCount) >> 1, 
							0, messageBox.lineCount - 1, Graphics.HCENTER);
				return;
			}
			if ( subState == 3 )
				drawHueBackground(graphics, false);
		}
	}


////////////////////////////////////////////////////////////////////////////////////////////////////
	private static void updateSmsEdit(int frameTime)
	{
		if (subState == 0)
		{
			loadHueBackgrounds( hueShifts[ sectionChoice ] );
			hasMms = DeviceSupport.isMmsSupported();
			
			String optionsStr = hasMms ? "Отправить MMS\n" : "";	
											
			// When MMS is supported, the extra row in kinds 1 and 2 pushes the later rows down by
			// one, which is why the row switches below test hasMms.
			String[] options = new String[ 4 ];
			
			options[ 0 ] =
					"Отправить SMS\n" + 
					"Редактировать текст\n" + 
					"Добавить открытку";
			
			options[ 1 ]   =
					"Отправить SMS+ссылка\n" + 
					optionsStr + 
					"Редактировать текст\n" + 
					"Удалить открытку";
			
			options[ 2 ] =
					"Отправить SMS+ссылка\n" + 
					optionsStr + 
					"Редактировать текст\n";
			
			options[ 3 ] =
					"Отправить SMS\n" + 
					"Редактировать текст\n";
			
			// A single option list with no title or fixed rows; the selection starts at row 0.
			initMenuLists( null, null,
					new TextItem(	options[ sendKind ], 1, 146, (byte) 3), 
					null, 152, 4, 0);
		
			// Set after initMenuLists so the options start at menuX; resetMenuLayout restores 7 on
			// the next screen change.
			menuPadding = 0;

			// Only messages taken from a group can be paged. quickNavActive here only picks the
			// background variant that drawList passes to drawHueBackground, the same one
			// drawOpenImage uses under its page indicator; the letter popup stays hidden because
			// listActive is false.
			if (	sendKind != 2 && 
					sendKind != 3)
			{
				quickNavActive = true;
				pageIndicator = makePageIndicator( messageIndex, messageCount );			
			}
			
			// The preview is wrapped from the raw text at width 155 before smsText is replaced by
			// TextItem.formatText.
			smsPreview = new TextItem( smsText, 1, 155, (byte) 0);			
			smsText = TextItem.formatText( smsText );

			// Preview lines of 15 px that fit between the option list and y 200, after a 1 px gap
			// and a 7 px border. With menuTop 42 and three rows of 18 px: (200 - (42 + 54 + 8)) /
			// 15 = 6.
			visibleRows = ( 200 - ( menuTop + scrollCount * rowHeight + 1 + 7 ) ) / 15;
			// -1 means the focus is in the option list; 0 or more means the preview is scrolled by
			// that many lines and the options do not react to Center.
			scrollPos = -1;
			
			subState++;
			return;
		}
		
		if ( subState == 1 )
		{
			//	Скроллинг текста окошка с отправляемым SMS 'ом
			if ( wasPressed( 3 ) )
			{
				int scrolledOut = 0;
				boolean change = false;
				// Down on the last option scrolls the preview instead of wrapping the list, but
				// only while the preview has more lines than fit.
				if 	( wasPressed( 2 ) &&															
					  selectedRow >= ( scrollCount - 1 ) &&
					  visibleRows < smsPreview.lineCount )
				{
					if ( scrollPos + visibleRows < smsPreview.lineCount )
					{
						setSoftKeys( null, "Отмена" );
						scrollPos++;
						repaintNeeded = true;
					}					
				}
				else
				{
					// Up while the preview is scrolled walks it back; reaching -1 returns focus to
					// the options, and scrolledOut restores that row's labels.
					if ( ( selectedRow >= ( scrollCount - 1 ) ) &&
						 ( scrollPos >=0 ) )
					{
						scrollPos--;
						if ( scrollPos < 0 )
							scrolledOut = 1;
						else
							setSoftKeys( null, "Отмена" );

					 	repaintNeeded = true;
					}
					else
						change = navigateList( frameTime );
				}
				
				if ( change || scrolledOut != 0)
				{				
					// Labels follow the same row layout as the actions below.
					switch ( selectedRow )				
					{						
						case 0:
							setSoftKeys( "Отправить", "Отмена" );
							break;
							
						case 1:
							if ( hasMms && sendKind != 0 && sendKind != 3 )
								setSoftKeys( "Отправить", "Отмена" );
							else
								setSoftKeys( "Править", "Отмена" );
							break;
							
						case 2:
							if ( sendKind == 0 )
								setSoftKeys( "Добавить", "Отмена" );
							else if ( hasMms )
								setSoftKeys( "Править", "Отмена" );				
							else if ( sendKind == 1 )
								setSoftKeys( "Удалить", "Отмена" );
							break;
							
						case 3:
							if ( sendKind == 1 )
								setSoftKeys( "Удалить", "Отмена" );
							break;
							
						default:
							break;
					}
				}
				return;
			}
			
			if ( wasPressed( 32 ) )
			{
				// Back goes where the draft came from: the menu after screen 16, the postcard list
				// for kind 2, the menu for kind 3, otherwise the message group list.
				if ( prevScreenState == 16 )
					setScreen((byte) 3);
				else if ( sendKind == 2 )
					setScreen( (byte) 40 );
				else if ( sendKind == 3 )
					setScreen( (byte) 3 );
				else
					setScreen( (byte) 41 );
				return;
			}
			
			// Actions work only while the focus is in the options.
			if ( wasPressed( 144 ) && scrollPos < 0 )
			{
				switch ( selectedRow )
				{
					case 0:
						// Row 0 sends as SMS: mode 2 adds the postcard link and is used when a
						// card is involved, mode 1 is text only. The recipient list comes next.
						if ( sendKind != 0 && sendKind != 3 )
							sendMode = 2;
						else
							sendMode = 1;						
						setScreen( (byte) 20 );
						break;
						
					case 1:
						// Row 1 is MMS when that row exists, otherwise text editing.
						if ( hasMms && sendKind != 0 && sendKind != 3)
						{
							sendMode = 3;
							setScreen( (byte) 20 );
						}
						else
							setScreen( (byte) 30 );						
						break;
						
					case 2:
						// Row 2 is add postcard for kind 0, editing when MMS moved the rows, or
						// remove postcard for kind 1 without MMS; removing rebuilds the editor as
						// kind 0.
						if ( sendKind == 0 )
						{	
							// выбор открытки для добавления к сообщению
							attachingCard = true;
							setScreen( (byte) 10 );
						}
						else
						{
							if ( hasMms )
								setScreen( (byte) 30 );
							else
							{
								if ( sendKind == 1 )
								{
									sendKind = 0;
									attachingCard = false;
									setScreen( (byte) 51 );
								}
							}
						}
						break;
						
					// With MMS, remove postcard is row 3.
					case 3:
						if ( sendKind == 1 )
						{
							sendKind = 0;
							attachingCard = false;
							setScreen( (byte) 51 );
						}
						break;
						
					default:
						break;
				}
				return;
			}

			// Листание сообщений группы влево/вправо
			if ( sendKind != 2 && sendKind != 3 && wasPressed( 10252 ) )
			{
				// 10252 is left, right, 4 or 6. Paging wraps: from message 0, left goes to
				// messageCount - 1.
				short prevMessageIndex = messageIndex;
				
				if ( wasPressed( 2052 ) )
				{
					messageIndex--;
					if ( messageIndex < 0 )
						messageIndex += messageCount;
				}
				else
				{
					messageIndex++;
					if ( messageIndex > messageCount - 1 )
						messageIndex -= messageCount;
				}			
					
				// Без регистрации доступно только первое сообщение
				if ( !License.isRegistered() )
					if ( messageIndex != 0 )
					{
						// setScreen runs first and the index is put back afterwards, so an
						// unregistered user stays on message 0.
						setScreen( (byte) 60 );
						messageIndex = prevMessageIndex;
						return;
					}
				
				if ( prevMessageIndex != messageIndex )
				{
					pageIndicator = makePageIndicator(messageIndex, messageCount);
					
					// On a new page the text is reloaded from the group, the preview rebuilt and
					// the focus returned to option row 0.
					smsText = SMSMIX_InLove.resourceReader.getSmsTexts( groupIndex )[ messageIndex ];
					smsPreview = new TextItem( smsText, 1, 155, (byte) 0);
					smsText = TextItem.formatText( smsText );
					
					visibleRows = ( 200 - ( menuTop + scrollCount * rowHeight + 1 + 7 ) ) / 15;
					scrollPos = -1;
					
					selectedRow = 0;					
					setSoftKeys( "Отправить", "Отмена" );
					
					repaintNeeded = true;					
				}
			}
		}
	}


////////////////////////////////////////////////////////////////////////////////////////////////////
	private static void drawSmsList(Graphics graphics)
	{
		drawList(graphics);
				
		// рисование иконок строк
		int iconOffset = ( rowHeight - iconHeight ) >> 1; 
		// contentY starts one row above the first visible row because the loop adds rowHeight
		// before drawing.
		int contentY =  menuTop + staticCount * rowHeight + iconOffset - rowHeight;
		
		int lastVisibleRow = Math.min( firstVisibleRow + visibleRowCount, scrollCount );
		for ( int i = firstVisibleRow; i < lastVisibleRow; i++ )
		{
			// Cell 5 for postcard lists and 8 for SMS lists; +1 for unmarked rows reached from
			// menu items 1 and 3, +2 for marked rows. The largest, 8 + 2 = 10, is the last of the
			// 11 cells.
			int icon = 5;
			if ( screenState == 11 || screenState == 41 || screenState == 13 )
				icon = 8;
			
			if ( !selectedFlags[ i ] )
			{
				if ( sectionChoice == 1 || sectionChoice == 3 )
					icon++;
			}
			else
				icon += 2;
			
			contentY += rowHeight;
			
			graphics.setClip( 4, contentY, iconWidth, iconHeight );
			// Drawing the strip shifted left by icon cells inside a one-cell clip shows only that
			// cell.
			graphics.drawImage( iconsImage, 4 - icon * iconWidth, contentY, Graphics.TOP | Graphics.LEFT );
		}
		
		graphics.setClip(0, 0, 176, 220);
	}


////////////////////////////////////////////////////////////////////////////////////////////////////
	private static void updateSmsList( int frameTime )
	{ 

		// При входе - построить список
		if (subState == 0)
		{
			// Item lists reached from menu item 2 are closed to unregistered users, who go to the
			// demo screen.
			if ( !License.isRegistered() && screenState ==  12)
			{
				setScreen( (byte) 60 );
				return;	
			}
			
			loadHueBackgrounds( hueShifts[ sectionChoice ] );
			String[] entries = null;
			String title = "";

			switch ( screenState )
			{
				case 10:
					title = "ОТКРЫТКИ";
					
					// Entry 0 of the title tables is left out of the section lists unless a
					// registered user is picking a card to attach; entry 0 opens directly from
					// menu items 2 and 3 (screens 12 and 13), and the +1 in the selection handling
					// maps rows back to table indices.
					if ( attachingCard && License.isRegistered() )
						entries = SMSMIX_InLove.resourceReader.cardTitles;
					else
					{
						entries = new String[ SMSMIX_InLove.resourceReader.cardTitles.length - 1 ];
						System.arraycopy( SMSMIX_InLove.resourceReader.cardTitles, 1, entries, 0, entries.length );						
					}
					break;
					
				case 11:
					title = "SMS-КИ";
					
					entries = new String[ SMSMIX_InLove.resourceReader.smsTitles.length - 1 ];
					System.arraycopy( SMSMIX_InLove.resourceReader.smsTitles, 1, entries, 0, entries.length );						
					break;
					
				case 12:
					sectionIndex = 0;
					title = TextItem.extractTitle( SMSMIX_InLove.resourceReader.cardTitles[ sectionIndex ] );
					entries = SMSMIX_InLove.resourceReader.getCardTexts( sectionIndex );
					break;
					
				case 13:
					groupIndex = 0;
					title = TextItem.extractTitle( SMSMIX_InLove.resourceReader.smsTitles[ groupIndex ] );
					entries = SMSMIX_InLove.resourceReader.getSmsTexts( groupIndex );
					break;
					
				case 40:
					title = TextItem.extractTitle( SMSMIX_InLove.resourceReader.cardTitles[ sectionIndex ] );
					entries = SMSMIX_InLove.resourceReader.getCardTexts( sectionIndex );
					break;
					
				case 41:
					title = TextItem.extractTitle( SMSMIX_InLove.resourceReader.smsTitles[ groupIndex ] );
					entries = SMSMIX_InLove.resourceReader.getSmsTexts( groupIndex );
					break;
					
				default:
					break;
			}			
		
			// составление списка из первых строк элементов
			String items = "";			
			// Each row shows only the first line of its entry; the full text is used after
			// selection.
			for ( int i = 0; i < entries.length; i++ )
			{
				int index = entries[ i ].indexOf( '\n' );
				if ( index != -1 )
					items += entries[ i ].substring( 0, index ) + "\n";					
				else
					items += entries[ i ] + "\n";	
			}
			// Width 140 leaves room for the row icon.
			TextItem listItems = new TextItem( items, 1, 140, (byte) 3 );
			
			initMenuLists( 
				new TextItem( title, 1, 176, (byte) 3),
				null,
				listItems, null, 
				152, 4, 0);			
				
			// One flag per item, read by drawSmsList for each visible row, so its length must
			// match the row count. Unregistered users see every message of a group but the first
			// marked; postcard lists mark items that are not cached.
			selectedFlags = new boolean[ entries.length ]; 
			
			if ( !License.isRegistered() && 
				( screenState == 13 ||
				  screenState == 41 ) )  
				for ( byte i = 1; i < selectedFlags.length; i++ )
					selectedFlags[ i ] = true;
			else if ( 	screenState == 40 ||
						screenState == 12 )
				for ( byte i = 0; i < selectedFlags.length; i++ )
					if ( !SMSMIX_InLove.resourceReader.isCached( (byte)sectionIndex, i ) )
						selectedFlags[ i ] = true;
			
			subState++;
			return;
		}
		
		// Ожидание ввода
		else 
		{
			// A moved selection ends the step for this frame.
			if ( navigateList( frameTime ) )
				return;
			
			
			if ( wasPressed( 32 ) )
			{
				// Back from 10 goes to the editor while attaching; from 11, 12, 13, and 10
				// otherwise, it reaches the menu through the break. 40 and 41 return to their
				// section list when they were reached through it.
				switch ( screenState )
				{
					case 10:
						if ( attachingCard )
						{
							attachingCard = false;
							setScreen( (byte) 51 );
							return;
						}
						break;
						
					case 11:
					case 12:
					case 13:
						break;
						
					case 40:
						{
							if ( sectionChoice == 0 )
							{
								setScreen( (byte) 10 );
								return;
							}
							if ( attachingCard )
							{
								setScreen( (byte) 10 );
								return;
							}
							setScreen( (byte) 3 );
							return;
						}
						
					case 41:
						{
							if ( sectionChoice == 1 )
							{
								setScreen( (byte) 11 );
								return;
							}
							setScreen( (byte) 3 );
							return;
						}
						
					default:
						return;
				}
				setScreen( (byte) 3 );
				return;
			}
			
			else if ( wasPressed( 4240 ) )
			{
				switch ( screenState )
				{							
					case 10:
						// Row to table index: +1 whenever entry 0 was left out of the list.
						if ( attachingCard && License.isRegistered() )
							sectionIndex = (short)selectedRow;
						else
							sectionIndex = (short)(selectedRow + 1);
						setScreen( (byte) 40 );														
						return;
						
					case 11:
						groupIndex = (short)(selectedRow + 1);
						setScreen( (byte) 41 );
						return;
						
					case 12:
					case 40:
						{
							// Unregistered users can open only the first item.
							if ( !License.isRegistered() && selectedRow > 0)
							{
								setScreen( (byte) 60 );
								return;
							}
							itemIndex = (short)selectedRow;
							// itemCount bounds paging in the viewer.
							itemCount = (short)SMSMIX_InLove.resourceReader.getCardTexts( sectionIndex ).length;
							setScreen( (byte) 50 );
							return;
						}
						
					case 13:
					case 41:
						{												
							if ( !License.isRegistered() && selectedRow > 0)
							{
								setScreen( (byte) 60 );
								return;
							}
							messageIndex = (short)selectedRow;
							String[] groupItems = SMSMIX_InLove.resourceReader.getSmsTexts( groupIndex );
							messageCount = (short)groupItems.length;
							// The chosen message becomes the draft; messageIndex and messageCount
							// let the editor page through the group.
							smsText = groupItems[ messageIndex ];
							sendMode = 1;							
							sendKind = 0;
							setScreen( (byte) 51 );
							return;
						}							
										
					default:
						break;
				}
			}
		}
	}


////////////////////////////////////////////////////////////////////////////////////////////////////
	private static void drawSmsEdit( Graphics graphics )
	{
		drawList(graphics);
		
		graphics.setClip(0, 0, 176, 220);
		// Индикатор страницы, если сообщения группы можно листать
		if (	sendKind != 2 &&
				sendKind != 3)
		{
			// Centred at x 88 on the soft key line y 207, raised by half the gap between the line
			// heights of styles 1 and 0.
			pageIndicator.draw(graphics,	176 >> 1, 
										207 - ( (TextItem.lineHeights[1] - TextItem.lineHeights[0]) >> 1),
										0, Graphics.HCENTER);
		}
				
		// Окошко с формированным сообщением
		int topCoord	= menuTop + scrollCount * rowHeight + 1 + 7;
		int height		= visibleRows * 15;
		int downCoord	= topCoord + ( ( 200 - topCoord - height ) >> 1 );
		topCoord = downCoord - 7;
		
		drawRoundedFrame( graphics, 3, topCoord, 169, height + 7 * 2, 7, 0, 0xffffff);

		graphics.setClip(0, 0, 176, 220);
		int offs = 15;
		
		int fromVisibleRow	= Math.max(scrollPos, 0);
		int toVisibleRow	= Math.min(smsPreview.lineCount, fromVisibleRow + visibleRows);
		for (int i = fromVisibleRow; i < toVisibleRow; i++)
			smsPreview.draw(graphics, 10, downCoord + (i - fromVisibleRow) * offs, i, Graphics.LEFT);
			
		// No scrollbar when the whole preview fits.
		if (	visibleRows >= smsPreview.lineCount)
			return;			

		drawScrollbar(graphics, 	smsPreview.lineCount, 
									fromVisibleRow, 
									visibleRows, 166, 
									downCoord, 
									height);
}


////////////////////////////////////////////////////////////////////////////////////////////////////
	private static void updateSending()
	{
		if (subState == 0)
		{
			// Pulsing sending message centred at y 100 while ResourceLoader works.
			setTimedMessage(100, "Отправка сообщения.");
						
			loadHueBackgrounds( hueShifts[ sectionChoice ] );
			
			byte id = 1;
			// Mode 2 appends a space and the postcard link decoded from the card's raw entry, then
			// falls into mode 1 to use task 1. Mode 3 uses task 2 when MMS is supported; otherwise
			// it appends the link the same way and uses task 1.
			switch ( sendMode )
			{
				case 2:
					smsText += " " + 
							SMSMIX_InLove.resourceReader.decodeEntry( 
									SMSMIX_InLove.resourceReader.getRawEntry( sectionIndex, itemIndex ) );
				case 1:
					id = 1;
					break;
					
				case 3:
					if ( hasMms )
					{
						id = 2;
						break;
					}
					smsText += " " + 
							SMSMIX_InLove.resourceReader.decodeEntry( 
									SMSMIX_InLove.resourceReader.getRawEntry( sectionIndex, itemIndex ) );
					id = 1;
					break;
					
				default:
					break;
			}

			if ( loadTask == null )
				loadTask = new ResourceLoader( id );				
			
			// Переход к ожиданию отправки
			subState++;
			repaintNeeded = true;
			return;
		}
		
		// ожидание отправки, или пока пользователь не откажется
		if ( subState == 1 )
		{
			// Waits until the loader reports or the user cancels with the right soft key.
			if ( ResourceLoader.result != 0 ||
					wasPressed( 32 ))
			{			
				String text;
				
				// Result 1 counts as sent, any other nonzero value as failed, and 0 here means the
				// user cancelled.
				if ( ResourceLoader.result != 0 )
				{
					if ( ResourceLoader.result == 1 )
						text = "Сообщение удачно отправлено";
					else
						text = "Не удалось отправить сообщение";
				}
				else
				{
					text = "Отправка сообщения прервана пользователем";
				}
				text += ".\nНажмите 'Меню'";
				
				messageBox = new TextItem( text, 1, 146, (byte) 0);
				
				setSoftKeys( null, "Меню" );
				
				// The task is stopped in every outcome before the result dialog of subState 2.
				ResourceLoader.stop();
				loadTask = null;
		
				subState++;		
				clearTimedMessage();
				return;
			}
		}		
		else if ( wasPressed( 32 ) )
			setScreen( (byte) 3 );
	}


////////////////////////////////////////////////////////////////////////////////////////////////////
	private static void drawResult(Graphics graphics)
	{		
		drawHueBackground(graphics, false);
		
		// The dialog exists only in subState 2; before that only the background shows under the
		// heart.
		if ( subState == 2 )
		{				
			// Отрисовка диалога
			messageBox.draw( graphics, 88, ( 220 - 
						TextItem.lineHeights[ 1 ] * messageBox.lineCount) >> 1, 
						0, messageBox.lineCount-1, Graphics.HCENTER);
		}
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
	private static void updateOpenAttachment()
	{
		if ( subState == 0 )
		{
			loadHueBackgrounds( hueShifts[ sectionChoice ] );
			
			// Nothing counts as loaded when the viewer opens, so the first result decides what is
			// shown.
			lastSectionIndex = -1;	
			lastItemIndex = -1;						
			
			// Первая загрузка 
			setTimedMessage(120, "Загрузка открытки.");
			
			// Task 3 runs under the loading message and is polled in subState 1.
			if ( loadTask == null )
				loadTask = new ResourceLoader( (byte) 3 );
			
			// The indicator is one-based: itemIndex 0 of 5 shows <1/5>.
			pageIndicator = makePageIndicator(itemIndex, itemCount);
			
			repaintNeeded = true;
			subState++;
		}		
		
		else if ( subState == 1 )
		{
			if ( ResourceLoader.result != 0 )
			{
				if ( ResourceLoader.result == 1 )
				{
					// On success this card becomes the loaded one, and Center will move on to
					// composing.
					lastSectionIndex = sectionIndex;
					lastItemIndex = itemIndex;
					
					if ( attachingCard )
						setSoftKeys( "Добавить", "Назад" );
					else
						setSoftKeys( "Отправить", "Назад" );
				}
				else
				{
					lastSectionIndex = -1;	
					lastItemIndex = -1;						
					
					// On failure the placeholder picture and a retry message show, and Center
					// loads again since no card counts as loaded.
					loadedImage = loadImage( "zagl" );
					messageBox = new TextItem(	"Ошибка загрузки.\n" + 
										"Попробуйте еще раз.", 1, 150,
										(byte) 0);
					scrollPos = 0;					
					setSoftKeys( "Загрузить", "Назад" );
				}
				
				ResourceLoader.stop();
				loadTask = null;
							
				scrollPos = 0;
				visibleRows = 30;  
						
				subState++;		
				clearTimedMessage();
			}
			else
			{
				if ( wasPressed(32) )
				{
					ResourceLoader.stop();
					loadTask = null;
					
					// Cancel returns to the list the viewer came from: screen 12 from menu item 2,
					// otherwise 40.
					if ( sectionChoice == 2 )
						setScreen( (byte) 12 );
					else
						setScreen( (byte) 40 );
					clearTimedMessage();	
				}
			}
		}			
		
		else if ( subState == 2 )
		{				
			if ( wasPressed(32) )
			{
				loadedImage = null;
				if ( sectionChoice == 2 )
					setScreen( (byte) 12 );
				else	
					setScreen( (byte) 40 );
				return;
			}			
			else if ( wasPressed( 4240 ) )
			{
				// The shown card is not the loaded one, so it is loaded with task 3 again and
				// subState 1 waits.
				if ( lastSectionIndex != sectionIndex || lastItemIndex != itemIndex )
				{
					if ( loadTask == null )
						loadTask = new ResourceLoader( (byte) 3 );
		
					repaintNeeded = true;
						
					setTimedMessage(120, "Загрузка открытки.");					
					subState = 1;	
	
					setSoftKeys( null, "Назад" );
					
				}
				else
				{
					// The loaded card is used: attached to the current draft as kind 1, or, when
					// not attaching, its text becomes the draft as kind 2. sendMode 3 asks for
					// MMS.
					loadedImage = null;
					sendMode = 3;
					
					if ( attachingCard )
						sendKind = 1;
					else
					{
						smsText = SMSMIX_InLove.resourceReader.getCardTexts( lastSectionIndex )[ lastItemIndex ];
						sendKind = 2;
					}
					
					setScreen( (byte) 51 );			
					return;
				}
			}
			else if ( wasPressed( 10252 ) )			
			{
				// 10252 is left, right, 4 or 6; paging wraps as in the editor.
				short prevItemIndex = itemIndex;
				
				if ( wasPressed( 2052 ) )
				{
					itemIndex--;
					if ( itemIndex < 0 )
						itemIndex += itemCount;
				}
				else
				{
					itemIndex++;
					if ( itemIndex > itemCount - 1 )
						itemIndex -= itemCount;
				}
				
				// Без регистрации доступна только первая открытка
				if ( !License.isRegistered() )
					if ( itemIndex != 0 )
					{
						setScreen( (byte) 60 );
						itemIndex = prevItemIndex;
						return;
					}	
				
				if ( prevItemIndex != itemIndex )
				{
					loadedImage = null;
					
					// Back on the loaded card: the picture is rebuilt from the bytes in
					// resourceReader.imageData, or the placeholder shows when they are gone.
					if ( 	lastSectionIndex == sectionIndex && 
							lastItemIndex == itemIndex )						
					{
						// Вернулись к уже загруженной открытке
						if ( SMSMIX_InLove.resourceReader.imageData != null )
						{
							loadedImage = Image.createImage( SMSMIX_InLove.resourceReader.imageData, 0,
									SMSMIX_InLove.resourceReader.imageData.length );
							setSoftKeys( "Отправить", "Назад" );
						}
						else
						{
							lastSectionIndex = -1;	
							lastItemIndex = -1;						
							loadedImage = loadImage( "zagl" );
							messageBox = new TextItem(	"Открытка не загружена.", 1, 150,
									(byte) 0);
							scrollPos = 0;					
							setSoftKeys( "Загрузить", "Назад" );
						}
					}
					// Если открытка сохранена ранее
					else if ( SMSMIX_InLove.resourceReader.isCached( (byte)sectionIndex, (byte)itemIndex ) )
					{
						if ( loadTask == null )
							loadTask = new ResourceLoader( (byte) 3 );
													
						setTimedMessage(120, "Загрузка открытки.");					
						subState = 1;
						
						setSoftKeys( null, "Назад" );
					}
					else
					{
						loadedImage = loadImage( "zagl" );
						messageBox = new TextItem(	"Открытка не загружена.", 1, 150,
								(byte) 0);
						scrollPos = 0;					
						setSoftKeys( "Загрузить", "Назад" );
					}
					
					pageIndicator = makePageIndicator(itemIndex, itemCount);								

					repaintNeeded = true;
				}
			}
			
			//	Скроллинг рисунка открытки
			else if ( wasPressed( 33283 ) )			
			{
				int lastScrollPos = scrollPos;
				
				if ( wasPressed( 513 ) )
				{
					scrollPos--;
					if ( scrollPos < 0 )
						scrollPos = 0;
				}
				else if ( wasPressed( 32770 ) )
				{
					scrollPos++;					
					if ( scrollPos > 30 - visibleRows )
						scrollPos = Math.max(0, 30 - visibleRows);
				}
				
				if ( lastScrollPos != scrollPos )
					repaintNeeded = true;
			}
		}		
	}


////////////////////////////////////////////////////////////////////////////////////////////////////
	private static void drawOpenImage(Graphics graphics)
	{				
		// true keeps background piece 3 rather than its alternate, the same choice the editor
		// makes when paging is on.
		drawHueBackground(graphics, true);	
				
		pageIndicator.draw(	graphics, 176 >> 1,
								207 - ( (TextItem.lineHeights[1] - TextItem.lineHeights[0]) >> 1),
								0, Graphics.HCENTER);
		
		// Рамка предпросмотра открытки
		drawRoundedFrame(	graphics, 
								6 - anchorOffset, 38,
								164 + 2 * anchorOffset, 164, 7, 0, 0xffffff);		
		
		// Пока открытка загружается, ничего не рисуем
		if ( subState == 1 )
			return;
						
		// The card area is 150 by 150 at (13, 45), inside a 164 px frame at (6, 38) with a 7 px
		// border; anchorOffset shifts both sideways and is 0.
		graphics.setClip( 13 - anchorOffset, 45, 150, 150 );
		if ( loadedImage != null )
		{
			// The image is drawn as the card only when it belongs to the current card; a card with
			// isCached true also passes.
			if ( 	lastSectionIndex == sectionIndex &&
					( 	lastItemIndex == itemIndex || 
						SMSMIX_InLove.resourceReader.isCached( (byte)sectionIndex, (byte)itemIndex ) ) )
			{
				graphics.drawImage( loadedImage, 13 - anchorOffset, 45 - scrollPos * 5, Graphics.TOP | Graphics.LEFT );	
				drawScrollbar( graphics, 30, scrollPos, 30, 170 - 2 * anchorOffset, 45, 150);
				return;
			}
			
			// Otherwise the image is the placeholder, with the message centred over it.
			if ( loadedImage != null )
				graphics.drawImage( loadedImage, 13 - anchorOffset, 45, Graphics.TOP | Graphics.LEFT );	
			if ( messageBox != null )			
			{
				messageBox.draw( graphics, 88, 45 + (150 - messageBox.getHeight() * messageBox.lineCount) / 2, 0, messageBox.lineCount - 1, Graphics.HCENTER);	
				return;
			}
		}
		// закрашиваем черным квадратом
		else
		{
			// With no image at all, as during the first load, the area is filled black.
			graphics.setColor( 0 );
			graphics.fillRect( 13 - anchorOffset, 45, 150 , 150 );			
		}
	}
	

////////////////////////////////////////////////////////////////////////////////////////////////////
	private static TextItem makePageIndicator( int currentIndex, int itemCount )
	{
		String text = "<" + (currentIndex + 1) + "/" + itemCount + ">";
		
		return new TextItem( text, 1, 146, (byte) 1);
	}
	

////////////////////////////////////////////////////////////////////////////////////////////////////
	private static void updateFlash(int frameTime)
	{
		if (subState == 0)
		{
			flashImage = loadImage("flash");
			flashButtonImage = loadImage("flash_btn");
			
			flashElapsed	= 0;	
			repaintNeeded	= true;
			subState++;			
			return;			
		}
		
		// Без регистрации экран показывается ограниченное время
		if (!License.isRegistered())
		{
			// Unregistered users get 30 s on this screen before the demo screen opens.
			flashElapsed += frameTime;
			if (flashElapsed >= 30000)
			{
				setScreen((byte) 60);
			}			
		}

		if (wasPressed(32))
		{
			setScreen((byte) 3);
			return;
		}
	}


////////////////////////////////////////////////////////////////////////////////////////////////////
	private static void drawFlash(Graphics graphics)
	{
		graphics.setClip(0, 0, 176, 220);
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, 176, 220);
			
        if (flashImage != null)
        {
        	// The picture is centred by halving the free space with >>=: a 120 px wide image
        	// starts at x (176 - 120) >> 1 = 28.
        	int flashX = 176 - flashImage.getWidth();
        	int flashY = 220 - flashImage.getHeight(); 
            graphics.drawImage(flashImage, flashX >>= 1, flashY >>= 1, Graphics.TOP | Graphics.LEFT);
        }
	        
		// The button picture is anchored to the bottom-right corner.
		if ( flashButtonImage != null )
			graphics.drawImage(flashButtonImage, 176, 220, Graphics.BOTTOM | Graphics.RIGHT);
	}


////////////////////////////////////////////////////////////////////////////////////////////////////
	private static void updateCheckData()
	{
		if ( subState == 0 )
		{			
			// A non-null result from IAP.getFriendNumber becomes the draft of a simple message,
			// kind 3, and the editor opens at once.
			String number = IAP.getFriendNumber( midlet );
			
			// Есть сообщение для отправки - сразу на экран отправки
			if ( number != null )
			{
				smsText = number;
				sendKind = 3;
				setScreen( (byte) 51 );
				return;
			}
			loadHueBackgrounds( hueShifts[ sectionChoice ] );

			// Otherwise the invite text shows until the right soft key returns to the menu.
			messageBox = new TextItem(	IAP.getInviteText(), 1, 146, 
					(byte) 0);

			setSoftKeys(null, "Меню");
				
			repaintNeeded = true;
			subState++;
		}
		else if ( wasPressed( 32 ) )
			setScreen( (byte) 3 );
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
	private static void updateCheckLicense()
	{
		if ( subState == 0 )
		{			
			// When IAP.openSiteUrl returns true the program ends at once; otherwise a message is
			// shown instead.
			if ( !IAP.openSiteUrl( midlet ) )
			{
				loadHueBackgrounds( hueShifts[ sectionChoice ] );
				
				messageBox = new TextItem(	IAP.getCheckSiteText(), 1, 146, 
						(byte) 0);
				setSoftKeys( null, "Меню" );
				
				repaintNeeded = true;
				subState++;
				return;
			}
			else
				screenState = -1;
		}
		else
			if ( wasPressed( 32 ) )
				setScreen( (byte) 3 );
	}
	
///////////////////////////////////////////////////////////////////////////////////////////////////
	private static void updateBuy(int frameTime)
	{
		// States: 0 builds, 1 promo text, 2 release list, 3 release info, 4 waiting for the
		// sending task, 5 info after a failed send.
		if ( subState == 0 )
		{
			loadHueBackgrounds( hueShifts[ sectionChoice ] );
			
			String[] list;
			
			// A null or empty release list falls back to the promo text.
			if ( ( list = IAP.getReleaseNames( midlet ) ) != null && list.length != 0 )
			{
				String names = "";
				for ( int i = 0; i < list.length; i++ )
					names += list[ i ] + "\n";
				
				TextItem items = new TextItem( names, 1, 
						140, (byte) 3 );

				initMenuLists(	 new TextItem( "КЛУБ", 1, 176, (byte) 3),
										null, items, null, 152, 4, 0);

				setSoftKeys( "Выбрать", "Меню" );
				subState = 2;
				return;
			}
			
			messageBox = new TextItem(	IAP.getPromoText(),
										1, 146, (byte) 0);			
			repaintNeeded = true;
			subState = 1;
		}
		
		else if ( subState != 1 && subState != 2 )
		{
			// описание выбранного предложения
			if ( subState == 3 )
			{
				if ( wasPressed( 32 ) )
				{
					// Back from the info re-enters this screen, which builds the release list
					// again.
					setScreen( (byte) 17 );
					return;
				}
				
				if ( wasPressed( 144 ) )
				{
					setTimedMessage( 100, "Отправка сообщения." );
					
					// Task 7 runs under the sending message; subState 4 waits for its result.
					if ( loadTask == null )
						loadTask = new ResourceLoader( (byte) 7 );
					
					setSoftKeys( null, "Отмена" );
					subState = 4;
					repaintNeeded = true;
					return;
				}
			}
			
			// ожидание отправки
			else if ( subState == 4 )
			{
				if ( wasPressed( 32 ) )
					loadTask = null;
				
				if ( ResourceLoader.result != 0 )
				{
					// Result 1 returns to the menu; any other nonzero result shows the release
					// info again in subState 5.
					if ( ResourceLoader.result == 1 )
					{
						ResourceLoader.stop();
						loadTask = null;
						clearTimedMessage();
						setScreen( (byte) 3 );
						return;
					}
					
					ResourceLoader.stop();
					loadTask = null;
					// Release numbers passed to IAP are one-based: list row 0 is release 1.
					messageBox = new TextItem(	IAP.getReleaseInfo( midlet, (short)( selectedRow + 1 ) ),
							1, 146, (byte) 0);
					subState = 5;
					clearTimedMessage();
					return;
				}
			}
			
			else if ( subState == 5 && wasPressed( 32 ) )
				setScreen( (byte) 3 );
		}
		
		else
		{
			if ( wasPressed( 32 ) )
			{
				setScreen( (byte) 3 );
				return;
			}
						
			if ( subState == 2 )
			{
				if ( navigateList( frameTime ) )
					return;
								
				// Center or left soft key on a row opens its info with the buy label.
				if ( wasPressed( 144 ) )
				{
					messageBox = new TextItem(	IAP.getReleaseInfo( midlet, (short)( selectedRow + 1 ) ),
							1, 146, (byte) 0);
					setSoftKeys( "Купить", "Назад" );
					
					repaintNeeded = true;
					subState = 3;
					return;
				}			
			}
		}
	}

	private static void drawBuy(Graphics graphics)
	{
		// Shared by screens 16 to 18. A message is drawn in subState 1, and on screen 17 also in
		// subStates 3 and 5; subState 4 draws only the background under the heart; the other
		// states draw the list.
		if ( subState != 1 && ( screenState != 17 || subState != 3 && subState != 5 ) )
		{
			if ( subState == 4 )
			{
				drawHueBackground( graphics, false );
				return;
			}
			drawList( graphics );
			return;
		}
		
		drawHueBackground( graphics, false );
		messageBox.draw( graphics, 88, ( 220 - TextItem.lineHeights[ 1 ] * messageBox.lineCount ) >> 1, 
					0, messageBox.lineCount - 1, Graphics.HCENTER );
	}
	
/////////////////////////////////////////////////////////////////////////	
	private static void updateDemo()
	{						
		if ( subState == 0 )
		{
			loadHueBackgrounds( hueShifts[ sectionChoice ] );
			// hasPurchaseInfo picks the flow: true allows sending from subState 1, false shows
			// read-only text in subState 3.
			boolean registered = IAP.hasPurchaseInfo(midlet); 
			
			String demoStr = IAP.getDemoMessage( midlet, !registered );
			// A null or empty text falls back to a fixed label.
			if ( ( demoStr == null ) || demoStr.equals("") )
					demoStr = "Демо-режим";		
			
			messageBox = new TextItem(	demoStr,
					1, 146, (byte) 0);
			
			scrollPos = 0;
			// Same page arithmetic as the text view: 152 divided by the line height.
			visibleRows = 152 / messageBox.getHeight();

			if ( registered )
				subState++;
			else
			{
				setSoftKeys( null, "Меню" );
				subState = 3;
			}
			
			repaintNeeded = true;
			return;
		}
		
		// Ожидание ввода при просматриваемом сообщении
		else if ( subState == 1 )
		{
			repaintNeeded = true;
			
			// Скроллирование вверх или вниз
			if ( wasPressed( 513 ) )
			{
				scrollPos--;
				if ( scrollPos < 0 )
				{
					scrollPos = 0;
					return;
				}
			}
			else if ( wasPressed( 32770 ) )
			{
				scrollPos++;
				if ( scrollPos > messageBox.lineCount - visibleRows )
				{
					scrollPos = Math.max(0, messageBox.lineCount - visibleRows);
					return;
				}
			}
			
			// Ожидание ввода
			else if ( wasPressed( 32 ) )
			{
				// Back returns to the screen that opened the demo, except list 12, which for an
				// unregistered user sends straight back here.
				if ( prevScreenState == 12 )
					setScreen( (byte) 3 );
				else
					setScreen( prevScreenState );
				return;
			}
			else if ( wasPressed( 144 ) )
			{
				setSoftKeys( null, "Отмена" );
				
				setTimedMessage( 110, "Отправка сообщения.");			
				
				// Task 5 runs under the sending message; subState 2 waits.
				if ( loadTask == null )
					loadTask = new ResourceLoader( (byte) 5 );
				
				subState++;
				return;
			}
			else
				repaintNeeded = false;
		}
		
		else if ( subState == 2 )
		{	
			if ( wasPressed( 32 ) )
			{
				// Cancel stops the task and switches to the read-only text requested with true.
				ResourceLoader.stop();
				loadTask = null;
				clearTimedMessage();
				
				subState = 3;
				setSoftKeys( null, "Меню" );
				
				String demoStr = IAP.getDemoMessage( midlet, true );
				if ( ( demoStr == null ) || demoStr.equals("") )
						demoStr = "Демо-режим";	
				
				messageBox = new TextItem(	demoStr,
						1, 146, (byte) 0);				
				scrollPos = 0;
				visibleRows = 152 / messageBox.getHeight();
				
				return;
			}			
			
			if ( ResourceLoader.result != 0 )
			{				
				// Result 1 returns to the menu; failure shows the read-only text.
				if ( ResourceLoader.result == 1 )
				{
					setScreen( (byte) 3 );									
				}				
				else
				{
					String demoStr = IAP.getDemoMessage( midlet, true );
					if ( ( demoStr == null ) || demoStr.equals("") )
							demoStr = "Демо-режим";	
					
					messageBox = new TextItem(	demoStr,
										1, 146, (byte) 0);					
					scrollPos = 0;
					visibleRows = 152 / messageBox.getHeight();

					setSoftKeys( null, "Меню" );
					subState = 3;
					repaintNeeded = true;
				}
				
				ResourceLoader.stop();
				loadTask = null;				
				
				clearTimedMessage();
				return;
			}
		}
		
		else if ( subState == 3 )
		{	
			if ( wasPressed( 513 ) )
			{
				scrollPos--;
				if ( scrollPos < 0 )
					scrollPos = 0;	
				
				repaintNeeded = true;
				return;
			}				
				
			else if ( wasPressed( 32770 ) )
			{
				scrollPos++;					
				if ( scrollPos > messageBox.lineCount - visibleRows )
					scrollPos = Math.max(0, messageBox.lineCount - visibleRows);
				
				repaintNeeded = true;
				return;
			}
			
			else
			if ( wasPressed( 32 ) )
			{
				setScreen( (byte) 3 );						
			}
		}
	}	

////////////////////////////////////////////////////////////////////////////////////////////////////
	private static void drawDemo(Graphics graphics)
	{
		drawHueBackground(graphics, false);
		
		// Text shows only in the reading states; subState 2 shows the background under the heart.
		if ( subState == 1 || subState == 3 )
		{			
			// Рисование текста в окошке
			messageBox.draw(graphics, 15, 42, scrollPos, 
					Math.min(scrollPos + visibleRows, messageBox.lineCount) - 1, Graphics.LEFT);
			
			drawScrollbar(graphics, 	messageBox.lineCount, 
										scrollPos, 
										visibleRows, 169, 
										42, 
										visibleRows * messageBox.getHeight());			
		}
	}
	
/////////////////////////////////////////////////////////////////////////
	// Разбор строки контактов: по три строки (имя, номер, тип иконки) на контакт
	public static TextItem[] splitContacts( String phoneStr )
	{
		TextItem[] contacts = null;
		// Input is read in triples of name, number and icon lines; an incomplete last triple is
		// ignored and empty input gives three empty columns. A name equal to the no-name label
		// gets no prefix; otherwise name Home, number 555, icon H gives Home / 555 in both text
		// columns.
		String[] lines = TextItem.splitText( phoneStr, "\n" );
		
		String labels = "";
		String rows = "";
		String icons = "";
		
		for ( int i = 0; i < lines.length / 3; i++ )
		{
			String prefix = "";
			
			if ( lines[ i * 3 + 0 ].trim().equals( "Без имени" ) )
				prefix = "";
			else
				prefix = lines[ i * 3 + 0 ] + " / ";
			
			labels += prefix + lines[ i * 3 + 1 ] + "\n";
			
			rows += prefix + lines[ i * 3 + 1 ] + "\n";
			icons += lines[ i * 3 + 2 ] + "\n";
			
		}
		
		// Columns 0 and 1 differ only in style, 3 against 1; column 2 keeps the icon letters read
		// by drawRowIcons.
		contacts = new TextItem[ 3 ];
		contacts[ 0 ] = new TextItem( labels, 1, 140, (byte) 3 );
		contacts[ 1 ] = new TextItem( rows, 1, 140, (byte) 1 );
		contacts[ 2 ] = new TextItem( icons, 1, 140, (byte) 1 );
		
		return contacts;
	}
	

	// добавить новый контакт в массив контактов
	public static boolean addContact(	TextItem[] contacts, 
									String name, 
									String number,
									String icon,
									boolean reset)
	{
		// Returns false for a bad array, or when the trimmed number already matches a line of
		// column 1; otherwise it passes the trimmed values and reset to addLine of each column.
		if ( contacts == null || contacts.length != 3 )
		{
			System.out.println( "addContactInList: ERROR!!! Invalide pointer of array" );
			return false;
		}
		
		// Numbers are compared trimmed against column 1, so the same number with extra spaces is
		// not added twice.
		String trimmedNumber = number.trim();
				
		// проверка на повторение номеров
		for  ( int i = 0; i < contacts[ 1 ].lineCount; i++ )
			if (  trimmedNumber.equals( contacts[ 1 ].getLine( i ).trim() ) )
				return false;
		
		contacts[ 0 ].addLine( name.trim(), reset );
		contacts[ 1 ].addLine( trimmedNumber, reset );		
		contacts[ 2 ].addLine( icon.trim(), reset );
		
		return true;
	}
	
	// удалить контакт из массива контактов
	private static void deleteContact(TextItem[] contacts, int position )
	{
		if ( contacts == null || contacts.length != 3 )
		{
			System.out.println( "deleteContactFromList: ERROR!!! Invalide pointer of array" );
			return;
		}		
				
		if ( contacts[ 0 ] == null || contacts[ 1 ] == null || contacts[ 2 ] == null )
		{
			System.out.println( "deleteContactFromList: ERROR!!! Invalide some pointer of arrays" );
			return;			
		}
		
		// All three columns lose the same line so they stay parallel; position is a scroll row
		// index from 0.
		contacts[ 0 ].removeLine( position );
		contacts[ 1 ].removeLine( position );		
		contacts[ 2 ].removeLine( position );
	}
	
///////////////////////////////////////////////////////////////////////////// 
	// Методы пользовательских меню и списков
	private static void initMenuLists(	TextItem title, TextItem fixedRows, 
											TextItem rows, TextItem altRows, 
											int height, int padding, int position )
	{
		// A list needs at least one of the scroll and fixed parts.
		if ( rows == null && fixedRows == null )
		{
			System.out.println("initMenuCommon: ERROR!!! Scrolled and Static Items is null");	
			return;
		}
		
		
		// List layout from the top: title rows, then fixed rows with negative indices, then scroll
		// rows 0 to scrollCount - 1. altRows holds alternate text shown for the selected scroll row.
		scrollItems = rows;
		scrollItemsAlt = altRows;
		scrollCount = 0;
		int scrollRowHeight = 0;
		
		if ( scrollItems != null )
		{
			// проверка одинакового количества строк в обоих столбцах
			if ( scrollItemsAlt != null )
				if ( scrollItems.lineCount != scrollItemsAlt.lineCount  )
				{					
					System.out.println("initMenuCommon: ERROR!!! " +
											"Defferent amount of lines in Scrolled Rows:" +
											" rows = " + scrollItems.lineCount +
											"; altRows = " + scrollItemsAlt.lineCount );	
				}
			
			// A line count mismatch is only logged; the scroll count follows rows.
			scrollCount = scrollItems.lineCount;
			scrollRowHeight = scrollItems.getHeight();
		}
		
		
		topItems = title;
		// Title rows are at least as tall as an icon plus padding.
		topRowHeight = iconHeight + padding;
		topCount = 0;
		if ( topItems != null )
		{
			topCount = topItems.lineCount;
			topRowHeight = Math.max(topRowHeight, topItems.getHeight());			
		}
		
		
		staticItems = fixedRows;				
		staticCount = 0;
		int staticRowHeight = 0;
		if ( staticItems != null )
		{
			staticCount = staticItems.lineCount;
			staticRowHeight = staticItems.getHeight();
		}
				
		// One row height serves fixed and scroll rows: the taller of the two texts, and never less
		// than an icon plus padding.
		rowHeight = Math.max(staticRowHeight, scrollRowHeight);
		rowHeight = Math.max(rowHeight, iconHeight + padding);
		
		// Title rows are taken from the top of the area. Example: height 152 and one 20 px title
		// row give menuHeight 132 and menuTop 62; with two fixed rows of 18 px, (132 - 36) / 18 =
		// 5 scroll rows are visible.
		menuHeight = height - topRowHeight * topCount;
		menuTop = 42 + topRowHeight * topCount ;
		
		visibleRowCount = (menuHeight - staticCount * rowHeight) / rowHeight;
		
		// position may be negative to start on a fixed row, as the recipient lists do with -1.
		selectedRow = position;
		firstVisibleRow = 0;
		
		repaintNeeded = true;	
		scrollTick = 0;
	}


////////////////////////////////////////////////////////////////////////
	private static boolean navigateList( int frameTime )
	{
		boolean change = false;		
		int lastSelectedRow = selectedRow;
		
		// Up and down step through fixed rows (negative) and scroll rows as one ring: with 2 fixed
		// and 3 scroll rows, down from 2 goes to -2 and up from -2 goes to 2. Arrow use closes the
		// letter popup.
		if ( wasPressed( 3 ) )
		{
			if ( wasPressed( 2 ) )
			{
				selectedRow++; 
				if ( selectedRow >= scrollCount )
					selectedRow = -staticCount;
			}
			else
			{
				selectedRow--;
				if ( selectedRow < - staticCount )
					selectedRow = scrollCount - 1;
			}
					
			if ( listActive )
				quickNavActive = false;
		}
		// цифры - быстрый переход по первой букве
		else if ( listActive )
		{
			// 130816 is the sum of the masks of digits 1 to 9.
			if ( wasPressed( 130816 ) )
			{
				quickNavTimer = 0;			
				// новое нажатие - начинаем с первой группы
				if (  !quickNavActive )
				{	
					// A first press after the popup closed starts from group 0, so readQuickNavKey
					// treats the digit as a new group.
					quickNavGroup = 0;
					quickNavCharIndex = 0;
				}
				quickNavActive = true;					
				
				// изменение номера символа внутри группы
				if ( readQuickNavKey() )
				{
					// Составление строки из 3-х символов
					String sequence = "";
					// Builds previous, current and next character as three lines; on the first
					// character the previous line stays empty because index -1 is skipped. For key
					// 2 at index 0 the lines are empty, а and б.
					for ( int i = 0; i < 3; i++ )
					{
						int index = i + quickNavCharIndex - 1;
						if ( index >= 0 )
							sequence += quickNavTables[ quickNavGroup ].charAt( index % quickNavCharCount );
						
						sequence += "\n";
					}
					
					quickNavPopup = new TextItem( sequence, 1, 146, (byte) 0);
				}		
				repaintNeeded = true;
			}
			else if ( quickNavActive )
			{
				// After 1000 ms with no digit the popup closes and the selection jumps to the row
				// that findChar returns for the chosen character; -1 leaves it where it was.
				quickNavTimer += frameTime;
				if (  quickNavTimer >= 1000 )
				{
					quickNavActive = false;
					repaintNeeded = true;
																		
					char wanted = quickNavTables[ quickNavGroup ].charAt( quickNavCharIndex );
					
					int position;
					if ( ( position = scrollItems.findChar( wanted ) ) != -1 )
					{
						selectedRow = position;
					}					
				}
			}			
		}
		
		// Первая видимая строка так, чтобы выбранная была в середине
		firstVisibleRow = 
			Math.min( 	Math.max( 	selectedRow - visibleRowCount / 2 + 
										( (visibleRowCount % 2 == 0 ) ? 1 : 0 ), 0 ),
						Math.max( 	scrollCount - visibleRowCount, 0 ) ); 
		
		// The window set above centres the selection: with 5 visible rows and row 7 selected out
		// of 20 it starts at 7 - 2 = 5, and with 4 visible rows the even count adds 1, giving 6.
		// It is clamped to 0 through scrollCount - visibleRowCount, so fixed rows give 0.
		if ( lastSelectedRow != selectedRow )
		{
			repaintNeeded = true;
			
			if ( selectedRow >= 0 )
				if ( scrollItemsAlt != null )
				{
					// Moving onto a scroll row restarts its title scroll, with the wrap width
					// taken from the alternate text.
					scrollTick = 0;
					scrollOffset = 0;
					
					scrollLimit = scrollItemsAlt.getWidth( selectedRow );
				}
							
			change = true;
		}
			
		// Holding left speeds the title scroll to 4 + 3 = 7 px per tick; holding right makes it 4
		// - 5 = -1, moving the text back.
		int speedup = 0;

		// ускорение/замедление прокрутки заголовка
		if ( isHeld( 4 ) )
			speedup = 3;
		else if ( isHeld( 8 ) )
			speedup = -5;		

		// Titles scroll only on scroll rows.
		if ( selectedRow >= 0 )
			scrollTitle( frameTime, speedup );								
		

		return change;	
	}

////////////////////////////////////////////////////////////////////////	
	private static void scrollTitle(int frameTime, int speedup)
	{
		// Нет альтернативного текста - прокручивать нечего
		if ( scrollItemsAlt == null )
			return;
				
		// Анимация не нужна, если текст помещается в заголовке
		if ( scrollItemsAlt.getWidth( selectedRow ) <= menuWidth - menuPadding )
			return;
		
		// Moves 4 + speedup pixels for each whole 80 ms that passed and keeps the remainder, so slow
		// frames do not slow the scroll.
		scrollTick += frameTime;
		// Example: 200 ms in one frame moves 4 × 2 = 8 px and keeps 40 ms.
		if ( scrollTick >= 80)
		{
			// Сдвиг пропорционально прошедшему времени
			scrollOffset += ( 4 + speedup )  * ( scrollTick / 80 );		
			// Once the shift reaches the text width the text has left the column; subtracting that
			// width plus the visible width (146 - 7 = 139) restarts it from the right edge, so a
			// 200 px title goes from 200 to -139.
			if ( scrollOffset >= scrollLimit )
				scrollOffset -= ( ( scrollLimit ) + ( menuWidth - menuPadding) );
			
			scrollTick %= 80;
			repaintNeeded = true;
		}
	}
	
////////////////////////////////////////////////////////////////////////		
	private static void drawList( Graphics graphics )
	{		
		// quickNavActive picks the background variant. The highlight below is placed at the start
		// of the scroll area plus (selectedRow - firstVisibleRow) rows, and fixed rows keep
		// firstVisibleRow at 0, so with 2 fixed rows row -2 lands at menuTop; it is hidden while
		// the editor preview is scrolled.
		drawHueBackground( graphics, quickNavActive );
		
		// Если есть верхние надписи, то рисуем их 
		if ( topItems != null )
			topItems.draw(graphics, 88, menuTop - topRowHeight * topCount, 
						0, topCount - 1, Graphics.HCENTER, topRowHeight );		
		
		/** Подложка для выделенной строки */
		if ( screenState != 51 || scrollPos < 0 )
			drawFrame( graphics, 	0, 
								menuTop + rowHeight * staticCount, 
								165, 
								rowHeight, 
							 	firstVisibleRow, 
							 	selectedRow, 
								colorTable[ sectionChoice ] );	
		
					
		// Непрокручиваемые заголовки
		if ( staticItems != null )
		{
			graphics.setClip(0, 0, 176, 220);		
			// Text is centred vertically inside each row.
			int textOffset = ( rowHeight - staticItems.getHeight() ) >>1; 
			staticItems.draw(	graphics, menuX, 
										menuTop + textOffset,
										0, staticCount-1, Graphics.LEFT, rowHeight );			
		}
		
		// Прокручиваемые заголовки
		if ( scrollItems != null )			
		{
			int textOffset = ( rowHeight - scrollItems.getHeight() ) >>1; 
			// Starts one row above; the loop adds rowHeight before each row.
			int contentY =  menuTop + staticCount * rowHeight + textOffset - rowHeight;
			
			int lastVisibleRow = Math.min( firstVisibleRow + visibleRowCount, scrollCount );
			for ( int i = firstVisibleRow; i < lastVisibleRow; i++ )
			{
				contentY += rowHeight;
				
				// Clips to the text column so a shifted alternate title is cut at the column
				// edges.
				graphics.setClip(	menuX + menuPadding, menuTop, 
									menuWidth - menuPadding, menuHeight);
				// The selected scroll row shows its alternate text shifted by scrollOffset.
				if ( selectedRow >= 0 && i == selectedRow && scrollItemsAlt != null )
					scrollItemsAlt.draw(graphics, menuX + menuPadding - scrollOffset, contentY, i, Graphics.LEFT );			
				else
					scrollItems.draw(graphics, menuX + menuPadding, contentY, i, Graphics.LEFT );
			}
		}
		
		// The first visible item uses the centring formula without the upper clamp, which
		// drawScrollbar applies itself.
		drawScrollbar(graphics, scrollCount, 
							Math.max( selectedRow - visibleRowCount / 2 + ( (visibleRowCount % 2 == 0 ) ? 1 : 0  ), 0), 
							visibleRowCount, 
							169, menuTop + staticCount * rowHeight, visibleRowCount * rowHeight );
		
		// Окошко быстрого перехода
		if ( listActive && quickNavActive )
		{			
			graphics.setClip(0, 0, 176, 220);
			graphics.setColor( colorTable[ sectionChoice ] );
			// The box is the middle character's width rounded up to even, so (176 - width) >> 1
			// centres it exactly.
			int charWidth = quickNavPopup.getWidth( 1 );
			int width = charWidth + charWidth % 2;
			
			int contentY = 207 - ( (TextItem.lineHeights[1] - TextItem.lineHeights[0]) >> 1);
			int padding = TextItem.paddings[ quickNavPopup.style ];
			graphics.fillRect( ( ( 176 - width ) >> 1 ) - padding, contentY, width + 2 * padding, quickNavPopup.getHeight() );
			
			// текущая буква и соседние с ней
			quickNavPopup.draw( graphics, ( ( 176 - width ) >> 1 ) - padding, contentY, 0, Graphics.RIGHT );						
			// The current character is centred at x 88; the previous one is drawn right-aligned to
			// the box's left edge and the next one left-aligned to its right edge.
			quickNavPopup.draw( graphics, 88, contentY, 1, Graphics.HCENTER );						
			quickNavPopup.draw( graphics, ( ( 176 + width ) >> 1 ) + padding, contentY, 2, Graphics.LEFT );						
		}
	}
	
/////////////////////////////////////////////////////////////////////////	
	private static void drawRowIcons( Graphics graphics, TextItem icons, int iconX )
	{				
		int iconOffset = ( rowHeight - iconHeight ) >>1; 
		int contentY =  menuTop + staticCount * rowHeight + iconOffset - rowHeight;
		
		int lastVisibleRow = Math.min( firstVisibleRow + visibleRowCount, scrollCount );
		for ( int i = firstVisibleRow; i < lastVisibleRow; i++ )
		{
			int cell = 0;
			// Icon letters map to strip cells 0 to 4: H 0, F 1, M 2, W 3, anything else 4.
			char iconChar = icons.getIconChar( i );
			
			switch ( iconChar )
			{
				case 'H':
					cell = 0;
					break;
					
				case 'F':
					cell = 1;
					break;									
					
				case 'M':	
					cell = 2;
					break;									
					
				case 'W':
					cell = 3;
					break;									
					
				default:
					cell = 4;
					break;
			}
			
			contentY += rowHeight;
			
			graphics.setClip( iconX, contentY, iconWidth, iconHeight );
			// Clipping to one cell and shifting the strip left by whole cells shows only that
			// cell.
			graphics.drawImage( iconsImage, iconX - cell * iconWidth, contentY, Graphics.TOP | Graphics.LEFT );
		}
		
		graphics.setClip(0, 0, 176, 220);		

	}
	
	
/////////////////////////////////////////////////////////////////////////
	private static void resetMenuLayout()
	{		
		// Defaults for a full list area; initMenuLists and the editor change some of them per
		// screen.
		menuX = 15;
		menuTop = 42;
		menuWidth = 146;
		menuHeight = 152;
		menuPadding = 7;
		
		staticItems = null;
		scrollItemsAlt = null;
		scrollItems = null;
		topItems = null;
		
		scrollOffset = 0;
		scrollLimit = 0;
		scrollTick = 0;
		visibleRowCount = 0;
		firstVisibleRow = 0;
		selectedRow = 0;
		topRowHeight = 0;
		rowHeight = 0;
		staticCount = 0;
		scrollCount = 0;
		topCount = 0;
	}
	
/////////////////////////////////////////////////////////////////////////
	private static void drawFrame(Graphics graphics, int x, int y, int width, int height,
									int firstRow, int currentRow, int color )
	{	
		graphics.setClip(0, 0, 176, 220);
    	// For fixed rows firstRow is 0, so row -1 sits one row above the scroll area.
    	int shift = currentRow - firstRow;
    	y += shift * height;
    	
		graphics.setColor(color);
		// The fill leaves the top and bottom lines for the white border; the right side is a
		// shorter vertical line plus single corner pixels, giving a rounded right end, and the
		// left side has no border.
		graphics.fillRect(x, y + 1, width, height - 2);
		
		graphics.setColor(0xffffff);
		graphics.drawLine(x, y, x + width - 2, y);
		graphics.drawLine(x, y + height - 1, x + width - 2, y + height - 1);
		graphics.drawLine(x + width, y + 2, x + width, y + height - 3);
		graphics.drawLine(x + width - 1, y + 1, x + width - 1, y + 1);
		graphics.drawLine(x + width - 1, y + height - 2, x + width - 1, y + height - 2);
	}

/////////////////////////////////////////////////////////////////////////
	private static void drawBackgroundImage(Graphics graphics, int color, Image img)
	{
		graphics.setClip(0, 0, 176, 220);
		graphics.setColor(color);
		graphics.fillRect(0, 0, 176, 220);

		if (img != null)
			graphics.drawImage(img, 176 - img.getWidth() >> 1, 220 - img.getHeight() >> 1,
				Graphics.TOP | Graphics.LEFT);
	}

/////////////////////////////////////////////////////////////////////////
	private static void loadHueBackgrounds(int hueShift)
	{
		// Уже загружено
		if ( hueImages != null)
			return;
		
		hueImages = new int[8][];
		hueWidths = new int[8];
		hueHeights = new int[8];
		hueX = new int[8];
		hueY = new int[8];
		
		Image colorImage = null;
		for ( int i = 0; i < 8; i++ )
		{
			// Pieces back_hue_0 to back_hue_7; a missing one leaves its slot null and its size 0.
			colorImage = loadImage( "back_hue_" + i );
			
			if ( colorImage != null )
			{
				int width = colorImage.getWidth();
				int	height = colorImage.getHeight();
	
				hueImages[i] = new int[width * height];
				colorImage.getRGB(hueImages[i], 0, width, 0, 0, width, height);

				// перекраска изображения в другой оттенок
				for ( int j = 0; j < width * height; j++ )
				{	
					// Сохранение компонентов цвета пикселя
					int colour = hueImages[i][j];
					// Alpha is not kept; a rebuilt pixel below is always opaque.
					red = (colour & 0x00ff0000) >> 16;
					green = (colour & 0x0000ff00) >> 8;
					blue = (colour & 0x000000ff);
					
					// Переход в HSB
					rgbToHsv();
									
					// Grey pixels, with saturation 0, have no hue to shift and keep their value.
					if ( saturation != 0 )
					{
						// Сдвиг оттенка
						hue = (hue + hueShift) % 360;
						
						// Возвращение изображения в RGB
						hsvToRgb();
						// Example shift: hue 30 with 355 gives 385 % 360 = 25. The value before
						// subtraction is below 0x1000000, so subtracting 16777216 (0x1000000) in
						// int arithmetic gives 0xFFrrggbb, an opaque pixel.
						hueImages[i][j] = ((red << 16) + (green << 8) + blue) - 16777216;
					}
				}

				hueWidths[i] = width;
				hueHeights[i] = height;
			}
		}
		
		System.gc();
		
		// Координаты X
		hueX[1] = 0;
		// Piece 0 is top-left with 1 below it, 4 bottom-left, 5 bottom-right with 2 stacked above
		// it, and 3 on the bottom edge starting right of piece 4; 6 and 7 take the places of 3 and
		// 4 as alternates chosen by drawHueBackground.
		hueX[0] = 0;
		hueX[2] = 176 - hueWidths[2];
		hueX[3] = hueWidths[4];
		hueX[4] = 0;
		hueX[5] = 176 - hueWidths[5];
		hueX[6] = hueX[3];
		hueX[7] = hueX[4];

		// Координаты Y
		hueY[0] = 0;
		hueY[1] = hueHeights[0];
		hueY[2] = 220 - hueHeights[5] - hueHeights[2];
		hueY[3] = 220 - hueHeights[3];
		hueY[4] = 220 - hueHeights[4];
		hueY[5] = 220 - hueHeights[5];
		hueY[6] = hueY[3];
		hueY[7] = hueY[4];
	}
/////////////////////////////////////////////////////////////////////////
	private static void releaseHueBackgrounds()
	{
		// Runs when the main menu opens, so the next screen rebuilds the pieces with its own
		// hueShifts value.
		hueImages = (int[][]) TextItem.releaseArray( hueImages );
		hueWidths = null;
		hueHeights = null;
		hueX = null;
		hueY = null;
		
		System.gc();
	}
	
/////////////////////////////////////////////////////////////////////////	
	private static void drawHueBackground( Graphics graphics, boolean noBottom )
	{		
		drawBackgroundImage( graphics, 0, null );
			
		// Draws slots 0 to 5: slot 4 becomes piece 7 when there is no left label, and slot 3
		// becomes piece 6 unless noBottom is set. Pieces are drawn without alpha processing.
		for (int i = 0; i < 6; i++)
		{
			int j = i;
			
			if (!hasLeftSoftKey && i == 4)
				j = 7;
			if (!noBottom && i == 3)
				j = 6;
			
			if (hueImages[j] != null)
				graphics.drawRGB(hueImages[j], 0, hueWidths[j], hueX[j], hueY[j], hueWidths[j], hueHeights[j], false);
		}
	}
/////////////////////////////////////////////////////////////////////////
	// Рамка со скруглёнными углами
	private static void drawRoundedFrame(Graphics graphics, int x, int y, int width, int height,
		int radius, int fillColor, int borderColor)
	{
		// Loaded on first use; if that fails the field stays null and the corners are drawn as
		// arcs in the given colours.
		if (cornerImage == null)
		{
			try
			{
				cornerImage = loadImage("corners");
				cornerSize = cornerImage.getWidth() >> 1;				
			}
			catch (Exception err)
			{
			}
		}

		graphics.setClip(x, y, width, height);
		// With the corner image the fill is black and the border white whatever colours were
		// passed; the arguments apply only to the arc fallback.
		graphics.setColor( cornerImage == null ? fillColor : 0x000000);
		// A centre band, two side strips and four quarter arcs fill the inside, leaving the outer
		// ring of pixels for the border.
		graphics.fillRect(x + radius, y + 1, width - 2 * radius, height - 2);
		graphics.fillRect(x + 1, y + radius, radius - 1, height - 2 * radius);
		graphics.fillRect(x + width - radius, y + radius, radius - 1, height - 2 * radius);

		graphics.fillArc(x + 1, y + 1, 2 * radius, 2 * radius, 90, 90);
		graphics.fillArc(x + 1, y + height - 2 * radius - 1, 2 * radius, 2 * radius, 180, 90);
		graphics.fillArc(x + width - 2 * radius - 1, y + 1, 2 * radius, 2 * radius, 0, 90);
		graphics.fillArc(x + width - 2 * radius - 1, y + height - 2 * radius - 1, 2 * radius, 2 * radius, 270, 90);

		graphics.setColor( cornerImage == null ? borderColor : 0xffffff);
		graphics.drawLine(x, y + radius, x, y + height - radius - 1);
		graphics.drawLine(x + width - 1, y + radius, x + width - 1, y + height - radius - 1);
		graphics.drawLine(x + radius, y, x + width - radius - 1, y);
		graphics.drawLine(x + radius, y + height - 1, x + width - radius - 1, y + height - 1);
		
		if (cornerImage == null)
		{
			graphics.fillArc(x, y, 2 * radius, 2 * radius, 90, 90);
			graphics.fillArc(x, y + height - 2 * radius, 2 * radius, 2 * radius, 180, 90);
			graphics.fillArc(x + width - 2 * radius, y, 2 * radius, 2 * radius, 0, 90);
			graphics.fillArc(x + width - 2 * radius, y + height - 2 * radius, 2 * radius, 2 * radius, 270, 90);
		}
		else
		{
			// Each corner is drawn by clipping to a cornerSize square and anchoring the whole
			// image to the matching frame corner, so only that quadrant shows.
			graphics.setClip(x, y, cornerSize, cornerSize);
			graphics.drawImage(cornerImage, x, y, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(x + width - cornerSize, y, cornerSize, cornerSize);
			graphics.drawImage(cornerImage, x + width, y, Graphics.TOP | Graphics.RIGHT);
			graphics.setClip(x, y + height - cornerSize, cornerSize, cornerSize);
			graphics.drawImage(cornerImage, x, y + height, Graphics.BOTTOM | Graphics.LEFT);
			graphics.setClip(x + width - cornerSize, y + height - cornerSize, cornerSize, cornerSize);
			graphics.drawImage(cornerImage, x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);
			
		}

		graphics.setClip(0, 0, 176, 220);
	}

////////////////////////////////////////////////////////////////////////	
	private static Image loadImage(String name)
	{
		Image image = null;
		
		try
		{
			// Images are read from the resource root as name.png; any failure is logged and gives
			// null.
			image = Image.createImage("/" + name + ".png");
		}
		catch (Exception ex)
		{
			System.out.println("!!! Can't to load Image:" +  name + ": " + ex.getMessage() );
		}

		return image;		
	}
/////////////////////////////////////////////////////////////////////////
	// Отрисовка вертикального скроллбара
	private static void drawScrollbar(Graphics graphics, 
										int totalItems, int firstVisibleItem, 
										int visibleItems, int x, int y, int screenHeight)
	{
		// Nothing is drawn when all items fit.
		if (totalItems <= visibleItems)
			return;
		
		if ( firstVisibleItem < 0 )
			firstVisibleItem = 0;
		
		if ( firstVisibleItem > totalItems - visibleItems )
			firstVisibleItem = totalItems - visibleItems;
		
		// Thumb size and position scale with the track: 20 items, 5 visible, first 5 and a 90 px
		// track give a 22 px thumb starting 22 px down.
		int scrollHeight = visibleItems * screenHeight / totalItems;				
		int scrollTop = firstVisibleItem * screenHeight / totalItems;

		graphics.setClip(0, 0, 176, 220);
		
		graphics.setColor( 9145227 );
		graphics.drawLine( x + 1, y, x + 1, y + screenHeight );

		// Рисование ползунка скроллбара
		graphics.setColor( 0xffffff );
		graphics.drawLine( x + 1, y + scrollTop, x + 1, y + scrollTop + scrollHeight);
	}
/////////////////////////////////////////////////////////////////////////
	// Перевод RGB в HSV
	private static void rgbToHsv()
	{	
		int min = Math.min(Math.min(red, green), blue);
		int max = Math.max(Math.max(red, green), blue);
		int delta = max - min;

		// Определение насыщенности/яркости
		brightness = max * 100 / 255;
		if (delta == 0)
		{
			hue = 0;
			saturation = 0;
			return;
		}
		
		saturation = delta * 100 / max;
		
		// Определение оттенка
		if (red == max)
			hue = (60 * (green - blue)) / delta;
		else if (green == max)
			hue = 120 + (60 * (blue - red)) / delta;
		else if (blue == max)
			hue = 240 + (60 * (red - green)) / delta;
	}

/////////////////////////////////////////////////////////////////////////	
	// Перевод HSV в RGB в фиксированной точке 14 бит
	private static void hsvToRgb()
	{
		int f14 = 14;
		// 14-bit fixed point: 1 << 14 = 16384 stands for 1.0, so h, s and v are fractions of their
		// full range.
		int h = (hue << f14) / 360;
		int s = (saturation << f14) / 100;
		int v = (brightness << f14) / 100;
		int i, f, p, q, t;

		if (s == 0)
		{
			blue = green = red = v;
		}
		else
		{
			// i is the 60 degree sector and f the position inside it as a 14-bit fraction.
			i = (h * 6) >> f14;
			f = (h * 6) - (i << f14);
			
			p = (v * ((1 << f14) - s)) >> f14;
			q = (v * ((1 << f14) - ((s * f) >> f14))) >> f14;
			t = (v * ((1 << f14) - ((s * ((1 << f14) - f)) >> f14))) >> f14;
			
			// Example: hue 0, saturation 100, brightness 100 give v = 16384, p = t = 0 and sector
			// 0, so red = v and after scaling red is 255 while green and blue are 0.
			switch (i)
			{
				case 0:
					red = v;
					green = t;
					blue = p;
					break;
				case 1:
					red = q;
					green = v;
					blue = p;
					break;
				case 2:
					red = p;
					green = v;
					blue = t;
					break;
				case 3:
					red = p;
					green = q;
					blue = v;
					break;
				case 4:
					red = t;
					green = p;
					blue = v;
					break;
				default:
					red = v;
					green = p;
					blue = q;
					break;
			}
		}
		
		// Back to 0 to 255: 16384 × 255 >> 14 = 255.
		red = red * 255 >> f14;
		green = green * 255 >> f14;
		blue = blue * 255 >> f14;
	}
/////////////////////////////////////////////////////////////////////////	
	// Поддержка сообщения пользователю
/////////////////////////////////////////////////////////////////////////	
	private static void setTimedMessage( int height, String messageStr)
	{
		Image image;
		// heart_a pixels are loaded only while pixelBuffer is null; updateHeartFade then animates
		// their alpha each frame while the message shows.
		if ( pixelBuffer == null && ( image = loadImage( "heart_a" ) ) != null )
		{
			heartWidth = image.getWidth();
			heartHeight = image.getHeight();

			heartPixels	= new int[ heartWidth * heartHeight ];
			image.getRGB(heartPixels, 0, heartWidth, 0, 0, heartWidth, heartHeight);
		}

		// The plain heart stays loaded until clearTimedMessage drops it.
		if ( heartImage == null )
			heartImage = loadImage("heart");

		heartText = new TextItem(messageStr, 1, 146, (byte) 0);
		
		// height is the heart's centre: for 100 and a 40 px image the top is at 80.
		heartY = height - (heartImage.getHeight() >> 1);
		heartVisible = true;
	}
/////////////////////////////////////////////////////////////////////////	
	// Сброс сообщения пользователю
	private static void clearTimedMessage()
	{
		heartVisible = false;

		// heartPixels is kept; the heart image and text are dropped and the repaint clears the
		// overlay.
		pixelBuffer = null;
		heartImage = null;
		heartText = null;
		
		System.gc();
		repaintNeeded = true;
	}
/////////////////////////////////////////////////////////////////////////	
	private static boolean updateHeartFade(int frameTime)
	{
		// Shares elapsedTime with the other animations; setScreen resets it on each change.
		return fadePixels(frameTime, heartPixels, heartWidth, heartHeight);
	}
/////////////////////////////////////////////////////////////////////////	
	private static void drawHeart(Graphics graphics)
	{
		// The pulsing copy is drawn over the plain heart at the same place, with the text just
		// below the heart.
		graphics.setClip(0, 0, 176, 220);
		graphics.drawImage( heartImage, 176 - heartImage.getWidth() >> 1,
									heartY, Graphics.TOP | Graphics.LEFT );			
		graphics.drawRGB( heartPixels, 0, heartWidth, 176 - heartWidth >> 1 , heartY,
			heartWidth, heartHeight, true);				
		
		heartText.draw(graphics, 176 >> 1, heartY + heartHeight,
					0, heartText.lineCount - 1, Graphics.HCENTER);		
	}
/////////////////////////////////////////////////////////////////////////	
	// Пульсация прозрачности: 500 мс появление, 500 мс исчезание
	private static boolean fadePixels( int frameTime, int[] pixels, int width, int height )
	{
		if ( pixels == null || width == 0 || width == 0 )
			return false;
		
		int alpha;
		// A 1000 ms cycle: alpha rises from 0 to 255 over the first 500 ms and falls back over the
		// next 500. 524 / 1024 is about 0.51 per ms, so 500 ms gives 524 × 500 >> 10 = 255.
		elapsedTime += frameTime;
		
		if (elapsedTime <= 500)
		{
			alpha = 524 * elapsedTime >> 10; 
		 	if (alpha > 255)
		 		alpha = 255;
		}
		else if (elapsedTime <= 1000)
		{
			alpha = 255 - ( 524 * (elapsedTime - 500) >> 10 ); 
			if (alpha < 0)
				alpha = 0;
		}
		else 
		{
			alpha = 0;
			// Past 1000 ms the cycle restarts and keeps the overshoot: 1030 becomes 30.
			elapsedTime -= 1000;
		}
			
		for ( int i = 0; i < width * height; i++)
		{
			// Only the top byte changes. The byte cast sign-extends values above 127, but shifting
			// by 24 drops those bits, so alpha 200 becomes 0xC8000000.
			pixels[ i ] &= 0x00ffffff;
			pixels[ i ] |= (byte)alpha << 24;
		}
		
		return true;			
	}
	
/////////////////////////////////////////////////////////////////////////
	// Определение нажатой цифры и текущего символа группы
	private static boolean readQuickNavKey() 
	{
		int key = 0;

		if ( wasPressed( 512 ) )						// ABC2
			key = 2;		
		else if ( wasPressed( 1024 ) )					// DEF3
			key = 3;
		else if ( wasPressed( 2048 ) )					// GHI4
			key = 4;
		else if ( wasPressed( 4096 ) )					// JKL5
			key = 5;
		else if ( wasPressed( 8192 ) )					// MNO6
			key = 6;
		else if ( wasPressed( 16384 ) )					// PQRS7
			key = 7;
		else if ( wasPressed( 32768 ) )					// TUV8
			key = 8;
		else if ( wasPressed( 65536 ) )					// WXYZ9
			key = 9;
		else if ( wasPressed( 256 ) )					// .,1
			key = 1;
		else if ( wasPressed( 131072 ) )				// +0
			key = 0;
		else {
			System.out.println( "ERROR!!! controlListQuickNav:" );
			key = 0;
		}						
		
		// A new digit starts at its first character; the same digit again moves to the next one
		// and wraps. Group 2 has 8 characters, so the ninth press returns to the first.
		if ( key != quickNavGroup )
		{						
			quickNavGroup = (byte)key;
			quickNavCharIndex = 0;
			quickNavCharCount = (byte)quickNavTables[ quickNavGroup ].length();
		}
		else
		{
			quickNavCharCount = (byte)quickNavTables[ quickNavGroup ].length();
			quickNavCharIndex = (byte)( ( quickNavCharIndex + 1 ) % quickNavCharCount );
		}
		
		return true;					
	}

}
