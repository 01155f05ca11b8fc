package fi.weldevel.scicomp.mathparser;

import net.objecthunter.exp4j.function.Function;

/** This is a custom class to define functions based on string expressions.

    The function supports the flag 'allowLessArgs'. When it is true, the function
    may be called with fewer arguments than it declares.
 **/

public abstract class SoileFunction extends Function {
    /**
     * Read through doesAllowLessArgs() by SoileExpressionBuilder, which then accepts a shorter
     * argument list.
     */
    private boolean allowLessArgs;


    /** See constructor */
    public SoileFunction(String name) {
        // Defaults to a single argument, the common case for a one-operand function.
        this(name, 1);
    }


    /** See constructor */
    public SoileFunction(String name, int numArguments) {
        // Fewer arguments are rejected unless the three-argument constructor is used.
        this(name, numArguments, false);
    }


    /** Inherits the exp4j Function constructor and stores whether fewer
        arguments than 'numArguments' are accepted.
     **/
    public SoileFunction(String name, int numArguments, boolean allowLessArgs) {
        super(name, numArguments);
        this.allowLessArgs = allowLessArgs;
    }


    public boolean doesAllowLessArgs() { return allowLessArgs; }

    /** An abstract representation of required methods is missing, because this class
        is going to be subclassed by functions defining such.
    **/
}
