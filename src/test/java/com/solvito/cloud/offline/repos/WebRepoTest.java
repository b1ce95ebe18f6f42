package com.solvito.cloud.offline.repos;

import android.content.Context;

import com.auth0.android.jwt.JWT;

import com.solvito.cloud.offline.models.Project;
import com.solvito.cloud.offline.models.Review;
import com.solvito.cloud.offline.models.Sample;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Drives WebRepo against the server stand-in (stubs/server) started on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public class WebRepoTest {
    private static final String ANONYMOUS = "3f2c9a1e-5b7d-4e8a-9c61-0d2e7f4a8b13";
    private static final String PANEL = "8a41d6c2-97e3-4b0f-a5d8-62c1e9f03b7a";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private Context context;
    private WebRepo webRepo;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0, Paths.get("stubs/server/data"), folder.newFolder("uploads").toPath());
        context = RuntimeEnvironment.getApplication();
        DBRepo.getInstance(context).updateLink("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        webRepo = new WebRepo(context);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void login(String projectGUID) throws Exception {
        String token = webRepo.validateUser("surveyor", "Survey@123");
        context.getSharedPreferences("CanvasApp", Context.MODE_PRIVATE).edit().putString("User_Token", token).commit();
        webRepo.setProjectDetails("surveyor", null, projectGUID, "1042", 7);
    }

    @Test
    public void loginGivesTokenOnlyForRightPassword() throws Exception {
        assertEquals("", webRepo.validateUser("surveyor", "wrong"));
        assertEquals("", webRepo.validateUser("nobody", "Survey@123"));
        String token = webRepo.validateUser("surveyor", "Survey@123");
        assertEquals(7, new JWT(token).getClaim("userid").asInt().intValue());
    }

    @Test
    public void projectsCarryKioskSettings() throws Exception {
        login(null);
        List<Project> projects = webRepo.getProjects();
        assertEquals(2, projects.size());
        Project panel = projects.get(1);
        assertEquals(PANEL, panel.ProjectGUID);
        assertEquals(0, panel.AllowAnonymous);
        assertEquals(1, panel.EnableKiosk);
        assertEquals("Panel2024", panel.KioskPassword);
        assertEquals(1, projects.get(0).AllowAnonymous);
    }

    @Test
    public void samplesOfTheUserAndTheirData() throws Exception {
        login(PANEL);
        List<Sample> samples = webRepo.downloadSampleList();
        assertEquals(3, samples.size());
        Sample first = samples.get(0);
        assertEquals(2001, first.RespondentID);
        String data = webRepo.getSampleData(first.SampleID, first.CampaignID, first.DistributionListID);
        assertTrue(data.contains("Asha Rao"));
        assertFalse(data.contains("\n"));
    }

    @Test
    public void surveyDownloadArchives() throws Exception {
        login(PANEL);
        assertEquals(Arrays.asList("index.html"), entries(webRepo.getEngine()));
        assertTrue(entries(webRepo.getQuestionnaire(1)).containsAll(Arrays.asList("Questions/",
                "surveyproperties.json", "surveyTree.json", "sampleTree.json")));
    }

    private static List<String> entries(InputStream archive) throws Exception {
        List<String> names = new ArrayList<>();
        ZipInputStream zip = new ZipInputStream(archive);
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            names.add(entry.getName());
        }
        zip.close();
        return names;
    }

    @Test
    public void syncLandsInUploadsWithServerId() throws Exception {
        login(ANONYMOUS);
        File media = folder.newFile("q2.wav");
        Files.write(media.toPath(), new byte[]{1, 2, 3});
        int id = webRepo.syncRespondent("{\"Answers\":{}}", 77, 1);
        webRepo.syncMedia(media.getPath(), "q2.wav", id);
        File upload = new File(folder.getRoot(), "uploads/" + ANONYMOUS);
        assertEquals("{\"Answers\":{}}", new String(Files.readAllBytes(new File(upload, "respondents/" + id + ".json").toPath())));
        assertEquals(3, new File(upload, "media/" + id + "/q2.wav").length());
    }

    @Test
    public void reviewDownloadStampsFetchedOnAndSyncedOnesLeave() throws Exception {
        login(ANONYMOUS);
        List<Review> reviews = webRepo.downloadReviewCollection("surveyor");
        assertEquals(2, reviews.size());
        Review review = reviews.get(0);
        assertTrue(webRepo.getRespondent(review.RID).contains("QuestionnaireVersion"));
        assertEquals("null", webRepo.getRespondent(9999));
        review.UserName = "surveyor";
        review.TabReviewStatus = 2;
        review.FetchedOn = webRepo.updateReviewHistory(review);
        assertNotNull(review.FetchedOn);
        review.TabReviewStatus = 3;
        assertEquals(review.FetchedOn, webRepo.updateReviewHistory(review));
        assertEquals(1, webRepo.downloadReviewCollection("surveyor").size());
    }

    @Test
    public void mediaDownloadWritesZipOrThrowsWhenNone() throws Exception {
        login(ANONYMOUS);
        FileRepo.PATH_TEMP = folder.newFolder("temp").getPath();
        webRepo.downloadMedia(5001);
        assertTrue(new File(FileRepo.PATH_TEMP, "media.zip").length() > 0);
        assertThrows(FileNotFoundException.class, () -> webRepo.downloadMedia(5002));
    }
}
