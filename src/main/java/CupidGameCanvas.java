/*
 * Runs a two-sided shooting game on a fixed 128 by 128 area, centred on larger screens. One side
 * is steered by the keys and the other by a simple computer routine. A single thread in run()
 * ticks at most ten times a second. Each tick advances whichever screen screenState names (splash,
 * resource loading, menus, level loading, play, result), then repaints, while paint() and
 * keyPressed() read and change the same fields from the UI thread. During play, items rise up two
 * lanes and each side's arrows fly across to hit them; heart hits add charge that lowers a bar of
 * stones over one side until the bar passes y 84 and the level or game ends. Images come from
 * packed .bin resources read strictly in order, and the five best times are kept in the record
 * store "cupid".
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * FullCanvas takes the whole screen and offers no command area, so the soft keys reach keyPressed
 * as codes -6 and -7 and drawMenuButton draws their labels.
 */
public class CupidGameCanvas extends FullCanvas implements Runnable
{
	/**
	 * Owner used to quit, to open name entry and to read back the entered name in insertScore.
	 */
	private CupidMidlet	midlet			= null;
	/**
	 * Maps each of side 0's six animation frames to an angelSprites index; here frame n uses image
	 * n.
	 */
	private int[][]			spriteMap;
	/**
	 * Ammo added by a refill pickup or by shooting one's own ammo item, indexed
	 * [side][difficulty][level]: 8, 10 or 12 by difficulty, the same for every level.
	 */
	private int[][][]		bonusAmmo;
	/**
	 * Shots left per side; fireArrow does nothing at 0, and at 0 updateRefillTimers starts
	 * counting toward a refill.
	 */
	private int[]			ammo;
	private int[]			shotsFired;
	/**
	 * Starting ammo indexed [side][difficulty][level]: 10, 12 or 15 by difficulty, the same for
	 * every level.
	 */
	private int[][][]		initialAmmo;
	/**
	 * Vertical offset of side 0's bow for each of its six frames, so the bow bobs 10 to 13 px
	 * below posY; fireArrow uses the same entry so arrows leave where the bow is drawn.
	 */
	private int[]			bobOffsets;
	/**
	 * Pixels an arrow moves per tick, indexed [side][difficulty][level]: 6, 7 or 9 by difficulty.
	 */
	private int[][][]		arrowSpeed;
	/**
	 * Ten arrow slots per side: 0 never used, 1 in flight, 2 spent by a hit or by leaving the
	 * screen; fireArrow reuses any slot not at 1.
	 */
	private int[][]			arrowState;
	private int[][]			arrowX;
	private int[][]			arrowY;
	/**
	 * Play time in ms, summed only over play ticks; it is both the HUD clock and the score, where
	 * lower is better.
	 */
	private long			elapsedMs;
	/**
	 * Set once loadLevelImages has finished the current level's background, so state 12 stops
	 * calling it for the rest of its ticks.
	 */
	private boolean			loaded;
	/**
	 * Only row 0 is read: 6 frames for side 0 and 4 for side 1, the modulus of every animation
	 * step.
	 */
	private int[][]			frameCounts;
	/**
	 * Ticks since the side last fired; at 10 updateArrows sets canShoot again.
	 */
	private int[]			idleTicks;
	private boolean[]		canShoot;
	/**
	 * -1 means still, 0 up and 1 down; the computer routine may also store -3 or -2, which
	 * updatePlayerPosition treats as still.
	 */
	private int[]			moveDir;
	private int[]			bodyHeight;
	/**
	 * Width and height of each side's figure, 33 by 28 and 28 by 28, copied into bodyWidth and
	 * bodyHeight by initPlayers.
	 */
	private int[][]			bodySize;
	/**
	 * Fixed x of each side: side 0 at the left edge, side 1 at 100.
	 */
	private int[]			baseX;
	private int[]			animFrame;
	private int[]			fireCooldown;
	private int[]			hitCount;
	/**
	 * Pixels moved per tick while a direction is held, indexed [side][level]: 4, 6 then 8.
	 */
	private int[][]			moveStep;
	/**
	 * Set to 1 when a side fires; for side 1 drawPlayers shows the alternate body image for one
	 * frame and clears it.
	 */
	private int[]			shootRequest;
	private int[]			bodyWidth;
	private int[]			posX;
	private int[]			posY;
	/**
	 * Set by spawnProjectiles when an item the computer should shoot spawns in its lane; cleared
	 * only when the computer fires.
	 */
	private boolean			targetLocked;
	/**
	 * Slot of the locked item in the computer's lane; a newer target spawning replaces it.
	 */
	private int				targetIndex;
	/**
	 * Ticks counted up to 20 between random moves of the computer's side.
	 */
	private int				aiTicks;
	private String			playerName;
	/**
	 * Place a new time will take, found by submitScore and used later by insertScore.
	 */
	private int				rankIndex					= 0;
	private int				finalScore				= 0;
	/**
	 * Side 1's bow offset per frame: row 0 for the normal pose, row 1 for the pose drawn while
	 * shootRequest[1] is set.
	 */
	private int[][]			bowOffsetY;
	private int[][]			bodyParts; // defines sprite combos for each frame
	/**
	 * Ticks a side has spent with no ammo and no refill on screen; at 100 its refill drops.
	 */
	private int[]			dropTimer;
	/**
	 * 0 means no refill and 2 means a refill is on screen.
	 */
	private short[]			refillState;
	private int[]			refillX;
	private int[]			refillY;
	private boolean[]		refillReady;
	/**
	 * x where each side's refill appears: 15 for side 0 and 98 for side 1.
	 */
	private int[]			refillStartX;
	/**
	 * Packed image files read in this order at startup, one file per pair of loadStep values.
	 */
	private String[]		resourceFiles;
	/**
	 * Startup loading step 0 to 12: even steps open resourceFiles[loadStep / 2] and read its
	 * header, odd steps read its images one per tick, and 12 means all are done.
	 */
	private int				loadStep;
	private Font			defaultFont;
	/**
	 * Set by hideNotify during play; while true, keys drive only the pause menu and run skips the
	 * play tick.
	 */
	private boolean			inPause;
	private boolean			firstRun;
	/**
	 * Tick counter for the selection and result animations and for the 20-tick interlude between
	 * levels.
	 */
	private int				frameTick;
	/**
	 * -1 for none; checkStoneLimits sets currentSide for a win on the last level and 2 +
	 * currentSide for a loss.
	 */
	private int				gameResult;
	/**
	 * Which screen run, paint and keyPressed handle; -1 until the constructor finishes, then 0 for
	 * the splash.
	 */
	private int				screenState;
	/**
	 * Upper bound of each lane's spawn delay, set by resetRound from spawnIntervals.
	 */
	private int[]			maxInterval;
	/**
	 * Ticks left before a lane spawns; resetRound does not reset it, so a new round continues the
	 * previous count.
	 */
	private int[]			spawnCountdown;
	private int				helpPage;
	/**
	 * The five best times in ms, lowest first; 6000000 marks an empty place and shows as dashes.
	 */
	private int[]			rankScores				= new int[5];
	private Image[]			angelSprites;
	private Image[]			devilSprites;
	private Image[]			hellBackground;
	private Image[]			itemImages;
	private Image[]			forestBackground;
	private Image[]			logoImages;
	private Image[]			digitImages;
	private Image[]			heavenBackground;
	private Image[]			stoneImages;
	private Image[]			uiImages;
	/**
	 * Image counts of the files in resourceFiles, shifted by one, so entry loadStep / 2 + 1
	 * belongs to resourceFiles[loadStep / 2]. They sum to 39, the divisor drawLoadingBar uses.
	 */
	private int[]			imageCounts;
	/**
	 * Ammo items owed to each lane; while above 0, the lane's next spawn is type 2 + lane instead
	 * of a heart.
	 */
	private int[]			bonusCounter;
	/**
	 * Spawn delay base indexed [side][difficulty][level]: 30, 25 or 20 ticks by difficulty.
	 */
	private int[][][]		spawnIntervals;
	/**
	 * x of the two lanes items rise in; lane 0 is nearer side 0 and lane 1 nearer side 1.
	 */
	private int[]			laneX;
	private int[]			spawnCount;
	private int[][]			spriteIndex; // current animation frame index
	private int[][]			riseSpeed; // vertical speed
	private int[][][][]	projectileSpeeds; // speed per side, type, difficulty and level
	private int[][]			projectileActive; // 0 = inactive, 1 = moving
	private int[][]			projectileType; // -1 = none, 0 and 1 = hearts, 2 and 3 = ammo bonus
	/**
	 * Hearts spawned so far, counted by heart type 0 and 1.
	 */
	private int[]			projectileCounts;
	private int[][]			projectileX;
	private int[][]			projectileY;
	/**
	 * During the splash, ms since loadStartMs, which decides splashPhase.
	 */
	private long			startMs;
	private int				difficulty;
	/**
	 * Shared progress count: images loaded at startup, out of 39, and later ticks spent loading a
	 * level, out of 10.
	 */
	private int				loadProgress;
	/**
	 * Next image index in the open resource stream, shared by startup loading and loadLevelImages;
	 * each expects it at 0 when it begins a file.
	 */
	private int				loadIndex;
	/**
	 * 0 and 1 show the first logo, 2 the second, and 3 ends the splash.
	 */
	private int				splashPhase;
	private String[]		backMenuItems;
	/**
	 * Time of the last play tick; run adds the gap since lastTimeStamp to elapsedMs. Every return
	 * to play sets both to now, so menu and pause time is not counted.
	 */
	private long			timeStamp;
	private long			lastTimeStamp;
	/**
	 * Shift that centres the 128 by 128 area on the real screen; paint translates by it and
	 * offsetY.
	 */
	private int				offsetX					= 0;
	private int				offsetY					= 0;
	private String[]		rankNames				= new String[5];
	/**
	 * Header of the open .bin file: for each entry its start offset within the image data and its
	 * byte length.
	 */
	private int[][]			resourceIndex;
	/**
	 * Entry count of the header most recently read by readResourceIndex; loadImage rejects indexes
	 * at or above it.
	 */
	private static int		resourceCount;
	private Random			random					= new Random(System.currentTimeMillis());
	private String[]		continueMenu;
	/**
	 * Side the player controls; 1 - currentSide is always the computer's side.
	 */
	private int				currentSide;
	private int				menuSelection;
	private int				mainMenuSelection;
	private int				pauseSelection;
	private int				confirmSelection;
	private int				fontHeight				= 0;
	private Font			smallFont;
	/**
	 * Stream of the level background file, open only while loadLevelImages is reading it.
	 */
	private DataInputStream	resourceStream			= null;
	/**
	 * Current level 0 to 2; it picks the background and a column of every
	 * [side][difficulty][level] table.
	 */
	private int				levelIndex;
	/**
	 * Background of each level by player side: 0 draws heavenBackground, 1 forestBackground, 2
	 * hellBackground; side 1 meets them in reverse order.
	 */
	private int[][]			backgroundOrder;
	/**
	 * uiImages indexes for the four-step head animation, one step per 3 ticks.
	 */
	private int[]			headFrameIndex;
	private long			loadStartMs;
	private String[]		buttonLabels;
	private int[]			stoneRemainder;
	private int[]			stoneRows;
	private int[]			stoneY;
	/**
	 * Heart hits counted against each side; every 3 lower that side's stones by 12 px.
	 */
	private int[]			chargeLevel;
	/**
	 * stoneImages index by [background][side].
	 */
	private int[][]			stoneFrameMap;
	/**
	 * Left x of each side's row of three 12 px stones, spanning 0 to 36 and 92 to 128.
	 */
	private int[]			stoneX;
	private int[]			stoneBaseY;
	/**
	 * Each side's step in the row vibration sequence run by updateStoneVibration, 0 to 4.
	 */
	private int[]			vibraState;
	private String[]		introText;
	private String[]		rulesTextA;
	private String[]		rulesTextB;
	private String[]		rulesTextC;
	private String[]		helpLines;
	/**
	 * Background file of the level just finished or left; the first level load of the next game
	 * frees it.
	 */
	private String			currentResource;
	private String[]		mainMenuItems;
	private String[]		creditLines;
	private boolean			vibrationOn	                        = true;

