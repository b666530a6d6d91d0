package us.pelsator.sis.gateway;

/**
 * Carries the instruction name from the request path into SisEngine.
 */
public class InstructionContext {
	private String instructionName;

	/**
	 * @return the instructionName
	 */
	public String getInstructionName() {
		return instructionName;
	}

	/**
	 * @param instructionName the instructionName to set
	 */
	public void setInstructionName(String instructionName) {
		this.instructionName = instructionName;
	}
}
