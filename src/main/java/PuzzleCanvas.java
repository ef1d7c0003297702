/*
 * Shows the puzzle screen and works in one of two modes picked by the 0x1000 bit of state. With
 * the bit set, keys go to the puzzle and run animates it. Without it, a background thread waits
 * until the timeout ends or a key is released, then sends the state with 0x400 added to
 * handleAction. readString decodes localized text from PicturePuzzle.langData.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class PuzzleCanvas extends Canvas implements Runnable {

    private PicturePuzzle  puzzle;
    private int timeout;
    private int state;

    public PuzzleCanvas(PicturePuzzle puzzle, int timeout, int state) {
        this.puzzle = puzzle;
        this.timeout = timeout;
        this.state = state;
        // Without the 0x1000 flag the canvas waits in its own thread and then reports back
        if ((state & 0x1000) == 0) {
            new Thread(this).start();
        }
    }

    protected void paint(Graphics g) {
        puzzle.paintScreen(g);
    }

    protected void keyPressed(int keycode) {
        if ((state & 0x1000) != 0) {
            puzzle.keyPressed(keycode);
        }
    }

    protected void keyRepeated(int keycode) {
        if ((state & 0x1000) != 0) {
            puzzle.keyPressed(keycode);
        }
    }

    protected void keyReleased(int keycode) {
        if ((state & 0x1000) != 0) {
            puzzle.keyReleased(keycode);
        } else {
            // Replacing the state means handleAction then receives 2 | 0x400 = 0x402 instead of
            // the timeout value. notifyAll ends the wait in run early.
            state = 2;
            synchronized (this) {
                this.notifyAll();
            }
        }
    }

    public void run() {

        if ((state & 0x1000) != 0) {

            puzzle.animate();

        } else {

            synchronized (this) {
                try {
                    // A timeout of 0 waits with no time limit, so only a key release ends it.
                    this.wait(timeout);
                } catch (Exception e) {
                    // Do nothing
                }
            }

            puzzle.handleAction(state | 0x400, false);
        }

    }


    // Entries are addressed by a little-endian offset table; byte 0 selects the encoding
    public static String readString(int index) {
        // The index is shifted past the encoding byte. Entry 0 reads its start from bytes 3–4 and
        // its end from bytes 5–6, so each entry ends where the next one starts.
        index ++;
        // Adding 256 and taking the remainder maps a signed byte to 0..255.
        int start =  (PicturePuzzle.langData[(index*2) + 1] + 256) % 256;
        start |= (PicturePuzzle.langData[(index*2) + 2] + 256) % 256 << 8;
        int end =  (PicturePuzzle.langData[(index*2) + 3] + 256) % 256;
        end |= (PicturePuzzle.langData[(index*2) + 4] + 256) % 256 << 8;
        byte[] array = new byte[end - start];
        System.arraycopy(PicturePuzzle.langData, start, array, 0, array.length);

        switch (PicturePuzzle.langData[0]) {
        case 0:
            return new String(array, 0, array.length);
        case 1:
            StringBuffer str = new StringBuffer(array.length / 2);
            // Pairs are read low byte first, and an odd trailing byte is dropped.
            for (int i = 0; i < array.length - 1; i += 2) {
                str.append((char) ((array[i + 1] + 256) % 256 << 8 |
                                   (array[i] + 256) % 256));
            }
            return str.toString();
        case 2:
            // A two-byte big-endian length is put in front so readUTF can read the bytes as
            // modified UTF-8.
            byte[] tmp = new byte[array.length + 2];
            tmp[0] = (byte) (array.length >>> 8);
            tmp[1] = (byte) (array.length);
            System.arraycopy(array, 0, tmp, 2, array.length);
            try {
                return (new DataInputStream(new ByteArrayInputStream(tmp))).readUTF();
            } catch (Exception e) {
                // Do nothing
            }
        }

        // An unknown encoding byte or a failed decode gives null.
        return null;
    }


}
