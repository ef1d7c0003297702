/*
 * Plays the PicturePuzzle MIDlet in MicroEmulator's headless runner the way a player would. Each
 * test starts the MIDlet, sends key presses and command actions through the emulator's display
 * access, and reads the MIDlet's private fields by reflection to check the board, rotations and
 * flags. The helpers first wait for the wanted screen (screen, until), then for the event thread
 * to drain (idle), so each step acts on the state the previous one left. The shared state is the
 * running midlet and the emulator log, where the backlight and vibrator lines are looked for.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

/** Plays PicturePuzzle in MicroEmulator (headless, RecordStore in memory) as a player would. */
public class PicturePuzzleTest {

    /**
     * Raw key codes of the siemens device: SELECT chooses a list entry, RED opens the Leave game
     * screen during play, and UP, LEFT and RIGHT are the joystick directions.
     */
    private static final int SELECT = -5, RED = -12, UP = -59, LEFT = -61, RIGHT = -62;

    /**
     * A fresh folder for each test, which setUp makes the phone's root, so every test starts with
     * no pictures on the phone.
     */
    @Rule
    public TemporaryFolder phone = new TemporaryFolder();

    /**
     * Set by start(MIDlet) and replaced after a restart; every helper reads the display and the
     * fields of this instance.
     */
    private MIDlet midlet;
    /**
     * Filled from emulator threads by the appender, so every read and write synchronizes on the
     * list itself.
     */
    private final ArrayList<String> log = new ArrayList<>();

    @Before
    public void setUp() {
        // The Logger is static, so appenders left by earlier tests would still collect messages;
        // only this test's list may receive them.
        Logger.removeAllAppenders();
        Logger.addAppender(e -> { synchronized (log) { log.add(e.getMessage()); } });
        // Must be set before start: the File stub resolves phone paths against this folder, so the
        // phone's /pictures/ is pictures/ inside it.
        System.setProperty("siemens.fs", phone.getRoot().getPath());
    }

    // --- the jobs

    @Test
    public void startShowsTheStartScreenThenTheMainMenuAtAKey() throws Exception {
        start();
        // These are the entries of the main menu, reached by start after key 5 leaves the start
        // screen.
        assertEquals(Arrays.asList("Play", "Help", "Settings", "About", "Exit"), entries());
    }

    @Test
    public void helpAndAbout() throws Exception {
        start();
        select("Help");
        assertTrue(screen("Help") instanceof Alert);
        command("OK");
        select("About");
        // About is an Alert whose text ends with the version line.
        assertTrue(((Alert) screen("About")).getString().endsWith("\n1.5 SLG 1"));
    }

    @Test
    public void backlightSettingIsAppliedAndKeptAfterExitAndRestart() throws Exception {
        start();
        // The backlight setting is on at first start, so the light is switched on.
        assertTrue(logged("Light: on"));
        select("Settings");
        // Entry 0 of Settings is the backlight switch; SELECT toggles it, and Back returns to the
        // main menu, where the light goes off.
        assertTrue(((List) screen("Settings")).isSelected(0));
        key(SELECT);
        command("Back");
        screen("PicturePuzzle");
        assertTrue(logged("Light: off"));

        // exitAndRestart clears the log, so this line must come from the new start reading the
        // stored setting.
        exitAndRestart();
        assertTrue(logged("Light: off"));
        select("Settings");
        assertFalse(((List) screen("Settings")).isSelected(0));
    }

    @Test
    public void newGameWithABuiltInPicture() throws Exception {
        newGame("rose.png", "Normal");
        // The picture's origin: R plus the resource name for a built-in picture, F plus the phone
        // path for one from the file system.
        assertEquals("Rrose.png", field("texSource"));
        // Difficulty index as the tests use it: Easy 0, Normal 1, Hard 2.
        assertEquals(1, field("diff"));
        // Sorting a copy leaves the live board alone; a shuffled board must hold tiles 0 to 18
        // once each plus the gap -1, which sorted is exactly home(0).
        byte[] board = board().clone();
        Arrays.sort(board);
        assertArrayEquals(home(0), board);
        assertFalse((Boolean) field("gameWon"));
    }

