/*
 * Defines five binary operators as exp4j Operator objects that return 1 for true and 0 for false,
 * and registers them on a SoileExpressionBuilder through addOperators. Comparisons bind just below
 * addition, so "a+1 > b" compares the sum.
 */
package fi.weldevel.scicomp.mathparser;

import net.objecthunter.exp4j.operator.Operator;

/** Operators are created here, and added to parser via builder **/

public class SoileOperators {

    private static Operator gt() {
        // The second argument makes the operator binary and true marks it left-associative.
        Operator gt = new Operator(">", 2, true, Operator.PRECEDENCE_ADDITION - 1) {
                @Override
                public double apply(final double... args) {
                    if (args[0] > args[1])
                        return 1d;
                    else
                        return 0d;
                }
            };
        return gt;
    }

    private static Operator lt() {
        Operator lt = new Operator("<", 2, true, Operator.PRECEDENCE_ADDITION - 1) {
                @Override
                public double apply(final double... args) {
                    if (args[0] < args[1])
                        return 1d;
                    else
                        return 0d;
                }
            };
        return lt;
    }

    private static Operator eq() {
        Operator eq = new Operator("=", 2, true, Operator.PRECEDENCE_ADDITION - 1) {
                @Override
                public double apply(final double... args) {
                    // Uses exact double equality, so -0 equals 0 and NaN never equals anything,
                    // itself included.
                    if (args[0] == args[1])
                        return 1d;
                    else
                        return 0d;
                }
            };
        return eq;
    }

    private static Operator or() {
        // & and | share one precedence below the comparisons and associate left, so "a | b & c"
        // evaluates as (a | b) & c.
        Operator or = new Operator("|", 2, true, Operator.PRECEDENCE_ADDITION - 2) {
                @Override
                public double apply(final double... args) {
                    // Only operands above zero count as true, so -1 | 0 gives 0.
                    if ((args[0] > 0.0) || (args[1] > 0.0))
                        return 1d;
                    else
                        return 0d;
                }
            };
        return or;
    }

    private static Operator and() {
        Operator and = new Operator("&", 2, true, Operator.PRECEDENCE_ADDITION - 2) {
                @Override
                public double apply(final double... args) {
                    if ((args[0] > 0.0) && (args[1] > 0.0))
                        return 1d;
                    else
                        return 0d;
                }
            };
        return and;
    }


    /**
     * Each call builds new operator instances and adds all five to the builder.
     */
    public static void addOperators(SoileExpressionBuilder builder) {
        builder.operator(gt());
        builder.operator(lt());
        builder.operator(eq());
        builder.operator(and());
        builder.operator(or());
    }

}
