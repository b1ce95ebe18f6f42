/*
 * Deletes chosen questionnaire subfolders of one project for every user folder under the app root,
 * except "engine" and "logs". deleteIfExists builds each target path and hands it to rmdir, which
 * walks the tree depth-first and removes files before the folders that hold them.
 */
package com.solvito.cloud.offline.utilities;

import com.solvito.cloud.offline.repos.FileRepo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DataCleaner {


    private String projectGUID;
    private String[] directories;
    public DataCleaner(String projectGUID,  String[] directoryNames){

        this.projectGUID = projectGUID;
        directories = directoryNames;
    }

    public void deleteIfExists(){

        File app = new File(FileRepo.PATH_APP_ROOT);

        List<String> foldersToSkip = new ArrayList<String>();
        foldersToSkip.add("engine");
        foldersToSkip.add("logs");

        // list() returns null when the root is missing or unreadable, so there is nothing to
        // clean.
        String[] users = app.list();
        if (users == null) {
            return;
        }
        String path;
        for(String user : users){
            if(!foldersToSkip.contains(user)) {
                for (String directory : directories) {
                    // For user "u", project "g" and directory "media" this gives
                    // u/g/Questionnaire/media under the app root.
                    path = user + File.separator + projectGUID + File.separator + "Questionnaire" + File.separator + directory;
                    rmdir(new File(app, path));
                }
            }
        }
    }

    private void rmdir(File folder){

        // Paths that don't exist fail this check, so missing folders are skipped without error.
        if (folder.isDirectory()) {
            File[] list = folder.listFiles();
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    File file = list[i];
                    if (file.isDirectory()) {
                        rmdir(file); //recursively delete sub folders
                    }
                    file.delete();
                }
            }
            folder.delete(); //delete folder itself
        }
    }


}
