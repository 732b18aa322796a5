package org.antlr.codegen;

import java.util.Set;

import org.antlr.Tool;
import org.antlr.tool.Grammar;
import org.antlr.tool.Rule;
import org.stringtemplate.v4.ST;

/** ANTLR code gen target for Java.
 *
 */
public class JavaTarget extends Target {
    /*
     * @see org.antlr.codegen.Target#performGrammarAnalysis(org.antlr.codegen.CodeGenerator, org.antlr.tool.Grammar)
     */
    @Override
    protected void performGrammarAnalysis(CodeGenerator generator, Grammar grammar)
    {
        super.performGrammarAnalysis(generator, grammar);

        // Update the throws clause to include RecognitionException as the default
        for (Rule r : grammar.getRules()) {
            // Every rule's generated method declares RecognitionException by default, on top of
            // any throws the rule already lists.
            r.throwsSpec.add("RecognitionException");
        }
        // Delegated rules get the same default clause.
        Set<? extends Rule> delegatedRules = grammar.getDelegatedRules();
        // getDelegatedRules can return null, so the null case must be checked before looping.
        if (delegatedRules != null) {
            for (Rule r : delegatedRules) {
                r.throwsSpec.add("RecognitionException");
            }
        }
    }

    /** Cyclic DFAs always go into the recognizer template.
     */
    protected ST chooseWhereCyclicDFAsGo(Tool tool,
                                         CodeGenerator generator,
                                         Grammar grammar,
                                         ST recognizerST,
                                         ST cyclicDFAST)
    {
        return recognizerST;
    }

}
