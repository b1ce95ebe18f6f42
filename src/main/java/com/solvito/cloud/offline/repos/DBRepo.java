/*
 * Stores the app's offline data in one SQLite database: the helper creates tables for projects,
 * users, respondents, reviews, configuration, a request queue, project details and notifications,
 * and each data method opens the shared connection, runs its query or write, and maps rows into
 * model objects, id lists or report maps. Callers reach it through getInstance, which keeps one
 * helper for the process. Most methods find rows by user name plus project GUID, and most
 * respondent updates also by RID and IsTest, so those fields tie a survey's insert, later updates
 * and sync lookups together. The report methods share a pattern: build SQL with an optional date
 * range, run per-status count queries, and fold same-day rows together with addDayRow.
 */
package com.solvito.cloud.offline.repos;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.solvito.cloud.offline.models.Notification;
import com.solvito.cloud.offline.models.Project;
import com.solvito.cloud.offline.models.Respondent;
import com.solvito.cloud.offline.models.Review;
import com.solvito.cloud.offline.models.User;
import com.solvito.cloud.offline.utilities.DataCleaner;
import com.solvito.cloud.offline.utilities.DateTimeHelper;
import com.solvito.cloud.offline.utilities.RespGUIDGenerator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Extends SQLiteOpenHelper, so the framework calls onCreate the first time the database file is
 * opened and onUpgrade when the file's stored version is below DATABASE_VERSION; the query methods
 * below all share the connection that getReadableDatabase and getWritableDatabase hand out.
 */
public class DBRepo extends SQLiteOpenHelper {
    // Database Name
    public static final String DATABASE_NAME = "apkDB";
    /**
     * Raising this number makes the framework run onUpgrade on installs that hold an older number;
     * fresh installs run only onCreate and then record this number.
     */
    private static final int DATABASE_VERSION = 3;
    /**
     * The single shared helper, created lazily in getInstance and kept in a static field for the
     * life of the process, so every caller works on one connection.
     */
    private static DBRepo Instance;