	/**
	 * Fills every table and start value, centres the play area, loads the logos and rankings, then
	 * enters the splash state and starts its clock. Nothing moves until run is started on a
	 * thread.
	 */
	public CupidGameCanvas(final CupidMidlet midlet)
	{
		elapsedMs                   = 0L;
		timeStamp                   = 0L;
		lastTimeStamp               = 0L;
		loadStartMs                 = 0L;
		startMs                     = 0L;
		playerName                  = "----";
		screenState                 = -1;
		gameResult                  = -1;
		frameTick                   = -1;
		firstRun                    = true;
		inPause                     = false;
		mainMenuSelection           = 0;
		currentSide                 = 0;
		pauseSelection              = 0;
		menuSelection               = 0;
		confirmSelection            = 0;
		helpPage                    = 0;
		difficulty                  = 0;
		levelIndex                  = 0;
		backgroundOrder             = new int[][] { { 0, 1, 2 }, { 2, 1, 0 } };
		logoImages                  = new Image[2];
		uiImages                    = new Image[9];
		heavenBackground            = null;
		forestBackground            = null;
		hellBackground              = null;
		angelSprites                = new Image[7];
		devilSprites                = new Image[6];
		itemImages                  = new Image[6];
		stoneImages                 = new Image[6];
		digitImages                 = new Image[5];
		loadStep                    = 0;
		loadIndex                   = 0;
		loadProgress                = 0;
		splashPhase                 = 0;
		loaded                      = false;
		currentResource             = "";
		resourceFiles               = new String[] { "title.bin", "angel.bin", "devil.bin", "item.bin", "stone.bin", "other.bin" };
		imageCounts                 = new int[] { 0, 9, 7, 6, 6, 6, 5 };
		mainMenuItems               = new String[] { "开始游戏", "游戏设定", "积分榜", "游戏说明", "退出游戏" };
		posX                        = new int[2];
		posY                        = new int[2];
		bodyWidth                   = new int[2];
		bodyHeight                  = new int[2];
		shootRequest                = new int[2];
		moveDir                     = new int[2];
		animFrame                   = new int[2];
		fireCooldown                = new int[2];
		hitCount                    = new int[2];
		idleTicks                   = new int[2];
		canShoot                    = new boolean[2];
		moveStep                    = new int[][] { { 4, 6, 8 }, { 4, 6, 8 } };
		projectileActive            = new int[2][10];
		projectileType              = new int[2][10];
		projectileX                 = new int[2][10];
		projectileY                 = new int[2][10];
		riseSpeed                   = new int[2][10];
		spriteIndex                 = new int[2][10];
		projectileCounts            = new int[2];
		spawnCount                  = new int[2];
		bonusCounter                = new int[2];
		maxInterval                 = new int[2];
		spawnCountdown              = new int[2];
		// Rise speed indexed [player side][item type][difficulty][level]. With the player on side
		// 0, types 0 and 2 rise at 2, 3 then 4 px per tick by difficulty and types 1 and 3 at 4, 3
		// then 2; with the player on side 1 the two pairs swap.
		projectileSpeeds            = new int[][][][] {
				{ { { 2, 2, 2 }, { 3, 3, 3 }, { 4, 4, 4 } }, { { 4, 4, 4 }, { 3, 3, 3 }, { 2, 2, 2 } },
						{ { 2, 2, 2 }, { 3, 3, 3 }, { 4, 4, 4 } }, { { 4, 4, 4 }, { 3, 3, 3 }, { 2, 2, 2 } } },
				{ { { 4, 4, 4 }, { 3, 3, 3 }, { 2, 2, 2 } }, { { 2, 2, 2 }, { 3, 3, 3 }, { 4, 4, 4 } },
						{ { 4, 4, 4 }, { 3, 3, 3 }, { 2, 2, 2 } }, { { 2, 2, 2 }, { 3, 3, 3 }, { 4, 4, 4 } } } };
		spawnIntervals              = new int[][][] { { { 30, 30, 30 }, { 25, 25, 25 }, { 20, 20, 20 } },
				{ { 30, 30, 30 }, { 25, 25, 25 }, { 20, 20, 20 } } };
		stoneY                      = new int[2];
		chargeLevel                 = new int[2];
		stoneRows                   = new int[2];
		stoneRemainder              = new int[2];
		vibraState                  = new int[2];
		arrowSpeed                  = new int[][][] { { { 6, 6, 6 }, { 7, 7, 7 }, { 9, 9, 9 } },
				{ { 6, 6, 6 }, { 7, 7, 7 }, { 9, 9, 9 } } };
		initialAmmo                 = new int[][][] { { { 10, 10, 10 }, { 12, 12, 12 }, { 15, 15, 15 } },
				{ { 10, 10, 10 }, { 12, 12, 12 }, { 15, 15, 15 } } };
		bonusAmmo                   = new int[][][] { { { 8, 8, 8 }, { 10, 10, 10 }, { 12, 12, 12 } },
				{ { 8, 8, 8 }, { 10, 10, 10 }, { 12, 12, 12 } } };
		arrowState                  = new int[2][10];
		arrowX                      = new int[2][10];
		arrowY                      = new int[2][10];
		shotsFired                  = new int[2];
		ammo                        = new int[2];
		aiTicks                     = 0;
		targetIndex                 = 0;
		targetLocked                = false;
		refillReady                 = new boolean[2];
		refillState                 = new short[2];
		dropTimer                   = new int[2];
		refillX                     = new int[2];
		refillY                     = new int[2];
		baseX                       = new int[] { 0, 100 };
		bodySize                    = new int[][] { { 33, 28 }, { 28, 28 } };
		frameCounts                 = new int[][] { { 6, 4 }, { 3, 2 } };
		bobOffsets                  = new int[] { 13, 12, 11, 10, 11, 12 };
		refillStartX                = new int[] { 15, 98 };
		laneX                       = new int[] { 45, 73 };
		stoneX                      = new int[] { 0, 92 };
		stoneBaseY                  = new int[] { 12, 12 };
		spriteMap                   = new int[][] { { 0 }, { 1 }, { 2 }, { 3 }, { 4 }, { 5 } };
		bowOffsetY                  = new int[][] { { 5, 4, 3, 4 }, { 1, 0, -1, 0 } };
		bodyParts                   = new int[][] { { 0, 3 }, { 1, 3 }, { 2, 3 }, { 1, 3 } };
		stoneFrameMap               = new int[][] { { 0, 1 }, { 2, 3 }, { 4, 5 } };
		creditLines                 = new String[] { "示例工作室", "委托开发商", "样例工作室", "www.studio.example" };
		headFrameIndex              = new int[] { 5, 6, 7, 6 };
		introText                   = new String[] { "此款是人机对战式的射", "击游戏，游戏中设计两", "个游戏人物（天使与恶",
				"魔）供玩家选择，游戏", "开始选定主角进入游戏。" };
		rulesTextA                  = new String[] { "游戏本质是射中率与速", "度的较量，恶魔与天使", "分别使用初始限量个火",
				"球和箭的射击工具来射", "由下而上飞的红心，黑", "心，箭桶，火把。天使", "射准红心可以在恶魔的", "活动上方的石块下移来" };
		rulesTextB                  = new String[] { "减小恶魔的活动范围，", "直到被石块压制的无法", "活动算游戏失败，对于",
				"恶魔也是如此。天使射", "中箭桶可得到若干把箭", "的奖励，恶魔射中火把", "也可得到若干个火球的", "奖励。箭和火球的数量" };
		rulesTextC                  = new String[] { "根据关卡而不同。", "如果剑或者火把用完，", "则15秒钟后会剑筒或",
				"火把会出现在对应双", "方活动区域的底部。" };
		helpLines                   = new String[] { "游戏操作：", "导航键的上键：上移", "导航键的下键：下移", "导航键的确定键：射击",
				"客服电话:", "010-00000000", "13800000000", "客服Email:", "service@support.example" };
		buttonLabels                = new String[] { "开始", "选项", "帮助", "退出", "选择", "返回" };
		continueMenu                = new String[] { "继续", "退出" };
		backMenuItems               = new String[] { "返回游戏", "游戏设置", "游戏说明", "退出游戏" };
		this.midlet                 = midlet;
		// On a 176 px wide screen, offsetX = (176 - 128) >> 1 = 24; screens 128 px wide or less
		// keep 0.
		if (getWidth() > 128)
		{
			offsetX                 = (getWidth() - 128) >> 1;

		}
		if (getHeight() > 128)
		{
			offsetY                 = (getHeight() - 128) >> 1;

		
		}
		// The small font's height sets the line pitch of the menus and help pages.
		defaultFont                 = Font.getDefaultFont();
		smallFont                   = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontHeight                  = smallFont.getHeight();
		// Logos and rankings load before loadStartMs is taken, so the three-second splash is timed
		// from after this work.
		loadLogo();
		loadRankings();
		screenState                 = (int) 0;
		loadStartMs                 = System.currentTimeMillis();
		startMs                     = System.currentTimeMillis();
	}

	/**
	 * Steers the computer, which is always side 1 - currentSide. Every 20 ticks it picks a new
	 * direction. While a target is locked, it fires as soon as the arrow's flight time and the
	 * target's rise time to bow height differ by at most 1 tick.
	 */
	private void updateEnemyAim()
	{
		aiTicks                     += 1;
		if (aiTicks >= 20)
		{
			switch (currentSide)
			{
			case 0:
				// Once the computer's figure reaches the bottom edge it is sent upward.
				if (posY[1] >= 128 - bodyHeight[1])
				{
					moveDir[1]               = 0;
				}
				else
				{
					// nextInt() % 3 lies in -2 to 2, so this yields -3 to 1: 0 moves up, 1 down,
					// and any negative value stands still. For example 7 gives 0 and -5 gives -3.
					moveDir[1]               = random.nextInt() % 3 - 1;
				}
				break;
			case 1:
				if (posY[0] >= 128 - bodyHeight[0])
				{
					moveDir[0]               = 0;
				}
				else
				{
					moveDir[0]               = random.nextInt() % 3 - 1;
				}
				break;
			}
			aiTicks                     = (int) 0;
		}

		switch (currentSide)
		{
		case 0:
			if (targetLocked)
			{
				// With the player on side 0, the computer shoots only type 1 hearts, which add to
				// side 0's charge, and its own ammo item, type 3; spawnProjectiles locks only
				// those types.
				switch (projectileType[1][targetIndex])
				{
				case 1:
					if (projectileY[1][targetIndex] > posY[1])
					{
						// The computer fires when the arrow's flight time and the target's rise
						// time to bow height differ by less than 2 ticks. Both are whole tick
						// counts from integer division. At difficulty 0, level 0, the arrow covers
						// 100 - 73 = 27 px at 6 px per tick in 4 ticks. A target 30 px below the
						// bow, rising 3 px per tick, needs 10 ticks, so the computer waits. The
						// divisors come from arrowSpeed and riseSpeed, and every table value is 2
						// or more.
						if (Math.abs((baseX[1] - laneX[1])
							/ arrowSpeed[1][difficulty][levelIndex] - (projectileY[1][targetIndex] - (posY[1] + 0xA))
							/ riseSpeed[1][targetIndex]) < 2)
						{
							shootRequest[1 - currentSide] = (int) 1;
							fireCooldown[1 - currentSide] = (int) 0;
							fireArrow(1 - currentSide);
							// The lock is dropped even if fireArrow fired nothing for lack of ammo
							// or because the side was not yet re-armed, so the computer waits for
							// the next target.
							targetLocked             = false;
						}
					}
					break;
				// The ammo item is aimed at 8 px right of the lane; at difficulty 0 the arrow
				// needs (100 - 81) / 6 = 3 ticks.
				case 3:
					if (projectileY[1][targetIndex] > posY[1])
					{
						if (Math.abs((baseX[1] - (laneX[1] + 8)) / arrowSpeed[1][difficulty][levelIndex]
							- (projectileY[1][targetIndex] - (posY[1] + 0xA)) / riseSpeed[1][targetIndex]) < 2)
						{
							shootRequest[1 - currentSide] = (int) 1;
							fireCooldown[1 - currentSide] = (int) 0;
							fireArrow(1 - currentSide);
							targetLocked             = false;
						}
					}
					break;
				}
			}
			break;
		// Here the computer is side 0, hunting type 0 hearts and its ammo item, type 2. Flight is
		// timed from baseX[0] + 30, and the bow height always uses bobOffsets[1], 12 px, whatever
		// the current frame.
		case 1:
			if (targetLocked)
			{
				switch (projectileType[0][targetIndex])
				{
				case 0:
					if (projectileY[0][targetIndex] > posY[0])
					{
						if (Math.abs((laneX[0] - (baseX[0] + 30)) / arrowSpeed[0][difficulty][levelIndex]
							- (projectileY[0][targetIndex] - (posY[0] + bobOffsets[1]))
							/ riseSpeed[0][targetIndex]) < 2)
						{
							shootRequest[1 - currentSide] = (int) 1;
							fireCooldown[1 - currentSide] = (int) 0;
							fireArrow(1 - currentSide);
							targetLocked             = false;
						}
					}
					break;
				// For side 0's ammo item the aim point is 8 px right of the lane and 16 px above
				// the item's bottom edge: (53 - 30) / 6 = 3 ticks at difficulty 0.
				case 2:
					if (projectileY[0][targetIndex] > posY[0])
					{
						if (Math.abs((laneX[0] + 8 - (baseX[0] + 30)) / arrowSpeed[0][difficulty][levelIndex]
							- (projectileY[0][targetIndex] - 0x10 - (posY[0] + bobOffsets[1]))
							/ riseSpeed[0][targetIndex]) < 2)
						{
							shootRequest[1 - currentSide] = (int) 1;
							fireCooldown[1 - currentSide] = (int) 0;
							fireArrow(1 - currentSide);
							targetLocked             = false;
						}
					}
					break;
				}
			}
			break;
		}
	}

	/**
	 * A dropped refill stays at y 114. It is collected when the player's bottom edge comes within
	 * 15 px of it (posY + bodyHeight >= 99). Collecting it adds the bonus ammo and clears the
	 * refill.
	 */
	private void checkRefillPickup()
	{
		int side = 0;
		for (side = 0; side < 2; ++side)
		{
			if (refillState[side] == 2)
			{
				if (posY[side] + bodyHeight[side] >= refillY[side] - 15)
				{
					System.out.println("flg[0]=" + refillState[0]);
					refillState[side]        = 0;
					// Picking up a refill adds the same bonusAmmo amount as shooting one's own
					// ammo item.
					ammo[side]              += bonusAmmo[side][difficulty][levelIndex];
				}
			}
		}
	}

	/**
	 * Shows the side's refill at its start x and y 114 and restarts its timer; state 2 keeps the
	 * timer from counting until the refill is picked up.
	 */
	private void dropRefill(final int side)
	{
		refillState[side]             = 2;
		dropTimer[side]               = (int) 0;
		refillX[side]                 = refillStartX[side];
		refillY[side]                 = (int) 0x72;
	}

