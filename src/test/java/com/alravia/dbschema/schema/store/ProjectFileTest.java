/*
 * Tests reading and writing the project XML file. One test loads a bundled sample, checks that
 * references such as foreign key targets resolve to the same model objects, then saves it and
 * compares the result with the sample as text. Another builds a project in memory and checks that
 * texts with markup and line breaks survive a write, a parse and a second write unchanged. The
 * last feeds invalid documents and expects IOException for bad structure and IllegalStateException
 * for a foreign key to a missing table.
 */
package com.alravia.dbschema.schema.store;

import com.alravia.dbschema.schema.Column;
import com.alravia.dbschema.schema.ForeignKey;
import com.alravia.dbschema.schema.Project;
import com.alravia.dbschema.schema.Table;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import unnamed.ReferenceAction;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

class ProjectFileTest {
    /**
     * Reads the sample from the test classpath; it is called once to create the file and again for
     * the final comparison.
     */
    private static byte[] sample() throws IOException {
        try (InputStream in = ProjectFileTest.class.getResourceAsStream("/samples/shop.dbs")) {
            return in.readAllBytes();
        }
    }

    @Test
    void sampleOpensIntoTheModelAndSavesBackTheSame(@TempDir File dir) throws IOException {
        File file = new File(dir, "shop.dbs");
        // The sample is copied to a temporary file so the loader gets a real File.
        Files.write(file.toPath(), sample());
        Project project = new ProjectLoader().load(file);

        assertEquals("PostgreSQL", project.getDbId());
        Table orders = project.getSchema("public").getTable("orders");
        Table customers = project.getSchema("public").getTable("customers");
        ForeignKey fk = orders.getForeignKeys().get(0);
        // assertSame: the foreign key points to the same Table instance the schema holds, not to
        // an equal copy.
        assertSame(customers, fk.getTargetEntity());
        assertSame(customers.getAttribute("id"), fk.getTargetAttributes().get(0));
        assertEquals(ReferenceAction.cascade, fk.getDeleteAction());
        Column total = orders.getAttribute("total");
        assertEquals("numeric(10,2)", total.getTypeString(unnamed.ColumnTypeFormat.ddl));
        // total has no marker 0, customer_id has 32, and customers.id is checked against the
        // combined mask 64 | 1.
        assertTrue(total.hasMarker(0) == false && orders.getAttribute("customer_id").hasMarker(32) && customers.getAttribute("id").hasMarker(64 | 1));
        // The second depiction on the first diagram hides the status column, so the visible
        // attributes are read from the file as well.
        assertFalse(project.getDiagrams().get(0).getDepicts().get(1).getVisibleAttributes().contains(orders.getAttribute("status")));

        File saved = new File(dir, "saved.dbs");
        new ProjectWriter(project).save(saved);
        // Saving must reproduce the sample as identical UTF-8 text, so attribute order,
        // indentation and escaping must all match.
        assertEquals(new String(sample(), StandardCharsets.UTF_8), Files.readString(saved.toPath()));
        // save also records where the project was written.
        assertEquals(saved, project.getFile());
    }

    @Test
    void textsWithLineBreaksAndMarkupSurviveARoundTrip() throws IOException {
        Project project = new Project("p", "MariaDb");
        Table table = project.createSchema("shop").createTable("t");
        // A comment holding a newline, a tab, angle brackets, an ampersand and double quotes, all
        // of which need escaping in XML.
        table.setComment("line one\nline <two> & \"three\"\ttab");
        // A default value with doubled SQL quotes must come back exactly as given.
        table.createColumn("c", "int").setDefaultValue("'a''b'");
        String xml = new ProjectWriter(project).toXml();
        Project back = new ProjectLoader().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        assertEquals(table.getComment(), back.getSchema("shop").getTable("t").getComment());
        assertEquals("'a''b'", back.getSchema("shop").getTable("t").getAttribute("c").getDefaultValue());
        // Writing the parsed project again gives identical XML, so nothing was lost or written
        // differently the second time.
        assertEquals(xml, new ProjectWriter(back).toXml());
    }

    @Test
    void filesThatAreNoProjectsAreRefused() {
        assertThrows(IOException.class, () -> parse("<diagram name='x'/>"));
        // A project element without the database attribute is refused.
        assertThrows(IOException.class, () -> parse("<project name='x'/>"), "the database is required");
        // An index element directly under schema is not accepted.
        assertThrows(IOException.class, () -> parse("<project database='PostgreSQL'><schema name='s'><index/></schema></project>"), "an unknown element");
        assertThrows(IOException.class, () -> parse("not xml"));
        // A well-formed file whose foreign key targets a table missing from the schema fails while
        // resolving references, with a message naming the schema.table it could not find.
        IllegalStateException missing = assertThrows(IllegalStateException.class, () -> parse(
                "<project name='x' database='PostgreSQL'><schema name='s'><table name='t'><column name='a' type='int'/>"
                        + "<fk name='f' to_schema='s' to_table='gone'><column name='a' pk='id'/></fk></table></schema></project>"));
        assertTrue(missing.getMessage().contains("s.gone"));
    }

    private static Project parse(String xml) throws IOException {
        return new ProjectLoader().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }
}