    /**
     * Private so callers must go through getInstance; the null cursor factory gives the
     * framework's default cursors.
     */
    private DBRepo(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so two threads calling at once cannot both see a null Instance and build two
     * helpers; the application context is stored rather than the caller's, so a short-lived
     * Activity passed in is not held by the static field. Calls after the first ignore their
     * context argument.
     */
    public static synchronized DBRepo getInstance(Context context) {
        if (Instance == null)
            Instance = new DBRepo(context.getApplicationContext());
        return Instance;
    }

    /**
     * Runs once for a fresh database file; the tables are created first, then the seed row and the
     * clean-up step.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Timestamp columns are declared DATETIME but insertProject fills them with String.valueOf
        // text, and the read methods hand that text back to DateTimeHelper.getDateTime; IsActive,
        // IsArchived and AllowedAccess are compared with 0 and 1 by the project list queries.
        String CREATE_PROJECT_TABLE = "create table if not exists Project (ID INTEGER PRIMARY KEY AUTOINCREMENT, UserName TEXT, ProjectGUID TEXT, ProjectName TEXT, ProjectDescription TEXT,  AllowAnonymous INTEGER, ProjectFetchedOn DATETIME," +
                "" +
                "CurrentQreVersion INTEGER, QreDownloadedOn DATETIME, LastQreCheckedOn DATETIME," +
                "" +
                "" +
                "LastDataCollectedOn DATETIME,LastDataCollectionSyncedOn DATETIME,LastReviewedOn DATETIME,LastReviewSyncedOn DATETIME," +
                "LastReviewListDownloadedOn DATETIME,LastReviewListCheckedOn DATETIME,LastSampleListDownloadedOn DATETIME, " +
                "LastSampleListCheckedOn DATETIME," +
                " LastExportedOn DATETIME, " +
                "" +
                "" +
                "IsActive INTEGER,IsArchived INTEGER,AllowedAccess INTEGER," +
                " Language TEXT,  Context TEXT," +
                " ProjectID Integer, Feature Integer, Platform Integer, Color Integer," +
                " CustomerID TEXT, EnableKiosk INTEGER, KioskPassword TEXT)";
        db.execSQL(CREATE_PROJECT_TABLE);


        // ID is a plain INTEGER PRIMARY KEY filled from user.ID by insertUser, so a second user
        // with the same ID is rejected by the constraint; column order matters because
        // validateUser and getUser read LastOnLineLogin at index 3 and LastOffLineLogin at index
        // 4.
        String CREATE_USER_TABLE = "create table if not exists User (ID INTEGER PRIMARY KEY, UserName TEXT , Token TEXT, LastOnLineLogin INTEGER, LastOffLineLogin INTEGER, Password TEXT )";
        db.execSQL(CREATE_USER_TABLE);

        // SeedValue is the INTEGER PRIMARY KEY, so it aliases the rowid: insertRespondent never
        // sets it, SQLite assigns the next value, and insert returns it. ID and RID are ordinary
        // columns that allow duplicates. getSurveys and getSampleList read ID at 0, ProjectGUID at
        // 2, UniqueID at 8, IsTest at 10 and QuestionnaireVersion at 11, so any new column must go
        // at the end. MediaSyncID starts at -1, the same value getMediaIdToSync returns when no
        // row matches.
        String CREATE_RESPONDENT_TABLE = "create table if not exists Respondent (ID INTEGER, UserName TEXT , ProjectGUID TEXT, CreatedOn	DATETIME, CreatedBy	TEXT, ModifiedOn	DATETIME, ModifiedBy TEXT, SyncedOn	integer, UniqueID	TEXT, SurveyStatus	INTEGER, IsTest	INTEGER, QuestionnaireVersion Integer, Latitude TEXT, Longitude TEXT, SeedValue INTEGER PRIMARY KEY, DistListID TEXT, CampaignID TEXT, IsDownloaded INTEGER, SampleID TEXT, RID INTEGER, MediaSyncID INTEGER DEFAULT -1)";
        db.execSQL(CREATE_RESPONDENT_TABLE);

        // No primary key, so rows are found by UserName, ProjectGUID and RID; those two name
        // columns are declared INTEGER, but SQLite keeps non-numeric text in them as text, so
        // string arguments still match. CreatedOn holds epoch milliseconds from
        // insertReviewRespondent, which getReviewReport reads back with getLong.
        String CREATE_REVIEW_TABLE = "create table if not exists Review (ID INTEGER ,UserName INTEGER,ProjectGUID INTEGER,CreatedBy	TEXT,SyncedOn	INTEGER,CreatedOn	INTEGER,FetchedOn	TEXT,AssignedOn	TEXT,CancelledOn	TEXT,SynchronizedOn	TEXT,SurveyStatus	TEXT,BackCheckStatus INTEGER,QuestionnaireVersion INTEGER, TabReviewStatus INTEGER, RID INTEGER, MediaSyncID INTEGER DEFAULT -1)";
        db.execSQL(CREATE_REVIEW_TABLE);

        // A single seeded row named 'Link' holds the server address; getURL reads the Value column
        // of the first row and updateLink rewrites Value where Name is 'Link', so the two stay in
        // step while this is the only row.
        String CREATE_CONFIGURATION_TABLE = "create table if not exists Configuration (ID INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT , Value TEXT)";
        String insertQuery = "insert into Configuration (Name,Value) values('Link','https://config-server.example/')";
        db.execSQL(CREATE_CONFIGURATION_TABLE);
        db.execSQL(insertQuery);

        // Within this class Queue rows are only read, by getLatestRequestID; AUTOINCREMENT ids
        // start at 1, which lets that method use 0 to mean no request.
        db.execSQL("create table if not exists Queue (ID INTEGER PRIMARY KEY AUTOINCREMENT, Username TEXT, ProjectGUID TEXT, ProjectName TEXT, ProjectID INTEGER, StartedOn DATETIME, CompletedOn DATETIME, RequestedOn INTEGER, Status INTEGER, Priority INTEGER, ActivityType INTEGER, QuerVersion INTEGER)");
        // getContext reads Context by position 4 (ID, UserName, ProjectGUID, IsDefault, Context),
        // so this column order is part of that method's contract.
        db.execSQL("create table if not exists ProjectDetails (ID INTEGER PRIMARY KEY AUTOINCREMENT, UserName TEXT, ProjectGUID TEXT, IsDefault INTEGER, Context TEXT, language TEXT)");
        // NotificationTime holds a long that getNotifications sorts on, newest first; ID comes
        // from AUTOINCREMENT.
        db.execSQL("create table if not exists Notification (ID INTEGER PRIMARY KEY AUTOINCREMENT, ActivityType INTEGER, ActivityStatus INTEGER, Description TEXT, UserName TEXT, ProjectGUID TEXT, NotificationTime INTEGER, IsSeen INTEGER)");
        // onCreate and onUpgrade build the same DataCleaner with identical arguments and call
        // deleteIfExists, so its clean-up runs on fresh installs and on upgrades alike, after the
        // tables exist.
        DataCleaner dc = new DataCleaner("64ec2fe7-bb1e-58ba-0052-46047def79c5", new String[]{"39", "40", "41", "42", "43", "44", "45", "46", "47", "48", "49", "50", "51", "52"
                , "53", "54", "55", "56", "57", "58", "59", "60"});
        dc.deleteIfExists();
    }

    /**
     * Called only when the stored version is lower than DATABASE_VERSION, so the guard below holds
     * on each call; the same two ALTERs run whatever the older number was, adding MediaSyncID to
     * tables built before onCreate declared it.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < newVersion) {
            db.execSQL("ALTER TABLE Respondent ADD COLUMN MediaSyncID INTEGER");
            db.execSQL("ALTER TABLE Review ADD COLUMN MediaSyncID INTEGER");
            DataCleaner dc = new DataCleaner("64ec2fe7-bb1e-58ba-0052-46047def79c5", new String[]{"39", "40", "41", "42", "43", "44", "45", "46", "47", "48", "49", "50", "51", "52"
                    , "53", "54", "55", "56", "57", "58", "59", "60"});
            dc.deleteIfExists();
        }
    }

    /**
     * Returns every project of the user whatever its archive, access or active flags, one Project
     * per row in table order, or an empty list; columns are looked up by name, so the Project
     * table's column order does not matter here. IsActive is not copied onto the Project.
     */
    public List<Project> getAllProjects(String userName) {
        List<Project> Projects = new ArrayList<Project>();
        String selectQuery = "SELECT  * FROM Project where UserName = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        // String.valueOf turns a null user name into the text "null" instead of passing null,
        // which rawQuery's bind arguments reject with IllegalArgumentException; such a call
        // returns only rows stored under that literal text.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(userName)});
        if (cursor.moveToFirst()) {
            do {
                Project prj = new Project();
                prj.ID = cursor.getInt(cursor.getColumnIndex("ID"));
                prj.Username = cursor.getString(cursor.getColumnIndex("UserName"));
                prj.ProjectGUID = cursor.getString(cursor.getColumnIndex("ProjectGUID"));
                prj.ProjectName = cursor.getString(cursor.getColumnIndex("ProjectName"));
                prj.ProjectDescription = cursor.getString(cursor.getColumnIndex("ProjectDescription"));
                prj.AllowAnonymous = cursor.getInt(cursor.getColumnIndex("AllowAnonymous"));
                // Most timestamps go through DateTimeHelper.getDateTime, but QreDownloadedOn and
                // LastDataCollectionSyncedOn are kept as the stored text.
                prj.ProjectFetchedOn = DateTimeHelper.getDateTime(cursor.getString(cursor.getColumnIndex("ProjectFetchedOn")));
                prj.CurrentQreVersion = cursor.getInt(cursor.getColumnIndex("CurrentQreVersion"));
                prj.QreDownloadedOn = cursor.getString(cursor.getColumnIndex("QreDownloadedOn"));
                prj.LastQreCheckedOn = DateTimeHelper.getDateTime(cursor.getString(cursor.getColumnIndex("LastQreCheckedOn")));
                prj.LastDataCollectedOn = DateTimeHelper.getDateTime(cursor.getString(cursor.getColumnIndex("LastDataCollectedOn")));
                prj.LastDataCollectionSyncedOn = cursor.getString(cursor.getColumnIndex("LastDataCollectionSyncedOn"));
                prj.LastReviewedOn = DateTimeHelper.getDateTime(cursor.getString(cursor.getColumnIndex("LastReviewedOn")));
                prj.LastReviewSyncedOn = DateTimeHelper.getDateTime(cursor.getString(cursor.getColumnIndex("LastReviewSyncedOn")));
                prj.LastReviewListDownloadedOn = DateTimeHelper.getDateTime(cursor.getString(cursor.getColumnIndex("LastReviewListDownloadedOn")));
                prj.LastReviewListCheckedOn = DateTimeHelper.getDateTime(cursor.getString(cursor.getColumnIndex("LastReviewListCheckedOn")));
                prj.LastSampleListDownloadedOn = DateTimeHelper.getDateTime(cursor.getString(cursor.getColumnIndex("LastSampleListDownloadedOn")));
                prj.LastSampleListCheckedOn = DateTimeHelper.getDateTime(cursor.getString(cursor.getColumnIndex("LastSampleListCheckedOn")));
                prj.LastExportedOn = DateTimeHelper.getDateTime(cursor.getString(cursor.getColumnIndex("LastExportedOn")));
                prj.IsArchived = cursor.getInt(cursor.getColumnIndex("IsArchived"));
                prj.AllowedAccess = cursor.getInt(cursor.getColumnIndex("AllowedAccess"));
                prj.Language = cursor.getString(cursor.getColumnIndex("Language"));
                prj.Context = cursor.getString(cursor.getColumnIndex("Context"));
                prj.ProjectID = cursor.getInt(cursor.getColumnIndex("ProjectID"));
                prj.CustomerID = cursor.getString(cursor.getColumnIndex("CustomerID"));
                prj.EnableKiosk = cursor.getInt(cursor.getColumnIndex("EnableKiosk"));
                prj.KioskPassword = cursor.getString(cursor.getColumnIndex("KioskPassword"));
                prj.Color = cursor.getInt(cursor.getColumnIndex("Color"));
                Projects.add(prj);
            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed())
            cursor.close();
        return Projects;
    }

    /**
     * Same row mapping as getAllProjects, but a project is listed only when all three flags hold:
     * not archived (0), access allowed (1) and active (1); a row with IsActive 0 is dropped even
     * when it is unarchived and allowed.
     */
    public List<Project> getAllUnArchivedProjects(String userName) {
        List<Project> Projects = new ArrayList<Project>();
        String selectQuery = "SELECT  * FROM Project where UserName = ? and IsArchived = 0 and AllowedAccess = 1 and IsActive = 1";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(userName)});

        if (cursor.moveToFirst()) {
            do {
                Project prj = new Project();
                prj.ID = cursor.getInt(cursor.getColumnIndex("ID"));
                prj.Username = cursor.getString(cursor.getColumnIndex("UserName"));
                prj.ProjectGUID = cursor.getString(cursor.getColumnIndex("ProjectGUID"));
                prj.ProjectName = cursor.getString(cursor.getColumnIndex("ProjectName"));
                prj.ProjectDescription = cursor.getString(cursor.getColumnIndex("ProjectDescription"));
                prj.AllowAnonymous = cursor.getInt(cursor.getColumnIndex("AllowAnonymous"));
                prj.ProjectFetchedOn = DateTimeHelper.getDateTime(cursor.getString(cursor.getColumnIndex("ProjectFetchedOn")));
                prj.CurrentQreVersion = cursor.getInt(cursor.getColumnIndex("CurrentQreVersion"));
                prj.QreDownloadedOn = cursor.getString(cursor.getColumnIndex("QreDownloadedOn"));
                prj.LastQreCheckedOn = DateTimeHelper.getDateTime(cursor.getString(cursor.getColumnIndex("LastQreCheckedOn")));
                prj.LastDataCollectedOn = DateTimeHelper.getDateTime(cursor.getString(cursor.getColumnIndex("LastDataCollectedOn")));
                prj.LastDataCollectionSyncedOn = cursor.getString(cursor.getColumnIndex("LastDataCollectionSyncedOn"));
                prj.LastReviewedOn = DateTimeHelper.getDateTime(cursor.getString(cursor.getColumnIndex("LastReviewedOn")));
                prj.LastReviewSyncedOn = DateTimeHelper.getDateTime(cursor.getString(cursor.getColumnIndex("LastReviewSyncedOn")));
                prj.LastReviewListDownloadedOn = DateTimeHelper.getDateTime(cursor.getString(cursor.getColumnIndex("LastReviewListDownloadedOn")));
                prj.LastReviewListCheckedOn = DateTimeHelper.getDateTime(cursor.getString(cursor.getColumnIndex("LastReviewListCheckedOn")));
                prj.LastSampleListDownloadedOn = DateTimeHelper.getDateTime(cursor.getString(cursor.getColumnIndex("LastSampleListDownloadedOn")));
                prj.LastSampleListCheckedOn = DateTimeHelper.getDateTime(cursor.getString(cursor.getColumnIndex("LastSampleListCheckedOn")));
                prj.LastExportedOn = DateTimeHelper.getDateTime(cursor.getString(cursor.getColumnIndex("LastExportedOn")));
                prj.IsArchived = cursor.getInt(cursor.getColumnIndex("IsArchived"));
                prj.AllowedAccess = cursor.getInt(cursor.getColumnIndex("AllowedAccess"));
                prj.Language = cursor.getString(cursor.getColumnIndex("Language"));
                prj.Context = cursor.getString(cursor.getColumnIndex("Context"));
                prj.ProjectID = cursor.getInt(cursor.getColumnIndex("ProjectID"));
                prj.CustomerID = cursor.getString(cursor.getColumnIndex("CustomerID"));
                prj.EnableKiosk = cursor.getInt(cursor.getColumnIndex("EnableKiosk"));
                prj.KioskPassword = cursor.getString(cursor.getColumnIndex("KioskPassword"));
                prj.Color = cursor.getInt(cursor.getColumnIndex("Color"));
                Projects.add(prj);
            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed())
            cursor.close();
        return Projects;
    }

    /**
     * Picks the priority-1 queue row with the largest RequestedOn and returns its ID from column
     * 0; with no such row the result stays 0, which no AUTOINCREMENT id takes. When several rows
     * tie on RequestedOn, LIMIT 1 returns one of them in no defined order.
     */
    public int getLatestRequestID() {
        SQLiteDatabase db = this.getReadableDatabase();
        int ID = 0;
        String query = "select * from Queue where Priority = 1 order by RequestedOn DESC Limit 1 ";
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            ID = cursor.getInt(0);
        }
        if (!cursor.isClosed())
            cursor.close();
        return ID;
    }