	/**
	 * Clears both refills, their timers and their ready flags at the start of every round.
	 */
	private void resetRefills()
	{
		int i = 0;
		for (i = 0; i < 2; ++i)
		{
			dropTimer[i]                = (int) 0;
			refillState[i]              = 0;
			refillX[i]                  = refillStartX[i];
			refillY[i]                  = (int) 0x72;
			refillReady[i]              = false;
		}
	}

	/**
	 * The drop timer counts only while a side has no ammo and no refill on screen. After 100 ticks
	 * the refill drops in the same pass, so refillReady never outlasts one iteration.
	 */
	private void updateRefillTimers()
	{
		int i = 0;
		for (i = 0; i < 2; ++i)
		{
			if (dropTimer[i] >= 100)
			{
				refillReady[i]            = true;
				dropTimer[i]              = (int) 0;
			}
			if (refillReady[i])
			{
				dropRefill(i);
				refillReady[i]            = false;
			}
			// Counting comes after the drop check, so the refill appears on the tick after the
			// 100th count, 101 ticks after ammo runs out.
			if (ammo[i] == 0 && refillState[i] == 0)
			{
				++dropTimer[i];
			}
		}
	}

	/**
	 * Moves arrows in flight and re-arms each side 10 ticks after its last shot. Side 0's arrows
	 * fly right and are spent at x 128 or more; side 1's fly left and are spent at x -20 or less.
	 */
	private void updateArrows()
	{
		int slot = 0;
		for (int side = 0; side < 2; ++side)
		{
			++idleTicks[side];
			if (idleTicks[side] >= 10)
			{
				canShoot[side]            = true;
			}
			for (slot = 0; slot < 10; ++slot)
			{
				if (arrowState[side][slot] == 1)
				{
					if (side == 0)
					{
						arrowX[side][slot]       += arrowSpeed[side][difficulty][levelIndex];
						if (arrowX[side][slot] >= 128)
						{
							arrowState[side][slot] = (int) 2;
						}
					}
					else if (side == 1)
					{
						arrowX[side][slot]       -= arrowSpeed[side][difficulty][levelIndex];
						if (arrowX[side][slot] <= -20)
						{
							arrowState[side][slot] = (int) 2;
						}
					}
				}
			}
		}
	}

	/**
	 * Fires from the first slot not in flight, only if the side is re-armed and has ammo. Side 0's
	 * arrow starts where its bow image is drawn, 14 px right of posX and bobOffsets of the current
	 * frame down; side 1's starts at its left edge, 10 px down. Each shot spends one ammo and
	 * disarms the side for 10 ticks.
	 */
	private void fireArrow(final int side)
	{
		int i = 0;
		if (canShoot[side])
		{
			for (i = 0; i < 10; ++i)
			{
				// Slots in flight are skipped; with no ammo every slot is skipped and nothing
				// fires.
				if (arrowState[side][i] == 1 || ammo[side] <= 0)
				{
				}
				else
				{
					if (side == 0)
					{
						arrowX[side][i]          = posX[side] + 14;
						arrowY[side][i]          = posY[side] + bobOffsets[animFrame[side]];
					}
					else
					{
						arrowX[side][i]          = posX[side];
						arrowY[side][i]          = posY[side] + 10;
					}
					arrowState[side][i]      = (int) 1;
					++shotsFired[side];
					--ammo[side];
					canShoot[side]           = false;
					idleTicks[side]          = (int) 0;
					return;
				}
			}
		}
	}

	/**
	 * gameResult 0 and 3 both mean side 0 came out on top, and 1 and 2 mean side 1 did. The
	 * modulus must match the frame tables: 6 entries for side 0 and 4 for side 1.
	 */
	private void cycleResultFrame()
	{
		switch (gameResult)
		{
		case 0:
		case 3:
			animFrame[0]               = (animFrame[0] + 1) % frameCounts[0][0];
			break;
		case 1:
		case 2:
			animFrame[1]               = (animFrame[1] + 1) % frameCounts[0][1];
			break;
		}
	}

	/**
	 * Animates only the side shown on the selection screen, with its own frame count of 6 or 4.
	 */
	private void advanceSideFrame()
	{
		animFrame[currentSide]      = (animFrame[currentSide] + 1) % frameCounts[0][currentSide];
		fireCooldown[currentSide]   = (int) 0;
	}

	/**
	 * Load rankings from record store
	 */
	private void loadRankings()
	{
		int i = 0;
		DataInputStream in = null;
		byte[] b = null;

		RecordStore rs = null;
		try
		{
			// Creating the store if missing means getRecord(1) throws on a store with no record
			// yet, which leads to the defaults below.
			rs                        = RecordStore.openRecordStore("cupid", true);
			b                         = rs.getRecord(1);
		}
		catch (Exception pe)
		{
			b                         = null;
		}
		finally
		{
			try
			{
				// The store is closed whether or not the read worked, before the bytes are parsed.
				if (rs != null) rs.closeRecordStore();
			}
			catch (Exception pe)
			{
			}
		}
		try
		{
			if (b != null)
			{
				in                      = new DataInputStream(new ByteArrayInputStream(b));

				// Record layout: five pairs of a UTF name and an int time in ms, the same order
				// saveRankings writes.
				for (i = 0; i < 5; i++)
				{
					rankNames[i]              = in.readUTF();

					rankScores[i]             = in.readInt();
					System.out.println(rankNames[i] + ", " + rankScores[i]);
				}
				in.close();
				b                       = null;
			}
			else
			{
				// Defaults: dashed names and 6000000, shown as empty places and beaten by any time
				// under 6000000 ms.
				for (i = 0; i < 5; i++)
				{
					rankNames[i]              = "----";
					rankScores[i]             = 6000000;
				}
			}
		}
		catch (Exception pe)
		{
		}

		b                           = null;
		in                          = null;
		rs                          = null;
		System.gc();

	}

	/**
	 * Save rankings to record store
	 */
	private void saveRankings()
	{
		int i = 0;
		byte[] b = null;
		DataOutputStream out = null;
		RecordStore rs = null;
		try
		{
			final ByteArrayOutputStream bin = new ByteArrayOutputStream();
			out                       = new DataOutputStream(bin);

			for (i = 0; i < 5; i++)
			{
				out.writeUTF(rankNames[i]);
				out.writeInt(rankScores[i]);
			}
			b                         = bin.toByteArray();
			out.close();
			out                       = null;
		}
		catch (Exception pe)
		{
		}
		try
		{
			rs                        = RecordStore.openRecordStore("cupid", true);
			// In a store that has never held a record, addRecord gives id 1, the id loadRankings
			// reads; after that record 1 is overwritten in place.
			if (rs.getNumRecords() == 0)
			{
				rs.addRecord(b, 0, b.length);
				System.out.println("add  size = " + b.length);
			}
			else
			{
				rs.setRecord(1, b, 0, b.length);
				System.out.println("set  size = " + b.length);
			}
		}
		catch (Exception pe)
		{
		}
		finally
		{
			try
			{
				if (rs != null) rs.closeRecordStore();
			}
			catch (Exception pe)
			{
			}
		}
		b                           = null;
		rs                          = null;
	}

	/**
	 * Digits come from the strip digitImages[2], with glyphs 8 px wide and 12 px tall. The clip
	 * opens an 8 x 12 window, and the strip is shifted left by value * 8. Digit 7 at x 85, for
	 * example, draws the strip at 29. kind picks the position: 0 is the ammo counter at x 31, 2 and
	 * 3 are the time's digit slot at 85 + 8 * slot. Negative values show glyph 0, values above 99 draw
	 * nothing, and 10 to 99 draw tens then ones.
	 */
	private void drawDigit(final Graphics g, final int value, final int kind, final int slot)
	{
		int y = 0;
		int x = 0;
		if (kind == 0)
		{
			x                           = (int) 0x1F;
		}
		else if (kind == 1)
		{
			x                           = (int) 0x5F;
		}
		else if (kind == 2)
		{
			x                           = slot * 8 + 0x55;
		}
		else if (kind == 3)
		{
			x                           = slot * 8 + 0x55;
		}
		// kind 3 draws whatever glyph index is passed, including 10, the eleventh glyph of the
		// strip. drawElapsedTime puts it between the minutes and the seconds.
		if (kind == 3)
		{
			g.setClip(x, y, 8, 12);
			g.drawImage(digitImages[2], x - value * 8, (int) 0xC, 0x24);
			g.setClip(0, 0, 128, 128);
		}
		else if (value < 0)
		{
			g.setClip(x, y, 8, 12);
			g.drawImage(digitImages[2], x, (int) 0xC, 0x24);
			g.setClip(0, 0, 128, 128);
		}
		else if (value >= 0 && value < 10)
		{
			g.setClip(x, y, 8, 12);
			g.drawImage(digitImages[2], x - value * 8, (int) 0xC, 0x24);
			g.setClip(0, 0, 128, 128);
		}
		else if (value <= 99)
		{
			g.setClip(x, y, 8, 12);
			g.drawImage(digitImages[2], x - value / 10 * 8, (int) 0xC, 0x24);
			g.setClip(offsetX, offsetY, 128, 128);
			g.setClip(x + 8, y, 8, 12);
			g.drawImage(digitImages[2], x + 8 - value % 10 * 8, (int) 0xC, 0x24);
			g.setClip(0, 0, 128, 128);
		}
	}

	/**
	 * Draws only arrows in flight, each side with its own arrow image, anchored top-left at the
	 * arrow's position.
	 */
	private void drawArrows(final Graphics g)
	{
		int slot = 0;
		for (int side = 0; side < 2; ++side)
		{
			for (slot = 0; slot < 10; ++slot)
			{
				if (arrowState[side][slot] == 1)
				{
					if (side == 0)
					{
						g.drawImage(angelSprites[6], arrowX[side][slot], arrowY[side][slot], 0x14);
					}
					else
					{
						g.drawImage(devilSprites[5], arrowX[side][slot], arrowY[side][slot], 0x14);
					}
				}
			}
		}
	}

	/**
	 * Refills are drawn bottom-left anchored at their position, so y 114 puts their base 14 px
	 * above the bottom.
	 */
	private void drawRefills(final Graphics g)
	{
		int i = 0;
		for (i = 0; i < 2; ++i)
		{
			if (refillState[i] == 2)
			{
				if (i == 0)
				{
					g.drawImage(itemImages[4], refillX[i], refillY[i], 0x24);
				}
				else
				{
					g.drawImage(itemImages[5], refillX[i], refillY[i], 0x24);
				}
			}
		}
	}

	/**
	 * Picks the level's background through backgroundOrder, so the array loadLevelImages filled
	 * for this side and level must be in place. Tiles are 8 px wide, so 16 of them cover the 128
	 * px width.
	 */
	private void drawBackground(final Graphics g)
	{
		int i = 0;
		switch (backgroundOrder[currentSide][levelIndex])
		{
		case 0:
			for (i = 0; i < 16; ++i)
			{
				g.drawImage(heavenBackground[0], i * 8, 0, 0x14);
			}
			g.drawImage(heavenBackground[1], 0, (int) 0, 0x14);
			break;
		// Ground tiles are anchored bottom-left at y 128; the other layers hang from the top edge,
		// with forestBackground[3] anchored at the right edge.
		case 1:
			for (i = 0; i < 16; ++i)
			{
				g.drawImage(forestBackground[0], i * 8, 0x80, 0x24);
			}
			for (i = 0; i < 16; ++i)
			{
				g.drawImage(forestBackground[1], i * 8, (int) 0, 0x14);
			}
			for (i = 0; i < 3; ++i)
			{
				g.drawImage(forestBackground[5], i * 52, (int) 0, 0x14);
			}
			for (i = 0; i < 2; ++i)
			{
				g.drawImage(forestBackground[4], i * 56, (int) 0x69, 0x14);
			}
			g.drawImage(forestBackground[3], (int) 0x80, (int) 0, 0x18);
			g.drawImage(forestBackground[2], (int) 0, (int) 0, 0x14);
			break;
		case 2:
			g.setColor((int) 0, (int) 0, (int) 0);
			g.fillRect(0, 0, (int) 0x80, (int) 0x80);
			for (i = 0; i < 16; ++i)
			{
				g.drawImage(hellBackground[0], i * 8, 0x80, 0x24);
			}
			g.drawImage(hellBackground[1], (int) 0, (int) 0x80, 0x24);
			break;
		}
	}

	/**
	 * Red marks the current choice between on and off; the other is drawn in yellow.
	 */
	private void drawVibrationMenu(final Graphics g)
	{
		g.setColor((int) 0, (int) 0, (int) 0);
		g.fillRect(0, 0, (int) 0x80, (int) 0x80);
		g.setColor((int) 0xFF, (int) 0xFF, (int) 0);
		g.drawString("游戏振动", 0x40, 0x22, 0x11);
		if (vibrationOn)
		{
			g.setColor((int) 0xFF, (int) 0, (int) 0);
			g.drawString("开", 0x2C, 0x40, (int) 0);
			g.setColor((int) 0xFF, (int) 0xFF, (int) 0);
			g.drawString("/", 0x40, 0x40, (int) 0);
			g.drawString("关", 0x4A, 0x40, (int) 0);
		}
		else
		{
			g.setColor((int) 0xFF, (int) 0xFF, (int) 0);
			g.drawString("开", 0x2C, 0x40, (int) 0);
			g.drawString("/", 0x40, 0x40, (int) 0);
			g.setColor((int) 0xFF, (int) 0, (int) 0);
			g.drawString("关", 0x4A, 0x40, (int) 0);
		}
	}

