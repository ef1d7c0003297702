/*
 * Runs a sliding picture puzzle on a 5 by 4 grid as a MIDlet. Screens are built from the packed
 * integer table scrTab by getScreen, and every command or list choice goes through commandAction
 * into handleAction. handleAction then pushes and shows another screen, overlays one without
 * leaving the current, or runs a numbered action. On the puzzle screen moveTile changes tiles and
 * tileRot, redraw paints the offscreen hiresMap, and animate loops while hiresMap is non-null to
 * slide the moved tile and check for a win. Leaving that screen clears hiresMap and waits for
 * animate's notifyAll. Settings flags and the saved game are records 1 and 2 of one record store.
 */
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Vibrator;
import com.siemens.mp.io.File;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class PicturePuzzle extends MIDlet implements CommandListener {
    /**
     * Canvas of the current screen, created in getScreen and released by leaveScreen when
     * screenEntry says the container was a canvas.
     */
    private Canvas cv;
    /**
     * Three images loaded from resources named "0", "1" and "2"; the top byte of an item word
     * indexes them, and icons[2] is painted on screen 13.
     */
    private Image icons[];
    private List ls;
    private Form fm;
    /**
     * Runs parallel to the rows of ls: element k holds the action code that commandAction runs
     * when row k is selected.
     */
    private Vector listActions;
    /**
     * Remembered list choices, each packed as (screen or id << 8) | value, so a value must fit in
     * 8 bits.
     */
    private Vector selections;
    /**
     * Stack of screen numbers that the back action pops; screen 2 clears it.
     */
    private Vector hist;

    /**
     * Number of the screen being shown, -1 until the first showScreen.
     */
    private int cScr;
    /**
     * Table word of the last container built by getScreen; leaveScreen reads its low nibble to
     * know whether to release cv, fm or ls.
     */
    private int screenEntry;
    /**
     * Three settings loaded from record 1; flags[0] switches the backlight on or off.
     */
    private boolean flags[];
    private String root;
    /**
     * Folder name returned by navigatePath when going up, so the rebuilt file list can reselect
     * the folder just left.
     */
    private String selected;

    // Screen table: pairs of words. The low 4 bits of the first word select the item kind
    // (0 canvas, 1 form, 2 list, 3 command, 5 entry, 6 alert), the low 10 bits of the second
    // word give the screen the item belongs to.
    private int[] scrTab = {
            81920032, 1037,
            3858, 2,
            -16727611, 2,
            -16695099, 2050,
            -16727755, 1026,
            -16711675, 2050,
            -16760491, 2,
            16390, 4,
            213190, 5,
            0, 4105,
            335741299, 9,
            335675715, 9,
            671203715, 9,
            1342357635, 9,
            97, 15,
            -16777099, 15,
            33587491, 1039,
            6418, 10,
            50364451, 10,
            4914, 3,
            -16776987, 3,
            50364451, 3,
            7186, 8,
            -16629707, 1032,
            -16613019, 1032,
            50364451, 8,
            1042, 11,
            -16629675, 1035,
            -16629499, 1035,
            -16629579, 1035,
            50364451, 11,
            161, 14,
            147955, 14,
            50495763, 14,
            -16776747, 14
    };

    /**
     * Path prefix of the file browser, always ending in '/'; the empty string means the top list
     * of bundled pictures.
     */
    private String currentFolder;

    /**
     * True once a game has been saved or a save record was read with its first byte set.
     */
    private boolean hasSave;
    private boolean hint;
    /**
     * Mark mode: direction keys rotate a neighbour of the empty cell instead of sliding it.
     */
    private boolean marking;
    private boolean gameWon;
    /**
     * Index into diffTab, 0 to 2, taken from the list selection when screen 11 is left.
     */
    private int diff;
    /**
     * Picture source: first character 'R' for a bundled resource or 'F' for a file path, followed
     * by the name.
     */
    private String texSource;
    public static byte[] langData;
    /**
     * Pixels still left to slide for the moving tile: moveTile sets 20 and animate takes 4 off per
     * 50 ms tick, so a slide lasts five frames.
     */
    private int anim;
    /**
     * Row-major grid of 20 cells; each holds the home index of the piece in it, and -1 (0xff)
     * marks the empty cell.
     */
    private byte tiles[];
    /**
     * Orientation of the piece in each cell, from 0 to diffTab[diff] - 1; it selects the entry of
     * hiresTex and the row of rotmap.
     */
    private byte tileRot[];
    /**
     * 104 by 80 offscreen image of the board; setting it to null is what ends the animate loop.
     */
    private Image hiresMap;
    /**
     * Picture in up to four orientations: 0 plain, 1 mirrored horizontally, 2 mirrored vertically,
     * 3 both; only the ones diff needs are made.
     */
    private Image hiresTex[];
    /**
     * Cell indices of the last move, used by animate to repaint the slide between them.
     */
    private int emptyUI;
    private int moveUI;
    private Random rand = new Random(System.currentTimeMillis());
    /**
     * Number of orientations per difficulty: 1 means no rotation, 2 adds the horizontal mirror, 4
     * adds vertical and both.
     */
    private int[] diffTab = {1, 2, 4};
    /**
     * For each orientation, maps a piece's home cell to the cell where its picture lies in that
     * mirrored texture; for example row 1 sends piece 0 to cell 4, row 2 to cell 15 and row 3 to
     * cell 19.
     */
    private int[][] rotmap = {
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19},
            {4, 3, 2, 1, 0, 9, 8, 7, 6, 5, 14, 13, 12, 11, 10, 19, 18, 17, 16, 15},
            {15, 16, 17, 18, 19, 10, 11, 12, 13, 14, 5, 6, 7, 8, 9, 0, 1, 2, 3, 4},
            {19, 18, 17, 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0},
    };

    /**
     * Tries the device locale's language file first, then "en"; if neither loads the app is
     * destroyed, because every screen title is read from langData.
     */
    public PicturePuzzle() {
        loadLanguage(System.getProperty("microedition.locale"));
        if (langData == null) {
            loadLanguage("en");
            if (langData == null)
                destroyApp(true);
        }
        cScr = -1;
        hist = new Vector();
        selections = new Vector();


        // An icon that fails to load stays null; list entries then have no image and forms fall
        // back to text.
        icons = new Image[3];
        for (int i = 0; i < 3; i++) {
            try {
                icons[i] = Image.createImage("" + i);
            } catch (Exception ignored) {
            }
        }

        // 20 cells for the 5 by 4 grid used throughout.
        tiles = new byte[20];
        tileRot = new byte[20];
        currentFolder = "";
        selected = "";
    }

    /**
     * Reads record 2 in the layout saveGame writes: flag, 20 tiles, 20 rotations, difficulty byte,
     * UTF picture source. If the record is missing, d is null and the exception is swallowed, so
     * hasSave stays false and the fields keep their values.
     */
    private void loadGame() {
        byte[] d = loadRecord(2, 0);

        try {
            DataInputStream d1 = new DataInputStream(new ByteArrayInputStream(d));
            hasSave = d1.readBoolean();
            d1.read(tiles);
            d1.read(tileRot);
            diff = d1.readByte();
            texSource = d1.readUTF();
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes the same layout loadGame reads, and sets hasSave so a later new game asks before
     * replacing it.
     */
    private void saveGame() {
        hasSave = true;
        ByteArrayOutputStream d = new ByteArrayOutputStream();
        try {
            DataOutputStream d1 = new DataOutputStream(d);
            d1.writeBoolean(true);
            d1.write(tiles, 0, tiles.length);
            d1.write(tileRot, 0, tileRot.length);
            d1.writeByte(diff);
            d1.writeUTF(texSource);
        } catch (Exception ignored) {
        }

        saveRecord(d.toByteArray(), 2);
    }

    /**
     * The save is read before the menu appears so that handleAction action 3 already knows whether
     * to ask about continuing.
     */
    protected void startApp() {
        loadGame();

        flags = loadFlags(1, 3);
        if (flags[0])
            Light.setLightOn();
        else
            Light.setLightOff();

        showScreen(13);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean un) {
        notifyDestroyed();
    }

    /**
     * List selections take their action from listActions at the selected row; other commands carry
     * their action packed in the priority by getScreen. The 0x3fff mask drops the bits above 13
     * that only serve to vary the priority.
     */
    public void commandAction(Command command, Displayable s) {
        if (command == List.SELECT_COMMAND) {
            handleAction(((Integer) listActions.elementAt(ls.getSelectedIndex())).intValue() & 0x3fff, false);
        } else {
            handleAction(command.getPriority() & 0x3fff, (command.getCommandType() == Command.BACK));
        }
    }

    /**
     * Linear search comparing the id stored above the low 8 bits; returns -1 when absent.
     */
    private int findSelection(int id) {
        for (int i = 0; i < selections.size(); i++) {
            if ((((Integer) selections.elementAt(i)).intValue() >>> 8) == id) return i;
        }
        return -1;
    }

    /**
     * Replaces an existing entry for the id rather than adding a second; for example id 8 with
     * extra 1 stores 0x801.
     */
    private void putSelection(int id, int extra) {
        int value = (id << 8) | extra;
        int index = findSelection(id);
        if (index == -1) {
            selections.addElement(new Integer(value));
        } else {
            selections.setElementAt(new Integer(value), index);
        }
    }

    /**
     * Returns 0 when the id was never stored, which the callers treat as the first row.
     */
    private int getSelection(int id) {
        int index = findSelection(id);
        if (index == -1) return 0;
        return ((Integer) selections.elementAt(index)).intValue() & 0xff;
    }

    public void pushScreen(int i) {
        hist.addElement(new Integer(i));
    }

    /**
     * Throws if the stack is empty, since lastElement needs at least one element.
     */
    private int popScreen() {
        int r = ((Integer) hist.lastElement()).intValue();
        hist.removeElement(hist.lastElement());
        return r;
    }

    /**
     * leaveScreen must run before cScr changes, because it switches on the screen being left.
     */
    public void showScreen(int n) {
        leaveScreen();
        cScr = n;
        updateScreen();
    }

    /**
     * Every table pair whose target has n in its low 10 bits adds to the result, in table order,
     * so a container word must come before its commands and items. For example the pair 3858, 2
     * has low nibble 2, a list; the next nibble is 1, IMPLICIT; bits 8 and up give title string
     * 15.
     */
    private Displayable getScreen(int n) {
        Displayable d = null;
        boolean listScreen = false;

        for (int i = 0; i < scrTab.length; i += 2) {
            int entry = scrTab[i];
            int target = scrTab[i + 1];

            if (n != (target & 0x3ff)) continue;


            switch (entry & 0xf) {
                case 0:
                    // The canvas gets the word's top bits and a value made of the target flag bits
                    // 10 to 13 plus a 10-bit field of the word.
                    cv = new PuzzleCanvas(this, entry >>> 14, (target & (0xf << 10)) | ((entry >> 4) & 0x3ff));
                    d = cv;
                    d.setCommandListener(this);
                    screenEntry = entry;
                    break;

                case 1:
                    fm = new Form(PuzzleCanvas.readString((entry >> 4) & 0x3ff));
                    d = fm;
                    d.setCommandListener(this);
                    screenEntry = entry;
                    break;

                case 2:
                    listScreen = true;

                    int listType = 0;
                    switch ((entry >> 4) & 0xf) {
                        case 1:
                            listType = List.IMPLICIT;
                            break;
                        case 2:
                            listType = List.EXCLUSIVE;
                            break;
                        case 3:
                            listType = List.MULTIPLE;
                            break;
                    }
                    ls = new List(PuzzleCanvas.readString((entry >> 8) & 0x3ff), listType);
                    listActions = new Vector();
                    d = ls;
                    d.setCommandListener(this);
                    screenEntry = entry;
                    break;

                case 3:
                    // The priority packs the action the command will run: bits 14 and up from
                    // entry >>> 25, bits 10 to 13 from the target, low 10 bits from entry bits 14
                    // to 23. For example 50364451 (0x3008023) gives title string 2, bit 24 set so
                    // BACK, and priority 0x4002, which commandAction masks to action 2.
                    d.addCommand(new Command(PuzzleCanvas.readString((entry >> 4) & 0x3ff), ((entry >> 24) & 1) == 1 ? Command.BACK : Command.SCREEN, (((entry >>> 25) << 14) | (target & (0xf << 10)) | ((entry >> 14) & 0x3ff))));
                    break;

                case 5:
                    // A top byte of 0xff means the item has no icon.
                    Image icon = null;
                    if ((entry >>> 24) != 0xff) {
                        icon = icons[entry >>> 24];
                    }
                    // fm or ls tells which container this screen built, because leaveScreen nulls
                    // the one it released.
                    if (fm != null) {
                        if (icon != null) {
                            fm.append(icon);
                        } else {
                            fm.append(PuzzleCanvas.readString((entry >> 4) & 0x3ff));
                        }
                    } else if (ls != null) {
                        ls.append(PuzzleCanvas.readString((entry >> 4) & 0x3ff), icon);
                        // The row's action is bits 14 to 23 of the word plus the target's flag
                        // bits, so a row can push or overlay another screen.
                        listActions.addElement(new Integer(((entry >> 14) & 0x3ff) | (target & (0xf << 10))));
                    }
                    break;

                case 6:
                    Alert al = new Alert(PuzzleCanvas.readString((entry >> 4) & 0x3ff));
                    // Screen 4's text gets a fixed line appended.
                    if (n == 4) {
                        al.setString(PuzzleCanvas.readString((entry >> 14) & 0x3ff) + "\n" + "1.5 SLG 1");
                    } else {
                        al.setString(PuzzleCanvas.readString((entry >> 14) & 0x3ff));
                    }
                    // The top byte times 50 gives the timeout in milliseconds; 0 means the alert
                    // stays until dismissed.
                    if ((entry >>> 24) * 50 == 0) {
                        al.setTimeout(Alert.FOREVER);
                    } else {
                        al.setTimeout((entry >>> 24) * 50);
                    }
                    d = al;
                    break;
            }
        }

        // Implicit lists reopen on the row remembered for this screen; an index past the end is
        // ignored.
        if (listScreen) {
            if (((screenEntry >> 4) & 0xf) == 1) {
                try {
                    ls.setSelectedIndex(getSelection(n), true);
                } catch (Exception ignored) {
                }
            }
        }

        return d;
    }

    /**
     * Shows screen n over the current one without leaveScreen and without changing cScr, so the
     * current screen's state stays as it was.
     */
    private void displayScreen(int n) {
        Display.getDisplay(this).setCurrent(getScreen(n));
    }

    /**
     * Starts from the solved layout with cell 19 empty and makes 200 random moves of the empty
     * cell, so the result is always reachable by legal slides. Each cell also gets a random
     * orientation below diffTab[diff]; for diff 0 every rotation is 0.
     */
    private void shuffleTiles() {
        for (int i = 0; i < 20; i++) {
            tiles[i] = (byte) i;
            tileRot[i] = (byte) ((rand.nextInt() & 0xff) % diffTab[diff]);
        }
        tiles[19] = (byte) 0xff;
        int x = 4;
        int y = 3;
        for (int i = 0; i < 200; i++) {
            int d = (rand.nextInt() & 0xff) % 4;
            switch (d) {
                case 0:
                    if (y > 0) {
                        tiles[y * 5 + x] = tiles[(y - 1) * 5 + x];
                        y--;
                    }
                    break;
                case 1:
                    if (y < 3) {
                        tiles[y * 5 + x] = tiles[(y + 1) * 5 + x];
                        y++;
                    }
                    break;
                case 2:
                    if (x > 0) {
                        tiles[y * 5 + x] = tiles[y * 5 + x - 1];
                        x--;
                    }
                    break;
                case 3:
                    if (x < 4) {
                        tiles[y * 5 + x] = tiles[y * 5 + x + 1];
                        x++;
                    }
                    break;
            }
            // Marks the empty cell's new place; when a move was blocked the position is unchanged
            // and this rewrites the same cell.
            tiles[y * 5 + x] = (byte) 0xff;
        }
    }

    /**
     * Image.createImage(width, height) gives a mutable image, so the copy can be mirrored without
     * touching hiresTex[0].
     */
    private Image copyImage(Image i) {
        Image i2 = Image.createImage(i.getWidth(), i.getHeight());
        i2.getGraphics().drawImage(i, 0, 0, 0);
        return i2;
    }

    /**
     * Reads the whole file into memory and decodes it as an image.
     */
    private Image loadImageFile(String fileName) throws Exception {
        File f = new File();
        int id = f.open(fileName);
        byte[] buf = new byte[f.length(id)];
        f.read(id, buf, 0, buf.length);
        f.close(id);
        return Image.createImage(buf, 0, buf.length);
    }

    /**
     * For ".." drops the last folder from currentFolder and returns its name so the list can
     * reselect it; any other name is appended with a slash and "" is returned. For example
     * "/pictures/a/b/" scans back from the 'b' to the '/' at index 11, returns "b" and leaves
     * "/pictures/a/".
     */
    private String navigatePath(String folderName) {
        if (folderName.equals("..")) {
            if (currentFolder == "/pictures/") {
                currentFolder = "";
                return "";
            }
            int i = currentFolder.length() - 2;
            while (i > 0) {
                if (currentFolder.charAt(i) == '/') {
                    String folder = currentFolder.substring(i + 1, currentFolder.length() - 1);
                    currentFolder = currentFolder.substring(0, i + 1);
                    return folder;
                }
                i--;
            }
            // No slash was found after index 0, so the browser goes back to the bundled picture
            // list.
            if (i < 1) {
                currentFolder = "";
            }
            return "";
        }

        currentFolder += (folderName + "/");
        return "";
    }

    /**
     * Builds the screen for cScr, applies that screen's own setup, and only then makes it current.
     */
    private void updateScreen() {
        Displayable d = getScreen(cScr);

        switch (cScr) {
            case 2:
                // Selection 8 is reset to 0, which screen 9 reads as "load the saved game", so it
                // must be set to 1 again before a new game.
                putSelection(8, 0);
                hist.removeAllElements();
                break;

            case 3:
                // The settings list shows the stored flags.
                ls.setSelectedFlags(flags);
                break;

            // Puzzle screen: the grid comes from the save when selection 8 is 0, otherwise from a
            // fresh shuffle.
            case 9: {
                if (getSelection(8) == 0) {
                    loadGame();
                } else {
                    shuffleTiles();
                }
                hiresMap = Image.createImage(104, 80);
                hint = false;
                marking = false;
                gameWon = false;
                // Starts the canvas as a thread; leaveScreen later waits for animate's notifyAll,
                // which comes only after hiresMap becomes null.
                new Thread((Runnable) d).start();
                try {
                    hiresTex = new Image[4];

                    Image tex;
                    if (texSource.charAt(0) == 'R') {
                        tex = Image.createImage(texSource.substring(1));
                    } else {
                        tex = loadImageFile(texSource.substring(1));
                    }

                    hiresTex[0] = Image.createImage(100, 80);
                    // The picture is centred on the 100 by 80 board; larger pictures are cropped
                    // equally on both sides.
                    hiresTex[0].getGraphics().drawImage(tex, (101 - tex.getWidth()) / 2, (80 - tex.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

                    if (diff > 0) {
                        hiresTex[1] = copyImage(hiresTex[0]);
                        com.siemens.mp.ui.Image.mirrorImageHorizontally(hiresTex[1]);
                    }

                    if (diff > 1) {
                        hiresTex[2] = copyImage(hiresTex[0]);
                        com.siemens.mp.ui.Image.mirrorImageVertically(hiresTex[2]);

                        hiresTex[3] = copyImage(hiresTex[0]);
                        com.siemens.mp.ui.Image.mirrorImageVertically(hiresTex[3]);
                        com.siemens.mp.ui.Image.mirrorImageHorizontally(hiresTex[3]);
                    }
                } catch (Exception x) {
                    // Any failure loading or mirroring the picture goes to screen 15 instead; that
                    // showScreen runs leaveScreen for screen 9, which stops the animation again.
                    showScreen(15);
                    return;
                }
                // Checked before the first paint so a save that is already solved opens showing
                // the won picture.
                isSolved();
                redraw();
            }
            break;

            case 10:
                try {
                    // The top level lists a row that opens the pictures folder (action 15) and
                    // three bundled pictures (action 13).
                    if (currentFolder == "") {
                        ls.append(PuzzleCanvas.readString(9), Image.createImage("3"));
                        listActions.addElement(new Integer(15));
                        ls.append("abc.png", Image.createImage("5"));
                        listActions.addElement(new Integer(13));
                        ls.append("tut.png", Image.createImage("5"));
                        listActions.addElement(new Integer(13));
                        ls.append("rose.png", Image.createImage("5"));
                        listActions.addElement(new Integer(13));
                    } else {
                        // Inside a folder, ".." comes first, then subfolders and .png files, all
                        // with action 14; other files are skipped.
                        ls.append("..", Image.createImage("6"));
                        listActions.addElement(new Integer(14));
                        String tempD[] = File.list(currentFolder);
                        for (int i = 0; i < tempD.length; i++) {
                            if (File.isDirectory(currentFolder + tempD[i])) {
                                ls.append(tempD[i], Image.createImage("4"));
                                listActions.addElement(new Integer(14));
                            } else if (tempD[i].indexOf(".png") != -1) {
                                ls.append(tempD[i], Image.createImage("5"));
                                listActions.addElement(new Integer(14));
                            } else {
                                continue;
                            }
                            // reselect the folder we came back from
                            if (tempD[i].equals(selected) && !selected.equals("")) {
                                ls.setSelectedIndex(ls.size() - 1, true);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failed file listing leaves the rows built so far.
                    break;
                }
                break;
        }

        // d is null when no table pair names cScr.
        if (d != null) {
            Display.getDisplay(this).setCurrent(d);
        }
    }

    /**
     * Saves what the screen being left holds, then releases the container named by screenEntry.
     */
    private void leaveScreen() {
        switch (cScr) {
            case 3: {
                // Settings are written to record 1 and applied to the backlight as soon as the
                // screen is left.
                ls.getSelectedFlags(flags);
                saveFlags(flags, 1);
                if (flags[0])
                    Light.setLightOn();
                else
                    Light.setLightOff();
            }
            break;

            case 9:
                synchronized (this) {
                    // Clearing hiresMap makes animate leave its loop; wait() then blocks until
                    // animate calls notifyAll, so the textures are not used after this.
                    hiresMap = null;
                    hiresTex = null;
                    try {
                        wait();
                    } catch (Exception ignored) {
                    }
                }
                break;

            case 11:
                // The difficulty is the row chosen on screen 11.
                diff = ls.getSelectedIndex();
                break;
        }
        switch (screenEntry & 0xf) {
            case 0:
                cv = null;
                break;
            case 1:
                fm = null;
                break;
            case 2:
                // Only implicit lists remember their row per screen.
                if (((screenEntry >> 4) & 0xf) == 1) {
                    putSelection(cScr, ls.getSelectedIndex());
                }
                ls = null;
                listActions = null;
                break;
        }
    }

    /**
     * Bit 0x400 pushes the current screen and goes to the target, bit 0x800 overlays the target
     * without leaving, and anything else is a numbered action below.
     */
    public void handleAction(int action, boolean back) {
        if ((action & 0x400) != 0) {
            pushScreen(cScr);
            showScreen(action & 0x3ff);
        } else if ((action & 0x800) != 0) {
            displayScreen(action & 0x3ff);
        } else {
            switch (action & 0x3ff) {
                case 1:
                    destroyApp(true);
                    break;

                case 3:
                    pushScreen(cScr);
                    // With a save on record the player is asked first (screen 8); otherwise
                    // selection 8 is set to 1 so screen 9 shuffles instead of loading.
                    if (hasSave) {
                        showScreen(8);
                    } else {
                        putSelection(8, 1);
                        showScreen(10);
                    }
                    break;

                // Saves and then, like action 11, returns to the menu.
                case 7:
                    saveGame();
                    // falls through
                case 11:
                    showScreen(2);
                    break;

                // Shows the solved layout as a hint; the next key press in keyPressed hides it.
                case 8:
                    hint = true;
                    anim = 0;
                    redraw();
                    cv.repaint();
                    break;

                case 9:
                    // Releases the overlay screen, then sets cScr to 9 so showScreen's leaveScreen
                    // tears the puzzle down and stops the animation before the menu appears.
                    leaveScreen();
                    cScr = 9;
                    showScreen(2);
                    break;

                case 10:
                    // Releases the overlay and returns to the still-running puzzle canvas; cv
                    // survives because screenEntry now describes the overlay's container, not the
                    // canvas.
                    leaveScreen();
                    cScr = 9;
                    Display.getDisplay(this).setCurrent(cv);
                    break;

                case 12:
                    hint = false;
                    redraw();
                    cv.repaint();
                    break;

                case 13:
                    // The list text itself is the resource name of the bundled picture.
                    texSource = 'R' + ls.getString(ls.getSelectedIndex());
                    showScreen(11);
                    break;

                case 14:
                    try {
                        if (!ls.getString(ls.getSelectedIndex()).equals("..")) {
                            boolean isDirectory = File.isDirectory(currentFolder
                                    + ls.getString(ls.getSelectedIndex()));
                            if (isDirectory) {
                                selected = navigatePath(ls.getString(ls
                                        .getSelectedIndex()));
                            } else {
                                File x = new File();
                                int id = x.open(currentFolder + ls.getString(ls.getSelectedIndex()));
                                int size = x.length(id);
                                x.close(id);
                                // Pictures over 4200 bytes are refused with screen 15 shown over
                                // the browser, which stays current.
                                if (size > 4200) {
                                    displayScreen(15);
                                    return;
                                }
                                texSource = 'F' + currentFolder
                                        + ls.getString(ls.getSelectedIndex());
                                showScreen(11);
                                break;
                            }
                        } else {
                            selected = navigatePath(ls.getString(ls
                                    .getSelectedIndex()));
                        }
                        // Rebuilds the browser for the new folder; leaveScreen releases the old
                        // list first.
                        showScreen(10);
                    } catch (Exception e) {
                        displayScreen(15);
                    }
                    break;

                case 15:
                    // Entering the pictures folder clears selected so no row is preselected.
                    currentFolder = "/pictures/";
                    selected = "";
                    showScreen(10);
                    break;

                default:
                    // Back commands and action 2 pop the history, forgetting this screen's
                    // remembered row.
                    if (back || action == 2) {
                        putSelection(cScr, 0);
                        // Clearing the list-type nibble keeps leaveScreen from storing the row
                        // again, so the 0 just stored stays.
                        screenEntry = screenEntry & ~(0xf << 4);
                        showScreen(popScreen());
                    }
                    break;
            }
        }
    }

    /**
     * Each tick clears the empty and moving cells and draws the piece now in emptyUI, offset back
     * toward moveUI by the distance still to go. For example when emptyUI - moveUI is 1 the piece
     * starts at moveUI and mx grows by 4, 8, up to 20, ending on emptyUI.
     */
    public void animate() {
        switch (cScr) {
            case 9:
                while (hiresMap != null) {
                    if (anim > 0) {
                        anim -= 4;
                        Graphics g = hiresMap.getGraphics();
                        drawEmptyCell(g, 1 + (emptyUI % 5) * 20, (emptyUI / 5) * 20);
                        drawEmptyCell(g, 1 + (moveUI % 5) * 20, (moveUI / 5) * 20);
                        int mx = (moveUI % 5) * 20;
                        int my = (moveUI / 5) * 20;
                        int offset = 20 - anim;
                        switch (emptyUI - moveUI) {
                            case -1:
                                mx -= offset;
                                break;
                            case 1:
                                mx += offset;
                                break;
                            case -5:
                                my -= offset;
                                break;
                            case 5:
                                my += offset;
                                break;
                        }
                        // The piece is taken from emptyUI because moveTile has already moved the
                        // data; only the picture lags behind.
                        drawTile(g, 1 + mx, my, tiles[emptyUI], tileRot[emptyUI]);
                        g.setClip(1, 0, 100, 80);
                        cv.repaint();
                        // The win check runs once per slide, after its last frame.
                        if (anim <= 0)
                            if (isSolved()) {
                                Vibrator.triggerVibrator(200);
                                redraw();
                                cv.repaint();
                            }
                    }
                    try {
                        Thread.sleep(50);
                    } catch (Exception ignored) {
                    }
                }
                // Wakes leaveScreen, which is waiting for the loop to end.
                synchronized (this) {
                    notifyAll();
                }
        }
    }

    public void keyReleased(int key) {
    }

    public void keyPressed(int key) {
        switch (cScr) {
            case 9:
                // Keys are ignored during a slide and after a win.
                if (anim > 0 || gameWon) {
                    return;
                }
                if (hint) {
                    hint = false;
                    redraw();
                    cv.repaint();
                    return;
                }
                // Each direction key moves the neighbour on the opposite side into the empty cell;
                // for example KEY_NUM8 calls moveTile(0, 1), so the piece above the empty cell
                // slides down.
                switch (key) {
                    case -60:
                    case Canvas.KEY_NUM8:
                        moveTile(0, 1);
                        break;
                    case -62:
                    case Canvas.KEY_NUM6:
                        moveTile(1, 0);
                        break;
                    case -59:
                    case Canvas.KEY_NUM2:
                        moveTile(0, -1);
                        break;
                    case -61:
                    case Canvas.KEY_NUM4:
                        moveTile(-1, 0);
                        break;
                    case Canvas.KEY_NUM5:
                        // Mark mode only makes sense when pieces can be rotated.
                        if (diff > 0) {
                            marking = !marking;
                            redraw();
                            cv.repaint();
                        }
                        break;

                    case -12:
                        anim = 0;
                        // Shows screen 14 over the puzzle without leaveScreen, so the animation
                        // thread keeps running.
                        cScr = 14;
                        Display.getDisplay(this).setCurrent(getScreen(cScr));
                        break;
                }
                break;
        }
    }

    /**
     * The puzzle counts as solved only when every orientation is 0 and every non-empty cell holds
     * its own index.
     */
    private boolean isSolved() {
        // check if all rotations are correct
        for (int i = 0; i < tileRot.length; i++)
            if (tileRot[i] != 0)
                return false;
        for (int i = 0; i < tiles.length; i++)
            if (tiles[i] != -1 && tiles[i] != i)
                return false;
        // solved: mark as won and fill in the missing tile
        gameWon = true;
        // Filling all cells with their own index puts piece 19 into the empty cell, completing the
        // picture.
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = (byte) i;
        }
        return true;
    }

    /**
     * Finds the empty cell, then acts on the neighbour at empty - x - 5y. In mark mode the
     * direction is flipped, so the key picks the neighbour on the pressed side and cycles its
     * orientation instead of sliding it.
     */
    private void moveTile(int x, int y) {
        int empty = -1;
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i] == -1) {
                empty = i;
            }
        }
        if (marking) {
            x = -x;
            y = -y;
        }
        emptyUI = empty;
        moveUI = empty - x - y * 5;
        // check if we're not out of bounds
        x = (empty % 5) - x;
        y = (empty / 5) - y;

        if (x < 0 || x >= 5 || y < 0 || y >= 4) {
            return;
        }

        if (marking) {
            tileRot[moveUI] = (byte) ((tileRot[moveUI] + 1) % diffTab[diff]);
            redraw();
            cv.repaint();
        } else {
            // move
            int index = x + y * 5;
            // The orientation moves with the piece, and the new empty cell gets orientation 0.
            tiles[empty] = tiles[index];
            tileRot[empty] = tileRot[index];
            tiles[index] = (byte) -1;
            tileRot[index] = 0;
            // The final layout is painted first; animate then repaints just the two cells frame by
            // frame.
            redraw();
            anim = 20;
        }
    }

    /**
     * Clips to the 20 by 20 cell and draws the whole texture shifted so the wanted source cell
     * lands in it. For example rot 1 and index 0 use rotmap cell 4, so the image is drawn 80
     * pixels to the left.
     */
    private void drawTile(Graphics g, int drawX, int drawY, int index, int rot) {
        if (index == -1) return;
        g.setClip(drawX, drawY, 20, 20);
        int mapX = rotmap[rot][index] % 5;
        int mapY = rotmap[rot][index] / 5;
        drawX -= mapX * 20;
        drawY -= mapY * 20;
        g.drawImage(hiresTex[rot], drawX, drawY, Graphics.TOP | Graphics.LEFT);
    }

    private void drawEmptyCell(Graphics g, int x, int y) {
        g.setColor(0xffffff);
        g.fillRect(x, y, 20, 20);
    }

    /**
     * Draws a black line at x = 0 and paints the board in the 100 by 80 area beside it. The hint
     * shows pieces 0 to 18 unrotated with the last cell blank; a win shows the whole picture with
     * string 30 in a box centred at x = 51.
     */
    private void redraw() {
        Graphics g = hiresMap.getGraphics();
        g.setClip(0, 0, 101, 80);
        g.setColor(0);
        g.drawLine(0, 0, 0, 79);

        g.setClip(1, 0, 100, 80);
        g.setColor(0xffffff);
        g.fillRect(1, 0, 100, 80);

        if (gameWon || hint) {
            int index = 0;
            if (hint) {
                for (int i = 0; i < 20 - 1; i++) {
                    drawTile(g, 1 + (i % 5) * 20, (i / 5) * 20, index++, 0);
                }
            } else {
                g.drawImage(hiresTex[0], 1, 0, Graphics.TOP | Graphics.LEFT);
            }
            if (!hint) {
                int textWidth = Font.getDefaultFont().stringWidth(PuzzleCanvas.readString(30)) + 10;
                g.fillRect(1 + (101 - textWidth) / 2, 30, textWidth, 20);
                g.setColor(0);
                g.drawRect(1 + (101 - textWidth) / 2, 30, textWidth, 20);
                g.drawString(PuzzleCanvas.readString(30), 51, 34, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            int index = 0;
            for (int y = 0; y < 4; y++) {
                for (int x = 0; x < 5; x++) {
                    int drawX = x * 20;
                    int drawY = y * 20;
                    byte tile = tiles[index];
                    byte rot = tileRot[index];
                    if (tile != -1) {
                        drawTile(g, 1 + drawX, drawY, tile, rot);
                    } else if (marking) {
                        g.setClip(1 + drawX, drawY, 20, 20);
                        g.setColor(0);
                        g.drawString("M", 1 + 20 / 2 + drawX, drawY + 5, Graphics.TOP | Graphics.HCENTER);
                    }
                    index++;
                }
            }
            // The clip is reset because animate draws straight into hiresMap afterwards.
            g.setClip(1, 0, 100, 80);
        }
    }

    /**
     * Screen 13 shows icons[2] as a full picture; screen 9 shows the offscreen board.
     */
    public void paintScreen(Graphics g) {
        switch (cScr) {
            case 13:
                g.drawImage(icons[2], 0, 0, 0);
                break;

            case 9:
                g.drawImage(hiresMap, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
        }
    }

    /**
     * A stored byte of 0 means true; when the store or record is missing every flag defaults to
     * true.
     */
    private boolean[] loadFlags(int n, int am) {
        boolean[] f = new boolean[am];

        try {
            RecordStore recStore = RecordStore.openRecordStore("PicturePuzzle", false);
            byte[] d = recStore.getRecord(n);
            for (int i = 0; i < am; i++) {
                if (d[i] == 0) f[i] = true;
            }
            recStore.closeRecordStore();
        } catch (Exception ex) {
            for (int i = 0; i < am; i++) {
                f[i] = true;
            }
        }
        return f;
    }

    /**
     * Stores each flag as 0 for true and 1 for false, the reverse of what loadFlags reads.
     */
    private void saveFlags(boolean[] f, int n) {
        byte[] d = new byte[f.length];
        for (int i = 0; i < f.length; i++) {
            d[i] = (f[i]) ? (byte) 0 : (byte) 1;
        }

        try {
            RecordStore recStore = RecordStore.openRecordStore("PicturePuzzle", true);
            // Record ids start at 1, so one-byte records are added until record n exists and
            // setRecord can replace it.
            while (recStore.getNumRecords() < n) {
                recStore.addRecord(d, 0, 1);
            }
            recStore.setRecord(n, d, 0, d.length);
            recStore.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns null when the store or record is missing.
     */
    private byte[] loadRecord(int n, int am) {
        byte[] d = null;

        try {
            RecordStore recStore = RecordStore.openRecordStore("PicturePuzzle", false);
            d = recStore.getRecord(n);
            recStore.closeRecordStore();
        } catch (Exception ignored) {
        }
        return d;
    }

    /**
     * Adds one-byte records until record n exists; for example an empty store with n = 2 gets two
     * records, then record 2 is overwritten.
     */
    private void saveRecord(byte[] d, int n) {
        try {
            RecordStore recStore = RecordStore.openRecordStore("PicturePuzzle", true);
            while (recStore.getNumRecords() < n) {
                recStore.addRecord(d, 0, 1);
            }
            recStore.setRecord(n, d, 0, d.length);
            recStore.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    /**
     * The file begins with a two-byte little-endian length that counts those two bytes; (b + 256)
     * % 256 makes each byte unsigned. For example bytes 0x10, 0x01 give 272 - 2 = 270 bytes of
     * text.
     */
    private void loadLanguage(String s) {
        try {
            InputStream i = Connector.openInputStream("resource:" + s + ".lng");
            byte[] b = new byte[2];
            i.read(b, 0, 2);

            int l = ((((b[1] + 256) % 256) << 8) | ((b[0] + 256) % 256)) - 2;

            byte[] rt = new byte[l];
            // langData is set only when one read returns the full length, so a short read leaves
            // it unchanged.
            if (i.read(rt) == l) {
                langData = rt;
            }
            i.close();
        } catch (Exception ignored) {
        }
    }
}
