/*
 * Tests SoileExpressionBuilder together with SoileOperators, using a three-argument sum whose
 * result adds 100 for each argument, so calls with fewer arguments can be checked exactly.
 */
package fi.weldevel.scicomp.mathparser;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SoileExpressionBuilderTest {

    static SoileFunction sum(boolean allowLessArgs) {
        return new SoileFunction("sum", 3, allowLessArgs) {
            @Override
            public double apply(double... args) {
                // The argument count is part of the result, so a padded call would show.
                double total = 100 * args.length;
                for (double arg : args)
                    total += arg;
                return total;
            }
        };
    }

    /**
     * Variables a and b are declared and the operators added before build, since the expression is
     * built only once.
     */
    static double evaluate(String expression, SoileFunction function, double a, double b) {
        SoileExpressionBuilder builder = new SoileExpressionBuilder(expression).function(function).variables("a", "b");
        SoileOperators.addOperators(builder);
        return builder.build().setVariable("a", a).setVariable("b", b).evaluate();
    }

    static double evaluate(String expression, double a, double b) {
        return evaluate(expression, sum(true), a, b);
    }

    @Test
    void operatorsAndPrecedence() {
        assertEquals(1.0, evaluate("a+1 > b", 2, 2.5));
        assertEquals(0.0, evaluate("a+1 > b", 2, 3));
        assertEquals(1.0, evaluate("a < b", 1, 2));
        assertEquals(0.0, evaluate("a < b", 2, 2));
        assertEquals(1.0, evaluate("a > 1 | b < 2", 0, 1));
        assertEquals(0.0, evaluate("a > 1 & b < 2", 2, 3));
        // Left to right: (0 & 0) | 1 is 1, while 0 & (0 | 1) would be 0.
        assertEquals(1.0, evaluate("a & b | 1", 0, 0));
        assertEquals(0.0, evaluate("1 | a & b", 0, 0));
        // 0.1 + 0.2 is not exactly 0.3 in double arithmetic, so "=" compares exactly and yields 0.
        assertEquals(0.0, evaluate("a = b", 0.1 + 0.2, 0.3));
        assertEquals(1.0, evaluate("a = b", 0.5, 0.5));
    }

    @Test
    void functionAllowingLessArgumentsGetsJustTheGivenOnes() {
        // Three arguments give 300 + 1 + 2 + 3 = 306.
        assertEquals(301.0 + 2 + 3, evaluate("sum(1, 2, 3)", 0, 0));
        assertEquals(201.0 + 2, evaluate("sum(1, 2)", 0, 0));
        assertEquals(100.0 + 5, evaluate("sum(a)", 5, 0));
        // With no arguments, apply gets an empty array: 100 × 0 = 0.
        assertEquals(0.0, evaluate("sum()", 0, 0));
        // With a = b = 1, sum(1) is 101 and sum(a, b) is 202, and the outer call of two gives 200
        // + 101 + 202 = 503.
        assertEquals(200.0 + 101 + 202, evaluate("sum(sum(1), sum(a, b))", 1, 1));
        // With a = 5 and b = 0: 2 × 105 = 210 > 205, and sum(0) = 100, so both sides are 1.
        assertEquals(1.0, evaluate("2 * sum(a) > sum(a, b) & sum(b) = 100", 5, 0));
    }

    @Test
    void fewerArgumentsRefusedWithoutTheFlag() {
        assertThrows(IllegalArgumentException.class, () -> evaluate("sum(1, 2)", sum(false), 0, 0));
        assertEquals(306.0, evaluate("sum(1, 2, 3)", sum(false), 0, 0));
        // c was never declared, so building the expression fails.
        assertThrows(IllegalArgumentException.class, () -> evaluate("c + 1", 0, 0));
    }
}
