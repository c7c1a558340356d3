/*
 * Checks project configurations the way the core loads them: a project id becomes a Config class
 * name by reflection, and that Config names the document class to build and parse. Each test
 * parses a JSON record with one shared Hadoop Configuration, then checks dates, counts,
 * properties, analysis text, vks, JSON output or a Writable round trip.
 */
package com.qualavo.trendmap.project;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.qualavo.trendmap.core.model.ProjectConf;
import com.qualavo.trendmap.core.model.document.AbstractDocument;

import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.WritableUtils;
import org.junit.Test;

/**
 * The project jobs as the core runs them: the Config by project id, then the document class it names.
 */
public class ProjectDocumentTest {
    private static final Configuration CONF = new Configuration();

    private static ProjectConf config(String projectId) throws Exception {
        return (ProjectConf) Class.forName("com.qualavo.trendmap.project." + projectId + ".Config")
                .getDeclaredConstructor().newInstance();
    }

    /**
     * Any parse failure propagates as an exception, which the refusal test relies on.
     */
    private static AbstractDocument parse(String projectId, String json) throws Exception {
        AbstractDocument document = (AbstractDocument) Class.forName(config(projectId).getDocumentClassName())
                .getDeclaredConstructor().newInstance();
        document.parse(CONF, json);
        return document;
    }

    @Test
    public void projectSettings() throws Exception {
        String base = "com.qualavo.trendmap.project.projectbase.Document";
        // Each row is project id, display name (also expected as description), priority as a
        // string, and document class; only ko.twitter has its own class.
        String[][] expected = {
            { "ko.blog", "블로그", "1003", base },
            { "ko.community", "커뮤니티", "1004", base },
            { "ko.news", "뉴스", "1001", base },
            { "ko.twitter", "트위터", "1002", "com.qualavo.trendmap.project.ko.twitter.Document" },
        };
        for (String[] project : expected) {
            ProjectConf config = config(project[0]);
            assertEquals(project[0], config.getProjectId());
            assertEquals(project[1], config.getDisplayName());
            assertEquals(project[1], config.getDisplayDesc());
            assertEquals(Integer.parseInt(project[2]), config.getDisplayPriority());
            assertTrue(config.isOverwritable());
            assertEquals(project[3], config.getDocumentClassName());
            assertEquals(Integer.valueOf(2), config.getIndexVersion("document"));
            assertEquals(Integer.valueOf(2), config.getIndexVersion("k-ks"));
        }
        assertArrayEquals(new String[] { "commentCount" }, config("ko.news").getCountNameSet());
        // ko.blog must give an empty array, not null.
        assertEquals(0, config("ko.blog").getCountNameSet().length);
    }

    @Test
    public void parsePrepareAndAnalyseATweet() throws Exception {
        AbstractDocument tweet = parse("ko.twitter", "{\"id\":\"t1\",\"datetime\":\"2013-05-01 12:30:00\","
                + "\"content\":\"A &amp; &#54620;글 https://t.co/x ok http://a.kr/b;;\",\"userId\":\"u1\","
                + "\"retweetedId\":\"99\",\"retweetCnt\":\"3\",\"vks\":[\"#@K#1\"],\"dictIds\":[1,2]}");
        // "2013-05-01 12:30:00" must come back as yyyyMMddHHmmss digits packed into a long.
        assertEquals(20130501123000L, tweet.getDocumentDate());
        assertEquals(tweet.getDocumentDate(), tweet.getCrawlDate());
        assertEquals("99", tweet.getProperty("retweetedId"));
        assertEquals(Integer.valueOf(3), tweet.getCountMap().get("retweetCnt"));
        assertEquals("[1,2]", tweet.getProperty("dictIds"));
        // isApply stays false after parse and turns true only once prepareForAnalysis succeeds.
        assertFalse(tweet.isApply());

        assertTrue(tweet.prepareForAnalysis(CONF));
        assertTrue(tweet.isApply());
        // Preparing appends an author key from userId and a retweet key from retweetedId after the
        // crawled vks, and puts the retweet marker in vksDlOnly.
        assertEquals(Arrays.asList("#@K#1", "#@AU#XX#u1", "#@RT#TW#99"), tweet.getVks());
        assertEquals(Arrays.asList("#@RT#"), tweet.getVksDlOnly());

        assertEquals("", tweet.getTitleForAnalysis());
        // Entities are decoded and both URLs cut out with their surrounding spaces kept, hence two
        // spaces before ok. The next check shows each URL was appended to vks as found.
        assertEquals("A & 한글  ok ", tweet.getContentForAnalysis());
        assertEquals(Arrays.asList("#@K#1", "#@AU#XX#u1", "#@RT#TW#99", "#@UR#https://t.co/x", "#@UR#http://a.kr/b"),
                tweet.getVks());

        String json = tweet.toString();
        // Output keeps the raw, undecoded content, writes datetime as a number and writes a
        // missing title, url or tag as an empty string.
        assertTrue(json, json.startsWith("{\"id\":\"t1\",\"datetime\":20130501123000,\"title\":\"\","
                + "\"content\":\"A &amp; &#54620;글 https://t.co/x ok http://a.kr/b;;\",\"userId\":\"u1\",\"url\":\"\",\"tag\":\"\","));
        // Counts come before dynamic fields; retweetCnt is written as a number while dictIds stays
        // the string made at parse time.
        assertTrue(json, json.contains("\"vksDlOnly\":[\"#@RT#\"],\"retweetCnt\":3,\"retweetedId\":\"99\",\"dictIds\":\"[1,2]\"}"));
    }

