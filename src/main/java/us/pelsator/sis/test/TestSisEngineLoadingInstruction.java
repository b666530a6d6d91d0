/*
 * Runs the instruction named checkCustomerAndOrderExists once: the name goes into a Properties
 * object set on a new SisEngine, which then executes against the document that
 * XmlUtil.getDocument() returns, with null as the first argument.
 */
package us.pelsator.sis.test;

import com.quavavex.util.XmlUtil;

import java.util.Properties;

import us.pelsator.sis.SisEngine;

public class TestSisEngineLoadingInstruction {
    public static void main(String[] args) throws Exception {
        String instructionName = "checkCustomerAndOrderExists";
        SisEngine sisEngine = new SisEngine();

        Properties properties = new Properties();
        properties.setProperty("InstructionName", instructionName);
        sisEngine.setProperties(properties);

        sisEngine.executeInstruction(null, XmlUtil.getDocument());
    }
}
