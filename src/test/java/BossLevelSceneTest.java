import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BossLevelSceneTest {
   // Story: with no key three shots hit and "try again?" comes; yes restarts the stage; jumping each low shot and
   // ducking each high one for 90 s wins, and the next stage unlocks and starts
   @Test
   public void lostTriedAgainThenWonStartsTimedLevel() throws Exception {
      Stages.start(4, false);
      Object boss = Stages.step();
      assertTrue(boss instanceof BossLevelScene);
      // With no keys for up to 300 ticks, the stage must be lost by hits.
      Stages.play(Stages.hud::noOptionsLeft, 300, () -> 0);
      assertTrue(Stages.num(boss, "roundTimer") > 60000);
      Stages.play(() -> Play.listener() instanceof StatusHud, 5, () -> 0);
      // UP then FIRE picks yes.
      Play.press(Play.UP);
      Play.press(Play.FIRE);
      // The same scene object restarts, so the pointers read below belong to the live round.
      assertSame(boss, Stages.step());
      Sprite a = (Sprite)Stages.get(boss, "pointerA");
      Sprite b = (Sprite)Stages.get(boss, "pointerB");
      // 740 ticks of 125 ms are 92.5 s, just past the 90 s to survive. Frame 14 is met with UP and
      // frame 16 with DOWN.
      Stages.play(() -> Stages.phase() == 2, 740,
            () -> a.frame == 14 || b.frame == 14 ? Play.UP : a.frame == 16 || b.frame == 16 ? Play.DOWN : 0);
      assertFalse(Stages.hud.noOptionsLeft());
      Stages.play(() -> Stages.step() instanceof TimedLevelScene, 20, () -> 0);
      assertTrue(Stages.game.stageCleared[5]);
   }
}