	/**
	 * Level loading bar: loadProgress counts state-12 ticks up to 10, so each tick fills 10 of the
	 * 100 px.
	 */
	private void drawLoadingScreen(final Graphics g)
	{
		g.setColor((int) 0xFF, (int) 0xFF, (int) 0xFF);
		g.fillRect(0, 0, (int) 0x80, (int) 0x80);
		g.setColor((int) 0, (int) 0, (int) 0);
		// The shift applies after the subtraction, so the text is centred at (128 - width) / 2.
		g.drawString("载入中……", 0x80 - smallFont.stringWidth("载入中……") >> 1, (int) 0x41, 0x24);
		g.drawRect((int) 14, (int) 0x50, 100, (int) 5);
		g.setColor((int) 0xF0, (int) 0, (int) 0);
		g.fillRect((int) 15, (int) 0x51, loadProgress * 100 / 10, (int) 4);
	}

	/**
	 * Shows the chosen side's figure animating by its own frame count, above and below striped
	 * bands, with a head image stepping every 3 ticks and two arrow images shifting 4 px in turn.
	 */
	private void drawSideSelect(final Graphics g)
	{
		int i = 0;
		for (i = 0; i < 16; ++i)
		{
			g.drawImage(uiImages[1], i * 8, 0, 0x14);
			g.drawImage(uiImages[2], i * 8, 0x5D, 0x14);
		}
		if (currentSide == 0)
		{
			i                        = animFrame[0];
			g.drawImage(angelSprites[6], (int) 0x39, 0x2D + bobOffsets[i], 0x14);
			g.drawImage(angelSprites[spriteMap[i][0]], (int) 0x2B, (int) 0x2D, 0x14);
		}
		else
		{
			i                        = animFrame[1];
			g.drawImage(devilSprites[bodyParts[i][0]], 0x30, 0x2D, 0x14);
			g.drawImage(devilSprites[bodyParts[i][1]], 0x31, 0x2D + bowOffsetY[0][i], 0x14);
		}
		// frameTick / 3 % 4 walks headFrameIndex, so uiImages 5, 6, 7, 6 repeat every 12 ticks.
		g.drawImage(uiImages[headFrameIndex[frameTick / 3 % 4]], (int) 0x24, (int) 0x16, 0x14);
		g.drawImage(uiImages[4], 0x1A + (frameTick / 3 % 2 == 0 ? 4 : 0), 0x3A, 0x14);
		g.drawImage(uiImages[3], 0x5A + (frameTick / 3 % 2 == 0 ? 0 : 4), 0x3A, 0x14);
	}

	/**
	 * Both rows are centred by their own width, and the marker sits 16 px left of the first item
	 * on whichever row is chosen.
	 */
	private void drawPauseMenu(final Graphics g)
	{
		if (pauseSelection == 0)
		{
			g.setColor((int) 0xFF, (int) 0xFF, (int) 0);
			g.drawString("*", (0x80 - defaultFont.stringWidth(continueMenu[0])) / 2 - 16, 0x42, 0x14);
			g.drawString(continueMenu[0], (0x80 - defaultFont.stringWidth(continueMenu[0])) / 2, 0x42, 0x14);
			g.setColor((int) 0, (int) 0, (int) 0);
			g.drawString(continueMenu[1], (0x80 - defaultFont.stringWidth(continueMenu[1])) / 2, (int) 0x52, 0x14);
		}
		else if (pauseSelection == 1)
		{
			g.setColor((int) 0, (int) 0, (int) 0);
			g.drawString(continueMenu[0], (0x80 - defaultFont.stringWidth(continueMenu[0])) / 2, 0x42, 0x14);
			g.setColor((int) 0xFF, (int) 0xFF, (int) 0);
			g.drawString("*", (0x80 - defaultFont.stringWidth(continueMenu[0])) / 2 - 16, 0x52, 0x14);
			g.drawString(continueMenu[1], (0x80 - defaultFont.stringWidth(continueMenu[1])) / 2, (int) 0x52, 0x14);
		}
	}

	/**
	 * Draws side 0's figure at the bottom left or side 1's at the bottom right by gameResult, a
	 * digitImages picture in the other corner and the head animation in the figure's corner.
	 */
	private void drawResultScreen(final Graphics g)
	{
		int objFrame = 0;
		g.setColor((int) 0, (int) 0, (int) 0);
		g.fillRect((int) 0, (int) 0, (int) 0x80, (int) 0x80);

		switch (gameResult)
		{
		case 0:
		case 3:
			objFrame                   = animFrame[0];
			g.drawImage(angelSprites[spriteMap[objFrame][0]], 10, 0x76, 0x24);
			g.drawImage(digitImages[4], 0x76, 0x76, 0x28);
			g.drawImage(uiImages[headFrameIndex[frameTick / 3 % 4]], (int) 0, (int) 0x80, 0x24);
			break;
		case 1:
		case 2:
			objFrame                   = animFrame[1];
			g.drawImage(digitImages[3], 10, 0x76, 0x24);
			g.drawImage(devilSprites[bodyParts[objFrame][0]], 0x76 - bodyWidth[1], 0x76 - bodyHeight[1],
					0x14);
			g.drawImage(devilSprites[bodyParts[objFrame][1]], 0x76 - bodyWidth[1] + 1, 0x76 - bodyHeight[1] + bowOffsetY[0][objFrame],
					0x14);
			g.drawImage(uiImages[headFrameIndex[frameTick / 3 % 4]], (int) 0x80, (int) 0x80, 0x28);
			break;
		default:
			break;
		}
	}

	/**
	 * Draws only the first three entries, matching the 0 to 2 range keyPressed keeps for
	 * menuSelection; the box is sized from the first entry's width, with rows h = font height + 2
	 * high.
	 */
	private void drawOptionMenu(final Graphics g)
	{
		final int h = smallFont.getHeight() + 2;// 字符串高度+2
		final int w = smallFont.stringWidth("* " + backMenuItems[0]);
		final int col = smallFont.stringWidth("* ");
		final int y = 0x14;// 菜单区的y坐标

		g.setColor((int) 0, (int) 0x80, (int) 0xFF);
		g.fillRect((0x80 - w - 12) / 2, y, w + 12, h * 3 + 10);
		g.setColor((int) 0xFF, (int) 0xFF, (int) 0xFF);
		g.drawRect((0x80 - w - 12) / 2, y, w + 12, h * 3 + 10);
		for (int i = 0; i < 3; ++i)
		{
			if (menuSelection == i)
			{
				g.setColor((int) 0xFF, (int) 0, (int) 0);
				g.drawString("*", (0x80 - w) / 2, y + h * i + 5, 0x14);
				g.drawString(backMenuItems[i], (0x80 - w) / 2 + col, y + h * i + 5, 0x14);
			}
			else
			{
				g.setColor((int) 0, (int) 0, (int) 0);
				g.drawString(backMenuItems[i], (0x80 - w) / 2 + col, y + h * i + 5, 0x14);
			}
		}
	}

	/**
	 * Five pages selected by helpPage, lines spaced fontHeight + 1 apart from y 6.
	 */
	private void drawHelpScreen(final Graphics g)
	{
		DirectGraphics dg = null;
		int i = 0;
		dg                          = DirectUtils.getDirectGraphics(g);
		g.setColor((int) 0, (int) 0, (int) 0);
		g.fillRect(0, 0, (int) 0x80, (int) 0x80);
		g.setColor((int) 0xFF, (int) 0xFF, (int) 0xFF);
		if (helpPage == 0)
		{
			for (i = 0; i < introText.length; ++i)
			{
				g.drawString(introText[i], 1, 6 + (fontHeight + 1) * i, 0x14);
			}
		}
		else if (helpPage == 1)
		{
			for (i = 0; i < rulesTextA.length; ++i)
			{
				g.drawString(rulesTextA[i], 1, 6 + (fontHeight + 1) * i, 0x14);
			}
		}
		else if (helpPage == 2)
		{
			for (i = 0; i < rulesTextB.length; ++i)
			{
				g.drawString(rulesTextB[i], 1, 6 + (fontHeight + 1) * i, 0x14);
			}
		}
		else if (helpPage == 3)
		{
			for (i = 0; i < rulesTextC.length; ++i)
			{
				g.drawString(rulesTextC[i], 1, 6 + (fontHeight + 1) * i, 0x14);
			}
		}
		else if (helpPage == 4)
		{
			for (i = 0; i < helpLines.length; ++i)
			{
				g.drawString(helpLines[i], 1, 6 + (fontHeight + 1) * i, 0x14);

			}
		}
		// Pages 0 to 3 also show uiImages[3] rotated 270 degrees near the bottom centre; the last
		// page does not.
		if (helpPage < 4)
		{
			dg.drawImage(uiImages[3], (int) 0x3B, (int) 0x7E, 0x24, 270);

		}
	}

	/**
	 * Each active item uses its current spriteIndex image, anchored bottom-left at its position.
	 */
	private void drawProjectiles(final Graphics g)
	{
		int i = 0;
		int side = 0;

		for (side = 0; side < 2; ++side)
		{
			for (i = 0; i < 10; ++i)
			{
				if (projectileActive[side][i] != 0)
				{
					g.drawImage(itemImages[spriteIndex[side][i]], projectileX[side][i], projectileY[side][i], 0x24);
				}
			}
		}
	}

	/**
	 * Draws the banded background, title, difficulty bar and a rotated marker over the chosen
	 * level.
	 */
	private void drawDifficultyMenu(final Graphics g)
	{
		DirectGraphics dg = null;
		int i = 0;

		dg                          = DirectUtils.getDirectGraphics(g);
		for (i = 0; i < 16; ++i)
		{
			g.drawImage(uiImages[1], i * 8, 0, 0x14);
			g.drawImage(uiImages[2], i * 8, 0x5D, 0x14);
		}
		g.setColor((int) 0xFF, (int) 0xFF, (int) 0xFF);
		g.setFont(defaultFont);
		g.drawString("难度选择", 0x40, (int) 0x14, 0x11);
		g.setFont(smallFont);
		g.drawImage(uiImages[8], (int) 0x1A, (int) 0x37, 0x14);
		// The marker moves 30 px per step: x 25, 55 or 85 for difficulty 0 to 2.
		dg.drawImage(uiImages[3], (int) 0x19 + difficulty * 0x1E, (int) 0x4C, 0x14, 90);
	}

	private void drawLoadingBar(final Graphics g)
	{
		g.setColor((int) 0xFF, (int) 0xFF, (int) 0xFF);
		g.fillRect(0, 0, (int) 0x80, (int) 0x80);
		g.setColor((int) 0, (int) 0, (int) 0);
		g.drawString("载入中……", 0x80 - smallFont.stringWidth("载入中……") >> 1, (int) 0x41, 0x24);
		g.drawRect((int) 14, (int) 0x50, 100, (int) 5);
		g.setColor((int) 0xF0, (int) 0, (int) 0);
		// loadProgress is out of 39 images; after 13 the bar is 13 * 100 / 39 = 33 px wide.
		g.fillRect((int) 15, (int) 0x51, loadProgress * 100 / 39, (int) 4);
	}

	/**
	 * Logos are centred at 64, 64; splashPhase is advanced by run from the splash's elapsed time.
	 */
	private void drawSplash(final Graphics g)
	{
		switch (splashPhase)
		{
		case 0:
		case 1:
			g.drawImage(logoImages[0], 64, 64, 3);
			break;
		case 2:
			g.setColor((int) 0xFF, (int) 0xFF, (int) 0xFF);
			g.fillRect((int) 0, (int) 0, (int) 0x80, (int) 0x80);
			g.drawImage(logoImages[1], 64, 64, 3);
			break;
		default:
			break;

		}
		if ((splashPhase >= 0) && (splashPhase < 3))
		{
			g.setColor((int) 0, (int) 0, (int) 0);

		}
	}

	/**
	 * Draw the main menu
	 */
	private void drawMainMenu(final Graphics g)
	{
		g.setColor((int) 0x3A, (int) 0x53, (int) 0xA5);
		g.fillRect((int) 0, (int) 0, (int) 0x80, (int) 0x80);
		g.drawImage(uiImages[0], 0, 0, 0x14);

		// Boxes are sized from the first item's width and stacked fontHeight + 4 apart from y 46.
		int startY = 0x2E, width;
		width                       = smallFont.stringWidth(mainMenuItems[0]);
		// 画菜单背景和框
		if (screenState == 3)
		{
			// State 2 shares this method but shows only the title image; the items appear once a
			// key has moved to state 3.
			for (int i = 0; i < 5; i++)
			{
				if (mainMenuSelection == i)
				{
					g.setColor((int) 0, (int) 0, (int) 0);
					g.fillRect((0x80 - (width + 6)) >> 1, startY + (fontHeight + 4) * i, width + 6, fontHeight + 3);
					g.setColor((int) 0xFF, (int) 0xFF, (int) 0xFF);
					g.drawRect((0x80 - (width + 6)) >> 1, startY + (fontHeight + 4) * i, width + 6, fontHeight + 3);
					g.setColor((int) 0xFF, (int) 0xFF, (int) 0xFF);
					g.drawString(mainMenuItems[i], (0x80 - smallFont.stringWidth(mainMenuItems[i])) >> 1, startY + 2 + (fontHeight + 4)
							* i, 0x14);
				}
				else
				{
					g.setColor((int) 0xFF, (int) 0xFF, (int) 0xFF);
					g.fillRect((0x80 - (width + 6)) >> 1, startY + (fontHeight + 4) * i, width + 6, fontHeight + 3);
					g.setColor((int) 0, (int) 0, (int) 0);
					g.drawRect((0x80 - (width + 6)) >> 1, startY + (fontHeight + 4) * i, width + 6, fontHeight + 3);
					g.setColor((int) 0, (int) 0, (int) 0);
					g.drawString(mainMenuItems[i], (0x80 - smallFont.stringWidth(mainMenuItems[i])) >> 1, startY + 2 + (fontHeight + 4)
							* i, 0x14);
				}
			}
		}
	}

