package us.pelsator.sis.engine;

/**
 * Identifies one method execution by instruction name, method name and step.
 */
public class MethodExecContext {

    private String instructionName;
    private String methodName;
    private String step;

    public MethodExecContext(final String instructionName, final String methodName, final String step) {
        this.instructionName = instructionName;
        this.methodName = methodName;
        this.step = step;
    }

    /**
     * @return the instructionName
     */
    public String getInstructionName() {
        return instructionName;
    }

    /**
     * @param instructionName
     *            the instructionName to set
     */
    public void setInstructionName(final String instructionName) {
        this.instructionName = instructionName;
    }

    /**
     * @return the methodName
     */
    public String getMethodName() {
        return methodName;
    }

    /**
     * @param methodName
     *            the methodName to set
     */
    public void setMethodName(final String methodName) {
        this.methodName = methodName;
    }

    /**
     * @return the step
     */
    public String getStep() {
        return step;
    }

    /**
     * @param step
     *            the step to set
     */
    public void setStep(final String step) {
        this.step = step;
    }

    /**
     * Joins the three parts with colons, so instruction "A", method "B" and step "3" give "A:B:3".
     * A null instruction name throws from the StringBuffer constructor; a null method or step is
     * appended as "null".
     */
    public String getMethodTranId() {
        return new StringBuffer(this.getInstructionName()).append(":").append(this.getMethodName()).append(":").append(this.getStep()).toString();
    }
}
