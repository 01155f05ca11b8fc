package fi.weldevel.scicomp.mathparser;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;
import net.objecthunter.exp4j.function.Function;
import net.objecthunter.exp4j.operator.Operator;
import net.objecthunter.exp4j.tokenizer.FunctionToken;
import net.objecthunter.exp4j.tokenizer.Token;
import net.objecthunter.exp4j.tokenizer.Tokenizer;

/** Builds exp4j expressions in which a SoileFunction that allows less arguments may be called
    with fewer arguments than it declares; its apply then receives just the arguments given.
 **/

public class SoileExpressionBuilder {

    /**
     * Kept so build can tokenize the text a second time.
     */
    private final String expression;
    private final ExpressionBuilder builder;
    /**
     * Mirrors what the builder gets, so the second tokenizer knows the same names.
     */
    private final Map<String, Function> functions = new HashMap<>();
    private final Map<String, Operator> operators = new HashMap<>();
    // exp4j's constants, which its builder declares as variables on build.
    private final Set<String> variables = new HashSet<>(Arrays.asList("pi", "π", "e", "φ"));

    public SoileExpressionBuilder(String expression) {
        this.expression = expression;
        this.builder = new ExpressionBuilder(expression);
    }

    public SoileExpressionBuilder operator(Operator operator) {
        builder.operator(operator);
        operators.put(operator.getSymbol(), operator);
        return this;
    }

    public SoileExpressionBuilder function(Function function) {
        builder.function(function);
        functions.put(function.getName(), function);
        return this;
    }

    public SoileExpressionBuilder variables(String... names) {
        builder.variables(names);
        variables.addAll(Arrays.asList(names));
        return this;
    }

    /** exp4j builds the expression; each call with fewer arguments than its function declares then
        gets a function of that many arguments, or is refused.
     **/
    public Expression build() {
        // Undeclared names are refused here by exp4j with an IllegalArgumentException, before any
        // arguments are counted.
        Expression result = builder.build();
        Token[] tokens;
        try {
            // exp4j keeps its postfix tokens private and has no constructor for them.
            Field field = Expression.class.getDeclaredField("tokens");
            field.setAccessible(true);
            tokens = (Token[]) field.get(result);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // exp4j's postfix form holds the function calls in the order their parentheses close.
        List<Integer> given = countArguments();
        int call = 0;
        for (int i = 0; i < tokens.length; i++) {
            if (tokens[i].getType() != Token.TOKEN_FUNCTION || call >= given.size()) {
                continue;
            }
            Function function = ((FunctionToken) tokens[i]).getFunction();
            // The n-th function token pairs with the n-th closed call, because both follow the
            // closing order.
            int count = given.get(call++);
            // Calls with at least the declared count keep exp4j's token.
            if (count >= function.getNumArguments()) {
                continue;
            }
            if (!(function instanceof SoileFunction) || !((SoileFunction) function).doesAllowLessArgs()) {
                throw new IllegalArgumentException("Not enough arguments for '" + function.getName() + "'");
            }
            // A function declaring exactly the given count, so evaluation pops only those values.
            // Example: sum(1, 2) on a 3-argument sum gets a 2-argument function and apply receives
            // [1, 2].
            tokens[i] = new FunctionToken(new Function(function.getName(), count) {
                @Override
                public double apply(double... args) {
                    return function.apply(args);
                }
            });
        }
        return result;
    }

    /** The number of arguments of each function call, in the order the calls close. */
    private List<Integer> countArguments() {
        // The last argument turns on implicit multiplication, matching the builder's default so
        // both see the same tokens.
        Tokenizer tokenizer = new Tokenizer(expression, functions, operators, variables, true);
        // One entry per open parenthesis: whether it opens a call, and the separators seen in it.
        Deque<int[]> open = new ArrayDeque<>();
        List<Integer> counts = new ArrayList<>();
        Token last = null;
        while (tokenizer.hasNext()) {
            Token token = tokenizer.nextToken();
            if (token.getType() == Token.TOKEN_PARENTHESES_OPEN) {
                // A parenthesis right after a function name opens a call; any other one only
                // groups.
                boolean isCall = last != null && last.getType() == Token.TOKEN_FUNCTION;
                open.push(new int[] {isCall ? 1 : 0, 0});
            } else if (token.getType() == Token.TOKEN_SEPARATOR) {
                // Separators count only toward the innermost open parenthesis, so commas inside a
                // nested call do not add to the outer one.
                open.peek()[1]++;
            } else if (token.getType() == Token.TOKEN_PARENTHESES_CLOSE) {
                int[] parenthesis = open.pop();
                if (parenthesis[0] == 1) {
                    // "()" gives 0 arguments; otherwise separators plus one. Example: sum(sum(1),
                    // sum(a, b)) gives [1, 2, 2].
                    counts.add(last.getType() == Token.TOKEN_PARENTHESES_OPEN ? 0 : parenthesis[1] + 1);
                }
            }
            last = token;
        }
        return counts;
    }
}