	/**
	 * Side 0 is drawn as its frame image plus a bow image at the bobbing offset; side 1 as a body
	 * and a bow picked through bodyParts.
	 */
	private void drawPlayers(final Graphics g)
	{
		int frame = 0;
		frame                       = animFrame[0];

		g.drawImage(angelSprites[6], posX[0] + 14, posY[0] + bobOffsets[frame], 0x14);
		g.drawImage(angelSprites[spriteMap[frame][0]], posX[0], posY[0], 0x14);
		frame                       = animFrame[1];

		// The alternate body image lasts one painted frame, since shootRequest[1] is cleared right
		// here.
		if (shootRequest[1] == 1)
		{
			g.drawImage(devilSprites[4], posX[1] + 8, posY[1], 0x14);
			g.drawImage(devilSprites[bodyParts[frame][1]], posX[1] + 1, posY[1] + bowOffsetY[1][frame], 0x14);
			shootRequest[1]             = 0;
		}
		else
		{
			g.drawImage(devilSprites[bodyParts[frame][0]], posX[1], posY[1], 0x14);
			g.drawImage(devilSprites[bodyParts[frame][1]], posX[1] + 1, posY[1] + bowOffsetY[0][frame], 0x14);
		}
	}

	/**
	 * Shows the player's own arrow image, its ammo count and the elapsed time.
	 */
	private void drawHud(final Graphics g)
	{
		if (currentSide == 0)
		{
			g.drawImage(angelSprites[6], 6, 9, 0x24);
		}
		else
		{
			g.drawImage(devilSprites[5], 6, 11, 0x24);
		}
		drawDigit(g, ammo[currentSide], 0, 0);
		drawElapsedTime(g);
	}

	/**
	 * Rows are 14 px apart from y 38: place number, name, then the time as mm:ss or dashes for an
	 * empty place.
	 */
	private void drawRankings(final Graphics g)
	{
		int i = 0;
		int total = 0, minutes = 0, minuteTens = 0, minuteOnes = 0, seconds = 0, secondTens = 0;

		g.setColor((int) 0, (int) 0, (int) 0);
		g.fillRect((int) 0, (int) 0, (int) 0x80, (int) 0x80);
		g.setColor((int) 0xFF, (int) 0xFF, (int) 0);
		g.drawString("积分榜", 0x24, (int) 0xA, 0x14);
		for (i = 0; i < 5; ++i)
		{
			g.drawString(String.valueOf(i + 1), 10, 0x42 + i * 14 - 28, 0x14);
			g.drawString(rankNames[i], (int) 0x1A, (int) 0x42 + i * 14 - 28, 0x14);
			if (rankScores[i] >= 6000000)
			{
				g.drawString("------", 0x4C, (int) 0x42 + i * 14 - 28, 0x14);
			}
			else
			{
				total                     = rankScores[i];
				// Times are capped at 99:59 and shown as digits; 83000 ms becomes 83 s, drawn as
				// 0, 1, :, 2 and 3.
				if (total >= 5999000)
				{
					total                   = (int) 5999;
				}
				else
				{
					total                   /= 1000;
				}
				minutes                   = total / 60;
				minuteTens                = minutes / 10;
				minuteOnes                = minutes % 10;
				seconds                   = total % 60;
				secondTens                = seconds / 10;
				seconds                   %= 10;
				g.drawString(String.valueOf(minuteTens), (int) 0x4C, (int) 0x42 + i * 14 - 28, 0x14);
				g.drawString(String.valueOf(minuteOnes), (int) 0x53, (int) 0x42 + i * 14 - 28, 0x14);
				g.drawString(":", (int) 0x5A, (int) 0x42 + i * 14 - 28, 0x14);
				g.drawString(String.valueOf(secondTens), (int) 0x61, (int) 0x42 + i * 14 - 28, 0x14);
				g.drawString(String.valueOf(seconds), (int) 0x68, (int) 0x42 + i * 14 - 28, 0x14);
			}

		}
	}

	/**
	 * Same layout as the pause menu, driven by confirmSelection.
	 */
	private void drawContinueMenu(final Graphics g)
	{
		if (confirmSelection == 0)
		{
			g.setColor((int) 0xFF, (int) 0xFF, (int) 0);
			g.drawString("*", (0x80 - defaultFont.stringWidth(continueMenu[0])) / 2 - 16, 0x42, 0x14);
			g.drawString(continueMenu[0], (0x80 - defaultFont.stringWidth(continueMenu[0])) / 2, 0x42, 0x14);
			g.setColor((int) 0, (int) 0, (int) 0);
			g.drawString(continueMenu[1], (0x80 - defaultFont.stringWidth(continueMenu[1])) / 2, (int) 0x52, 0x14);
		}
		else if (confirmSelection == 1)
		{
			g.setColor((int) 0, (int) 0, (int) 0);
			g.drawString(continueMenu[0], (0x80 - defaultFont.stringWidth(continueMenu[0])) / 2, 0x42, 0x14);
			g.setColor((int) 0xFF, (int) 0xFF, (int) 0);
			g.drawString("*", (0x80 - defaultFont.stringWidth(continueMenu[0])) / 2 - 16, 0x52, 0x14);
			g.drawString(continueMenu[1], (0x80 - defaultFont.stringWidth(continueMenu[1])) / 2, (int) 0x52, 0x14);
		}
	}

	/**
	 * label indexes buttonLabels. corner 0 draws the left soft key box and corner 1 the right one.
	 */
	private void drawMenuButton(final Graphics g, final int label, final int corner)
	{
		if (corner == 0)
		{
			g.setColor((int) 0, (int) 0x80, (int) 0xFF);
			g.fillRect(2, 0x70, (int) 0x1C, (int) 0xE);
			g.setColor((int) 0, (int) 0, (int) 0);
			g.drawString(buttonLabels[label], 4, (int) 0x71, 0x14);
		}
		else if (corner == 1)
		{
			g.setColor((int) 0, (int) 0x80, (int) 0xFF);
			g.fillRect(98, 0x70, (int) 0x1C, (int) 0xE);
			g.setColor((int) 0, (int) 0, (int) 0);
			g.drawString(buttonLabels[label], (int) 0x7C, (int) 0x71, 0x18);
		}
	}

	/**
	 * Below 3 charge points a side shows one stone per point at its base y; from 3 on it shows the
	 * full row of three at stoneY, which checkStoneLimits lowers.
	 */
	private void drawStones(final Graphics g)
	{
		int i = 0;
		int remainder = 0;
		int side = 0;
		for (side = 0; side < 2; ++side)
		{
			remainder                   = chargeLevel[side] % 3;
			if (chargeLevel[side] >= 3)
			{
				for (i = 0; i < 3; ++i)
				{
					// The stone image depends on the level's background and on the side.
					g.drawImage(stoneImages[stoneFrameMap[backgroundOrder[currentSide][levelIndex]][side]], stoneX[side] + i * 12, stoneY[side], 0x14);
				}
			}
			else if (chargeLevel[side] > 0)
			{
				for (i = 0; i < remainder; ++i)
				{
					g.drawImage(stoneImages[stoneFrameMap[backgroundOrder[currentSide][levelIndex]][side]], stoneX[side] + i * 12, stoneY[side], 0x14);
				}
			}
		}
	}

	/**
	 * Splits the elapsed time into mm:ss at digit slots 0 to 4 (x 85 to 117) with glyph 10 at slot
	 * 2; 125400 ms gives 125 s, drawn as 0 2 : 0 5. From 5999000 ms on it stays at 99:59.
	 */
	private void drawElapsedTime(final Graphics g)
	{
		int total = 0, part = 0, minuteTens = 0, minuteOnes = 0, secondTens = 0, secondOnes = 0;
		total                       = (int) (elapsedMs >= 5999000L ? 5999L : elapsedMs / 1000);

		part                        = total / 60;
		minuteTens                  = part / 10;
		minuteOnes                  = part % 10;
		part                        = total % 60;
		secondTens                  = part / 10;
		secondOnes                  = part % 10;
		drawDigit(g, minuteTens, 2, 0);
		drawDigit(g, minuteOnes, 2, 1);
		drawDigit(g, 10, 3, 2);
		drawDigit(g, secondTens, 2, 3);
		drawDigit(g, secondOnes, 2, 4);
	}

	/**
	 * Reads one image's bytes from a packed stream and decodes them; any failure is printed and
	 * gives null.
	 */
	final public Image loadImage(final DataInputStream in, final int index)
	{
		byte[] data = null;
		Image img = null;
		try
		{
			if (0 <= index && index < resourceCount)
			{
				data                    = new byte[resourceIndex[index][1]];
				// Entries carry no offsets that are used here. The stream must already sit at the
				// start of entry index, so images must be read in index order. An index outside 0 to
				// resourceCount - 1 returns null.
				in.readFully(data);
				img                       = Image.createImage(data, 0, resourceIndex[index][1]);
				data                    = null;
			}

		}
		catch (Exception e)
		{
			System.out.println("getImageError: Load Image" + e);
		}
		System.gc();

		return img;
	}

	/**
	 * When the canvas is hidden during play it opens the pause menu; other screens are left as
	 * they are.
	 */
	protected void hideNotify()
	{
		// Only state 15 falls in this range.
		if (screenState >= (int) 15 && screenState < (int) 16)
		{
			pauseSelection              = (int) 0;
			inPause                     = true;

			System.out.println("hideNotify");

			System.gc();
		}
	}

	/**
	 * Hearts flip between two images each tick, type 0 between 0 and 1 and type 1 between 2 and 3;
	 * ammo items keep a single image.
	 */
	private void updateProjectileFrames()
	{
		int i = 0;
		int s = 0;
		for (s = 0; s < 2; ++s)
		{
			for (i = 0; i < 10; ++i)
			{
				if (projectileActive[s][i] != 0)
				{
					if (projectileType[s][i] == 0)
					{
						spriteIndex[s][i]        = (spriteIndex[s][i] + 1) % 2;
					}
					else if (projectileType[s][i] == 1)
					{
						// (3 - 2 + 1) % 2 + 2 = 2 and (2 - 2 + 1) % 2 + 2 = 3.
						spriteIndex[s][i]        = (spriteIndex[s][i] - 2 + 1) % 2 + 2;
					}
				}
			}
		}
	}

	/**
	 * Tests one arrow against every active item, nearer lane first, and on the first overlap
	 * spends the arrow and removes the item. Items are drawn bottom-left at their position, so a
	 * heart spans x to x + 16 and y - 8 to y.
	 */
	private boolean checkArrowHit(final int side, final int slot)
	{
		int i = 0;
		int lane = 0;
		switch (side)
		{
		case 0:
			for (lane = 0; lane < 2; ++lane)
			{
				for (i = 0; i < 10; ++i)
				{
					if (projectileActive[lane][i] != 0 && projectileActive[lane][i] != 2 && projectileActive[lane][i] != 3)
					{
						// Side 0 can hit both heart types and its own ammo item, type 2; type 3 is
						// not matched, so its arrows pass through it.
						switch (projectileType[lane][i])
						{
						case 0:
						case 1:
							// Side 0's arrow box is 18 px wide and 4 px tall from its top-left
							// corner.
							if (arrowY[side][slot] + 4 > projectileY[lane][i] - 8 && arrowY[side][slot] < projectileY[lane][i]
								&& arrowX[side][slot] + 18 > projectileX[lane][i] && arrowX[side][slot] < projectileX[lane][i] + 16)
							{
								// Type 0 charges side 1 and type 1 charges side 0, whoever shot
								// it. Each completed row of 3 owes the other lane an ammo item:
								// side 1's ninth charge, for example, queues a type 2 in lane 0.
								if (projectileType[lane][i] == 0)
								{
									++chargeLevel[1];
									if (chargeLevel[1] % 3 == 0)
									{
										++bonusCounter[0];
									}
								}
								else if (projectileType[lane][i] == 1)
								{
									++chargeLevel[0];
									if (chargeLevel[0] % 3 == 0)
									{
										++bonusCounter[1];
									}
								}
								arrowState[side][slot]   = (int) 2;
								projectileActive[lane][i] = (int) 0;
								++hitCount[side];
								return true;
							}
							break;
						case 2:
							// Side 0's ammo item box is 8 px wide and 20 px tall above its y.
							if (arrowY[side][slot] < projectileY[lane][i] && arrowY[side][slot] + 4 > projectileY[lane][i] - 20
								&& arrowX[side][slot] + 18 > projectileX[lane][i] && arrowX[side][slot] < projectileX[lane][i] + 8)
							{
								ammo[side] += bonusAmmo[side][difficulty][levelIndex];
								arrowState[side][slot]   = (int) 2;
								projectileActive[lane][i] = (int) 0;
								return true;
							}
							break;
						}
					}
				}
			}
			break;
		case 1:
			// Side 1 starts with lane 1, the lane nearer it.
			for (lane = 1; lane >= 0; --lane)
			{
				for (i = 0; i < 10; ++i)
				{
					if (projectileActive[lane][i] != 0 && projectileActive[lane][i] != 2 && projectileActive[lane][i] != 3)
					{
						// Side 1 can hit both heart types and its own ammo item, type 3, but not
						// type 2.
						switch (projectileType[lane][i])
						{
						case 0:
						case 1:
							// Side 1's arrow box is 16 px wide and 10 px tall.
							if (arrowY[side][slot] + 10 > projectileY[lane][i] - 8 && arrowY[side][slot] < projectileY[lane][i]
								&& arrowX[side][slot] + 16 > projectileX[lane][i] && arrowX[side][slot] < projectileX[lane][i] + 16)
							{
								if (projectileType[lane][i] == 0)
								{
									++chargeLevel[1];
									if (chargeLevel[1] % 3 == 0)
									{
										++bonusCounter[0];
									}
								}
								else if (projectileType[lane][i] == 1)
								{
									++chargeLevel[0];
									if (chargeLevel[0] % 3 == 0)
									{
										++bonusCounter[1];
									}
								}
								arrowState[side][slot]   = (int) 2;
								projectileActive[lane][i] = (int) 0;
								++hitCount[side];
								return true;
							}
							break;
						case 3:
							// Side 1's ammo item box runs from x + 2 to x + 10 and 12 px up from
							// its y.
							if (arrowY[side][slot] + 10 > projectileY[lane][i] - 12 && arrowY[side][slot] < projectileY[lane][i]
								&& arrowX[side][slot] + 10 > projectileX[lane][i] + 2 && arrowX[side][slot] < projectileX[lane][i] + 10)
							{
								ammo[side] += bonusAmmo[side][difficulty][levelIndex];
								arrowState[side][slot]   = (int) 2;
								projectileActive[lane][i] = (int) 0;
								return true;
							}
							break;
						}
					}
				}
			}
			break;
		}
		return false;
	}

