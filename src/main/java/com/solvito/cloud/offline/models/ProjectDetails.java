/*
 * Per-user project settings: a default flag, a context and a language.
 */
package com.solvito.cloud.offline.models;

public class ProjectDetails {
    public String UserName;
    public String ProjectGUID;
    public int IsDefault;
    public String Context;
    public String language;
}
