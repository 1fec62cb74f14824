/*
 * Runs the game's script interpreter on its global script named "game" with the PROGRAM lines
 * appended, then calls single functions through callFunction and checks their return values.
 * Integer arguments are wrapped as Integer and string arguments are passed as String. The checks
 * cover recursion, if/elseif/else chains, while loops, operator precedence, string concatenation,
 * exit unwinding through nested calls, host commands that reach game statics, and errors raised as
 * GameException.
 */
package game;

import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The script interpreter, run on the shipped global script with test functions added. */
@RunWith(MidletRunner.class)
public class ScriptEngineTest {
    /**
     * Script source added line by line. The top-level line declares the global after, which outer
     * and getAfter share.
     */
    private static final String[] PROGRAM = {
        "int after = 0",
        "func fact(int n)",
        "if n <= 1 then",
        "return 1",
        "endif",
        "return n * fact(n - 1)",
        "endfunc",
        "func grade(int n)",
        "if n >= 90 then",
        "return \"A\"",
        "elseif n >= 60 then",
        "return \"B\"",
        "else",
        "return \"C\"",
        "endif",
        "endfunc",
        "func evens(int n)",
        "int i = 0, s = 0",
        "while i < n",
        "i = i + 1",
        "if i % 2 == 0 then",
        "s = s + i",
        "endif",
        "endwhile",
        "return s",
        "endfunc",
        "func ops()",
        "return (7 - 2 * 3) + 10 / 3 + 7 % 4 + (1 < 2 && !(2 > 3) || 0)",
        "endfunc",
        "func text(string a)",
        "string s = a + 1 + \"b\"",
        "return s + 2 * 3",
        "endfunc",
        "func inner()",
        "exit 5",
        "endfunc",
        "func outer()",
        "inner()",
        "after = 1",
        "endfunc",
        "func getAfter()",
        "return after",
        "endfunc",
        "func host(int n)",
        "setVariable(\"firstLevel\", intToStr(n * 2))",
        "return strToInt(getVariable(\"firstLevel\")) + 1",
        "endfunc",
        "func bad()",
        "return 1 +",
        "endfunc",
        "func divide(int n)",
        "return 1 / n",
        "endfunc",
    };

    /**
     * Appends the lines after the shipped script and runs execute, so the declarations exist
     * before any callFunction. A malformed block such as an if without endif fails here.
     */
    private static GameScript load(String[] lines) throws GameException {
        GameScript script = GameScript.loadScript("game");
        for (int i = 0; i < lines.length; i++) {
            script.addLine(lines[i]);
        }
        script.execute();
        return script;
    }

    /**
     * Arguments go in a Vector of objects, so an int parameter is passed as an Integer.
     */
    private static Object call(GameScript script, String name, int arg) throws GameException {
        Vector args = new Vector();
        args.addElement(new Integer(arg));
        return script.callFunction(name, args);
    }

    private static Object call(GameScript script, String name, String arg) throws GameException {
        Vector args = new Vector();
        args.addElement(arg);
        return script.callFunction(name, args);
    }

    @Test
    public void branchesLoopsAndReturnsGiveTheirResults() throws Exception {
        GameScript script = load(PROGRAM);
        // fact recurses down to n <= 1: 5*4*3*2*1 = 120.
        assertEquals(new Integer(120), call(script, "fact", 5));
        assertEquals("A", call(script, "grade", 95));
        assertEquals("B", call(script, "grade", 60));
        assertEquals("C", call(script, "grade", 10));
        // For n = 7, i runs from 1 to 7 and only 2, 4 and 6 are added, giving 12. For n = 0 the
        // loop body never runs.
        assertEquals(new Integer(2 + 4 + 6), call(script, "evens", 7));
        assertEquals(new Integer(0), call(script, "evens", 0));
        // (7 - 6) = 1, 10 / 3 = 3 by integer division, 7 % 4 = 3, and the logical term is true,
        // giving 1. The sum is 8.
        assertEquals(new Integer(1 + 3 + 3 + 1), script.callFunction("ops", null));
        // "x" + 1 + "b" gives "x1b". Then 2 * 3 is computed before it is appended, giving "x1b6".
        assertEquals("x1b6", call(script, "text", "x"));
    }

    @Test
    public void exitLeavesEveryCallerWithItsValue() throws Exception {
        GameScript script = load(PROGRAM);
        // exit 5 in inner ends outer as well with the value 5, so the line after = 1 is never
        // reached.
        assertEquals(new Integer(5), script.callFunction("outer", null));
        assertEquals(new Integer(0), script.callFunction("getAfter", null));
    }

    @Test
    public void hostCommandsGetTheirArguments() throws Exception {
        GameScript script = load(PROGRAM);
        // firstLevel is a static that the script writes, so it is put back afterwards for the
        // other tests.
        int saved = BattleScreen.firstLevel;
        try {
            // 21 * 2 is stored as the text "42", read back as 42, and 1 is added, giving 43.
            assertEquals(new Integer(43), call(script, "host", 21));
            assertEquals(42, BattleScreen.firstLevel);
        } finally {
            BattleScreen.firstLevel = saved;
        }
    }

    @Test
    public void scriptErrorsSurfaceAsGameException() throws Exception {
        GameScript script = load(PROGRAM);
        // 1 / 2 is 0 under integer division, so divide fails only for 0.
        assertEquals(new Integer(0), call(script, "divide", 2));
        // An unknown function, an expression cut short after "+", and a division by zero each have
        // to throw.
        String[] failing = {"nothing", "bad", "divide"};
        for (int i = 0; i < failing.length; i++) {
            try {
                call(script, failing[i], 0);
                fail(failing[i] + " did not fail");
            } catch (GameException expected) {
            }
        }
        String[] noEndif = {"func open()", "if 1 then", "return 1", "endfunc"};
        try {
            load(noEndif);
            fail("a missing endif was run");
        } catch (GameException expected) {
        }
    }
}
