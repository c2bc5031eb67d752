import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas 
	implements Runnable, CommandListener
{

	private static int[] intTable;
	private static int readPos;
	private static int readEnd;
	private static int chunkLength;
	private static boolean chunkFound;
	private static byte[] iendTag = "IEND".getBytes();
	private static byte[] idatTag = "IDAT".getBytes();
	private static byte[] bufIDAT = new byte[4096];
	private static boolean imageReady;
	private static byte[] imageBuffer = new byte[137800];
	private static int imageLength;
	private static int imageOffset = 0;
	private static int tickStart;
	private static int tickEnd;
	private static int tickCount;
	private static int frameDelta;
	private static int frameCount;
	private static int frameStart;
	private static int frameLimit;
	private static byte[] flags2;
	private static short[] shortTable;
	private static boolean musicOn;
	private static boolean vibrateOn;
	private static boolean isPaused;
	private static int pointerX;
	private static int pointerY;
	private static String[] strings = new String[2646];
	private static boolean initialized3 = false;
	private static boolean[] keyDownState = new boolean[75];
	private static Graphics graphics2;
	private static ByteArrayOutputStream bytesOut;
	private static DataOutputStream dataOut;
	private static ByteArrayInputStream bytesIn;
	private static DataInputStream dataIn;
	private static boolean busy2;
	private static boolean finished2;
	private static boolean hasSelection2;
	private static boolean optionChanged;
	private static boolean compactView;
	private static boolean configLoaded;
	private static int[] menuStack = new int[6];
	private static int[] menuScrollStack = new int[6];
	private static int[] menuItems = new int[9];
	private static int currentMenu2;
	private static int cursorRow;
	private static int itemCount;
	private static int gameMode2;
	private static int coinCount;
	private static int comboCount;
	private static int scoreDelta;
	private static int animFrame;
	private static int bonusTimer;
	private static int bonusCount;
	private static int difficulty;
	private static int pendingAction;
	private static int waitTimer;
	private static int waitCount;
	private static int stepCount;
	private static int focusOffsetX;
	private static int focusOffsetY;
	private static int animDelay;
	private static int viewY;
	private static int boundaryB;
	private static int actionValue;
	private static int lineTotalCount;
	private static int clipX;
	private static int bottomY;
	private static int clipW;
	private static int clipH;
	private static int contentX;
	private static int contentY;
	private static int iconC;
	private static int currentLine;
	private static int selectedItem;
	private static int[] scoreTable;
	private static boolean bossMode;
	private static int[] levelScores;
	private static String[] optionLabels;
	private static int gameMode3;
	private static int slotCount;
	private static int selectedSlot;
	private static int completedRounds;
	private static int livesLeft;
	private static boolean isCurrentTurn;
	private static boolean timerFlag;
	private static String currentName;
	private static String[] labelStrings;
	private static int lastRank;
	private static int maxStage;
	private static boolean[] flagsA;
	private static boolean[] flagsB;
	private static int selectedIndex;
	private static int minWidth;
	private static boolean isRenaming;
	private static int clipRight;
	private static MenuItem[] slots;
	private static boolean gameOver;
	private static int phase;
	private static int nextState;
	private static boolean hasSaveData;
	private static int[] animFrames;
	private static int currentCard;
	private static int[] columnWidths;
	private static int bestScore;
	private static int initCounter;
	private static int rngSeed;


	private static void saveNames()
	{
		byte oldFlag = flags2[3];
		byte flag = 0;
		try
		{
			bytesOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream( bytesOut );


			for ( int i = 0; i < 4; i++ )
			{
				dataOut.writeInt(levelScores[i]);
				dataOut.writeUTF( optionLabels[i]);

				// bit i is set when player i no longer has the default name
				flag |= optionLabels[i].equals(strings[62+ levelScores[i]]) ? 0 : 1 << i;
			}

			byte[] recordData = bytesOut.toByteArray();
			bytesOut = null;
			dataOut = null;
			saveRecord( "names", recordData );
		}
		catch ( Exception e )
		{

		}
		if(flag != oldFlag)
		{
			flags2[3] = (byte)flag;
			saveOptions();
		}
	}

	private static int mapTrophyTitle( int index )
	{
		switch ( index )
		{
		case 0: return 29;
		case 1: return 30;
		case 2: return 31;
		case 3: return 32;
		case 4: return 33;
		case 5: return 34;
		case 6: return 35;
		case 7: return 36;
		case 8: return 37;
		case 9: return 38;
		}

		return 0;
	}

	private static int mapTrophyDesc( int index )
	{
		switch ( index )
		{
		case 0: return 49;
		case 1: return 50;
		case 2: return 51;
		case 3: return 52;
		case 4: return 53;
		case 5: return 54;
		case 6: return 55;
		case 7: return 56;
		case 8: return 57;
		case 9: return 58;
		}

		return 0;
	}

	private static void saveGame()
	{
		try
		{
			bytesOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream( bytesOut );

			// mode, player count, current player, lives and rounds packed into one int
			int gameState = 0;

			gameState |= gameMode3;
			gameState |= slotCount << 2;
			gameState |= selectedSlot << 5;

			if ( gameMode3 != 3 )
				gameState |= livesLeft << 8;

			gameState |= completedRounds << 13;

			dataOut.writeInt( gameState );

			for ( int i = 0; i < slotCount; i++ )
			{
				dataOut.writeInt( slots[i].roundScore );
				dataOut.writeInt( slots[i].totalScore);

				if ( gameMode3 == 3 )
					dataOut.writeInt( slots[i].lives );

				dataOut.writeInt( slots[i].hits );
				dataOut.writeInt( slots[i].misses );
			}

			dataOut.writeInt( rngSeed );
			dataOut.writeInt( bestScore);

			byte[] recordData = bytesOut.toByteArray();
			bytesOut = null;
			dataOut = null;
			saveRecord( "savegame", recordData );

			flags2[4] = 1;
			flags2[5] = 1;
			saveOptions();
		}
		catch ( Exception e )
		{

		}
	}

	private static void loadTrophies()
	{
		byte[] recordData = loadRecord( "trophies" );

		if ( recordData == null )
			return;

		try
		{
			bytesIn = new ByteArrayInputStream( recordData );
			dataIn = new DataInputStream( bytesIn);

			for ( int i = 0; i < 10; i++ )
				flagsA[i] = dataIn.readBoolean();

			bytesIn = null;
			dataIn = null;
		}
		catch ( Exception e )
		{

		}
	}

	private static int getProgressWidth()
	{
		if ( maxStage < 0 )
			return 0;

		if ( maxStage + 2000 > 25000 )
			return 3000;

		return maxStage * 2000 / 23000 + 1000;
	}

	private static boolean isTimerExpired()
	{
		return maxStage < 0;
	}

	private static void resetRound()
	{
		dealCards();

		int[] rankSfxIds = new int[4];

		for ( int i = 0; i < 4; i++ )
			rankSfxIds[i] = i;

		shuffle( rankSfxIds);

		currentName = getCurrentText();
		lastRank = rankSfxIds[0];

		for ( int i = 0; i < 4; i++ )
			labelStrings[rankSfxIds[i]] = strings[121 + currentCard * 5 + 1 + i];

		nextRandom();
		selectedItem = 0;
	}

	private static void resetTimer()
	{
		timerFlag = false;
		maxStage = 25000;
	}

	private static void tickTimer()
	{
		maxStage -= frameDelta;
	}

	private static void unlockTrophy( int trophy )
	{
		if ( gameMode3 != 3 && trophy != 4 )
			return;

		if ( ( trophy < 0 ) || ( trophy >= 10 ) )
			return;
		if ( flagsA[trophy] )
			return;

		flagsA[trophy] = flagsB[trophy] = true;

		try
		{
			bytesOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream( bytesOut );

			for ( int i = 0; i < 10; i++ )
				dataOut.writeBoolean( flagsA[i] );

			byte[] recordData = bytesOut.toByteArray();
			bytesOut = null;
			dataOut = null;
			saveRecord( "trophies", recordData );
		}
		catch ( Exception e )
		{

		}
	}

	private static void handleCommand( int commond )
	{
		switch ( commond )
		{
		case 1:
			if ( flags2[4] != 0)
				pushScreen( 7 );
			else
				pushScreen( 8 );
			break;
		case 6:
			gameMode3 = 0;
			initCareer();
			pushScreen( 9 );
			setScrollTarget( -1, true );
			break;
		case 11:
			flags2[5] = 0;
			saveOptions();
			optionChanged = true;
			gameOver = true;
			startEffect( 4);
			break;
		case 16:

			byte[] recordData;
			if ( ( recordData = loadRecord( "savegame" ) ) != null )
			{
				try
				{
					bytesIn = new ByteArrayInputStream( recordData);
					dataIn = new DataInputStream( bytesIn);

					int gameState = dataIn.readInt();

					gameMode3 = gameState & 0x0003;
					slotCount = gameState >> 2 & 0x0007;
					selectedSlot = gameState >> 5 & 0x0007;
					livesLeft = gameState >> 8 & 0x001F;
					completedRounds = gameState >> 13 & 0xFFFF;

					if ( gameMode3 == 3 )
						livesLeft = -1;

					for ( int i = 0; i < slotCount; i++ )
					{
						slots[i].roundScore = dataIn.readInt();
						slots[i].totalScore = dataIn.readInt();

						if ( gameMode3 == 3)
							slots[i].lives = dataIn.readInt();

						slots[i].hits = dataIn.readInt();
						slots[i].misses = dataIn.readInt();
						slots[i].name = optionLabels[i];
						slots[i].scoreText = "" + slots[i].totalScore;
						slots[i].avatar = levelScores[i];
					}

					initCounter = dataIn.readInt();
					bestScore = dataIn.readInt();

					bytesIn = null;
					dataIn = null;
				}
				catch ( Exception e )
				{

				}
			}

			hasSaveData = true;
			optionChanged = true;


			break;
		case 17:
			pushScreen( 8 );
			break;
		case 18:
			selectedSlot = -1;
			gameMode3 = 0;
			pushScreen( 13 );
			break;
		case 19:
			selectedSlot = -1;
			gameMode3 = 1;
			pushScreen( 13 );
			break;
		case 20:
			selectedSlot = -1;
			gameMode3 = 2;
			pushScreen( 13 );
			break;
		case 21:
			selectedSlot = -1;
			slotCount = 1;
			gameMode3 = 3;
			pushScreen( 14 );
			break;

		case 22:
			pushScreen( 12 );
			break;
		case 23:
			selectedIndex = 0;
			changeTrophyPage( 0);
			pushScreen( 10 );
			setScrollTarget(-1, true);
			break;
		case 25:
			selectedSlot = -1;
			slotCount = 2;
			pushScreen( 14 );
			break;
		case 26:
			selectedSlot = -1;
			slotCount = 3;
			pushScreen( 14 );
			break;
		case 27:
			selectedSlot = -1;
			slotCount = 4;
			pushScreen( 14 );
			break;
		}
	}

	private static void changeTrophyPage( int dir )
	{
		if ( dir > 0 )
			selectedIndex++;
		else if ( dir < 0 )
			selectedIndex--;

		if ( selectedIndex >= 10 )
			selectedIndex = 0;
		if ( selectedIndex < 0 )
			selectedIndex = 9;

		StringBuffer buf = new StringBuffer();
		buf.append( '\u0019' );

		if ( flagsA[selectedIndex] )
		{
			buf.append( 3000 + selectedIndex );
			buf.append( ":\n" );
			buf.append( strings[mapTrophyDesc( selectedIndex )] );
		}
		else
		{
			buf.append( 3010 );
			buf.append( ":\n" );

			int nStrId = 0;

			switch ( selectedIndex )
			{
			case 0:
				nStrId = 39;
				break;
			case 1:
				nStrId = 40;
				break;
			case 2:
				nStrId = 41;
				break;
			case 3:
				nStrId = 42;
				break;
			case 4:
				nStrId = 43;
				break;
			case 5:
				nStrId = 44;
				break;
			case 6:
				nStrId = 45;
				break;
			case 7:
				nStrId = 46;
				break;
			case 8:
				nStrId = 47;
				break;
			case 9:
				nStrId = 48;
				break;
			}

			buf.append( strings[nStrId] );
		}

		setTextArea( 3, buf.toString(), 30, 75, 180, 152, 15, 0, 8, true );
	}

	private static void paintMenu()
	{

		graphics2.setColor( 0 );
		graphics2.fillRect( 0, 0, 240, 260 );
		drawImage( 93, 120, 130, 3, 0 );


		int nId = 0;

		if ( configLoaded && currentMenu2 >= 0 )
			nId = menuStack[currentMenu2];


		if(nId==14)
		{
			setClipRect( 0, getMenuTop(), 240, 260 - getMenuTop() - 30 );

			for ( int i = 0; i < slotCount; i++ )
			{
				int name = levelScores[i];
				int cury = indexOfSpriteId(1001+i);
				int y = -1;
				if(cury!=-1)
					y = getSpriteY(cury);

				drawImage((i != selectedSlot ? 49 : 35) + name, 22, y-18, 20, 0);

				int mY = 22;

				mY += 57;
				intersectClip(79, y, 121, 30);
				clipRight = 200;
				while(mY<200)
				{
					drawImage(108,mY,y,20,0);
					mY+=21;
				}
				restoreClip();
				drawImage(107,200,y,20,0);



				minWidth = ( minWidth >= y+48?minWidth:y+48 );
			}
			setClipRect( 0, 0, 240, 260 );

			
			if(isRenaming)
				drawSoftKeys(4, 103);
			else
				drawSoftKeys(4, 5);
			
			return;
		}

		nId = 0;

		if ( configLoaded && currentMenu2 >= 0 )
			nId = menuStack[currentMenu2];

		if ( nId == 0 )
		{
			drawImage( 1, 240, 0, 24, 0 );
			if ( !compactView )
			{

				int nMaxWidth = 0;


				if ( gameMode2 == 0 || gameMode2 == 5 )
				{
					int nCurrMenu = cursorRow;

					for ( int i = 0; i < itemCount; ++i )
					{
						cursorRow = i;

						int itemIndex = menuItems[cursorRow];
						int mode = shortTable[( itemIndex * 4 ) + 2761] ;
						int dataIndex = shortTable[( itemIndex * 4 ) + 2761 +1  ];

						StringBuffer graphics = new StringBuffer();
						graphics.append( strings[shortTable[( itemIndex * 4 ) + 2761 + 3]] );

						if ( mode == 4 )
						{
							graphics.append( " : " );
							graphics.append( flags2[dataIndex] != 0 ? strings[9] : strings[10] );
						}

						int nItemWidth = textWidth( 6, graphics.toString() );
						int width = nItemWidth;

						if ( width > nMaxWidth )
							nMaxWidth = width;
					}

					cursorRow = nCurrMenu;
				}

				int contentHeight = getContentHeight();
				int menuTop = getMenuTop();

				drawPanel( 120 - nMaxWidth / 2 - 4*9, menuTop - 9, nMaxWidth + 4*9*2, contentHeight + 9*2 );
			}
			else
				drawPanel( clipX - 9, bottomY - 9, clipW + 9*2, clipH + 9*2 );

		}
		else
		{
			if(gameMode2 == 1)
			{


				drawPanel( 9, getMenuTop(), 222, 260 - getMenuTop() - 30 );

			}


		}
	}

	private static int getMenuTop()
	{
		int nId = 0;

		if ( configLoaded && currentMenu2 >= 0 )
			nId = menuStack[currentMenu2];

		if ( nId == 0 )
		{
			if ( compactView )
				return 23 * 2;
			return 74;
		}

		return 9 * 3 + 8;
	}


	private static int getIconY( int mode )
	{
		switch ( mode )
		{
		case 1:
		case 4:
		case 6: return 90;
		case 2: return 88;
		case 5:
		case 8: return 86;
		case 60: return 92;
		}

		return -1;
	}


	private static void showMessage( int message_id )
	{
		addSprite( message_id, "", 5, 20, 0, 0, 0, 0 );
		setSpriteEnabled( message_id, false );
	}

	private static int getFirstRowY()
	{
		if ( busy2 && ( finished2 || !busy2 ) )
		{
			if ( phase == 8 && bossMode )
				return ( gameMode3 == 3 ? 76 : 70 ) - 12;

			if ( phase == 6 || phase == 7 || phase == 8 )
				return (( gameMode3 == 3 ? 76 : 70) - 12) - 3;
		}
		else
		{
			int nId = 0;
			
			if ( configLoaded && currentMenu2 >= 0 )
				nId = menuStack[currentMenu2];
			
			if ( nId == 14 )
				return getMenuTop() - 12 - 3;
			
			if ( nId == 10 || nId == 9 )
			{
				return 63;
			}
			
			if ( gameMode2 == 0 || gameMode2 == 5 )
				return getMenuTop() - 12 - 9;
		}
		
		return getMenuTop() - 12;
	}

	private static int getSecondRowY()
	{
		if ( busy2 && ( finished2 || !busy2 ) )
		{
			if ( phase == 8 && bossMode )
				return 227;

			if ( phase == 6 || phase == 7 || phase == 8 )
				return (( gameMode3 == 3 ? 76 : 70) + (144 - getFontHeight(7)));
		}
		else
		{
			
			int nId = 0;
			
			if ( configLoaded && currentMenu2 >= 0 )
				nId = menuStack[currentMenu2];
			
			if ( nId == 14 )
				return getMenuTop() + (260 - getMenuTop() - 30) - 3;
			
			if ( gameMode2 == 0 || gameMode2 == 5 )
				return 233;
		}
		
		return 227;
	}

	private static void drawArrows(  boolean bTop, boolean bBot )
	{
		if ( bTop )
			drawImage( 5, 120, getFirstRowY(), 17, 0 );

		if ( bBot )
			drawImage( 2, 120, getSecondRowY() + 3, 17, 0 );
	}

	private static boolean isFirstRowTouched()
	{
		int xx = pointerX, yy = pointerY;
		return xx >= 88 && xx <= 88 + 64 && yy >= getFirstRowY() - 12 && yy <= getFirstRowY() + 24;
	}

	private static boolean isSecondRowTouched()
	{
		int xx = pointerX, yy = pointerY;
		return xx >= 88 && xx <= 88 + 64 && yy >= getSecondRowY() - 12 && yy <= getSecondRowY() + 24;
	}

	private static void paintDialog( int mode )
	{
		if ( mode == 10 )
		{


			drawPanel( 9, getMenuTop(), 222, 260 - getMenuTop() - 30 );

			paintText( iconC, contentX, contentY, actionValue >> 10 );


			drawSelectedLabel( strings[mapTrophyTitle( selectedIndex )], getMenuTop() + 5, true );

			boolean hasUp = false, hasDown = false;

			if ( currentLine > 0 || actionValue > 0 )
				hasUp = true;

			if ( currentLine < lineTotalCount - 1 )
				hasDown = true;

			drawArrows( hasUp, hasDown );

			drawSoftKeys( -1, 5 );

		}
		else if ( mode == 9 )
		{

			drawPanel( 9, getMenuTop(), 222, 260 - getMenuTop() - 30 );
			paintText( iconC, contentX, contentY, actionValue >> 10 );
			String nStrId = "";

			switch ( gameMode3 )
			{
			case 0:
				nStrId = strings[23];
				break;
			case 1:
				nStrId = strings[24];
				break;
			case 2:

				nStrId = strings[25];
				break;
			case 3:

				nStrId = strings[26];
				break;
			}

			drawSelectedLabel( nStrId, getMenuTop() + 5, true );


			boolean hasUp = false, hasDown = false;

			if ( currentLine > 0 || actionValue > 0 )
				hasUp = true;

			if ( currentLine < lineTotalCount - 1 )
				hasDown = true;

			drawArrows( hasUp, hasDown );

			drawSoftKeys( -1, 5 );
		}
		else if ( mode == 14 )
		{
			boolean hasUp = false, hasDown = false;

			if ( focusOffsetX + animDelay < viewY )
				hasUp = true;

			if ( focusOffsetY + animDelay > viewY + boundaryB )
				hasDown = true;

			drawArrows( hasUp, hasDown );
		}
	}

	private static void drawProgressBar( int x, int y, int height, int value )
	{
		
		y += height / 2 - 8;
		
		graphics2.setColor( 0 );
		graphics2.fillRect( x - 1, y - 1, 41, 16 );

		
		value /= 8;
		
		for ( int i = 0; i < value; i++ )
			drawImage( 6, x + i * 5, y, 20, 0 );
		
	}

	private static int getMenuHeight()
	{
		int fontHeight = getFontHeight(3);

		int nId = 0;

		if ( configLoaded && currentMenu2 >= 0 )
			nId = menuStack[currentMenu2];

		switch ( nId )
		{
		case 7:
		case 12:
		case 13:
		{
			int nMul = ( nId == 7 ? 1 : 0 );
			int minHeight = fontHeight + 5;
			int maxHeight = fontHeight * 2;
			int height = (227 - getMenuTop()) / (3 - nMul);

			if ( height > maxHeight )
				return maxHeight;
			if ( height < minHeight )
				return minHeight;
			return height;
		}
		case 8:
		{
			return fontHeight + 5 + 36+6;
		}
		}

		return fontHeight + 5;
	}

	private static int getMaxTextWidth()
	{
		int nId = 0;

		if ( configLoaded && currentMenu2 >= 0 )
			nId = menuStack[currentMenu2];

		int nMenuItemNum = shortTable[2674 + ( shortTable[nId + 2745] + 2 )];
		int nMax = 0;

		for ( int j = 0; j < nMenuItemNum; j++ )
		{
			int nItemId = shortTable[2674 + ( shortTable[nId + 2745] + 3) + j];

			int nSubId = shortTable[2761 + ( ( nItemId << 2 ) + 2 )];

			if ( nSubId != 0 && nSubId != 1 )
				continue;

			StringBuffer buf;

			if ( shortTable[(  nItemId << 2) + 2761] == 5 )
			{
				String strText = strings[ shortTable[( nItemId << 2) + 2761+3]];

				buf = new StringBuffer();
				buf.append( strText );
				buf.append( " : " );

				int nW = textWidth( 3, buf.toString() ) + 40 + 6;

				nW += 24;

				if ( nW > nMax )
					nMax = nW;

				continue;
			}


			buf = new StringBuffer();
			buf.append( strings[ shortTable[(  nItemId << 2) + 2761+3] ] );

			if ( shortTable[(  nItemId << 2) + 2761] == 4 )
			{
				buf.append( " : " );

				if ( flags2[shortTable[(  nItemId << 2) + 2761+1] ] == 1 )
					buf.append( strings[9] );
				else
					buf.append( strings[10] );
			}

			int nW =  textWidth( 3, buf.toString() );

			if ( nW > nMax )
				nMax = nW;
		}

		return nMax;
	}


	private static void startGame()
	{
		changeState( 3 );
		loadResources( 2 );
		clearBoard();
		gameOver = false;
		nextState = -1;
		isCurrentTurn = false;
		maxStage= 0;

		resetSlots:
		if ( !hasSaveData )
		{

			switch ( gameMode3 )
			{
			case 0: livesLeft = 5; break;
			case 1: livesLeft = 10; break;
			case 2: livesLeft = 20; break;
			case 3: livesLeft = -1; break;
			default:
				break resetSlots;
			}



			for ( int i = 0; i < 4; i++ )
			{
				slots[i].roundScore = 0;
				slots[i].totalScore = 0;
				slots[i].lives = 3;
				slots[i].hits = 0;
				slots[i].misses = 0;
			}

			selectedSlot = 0;
			completedRounds = 0;
		}

		resetRound();
		phase = 5;
		refreshScreen();
		startEffect(7);
	}

}