	/**
	 * Each lane counts down and, at 0 or below, spawns an item into its first free slot at the
	 * lane's x give or take 3 px and y 128. Owed ammo items take priority over hearts, and hearts
	 * are type 0 or 1 at random.
	 */
	private void spawnProjectiles()
	{
		int i = 0;
		int lane = 0;

		for (lane = 0; lane < 2; ++lane)
		{
			--spawnCountdown[lane];
			if (spawnCountdown[lane] <= 0)
			{
				int slot = 0;
				// If all 10 slots are busy, i ends at 10, nothing spawns and the countdown stays
				// at 0 or below, so the lane retries next tick.
				for (i = 0; (i < 10) && (projectileActive[lane][i] != 0);)
				{
					++i;
				}
				slot                      = i;
				if (i != 10)
				{
					// random.nextInt() % 4 lies in -3 to 3.
					projectileX[lane][slot]  = laneX[lane] + random.nextInt() % 4;
					projectileY[lane][i]     = (int) 0x80;
					projectileActive[lane][slot] = (int) 1;
					if (bonusCounter[lane] > 0)
					{
						projectileType[lane][slot] = 2 + lane;
						// The rise speed depends on the player's side, the item type, difficulty
						// and level.
						riseSpeed[lane][i]       = projectileSpeeds[currentSide][projectileType[lane][slot]][difficulty][levelIndex];
						--bonusCounter[lane];
					}
					else
					{
						projectileType[lane][slot] = Math.abs(random.nextInt()) % 2;
						riseSpeed[lane][i]       = projectileSpeeds[currentSide][projectileType[lane][slot]][difficulty][levelIndex];
					}
					// Items the computer shoots are locked as they spawn: with the player on side
					// 1, types 0 and 2 in lane 0; with the player on side 0, types 1 and 3 in lane
					// 1.
					if (projectileType[lane][slot] == 0)
					{
						if (lane == 0 && currentSide == 1)
						{
							targetIndex              = slot;
							targetLocked             = true;
						}
						spriteIndex[lane][slot]  = (int) 0;
						++projectileCounts[0];
					}
					else if (projectileType[lane][slot] == 1)
					{
						if (lane == 1 && currentSide == 0)
						{
							targetIndex              = slot;
							targetLocked             = true;
						}
						spriteIndex[lane][slot]  = (int) 2;
						++projectileCounts[1];
					}
					else if (projectileType[lane][slot] == 2)
					{
						if (lane == 0 && currentSide == 1)
						{
							targetIndex              = slot;
							targetLocked             = true;
						}
						spriteIndex[lane][slot]  = (int) 4;
					}
					else if (projectileType[lane][slot] == 3)
					{
						if (lane == 1 && currentSide == 0)
						{
							targetIndex              = slot;
							targetLocked             = true;
						}
						spriteIndex[lane][slot]  = (int) 5;
					}
					++spawnCount[lane];
					if (spawnCountdown[lane] <= 0)
					{
						// New delay between maxInterval - 8 and maxInterval - 1, so 22 to 29 ticks
						// when maxInterval is 30.
						spawnCountdown[lane]     = maxInterval[lane] - 8 + Math.abs(random.nextInt()) % 8;
					}
				}
			}
		}
	}

	/**
	 * Sets each lane's spawn delay bound for the side and difficulty, clears owed ammo items and
	 * empties both lanes.
	 */
	private void resetRound()
	{
		int i = 0;
		int lane = 0;
		if (currentSide == 0)
		{
			maxInterval[0]              = spawnIntervals[0][difficulty][levelIndex];
			maxInterval[1]              = spawnIntervals[1][difficulty][levelIndex];
		}
		else
		{
			maxInterval[0]              = spawnIntervals[1][difficulty][levelIndex];
			maxInterval[1]              = spawnIntervals[0][difficulty][levelIndex];
		}

		for (lane = 0; lane < 2; ++lane)
		{
			spawnCount[lane]            = (int) 0;
			bonusCounter[lane]          = (int) 0;

			for (i = 0; i < 10; ++i)
			{
				projectileActive[lane][i]   = (int) 0;
				projectileType[lane][i]     = (int) -1;
				projectileX[lane][i]        = laneX[lane];
				projectileY[lane][i]        = 0x80;
			}
		}
	}

	/**
	 * Items rise by their own speed each tick.
	 */
	private void moveProjectiles()
	{
		int i = 0;
		int lane = 0;
		for (lane = 0; lane < 2; ++lane)
		{
			for (i = 0; i < 10; ++i)
			{
				if (projectileActive[lane][i] != 0)
				{
					projectileY[lane][i]     -= riseSpeed[lane][i];
					// An item is removed once its bottom edge, its y, is 24 px or more above the
					// top edge.
					if (projectileY[lane][i] <= -24)
					{
						projectileActive[lane][i] = (int) 0;
					}
				}
			}
		}
	}

	/**
	 * Usually when a key is pressed the screen state changes.
	 **/
	protected void keyPressed(final int keyCode)
	{
		if (inPause != true)
		{
			switch (screenState)
			{
			// Any key leaves the title screen for the main menu.
			case 2:
				screenState                 = (int) 3;
				break;
			case 3:
				// Negative codes are the navigation and soft keys (-1 up, -2 down, -3 left, -4
				// right, -6 left soft, -7 right soft).
				if (keyCode == -1 || keyCode == KEY_NUM2)
				{
					--mainMenuSelection;
					if (mainMenuSelection < 0)
					{
						mainMenuSelection           = 4;
					}
				}
				if (keyCode == -2 || keyCode == KEY_NUM8)
				{
					++mainMenuSelection;
					if (mainMenuSelection >= 5)
					{
						mainMenuSelection           = (int) 0;
					}
				}
				if (keyCode == -6 || keyCode == KEY_NUM5)
				{
					switch (mainMenuSelection)
					{
					// Starting a game opens side selection with side 0 chosen and the animation
					// counter at 0.
					case 0:
						screenState                 = (int) 4;
						currentSide                 = (int) 0;
						frameTick                   = (int) 0;
						break;
					case 1:
						screenState                 = (int) 6;
						break;
					case 2:
						screenState                 = (int) 9;
						break;
					case 3:
						screenState                 = (int) 10;
						break;
					case 4:
						// 制造退出的状况
						midlet.quit();
						break;
					}
				}
				break;
			case 4:
				//Player Selection Screen
				if (keyCode == -3 || keyCode == KEY_NUM4)
				{
					--currentSide;
					if (currentSide < 0)
					{
						currentSide                 = (int) 1;
					}
				}
				if (keyCode == -4 || keyCode == KEY_NUM6)
				{
					++currentSide;
					if (currentSide > 1)
					{
						currentSide                 = (int) 0;
					}
				}
				if (keyCode == -6 || keyCode == KEY_NUM5)
				{
					frameTick                   = (int) 0;
					screenState                 = (int) 5;
				}
				break;
			// Difficulty select: left and right step within 0 to 2; select begins level 0 with the
			// clock at 0; the right soft key returns to the main menu and resets difficulty.
			case 5:
				if (keyCode == -4 || keyCode == KEY_NUM6)
				{
					++difficulty;
					if (difficulty >= 2)
					{
						difficulty                  = (int) 2;
					}
				}
				if (keyCode == -3 || keyCode == KEY_NUM4)
				{
					--difficulty;
					if (difficulty <= 0)
					{
						difficulty                  = (int) 0;
					}
				}
				if (keyCode == -6 || keyCode == KEY_NUM5)
				{
					frameTick                   = (int) 0;
					levelIndex                  = (int) 0;
					elapsedMs                   = 0L;
					startRound();
					// Level 0 starts without a chooseResource call, so loadLevelImages frees
					// whatever file currentResource names from the previous game.
					screenState                 = 12;
				}
				if (keyCode == -7)
				{
					difficulty                  = (int) 0;
					screenState                 = (int) 3;
				}
				break;
			// Vibration setting opened from the main menu: left turns it on, right off, select
			// returns.
			case 6:
				// Select On or OFF screen
				if (keyCode == -3 || keyCode == KEY_NUM4)
				{
					vibrationOn                 = true;
				}
				else if (keyCode == -4 || keyCode == KEY_NUM6)
				{
					vibrationOn                 = false;
				}
				if (keyCode == -6 || keyCode == KEY_NUM5)
				{
					screenState                 = (int) 3;
				}
				break;
			// Same choice opened from the in-game menu, so select returns to play and resets both
			// timestamps, keeping menu time out of elapsedMs.
			case 7:
				// Select On or OFF screen
				if (keyCode == -3 || keyCode == KEY_NUM4)
				{
					vibrationOn                 = true;
				}
				else if (keyCode == -4 || keyCode == KEY_NUM6)
				{
					vibrationOn                 = false;
				}
				if (keyCode == -6 || keyCode == KEY_NUM5)
				{
					screenState                 = 15;
					lastTimeStamp               = timeStamp = System.currentTimeMillis();
				}
				break;
			// In-game help: down and up move through pages 0 to 4, and select returns to play at
			// page 0 with fresh timestamps.
			case 8:
				if (keyCode == -2 || keyCode == KEY_NUM8)
				{
					++helpPage;
					if (helpPage >= 4)
					{
						helpPage                    = (int) 4;
					}
				}
				else if (keyCode == -1 || keyCode == KEY_NUM2)
				{
					--helpPage;
					if (helpPage <= 0)
					{
						helpPage                    = (int) 0;
					}
				}
				if (keyCode == -6 || keyCode == KEY_NUM5)
				{
					screenState                 = (int) 15;
					helpPage                    = (int) 0;
					lastTimeStamp               = timeStamp = System.currentTimeMillis();
				}
				break;
			// Rankings screen; select returns to the main menu.
			case 9:
				if (keyCode == -6 || keyCode == KEY_NUM5)
				{
					screenState                 = (int) 3;
				}
				break;
			// Help opened from the main menu, paged the same way as state 8.
			case 10:
				if (keyCode == -2 || keyCode == KEY_NUM8)
				{
					++helpPage;
					if (helpPage >= 4)
					{
						helpPage                    = (int) 4;
					}
				}
				else if (keyCode == -1 || keyCode == KEY_NUM2)
				{
					--helpPage;
					if (helpPage <= 0)
					{
						helpPage                    = (int) 0;
					}
				}
				if (keyCode == -6 || keyCode == KEY_NUM5)
				{
					screenState                 = (int) 3;
					helpPage                    = (int) 0;
				}
				break;
			// In-game options menu; the game stays frozen because the play tick runs only in state
			// 15.
			case 13:
				if (keyCode == -1 || keyCode == KEY_NUM2)
				{
					--menuSelection;
					if (menuSelection <= 0)
					{
						menuSelection               = (int) 0;
					}
				}
				if (keyCode == -2 || keyCode == KEY_NUM8)
				{
					++menuSelection;
					if (menuSelection >= 2)
					{
						menuSelection               = (int) 2;
					}
				}
				if (keyCode == -6 || keyCode == KEY_NUM5)
				{
					switch (menuSelection)
					{
					case 0:
						lastTimeStamp               = timeStamp = System.currentTimeMillis();
						screenState                 = (int) 15;
						break;
					case 1:
						screenState                 = (int) 7;
						break;
					case 2:
						screenState                 = (int) 8;
						helpPage                    = (int) 0;
						break;
					default:
						System.out.println("RT:no such choise");
						break;
					}
				}
				if (keyCode == -7)
				{
					lastTimeStamp               = timeStamp = System.currentTimeMillis();
					screenState                 = (int) 15;
				}
				break;
			// Quit confirmation: row 0 or the right soft key returns to play, row 1 goes to the
			// main menu.
			case 14:
				if (keyCode == -1 || keyCode == KEY_NUM2)
				{
					confirmSelection            = (int) 0;
				}
				if (keyCode == -2 || keyCode == KEY_NUM8)
				{
					confirmSelection            = (int) 1;
				}
				if (keyCode == -6 || keyCode == KEY_NUM5)
				{
					switch (confirmSelection)
					{
					case 0:
						lastTimeStamp               = timeStamp = System.currentTimeMillis();
						screenState                 = (int) 15;
						break;
					case 1:
						mainMenuSelection           = (int) 0;
						// Recording this level's file lets the next game's first level load free
						// it.
						chooseResource();
						screenState                 = (int) 3;
						break;
					default:
						System.out.println("RT:no such choise");
						break;
					}
				}
				if (keyCode == -7)
				{
					lastTimeStamp               = timeStamp = System.currentTimeMillis();
					screenState                 = (int) 15;
				}
				break;
			// Play: up and down set the move direction until keyReleased clears it; the soft keys
			// open the options menu or the quit confirmation.
			case 15:
				if (keyCode == -1 || keyCode == KEY_NUM2)
				{
					moveDir[currentSide]        = (int) 0;
				}
				if (keyCode == -2 || keyCode == KEY_NUM8)
				{
					moveDir[currentSide]        = (int) 1;
				}
				// Only key 5 fires here; the left soft key -6 opens the menu instead.
				if (keyCode == KEY_NUM5)
				{
					shootRequest[currentSide]   = (int) 1;
					fireCooldown[currentSide]   = (int) 0;
					fireArrow(currentSide);
				}
				if (keyCode == -6)
				{
					screenState                 = (int) 13;
					menuSelection               = (int) 0;
				}
				if (keyCode == -7)
				{
					screenState                 = (int) 14;
					confirmSelection            = (int) 0;
				}
				break;
			case 16:
				if (keyCode == -6 || keyCode == KEY_NUM5)
				{
					// Only a win on the final level (gameResult 0 or 1) submits a score.
					// gameResult is cleared so the score is submitted once.
					if (gameResult == 0 || gameResult == 1)
					{
						gameResult                  = -1;
						submitScore();
					}
					screenState                 = (int) 3;
					mainMenuSelection           = (int) 0;
				}
				break;
			default:
				break;
			}
		}
		else
		{
			// ingame and in pause
			if (keyCode == -1 || keyCode == KEY_NUM2)
			{
				pauseSelection              = (int) 0;
			}
			if (keyCode == -2 || keyCode == KEY_NUM8)
			{
				pauseSelection              = (int) 1;
			}
			if (keyCode == -6 || keyCode == KEY_NUM5)
			{
				// Resuming resets both timestamps so the paused time is not added to elapsedMs.
				if (pauseSelection == 0)
				{
					lastTimeStamp               = timeStamp = System.currentTimeMillis();
					inPause                     = false;
				}
				else if (pauseSelection == 1)
				{
					// The second row leaves play for the main menu.
					inPause                     = false;
					screenState                 = (int) 3;
				}
			}
			if (keyCode == -7)
			{
				lastTimeStamp               = timeStamp = System.currentTimeMillis();
				inPause                     = false;
			}
		}
	}

