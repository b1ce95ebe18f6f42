/*
 * One question's answer, with a displayed value set, a stored value set and a masked flag.
 */
package com.solvito.cloud.offline.models;

import java.util.HashSet;

public class Answer {

    public String QuestionID;
    public String VariableName;
    public int VariableType;
    public HashSet<String> DisplayedValues;
    public HashSet<String> Values;
    public boolean IsMasked;

    public Answer() {
        DisplayedValues = new HashSet<>();
        Values = new HashSet<>();
        IsMasked = false;
    }

    /**
     * Both fields point to the same passed-in set, so a change made through Values also shows in
     * DisplayedValues.
     */
    public Answer(HashSet<String> displayed) {
        DisplayedValues = displayed;
        Values = displayed;
        IsMasked = false;
    }
}
