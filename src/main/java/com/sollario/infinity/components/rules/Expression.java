/*
 * A recursive-descent evaluator in which each parse method handles one precedence level and calls
 * the next tighter one, from parseOr down to parsePrimary, as pos advances. eval resets pos, so
 * after setVariable changes a value the same instance can be evaluated again. Leftover text is
 * rejected. Every value is a BigDecimal, and non-zero counts as true.
 */
package com.sollario.infinity.components.rules;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Map;
import java.util.TreeMap;

/**
 * Evaluates a rule such as "(default == purchased) && 3 % 2 == 1": numbers, variables (true/false built in),
 * parentheses, + - * / %, comparisons (== = != <> < <= > >=), && and ||. Comparisons and boolean operators give 1 or 0.
 */
public class Expression {

	private final String expression;
	/**
	 * Keys are case-insensitive, so "TRUE" also resolves, and setVariable can override either
	 * built-in.
	 */
	private final Map<String, BigDecimal> variables = new TreeMap<String, BigDecimal>(String.CASE_INSENSITIVE_ORDER);
	private int pos;

	public Expression(String expression) {
		this.expression = expression;
		variables.put("true", BigDecimal.ONE);
		variables.put("false", BigDecimal.ZERO);
	}

	public Expression setVariable(String name, BigDecimal value) {
		variables.put(name, value);
		return this;
	}

	public BigDecimal eval() {
		pos = 0;
		BigDecimal result = parseOr();
		skipSpaces();
		if (pos < expression.length()) {
			throw new IllegalArgumentException("Unexpected '" + expression.charAt(pos) + "' in [" + expression + "]");
		}
		return result;
	}

	private BigDecimal parseOr() {
		BigDecimal left = parseAnd();
		while (accept("||")) {
			BigDecimal right = parseAnd();
			// Both sides are parsed before the test, so there is no short-circuit: an unknown
			// variable on the right still throws.
			left = bool(isTrue(left) || isTrue(right));
		}
		return left;
	}

	private BigDecimal parseAnd() {
		BigDecimal left = parseComparison();
		while (accept("&&")) {
			BigDecimal right = parseComparison();
			left = bool(isTrue(left) && isTrue(right));
		}
		return left;
	}

	private BigDecimal parseComparison() {
		BigDecimal left = parseSum();
		while (true) {
			int c;
			// "==" is tried before "=" so it is not read as "=" followed by a stray "=".
			// Comparisons chain left to right, so 1 < 2 < 3 is (1 < 2) < 3, that is 1 < 3, giving
			// 1.
			if (accept("==") || accept("=")) {
				c = left.compareTo(parseSum());
				left = bool(c == 0);
			} else if (accept("!=") || accept("<>")) {
				c = left.compareTo(parseSum());
				left = bool(c != 0);
			} else if (accept("<=")) {
				left = bool(left.compareTo(parseSum()) <= 0);
			} else if (accept(">=")) {
				left = bool(left.compareTo(parseSum()) >= 0);
			} else if (accept("<")) {
				left = bool(left.compareTo(parseSum()) < 0);
			} else if (accept(">")) {
				left = bool(left.compareTo(parseSum()) > 0);
			} else {
				return left;
			}
		}
	}

	private BigDecimal parseSum() {
		BigDecimal left = parseProduct();
		while (true) {
			if (accept("+")) {
				left = left.add(parseProduct());
			} else if (accept("-")) {
				left = left.subtract(parseProduct());
			} else {
				return left;
			}
		}
	}

	private BigDecimal parseProduct() {
		BigDecimal left = parseUnary();
		while (true) {
			if (accept("*")) {
				left = left.multiply(parseUnary());
			} else if (accept("/")) {
				// Division rounds to 7 significant digits, so 1 / 3 gives 0.3333333; dividing by
				// zero throws ArithmeticException.
				left = left.divide(parseUnary(), MathContext.DECIMAL32);
			} else if (accept("%")) {
				// The remainder keeps the dividend's sign: -7 % 2 gives -1.
				left = left.remainder(parseUnary(), MathContext.DECIMAL32);
			} else {
				return left;
			}
		}
	}

	private BigDecimal parseUnary() {
		if (accept("-")) {
			return parseUnary().negate();
		}
		if (accept("+")) {
			return parseUnary();
		}
		return parsePrimary();
	}

	private BigDecimal parsePrimary() {
		if (accept("(")) {
			BigDecimal value = parseOr();
			if (!accept(")")) {
				throw new IllegalArgumentException("Missing ')' in [" + expression + "]");
			}
			return value;
		}

		skipSpaces();
		int start = pos;
		// Any run of digits and dots is taken, so "1.2.3" passes this scan and then makes new
		// BigDecimal throw NumberFormatException.
		if (pos < expression.length() && (Character.isDigit(expression.charAt(pos)) || expression.charAt(pos) == '.')) {
			while (pos < expression.length() && (Character.isDigit(expression.charAt(pos)) || expression.charAt(pos) == '.')) {
				pos++;
			}
			return new BigDecimal(expression.substring(start, pos));
		}

		while (pos < expression.length() && (Character.isLetterOrDigit(expression.charAt(pos)) || expression.charAt(pos) == '_')) {
			pos++;
		}
		String name = expression.substring(start, pos);
		BigDecimal value = variables.get(name);
		// Also reached when no name is present, as after a trailing operator in "1 +", where the
		// name is empty.
		if (value == null) {
			throw new IllegalArgumentException("Unknown variable '" + name + "' in [" + expression + "]");
		}
		return value;
	}

	private boolean accept(String token) {
		skipSpaces();
		if (expression.startsWith(token, pos)) {
			pos += token.length();
			return true;
		}
		return false;
	}

	private void skipSpaces() {
		while (pos < expression.length() && Character.isWhitespace(expression.charAt(pos))) {
			pos++;
		}
	}

	private static boolean isTrue(BigDecimal value) {
		return value.compareTo(BigDecimal.ZERO) != 0;
	}

	private static BigDecimal bool(boolean value) {
		return value ? BigDecimal.ONE : BigDecimal.ZERO;
	}
}