    @Test
    public void newGameWithAPictureFromThePhone() throws Exception {
        picture("sub/mine.png");
        // From the picture list: My pictures, then folder sub, then the file, then the difficulty.
        newGame("My pictures", "sub", "mine.png", "Easy");
        assertEquals("F/pictures/sub/mine.png", field("texSource"));
        // The test picture's red equals x, so red 99 at x 99 shows the phone picture's own pixels
        // in the first hiresTex image.
        assertEquals(99, red(((Object[]) field("hiresTex"))[0], 99));
    }

    @Test
    public void aSlideMovesATileAndASolvedBoardVibratesAndShowsThePicture() throws Exception {
        newGame("abc.png", "Easy");
        // Gap at cell 18 with tile 18 in cell 19, so sliding that tile left into the gap solves
        // the board.
        lay(home(18));
        press(LEFT);
        // Only the key press is sent; the board is already home(19) right after it.
        assertArrayEquals(home(19), board());
        // The win takes effect later than the slide, so the test polls the log for the vibrator
        // line instead of asserting at once.
        until(() -> logged("Vibrator: 200 ms"));
        assertTrue((Boolean) field("gameWon"));
        // Once the board is won, the gap cell holds tile 19, completing the picture.
        assertEquals(19, board()[19]);
    }

    @Test
    public void mirrorModeFlipsTheTileNextToTheGap() throws Exception {
        picture("mine.png");
        newGame("My pictures", "mine.png", "Normal");
        lay(home(0));
        // Key 5 switches mirror mode on for the tile moves that follow.
        key(Canvas.KEY_NUM5);
        assertEquals(0, red(field("hiresMap"), 21));
        // In mirror mode, key 6 turns the tile right of the gap (cell 1) a step and redraws it in
        // hiresMap, without moving it, as the next lines check.
        key(Canvas.KEY_NUM6);
        assertEquals(1, rotation()[1]);
        assertEquals(19, red(field("hiresMap"), 21));
        assertArrayEquals(home(0), board());
        // Key 5 again leaves mirror mode, so key 4 slides tile 1 left into the gap and cell 1
        // becomes the gap.
        key(Canvas.KEY_NUM5);
        key(Canvas.KEY_NUM4);
        assertEquals(-1, board()[1]);
    }

    @Test
    public void showAndHideThePicture() throws Exception {
        newGame("tut.png", "Easy");
        command("Show picture");
        assertTrue((Boolean) field("hint"));
        command("Hide picture");
        assertFalse((Boolean) field("hint"));
        command("Show picture");
        byte[] board = board().clone();
        // A key while the picture is shown only hides it; no tile moves.
        key(Canvas.KEY_NUM2);
        assertFalse((Boolean) field("hint"));
        assertArrayEquals(board, board());
    }

    @Test
    public void saveAndContinueAfterARestartThenNewGame() throws Exception {
        newGame("tut.png", "Hard");
        byte[] board = board().clone(), rotation = rotation().clone();
        // The saved board, rotations, difficulty and picture must come back after the MIDlet is
        // exited and started again.
        command("Save & leave");
        exitAndRestart();
        // With a saved game, Play offers Continue and New game before the picture list.
        play("Continue");
        assertArrayEquals(board, board());
        assertArrayEquals(rotation, rotation());
        assertEquals(2, field("diff"));
        assertEquals("Rtut.png", field("texSource"));

        command("Leave");
        play("New game", "abc.png", "Easy");
        assertEquals("Rabc.png", field("texSource"));
        assertEquals(0, field("diff"));
    }

    @Test
    public void leaveWithoutSavingAndTheLeaveScreen() throws Exception {
        newGame("abc.png", "Easy");
        Displayable game = screen("");
        // The red key during play asks whether to leave; No returns to the very same game canvas.
        key(RED);
        screen("Leave game");
        command("No");
        assertSame(game, screen(""));
        key(RED);
        screen("Leave game");
        command("Yes");
        // Leaving without saving keeps no game, so Play goes straight to the picture list.
        play("abc.png", "Easy");
        command("Leave");
        select("Play");
        // Leave during play does not save either: Play shows the picture list, not Continue.
        screen("Choose a picture");
    }

