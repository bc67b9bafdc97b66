package com.by.happypig.compiler;

import static com.by.happypig.compiler.GlobalMembersPuppyGoLanguage.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.by.happypig.compiler.tangible.RefObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The interpreter logs through android.util.Log, so it runs on Robolectric. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GlobalMembersPuppyGoLanguageTest {

    /** start; if posture 0 { action 1 } else { action 2 }; while a < 3 { a += 1; sound 1 }; emoji 1. */
    private static final String PROGRAM = "1001\n"
            + "5002 6001\n" + "2001\n" + "5003\n" + "2002\n" + "5004\n"
            + "5005 7014003\n" + "5007\n" + "3001\n" + "5006\n"
            + "4001\n";

    /** Loads the program; the loader leaves variable ops without parameters, so ops fills them in order. */
    private static void load(String program, int[]... ops) {
        plBlocksClear();
        stsc_top = 0;
        op_code_file_read1(program);
        int n = 0;
        for (int id = 0; id < plBlocks.blocks_use; id++) {
            if (plBlocks.code[id] == 5007) {
                pl_BlockModify(id, 5007, ops[n++]);
            }
        }
    }

    /** Runs from the start with the given sensor status and returns the codes of the blocks in order. */
    private static int[] run(int... status) {
        pl_RunExcInit();
        pl_RunExcSetStatus(status);
        List<Integer> codes = new ArrayList<>();
        for (int id = pl_RunExcGetBlock(null); id != -1 && codes.size() < 100; id = pl_RunExcGetBlock(null)) {
            codes.add(plBlocks.code[id]);
        }
        int[] result = new int[codes.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = codes.get(i);
        }
        return result;
    }

    @Test
    public void runsTheLoadedProgramInOrder() {
        load(PROGRAM, new int[]{1, 2, 1});
        assertArrayEquals(new int[]{1001, 5002, 2001, 5004,
                5005, 5007, 3001, 5005, 5007, 3001, 5005, 5007, 3001, 5005, 5006, 4001}, run(0, 0, 0, 0, 0));
        assertEquals(3, plRTC.pl_RUnExcVar[1]);

        // Posture 1: the judge fails, so the else branch runs instead.
        assertArrayEquals(new int[]{1001, 5002, 5003, 2002, 5004,
                5005, 5007, 3001, 5005, 5007, 3001, 5005, 5007, 3001, 5005, 5006, 4001}, run(0, 0, 0, 1, 0));
    }

    @Test
    public void variablesDriveLoopsAndIfs() {
        // b = 2; while a < b { a += 1 }; if a > 1 { action 1 }; if a <= 1 { action 2 }
        load("1001\n5007\n5005 7014102\n5007\n5006\n"
                        + "5001 7013001\n2001\n5004\n5001 7015001\n2002\n5004\n",
                new int[]{2, 1, 2}, new int[]{1, 2, 1});

        assertArrayEquals(new int[]{1001, 5007, 5005, 5007, 5005, 5007, 5005, 5006, 5001, 2001, 5004, 5001, 5004},
                run(0, 0, 0, 0, 0));
        assertEquals(2, plRTC.pl_RUnExcVar[1]);

        RefObject<String> msg = new RefObject<>(null);
        pl_RunExcVarOp(3, 2, 102, msg); // c += b
        pl_RunExcVarOp(3, 3, 1, msg); // c -= 1
        assertEquals("var c = 1", msg.argValue);
    }

    @Test
    public void comBlockDeleteRemovesTheWholeControlBlock() {
        load(PROGRAM, new int[]{1, 2, 1});
        pl_ComBlockDelete(1); // the if-else, with its else and fi
        pl_ComBlockDelete(6); // the loop and its end

        assertArrayEquals(new int[]{1001, 2001, 2002, 5007, 3001, 4001}, run(0, 0, 0, 0, 0));
        assertEquals(-1, plBlocks.code[5]);
    }

    @Test
    public void messagesRunTheirChainsThenMainResumes() {
        load("1001\n2001\n2002\n0\n1002\n3001\n0\n1006\n4001\n");
        pl_RunExcInit();
        List<Integer> codes = new ArrayList<>();
        codes.add(plBlocks.code[pl_RunExcGetBlock(null)]);
        pl_RunExcSetStatus(new int[]{1, 0, 0, 0, 0}); // message 1: chain 1002
        codes.add(plBlocks.code[pl_RunExcGetBlock(null)]);
        codes.add(plBlocks.code[pl_RunExcGetBlock(null)]);
        codes.add(plBlocks.code[pl_RunExcGetBlock(null)]);
        pl_RunExcSetMsg(7); // IR rises, message 5: chain 1006
        codes.add(plBlocks.code[pl_RunExcGetBlock(null)]);
        codes.add(plBlocks.code[pl_RunExcGetBlock(null)]);
        codes.add(plBlocks.code[pl_RunExcGetBlock(null)]);

        assertEquals(Arrays.asList(1001, 1002, 3001, 2001, 1006, 4001, 2002), codes);
        assertEquals(-1, pl_RunExcGetBlock(null));
    }
}
