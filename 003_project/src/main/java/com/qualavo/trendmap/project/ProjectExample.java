/*
 * Loads a project's Config class by naming convention, prints its settings, then loads the
 * document class that the config names. Each non-blank line of the input file becomes a new
 * document, which is parsed, prepared and printed. A round-trip Writable copy is then compared
 * with the original by equals. An error on one line is printed and the next line goes on.
 */
package com.qualavo.trendmap.project;

import com.qualavo.trendmap.core.model.ProjectConf;
import com.qualavo.trendmap.core.model.document.AbstractDocument;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.WritableUtils;

/**
 * Does the trendmap core's part for one project: loads the project's Config by its id, creates
 * the document class that the config names and runs each JSON record of a file through it.
 *
 * Usage: ProjectExample &lt;projectId&gt; &lt;file of JSON records, one a line&gt;
 */
public class ProjectExample {
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: ProjectExample <projectId> <records.jsonl>");
            System.exit(1);
        }
        // Needs a public class named exactly com.qualavo.trendmap.project.<projectId>.Config with
        // a no-argument constructor; otherwise main ends with the exception.
        ProjectConf config = (ProjectConf) Class.forName("com.qualavo.trendmap.project." + args[0] + ".Config")
                .getDeclaredConstructor().newInstance();
        System.out.println("projectId       : " + config.getProjectId());
        System.out.println("displayName     : " + config.getDisplayName());
        System.out.println("displayDesc     : " + config.getDisplayDesc());
        System.out.println("displayPriority : " + config.getDisplayPriority());
        System.out.println("overwritable    : " + config.isOverwritable());
        System.out.println("countNameSet    : " + Arrays.toString(config.getCountNameSet()));
        System.out.println("documentClass   : " + config.getDocumentClassName());
        System.out.println("indexVersion    : document=" + config.getIndexVersion("document")
                + ", k-ks=" + config.getIndexVersion("k-ks"));

        Class<? extends AbstractDocument> documentClass =
                Class.forName(config.getDocumentClassName()).asSubclass(AbstractDocument.class);
        Configuration conf = new Configuration();
        List<String> lines = Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8);
        // Counts from 1 over every line, blank ones included, so the printed numbers match the
        // lines of the file.
        for (int lineNo = 1; lineNo <= lines.size(); lineNo++) {
            String line = lines.get(lineNo - 1);
            if (line.trim().isEmpty()) {
                continue;
            }
            try {
                // A new instance for each line, so no state carries over from one record to the
                // next.
                AbstractDocument document = documentClass.getDeclaredConstructor().newInstance();
                document.parse(conf, line);
                document.prepareForAnalysis(conf);
                System.out.println("[" + lineNo + "] title for analysis   : " + document.getTitleForAnalysis());
                System.out.println("[" + lineNo + "] content for analysis : " + document.getContentForAnalysis());
                System.out.println("[" + lineNo + "] document             : " + document);
                // WritableUtils.clone writes the document to bytes and reads them into a new
                // instance of the same class, so this line tests write, readFields and equals
                // together.
                System.out.println("[" + lineNo + "] writable copy equal  : " + document.equals(WritableUtils.clone(document, conf)));
            } catch (Exception e) {
                System.out.println("[" + lineNo + "] error: " + e);
            }
        }
    }
}
