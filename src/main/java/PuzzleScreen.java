/*
 * Runs one grid-puzzle round whose row and column clues are the lengths of filled runs in a hidden
 * solution, on a square grid of 5, 10 or 15 cells a side. initGame picks a puzzle from a packed
 * byte resource, derives both clue tables from its cells, loads size-specific images and layout,
 * and picks the grid colours from a setting. updateState drives a state machine on the inherited
 * state and stateTicks fields. In state 0 keys move a cursor and start fills or crosses, and
 * states 1 to 4 animate a mark for a few ticks before writing it into marks; the other states show
 * a warning, the time-out, the result panel and text pages. drawScreen renders the current state
 * and also changes state itself: it counts the result bonus and acts on App.pendingAction. The
 * static fields paused, menuIndex, inHelp and showExitDialog are shared with the GameScreen pause,
 * help and dialog handlers, and elapsedTicks is measured against a fixed budget of 1800.
 */
import javax.microedition.lcdui.Image;

public final class PuzzleScreen
extends BaseScreen
{


    /**
     * Number of runs in each row, that is how many leading entries of rowClues[row] are valid; a
     * row with no filled cell gets 0 and draws no clue.
     */
    private byte[]     rowClueLength;
    /**
     * Run lengths per row, left to right, each row sized clueDepth. clueDepth is the largest
     * number of runs a line can hold: 3 for 5 cells, 5 for 10 and 8 for 15, since runs need a gap
     * cell between them.
     */
    private byte[][]   rowClues;
    /**
     * Same as rowClueLength, but for columns, whose runs are read top to bottom.
     */
    private byte[]     colClueLength;
    private byte[][]   colClues;
    /**
     * Puzzle cells copied from the resource; only the value 1 counts as filled, and every other
     * value is treated as empty by the clue builder, the solved check and the mistake check.
     */
    private byte[][]   solution;
    /**
     * Player marks: 0 is blank, 1 is set by a correct fill and 2 by the cross keys or after a
     * wrong fill. drawMark uses mark - 1 as the sprite row, so 1 uses tile row 0 and 2 uses tile
     * row 1.
     */
    private byte[][]   marks;

    /**
     * Count of wrong fills; it picks the next time penalty (120, 240, then 480) and the frame of
     * the mistake sprite drawn in state 4.
     */
    private int        mistakes;
    /**
     * Puzzle index inside resource 149; it also keys the best score and stored time, and picks the
     * result image 47 + recordSlot.
     */
    private int        recordSlot;
    /**
     * Slots hold: 0 clue digits, 1 mark tiles (four frames wide, two rows high), 2 cursor, 3
     * mistake sprite, 4 and 5 clue rulers, 6 and 7 cursor markers, 8 result image loaded in
     * finishLevel.
     */
    private Image[]    images;
    /**
     * A value other than these three leaves cellStep, clueDepth and the layout fields set by the
     * size switches at their default of zero.
     */
    private int        gridSize;     // 5, 10 or 15
    private int        columns;
    private int        rows;
    /**
     * Cell size in pixels; cells repeat every cellStep + 1 pixels because one grid line sits
     * between them. For a 5-grid, column 2 starts at boardX + 2 + 2 * 27.
     */
    private int        cellStep;
    private int        boardX;
    private int        boardY;
    private int        boardWidth;
    private int        boardHeight;
    /**
     * Inner rectangle is the board shrunk by one pixel on each side; the grid lines and frame are
     * drawn inside it.
     */
    private int        innerX;
    private int        innerY;
    private int        innerWidth;
    private int        innerHeight;
    /**
     * One frame of images[1]; the width is a quarter and the height half of the sheet, set in
     * initGame.
     */
    private int        tileWidth;
    private int        tileHeight;
    /**
     * Time still owed for the latest mistake; state 4 adds it to elapsedTicks bit by bit.
     * addElapsed only shows its warning while this is at most 1.
     */
    private int        penalty;
    /**
     * 0 while the finish banner is drawn over the grid, 1 once the result panel is shown;
     * updateState sets it after 40 ticks of state 10 and only then reads keys there.
     */
    private int        resultShown;
    /**
     * Points for the grid size alone (250, 500 or 1000), shown on the result panel; totalScore
     * starts from the same value.
     */
    private int        sizeBonus;
    private int        totalScore;
    /**
     * Time left at the finish, shown as the time line of the result panel.
     */
    private int        remainingBonus;
    private int        cursorCol;
    private int        cursorRow;
    /**
     * Slots per line in the clue tables; see rowClues.
     */
    private int        clueDepth;

    /**
     * Replaced in initGame by the grid colour scaled to 70%; used for every fifth grid line.
     */
    private int        darkColor = 0xFF000000;
    private int        gridColor  = 0xFF101010;
    private int        backColor  = 0xFFFFFFFF;
    /**
     * Time used so far out of a budget of 1800; reaching 1800 ends the round in state 11.
     */
    private int        elapsedTicks;
    /**
     * Frames spent in unpaused state 0 since the last time unit; 20 of them add one unit to
     * elapsedTicks.
     */
    private int        idleTicks;
    /**
     * Clue area positions, first set for a 240x320 layout and then shifted by the centring offset
     * in initGame.
     */
    private int        rowClueX;
    private int        rowClueY;
    private int        rowClueWidth;
    private int        colClueX;
    private int        colClueY;
    private int        colClueHeight;
    /**
     * Pixel step of the row and column cursor markers along their rulers.
     */
    private int        rowStep;
    private int        colStep;
    /**
     * Size of one digit frame in images[0]; clue value n is cut from x = (n - 1) * clueCellWidth.
     */
    private int        clueCellWidth;
    private int        clueCellHeight;
    /**
     * Timer position relative to the centred 240x320 layout; drawTimer adds the same centring
     * shift again.
     */
    private int        timerOffsetX;
    private int        timerOffsetY;

    /**
     * Static, so these keep their values between rounds until initGame clears them; GameScreen
     * handlers read and change them too.
     */
    public static boolean paused    = false;
    /**
     * Selected pause menu row, kept between 0 and 3 by the up and down keys.
     */
    public static int      menuIndex = 0;
    public static boolean inHelp    = false;
    public static boolean showExitDialog = false;
    /**
     * Result panel frame counter, capped at 80; the time line appears past 20, the total past 40,
     * and bonus counting starts past 60.
     */
    private int        animTicks;
    /**
     * Set once the leftover time has been counted into bonusAccum, either by the count reaching
     * zero or by a skip key in state 10.
     */
    private boolean    bonusDone;
    /**
     * Bonus counted so far; the total line shows totalScore + bonusAccum, so it climbs toward the
     * full score while counting.
     */
    private int        bonusAccum;
    /**
     * timeLeft is the time left at the finish and stays fixed; timeToAdd starts equal to it and is
     * counted down into bonusAccum.
     */
    private int        timeLeft;
    private int        timeToAdd;
    /**
     * Top-left corner of the centred 240x320 layout, computed the same way as the shift in
     * initGame.
     */
    public static int  originX;
    public static int  originY;
    /**
     * Loaded when a text page (states 8, 6 or 7) opens and set back to null when its confirm key
     * leaves it.
     */
    public static Image arrowImage;
    /**
     * Banner drawn behind the warning, finish and time-out labels; bannerMargin widens it beyond
     * the text width.
     */
    private Image      bannerImage;
    private int        bannerMargin;
    /**
     * Makes the near-end warning show at most once per round.
     */
    private boolean    finishShown;
    /**
     * Offset for the text pages; both scroll keys move it by 19 and clamp it at 0.
     */
    public static int  scrollX;
    public static int  scrollY;
    /**
     * Page chosen from GameScreen.levelTable when a section is completed; drawScreen state 6 picks
     * its text by this value and draws nothing for values above 6.
     */
    private int        pageIndex;
    /**
     * Solved count for the current section as read in finishLevel before the new result is stored.
     */
    private int        solvedBefore;
    private int        pendingX;
    private int        pendingY;
    // palette
    private int[]      palette = {0xFFD2C29E, 0xFFDAACAC, 0xFFACA7D6, 
                                   0xFFB5B5B5, 0xFFA6D29D, 0xFFAFC5D4};

    /**
     * updateState and drawScreen index marks, solution and images, which are only allocated here,
     * so this must run before either of them.
     */
    @Override
    public final void initGame()
    {
        this.mistakes = 0;
        // Renderer.getChoice(1) selects which puzzle of the resource to play.
        this.recordSlot = Renderer.getChoice(1);
        this.images = new Image[10];
        this.images[3] = ResourceLoader.loadImage(33);
        // Resource layout as read here: data[0] is the puzzle count N, data[1..N] are the side
        // lengths, and the cells of all puzzles follow from index N + 1, row by row.
        final byte[] data = ResourceLoader.loadBytes(149);
        // skip the cells of all puzzles stored before this one
        int offset = data[0] + 1;
        // i walks the size bytes; after the loop it points at data[recordSlot + 1], the size of
        // the chosen puzzle. Example with sizes 5, 10, 15 and recordSlot 1: offset = 4 + 25 = 29
        // and gridSize = 10.
        int i = 1;
        for (int slot = 1; slot <= this.recordSlot; slot++)
        {
            byte size = data[i++];
            offset += size * size;
        }
        this.gridSize = data[i];
        this.columns = this.gridSize;
        this.rows = this.gridSize;
        // The step and clue depth go together: a smaller cell step lets 10 or 15 cells fit in a
        // board of about the same width.
        switch (this.gridSize)
        {
            case 5:
            {
                this.cellStep = 26;
                this.clueDepth = 3;
                break;
            }
            case 10:
            {
                this.cellStep = 15;
                this.clueDepth = 5;
                break;
            }
            case 15:
            {
                this.cellStep = 10;
                this.clueDepth = 8;
                break;
            }
            default:
                break;
        }
        // The grid is always square here, so rows and columns both equal gridSize.
        this.solution = new byte[this.rows][this.columns];
        this.marks = new byte[this.rows][this.columns];
        this.rowClueLength = new byte[this.rows];
        this.rowClues = new byte[this.rows][this.clueDepth];
        this.colClueLength = new byte[this.columns];
        this.colClues = new byte[this.columns][this.clueDepth];
        // Cells are read row by row, so cell (row, col) is data[start + row * gridSize + col].
        for (int row = 0; row < this.gridSize; row++)
        {
            for (int col = 0; col < this.gridSize; col++)
            {
                this.solution[row][col] = data[offset++];
            }
        }
        // runs of filled cells per row
        for (int row = 0; row < this.rows; row++)
        {
            // A run is counted while cells equal 1 and stored when a non-1 cell ends it. Example
            // row 1 1 0 1 0 gives clues 2 and 1 with count 2.
            int count = 0;
            int run = 0;
            for (int col = 0; col < this.columns; col++)
            {
                if (this.solution[row][col] != 1)
                {
                    if (run != 0)
                    {
                        this.rowClues[row][count] = (byte)run;
                        run = 0;
                        count++;
                    }
                }
                else
                {
                    run++;
                }
            }
            // A run that reaches the right edge has no cell after it to end it, so it is stored
            // here.
            if (run != 0)
            {
                this.rowClues[row][count] = (byte)run;
                count++;
            }
            this.rowClueLength[row] = (byte)count;
        }
        // runs of filled cells per column
        for (int col = 0; col < this.columns; col++)
        {
            // Same run scan as for rows, walking down each column.
            int count = 0;
            int run = 0;
            for (int row = 0; row < this.rows; row++)
            {
                if (this.solution[row][col] != 1)
                {
                    if (run != 0)
                    {
                        this.colClues[col][count] = (byte)run;
                        run = 0;
                        count++;
                    }
                }
                else
                {
                    run++;
                }
            }
            if (run != 0)
            {
                this.colClues[col][count] = (byte)run;
                count++;
            }
            this.colClueLength[col] = (byte)count;
        }
        // Digit sheet and digit size per grid size; the width and height are the steps used by
        // drawClue and the clue loops in drawGrid.
        int clueImage = 0;
        switch (this.gridSize)
        {
            case 5:
            {
                clueImage = 18;
                this.clueCellWidth = 22;
                this.clueCellHeight = 24;
                break;
            }
            case 10:
            {
                clueImage = 19;
                this.clueCellWidth = 11;
                this.clueCellHeight = 13;
                break;
            }
            case 15:
            {
                clueImage = 20;
                this.clueCellWidth = 8;
                this.clueCellHeight = 8;
                break;
            }
            default:
                break;
        }
        this.images[0] = Renderer.loadBitmap(clueImage);
        int tileImage = 0;
        switch (this.gridSize)
        {
            case 5:
            {
                tileImage = 12;
                break;
            }
            case 10:
            {
                tileImage = 13;
                break;
            }
            case 15:
            {
                tileImage = 14;
                break;
            }
            default:
                break;
        }
        this.images[1] = Renderer.loadBitmap(tileImage);
        // The tile sheet holds four animation frames across and two mark kinds down, so each frame
        // is a quarter of the width and half of the height.
        this.tileWidth = Draw.imageWidth(this.images[1]) / 4;
        this.tileHeight = Draw.imageHeight(this.images[1]) / 2;
        int cursorImageId = 0;
        switch (this.gridSize)
        {
            case 5:
            {
                cursorImageId = 15;
                break;
            }
            case 10:
            {
                cursorImageId = 16;
                break;
            }
            case 15:
            {
                cursorImageId = 17;
                break;
            }
            default:
                break;
        }
        // The cursor image is drawn two pixels before the cell corner so it frames the cell, see
        // drawCursor.
        this.images[2] = ResourceLoader.loadImage(cursorImageId);
        int rowRuler = 0;
        int colRuler = 0;
        int rowMarker = 0;
        int colMarker = 0;
        switch (this.gridSize)
        {
            case 5:
            {
                rowRuler = 21;
                colRuler = 22;
                rowMarker = 23;
                colMarker = 24;
                break;
            }
            case 10:
            {
                rowRuler = 25;
                colRuler = 26;
                rowMarker = 27;
                colMarker = 28;
                break;
            }
            case 15:
            {
                rowRuler = 29;
                colRuler = 30;
                rowMarker = 31;
                colMarker = 32;
                break;
            }
            default:
                break;
        }
        // Rulers are the clue backgrounds; markers are drawn over them at the cursor's row and
        // column.
        this.images[4] = Renderer.loadBitmap(rowRuler);
        this.images[5] = Renderer.loadBitmap(colRuler);
        this.images[6] = ResourceLoader.loadImage(rowMarker);
        this.images[7] = ResourceLoader.loadImage(colMarker);
        // Positions for a 240x320 layout. For the 5-grid, the board starts at (83, 125) and is 136
        // pixels square, with row clues to its left and column clues above it.
        switch (this.gridSize)
        {
            case 5:
            {
                this.rowClueX = 10;
                this.rowClueY = 126;
                this.rowClueWidth = 72;
                this.colClueX = 84;
                this.colClueY = 45;
                this.colClueHeight = 80;
                this.rowStep = 27;
                this.colStep = 27;
                this.boardX = 83;
                this.boardY = 125;
                this.boardWidth = 136;
                this.boardHeight = 136;
                this.timerOffsetX = 12;
                this.timerOffsetY = 43;
                break;
            }
            case 10:
            {
                this.rowClueX = 0;
                this.rowClueY = 103;
                this.rowClueWidth = 70;
                this.colClueX = 70;
                this.colClueY = 23;
                this.colClueHeight = 79;
                this.rowStep = 16;
                this.colStep = 16;
                this.boardX = 70;
                this.boardY = 102;
                this.boardWidth = 161;
                this.boardHeight = 161;
                this.timerOffsetX = 1;
                this.timerOffsetY = 21;
                break;
            }
            case 15:
            {
                this.rowClueX = 1;
                this.rowClueY = 108;
                this.rowClueWidth = 68;
                this.colClueX = 70;
                this.colClueY = 28;
                this.colClueHeight = 78;
                this.rowStep = 11;
                this.colStep = 11;
                this.boardX = 70;
                this.boardY = 107;
                this.boardWidth = 166;
                this.boardHeight = 166;
                this.timerOffsetX = 1;
                this.timerOffsetY = 27;
                break;
            }
            default:
                break;
        }
        // layout is made for 240x320, centre it on the real screen
        final int shiftX = App.screenWidth - 240 >> 1;
        final int shiftY = App.screenHeight - 320 >> 1;
        // A 240x320 screen gives a shift of 0. On a 176x208 screen the shift is (-64 >> 1, -112 >>
        // 1) = (-32, -56), which moves the layout up and left.
        this.rowClueX += shiftX;
        this.rowClueY += shiftY;
        this.colClueX += shiftX;
        this.colClueY += shiftY;
        this.boardX += shiftX;
        this.boardY += shiftY;
        // The inner rectangle is one pixel inside the board on every side, where the grid frame is
        // drawn.
        this.innerX = this.boardX + 1;
        this.innerY = this.boardY + 1;
        this.innerWidth = this.boardWidth - 2;
        this.innerHeight = this.boardHeight - 2;
        App.music.select(0);
        // When Renderer.getSolved(0) is 0, play starts in help state 8, and the timer is only reset
        // when that help is closed. Otherwise play starts at once.
        if (Renderer.getSolved(0) == 0)
        {
            // State 8 shows the control text; resetTimer runs only when its confirm key starts
            // play, so the time budget is not used while it is shown.
            this.state = 8;
            this.stateTicks = 0;
            scrollX = 0;
            scrollY = 0;
            arrowImage = Renderer.loadBitmap(160);
            Input.clearInput();
        }
        else
        {
            // Without the help page the round starts at once with a fresh timer.
            this.resetTimer();
            this.state = 0;
        }
        // These statics may still hold values from an earlier round, so a new round always starts
        // unpaused with no overlay.
        paused = false;
        inHelp = false;
        showExitDialog = false;
        originX = App.screenWidth - 240 >> 1;
        originY = App.screenHeight - 320 >> 1;
        this.bannerImage = Renderer.loadBitmap(11);
        this.bannerMargin = 12;
        this.finishShown = false;
        this.solvedBefore = 0;
        // The setting is a byte; a negative value or one above 5 makes the array read throw, which
        // is caught below.
        final byte paletteIndex = Renderer.readSetting(3);
        int color = 0xFF808080;
        try
        {
            color = this.palette[paletteIndex];
        }
        catch (final Exception e)
        {
            // an unknown index keeps the grey default
        }
        this.gridColor = color;
        // every fifth line uses the grid colour darkened to 70%
        this.darkColor = (color >> 16 & 0xff) * 7 / 10 << 16 | (color >> 8 & 0xff) * 7 / 10 << 8 | (color & 0xff) * 7 / 10;
        Renderer.prepare();
    }

    /**
     * Drops the references to the grids, clue tables and images. Each block checks for null first,
     * so a second call finds nothing left to clear apart from the two image fields.
     */
    @Override
    public final void releaseImages()
    {
        if (this.rowClueLength != null)
        {
            this.rowClueLength = null;
            for (int i = 0; i < this.rows; i++)
                this.rowClues[i] = null;
            this.rowClues = null;
        }
        if (this.colClueLength != null)
        {
            this.colClueLength = null;
            for (int i = 0; i < this.columns; i++)
                this.colClues[i] = null;
            this.colClues = null;
        }
        if (this.solution != null)
        {
            for (int i = 0; i < this.rows; i++)
                this.solution[i] = null;
            this.solution = null;
        }
        if (this.marks != null)
        {
            for (int i = 0; i < this.rows; i++)
                this.marks[i] = null;
            this.marks = null;
        }
        this.bannerImage = null;
        arrowImage = null;
        if (this.images != null)
        {
            for (int i = 0; i < 10; i++)
                this.images[i] = null;
            this.images = null;
        }
    }

    /**
     * Runs once per update. States 7 and 8 end with a plain break and so reach the help-key switch
     * after the state switch; every other state leaves the labelled block with break handled. The
     * pause menu is then handled for the play states, and input is cleared at the end.
     */
    @Override
    public final void updateState()
    {
        handled:
        {
            switch (this.state)
            {
                case 0:
                {
                    // While paused, state 0 reads no play keys and adds no time; the pause menu
                    // below takes the keys instead.
                    if (!paused)
                    {
                        // Key codes come in pairs with the same effect: 3 or 13 move up, 5 or 15
                        // left, 7 or 16 right, 9 or 14 down, 6 or 17 fill, and 11 or 12 cross.
                        switch (Input.pollKey())
                        {
                            case 3:
                            case 13:
                                this.moveCursor(0, -1);
                                break;
                            case 5:
                            case 15:
                                this.moveCursor(-1, 0);
                                break;
                            case 6:
                            case 17:
                            {
                                // Fill only acts on a blank or crossed cell; a cell that is
                                // already filled (mark 1) ignores the key, so a correct fill
                                // cannot be undone.
                                switch (this.marks[this.cursorRow][this.cursorCol])
                                {
                                    case 0:
                                    {
                                        // A correct fill starts the fill animation; the mark is
                                        // written in state 1 once three ticks have passed.
                                        if (this.solution[this.cursorRow][this.cursorCol] == 1)
                                        {
                                            this.state = 1;
                                            this.stateTicks = 0;
                                            break;
                                        }
                                        // wrong cell: time penalty grows with each mistake
                                        this.state = 4;
                                        this.stateTicks = 0;
                                        // The penalty doubles with each mistake up to the third,
                                        // then stays at 480: mistakes 0, 1, 2 give 120, 240, 480.
                                        // mistakes is raised after the choice, so the sprite frame
                                        // in drawScreen uses mistakes - 1.
                                        switch (this.mistakes)
                                        {
                                            case 0:
                                                this.penalty = 120;
                                                break;
                                            case 1:
                                                this.penalty = 240;
                                                break;
                                            default:
                                                this.penalty = 480;
                                                break;
                                        }
                                        this.mistakes++;
                                        break;
                                    }
                                    case 2:
                                        this.startClearing();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 7:
                            case 16:
                                this.moveCursor(1, 0);
                                break;
                            case 9:
                            case 14:
                                this.moveCursor(0, 1);
                                break;
                            case 11:
                            case 12:
                            {
                                // Cross only acts on a blank or crossed cell: a blank cell starts
                                // the cross animation, a crossed one starts clearing, and a filled
                                // cell is left as it is.
                                switch (this.marks[this.cursorRow][this.cursorCol])
                                {
                                    case 0:
                                        this.state = 2;
                                        this.stateTicks = 0;
                                        break;
                                    case 2:
                                        this.startClearing();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        // The time unit grows only here and through penalties. With no mistakes,
                        // the 1800 budget lasts 36000 frames of unpaused state 0.
                        this.idleTicks++;
                        if (this.idleTicks >= 20)
                        {
                            this.idleTicks = 0;
                            this.addElapsed(1);
                        }
                    }
                    break handled;
                }
                case 1:
                {
                    // Three frames of animation pass before the mark is committed. Pausing freezes
                    // the commit and stateTicks.
                    if (!paused && this.stateTicks >= 3)
                    {
                        // Fills are only ever started on solution cells, so the check below only
                        // needs to find one filled solution cell still unmarked; crosses on other
                        // cells do not matter.
                        this.marks[this.cursorRow][this.cursorCol] = 1;
                        boolean solved = true;
                        search:
                        for (int row = 0; row < this.rows; row++)
                        {
                            for (int col = 0; col < this.columns; col++)
                            {
                                if (this.solution[row][col] == 1 && this.marks[row][col] != 1)
                                {
                                    solved = false;
                                    break search;
                                }
                            }
                        }
                        // Solving ends play at once through finishLevel; otherwise control returns
                        // to state 0 for the next key.
                        if (solved)
                            this.finishLevel();
                        else
                            this.state = 0;
                    }
                    break handled;
                }
                case 2:
                {
                    // A cross is committed without checking the solution, so crosses may also sit
                    // on cells that belong to the picture.
                    if (!paused && this.stateTicks >= 3)
                    {
                        this.marks[this.cursorRow][this.cursorCol] = 2;
                        this.state = 0;
                    }
                    break handled;
                }
                case 3:
                {
                    // Clearing puts the cell back to blank after the reverse animation drawn in
                    // state 3.
                    if (!paused && this.stateTicks >= 3)
                    {
                        this.marks[this.cursorRow][this.cursorCol] = 0;
                        this.state = 0;
                    }
                    break handled;
                }
                case 4:
                {
                    if (!paused)
                    {
                        // Traced for a penalty of 120: ticks 0 to 6 drain 0, 1, 3, 7, 13, 24, 36,
                        // tick 7 is capped to 35, and tick 8 adds the last 1. The wrong cell then
                        // gets mark 2, and penalty stays at 1.
                        if (this.stateTicks >= 8)
                        {
                            this.marks[this.cursorRow][this.cursorCol] = 2;
                            // State 0 is set before the final add so that addElapsed can still
                            // replace it with the time-out state 11 or the warning state 5.
                            this.state = 0;
                            if (this.penalty > 0)
                                this.addElapsed(this.penalty);
                        }
                        else
                        {
                            // Subtraction binds tighter than the shift, so this is penalty >>
                            // (7 - stateTicks), and the drained share grows each tick. Example
                            // with 240: tick 0 drains 1, tick 6 drains 120 of what is left.
                            // Whatever remains is added at tick 8.
                            int step = this.penalty >> 8 - (this.stateTicks + 1);
                            // Capping the step keeps at least 1 in penalty until the final add
                            // at tick 8.
                            if (step >= this.penalty)
                                step = this.penalty - 1;
                            this.addElapsed(step);
                            this.penalty -= step;
                        }
                    }
                    break handled;
                }
                case 5:
                {
                    // The warning runs for 49 ticks with no key handling, after which play resumes
                    // in state 0.
                    if (this.stateTicks > 48)
                        this.state = 0;
                    break handled;
                }
                case 6:
                {
                    // A completed-section page: the scroll keys move scrollX, and the confirm key
                    // 23 drops the arrow image and calls Navigator.show(6).
                    switch (Input.pollKey())
                    {
                        case 3:
                        case 13:
                            if (scrollX > 0)
                                scrollX -= 19;
                            if (scrollX < 0)
                                scrollX = 0;
                            break;
                        case 9:
                        case 14:
                            if (scrollX < 0)
                                scrollX += 19;
                            if (scrollX >= 0)
                                scrollX = 0;
                            break;
                        case 23:
                            Input.clearInput();
                            arrowImage = null;
                            Navigator.show(6);
                            break;
                        default:
                            break;
                    }
                    break handled;
                }
                case 7:
                {
                    // Same keys as state 6, but confirming also clears the music and calls
                    // Navigator.show(5). The plain break at the end lets control reach the
                    // help-key switch below as well.
                    switch (Input.pollKey())
                    {
                        case 3:
                        case 13:
                            if (scrollX > 0)
                                scrollX -= 19;
                            if (scrollX < 0)
                                scrollX = 0;
                            break;
                        case 9:
                        case 14:
                            if (scrollX < 0)
                                scrollX += 19;
                            if (scrollX >= 0)
                                scrollX = 0;
                            break;
                        case 23:
                            Input.clearInput();
                            arrowImage = null;
                            App.music.clear();
                            Navigator.show(5);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Nothing is done here; the help-key switch after the state switch handles this
                // state's keys.
                case 8:
                    break;
                case 10:
                {
                    // Keys are ignored for the first 40 ticks while the finish banner shows; after
                    // that the result panel is drawn and stays up.
                    if (this.stateTicks > 40)
                        this.resultShown = 1;
                    if (this.resultShown == 1)
                    {
                        switch (Input.pollKey())
                        {
                            case 6:
                            case 17:
                                // Skipping sets animTicks to its cap and bonusAccum to the full
                                // leftover time at once, so the total shows its final value
                                // without counting.
                                if (!this.bonusDone)
                                {
                                    this.animTicks = 80;
                                    this.bonusAccum = 1800 - this.elapsedTicks;
                                    this.bonusDone = true;
                                }
                                break;
                            case 23:
                            {
                                // The first confirm while counting only skips the count; a later
                                // confirm leaves the result.
                                if (!this.bonusDone)
                                {
                                    this.animTicks = 80;
                                    this.bonusAccum = 1800 - this.elapsedTicks;
                                    this.bonusDone = true;
                                    break;
                                }
                                int section = Renderer.getChoice(0);
                                // The 15th solve of a section leads to result pages instead of
                                // returning to screen 13. A section value of 3 shows state 7, and
                                // other sections show state 6 with the page taken from
                                // GameScreen.levelTable.
                                if (this.solvedBefore == 14)
                                {
                                    if (section == 3)
                                    {
                                        this.state = 7;
                                        this.stateTicks = 0;
                                        scrollX = 0;
                                        scrollY = 0;
                                        Input.clearInput();
                                        App.music.select(8);
                                        break;
                                    }
                                    byte page = GameScreen.levelTable[section];
                                    this.state = 6;
                                    this.stateTicks = 0;
                                    scrollX = 0;
                                    scrollY = 0;
                                    int color = 0;
                                    // Palette settings 0 to 4 map to the values 1 to 5 passed to
                                    // Renderer.unlockColor; setting 5 and any other value pass 0.
                                    switch (Renderer.readSetting(3))
                                    {
                                        case 0:
                                            color = 1;
                                            break;
                                        case 1:
                                            color = 2;
                                            break;
                                        case 2:
                                            color = 3;
                                            break;
                                        case 3:
                                            color = 4;
                                            break;
                                        case 4:
                                            color = 5;
                                            break;
                                        default:
                                            break;
                                    }
                                    Renderer.unlockColor(color);
                                    arrowImage = Renderer.loadBitmap(160);
                                    this.pageIndex = page;
                                    Input.clearInput();
                                    break;
                                }
                                // Any solve other than the section's fifteenth returns through
                                // Navigator.show(13).
                                Navigator.show(13);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    break handled;
                }
                case 11:
                {
                    // The time-out banner stays for 33 ticks before leaving through
                    // Navigator.show(13).
                    if (this.stateTicks > 32)
                        Navigator.show(13);
                    break handled;
                }
                default:
                    break handled;
            }
            // help screen
            switch (Input.pollKey())
            {
                case 3:
                case 13:
                    if (scrollX > 0)
                        scrollX -= 19;
                    if (scrollX < 0)
                        scrollX = 0;
                    break;
                case 9:
                case 14:
                    if (scrollX < 0)
                        scrollX += 19;
                    if (scrollX >= 0)
                        scrollX = 0;
                    break;
                // Closing the help page starts play with a fresh timer, so time spent reading it
                // is not counted.
                case 23:
                    Input.clearInput();
                    arrowImage = null;
                    this.resetTimer();
                    this.state = 0;
                    break;
                default:
                    break;
            }
        }
        // The pause menu only exists in the play states 0 to 5; the result, time-out and text page
        // states never pause.
        if (this.state != 10 && this.state != 11 && this.state != 6 && this.state != 7 && this.state != 8)
        {
            // Key 22 opens the menu with the first row selected and stops the music; the pending
            // key is cleared so the menu does not act on it in the same frame.
            if (!paused && Input.pollKey() == 22)
            {
                App.music.clear();
                menuIndex = 0;
                paused = true;
                Input.clearInput();
            }
            if (paused)
            {
                // the loop's tick is taken back, so an animation stays on its frame while paused
                this.stateTicks--;
                Renderer.prepare();
                if (inHelp)
                {
                    GameScreen.handleHelpKeys();
                }
                else if (showExitDialog)
                {
                    GameScreen.handleDialogKeys();
                }
                else
                {
                    // Menu rows: 0 resumes play, 1 toggles sound, 2 opens help through GameScreen,
                    // 3 asks to leave through the exit dialog. Up and down stop at rows 0 and 3.
                    switch (Input.pollKey())
                    {
                        case 3:
                        case 13:
                            if (menuIndex > 0)
                                menuIndex--;
                            break;
                        case 6:
                        case 17:
                        case 23:
                            switch (menuIndex)
                            {
                                case 0:
                                    App.music.select(0);
                                    paused = false;
                                    Input.clearInput();
                                    break;
                                case 1:
                                {
                                    // Setting 2 toggles between 1 and 0; GameScreen.soundFlag and
                                    // OptionsMenu.setSound are updated along with it, and only the
                                    // change to 0 selects music track 5.
                                    if (Renderer.readSetting(2) == 1)
                                    {
                                        GameScreen.soundFlag = 0;
                                        Renderer.writeSetting(2, 0);
                                        OptionsMenu.setSound(true);
                                        App.music.select(5);
                                        break;
                                    }
                                    GameScreen.soundFlag = 1;
                                    Renderer.writeSetting(2, 1);
                                    OptionsMenu.setSound(false);
                                    break;
                                }
                                case 2:
                                    GameScreen.initHelpScreen();
                                    inHelp = true;
                                    GameScreen.wrapRuleText();
                                    break;
                                case 3:
                                    showExitDialog = true;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 9:
                        case 14:
                            if (menuIndex < 3)
                                menuIndex++;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // Every pollKey check of this frame has run by now, so clearing here drops the key after
        // all of them.
        Input.clearInput();
    }

    /**
     * Draws the current state unless the exit dialog or help is open, then draws the pause overlay
     * for play states. Two state changes also happen here: the finish through App.pendingAction in
     * state 0, and bonus counting on the result panel.
     */
    @Override
    public final void drawScreen()
    {
        Renderer.clearFrame();
        if (!showExitDialog && !inHelp)
        {
            switch (this.state)
            {
                case 0:
                {
                    // The cursor is drawn after the grid and timer so it sits on top of the cell
                    // marks.
                    this.drawGrid();
                    this.drawTimer();
                    this.drawCursor();
                    // key '3' solves the puzzle
                    if (App.pendingAction == 51)
                    {
                        this.finishLevel();
                        App.pendingAction = 0;
                    }
                    break;
                }
                case 1:
                {
                    this.drawGrid();
                    this.drawTimer();
                    // Tile row 0 is the fill mark; frames 0 to 3 follow stateTicks, and frame 3 is
                    // the look drawGrid gives committed marks.
                    this.drawCellAt(this.cursorCol, this.cursorRow, 0, this.stateTicks);
                    this.drawCursor();
                    break;
                }
                case 2:
                {
                    this.drawGrid();
                    this.drawTimer();
                    // Tile row 1 is the cross mark, animated forward while crossing.
                    this.drawCellAt(this.cursorCol, this.cursorRow, 1, this.stateTicks);
                    this.drawCursor();
                    break;
                }
                case 3:
                {
                    this.drawGrid();
                    this.drawTimer();
                    // Clearing plays the cross frames backwards, 3 down to 0, before the mark is
                    // removed in updateState.
                    this.drawCellAt(this.cursorCol, this.cursorRow, 1, 3 - this.stateTicks);
                    this.drawCursor();
                    break;
                }
                case 4:
                {
                    this.drawGrid();
                    this.drawTimer();
                    // The cross animates over the first three ticks and then holds its last frame
                    // while the penalty drains.
                    if (this.stateTicks < 3)
                        this.drawCellAt(this.cursorCol, this.cursorRow, 1, this.stateTicks);
                    else
                        this.drawCellAt(this.cursorCol, this.cursorRow, 1, 3);
                    this.drawCursor();
                    // The sprite frame follows the mistake count: 1 gives frame 0, 2 gives 1, and
                    // 3 or more give 2. Each frame is cut 16 wide at x = frame * 16.
                    int frame = this.mistakes - 1;
                    if (this.mistakes > 3)
                        frame = 2;
                    int shift = 0;
                    // Cells right of the middle column draw the sprite one column to the left. On
                    // a 10-grid, column 6 draws from column 5.
                    if (this.cursorCol > this.columns / 2)
                        shift = -1;
                    int cellX = this.boardX + 1 + 1 + (this.cursorCol + shift) * (this.cellStep + 1);
                    int cellY = this.boardY + 1 + 1 + this.cursorRow * (this.cellStep + 1);
                    // The sprite bobs sideways by 2 pixels every two ticks (offsets 0, 0, 2, 2, 0,
                    // ...) and rises 2 pixels per tick.
                    int x = cellX + (this.cellStep >> 1) + ((this.stateTicks >> 1 & 1) << 1);
                    Draw.drawRegion(this.images[3], x, cellY - (this.stateTicks << 1), frame << 4, 0, 16, 10, 0);
                    break;
                }
                case 5:
                {
                    this.drawGrid();
                    this.drawTimer();
                    int textWidth = Renderer.measure(82);
                    // Label 82 is centred on the board; if it is wider than the board it is
                    // aligned to the board's right edge instead.
                    int x = this.boardX + (this.boardWidth - textWidth >> 1);
                    if (textWidth > this.boardWidth)
                        x = this.boardX + this.boardWidth - textWidth;
                    int y = this.boardY + (this.boardHeight - 19 >> 1);
                    int bannerWidth = textWidth + (this.bannerMargin << 1);
                    // blinking message
                    if ((this.stateTicks & 7) > 3)
                    {
                        GameScreen.drawTiledImage(this.bannerImage, x + (textWidth >> 1), y, bannerWidth);
                        Renderer.drawLabel(x, y, 82, 0);
                    }
                    break;
                }
                case 6:
                {
                    Renderer.clearFrame();
                    Draw.graphics.setColor(0);
                    String[] lines;
                    // The page text is chosen by pageIndex; values 0 to 6 have four lines each,
                    // any other value draws nothing.
                    switch (this.pageIndex)
                    {
                        case 0:
                            lines = new String[] {"\u0420\u0430\u0437\u0434\u0435\u043b \u0416\u0438\u0432\u043e\u0442\u043d\u044b\u0435 \u043f\u0440\u043e\u0439\u0434\u0435\u043d",
                                    "\u041e\u0442\u0433\u0430\u0434\u0430\u043d\u044b \u0432\u0441\u0435 \u0440\u0438\u0441\u0443\u043d\u043a\u0438!",
                                    "\u0412 \u041e\u043f\u0446\u0438\u044f\u0445 \u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d",
                                    "\u043d\u043e\u0432\u044b\u0439 \u0446\u0432\u0435\u0442 \u0444\u043e\u043d\u0430"};
                            break;
                        case 1:
                            lines = new String[] {"\u0420\u0430\u0437\u0434\u0435\u043b \u041c\u0443\u0437\u044b\u043a\u0430 \u043f\u0440\u043e\u0439\u0434\u0435\u043d",
                                    "\u041e\u0442\u0433\u0430\u0434\u0430\u043d\u044b \u0432\u0441\u0435 \u0440\u0438\u0441\u0443\u043d\u043a\u0438!",
                                    "\u0412 \u041e\u043f\u0446\u0438\u044f\u0445 \u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d",
                                    "\u043d\u043e\u0432\u044b\u0439 \u0446\u0432\u0435\u0442 \u0444\u043e\u043d\u0430"};
                            break;
                        case 2:
                            lines = new String[] {"\u0420\u0430\u0437\u0434\u0435\u043b \u041a\u043e\u0441\u043c\u043e\u0441 \u043f\u0440\u043e\u0439\u0434\u0435\u043d",
                                    "\u041e\u0442\u0433\u0430\u0434\u0430\u043d\u044b \u0432\u0441\u0435 \u0440\u0438\u0441\u0443\u043d\u043a\u0438!",
                                    "\u0412 \u041e\u043f\u0446\u0438\u044f\u0445 \u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d",
                                    "\u043d\u043e\u0432\u044b\u0439 \u0446\u0432\u0435\u0442 \u0444\u043e\u043d\u0430"};
                            break;
                        case 3:
                            lines = new String[] {"\u0420\u0430\u0437\u0434\u0435\u043b \u0420\u0430\u0437\u043d\u043e\u0435 \u043f\u0440\u043e\u0439\u0434\u0435\u043d",
                                    "\u041e\u0442\u0433\u0430\u0434\u0430\u043d\u044b \u0432\u0441\u0435 \u0440\u0438\u0441\u0443\u043d\u043a\u0438!",
                                    "\u0412 \u041e\u043f\u0446\u0438\u044f\u0445 \u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d",
                                    "\u043d\u043e\u0432\u044b\u0439 \u0446\u0432\u0435\u0442 \u0444\u043e\u043d\u0430"};
                            break;
                        case 4:
                            lines = new String[] {"\u0420\u0430\u0437\u0434\u0435\u043b \u0421\u043f\u043e\u0440\u0442 \u043f\u0440\u043e\u0439\u0434\u0435\u043d",
                                    "\u041e\u0442\u0433\u0430\u0434\u0430\u043d\u044b \u0432\u0441\u0435 \u0440\u0438\u0441\u0443\u043d\u043a\u0438!",
                                    "\u0412 \u041e\u043f\u0446\u0438\u044f\u0445 \u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d",
                                    "\u043d\u043e\u0432\u044b\u0439 \u0446\u0432\u0435\u0442 \u0444\u043e\u043d\u0430"};
                            break;
                        case 5:
                            lines = new String[] {"\u0420\u0430\u0437\u0434\u0435\u043b \u041f\u0440\u0438\u0440\u043e\u0434\u0430 \u043f\u0440\u043e\u0439\u0434\u0435\u043d",
                                    "\u041e\u0442\u0433\u0430\u0434\u0430\u043d\u044b \u0432\u0441\u0435 \u0440\u0438\u0441\u0443\u043d\u043a\u0438!",
                                    "\u0412 \u041e\u043f\u0446\u0438\u044f\u0445 \u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d",
                                    "\u043d\u043e\u0432\u044b\u0439 \u0446\u0432\u0435\u0442 \u0444\u043e\u043d\u0430"};
                            break;
                        case 6:
                            lines = new String[] {"\u041f\u043e\u0431\u0435\u0434\u0430\u0430\u0430! \u041f\u043e\u043b\u0443\u0447\u0438 \u043f\u0440\u044f\u043d\u0438\u043a!",
                                    "\u041a\u0440\u043e\u0441\u0441\u0432\u043e\u0440\u0434\u044b \u0440\u0435\u0448\u0435\u043d\u044b",
                                    "\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c \u043f\u043e\u0441\u043b\u0435\u0434\u043d\u044e\u044e \u0438\u0433\u0440\u0443",
                                    "\u0420\u0435\u043a\u043e\u0440\u0434\u044b"};
                            break;
                        default:
                            lines = new String[0];
                            break;
                    }
                    for (int i = 0; i < lines.length; i++)
                    {
                        // Lines are drawn 20 pixels apart from y = 50, with no use of scrollX.
                        Draw.drawText(lines[i], 20, 50 + i * 20);
                    }
                    break;
                }
                case 7:
                {
                    Renderer.clearFrame();
                    Draw.graphics.setColor(0);
                    String[] lines = {"\u041f\u043e\u0431\u0435\u0434\u0430\u0430\u0430! \u041f\u043e\u043b\u0443\u0447\u0438 \u043f\u0440\u044f\u043d\u0438\u043a!",
                            "\u041a\u0440\u043e\u0441\u0441\u0432\u043e\u0440\u0434\u044b \u0440\u0435\u0448\u0435\u043d\u044b",
                            "\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c \u043f\u043e\u0441\u043b\u0435\u0434\u043d\u044e\u044e \u0438\u0433\u0440\u0443",
                            "\u0420\u0435\u043a\u043e\u0440\u0434\u044b"};
                    for (int i = 0; i < lines.length; i++)
                    {
                        Draw.drawText(lines[i], 20, 50 + i * 20);
                    }
                    break;
                }
                case 8:
                {
                    Renderer.clearFrame();
                    // Control text for the first help page, drawn at fixed positions 20 pixels
                    // apart.
                    String[] lines = {"2, 4, 6, 8 - \u0443\u043f\u0440.\u043a\u0443\u0440\u0441\u043e\u0440\u043e\u043c",
                            "5 - \u0437\u0430\u043a\u0440\u0430\u0441\u0438\u0442\u044c \u043a\u043b\u0435\u0442\u043a\u0443",
                            "*, # - \u043e\u0442\u043c\u0435\u0442\u0438\u0442\u044c",
                            "\u043f\u0443\u0441\u0442\u0443\u044e \u043a\u043b\u0435\u0442\u043a\u0443",
                            "\u0427\u0438\u0442: 3 - \u0440\u0435\u0448\u0438\u0442\u044c \u043a\u0440\u043e\u0441\u0441."};
                    for (int i = 0; i < lines.length; i++)
                    {
                        Draw.graphics.setColor(0);
                        Draw.drawText(lines[i], 50, 50 + i * 20);
                    }
                    break;
                }
                case 10:
                {
                    // Phase one draws the finish banner over the grid until resultShown is set
                    // after 40 ticks.
                    if (this.resultShown == 0)
                    {
                        this.drawGrid();
                        this.drawTimer();
                        int textWidth = Renderer.measure(80);
                        int x = originX + (240 - textWidth >> 1);
                        int y = originY + 19;
                        int bannerWidth = textWidth + this.bannerMargin * 3;
                        GameScreen.drawTiledImage(this.bannerImage, x + (textWidth >> 1), y, bannerWidth);
                        Draw.graphics.setColor(-1);
                        Draw.drawText("\u0413\u043e\u0442\u043e\u0432!", x + 80, y);
                        break;
                    }
                    Renderer.clearFrame();
                    // Phase two replaces the grid with a result panel; the values are
                    // right-aligned against valueX, 51 pixels inside the panel's right side.
                    int left = originX + 15;
                    int top = originY + 16;
                    Renderer.drawPanel(left - 3, top - 3, 216, 284);
                    int valueX = left + 210 - 51;
                    Draw.graphics.setColor(-1);
                    Draw.drawText("\u0413\u043e\u0442\u043e\u0432!", left + 3 + 80, top + 3);
                    int lineY = top + 3 + 34;
                    Draw.drawText("\u0412\u0440\u0435\u043c\u044f", left + 3, lineY);
                    // The time left is split by 60 for display. Example: 125 gives 2 and 5.
                    int minutes = this.timeLeft / 60;
                    int seconds = this.timeLeft - minutes * 60;
                    Renderer.drawCount(valueX - 12, lineY, minutes, 0);
                    Renderer.drawSelector(valueX + 12, lineY, 43, 0);
                    Renderer.drawCount(valueX + 24, lineY, seconds, 0);
                    Renderer.drawIcon(left + 3 + 105, top + 3 + 102, this.images[8], this.gridSize, this.stateTicks, 4, this.recordSlot, true);
                    Draw.drawText("\u041e\u0447\u043a\u0438", left + 3, top + 3 + 153);
                    Renderer.drawScore(valueX, top + 3 + 153, this.sizeBonus, 4);
                    // The result lines appear one after another as animTicks passes 20 and 40. The
                    // total adds the counted bonus, so it starts at the size bonus and climbs.
                    if (this.animTicks > 20)
                    {
                        Draw.drawText("\u0412\u0440\u0435\u043c\u044f", left + 3, top + 3 + 187);
                        Renderer.drawScore(valueX, top + 3 + 187, this.remainingBonus, 4);
                    }
                    if (this.animTicks > 40)
                    {
                        Draw.drawText("\u0412\u0441\u0435\u0433\u043e", left + 3, top + 3 + 221);
                        Renderer.drawScore(valueX, top + 3 + 221, this.totalScore + this.bonusAccum, 4);
                    }
                    Renderer.flush(1);
                    // animTicks only advances while the panel is drawn, so the reveal follows
                    // drawn frames.
                    if (this.animTicks < 80)
                        this.animTicks++;
                    // count the remaining time into the bonus, a minute at a time, then by seconds
                    if (!this.bonusDone && this.animTicks > 60)
                    {
                        // Counting runs once per drawn frame. Example with 125 left: +60, +60,
                        // then five frames of +1, so bonusAccum ends at 125 and the total equals
                        // the score from finishLevel.
                        int minutesLeft = this.timeToAdd / 60;
                        int secondsLeft = this.timeToAdd - minutesLeft * 60;
                        if (minutesLeft > 0)
                        {
                            this.bonusAccum += 60;
                            this.timeToAdd -= 60;
                            break;
                        }
                        if (secondsLeft > 0)
                        {
                            this.bonusAccum++;
                            this.timeToAdd--;
                            break;
                        }
                        this.bonusDone = true;
                    }
                    break;
                }
                case 11:
                {
                    this.drawGrid();
                    this.drawTimer();
                    // Time-out banner with label 83, centred in the 240-wide layout like the
                    // finish banner.
                    int textWidth = Renderer.measure(83);
                    int x = originX + (240 - textWidth >> 1);
                    int y = originY + 19;
                    int bannerWidth = textWidth + this.bannerMargin * 3;
                    GameScreen.drawTiledImage(this.bannerImage, x + (textWidth >> 1), y, bannerWidth);
                    Renderer.drawLabel(x, y, 83, 0);
                    break;
                }
                default:
                    break;
            }
        }
        if (paused)
        {
            // The overlay covers the play states and the time-out state. The exit dialog wins over
            // help, and help wins over the menu.
            switch (this.state)
            {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 11:
                {
                    if (showExitDialog)
                    {
                        GameScreen.drawExitDialog();
                        break;
                    }
                    if (inHelp)
                    {
                        GameScreen.drawHelp();
                        break;
                    }
                    // The menu panel is 90% of the screen width and 114 pixels high, centred. The
                    // selector moves 19 pixels per row, and the text starts 19 pixels below the
                    // panel top.
                    int width = App.screenWidth * 9 / 10;
                    int x = App.screenWidth - width >> 1;
                    int y = App.screenHeight - 114 >> 1;
                    Renderer.drawPanel(x, y, width, 114);
                    int lineY = y + 19;
                    Renderer.drawSelector(x, lineY + menuIndex * 19, 68, 0);
                    Draw.graphics.setColor(0);
                    Draw.drawText("\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c \u0438\u0433\u0440\u0443", 25, lineY);
                    lineY += 21;
                    Draw.drawText("\u0417\u0432\u0443\u043a", 25, lineY);
                    // Setting 2 only chooses which of the two action strings follows the label;
                    // label 32's width places it beside the label.
                    byte sound = Renderer.readSetting(2);
                    int labelId = 33;
                    if (sound == 1)
                        labelId = 34;
                    int labelWidth = Renderer.measure(32);
                    if (labelId == 33)
                        Draw.drawText("\u0412\u043a\u043b\u044e\u0447\u0438\u0442\u044c", labelWidth + 25 + 10, lineY);
                    else
                        Draw.drawText("\u0412\u044b\u043a\u043b\u044e\u0447\u0438\u0442\u044c", labelWidth + 25 + 10, lineY);
                    lineY += 21;
                    Draw.drawText("\u0421\u043f\u0440\u0430\u0432\u043a\u0430", 25, lineY);
                    lineY += 21;
                    Draw.drawText("\u0413\u043b\u0430\u0432\u043d\u043e\u0435 \u043c\u0435\u043d\u044e", 25, lineY);
                    break;
                }
                default:
                    break;
            }
        }
        if (!showExitDialog && !inHelp)
        {
            // Unpaused play in state 0 flushes with 2; every other case that reaches here flushes
            // with 1. With an overlay open nothing is flushed here.
            if (!paused && this.state == 0)
            {
                Renderer.flush(2);
                return;
            }
            Renderer.flush(1);
        }
    }

    /**
     * Adds the step and clamps both coordinates to the grid, with no wrap-around: on a 5-grid,
     * column 4 moved right stays 4.
     */
    private void moveCursor(final int dx,
                            final int dy)
    {
        this.cursorCol += dx;
        this.cursorRow += dy;
        if (this.cursorCol < 0)
            this.cursorCol = 0;
        if (this.cursorCol >= this.columns)
            this.cursorCol = this.columns - 1;
        if (this.cursorRow < 0)
            this.cursorRow = 0;
        if (this.cursorRow >= this.rows)
            this.cursorRow = this.rows - 1;
    }

    /**
     * Starts the reverse cross animation; updateState sets the cell back to blank after three
     * ticks.
     */
    private void startClearing()
    {
        this.state = 3;
        this.stateTicks = 0;
    }

    /**
     * Draws the board background, grid lines, committed marks, rulers with cursor markers, and the
     * clues of lines not yet complete, in that order, so later items sit on top.
     */
    private void drawGrid()
    {
        this.pendingX = 0;
        this.pendingY = 0;
        Draw.fillRect(this.boardX, this.boardY, this.boardWidth, this.boardHeight, this.backColor);
        int left = this.innerX;
        int top = this.innerY;
        int right = this.innerX + this.innerWidth - 1;
        int bottom = this.innerY + this.innerHeight - 1;
        // every fifth line is drawn darker
        int lineY = top + this.cellStep + 1;
        int counter = 1;
        for (int row = 1; row <= this.rows - 1; row++)
        {
            if (counter == 5)
            {
                Draw.drawLine(left, lineY, right, lineY, this.darkColor);
                counter = 0;
            }
            else
            {
                Draw.drawLine(left, lineY, right, lineY, this.gridColor);
            }
            counter++;
            lineY += this.cellStep + 1;
        }
        int lineX = left + this.cellStep + 1;
        counter = 1;
        for (int col = 1; col <= this.columns - 1; col++)
        {
            if (counter == 5)
            {
                Draw.drawLine(lineX, top, lineX, bottom, this.darkColor);
                counter = 0;
            }
            else
            {
                Draw.drawLine(lineX, top, lineX, bottom, this.gridColor);
            }
            counter++;
            lineX += this.cellStep + 1;
        }
        Draw.graphics.setColor(this.gridColor);
        // The frame covers the inner rectangle exactly, so its right and bottom edges are at
        // innerX + innerWidth - 1 and innerY + innerHeight - 1.
        Draw.graphics.drawRect(left, top, this.innerWidth - 1, this.innerHeight - 1);
        // Cell content starts two pixels inside the board: one for the board border and one for
        // the frame.
        int cellY = this.boardY + 1 + 1;
        for (int row = 0; row < this.rows; row++)
        {
            int cellX = this.boardX + 1 + 1;
            for (int col = 0; col < this.columns; col++)
            {
                byte mark = this.marks[row][col];
                if (mark > 0 && cellX >= this.boardX && cellY >= this.boardY)
                    this.drawMark(cellX, cellY, mark - 1, 3);
                cellX += this.cellStep + 1;
            }
            cellY += this.cellStep + 1;
        }
        Draw.drawImage(this.images[4], this.rowClueX, this.rowClueY);
        // Markers move along the rulers with the cursor, rowStep or colStep pixels per row or
        // column.
        int rowMarkerY = this.rowClueY + this.cursorRow * this.rowStep;
        Draw.drawImage(this.images[6], this.rowClueX, rowMarkerY);
        Draw.drawImage(this.images[5], this.colClueX, this.colClueY);
        int colMarkerX = this.colClueX + this.cursorCol * this.colStep;
        Draw.drawImage(this.images[7], colMarkerX, this.colClueY);
        // clues of completed rows and columns are hidden
        int clueY = this.rowClueY;
        for (int row = 0; row < this.rows; row++)
        {
            byte count = this.rowClueLength[row];
            // Row clues are drawn from the last run leftwards, so they line up against the board.
            // Each step moves left by exactly clueCellWidth. For the 5-grid the three slots start
            // 48, 26 and 4 pixels into the ruler.
            int clueX = this.rowClueX + this.rowClueWidth - (this.clueCellWidth + 2);
            boolean rowDone = true;
            for (int col = 0; col < this.columns; col++)
            {
                byte mark = this.marks[row][col];
                byte cell = this.solution[row][col];
                // A line counts as complete once every filled solution cell has mark 1; crosses
                // are not checked. Its clues are then hidden.
                if (cell == 1 && mark != cell)
                {
                    rowDone = false;
                    break;
                }
            }
            if (!rowDone)
            {
                for (int k = count - 1; k >= 0; k--)
                {
                    byte clue = this.rowClues[row][k];
                    if (clueY >= this.boardY - 2)
                        this.drawClue(clueX, clueY + 2, clue);
                    clueX -= this.clueCellWidth - 2 + 2;
                }
            }
            // Each row of clues lines up with its grid row, one cell step plus one pixel apart.
            clueY += this.cellStep + 1;
        }
        int clueX = this.colClueX;
        for (int col = 0; col < this.columns; col++)
        {
            byte count = this.colClueLength[col];
            // Column clues stack upward from the bottom of the column ruler, one digit height plus
            // 2 apart. For the 5-grid they start 54, 28 and 2 pixels below the ruler top.
            int colY = this.colClueY + this.colClueHeight - (this.clueCellHeight + 2);
            boolean colDone = true;
            for (int row = 0; row < this.rows; row++)
            {
                byte mark = this.marks[row][col];
                byte cell = this.solution[row][col];
                if (cell == 1 && mark != cell)
                {
                    colDone = false;
                    break;
                }
            }
            if (!colDone)
            {
                for (int k = count - 1; k >= 0; k--)
                {
                    byte clue = this.colClues[col][k];
                    if (clueX >= this.boardX - 2)
                        this.drawClue(clueX + 2, colY, clue);
                    colY -= this.clueCellHeight + 2;
                }
            }
            // Each column of clues lines up with its grid column.
            clueX += this.cellStep + 1;
        }
    }

    /**
     * Draws clue value number as one digit frame of images[0]; runs are always at least 1, so the
     * first frame is digit 1.
     */
    private void drawClue(final int x,
                          final int y,
                          final int number)
    {
        Draw.drawRegion(this.images[0], x, y, (number - 1) * this.clueCellWidth, 0, this.clueCellWidth, this.clueCellHeight, 0);
    }

    /**
     * Cuts one frame out of the tile sheet: spriteRow picks the mark kind and spriteCol the
     * animation frame 0 to 3.
     */
    private void drawMark(final int x,
                          final int y,
                          final int spriteRow,
                          final int spriteCol)
    {
        Draw.drawRegion(this.images[1], x, y, spriteCol * this.tileWidth, spriteRow * this.tileHeight, this.tileWidth, this.tileHeight, 0);
    }

    /**
     * Draws a mark at the grid position of a cell, using the same origin and step as drawGrid so
     * the animation lands on the committed mark.
     */
    private void drawCellAt(final int col,
                            final int row,
                            final int spriteRow,
                            final int spriteCol)
    {
        int x = this.boardX + 1 + 1;
        int y = this.boardY + 1 + 1;
        this.drawMark(x + col * (this.cellStep + 1), y + row * (this.cellStep + 1), spriteRow, spriteCol);
    }

    /**
     * The cursor is placed two pixels before the cell's content corner, so its image covers the
     * lines around the cell.
     */
    private void drawCursor()
    {
        int x = this.boardX + 1 + this.cursorCol * (this.cellStep + 1);
        int y = this.boardY + 1 + this.cursorRow * (this.cellStep + 1);
        Draw.drawImage(this.images[2], x - 1, y - 1);
    }

    /**
     * Restores the full time budget and restarts the count toward the next time unit.
     */
    private void resetTimer()
    {
        this.elapsedTicks = 0;
        this.idleTicks = 0;
    }

    /**
     * All time goes through here, both the idle count in state 0 and the penalty drain in state 4,
     * so both the time-out and the warning can start from either.
     */
    private void addElapsed(final int time)
    {
        this.elapsedTicks += time;
        // Reaching 1800 ends the round in state 11, and then no warning is shown.
        if (this.elapsedTicks >= 1800)
        {
            this.state = 11;
            this.stateTicks = 0;
            App.music.select(4);
        }
        // one-time warning shortly before the time runs out
        else if (this.penalty <= 1 && !this.finishShown && this.elapsedTicks >= 1740)
        {
            this.finishShown = true;
            this.state = 5;
            this.stateTicks = 0;
            App.music.select(7);
        }
    }

    private void drawTimer()
    {
        // Penalty adds can push elapsedTicks past 1800 before state 11 takes over, so the shown
        // time is clamped at 0.
        int remaining = 1800 - this.elapsedTicks;
        if (remaining < 0)
            remaining = 0;
        final int shiftX = App.screenWidth - 240 >> 1;
        final int shiftY = App.screenHeight - 320 >> 1;
        Renderer.drawTime(shiftX + this.timerOffsetX, shiftY + this.timerOffsetY, remaining);
    }

    /**
     * Ends a solved round: switches to state 10, stores scores and time, and prepares the counters
     * of the result panel. It is called from state 1 of updateState and from state 0 of
     * drawScreen.
     */
    private void finishLevel()
    {
        this.state = 10;
        this.stateTicks = 0;
        // solvedBefore is read before the scores are stored. In updateState, 14 solved before
        // leads to the result pages.
        this.solvedBefore = Renderer.getSolved(Renderer.getChoice(0));
        Renderer.storeTime(this.recordSlot, this.elapsedTicks);
        // Score is the time left plus the size bonus. Example: a 10-grid solved at 600 gives 1200
        // + 500 = 1700; it is saved only if it beats the stored best.
        int score = 1800 - this.elapsedTicks;
        this.remainingBonus = score;
        switch (this.gridSize)
        {
            case 5:
            {
                score += 250;
                this.sizeBonus = 250;
                break;
            }
            case 10:
            {
                score += 500;
                this.sizeBonus = 500;
                break;
            }
            case 15:
            {
                score += 1000;
                this.sizeBonus = 1000;
                break;
            }
            default:
                break;
        }
        // The total line starts from the size bonus alone; the leftover time is then counted onto
        // it as bonusAccum, reaching the same 1700 as the score in the example above.
        this.totalScore = this.sizeBonus;
        if (score > Renderer.getBestScore(this.recordSlot))
            Renderer.setBestScore(this.recordSlot, score);
        if (Renderer.isNewRecord(this.recordSlot, this.elapsedTicks))
            Renderer.storeTime(this.recordSlot, this.elapsedTicks);
        // The result image follows the puzzle index, starting at resource 47.
        this.images[8] = ResourceLoader.loadImage(47 + this.recordSlot);
        this.resultShown = 0;
        this.animTicks = 0;
        this.bonusDone = false;
        this.bonusAccum = 0;
        // timeLeft is fixed for the time line on the panel, while timeToAdd is counted down into
        // bonusAccum by drawScreen.
        this.timeLeft = 1800 - this.elapsedTicks;
        this.timeToAdd = this.timeLeft;
        // Clearing input here keeps the key that finished the round from acting on the result
        // screen.
        Input.clearInput();
        Renderer.iconFrame = -1;
        App.music.select(3);
    }

}