    // --- the rules under the jobs

    @Test
    public void slidesStopAtTheEdgesOfTheBoard() throws Exception {
        // The board is 5 columns by 4 rows, and each direction key moves the tile beside the gap
        // that way into it: with the gap at cell 0, key 8 (down) and RIGHT have no tile to move,
        // UP moves cell 5's tile and key 4 then moves cell 6's.
        newGame("abc.png", "Easy");
        lay(home(0));
        key(Canvas.KEY_NUM8);
        key(RIGHT);
        assertArrayEquals(home(0), board());
        key(UP);
        assertEquals(-1, board()[5]);
        // Lets the slide's animation end before the next key is sent.
        settle();
        key(Canvas.KEY_NUM4);
        assertEquals(-1, board()[6]);
        settle();
        // Gap in the bottom right corner: key 2 (up) and key 4 (left) have no tile below or to the
        // right to move.
        lay(home(19));
        key(Canvas.KEY_NUM2);
        key(Canvas.KEY_NUM4);
        assertArrayEquals(home(19), board());
    }

    @Test
    public void mirrorModeOnlyOnNormalAndHard() throws Exception {
        newGame("abc.png", "Easy");
        key(Canvas.KEY_NUM5);
        assertFalse((Boolean) field("marking"));
        command("Leave");
        play("abc.png", "Hard");
        lay(home(0));
        key(Canvas.KEY_NUM5);
        // Each key 6 steps the tile's tileRot by one: 1, 2, 3, then back to 0 on the fourth press.
        for (int turn = 1; turn <= 4; turn++) {
            key(Canvas.KEY_NUM6);
            assertEquals(turn % 4, rotation()[1]);
        }
    }

    @Test
    public void solvedOnlyWhenEveryTileIsHomeAndUnflipped() throws Exception {
        newGame("abc.png", "Normal");
        lay(home(18));
        // Every tile ends at home after the slide, but tile 19 stays turned, so the board is not
        // solved.
        rotation()[19] = 1;
        key(LEFT);
        // gameWon is read only after the animation, when a solved board would have been seen.
        settle();
        assertFalse((Boolean) field("gameWon"));
        lay(home(18));
        // Tiles 0 and 1 swapped, all turns 0: not solved either.
        board()[0] = 1;
        board()[1] = 0;
        key(LEFT);
        settle();
        assertFalse((Boolean) field("gameWon"));
    }

