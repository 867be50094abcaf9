/*
 * Tests the Reader and Writer for the BRAT, GATE and annotated-XML formats. It checks that one
 * note read from BRAT and from GATE gives the same text and section headers. It also checks BRAT
 * edge cases, attributes that come before their entity and offsets over CRLF text, and that a
 * written XML document reads back unchanged.
 */
package edu.uw.bhi.bionlp.sectionchunker.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import edu.uw.bhi.bionlp.sectionchunker.AnnotatedDocument;
import edu.uw.bhi.bionlp.sectionchunker.Annotation;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReaderWriterTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    /**
     * Lists each header as "start-end type" so that header lists from different readers can be
     * compared directly.
     */
    private static List<String> headers(AnnotatedDocument document) {
        List<String> headers = new ArrayList<>();
        for (Annotation header : document.getAnnotationsByType("Section Header")) {
            headers.add(header.getStart() + "-" + header.getEnd() + " " + header.getValueOfFeature("type"));
        }
        return headers;
    }

    @Test
    public void bratAndGateGiveTheSameNote() throws Exception {
        AnnotatedDocument brat = Reader.readBratFile(Paths.get("src/test/resources/brat/note2.txt"),
                Paths.get("src/test/resources/brat/note2.ann"));
        AnnotatedDocument gate = Reader.readGateFile(Paths.get("src/test/resources/gate/note2.xml"));
        // A BRAT document takes its name from the .ann file, not the .txt file.
        assertEquals("note2.ann", brat.getName());
        assertEquals(new String(Files.readAllBytes(Paths.get("src/test/resources/brat/note2.txt"))), brat.getText());
        assertEquals(brat.getText(), gate.getText());
        assertEquals("[69-76 History, 81-90 Physical, 188-209 Past Medical History, 235-250 Social History, "
                + "286-302 Hospital Course, 360-371 Subsection, 397-419 Discharge Medications]",
                headers(brat).toString());
        // Both readers must give the same offsets and types, header for header and in the same
        // order.
        assertEquals(headers(brat), headers(gate));
    }

    @Test
    public void bratAttributeMayComeBeforeItsEntity() throws Exception {
        Path text = temporaryFolder.newFile("a.txt").toPath();
        Path ann = temporaryFolder.newFile("a.ann").toPath();
        Files.write(text, Arrays.asList("PLAN: rest"));
        // A1 sets the Type of T1 before T1 is read, and it must still reach T1. T2 is an entity of
        // another kind.
        Files.write(ann, Arrays.asList("A1\tType T1 Followup", "T1\tSectionHeader 0 5\tPLAN:", "T2\tDrug 6 10\trest"));
        AnnotatedDocument document = Reader.readBratFile(text, ann);
        assertEquals(Arrays.asList("0-5 Followup"), headers(document));
        // The Drug entity is still kept in the interval tree but has no type, and only T1 becomes
        // a Section Header.
        assertNull(document.getAnnotationIntervalTree().getAll().get(1).getType());
    }

    @Test
    public void bratOffsetsCountCarriageReturns() throws Exception {
        Path text = temporaryFolder.newFile("b.txt").toPath();
        Path ann = temporaryFolder.newFile("b.ann").toPath();
        // "Seen today." is 11 characters, and "\r\n" brings PLAN: to offset 13. The reader keeps
        // the carriage returns, so offsets 13-18 cut out "PLAN:".
        Files.write(text, "Seen today.\r\nPLAN: rest\r\n".getBytes(StandardCharsets.UTF_8));
        Files.write(ann, Arrays.asList("T1\tSectionHeader 13 18\tPLAN:"));
        AnnotatedDocument document = Reader.readBratFile(text, ann);
        Annotation header = document.getAnnotationsByType("Section Header").get(0);
        assertEquals("PLAN:", document.getText().substring(header.getStart(), header.getEnd()));
    }

    @Test
    public void writtenXmlReadsBack() throws Exception {
        // The "<" and "&" in the text and the label must survive XML escaping. The section runs
        // from 4 to 27, the end of the text.
        String text = "<b> HISTORY & PHYSICAL:\nok\n";
        Annotation section = new Annotation("Section", 4, 27);
        section.setFeature("category", "History & Physical");
        String fileName = temporaryFolder.getRoot() + "/note.xml";
        Writer.writeAnnotatedDocumentXMLFile(new AnnotatedDocument("note", text, Arrays.asList(section)), fileName);

        AnnotatedDocument document = Reader.readAnnotatedDocumentXMLFile(Paths.get(fileName));
        assertEquals(text, document.getText());
        Annotation read = document.getAnnotationsByType("Section").get(0);
        // Start, end and category are compared as one list, so a shift in any of them fails the
        // test.
        assertEquals(Arrays.asList(4, 27, "History & Physical"),
                Arrays.asList(read.getStart(), read.getEnd(), read.getValueOfFeature("category")));
    }
}
