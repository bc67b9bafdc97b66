/*
 * Stand-in for Blockly's com.google.blockly.android.codegen.CodeGenerationRequest: only the
 * callback that receives the text generated from the workspace.
 */
package com.google.blockly.android.codegen;

public class CodeGenerationRequest {
    private CodeGenerationRequest() {
    }

    public interface CodeGeneratorCallback {
        void onFinishCodeGeneration(String generatedCode);
    }
}
