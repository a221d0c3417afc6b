import org.junit.Test;

/** Script commands run through Angles.dispatchCommand during play: scene events and captions. */
public class ScriptCommandsTest {
    @Test
    public void sceneEventSkipsAnUnknownChainedIdAndACaptionSequenceEnds() {
        GameHarness.newGame();
        // scene event 66, not run-once (events[5] 1), chaining the unknown id 9999: logged, skipped
        PlaySupport.between(() -> Angles.dispatchCommand(new short[] {66, 99, 0, 0, 0, 1, 9999,
                -1, -1, -1, -1, -1, -1, -1, -1, -1}));
        // text 65 of kind 2: captions 1 and 2, 20 steps of 3 frames each, then the sequence ends
        PlaySupport.between(() -> Angles.dispatchCommand(new short[] {65, 0, 0, 0, 2, 1, 2, 20}));
        GameHarness.waitFor(() -> Angles.currentIndex == -1, 15000);
    }
}
