/*
 * Runs the same queries through both evaluators of the query engine: matchObjects over typed
 * values and matchStrings over text values. The two maps hold the same name, size and ratio, and
 * only the typed map has count. Where the evaluators disagree, on missing keys and numeric types,
 * the third test pins down each side.
 */
package fi.sylevik.netlab.dtn.scampi.core.search;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class QueryEngineTest {
    private final QueryEngine engine = new QueryEngine();

    private static Map<String, Object> objects() {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("name", "holiday photo");
        m.put("size", 5L);
        m.put("ratio", 1.5);
        m.put("count", 7);
        return m;
    }

    private static Map<String, String> strings() {
        Map<String, String> m = new HashMap<String, String>();
        m.put("name", "holiday photo");
        m.put("size", "5");
        m.put("ratio", "1.5");
        return m;
    }

    @Test
    public void queriesCombineComparisonsWithAndOrAndParentheses() {
        // Each query must hold under both evaluators. Keywords work in either case, || and &&
        // stand for OR and AND, = works like ==, keys may be quoted and floats may carry an
        // exponent.
        String[] trueQueries = {
            "\"size\" == 5 AND ratio > 1.0",
            "size = 4 OR size >= 5",
            "(size == 4 OR size == 5) AND name notcontains \"work\"",
            "name contains \"photo\" and ratio <= 1.5 and size < 6",
            "name != \"other\" || size > 100",
            "ratio >= 1.5e0 && size != 3",
        };
        for (String q : trueQueries) {
            assertTrue(q, engine.matchObjects(q, objects()));
            assertTrue(q, engine.matchStrings(q, strings()));
        }
        String[] falseQueries = {
            "size == 5 AND ratio > 2.0",
            "size < 5 OR name contains \"work\"",
            "(size == 5 OR size == 6) AND name notcontains \"photo\"",
            "name == \"holiday\"",
        };
        for (String q : falseQueries) {
            assertFalse(q, engine.matchObjects(q, objects()));
            assertFalse(q, engine.matchStrings(q, strings()));
        }
    }

    @Test
    public void malformedQueriesAreFalse() {
        // Missing operands, an open parenthesis, trailing words, an unknown operator and the empty
        // query all give false rather than an exception.
        for (String q : new String[] { "size ==", "size == 5 AND", "(size == 5", "size == 5 junk", "size ~ 5", "" }) {
            assertFalse(q, engine.matchObjects(q, objects()));
            assertFalse(q, engine.matchStrings(q, strings()));
        }
    }

    @Test
    public void theTwoEvaluatorsDifferOnMissingKeysAndNumericWidths() {
        // A missing key: the typed evaluator counts it as unequal and not containing.
        assertTrue(engine.matchObjects("missing != 1", objects()));
        assertTrue(engine.matchObjects("missing notcontains \"x\"", objects()));
        assertFalse(engine.matchStrings("missing != 1", strings()));
        assertFalse(engine.matchStrings("missing notcontains \"x\"", strings()));
        // Typed values must match the literal's type exactly: an Integer is no LONG.
        assertFalse(engine.matchObjects("count == 7", objects()));
        // size is a Long and 5.0 a float literal, so the typed match fails, while the string
        // evaluator compares the numbers.
        assertFalse(engine.matchObjects("size == 5.0", objects()));
        assertTrue(engine.matchStrings("size == 5.0", strings()));
        // The string evaluator parses longs and floats, so it compares past int range and rounds.
        Map<String, String> big = strings();
        // 3000000000 is above Integer.MAX_VALUE (2147483647), so this match needs long parsing.
        big.put("n", "3000000000");
        assertTrue(engine.matchStrings("n == 3000000000", big));
        assertTrue(engine.matchStrings("n > 2999999999 AND n <= 3000000000", big));
        // 16777217 is 2^24 + 1, the first integer a float cannot hold. It rounds to 16777216, so
        // both sides compare equal.
        big.put("f", "16777216");
        assertTrue(engine.matchStrings("f == 16777217.0", big));
        Map<String, Object> longs = objects();
        longs.put("n", 3000000000L);
        assertTrue(engine.matchObjects("n == 3000000000", longs));
        // contains takes strings only.
        assertFalse(engine.matchObjects("size contains 5", objects()));
    }
}