    @Test
    public void textsInTheirThreeEncodingsAndEnglishForAnUnknownLocale() throws Exception {
        // Encoding byte 0 is read as ISO-8859-1, 1 as UTF-16LE and 2 as modified UTF-8.
        PicturePuzzle.langData = lng(0, "Play".getBytes("ISO-8859-1"));
        assertEquals("Play", PuzzleCanvas.readString(0));
        PicturePuzzle.langData = lng(1, "Zurück".getBytes("UTF-16LE"));
        assertEquals("Zurück", PuzzleCanvas.readString(0));
        java.io.ByteArrayOutputStream utf = new java.io.ByteArrayOutputStream();
        new java.io.DataOutputStream(utf).writeUTF("Zurück");
        // Cutting the first two bytes drops writeUTF's length prefix, so encoding 2 holds only the
        // modified UTF-8 bytes.
        PicturePuzzle.langData = lng(2, Arrays.copyOfRange(utf.toByteArray(), 2, utf.size()));
        assertEquals("Zurück", PuzzleCanvas.readString(0));

        Locale before = Locale.getDefault();
        // With an unknown language the MIDlet must still reach the main menu; the finally restores
        // the locale even on failure, so later tests keep their own.
        Locale.setDefault(new Locale("xx"));
        try {
            start();
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void foldersAreWalkedInAndBackUp() throws Exception {
        picture("sub/mine.png");
        // A file that is neither a folder nor a PNG is not listed.
        new File(phone.getRoot(), "pictures/notes.txt").createNewFile();
        start();
        play("My pictures");
        assertEquals(Arrays.asList("..", "sub"), entries());
        select("sub");
        assertEquals(Arrays.asList("..", "mine.png"), entries());
        // Going up selects the folder just left.
        select("..");
        List folder = (List) screen("Choose a picture");
        assertEquals("sub", folder.getString(folder.getSelectedIndex()));
        select("..");
        // Going up from the top of My pictures returns to the picture list with the built-in
        // pictures.
        assertEquals(Arrays.asList("My pictures", "abc.png", "tut.png", "rose.png"), entries());
    }

    @Test
    public void aTooBigFileOrOneThatIsNoPictureGivesTheErrorScreen() throws Exception {
        File pictures = phone.newFolder("pictures");
        // 4201 bytes is too big: the error comes as soon as the file is chosen, before any
        // difficulty is asked.
        Files.write(new File(pictures, "big.png").toPath(), new byte[4201]);
        Files.write(new File(pictures, "broken.png").toPath(), "no picture".getBytes());
        start();
        play("My pictures", "big.png");
        screen("Error");
        command("Menu");
        // The picture list reopens in the folder last visited, so broken.png can be chosen at
        // once; a file that is no picture fails only after the difficulty.
        play("broken.png", "Easy");
        screen("Error");
        command("Menu");
        play();
        // Deleted after it was listed, so choosing it fails to read the file.
        new File(pictures, "big.png").delete();
        select("big.png");
        screen("Error");
    }

    // --- the player's hands: MicroEmulator started headless, its keys and commands

    private void start() throws Exception {
        // Starts the emulator headless with the siemens device and runs the PicturePuzzle MIDlet;
        // the bridge then holds the running instance.
        Headless.main(new String[]{"--device", "org/microemu/device/default/siemens.xml", "PicturePuzzle"});
        start(MIDletBridge.getCurrentMIDlet());
    }

    private void start(MIDlet started) throws Exception {
        midlet = started;
        assertEquals("PicturePuzzle", midlet.getClass().getName());
        // The first screen is the start canvas; key 5 moves on to the main menu titled
        // PicturePuzzle.
        assertTrue(screen(null) instanceof Canvas);
        key(Canvas.KEY_NUM5);
        screen("PicturePuzzle");
    }

    /** Exit from the main menu, then start the MIDlet again in the same emulator, as its launcher does. */
    private void exitAndRestart() throws Exception {
        ((List) screen("PicturePuzzle")).setSelectedIndex(4, true);
        // Entry 4 is Exit; the bridge's current MIDlet changes once the exit has gone through.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(SELECT);
        until(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        synchronized (log) {
            // Cleared so later log checks see only what the new start logs.
            log.clear();
        }
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        start(MIDletBridge.getCurrentMIDlet());
    }

    /** From the main menu: Play, then the entries given. */
    private void play(String... entries) throws Exception {
        screen("PicturePuzzle");
        select("Play");
        for (String entry : entries)
            select(entry);
    }

    private void newGame(String... entries) throws Exception {
        start();
        play(entries);
        assertTrue(screen("") instanceof Canvas);
    }

    /** The screen shown, once it has the given title ("" for the game, null for any). */
    private Displayable screen(String title) throws Exception {
        until(() -> {
            Displayable d = Display.getDisplay(midlet).getCurrent();
            // A missing title counts as "", which is how the game canvas is found.
            return d != null && (title == null || title.equals(d.getTitle() == null ? "" : d.getTitle()));
        });
        // Lets events already queued, such as the new screen's setup, be handled before the caller
        // acts.
        idle();
        return Display.getDisplay(midlet).getCurrent();
    }

    private ArrayList<String> entries() throws Exception {
        List list = (List) screen(null);
        ArrayList<String> entries = new ArrayList<>();
        for (int i = 0; i < list.size(); i++)
            entries.add(list.getString(i));
        return entries;
    }

    private void select(String entry) throws Exception {
        int i = entries().indexOf(entry);
        // The failure message lists the entries that were there.
        assertTrue(entry + " not in " + entries(), i >= 0);
        ((List) screen(null)).setSelectedIndex(i, true);
        key(SELECT);
    }

    private void command(String label) throws Exception {
        Displayable d = screen(null);
        // The commands are read through the Displayable's declared getCommands method by
        // reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(d)) {
            if (((Command) c).getLabel().equals(label)) {
                // commandAction runs on the event thread, like a real command, and idle waits for
                // it to finish.
                Display.getDisplay(midlet).callSerially(
                        () -> MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction((Command) c, d));
                idle();
                return;
            }
        }
        fail(label + " not on " + d.getTitle());
    }

    private void key(int code) throws Exception {
        press(code);
        // Release follows press, each one drained by idle.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
        idle();
    }

    private void press(int code) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
        idle();
    }

    /** Waits until the event thread has handled all that was sent to it before. */
    private void idle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The event thread runs callSerially calls in order, so the latch counts down only after
        // everything sent before it; more than 10 s fails the test.
        Display.getDisplay(midlet).callSerially(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private void until(Callable<Boolean> condition) throws Exception {
        // Polls every 10 ms for at most 10 s and fails with the log, to show what the MIDlet did.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(10))
            assertTrue("timed out; log: " + log, System.currentTimeMillis() < end);
    }

    /** Waits for a slide's animation to end. */
    private void settle() throws Exception {
        // anim drops to 0 or below once the slide has finished.
        until(() -> (Integer) field("anim") <= 0);
    }

    private boolean logged(String line) {
        synchronized (log) {
            return log.contains(line);
        }
    }

    private Object field(String name) throws Exception {
        // Only fields declared on the MIDlet's own class are found.
        Field f = midlet.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(midlet);
    }

    private byte[] board() throws Exception {
        // The live array, not a copy, so writes to it change the game; lay depends on this.
        return (byte[]) field("tiles");
    }

    private byte[] rotation() throws Exception {
        return (byte[]) field("tileRot");
    }

    /** Every tile home, in order, around the gap at the given cell. */
    private static byte[] home(int gap) {
        // For example, home(18) gives tiles 0 to 17 in cells 0 to 17, the gap -1 in cell 18 and
        // tile 18 in cell 19.
        byte[] cells = new byte[20];
        for (int i = 0; i < 20; i++)
            cells[i] = (byte) (i < gap ? i : i - 1);
        cells[gap] = -1;
        return cells;
    }

    /** Lays the tiles on the board, none flipped. */
    private void lay(byte[] cells) throws Exception {
        System.arraycopy(cells, 0, board(), 0, 20);
        // Sets every tile's turn to 0, so a laid board is flipped nowhere.
        Arrays.fill(rotation(), (byte) 0);
    }

    /** The red of pixel x in the top row of the image (the test pictures' red is x). */
    private static int red(Object image, int x) {
        int[] rgb = new int[1];
        ((javax.microedition.lcdui.Image) image).getRGB(rgb, 0, 1, x, 0, 1, 1);
        // Bits 16 to 23 of the ARGB pixel hold the red.
        return (rgb[0] >> 16) & 0xff;
    }

    private void picture(String name) throws Exception {
        // 100 by 80 pixels, red equal to x, with green and blue 0, so a pixel's red shows which
        // column of the picture it came from.
        BufferedImage image = new BufferedImage(100, 80, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 80; y++)
            for (int x = 0; x < 100; x++)
                image.setRGB(x, y, x << 16);
        File file = new File(phone.getRoot(), "pictures/" + name);
        // Creates pictures/ and any subfolder named in the path.
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
    }

    private static byte[] lng(int encoding, byte[] text) {
        // A one-text langData: byte 0 is the encoding, bytes 2 and 3 hold the text's start 7 and
        // bytes 4 and 5 its end, high byte first, and the text starts at byte 7; only texts of up
        // to 248 bytes fit the single end byte written.
        byte[] data = new byte[7 + text.length];
        data[0] = (byte) encoding;
        data[3] = 7;
        data[5] = (byte) (7 + text.length);
        System.arraycopy(text, 0, data, 7, text.length);
        return data;
    }
}
