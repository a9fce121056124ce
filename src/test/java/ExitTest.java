import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

// The title's exit ends the MIDlet after a yes; alone in its class, since nothing runs after it
public class ExitTest {
   @Test
   public void exitAfterAYesDestroysTheMIDlet() throws Exception {
      GameScreen game = Play.newSave();
      MIDlet midlet = MIDletBridge.getCurrentMIDlet();
      Play.keys(Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN, Play.FIRE, Play.FIRE); // story, sound, language, reset, exit? no

      // After no, the keys go back to the title.
      assertSame(game.currentScreen, Play.listener());
      Play.press(Play.FIRE);
      assertTrue(Play.listener() instanceof StatusHud);
      Play.press(Play.UP);
      // pressKey is used instead of Play.press, because press paints after its tick.
      game.pressKey(Play.FIRE); // yes: no paint after it, the canvas is gone
      // This tick acts on the yes, and the MIDlet's context is gone after it.
      game.tick(125);
      assertNull(MIDletBridge.getMIDletContext(midlet));
      assertFalse(MIDletBridge.getCurrentMIDlet() instanceof KFP2MIDlet); // the emulator's launcher
   }
}
