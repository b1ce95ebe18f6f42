/*
 * Serializable holder for a map of Answer objects keyed by string, created empty on construction.
 */
package com.solvito.cloud.offline.dto;

import com.solvito.cloud.offline.models.Answer;

import java.io.Serializable;
import java.util.HashMap;

public class Answers implements Serializable {
    public HashMap<String,Answer> Answers;
    public Answers()
    {
        Answers=new HashMap<String,Answer>();

    }

}
