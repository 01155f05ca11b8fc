package fi.weldevel.scicomp.mathparser;

import net.objecthunter.exp4j.Expression;

/** Example: evaluates the expression given as the first argument, with SoileOperators and a
    "mean" of up to four values, for the variables given as name=value arguments.
 **/

public class MathParserExample {

    public static void main(String[] args) {
        // Allowing fewer arguments, mean(1, 2) gets just two values and divides by 2, not 4.
        SoileFunction mean = new SoileFunction("mean", 4, true) {
                @Override
                public double apply(final double... values) {
                    double sum = 0;
                    for (double value : values)
                        sum += value;
                    return sum / values.length;
                }
            };
        SoileExpressionBuilder builder = new SoileExpressionBuilder(args[0]).function(mean);
        SoileOperators.addOperators(builder);
        // Variables must be declared before build; their values are set afterwards.
        for (int i = 1; i < args.length; i++)
            builder.variables(args[i].split("=")[0]);
        Expression expression = builder.build();
        for (int i = 1; i < args.length; i++)
            expression.setVariable(args[i].split("=")[0], Double.parseDouble(args[i].split("=")[1]));
        System.out.println(expression.evaluate());
    }
}
