/*
 * Holds a question's variable name, text, type and question id, which toString writes as a
 * JSON-style object.
 */
package com.solvito.cloud.offline.models;

public class Column {

    public String VariableName;
    public String VariableText;
    public String VariableType;
    public String QuesGUID;

    @Override
    public String toString() {
        // Each field goes between quotes as it is, so a null field prints as the text null inside
        // quotes.
        return "{\"VariableName\":\"" + VariableName + "\", " +
                "\"VariableText\":\"" + VariableText + "\", " +
                "\"VariableType\":\"" + VariableType + "\", " +
                "\"QuesGUID\":\"" + QuesGUID + "\"" +
                "}";
    }

}