    /**
     * The row is added unconditionally, so inserting the same ProjectGUID twice for one user
     * yields two rows, both of which updateProject and updateKiosk then change.
     */
    public void insertProject(Project prj, String userName) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        ColorGenerator generator = ColorGenerator.MATERIAL;
        // UserName comes from the parameter, not prj.Username, so the row is filed under the
        // caller's user even when the Project carries another name.
        values.put("UserName", userName);
        values.put("ProjectID", prj.ProjectID);
        values.put("ProjectGUID", prj.ProjectGUID);
        values.put("ProjectName", prj.ProjectName);
        values.put("ProjectDescription", prj.ProjectDescription);
        values.put("AllowAnonymous", prj.AllowAnonymous);
        // String.valueOf turns a null Date into the text "null" and a set one into Date.toString
        // text; the read methods pass whatever was stored back to DateTimeHelper.getDateTime.
        values.put("ProjectFetchedOn", String.valueOf(prj.ProjectFetchedOn));
        values.put("CurrentQreVersion", prj.CurrentQreVersion);
        values.put("QreDownloadedOn", String.valueOf(prj.QreDownloadedOn));
        values.put("LastQreCheckedOn", String.valueOf(prj.LastQreCheckedOn));
        values.put("LastDataCollectedOn", String.valueOf(prj.LastDataCollectedOn));
        values.put("LastDataCollectionSyncedOn", String.valueOf(prj.LastDataCollectionSyncedOn));
        values.put("LastReviewedOn", String.valueOf(prj.LastReviewedOn));
        values.put("LastReviewSyncedOn", String.valueOf(prj.LastReviewSyncedOn));
        values.put("LastReviewListDownloadedOn", String.valueOf(prj.LastReviewListDownloadedOn));
        values.put("LastReviewListCheckedOn", String.valueOf(prj.LastReviewListCheckedOn));
        values.put("LastSampleListDownloadedOn", String.valueOf(prj.LastSampleListDownloadedOn));
        values.put("LastSampleListCheckedOn", String.valueOf(prj.LastSampleListCheckedOn));
        values.put("LastExportedOn", String.valueOf(prj.LastExportedOn));
        values.put("IsActive", prj.IsActive);
        values.put("IsArchived", prj.IsArchived);
        values.put("AllowedAccess", prj.AllowedAccess);
        values.put("Language", String.valueOf(prj.Language));
        values.put("Context", String.valueOf(prj.Context));
        // The colour is drawn at random from the MATERIAL palette once, at insert; updateProject
        // never writes Color, so a project keeps its colour across refreshes, while a second
        // insert of the same project may draw a different one.
        values.put("Color", generator.getRandomColor());
        values.put("CustomerID", prj.CustomerID);
        values.put("EnableKiosk", prj.EnableKiosk);
        values.put("KioskPassword", prj.KioskPassword);
        // The new row id, or -1 returned by insert on failure, is discarded.
        db.insert("Project", null, values);
    }

    /**
     * Refreshes only the descriptive fields, questionnaire version and the active and access
     * flags, and stamps ProjectFetchedOn with the current time through
     * DateTimeHelper.dateToString; Color, the kiosk pair and the other Last... timestamps are left
     * alone.
     */
    public void updateProject(Project prj, String userName) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ProjectDescription", prj.ProjectDescription);
        values.put("AllowAnonymous", prj.AllowAnonymous);
        values.put("ProjectFetchedOn", DateTimeHelper.dateToString(Calendar.getInstance().getTime()));
        values.put("CurrentQreVersion", prj.CurrentQreVersion);
        values.put("IsActive", prj.IsActive);
        values.put("ProjectName", prj.ProjectName);
        values.put("AllowedAccess", prj.AllowedAccess);


        // "Username" matches the UserName column because SQLite column names are case-insensitive;
        // every row matching the GUID and user is changed.
        db.update("Project", values, "ProjectGUID = ? AND Username = ?", new String[]{String.valueOf(prj.ProjectGUID), String.valueOf(userName)});
    }

    /**
     * Writes only the kiosk pair, so kiosk settings can change without touching the fields
     * updateProject refreshes.
     */
    public void updateKiosk(Project prj, String userName) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("EnableKiosk", prj.EnableKiosk);
        values.put("KioskPassword", prj.KioskPassword);
        db.update("Project", values, "ProjectGUID = ? AND Username = ?", new String[]{String.valueOf(prj.ProjectGUID), String.valueOf(userName)});
    }


    /**
     * SyncedOn is forced to 0, the unsynced mark that getSurveys, getRespondentIdsToSync and the
     * reports test; SeedValue and MediaSyncID are left out, so SQLite assigns SeedValue as the new
     * rowid and MediaSyncID takes its column default. Returns that rowid, or -1 if insert failed.
     */
    public long insertRespondent(Respondent resp) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ID", resp.ID);
        values.put("UserName", resp.UserName);
        values.put("ProjectGUID", resp.ProjectGUID);
        values.put("CreatedBy", resp.CreatedBy);
        values.put("IsTest", resp.IsTest);
        values.put("QuestionnaireVersion", resp.QuestionnaireVersion);
        values.put("UniqueID", resp.UniqueID);
        values.put("SurveyStatus", resp.SurveyStatus);
        values.put("ModifiedOn", DateTimeHelper.dateToString(resp.ModifiedOn));
        values.put("ModifiedBy", resp.ModifiedBy);
        values.put("SyncedOn", 0);
        // CreatedOn must come out of dateToString with fixed-width fields, since the report range
        // filter slices it by character position.
        values.put("CreatedOn", DateTimeHelper.dateToString(resp.CreatedOn));
        values.put("Latitude", resp.Latitude);
        values.put("Longitude", resp.Longitude);
        values.put("DistListID", resp.DistListID);
        values.put("CampaignID", resp.CampaignID);
        values.put("IsDownloaded", resp.IsDownloaded);
        values.put("RID", resp.RID);
        values.put("SampleID", resp.SampleID);
        return db.insert("Respondent", null, values);
    }

    /**
     * Sets one integer column, named by fieldName, on the respondent rows of this project and user
     * with the given RID and IsTest; id and isTest are written into the SQL as numbers while the
     * GUID and user are bound. Every row sharing that RID is updated.
     */
    public void updateRespondentByRID(String fieldName, int flag, String ProjectGuid, String userName, int id, int isTest) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(fieldName, flag);
        db.update("Respondent", values, "ProjectGUID=? and UserName=? AND RID" + " = " + id + " AND IsTest = " + isTest, new String[]{String.valueOf(ProjectGuid), String.valueOf(userName)});
    }

    /**
     * Lists unsynced respondents of this project and user whose status is 1, 2 or 3 and whose
     * IsTest equals mode, applying mode outside the subquery. Each numeric status gets its label;
     * fields such as UserName and ModifiedOn are left unset. Any exception ends the read, and the
     * method returns whatever it had collected by then.
     */
    public List<Respondent> getSurveys(int mode, String projectGUID, String username) {
        SQLiteDatabase db = this.getReadableDatabase();
        List<Respondent> surveys = new ArrayList<>();
        Cursor cursor = null;
        // The OR list is bracketed so it narrows the AND chain; without the brackets, AND binding
        // tighter than OR would let a status-3 row of any user or project through.
        String query = "select * from (Select * from Respondent where ProjectGUID =? AND UserName = ? AND SyncedOn = 0 AND ( SurveyStatus = 1 OR SurveyStatus = 2 OR SurveyStatus = 3  ))" +
                "where IsTest=" + mode;
        try {
            cursor = db.rawQuery(query, new String[]{String.valueOf(projectGUID), String.valueOf(username)});
            if (cursor.moveToFirst()) {
                do {
                    Respondent resp = new Respondent();
                    resp.ID = cursor.getInt(0);
                    resp.SurveyStatus = cursor.getInt(cursor.getColumnIndex("SurveyStatus"));
                    if (resp.SurveyStatus == 0)
                        resp.Status = "New";
                    else if (resp.SurveyStatus == 1)
                        resp.Status = "Partial";
                    else if (resp.SurveyStatus == 2)
                        resp.Status = "Completed";
                    else if (resp.SurveyStatus == 3)
                        resp.Status = "Terminated";
                    resp.CreatedOn = DateTimeHelper.getDateTime(cursor.getString(cursor.getColumnIndex("CreatedOn")));
                    // Positions 8, 10 and 11 are UniqueID, IsTest and QuestionnaireVersion in the
                    // Respondent table's declared order, which SELECT * through the subquery
                    // keeps.
                    resp.QuestionnaireVersion = cursor.getInt(11);
                    resp.UniqueID = cursor.getString(8);
                    resp.IsTest = cursor.getInt(10);
                    resp.RID = cursor.getInt(cursor.getColumnIndex("RID"));
                    resp.CampaignID = cursor.getString(cursor.getColumnIndex("CampaignID"));
                    resp.DistListID = cursor.getString(cursor.getColumnIndex("DistListID"));
                    resp.SampleID = cursor.getString(cursor.getColumnIndex("SampleID"));
                    surveys.add(resp);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return surveys;
    }

    /**
     * Counts respondents of the project with IsTest equal to mode, across every user, and returns
     * count plus one: 4 rows give 5 and none gives 1, so both branches compute count + 1. The
     * result stays 0 only if the query threw, since a count query always yields one row.
     */
    public int getRespondentID(int mode, String projectGUID) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "select count(*) from (Select * from Respondent where ProjectGUID =?)" +
                " where IsTest=" + mode;
        Cursor cursor = null;
        int ID = 0;
        try {
            cursor = db.rawQuery(query, new String[]{String.valueOf(projectGUID)});
            if (cursor.moveToFirst()) {
                if (cursor.getInt(0) != 0) ID = cursor.getInt(0) + 1;
                else ID = 1;
            }
        } catch (Exception ex) {

        } finally {
            if (cursor != null)
                cursor.close();
        }

        return ID;
    }


    /**
     * Returns the Context column (position 4) of every ProjectDetails row for the project's GUID
     * and user name, in table order; the Project's own Context field is not consulted.
     */
    public List<String> getContext(Project project) {
        List<String> conList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "Select * from ProjectDetails where ProjectGUID=? and UserName = ?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(project.ProjectGUID), String.valueOf(project.Username)});

        if (cursor.moveToFirst()) {
            do {
                conList.add(cursor.getString(4));
            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed())
            cursor.close();
        return conList;
    }

    /**
     * Looks the project up by name rather than GUID and returns the first matching row's Language;
     * with no match it returns "", and a NULL Language comes back as null.
     */
    public String getLanguage(String ProjectName, String userName) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "select Language from Project where ProjectName=? and UserName=?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(ProjectName), String.valueOf(userName)});
        String language = "";
        if (cursor.moveToFirst()) {
            language = cursor.getString(0);
        }
        if (!cursor.isClosed())
            cursor.close();
        return language;
    }

    /**
     * Collects the RID, as text, of each unsynced review for this user and project whose
     * TabReviewStatus is not 4; a row whose TabReviewStatus is NULL is also left out, because NULL
     * != 4 is not true in SQL.
     */
    public List<String> getValidReviewRespondent(String ProjectGUID, String userName) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "select * from Review where UserName=? and ProjectGUID=? and TabReviewStatus != 4 AND SyncedOn = 0 ";
        List<String> reviewList = new ArrayList<>();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(userName), String.valueOf(ProjectGUID)});
        if (cursor.moveToFirst()) {
            do {
                String rid = cursor.getString(cursor.getColumnIndex("RID"));
                reviewList.add(rid);
            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed())
            cursor.close();
        return reviewList;
    }

    /**
     * Writes one text column of the Project table, chosen by the field argument, on every row
     * matching the GUID and user; for example ("Language", "en", guid, user) sets that project's
     * Language.
     */
    public void updateStringField(String field, String value, String ProjectGuid, String userName) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(field, value);
        db.update("Project", values, "ProjectGUID=? and UserName=?", new String[]{String.valueOf(ProjectGuid), String.valueOf(userName)});
    }

    /**
     * Unlike updateRespondentByRID and updateLongField, all four filters are bound as strings; the
     * INTEGER affinity of RID and IsTest turns '7' and '1' back into numbers before comparing, so
     * the same rows match.
     */
    public void updateRespondentStringField(String field, String value, String ProjectGuid, String userName, int id, int isTest) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(field, value);
        db.update("Respondent", values, "ProjectGUID=? and UserName=? AND RID = ? AND IsTest = ?", new String[]{String.valueOf(ProjectGuid), String.valueOf(userName), String.valueOf(id), String.valueOf(isTest)});
    }

    /**
     * Updates the Respondent table, setting one long column, such as a millisecond timestamp, on
     * the rows of this project and user with this RID and IsTest.
     */
    public void updateLongField(String field, long value, String ProjectGuid, String userName, int id, int isTest) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(field, value);
        db.update("Respondent", values, "ProjectGUID=? and UserName=? AND RID" + " = " + id + " AND IsTest = " + isTest, new String[]{String.valueOf(ProjectGuid), String.valueOf(userName)});
    }

    /**
     * Only rows with IsArchived 1 are listed, with no access or active filter, and only
     * ProjectGUID, ProjectName and Color are filled in; the other Project fields keep their
     * defaults, and getProject gives the full record.
     */
    public List<Project> getAllArchivedProjects(String userName) {
        List<Project> Projects = new ArrayList<Project>();
        String selectQuery = "SELECT  * FROM Project where UserName = ? and IsArchived = 1";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(userName)});

        if (cursor.moveToFirst()) {
            do {
                Project prj = new Project();
                prj.ProjectGUID = cursor.getString(cursor.getColumnIndex("ProjectGUID"));
                prj.ProjectName = cursor.getString(cursor.getColumnIndex("ProjectName"));
                prj.Color = cursor.getInt(cursor.getColumnIndex("Color"));

                Projects.add(prj);
            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed())
            cursor.close();
        return Projects;
    }

    /**
     * Picks the ContentValues overload from the value's runtime type, accepting Integer, String or
     * Long; any other type, null included, leaves values empty, and SQLiteDatabase.update then
     * throws IllegalArgumentException. Rows are matched by user, project and RID.
     */
    public void updateReviewField(String field, Object value, String pGUID, String username, int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        if (value instanceof Integer)
            values.put(field, (Integer) value);
        else if (value instanceof String)
            values.put(field, (String) value);
        else if (value instanceof Long)
            values.put(field, (Long) value);
        db.update("Review", values, "UserName = ? and ProjectGUID = ? and RID =" + id, new String[]{String.valueOf(username), String.valueOf(pGUID)});
    }

    /**
     * LastOffLineLogin starts as an empty string; "LastOnlineLogin" matches the LastOnLineLogin
     * column since SQLite ignores case in column names.
     */
    public void insertUser(User user) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ID", user.ID);
        values.put("UserName", user.UserName);
        values.put("Token", user.Token);
        values.put("LastOnlineLogin", user.LastOnlineLogin);
        values.put("LastOffLineLogin", "");
        values.put("Password", user.Password);
        db.insert("User", null, values);
    }

    /**
     * Overwrites the login times, token and password of every row with this user name; a user not
     * yet inserted is not created.
     */
    public void updateUser(User user) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("LastOnLineLogin", user.LastOnlineLogin);
        values.put("Token", user.Token);
        values.put("LastOffLineLogin", user.LastOfflineLogin);
        values.put("Password", user.Password);
        db.update("User", values, "UserName = ?", new String[]{String.valueOf(user.UserName)});
    }

    /**
     * Accepts an offline login only when a row matches both name and password and the
     * LastOnLineLogin millis at column 3 is under 30 whole days old. With no matching row
     * LastLoggedInMillis stays 0, diff spans the whole epoch and the login fails on both tests.
     */
    public Boolean validateUser(String UserName, String password) {
        Boolean isExpired = true;
        long LastLoggedInMillis = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "select * from User where UserName=? AND Password = ?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(UserName), String.valueOf(password)});
        if (cursor.moveToFirst()) {
            LastLoggedInMillis = cursor.getLong(3);
        }
        Date today = new Date();
        long diff = 0;
        try {
            // Integer division floors the day count: 29 days 23 hours gives 29 and passes, exactly
            // 30 days gives 30 and fails; a stored time later than now makes diff negative, which
            // also passes.
            diff = today.getTime() - LastLoggedInMillis;
            // Offline login stays valid for 30 days after the last online login
            if ((int) (diff / (1000 * 60 * 60 * 24)) < 30) isExpired = false;
        } catch (Exception ex) {
            Log.e("", ex.toString());
        }
        if (cursor.getCount() > 0 && !isExpired) {
            if (!cursor.isClosed())
                cursor.close();
            return true;
        } else {
            if (!cursor.isClosed())
                cursor.close();
            return false;
        }
    }

    /**
     * Reads column 2, Value, of whichever Configuration row SQLite returns first; with the table
     * empty the result is "".
     */
    public String getURL() {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "select * from Configuration";
        Cursor cursor = db.rawQuery(query, null);
        String url = "";
        if (cursor.moveToFirst()) {
            url = cursor.getString(2);
        }
        if (!cursor.isClosed())
            cursor.close();
        return url;
    }

    /**
     * Only the row named 'Link' changes; with no such row nothing is written and getURL keeps its
     * old result.
     */
    public void updateLink(String url) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("Value", url);
        db.update("Configuration", values, "Name = 'Link' ", null);
    }


    /**
     * Returns null when no row has this name; otherwise fills ID, name, token and the two login
     * times by position 0 to 4 and the password by name. A LastOffLineLogin still holding the
     * empty string from insertUser reads back as 0 from getLong.
     */
    public User getUser(String username) {
        User user = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "select * from User where UserName=?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(username)});

        if (cursor.moveToFirst()) {
            user = new User();
            user.ID = cursor.getInt(0);
            user.UserName = cursor.getString(1);
            user.Token = cursor.getString(2);
            user.Password = cursor.getString(cursor.getColumnIndex("Password"));
            user.LastOnlineLogin = cursor.getLong(3);
            user.LastOfflineLogin = cursor.getLong(4);
        }
        cursor.close();

        return user;
    }

    /**
     * Returns the RIDs of unsynced respondents with IsTest 1 for this user and project; flag true
     * takes every status, flag false only completed (2) or terminated (3), so partial surveys are
     * held back.
     */
    public List<Integer> getRespondentIdsToSync(String UserName, String ProjectGUID, boolean flag) {
        List<Integer> resps = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "Select * from Respondent where SyncedOn = 0 AND IsTest = 1 AND UserName = ? AND ProjectGUID = ?";
        // The OR pair is bracketed so it only narrows the AND chain rather than matching status-3
        // rows of any user or project.
        if (!flag) query += " AND ( SurveyStatus = 2  OR SurveyStatus = 3 )";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(UserName), String.valueOf(ProjectGUID)});

        if (cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndex("RID"));
                resps.add(id);
            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed())
            cursor.close();
        return resps;
    }

    /**
     * Walks every row with this RID and IsTest 1 and keeps the MediaSyncID of the last one read,
     * so with duplicate RIDs the answer follows row order; -1 means no row matched.
     */
    public int getMediaIdToSync(String UserName, String ProjectGUID, int RID) {
        int id = -1;
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "Select * from Respondent where RID = " + RID + " AND IsTest = 1 AND UserName = ? AND ProjectGUID = ?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(UserName), String.valueOf(ProjectGUID)});

        if (cursor.moveToFirst()) {
            do {
                id = cursor.getInt(cursor.getColumnIndex("MediaSyncID"));
            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed())
            cursor.close();
        return id;
    }

    // CreatedOn holds "dd/MM/yyyy HH:mm:ss" text; reordered as "yyyy/MM/dd HH:mm:ss" it compares in
    // date order with a range of that form.
    private static final String CREATED_ON_IN_DATE_ORDER = "substr(CreatedOn, 7, 4) || '/' || substr(CreatedOn, 4, 2) || '/' || substr(CreatedOn, 1, 2) || substr(CreatedOn, 11)";

    /**
     * Builds one base query for the user's IsTest 1 respondents in the project, optionally limited
     * to a CreatedOn range, and wraps it four times to count partial, completed, terminated and
     * synced rows. The result is a list of single-key maps in that order, then "Total Surveys",
     * the sum of the three status counts; synced rows are counted on their own and overlap the
     * others.
     */
    public List<HashMap<String, Object>> getSummaryReport(long frmMilis, long toMils, String username, String projectGUID) {
        List<HashMap<String, Object>> summaryList = new ArrayList<HashMap<String, Object>>();
        SQLiteDatabase db = this.getReadableDatabase();
        int isTest = 1;
        int partialCount = 0, completedCount = 0, terminatedCount = 0;
        String query = "select * from Respondent where UserName = ? and ProjectGUID=? and IsTest = " + isTest;
        String[] args = new String[]{String.valueOf(username), String.valueOf(projectGUID)};
        String frmDate = null, toDate = null;
        // A range applies only when both bounds are nonzero; either being 0 reports over all rows.
        // The upper bound moves on by 86,400,000 ms minus 1, so toMils at local midnight formats
        // as 23:59:59 of that same day and the whole end day falls inside. Both bounds use the
        // device's default time zone.
        if (frmMilis != 0 && toMils != 0) {
            SimpleDateFormat objSDF = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            frmDate = objSDF.format(new Date(frmMilis));
            toDate = objSDF.format(new Date(toMils + (1000 * 60 * 60 * 24) - 1));
        }
        if (frmDate != null && toDate != null) {
            // Reordering CreatedOn to year/month/day lets BETWEEN compare strings in date order:
            // characters 7 to 10 give the year, 4 to 5 the month, 1 to 2 the day, and from
            // character 11 the space and time follow.
            query += " AND " + CREATED_ON_IN_DATE_ORDER + " BETWEEN ? AND ?";
            args = new String[]{String.valueOf(username), String.valueOf(projectGUID), frmDate, toDate};
        }
        // args serves all four count queries, since each embeds the same base query with the same
        // placeholders.
        String partialQuery = "Select count(*) from (" + query + ") where SurveyStatus =  " + 1;
        Cursor cursor = db.rawQuery(partialQuery, args);
        if (cursor.moveToFirst()) {
            HashMap<String, Object> data = new HashMap<>();
            partialCount = cursor.getInt(0);
            data.put("Partial Surveys", partialCount);
            summaryList.add(data);
        }

        String completeQuery = "Select count(*) from (" + query + ") where SurveyStatus =  " + 2;
        // Each cursor is closed before the variable takes the next query, so one cursor is open at
        // a time.
        cursor.close();
        cursor = db.rawQuery(completeQuery, args);
        if (cursor.moveToFirst()) {
            HashMap<String, Object> data = new HashMap<>();
            completedCount = cursor.getInt(0);
            data.put("Completed Surveys", completedCount);
            summaryList.add(data);
        }

        String terQuery = "Select count(*) from (" + query + ") where SurveyStatus =  " + 3;
        cursor.close();
        cursor = db.rawQuery(terQuery, args);
        if (cursor.moveToFirst()) {
            HashMap<String, Object> data = new HashMap<>();
            terminatedCount = cursor.getInt(0);
            data.put("Terminated Surveys", terminatedCount);
            summaryList.add(data);
        }

        String syncedQuery = "Select count(*) from (" + query + ") where SyncedOn != 0";
        cursor.close();
        cursor = db.rawQuery(syncedQuery, args);
        if (cursor.moveToFirst()) {
            HashMap<String, Object> data = new HashMap<>();
            data.put("Synced Surveys", cursor.getInt(0));
            summaryList.add(data);
        }

        int totalCount = partialCount + completedCount + terminatedCount;
        HashMap<String, Object> data = new HashMap<>();
        data.put("Total Surveys", totalCount);
        summaryList.add(data);
        if (!cursor.isClosed())
            cursor.close();

        return summaryList;
    }

    /**
     * Lists per-day counts of completed, partial and terminated IsTest 1 respondents: it fetches
     * each distinct CreatedOn in range, counts rows with exactly that CreatedOn per status, and
     * lets addDayRow fold rows of the same calendar day together. Rows carry "date" as dd/MM/yyyy
     * plus the three counts, and days appear in the order their first CreatedOn is read.
     */
    public List<HashMap<String, Object>> getCollectionReport(long frmMilis, long toMils, String username, String projectGUID) {
        List<HashMap<String, Object>> reportList = new ArrayList<HashMap<String, Object>>();
        SQLiteDatabase db = this.getReadableDatabase();
        String frmDate = null, toDate = null;
        // Distinct CreatedOn values are full timestamps, so surveys started in the same second
        // share one value and are counted together by the child queries.
        String query = "select Distinct CreatedOn from Respondent where UserName = ? and IsTest = 1 and ProjectGUID=?";
        String[] args = new String[]{String.valueOf(username), String.valueOf(projectGUID)};
        if (frmMilis != 0 && toMils != 0) {
            SimpleDateFormat objSDF = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            frmDate = objSDF.format(new Date(frmMilis));
            toDate = objSDF.format(new Date(toMils + (1000 * 60 * 60 * 24) - 1));
        }
        if (frmDate != null && toDate != null) {
            query += " AND " + CREATED_ON_IN_DATE_ORDER + " BETWEEN ? AND ?";
            args = new String[]{String.valueOf(username), String.valueOf(projectGUID), frmDate, toDate};
        }
        Cursor cursor = db.rawQuery(query, args);
        // The child queries repeat no range filter; each matches one CreatedOn value that already
        // lies inside the range.
        String subQuery = "select count(*) from Respondent where UserName = ? and ProjectGUID=? AND IsTest= 1";
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, Object> row = new HashMap<String, Object>();
                String createdOn = cursor.getString(cursor.getColumnIndex("CreatedOn"));
                SimpleDateFormat simpleDF = new SimpleDateFormat("dd/MM/yyyy");
                // The stored text goes back through DateTimeHelper.getDateTime to a Date before
                // being reformatted to the day alone.
                row.put("date", simpleDF.format(DateTimeHelper.getDateTime(createdOn)));
                String[] childArgs = new String[]{String.valueOf(username), String.valueOf(projectGUID), String.valueOf(createdOn)};
                query = subQuery + " and SurveyStatus = 2 and CreatedOn = ?";
                Cursor cursorChild = db.rawQuery(query, childArgs);
                cursorChild.moveToFirst();
                row.put("complete", cursorChild.getInt(0));
                cursorChild.close();
                query = subQuery + " and SurveyStatus = 1 and CreatedOn = ?";
                cursorChild = db.rawQuery(query, childArgs);
                cursorChild.moveToFirst();
                row.put("partial", cursorChild.getInt(0));
                cursorChild.close();
                query = subQuery + " and SurveyStatus = 3 and CreatedOn = ?";
                cursorChild = db.rawQuery(query, childArgs);
                cursorChild.moveToFirst();
                row.put("terminated", cursorChild.getInt(0));
                cursorChild.close();
                // Two timestamps on one day, 10:00 with 2 complete and 14:00 with 1 complete, end
                // up as one row with complete 3.
                addDayRow(reportList, row);
            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed())
            cursor.close();
        return reportList;
    }

    // CreatedOn and SyncedOn hold times, so several rows can fall on one day: their counts are
    // added to the row of that "date" already in the list.
    private void addDayRow(List<HashMap<String, Object>> reportList, HashMap<String, Object> row) {
        // Linear scan on "date"; every other key of the new row is added into the matching row, so
        // both rows must carry the same Integer keys, as rows from one report method do.
        for (HashMap<String, Object> day : reportList) {
            if (day.get("date").equals(row.get("date"))) {
                for (String key : row.keySet()) {
                    if (!key.equals("date"))
                        day.put(key, (Integer) day.get(key) + (Integer) row.get(key));
                }
                // Returning here keeps a merged row from also being appended.
                return;
            }
        }
        reportList.add(row);
    }

    /**
     * Builds per-day sync counts: each distinct nonzero SyncedOn, an epoch millisecond stamp,
     * becomes a row with its day, the total rows synced at that moment, and the terminated and
     * completed ones among them, merged per day by addDayRow. The optional range filters on
     * CreatedOn, not SyncedOn, so it selects surveys by when they were started.
     */
    public List<HashMap<String, Object>> getSyncReport(long frmMilis, long toMils, String username, String projectGUID) {
        List<HashMap<String, Object>> reportList = new ArrayList<HashMap<String, Object>>();
        SQLiteDatabase db = this.getReadableDatabase();
        String frmDate = null, toDate = null;
        String query = "select Distinct SyncedOn from Respondent where UserName = ? and IsTest = " + 1 + " and ProjectGUID=?";
        String[] args = new String[]{String.valueOf(username), String.valueOf(projectGUID)};
        // queryArgs carries the range parameters only for the outer query; the child counts bind
        // just user and project, which is why args is kept apart.
        String[] queryArgs = args;

        if (frmMilis != 0 && toMils != 0) {
            SimpleDateFormat objSDF = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            frmDate = objSDF.format(new Date(frmMilis));
            toDate = objSDF.format(new Date(toMils + (1000 * 60 * 60 * 24) - 1));
        }
        if (frmDate != null && toDate != null) {
            query += " AND " + CREATED_ON_IN_DATE_ORDER + " BETWEEN ? AND ?";
            queryArgs = new String[]{String.valueOf(username), String.valueOf(projectGUID), frmDate, toDate};
        }

        Cursor cursor = db.rawQuery(query, queryArgs);
        String subQuery = "select count(*) from Respondent where UserName = ? and ProjectGUID=? AND IsTest= " + 1;
        if (cursor.moveToFirst()) {
            do {
                // SyncedOn 0 marks unsynced respondents, which get no row.
                if (cursor.getLong(0) != 0) {
                    HashMap<String, Object> row = new HashMap<String, Object>();
                    long synced_on = cursor.getLong(0);
                    try {
                        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(synced_on);
                        // Calendar uses the device's default time zone, so one SyncedOn stamp can
                        // fall on different days in different zones.
                        row.put("date", df.format(calendar.getTime()));
                    } catch (Exception e) {
                        Log.e("parseExc", e.toString());
                    }
                    // The child counts match SyncedOn exactly and count every status in "total",
                    // so total can exceed terminated plus complete.
                    query = subQuery + " and SyncedOn=" + synced_on;
                    Cursor cursorChild = db.rawQuery(query, args);
                    cursorChild.moveToFirst();
                    row.put("total", cursorChild.getInt(0));
                    cursorChild.close();

                    query = subQuery + " and SyncedOn=" + synced_on + " and SurveyStatus = " + 3;
                    cursorChild = db.rawQuery(query, args);
                    cursorChild.moveToFirst();
                    row.put("terminated", cursorChild.getInt(0));
                    cursorChild.close();

                    query = subQuery + " and SyncedOn=" + synced_on + " and SurveyStatus = " + 2;
                    cursorChild = db.rawQuery(query, args);
                    cursorChild.moveToFirst();
                    row.put("complete", cursorChild.getInt(0));
                    cursorChild.close();

                    addDayRow(reportList, row);
                }
            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed())
            cursor.close();
        return reportList;
    }

    /**
     * Counts reviews per day by back-check outcome: rows created between frmMilis and toMils
     * inclusive are grouped under their dd/MM/yyyy day, with BackCheckStatus 2 counted as
     * accepted, 3 as rejected, and 1 with TabReviewStatus 4 as cancelled. Unlike the other
     * reports, both bounds are always applied, even when 0, and the end is not widened to the end
     * of its day.
     */
    public List<HashMap<String, Object>> getReviewReport(long frmMilis, long toMils, String username, String projectGUID) {
        List<HashMap<String, Object>> reportList = new ArrayList<HashMap<String, Object>>();
        SQLiteDatabase db = this.getReadableDatabase();
        // The bounds are quoted, but CreatedOn's INTEGER affinity turns the quoted digits into
        // numbers, so the comparison stays numeric.
        String query = "select * from Review where UserName = ? and ProjectGUID=? " +
                "and CreatedOn " + ">= '" + frmMilis + "' AND " +
                "CreatedOn " + "<= '" + toMils + "'";

        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(username), String.valueOf(projectGUID)});
        HashMap<String, List<Integer>> dateBackCheck = new HashMap<>();
        if (cursor.moveToFirst()) {
            do {
                long createdMillis = cursor.getLong(cursor.getColumnIndex("CreatedOn"));
                SimpleDateFormat objSDF = new SimpleDateFormat("dd/MM/yyyy");
                String createdOn = objSDF.format(new Date(createdMillis));
                // Per day: [accepted, rejected, cancelled]
                List<Integer> data;
                // A day seen for the first time starts at [0, 0, 0]; rows with any other status
                // still create their day's entry, which then shows zeros.
                if (!dateBackCheck.containsKey(createdOn)) {
                    data = new ArrayList<Integer>();
                    data.add(0);
                    data.add(0);
                    data.add(0);
                    dateBackCheck.put(createdOn, data);
                } else data = dateBackCheck.get(createdOn);
                int backCheckStatus = cursor.getInt(cursor.getColumnIndex("BackCheckStatus"));
                if (backCheckStatus == 2)
                    data.set(0, data.get(0) + 1);
                else if (backCheckStatus == 3)
                    data.set(1, data.get(1) + 1);
                else if (backCheckStatus == 1) {
                    int tabReviewStatus = cursor.getInt(cursor.getColumnIndex("TabReviewStatus"));
                    if (tabReviewStatus == 4)
                        data.set(2, data.get(2) + 1);
                }
                dateBackCheck.put(createdOn, data);
            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed())
            cursor.close();

        // HashMap iteration has no defined order, so the days come out in no particular sequence.
        for (String key : dateBackCheck.keySet()) {
            HashMap<String, Object> row = new HashMap<>();
            row.put("date", key);
            row.put("accepted", dateBackCheck.get(key).get(0));
            row.put("rejected", dateBackCheck.get(key).get(1));
            row.put("cancelled", dateBackCheck.get(key).get(2));
            reportList.add(row);
        }
        return reportList;
    }

    /**
     * Counts synced reviews for the project's user and GUID: with both bounds nonzero, those whose
     * SyncedOn lies in the inclusive range; otherwise every review with a nonzero SyncedOn.
     */
    public int totalReviewSynced(long FromDate, long ToDate, Project prj) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query;
        int count = 0;
        if (FromDate != 0 && ToDate != 0) {
            query = "select count(*) from Review where UserName = ? and ProjectGUID = ? and SyncedOn >= " + FromDate + " and SyncedOn <= " + ToDate;
        } else {
            query = "select count(*) from Review where UserName = ? and ProjectGUID = ? and SyncedOn != 0";
        }
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(prj.Username), String.valueOf(prj.ProjectGUID)});
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);

        }
        if (!cursor.isClosed())
            cursor.close();
        return count;

    }

    /**
     * Returns a new Project even when nothing matches, with every field at its default, so a
     * missing project shows up as empty fields rather than null; only the first matching row is
     * read, and Color and IsActive are not filled.
     */
    public Project getProject(String projectGUID, String username) {
        Project project = new Project();
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "select * from Project where ProjectGUID=? AND UserName = ?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(projectGUID), String.valueOf(username)});
        if (cursor.moveToFirst()) {
            project.ID = cursor.getInt(cursor.getColumnIndex("ID"));
            project.Username = cursor.getString(cursor.getColumnIndex("UserName"));
            project.ProjectGUID = cursor.getString(cursor.getColumnIndex("ProjectGUID"));
            project.ProjectName = cursor.getString(cursor.getColumnIndex("ProjectName"));
            project.ProjectDescription = cursor.getString(cursor.getColumnIndex("ProjectDescription"));
            project.AllowAnonymous = cursor.getInt(cursor.getColumnIndex("AllowAnonymous"));
            project.ProjectFetchedOn = DateTimeHelper.getDateTime(cursor.getString(cursor.getColumnIndex("ProjectFetchedOn")));
            project.CurrentQreVersion = cursor.getInt(cursor.getColumnIndex("CurrentQreVersion"));
            project.QreDownloadedOn = cursor.getString(cursor.getColumnIndex("QreDownloadedOn"));
            project.LastQreCheckedOn = DateTimeHelper.getDateTime(cursor.getString(cursor.getColumnIndex("LastQreCheckedOn")));
            project.LastDataCollectedOn = DateTimeHelper.getDateTime(cursor.getString(cursor.getColumnIndex("LastDataCollectedOn")));
            project.LastDataCollectionSyncedOn = cursor.getString(cursor.getColumnIndex("LastDataCollectionSyncedOn"));
            project.LastReviewedOn = DateTimeHelper.getDateTime(cursor.getString(cursor.getColumnIndex("LastReviewedOn")));
            project.LastReviewSyncedOn = DateTimeHelper.getDateTime(cursor.getString(cursor.getColumnIndex("LastReviewSyncedOn")));
            project.LastReviewListDownloadedOn = DateTimeHelper.getDateTime(cursor.getString(cursor.getColumnIndex("LastReviewListDownloadedOn")));
            project.LastReviewListCheckedOn = DateTimeHelper.getDateTime(cursor.getString(cursor.getColumnIndex("LastReviewListCheckedOn")));
            project.LastSampleListDownloadedOn = DateTimeHelper.getDateTime(cursor.getString(cursor.getColumnIndex("LastSampleListDownloadedOn")));
            project.LastSampleListCheckedOn = DateTimeHelper.getDateTime(cursor.getString(cursor.getColumnIndex("LastSampleListCheckedOn")));
            project.LastExportedOn = DateTimeHelper.getDateTime(cursor.getString(cursor.getColumnIndex("LastExportedOn")));
            project.IsArchived = cursor.getInt(cursor.getColumnIndex("IsArchived"));
            project.AllowedAccess = cursor.getInt(cursor.getColumnIndex("AllowedAccess"));
            project.Language = cursor.getString(cursor.getColumnIndex("Language"));
            project.Context = cursor.getString(cursor.getColumnIndex("Context"));
            project.ProjectID = cursor.getInt(cursor.getColumnIndex("ProjectID"));
            project.CustomerID = cursor.getString(cursor.getColumnIndex("CustomerID"));
            project.EnableKiosk = cursor.getInt(cursor.getColumnIndex("EnableKiosk"));
            project.KioskPassword = cursor.getString(cursor.getColumnIndex("KioskPassword"));
        }
        cursor.close();

        return project;
    }

    /**
     * Deletes by RID alone, across every user, project and IsTest value; returns true when at
     * least one row was removed.
     */
    public boolean deleteRespondent(int respId) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("Respondent", "RID = " + respId, null) > 0;
    }

    /**
     * Lists downloaded samples not yet started (IsDownloaded 1, SurveyStatus 0) for the project,
     * user and IsTest mode. Unlike getSurveys there is no catch, so a SQLiteException reaches the
     * caller, while the finally still closes the cursor.
     */
    public List<Respondent> getSampleList(String UserName, String ProjectGUID, int mode) throws SQLiteException {

        SQLiteDatabase db = this.getReadableDatabase();
        List<Respondent> sampleList = new ArrayList<>();
        String query = "Select * from  Respondent where ProjectGUID =? AND UserName = ? AND SurveyStatus = 0 AND IsDownloaded = 1 AND IsTest = " + mode;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, new String[]{String.valueOf(ProjectGUID), String.valueOf(UserName)});
            if (cursor.moveToFirst()) {
                do {
                    Respondent resp = new Respondent();
                    resp.ID = cursor.getInt(0);
                    resp.ProjectGUID = cursor.getString(2);
                    resp.UniqueID = cursor.getString(8);
                    resp.CampaignID = cursor.getString(cursor.getColumnIndex("CampaignID"));
                    resp.DistListID = cursor.getString(cursor.getColumnIndex("DistListID"));
                    resp.SampleID = cursor.getString(cursor.getColumnIndex("SampleID"));
                    resp.SurveyStatus = cursor.getInt(cursor.getColumnIndex("SurveyStatus"));
                    resp.QuestionnaireVersion = cursor.getInt(11);
                    resp.IsTest = cursor.getInt(cursor.getColumnIndex("IsTest"));
                    resp.RID = cursor.getInt(cursor.getColumnIndex("RID"));
                    sampleList.add(resp);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return sampleList;
    }

    /**
     * Builds a new partial respondent (SurveyStatus 1) stamped now, using id as both ID and RID
     * and the project's current questionnaire version, then stores it through insertRespondent and
     * returns its rowid, or -1.
     */
    public long createAndInsertRespondent(String username, Project project, int isTest, int id) {
        Respondent resp = new Respondent();
        resp.ID = id;
        resp.UserName = username;
        resp.ModifiedOn = new Date();
        resp.ProjectGUID = project.ProjectGUID;
        resp.QuestionnaireVersion = project.CurrentQreVersion;
        resp.IsTest = isTest;
        try {
            resp.CreatedOn = new Date();
            resp.SyncedOn = 0;
        } catch (Exception ex) {

        }
        resp.SurveyStatus = 1;
        resp.CreatedBy = username;

        // Format a 32-char random string as an 8-4-4-4-12 GUID
        RespGUIDGenerator rg = new RespGUIDGenerator(32);
        // nextString must yield at least 32 characters or the substring calls throw
        // StringIndexOutOfBoundsException; any characters past 32 are dropped.
        String guid = rg.nextString().toUpperCase();
        guid = guid.substring(0, 8) + "-" + guid.substring(8, 12) + "-" + guid.substring(12, 16) + "-" + guid.substring(16, 20) + "-" + guid.substring(20, 32);
        resp.UniqueID = guid;
        resp.RID = id;
        return insertRespondent(resp);
    }

    /**
     * Returns the RIDs of the user's IsTest 1 respondents in the project; -1 for isDownloaded or
     * status skips that filter, so (1, -1) gives every downloaded RID and (-1, 0) every unstarted
     * one.
     */
    public List<Integer> getRIDs(String userName, String ProjectGUID, int isDownloaded, int status) {
        List<Integer> RIDs = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "Select * from Respondent where UserName = ? AND ProjectGUID = ? AND IsTest = " + 1;
        if (isDownloaded != -1)
            query += " AND IsDownloaded = " + isDownloaded;
        if (status != -1)
            query += " AND SurveyStatus = " + status;
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(userName), String.valueOf(ProjectGUID)});

        if (cursor.moveToFirst()) {
            do {
                RIDs.add(cursor.getInt(cursor.getColumnIndex("RID")));
            } while (cursor.moveToNext());
        }

        cursor.close();
        return RIDs;
    }

    /**
     * Stamps CreatedOn with the current epoch milliseconds and SyncedOn with 0, the values
     * getReviewReport and totalReviewSynced read; MediaSyncID is left to its column default.
     */
    public void insertReviewRespondent(Review resp) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ID", resp.ID);
        values.put("BackCheckStatus", resp.BackCheckStatus);
        values.put("CreatedBy", resp.CreatedBy);
        values.put("FetchedOn", resp.FetchedOn);
        values.put("AssignedOn", resp.AssignedOn);
        values.put("CancelledOn", resp.CancelledOn);
        values.put("SynchronizedOn", resp.SynchronizedOn);
        values.put("ProjectGUID", resp.ProjectGUID);
        values.put("QuestionnaireVersion", resp.QuestionnaireVersion);
        values.put("SurveyStatus", resp.SurveyStatus);
        values.put("SyncedOn", 0);
        values.put("CreatedOn", Calendar.getInstance().getTimeInMillis());
        values.put("UserName", resp.UserName);
        values.put("TabReviewStatus", resp.TabReviewStatus);
        values.put("RID", resp.RID);
        db.insert("Review", null, values);
    }

    /**
     * Returns only reviews with TabReviewStatus 2, reading each column by name, or an empty list.
     */
    public List<Review> getReviewRespondents(String userName, String pGUId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "select * from Review where UserName=? AND ProjectGUID=? AND TabReviewStatus =2";
        List<Review> reviewList = new ArrayList<>();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(userName), String.valueOf(pGUId)});
        if (cursor.moveToFirst()) {
            do {
                Review review = new Review();
                review.ID = cursor.getInt(cursor.getColumnIndex("ID"));
                review.UserName = cursor.getString(cursor.getColumnIndex("UserName"));
                review.FetchedOn = cursor.getString(cursor.getColumnIndex("FetchedOn"));
                review.AssignedOn = cursor.getString(cursor.getColumnIndex("AssignedOn"));
                review.CancelledOn = cursor.getString(cursor.getColumnIndex("CancelledOn"));
                review.SynchronizedOn = cursor.getString(cursor.getColumnIndex("SynchronizedOn"));
                review.ProjectGUID = cursor.getString(cursor.getColumnIndex("ProjectGUID"));
                review.CreatedBy = cursor.getString(cursor.getColumnIndex("CreatedBy"));
                review.SurveyStatus = cursor.getString(cursor.getColumnIndex("SurveyStatus"));
                review.BackCheckStatus = cursor.getInt(cursor.getColumnIndex("BackCheckStatus"));
                review.QuestionnaireVersion = cursor.getInt(cursor.getColumnIndex("QuestionnaireVersion"));
                review.RID = cursor.getInt(cursor.getColumnIndex("RID"));
                review.TabReviewStatus = cursor.getInt(cursor.getColumnIndex("TabReviewStatus"));
                review.MediaSyncID = cursor.getInt(cursor.getColumnIndex("MediaSyncID"));
                reviewList.add(review);
            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed())
            cursor.close();
        return reviewList;
    }

    /**
     * All fields are stored as given except ID, which AUTOINCREMENT assigns.
     */
    public void insertNotification(Notification notification) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ActivityType", notification.ActivityType);
        values.put("ActivityStatus", notification.ActivityStatus);
        values.put("Description", notification.Description);
        values.put("UserName", notification.UserName);
        values.put("ProjectGUID", notification.ProjectGUID);
        values.put("NotificationTime", notification.NotificationTime);
        values.put("IsSeen", notification.IsSeen);
        db.insert("Notification", null, values);
    }

    /**
     * Returns the user's notifications newest first, each wrapped in a one-entry map keyed by its
     * project's name. The LEFT JOIN keeps notifications whose project row is missing; their
     * ProjectName is NULL and String.valueOf makes the key the text "null". If several project
     * rows share the GUID and user, the notification appears once per project row.
     */
    public List<HashMap<String, Notification>> getNotifications(String userName) {
        List<HashMap<String, Notification>> notifications = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "select n.*, p.ProjectName from Notification n left join Project p on p.ProjectGUID = n.ProjectGUID and p.UserName = n.UserName where n.UserName = ? order by n.NotificationTime DESC";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(userName)});
        if (cursor.moveToFirst()) {
            do {
                Notification notification = new Notification();
                // n.* supplies ID, UserName and ProjectGUID and the join adds only ProjectName, so
                // each column name is unique and getColumnIndex finds the notification's own
                // values.
                notification.ID = cursor.getInt(cursor.getColumnIndex("ID"));
                notification.ActivityType = cursor.getInt(cursor.getColumnIndex("ActivityType"));
                notification.ActivityStatus = cursor.getInt(cursor.getColumnIndex("ActivityStatus"));
                notification.Description = cursor.getString(cursor.getColumnIndex("Description"));
                notification.UserName = cursor.getString(cursor.getColumnIndex("UserName"));
                notification.ProjectGUID = cursor.getString(cursor.getColumnIndex("ProjectGUID"));
                notification.NotificationTime = cursor.getLong(cursor.getColumnIndex("NotificationTime"));
                notification.IsSeen = cursor.getInt(cursor.getColumnIndex("IsSeen"));
                HashMap<String, Notification> row = new HashMap<>();
                row.put(String.valueOf(cursor.getString(cursor.getColumnIndex("ProjectName"))), notification);
                notifications.add(row);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return notifications;
    }
}