    @Test
    public void trailingSemicolonsGoFromTheText() throws Exception {
        AbstractDocument post = parse("ko.blog", "{\"id\":\"b1\",\"datetime\":\"20130501\",\"title\":\"T\",\"content\":\"a;b;;\"}");
        // Only the trailing run of semicolons goes; the inner one stays.
        assertEquals("a;b", post.getContentForAnalysis());
        assertEquals("T", post.getTitleForAnalysis());
    }

    @Test
    public void precomputedResultsSkipAnalysisAndNoRetweetKeys() throws Exception {
        // With contentMa and titleMa given, the analysis text is empty and getMaResults returns
        // them. A retweetedId of -1 with no userId leaves both key lists empty.
        AbstractDocument tweet = parse("ko.twitter", "{\"id\":\"t2\",\"datetime\":\"20130501000000\",\"title\":\"T\","
                + "\"content\":\"C\",\"contentMa\":\"C/NNG\",\"titleMa\":\"T/NNG\",\"retweetedId\":\"-1\"}");
        tweet.prepareForAnalysis(CONF);
        assertEquals("", tweet.getTitleForAnalysis());
        assertEquals("", tweet.getContentForAnalysis());
        assertEquals("C/NNG", tweet.getMaResults().getContent());
        assertEquals("T/NNG", tweet.getMaResults().getTitle());
        assertTrue(tweet.getVks().isEmpty());
        assertTrue(tweet.getVksDlOnly().isEmpty());
    }

    @Test
    public void datesBefore1971AreMovedAndBadRecordsAreRefused() throws Exception {
        // A datetime of 0 is not refused but moved up to 19710101000000.
        assertEquals(19710101000000L, parse("ko.news", "{\"id\":\"n0\",\"datetime\":\"0\"}").getDocumentDate());
        String[] refused = { "not json", "{\"id\":\"n1\"}", "{\"id\":\"n2\",\"datetime\":\"20130501\",\"commentCount\":\"many\"}" };
        for (String record : refused) {
            try {
                parse("ko.news", record);
                fail("parsed " + record);
            } catch (Exception expected) {
            }
        }
    }

    @Test
    public void documentSurvivesAsWritable() throws Exception {
        AbstractDocument news = parse("ko.news", "{\"id\":\"n3\",\"datetime\":\"20130501123000\",\"title\":\"제목\","
                + "\"content\":\"본문 http://a.kr\",\"userId\":\"u\",\"commentCount\":7,\"contentMa\":\"본문/NNG\"}");
        news.prepareForAnalysis(CONF);
        // The result is discarded; the call makes the clone happen after the analysis text was
        // read.
        news.getContentForAnalysis();
        // WritableUtils.clone writes the document out and reads it into a new instance, so
        // equality, hash and JSON must all survive serialization.
        AbstractDocument copy = WritableUtils.clone(news, CONF);
        assertEquals(news, copy);
        assertEquals(news.hashCode(), copy.hashCode());
        assertEquals(news.toString(), copy.toString());

        copy.setCount("commentCount", 8);
        // Counts take part in equals, so one changed count breaks equality.
        assertNotEquals(news, copy);
    }
}
