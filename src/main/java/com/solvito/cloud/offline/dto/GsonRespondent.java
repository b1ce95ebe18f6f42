/*
 * Serializable respondent holder that pairs a flow list of untyped entries with a string-keyed map
 * of Answer objects, both created empty.
 */
package com.solvito.cloud.offline.dto;

import com.solvito.cloud.offline.models.Answer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class GsonRespondent implements Serializable {
    public ArrayList<Object> FlowList;
    public HashMap<String,Answer> Answers;
    public GsonRespondent()
    {
        FlowList=new ArrayList<Object>();
        Answers=new HashMap<String, Answer>();
    }
}
