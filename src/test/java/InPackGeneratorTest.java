/*
 * Runs the InPackGenerator class in a separate JVM inside a fresh temporary folder, feeding it a
 * properties file built from the pack's bundled example, and checks its exit code, captured output
 * and the zip it builds. Each call to run sets dir, out and err, which the test then reads. One
 * test renames a field and inspects the upgraded archive; the other feeds three inconsistent
 * inputs and expects a non-zero exit with a specific error message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InPackGeneratorTest {
    private static final String PACK = "stubs/scala_home/unity_content/OMNIbusInsightPack_v1.3.0.2";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;
    private String out;
    private String err;

    // the example input of the stand-in pack, pointed at the stand-in by its absolute path
    private String example() throws Exception {
        String text = new String(Files.readAllBytes(new File(PACK + "/docs/omnibus1100.properties").toPath()), StandardCharsets.UTF_8);
        return text.replace("scalaHome=stubs/scala_home", "scalaHome=" + new File("stubs/scala_home").getAbsolutePath());
    }

    /**
     * Reuses this JVM's executable and class path so the child sees the same compiled classes. The
     * working directory is the temp folder, so "in.properties" and the relative build output
     * resolve there. Output is read only after waitFor, so both files are complete.
     */
    private int run(String input) throws Exception {
        dir = tmp.newFolder();
        Files.write(new File(dir, "in.properties").toPath(), input.getBytes(StandardCharsets.UTF_8));
        File outFile = new File(dir, "out.txt");
        File errFile = new File(dir, "err.txt");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "InPackGenerator", "in.properties")
                .directory(dir).redirectOutput(outFile).redirectError(errFile).start();
        int rc = p.waitFor();
        out = new String(Files.readAllBytes(outFile.toPath()), StandardCharsets.UTF_8);
        err = new String(Files.readAllBytes(errFile.toPath()), StandardCharsets.UTF_8);
        return rc;
    }

    private static String entry(ZipFile zip, String name) throws Exception {
        // Entry names are prefixed with the archive's top folder. The "\\A" delimiter makes the
        // scanner return the whole entry as one token, and an empty entry yields "".
        try (Scanner s = new Scanner(zip.getInputStream(zip.getEntry("OMNIbusInsightPack_v1.3.0.3/" + name)), "UTF-8")) {
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }

    @Test
    public void generatesUpgradedPack() throws Exception {
        // Renaming the Severity field to Identifier should show up as Identifier added and
        // Severity deleted in the report.
        String input = example().replace("name=Severity", "name=Identifier");
        assertEquals(err, 0, run(input));
        assertTrue(out, out.matches("(?s).*\\| Identifier +\\| Added\n.*"));
        assertTrue(out, out.matches("(?s).*Severity +\\|  -----  +\\| Deleted\n.*"));
        assertTrue(out, out.contains("./build/OMNIbusInsightPack_v1.3.0.3.zip file is generated..."));

        try (ZipFile zip = new ZipFile(new File(dir, "build/OMNIbusInsightPack_v1.3.0.3.zip"))) {
            String index = entry(zip, "metadata/indexconfig.json");
            assertTrue(index, index.contains("\"Identifier\":{\"dataType\":\"LONG\""));
            assertTrue(index, index.contains("\"dateFormats\":[\"yyyy-MM-dd HH:mm:ss\"]"));
            assertTrue(!index.contains("Severity"));
            assertTrue(entry(zip, "metadata/package.properties").contains("package.version=1.3.0.3"));
            String aql = entry(zip, "extractors/ruleset/OMNIbus1100/annotations.aql");
            assertTrue(aql, aql.contains("group 1 as FirstOccurrence\n\t\tand group 2 as Node\n\t\tand group 3 as Summary\n\t\tand group 4 as Identifier\n"));
            assertTrue(entry(zip, "unity_apps/apps/OMNIbus_Event_Reduction.app").contains("deployed"));
            assertTrue(entry(zip, "unity_apps/chartspecs/OMNIbus_Event_Distribution.json").contains("deployed"));
            // The input properties file must be packed byte for byte.
            assertEquals(input, entry(zip, "docs/omnibus1100.properties"));
        }
    }

    @Test
    public void refusesInconsistentInput() throws Exception {
        // Giving the Summary field the name Node duplicates Node, which must be rejected.
        assertNotEquals(0, run(example().replace("name=Summary", "name=Node")));
        assertTrue(err, err.startsWith("Node field exists multiple times"));
        // With four field index configs, totalColumns=3 is a mismatch, while totalColumns=5 makes
        // the generator look for a field5 entry that is not there.
        assertNotEquals(0, run(example().replace("totalColumns=4", "totalColumns=3")));
        assertTrue(err, err.startsWith("totalColumns doesnot match [field#_indexConfig]"));
        assertNotEquals(0, run(example().replace("totalColumns=4", "totalColumns=5")));
        assertTrue(err, err.startsWith("field5_indexConfig doesnot exist"));
    }
}