	/**
	 * During play, releasing a navigation key (codes -1 to -4) sets the player's figure still
	 * again.
	 */
	protected void keyReleased(final int keyCode)
	{
		switch (screenState)
		{
		case 15:
			// Only these codes reset moveDir on release.
			if (keyCode >= -4 && keyCode <= -1)
			{
				moveDir[currentSide]        = -1;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Reads the next level background image from resourceStream at loadIndex; for the first image
	 * it parses the file header first, which leaves the stream at the first image's bytes.
	 */
	private Image loadResourceImage(final String resource)
	{
		Image img = null;

		if (loadIndex == 0)
		{
			readResourceIndex(resourceStream);

			img                         = loadImage(resourceStream, loadIndex);
		}
		else
		{
			img                         = loadImage(resourceStream, loadIndex);

		}
		System.gc();
		return img;
	}

	/**
	 * Loads the logo from the JAR file.
	 **/
	private void loadLogo()
	{
		try
		{
			// A failed load is only printed, leaving the logo entry null.
			logoImages[0]               = Image.createImage("/mont40.png");
			logoImages[1]               = Image.createImage("/logo40.png");

		}
		catch (Exception e)
		{
			System.out.println("load logo err: " + e);
		}
	}

	/**
	 * Clears the whole screen white, then moves the origin to the centred 128 by 128 area and
	 * clips to it, so every draw method works in 0 to 128 coordinates.
	 */
	protected void paint(final Graphics g)
	{
		g.setFont(smallFont);
		// clear the screen
		g.setColor((int) 0xFF, (int) 0xFF, (int) 0xFF);
		g.fillRect((int) 0, (int) 0, getWidth(), getHeight());
		g.translate(offsetX, offsetY);
		g.setClip(0, 0, 0x80, 0x80);
		switch (screenState)
		{
		case 0:
			drawSplash(g);
			break;
		case 1:
			drawLoadingBar(g);
			break;
		case 2:
			drawMainMenu(g);
			break;
		case 12:
			drawLoadingScreen(g);
			break;
		case 3:
			drawMainMenu(g);
			break;
		case 4:
			drawSideSelect(g);
			break;
		case 5:
			drawDifficultyMenu(g);
			drawMenuButton(g, 4, 0);
			drawMenuButton(g, 5, 1);
			break;
		case 6:
		case 7:
			drawVibrationMenu(g);
			break;
		case 8:
		case 10:
			drawHelpScreen(g);
			break;
		case 9:
			drawRankings(g);
			break;
		// Interlude between levels: the last frame of play, without soft-key labels.
		case 11:
			drawBackground(g);
			drawArrows(g);
			drawRefills(g);
			drawPlayers(g);
			drawProjectiles(g);
			drawStones(g);
			drawHud(g);
			break;
		case 15:
			drawBackground(g);
			drawArrows(g);
			drawRefills(g);
			drawPlayers(g);
			drawProjectiles(g);
			drawStones(g);
			drawHud(g);
			drawMenuButton(g, 1, 0);
			drawMenuButton(g, 3, 1);
			break;
		// Menus over the frozen game; refills are not drawn in these two states.
		case 13:
			drawBackground(g);
			drawArrows(g);

			drawPlayers(g);
			drawProjectiles(g);
			drawStones(g);
			drawHud(g);
			drawOptionMenu(g);
			drawMenuButton(g, 4, 0);
			drawMenuButton(g, 5, 1);
			break;
		case 14:
			drawBackground(g);
			drawArrows(g);

			drawPlayers(g);
			drawProjectiles(g);
			drawStones(g);
			drawHud(g);
			drawContinueMenu(g);
			drawMenuButton(g, 4, 0);
			drawMenuButton(g, 5, 1);
			break;
		case 16:
			drawResultScreen(g);
			break;
		default:
			break;

		}
		// The pause menu is drawn over whatever screen is showing.
		if (inPause == true)
		{
			drawPauseMenu(g);
		}
	}

	/**
	 * Advance animation frames for both players
	 */
	private void advancePlayerFrames()
	{
		// Both sides animate every play tick, each with its own frame count.
		int i = 0;
		for (i = 0; i < 2; ++i)
		{
			animFrame[i]                = (animFrame[i] + 1) % frameCounts[0][i];
		}
	}

	// -------------------------------------------------
	// Player
	// -------------------------------------------------

	/**
	 * Initialize both players for a new round
	 */
	private void initPlayers()
	{
		// Both sides start at y 60 with ammo from initialAmmo, for example 12 at difficulty 1.
		int i = 0;
		for (i = 0; i < 2; ++i)
		{
			posX[i]                     = baseX[i];
			posY[i]                     = (int) 0x3C;
			bodyWidth[i]                = bodySize[i][0];
			bodyHeight[i]               = bodySize[i][1];
			shootRequest[i]             = (int) 0;
			// -1: the figure stands still until a key sets a direction.
			moveDir[i]                  = -1;
			hitCount[i]                 = (int) 0;
			animFrame[i]                = (int) 0;
			fireCooldown[i]             = (int) 0;
			idleTicks[i]                = (int) 0;
			canShoot[i]                 = true;
			ammo[i]                     = initialAmmo[i][difficulty][levelIndex];
		}
	}

	/**
	 * Update player position based on input
	 */
	private void updatePlayerPosition()
	{
		int i = 0;
		for (i = 0; i < 2; ++i)
		{
			// The top limit of stoneY + 12, just under the side's stones, is applied again after every
			// move, and also when the side is not moving.
			if (moveDir[i] == 0)
			{
				if (posY[i] <= stoneY[i] + 12)
					posY[i]         = stoneY[i] + 12;
				posY[i]                  -= moveStep[i][levelIndex];
			}
			else if (moveDir[i] == 1)
			{
				// Moving down is capped at 84 before the step is added, so the figure can end one
				// step lower, for example at 88 on level 0.
				if (posY[i] >= 0x54)
					posY[i]         = (int) 0x54;
				posY[i]                  += moveStep[i][levelIndex];
			}
			if (posY[i] <= stoneY[i] + 12)
				posY[i]         = stoneY[i] + 12;
		}
	}

	/**
	 * Parses a packed file's header: a skipped 4-byte int, a 16-bit entry count, then a 16-bit
	 * byte length per entry. It must run right after the stream is opened and leaves the stream at
	 * the first image.
	 */
	private void readResourceIndex(final DataInputStream in)
	{
		int offset = 0;

		try
		{
			in.readInt();
			// readChar reads an unsigned 16-bit value, so counts and lengths are limited to 65535.
			resourceCount               = in.readChar();

			resourceIndex               = new int[resourceCount][2];

			for (int entry = 0; entry < resourceCount; ++entry)
			{
				resourceIndex[entry][0]     = offset;
				resourceIndex[entry][1]     = in.readChar();
				// Offsets are running sums: lengths 300 and 500 give offsets 0 and 300.
				offset                      += resourceIndex[entry][1];
			}
		}
		catch (Exception e)
		{
			System.out.println("my data extend error !  " + e);
		}
	}

	/**
	 * Ranks the elapsed time against the table, where lower is better, and opens name entry if it
	 * earns a place.
	 */
	private void submitScore()
	{
		int i = 0;
		finalScore                  = (int) elapsedMs;
		if (finalScore >= rankScores[4])
		{
			return;
		}
		// rankIndex becomes the first place the time beats: 60000 against 50000, 70000 and three
		// empty places gives 1.
		rankIndex                   = (int) 0;
		for (i = 0; i < 5; ++i)
		{
			if (finalScore < rankScores[i])
			{
				rankIndex                   = i;
				break;
			}
		}
		midlet.showNameEntry();
	}

	/**
	 * Finishes an entry after name entry: stores the entered name with finalScore at rankIndex,
	 * pushing later places down and dropping the fifth, then saves.
	 */
	public void insertScore()
	{
		int i = 0;
		playerName                  = midlet.playerName;
		// For rankIndex 1, places 1, 2 and 3 move to 2, 3 and 4.
		for (i = 4; i > rankIndex; --i)
		{
			rankNames[i]                = rankNames[i - 1];
			rankScores[i]               = rankScores[i - 1];
		}
		rankNames[rankIndex]        = playerName;
		rankScores[rankIndex]       = finalScore;
		saveRankings();

	}

	/**
	 * Drops the background array named by resource so the next level's images can take its memory.
	 */
	private void releaseImages(final String resource)
	{
		if (resource.equals("/heaven.bin"))
		{
			heavenBackground            = null;
		}
		else if (resource.equals("/forest.bin"))
		{
			forestBackground            = null;
		}
		else if (resource.equals("/hell.bin"))
		{
			hellBackground              = null;
		}
		System.gc();
	}

	// 选择跟据不同的对抗角色和当前不同的关卡
	private void chooseResource()
	{
		// Records the background file of the current level for the player's side, in the same
		// order as backgroundOrder; called before levelIndex advances, it names the level just
		// finished.
		if (currentSide == 0)
		{
			switch (levelIndex)
			{
			case 0:
				currentResource             = "/heaven.bin";

				break;
			case 1:
				currentResource             = "/forest.bin";

				break;
			case 2:
				currentResource             = "/hell.bin";

				break;
			}
		}
		else
		{
			switch (levelIndex)
			{
			case 0:
				currentResource             = "/hell.bin";

				break;
			case 1:
				currentResource             = "/forest.bin";

				break;
			case 2:
				currentResource             = "/heaven.bin";

				break;
			}
		}
	}

	/**
	 * Main loop: advances the current screen, runs the play tick unless paused, repaints and waits
	 * out the rest of 100 ms. Any exception ends the loop and the thread.
	 */
	public void run()
	{
		long time = 0L;
		DataInputStream inputStream = null;

		try
		{
			while (true)
			{
				time                        = System.currentTimeMillis();

				switch (screenState)
				{
				case 0:
					// startMs holds ms since the splash began: phase 0 below 1 s, 1 up to 2 s, 2
					// up to 3 s, then startup loading.
					startMs                     = System.currentTimeMillis() - loadStartMs;

					if (startMs >= 3000L)
					{
						splashPhase                 = (int) 3;
						screenState                 = (int) 1;
						loadIndex                   = (int) 0;
						loadProgress                = (int) 0;
						// The logos are not used again once the splash ends.
						logoImages[0]               = null;
						logoImages[1]               = null;
						System.gc();
					}
					else if (startMs >= 2000L)
					{
						splashPhase                 = (int) 2;
						System.gc();
					}
					else if (startMs >= 1000L)
					{
						splashPhase                 = (int) 1;
						System.gc();
					}
					else
					{
						splashPhase                 = (int) 0;
					}

					break;
				case 1:
					// Startup loading reads one image per tick, so the bar is repainted between
					// images.
					if (loadStep >= 12)
					{
						if (inputStream != null)
						{
							try
							{
								inputStream.close();
							}
							catch (Exception ex)
							{
							}
						}
						inputStream                 = null;
						resourceIndex               = null;
						System.gc();
						System.out.println("loadCount = " + loadProgress);

						loadIndex                   = (int) 0;
						loadProgress                = (int) 0;
						screenState                 = (int) 2;
					}
					else
					{
						// An even step opens the next file and reads its header, then moves to the
						// odd step, which reads the first image in the same tick.
						if (loadStep % 2 == 0)
						{
							try
							{
								System.gc();
								inputStream                 =
										new DataInputStream(getClass().getResourceAsStream(resourceFiles[loadStep / 2]));
								readResourceIndex(inputStream);
							}
							catch (Exception ex)
							{
								System.out.println("ERR: " + ex);

							}
							System.gc();
							++loadStep;
						}
						// Each image goes into the array of its file: title.bin into uiImages,
						// then angel, devil, item, stone and other.bin into their arrays in order.
						if (loadStep % 2 == 1)
						{
							try
							{
								switch (loadStep)
								{
								case 1:
									uiImages[loadIndex]         = loadImage(inputStream, loadIndex);

									break;
								case 3:
									angelSprites[loadIndex]     = loadImage(inputStream, loadIndex);

									break;
								case 5:
									devilSprites[loadIndex]     = loadImage(inputStream, loadIndex);

									break;
								case 7:
									itemImages[loadIndex]       = loadImage(inputStream, loadIndex);

									break;
								case 9:
									stoneImages[loadIndex]      = loadImage(inputStream, loadIndex);

									break;
								case 11:
									digitImages[loadIndex]      = loadImage(inputStream, loadIndex);

									break;
								}
								System.gc();
							}
							catch (Exception ex)
							{
								System.out.println("img" + loadIndex + "err" + ex);
							}
							++loadIndex;
							++loadProgress;
							// After the last image of a file, such as the 9th for title.bin at
							// step 1, the stream is closed and the next even step opens the next
							// file.
							if (loadIndex == imageCounts[loadStep / 2 + 1])
							{
								if (inputStream != null)
								{
									try
									{
										inputStream.close();
									}
									catch (Exception ex)
									{
									}
								}

								inputStream                 = null;
								resourceIndex               = null;
								System.gc();
								loadIndex                   = 0;
								++loadStep;
							}
						}
					}
					break;
				case 2:
					// Keeps both counters at 0 so a later level load starts from image 0.
					loadIndex                   = (int) 0;
					loadProgress                = (int) 0;
					break;
				// Drives the side selection animation.
				case 4:
					++frameTick;
					advanceSideFrame();
					break;
				// Interlude after a level win on levels 0 and 1.
				case 11:
					++frameTick;
					if (frameTick >= 20)
					{
						// The finished level's file is recorded before levelIndex advances, and
						// startRound then reads the new level's tables.
						chooseResource();

						++levelIndex;

						startRound();
						frameTick                   = (int) 0;
						screenState                 = 12;
					}
					break;
				case 12:
					// One background image per tick until loadLevelImages reports done; the bar
					// always runs the full 10 ticks, more than the 6 images the forest file needs.
					if (loaded != true)
					{
						loaded                      = loadLevelImages();
					}
					++loadProgress;
					if (loadProgress >= 10)
					{
						loaded                      = false;
						loadProgress                = (int) 0;
						// Fresh timestamps keep loading time out of the first play tick.
						lastTimeStamp               = timeStamp = System.currentTimeMillis();
						screenState                 = (int) 15;
					}
					break;
				default:
					break;
				}
				if (inPause != true)
				{
					switch (screenState)
					{
					// Play tick order: movement, animation, items, arrows and the computer, then
					// hits, then stones, so a hit that completes a row moves the stones and can
					// end the level in the same tick; spawning and refills come last.
					case 15:
						lastTimeStamp               = timeStamp;
						timeStamp                   = System.currentTimeMillis();
						elapsedMs                   += timeStamp - lastTimeStamp;
						updatePlayerPosition();
						advancePlayerFrames();
						moveProjectiles();
						updateProjectileFrames();
						updateArrows();
						updateEnemyAim();
						for (int side = 0; side < 2; side++)
						{
							for (int slot = 0; slot < 10; slot++)
							{
								if (arrowState[side][slot] == 1)
								{
									// A hit sets the arrow to 2, so it is tested only once.
									checkArrowHit(side, slot);
								}
							}

						}
						// Vibration runs on the charge counts this tick's hits produced.
						updateStoneVibration();
						checkStoneLimits();
						spawnProjectiles();
						updateRefillTimers();
						checkRefillPickup();
						break;
					case 16:
						++frameTick;
						cycleResultFrame();
						break;
					default:
						break;
					}
				}
				// serviceRepaints waits for paint to finish, so drawing counts toward the 100 ms
				// budget of the tick.
				repaint();
				serviceRepaints();
				final long now = System.currentTimeMillis();
				// Each tick takes at least 100 ms, about 10 updates per second. Tick counts such
				// as the 100-tick refill timer and the 20-tick interlude therefore last at least 10
				// s and 2 s.
				if (now - time < 100)
					Thread.sleep(100 - (now - time));

			}
		}
		catch (Exception e)
		{
			return;
		}
	}

	/**
	 * Clears the pause flag and shows the rankings screen.
	 */
	public void resumeGame()
	{
		inPause                     = false;
		screenState                 = (int) 9;
	}

	/**
	 * levelIndex and difficulty must be set before this call, because initPlayers and resetRound
	 * index their tables with them. The timestamps are reset here and again when the level has
	 * loaded, so the first tick doesn't count loading time.
	 */
	private void startRound()
	{
		rankIndex                   = (int) 0;
		playerName                  = "----";
		firstRun                    = true;
		loaded                      = false;

		initPlayers();
		resetRound();
		resetStones();
		resetRefills();

		aiTicks                     = (int) 0;
		timeStamp                   = lastTimeStamp =
				System.currentTimeMillis();
	}

	/**
	 * Loads one image of the current level's background per call and returns true after the last,
	 * closing the stream. The first call, at loadIndex 0, frees the previous array, allocates a
	 * new one and opens the file. Side 0 goes heaven (2 images), forest (6), hell (2); side 1 the
	 * reverse.
	 */
	private boolean loadLevelImages()
	{

		switch (currentSide)
		{
		case 0:
			if (levelIndex == 0)
			{
				if (loadIndex == 0)
				{
					// Level 0 frees the file named by currentResource, left by the previous game;
					// later levels free the previous level's file by name.
					releaseImages(currentResource);
					heavenBackground            = new Image[2];
					resourceStream              =
							new DataInputStream(getClass().getResourceAsStream("/heaven.bin"));
				}
				heavenBackground[loadIndex] = loadResourceImage("/heaven.bin");

				++loadIndex;
				if (loadIndex == 2)
				{
					loadIndex                   = (int) 0;
					if (resourceStream != null)
					{
						try
						{
							resourceStream.close();
						}
						catch (Exception ex)
						{
						}
					}
					resourceStream              = null;
					System.gc();
					return true;
				}
			}
			else if (levelIndex == 1)
			{
				if (loadIndex == 0)
				{
					// Level 1 always follows this side's level 0 background, so that file is freed
					// by name.
					releaseImages("/heaven.bin");
					forestBackground            = new Image[6];
					resourceStream              =
							new DataInputStream(getClass().getResourceAsStream("/forest.bin"));
				}
				forestBackground[loadIndex] = loadResourceImage("/forest.bin");

				++loadIndex;
				if (loadIndex == 6)
				{
					loadIndex                   = (int) 0;
					if (resourceStream != null)
					{
						try
						{
							resourceStream.close();
						}
						catch (Exception ex)
						{
						}
					}
					resourceStream              = null;
					System.gc();
					return true;
				}
			}
			else if (levelIndex == 2)
			{
				if (loadIndex == 0)
				{
					releaseImages("/forest.bin");
					hellBackground              = new Image[2];
					resourceStream              =
							new DataInputStream(getClass().getResourceAsStream("/hell.bin"));
				}
				hellBackground[loadIndex]   = loadResourceImage("/hell.bin");

				++loadIndex;
				if (loadIndex == 2)
				{
					loadIndex                   = (int) 0;
					if (resourceStream != null)
					{
						try
						{
							resourceStream.close();
						}
						catch (Exception ex)
						{
						}
					}
					resourceStream              = null;
					System.gc();
					return true;
				}
			}
			break;
		case 1:
			if (levelIndex == 0)
			{
				if (loadIndex == 0)
				{
					releaseImages(currentResource);
					hellBackground              = new Image[2];
					resourceStream              =
							new DataInputStream(getClass().getResourceAsStream("/hell.bin"));
				}
				hellBackground[loadIndex]   = loadResourceImage("/hell.bin");

				++loadIndex;
				if (loadIndex == 2)
				{
					loadIndex                   = (int) 0;
					if (resourceStream != null)
					{
						try
						{
							resourceStream.close();
						}
						catch (Exception ex)
						{
						}
					}
					resourceStream              = null;
					System.gc();
					return true;
				}
			}
			else if (levelIndex == 1)
			{
				if (loadIndex == 0)
				{
					releaseImages("/hell.bin");
					forestBackground            = new Image[6];
					resourceStream              =
							new DataInputStream(getClass().getResourceAsStream("/forest.bin"));
				}
				forestBackground[loadIndex] = loadResourceImage("/forest.bin");

				++loadIndex;
				if (loadIndex == 6)
				{
					loadIndex                   = (int) 0;
					if (resourceStream != null)
					{
						try
						{
							resourceStream.close();
						}
						catch (Exception ex)
						{
						}
					}
					resourceStream              = null;
					System.gc();
					return true;
				}
			}
			else if (levelIndex == 2)
			{
				if (loadIndex == 0)
				{
					releaseImages("/forest.bin");
					heavenBackground            = new Image[2];
					resourceStream              =
							new DataInputStream(getClass().getResourceAsStream("/heaven.bin"));
				}
				heavenBackground[loadIndex] = loadResourceImage("/heaven.bin");

				++loadIndex;
				if (loadIndex == 2)
				{
					loadIndex                   = (int) 0;
					if (resourceStream != null)
					{
						try
						{
							resourceStream.close();
						}
						catch (Exception ex)
						{
						}
					}
					resourceStream              = null;
					System.gc();
					return true;
				}
			}
			break;
		}
		System.gc();
		return false;

	}

	/**
	 * Vibrates once per completed row of 3 charge points, for either side.
	 */
	private void updateStoneVibration()
	{
		int i = 0;
		for (i = 0; i < 2; ++i)
		{
			stoneRows[i]                = chargeLevel[i] / 3;
			stoneRemainder[i]           = chargeLevel[i] % 3;
			// A full row with no extra points arms the sequence: 1 fires the vibra, 2 and 3 wait,
			// and 4 rearms only after the next charge point makes the remainder nonzero.
			if (vibraState[i] == 0 && stoneRows[i] > 0 && stoneRemainder[i] == 0)
			{
				vibraState[i]               = (int) 1;
			}
			if (vibraState[i] == 1)
			{
				vibraState[i]               = (int) 2;
				vibrate();
			}
			else if (vibraState[i] == 2)
			{
				vibraState[i]               = (int) 3;
			}
			else if (vibraState[i] == 3)
			{
				vibraState[i]               = (int) 4;
			}
			else if (vibraState[i] == 4 && stoneRows[i] > 0 && stoneRemainder[i] != 0)
			{
				vibraState[i]               = (int) 0;
			}
		}
	}

	/**
	 * The new stoneY also becomes the top limit updatePlayerPosition enforces on the next tick,
	 * pushing that side's figure down.
	 */
	private void checkStoneLimits()
	{
		int i = 0;
		for (i = 0; i < 2; ++i)
		{
			// Every 3 charge points move the bar down 12 px. Once the charge reaches 21, the bar
			// sits at 12 + 7 * 12 = 96, which is past 84, and the round ends. A bar on the
			// player's own side means a loss (gameResult 2 or 3). A bar on the computer's side
			// means a win: it shows the result after the last level, otherwise the interlude in
			// state 11.
			stoneY[i]                   = stoneBaseY[i] + chargeLevel[i] / 3 * 12;
			if (stoneY[i] > 0x54)
			{
				if (currentSide == i)
				{
					screenState                 = (int) 16;
					gameResult                  = 2 + currentSide;
					// Recording this level's file lets the next game's first level load free it.
					chooseResource();
				}
				else
				{
					if (levelIndex >= 2)
					{
						screenState                 = (int) 16;
						gameResult                  = currentSide;
						chooseResource();
					}
					else
					{
						screenState                 = (int) 11;
					}

				}
			}
		}
	}

	/**
	 * Puts both bars back at their base with no charge and no vibration pending.
	 */
	private void resetStones()
	{
		int i = 0;
		for (i = 0; i < 2; ++i)
		{
			stoneY[i]                   = stoneBaseY[i];
			chargeLevel[i]              = (int) 0;
			stoneRows[i]                = (int) 0;
			stoneRemainder[i]           = 0;
			vibraState[i]               = (int) 0;
		}
	}

	private void vibrate()
	{
		// vibrationOn is the setting that gates vibration. Any failure starting the vibra is ignored.
		if (vibrationOn != true)
		{
			return;
		}

		try
		{
			// Runs the vibra at setting 50 on DeviceControl's 0 to 100 scale for 200 ms.
			DeviceControl.startVibra(50,
					200L);
		}
		catch (Exception e)
		{
		}
	}
}
