/*
 * Picks menu entry 5 from the booted menu and checks that the emulator no longer holds this MIDlet
 * as its current one.
 */
package PrilaLia;

import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameDriver {

    @Test
    public void exitDestroysTheMidlet() {
        pick(5);
        await("the MIDlet destroyed", 10, () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
