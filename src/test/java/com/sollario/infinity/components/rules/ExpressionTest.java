/*
 * Checks Expression's rule language: arithmetic, comparisons and boolean operators. The variables
 * default and purchased are set to 2 and 7, and results are read as ints.
 */
package com.sollario.infinity.components.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.math.BigDecimal;

public class ExpressionTest {

	private static int eval(String rule) {
		return new Expression(rule).setVariable("default", new BigDecimal(2)).setVariable("purchased", new BigDecimal(7))
				.eval().intValue();
	}

	@Test
	public void numbersAndPrecedence() {
		assertEquals(14, eval("2 + 3 * 4"));
		assertEquals(-2, eval("-(4 - 2)"));
		assertEquals(1, eval("3 % 2"));
	}

	// The rules as EventMinion and ViewMaker write them, after $STATE, $ROW and $ONLINE are replaced.
	@Test
	public void comparisonsAndBooleansGiveOneOrZero() {
		assertEquals(1, eval("3 % 2 == 1"));
		// 2 compared with 7 gives 0.
		assertEquals(0, eval("default == purchased"));
		// Gives 1 only if && binds tighter than ||: 1 || (1 && 0) is 1, while (1 || 1) && 0 would
		// be 0.
		assertEquals(1, eval("1 || 1 && 0"));
		assertEquals(1, eval("(default != purchased) && TRUE"));
		assertEquals(1, eval("2 <= 2 && 3 > 2 && 1 < 2 && 3 >= 3 && 1 = 1"));
		assertEquals(0, eval("1 <> 1"));
	}

	@Test
	public void badRulesThrow() {
		for (String rule : new String[] { "unknown == 1", "(1 == 1", "1 2" }) {
			try {
				eval(rule);
				// fail throws AssertionError, which the catch below does not take, so a rule that
				// does not throw fails the test.
				fail(rule);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
